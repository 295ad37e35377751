/*
 * Shows a filterable, pull-to-refresh list of forms fetched from the API, stores each form's
 * thumbnail in the local database, and opens a form when it is tapped. Loading runs in one of two
 * AsyncTasks: ProgressTask for the first load and for retry, with a progress bar, and GetDataTask
 * for pull-to-refresh. Both call InitFormList in the background to rebuild listItems, then build a
 * new AdapterForms on the UI thread and call PostExecute. PostExecute decides between the offline
 * retry view, the no-results text and the list. onStart binds views and listeners from the
 * activity's layout, onResume starts the first load only when no adapter is set, and onDestroy
 * cancels running tasks.
 */
package fragments;

import adapters.AdapterForms;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import java.text.Normalizer;
import java.util.ArrayList;

import main.ActivityMain;
import main.DBHandler;
import main.PrefHelper;
import main.RefreshableListView;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFormList extends ListFragment {
	
	AdapterForms listAdapter;
	ProgressTask progTask;
	GetDataTask dataTask;
	TextView noResultsText;
	public String mTitle = "";
	int mId = 0;
	public String mCompId = "";
	String mCountryCode = "";
	ArrayList<Form> listItems;
	Utils utils;
	View empty;
	EditText search;
	TextWatcher watcher;
	public boolean fromCompanies = false;
	Boolean mRefresh = false;
	 
	
	@Override
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState)
	{
		
		if (getArguments() != null)
		{

			// Bundle.getInt gives 0 when "company" is absent, so the API then receives "0".
			mCompId = getArguments().getInt("company") + "";
		}
		// An empty default is used until a country code is stored. It is only sent on the request
		// made without a token.
		mCountryCode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("countrycode", "");	
		return inflater.inflate(R.layout.fragment_listofforms, container,false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		utils = new Utils(getActivity());
		if (getArguments() != null)
		{
		// Stays false when the "fromc" key is absent.
		fromCompanies = getArguments().getBoolean("fromc");
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so these tasks will not
		// touch views after the fragment is destroyed.
		if (progTask != null)
		{
			progTask.cancel(true);
		
		}
		if (dataTask != null)
			dataTask.cancel(true);

	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		// Loads only when no adapter is set yet, so coming back to this fragment keeps the current
		// list instead of fetching again.
		if (getListAdapter() == null)
		{
		Init();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Pairs with the watcher added in onStart, so repeated start and stop cycles do not stack
		// watchers on the activity's EditText.
		search.removeTextChangedListener(watcher);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		utils = new Utils(getActivity());

		// Views come from the activity rather than this fragment's own view, so those ids must
		// exist in whatever layout hosts it.
		search = (EditText) getActivity().findViewById(R.id.editText1);
		empty = getActivity().findViewById(R.id.emptyView);
		noResultsText = (TextView) getActivity().findViewById(R.id.empty);
		TextView retryText = (TextView) empty.findViewById(R.id.emptyText);
		retryText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the offline text runs the full progress load again.
				Init();
			}
		});
		
	
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		ActivityMain.sendAnalyticsView("All Forms");
		
			// On each text change the filter starts on the UI thread. The background step then
			// loops until listAdapter.isFiltered() is true, and onPostExecute shows the no-results
			// text only when the filtered count is 0.
			search.addTextChangedListener(watcher = new TextWatcher() {
				@Override
				public void onTextChanged(final CharSequence s, int start, int before, int count) 
				{

					if (listAdapter != null)
					{

						new AsyncTask<String, String, String>()
						{	
							@Override
							protected void onPreExecute() 
							{
								listAdapter.getFilter().filter(s);
								super.onPreExecute();
							}
							@Override
							protected String doInBackground(String... params) 
							{
								
									// Waits until the adapter has finished filtering
									while (!listAdapter.isFiltered()) 
									{
										
									}

								
								return null;

							}
						
								
							@Override
							protected void onPostExecute(String result) 
							{
								if (listAdapter.getCount() == 0)
								{
									noResultsText.setVisibility(View.VISIBLE);
								}
								else
								{
									noResultsText.setVisibility(View.GONE);	
								}
								super.onPostExecute(result);
							}
							
					}.execute();

					}
				}
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
			((RefreshableListView) getListView()).setOnRefreshListener(new RefreshableListView.OnRefreshListener(){
				@Override
				public void onRefresh(RefreshableListView listView) 
				{
					// Tells PostExecute to end the pull-to-refresh animation.
					mRefresh = true;
			        // Running loads are cancelled first, so only the new GetDataTask's
			        // onPostExecute installs an adapter.
			        if (progTask != null)
			        {
			            progTask.cancel(true);
			        }
					if (dataTask != null)
					{
						dataTask.cancel(true);
					}
					dataTask = new GetDataTask();
					dataTask.execute();
				}
					});
	
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	 
	@Override
	public void onListItemClick(ListView listView, View view, int position,long id) {
		super.onListItemClick(listView, view, position, id);

		mId = listAdapter.getId(position);
		String formChanged = listAdapter.getFormChanged(position);
		mTitle = listAdapter.getItemName(position);

		// The form opens only when api_version parses to at most 1.1. For example "1.0" or "1.1"
		// load, while "1.2" shows the warning dialog. A non-numeric version throws
		// NumberFormatException.
		if (listItems.size() > 0 && Double.parseDouble(listAdapter.GetListItems().get(position).getApi_version()) <= 1.1) 
		{
							
				utils.LoadForm(mId, mTitle, formChanged,
						(ActivityMain) getActivity());
		}
		else
				utils.CreateDialog(
						getResources().getString(R.string.warn),
						getResources().getString(R.string.update));
	}
	
	public void Init() {
		
		progTask = new ProgressTask();
        progTask.execute("");		
	}
	
	public void InitFormList() {
		
		// A fresh empty list is created before fetching. When offline it stays empty, and
		// PostExecute then shows the retry view.
		listItems = new ArrayList<Form>();
		
		if (utils.isOnline()) 
		{
			String json = "";
			// With a stored token the request is keyed by company id and token; otherwise the
			// country code and company id are sent.
			if (!PrefHelper.getString(PrefHelper.KEY_TOKEN, "").equals("")) {
				Log.i("TAG", "inside if if");
				json = Utils.apiCommunication("form_list",
						"company_id", "" + mCompId, "token",	PrefHelper.getString(PrefHelper.KEY_TOKEN,""));
				Log.i("TAG", "JSON1:" + json.toString());
			} else {
				Log.i("TAG", "inside else else");
				json = Utils.apiCommunication("form_list",
	 
				"country_code", "company_id", "", mCountryCode, mCompId, "");
				Log.i("TAG", "JSON2:" + json.toString());
			}

			// Reset for each item, so an item missing these keys does not take the previous item's
			// thumbnail and company name.
			String company_img_thumbnail = null;
			String companyName = "";
			
			DBHandler db = new DBHandler(getActivity());

			try {
				JSONArray arr = new JSONArray(json);

				int count = arr.length();

				for (int i = 0; i < count; i++) 
				{

					JSONObject jo1 = arr.getJSONObject(i);

					String form_title = jo1.getString("form_title");
					// NFD splits accented letters into a base letter plus combining marks, and the
					// replace below drops everything non-ASCII, so "é" becomes "e".
					String asciiTitle = Normalizer.normalize(form_title, Normalizer.Form.NFD);

					asciiTitle = asciiTitle.replaceAll("[^\\p{ASCII}]", "");

					company_img_thumbnail = null;
					companyName = "";
					if (jo1.has("company_img_thumbnail"))
					{
						company_img_thumbnail = jo1
							.getString("company_img_thumbnail");
					}

					if (jo1.has("company_name"))
					{
						companyName = jo1.getString("company_name");
					}
					String workflow = "";
					
					if (jo1.has("workflow"))
					{
						workflow = jo1.getString("workflow");
					}

					// getInt and getString throw JSONException when form_id, form_title,
					// form_changed, form_company, form_category or api_version is missing. That
					// ends the loop, and forms already added stay in the list.
					Form li = new Form(jo1.getInt("form_id"), form_title,
							jo1.getString("form_changed"),
							companyName, 
							company_img_thumbnail,
							jo1.getInt("form_company"),
							jo1.getInt("form_category"),
							jo1.getString("api_version"));

					// Stores each form's thumbnail against its id in the local database.
					db.updateForm(li.getForm_id(), li.getCompany_img_thumbnail());
					listItems.add(li);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			
		}	
			
	}

	public File[] getImages(String env) {

		File pngs = new File(env);
		
		File[] imagelist = pngs.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Accepts names ending in ".png" or ".jpg". listFiles returns null when env is not
				// a readable directory.
				return name.endsWith(".png") ? name.endsWith(".png") : name.endsWith(".jpg") ? name.endsWith(".jpg") : false;
			}
		});

		return imagelist;
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, String>
	{

        @Override
        protected void onPreExecute()
        {
       	 super.onPreExecute();
       	 
       	 // Hides the offline and no-results views while the refresh loads.
       	 empty.setVisibility(View.GONE);
    	 noResultsText.setVisibility(View.GONE);
        }
        
		@Override
		protected String doInBackground(Void... params)
		{
			InitFormList();
			return "";
		}
		
        @Override
        protected void onPostExecute(String result)
        {

       	listAdapter = new AdapterForms(getActivity(), listItems);
   		if (listAdapter != null & getListView() != null) 
   		{

   			setListAdapter(listAdapter);	
   		}
   		PostExecute();
   		super.onPostExecute(result);
        }
	}
	
	   public class ProgressTask extends AsyncTask<String, String, String>
	    {
		   /**
		    * These views are looked up when the task is constructed in Init, on the UI thread, so
		    * the activity must contain both ids at that point.
		    */
		   ProgressBar mProg = (ProgressBar) getActivity().findViewById(R.id.progress1);
		   TextView loading = (TextView) getActivity().findViewById(R.id.loadingText);

		   @Override
	        protected void onPreExecute()
	        {
	       	 empty.setVisibility(View.GONE);
        	 noResultsText.setVisibility(View.GONE);
	       	 
        	 mProg.setVisibility(View.VISIBLE);
        	 loading.setVisibility(View.VISIBLE);
	        }

	        @Override
	        protected String doInBackground(String... params)
	        {
	     
	        	InitFormList();
	            return "";
	        }
	        
	        @Override
	        protected void onCancelled()
	        {
	       	 super.onCancelled();
  	       			cancel(true);
	    	    	// onPostExecute does not run after cancellation, so the progress views are
	    	    	// hidden here instead.
	    	    	mProg.setVisibility(View.GONE);
	    	    	loading.setVisibility(View.GONE);
	       	       	
	        }

	        @Override
			protected void onPostExecute(String result)
	        {

	       	listAdapter = new AdapterForms(getActivity(), listItems);
       		if (listAdapter != null & getListView() != null) 
       		{
       			
       			setListAdapter(listAdapter);	
       		}
       		PostExecute();
       		
	    	mProg.setVisibility(View.GONE);
	    	loading.setVisibility(View.GONE);	        }
	    }

	
	private void PostExecute()
	{

  		// Connectivity is checked again at the end of loading. When offline, the retry view is
  		// shown whatever the list holds.
  		if (utils.isOnline() == false) 
		{
			 empty.setVisibility(View.VISIBLE);
		} 
		else 
		{
			empty.setVisibility(View.GONE);
			
			if (listAdapter.getCount() == 0) {

				noResultsText.setVisibility(View.VISIBLE);
			} else {

				noResultsText.setVisibility(View.GONE);				
						}
		}
  		// completeRefreshing is called only after a pull-to-refresh has set mRefresh.
  		if (mRefresh)
  		{

  		 	((RefreshableListView) getListView()).completeRefreshing();
  		}

	}
	
	
}
