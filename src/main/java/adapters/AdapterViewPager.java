/*
 * Serves a prebuilt list of FragmentGrid pages to a pager: page n returns element n of the list,
 * and the page count is the list size, so the list must not be null.
 */
package adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import fragments.FragmentGrid;

import java.util.List;

public class AdapterViewPager extends FragmentStatePagerAdapter {

    private List<FragmentGrid> fragmentGrids;

    public AdapterViewPager(FragmentManager fm, List<FragmentGrid> fragmentGrids) {
        super(fm);
        this.fragmentGrids = fragmentGrids;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentGrids.get(position);
    }

    @Override
    public int getCount() {
        return fragmentGrids.size();
    }
}
