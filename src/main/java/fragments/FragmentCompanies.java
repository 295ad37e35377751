/*
 * Loads the company list on a background task, shows it in a pull-to-refresh list and filters it
 * as the user types into a search field. ProgressTask runs Init off the main thread to fill the
 * companies field from the "company_list" call. Its onPostExecute wraps that list in a new
 * AdapterCompany, and PostExecute then hides the loading views and picks which empty view to show.
 * onResume starts the first load only while no adapter is set, and the pull gesture and the retry
 * text start later loads. mRefresh tells each task whether to show its own spinner or to end the
 * list's refresh animation.
 */
package fragments;

import adapters.AdapterCompany;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import classes.Company;

import com.ebeeze.PRObeta2.R;

import java.util.ArrayList;

import main.ActivityMain;
import main.RefreshableListView;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of companies from the "company_list" API call, with pull-to-refresh, a text filter and two
 * empty views: "empty" for being offline and "noResultsText" for an empty or fully filtered list.
 */
public class FragmentCompanies extends ListFragment {
	
	AdapterCompany			listAdapter;
	ProgressTask			progTask;
	ArrayList<Company>		companies;

	/**
	 * Set to true by the pull-to-refresh listener and not reset anywhere here, so once set, every
	 * later load skips the spinner and calls completeRefreshing.
	 */
	Boolean					mRefresh		= false;
	EditText				search;
	TextWatcher				watcher;
	View empty;
	TextView noResultsText;
	Utils					util;
	public FragmentCompanies() { }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_companies, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		// These views are looked up in the activity's hierarchy, not this fragment's view, so they
		// must be present there by the time onStart runs.
		search = (EditText) getActivity().findViewById(R.id.editText1);
		empty = getActivity().findViewById(R.id.emptyView);
		noResultsText = (TextView) getActivity().findViewById(R.id.empty);
		TextView retryText = (TextView) empty.findViewById(R.id.emptyText);
		retryText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Refresh();
			}
		});
		// The listener is kept in a field so that onStop can remove this same instance; onStart
		// runs on every start, and without that removal the listeners would pile up.
		search.addTextChangedListener(watcher = new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence cs, int arg1, int arg2, int arg3) {
				// Until the first load has set an adapter, typing has no effect.
				if (listAdapter != null) {
					new AsyncTask<String, String, String>() {

						@Override
						protected void onPreExecute() {
							// Filtering starts on the main thread. doInBackground then polls
							// isFiltered, and onPostExecute reads the filtered count back on the
							// main thread.
							listAdapter.getFilter().filter(cs);
							super.onPreExecute();
						}

						@Override
						protected String doInBackground(String... arg0) {
							// wait until the adapter has finished filtering
							while (listAdapter.isFiltered() == false) {
								continue;
							}
							return null;
						}

						@Override
						protected void onPostExecute(String result) {
							// getCount gives the filtered size, so text matching no company gives
							// 0 and shows the no-results text.
							if (listAdapter.getCount() == 0) {
								noResultsText.setVisibility(View.VISIBLE);
							} else {
								noResultsText.setVisibility(View.GONE);
							}
							super.onPostExecute(result);
						}
					}.execute();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		

		
		((RefreshableListView) getListView()).setOnRefreshListener(new RefreshableListView.OnRefreshListener() {

			@Override
			public void onRefresh(RefreshableListView listView) {
				// Only this path cancels an earlier load before starting another; Refresh starts
				// one without cancelling.
				if (progTask != null) {
					progTask.cancel(true);
				}
				mRefresh = true;
				progTask = new ProgressTask();
				progTask.execute();
				
			}
		});
		ActivityMain.sendAnalyticsView("Companies");
	}
	

	@Override
	public void onStop() {
		super.onStop();
		search.removeTextChangedListener(watcher);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter stays null only until the first load finishes, so coming back to this
		// fragment later keeps the list it already has.
		if (getListAdapter() == null) {
			progTask = new ProgressTask();
			progTask.execute("");
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancelled task runs onCancelled instead of onPostExecute, so it never sets an adapter
		// on a destroyed fragment.
		if (progTask != null) {
			progTask.cancel(true);
		}
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// The reply is only tested for null; the detail fragment makes the same call again from
		// the id alone. util is created in Init, so at least one load must have run first.
		String json = Utils.apiCommunication("company_detail", "id", listAdapter.getId(position) + "");
		if (json == null) {
			util.CreateDialog(getResources().getString(R.string.error), getResources().getString(R.string.problem));
		} else {
			FragmentCompanyDetail fcd = new FragmentCompanyDetail();
			Bundle args = new Bundle();
			args.putInt("cId", listAdapter.getId(position));
			fcd.setArguments(args);
			((ActivityMain) getActivity()).ChangeFragment(fcd, "detail",null);
		}
	}
	
	/**
	 * Runs on the task's background thread. Each call replaces companies with a new list, so a
	 * refresh drops the old entries, and being offline or getting a reply that is not an array
	 * leaves the list empty. An entry missing any of the three keys is skipped on its own: three
	 * entries where the second has no thumbnail give two companies.
	 */
	private void Init() {
		util = new Utils(getActivity());
		companies = new ArrayList<Company>();
		if (util.isOnline()) {
			String json = Utils.apiCommunication("company_list", "id", "");
			JSONArray jarr = null;
			try {
				jarr = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jarr != null) {
				int len = jarr.length();
				for (int i = 0; i < len; i++) {
					try {
						JSONObject jo = jarr.getJSONObject(i);
						int id = jo.getInt("company_id");
						String name = jo.getString("company_name");
						String thumbnail = jo.getString("company_img_thumbnail");
						Company company = new Company(id, name, thumbnail);
						companies.add(company);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	
	/**
	 * Called on the main thread after each load. Offline, the retry view shows whatever the count
	 * is; online, the no-results text shows only when the adapter is empty.
	 */
	private void PostExecute(ProgressBar mProg, TextView loading) {
		mProg.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);

		if (mRefresh) {
			((RefreshableListView) getListView()).completeRefreshing();
		}
		if(!util.isOnline()){
			empty.setVisibility(View.VISIBLE);
			
		}else{
			empty.setVisibility(View.GONE);
			if (listAdapter.getCount() == 0) {
				noResultsText.setVisibility(View.VISIBLE);
			} else {
				noResultsText.setVisibility(View.GONE);
			}
		}

	}
	
	public void Refresh() {
		progTask = new ProgressTask();
		progTask.execute();

	}


	/**
	 * mProg and loading are looked up when the task is constructed, which happens on the main
	 * thread in every caller here.
	 */
	public class ProgressTask extends AsyncTask<String, String, String> {

		ProgressBar	mProg	= (ProgressBar) getActivity().findViewById(R.id.progress1);
		TextView	loading	= (TextView) getActivity().findViewById(R.id.loadingText);

		@Override
		protected void onPreExecute() {
			if (!mRefresh) {
				mProg.setVisibility(View.VISIBLE);
				loading.setVisibility(View.VISIBLE);
			}

			// Both empty views are hidden while loading, so an earlier message does not linger
			// over the new result.
			empty.setVisibility(View.GONE);
			noResultsText.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... arg0) {
			

			Init();
			

			return "";
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
			// A cancelled task hides the spinner but leaves any pull-to-refresh animation running.
			mProg.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(String result) {
			// A new adapter wraps the freshly built list, so a filter set on the previous adapter
			// does not carry over.
			listAdapter = new AdapterCompany(getActivity(), companies);
			if (listAdapter != null & getListView() != null) {
				setListAdapter(listAdapter);
			}
			PostExecute(mProg, loading);
		}
		
	}
}
