/*
 * Shows the user's pending workflow forms in a searchable, pull-to-refresh list and opens the one
 * that is tapped. Init starts ProgressTask, and a pull-to-refresh starts GetDataTask. Both call
 * InitFormList on a background thread, which rebuilds listItems from the server's JSON. On the UI
 * thread they then wrap that list in a new AdapterWorkflow and call PostExecute to choose between
 * the offline view, the no-results text and the list. The search field filters the current
 * adapter, and a tap checks the form's API version before loading it.
 */
package fragments;

import adapters.AdapterWorkflow;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import classes.Form;

import com.ebeeze.PRObeta2.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import main.ActivityMain;
import main.DBHandler;
import main.PrefHelper;
import main.RefreshableListView;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unused" }) public class FragmentWorkflow extends ListFragment {

	public String mTitle = "";
	AdapterWorkflow listAdapter;
	View empty;
	TextView noResultsText;
	GetDataTask dataTask;
	ProgressTask progTask;
	EditText search;
	TextWatcher watcher;
	Utils utils;
	ArrayList<Form> listItems;
	int mId = 0;
	// Company id from the arguments, kept as a string; it stays "" when the fragment has no
	// arguments.
	public String mCompId = "";
	String mCountryCode = "";
	public boolean fromCompanies = false;
	Boolean mRefresh = false;// set when a pull-to-refresh is running, so the refresh is completed after loading

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = this.getArguments();
		if (args != null) {
			// Bundle.getInt returns 0 for a missing key, so a bundle without "company" gives "0"
			// here, not "".
			mCompId = args.getInt("company") + "";
			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getActivity());
			mCountryCode = setting.getString("countrycode", "");
		}
		return inflater.inflate(R.layout.fragment_listofforms, container, false);
	}
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		utils = new Utils(getActivity());
		if (getArguments() != null) {
			fromCompanies = getArguments().getBoolean("fromc");
		}

	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Cancelling both loaders means neither runs onPostExecute against a fragment that has
		// been destroyed.
		if (progTask != null) {
			progTask.cancel(true);
		}
		if (dataTask != null) {
			dataTask.cancel(true);
		}
	}
	@Override public void onResume() {

		super.onResume();
		// The list is fetched only while no adapter is set, so coming back to the fragment keeps
		// the loaded list and any filter instead of fetching again.
		if (this.getListAdapter() == null) {
			Init();
		}
	}

	@Override public void onStop() {

		super.onStop();
		// onStart adds a new watcher on every start, so removing it here keeps listeners from
		// piling up on the shared search field.
		search.removeTextChangedListener(watcher);
}

	@Override public void onStart() {
		super.onStart();
		utils = new Utils(getActivity());
		// These views come from the activity's layout, not from this fragment's own view, so the
		// activity must hold them by the time onStart runs.
		search = (EditText) getActivity().findViewById(R.id.editText1);
		empty = getActivity().findViewById(R.id.emptyView);
		noResultsText = (TextView) getActivity().findViewById(R.id.empty);
		TextView retryText = (TextView) empty.findViewById(R.id.emptyText);
		retryText.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Tapping the offline text repeats the full load with the progress bar shown.
				Init();
			}
		});
		this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		ActivityMain.sendAnalyticsView("All Forms");
		// The search filter and pull-to-refresh listeners.
		{
			// The watcher is kept in a field so that onStop can remove the same instance.
			search.addTextChangedListener(watcher = new TextWatcher() {

				@Override public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
					if (listAdapter != null) {
						// onPreExecute starts the filter on the UI thread. The background step
						// waits for the adapter to report that filtering is done. onPostExecute
						// then shows or hides the no-results text based on the filtered count.
						new AsyncTask<String, String, String>() {

							@Override protected void onPreExecute() {
								listAdapter.getFilter().filter(cs);
								super.onPreExecute();
							}
							@Override protected String doInBackground(String... arg0) {
								// wait until the adapter has finished filtering
								while (listAdapter.isFiltered() != true) {
								}
								return null;
							}

							@Override protected void onPostExecute(String result) {
								if (listAdapter.getCount() == 0) {
									noResultsText.setVisibility(View.VISIBLE);
								}
								else noResultsText.setVisibility(View.GONE);
								super.onPostExecute(result);
							}

						}.execute();
					}
				}

				@Override public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}

				@Override public void afterTextChanged(Editable arg0) {
				}
			});

			((RefreshableListView) getListView()).setOnRefreshListener(new RefreshableListView.OnRefreshListener() {

				@Override public void onRefresh(RefreshableListView listView) {
					// mRefresh makes PostExecute call completeRefreshing once the new data is
					// shown.
					mRefresh = true;
					if (progTask != null) {
						progTask.cancel(true);
					}
					if (dataTask != null) {
						dataTask.cancel(true);
					}
					// GetDataTask is used instead of Init so the refresh header stands in for the
					// progress bar.
					dataTask = new GetDataTask();
					dataTask.execute();
				}
			});

		}
	}
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override public void onListItemClick(ListView listView, View view, int position, long id) {

		super.onListItemClick(listView, view, position, id);
		// The id and title come from the adapter at the clicked position and are passed on to the
		// form loader.
		mId = listAdapter.getId(position);
		mTitle = listAdapter.getItemName(position);
		// Only forms whose api_version parses to 1.1 or lower are opened. For example "1.0" loads
		// the form, while "1.2" shows the warning dialog with the update message.
		if (listItems.size()>0 && Double.parseDouble(listItems.get(position).getApi_version())<=1.1) utils.LoadWorkflowForm(mId, mTitle, (ActivityMain) getActivity());
		else utils.CreateDialog(getResources().getString(R.string.warn), getResources().getString(R.string.update));

	}

		public void Init() {
		progTask = new ProgressTask();
		progTask.execute("");

	}
	public void InitFormList() {
		// A fresh list is made on every call, so when offline the adapter is built over an empty
		// list.
		listItems = new ArrayList<Form>();
		if (utils.isOnline() ) {
			// Calls the server's "get_workflow" action with the stored email address. The response
			// is parsed as a JSON array of form objects.
			String json = Utils.apiCommunicationWorkflow("get_workflow",PrefHelper.getString(PrefHelper.KEY_EMAIL, ""), "null");
			int id = 0;
			String title = "", changed = "", company_img_thumbnail = null;
			String companyName = "";
			DBHandler handler = new DBHandler(getActivity());
			try {
				JSONArray arr = new JSONArray(json);
				JSONObject jo1;
				int form_category = 0;
				int company;
				String api_version="";
				int count = arr.length();
				for (int i = 0; i < count; i++) {
					jo1 = arr.getJSONObject(i);
					title = jo1.getString("title");
					// The optional fields are reset for each entry so that an entry without them
					// does not inherit the previous entry's thumbnail or pending user.
					company_img_thumbnail = null;
					companyName = "";
					if (jo1.has("company_img_thumbnail")) {
						company_img_thumbnail = jo1.getString("company_img_thumbnail");
					}
					if (jo1.has("pending_user")){
						companyName = jo1.getString("pending_user");
						
					}
					// id, form_changed, form_company, form_category and api_version are required.
					// getInt and getString throw when a key is missing, which ends the loop.
					id = jo1.getInt("id");
					changed = jo1.getString("form_changed");
					company = jo1.getInt("form_company");
					form_category = jo1.getInt("form_category");
					api_version= jo1.getString("api_version");
					
					Form li = new Form(id, title, changed,companyName, company_img_thumbnail, company, form_category,api_version);

					// Each form's thumbnail is stored in the local database as it is read, before
					// the list is shown.
					handler.updateForm(li.getForm_id(), li.getCompany_img_thumbnail());
					listItems.add(li);
				}

			}
			catch (JSONException e) {
				// When parsing fails partway through, the entries added before the failure stay in
				// listItems and are still shown.
				e.printStackTrace();
			}

		}

	}

	public File[] getImages(String env) {
		File pngs = new File(env);
		// Returns the files in the directory env whose names end in ".png" or ".jpg".
		// File.listFiles returns null when env is not a readable directory.
		File[] imagelist = pngs.listFiles(new FilenameFilter()
		{
			@Override public boolean accept(File dir, String name) {
				return name.endsWith(".png") ? name.endsWith(".png") :
						name.endsWith(".jpg") ? name.endsWith(".jpg") : false;
			}
		});
		return imagelist;
	}

	private void PostExecute() {
		// Offline shows the retry view. Online hides it and shows the no-results text only when
		// the adapter holds no items.
		if (!utils.isOnline()) {
			empty.setVisibility(View.VISIBLE);
		}
		else {
			empty.setVisibility(View.GONE);
			if (listAdapter.getCount() == 0) {
				noResultsText.setVisibility(View.VISIBLE);
			}
			else noResultsText.setVisibility(View.GONE);
		}
		if (mRefresh) {
			((RefreshableListView) getListView()).completeRefreshing();
		}
	}
	// Runs the same load as ProgressTask but without the progress bar; it is used for
	// pull-to-refresh.
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override protected void onPreExecute() {

			super.onPreExecute();
			empty.setVisibility(View.GONE);
			noResultsText.setVisibility(View.GONE);
		}

		@Override protected String doInBackground(Void... params) {

			InitFormList();
			return "";
		}

		@Override protected void onPostExecute(String result) {

			// A new adapter is built on each load, which clears any search filter applied to the
			// previous one.
			listAdapter = new AdapterWorkflow(getActivity(), listItems);
			if (listAdapter != null & getListView() != null) {
				setListAdapter(listAdapter);
			}
			PostExecute();

			super.onPostExecute(result);
		}
	}

	/**
	 * AsyncTask that loads the workflow form list in background while showing the progress views
	 * 
	 */
	public class ProgressTask extends AsyncTask<String, String, String> {

		ProgressBar mProg;
		TextView loading;
		/**
		 * The progress views are looked up from the activity here, so the task must be constructed
		 * while the fragment is attached.
		 */
		public ProgressTask() {
			mProg = (ProgressBar) getActivity().findViewById(R.id.progress1);
			loading = (TextView) getActivity().findViewById(R.id.loadingText);
		}

		@Override protected void onPreExecute() {
			empty.setVisibility(View.GONE);
			noResultsText.setVisibility(View.GONE);
			mProg.setVisibility(View.VISIBLE);
			loading.setVisibility(View.VISIBLE);
		}

		@Override protected String doInBackground(String... arg0) {
			InitFormList();
			return "";
		}
		/**
		 * Hides the progress views when the task is cancelled, because onPostExecute does not run
		 * after a cancel.
		 */
		@Override protected void onCancelled() {
			super.onCancelled();
			this.cancel(true);
			mProg.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
		}

		@Override protected void onPostExecute(String result) {
			listAdapter = new AdapterWorkflow(getActivity(), listItems);
			if (listAdapter != null & getListView() != null) {
				setListAdapter(listAdapter);
			}

			PostExecute();
			mProg.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);

		}
	}
}
