package adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import fragments.FragmentSearchList;

/**
 * The three result pages of the search screen (forms, categories, companies), each a
 * FragmentSearchList over the same search response. Use the child fragment manager of
 * FragmentHomeSearch, since the pages look it up as their parent.
 */
public class MyPagerAdapter extends FragmentStatePagerAdapter {
	private Context ctxt;
	private String mValues;

	public MyPagerAdapter(Context ctxt, FragmentManager mgr, String values) {
		super(mgr);
		this.ctxt = ctxt;
		mValues = values;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public Fragment getItem(int position) {
		return FragmentSearchList.newInstance(position, mValues);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return FragmentSearchList.getTitle(ctxt, position);
	}
}
