package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapters.TwoTextArrayAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import fields.StringTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import main.ActivityMain;
import main.AppTestCase;

/** Drafts and submitted replies of a form (jobs.md J12, J13, J18). */
public class DraftSubmittedTest extends AppTestCase {

	@Test
	public void leavingAFormKeepsADraftThatReopensWithItsValuesAndDeletesWithItsFile() {
		ActivityMain main = skipLogin();
		openForm(main);
		text(main, 0).setText("Jane");
		text(main, 2).setText("A-123");
		leaveForm(main);
		String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
		ListFragment drafts = list(main, 7, "draft");
		assertEquals(1, drafts.getListView().getCount());
		assertTrue(rowText(drafts, 0), rowText(drafts, 0).startsWith("Jane_Patient Intake-100_" + today + "_"));
		File jane = new File(path(drafts, 0));
		assertTrue(jane.exists());

		// a tap reopens it with its values; leaving it again keeps the one draft
		drafts.getListView().performItemClick(drafts.getListView().getChildAt(0), 0, 0);
		idleUntil(() -> screen(main, "content") != null && find(main.findViewById(R.id.form_id), StringTextView.class, v -> true) != null);
		assertEquals("A-123", text(main, 2).getText().toString());
		leaveForm(main);
		openForm(main);
		text(main, 0).setText("John");
		leaveForm(main);
		drafts = list(main, 7, "draft");
		assertEquals(2, drafts.getListView().getCount());

		// the chosen one goes with its file
		int john = rowText(drafts, 0).startsWith("John_") ? 0 : 1;
		File johnFile = new File(path(drafts, john));
		check(drafts, john).performClick();
		delete(main);
		assertEquals(1, drafts.getListView().getCount());
		assertFalse(johnFile.exists());
		assertTrue(rowText(drafts, 0).startsWith("Jane_"));

		// select all, then delete: the list is empty and its delete bar gone
		TextView selectAll = main.findViewById(R.id.imageButton2);
		assertEquals("Select all", selectAll.getText().toString());
		selectAll.performClick();
		assertTrue(check(drafts, 0).isChecked());
		assertEquals("Deselect all", selectAll.getText().toString());
		delete(main);
		assertEquals(0, drafts.getListView().getCount());
		assertFalse(jane.exists());
		assertFalse(main.findViewById(R.id.deleteBtn).isShown());
	}

	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void deleteTakesTheCheckedRowAfterTheListScrolled() {
		ActivityMain main = skipLogin();
		for (String name : new String[] {"Ann", "Bob", "Cy"}) {
			openForm(main);
			text(main, 0).setText(name);
			leaveForm(main);
		}
		ListFragment drafts = list(main, 7, "draft");
		ListView lv = drafts.getListView();
		System.out.println("[x] rows " + lv.getChildCount() + " of " + lv.getCount());
		lv.setSelection(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("[x] first " + lv.getFirstVisiblePosition() + " rows " + lv.getChildCount());
		int last = lv.getCount() - 1;
		View row = lv.getChildAt(last - lv.getFirstVisiblePosition());
		String name = ((TextView) row.findViewById(R.id.titleText)).getText().toString();
		File file = new File(path(drafts, last));
		((CheckBox) row.findViewById(R.id.checkBtn)).performClick();
		delete(main);
		assertEquals(2, lv.getCount());
		assertFalse(name, file.exists());
	}

	@Test
	public void aFinishedFormIsListedUnderSubmittedWhereSelectAllAndDeleteRemoveIt() {
		ActivityMain main = skipLogin();
		openForm(main);
		finish(main);
		assertEquals(0, list(main, 7, "draft").getListView().getCount());
		ListFragment submitted = list(main, 8, "submitted");
		assertEquals(1, submitted.getListView().getCount());
		String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
		assertTrue(rowText(submitted, 0), rowText(submitted, 0).startsWith("Jane_Patient Intake-100_" + today + "_"));
		File reply = new File(path(submitted, 0));
		assertTrue(reply.exists());

		// select all, still after another list's select all; then delete
		main.findViewById(R.id.imageButton2).performClick();
		assertTrue(check(submitted, 0).isChecked());
		list(main, 7, "draft");
		ListFragment again = list(main, 8, "submitted");
		TextView selectAll = main.findViewById(R.id.imageButton2);
		assertEquals("Select all", selectAll.getText().toString());
		selectAll.performClick();
		assertTrue(check(again, 0).isChecked());
		delete(main);
		assertEquals(0, again.getListView().getCount());
		assertFalse(reply.exists());
	}

	// --- the user's steps ---

	/** Opens the left menu's row and waits for its list screen. */
	static ListFragment list(ActivityMain main, int row, String tag) {
		if (!main.mTwoPane)
			main.findViewById(R.id.imageButton1).performClick();
		ListView menu = find(main.getWindow().getDecorView(), ListView.class, v -> ((ListView) v).getAdapter() instanceof TwoTextArrayAdapter);
		menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
		idleUntil(() -> screen(main, tag) != null && ((ListFragment) screen(main, tag)).getListAdapter() != null);
		return (ListFragment) screen(main, tag);
	}

	/** Opens form 100 from the Forms list of the left menu and waits for its first tab. */
	static void openForm(ActivityMain main) {
		ListFragment forms = list(main, 2, "list");
		idleUntil(() -> forms.getListAdapter().getCount() > 0);
		ListView lv = forms.getListView();
		int row = 0;
		while (!((TextView) lv.getAdapter().getView(row + lv.getHeaderViewsCount(), null, lv).findViewById(R.id.titleText)).getText().toString().equals("Patient Intake"))
			row++;
		lv.performItemClick(null, row + lv.getHeaderViewsCount(), row);
		idleUntil(() -> screen(main, "content") != null && ((ViewGroup) main.findViewById(R.id.form_id)).getChildCount() > 0);
	}

	/** Back, and yes to the quit question. */
	static void leaveForm(ActivityMain main) {
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> screen(main, "home") != null);
	}

