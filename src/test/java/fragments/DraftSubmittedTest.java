/*
 * Covers the Drafts and Submitted lists of form 100 by driving whole user flows. openForm and text
 * fill a form; leaveForm backs out and accepts the quit question, which leaves a draft; finish
 * fills every required field and submits, which lists a reply under Submitted. list opens a
 * left-menu row and waits for its ListFragment, and rowText, check and path then read a row's
 * title, checkbox and file path. check and rowText read ListView children by index, so they match
 * adapter positions only while the list is unscrolled; the scrolling test maps positions itself.
 * Files are checked on disk to show that a delete removes the file along with the row.
 */
package fragments;

import static fragments.FillFormTest.openForm;
import static fragments.FillFormTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapters.AdapterCustomList;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import fields.DateView;
import fields.EmailView;
import fields.MultipleCheckBoxView;
import fields.SignatureView;
import fields.SingleCheckBoxView;
import fields.StringTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import main.ActivityMain;
import main.AppTestCase;

/**
 * Drafts and submitted replies of form 100, opened from the Forms list of the left menu (logged out, rows 7 and 8
 * are Drafts and Submitted): jobs.md J12, J13, J18.
 */
public class DraftSubmittedTest extends AppTestCase {

	@Test
	public void leavingAFormKeepsADraftThatReopensWithItsValuesAndDeletesWithItsFile() {
		ActivityMain main = skipLogin();
		openForm(main);
		text(main, 0).setText("Jane");
		text(main, 2).setText("A-123");
		leaveForm(main);
		// Row titles start with the typed first name, the form title with id 100, and today's date
		// in dd-MM-yyyy. More text follows that the test does not pin down.
		String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
		ListFragment drafts = list(main, 7, "draft");
		assertEquals(1, drafts.getListView().getCount());
		assertTrue(rowText(drafts, 0), rowText(drafts, 0).startsWith("Jane_Patient Intake-100_" + today + "_"));
		// The adapter's path for the row names a file that exists on disk.
		assertTrue(new File(path(drafts, 0)).exists());

		// a tap reopens it with its values; leaving it again keeps the one draft
		drafts.getListView().performItemClick(drafts.getListView().getChildAt(0), 0, 0);
		// The reopened form shows the values saved in the draft. Leaving it again must not add a
		// draft, so the count reaches 2 only after a new form under another first name.
		idleUntil(() -> shown(main));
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
		// Checking one row and deleting must drop exactly that row and its file, leaving the first
		// draft.
		check(drafts, john).performClick();
		delete(main);
		assertEquals(1, drafts.getListView().getCount());
		assertFalse(johnFile.exists());
		assertTrue(rowText(drafts, 0).startsWith("Jane_"));
		File jane = new File(path(drafts, 0));

		// select all, then delete: the list is empty and its delete bar gone
		TextView selectAll = main.findViewById(R.id.imageButton2);
		// The select-all button is imageButton2. Its label turns to "Deselect all" once every row
		// is checked.
		assertEquals("Select all", selectAll.getText().toString());
		selectAll.performClick();
		assertTrue(check(drafts, 0).isChecked());
		assertEquals("Deselect all", selectAll.getText().toString());
		delete(main);
		assertEquals(0, drafts.getListView().getCount());
		assertFalse(jane.exists());
		// With no rows left, the delete bar is no longer shown.
		assertFalse(main.findViewById(R.id.deleteBtn).isShown());
	}

