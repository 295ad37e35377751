/*
 * Shows the EULA in a WebView after fetching it from the API, with a progress bar and loading text
 * while it arrives. onStart looks the views up through the activity and starts BuildTask when
 * online, or shows an empty view whose text retries the fetch. onDestroy cancels a running task.
 */
package fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import main.ActivityMain;
import main.Utils;

public class FragmentEula extends Fragment {

    ProgressBar progress;
    TextView loading;
    WebView webView;
    View empty;
    BuildTask bt;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_eula, container, false);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The views are found through the activity rather than this fragment's root, so they must
        // be in the activity's layout by the time onStart runs.
        progress = (ProgressBar) getActivity().findViewById(R.id.progressBar1);
        loading = (TextView) getActivity().findViewById(R.id.loadingText);
        webView = (WebView) getActivity().findViewById(R.id.termBoody);

        final Utils ut = new Utils(getActivity());
        empty = getActivity().findViewById(R.id.emptyView);
        TextView retryText = (TextView) empty.findViewById(R.id.emptyText);

        // Tapping the empty text retries only while online; offline the tap does nothing and the
        // empty view stays visible.
        retryText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(ut.isOnline()) {
                    getActivity().findViewById(R.id.emptyView).setVisibility(View.GONE);
                    bt = new BuildTask();
                    bt.execute("");
                }
            }
        });
        // The fetch runs on every start, so the EULA is loaded again when the user returns.
        if(ut.isOnline()) {
            getActivity().findViewById(R.id.emptyView).setVisibility(View.GONE);
            bt = new BuildTask();
            bt.execute("");
        } else {
            getActivity().findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
        }
        ActivityMain.sendAnalyticsView("EULA");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the fetch, and a cancelled AsyncTask does not run onPostExecute,
        // so the page is not updated after the fragment is destroyed.
        if(bt != null) bt.cancel(true);
    }

    /**
     * doInBackground fetches the EULA; onPostExecute loads it into the page on the main thread.
     */
    private class BuildTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg0) {

            return Utils.apiCommunication("eula", "", "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The reply is loaded as an HTML string with no base URL, so relative links in it have
            // nothing to resolve against.
            webView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);

            webView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        }
    }

}