	/** Fills form 100's required fields through its field views, then Finish; waits for the PDF screen. */
	static void finish(ActivityMain main) {
		java.util.List<View> texts = new java.util.ArrayList<>();
		collect(main.findViewById(R.id.form_id), fields.StringTextView.class, texts);
		((EditText) texts.get(0)).setText("Jane");
		((EditText) texts.get(1)).setText("Doe");
		((EditText) texts.get(2)).setText("A-123");
		find(main.findViewById(R.id.form_id), fields.EmailView.class, v -> true).setText("jane@example.com");
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> ((FragmentContent) screen(main, "content")).getID() == 1);
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> find(main.findViewById(R.id.form_id), fields.SignatureView.class, v -> true) != null);
		View form = main.findViewById(R.id.form_id);
		find(form, fields.DateView.class, v -> true).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		find(form, fields.MultipleCheckBoxView.class, v -> true).performClick();
		AlertDialog symptoms = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(symptoms).clickOnItem(1);
		symptoms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		find(form, fields.SingleCheckBoxView.class, v -> ((TextView) v).getText().toString().equals("No surgery so far")).performClick();
		find(form, fields.SignatureView.class, v -> true).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog sign = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		View pad = sign.findViewById(R.id.signatureComponent1);
		System.out.println("[x] pad " + pad.getWidth() + "x" + pad.getHeight());
		long t = android.os.SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_MOVE, 120, 20, 0));
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, 120, 20, 0));
		sign.findViewById(R.id.savebutton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("[x] tab2 " + FillFormTest.texts(form));
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> screen(main, "pdfview") != null);
	}

	/** Delete, and yes to its question. */
	static void delete(ActivityMain main) {
		assertTrue(main.findViewById(R.id.deleteBtn).isShown());
		main.findViewById(R.id.deleteBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CheckBox check(ListFragment list, int row) {
		return list.getListView().getChildAt(row).findViewById(R.id.checkBtn);
	}

	static String path(ListFragment list, int row) {
		return ((adapters.AdapterCustomList) list.getListAdapter()).getPath(row);
	}

	static String rowText(ListFragment list, int row) {
		return ((TextView) list.getListView().getChildAt(row).findViewById(R.id.titleText)).getText().toString();
	}

	static String rowTexts(ListFragment list) {
		StringBuilder sb = new StringBuilder();
		ListView lv = list.getListView();
		for (int i = 0; i < lv.getChildCount(); i++)
			sb.append('[').append(((TextView) lv.getChildAt(i).findViewById(R.id.titleText)).getText()).append(']');
		return sb.toString();
	}

	/** The n-th text field (first name, last name, insurance number on the first tab). */
	static EditText text(ActivityMain main, int n) {
		java.util.List<View> all = new java.util.ArrayList<>();
		collect(main.findViewById(R.id.form_id), StringTextView.class, all);
		return (EditText) all.get(n);
	}

	static EditText edit(ActivityMain main, int n) {
		java.util.List<View> all = new java.util.ArrayList<>();
		collect(main.findViewById(R.id.form_id), EditText.class, all);
		return (EditText) all.get(n);
	}

	static android.support.v4.app.Fragment screen(ActivityMain main, String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	interface Test1 {
		boolean ok(View v);
	}

	static <T extends View> T find(View v, Class<T> type, Test1 test) {
		if (type.isInstance(v) && test.ok(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type, test);
				if (t != null)
					return t;
			}
		return null;
	}

	static void collect(View v, Class<?> type, java.util.List<View> out) {
		if (type.isInstance(v))
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, out);
	}
}
