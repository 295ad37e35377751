/*
 * Tests of the phone layout: the left menu's rows in each login state, the right menu's tab list
 * with its marks, and how Back moves through screens, forms and the exit question. The helpers at
 * the end turn string ids and list adapters into plain names so that rows can be compared as
 * lists. TwoPaneTest also uses rows.
 */
package main;

import static fragments.FillFormTest.openForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import classes.TabItem;
import classes.Tabs;

import com.ebeeze.PRObeta2.R;

import fragments.FragmentContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The phone layout: the left and right sliding menus and the Back key (jobs.md J23, J24).
 */
public class MenuBackTest extends AppTestCase {

	@Test
	public void leftMenuListsTheRowsOfTheLoginStateAndItsRowsOpenScreens() {
		ActivityMain main = skipLogin();
		tap(main, R.id.imageButton1);
		assertTrue(main.leftSlidingMenu.isMenuShowing());
		// Logged out, the menu has 15 rows in this order; later steps rely on index 1 being
		// companies and index 7 being draft.
		assertEquals(names(main, R.string.home, R.string.companies, R.string.forms, R.string.sort, R.string.company,
				R.string.category, R.string.myforms, R.string.draft, R.string.submitted, R.string.pdf, R.string.about,
				R.string.contact, R.string.eula, R.string.privacy, R.string.login), rows(main.leftList));
		// Picking a row opens its screen, sets the action bar title to the row's name and closes
		// the menu.
		click(main.leftList, 1);
		assertNotNull(screen(main, "companies"));
		assertEquals(main.getString(R.string.companies), title(main));
		assertFalse(main.leftSlidingMenu.isMenuShowing());

		main = login("ann@example.com", "annpass");
		tap(main, R.id.imageButton1);
		// Signed in, the menu has 11 rows, and index 3 is draft.
		assertEquals(names(main, R.string.home, R.string.workflow, R.string.myforms, R.string.draft, R.string.submitted,
				R.string.pdf, R.string.about, R.string.contact, R.string.eula, R.string.privacy, R.string.logout),
				rows(main.leftList));
		click(main.leftList, 3);
		assertNotNull(screen(main, "draft"));
		assertFalse(main.leftSlidingMenu.isMenuShowing());
	}

