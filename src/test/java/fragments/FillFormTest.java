/*
 * Drives the main activity under Robolectric through multi-tab forms. The helpers open a form from
 * a list and find a field by its integer view tag inside the form container. They set values
 * through the date and item dialogs or by setting text, and poll until the content fragment
 * reports the expected tab. The tests fill Patient Intake and move through it with the bottom
 * buttons and the right-hand tab list, checking that values come back, that empty required fields
 * mark tabs and block Finish, that some values carry into the next opening, and that Damage
 * Report's switch states survive a draft round trip. Field helpers only see the shown tab, so
 * every read must follow a move to the tab that holds the field.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import classes.Tabs;

import com.ebeeze.PRObeta2.R;

import fields.DateView;
import fields.DropDownView;
import fields.MultipleCheckBoxView;
import fields.ParagraphView;
import fields.ReadOnlyView;
import fields.ScaleView;
import fields.SingleCheckBoxView;
import fields.StringTextView;
import fields.SwitchView;
import fields.TermView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import main.ActivityMain;
import main.AppTestCase;

/** J10: filling form 100 (every field type), its tabs, its required fields and the frequent fields. */
public class FillFormTest extends AppTestCase {

	/** Opens the form titled title from the Forms list that the home's all-forms button shows. */
	static FragmentContent openForm(ActivityMain main, String title) {
		// The list fragment only exists after this click, so the wait looks it up by tag on every
		// check instead of keeping a reference.
		main.findViewById(R.id.allformsButton).performClick();
		idleUntil(() -> {
			FragmentFormList list = (FragmentFormList) main.getSupportFragmentManager().findFragmentByTag("list");
			// Requiring at least one row lets the title scan below start on loaded data.
			return list != null && list.getListAdapter() != null && list.getListAdapter().getCount() > 0;
		});
		FragmentFormList list = (FragmentFormList) main.getSupportFragmentManager().findFragmentByTag("list");
		// title must name a listed form: the scan has no upper bound and stops only on a match.
		int pos = 0;
		while (!title.equals(list.listAdapter.getItemName(pos)))
			pos++;
		// With a null view, pos serves as both the clicked position and the row id.
		list.getListView().performItemClick(null, pos, pos);
		// Returning only after shown is true means the first tab is already built for the caller.
		idleUntil(() -> shown(main));
		return content(main);
	}

	/**
	 * Opens form 100 from the Forms row of the left menu (logged out) and waits until its start task has built the tab,
	 * the tab list and the buttons.
	 */
	public static FragmentContent openForm(ActivityMain main) {
		menu(main, 2);
		// screen is called on each check because the list screen appears only after the menu row
		// is chosen.
		idleUntil(() -> screen(main, "list") != null && ((ListFragment) screen(main, "list")).getListAdapter() != null
				&& ((ListFragment) screen(main, "list")).getListAdapter().getCount() > 0);
		ListView lv = ((ListFragment) screen(main, "list")).getListView();
		int row = 0;
		// Each row's title is read by asking the adapter to build that row's view at row plus the
		// header count, since ListView positions include headers while row counts data rows only.
		while (!((TextView) lv.getAdapter().getView(row + lv.getHeaderViewsCount(), null, lv).findViewById(R.id.titleText)).getText().toString().equals("Patient Intake"))
			row++;
		// The click position includes the headers, while the id argument is the data row.
		lv.performItemClick(null, row + lv.getHeaderViewsCount(), row);
		// Beyond shown, the container must have children and the right list an adapter, because
		// goToTab and tabError read that adapter.
		idleUntil(() -> shown(main) && ((ViewGroup) main.findViewById(R.id.form_id)).getChildCount() > 0
				&& main.getRightList() != null && main.getRightList().getAdapter() != null);
		return content(main);
	}

	/** A form is shown once its start task has built the tab, the tab list and the buttons. */
	static boolean shown(ActivityMain main) {
		// A null start task means loading has not begun; only status FINISHED counts as ready.
		return content(main) != null && content(main).startTask != null && content(main).startTask.getStatus() == AsyncTask.Status.FINISHED;
	}

	static FragmentContent content(ActivityMain main) {
		// Returns null while no fragment is tagged content, which shown relies on.
		return (FragmentContent) main.getSupportFragmentManager().findFragmentByTag("content");
	}

