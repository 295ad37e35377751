/*
 * Runs a name search for the search field that lives in the hosting activity and shows the reply
 * as tabbed pages. Typing three or more characters queues a delayed check on a Handler. Once
 * typing has paused for a second, a BuildTask sends the query and the selected country code
 * through Utils.apiCommunication, stores the raw reply in mResult and builds a MyPagerAdapter from
 * it. A country dialog sets mCountryCode and saves it in the default SharedPreferences. setEmpty
 * switches the shared empty view between no-network, no-results, prompt and results states.
 * onStart has to run before Search, because it looks up the activity views that Search and
 * BuildTask use.
 */
package fragments;

import adapters.AdapterCountry;
import adapters.MyPagerAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import classes.Arrays;
import classes.Country;

import com.ebeeze.PRObeta2.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Date;

import main.ActivityMain;
import main.Utils;

public class FragmentHomeSearch extends Fragment {

	EditText search;
	View empty;
	TextView emptyText;
	BuildTask buildTask;
	public ProgressBar progress;
	/**
	 * Raw reply of the last search. It is written on the BuildTask worker thread and read by
	 * buildAdapter and onPostExecute. It is empty when offline or before any search.
	 */
	public String mResult = "";
	ViewPager pager;
	TabPageIndicator titleIndicator;
	TextView loading, selected;
	Button countryButton;
	/**
	 * mCountryCode starts as a single space, which onCreate reads as not yet taken from the
	 * arguments. An empty code is shown as ALL.
	 */
	String mCountry, mSearch = "", mCountryCode = " ";
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.fragment_homesearch, container, false);
		pager = (ViewPager) result.findViewById(R.id.pager);
	    pager.setAdapter(buildAdapter());
	    // Keeps every page alive off screen, since the limit equals the page count.
	    pager.setOffscreenPageLimit(pager.getAdapter().getCount());
		titleIndicator = (TabPageIndicator) result.findViewById(R.id.titles);
		titleIndicator.setViewPager(pager);
	
		
		
		return result;
		
	 }
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One Country per index of the parallel arrays Arrays.country1 and Arrays.country2.
        // country2 holds the codes that the dialog matches against mCountryCode.
        countries = new ArrayList<Country>();

        for (int i=0; i<Arrays.country1.length; i++){
            Country c = new Country(Arrays.country1[i], Arrays.country2[i]);
            countries.add(c);
        }
        // The argument value is used only while the code still has its single-space start value.
        if(getArguments()!=null && mCountryCode.equals(" "))
        	mCountryCode = getArguments().getString("countrycode");
        if(SP == null)
        	SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}
	/**
	 * Created lazily by Search and cleared in onDestroy.
	 */
	Handler mHandler;
	/**
	 * Time of the latest text change, which the delayed search check compares against.
	 */
	Date _lastTypeTime;
	/** Added to the activity's search field in onStart and removed in onStop. */
	TextWatcher watcher;
	@Override
	public void onStart() {
		super.onStart();
		
		pager.setVisibility(View.GONE);
		// These views belong to the activity layout, not to this fragment's view, so they are
		// looked up from getActivity() on every start.
		search = (EditText) getActivity().findViewById(R.id.editText1);
		progress = (ProgressBar) getActivity().findViewById(R.id.progress1);
		loading = (TextView) getActivity().findViewById(R.id.loadingText);
		selected = (TextView) getActivity().findViewById(R.id.selectedText);
		if(mCountryCode.equals(""))
			selected.setText("ALL");
		else
			selected.setText(mCountryCode);
		
		countryButton = (Button) getActivity().findViewById(R.id.button1);
		
		countryButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				LinearLayout v = (LinearLayout)inflater.inflate(R.layout.dialog_country, (ViewGroup)getActivity().findViewById(R.id.dialog_country_id));
				EditText search = (EditText)v.findViewById(R.id.editText1);
				ListView list = (ListView)v.findViewById(R.id.clist);			
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				countryAdapter = new AdapterCountry(getActivity(), countries);      
		        list.setAdapter(countryAdapter);
		        
		        
		        // Finds the row of the current code in Arrays.country2 so it can be pre-checked.
		        // If the code matches the third entry, counter is 2. If nothing matches, counter
		        // ends at the array length.
		        int counter = 0;
		        for(String s : Arrays.country2){
		        	if(mCountryCode.equals(s))			        	
		        			break;
		        	counter++;
		        }
		        list.setSelection(counter);
		        list.setItemChecked(counter, true);
		        search.addTextChangedListener(new TextWatcher(){
					@Override
					public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
						// Narrows the dialog list as the user types in the dialog's own search
						// field.
						countryAdapter.getFilter().filter(cs);
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
						
					}
					@Override
					public void afterTextChanged(Editable arg0) {
						
					}});
		        list.setOnItemClickListener(new OnItemClickListener() {
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            	// Picking a row updates the label, saves the code under countrycode with
		            	// apply, which writes asynchronously, and closes the dialog. A search
		            	// already shown is not rerun here.
		            	mCountryCode = countryAdapter.getCountryCode(position);
		            	if(mCountryCode.equals(""))
		            		selected.setText("ALL");
		            	else
		            		selected.setText(mCountryCode);
		     			SharedPreferences.Editor edit = SP.edit();
		     			edit.putString("countrycode", mCountryCode);
		     			edit.apply();
		     			alert.dismiss();
		            }
		        });
		        Button cancel = (Button)v.findViewById(R.id.button2);
		        cancel.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View view) {
		                alert.dismiss();
		            }
		        });
		        // alert is assigned after the listeners are made. They read the field only when
		        // clicked, by which time the dialog exists.
		        alert = new Dialog(getActivity());
		        alert.setTitle(getResources().getString(R.string.choose));
		        alert.setCancelable(true);
		        alert.setContentView(v);
		        alert.show();
				
			}
		});
		
		
		search.setOnEditorActionListener(new OnEditorActionListener() {        
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // Done hides the keyboard and is reported as handled. Other actions fall through
	            // to default handling.
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    	imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	                handled = true;
	            }
	            return handled;
	        }
	    });
		// The watcher is kept in a field so onStop can remove it. onStart adds a fresh one each
		// time, so without that removal, restarts would stack watchers and run each search more
		// than once.
		search.addTextChangedListener(watcher = new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				Search(s);				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Stamped after onTextChanged has queued the delayed check, so the stamp is the
				// time of the latest keystroke.
				_lastTypeTime = new Date();
				
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) { 
		    search.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			});
		}
		empty = getActivity().findViewById(R.id.emptyView);
		emptyText = (TextView) empty.findViewById(R.id.emptyText);
		emptyText.setClickable(false);
		emptyText.setCompoundDrawables(null, null, null, null);
		// Tapping the empty text retries the search. setEmpty makes it clickable only in the
		// no-network state.
		emptyText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progress.setVisibility(View.VISIBLE);
				loading.setVisibility(View.VISIBLE);
				buildTask = new BuildTask();
				buildTask.execute("");
				
			}
		});
		
		// State 5 falls into setEmpty's default branch, the search prompt.
		setEmpty(5);
		ActivityMain.sendAnalyticsView("Home Search");
	}
	
	private void Search(CharSequence s){
		
		// Three or more characters start a search. Shorter text shows the prompt and hides the
		// progress views.
		if(s.length() == 3 || s.length() > 3){
			pager.setVisibility(View.GONE);
			empty.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			loading.setVisibility(View.VISIBLE);
		  if (mHandler == null)
			  mHandler = new Handler();
		  Runnable mRunnable = new Runnable() {
		      @Override
		      public void run() {
		          // The delayed runnable posts again onto the same handler, so the check runs on
		          // the thread that created mHandler.
		          mHandler.post(new Runnable() {
		              @Override
		              public void run() {
		                  // Only search once typing has paused for a second
		        		  	Date myRunTime = new Date();
		                	// Each keystroke queues one check, and only a check that finds a full
		                	// second since the last change starts a BuildTask. Example: changes at
		                	// 0 ms and 400 ms queue checks for about 1000 ms and 1400 ms. The
		                	// first sees 400 + 1000 > 1000 and skips. The second sees 1400 <= 1400
		                	// and searches.
		                	if((_lastTypeTime.getTime() + 1000) <= myRunTime.getTime()){
		                		buildTask = new BuildTask();
		        				buildTask.execute("");
		                	}
		                	
		                  
		              }
		          });
		
		      }
		  };
		  mHandler.postDelayed(mRunnable, 1000);
		}else{
			setEmpty(5);
			progress.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the addTextChangedListener call in onStart.
		search.removeTextChangedListener(watcher);
	}
	Dialog alert;
	AdapterCountry countryAdapter;
	ArrayList<Country> countries;
	private SharedPreferences SP;
	@Override
	public void onResume() {
		super.onResume();
		
		search.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		// Stamping now lets the re-run search pass the one-second check when it fires, so the
		// current text is searched again on each resume.
		_lastTypeTime = new Date();
		Search(search.getText().toString());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the task and dropping all queued callbacks (a null token matches every one)
		// keeps a search from starting or reporting after destroy.
		if(buildTask!=null)
			buildTask.cancel(true);	
		if(mHandler!=null)
			mHandler.removeCallbacksAndMessages(null);
	}
	/**
	 * onPreExecute takes the query, and doInBackground sends it and builds the adapter from
	 * mResult. When offline, cancel(true) means onCancelled runs instead of onPostExecute.
	 */
	private class BuildTask extends AsyncTask<String, String, String> {
		
		
		PagerAdapter adapter;
		String query;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread, so the query is read from the field here, before
			// doInBackground.
			Utils ut = new Utils(getActivity());
			if(ut.isOnline()){
			query = search.getText().toString();
			}else{
				mResult = "";
				cancel(true);
				setEmpty(0);
				progress.setVisibility(View.GONE);
				loading.setVisibility(View.GONE);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread. The pager adapter is also built here, from the fresh
			// mResult.
			mResult = Utils.apiCommunication("search", "name", "country_code", "",  
					query, mCountryCode, "");
			adapter = buildAdapter();
			// The returned string is not used. onPostExecute decides by mResult instead.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			pager.setAdapter(adapter);
			pager.setVisibility(View.VISIBLE);
			// An empty reply shows the no-results text. Anything else shows the pager.
			if(mResult.equals("")){
				setEmpty(1);
			}
			else{
				setEmpty(2);
			}
			progress.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			// Returns the tab strip to the first page for each new result.
			titleIndicator.setCurrentItem(0);
			
		}		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
		}
		
	}

	/**
	 * States are 0 no network, 1 no results, 2 results, and any other value the search prompt.
	 * Only state 0 leaves the empty text clickable for a retry.
	 */
	public void setEmpty(int state){
		Drawable noNetIcon;
		switch(state){
		case 0:
			emptyText.setText(getResources().getString(R.string.nonet));
			noNetIcon = ContextCompat.getDrawable(ActivityMain.mContext, R.drawable.no_net);
			
			// The icon is 100 dp square in pixels, so at density 2.0 it is 200 px.
			// setCompoundDrawables needs these bounds because it does not size the drawable
			// itself.
			int size = (int)(100 * getResources().getDisplayMetrics().density);			
		    noNetIcon.setBounds( 0, 0, size, size);
		    emptyText.setCompoundDrawables(null, noNetIcon, null, null);
			emptyText.setClickable(true);
			emptyText.setTextColor(Color.WHITE);
			empty.setVisibility(View.VISIBLE);
			pager.setVisibility(View.GONE);
			break;
		case 1:
			emptyText.setText(getResources().getString(R.string.emptysearch));
			emptyText.setCompoundDrawables(null, null, null, null);
			emptyText.setClickable(false);
			emptyText.setTextColor(Color.BLACK);
			empty.setVisibility(View.VISIBLE);
			pager.setVisibility(View.GONE);
			break;
		case 2:
			empty.setVisibility(View.GONE);
			pager.setVisibility(View.VISIBLE);
			break;
		default:
			emptyText.setText(getResources().getString(R.string.search));
			emptyText.setCompoundDrawables(null, null, null, null);
			emptyText.setClickable(false);
			empty.setVisibility(View.VISIBLE);
			pager.setVisibility(View.GONE);
			break;
			
		}
	}
	private PagerAdapter buildAdapter() {
		// Built from whatever mResult holds. At view creation, that is still the empty string.
		return(new MyPagerAdapter(getActivity(), getChildFragmentManager(), mResult));
	}
}
