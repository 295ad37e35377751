/*
 * Drives ActivityMain through the company browsing screens with clicks, typed text and touch
 * events, then checks what a user would see: list titles, breadcrumb labels, dialogs and started
 * intents. Each test starts at skipLogin or openMain, opens a screen from the left menu or a home
 * button, and finds the fragment by its tag. Loading finishes later, so every assertion comes
 * after idleUntil or await. The two drill-down screens keep one ListFragment and swap its adapter
 * for each level, so await tells the levels apart by adapter class. The helpers at the end read
 * rows by building fresh row views from the adapter.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapters.AdapterCategory;
import adapters.AdapterCompany;
import adapters.AdapterForms;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import main.ActivityMain;
import main.AppTestCase;
import main.PagerContainer;
import main.RefreshableListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Browsing the server's companies: the Companies list, the company screen and the two drill-downs. */
public class BrowseTest extends AppTestCase {

	@Test
	public void companiesListFiltersRefreshesAndOpensTheCompany() {
		ActivityMain main = skipLogin();
		// Row 1 of the left menu opens the Companies list, and its fragment is then looked up by
		// the tag "companies".
		menu(main, 1);
		ListFragment f = shownScreen(main, "companies");
		// The adapter is set only once the companies have loaded, so a null adapter means the list
		// is still loading.
		idleUntil(() -> f.getListAdapter() != null);
		assertEquals(Arrays.asList("Acme Clinic", "Beta Motors", "Gamma Insurance"), titles(f));
		// Row 1 is the second company. Its thumbnail arrives after the row is built, so the test
		// waits for a drawable instead of checking at once.
		ImageView thumbnail = (ImageView) row(f, 1).findViewById(R.id.image);
		idleUntil(() -> thumbnail.getDrawable() != null);

		// Keeping the loaded adapter lets the wait tell the refreshed list, which has a new
		// adapter, from the first one. Waiting for the refresh flag to clear as well keeps the
		// count check from running mid-refresh.
		ListAdapter before = f.getListAdapter();
		pull(f);
		idleUntil(() -> f.getListAdapter() != before && !((RefreshableListView) f.getListView()).isRefreshing());
		assertEquals(3, f.getListAdapter().getCount());

		// A text that matches no company must show the empty view. Lower-case input then narrows
		// the list to the capitalised name, which shows that the match ignores case.
		type(main, "zzz");
		idleUntil(() -> main.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		type(main, "beta");
		idleUntil(() -> titles(f).equals(Arrays.asList("Beta Motors")));
		// Position 0 of the narrowed list opens the company shown there, not the first company of
		// the whole list.
		click(f, 0);
		assertEquals("Beta Motors", text(main, R.id.nameText));
	}

	@Test
	public void companyScreenWithNoReplyShowsTheProblem() {
		ActivityMain main = skipLogin();
		menu(main, 1);
		ListFragment list = shownScreen(main, "companies");
		idleUntil(() -> list.getListAdapter() != null);
		// The server stops after the list has loaded, so the company screen's request gets no
		// reply, and the latest dialog must show the problem message.
		server.stop();
		click(list, 0);
		assertEquals(main.getString(R.string.problem), message(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void companyScreenShowsTheCompanyAndOpensItsForms() {
		ActivityMain main = skipLogin();
		menu(main, 1);
		ListFragment list = shownScreen(main, "companies");
		idleUntil(() -> list.getListAdapter() != null);
		click(list, 0);
		// A click on a company adds its screen under the tag "detail". The six fields show the
		// first company's name, description, site, mail, phone and address.
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("detail"));
		assertEquals(Arrays.asList("Acme Clinic", "Outpatient clinic.", "www.acme.example", "info@acme.example",
				"+49 30 5550100", "Hauptstrasse 1, Berlin"), Arrays.asList(text(main, R.id.nameText),
				text(main, R.id.textView2), text(main, R.id.webText), text(main, R.id.emailText),
				text(main, R.id.numberText), text(main, R.id.addressText)));
		// The logo is saved under ActivityMain.cameraEnviroment as the company name plus .png. Its
		// length must equal that of the server's logo file for the first company.
		File logo = new File(ActivityMain.cameraEnviroment, "Acme Clinic.png");
		assertEquals(new File("stubs/server/data/files/logo/1.png").length(), logo.length());

		main.findViewById(R.id.webText).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.acme.example", web.getDataString());
		main.findViewById(R.id.emailText).performClick();
		// The mail click starts an intent that carries the ACTION_SEND intent in its EXTRA_INTENT,
		// with the shown address as the first recipient.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@acme.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// The pager holds one page per category of the company, two here, and each page is a
		// Button.
		ViewPager pager = ((PagerContainer) main.findViewById(R.id.pager_container)).getViewPager();
		assertEquals(2, pager.getAdapter().getCount());
		// Idling lets the pager lay out its page views before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> pages = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++)
			pages.add(((Button) pager.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList("Health", "Insurance"), pages);
		// The first category page opens that category's forms for the company in the
		// "companyforms" screen, and the action bar title changes to match.
		pager.getChildAt(0).performClick();
		ListFragment forms = shownScreen(main, "companyforms");
		await(forms, AdapterForms.class);
		assertEquals(Arrays.asList("Patient Intake"), titles(forms));
		assertEquals(main.getString(R.string.companyforms), text(main, R.id.actiontitle));

		// Back returns to the company screen, whose button1 lists all of the company's forms under
		// "list". The company has one form in all, so both lists match.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.button1).performClick();
		ListFragment all = shownScreen(main, "list");
		idleUntil(() -> all.getListAdapter() != null);
		assertEquals(Arrays.asList("Patient Intake"), titles(all));
	}

	@Test
	public void formsByCompanyDrillDown() {
		ActivityMain main = skipLogin();
		// The home screen's companies button starts the drill-down at the company level.
		main.findViewById(R.id.companiesButton).performClick();
		ListFragment f = shownScreen(main, "companyforms");
		await(f, AdapterCompany.class);
		assertEquals(Arrays.asList("Acme Clinic", "Beta Motors", "Gamma Insurance"), titles(f));

		// Each click goes one level down: from a company to its categories, then from a category
		// to its forms. label1 then shows the chosen company and label2 the chosen category.
		click(f, 0);
		await(f, AdapterCategory.class);
		assertEquals(Arrays.asList("Health", "Insurance"), titles(f));
		assertEquals("Acme Clinic", label(main, R.id.label1));
		Button show = (Button) main.findViewById(R.id.imageButton2);
		assertEquals(main.getString(R.string.show), show.getText().toString());
		// The first company has no forms in its second category, so the forms level is empty and
		// the empty view shows.
		click(f, 1);
		await(f, AdapterForms.class);
		assertEquals("Insurance", label(main, R.id.label2));
		assertEquals(0, f.getListAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
		// Straight back from the forms to the companies: a company opens its categories again.
		labelButton(main, R.id.label1).performClick();
		await(f, AdapterCompany.class);
		click(f, 0);
		await(f, AdapterCategory.class);
		click(f, 1);
		await(f, AdapterForms.class);

		// The label2 button goes back one level, to the same company's categories; label1 goes
		// back to the full company list.
		labelButton(main, R.id.label2).performClick();
		await(f, AdapterCategory.class);
		assertEquals(Arrays.asList("Health", "Insurance"), titles(f));
		labelButton(main, R.id.label1).performClick();
		await(f, AdapterCompany.class);
		assertEquals(3, f.getListAdapter().getCount());

		// At the category level, the Show button lists all of the third company's forms without a
		// category being chosen.
		click(f, 2);
		await(f, AdapterCategory.class);
		show.performClick();
		await(f, AdapterForms.class);
		assertEquals(Arrays.asList("Claim Form", "Damage Report"), titles(f));
		// Opening a form from here brings up a dialog with the update message instead of the form.
		click(f, 0);
		assertEquals(main.getString(R.string.update), message(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void formsByCategoryDrillDown() {
		ActivityMain main = skipLogin();
		// The categories button starts the opposite drill-down: categories, then the companies in
		// a category, then their forms.
		main.findViewById(R.id.categoriesButton).performClick();
		ListFragment f = shownScreen(main, "categoryforms");
		await(f, AdapterCategory.class);
		assertEquals(Arrays.asList("Health", "Automotive", "Insurance"), titles(f));

		// The third category has two companies. The second one's forms fill the forms level, and
		// the labels carry first the category, then the company.
		click(f, 2);
		await(f, AdapterCompany.class);
		assertEquals("Insurance", label(main, R.id.label1));
		assertEquals(Arrays.asList("Acme Clinic", "Gamma Insurance"), titles(f));
		click(f, 1);
		await(f, AdapterForms.class);
		assertEquals("Gamma Insurance", label(main, R.id.label2));
		assertEquals(Arrays.asList("Claim Form", "Damage Report"), titles(f));
		// Straight back from the forms to the categories: a category opens its companies again.
		labelButton(main, R.id.label1).performClick();
		await(f, AdapterCategory.class);
		click(f, 2);
		await(f, AdapterCompany.class);
		click(f, 1);
		await(f, AdapterForms.class);

		// label2 returns to the companies of the same category, and label1 to all three
		// categories.
		labelButton(main, R.id.label2).performClick();
		await(f, AdapterCompany.class);
		assertEquals(Arrays.asList("Acme Clinic", "Gamma Insurance"), titles(f));
		labelButton(main, R.id.label1).performClick();
		await(f, AdapterCategory.class);
		assertEquals(3, f.getListAdapter().getCount());

		click(f, 0);
		await(f, AdapterCompany.class);
		// At the company level, imageButton2 lists the category's forms across its companies. The
		// first category holds one form, which opens as the "content" screen.
		main.findViewById(R.id.imageButton2).performClick();
		await(f, AdapterForms.class);
		assertEquals(Arrays.asList("Patient Intake"), titles(f));
		click(f, 0);
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("content") != null);
	}

	@Test
	public void companiesFilterOncePerKeystrokeAfterTheAppComesBack() {
		// openMain returns the controller, so the activity can be taken through leaving and
		// returning.
		ActivityController<ActivityMain> c = openMain();
		ActivityMain main = c.get();
		menu(main, 1);
		ListFragment f = shownScreen(main, "companies");
		idleUntil(() -> f.getListAdapter() != null);
		leaveAndReturn(c);
		// Setting the text is one change, so after the return the held list must hold exactly one
		// task.
		List<Runnable> held = holdTasks();
		type(main, "beta");
		assertEquals(1, held.size());
	}

	@Test
	public void leavingCompaniesDuringARetryIsSafe() {
		ActivityMain main = skipLogin();
		// With no active network, the Companies screen shows its empty view instead of rows.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		menu(main, 1);
		idleUntil(() -> main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
		// With the network back, a tap on the empty text retries. Its tasks are held and run only
		// after the menu has switched to home, and the home screen must still be present
		// afterwards.
		shadowOf(cm).setActiveNetworkInfo(online);
		List<Runnable> held = holdTasks();
		main.findViewById(R.id.emptyText).performClick();
		menu(main, 0);
		runHeld(held);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("home"));
	}

	// ---- helpers: what a user does and sees ----

	/** Waits until the list has loaded rows of the given adapter type and the spinner is gone. */
	static void await(ListFragment f, Class<?> adapter) {
		// The adapter class tells the drill-down levels apart because they share one fragment. A
		// GONE progress1 marks that level's load as over.
		idleUntil(() -> adapter.isInstance(f.getListAdapter())
				&& f.getView().findViewById(R.id.progress1).getVisibility() == View.GONE);
	}

	static View row(ListFragment f, int i) {
		// A null convertView makes the adapter build a new row, so reading a row never depends on
		// which rows the ListView has laid out.
		return f.getListAdapter().getView(i, null, f.getListView());
	}

	static List<String> titles(ListFragment f) {
		List<String> out = new ArrayList<>();
		// The count comes from the adapter, so rows outside the visible area are read too.
		for (int i = 0; i < f.getListAdapter().getCount(); i++)
			out.add(((TextView) row(f, i).findViewById(R.id.titleText)).getText().toString());
		return out;
	}

	/** Types into the screen's filter box. */
	static void type(ActivityMain main, String text) {
		((EditText) main.findViewById(R.id.editText1)).setText(text);
	}

	/** Pulls the list down past the refresh threshold and lets go. */
	static void pull(ListFragment f) {
		ListView list = f.getListView();
		long t = SystemClock.uptimeMillis();
		// h is 200 dp in pixels. The finger moves from y 5 to 5 + h in four equal steps 10 ms
		// apart and then lifts. At density 1 it passes through 55, 105, 155 and 205.
		float h = 200 * list.getResources().getDisplayMetrics().density;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		for (int i = 1; i <= 4; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, 5 + h * i / 4, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 5 + h, 0));
		// The list must already be refreshing right after the release.
		assertTrue("refresh started", ((RefreshableListView) list).isRefreshing());
	}

	static String text(ActivityMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static String label(ActivityMain main, int id) {
		View l = main.findViewById(id);
		// A hidden label bar fails the test instead of returning stale text.
		assertEquals(View.VISIBLE, l.getVisibility());
		return ((TextView) l.findViewById(R.id.labeltextView)).getText().toString();
	}

	private static View labelButton(ActivityMain main, int id) {
		return main.findViewById(id).findViewById(R.id.labelimageButton);
	}

	static String message(Dialog d) {
		// The dialog must exist and be on screen before its android.R.id.message text is read.
		assertNotNull(d);
		assertTrue(d.isShowing());
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}
}