	/** A short window (one row and a half of list), so scrolling the list hands a row's view on to another row. */
	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void deleteTakesTheCheckedRowAfterTheListScrolled() {
		ActivityMain main = skipLogin();
		// Three drafts under different names give three rows, more than the short window shows at
		// once.
		for (String name : new String[] {"Ann", "Bob", "Cy"}) {
			openForm(main);
			text(main, 0).setText(name);
			leaveForm(main);
		}
		ListFragment drafts = list(main, 7, "draft");
		ListView lv = drafts.getListView();
		// Scrolling by one row height plus a pixel takes row 0 fully off screen, so its view is
		// reused for a lower row.
		lv.scrollListBy(lv.getChildAt(0).getHeight() + 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The child index is the adapter position minus the first visible position. With row 1
		// first visible, row 2 is child 1.
		View last = lv.getChildAt(2 - lv.getFirstVisiblePosition());
		// The file is captured before the delete so that its removal can be checked afterwards.
		File file = new File(path(drafts, 2));
		((CheckBox) last.findViewById(R.id.checkBtn)).performClick();
		delete(main);
		// Two rows remain and the checked row's file is gone, so the delete followed the row and
		// not the reused view.
		assertEquals(2, lv.getCount());
		assertFalse(file.exists());
	}

	@Test
	public void aFinishedFormIsListedUnderSubmittedWhereSelectAllAndDeleteRemoveIt() {
		ActivityMain main = skipLogin();
		openForm(main);
		// Finishing the form moves it out of Drafts: no draft remains, and one reply is listed,
		// named the same way as a draft.
		finish(main);
		assertEquals(0, list(main, 7, "draft").getListView().getCount());
		ListFragment submitted = list(main, 8, "submitted");
		assertEquals(1, submitted.getListView().getCount());
		String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
		assertTrue(rowText(submitted, 0), rowText(submitted, 0).startsWith("Jane_Patient Intake-100_" + today + "_"));
		File reply = new File(path(submitted, 0));
		assertTrue(reply.exists());

		// select all, and again after leaving the list with its rows selected; then delete
		main.findViewById(R.id.imageButton2).performClick();
		assertTrue(check(submitted, 0).isChecked());
		list(main, 7, "draft");
		submitted = list(main, 8, "submitted");
		TextView selectAll = main.findViewById(R.id.imageButton2);
		assertEquals("Select all", selectAll.getText().toString());
		selectAll.performClick();
		assertTrue(check(submitted, 0).isChecked());
		delete(main);
		assertEquals(0, submitted.getListView().getCount());
		assertFalse(reply.exists());
	}

	/** Opens the left menu's row and waits for its list screen. */
	static ListFragment list(ActivityMain main, int row, String tag) {
		menu(main, row);
		// A null adapter means the screen is present but its rows have not loaded yet.
		idleUntil(() -> screen(main, tag) != null && ((ListFragment) screen(main, tag)).getListAdapter() != null);
		return (ListFragment) screen(main, tag);
	}

	/** Back, and yes to the quit question. */
	static void leaveForm(ActivityMain main) {
		main.onBackPressed();
		// Accepting the quit question returns to home, and the wait ends when the "home" screen is
		// present.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> screen(main, "home") != null);
	}

	/** Fills form 100's required fields through its field views and accepts its terms, then Finish; waits for the PDF. */
	static void finish(ActivityMain main) {
		// Tab 0 takes the first name, last name, insurance number and mail. button2 moves on, and
		// the content fragment's id turning 1 marks the second tab.
		text(main, 0).setText("Jane");
		text(main, 1).setText("Doe");
		text(main, 2).setText("A-123");
		find(main.findViewById(R.id.form_id), EmailView.class).setText("jane@example.com");
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> ((FragmentContent) screen(main, "content")).getID() == 1);
		// Pressing button2 again reaches the tab with the signature field, which also holds the
		// date, multiple-choice and single-checkbox fields.
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> find(main.findViewById(R.id.form_id), SignatureView.class) != null);
		View form = main.findViewById(R.id.form_id);
		// The date dialog's positive button accepts the date it offers. For the multiple-choice
		// dialog, item 1 is picked before its OK.
		find(form, DateView.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		find(form, MultipleCheckBoxView.class).performClick();
		AlertDialog symptoms = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(symptoms).clickOnItem(1);
		symptoms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		find(form, SingleCheckBoxView.class, v -> ((TextView) v).getText().toString().equals("No surgery so far")).performClick();
		find(form, SignatureView.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog sign = ShadowDialog.getLatestDialog();
		View pad = sign.findViewById(R.id.signatureComponent1);
		long t = SystemClock.uptimeMillis();
		// Each stroke row holds the action, x and y. The events are 20 ms apart and draw a line
		// from the down point to the lift point before Save.
		int[][] stroke = {{MotionEvent.ACTION_DOWN, 10, 10}, {MotionEvent.ACTION_MOVE, 60, 40}, {MotionEvent.ACTION_MOVE, 120, 20}, {MotionEvent.ACTION_UP, 120, 20}};
		for (int i = 0; i < stroke.length; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, stroke[i][0], stroke[i][1], stroke[i][2], 0));
		sign.findViewById(R.id.savebutton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The last button2 press submits, and the wait ends when the "pdfview" screen appears.
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> screen(main, "pdfview") != null);
	}

	/** Delete (which must show), and yes to its question. */
	static void delete(ActivityMain main) {
		// The delete button must be visible before the click, so a hidden bar fails here.
		assertTrue(main.findViewById(R.id.deleteBtn).isShown());
		main.findViewById(R.id.deleteBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CheckBox check(ListFragment list, int row) {
		// The child index equals the adapter row only while the list is unscrolled.
		return list.getListView().getChildAt(row).findViewById(R.id.checkBtn);
	}

	static String path(ListFragment list, int row) {
		// The path comes from the adapter, not from a view, so it holds for any row, visible or
		// not.
		return ((AdapterCustomList) list.getListAdapter()).getPath(row);
	}

	static String rowText(ListFragment list, int row) {
		return ((TextView) list.getListView().getChildAt(row).findViewById(R.id.titleText)).getText().toString();
	}

	/** The n-th text field of the tab (first tab: first name, last name, insurance number). */
	static EditText text(ActivityMain main, int n) {
		// Text fields are gathered in depth-first view order, and that order fixes which field n
		// selects.
		List<View> all = new ArrayList<>();
		collect(main.findViewById(R.id.form_id), StringTextView.class, all);
		return (EditText) all.get(n);
	}

	static void collect(View v, Class<?> type, List<View> out) {
		// Walks the view tree depth first, each parent before its children, and adds every view of
		// the given type.
		if (type.isInstance(v))
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, out);
	}
}
