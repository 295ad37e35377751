/*
 * Hosts every screen of the app in one content frame and swaps fragments by tag. Screens are
 * picked from a left menu list, which can be a sliding drawer on phones, a fixed list in the
 * two-pane layout, or a dialog. A right tab list pages through the "content" fragment. Whenever
 * the options menu is rebuilt, onCreateOptionsMenu looks at which tagged fragment is present and
 * rewires the two action-bar buttons and the drawer swipe modes. mTitle and mCurrpos are written
 * by selectItem and ChangeFragment and saved across recreation. Menu row indices depend on whether
 * a login token is stored, so selectItem, ChangeFragment and onBackPressed must agree with the row
 * order built in InitLeftList.
 */
package main;

import adapters.AdapterTabs;
import adapters.TwoTextArrayAdapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import classes.Structure;
import classes.TabHeader;
import classes.TabItem;
import classes.TabListItem;
import classes.Tabs;

import com.ebeeze.PRObeta2.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import fragments.FragmentCategoryForms;
import fragments.FragmentCompanies;
import fragments.FragmentCompanyDetail;
import fragments.FragmentCompanyForms;
import fragments.FragmentContact;
import fragments.FragmentContent;
import fragments.FragmentDraft;
import fragments.FragmentEula;
import fragments.FragmentFinish;
import fragments.FragmentFormList;
import fragments.FragmentHome;
import fragments.FragmentHomeSearch;
import fragments.FragmentPdf;
import fragments.FragmentPdfView;
import fragments.FragmentPrivacy;
import fragments.FragmentShareDialog;
import fragments.FragmentSubmitted;
import fragments.FragmentWorkflow;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("NewApi")
public class ActivityMain extends AppCompatActivity{ 
	/**
	 * Holds the application context, set in onCreate. setTab, setMenu and the static scanMediaFile
	 * read it, so onCreate must have run before they are used.
	 */
	public static Context mContext;
	Dialog menuDialog;
	/**
	 * mMenuButton is the left button and mTabbutton the right button of the custom action bar.
	 * Their labels, enabled state and click listeners are rewritten by onCreateOptionsMenu for
	 * each screen.
	 */
	Button mMenuButton,mTabbutton;
	/**
	 * Row of the left menu list that is shown as checked. It is saved under "pos" and read back in
	 * onCreate. selectItem stores only positions below 15.
	 */
	public int mCurrpos;
	Utils ut;
	/**
	 * true only on a fresh creation; onCreate adds the home fragment only then. It is cleared when
	 * state is restored and on a configuration change.
	 */
	public Boolean mStart =true;
	/**
	 * Set in onCreate when the inflated layout contains listView1. It decides whether the menu
	 * lists sit in the layout or in drawers and dialogs.
	 */
	public Boolean mTwoPane=false;
	public Boolean mSavedInstance=true;
	/**
	 * Default shared preferences, loaded lazily by loadLang.
	 */
	SharedPreferences SP;
	/**
	 * Current action-bar title. setActionTitle also writes it, so the value saved under "title"
	 * matches what is shown.
	 */
	String mTitle="Home";
	/**
	 * Rows of the left menu, rebuilt on every onStart by InitLeftList.
	 */
	List<TabItem> mTitles;
	/**
	 * One Tabs entry per name returned by Global.getTabs(), with the list index as its id. Built
	 * by InitRightList, whose tab statuses come from a JSON boolean array.
	 */
	List<Tabs> mRightItems;
	View actionBarView;
	/**
	 * leftAdapter is also given to the list in showLeftMenuDialog, and rightAdapter to the list in
	 * showRightMenuDialog, so the dialogs show the same rows as the drawers.
	 */
	TwoTextArrayAdapter leftAdapter;
	AdapterTabs rightAdapter;
	ListView leftList,rightList;
	EditText search;
	/**
	 * Shared by the three select-all listeners. true means the next tap selects all; selectItem
	 * sets it again, as each list screen it opens labels the button select all.
	 */
	Boolean selected=true;
	/**
	 * API level threshold. Sliding drawers are created only above it; at or below it, both menus
	 * open as dialogs.
	 */
	public static final int GINGERBREAD_10 = 10;
	public static final double VERSION = 1.1;
	public static final String mURL="https://test.api-host.example/communication/api/1.1";
	public static final String newURL="https://test.api-host.example/communication/api/1.1";
	/**
	 * -1 means no form was requested. Otherwise it holds the "openid" extra of the launching
	 * intent, forwarded to the home fragment.
	 */
	private int url_formid=-1;
	private String url_function="";
	/**
	 * Timestamp used in renamed PDF names. getDate fills it only when it is empty, so every rename
	 * in one activity instance uses the same value.
	 */
	private String mDate="";


	ArrayList<Boolean> status=new ArrayList<Boolean>();
	/**
	 * Set by the "yes" button of CreateDialog so that the next onBackPressed on the content screen
	 * goes home instead of asking again; it is reset there.
	 */
	Boolean quit=false;
	public static final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	private static final String sep = File.separator;
	/**
	 * Base folders under external storage. Each ends with a separator so that names can be
	 * appended directly; renameFormPdf builds userEnviroment + company + separator + "pdf" +
	 * separator.
	 */
	public static final String cameraEnviroment = Environment.getExternalStorageDirectory().toString() + sep + "Android" + sep + "data" + sep + "com.ebeeze.PRObeta2" + sep + "images" + sep;
	public static final String defaultEnviroment = Environment.getExternalStorageDirectory().toString() + sep + "Android" + sep + "data" + sep + "com.ebeeze.PRObeta2" + sep + "default" + sep;
	public static final String userEnviroment = Environment.getExternalStorageDirectory().toString() + sep + "Android" + sep + "data" + sep + "com.ebeeze.PRObeta2" + sep + "user" + sep;
	public static final String documentEnviroment = Environment.getExternalStorageDirectory().toString() + sep + "Android" + sep + "data" + sep + "com.ebeeze.PRObeta2" + sep + "documents" + sep;

	String mAppdir;//application dir
	Global g;//global application object

	/**
	 * Both drawers exist only in single-pane mode above API 10; otherwise they stay null. Uses in
	 * this class first check mTwoPane and the API level, or check for null.
	 */
	SlidingMenu leftSlidingMenu;
	public SlidingMenu rightSlidingMenu;

