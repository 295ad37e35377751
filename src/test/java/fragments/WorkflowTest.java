/*
 * Runs the workflow screens against the stub server as logged-in accounts: the job list with its
 * filter and pull to refresh, opening a step, Finish to PDF, Send to the next account, decline,
 * and a workflow form kept as a draft. openList, openStep and finish each tap one step and wait on
 * a fragment tag (workflow, content, pdfview), so they are called in that order. Several tests
 * hold background tasks, leave to home, then run the tasks and check that home is still shown.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import fields.StringTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import main.ActivityMain;
import main.AppTestCase;
import main.DBHandler;
import main.Global;
import main.RefreshableListView;
import main.Security;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The workflow jobs of a logged-in workflow user: the list, a step, finish, send, decline and a workflow draft. */
public class WorkflowTest extends AppTestCase {

	/**
	 * The account that holds the open workflow step on the server; the step's upload names it as
	 * account.
	 */
	private static final String INSPECTOR = "inspector@beta.example";

	/**
	 * The inspector sees one job. Typing filters the list, and an empty result shows the empty
	 * view.
	 */
	@Test
	public void listShowsTheUsersRowsFiltersAndRefreshes() {
		ActivityMain main = login(INSPECTOR, "inspectpass");
		FragmentWorkflow list = openList(main);
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("Vehicle Inspection", rowText(list, 0, R.id.titleText));

		((EditText) main.findViewById(R.id.editText1)).setText("zzz");
		idleUntil(() -> list.getListAdapter().getCount() == 0 && main.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		((EditText) main.findViewById(R.id.editText1)).setText("");
		idleUntil(() -> list.getListAdapter().getCount() == 1);

		// The row goes elsewhere on the server; a pull shows the new state.
		assertEquals("true", Utils.apiCommunicationWorkflow("delete_workflow", "1", "gone"));
		RefreshableListView lv = (RefreshableListView) list.getListView();
		long t = SystemClock.uptimeMillis();
		// A drag from y 5 down to y 400 on the list is the pull that starts a refresh. The wait
		// covers both the empty list and the end of refreshing.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
		idleUntil(() -> list.getListAdapter().getCount() == 0 && !lv.isRefreshing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());

		// A pull, and the user leaves before it ends.
		List<Runnable> held = holdTasks();
		BrowseTest.pull(list);
		leftRow(main, 0);
		runHeld(held);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("home"));
	}

	@Test
	public void stepOpensWithItsPagesAndFinishSendPassesItToTheNextUser() throws Exception {
		ActivityMain main = login(INSPECTOR, "inspectpass");
		openStep(main);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		// Opening the step stores the step's page image paths under pngs_wf and a field position
		// map under position_wf in the default preferences. The map has field 2001 but not 2101.
		JSONArray pages = new JSONArray(sp.getString("pngs_wf", ""));
		assertEquals(2, pages.length());
		assertTrue(new File(pages.getString(1)).isFile());
		JSONObject positions = new JSONObject(sp.getString("position_wf", ""));
		assertTrue(positions.has("2001"));
		assertFalse(positions.has("2101"));
		// The app's tab list holds only the step's one tab.
		assertEquals(Arrays.asList("Vehicle"), ((Global) main.getApplication()).getTabs());

		// Finish with required fields empty (fuel, date, signature) still makes the PDF.
		find(main.findViewById(R.id.form_id), StringTextView.class).setText("AB-123");
		// Finish does not stop at the empty required fields. The PDF path reaches the PDF view as
		// its pdf argument.
		finish(main);
		FragmentPdfView view = (FragmentPdfView) main.getSupportFragmentManager().findFragmentByTag("pdfview");
		assertTrue(new File(view.getArguments().getString("pdf")).isFile());
		assertEquals("1/2", ((TextView) main.findViewById(R.id.pageTextview)).getText().toString());
		main.findViewById(R.id.imageButton2).performClick();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("finish") != null);

		StubServer.Upload up = server.uploads().get(0);
		assertEquals("workflow", up.function);
		assertEquals(200, up.formId);
		// A workflow upload sends the two page images as pngs, along with row_id, order and the
		// sending account.
		assertEquals(2, up.pngs.size());
		assertEquals("1", up.fields.get("row_id"));
		assertEquals("1", up.fields.get("order"));
		assertEquals(INSPECTOR, up.fields.get("account"));