	@Test
	public void rightMenuListsTheFormTabsWithTheirMarksAndMovesToATab() {
		ActivityMain main = skipLogin();
		// openForm opens the sample form; while a form is open, imageButton2 reads "tabs" and
		// opens the tab menu.
		FragmentContent form = openForm(main);
		assertEquals(main.getString(R.string.tabs), ((TextView) main.findViewById(R.id.imageButton2)).getText().toString());
		tap(main, R.id.imageButton2);
		assertTrue(main.rightSlidingMenu.isMenuShowing());
		assertEquals(Arrays.asList("Patient", "Consent", "Health"), rows(main.rightList));

		// opening one menu closes the other
		tap(main, R.id.imageButton1);
		assertTrue(main.leftSlidingMenu.isMenuShowing());
		assertFalse(main.rightSlidingMenu.isMenuShowing());
		tap(main, R.id.imageButton2);
		assertTrue(main.rightSlidingMenu.isMenuShowing());
		assertFalse(main.leftSlidingMenu.isMenuShowing());

		// leaving the first tab with its required fields empty marks it; accepting the terms marks them ok
		click(main.rightList, 1);
		// The wait covers both the move to tab 1 and the menu closing.
		idleUntil(() -> form.getID() == 1 && !main.rightSlidingMenu.isMenuShowing());
		// On the consent tab button2 reads accept; pressing it moves on to tab 2.
		assertEquals(main.getString(R.string.accept), ((TextView) main.findViewById(R.id.button2)).getText().toString());
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> form.getID() == 2);
		// Tab 0 was left with empty required fields and shows the cancel mark, tab 1 was accepted
		// and shows ok, and tab 2, not yet visited, shows no mark (0).
		assertEquals(R.drawable.menu_cancel, mark(main.rightList, 0));
		assertEquals(R.drawable.menu_ok, mark(main.rightList, 1));
		assertEquals(0, mark(main.rightList, 2));
	}

	@Test
	public void backInAFormAsksToQuitAndGoesHomeKeepingTheDraft() {
		ActivityMain main = skipLogin();
		openForm(main);
		// Some text is typed so the form has content to keep as a draft.
		find(main.findViewById(R.id.form_id), EditText.class).setText("Jane");
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.quit_mess), shadowOf(ask).getMessage().toString());
		// The neutral answer keeps the form open.
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen(main, "content"));
		main.onBackPressed();
		// The positive answer leaves the form for home and removes the content screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> screen(main, "home") != null);
		assertNull(screen(main, "content"));

		tap(main, R.id.imageButton1);
		// Row 7 is draft when logged out; the draft list must hold exactly the one form that was
		// left.
		click(main.leftList, 7);
		// The adapter is set only after the drafts load, so the wait needs it to be non-null.
		idleUntil(() -> screen(main, "draft") != null && ((ListFragment) screen(main, "draft")).getListAdapter() != null);
		assertEquals(1, ((ListFragment) screen(main, "draft")).getListAdapter().getCount());
	}

	@Test
	public void backGoesToTheScreenBeforeAndOnHomeAsksToExit() {
		ActivityMain main = skipLogin();
		tap(main, R.id.imageButton1);
		click(main.leftList, 1);
		ListFragment companies = (ListFragment) screen(main, "companies");
		idleUntil(() -> companies.getListAdapter() != null && companies.getListAdapter().getCount() > 0);
		// Clicking at the header count skips any list headers, so the first company row is
		// clicked.
		companies.getListView().performItemClick(null, companies.getListView().getHeaderViewsCount(), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen(main, "detail"));
		main.findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen(main, "list"));

		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Back from the form list returns to the detail of company cId 1.
		assertEquals(1, screen(main, "detail").getArguments().getInt("cId"));
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen(main, "companies"));
		// an open menu takes the first Back
		tap(main, R.id.imageButton1);
		// While a menu is open, the first Back only closes it and the screen stays the same.
		main.onBackPressed();
		assertFalse(main.leftSlidingMenu.isMenuShowing());
		assertNotNull(screen(main, "companies"));
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen(main, "home"));

		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// On home, Back asks app_exit, and the positive answer finishes the activity.
		assertEquals(main.getString(R.string.app_exit), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backFromTheCompanyOfASignedInUserGoesHome() {
		ActivityMain main = login("inspector@beta.example", "inspectpass");
		// The wait is for company mode, where the profile button lives; Back from that profile
		// goes home rather than to a company list.
		idleUntil(() -> main.findViewById(R.id.layoutCompanyData) != null
				&& main.findViewById(R.id.layoutCompanyData).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.companyProfileButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen(main, "detail"));
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen(main, "home"));
	}

	static String title(ActivityMain main) {
		// Reads the custom action bar's title view.
		return ((TextView) main.findViewById(R.id.actiontitle)).getText().toString();
	}

	/**
	 * Resolves each id through the activity, in the order given, so expected rows follow the app's
	 * current language.
	 */
	static List<String> names(ActivityMain main, int... ids) {
		List<String> names = new ArrayList<>();
		for (int id : ids)
			names.add(main.getString(id));
		return names;
	}

	/**
	 * Left menu items are TabItem and form tab items are Tabs; each is read by its own name
	 * getter, and any other item type fails the cast.
	 */
	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		Adapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			names.add(a.getItem(i) instanceof Tabs ? ((Tabs) a.getItem(i)).getName() : ((TabItem) a.getItem(i)).getItemName());
		return names;
	}

	/** The resource of the mark a tab row shows at its end, 0 for none. */
	static int mark(ListView list, int position) {
		// Builds a fresh row view through the adapter for the position, so the mark reflects the
		// adapter's current data even when the row is off screen; the mark is read from
		// tabTitleText.
		return icon(list.getAdapter().getView(position, null, list).findViewById(R.id.tabTitleText));
	}
}