	public static void sendAnalyticsView(String sendText) {

	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
		// Permits every operation on the main thread, so blocking work run from UI callbacks, such
		// as the synchronous workflow call in showDeclineDialog, is not rejected by the thread
		// policy.
		if(currentapiVersion > GINGERBREAD_10){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		if (Build.VERSION.SDK_INT>= 24){
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}

        // Lets vector drawables be loaded from resources below API 21.
        if (Build.VERSION.SDK_INT < 21) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		}


        // Stores the application context rather than the activity, so the static reference does
        // not hold the activity.
        mContext=getApplicationContext();
		// Makes sure a key row exists. A 20-character random string is inserted under id 1 only
		// when the table is empty, and the cursor is closed in both cases.
		DBHandler dbHandler = new DBHandler(getApplicationContext());
		Cursor c = dbHandler.selectKey();
		if(c != null) {
			if(c.getCount()==0){
				dbHandler.insertKey(1,Security.randomString(20));
			}
			c.close();
		}
		ut = new Utils(this);
		// The storage dialog appears only when both checks fail, that is, storage is neither
		// available nor writable.
		if(!Utils.checkAvailable() && !Utils.checkWritable()){
			SdCardDialog(getResources().getString(R.string.warn), getResources().getString(R.string.sderror));
		}
		//check how many panes used depending on the screen size there is onelane
		//or two lane layout
        if (findViewById(R.id.listView1) != null) {
        	mTwoPane=true;
        	
        }
        //initialize the menu
        if(!mTwoPane && currentapiVersion > GINGERBREAD_10){
        	leftSlidingMenu = new SlidingMenu(this);
        	leftSlidingMenu.setMode(SlidingMenu.LEFT);
        	leftSlidingMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.list_back));
        	leftSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        	leftSlidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
        	leftSlidingMenu.setShadowDrawable(R.drawable.drawer_shadow);
        	leftSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        	leftSlidingMenu.setFadeDegree(0.35f);
        	leftSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        	// Opening the left drawer closes the right one and hides the keyboard, so at most one
        	// drawer is shown at a time.
        	leftSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
				public void onOpen() {
					if(rightSlidingMenu.isMenuShowing()){
						rightSlidingMenu.toggle();
					}
    		     InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
   			       if(getCurrentFocus() != null){
   			        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
   			       }
				}
    	  	});

        	// The right drawer starts in margin touch mode, so only an edge swipe opens it, while
        	// the left drawer reacts to swipes anywhere.
        	rightSlidingMenu = new SlidingMenu(this);
        	rightSlidingMenu.setMode(SlidingMenu.RIGHT);
        	rightSlidingMenu.setBackgroundColor(ContextCompat.getColor(mContext, R.color.list_back));
        	rightSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        	rightSlidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
        	rightSlidingMenu.setShadowDrawable(R.drawable.drawer_shadow);
        	rightSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        	rightSlidingMenu.setFadeDegree(0.35f);
        	rightSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        	// Uses the opened callback, which runs after the drawer has finished opening. It then
        	// closes the left drawer and hides the keyboard, mirroring the left drawer's listener.
        	rightSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

				public void onOpened() {
					rightSlidingMenu.setVisibility(View.VISIBLE);
					if (leftSlidingMenu.isMenuShowing()) {
						leftSlidingMenu.toggle();
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (getCurrentFocus() != null) {
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}
				}
        	});
        }
    	// Inflated without a parent; its layout params are supplied later by setCustomView.
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflate the custom action bar layout
    	actionBarView = inflater.inflate(R.layout.actionbar, null);

		titleText = (TextView) actionBarView.findViewById(R.id.actiontitle);
		mMenuButton=(Button) actionBarView.findViewById(R.id.imageButton1);
		mTabbutton=(Button) actionBarView.findViewById(R.id.imageButton2);
		// Tapping the title shows its full text in a toast.
		titleText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), titleText.getText().toString(), Toast.LENGTH_LONG).show();
			}

		});
    	mMenuButton.setOnClickListener(menuListener);
        mTabbutton.setOnClickListener(tabListener);

    	//show the custom view in the action bar
    	try{
			// If the theme gives no support action bar, the NullPointerException is caught and the
			// custom bar is not installed. The buttons are still wired above.
			ActionBar actionBar = getSupportActionBar();
    		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    		actionBar.setDisplayShowHomeEnabled(false);
    		actionBar.setDisplayShowTitleEnabled(false);
    	    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    	    actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    	    actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setElevation(5);

		}catch(NullPointerException e){
    		e.printStackTrace();
    	}

        
		// On a restore the fragment manager brings back the previous fragments, so only the
		// position and title are read and no home fragment is added.
		if (savedInstanceState != null) {
			//When the bundle exists.
			mStart=false;
			mCurrpos = savedInstanceState.getInt("pos");
			mTitle = savedInstanceState.getString("title");

		} else {
			//If the bundle doesn't exist.
			mCurrpos = 0;

			// A fresh start reads the extras of the launching intent, so that intent must carry
			// extras; getExtras() returns null when it has none.
			url_formid = getIntent().getExtras().getInt("openid");
			url_function = getIntent().getExtras().getString("openfunc");

			if (mStart) {
				FragmentHome hf = new FragmentHome();
				hf.setHasOptionsMenu(true);
				// The form id and function reach the home fragment only when a form was requested,
				// that is, when the id is not -1.
				if (url_formid != -1){
					Bundle b = new Bundle();
					b.putInt("openid", url_formid);
					b.putString("openfunc",url_function);
					hf.setArguments(b);
				}

				// Allowing state loss lets the commit go through even if state was already saved;
				// the cost is that the add may be lost on a later restore.
				getSupportFragmentManager().beginTransaction().add(R.id.content_frame, hf,"home").commitAllowingStateLoss();
				mTitle = getResources().getString(R.string.home);
				setActionTitle(mTitle);
			}

			// mAppdir and g are set only on a fresh start. InitRightList fetches g again when it
			// is null after a restore.
			try {
				mAppdir = getPackageManager().getPackageInfo("com.ebeezeTest", 0).applicationInfo.dataDir;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			g = (Global)getApplication();
			getWindow().setBackgroundDrawableResource(android.R.color.white);
		}

	}

	/**
	 * Runs for configuration changes that the activity handles itself. loadLang re-applies the
	 * chosen language, because the new configuration carries the system locale.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		mStart=false;
		loadLang();
	}

	
	
	/**
	 * Removes "openid" from the launching intent, then saves the checked row and the title that
	 * onCreate reads back on restore.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		getIntent().removeExtra("openid");
		outState.putInt("pos", mCurrpos);
		outState.putString("title",mTitle);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
    	super.onStart();	
    	// Rebuilding the left list on every start keeps its Login or Logout row in step with the
    	// stored token. In single-pane mode the new list becomes the left drawer's content.
    	InitLeftList();
    	
    	if(!mTwoPane && currentapiVersion > GINGERBREAD_10){
    		leftSlidingMenu.setMenu(leftList);
    	}
    	leftList.setItemChecked(mCurrpos, true);
    	loadLang();
	}
	
	/**
	 * With rightList cleared, the next InitRightList call rebuilds the tab list from Global.
	 */
	public void ResetRightList(){
		rightList=null;
		return;
	}
	
	/**
	 * id is an index into mRightItems, so InitRightList must have run first.
	 */
	public void setTabviews(int id,ArrayList<Structure> tabviews){
		mRightItems.get(id).setTabviews(tabviews);
	}
	
	
	/**
	 * Does nothing once rightList exists. A null json makes setTabStatusValue read the statuses
	 * from Global instead.
	 */
	public void InitRightList(String json){
		/* builds the right tab list once and attaches it to the sliding menu */
		if(rightList==null){
			if(!mTwoPane){
				rightList = (ListView) getLayoutInflater().inflate(R.layout.list_tabs, null);
			}else{
				rightList = (ListView) findViewById(R.id.listView2);
			}
		
			if(g == null){
				g=(Global)getApplication();
			}
			
			// Tabs ids run from 0 in the order of Global.getTabs(); a null list leaves no tabs.
			ArrayList<String> menu=g.getTabs();
			mRightItems = new ArrayList<Tabs>();
			int i=0;
			if(menu != null){
				for (String s : menu) {
					Tabs tabs = new Tabs(i,s,null);
					i++;
					mRightItems.add(tabs);
				}
			}
			
			// Statuses are applied before the adapter is created, so the first draw already shows
			// them.
			setTabStatusValue(json);
			rightAdapter=new AdapterTabs(this, R.layout.list_item_slidinmenu, mRightItems);
			rightList.setAdapter(rightAdapter);
		  	rightList.setOnItemClickListener(new OnItemClickListener() {			
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
												int position, long arg3) {
							// Expects a fragment tagged "content" to be present. It navigates only
							// when the tapped tab differs from its current page, then closes the
							// drawer in single-pane mode.
							FragmentContent frag = (FragmentContent) getSupportFragmentManager().findFragmentByTag("content");
							int id = frag.getID();
							if(position != id){
								frag.NavigateTo(position);
							}
			
							SlidingMenu sl = rightSlidingMenu;
							if(sl != null && !mTwoPane){
								sl.toggle();
							}
						}
					}
		  	);
			// In single-pane mode the detached list becomes the right drawer's content; in
			// two-pane mode it is already part of the layout.
			if(!mTwoPane && currentapiVersion > GINGERBREAD_10){
				rightSlidingMenu.setMenu(rightList);
			}
		}
		return;
	}
	
	public void setRightListItemChecked(int position){
		if(rightList!= null){
			rightList.setItemChecked(position, true);
		}
	}
	
	/**
	 * Requires that InitRightList has created rightAdapter.
	 */
	public int rightListCount(){
		return rightAdapter.getCount();
	}
	
	public ListView getRightList(){
		return rightList;
	}
	
	/**
	 * Errors set before the tab list exists are dropped.
	 */
	public void setRightListError(int position, Boolean error){
		if(rightAdapter != null){
			rightAdapter.setError(position,error);
		}
	}
	
	/**
	 * json is a JSON array of booleans indexed like mRightItems, and it must not be longer than
	 * that list. Entries that print as "null" are skipped and keep their status. Example:
	 * "[true,null,false]" sets tab 0 to true, leaves tab 1 unchanged and sets tab 2 to false.
	 */
	private void setTabStatusValue(String json){
		String value = null;

	   	if(json == null) {
			try {
				// The fourth element of Global's values holds the saved statuses. If reading it
				// throws, json stays null and nothing changes.
				value = g.getValues().get(3).toString();
				json=value;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			
		if(json != null) {
			JSONArray arr;
			try {
				arr = new JSONArray(json);
				for(int i=0;i<arr.length();i++) {	 
					if(!arr.get(i).toString().equals("null")){
	                	mRightItems.get(i).setStatus(arr.getBoolean(i));
	        		}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
       } 
	}
	
	/**
	 * Inverse of setTabStatusValue: it gives "" before the tab list is built, and otherwise an
	 * array such as "[true,false]" in tab order.
	 */
	public String getTabStatusValue(){
		String s="";
		JSONArray arr = new JSONArray();
		if(mRightItems == null){

		}else{
			for(int i=0;i<mRightItems.size();i++) {
				try {
					arr.put(i,mRightItems.get(i).getStatus());
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			s=arr.toString();
		}
		return s;
	}


	 /*
	  * generate left side menu list items
	  * and set onItemlistener on this items 
	  */
	private void InitLeftList(){
		// Single-pane mode inflates a fresh detached list for the drawer; two-pane mode reuses
		// listView1 from the layout.
		if(!mTwoPane){
			leftList = (ListView) getLayoutInflater().inflate(R.layout.list_tabs, null);
		}else{
			leftList = (ListView) findViewById(R.id.listView1);
		}
		//setting the list elements
		mTitles = new ArrayList<TabItem>();
		// Row order without a token: 0 Home, 1 Companies, 2 Forms, 3 Sort header, 4 Company, 5
		// Category, 6 My forms header, 7 Draft, 8 Submitted, 9 PDF, 10 About header, 11 Contact,
		// 12 EULA, 13 Privacy, 14 Login. With a token: 0 Home, 1 Workflow, 2 My forms header, 3
		// Draft, 4 Submitted, 5 PDF, 6 About header, 7 Contact, 8 EULA, 9 Privacy, 10 Logout.
		mTitles.add(new TabListItem(this, getResources().getString(R.string.home)));
		if(PrefHelper.getString(PrefHelper.KEY_TOKEN, "").equals("")){
			mTitles.add(new TabListItem(this, getResources().getString(R.string.companies)));
			mTitles.add(new TabListItem(this, getResources().getString(R.string.forms)));
			mTitles.add(new TabHeader(this, getResources().getString(R.string.sort)));
			mTitles.add(new TabListItem(this, getResources().getString(R.string.company)));
			mTitles.add(new TabListItem(this, getResources().getString(R.string.category)));
		}else{
			mTitles.add(new TabListItem(this, getResources().getString(R.string.workflow)));
		}
		mTitles.add(new TabHeader(this, getResources().getString(R.string.myforms)));
		mTitles.add(new TabListItem(this, getResources().getString(R.string.draft)));
		mTitles.add(new TabListItem(this, getResources().getString(R.string.submitted)));
		mTitles.add(new TabListItem(this, getResources().getString(R.string.pdf)));
		mTitles.add(new TabHeader(this, getResources().getString(R.string.about)));
		mTitles.add(new TabListItem(this, getResources().getString(R.string.contact)));
		mTitles.add(new TabListItem(this, getResources().getString(R.string.eula)));
		mTitles.add(new TabListItem(this, getResources().getString(R.string.privacy)));
		if(!PrefHelper.getString(PrefHelper.KEY_TOKEN, "").equals("")){
			mTitles.add(new TabListItem(this, getResources().getString(R.string.logout)));
		}else{
			mTitles.add(new TabListItem(this, getResources().getString(R.string.login)));
		}

		// The same adapter backs the list in showLeftMenuDialog.
		leftAdapter=new TwoTextArrayAdapter(this,mTitles);
		leftList.setAdapter(leftAdapter);
		leftList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// A tapped row index goes to selectItem. Header rows have no case there, so they
				// replace nothing, but they still become the checked row.
				if(position != 10 | position != 6 | position != 4) {
					selectItem(position);
				}
			}
		}
		);
	}

	/**
	 * Re-applies mTitle to the custom bar, for example after a restore, where onCreate set only
	 * the field.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		setActionTitle(mTitle);
	}
	
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	///creates the right menu
	private void setTab(String text){
		// setCompoundDrawables uses the drawable's bounds as given, so the arrow is sized here to
		// an image2 square.
		int iconSize = (int) getResources().getDimension(R.dimen.image2);
		Drawable image= ContextCompat.getDrawable(mContext,R.drawable.menu_arrow_right);
		image.setBounds(0, 0, iconSize, iconSize);
		
		
		// The arrow is dropped for an empty label and for action labels (send, show, share, select
		// all, deselect all). It is kept for labels that open the tab list.
		if(text.equals("") || text.equals(getResources().getString(R.string.send)) || 
				text.equals(getResources().getString(R.string.show)) || 
				text.equals(getResources().getString(R.string.share)) ||
				text.equals(getString(R.string.deselect_all)) || 
				text.equals(getString(R.string.select_all))) 
			{
			image=null;
		}
		
		mTabbutton.setText(text);
		mTabbutton.setCompoundDrawables(null, null, image,null); 
	}
	//creates the left menu and set action listener
	private void setMenu(String text){
		// Same sizing as setTab. Here only an empty label removes the left arrow.
		int iconSize = (int) getResources().getDimension(R.dimen.image2);
		Drawable image= ContextCompat.getDrawable(mContext,R.drawable.menu_arrow_left);
		image.setBounds(0, 0, iconSize, iconSize);
		
		if(text.equals("")){
			image=null;
		}
		
		mMenuButton.setText(text);
		mMenuButton.setCompoundDrawables(image, null, null,null); 
	}

	public void hideActionBar(){
		getSupportActionBar().hide();
	}

	/**
	 * Every fragment is given setHasOptionsMenu(true), so each swap rebuilds the options menu and
	 * re-runs this method. No menu items are inflated; it only reconfigures the bar buttons and
	 * drawers for whichever tagged fragment is present.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		Fragment contentFragment=getSupportFragmentManager().findFragmentByTag("content");
		Fragment pdfViewFragment=getSupportFragmentManager().findFragmentByTag("pdfview");
		Fragment homeFragment=getSupportFragmentManager().findFragmentByTag("home");
		Fragment searchFragment=getSupportFragmentManager().findFragmentByTag("search");
		Fragment detailFragment=getSupportFragmentManager().findFragmentByTag("detail");
		Fragment companyFormsFragment=getSupportFragmentManager().findFragmentByTag("companyforms");
		Fragment categoryFormsFragment=getSupportFragmentManager().findFragmentByTag("categoryforms");
		Fragment contactFragment=getSupportFragmentManager().findFragmentByTag("contact");
		Fragment pdfFragment=getSupportFragmentManager().findFragmentByTag("pdf");
		Fragment draftFragment=getSupportFragmentManager().findFragmentByTag("draft");
		Fragment submittedFragment=getSupportFragmentManager().findFragmentByTag("submitted");
		// Resets the right button's background, because the pdf view branch swaps it for the send
		// background.
		mTabbutton.setBackgroundResource(R.drawable.holobutton_background);
		if(mTwoPane){
			if(rightList != null) {
				rightList.setVisibility(View.GONE);
			}
		}

		// Both drawers are locked first, and each branch below unlocks what its screen needs.
		if(!mTwoPane && currentapiVersion > GINGERBREAD_10){
			   rightSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			   leftSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
		
		// List-style screens, where neither the content form nor the PDF view is open.
		if(contentFragment == null && pdfViewFragment == null) {
			setTab("");
			mMenuButton.setOnClickListener(menuListener);
			mTabbutton.setOnClickListener(tabListener);
			if(mTwoPane){
				leftList.setVisibility(View.VISIBLE);
				setMenu("");
				mMenuButton.setEnabled(false);
			}else{
				if(!mTwoPane && currentapiVersion > GINGERBREAD_10){
					// Search and detail screens get margin mode, so only edge swipes open the
					// drawer there.
					if(searchFragment == null && detailFragment == null){
						leftSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					}else{
						leftSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					}
				}
				setMenu(getResources().getString(R.string.menu));
			}
			// The tab button stays disabled here; the list screens below enable it again when they
			// have rows.
			if((categoryFormsFragment != null) | (companyFormsFragment != null)) {
			   setTab("");
	           mTabbutton.setEnabled(false);
	       }else{
	    	   mTabbutton.setEnabled(false);
	       }
		   
		   if(contactFragment != null){
			   if(!mTwoPane){
				   // Single-pane contact is locked to portrait, and ChangeFragment and selectItem
				   // restore full sensor.
				   setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			   }
		   }
		   
		   // With at least one row, the right button becomes select all, wired to the matching
		   // listener, and the action row is shown; with no rows it is disabled and the row is
		   // hidden. Here `|` evaluates all three checks.
		   if (pdfFragment != null | draftFragment != null | submittedFragment != null) {
		     	View shareDelete;
		     	//setting title and button from the pdf fragment to the main activity
		     	if(pdfFragment != null) {
		        	FragmentPdf pdfList = (FragmentPdf) getSupportFragmentManager().findFragmentByTag("pdf");
		          	// The fragment's activity is this activity, so these views are looked up in
		          	// the activity's own layout.
		          	shareDelete = pdfList.getActivity().findViewById(R.id.share_delete);
                    Button shareBtn = (Button) pdfList.getActivity().findViewById(R.id.shareBtn);
					if(pdfList.getListView().getCount() > 0) {
						setTab(getString(R.string.select_all));
						mTabbutton.setEnabled(true);
						mMenuButton.setEnabled(true);
						mTabbutton.setOnClickListener(selectAllPdfListener);
						shareDelete.setVisibility(View.VISIBLE);
                        shareBtn.setOnClickListener(shareListenerPdf);
					} else {
						setTab("");
						mTabbutton.setEnabled(false);
	                    mMenuButton.setEnabled(true);
	                    shareDelete.setVisibility(View.GONE);
					}
		        } 
		       
		      //setting title and button from the draft fragment to the main activity
	            if(draftFragment != null) {
	            	FragmentDraft draftList=(FragmentDraft) getSupportFragmentManager().findFragmentByTag("draft");
	                shareDelete =  draftList.getActivity().findViewById(R.id.deleteBtn);
	                if(draftList.getListView().getCount() > 0) {
	                	setTab(getString(R.string.select_all));
	                	mTabbutton.setEnabled(true);
		                mMenuButton.setEnabled(true);
		                mTabbutton.setOnClickListener(selectAllDraftListener);
		                shareDelete.setVisibility(View.VISIBLE);
	                }else{
	                	setTab("");
	                	mTabbutton.setEnabled(false);
	                    mMenuButton.setEnabled(true);
	                    shareDelete.setVisibility(View.GONE);
	                }
	            }
		      
		     //setting title and button from the submitted fragment to the main activity
	            if(submittedFragment != null) {
	            	FragmentSubmitted submittedList=(FragmentSubmitted) getSupportFragmentManager().findFragmentByTag("submitted");
				    shareDelete = submittedList.getActivity().findViewById(R.id.deleteBtn);
				    if(submittedList.getListView().getCount() > 0) {
				        setTab(getString(R.string.select_all));
				        mTabbutton.setEnabled(true);
				        mMenuButton.setEnabled(true);
				        mTabbutton.setOnClickListener(selectAllSubmittedListener);
				        shareDelete.setVisibility(View.VISIBLE);
		            }else{
		        	   setTab("");
		               mTabbutton.setEnabled(false);
		               mMenuButton.setEnabled(true);
		               shareDelete.setVisibility(View.GONE);
		            }
		        }
	          }
        
            // The right drawer stays locked on every list-style screen.
            if(!mTwoPane && currentapiVersion > GINGERBREAD_10){
				rightSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	        }
		} else if(pdfViewFragment != null) {
			setTab(getResources().getString(R.string.send));
			mTabbutton.setBackgroundResource(R.drawable.sendbutt_back);
			if(((FragmentPdfView) pdfViewFragment).fromFinish){
				setTab(getResources().getString(R.string.send));
				mTabbutton.setOnClickListener(sendListener);
			}else{
				mTabbutton.setOnClickListener(shareListener);
				setTab(getResources().getString(R.string.share));
			}
			mTabbutton.setEnabled(true);
	        mMenuButton.setEnabled(true);
	        if(!mTwoPane && currentapiVersion > GINGERBREAD_10){
				rightSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	        }
	        
	     	if(mTwoPane){
	        	leftList.setVisibility(View.VISIBLE);
	        	if(rightList != null) {
	        		rightList.setVisibility(View.GONE);
	        	}
	        	setMenu("");
	        	mMenuButton.setEnabled(false);
	        } else if(!mTwoPane && currentapiVersion > GINGERBREAD_10){
				leftSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	        }
		} else if (homeFragment != null) {
		   if(mTwoPane){
	      		leftList.setVisibility(View.VISIBLE);
	      		mMenuButton.setOnClickListener(tabListener);
	      		setMenu("");
	      		setTab("");
	      		mTabbutton.setEnabled(false);
	      		mMenuButton.setEnabled(false);
        	}else{
        		setMenu(getResources().getString(R.string.menu));
        		setTab("");
        		mMenuButton.setOnClickListener(menuListener);
        		mTabbutton.setOnClickListener(tabListener);
        		if(!mTwoPane  && currentapiVersion > GINGERBREAD_10){
					leftSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					rightSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        		}
        		mTabbutton.setEnabled(false);
        	}
		   mMenuButton.setEnabled(!mTwoPane);
		} else if (mTwoPane) {
			InitRightList(null);
			rightList.setVisibility(View.VISIBLE);
			leftList.setVisibility(View.GONE);
			mMenuButton.setOnClickListener(changeListener);
			setMenu(getResources().getString(R.string.menu));
			setTab("");
			mMenuButton.setEnabled(true);
			mTabbutton.setEnabled(false);
		} else {
			setMenu(getResources().getString(R.string.menu));
			setTab(getResources().getString(R.string.tabs));
			mMenuButton.setOnClickListener(menuListener);
			mTabbutton.setOnClickListener(tabListener);
			if(!mTwoPane && currentapiVersion > GINGERBREAD_10){
				leftSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				rightSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			}
			mTabbutton.setEnabled(true);
	    }
		
		return true;
	}
	
	/**
	 * selected flips on each tap. The first tap calls selectAll(true) and relabels the button
	 * deselect all; the second calls selectAll(false) and restores select all.
	 */
	View.OnClickListener selectAllPdfListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentPdf pdfFragment=(FragmentPdf) getSupportFragmentManager().findFragmentByTag("pdf");
			pdfFragment.selectAll(selected);
			if(selected){
				setTab(getString(R.string.deselect_all) );
				selected=false;
			}else{
				setTab(getString(R.string.select_all));
				selected=true;
			}
		}
	};
	
	/**
	 * Same toggle as the PDF listener, applied to the draft list.
	 */
	View.OnClickListener selectAllDraftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentDraft draftFragment=(FragmentDraft) getSupportFragmentManager().findFragmentByTag("draft");
			draftFragment.selectAll(selected);
			if(selected){
				setTab(getString(R.string.deselect_all) );
				selected=false;
			}else{
				setTab(getString(R.string.select_all));
				selected=true;
			}
		}
	};
	
	/**
	 * Same toggle, applied to the submitted list.
	 */
	View.OnClickListener selectAllSubmittedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentSubmitted submittedFragment=(FragmentSubmitted) getSupportFragmentManager().findFragmentByTag("submitted");
			submittedFragment.selectAll(selected);
			if(selected){
				setTab(getString(R.string.deselect_all) );
				selected=false;
			}else{
				setTab(getString(R.string.select_all));
				selected=true;
			}
		}
	};
	
	/**
	 * Two-pane only. Each tap swaps which list is visible, and the label names the list the next
	 * tap will show.
	 */
	View.OnClickListener changeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(rightList.getVisibility()==View.GONE){
				rightList.setVisibility(View.VISIBLE);
				leftList.setVisibility(View.GONE);
				setMenu(getResources().getString(R.string.menu));
			}else{
				rightList.setVisibility(View.GONE);
				leftList.setVisibility(View.VISIBLE);
				setMenu(getResources().getString(R.string.tabs));
			}
		}
	};
	
	@Override
    public void onBackPressed() {
	   if(ut == null){
		   ut = new Utils(getApplicationContext());
	   }
	   // Background tasks are stopped before any navigation.
	   ut.killTasks();
	   Fragment contentFragment = getSupportFragmentManager().findFragmentByTag("content");
	   Fragment pdfViewFragment = getSupportFragmentManager().findFragmentByTag("pdfview");
	   Fragment homeFragment = getSupportFragmentManager().findFragmentByTag("home");
	   Fragment detailFragment = getSupportFragmentManager().findFragmentByTag("detail");
	   Fragment companyFormsFragment = getSupportFragmentManager().findFragmentByTag("companyforms");
	   Fragment formListFragment = getSupportFragmentManager().findFragmentByTag("list");
	   // An open drawer is closed first, and that press does nothing else.
	   if(!mTwoPane && currentapiVersion > GINGERBREAD_10){
		   if(rightSlidingMenu.isMenuShowing()){
			   rightSlidingMenu.toggle();
			   return;
		   }
		   if(leftSlidingMenu.isMenuShowing()){
			   leftSlidingMenu.toggle();
			   return;
		   }
	   }
	   if(homeFragment != null){//we are on the home screen
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setCancelable(false);
		   builder.setMessage(getString(R.string.app_exit));
		   builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			   public void onClick(DialogInterface dialogInterface, int i) {
				   ActivityMain.this.finish();
			   }
		   });
		   builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

			   public void onClick(DialogInterface dialogInterface, int i) {
				   dialogInterface.cancel();
			   }
		   });

		   AlertDialog alertDialog = builder.create();
		   alertDialog.show();
	   }else{//not on the home screen
		   // On the content form the first press asks for confirmation. Its "yes" sets quit and
		   // calls onBackPressed again, which then goes home.
		   if(contentFragment != null){
			    if(quit){
				    selectItem(0);
				    quit=false;
			    }else{
			    	CreateDialog(getResources().getString(R.string.quit),getResources().getString(R.string.quit_mess));
			    }
		    }else{
		        // A company form list opened from the companies screen returns to that company's
		        // detail. compId must parse as an integer, or parseInt throws.
		        if(companyFormsFragment != null){
		        	if(((FragmentCompanyForms) companyFormsFragment).fromCompanies){
		        		FragmentCompanyDetail fcd = new FragmentCompanyDetail();
						Bundle args = new Bundle();
						args.putInt("cId", Integer.parseInt(((FragmentCompanyForms) companyFormsFragment).compId));
						fcd.setArguments(args);
						ChangeFragment(fcd,"detail",null);
		        	}else{
		        		// Row 1 is Companies without a token and Workflow with one.
		        		selectItem(1);
		        	}
		        }else{
		        	if(formListFragment != null){
		        		if(((FragmentFormList) formListFragment).fromCompanies){
		        			FragmentCompanyDetail fcd = new FragmentCompanyDetail();
							Bundle args = new Bundle();
							args.putInt("cId", Integer.parseInt(((FragmentFormList) formListFragment).mCompId));
							fcd.setArguments(args);
							ChangeFragment(fcd,"detail",null);
		        		}else{
		        		   selectItem(0);
		        		}
				    }else{
		        		   // From the PDF viewer, a viewer opened from the finish screen goes
		        		   // home. Otherwise it returns to row 9 when no email is stored and to
		        		   // row 5 when one is; those are the PDF rows of the token-less and token
		        		   // menus.
		        		   if(pdfViewFragment !=null){
		        			   if(((FragmentPdfView) pdfViewFragment).fromFinish){
		        				   selectItem(0);
		        			   }else{
		        				   if(PrefHelper.getString(PrefHelper.KEY_EMAIL, "").equals("")){
		        					   selectItem(9);
		        				   }else{
		        					   selectItem(5);
		        				   }
		        			   }
		        		   }else{
		        			   if(detailFragment != null){
		        				   // Companies is row 1 of the logged-out menu; signed in, the company is shown at home.
		        				   selectItem(PrefHelper.getString(PrefHelper.KEY_TOKEN, "").equals("") ? 1 : 0);
		        			   }else{
		        			       selectItem(0);
		        			   }
		        		   }
			       }   
		        }
		    }
	   }
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
	
	//left side menu
	 /*Swaps fragments in the main content view*/
    @SuppressLint("CommitTransaction")
	public void selectItem(int position) {
    	// The drawer is closed before the swap.
    	if(!mTwoPane && currentapiVersion > GINGERBREAD_10){
    		if(leftSlidingMenu.isMenuShowing()){
				leftSlidingMenu.toggle();
    		}
    	}		
    	// update the main content by replacing fragments
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each list screen opened here labels its button select all, so the toggle starts over.
        selected=true;
    	//logged-in users get the workflow menu layout
        if(!PrefHelper.getString(PrefHelper.KEY_TOKEN, "").equals("")){
        	// Positions follow the token menu rows of InitLeftList. Headers 2 and 6 fall to the
        	// default case.
        	switch (position) {
            case 0:
	       	     mTitle = getResources().getString(R.string.home);
	             FragmentHome hf = new FragmentHome();
	             hf.setHasOptionsMenu(true);
	             ft.replace(R.id.content_frame,hf,"home");
            	break;
            case 1:
            	mTitle = getResources().getString(R.string.workflow);
            	FragmentWorkflow ftw = new FragmentWorkflow();
            	ftw.setHasOptionsMenu(true);
            	ft.replace(R.id.content_frame, ftw, "workflow");
            	break;
            case 3:
				mTitle = getResources().getString(R.string.draft);
                FragmentDraft draftFragment = new FragmentDraft();
                draftFragment.setHasOptionsMenu(true);
                ft.replace(R.id.content_frame, draftFragment,"draft");
                break;
            case 4:
				mTitle = getResources().getString(R.string.submitted);
                FragmentSubmitted fs = new FragmentSubmitted();
                fs.setHasOptionsMenu(true);
                ft.replace(R.id.content_frame, fs, "submitted");
                break;
            case 5:
				mTitle = getResources().getString(R.string.pdf);
               	FragmentPdf pdff = new FragmentPdf();
               	pdff.setHasOptionsMenu(true);
               	ft.replace(R.id.content_frame, pdff, "pdf");
               	break;
            case 7:
				mTitle = getResources().getString(R.string.contact);
	             FragmentContact cf = new FragmentContact();
	             cf.setHasOptionsMenu(true);
	             ft.replace(R.id.content_frame,cf, "contact");
	             break;
            case 8:
				mTitle = getResources().getString(R.string.eula);
	             FragmentEula fe = new FragmentEula();
	             fe.setHasOptionsMenu(true);
	             ft.replace(R.id.content_frame,fe, "eula");
	             break;
            case 9:
				mTitle = getResources().getString(R.string.privacy);
				FragmentPrivacy privacyFragment = new FragmentPrivacy();
				privacyFragment.setHasOptionsMenu(true);
				ft.replace(R.id.content_frame, privacyFragment, "privacy");
				break;
            // Logout clears the stored token, customer id, company name, last name and email, then
            // starts LoginActivity and finishes; the empty transaction is still committed below.
            case 10:
		            PrefHelper.setString(PrefHelper.KEY_TOKEN, "");
		            PrefHelper.setInt(PrefHelper.KEY_CUSTOMER_ID, 0);
		            PrefHelper.setString(PrefHelper.KEY_COMPANY_NAME, "");
		            PrefHelper.setString(PrefHelper.KEY_LAST_NAME, "");
		            PrefHelper.setString(PrefHelper.KEY_EMAIL, "");
		            Intent mIntent = new Intent(this, LoginActivity.class);
		            startActivity(mIntent);
		            finish();
				break;
            default:
            	break;
	      }
        }else{
        	// Positions follow the token-less rows. Cases 15 and 16 are not menu rows: code calls
        	// them directly to open the finish and search screens.
        	switch (position) {
	            case 0:
					mTitle = getResources().getString(R.string.home);
		            FragmentHome hf = new FragmentHome();
		            hf.setHasOptionsMenu(true);
		            ft.replace(R.id.content_frame,hf,"home");
	            	break;
	            case 1:
					mTitle = getResources().getString(R.string.companies);
		            FragmentCompanies fc = new FragmentCompanies();
		            fc.setHasOptionsMenu(true);
		            ft.replace(R.id.content_frame,fc,"companies");
	            	break;
	            case 2:
					mTitle = getResources().getString(R.string.forms);
		            FragmentFormList ffl = new FragmentFormList();
		            ffl.setHasOptionsMenu(true);
		            ft.replace(R.id.content_frame,ffl,"list");
	            	break;
	            case 4:
					mTitle = getResources().getString(R.string.companyforms);
		            FragmentCompanyForms fcf = new FragmentCompanyForms();
		            fcf.setHasOptionsMenu(true);
		            ft.replace(R.id.content_frame,fcf,"companyforms");
	            	break;
	            case 5:
					mTitle = getResources().getString(R.string.categoryforms);
		            FragmentCategoryForms categoryFormsFragment = new FragmentCategoryForms();
		            categoryFormsFragment.setHasOptionsMenu(true);
		            ft.replace(R.id.content_frame,categoryFormsFragment,"categoryforms");
	                break;
	            case 7:
					mTitle = getResources().getString(R.string.draft);
		            FragmentDraft draftFragment = new FragmentDraft();
		            draftFragment.setHasOptionsMenu(true);
		            ft.replace(R.id.content_frame, draftFragment,"draft");
		            break;
	            case 8:
					mTitle = getResources().getString(R.string.submitted);
		            FragmentSubmitted fs = new FragmentSubmitted();
		            fs.setHasOptionsMenu(true);
		            ft.replace(R.id.content_frame, fs, "submitted");
		            break;
	            case 9:
					mTitle = getResources().getString(R.string.pdf);
		           	FragmentPdf pdff = new FragmentPdf();
		           	pdff.setHasOptionsMenu(true);
		           	ft.replace(R.id.content_frame, pdff, "pdf");
		           	break;
	            case 11:
					mTitle = getResources().getString(R.string.contact);
		             FragmentContact cf = new FragmentContact();
		             cf.setHasOptionsMenu(true);
		             ft.replace(R.id.content_frame,cf, "contact");
		             break;
	            case 12:
					mTitle = getResources().getString(R.string.eula);
		             FragmentEula fe = new FragmentEula();
		             fe.setHasOptionsMenu(true);
		             ft.replace(R.id.content_frame,fe, "eula");
		             break;
	            case 13:
					mTitle = getResources().getString(R.string.privacy);
					FragmentPrivacy privacyFragment = new FragmentPrivacy();
					privacyFragment.setHasOptionsMenu(true);
					ft.replace(R.id.content_frame, privacyFragment, "privacy");
					break;
	            case 14:
		            Intent mIntent = new Intent(this, LoginActivity.class);
		            startActivity(mIntent);
		            finish();
					break;
	            case 15:
                    // The finish screen's arguments come from FragmentPdfView's static path list
                    // and title, so those must be set before position 15 is selected.
                    Bundle args = new Bundle();
                    args.putString("pathes", FragmentPdfView.pathes);
                    args.putString("title",FragmentPdfView.mTitle);
					mTitle = getResources().getString(R.string.finish);
	             	FragmentFinish ff = new FragmentFinish();
	             	ff.setArguments(args);
	             	ff.setHasOptionsMenu(true);
	             	ft.replace(R.id.content_frame, ff,"finish");
					break;
	            case 16:
                    mTitle = getResources().getString(R.string.search);
					FragmentHomeSearch ffhs = new FragmentHomeSearch();
					ffhs.setHasOptionsMenu(true);
					ft.replace(R.id.content_frame, ffhs, "search");
					break;
	            default:
	            	break;
	      }
        }
    
        
        //update selected item and title, then close the drawer
        if(position < 15){
        	mCurrpos = position;
        }

	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    if(getCurrentFocus() != null){
	       imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    }    
	    // Restores free rotation, undoing the portrait lock that onCreateOptionsMenu applies to
	    // the contact screen.
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	    setActionTitle(mTitle);
        // Allowing state loss lets callbacks that run after onSaveInstanceState swap screens
        // without throwing; the swap may then be lost on restore.
        ft.commitAllowingStateLoss();
        leftList.setItemChecked(position, true);
        if(!mTwoPane && currentapiVersion > GINGERBREAD_10){
        	if(leftSlidingMenu.isMenuShowing()){
        		leftSlidingMenu.toggle();
        	}
        }
       
    }
	
	/**
	 * A null listener clears and disables the right button. Otherwise the button reads show, with
	 * no arrow.
	 */
	public void setActionRightButtonListener(View.OnClickListener listener){
		if(listener == null){
			mTabbutton.setText("");
			mTabbutton.setEnabled(false);
		}else{
			setTab(getResources().getString(R.string.show));
			mTabbutton.setOnClickListener(listener);
			mTabbutton.setEnabled(true);
		}
	}
	
	/**
	 * Row 9 opens the PDF list without a token and the privacy screen with one.
	 */
	View.OnClickListener closeListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
		   selectItem(9);
		}

	};
	
	/**
	 * Expects the PDF view fragment to be present, since it is only wired in that branch of
	 * onCreateOptionsMenu.
	 */
	View.OnClickListener sendListener = new View.OnClickListener() {	
        @Override
        public void onClick(View v) {
        	FragmentPdfView pdfViewFragment = (FragmentPdfView) getSupportFragmentManager().findFragmentByTag("pdfview");
        	pdfViewFragment.sendPDFEmail();
        }
	    
	};
	
	View.OnClickListener shareListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
        	FragmentPdfView pdfViewFragment = (FragmentPdfView) getSupportFragmentManager().findFragmentByTag("pdfview");
            pdfViewFragment.sharePDF();
		}
	};
	
	/**
	 * Replaces the content fragment. The tag sets mTitle and mCurrpos using the logged-out row
	 * indices; "workflow", a row of the logged-in menu only, takes its row there.
	 * An unknown tag keeps the previous title and position, and "finish" and "search"
	 * change only the title. The orientation is always reset to full sensor, which undoes the
	 * portrait lock applied for the contact screen.
	 */
	public void ChangeFragment(Fragment frag,String tag, Bundle args){
		frag.setHasOptionsMenu(true);
		if(args != null){
			frag.setArguments(args);
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The transaction is committed before the title and checked row are updated below.
		fragmentManager.beginTransaction().replace(R.id.content_frame, frag,tag).commitAllowingStateLoss();
		
		if(tag.equals("home")){
			mTitle = getResources().getString(R.string.home);
			mCurrpos = 0;
		}
		
		if(tag.equals("companies")) {
			mTitle = getResources().getString(R.string.companies);
			mCurrpos = 1;
		}
		
		if(tag.equals("list")){
			mTitle = getResources().getString(R.string.forms);
			mCurrpos = 2;
		}
		if(tag.equals("companyforms")){
			mTitle = getResources().getString(R.string.companyforms);
			mCurrpos = 4;		
		}
		
		if(tag.equals("categoryforms")){
			mTitle = getResources().getString(R.string.categoryforms);
			mCurrpos = 5;
		}
		
		if(tag.equals("draft")){
			mTitle = getResources().getString(R.string.draft);
			mCurrpos = 7;	
		}
		
		if(tag.equals("submitted")){
			mTitle = getResources().getString(R.string.submitted);
			mCurrpos = 8;	
		}
		
		if(tag.equals("pdf")){
			mTitle = getResources().getString(R.string.pdf);
			mCurrpos = 9;	
		}
		if(tag.equals("contact")){
			mTitle = getResources().getString(R.string.contact);
			mCurrpos = 11;
		}
		
		if(tag.equals("eula")){
			mTitle = getResources().getString(R.string.eula);
			mCurrpos = 12;
		}
		if(tag.equals("privacy")){
			mTitle = getResources().getString(R.string.privacy);
			mCurrpos = 13;
		}
		if(tag.equals("workflow")){
			mTitle = getResources().getString(R.string.workflow);
			mCurrpos = 1;
		}

		if(tag.equals("finish")){
			mTitle = getResources().getString(R.string.finish);
		}
		if(tag.equals("search")){
			mTitle = getResources().getString(R.string.search_string);
		}
		
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		setActionTitle(mTitle);
		leftList.setItemChecked(mCurrpos, true);
	}

	/**
	 * Asks for confirmation. "yes" sets quit and re-enters onBackPressed, which on the content
	 * screen goes home; the neutral button only closes the dialog.
	 */
	public void CreateDialog(String title,String message){
		 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(title)
	        .setMessage(message).setCancelable(true)
	        .setInverseBackgroundForced(true)
	        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	        	   @Override
				   public void onClick(DialogInterface dialog, int which) {
						//quit application
						quit=true;
						onBackPressed();
	            	    dialog.cancel();
	               }
	            })
	             .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            	   public void onClick(DialogInterface dialog, int id) {
	            		    dialog.cancel();
	                   }
	               });
	            // create alert dialog
	            AlertDialog alert = builder.create();
	            alert.show();
	}	    
	
	/**
	 * "try again" re-checks storage and opens a new dialog while both checks still fail. The quit
	 * button finishes the activity.
	 */
	public void SdCardDialog(String title,String message){
		 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(title)
	        .setMessage(message).setCancelable(true)
	        .setInverseBackgroundForced(true)
	        .setPositiveButton(getResources().getString(R.string.trybut), new DialogInterface.OnClickListener() {
	        	   @Override
				   public void onClick(DialogInterface dialog, int which) {
						//try again
						dialog.cancel();
						if(!Utils.checkAvailable() && !Utils.checkWritable()){
							SdCardDialog(getResources().getString(R.string.warn), getResources().getString(R.string.sderror));
					    }
					
	            	}
	            })
	             .setNeutralButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
	            	   public void onClick(DialogInterface dialog, int id) {
	            		    dialog.cancel();
	            		    finish();
	                   }
	               });
	            // create alert dialog
	            AlertDialog alert = builder.create();
	            alert.show();
	}	    
		
	/**
	 * menuDialog is shared with showRightMenuDialog, so only the dialog shown last can be dismissed
	 * through it.
	 */
	private void showLeftMenuDialog() { 
		    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    if(getCurrentFocus() != null){
		        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		    }
		    LayoutInflater inflater = getLayoutInflater();
			LinearLayout v = (LinearLayout)inflater.inflate(R.layout.dialog_left_menu,(ViewGroup) findViewById(R.id.left_menu_lay_id));
			// A tap on the dialog layout outside the list closes it.
			v.setOnClickListener(new OnClickListener()
			{
			  @Override
			  public void onClick(View v) {
				  menuDialog.dismiss(); 
			  }
			});
			final ListView list = (ListView) v.findViewById(R.id.listView1);
			// Picking a row swaps the screen through selectItem, then closes the dialog.
			list.setAdapter(leftAdapter);
			   list.setOnItemClickListener(new OnItemClickListener() {		
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						selectItem(position);
						menuDialog.dismiss();
					}
				}
			);
			menuDialog =  new Dialog(this,R.style.DialogMenu);
			menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	
			menuDialog.setContentView(v);
			menuDialog.show();	
		}
		
	/**
	 * Right-hand counterpart of showLeftMenuDialog. Its rows come from rightAdapter and page the
	 * "content" fragment.
	 */
	public void showRightMenuDialog() { 
			    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    if(getCurrentFocus() != null){
			       imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			    }
			    LayoutInflater inflater = getLayoutInflater();
				LinearLayout v = (LinearLayout)inflater.inflate(R.layout.dialog_right_menu,(ViewGroup) findViewById(R.id.left_menu_lay_id));
				v.setOnClickListener(new OnClickListener()
				{
				  @Override
				  public void onClick(View v) {
					  menuDialog.dismiss(); 
				  }
				});
				final ListView list = (ListView) v.findViewById(R.id.listView1);
				list.setAdapter(rightAdapter);
				   list.setOnItemClickListener(new OnItemClickListener(){		
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3){
							FragmentContent frag = (FragmentContent) getSupportFragmentManager().findFragmentByTag("content");
				        	int id = frag.getID();
				        	if(position != id){
				        		frag.NavigateTo(position);
				        	}
							menuDialog.dismiss();
						}
					}
				);
				menuDialog =  new Dialog(this,R.style.DialogMenu);
				menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	
				menuDialog.setContentView(v);
				menuDialog.show();	
	}

	/**
	 * Uses the dialog in two-pane mode or at API 10 and below, where no drawer exists, and toggles
	 * the right drawer otherwise.
	 */
	OnClickListener tabListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	if(mTwoPane || currentapiVersion <= GINGERBREAD_10){
        		showRightMenuDialog();
        	}else{
				rightSlidingMenu.toggle();
        	}
        }
	};
	  
	/**
	 * Same choice as tabListener, for the left menu.
	 */
	OnClickListener menuListener = new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  if(mTwoPane || currentapiVersion <= GINGERBREAD_10){
				  showLeftMenuDialog();
			  }else{
				  leftSlidingMenu.toggle(); 
			  }
		  }
	};

	  
	/**
	 * Returns the first visible fragment in the manager's list order, or null. Null entries in
	 * that list are skipped.
	 */
	public Fragment getVisibleFragment(){
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    List<Fragment> fragments = fragmentManager.getFragments();
	    for(Fragment fragment : fragments){
	    	if(fragment != null && fragment.isVisible())
	    		return fragment;
	    }
	    return null;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);	
		 // Activity results are handed on only when the visible fragment is the content form.
		 if(getVisibleFragment() instanceof FragmentContent){
		     FragmentContent contentFragment = (FragmentContent) getVisibleFragment(); 
		     contentFragment.getResult(requestCode, resultCode, data);
		 }
	}
	
	/**
	 * Writes mTitle as well as the bar text, so the saved state matches what is shown.
	 */
	public void setActionTitle(String text) {
		mTitle=text;
        TextView actionTitle = (TextView) actionBarView.findViewById(R.id.actiontitle);
        actionTitle.setText(text);
	}

	TextView titleText;

	/**
	 * Only rows currently laid out in the PDF list are inspected. Each checkbox carries its
	 * adapter position as its tag, and checked positions are collected from the last visible row
	 * to the first.
	 */
	private void showShareDialog() {
		ArrayList<Integer> checkedItems = new ArrayList<>();
		FragmentPdf pdfFragment = (FragmentPdf) getSupportFragmentManager().findFragmentByTag("pdf");
		if (pdfFragment.getListView().getChildCount() != 0){
			for (int x = pdfFragment.getListView().getChildCount() - 1; x >= 0; x--) {
				CheckBox checkBoxItems = (CheckBox) pdfFragment.getListView().getChildAt(x).findViewById(R.id.checkBtn);
				int position = (Integer) checkBoxItems.getTag();
				if (checkBoxItems.isChecked()) {
					checkedItems.add(position);
				}
			}
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentShareDialog.newInstance(checkedItems).show(fm, "dialog_fragment");
	}

	/**
	 * Reads "language" from the default preferences, sets it as the default locale and pushes it
	 * into the base context's resources, so strings loaded afterwards use it.
	 */
	private void loadLang() {
		if (SP == null) {
			SP = PreferenceManager.getDefaultSharedPreferences(this);
		}
		String typeLang = SP.getString("language", "");
		Locale myLocale = new Locale(typeLang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.setLocale(myLocale);
		getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	/**
	 * Both buttons store "false" under "do_not_show_again" when the checkbox is ticked, then hide
	 * the rename panel. The yes button opens the rename dialog first.
	 */
	public void renamePdfTitle(View view) {
		CheckBox showCheckbox = (CheckBox)findViewById(R.id.not_show);
		LinearLayout renameLL =(LinearLayout)findViewById(R.id.rename_dialog);
		switch (view.getId())
		{
			case R.id.rename_no:
				if(showCheckbox.isChecked()){
					PrefHelper.setString("do_not_show_again", "false");
				}
				try{
					renameLL.setVisibility(View.GONE);
				}catch (ClassCastException e){
					e.printStackTrace();
				}
				break;
			case R.id.rename_yes:
				if(showCheckbox.isChecked()){
					PrefHelper.setString("do_not_show_again", "false");
				}
				showRenameDialog();
				try{
					renameLL.setVisibility(View.GONE);
				}catch (ClassCastException e){
					e.printStackTrace();
				}
				break;
		}

	}

	/*
	 * Asks for a new PDF title and renames the current PDF
	*/
	public void showRenameDialog() {
		AlertDialog.Builder builder;
		// From API 22 the dialog uses the device default light alert theme.
		if (Build.VERSION.SDK_INT >= 22) {
			builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		// title text and design
		final TextView renameTitle = new TextView(this);
		renameTitle.setPadding(10, 10, 10, 10);
		renameTitle.setGravity(Gravity.CENTER);
		renameTitle.setText(getString(R.string.pdf_title));
		renameTitle.setTextSize(20);
		renameTitle.setTypeface(null, Typeface.BOLD);
		builder.setCustomTitle(renameTitle);

		View dialogView = LayoutInflater.from(this).inflate(R.layout.title_edit_text, null);
		builder.setView(dialogView);
		builder.setPositiveButton(getString(R.string.rename), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				EditText userInput = (EditText)dialogView.findViewById(R.id.editTitleText);
				String newTitle = userInput.getText().toString();
				// The bar title changes before the rename runs, whether or not the files are
				// moved.
				setActionTitle(newTitle);
				renameFormPdf (newTitle);
			}
		});

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Sends rowId and the typed comment with "delete_workflow". Only an exact "true" reply counts
	 * as success, which shows a toast and goes home; any other reply shows an error toast and
	 * closes the dialog.
	 */
	public void showDeclineDialog(final int rowId) {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= 22) {
			builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		View dialogView = LayoutInflater.from(this).inflate(R.layout.decline_comment, null);
		builder.setView(dialogView);

		builder.setPositiveButton("Decline", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				EditText userInput = (EditText)dialogView.findViewById(R.id.declineText);
				String text = userInput.getText().toString();
				String strFromServer =  Utils.apiCommunicationWorkflow("delete_workflow", Integer.toString(rowId), text);

				if(!strFromServer.equals("true")){
					Toast.makeText(mContext, "There is some issue, Try Again", Toast.LENGTH_LONG).show();
					dialogInterface.dismiss();
				}else{
					Toast.makeText(mContext, "Form Declined Successful", Toast.LENGTH_LONG).show();
					selectItem(0);
				}

			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void renameFormPdf (String title){

		String env;
		// Files go under the company's user folder when a company name is stored, and under the
		// default folder otherwise.
		if(!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals("")){
			env = userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "pdf" + File.separator;
		}else{
			env = defaultEnviroment + "pdf" + File.separator;
		}

		if(mDate.equals("")){
			getDate();
		}

		File file =new File(FragmentPdfView.path);
		try{

			JSONArray arr = new JSONArray(FragmentPdfView.pathes);
			File oldfile = new File(arr.get(0).toString());
			// The new name is title-formId_mDate; for example, title "Invoice" with form id 12
			// gives "Invoice-12_" followed by mDate and ".pdf".
			String form_title = title + "-" +  FragmentPdfView.formId + "_" + mDate;
			String destPath = env + form_title + ".pdf";
			File destDir =  new File(env);
			if(!destDir.exists()){
				destDir.mkdirs();
			}

			File destFile =  new File(destPath);
			// The first page image's parent folder holds the page images; that folder moves to env
			// plus the new base name.
			String old_form_path = oldfile.getParent();
			String new_form_path = env + form_title;
			// An existing target aborts the rename through the catch below, before anything is
			// moved.
			if(destFile.exists()){
				throw new IOException("file exists");
			}

			File oldPngPath = new File(old_form_path);
			File newPngPath = new File(new_form_path);
			// The image folder is moved first. Only the PDF move's result decides whether the
			// static paths and the viewer's list are updated.
			oldPngPath.renameTo(newPngPath);

	        // Move file to new directory
			boolean success = file.renameTo(destFile);


	        if(success){
				FragmentPdfView.path = destFile.getAbsolutePath();
				FragmentPdfView.mTitle = title;
				// The page images moved with their folder, so the screen pages through the new paths.
				for (int i = 0; i < arr.length(); i++) {
					arr.put(i, new_form_path + File.separator + new File(arr.getString(i)).getName());
				}
				FragmentPdfView.pathes = arr.toString();
				((FragmentPdfView) getSupportFragmentManager().findFragmentByTag("pdfview")).arr = arr;
			}

		}catch(Exception e){
			e.printStackTrace();
		}


	}


	/**
	 * Asks the media scanner to index the file. It uses the static context, so onCreate must have
	 * run.
	 */
	public static void	scanMediaFile(File photo) {
		Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
		Uri contentUri = Uri.fromFile(photo);
		mediaScanIntent.setData(contentUri);
		mContext.sendBroadcast(mediaScanIntent);
	}

	//this method gets the time
	public void getDate() {
		// The pattern gives day-month-year, an underscore, then hour-minute, so names made within
		// the same minute would collide.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy'_'HH-mm", Locale.getDefault());
		mDate = df.format(c.getTime());
	}

	/**
	 * Attached to shareBtn in the PDF list branch of onCreateOptionsMenu.
	 */
	View.OnClickListener shareListenerPdf = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showShareDialog();
		}
	};
}
