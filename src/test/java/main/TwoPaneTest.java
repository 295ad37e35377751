/*
 * Tests of the large landscape layout, in which the menu list and a form's tab list sit beside the
 * content instead of in sliding menus. The Config qualifiers select that layout for each test.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import fragments.FillFormTest;
import fragments.FragmentContent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A large screen: activity_main holds the menu list and the tab list beside the content (jobs.md J23).
 */
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
public class TwoPaneTest extends AppTestCase {

	@Test
	public void theMenuListStaysBesideTheContentAndOnAFormMenuSwitchesToTheTabList() {
		ActivityMain main = skipLogin();
		View menuList = main.findViewById(R.id.listView1);
		// mTwoPane is set for this screen size, and opening contact (row 11) leaves the menu list
		// visible.
		assertTrue(main.mTwoPane);
		click(main.leftList, 11);
		assertNotNull(screen(main, "contact"));
		assertEquals(View.VISIBLE, menuList.getVisibility());

		FragmentContent form = FillFormTest.openForm(main);
		ListView tabList = (ListView) main.findViewById(R.id.listView2);
		TextView menu = (TextView) main.findViewById(R.id.imageButton1);
		// While a form is open, the tab list takes the menu list's place.
		assertEquals(View.VISIBLE, tabList.getVisibility());
		assertEquals(View.GONE, menuList.getVisibility());
		assertEquals(Arrays.asList("Patient", "Consent", "Health"), MenuBackTest.rows(tabList));
		// imageButton1 switches between the two lists, and its label names the list that a tap
		// will show.
		tap(main, R.id.imageButton1);
		assertEquals(View.VISIBLE, menuList.getVisibility());
		assertEquals(View.GONE, tabList.getVisibility());
		assertEquals(main.getString(R.string.tabs), menu.getText().toString());
		tap(main, R.id.imageButton1);
		assertEquals(View.VISIBLE, tabList.getVisibility());
		assertEquals(main.getString(R.string.menu), menu.getText().toString());

		click(tabList, 2);
		// Picking a tab in the list moves the form to that tab.
		idleUntil(() -> form.getID() == 2);
	}

	@Test
	public void theMenuDialogOpensFromTheActionBarButton() {
		ActivityMain main = skipLogin();
		click(main.leftList, 7);
		// On the draft screen, imageButton1 opens a dialog with the same menu rows.
		tap(main, R.id.imageButton1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView rows = (ListView) dialog.findViewById(R.id.listView1);
		assertEquals(MenuBackTest.rows(main.leftList), MenuBackTest.rows(rows));
		click(rows, 11);
		assertNotNull(screen(main, "contact"));
		// Picking a row in the dialog opens that screen and closes the dialog.
		assertFalse(dialog.isShowing());
	}
}