	/** The field of the shown tab whose tag is the structure id. */
	static View field(ActivityMain main, int id) {
		// The int is boxed to an Integer, and findViewWithTag matches tags with equals, so fields
		// must be tagged with Integer ids; a field on a tab that is not shown gives null.
		return main.findViewById(R.id.form_id).findViewWithTag(id);
	}

	/** Taps row tab of the right-hand tab list and waits until that tab is built and its values are back. */
	static void goToTab(ActivityMain main, int tab, int fieldOfTab) {
		// The toggle button is pressed only when the right menu is closed, so the tab list is
		// showing before the row click.
		if (!main.rightSlidingMenu.isMenuShowing())
			main.findViewById(R.id.imageButton2).performClick();
		main.getRightList().performItemClick(null, tab, tab);
		// Both checks are needed: the tab index changes first, and the tab's views and values
		// follow, so fieldOfTab must be a field present on that tab.
		idleUntil(() -> content(main).getID() == tab && field(main, fieldOfTab) != null);
	}

	/**
	 * month is zero-based as in DatePickerDialog.updateDate: 1990, 4, 17 shows as 17-05-1990.
	 */
	static void pickDate(ActivityMain main, int id, int year, int month, int day) {
		field(main, id).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		// The positive button delivers the date to the dialog's listener; updateDate alone only
		// moves the picker.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> !d.isShowing());
	}

	/**
	 * Items are clicked by index in the latest alert dialog; the showing check covers dialogs that
	 * close on an item click and those that need OK.
	 */
	static void pickItems(ActivityMain main, int id, int... items) {
		field(main, id).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i : items)
			shadowOf(d).clickOnItem(i);
		if (d.isShowing())
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Sets text directly, without key events, so only text-change listeners see it.
	 */
	static void type(ActivityMain main, int id, String text) {
		((TextView) field(main, id)).setText(text);
	}

	/**
	 * Fails with a ClassCastException for a view that is not a TextView, and a
	 * NullPointerException for a field not on the shown tab.
	 */
	static String text(ActivityMain main, int id) {
		return ((TextView) field(main, id)).getText().toString();
	}

	@Test
	public void everyFieldTypeShowsAndKeepsItsValueAcrossTabs() {
		ActivityMain main = skipLogin();
		// content is kept from the first opening and its getID is polled after each move.
		FragmentContent content = openForm(main, "Patient Intake");
		// Tab 1: texts, the birth date dialog, the gender drop-down and the fieldset's help popup.
		type(main, 1001, "Jane");
		type(main, 1002, "Roe");
		pickDate(main, 1003, 1990, 4, 17);
		assertEquals("17-05-1990", text(main, 1003));
		// Item 1 reads Male; in another test item 2 reads Other.
		pickItems(main, 1004, 1);
		assertEquals("Male", text(main, 1004));
		type(main, 1005, "jane@example.com");
		type(main, 1006, "5550100");
		type(main, 1007, "1 Main Street");
		type(main, 1008, "INS-1");
		type(main, 1009, "172");
		main.findViewById(R.id.fieldset_helpButton).performClick();
		PopupWindow help = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(help.isShowing());
		assertTrue(texts(help.getContentView(), "\n").contains("Write your name as on your health card."));
		// On the first tab the right button reads Next.
		assertEquals(main.getString(R.string.next), ((TextView) main.findViewById(R.id.button2)).getText().toString());

		// Tab 2: the terms, accepted by moving on.
		main.findViewById(R.id.button2).performClick();
		// Next leads to tab index 1, the terms tab, so the wait checks the index and the term
		// title view.
		idleUntil(() -> content.getID() == 1 && main.findViewById(R.id.termTitle) != null);
		assertEquals("Consent", ((TextView) main.findViewById(R.id.termTitle)).getText().toString());
		assertEquals(main.getString(R.string.accept), ((TextView) main.findViewById(R.id.button2)).getText().toString());
		// Accept advances to tab 2, the last tab, whose right button reads Finish.
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> content.getID() == 2 && field(main, 1101) != null);
		assertEquals(main.getString(R.string.finish), ((TextView) main.findViewById(R.id.button2)).getText().toString());

