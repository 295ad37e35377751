/*
 * Exercises the form list and the home search of the main activity under Robolectric. The list
 * tests reach it from the all-forms button, a chosen country or a signed-in company, then pull to
 * refresh, filter by typed text and open rows. The search tests type a query and read three result
 * tabs in the order forms, categories, companies. openSearch shows the search screen, typeSearch
 * sets the query and waits until its progress bar is gone and the pager's lists have adapters, and
 * pages collects those lists by their mPosition.
 */
package fragments;

import static fragments.BrowseTest.message;
import static fragments.BrowseTest.pull;
import static fragments.BrowseTest.titles;
import static fragments.BrowseTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import adapters.AdapterCategory;
import adapters.AdapterCompany;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import main.ActivityMain;
import main.AppTestCase;
import main.RefreshableListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The form list (all forms, a country's, a signed-in company's) and the search with its three result tabs. */
public class FormListSearchTest extends AppTestCase {

	@Test
	public void formListFiltersRefreshesAndOpensForms() {
		ActivityMain main = skipLogin();
		main.findViewById(R.id.allformsButton).performClick();
		ListFragment f = shownScreen(main, "list");
		idleUntil(() -> f.getListAdapter() != null);
		// Unfiltered, the list holds these four forms in this order.
		assertEquals(Arrays.asList("Patient Intake", "Vehicle Inspection", "Claim Form", "Damage Report"), titles(f));

		// The adapter is kept so the wait can tell when the refresh has set a new one.
		ListAdapter before = f.getListAdapter();
		pull(f);
		idleUntil(() -> f.getListAdapter() != before && !((RefreshableListView) f.getListView()).isRefreshing());

		// A query matching nothing shows the empty view.
		type(main, "zzz");
		idleUntil(() -> main.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		type(main, "claim");
		idleUntil(() -> f.getListAdapter().getCount() == 1);
		click(f, 0);
		// Opening Claim Form gives a dialog with the update message instead of the form.
		assertEquals(main.getString(R.string.update), message(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();

		type(main, "patient");
		idleUntil(() -> titles(f).equals(Arrays.asList("Patient Intake")));
		click(f, 0);
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("content") != null);
	}

	@Test
	public void formListShowsTheChosenCountrysForms() {
		ActivityMain main = skipLogin();
		main.findViewById(R.id.button1).performClick();
		ListView countries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.clist);
		// Country position 2 selects FR, whose list holds only Claim Form and Damage Report.
		countries.performItemClick(null, 2, 2);
		assertEquals("FR", BrowseTest.text(main, R.id.selectedText));
		main.findViewById(R.id.allformsButton).performClick();
		ListFragment f = shownScreen(main, "list");
		idleUntil(() -> f.getListAdapter() != null);
		assertEquals(Arrays.asList("Claim Form", "Damage Report"), titles(f));
	}

	@Test
	public void formListOfTheSignedInCompany() {
		ActivityMain main = login("inspector@beta.example", "inspectpass");
		main.findViewById(R.id.viewFormsButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The company list is looked up by container id rather than by tag.
		ListFragment f = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		idleUntil(() -> f.getListAdapter() != null);
		assertEquals(Arrays.asList("Vehicle Inspection"), titles(f));
	}

	@Test
	public void searchShowsThreeTabsAndOpensEachResult() {
		ActivityMain main = skipLogin();
		// ins matches one form, one category and one company.
		List<ListFragment> tabs = search(main, "ins");
		assertEquals(Arrays.asList("Vehicle Inspection"), titles(tabs.get(0)));
		assertEquals(Arrays.asList("Insurance"), titles(tabs.get(1)));
		assertEquals(Arrays.asList("Gamma Insurance"), titles(tabs.get(2)));

		click(tabs.get(2), 0);
		// A company row opens companyforms, filled by AdapterCategory with that company's
		// categories.
		ListFragment company = shownScreen(main, "companyforms");
		BrowseTest.await(company, AdapterCategory.class);
		assertEquals(Arrays.asList("Insurance"), titles(company));
		assertEquals(main.getString(R.string.companyforms), BrowseTest.text(main, R.id.actiontitle));

		// search goes home first each time, because the last result screen replaced the search.
		click(search(main, "ins").get(1), 0);
		ListFragment category = shownScreen(main, "categoryforms");
		// A category row opens categoryforms, filled by AdapterCompany with the companies in that
		// category.
		BrowseTest.await(category, AdapterCompany.class);
		assertEquals(Arrays.asList("Acme Clinic", "Gamma Insurance"), titles(category));

		click(search(main, "ins").get(0), 0);
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("content") != null);
	}

	@Test
	public void searchNarrowsByCountryAndShowsNoResultsAndOffline() {
		ActivityMain main = skipLogin();
		openSearch(main);
		main.findViewById(R.id.button1).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.clist)).performItemClick(null, 2, 2);
		List<ListFragment> tabs = typeSearch(main, "ins");
		// With FR chosen, no form matches ins, while the company tab still lists Gamma Insurance.
		assertEquals(0, tabs.get(0).getListAdapter().getCount());
		assertEquals(Arrays.asList("Gamma Insurance"), titles(tabs.get(2)));

