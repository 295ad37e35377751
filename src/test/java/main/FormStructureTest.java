/*
 * Builds form JSON by hand, and from the stub server's form files, and feeds it through
 * Utils.AddByType, AddTerm and getStructureTypes. It checks which Structure subclass each type
 * string yields, the defaults the views rely on, and the flat list that the isCheckBoxSTR,
 * isSignatureSTR and isImageSTR lookups search. The last test walks every stub form recursively,
 * so a new type string in the data fails here before a screen silently drops it.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import classes.Structure;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The form JSON of form_by_id becomes the Structure types that Structure.InitFields draws and that
 * PDFUtils looks values up in.
 */
@RunWith(RobolectricTestRunner.class)
public class FormStructureTest {
	/**
	 * A Utils bound to the Robolectric application, created anew for each test instance.
	 */
	private final Utils ut = new Utils(RuntimeEnvironment.getApplication());

	@Test
	public void everyTypeStringBecomesItsStructure() throws Exception {
		// Parallel to classes: types[i] must produce classes[i], so both arrays keep the same
		// order and 23 entries.
		String[] types = {"text", "paragraph", "number", "email", "phone", "address", "date", "dropdown", "checkboxes",
				"radiobuttons", "scale", "signature", "image", "photo", "readonly", "divider", "user_first_name",
				"user_last_name", "user_email", "user_phone", "user_address", "user_gender", "user_birth_date"};
		Class<?>[] classes = {Structure.Text.class, Structure.Paragraph.class, Structure.Number.class, Structure.Email.class,
				Structure.Phone.class, Structure.Address.class, Structure.DateSelector.class, Structure.DropDown.class,
				Structure.CheckBoxes.class, Structure.RadioButtons.class, Structure.Scale.class, Structure.Signature.class,
				Structure.ImageForm.class, Structure.Photo.class, Structure.ReadOnly.class, Structure.Divider.class,
				Structure.User_First_Name.class, Structure.User_Last_Name.class, Structure.User_Email.class,
				Structure.User_Phone.class, Structure.User_Address.class, Structure.User_Gender.class,
				Structure.User_Birth_Date.class};
		JSONArray elements = new JSONArray();
		for (int i = 0; i < types.length; i++) {
			// Each element carries every key any type might read (options, length, the scale keys,
			// number_type), so each constructor finds its inputs; ids run 1 to 23 and titles F0 to
			// F22.
			elements.put(new JSONObject().put("type", types[i]).put("id", i + 1).put("title", "F" + i)
					.put("options", new JSONArray().put("A").put("B")).put("length", 10).put("scalemin", 1)
					.put("scalemax", 10).put("step", 2).put("number_type", "integer"));
		}
		// An unknown type is appended last; the size check below expects it to be dropped rather
		// than added.
		elements.put(new JSONObject().put("type", "no_such_type").put("id", 99));
		ArrayList<Structure> tab = new ArrayList<>();

		// AddByType with "fieldset" adds a single FieldSet to tab and builds its children from the
		// nested elements array.
		ut.AddByType(tab, "fieldset", new JSONObject().put("type", "fieldset").put("id", 100).put("title", "Set").put("elements", elements));

		Structure.FieldSet set = (Structure.FieldSet) tab.get(0);
		// FieldSetView calls equals on these, so absent ones must come out as "".
		assertEquals(Arrays.asList("", "", ""), Arrays.asList(set.getHelp(), set.getDescription(), set.getFooter()));
		ArrayList<Structure> fields = set.getElements();
		// Equal to types.length, not types.length + 1, because the unknown element produced
		// nothing.
		assertEquals(types.length, fields.size());
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], classes[i], fields.get(i).getClass());
			assertEquals(i + 1, fields.get(i).getId());
		}
		// The views unbox required; an absent one is false, not null.
		assertEquals(Boolean.FALSE, fields.get(0).getRequired());
		assertEquals(10, ((Structure.Text) fields.get(0)).getLength());
		assertEquals("integer", ((Structure.Number) fields.get(2)).getType());
		assertEquals(Arrays.asList("A", "B"), ((Structure.CheckBoxes) fields.get(8)).getOptions());
		Structure.Scale scale = (Structure.Scale) fields.get(10);
		// The boxed types must match too: min 1 and max 10 come back as Integers, and step 2 as
		// the Double 2.0.
		assertEquals(Arrays.asList(1, 10, 2.0), Arrays.asList(scale.getScaleMin(), scale.getScaleMax(), scale.getSteps()));
		// Index 21 is user_gender, whose options are returned by getArray.
		assertEquals(Arrays.asList("A", "B"), ((Structure.User_Gender) fields.get(21)).getArray());
	}

	@Test
	public void switchFieldsAreLookedUpAcrossTabsButTermsAndFieldsetsAreNot() throws Exception {
		// Switch 2006 holds 2007 and 2009 under yes and 2008 under no; signature 2010 follows it
		// inside fieldset 2100.
		JSONObject fieldset = new JSONObject("{\"type\":\"fieldset\",\"id\":2100,\"title\":\"Checks\",\"elements\":["
				+ "{\"type\":\"switch\",\"id\":2006,\"title\":\"Damage?\",\"required\":false,"
				+ "\"yes\":[{\"type\":\"paragraph\",\"id\":2007,\"title\":\"Describe\",\"required\":true},"
				+ "{\"type\":\"image\",\"id\":2009,\"title\":\"Photo\"}],"
				+ "\"no\":[{\"type\":\"checkboxes\",\"id\":2008,\"title\":\"Confirm\",\"options\":[\"None\"]}]},"
				+ "{\"type\":\"signature\",\"id\":2010,\"title\":\"Sign\",\"required\":true}]}");
		// The terms object has a body and an explicit null footer, but no elements.
		JSONObject terms = new JSONObject("{\"title\":\"Consent\",\"type\":\"terms\",\"required\":true,"
				+ "\"description\":\"Please read\",\"body\":\"<p>I agree</p>\",\"footer\":null}");
		ArrayList<Structure> first = new ArrayList<>();
		ArrayList<Structure> second = new ArrayList<>();
		ut.AddByType(first, "fieldset", fieldset);
		ut.AddTerm(second, terms);
		ArrayList<Structure> tabs = new ArrayList<>();
		for (ArrayList<Structure> content : Arrays.asList(first, second)) {
			// Each list is wrapped in a plain Structure acting as a tab, as getStructureTypes
			// expects.
			Structure tab = new Structure();
			tab.setStructures(content);
			tabs.add(tab);
		}

		ArrayList<Structure> all = ut.getStructureTypes(tabs);

		ArrayList<Integer> ids = new ArrayList<>();
		for (Structure s : all) ids.add(s.getId());
		// The flattening gives the switch, then its yes children, then its no child, then the
		// signature; fieldset 2100 and the term are absent.
		assertEquals(Arrays.asList(2006, 2007, 2009, 2008, 2010), ids);
		assertTrue(ut.isCheckBoxSTR(all, 2008));
		assertFalse(ut.isCheckBoxSTR(all, 2007));
		assertTrue(ut.isSignatureSTR(all, 2010));
		assertTrue(ut.isImageSTR(all, 2009));
		// Each lookup matches by id and type, so signature 2010 is not taken for an image.
		assertFalse(ut.isImageSTR(all, 2010));
		Structure.Term term = (Structure.Term) second.get(0);
		assertEquals(Arrays.asList("Consent", "Please read", "<p>I agree</p>"), Arrays.asList(term.getTitle(), term.getDescription(), term.getBody()));
		// TermView hides a null footer.
		assertNull(term.getFooter());
		assertTrue(term.getRequired());
	}

	/**
	 * The replacement server's forms use only type strings the app knows.
	 */
	@Test
	public void serverFormsUseKnownTypes() throws Exception {
		// The folder path is relative to the working directory, and the next line requires at
		// least one form file.
		File[] forms = new File("stubs/server/data/forms").listFiles();
		assertTrue(forms.length > 0);
		for (File f : forms) {
			JSONArray tabs = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")).getJSONArray("form_tabs");
			for (int i = 0; i < tabs.length(); i++) {
				// Terms tabs carry body text rather than an elements array, as the terms object
				// above shows, so they are skipped.
				if (!tabs.getJSONObject(i).getString("type").equals("terms")) {
					assertKnown(f.getName(), tabs.getJSONObject(i).getJSONArray("elements"));
				}
			}
		}
	}

	/**
	 * Each element must yield exactly one Structure, and an unknown type yields none. Recursing
	 * into elements, yes and no checks every child on its own, because building a fieldset would
	 * drop an unknown child silently.
	 */
	private void assertKnown(String form, JSONArray elements) throws Exception {
		for (int i = 0; i < elements.length(); i++) {
			JSONObject element = elements.getJSONObject(i);
			ArrayList<Structure> out = new ArrayList<>();
			ut.AddByType(out, element.getString("type"), element);
			assertEquals(form + ": " + element.getString("type"), 1, out.size());
			for (String key : new String[]{"elements", "yes", "no"}) {
				if (element.has(key)) assertKnown(form, element.getJSONArray(key));
			}
		}
	}
}
