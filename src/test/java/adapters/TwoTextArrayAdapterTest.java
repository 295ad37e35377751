package adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import classes.RowTypes;
import classes.TabHeader;
import classes.TabItem;
import classes.TabListItem;

import com.ebeeze.PRObeta2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The left menu mixes header rows with list rows; each keeps its own view type, so the list never
 * recycles a header into a list row (TabListItem reuses any row it is given).
 */
@RunWith(RobolectricTestRunner.class)
public class TwoTextArrayAdapterTest {

	@Test
	public void headersAndRowsKeepTheirViewTypes() {
		Context ctx = RuntimeEnvironment.getApplication();
		List<TabItem> rows = new ArrayList<TabItem>();
		rows.add(new TabListItem(ctx, ctx.getString(R.string.home)));
		rows.add(new TabHeader(ctx, ctx.getString(R.string.myforms)));
		rows.add(new TabListItem(ctx, ctx.getString(R.string.draft)));
		TwoTextArrayAdapter adapter = new TwoTextArrayAdapter(ctx, rows);
		ListView list = new ListView(ctx);
		list.setAdapter(adapter);

		assertEquals(RowTypes.values().length, adapter.getViewTypeCount());
		assertEquals(RowTypes.LIST_ITEM.ordinal(), adapter.getItemViewType(0));
		assertEquals(RowTypes.HEADER_ITEM.ordinal(), adapter.getItemViewType(1));
		assertEquals(RowTypes.LIST_ITEM.ordinal(), adapter.getItemViewType(2));
		TextView header = (TextView) adapter.getView(1, null, list).findViewById(R.id.tabTitleText);
		assertEquals(ctx.getString(R.string.myforms), header.getText().toString());
	}
}