		typeSearch(main, "xyz");
		// A query with no match shows the emptysearch text in the empty view.
		assertEquals(main.getString(R.string.emptysearch), BrowseTest.text(main, R.id.emptyText));
		assertEquals(View.VISIBLE, main.findViewById(R.id.emptyView).getVisibility());

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved so it can be restored; null makes the device report no
		// connection.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		typeSearch(main, "gamma");
		TextView empty = (TextView) main.findViewById(R.id.emptyText);
		assertEquals(main.getString(R.string.nonet), empty.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.emptyView).getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Tapping the nonet text starts the search again with the network back.
		empty.performClick();
		ProgressBar progress = ((FragmentHomeSearch) main.getSupportFragmentManager().findFragmentByTag("search")).progress;
		idleUntil(() -> progress.getVisibility() == View.GONE && pagesLoaded(main));
		assertEquals(Arrays.asList("Gamma Insurance"), titles(pages(main).get(2)));
	}

	@Test
	public void searchShownAgainWatchesItsFieldOnceAndFillsItsTabs() {
		ActivityController<ActivityMain> app = openMain();
		ActivityMain main = app.get();
		// An earlier run of the app that stopped while a result list was paused left this behind.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("paused", true).commit();
		openSearch(main);
		EditText field = main.findViewById(R.id.editText1);
		// The count is taken after the first show; leaving and returning must not add a watcher.
		int watchers = shadowOf(field).getWatchers().size();
		// The user leaves the app and comes back to the search.
		leaveAndReturn(app);
		assertEquals(watchers, shadowOf(field).getWatchers().size());
		assertEquals(Arrays.asList("Gamma Insurance"), titles(typeSearch(main, "gamma").get(2)));
	}

	@Test
	public void leavingTheFormListDuringARefreshIsSafe() {
		ActivityMain main = skipLogin();
		main.findViewById(R.id.allformsButton).performClick();
		ListFragment f = shownScreen(main, "list");
		idleUntil(() -> f.getListAdapter() != null);
		// The refresh starts while tasks are held and they run only after leaving for home, so its
		// result arrives once the list is gone.
		List<Runnable> held = holdTasks();
		pull(f);
		menu(main, 0);
		runHeld(held);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("home"));
	}

	@Test
	public void leavingTheSearchWithinASecondOfTypingIsSafe() throws InterruptedException {
		ActivityMain main = skipLogin();
		openSearch(main);
		((EditText) main.findViewById(R.id.editText1)).setText("ins");
		menu(main, 0);
		// Just over a second of real time, then a one-second looper advance, lets the typed
		// query's delayed work run after the search screen is gone.
		Thread.sleep(1050);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("home"));
	}

	// ---- helpers ----

	/** From anywhere: home by the left menu, the search field, then the query. Returns the three tabs' lists. */
	private static List<ListFragment> search(ActivityMain main, String query) {
		menu(main, 0);
		openSearch(main);
		return typeSearch(main, query);
	}

	private static void openSearch(ActivityMain main) {
		main.findViewById(R.id.seditText1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("search"));
	}

	/** Types the query, pauses a second as a user would, and waits for the search to end. */
	private static List<ListFragment> typeSearch(ActivityMain main, String query) {
		FragmentHomeSearch s = (FragmentHomeSearch) main.getSupportFragmentManager().findFragmentByTag("search");
		((EditText) main.findViewById(R.id.editText1)).setText(query);
		try {
			// The real sleep and the looper advance together cover work that waits on wall-clock
			// time or on a message posted with a delay of up to a second.
			Thread.sleep(1050);
		} catch (InterruptedException e) {
			// The helper declares no checked exception, so an interrupt becomes a test failure.
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		idleUntil(() -> s.progress.getVisibility() == View.GONE
				&& (s.pager.getVisibility() != View.VISIBLE || pagesLoaded(main)));
		return pages(main);
	}

	private static boolean pagesLoaded(ActivityMain main) {
		List<ListFragment> p = pages(main);
		// Fewer than three attached lists means the pager has not built all tabs yet.
		if (p.size() < 3)
			return false;
		for (ListFragment f : p)
			if (f.getListAdapter() == null)
				return false;
		return true;
	}

	/** The result lists in tab order: forms, categories, companies. */
	private static List<ListFragment> pages(ActivityMain main) {
		Fragment s = main.getSupportFragmentManager().findFragmentByTag("search");
		ListFragment[] out = new ListFragment[3];
		// Child fragments come in no fixed order, so each goes into slot mPosition; lists that are
		// not added are skipped.
		for (Fragment f : s.getChildFragmentManager().getFragments())
			if (f instanceof FragmentSearchList && f.isAdded())
				out[((FragmentSearchList) f).mPosition] = (ListFragment) f;
		List<ListFragment> list = new ArrayList<>();
		// Empty slots are dropped, so callers that index tabs rely on pagesLoaded having seen all
		// three.
		for (ListFragment f : out)
			if (f != null)
				list.add(f);
		return list;
	}
}
