/*
 * Browses three levels in one list: categories, the companies in a category, and the forms of a
 * company. The runtime class of the current list adapter is the only record of which level is on
 * screen. ProgressTask fetches categories, CategoryTask fetches companies and CompanyTask fetches
 * forms, each off the UI thread through Utils.apiCommunication, parsing the JSON array with Gson.
 * Each task swaps in a new adapter only in onPostExecute. Item clicks, the retry text,
 * pull-to-refresh and the two label buttons check the adapter type to decide which task to start.
 * The shared fields catId and compId carry the selection from one level to the next and are sent
 * with every list request.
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class FragmentCategoryForms extends ListFragment {

	/**
	 * The most recent task of each kind is kept so that refresh, item clicks and onDestroy can
	 * cancel it before another load starts.
	 */
	ProgressTask progTask;
	CompanyTask companyTask;
	CategoryTask categoryTask;
	AdapterCategory categoryAdapter;
	AdapterCompany companyAdapter;
	AdapterForms formAdapter;
	ArrayList<Category> categories;
	ArrayList<Company> companies;
	ArrayList<Form> forms;
	View empty;
	Label categoryLabel, companyLabel;
	EditText search;
	TextWatcher watcher;
	TextView noResultsText;
	Utils util;
	/**
	 * Ids are held as decimal strings, and an empty string means "nothing selected". Every request
	 * sends both ids, so going back a level must clear the matching id.
	 */
	String compId = "", catId = "", categoryName = "";
	/**
	 * Starts as the "company" argument and later holds the clicked company row. The companyLabel
	 * button passes it to CategoryTask, which reads it only while catId is empty.
	 */
	int mPosition;
	/**
	 * These are the result codes of the Init methods: GONE means a list was parsed, and VISIBLE
	 * means the device is offline, so the retry view is shown. An empty string means the response
	 * was not a JSON array and matches neither code.
	 */
	private static final String VISIBLE = "visible";
	private static final String GONE = "gone";
	/**
	 * True only for a pull-to-refresh load, so that onPostExecute calls completeRefreshing for it.
	 * The label buttons and item clicks set it back to false.
	 */
	Boolean mRefresh = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_companyforms, container,false); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// A missing key leaves its id empty, so arguments without a category load the category
			// list in onResume.
			catId = getArguments().containsKey("category") ? "" + getArguments().getInt("category") : "";
			compId = getArguments().containsKey("company") ? "" + getArguments().getInt("company") : "";
			categoryName = getArguments().getString("categoryName");
			// Bundle.getInt returns 0 when the key is absent, so mPosition is 0 without a company
			// argument.
			mPosition = getArguments().getInt("company");
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		search = (EditText) getActivity().findViewById(R.id.editText1);
		categoryLabel = (Label) getActivity().findViewById(R.id.label1);
		companyLabel = (Label) getActivity().findViewById(R.id.label2);
		search.setHint(getActivity().getResources().getString(
				R.string.searchcat));
		empty = getActivity().findViewById(R.id.emptyView);
		noResultsText = (TextView) getActivity().findViewById(R.id.empty);
		TextView retryText = (TextView) empty.findViewById(R.id.emptyText);
		// Retry reloads the level currently shown. Category adapter reloads categories, company
		// adapter reloads companies and forms adapter reloads forms, reusing the ids already
		// stored.
		retryText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getListAdapter() instanceof AdapterCategory) {
					progTask = new ProgressTask();
					progTask.execute("");
				}
				if (getListAdapter() instanceof AdapterCompany) {
					categoryTask = new CategoryTask();
					categoryTask.execute(0);
				}
				if (getListAdapter() instanceof AdapterForms) {
					companyTask = new CompanyTask();
					companyTask.execute(0);
				}
			}
		});
		// The watcher is kept in a field so that onStop can remove the same instance that onStart
		// added.
		search.addTextChangedListener(watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start,
					int before, int count) {
				if (getListAdapter()!=null){
					// The filter is started on the UI thread in onPreExecute. doInBackground loops
					// until the current adapter reports isFiltered, and onPostExecute then shows
					// the no-results text when the filtered count is 0.
					new AsyncTask<String, String, String>() {

						@Override
						protected void onPreExecute() {
							if (getListAdapter() instanceof AdapterCategory)
								((AdapterCategory) getListAdapter())
										.getFilter().filter(text);
							if (getListAdapter() instanceof AdapterCompany)
								((AdapterCompany) getListAdapter()).getFilter()
										.filter(text);
							if (getListAdapter() instanceof AdapterForms)
								((AdapterForms) getListAdapter()).getFilter().filter(text);
							super.onPreExecute();
						}

						@Override
						protected String doInBackground(String... params) {
							// Wait until the current adapter has finished filtering
							while (!(getListAdapter() instanceof AdapterCategory && ((AdapterCategory) getListAdapter())
									.isFiltered())
									&& !(getListAdapter() instanceof AdapterCompany && ((AdapterCompany) getListAdapter())
											.isFiltered())
											&& !(getListAdapter() instanceof AdapterForms && ((AdapterForms) getListAdapter())
													.isFiltered())){}		
							return null;
						}

						@Override
						protected void onPostExecute(String result) {
							if (getListAdapter().getCount() == 0)
								noResultsText.setVisibility(View.VISIBLE);
							else
								noResultsText.setVisibility(View.GONE);
							super.onPostExecute(result);
						}

					}.execute();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable text) {
			}
		});
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		    @Override
		    public boolean onEditorAction(TextView v, int actionId,
		            KeyEvent event) {
	 
		        boolean handled = false;
		        // Done and Next only hide the keyboard. Returning true consumes the action, so the
		        // editor's default handling does not run.
		        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    handled = true;
		        }
		        return handled;
		    }
		});

		((RefreshableListView)getListView()).setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			
			@Override
			public void onRefresh(RefreshableListView listView) {
				
				// A cancelled AsyncTask skips onPostExecute, so an older load cannot set its
				// adapter after the refreshed one.
				if (progTask!=null)
					progTask.cancel(true);
				
				if (companyTask!=null)
					companyTask.cancel(true);
				
				if (categoryTask!=null)
					categoryTask.cancel(true);
				
				
				mRefresh = true;
				
				// The level is chosen the same way as for the retry text, so a refresh reloads
				// whatever list is on screen.
				if (getListAdapter() instanceof AdapterCategory) {
					progTask = new ProgressTask();
					progTask.execute("");
				}
				if (getListAdapter() instanceof AdapterCompany) {
					categoryTask = new CategoryTask();
					categoryTask.execute(0);
				}
				if (getListAdapter() instanceof AdapterForms) {
					companyTask = new CompanyTask();
					companyTask.execute(0);
				}
				
			}
		});
		
		// Back to the category list. catId and compId are cleared so the next category click
		// loads companies again, with the id taken from the clicked position.
		categoryLabel.setButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRefresh = false;
				catId = "";
				compId = "";
				progTask = new ProgressTask();
				progTask.execute("");
				categoryLabel.setVisibility(View.GONE);
				((ActivityMain)getActivity()).setActionRightButtonListener(null);
			}
		});
		
		// Goes back from forms to the companies of the same category. catId stays set, so
		// CategoryTask reloads that category's companies.
		companyLabel.setButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRefresh = false;
				CategoryTask ct = new CategoryTask();
				ct.execute(mPosition);
				compId = "";
				companyLabel.setVisibility(View.GONE);
				((ActivityMain)getActivity()).setActionRightButtonListener(null);
			}
		});

		ActivityMain.sendAnalyticsView("Category forms");
	}



	
	@Override
	public void onStop(){
		super.onStop();
		// Pairs with addTextChangedListener in onStart, so that restarting the fragment does not
		// stack several watchers.
		search.removeTextChangedListener(watcher);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Loads only when nothing is shown yet and neither label is visible, so returning to a
		// fragment that already has a list does not refetch.
		if (getListAdapter()==null && categoryLabel!=null && companyLabel!=null
				&& categoryLabel.getVisibility()==View.GONE && companyLabel.getVisibility()==View.GONE) {

			// With no ids, the category list is loaded. With a catId other than "0", the fragment
			// opens at that category's companies, and the label shows categoryName. When catId is
			// "0", nothing is loaded here.
			if (compId.equals("") && catId.equals("")) {
				progTask = new ProgressTask();
				progTask.execute("");
				
			} else if (!catId.equals("0")) {
				categoryLabel.setLabelText(categoryName);
				categoryLabel.setVisibility(View.VISIBLE);
				categoryTask = new CategoryTask();
				// catId is already set from the arguments, so CategoryTask ignores this position
				// and fetches companies for catId.
				categoryTask.execute(getArguments().getInt("category"));
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling prevents onPostExecute from touching views once the fragment is destroyed.
		if (progTask!=null)
			progTask.cancel(true);
		
		if (companyTask!=null)
			companyTask.cancel(true);
		
		if (categoryTask!=null)
			categoryTask.cancel(true);
	}

	@Override
	public void onListItemClick(ListView listView, final View view, int position,
			long id) {
		if (progTask!=null)
			progTask.cancel(true);
		if (companyTask!=null)
			companyTask.cancel(true);
		if (categoryTask!=null)
			categoryTask.cancel(true);
		mRefresh = false;
		((ActivityMain)getActivity()).setActionRightButtonListener(null);
		
		// At the category level with no company chosen, the clicked row becomes the category. The
		// action-bar right button is wired to list every form of that category, and CategoryTask
		// resolves catId from the clicked position before loading companies.
		if (getListAdapter() instanceof AdapterCategory) {
			if (compId.equals("")) {
				
				if (!(getListAdapter() instanceof AdapterForms)){
					categoryLabel.setLabelText(((AdapterCategory) getListAdapter())
							.getItemName(position));
					
				}
				
				categoryLabel.setVisibility(View.VISIBLE);
				
				((ActivityMain)getActivity()).setActionRightButtonListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						companyTask = new CompanyTask();
						// By the time this button is pressed, the company list is normally
						// showing. CompanyTask then sees a company adapter and -1, clears compId
						// and requests forms filtered by category only.
						companyTask.execute(-1);
						((ActivityMain)getActivity()).setActionRightButtonListener(null);
					}
				});
				
				categoryTask = new CategoryTask();
				categoryTask.execute(position);

			} else {
				if (getListAdapter() instanceof AdapterCompany)
					companyLabel.setLabelText(((AdapterCompany) getListAdapter())
							.getItemName(position));
				// When a company id is already set, a category click goes straight to forms.
				// CompanyTask is not running on a company adapter here, so it ignores the position
				// and uses the stored ids.
				categoryLabel.setVisibility(View.VISIBLE);
				companyLabel.setVisibility(View.VISIBLE);
				companyTask = new CompanyTask();
				companyTask.execute(position);
			}
		}
		

		// The adapter is replaced only in onPostExecute, so a category click above does not also
		// reach this branch. mPosition is kept for companyLabel's way back.
		if (getListAdapter() instanceof AdapterCompany) {
			companyLabel.setLabelText(((AdapterCompany) getListAdapter()).getItemName(position));
			companyLabel.setVisibility(View.VISIBLE);
			companyTask = new CompanyTask();
			companyTask.execute(position);
			mPosition = position;
		}
		
		if (getListAdapter() instanceof AdapterForms) {
			// The version string is parsed as a number. For example, "1.0" or "1.1" opens the form
			// through util.LoadForm, while "1.2" shows the update warning. util is always set
			// here, because it was created by InitForm when this forms list loaded.
			if (Double.parseDouble(formAdapter.GetListItems().get(position).getApi_version())<=1.1) {
				util.LoadForm(formAdapter.getId(position), formAdapter.getItemName(position), formAdapter.getFormChanged(position), (ActivityMain) getActivity());
			} else {
				util.CreateDialog(getResources().getString(R.string.warn), getResources().getString(R.string.update));
			}
		}
	}
	
	
	/**
	 * Keeps the list visible during a pull-to-refresh. The label buttons are blocked so that
	 * navigation cannot start another load while this one runs. The spinner replaces the retry
	 * view and the no-results text.
	 */
	private void Disable(ProgressBar prog, TextView load){
		if (!((RefreshableListView)getListView()).isRefreshing())
			getListView().setVisibility(View.GONE);
		categoryLabel.setClickAble(false);
		companyLabel.setClickAble(false);
		prog.setVisibility(View.VISIBLE);
		load.setVisibility(View.VISIBLE);
		empty.setVisibility(View.GONE);
		noResultsText.setVisibility(View.GONE);
	}
	

	
	/**
	 * After a load, an empty adapter shows the no-results text. No adapter at all, as after a
	 * first load that failed, keeps the list hidden.
	 */
	private void Enable(ProgressBar prog, TextView load){
		getListView().setVisibility(View.VISIBLE);
		categoryLabel.setClickAble(true);
		companyLabel.setClickAble(true);
		prog.setVisibility(View.GONE);
		load.setVisibility(View.GONE);
		if (getListAdapter()!=null && getListAdapter().getCount()==0)
			noResultsText.setVisibility(View.VISIBLE);
		else if (getListAdapter()==null)
			getListView().setVisibility(View.GONE);
		else
			noResultsText.setVisibility(View.GONE);
	}
	
	/**
	 * Runs on the background thread and fills the categories field. The onPostExecute that reads
	 * it runs only after this returns.
	 */
	private String InitCategory() {
		util = new Utils(getActivity());
		categories = new ArrayList<Category>();

		if (util.isOnline()) {
			
			String json = Utils.apiCommunication("category_list", "country_code",
					"company_id", "category_id", "", compId, catId);
			JSONArray jarr = null;
			
			try {
				// If parsing fails, jarr stays null and the method returns "". onPostExecute then
				// leaves the retry view as it was and reuses any earlier adapter.
				jarr = new JSONArray(json);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (jarr == null) {
				return "";
			} else {
				int len = jarr.length();
				for (int i = 0; i < len; i++) {
					JSONObject jo;
					Category category;
					// A malformed element is logged and skipped, and the rest of the array is
					// still added.
					try {
						jo = jarr.getJSONObject(i);
						Gson gson = new Gson();
						category = gson.fromJson(jo.toString(), Category.class);
						categories.add(category);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return GONE;
			}
			
		} else {

			return VISIBLE;
		}
	}
	
	/**
	 * The request is built from the compId and catId fields that CompanyTask set just before the
	 * call.
	 */
	private String InitForm(String formId) {
		util = new Utils(getActivity());
		forms = new ArrayList<Form>();
		
		if (util.isOnline()) {
			String json = Utils.apiCommunication("form_list", "country_code",
					"company_id", "category_id", "", compId, catId);
			JSONArray jarr = null;
			try {
				jarr = new JSONArray(json);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			if (jarr == null) {
				return "";
			} else {
				int len = jarr.length();
				for (int i = 0; i < len; i++) {
					JSONObject jo;
					Form form;
					try {
						jo = jarr.getJSONObject(i);
						Gson gson = new Gson();
						form = gson.fromJson(jo.toString(), Form.class);
						forms.add(form);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return GONE;
			}
			
		} else {
			return VISIBLE;
		}
	}

	/**
	 * The parameter shadows the compId field, so the request uses the argument for the company and
	 * the catId field for the category. For example, CategoryTask passes "" from the forms level,
	 * which lists all companies in catId.
	 */
	private String InitCompany(String compId) {
		util = new Utils(getActivity());
		companies = new ArrayList<Company>();

		if (util.isOnline()) {
			String json = Utils.apiCommunication("company_list", "country_code",
					"company_id", "category_id", "", compId, catId);
			
			JSONArray jarr = null;
			try {
				jarr = new JSONArray(json);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (jarr == null) {
				return "";
			} else {
				int len = jarr.length();
				for (int i = 0; i < len; i++) {
					JSONObject jo;
					Company company;
					try {
						jo = jarr.getJSONObject(i);
						Gson gson = new Gson();
						company = gson.fromJson(jo.toString(), Company.class);
						companies.add(company);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return GONE;
			}
		} else {

			return VISIBLE;

		}
	}


	/**
	 * Loads the forms list. The progress views are looked up when the task is constructed, so it
	 * must be created while the fragment is attached to its activity.
	 */
	public class CompanyTask extends AsyncTask<Integer, String, String> {

		ProgressBar mProg = (ProgressBar) getActivity().findViewById(
				R.id.progress1);
		TextView loading = (TextView) getActivity().findViewById(
				R.id.loadingText);

		@Override
		protected void onPreExecute() {
			Disable(mProg, loading);
		}

		@Override
		protected String doInBackground(Integer... positions) {
			// On the company list, the position picks compId: row 3 gives the id of company 3, and
			// -1 clears it to list every form in the category. From any other level, the stored
			// compId is reused.
			if (getListAdapter()instanceof AdapterCompany){
				if (positions[0]!=-1)
					compId = ""
						+ ((AdapterCompany)getListAdapter()).getId(positions[0]);
				else
					compId = "";
				return InitForm(compId);
			}else{
			
			return InitForm(compId);
			}
		}

		/**
		 * Cancellation only restores the list and hides the spinner, because onPostExecute will
		 * not run for this task.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
			getListView().setVisibility(View.VISIBLE);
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
				// A new adapter is built only on success. Otherwise the previous formAdapter, if
				// any, is set again below.
				formAdapter = new AdapterForms(getActivity(), forms);
			}
			
			if (mRefresh)
			((RefreshableListView)getListView()).completeRefreshing();
			
			if (formAdapter != null & getListView() != null) {
				setListAdapter(formAdapter);
			}
			
			Enable(mProg, loading);
			search.setHint(getResources()
					.getString(R.string.searchfor));
			
			
			
		}
	}

	/**
	 * Loads the companies list into companies and swaps in an AdapterCompany.
	 */
	public class CategoryTask extends AsyncTask<Integer, String, String> {
		ProgressBar mProg = (ProgressBar) getActivity().findViewById(
				R.id.progress1);
		TextView loading = (TextView) getActivity().findViewById(
				R.id.loadingText);

		@Override
		protected void onPreExecute() {
			Disable(mProg, loading);
		}

		@Override
		protected String doInBackground(Integer... positions) {

			String feedback = "";
			
			// From the forms level, companies are reloaded without a company filter. From the
			// category list, an empty catId is filled from the clicked row, for example the id of
			// row 2. That id is then reused until the category label clears it.
			if (getListAdapter() instanceof AdapterForms) {
				return InitCompany("");
			} else {
				if (catId.equals("")) {
					catId = ""
							+ ((AdapterCategory) getListAdapter())
									.getId(positions[0]);
				}
				feedback = feedback + InitCompany(compId);

				return feedback;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(true);
			if (getListView() != null) {
				getListView().setVisibility(View.VISIBLE);
				mProg.setVisibility(View.GONE);
				loading.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPostExecute(String result) {

			if (result.equals(VISIBLE)) {
				empty.setVisibility(View.VISIBLE);
				// Only this task registers the retry view as the list's empty view when offline.
				getListView().setEmptyView(empty);
			}
			if (result.equals(GONE)) {
				empty.setVisibility(View.GONE);
				companyAdapter = new AdapterCompany(getActivity(), companies);
			}
			
			if (mRefresh)
			((RefreshableListView)getListView()).completeRefreshing();
			
			if (companyAdapter != null & getListView() != null) {
				setListAdapter(companyAdapter);
			}
			
			Enable(mProg, loading);
			search.setHint(getResources()
					.getString(R.string.searchcom));
		}
	}

	/**
	 * Loads the top-level category list, sending whatever compId and catId are currently stored.
	 */
	public class ProgressTask extends AsyncTask<String, String, String> {
		ProgressBar mProg = (ProgressBar) getActivity().findViewById(
				R.id.progress1);
		TextView loading = (TextView) getActivity().findViewById(
				R.id.loadingText);

		@Override
		protected void onPreExecute() {
			Disable(mProg, loading);
		}

		@Override
		protected String doInBackground(String... params) {
			return InitCategory();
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
				categoryAdapter = new AdapterCategory(getActivity(),
						categories);
			}
			
			if (mRefresh)
			((RefreshableListView)getListView()).completeRefreshing();
			
			if (categoryAdapter != null & getListView() != null) {
				setListAdapter(categoryAdapter);
			}
			
			Enable(mProg, loading);
			search.setHint(getResources()
					.getString(R.string.searchcat));
		}
	}
}