		// Tab 3: date, drop-down, one and several checkboxes, scale, switch, read-only.
		pickDate(main, 1101, 2024, 0, 2);
		pickItems(main, 1102, 2);
		((SingleCheckBoxView) field(main, 1103)).performClick();
		// Items 0 and 2 are chosen, so getNumberofValues later returns 2.
		pickItems(main, 1104, 0, 2);
		((ScaleView) field(main, 1105)).setProgress(7);
		// drawnTexts records what the scale draws, so progress 7 must render the text 7.
		assertEquals(Arrays.asList("7"), drawnTexts(field(main, 1105)));
		assertEquals("Please sign below", text(main, 1111));
		// With the switch off, 1109 is present and 1107 absent; turning it on swaps them.
		assertNotNull(field(main, 1109));
		Switch toggle = main.findViewById(R.id.toggleButton1);
		toggle.performClick();
		idleUntil(() -> field(main, 1107) != null);
		assertNull(field(main, 1109));
		type(main, 1107, "Appendix");

		// Previous, then the tab list, back to the first tab: its values are all there.
		main.findViewById(R.id.button1).performClick();
		idleUntil(() -> content.getID() == 1 && main.findViewById(R.id.termTitle) != null);
		goToTab(main, 0, 1001);
		// Values are restored after the views appear, so the wait is on the first field's text.
		idleUntil(() -> text(main, 1001).equals("Jane"));
		assertEquals("Roe", text(main, 1002));
		assertEquals("17-05-1990", text(main, 1003));
		assertEquals("Male", text(main, 1004));
		assertEquals("jane@example.com", text(main, 1005));
		assertEquals("1 Main Street", text(main, 1007));
		assertEquals("172", text(main, 1009));
		goToTab(main, 2, 1101);
		idleUntil(() -> text(main, 1101).equals("02-01-2024"));
		assertEquals("AB", text(main, 1102));
		assertTrue(((SingleCheckBoxView) field(main, 1103)).isChecked());
		assertEquals(2, ((MultipleCheckBoxView) field(main, 1104)).getNumberofValues());
		assertEquals(7, ((ScaleView) field(main, 1105)).getProgress());
		assertTrue(((Switch) main.findViewById(R.id.toggleButton1)).isChecked());
		assertEquals("Appendix", text(main, 1107));

