package adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;

import classes.Tabs;

import com.ebeeze.PRObeta2.R;

import java.util.ArrayList;

import main.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The form's tab list: a status set on a tab shows on the row that shows that tab, also after rows are recycled by a scroll. */
public class AdapterTabsTest extends AppTestCase {

	@Test
	public void statusIconFollowsTheTabAfterScrolling() {
		// Built as ActivityMain builds the right menu.
		ArrayList<Tabs> tabs = new ArrayList<Tabs>();
		for (int i = 0; i < 3; i++)
			tabs.add(new Tabs(i, "Tab " + i, null));
		AdapterTabs adapter = new AdapterTabs(RuntimeEnvironment.getApplication(), R.layout.list_item_slidinmenu, tabs);
		View first = adapter.getView(0, null, null);
		View second = adapter.getView(1, null, null);
		// Scrolled down: the first row now shows tab 2.
		adapter.getView(2, first, null);

		adapter.setError(2, false);
		adapter.setError(0, true);
		assertEquals(R.drawable.menu_ok, icon(first.findViewById(R.id.tabTitleText)));
		adapter.setError(1, true);
		assertEquals(R.drawable.menu_cancel, icon(second.findViewById(R.id.tabTitleText)));
		// Scrolled back up: the first row shows tab 0 with its status.
		adapter.getView(0, first, null);
		assertEquals(R.drawable.menu_cancel, icon(first.findViewById(R.id.tabTitleText)));
	}
}