		// As the manager, the list shows the passed job, and its description names the inspector
		// who sent it.
		ActivityMain manager = login("manager@beta.example", "managepass");
		FragmentWorkflow list = openList(manager);
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals(INSPECTOR, rowText(list, 0, R.id.descText));
	}

	@Test
	public void declineWithACommentGoesHomeAndTheServerDropsTheRow() {
		ActivityMain main = login(INSPECTOR, "inspectpass");
		openStep(main);
		find(main.findViewById(R.id.form_id), StringTextView.class).setText("AB-123");
		finish(main);
		// fab2 on the PDF view opens the decline dialog with its comment box.
		main.findViewById(R.id.fab2).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.declineText)).setText("wrong plate");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("home") != null);
		assertEquals("Form Declined Successful", ShadowToast.getTextOfLatestToast());
		assertTrue(server.workflowRows().isEmpty());
	}

	@Test
	public void workflowDraftReopensWithTheTabsOfTheOrderAndWithoutUsersWarns() throws Exception {
		ActivityMain main = login(INSPECTOR, "inspectpass");
		// Waits for the home screen's company panel before opening the forms list, which holds one
		// form.
		idleUntil(() -> main.findViewById(R.id.layoutCompanyData).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.viewFormsButton).performClick();
		idleUntil(() -> main.findViewById(android.R.id.list) != null
				&& ((ListView) main.findViewById(android.R.id.list)).getAdapter() != null
				&& ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount() == 1);
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("content") != null
				&& main.findViewById(R.id.form_id) != null && find(main.findViewById(R.id.form_id), StringTextView.class) != null);
		find(main.findViewById(R.id.form_id), StringTextView.class).setText("AB-123");
		// Leaving through menu row 0 keeps the filled form as a draft, which is listed under menu
		// row 3.
		leftRow(main, 0);
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("home") != null
				&& main.findViewById(R.id.layoutCompanyData).getVisibility() == View.VISIBLE);
		leftRow(main, 3);
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("draft") != null
				&& ((FragmentDraft) main.getSupportFragmentManager().findFragmentByTag("draft")).getListAdapter() != null);
		FragmentDraft drafts = (FragmentDraft) main.getSupportFragmentManager().findFragmentByTag("draft");
		assertEquals(1, drafts.getListAdapter().getCount());
		((Global) main.getApplication()).setTabs(new ArrayList<String>());
		drafts.getListView().performItemClick(null, 0, 0);
		idleUntil(() -> FillFormTest.shown(main) && find(main.findViewById(R.id.form_id), StringTextView.class) != null);
		assertEquals(Arrays.asList("Vehicle"), ((Global) main.getApplication()).getTabs());
		assertEquals("AB-123", find(main.findViewById(R.id.form_id), StringTextView.class).getText().toString());

		// Without the server's reply on the order's tabs the draft does not open.
		server.stop();
		leftRow(main, 3);
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("draft") != null
				&& ((FragmentDraft) main.getSupportFragmentManager().findFragmentByTag("draft")).getListAdapter() != null);
		FragmentDraft offline = (FragmentDraft) main.getSupportFragmentManager().findFragmentByTag("draft");
		offline.getListView().performItemClick(null, 0, 0);
		Dialog loading = ShadowDialog.getLatestDialog();
		idleUntil(() -> !loading.isShowing());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("content"));

		// The stored form loses its workflow_users: reopening the draft warns instead.
		Cursor c = new DBHandler(main).selectForm(200);
		String path = c.getString(c.getColumnIndex("filename"));
		c.close();
		JSONObject form = new JSONObject(Security.DecryptJSON(path));
		form.remove("workflow_users");
		Utils.SaveFile(path, form.toString());
		leftRow(main, 3);
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("draft") != null
				&& ((FragmentDraft) main.getSupportFragmentManager().findFragmentByTag("draft")).getListAdapter() != null);
		FragmentDraft again = (FragmentDraft) main.getSupportFragmentManager().findFragmentByTag("draft");
		again.getListView().performItemClick(null, 0, 0);
		// ProgressDialog extends AlertDialog, so the wait excludes the loading dialog and ends on
		// the checkaccess message dialog.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(main.getString(R.string.checkaccess),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("content"));

		// Tapped again, and the user leaves before it has loaded: nothing more is shown.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		List<Runnable> held = holdTasks();
		again.getListView().performItemClick(null, 0, 0);
		leftRow(main, 0);
		runHeld(held);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("home"));
	}

	/**
	 * After the activity leaves and comes back, one keystroke must queue exactly one filter task.
	 * A count above 1 in held would mean the filter ran more than once for a single change.
	 */
	@Test
	public void listFiltersOncePerKeystrokeAfterTheAppComesBack() {
		login(INSPECTOR, "inspectpass");
		// The controller is kept so that the same activity can be taken away and brought back.
		ActivityController<ActivityMain> c = openMain();
		ActivityMain main = c.get();
		openList(main);
		leaveAndReturn(c);
		List<Runnable> held = holdTasks();
		((EditText) main.findViewById(R.id.editText1)).setText("zzz");
		assertEquals(1, held.size());
	}

	/** Opens the Workflow row of the logged-in menu and waits for the list. */
	private static FragmentWorkflow openList(ActivityMain main) {
		// Row 1 of the logged-in menu is Workflow. The adapter is set after the fragment exists,
		// hence the second check.
		leftRow(main, 1);
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("workflow") != null
				&& ((FragmentWorkflow) main.getSupportFragmentManager().findFragmentByTag("workflow")).getListAdapter() != null);
		return (FragmentWorkflow) main.getSupportFragmentManager().findFragmentByTag("workflow");
	}

	/** Taps the first workflow row and waits for its form. */
	private static void openStep(ActivityMain main) {
		FragmentWorkflow list = openList(main);
		list.getListView().performItemClick(null, 0, 0);
		// The wait ends when button2 reads Finish, which shows the step's form has loaded on its
		// last tab.
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("content") != null
				&& main.getString(R.string.finish).equals(((TextView) main.findViewById(R.id.button2)).getText().toString()));
	}

	/** Taps Finish on the form's last tab and waits for the PDF view. */
	private static void finish(ActivityMain main) {
		main.findViewById(R.id.button2).performClick();
		// The fragment is added before its view exists, so pageTextview is checked as well.
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("pdfview") != null
				&& main.findViewById(R.id.pageTextview) != null);
	}

	private static String rowText(FragmentWorkflow list, int position, int id) {
		// Builds a new row view from the adapter, with no old view to reuse. A text view that is
		// hidden or gone reads as an empty string.
		View row = list.getListAdapter().getView(position, null, list.getListView());
		TextView text = (TextView) row.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}
}
