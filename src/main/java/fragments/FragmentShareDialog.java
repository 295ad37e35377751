package fragments;

import adapters.AdapterViewPager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ebeeze.PRObeta2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that shares the checked PDFs of the PDF list: it pages FragmentGrid pages of the apps that
 * accept a PDF, and the app tapped there receives all of them.
 */
public class FragmentShareDialog extends DialogFragment {

    /**
     * checkedPositions are positions in the PDF list, which FragmentGrid rebuilds in the same order.
     */
    public static FragmentShareDialog newInstance(ArrayList<Integer> checkedPositions) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("Checked_Position", checkedPositions);
        FragmentShareDialog fragment = new FragmentShareDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share, container, false);
        ArrayList<Integer> checked = getArguments().getIntegerArrayList("Checked_Position");

        // AdapterShareGrid lists the same apps 8 a page on pages 1 to 5. Page 1 is kept even when
        // no app accepts a PDF, and a page past the last app would have none.
        Intent sharingApp = new Intent(Intent.ACTION_SEND);
        sharingApp.setType("application/pdf");
        int apps = getActivity().getPackageManager().queryIntentActivities(sharingApp, 0).size();
        int pages = Math.max(1, Math.min(5, (apps + 7) / 8));

        List<FragmentGrid> grids = new ArrayList<>();
        for (int page = 1; page <= pages; page++) {
            grids.add(FragmentGrid.newInstance(page, checked));
        }
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(new AdapterViewPager(getChildFragmentManager(), grids));
        return view;
    }
}
