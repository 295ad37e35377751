/*
 * Drives a three-level browser over one list view: companies, then a company's categories, then
 * that category's forms, and finally opens a chosen form. Each level is fetched by an AsyncTask
 * (ProgressTask, CategoryTask, FormTask) that calls InitCompany, InitCategory or InitForm off the
 * UI thread; each of these sends compId and catId to the API and fills a list, and onPostExecute
 * wraps that list in the matching adapter. The adapter's type is the only record of the current
 * level, so taps, retries, refreshes and search filtering all branch on it. compId and catId are
 * shared fields written by click handlers and by the tasks' background methods. Disable and Enable
 * bracket every load to hide the list and lock the breadcrumb labels.
 */
package fragments;

import adapters.AdapterCategory;
import adapters.AdapterCompany;
import adapters.AdapterForms;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import classes.Category;
import classes.Company;
import classes.Form;

import com.ebeeze.PRObeta2.R;
import com.google.gson.Gson;

import fields.Label;

import java.util.ArrayList;

import main.ActivityMain;
import main.RefreshableListView;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One list drills down from companies to categories to forms. The current level is known only by
 * the type of the list adapter, and companyLabel and categoryLabel serve as the company and category
 * breadcrumbs.
 */
public class FragmentCompanyForms extends ListFragment {
	/**
	 * Ids are kept as strings; an empty string means nothing is chosen yet, and both values are
	 * sent on every API request.
	 */
	public String compId = "";
	public String catId = "";
	public String companyName = "";
	public String categoryName = "";
	Utils util;
	EditText search;
	TextWatcher watcher;
	Label companyLabel;
	Label categoryLabel;
	View empty;
	AdapterCategory categoryAdapter;
	AdapterCompany companyAdapter;
	AdapterForms formAdapter;
	CategoryTask categoryTask;
	FormTask formTask;
	ProgressTask progTask;
	/**
	 * Status codes returned by the Init methods: VISIBLE means the device is offline and the retry
	 * view should show, GONE means data was parsed, and an empty string means the response was not
	 * a JSON array.
	 */
	private final static String GONE = "gone";
	private final static String VISIBLE = "visible";
	TextView noResultsText;
	/**
	 * Index used by the category breadcrumb to reload categories; set from the category argument
	 * or from the last tapped category row.
	 */
	int mPosition;
	/**
	 * Set only by pull-to-refresh, so each task's onPostExecute knows to call completeRefreshing;
	 * every tap resets it to false.
	 */
	Boolean mRefresh = false;
	public boolean fromCompanies = false;
	/* Variables for Json Containers */
	ArrayList<Category> categories;
	/**
	 * Replaced by the Init methods on a background thread and read in onPostExecute, which builds
	 * the adapter from the new list.
	 */
	ArrayList<Company> companies;
	ArrayList<Form> forms;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_companyforms, container,
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getInt returns 0 for a missing key, so with any arguments present both ids become at
		// least "0" rather than empty, which sends onResume down the category or form branch
		// instead of the company list.
		if (getArguments() != null) {
			catId = getArguments().getInt("category") + "";
			compId = getArguments().getInt("company") + "";
			companyName = getArguments().getString("companyName");
			categoryName = getArguments().getString("categoryName");
			// The category argument doubles as the list position that categoryLabel later reloads from.
			mPosition = getArguments().getInt("category");
			fromCompanies = getArguments().getBoolean("fromc");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		search = (EditText) getActivity().findViewById(R.id.editText1);
		companyLabel = (Label) getActivity().findViewById(R.id.label1);
		categoryLabel = (Label) getActivity().findViewById(R.id.label2);

		// When opened from the company list, the breadcrumb row is hidden entirely.
		if (fromCompanies) {
			getActivity().findViewById(R.id.labellayid)
					.setVisibility(View.GONE);
		}
		search.setHint(getResources().getString(R.string.searchcom));
		empty = getActivity().findViewById(R.id.emptyView);
		noResultsText = (TextView) getActivity().findViewById(R.id.empty);
		TextView retryText = (TextView) empty.findViewById(R.id.emptyText);
		// Retry reloads whatever level is showing; with no adapter set yet, none of the three
		// branches runs.
		retryText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getListAdapter() instanceof AdapterCategory) {
					categoryTask = new CategoryTask();
					categoryTask.execute(0);
				}
				if (getListAdapter() instanceof AdapterCompany) {
					progTask = new ProgressTask();
					progTask.execute("");
				}
				if (getListAdapter() instanceof AdapterForms) {
					formTask = new FormTask();
					formTask.execute(0);
				}
			}
		});

		// The watcher is kept in a field so onStop can remove it; onStart adds a new one on each
		// start, and the search box belongs to the activity.
		search.addTextChangedListener(watcher = new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, int start,
					int before, int count) {
				if (getListAdapter() != null) {
					new AsyncTask<String, String, String>() {

						// Filtering starts on the UI thread before the background step, which then
						// waits for its result.
						protected void onPreExecute() {
							if (getListAdapter() instanceof AdapterCategory)
								((AdapterCategory) getListAdapter()).getFilter()
										.filter(s);
							if (getListAdapter() instanceof AdapterCompany)
								((AdapterCompany) getListAdapter()).getFilter()
										.filter(s);
							if (getListAdapter() instanceof AdapterForms)
								((AdapterForms) getListAdapter()).getFilter()
										.filter(s);
							super.onPreExecute();
						};

						// Polls the current adapter until it reports isFiltered, on a background
						// thread so the UI thread stays free; onPostExecute then reads the
						// filtered count.
						@Override
						protected String doInBackground(String... params) {
							// Wait until the current adapter has finished filtering
							while (!(getListAdapter() instanceof AdapterCategory && ((AdapterCategory) getListAdapter())
									.isFiltered())
									&& !(getListAdapter() instanceof AdapterCompany && ((AdapterCompany) getListAdapter())
											.isFiltered())
									&& !(getListAdapter() instanceof AdapterForms && ((AdapterForms) getListAdapter())
											.isFiltered())) {

							}
							return null;
						}

						protected void onPostExecute(String result) {
							// An empty filter result shows the no-results text, and any match
							// hides it.
							if (getListAdapter().getCount() == 0) {
								noResultsText.setVisibility(View.VISIBLE);
							} else {
								noResultsText.setVisibility(View.GONE);
							}
							super.onPostExecute(result);
						};

					}.execute();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Done and Next only close the keyboard; filtering already happens as the text
				// changes.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

		((RefreshableListView) getListView())
				.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
					@Override
					public void onRefresh(RefreshableListView listView) {
						// Every running load is cancelled first, so only the new task can replace
						// the adapter, and mRefresh makes that task end the refresh animation.
						if (progTask != null)
							progTask.cancel(true);
						if (formTask != null)
							formTask.cancel(true);
						if (categoryTask != null)
							categoryTask.cancel(true);
						mRefresh = true;
						if (getListAdapter() instanceof AdapterCategory) {
							categoryTask = new CategoryTask();
							categoryTask.execute(0);
						}
						if (getListAdapter() instanceof AdapterCompany) {
							progTask = new ProgressTask();
							progTask.execute("");
						}
						if (getListAdapter() instanceof AdapterForms) {
							formTask = new FormTask();
							formTask.execute(0);
						}
					}
				});

		companyLabel.setButtonOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going back to companies clears both ids and removes the action-bar button that
				// the company tap installed.
				mRefresh = false;
				// Clearing compId and catId lets the next company tap pick its id from the list in
				// CategoryTask and load its categories.
				compId = "";
				catId = "";
				progTask = new ProgressTask();
				progTask.execute("");
				companyLabel.setVisibility(View.GONE);
				((ActivityMain) getActivity()).setActionRightButtonListener(null);
			}
		});
		categoryLabel.setButtonOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mRefresh = false;
				// While the company list is still showing, the company breadcrumb takes the name
				// at mPosition, the same index the category load uses.
				if (getListAdapter() instanceof AdapterCompany) {
					companyLabel.setLabelText(((AdapterCompany) getListAdapter())
							.getItemName(mPosition));
				}
				catId = "";
				categoryTask = new CategoryTask();
				// CategoryTask reads mPosition only when the company list is showing and compId is
				// empty; otherwise it reloads the categories of the current compId.
				categoryTask.execute(mPosition);
				categoryLabel.setVisibility(View.GONE);
				((ActivityMain) getActivity()).setActionRightButtonListener(null);
			}
		});

		// Analytics
		ActivityMain.sendAnalyticsView("Company forms");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Without this, each restart would stack another watcher on the shared search box.
		search.removeTextChangedListener(watcher);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only on first show, when no adapter exists and both breadcrumbs are hidden, so
		// returning to the fragment keeps the level the user was on.
		if (getListAdapter() == null) {
			if (companyLabel != null & categoryLabel != null
					&& companyLabel.getVisibility() == View.GONE
					&& categoryLabel.getVisibility() == View.GONE) {
				if (!compId.equals("") || !catId.equals("")) {
					// For example, arguments company=7 and category=0 give compId "7" and catId
					// "0", so the categories of company 7 load; category=3 instead shows both
					// breadcrumbs and loads the forms of category 3.
					if (catId.equals("0")) {
						companyLabel.setLabelText(companyName);
						companyLabel.setVisibility(View.VISIBLE);
						categoryTask = new CategoryTask();
						// CategoryTask does not use this index here, because compId is already set
						// and not empty.
						categoryTask.execute(getArguments().getInt("company"));
					} else {
						companyLabel.setLabelText(companyName);
						companyLabel.setVisibility(View.VISIBLE);
						categoryLabel.setLabelText(categoryName);
						categoryLabel.setVisibility(View.VISIBLE);
						formTask = new FormTask();
						formTask.execute(0);
					}
				} else {
					progTask = new ProgressTask();
					progTask.execute("");
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling keeps the tasks' onPostExecute from touching views after the fragment is
		// gone.
		if (progTask != null)
			progTask.cancel(true);
		if (formTask != null)
			formTask.cancel(true);
		if (categoryTask != null)
			categoryTask.cancel(true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A tap cancels pending loads first, so a slow earlier request cannot replace the list the
		// tap is about to load.
		if (progTask != null)
			progTask.cancel(true);
		if (formTask != null)
			formTask.cancel(true);
		if (categoryTask != null)
			categoryTask.cancel(true);
		mRefresh = false;
		((ActivityMain) getActivity()).setActionRightButtonListener(null);

		// Get the Forms list on category click
		if (getListAdapter() instanceof AdapterCategory) {
			// The tapped row index is kept so the category breadcrumb can later reload this level.
			mPosition = position;
			categoryLabel.setLabelText(((AdapterCategory) getListAdapter())
					.getItemName(position));
			categoryLabel.setVisibility(View.VISIBLE);
			formTask = new FormTask();
			formTask.execute(position);
		}

		// Get the Category on itemClick
		if (getListAdapter() instanceof AdapterCompany) {
			// With no category chosen yet, the tap opens the company's categories and installs an
			// action-bar button that lists the company's forms without picking a category.
			if (catId.equals("")) {
				((ActivityMain) getActivity()).setActionRightButtonListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// When this button runs while categories are showing, FormTask clears
						// catId on -1, so forms are requested for the company alone.
						formTask = new FormTask();
						formTask.execute(-1);
						((ActivityMain) getActivity()).setActionRightButtonListener(null);
					}
				});
				companyLabel.setLabelText(((AdapterCompany) getListAdapter())
						.getItemName(position));
				companyLabel.setVisibility(View.VISIBLE);
				categoryTask = new CategoryTask();
				categoryTask.execute(position);
			} else {
				if (getListAdapter() instanceof AdapterCategory) {
					categoryLabel.setLabelText(((AdapterCategory) getListAdapter())
							.getItemName(position));
				}
				// With catId already set, both breadcrumbs show and FormTask keeps catId
				// unchanged, because the adapter is still the company one.
				companyLabel.setVisibility(View.VISIBLE);
				categoryLabel.setVisibility(View.VISIBLE);
				formTask = new FormTask();
				formTask.execute(position);
			}

		}
		// Load the Form
		if (getListAdapter() instanceof AdapterForms) {
			// The form's api_version string is parsed as a number: "1.0" or "1.1" loads the form
			// through util, which a previous load created, while "1.2" shows the update warning.
			if (Double.parseDouble(formAdapter.GetListItems().get(position).getApi_version()) <= 1.1) {
				util.LoadForm(formAdapter.getId(position),
						formAdapter.getItemName(position),
						formAdapter.getFormChanged(position),
						(ActivityMain) getActivity());
			} else {
				util.CreateDialog(getResources().getString(R.string.warn),
						getResources().getString(R.string.update));
			}
		}
	}

	/***** Classes with AsyncTask to execute the requests of each list ******/
	public class CategoryTask extends AsyncTask<Integer, String, String> {

		/**
		 * These views are looked up when the task is built, so a task may only be created while
		 * the fragment is attached to its activity.
		 */
		ProgressBar mProg = (ProgressBar) getActivity().findViewById(
				R.id.progress1);
		TextView loading = (TextView) getActivity().findViewById(
				R.id.loadingText);

		@Override
		protected void onPreExecute() {
			Disable(mProg, loading);
		};

		@Override
		protected String doInBackground(Integer... params) {
			// The tapped company's id is taken only while the company list shows and compId is
			// empty, which is the case after the company breadcrumb clears it.
			if (getListAdapter() instanceof AdapterCompany && compId.equals(""))
				compId = ((AdapterCompany) getListAdapter()).getId(params[0])
						+ "";
			return FragmentCompanyForms.this.InitCategory(compId);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
			mProg.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(String result) {
			// On VISIBLE the retry view shows and the previous categoryAdapter, if any, is set
			// again; an empty result changes neither the view nor the adapter.
			if (result.equals(VISIBLE)) {
				empty.setVisibility(View.VISIBLE);
			}

			if (result.equals(GONE)) {
				empty.setVisibility(View.GONE);
				categoryAdapter = new AdapterCategory(getActivity(), categories);
			}
			// The refresh header is closed before the adapter is swapped.
			if (mRefresh) {
				((RefreshableListView) getListView()).completeRefreshing();
			}

			// A new adapter exists only after a GONE result; otherwise an adapter left from an
			// earlier load is reused.
			if (categoryAdapter != null & getListView() != null) {
				setListAdapter(categoryAdapter);
			}
			Enable(mProg, loading);
			search.setHint(getResources().getString(R.string.searchcat));
		}
	}

	public class FormTask extends AsyncTask<Integer, String, String> {

		ProgressBar mProg = (ProgressBar) getActivity().findViewById(
				R.id.progress1);
		TextView loading = (TextView) getActivity().findViewById(
				R.id.loadingText);

		@Override
		protected void onPreExecute() {
			Disable(mProg, loading);
		};

		@Override
		protected String doInBackground(Integer... params) {
			// Get the information from each of the categories on click.
			if (getListAdapter() instanceof AdapterCategory) {
				// -1 comes only from the action-bar button and means every form of the company,
				// with no category.
				if (params[0] != -1) {
					catId = ((AdapterCategory) getListAdapter())
							.getId(params[0]) + "";
				} else {
					catId = "";
				}
			}
			return FragmentCompanyForms.this.InitForm(catId);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
		}

		@Override
		protected void onPostExecute(String result) {
			// Follows the same result handling as CategoryTask, except that the progress views
			// stay as they are if this task is cancelled.
			if (result.equals(VISIBLE)) {
				empty.setVisibility(View.VISIBLE);
			}

			if (result.equals(GONE)) {
				empty.setVisibility(View.GONE);
				formAdapter = new AdapterForms(getActivity(), forms);
			}
			if (mRefresh) {
				((RefreshableListView) getListView()).completeRefreshing();
			}

			if (formAdapter != null & getListView() != null) {
				setListAdapter(formAdapter);
			}
			search.setHint(getResources().getString(R.string.searchfor));
			Enable(mProg, loading);
		}
	}

	public class ProgressTask extends AsyncTask<String, String, String> {

		ProgressBar mProg = (ProgressBar) getActivity().findViewById(
				R.id.progress1);
		TextView loading = (TextView) getActivity().findViewById(
				R.id.loadingText);

		@Override
		protected void onPreExecute() {
			Disable(mProg, loading);
		};

		@Override
		protected String doInBackground(String... params) {
			return FragmentCompanyForms.this.InitCompany();

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
			mProg.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(String result) {

			if (result.equals(VISIBLE)) {
				empty.setVisibility(View.VISIBLE);
			}

			if (result.equals(GONE)) {
				empty.setVisibility(View.GONE);
				companyAdapter = new AdapterCompany(getActivity(), companies);
			}

			if (mRefresh) {
				((RefreshableListView) getListView()).completeRefreshing();
			}

			if (companyAdapter != null & getListView() != null) {
				setListAdapter(companyAdapter);
			}
			search.setHint(getResources().getString(R.string.searchcom));
			Enable(mProg, loading);
		}
	}

	/*********************************** UTIL FUNCTIONS FOR THE APPLICATION *******************************/
	/*
	 * Disable while is loading and show text that loading Enable when is loaded
	 * and changes the list of items in the Activity
	 */
	private void Disable(ProgressBar prog, TextView load) {
		// During pull-to-refresh the list stays visible so its refresh header remains on screen;
		// the labels are locked so no breadcrumb tap can start a second load.
		if (!((RefreshableListView) getListView()).isRefreshing()) {
			getListView().setVisibility(View.GONE);
		}
		companyLabel.setClickAble(false);
		categoryLabel.setClickAble(false);
		prog.setVisibility(View.VISIBLE);
		load.setVisibility(View.VISIBLE);
		empty.setVisibility(View.GONE);
		noResultsText.setVisibility(View.GONE);
	}

	private void Enable(ProgressBar prog, TextView load) {
		// When no adapter exists after a load, the list is hidden again so only the retry or empty
		// views remain.
		getListView().setVisibility(View.VISIBLE);
		companyLabel.setClickAble(true);
		categoryLabel.setClickAble(true);
		prog.setVisibility(View.GONE);
		load.setVisibility(View.GONE);
		// An adapter with zero rows counts as loaded but empty, so the no-results text shows.
		if (getListAdapter() != null && getListAdapter().getCount() == 0) {
			noResultsText.setVisibility(View.VISIBLE);
		} else if (getListAdapter() == null) {
			getListView().setVisibility(View.GONE);
		} else {
			noResultsText.setVisibility(View.GONE);
		}
	}

	private String InitCompany() {
		// util is recreated on every load and is also what onListItemClick uses to open a form, so
		// a form can only open after some load has run.
		util = new Utils(getActivity());
		JSONArray jarr = null;
		String ret = "";
		companies = new ArrayList<Company>();
		if (util.isOnline()) {
			// The request is built from the compId and catId fields, which are empty at the top
			// level and are ids once a company or category is picked.
			String json = Utils.apiCommunication("company_list", "country_code",
					"company_id", "category_id", "", compId, catId);
			ret = GONE;
			try {
				jarr = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A parse failure leaves jarr null, and the empty status then tells onPostExecute to
			// change nothing.
			if (jarr == null) {
				ret = "";
			} else {
				int len = jarr.length();
				for (int i = 0; i < len; i++) {
					// A row that fails to read is skipped, and the remaining rows are still added.
					try {
						JSONObject jo = jarr.getJSONObject(i);
						Gson gson = new Gson();
						Company company = gson.fromJson(jo.toString(),
								Company.class);
						companies.add(company);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			ret = VISIBLE;
		}
		return ret;
	}

	private String InitCategory(String compId) {
		util = new Utils(getActivity());
		JSONArray jarr = null;
		String ret = "";
		categories = new ArrayList<Category>();
		if (util.isOnline()) {
			// Same flow as InitCompany, with the category_list request and the current catId sent
			// alongside the company id.
			String json = Utils.apiCommunication("category_list", "country_code",
					"company_id", "category_id", "", compId, catId);
			ret = GONE;
			try {
				jarr = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jarr == null) {
				ret = "";
			} else {
				int len = jarr.length();
				for (int i = 0; i < len; i++) {
					try {
						JSONObject jo = jarr.getJSONObject(i);
						Gson gson = new Gson();
						Category category = gson.fromJson(jo.toString(),
								Category.class);
						categories.add(category);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			ret = VISIBLE;
		}
		return ret;
	}

	private String InitForm(String formId) {
		util = new Utils(getActivity());
		JSONArray jarr = null;
		String ret = "";
		forms = new ArrayList<Form>();
		if (util.isOnline()) {
			// Same flow again with form_list; the company id and catId fields decide which forms
			// are returned, and an empty catId asks for the company's forms without a category.
			String json = Utils.apiCommunication("form_list", "country_code",
					"company_id", "category_id", "", compId, catId);
			ret = GONE;
			try {
				jarr = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jarr == null) {
				ret = "";
			} else {
				int len = jarr.length();
				for (int i = 0; i < len; i++) {
					try {
						JSONObject jo = jarr.getJSONObject(i);
						Gson gson = new Gson();
						Form form = gson.fromJson(jo.toString(), Form.class);
						forms.add(form);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			ret = VISIBLE;
		}
		return ret;
	}
}