		// Switched off and on again, the branch's fields come back empty.
		main.findViewById(R.id.toggleButton1).performClick();
		idleUntil(() -> field(main, 1109) != null);
		main.findViewById(R.id.toggleButton1).performClick();
		idleUntil(() -> field(main, 1107) != null);
		assertEquals("", text(main, 1107));
		// A cleared field stays empty when its tab is shown again.
		goToTab(main, 0, 1002);
		idleUntil(() -> text(main, 1002).equals("Roe"));
		// Cleared only after the restore wait, so the stored value on leaving is the empty one.
		type(main, 1002, "");
		goToTab(main, 2, 1101);
		goToTab(main, 0, 1002);
		// The wait is on 1001 because an empty 1002 would pass before the restore had run.
		idleUntil(() -> text(main, 1001).equals("Jane"));
		assertEquals("", text(main, 1002));
	}

	@Test
	public void requiredFieldsLeftEmptyMarkTabAndFieldAndStopFinish() {
		ActivityMain main = skipLogin();
		openForm(main, "Patient Intake");
		type(main, 1001, "Jane");
		type(main, 1002, "Roe");
		// An incomplete e-mail with the date and gender unset; leaving tab 0 like this must mark
		// it.
		type(main, 1005, "jane@");
		type(main, 1008, "INS-1");
		goToTab(main, 2, 1101);
		// A TRUE status marks the tab row.
		assertTrue(tabError(main, 0));
		// One item is chosen on tab 2 while its date 1101 stays empty.
		pickItems(main, 1104, 1);
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Finish with an empty required field shows an alert with the fill message.
		assertEquals(main.getString(R.string.fill), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(tabError(main, 2));
		// The empty date gets menu_cancel and the filled checkbox list menu_ok.
		assertEquals(R.drawable.menu_cancel, icon(field(main, 1101)));
		assertEquals(R.drawable.menu_ok, icon(field(main, 1104)));
		// No pdfview fragment shows that Finish was stopped.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("pdfview"));

		// A valid e-mail clears the first tab's mark when it is left again.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		goToTab(main, 0, 1005);
		idleUntil(() -> text(main, 1005).equals("jane@"));
		type(main, 1005, "jane@example.com");
		goToTab(main, 2, 1101);
		// The mark is recomputed when tab 0 is left, so it clears only after moving away.
		assertFalse(tabError(main, 0));
	}

	@Test
	public void userFieldsAreKeptAndFillTheNextForm() {
		ActivityMain main = skipLogin();
		openForm(main, "Patient Intake");
		type(main, 1001, "Jane");
		type(main, 1002, "Roe");
		pickDate(main, 1003, 1990, 4, 17);
		pickItems(main, 1004, 2);
		type(main, 1005, "jane@example.com");
		type(main, 1006, "5550100");
		type(main, 1007, "1 Main Street");
		type(main, 1008, "INS-1");
		// Back asks before leaving; the positive button leaves and returns home.
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("home") != null);

		openForm(main, "Patient Intake");
		idleUntil(() -> text(main, 1001).equals("Jane"));
		assertEquals("Roe", text(main, 1002));
		assertEquals("17-05-1990", text(main, 1003));
		assertEquals("Other", text(main, 1004));
		assertEquals("jane@example.com", text(main, 1005));
		assertEquals("5550100", text(main, 1006));
		assertEquals("1 Main Street", text(main, 1007));
		// 1008 was typed but comes back empty, unlike the other fields, so only some fields are
		// kept for the next form.
		assertEquals("", text(main, 1008));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void fieldTextIs14dpOnADenseScreen() {
		ActivityMain main = skipLogin();
		openForm(main, "Patient Intake");
		// xhdpi density is 2, so 14dp is 28px, allowed within 0.5px.
		float px = 14 * main.getResources().getDisplayMetrics().density;
		for (int id : new int[]{1001, 1003, 1004, 1005, 1006, 1007, 1009})
			assertEquals("field " + id, px, ((TextView) field(main, id)).getTextSize(), 0.5f);
	}

	/** Damage Report has three switches; a switch turned on in a draft is on again when the draft is opened next. */
	@Test
	public void switchStatesComeBackWithTheDraft() {
		ActivityMain main = skipLogin();
		openForm(main, "Damage Report");
		// The wait covers the switch rows that the form builds after shown.
		idleUntil(() -> field(main, 4006) != null);
		type(main, 4001, "POL-1");
		// Several switches turned on the form's first show keep their states.
		field(main, 4006).findViewById(R.id.toggleButton1).performClick();
		field(main, 4002).findViewById(R.id.toggleButton1).performClick();
		// Toggled twice, 4002 ends off, which is checked after the second reopening along with
		// 4003 being absent.
		field(main, 4002).findViewById(R.id.toggleButton1).performClick();
		saveAndOpenDraft(main);
		idleUntil(() -> text(main, 4001).equals("POL-1"));
		assertTrue(((SwitchView) field(main, 4006)).getToggleStatus());
		// Turning on 4004 brings 4005; a second round trip checks that a switch turned on after a
		// reload is kept too.
		field(main, 4004).findViewById(R.id.toggleButton1).performClick();
		idleUntil(() -> field(main, 4005) != null);
		saveAndOpenDraft(main);
		idleUntil(() -> text(main, 4001).equals("POL-1"));

		assertTrue(((SwitchView) field(main, 4004)).getToggleStatus());
		assertNotNull(field(main, 4005));
		assertFalse(((SwitchView) field(main, 4002)).getToggleStatus());
		assertNull(field(main, 4003));
	}

	/** Leaves the form, keeping it as a draft, and opens it again from the Drafts row of the left menu. */
	static void saveAndOpenDraft(ActivityMain main) {
		main.onBackPressed();
		// The positive button keeps the form as a draft and returns home; row 7 of the left menu
		// then opens the drafts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("home") != null);
		menu(main, 7);
		idleUntil(() -> {
			FragmentDraft d = (FragmentDraft) main.getSupportFragmentManager().findFragmentByTag("draft");
			// Requiring exactly one row shows that saving the same form again replaces its draft
			// rather than adding one.
			return d != null && d.getListAdapter() != null && d.getListAdapter().getCount() == 1;
		});
		((FragmentDraft) main.getSupportFragmentManager().findFragmentByTag("draft")).getListView().performItemClick(null, 0, 0);
		idleUntil(() -> shown(main));
	}

	/** The texts that the view draws itself. */
	static List<String> drawnTexts(View v) {
		List<String> texts = new ArrayList<>();
		// A Canvas subclass records only the four-argument String drawText; other drawing goes to
		// the base Canvas unrecorded.
		v.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	static boolean tabError(ActivityMain main, int tab) {
		// Boolean.TRUE.equals treats a null status as no mark.
		return Boolean.TRUE.equals(((Tabs) main.getRightList().getAdapter().getItem(tab)).getStatus());
	}
}
