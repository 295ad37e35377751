/*
 * Shows one tab of search results as a single-choice list: the arguments carry a JSON string plus
 * a position that picks its "forms", "categories" or "companies" array, which Gson turns into
 * model objects bound to the matching adapter. Each resume that doesn't follow a pause starts a
 * BuildTask, which builds the list and then hides the parent search fragment's progress bar.
 * Clicking a category or company opens a fragment of that item's forms through ActivityMain, while
 * clicking a form passes it to Utils.LoadForm.
 */
package fragments;

import adapters.AdapterCategory;
import adapters.AdapterCompany;
import adapters.AdapterForms;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import classes.Category;
import classes.Company;
import classes.Form;

import com.ebeeze.PRObeta2.R;
import com.google.gson.Gson;

import java.util.ArrayList;

import main.ActivityMain;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchList extends ListFragment {
	/**
	 * newInstance stores the tab index under this key, and onCreateView reads it back with -1 when
	 * it is absent.
	 */
	private static final String KEY_POSITION = "position";

	static String mResult;

	String mValues;
	int mPosition;
	/**
	 * Indexed by the same position as InitFormList, so 0 is forms, 1 categories and 2 companies.
	 */
	static String[] titles = { "Form list", "Categories", "Companies" };

	ArrayList<Form> forms;
	ArrayList<Category> categories;
	ArrayList<Company> companies;

	AdapterForms formAdapter;
	AdapterCategory categoryAdapter;
	AdapterCompany companyAdapter;

	Utils util;
	BuildTask bt;
	/** This instance's own flag: onPause sets it, onDetach clears it, and onResume skips the rebuild while it is set. */
	Boolean mPaused = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.fragment_seachlist, container, false);
		if (getArguments() != null) {
			// Read here so that mPosition and mValues are set before onResume calls Init.
			mPosition = getArguments().getInt(KEY_POSITION, -1);
			mValues = getArguments().getString("values");
			
		}

		return (result);

	}
	
	@Override
	public void onStart() {
		super.onStart();		
		// Rebuilt on each start with the current activity; only the form branch of onListItemClick
		// uses it.
		util = new Utils(getActivity());
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	public void onResume() {
		super.onResume();
		// the list is only rebuilt when not returning from a pause
		if (!mPaused) {
			Init();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The adapter's type picks the branch, and the adapter fields are the ones InitFormList
		// bound, so position indexes the list on screen.
		if (getListAdapter() instanceof AdapterCategory) {
			Bundle args = new Bundle();
			args.putString("categoryName", categoryAdapter.getItemName(position));
			args.putInt("category", categoryAdapter.getId(position));
			FragmentCategoryForms fFrag = new FragmentCategoryForms();
			((ActivityMain) getActivity()).ChangeFragment(fFrag, "categoryforms", args);

		}
		if (getListAdapter() instanceof AdapterCompany) {
			Bundle args = new Bundle();
			args.putString("companyName", companyAdapter.getItemName(position));
			args.putInt("company", companyAdapter.getId(position));
			FragmentCompanyForms fFrag = new FragmentCompanyForms();
			((ActivityMain) getActivity()).ChangeFragment(fFrag, "companyforms", args);

		}
		
		if (getListAdapter() instanceof AdapterForms) {
			util.LoadForm(formAdapter.getId(position), formAdapter.getItemName(position), formAdapter.getFormChanged(position), (ActivityMain) getActivity());
			
		}
		
	}

	@Override
	public void onPause () {
		super.onPause();
		mPaused = true;
	}
	
	/**
	 * Clearing the flag lets this instance rebuild its list when it is attached and resumed again.
	 */
	@Override
	public void onDetach () {
		super.onDetach();
		mPaused = false;
	}
	
	public static FragmentSearchList newInstance(int position, String values) {
		FragmentSearchList frag = new FragmentSearchList();
		Bundle args = new Bundle();
		args.putString("values", values);
		args.putInt(KEY_POSITION, position);
		frag.setArguments(args);

		return (frag);
	}

	public void Init() {
		bt  = new BuildTask();
		// The argument is unused, since doInBackground does no work and returns an empty string.
		bt.execute("");		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bt != null) {
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the task
			// doesn't reach the progress bar after destroy.
			bt.cancel(true);
		}
	}
	
	public void InitFormList() {

		Gson gson = new Gson();

		// Fresh lists on each call keep a repeated rebuild from appending to the old items.
		forms = new ArrayList<Form>();
		categories = new ArrayList<Category>();
		companies = new ArrayList<Company>();

		try {
			JSONObject jobj = new JSONObject(mValues);
			JSONArray jarr = null;
			// For example, position 1 reads the "categories" array, and the loop below turns each
			// element into a Category by passing its string form to Gson.
			switch (mPosition) {
			case 0:
				jarr = jobj.getJSONArray("forms");
				break;
			case 1:
				jarr = jobj.getJSONArray("categories");
				break;
			case 2:
				jarr = jobj.getJSONArray("companies");
				break;
			}

			int count = jarr.length();

			for (int i = 0; i < count; i++) {

				JSONObject json = jarr.getJSONObject(i);
				switch (mPosition) {
				case 0:
					Form form = gson.fromJson(json.toString(), Form.class);
					forms.add(form);
					break;
				case 1:
					Category category = gson.fromJson(json.toString(), Category.class);
					categories.add(category);
					break;
				case 2:
					Company company = gson.fromJson(json.toString(), Company.class);
					companies.add(company);
					break;
				}
				
			}

		} catch (JSONException e) {
			// The error is only logged; any items parsed before it stay, and an adapter is still
			// built below.
			e.printStackTrace();
		}

		switch (mPosition) {
		case 0:
			formAdapter = new AdapterForms(getActivity(), forms);
			if ((formAdapter != null) & (getListView() != null)) {
				setListAdapter(formAdapter);
			}
			break;
		case 1:
			categoryAdapter = new AdapterCategory(getActivity(), categories);
			categoryAdapter = new AdapterCategory(getActivity(), categories);
			if ((categoryAdapter != null) & (getListView() != null)) {
				setListAdapter(categoryAdapter);
			}
			break;
		case 2:
			companyAdapter = new AdapterCompany(getActivity(), companies);
			if ((companyAdapter != null) & (getListView() != null)) {
				setListAdapter(companyAdapter);
			}
			break;
		}

	}
	
	public static String getTitle(Context ctxt, int position) {
		return (titles[position]);
	}
	
	private class BuildTask extends AsyncTask<String, String, String> {

		/**
		 * Field initializers run when Init constructs the task, so the parent fragment must be a
		 * FragmentHomeSearch whose progress bar already exists.
		 */
		FragmentHomeSearch homeFragment = ((FragmentHomeSearch) getParentFragment());	
		ProgressBar progress = homeFragment.progress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// All parsing and adapter binding happen here on the UI thread, before the empty
			// background step.
			InitFormList();
		}
		
		@Override
		protected String doInBackground(String... params) {
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Hides the spinner owned by the parent fragment once the list is bound.
			progress.setVisibility(View.GONE);
			if (getListAdapter().getCount() == 0) {
				
			}
		}
	}

}
