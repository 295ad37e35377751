/*
 * Robolectric tests that drive ActivityMain through its home screen: the country picker and
 * search, the hub buttons when logged out and when signed in, company mode with its logo and
 * profile, the offline retry view, the storage warning and leaving while a company still loads.
 * Each test starts from skipLogin or login, clicks real views and waits with idleUntil for
 * background loads to post their results. After every test, settle waits until the AsyncTask pool
 * has no running or queued task.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import fragments.FragmentCategoryForms;
import fragments.FragmentCompanyDetail;
import fragments.FragmentCompanyForms;
import fragments.FragmentFormList;
import fragments.FragmentHomeSearch;

import java.io.File;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The home screen, logged out and in company mode, and the storage warning (jobs J4, J24). */
public class HomeTest extends AppTestCase {

	/** Lets the loads of the screens opened last end before the server stops. */
	@After
	public void settle() {
		// THREAD_POOL_EXECUTOR is typed as a plain Executor, so the cast is needed to read its
		// active count and queue.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both counts are checked because a task can sit in the queue before any thread runs it;
		// checking only the active count could pass too early.
		idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	@Test
	public void homeOpensItsScreensLoggedOutAndSignedInWithoutCompany() {
		ActivityMain main = skipLogin();
		main.findViewById(R.id.button1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText("fra");
		// Idling the main looper lets the list filter for "fra" post its result, so row 0 is the
		// first country that matches the typed text.
		shadowOf(Looper.getMainLooper()).idle();
		ListView countries = dialog.findViewById(R.id.clist);
		countries.performItemClick(null, 0, 0);
		// The choice must show in the home label and also be stored under "countrycode" in the
		// preferences.
		assertEquals("FR", ((TextView) main.findViewById(R.id.selectedText)).getText().toString());
		assertEquals("FR", PrefHelper.getString("countrycode", ""));

		main.findViewById(R.id.seditText1).performClick();
		Fragment search = shownScreen(main, "search");
		assertTrue(search instanceof FragmentHomeSearch);
		// The search screen gets the chosen country as its "countrycode" argument.
		assertEquals("FR", search.getArguments().getString("countrycode"));

		hubOpensItsScreens(main);
		// The same hub checks run again on the ActivityMain that login returns, so both login
		// states are covered.
		hubOpensItsScreens(login("ann@example.com", "annpass"));
	}

	/** The hub's companies, categories and all-forms buttons open the same screens in both modes. */
	private static void hubOpensItsScreens(ActivityMain main) {
		// Selecting row 0 of the left menu returns to home before each button is clicked, because
		// the previous click replaced the screen that holds the buttons.
		leftRow(main, 0).findViewById(R.id.companiesButton).performClick();
		assertTrue(shownScreen(main, "companyforms") instanceof FragmentCompanyForms);
		leftRow(main, 0).findViewById(R.id.categoriesButton).performClick();
		assertTrue(shownScreen(main, "categoryforms") instanceof FragmentCategoryForms);
		leftRow(main, 0).findViewById(R.id.allformsButton).performClick();
		assertTrue(shownScreen(main, "list") instanceof FragmentFormList);
	}

	@Test
	public void companyHomeShowsLogoAndOpensFormsAndProfile() {
		ActivityMain main = login("inspector@beta.example", "inspectpass");
		companyHome(main);
		// In company mode the hub's button list is hidden, and the company logo is written as
		// "<company name>.png" under ActivityMain.cameraEnviroment.
		assertEquals(View.GONE, main.findViewById(R.id.layoutButtonList).getVisibility());
		assertTrue(new File(ActivityMain.cameraEnviroment, "Beta Motors.png").isFile());

		main.findViewById(R.id.companyProfileButton).performClick();
		assertTrue(shownScreen(main, "detail") instanceof FragmentCompanyDetail);
		assertEquals("Beta Motors", ((TextView) main.findViewById(R.id.nameText)).getText().toString());

		// Back on home, companyHome waits for company mode again before View forms opens the form
		// list for company id "2".
		companyHome(leftRow(main, 0)).findViewById(R.id.viewFormsButton).performClick();
		FragmentFormList forms = (FragmentFormList) shownScreen(main, "list");
		assertEquals("2", forms.mCompId);
		// Back from the list shows the profile again, so the list was put on top of the detail
		// screen.
		main.onBackPressed();
		assertTrue(shownScreen(main, "detail") instanceof FragmentCompanyDetail);
	}

	@Test
	public void offlineCompanyHomeShowsRetryView() {
		ActivityMain main = login("inspector@beta.example", "inspectpass");
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so it can be restored; setting null makes the app see no
		// connection.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Going home again makes the company load run while offline, which shows emptyView and
		// hides rl_home.
		leftRow(main, 0);
		idleUntil(() -> main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.rl_home).getVisibility());

		shadowOf(cm).setActiveNetworkInfo(network);
		// Tapping the empty text retries the load once the network is back.
		main.findViewById(R.id.emptyText).performClick();
		companyHome(main);
	}

	@Test
	public void unusableStorageWarnsUntilQuit() {
		// The storage state is set before the activity starts, so skipLogin already produces the
		// warning.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityMain main = skipLogin();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sderror), shadowOf(warning).getMessage());
		// The positive button does not dismiss the warning for good: a new dialog appears, and
		// only the neutral button finishes the activity.
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(warning, again);
		assertTrue(again.isShowing());
		again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	/** Waits for the company mode of the home screen and checks what it shows. */
	private static ActivityMain companyHome(ActivityMain main) {
		// The null check is needed because layoutCompanyData is absent from the view tree until
		// the home screen has inflated it.
		idleUntil(() -> main.findViewById(R.id.layoutCompanyData) != null
				&& main.findViewById(R.id.layoutCompanyData).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.imgCompanyLogo).getVisibility());
		return main;
	}

	@Test
	public void leavingWhileTheCompanyLoadsIsSafe() {
		ActivityMain main = companyHome(login("inspector@beta.example", "inspectpass"));
		// Held tasks do not run, so the company load started by row 0 is still pending when row 3
		// (draft, when signed in) replaces home; running them afterwards must leave the draft
		// screen in place.
		List<Runnable> held = holdTasks();
		leftRow(main, 0);
		leftRow(main, 3);
		runHeld(held);
		assertNotNull(screen(main, "draft"));
	}

}
