/*
 * Drives one multi-tab form. StartTask builds the current tab's field views from structures and
 * restores a reopened draft, and NavigationTask rebuilds the form whenever mCurrId changes.
 * Entered data lives in values: slot 0 holds one entry per filled field, slot 1 the term states
 * and slot 3 the tab status string. Each tab change first copies the shown views into slot 0, and
 * SaveForm writes values to a file and a database row. Finishing runs FinishTask then CreatePDF,
 * or FinishWFTask then CreateWFPDF, drawing values onto page images. Lifecycle flags pass through
 * shared preferences, so their writes and reads must stay in step.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import classes.Structure;
import classes.Tabs;

import com.ebeeze.PRObeta2.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import fields.AddressView;
import fields.DateView;
import fields.DropDownView;
import fields.EmailView;
import fields.FieldSetView;
import fields.ImageSelectionView;
import fields.MultipleCheckBoxView;
import fields.NumberView;
import fields.ParagraphView;
import fields.PhoneView;
import fields.ScaleView;
import fields.SignatureView;
import fields.SingleCheckBoxView;
import fields.StringTextView;
import fields.TermView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import main.ActivityMain;
import main.DBHandler;
import main.Global;
import main.JsonParser;
import main.PDFUtils;
import main.PrefHelper;
import main.Security;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setRetainInstance in onCreate keeps this instance across configuration changes, so fields such
 * as values, views, structures and mCurrId survive a rotation; onSaveInstanceState also stores
 * mCurrId under "id" for onViewStateRestored to read back.
 */
public class FragmentContent extends Fragment {
    /**
     * Request codes given to the activity's startActivityForResult and matched again in the switch
     * of getResult.
     */
    private static final int CAMERA_REQUEST = 1;
    private static final int GALLERY_REQUEST = 2;
    /**
     * Views of the tab now shown. NavigationTask and StartTask replace it with an empty list
     * before Init builds a tab, and AddCurrentView appends to it. Tab-change saving,
     * frequent-field loading, image clearing and the field check after navigation read only this
     * list.
     */
    public ArrayList<View> currentviews = new ArrayList<>();
    ArrayList<Integer> tabIds;
    /**
     * Views of every tab visited so far, kept unique by tag through Add and isNew; finishing,
     * preview, getCurrentPage and checkFields() read this list rather than currentviews.
     */
    public ArrayList<View> views = new ArrayList<>();
    /**
     * Flattened structure types, filled once in StartTask; view tags are matched against their ids
     * to find the first name, email and other frequent fields.
     */
    ArrayList<Structure> types = new ArrayList<>();
    /**
     * Field ids, as text, that have an entry in slot 0; CheckAndAdd and getValues add to it,
     * RemoveValue and RemoveValues take from it, and it is handed to g together with values.
     */
    protected ArrayList<String> titles = new ArrayList<>();
    ArrayList<Tabs> tabs = new ArrayList<>();
    ProgressDialog pdfProgressDialog;
    ProgressBar mProg;
    public SlidingMenu slidingMenu;
    public String mTitle = "";
    public String mConvTitle;
    public String account = "";
    public String order = "";
    public String has_workflow = "";
    /**
     * Form id read from the form_id preference; it is part of file names, of preference keys such
     * as mId_workflow and of the image-list key mTitle-mId.
     */
    public int mId = 0;
    /**
     * Number of term tabs counted by setTerms; while it is zero checkTerms reports no term errors
     * and InitNavigation keeps the plain button labels.
     */
    public int mTerms = 0;
    public int rowId = 0;
    /**
     * True while editing a draft that already has a saved file. SaveForm sets it from whether
     * mFilename is empty, and it picks between updating and inserting the reply row.
     */
    public Boolean mOpened = false;
    public Boolean mAccept = false;
    NavigationTask navigationTask;
    StartTask startTask;
    /**
     * ids holds the field ids whose Check failed in the last checkFields call and is read by
     * setTabErrors; requiredViewIds is filled by checkFields().
     */
    ArrayList<Integer> ids, requiredViewIds;
    /**
     * Minute-precision stamp set on the first save or PDF and reused afterwards, so saves in one
     * session keep one file name.
     */
    String mDate = "";
    private Global g;
    private ViewGroup.LayoutParams lp;
    private LinearLayout formLayout;
    private Button next, prev;
    /**
     * Index of the shown tab, used both into structures and into the right-hand list.
     */
    protected int mCurrId = 0;
    /**
     * One Structure per tab, taken from g in StartTask; each tab's getStructures() lists its terms
     * and field sets.
     */
    private ArrayList<Structure> structures;
    /**
     * One TermItem per Term structure, in tab order; a TermItem's id is the index of its tab.
     */
    private ArrayList<TermItem> terms;
    /**
     * Distribution option passed on to the PDF view; FinishTask turns 1 into 2 and FinishWFTask
     * sets 2 outright.
     */
    int mDistrib = 0;
    ArrayList<Integer> req = new ArrayList<>();
    private Button preview;
    private SharedPreferences SP;
    /**
     * Slots: 0 field entries, 1 term states, 3 tab status string. JSONArray.put(index, value) pads
     * with nulls, so writing slot 3 into an empty array also creates null slots 0 to 2.
     */
    private JSONArray values = new JSONArray();

    /**
     * Array of single-key objects mapping a field id string to a signature path, such as {"12":
     * path}; SaveForm stores its text with the reply row.
     */
    public JSONArray mSignatures = new JSONArray();
    /**
     * Workflow-progress preference; while true, saves from signature and image changes and from
     * onDestroy are skipped and finishing takes the workflow path.
     */
    Boolean wfProgress;
    public String mPdfPath = "";
    Runnable mRunnable;
    private Handler mHandler;
    /**
     * Copied in onResume from the paused and start preferences. onPause writes paused=true and
     * start=false, onDestroy writes paused=false and start=true, so start is true on a first show
     * and false after a pause.
     */
    Boolean pause, start;
    /**
     * Set once StartTask has built a tab; its onPostExecute wires the tab list and buttons only
     * when this is true, and the retained instance keeps it across a pause.
     */
    Boolean inited = false;
    /**
     * Weak reference to the activity, checked before switching to the PDF view so the switch is
     * skipped when the activity is gone or finishing.
     */
    private WeakReference<ActivityMain> wrActivity = null;
    /**
     * Index of the page shown in the preview dialog; mLength below is the page count.
     */
    int mPos = 0;
    String previewPP = null;
    int mLength;
    private DBHandler handler;
    public TextView previewPage;
    public Button previewPrev;
    public Button previewNext;
    public String mSignature = "";
    public String mFilename = "", mSaveName = "";
    public String mEmail = "";
    public String mURL = "";
    /**
     * Set after CreatePDF saves with submitted=1, so onDestroy saves again with the same flag;
     * onResume and CreateWFPDF set it back to false.
     */
    Boolean saved = false;
    /**
     * Set in onSaveInstanceState; StartTask uses it to rebuild the tab after a configuration
     * change when no pause was recorded, then clears it.
     */
    private Boolean mOrient = false;

    private Uri mImageCaptureUri;
    /**
     * Static base context set in onCreate; Init builds the term and field-set views with it and
     * InitNavigation reads colours through it.
     */
    private static Context mContext;
    /**
     * Camera output target, kept between cameraIntent and the CAMERA_REQUEST branch of getResult.
     */
    private Uri fileUri;
    /**
     * Id and title of the image field whose broadcast opened the photo dialog; getResult and
     * removeImage key their work on them.
     */
    private int imageSelectionId;
    private String imageTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content, container,false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay paired.
        getActivity().unregisterReceiver(imageReceiver);

        Log.d("lifecycle", "onPause");
        // paused=true with start=false makes the next StartTask skip rebuilding the tab and only
        // reload values into the views that are already there.
        SharedPreferences.Editor edit = SP.edit();
        edit.putBoolean("paused", true);
        edit.putBoolean("start", false);
        edit.apply();


            // Copies the current tab's views into slot 0 so what was typed is kept if the fragment
            // is later destroyed.
            getContentValuesNavigation();


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Retaining the instance keeps values, views and mCurrId through rotation; StartTask
        // relies on that to rebuild the same tab.
        setRetainInstance(true);
        wrActivity = new WeakReference<>((ActivityMain)getActivity());
        mOrient = false;
        if (handler == null) {
            handler = new DBHandler(getActivity());
        }

        mContext = this.getActivity().getBaseContext();
        if(SP == null)
            SP = PreferenceManager.getDefaultSharedPreferences(mContext);

        g = (Global) getActivity().getApplication();




        lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Which form to show comes from preferences, not from fragment arguments: title, form_id,
        // row_id, mId_workflow and open.
        mTitle = SP.getString("title", "");
        mConvTitle = Utils.converFilename(mTitle);
        mId = SP.getInt("form_id", 0);
        rowId = SP.getInt("row_id", 0);
        has_workflow = SP.getString(mId+"_workflow", "No");
        wfProgress = PrefHelper.getBoolean("workflow_progress", false);
        mOpened = SP.getBoolean("open", false);
        if(views == null)
            views = new ArrayList<>();

        if( titles == null)
            titles = new ArrayList<>();



        // Writes back title and open, and stores mFilename and mSignature, still at their initial
        // empty values here, as path and imagepath.
        SP = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getBaseContext());
        SharedPreferences.Editor edit = SP.edit();
        edit.putString("title", mTitle);
        edit.putString("path", mFilename);
        edit.putBoolean("open", mOpened);
        edit.putString("imagepath", mSignature);
        edit.apply();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Image fields broadcast fields.imageselection with id and title extras; imageReceiver
        // then opens the photo dialog for that field.
        getActivity().registerReceiver(imageReceiver, new IntentFilter("fields.imageselection"));

        // A resumed form counts as not yet submitted until CreatePDF sets saved again.
        saved = false;
        formLayout = (LinearLayout) getActivity().findViewById(R.id.form_id);

        mProg = (ProgressBar) getActivity().findViewById(R.id.progress);
        // These two flags decide in StartTask whether the tab is rebuilt, a draft restored, or
        // image fields cleared.
        pause = SP.getBoolean("paused", false);
        start = SP.getBoolean("start", true);
        wfProgress=PrefHelper.getBoolean("workflow_progress", false);

        // execute runs StartTask's onPreExecute at once on this thread, and its doInBackground
        // does nothing, so the real work happens on the main thread.
        startTask = new StartTask();
        startTask.execute("");


        preview = (Button) getActivity().findViewById(R.id.button_prev);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                preView();
            }
        });
        PrefHelper.getString(PrefHelper.KEY_EMAIL, "");
        // Analytics

            if (mOpened) {
                // Drafts and new forms are reported to analytics under different screen names.
                ActivityMain.sendAnalyticsView("Draft form: " + mTitle);

            } else {
                ActivityMain.sendAnalyticsView("Form view: " + mTitle);

            }


        if(SP == null)
            SP = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getBaseContext());
        // StartTask.onPreExecute has already set structures by now, since execute ran it
        // synchronously above; setTerms needs structures and returns early without them.
        if (terms == null || terms.size() == 0) {
            setTerms();
        }

        ((ActivityMain) getActivity()).setRightListItemChecked(mCurrId);


    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);



    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Keeps the right list's tab status string in slot 3, so InitTabsMenu can rebuild the list
        // and SaveForm writes it out with the rest of values.
        String tabStatus = ((ActivityMain) getActivity()).getTabStatusValue();
        try {
            values.put(3, tabStatus);
        } catch (JSONException e) {
            e.printStackTrace();

        }catch(Exception ex) {
            ex.printStackTrace();
        }


    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        if(SP == null)
            SP = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getBaseContext());

        if(g == null)

            g = (Global) getActivity().getApplication();

        // The file of the last save, so SaveForm updates that file and its reply row rather than
        // inserting a new one.
        mFilename = SP.getString("openedfile", "");

        if (slidingMenu != null)
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        mOpened = false;
        JSONArray temp = null;
        wfProgress = PrefHelper.getBoolean("workflow_progress", false);
        // Workflow forms are not saved here; a normal form is saved only when slot 0 holds at
        // least one field entry.
        if (!wfProgress) {

            try {
                temp = values.getJSONArray(0);

            } catch (JSONException e1) {
                e1.printStackTrace();

            }
            // A form finished through CreatePDF keeps submitted=1; any other form is stored as a
            // draft with 0.
            int submitted = saved ? 1 : 0;

            if (temp != null && temp.length() != 0) {

                SaveFrequentFields();
                SaveForm(submitted);
            }
        }
        // Resets every form preference so the next form starts clean; start=true and paused=false
        // make the next StartTask treat it as a first show.
        SharedPreferences.Editor edit = SP.edit();
        edit.putString(mId + "_order", "0");
        edit.putInt("row_id", 0);
        edit.putString(mId + "_account", "null");
        edit.putBoolean("paused", false);
        edit.putBoolean("start", true);
        edit.putBoolean("open", false);
        edit.putString("title", "");
        edit.putString("file", "");
        edit.putString("filepdf", "");
        edit.putString("openedfile", "");
        edit.putInt("form_id", 0);
        edit.putString("form_target_email", "");
        edit.putString("form_target_url", "");
        edit.putString("path", "");
        edit.putString("imagepath", "");
        edit.putInt("row_id", 0);
        edit.putString("position_wf", "");
        edit.putString("pngs_wf", "");
        edit.putBoolean("workflow_progress", false);
        edit.apply();
        // From here on views, values and titles are null, so no code may read this fragment's form
        // state after onDestroy.
        views = null;
        values = null;
        titles = null;
        g.Reset();
        mOrient = false;
        // Cancelling keeps onPostExecute from running later and rebuilding views on a destroyed
        // fragment; AsyncTask calls onCancelled in its place.
        if (navigationTask != null)
            navigationTask.cancel(true);
        if (startTask != null)
            startTask.cancel(true);


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks that a configuration change is under way; StartTask rebuilds the tab when it sees
        // this with start false and no pause.
        mOrient = true;
        outState.putSerializable("id", mCurrId);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDetach() {


        super.onDetach();
        // Clears the paused flag so a later attach does not treat this form as paused.
        SharedPreferences.Editor edit = SP.edit();
        edit.putBoolean("paused", false);
        edit.apply();

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);
        // Restores the tab index saved in onSaveInstanceState; StartTask then builds
        // structures.get(mCurrId).
        if(savedInstanceState != null) {

            if (!(savedInstanceState.getSerializable("id") == null)) {
                mCurrId = (int) savedInstanceState.getSerializable("id");
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        ((ActivityMain) getActivity()).setActionTitle(mConvTitle);
    }

    @Override
    public void onStop() {
        super.onStop();

    }


    /**
     * Copies the seven personal fields, first name, last name, email, address, phone, gender and
     * birth date, from filled views into the frequent-field row, matching each view to its
     * Structure type by tag. With no row yet, one is inserted and an empty gender becomes 0;
     * otherwise each non-empty value overwrites its column, so a cleared field leaves the stored
     * value in place.
     */
    public void SaveFrequentFields() {
        String[] frequentValues = new String[]{"", "", "", "", "", "", ""};
        if (handler == null) {
            handler = new DBHandler(getActivity());
        }
        Cursor c = handler.selectFrequentField();
        // isEmpty returns false for view types it does not test, so those views always reach the
        // type match.
        for (View v : views) {
            String temp = "";
            if (!isEmpty(v)) {
                for (Structure s : types) {

                    // Tags hold the field id, so the tag text is compared with the structure id; a
                    // match on one of the seven personal types stores the value and ends the scan.
                    if (v.getTag().toString().equals(s.getId() + "")) {

                        temp = getValue(v);

                        if (s instanceof Structure.User_First_Name) {
                            frequentValues[0] = temp;
                            break;
                        } else if (s instanceof Structure.User_Last_Name) {
                            frequentValues[1] = temp;
                            break;
                        } else if (s instanceof Structure.User_Email) {
                            frequentValues[2] = temp;
                            break;
                        } else if (s instanceof Structure.User_Address) {
                            frequentValues[3] = temp;
                            break;
                        } else if (s instanceof Structure.User_Phone) {
                            frequentValues[4] = temp;
                            break;
                        } else if (s instanceof Structure.User_Gender) {
                            frequentValues[5] = temp;
                            break;
                        } else if (s instanceof Structure.User_Birth_Date) {
                            frequentValues[6] = temp;
                            break;
                        }

                    }

                }

            }
        }

        if (c.getCount() == 0) {
            // Gender is stored as an int, taken from DropDownView's frequent value; an empty
            // string would make parseInt throw.
            if (frequentValues[5].equals("")) {
                frequentValues[5] = "0";
            }

            // Arguments follow the array slots: first name, last name, email, address, phone,
            // gender, birth date.
            handler.insertFrequentField(frequentValues[0], frequentValues[1], frequentValues[2], frequentValues[3], frequentValues[4], Integer.parseInt(frequentValues[5]), frequentValues[6]);
        } else {


                if (!frequentValues[0].equals(""))
                    handler.updateFrequentFirstName(frequentValues[0]);
                if (!frequentValues[1].equals(""))
                handler.updateFrequentLastName(frequentValues[1]);
                if (!frequentValues[2].equals(""))
                handler.updateFrequentEmail(frequentValues[2]);
                if (!frequentValues[3].equals(""))
                handler.updateFrequentAddress(frequentValues[3]);
                if (!frequentValues[4].equals(""))
                handler.updateFrequentPhone(frequentValues[4]);
                if (!frequentValues[5].equals(""))
                handler.updateFrequentGender(Integer.parseInt(frequentValues[5]));
                if (!frequentValues[6].equals(""))
                handler.updateFrequentBirth(frequentValues[6]);



        }
    }




    /**
     * Fills empty views of the shown tab from the stored frequent-field row. setValue ignores
     * empty strings, so a column with no stored value leaves its view unchanged.
     */
    public void LoadFrequentFields() {
        if (handler == null) {
            handler = new DBHandler(getActivity());
        }
        Cursor c = handler.selectFrequentField();
        String[] frequentValues = new String[]{"", "", "", "", "", "", ""};
        if (c != null) {
            if (c.getCount() > 0) {
                frequentValues[0] = c.getString(c.getColumnIndex("firstname"));
                frequentValues[1] = c.getString(c.getColumnIndex("lastname"));
                frequentValues[2] = c.getString(c.getColumnIndex("email"));
                frequentValues[3] = c.getString(c.getColumnIndex("address"));
                frequentValues[4] = c.getString(c.getColumnIndex("phone"));
                frequentValues[5] = c.getString(c.getColumnIndex("gender"));
                frequentValues[6] = c.getString(c.getColumnIndex("birth_date"));
            }
            c.close();

        }
        // Only currentviews are filled, so each tab is filled when it is built, and views that
        // already hold text are left alone.
        for (View v : currentviews) {
            if (isEmpty(v)) {
                for (Structure s : types) {

                    if (v.getTag().toString().equals(s.getId() + "")) {

                        if (s instanceof Structure.User_First_Name) {
                            setValue(v, frequentValues[0]);
                            break;
                        } else if (s instanceof Structure.User_Last_Name) {
                            setValue(v, frequentValues[1]);
                            break;
                        } else if (s instanceof Structure.User_Email) {
                            setValue(v, frequentValues[2]);
                            break;
                        } else if (s instanceof Structure.User_Address) {
                            setValue(v, frequentValues[3]);
                            break;
                        } else if (s instanceof Structure.User_Phone) {
                            setValue(v, frequentValues[4]);
                            break;
                        } else if (s instanceof Structure.User_Gender) {
                            setValue(v, frequentValues[5]);
                            break;
                        } else if (s instanceof Structure.User_Birth_Date) {
                            setValue(v, frequentValues[6]);
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Starts image fields afresh: the image list stored under mTitle-mId is deleted, and each
     * image field's current text is offered to slot 0 through CheckAndAdd, which replaces an
     * existing entry for the id or appends one only when the text is non-empty.
     */
    public void ClearImageFields() {

        PrefHelper.deletePreference(mTitle + "-" + mId);
        for (View vg : currentviews) {
            if (vg instanceof ImageSelectionView) {
                try {
                    int imageId = Integer.parseInt(((ImageSelectionView) vg).getID());
                    JSONObject jObj = new JSONObject();
                    jObj.put("id", imageId);
                    jObj.put("title", ((ImageSelectionView) vg).getTitle());
                    jObj.put("value", ((ImageSelectionView) vg).getText().toString());
                    CheckAndAdd(jObj, String.valueOf(imageId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }

    }




    /**
     * Concatenates, in tab order, the structure lists that getStructureTypes2 returns for each
     * tab; the PDF and preview code pass the result to writeOnImages.
     */
    public ArrayList<Structure> getAllStructs() {

        ArrayList<Structure> ret = new ArrayList<>();
        ArrayList<Structure> st = new ArrayList<>();
        Utils ut = new Utils(getActivity());

        for (int i = 0; i < structures.size(); i++) {
            st = ut.getStructureTypes2(structures.get(i).getStructures());
            for (Structure s : st) {
                ret.add(s);
            }
        }

        return ret;
    }


    /**
     * Runs CheckTask, whose onPostExecute calls checkFields(currentviews) on the main thread after
     * the current message; the boolean result is dropped, but ids is refreshed.
     */
    public void CheckThread() {

        new CheckTask().execute();


    }


    /**
     * Returns the first non-empty path stored for field_id. getString throws for entries without
     * that key and the catch absorbs it, leaving ts as it was. Example:
     * [{"3":"a.png"},{"7":"b.png"}] with field_id 7 skips entry 0 and returns "b.png". No match,
     * or a null mSignatures, gives "".
     */
    public String getSignature(int field_id) {

        JSONObject tobj;
        String ts = "";
        if (mSignatures != null) {

            int len = mSignatures.length();

            for (int i = 0; i < len; i++) {

                try {
                    tobj = mSignatures.getJSONObject(i);
                    ts = tobj.getString(field_id + "");

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (!ts.equals(""))
                    return ts;

            }
            return ts;
        } else
            return ts;


    }



    /**
     * Removes the first mSignatures entry that holds a key for field_id, then saves the form
     * unless in workflow mode. Entries are copied as JSON strings, the matching index is dropped
     * from the copy, and a new array is parsed back from the rest.
     */
    public void RemoveSignature(int field_id) {
        ArrayList<String> list = new ArrayList<>();
        JSONObject tobj;
        String ts = "";
        if (mSignatures != null) {
            int len = mSignatures.length();
            if (mSignatures.length() != 0) {
                for (int i = 0; i < len; i++) {
                    try {
                        list.add(mSignatures.get(i).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < len; i++) {
                    try {

                        tobj = mSignatures.getJSONObject(i);
                        // get throws for entries without the key, so the remove and break run at
                        // the first entry that has it; list and mSignatures still share indexes
                        // because nothing was removed before.
                        ts = tobj.get(field_id + "") + "";
                        list.remove(i);

                        break;
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                JSONArray temp = new JSONArray();
                for (String s : list) {

                    try {
                        JSONObject t = new JSONObject(s);
                        temp.put(t);
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }

                mSignatures = temp;
                if (!wfProgress)
                    SaveForm(0);
            }
        }

    }




    /**
     * Sets the signature path for field_id. The scan stops at the first entry holding that key: a
     * different path replaces the entry, an equal path leaves it. If no entry has the key, ts
     * stays null and a new single-key object is appended. An empty path or a null mSignatures does
     * nothing.
     */
    public void AddSignature(int field_id, String path) {

        JSONObject tobj;
        String ts = null;
        if (mSignatures != null && !path.equals("")) {

            int len = mSignatures.length();

            for (int i = 0; i < len; i++) {

                try {
                    tobj = mSignatures.getJSONObject(i);
                    ts = tobj.getString(field_id + "");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (ts != null && !ts.equals(path)) {
                    JSONObject j = new JSONObject();
                    try {
                        j.put(field_id + "", path);
                        mSignatures.put(i, j);
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (ts != null) {
                    break;
                }

            }
            if (ts == null) {
                JSONObject j = new JSONObject();
                try {
                    j.put(field_id + "", path);
                    mSignatures.put(j);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }

    }

    /**
     * Builds one TermItem per Term structure, using its tab index as id, then restores acceptance
     * from slot 1 for a reopened draft or writes the fresh states to slot 1 for a new one. A Term
     * whose required flag is null counts as optional. With no structures it returns before
     * counting, leaving mTerms as it was.
     */
    private void setTerms() {
        if (terms == null || terms.size() == 0) {
            terms = new ArrayList<>();
            boolean required;
            // Starts at -1 so the first increment gives tab 0; term ids follow the order of
            // structures.
            int tabIndex = -1;
            if(structures == null)
                return;
            for (Structure s : structures) {
                tabIndex++;
                ArrayList<Structure> srs = s.getStructures();
                for (Structure s1 : srs) {
                    if (s1 instanceof Structure.Term) {

                        required = s1.getRequired() == null ? false : s1.getRequired();
                        TermItem term = new TermItem(tabIndex, required, false);
                        terms.add(term);
                    }
                }
            }
        }
        mTerms = terms.size();

        if (mTerms != 0) {

            if (mOpened) {
                JSONArray temp = null;
                try {
                    // Slot 1 pairs with terms by position: entry i is read under the tab index of
                    // terms.get(i). Example: terms on tabs 2 and 5 with slot 1
                    // [{"2":"true"},{"5":"false"}] marks the first accepted and the second not.
                    temp = values.getJSONArray(1);
                } catch (JSONException e) {
                    e.printStackTrace();



                }
                if (temp != null) {
                    int le = temp.length();


                    if (temp != null) {
                        for (int i = 0; i < le; i++) {
                            try {
                                JSONObject jo = temp.getJSONObject(i);
                                String s = jo.getString(terms.get(i).getTermId() + "");
                                if (!s.equals(""))
                                    terms.get(i).setTermStatus(Boolean.parseBoolean(s));
                            } catch (JSONException e) {
                                e.printStackTrace();




                            }
                        }
                    }
                }
            } else {
                SaveTermJson();
            }
        }


    }

    /**
     * Writes terms to slot 1 as [{"tabIndex":"true" or "false"}, ...]. Nothing is written while
     * values is empty, so a new form records its terms only after another slot exists, and nothing
     * is written when there are no terms.
     */
    private void SaveTermJson() {
        JSONArray jar = new JSONArray();

        for (TermItem te : terms) {
            JSONObject jo = new JSONObject();
            try {
                jo.put(te.getTermId() + "", te.getTermStatus() + "");
                jar.put(jo);

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        if (values.length() != 0) {
            if (jar.length() != 0) {
                try {
                    values.put(1, jar);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Reports whether tab tabId holds a term; it runs the same test as isTerm.
     */
    public Boolean checkTerm(int tabId) {

        Boolean b = false;
        for (TermItem te : terms) {
            if (te.getTermId() == tabId) {

                b = true;
                break;
            }


        }


        return b;
    }

    /**
     * True when at least one required term is not yet accepted; with no terms it gives false.
     * FinishTask treats true as an error.
     */
    public Boolean checkTerms() {
        Boolean ret = false;

        if (mTerms > 0) {
            for (TermItem te : terms) {
                if (te.getTermRequired()) {
                    if (!te.getTermStatus()) {

                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * For the term on tab tabPos, a required term gives its accepted state and an optional one
     * gives true; a tab without a term gives false.
     */
    public Boolean isTermAccepted(int tabPos) {
        for (TermItem te : terms) {
            if (te.getTermId() == tabPos) {

                return te.getTermRequired() ? te.getTermStatus() ? true : false : true;

            }
        }

        return false;
    }


    /**
     * Rebuilds the right-hand tab list from the status string in slot 3, resetting the list first
     * on a first show. A missing slot 3 leaves tabjson null, which goes to InitRightList as it is.
     */
    public void InitTabsMenu() {

        String tabjson = null;
        if (start) {
            ((ActivityMain) getActivity()).ResetRightList();
        }


        try {
            tabjson = values.get(3).toString();
        } catch (JSONException e) {
            e.printStackTrace();



        }

        ((ActivityMain) getActivity()).InitRightList(tabjson);

        ((ActivityMain) getActivity()).setRightListItemChecked(mCurrId);
    }

    public void setID(int num) {
        mCurrId = num;
    }

    /**
     * Rebuilds the form for the current mCurrId without first saving the shown values, unlike
     * Next, Previous and NavigateTo.
     */
    public void RunNavigationTask() {
        navigationTask = new NavigationTask();
        navigationTask.execute("");
    }

    public int getID() {
        return mCurrId;
    }

    /**
     * Appends only views whose tag is not yet in views, so each field id appears once; a null list
     * is ignored.
     */
    public void Add(ArrayList<View> newViews) {
        if(newViews!=null) {
            for (View v : newViews) {
                if (isNew(v)) {
                    views.add(v);
                }
            }
        }
    }

    /**
     * Takes out of views the first view sharing each old view's tag, as found by getViewID.
     */
    public void Remove(ArrayList<View> oldViews) {
        int idx;
        if(views!=null){
            for(View v:oldViews){
                idx = getViewID(v);
                if(idx !=-1){
                    views.remove(idx);
                }

            }

        }
    }

    /**
     * Drops the slot 0 entries of removeViews' fields, and their signatures when fromViews marks
     * them as signature fields, then writes the rest back as a new array. An empty or missing slot
     * 0 returns without changes.
     */
    public void RemoveValues(ArrayList<View> removeViews, ArrayList<View> fromViews) {

        ArrayList<String> list = new ArrayList<>();
        JSONArray temp = null;
        Utils ut = new Utils(getActivity());
        try {
            temp = values.getJSONArray(0);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (temp != null) {
            int len = temp.length();

            if (temp != null) {
                if (temp.length() == 0) {
                    return;
                }
                for (int i = 0; i < len; i++) {
                    try {
                        list.add(temp.get(i).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();


                    }
                }

            }
            for (View v : removeViews) {
                // The tag is the field id, as a number or as text; entries hold it under "id".
                int fid = Integer.parseInt(v.getTag().toString());
                for (int i = 0; i < len; i++) {


                    try {
                        JSONObject jo = new JSONObject(list.get(i));
                        if (!(jo.get("id") + "").equals(fid + "")) continue;
                        if (ut.isSignature(fromViews, fid)) {
                            RemoveSignature(fid);
                        }


                        // len follows list's size after the removal, so lookups for later views
                        // stay in range.
                        list.remove(i);
                        RemoveTitle(fid + "");
                        len--;
                        break;


                    } catch (JSONException e) {
                        e.printStackTrace();



                    }

                }
            }

            JSONArray remaining = new JSONArray();
            for (String s : list) {
                try {
                    JSONObject t = new JSONObject(s);
                    remaining.put(t);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                values.put(0, remaining);
            } catch (JSONException e) {
                e.printStackTrace();



            }
        }
    }

    /**
     * Position in views of the first view whose tag equals v's tag, or -1 when none does.
     */
    public int getViewID(View v){
        int i = -1;
        int idx = -1;
        for(View vv: views){
            i++;
            if(vv.getTag().toString().equals(v.getTag().toString())){
                idx=i;
                break;
            }
        }

        return idx;
    }

    /**
     * True when one of the terms sits on tab pos.
     */
    public Boolean isTerm(int pos) {
        Boolean ret = false;
        for (TermItem te : terms) {
            if (te.getTermId() == pos) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Collects the ids of structures marked required across tabs. getRequired is unboxed here, so
     * each structure reached must carry a non-null flag.
     */
    public ArrayList<Integer> getRequiredFields() {
        ArrayList<Integer> reqfields = new ArrayList<>();
        ArrayList<Structure> tempStr;

        for (int i = 0; i < tabs.size(); i++) {
            tempStr = tabs.get(i).getTabviews();
            if(tempStr != null) {
                for (Structure str : tempStr) {
                    if (str.getRequired())
                        reqfields.add(str.getId()) ;

                }
            }
        }




        return reqfields;
    }

    /**
     * Rebuilds the required list on every call and tests fId for membership.
     */
    public Boolean checkRequiredFields(int fId) {

        Boolean ret = false;
        req = this.getRequiredFields();
        for (Integer i : req) {
            if (fId == i)
                ret = true;
        }
        return ret;
    }



    /**
     * Saves the shown tab into slot 0, accepts the term when on a term tab, flags the tab in the
     * right list, then moves one tab on and rebuilds. On the last tab InitNavigation gives the
     * button finishListener instead of this.
     */
    public void Next() {
        int size = g.getTabs().size();
        getContentValuesNavigation();
        if (mCurrId < size) {
            if (isTerm(mCurrId)) {
                acceptTerm();
                ((ActivityMain) getActivity()).setRightListError(mCurrId, false);
            }
            // checkTabs must run before setID so the error mark lands on the tab being left.
            checkTabs();
            setID(mCurrId + 1);

            ((ActivityMain) getActivity()).setRightListItemChecked(mCurrId);


            navigationTask = new NavigationTask();
            navigationTask.execute("");
        }
    }

    /**
     * Going back saves and flags the tab but does not accept a term; only Next and the finish
     * button call acceptTerm.
     */
    public void Previous() {
        getContentValuesNavigation();
        if (mCurrId > 0) {
            checkTabs();
            setID(mCurrId - 1);

            ((ActivityMain) getActivity()).setRightListItemChecked(mCurrId);


            navigationTask = new NavigationTask();
            navigationTask.execute("");

        }
    }

    /**
     * Jumps to toId; a term tab left this way is not accepted, so checkTabs may mark it as an
     * error.
     */
    public void NavigateTo(int toId) {
        getContentValuesNavigation();
        checkTabs();
        setID(toId);

        navigationTask = new NavigationTask();
        navigationTask.execute("");
    }

    /**
     * Sets the prev and next buttons for the tab position and wires them, then fills the tab:
     * saved values for a reopened draft at first show, cleared image fields for a brand-new form,
     * and frequent fields in every case.
     */
    public void InitNavigation() {
        Utils ut = new Utils(getActivity());
        if (formLayout == null) {
            formLayout = (LinearLayout) getActivity().findViewById(R.id.form_id);
        }
        prev = (Button) getActivity().findViewById(R.id.button1);
        next = (Button) getActivity().findViewById(R.id.button2);


        // size is g.getTabs().size(), compared below with mCurrId + 1 to find the first and last
        // tab.
        int size = g.getTabs().size();
        // Finishing accepts a term on the last tab first, hides the keyboard, then runs
        // FinishTask, or FinishWFTask in workflow mode.
        View.OnClickListener finishListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isTerm(mCurrId)){
                    acceptTerm();
                    ((ActivityMain) getActivity()).setRightListError(mCurrId, false);
                }
                ut.HideKeyBoard();
                if(!wfProgress) {
                    new FinishTask().execute("");
                }

               else {
                    new FinishWFTask().execute("");
                }
            }

        };

        View.OnClickListener nextListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Next();
            }

        };
        View.OnClickListener prevListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Previous();
            }

        };

        prev.setOnClickListener(prevListener);
        next.setOnClickListener(nextListener);

        // Example with three tabs: mCurrId 0 hides prev and shows next, 1 shows both with next, 2
        // shows prev with finish. With one tab prev is hidden and next finishes.
        prev.setVisibility(View.VISIBLE);
        //Single Navigation Item

        if (size == 1) {
            prev.setEnabled(false);
            next.setText(getActivity().getResources().getString(R.string.finish));
            prev.setVisibility(View.GONE);
            next.setOnClickListener(finishListener);
        }
        //Last Navigation Item
        else if (size > 1 & (mCurrId + 1) == size) {
            next.setText(getActivity().getResources().getString(R.string.finish));
            prev.setEnabled(true);
            prev.setTextColor(ContextCompat.getColor(mContext, R.color.background));
            next.setOnClickListener(finishListener);
        }
        //First Navigation Item
        else if (size > 1 & (mCurrId + 1) == 1) {
            prev.setEnabled(false);
            prev.setVisibility(View.GONE);
            next.setText(getActivity().getResources().getString(R.string.next));
            next.setOnClickListener(nextListener);

        }
        //Normal Situation
        else {

            prev.setEnabled(true);
            prev.setTextColor(ContextCompat.getColor(mContext, R.color.background));
            next.setText(getActivity().getResources().getString(R.string.next));
            next.setOnClickListener(nextListener);

        }

        // On a term tab the button reads accept, or finish2 on the last tab; Next and the finish
        // listener both accept the term.
        if (mTerms > 0 && isTerm(mCurrId)) {
            if (mCurrId + 1 == size) {
                next.setText(getActivity().getResources().getString(R.string.finish2));


            } else {
                next.setText(getActivity().getResources().getString(R.string.accept));


            }
        }

        // With & both flags are evaluated; a draft reopened at first show loads its stored values
        // and runs the field check.
        if (mOpened & start) {
            setContentValues();
            CheckThread();
        }
        // A new form shown for the first time, not after a pause, starts with no stored images.
        if (!mOpened & start &!pause ) {
                ClearImageFields();
        }
        // setContentValues has only started its thread, so this fill runs before the restored
        // draft values arrive, and those then overwrite it where present.
        LoadFrequentFields();
    }

    /**
     * Marks the term on the current tab accepted and rewrites slot 1.
     */
    public void acceptTerm() {

        for (TermItem te : terms) {
            if (te.getTermId() == mCurrId) {
                te.setTermStatus(true);

                SaveTermJson();
            }

        }


    }

    /**
     * True when no view in views shares v's tag; an empty views list gives true.
     */
    public Boolean isNew(View v) {
        Boolean ret = true;
        for (View vv : views) {
            if (!vv.getTag().toString().equals(v.getTag().toString())) {
                ret = true;
            } else {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Rebuilds the form for tab num unless it is already shown; the shown values are not saved
     * first.
     */
    public void InitWithId(int num) {
        if (num != mCurrId) {
            setID(num);
            ClearView();
            Init(structures.get(num).getStructures(), formLayout);
        }
    }

    /**
     * Removes the first entry of slot 0 whose id is tagID, along with the matching title, then
     * writes the rest back.
     */
    public void RemoveValue(String tagID) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray temp = null;
        try {
            temp = values.getJSONArray(0);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (temp != null) {
            int len = temp.length();

            if (temp != null) {
                if (temp.length() == 0) {
                    return;
                }
                for (int i = 0; i < len; i++) {
                    try {
                        list.add(temp.get(i).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();


                    }
                }

            }
            int pos = 0;

            // Remove the entry for this tag and its title
            for (String s : list) {
                String id = "";
                try {
                    id = new JSONObject(s).get("id") + "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (id.equals(tagID)) {
                    // The removal inside the for-each is followed at once by break, so the
                    // iterator never advances after the list changes.
                    list.remove(pos);
                    RemoveTitle(tagID);
                    break;
                }
                pos++;
            }
            JSONArray remaining = new JSONArray();
            for (String s : list) {
                try {


                    JSONObject t = new JSONObject(s);
                    remaining.put(t);

                } catch (JSONException e) {
                    e.printStackTrace();


                }
            }

            try {
                values.put(0, remaining);
            } catch (JSONException e) {
                e.printStackTrace();



            }
        }
    }

    /**
     * Reads the title of the first slot 0 entry that has one and returns whether it is non-empty;
     * tagID plays no part in the result. An empty or missing slot 0 gives false, and callers then
     * call RemoveValue for the tag.
     */
    public Boolean isContaintsValue(String tagID) {
        JSONObject tObj;
        String tValue = "";
        JSONArray arr = new JSONArray();
        try {
            arr = values.getJSONArray(0);



        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        int len = arr.length();
        for (int i = 0; i < len; i++) {
            try {
                tObj = arr.getJSONObject(i);
                tValue = tObj.getString("title");
                break;
            } catch (JSONException e) {

                e.printStackTrace();

            }


        }
        if (!tValue.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Upserts obj into slot 0 by id. title is the field id as text, compared case-insensitively
     * with each entry's id; the last matching index wins. With no stored value found, obj is
     * appended only when its id and value are non-empty, and title joins titles; otherwise the
     * entry at that index is replaced. Example: slot 0 [{id:5,value:"a"}] and obj {id:5,value:"b"}
     * replaces index 0; obj {id:7,value:"x"} is appended and "7" added to titles.
     */
    public void CheckAndAdd(JSONObject obj, String title) {
        JSONObject tObj;
        String tValue = "";
        int idx = -1;
        JSONArray arr = new JSONArray();
        try {
            // getJSONArray returns the array held in slot 0, so puts on arr change values
            // directly; if slot 0 is missing, arr is a new array stored back at the end.
            arr = values.getJSONArray(0);

        } catch (JSONException e1) {
            e1.printStackTrace();



        }

        int len = arr.length();
        for (int i = 0; i < len; i++) {
            try {
                tObj = arr.getJSONObject(i);
                if (tObj.getString("id").equalsIgnoreCase(title)) {
                    tValue = tObj.getString("value");
                    idx = i;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        if (tValue.equals("") || obj == null) {
            try {
                if (!obj.getString("id").equals("") && obj != null && !obj.getString("value").equalsIgnoreCase("")) {
                    arr.put(obj);
                    if (!CheckTitles(title)) {
                        titles.add(title);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // arr already is slot 0 here, so returning skips only a write-back that would
                // change nothing.
                if (idx > -1) {
                    arr.put(idx, obj);
                    return;
                } else {
                    arr.put(obj);
                    if (!CheckTitles(title)) {
                        titles.add(title);
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        try {
            // An empty arr is not stored, so a missing slot 0 stays missing when nothing was
            // added.
            if (arr.length() != 0) {
                Log.i("TAG", "Array:" + arr.toString());
                values.put(0, arr);
            }
        } catch (JSONException e) {
            e.printStackTrace();


        }

    }



    /**
     * Sets slot pos of values; JSONArray pads with nulls when pos is past the end.
     */
    public void putValue(int pos, JSONArray value) {
        try {
            values.put(pos, value);
        } catch (JSONException e) {
            e.printStackTrace();


        }
    }

    /**
     * True when title is already in titles; keeps the list free of duplicates.
     */
    public Boolean CheckTitles(String title) {
        Boolean ret = false;
        for (String s : titles) {
            if (s.equals(title)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Removes the first occurrence of title; the break right after the removal keeps the for-each
     * from advancing on the changed list.
     */
    public void RemoveTitle(String title) {
        int pos = 0;
        for (String s : titles) {
            if (s.equals(title)) {
                titles.remove(pos);
                break;
            }
            pos++;
        }
    }

    /**
     * Syncs the shown tab's views into slot 0, upserting each filled view and removing each empty
     * one, then hands titles and values to g. Text views are empty on "", drop-down, date and
     * signature views while their text equals their title, check boxes when unchecked or none
     * selected; ScaleView is always stored.
     */
    public void getContentValuesNavigation() {
        JSONObject tObj = null;
        String tTitle;
        for (View vg : currentviews) {

            // Runs before the type switch; when slot 0's first titled entry has an empty title,
            // the tag's entry is removed here and added again below if the view is filled.
            if (!isContaintsValue(vg.getTag().toString())) {
                RemoveValue(vg.getTag().toString());
            }

            if (vg instanceof StringTextView) {

                if (!((StringTextView) vg).getText().toString().equals("")) {
                    tObj = ((StringTextView) vg).getValue();

                    tTitle = vg.getTag().toString();
                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }
            } else if (vg instanceof EmailView) {
                if (!((EmailView) vg).getText().toString().equals("")) {
                    tObj = ((EmailView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }
            } else if (vg instanceof NumberView) {
                if (!((NumberView) vg).getText().toString().equals("")) {
                    tObj = ((NumberView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }
            } else if (vg instanceof ParagraphView) {
                if (!((ParagraphView) vg).getText().toString().equals("")) {
                    tObj = ((ParagraphView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }
            } else if (vg instanceof PhoneView) {
                if (!((PhoneView) vg).getText().toString().equals("")) {
                    tObj = ((PhoneView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }
            } else if (vg instanceof AddressView) {
                if (!((AddressView) vg).getText().toString().equals("")) {
                    tObj = ((AddressView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }
            } else if (vg instanceof ScaleView) {
                // A ScaleView always yields a value, so it is stored even when untouched.
                tObj = ((ScaleView) vg).getValue();
                tTitle = vg.getTag().toString();

                CheckAndAdd(tObj, tTitle);

            } else if (vg instanceof MultipleCheckBoxView) {
                int num = ((MultipleCheckBoxView) vg).getNumberofValues();
                if (num > 0) {
                    tObj = ((MultipleCheckBoxView) vg).getValues();
                    tTitle = vg.getTag().toString();

                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }
            } else if (vg instanceof SingleCheckBoxView) {
                // An unchecked single box has its entry removed, so slot 0 holds entries for
                // checked boxes alone.
                Boolean chk = ((SingleCheckBoxView) vg).Check();
                if (chk) {
                    tObj = ((SingleCheckBoxView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }
            } else if (vg instanceof DropDownView) {
                // A drop-down whose text still equals its title has nothing chosen, so its entry
                // is removed.
                String temp = ((DropDownView) vg).getText().toString();

                if (!temp.equals(((DropDownView) vg).getTitle())) {
                    tObj = ((DropDownView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }
            } else if (vg instanceof DateView) {
                String temp = ((DateView) vg).getText().toString();

                if (!temp.equals(((DateView) vg).getTitle())) {
                    tObj = ((DateView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }
            } else if (vg instanceof SignatureView) {
                String temp = ((SignatureView) vg).getText();

                if (!temp.equals(((SignatureView) vg).getTitle())) {
                    tObj = ((SignatureView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    mSignature = temp;

                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }
            } else if (vg instanceof ImageSelectionView) {
                if (!((ImageSelectionView) vg).getText().equals("")) {
                    try {
                        tObj = ((ImageSelectionView) vg).getValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tTitle = vg.getTag().toString();

                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }

            }
        }
        // g is read from the application again if unset, then given the current titles and values.
        if(g == null)
            g = (Global) getActivity().getApplication();
        g.setTitles(titles);
        g.setValues(values);

    }

    /**
     * Same per-type collection as getContentValuesNavigation but over every visited view, and
     * apart from the isContaintsValue step and image fields it never removes entries, so values
     * stored earlier stay in slot 0. FinishTask and FinishWFTask call it before checking and
     * drawing.
     */
    public void getContentValues() {
        JSONObject tObj = null;
        String tTitle;
        for (View vg : views) {

         if (!isContaintsValue(vg.getTag().toString())) {
               RemoveValue(vg.getTag().toString());
            }

            if (vg instanceof StringTextView) {

                if (!((StringTextView) vg).getText().toString().equals("")) {
                    tObj = ((StringTextView) vg).getValue();

                    Log.i("TAG", "String TextView: " + ((StringTextView) vg).getTitle());
                    tTitle = vg.getTag().toString();
                    CheckAndAdd(tObj, tTitle);
                }
            } else if (vg instanceof EmailView) {
                if (!((EmailView) vg).getText().toString().equals("")) {
                    tObj = ((EmailView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    Log.i("TAG", "EmailView: " + ((EmailView) vg).getTitle());

                    CheckAndAdd(tObj, tTitle);
                }
            } else if (vg instanceof NumberView) {
                if (!((NumberView) vg).getText().toString().equals("")) {
                    tObj = ((NumberView) vg).getValue();
                    tTitle = vg.getTag().toString();
            Log.i("TAG", "NumberView: " + ((NumberView) vg).getTitle());
                    CheckAndAdd(tObj, tTitle);
                }
            } else if (vg instanceof ParagraphView) {
                if (!((ParagraphView) vg).getText().toString().equals("")) {
                    tObj = ((ParagraphView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    Log.i("TAG", "ParagraphView: " + ((ParagraphView) vg).getTitle());
                    CheckAndAdd(tObj, tTitle);
                }
            } else if (vg instanceof PhoneView) {
                if (!((PhoneView) vg).getText().toString().equals("")) {
                    tObj = ((PhoneView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    Log.i("TAG", "PhoneView: " + ((PhoneView) vg).getTitle());
                    CheckAndAdd(tObj, tTitle);
                }
            } else if (vg instanceof AddressView) {
                if (!((AddressView) vg).getText().toString().equals("")) {
                    tObj = ((AddressView) vg).getValue();
                    tTitle = vg.getTag().toString();
                     Log.i("TAG", "AddressView: " + ((AddressView) vg).getTitle());
                    CheckAndAdd(tObj, tTitle);
                }
            } else if (vg instanceof ScaleView) {
                tObj = ((ScaleView) vg).getValue();
                tTitle = vg.getTag().toString();
                Log.i("TAG", "ScaleView: " + ((ScaleView) vg).getTitle());

                CheckAndAdd(tObj, tTitle);

            } else if (vg instanceof MultipleCheckBoxView) {
                int num = ((MultipleCheckBoxView) vg).getNumberofValues();
                if (num > 0) {
                    tObj = ((MultipleCheckBoxView) vg).getValues();
                    tTitle = vg.getTag().toString();
                    CheckAndAdd(tObj, tTitle);
                }
            } else if (vg instanceof SingleCheckBoxView) {
                Boolean chk = ((SingleCheckBoxView) vg).Check();
                if (chk) {
                    tObj = ((SingleCheckBoxView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    CheckAndAdd(tObj, tTitle);
                }
            } else if (vg instanceof DropDownView) {
                String temp = ((DropDownView) vg).getText().toString();

                if (!temp.equals(((DropDownView) vg).getTitle())) {
                    tObj = ((DropDownView) vg).getValue();
                    tTitle = vg.getTag().toString();
                   Log.i("TAG", "DropDownView: " + ((DropDownView) vg).getTitle());
                    CheckAndAdd(tObj, tTitle);
                }
            } else if (vg instanceof DateView) {
                String temp = ((DateView) vg).getText().toString();

                if (!temp.equals(((DateView) vg).getTitle())) {
                    tObj = ((DateView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    Log.i("TAG", "DateView: " + ((DateView) vg).getTitle());
                    CheckAndAdd(tObj, tTitle);
                }
            } else if (vg instanceof SignatureView) {
                String temp = ((SignatureView) vg).getText();

                if (!temp.equals(((SignatureView) vg).getTitle())) {
                    tObj = ((SignatureView) vg).getValue();
                    tTitle = vg.getTag().toString();
                    mSignature = temp;
                      Log.i("TAG", "SignatureView: " + ((SignatureView) vg).getTitle());

                    CheckAndAdd(tObj, tTitle);
                }
            } else if (vg instanceof ImageSelectionView) {
                if (!((ImageSelectionView) vg).getText().equals("")) {
                    try {
                        tObj = ((ImageSelectionView) vg).getValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tTitle = vg.getTag().toString();

                    CheckAndAdd(tObj, tTitle);
                } else {
                    RemoveValue(vg.getTag().toString());

                }

            }
        }
        if (g == null)
        g = (Global) getActivity().getApplication();
        g.setTitles(titles);
        g.setValues(values);

    }

    /**
     * Writes stored values back into the shown tab's views. The Handler binds to the calling
     * thread's Looper and the new thread only posts to it, so the view updates run on that thread
     * once its current message ends; the callers here are on the main thread.
     */
    public void setContentValues() {
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        for (View vg : currentviews) {

                            // Values are looked up by tag, which is the field id as text.
                            String temp = getValues(vg.getTag() + "");
                            if(!temp.isEmpty()) {
                                if (vg instanceof StringTextView) {
                                    ((StringTextView) vg).setValue(temp);
                                } else if (vg instanceof ImageSelectionView) {
                                    ((ImageSelectionView) vg).setValue(temp);
                                } else if (vg instanceof EmailView) {
                                    ((EmailView) vg).setValue(temp);
                                } else if (vg instanceof NumberView) {
                                    ((NumberView) vg).setValue(temp);
                                } else if (vg instanceof AddressView) {
                                    ((AddressView) vg).setValue(temp);
                                } else if (vg instanceof ParagraphView) {
                                    ((ParagraphView) vg).setValue(temp);
                                } else if (vg instanceof PhoneView) {
                                    ((PhoneView) vg).setValue(temp);
                                } else if (vg instanceof ScaleView) {

                                    // Scale values are stored as text such as "3.5" and parsed
                                    // back to a double.
                                    double val = Double.parseDouble(temp);
                                    ((ScaleView) vg).setValue(val);
                                } else if (vg instanceof MultipleCheckBoxView) {
                                    // A stored selection such as "[1, 3]" becomes "1,3" and then
                                    // the int array {1, 3}.
                                    temp = temp.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s", "");
                                    String[] val = temp.split(",");

                                    int[] v = new int[val.length];
                                    for (int i = 0; i < val.length; i++) {
                                        v[i] = Integer.parseInt(val[i]);
                                    }
                                    if (val.length > 0) {
                                        ((MultipleCheckBoxView) vg).setValues(v);
                                    }
                                } else if (vg instanceof SingleCheckBoxView) {

                                    // Any stored text ticks the box, since
                                    // getContentValuesNavigation keeps an entry for checked boxes
                                    // alone.
                                    if (!temp.equals("")) {
                                        ((SingleCheckBoxView) vg).setValue(true);
                                    }
                                } else if (vg instanceof DateView) {
                                    ((DateView) vg).setValue(temp);
                                } else if (vg instanceof DropDownView) {
                                    ((DropDownView) vg).setValue(temp);
                                } else if (vg instanceof SignatureView) {
                                    ((SignatureView) vg).setValue(temp);
                                }
                            }

                        }

                    }
                });
            }

        };
        new Thread(mRunnable).start();
    }

    /**
     * Returns the stored value for field id title from slot 0, or "" when none. An entry whose id
     * is an array answers with all its ids joined by ";": id [4,9] asked for "9" gives "4;9". A
     * plain entry returns its value on a case-insensitive id match. title joins titles whenever a
     * plain entry is scanned, match or not.
     */
    public String getValues(String title) {
        String ret = "";
        JSONArray temp = null;
        try {
            temp = values.getJSONArray(0);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (temp == null) {
            ret = "";
        } else {
            int len = temp.length();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject jobj = temp.getJSONObject(i);
                    if (jobj.get("id") instanceof JSONArray) {
                        JSONArray jarr = jobj.getJSONArray("id");
                        // Only an entry whose ids include the one asked for answers it.
                        boolean asked = false;
                        for (int j = 0; j < jarr.length(); j++) asked |= title.equalsIgnoreCase(jarr.get(j) + "");
                        if (!asked) continue;

                        for (int j = 0; j < jarr.length(); j++) {
                            ret = ret + jarr.get(j).toString();
                            if (j != jarr.length() - 1) {
                                ret = ret + ";";
                            }
                        }

                        if (!CheckTitles(title)) {
                            titles.add(title);
                        }
                        break;
                    } else {
                        if (!CheckTitles(title)) {
                            titles.add(title);
                        }
                        if (title.equalsIgnoreCase(jobj.get("id") + "")) {
                            ret = jobj.getString("value");


                            break;

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }


            }
        }
        return ret;
    }

    public void ClearView() {
        formLayout.removeAllViews();

    }

    /**
     * Gives v the full-width, wrap-content params built in onCreate before adding it to the form.
     */
    public void AddView(View v) {
        v.setLayoutParams(lp);
        formLayout.addView(v);

    }
    /**
     * Adds a view to currentviews; NavigationTask and StartTask empty that list before each tab is
     * built, so calls made while Init runs collect that tab's views.
     */
    public void AddCurrentView(View v) {
        currentviews.add(v);

    }
    public ScrollView getScrollView() {
        return (ScrollView) getActivity().findViewById(R.id.firstfrag_layout_id);
    }

    /**
     * Adds a TermView for each Term and a FieldSetView for each FieldSet of one tab to layout;
     * other structure kinds at this level are skipped. Each FieldSetView receives this fragment,
     * its own id and mId.
     */
    private void Init(ArrayList<Structure> structs, LinearLayout layout) {

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        for (Structure str : structs) {
            if (str instanceof Structure.Term) {

                ViewGroup vg = new TermView(mContext,
                        str.getTitle(),
                        ((Structure.Term) str).getDescription(),
                        ((Structure.Term) str).getBody(),
                        ((Structure.Term) str).getFooter());
                vg.setLayoutParams(lp);

                layout.addView(vg);

            } else if (str instanceof Structure.FieldSet) {
                ViewGroup vg = new FieldSetView(mContext,
                        str.getTitle(),
                        str.getHelp(),
                        ((Structure.FieldSet) str).getDescription(),
                        ((Structure.FieldSet) str).getFooter(),
                        ((Structure.FieldSet) str).getElements(),
                        this,
                        str.getId(),
                        mId);
                vg.setLayoutParams(lp);
                layout.addView(vg);
            }

        }
    }

    /**
     * Stamps mDate as day-month-year, underscore, hour-minute in the default locale; SaveForm
     * parses it back with the same pattern, so the two patterns must match.
     */
    public void getDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy'_'HH-mm", Locale.getDefault());
        mDate = df.format(c.getTime());

    }

    /**
     * Writes values as JSON under forms/values in the company or default folder and inserts or
     * updates the reply row with submitted and the signatures. A non-empty mFilename marks an
     * existing draft, whose reply id is fetched and old file deleted first. The name is
     * [firstname_]mConvTitle-mId_mDate.json, e.g. Intake-12_ plus the stamp. Afterwards mFilename
     * points at the new file, so the next save updates the same row.
     */
    public void SaveForm(int submitted) {
        if (handler == null) {
            handler = new DBHandler(getActivity());
        }
        int replyId = 0;
        if (mFilename.equals("")) {
            mOpened = false;
        } else {
            mOpened = true;
            // The reply row is found by the old file path, so that path must equal what the last
            // save stored.
            replyId = handler.getFormReplyID(mFilename);
        }
        if (mOpened) {
            File file = new File(mFilename);
            file.delete();
        }
        if (mDate.equals("")) {
            getDate();
        }
        String form_title;
        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy'_'HH-mm", Locale.getDefault());
        try {
            date = formatter.parse(mDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // formatter shares getDate's pattern, so the stored time is the stamp parsed back, precise
        // to the minute.
        long milliseconds = date.getTime();
        form_title = mConvTitle + "-" + mId + "_" + mDate;
        if (handler == null) {
            handler = new DBHandler(getActivity());
        }
        Cursor c = handler.selectFrequentField();
        String firstname = "";
        if (c.getCount() > 0) {
            firstname = c.getString(c.getColumnIndex("firstname"));
        }
        if (!firstname.equals(""))
            form_title = firstname + "_" + form_title;
        String fpath;
        if(!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals("")){
            fpath = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "forms" + File.separator + "values" + File.separator;
        }else{
            fpath = ActivityMain.defaultEnviroment + "forms" + File.separator + "values" + File.separator;
        }
        File f = new File(fpath);
        mSaveName = f.getAbsolutePath() + File.separator + form_title + ".json";

        String tabStatus = ((ActivityMain) getActivity()).getTabStatusValue();
        Log.i("TAG", "Tab Status:" + tabStatus);
        Log.i("TAG", "Values2:" + values.toString());
        // The path SaveFile returns replaces the one built above and is what the preferences and
        // the database store.
        mSaveName = Utils.SaveFile(fpath, form_title + ".json", values.toString());

        SharedPreferences.Editor edit = SP.edit();
        edit.putString("file", mSaveName);
        edit.putString("openedfile", mSaveName);
        edit.putString("imagepath", mSignature);
        edit.putString("fdate", mDate);
        edit.apply();
        if (!mOpened) {
            handler.insertFormReply(mId, mTitle, mSaveName, milliseconds, submitted, mSignatures.toString());
            mOpened = true;
        } else {
            handler.updateFormReply(replyId, mId, mTitle, mSaveName, milliseconds, submitted, mSignatures.toString());
            mOpened = true;
        }
        mFilename = mSaveName;
        if(g == null)
        g = (Global) getActivity().getApplication();
        g.setTitles(titles);
        g.setValues(values);

    }

    /**
     * Renders the form's page images with the values drawn on them, joins them into a PDF and
     * moves the pages under pdf/<name>. paths lists the encrypted page images; FinishTask passes
     * the same array to the constructor and to execute, so aurl and paths have one length.
     */
    class CreatePDF extends AsyncTask<String, String, String> {
        ArrayList<PDFUtils.PdfItem> positions;
        int current = 0;
        /**
         * These helpers are created with getActivity when the task object is built, on the main
         * thread.
         */
        PDFUtils pdfut = new PDFUtils(getActivity());
        Utils ut = new Utils(getActivity());
        JsonParser jp = new JsonParser(getActivity());
        ArrayList<String> imagePath = new ArrayList<>();
        String mNewTitle;
        int prog;
        Boolean breaked = false;
        int step = 0;
        String fpath;
        String[] paths;

        public CreatePDF(String[] paths) {
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdfProgressDialog = new ProgressDialog(getActivity());
            pdfProgressDialog.setMessage(getResources().getString(R.string.createpdf));
            pdfProgressDialog.setIndeterminate(false);
            pdfProgressDialog.setMax(100);
            pdfProgressDialog.setCancelable(false);

            pdfProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            pdfProgressDialog.show();
            getActivity().setRequestedOrientation(Utils.getRotation(getActivity()));

            prog = 0;
            // Progress is split into equal steps: one for loading positions, three per page and
            // one for the PDF. Example with four pages: 100 / 14 = 7, reaching 98 after all steps,
            // then the final 100.
            step = 100 / ((paths.length * 3) + 2);
        }

        protected String doInBackground(String... aurl) {

            int rows = aurl.length;
            prog = prog + step;
            String title = Utils.replaceFileName(mConvTitle);
            String pdfpospath;
            if(!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals("")){
                pdfpospath = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "forms" + File.separator + "positions" + File.separator + title + "-" + mId + File.separator + title + "-" + mId + "-pdf.dat";
            }else{
                pdfpospath = ActivityMain.defaultEnviroment + "forms" + File.separator + "positions" + File.separator + title + "-" + mId + File.separator + title + "-" + mId + "-pdf.dat";
            }
            // Positions come from <title>-<mId>-pdf.dat in the form's positions folder; each item
            // names the page it belongs to.
            positions = JsonParser.getPdfItems(pdfpospath);
            publishProgress("" + prog);
            ArrayList<Structure> st = getAllStructs();
            while (current < rows) {
                JSONArray arr = null;
                try {
                    arr = values.getJSONArray(0);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // A missing slot 0 or a nulled views list stops the task with breaked set, which
                // onPostExecute reports as a fill warning.
                if (arr == null | views == null) {
                    breaked = true;
                    return "";
                } else {
                    ArrayList<PDFUtils.PdfItem> currpos = new ArrayList<>();

                    fpath = getFileName(paths[current]);
                    File f = new File(paths[current]);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    options.inDither = false; // optional
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = Security.DecryptImage(f.getAbsolutePath(), options);
                    // The decrypted bitmap is copied as a mutable ARGB_8888 bitmap so
                    // writeOnImages can draw on it.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    prog = prog + step;
                    publishProgress("" + prog);
                    for (PDFUtils.PdfItem p : positions) {
                        // Positions number pages from 1, current counts from 0.
                        if (p.getPage() == current + 1) {
                            currpos.add(p);
                        }
                    }
                    prog = prog + step;
                    publishProgress("" + prog);
                    String pagePath;
                    try {
                        String currValues = values.get(0).toString();
                                pagePath = pdfut.writeOnImages(mTitle + "-" + mId, paths[current], currpos, currValues, bitmap, st, mId);
                        imagePath.add(pagePath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    prog = prog + step;
                    publishProgress("" + prog);
                    current++;
                }
            }

            // Same stamp and first-name prefix rule as SaveForm, so the PDF and the saved values
            // share a base name.
            if (mDate.equals("")) {
                getDate();
            }
            String form_title = mConvTitle + "-" + mId + "_" + mDate;
            if (handler == null) {
                handler = new DBHandler(getActivity());
            }
            Cursor c = handler.selectFrequentField();
            String firstname = "";
            if (c.getCount() > 0) {
                firstname = c.getString(c.getColumnIndex("firstname"));
            }
            if (!firstname.equals(""))
                mNewTitle = firstname + "_" + form_title;
            else {
               mNewTitle = form_title;

            }

            // cancel makes AsyncTask call onCancelled instead of onPostExecute once this method
            // returns; the steps below still run.
            if(imagePath.size() == 0) {
                cancel(true);
            }
            mPdfPath = pdfut.imageToPDF(mNewTitle, imagePath,false);
        prog = prog + step;
        publishProgress("" + prog);

        String env;
        if(!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals("")){
            env = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "pdf" + File.separator;
        }else{
            env = ActivityMain.defaultEnviroment + "pdf" + File.separator;
        }

        File file;
        File destDir;
        File destFile;
        String newname;
        int idx = 0;
        // Each page image is moved into the PDF's folder and imagePath updated to the new path,
        // which onPostExecute passes on as pathes.
        for (String s : imagePath) {
            file = new File(s);
            newname = env + mNewTitle + File.separator + file.getName();
            destDir = new File(env + mNewTitle + File.separator);
            if (!destDir.exists())
                destDir.mkdirs();
            destFile = new File(newname);
            try {
                // An empty file is created at the destination first, then renameTo moves the page
                // onto that name.
                if (destFile.exists()) {
                    destFile.delete();
                    destFile.createNewFile();
                } else {
                    destFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            file.renameTo(new File(newname));
            file.delete();
            imagePath.set(idx, newname);
            idx++;

        }

        publishProgress("100");
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        pdfProgressDialog.dismiss();
        CreateDialog(getResources().getString(R.string.error), getResources().getString(R.string.problem));
    }

    /**
     * Progress arrives as decimal text and is parsed back to an int for the dialog.
     */
    protected void onProgressUpdate(String... progress) {
        pdfProgressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String unused) {
        if (pdfProgressDialog.isShowing()) {
            pdfProgressDialog.dismiss();
        }


        if (breaked) {
            CreateDialog(getResources().getString(R.string.warn),
                    getActivity().getString(R.string.fill));


        } else {

            Bundle args = new Bundle();
            JSONArray arr = new JSONArray(imagePath);
            args.putString("title", mTitle);
            args.putInt("id", mId);
            args.putString("order", order);
            args.putString("has_workflow", has_workflow);
            args.putString("account", account);
            args.putString("pdf", mPdfPath);
            args.putInt("distribution_option", mDistrib);
            args.putString("pathes", arr.toString());
            args.putString("form_target_email", mEmail);
            args.putString("form_target_url", mURL);
            args.putBoolean("completed", false);
            try {
                Log.i("TAG", "Values1:" + values.getJSONArray(0).toString());
                args.putString("values", values.getJSONArray(0).toString());
            } catch (JSONException e) {
                e.printStackTrace();

            }
            // Saves as submitted and sets saved, so onDestroy later saves with submitted 1 as
            // well.
            SaveForm(1);
            saved = true;
            Fragment frag = new FragmentPdfView();
            args.putBoolean("fin", true);
            args.putBoolean("fworkflow", false);
            frag.setArguments(args);

            // The fragment switch is skipped when the activity is gone or finishing.
            if (wrActivity.get() != null && !wrActivity.get().isFinishing()) {
                ((ActivityMain) getActivity()).ChangeFragment(frag, "pdfview", null);
            }
        }
    }
}

    /**
     * Workflow counterpart of CreatePDF: pages are workflow/wf_<n>.png under the company folder,
     * positions come from the position_wf preference and the PDF is named wf_pdf. It neither moves
     * the pages nor saves the form, and it marks the result as a workflow PDF.
     */
    class CreateWFPDF extends AsyncTask<String, String, String> {
        ArrayList<PDFUtils.PdfItem> positions;
        int current = 0;
        PDFUtils pdfut = new PDFUtils(getActivity());
        ArrayList<String> imagePath = new ArrayList<>();
        int prog;
        Boolean breaked = false;
        int step = 0;
        JSONArray paths;

        public CreateWFPDF(JSONArray paths) {
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdfProgressDialog = new ProgressDialog(getActivity());
            pdfProgressDialog.setMessage(getResources().getString(R.string.createpdf));
            pdfProgressDialog.setIndeterminate(false);
            pdfProgressDialog.setMax(100);
            pdfProgressDialog.setCancelable(false);

            pdfProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            pdfProgressDialog.show();
            getActivity().setRequestedOrientation(Utils.getRotation(getActivity()));

            prog = 0;
            // Same step scheme as CreatePDF, with the length of paths as the page count.
            step = 100 / ((paths.length() * 3) + 2);
        }

        protected String doInBackground(String... aurl) {

            int rows = paths.length();
            prog = prog + step;
            positions = JsonParser.getWfPdfItems(PrefHelper.getString("position_wf", ""));
            publishProgress("" + prog);
            ArrayList<Structure> st = getAllStructs();
            while (current < rows) {
                JSONArray arr = null;
                try {
                    arr = values.getJSONArray(0);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Same stop rule as CreatePDF: no slot 0 or no views means a fill warning.
                if (arr == null | views == null) {
                    breaked = true;
                    return "";
                } else {
                    ArrayList<PDFUtils.PdfItem> currpos = new ArrayList<>();
                    // Page files are found by index, so paths supplies only the page count.
                    String mFileDir = ActivityMain.userEnviroment  + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "workflow" + File.separator + "wf_" + current + ".png";
                    File f = new File(mFileDir);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    options.inDither = false; // optional
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = Security.DecryptImage(f.getAbsolutePath(), options);
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    prog = prog + step;
                    publishProgress("" + prog);
                    for (PDFUtils.PdfItem p : positions) {
                        if (p.getPage() == current + 1) {
                            currpos.add(p);
                        }
                    }
                    prog = prog + step;
                    publishProgress("" + prog);
                    String pagePath;
                    try {
                        String currPosValues = values.get(0).toString();
                        pagePath = pdfut.writeOnImages(mTitle + "-" + mId, f.getAbsolutePath(), currpos, currPosValues, bitmap, st, mId);
                        imagePath.add(pagePath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    prog = prog + step;
                    publishProgress("" + prog);
                    current++;
                }
            }
            mPdfPath = pdfut.imageToPDF("wf_pdf", imagePath,true);
            prog = prog + step;
            publishProgress("" + prog);
            publishProgress("100");
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            pdfProgressDialog.dismiss();
            CreateDialog(getResources().getString(R.string.error), getResources().getString(R.string.problem));
        }

        protected void onProgressUpdate(String... progress) {
            pdfProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            if (pdfProgressDialog.isShowing()) {
                pdfProgressDialog.dismiss();
            }


            if (breaked) {
                CreateDialog(getResources().getString(R.string.warn),
                        getActivity().getString(R.string.fill));


            } else {

                Bundle args = new Bundle();
                JSONArray arr = new JSONArray(imagePath);
                args.putString("title", mTitle);
                args.putInt("id", mId);
                args.putString("row_id", Integer.toString(rowId));
                args.putString("order", order);
                args.putString("has_workflow", has_workflow);
                args.putString("account", account);
                args.putString("pdf", mPdfPath);
                args.putInt("distribution_option", mDistrib);
                args.putString("pathes", arr.toString());
                args.putString("form_target_email", mEmail);
                args.putString("form_target_url", mURL);
                args.putBoolean("completed", false);
                try {
                    Log.i("TAG", "Values1:" + values.getJSONArray(0).toString());
                    args.putString("values", values.getJSONArray(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();

                }
                // Workflow results do not count as submitted saves, so onDestroy treats the form
                // as not submitted.
                saved = false;
                Fragment frag = new FragmentPdfView();
                args.putBoolean("fin", true);
                args.putBoolean("fworkflow", true);
                frag.setArguments(args);

                if (wrActivity.get() != null && !wrActivity.get().isFinishing()) {
                    ((ActivityMain) getActivity()).ChangeFragment(frag, "pdfview", null);
                }
            }

        }
    }

    /**
     * Reads the file's lines and joins them without line breaks; on an IOException it returns what
     * was read before it.
     */
    public String Load(String filepath) {
        File file = new File(filepath);

        //Read text from file
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();

        }

        return text.toString();
    }



    /**
     * Text-type views are empty on "", drop-down and date views on an empty getTextValue; every
     * other view type counts as not empty.
     */
    public Boolean isEmpty(View vg) {
        Boolean ret = false;
        if (vg instanceof StringTextView) {
            if (((StringTextView) vg).getText().toString().equals("")) {
                ret = true;
            } else
                ret = false;
        } else if (vg instanceof EmailView) {
            if (((EmailView) vg).getText().toString().equals(""))
                ret = true;
            else
                ret = false;
        } else if (vg instanceof NumberView) {
            if (((NumberView) vg).getText().toString().equals(""))
                ret = true;
            else
                ret = false;
        } else if (vg instanceof ParagraphView) {
            if (((ParagraphView) vg).getText().toString().equals(""))
                ret = true;
            else
                ret = false;
        } else if (vg instanceof PhoneView) {
            if (((PhoneView) vg).getText().toString().equals(""))
                ret = true;
            else
                ret = false;
        } else if (vg instanceof AddressView) {
            if (((AddressView) vg).getText().toString().equals(""))
                ret = true;
            else
                ret = false;
        } else if (vg instanceof DropDownView) {
            if (((DropDownView) vg).getTextValue().equals(""))
                ret = true;
            else
                ret = false;
        } else if (vg instanceof DateView) {
            if (((DateView) vg).getTextValue().equals(""))
                ret = true;
            else
                ret = false;
        }


        return ret;

    }

    /**
     * Fills text, email, number, address, phone and date views with value, and a drop-down with
     * value parsed as an int; an empty value changes nothing. A non-numeric value for a drop-down
     * throws NumberFormatException.
     */
    public void setValue(View vg, String value) {
        if(!value.equals("")){
            if (vg instanceof StringTextView) {
                ((StringTextView) vg).setValue(value);
            }
            if (vg instanceof EmailView) {
                ((EmailView) vg).setValue(value);
            }
            if (vg instanceof NumberView) {
                ((NumberView) vg).setValue(value);
            }
            if (vg instanceof AddressView) {
                ((AddressView) vg).setValue(value);
            }
            if (vg instanceof PhoneView) {
                ((PhoneView) vg).setValue(value);
            }
            if (vg instanceof DropDownView) {
                ((DropDownView) vg).setValue(Integer.parseInt(value));
            }
            if (vg instanceof DateView) {
                ((DateView) vg).setValue(value);
            }

            if (vg instanceof ImageView) {

            }
        }

    }

    /**
     * Returns the view's text, or for a drop-down its frequent value as text, which
     * SaveFrequentFields stores and setValue later parses back; other view types give "".
     */
    public String getValue(View vg) {
        String ret = "";
        if (vg instanceof StringTextView) {
            ret = ((StringTextView) vg).getText().toString();
        }
        if (vg instanceof EmailView) {
            ret = ((EmailView) vg).getText().toString();
        }
        if (vg instanceof NumberView) {
            ret = ((NumberView) vg).getText().toString();
        }
        if (vg instanceof AddressView) {
            ret = ((AddressView) vg).getText().toString();
        }
        if (vg instanceof PhoneView) {
            ret = ((PhoneView) vg).getText().toString();
        }
        if (vg instanceof DropDownView) {
            ret = ((DropDownView) vg).getFrequentValue() + "";
        }
        if (vg instanceof DateView) {
            ret = ((DateView) vg).getText().toString();
        }
        if (vg instanceof ImageSelectionView) {
            ret = ((ImageSelectionView) vg).getText().toString();
        }
        return ret;

    }



    /**
     * Calls Check on each checkable view in vi and records the failing field ids in ids, replacing
     * the previous list. Returns true when at least one view failed, which callers treat as an
     * error. Single check boxes, scales and image fields are not checked, and tags must parse as
     * ints.
     */
    public Boolean checkFields(ArrayList<View> vi) {
        Boolean check = false;
        Boolean ret = false;
        ids = new ArrayList<>();
        for (View vg : vi) {
            if (vg instanceof StringTextView) {

                check = ((StringTextView) vg).Check();
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
            } else if (vg instanceof EmailView) {
                check = ((EmailView) vg).Check();
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
            } else if (vg instanceof NumberView) {
                check = ((NumberView) vg).Check();
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
            } else if (vg instanceof ParagraphView) {
                check = ((ParagraphView) vg).Check();
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
            } else if (vg instanceof PhoneView) {
                check = ((PhoneView) vg).Check();
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
            } else if (vg instanceof AddressView) {
                check = ((AddressView) vg).Check();
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
            } else if (vg instanceof MultipleCheckBoxView) {
                check = ((MultipleCheckBoxView) vg).Check();
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
            } else if (vg instanceof DateView) {
                check = ((DateView) vg).Check();
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
            } else if (vg instanceof SignatureView) {

                check = ((SignatureView) vg).Check();
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
            } else if (vg instanceof DropDownView) {
                check = ((DropDownView) vg).Check();
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
            }

        }
        // ret is still false at this point, so the result is whether ids is non-empty.
        if (ids.size() == 0) {
            if (ret == true) {
                ret = true;
            } else
                ret = false;
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Runs the same Check pass over all views and also collects required field ids into
     * requiredViewIds. Returns how many of the views are required fields, not how many failed.
     */
    public int checkFields() {
        Boolean check = false;
        ids = new ArrayList<>();
        requiredViewIds = new ArrayList<>();
        int num = 0;
        for (View vg : views) {
            if (vg instanceof StringTextView) {

                check = ((StringTextView) vg).Check();
                int tid = Integer.parseInt(vg.getTag().toString());
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }

                if (checkRequiredFields(tid)) {
                    requiredViewIds.add(tid);
                    num++;
                }
            } else if (vg instanceof EmailView) {
                check = ((EmailView) vg).Check();
                int tid = Integer.parseInt(vg.getTag().toString());
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
                if (checkRequiredFields(tid)) {
                    requiredViewIds.add(tid);
                    num++;
                }
            } else if (vg instanceof NumberView) {
                check = ((NumberView) vg).Check();
                int tid = Integer.parseInt(vg.getTag().toString());
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
                if (checkRequiredFields(tid)) {
                    requiredViewIds.add(tid);
                    num++;
                }
            } else if (vg instanceof ParagraphView) {
                check = ((ParagraphView) vg).Check();
                int tid = Integer.parseInt(vg.getTag().toString());
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
                if (checkRequiredFields(tid)) {
                    requiredViewIds.add(tid);
                    num++;
                }
            } else if (vg instanceof PhoneView) {
                check = ((PhoneView) vg).Check();
                int tid = Integer.parseInt(vg.getTag().toString());
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));

                }
                if (checkRequiredFields(tid)) {
                    requiredViewIds.add(tid);
                    num++;
                }
            } else if (vg instanceof AddressView) {
                check = ((AddressView) vg).Check();
                int tid = Integer.parseInt(vg.getTag().toString());
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
                if (checkRequiredFields(tid)) {
                    requiredViewIds.add(tid);
                    num++;
                }
            } else if (vg instanceof MultipleCheckBoxView) {
                check = ((MultipleCheckBoxView) vg).Check();
                int tid = Integer.parseInt(vg.getTag().toString());
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
                if (checkRequiredFields(tid)) {
                    requiredViewIds.add(tid);
                    num++;
                }
            } else if (vg instanceof DateView) {
                check = ((DateView) vg).Check();
                int tid = Integer.parseInt(vg.getTag().toString());
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
                if (checkRequiredFields(tid)) {
                    requiredViewIds.add(tid);
                    num++;
                }
            } else if (vg instanceof SignatureView) {

                check = ((SignatureView) vg).Check();
                int tid = Integer.parseInt(vg.getTag().toString());
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
                if (checkRequiredFields(tid)) {
                    requiredViewIds.add(tid);
                    num++;
                }
            } else if (vg instanceof DropDownView) {
                check = ((DropDownView) vg).Check();
                int tid = Integer.parseInt(vg.getTag().toString());
                if (!check) {
                    ids.add(Integer.parseInt(vg.getTag().toString()));
                }
                if (checkRequiredFields(tid)) {
                    requiredViewIds.add(tid);
                    num++;
                }
            }

        }
        return num;

    }

    /**
     * Marks the shown tab in the right list: a term tab by its acceptance, any other tab by
     * running checkFields on its views, which also replaces ids.
     */
    public void checkTabs() {
        Boolean check;
        if (isTerm(mCurrId)) {
            if (isTermAccepted(mCurrId)) {
                ((ActivityMain) getActivity()).setRightListError(mCurrId, false);
            } else {
                ((ActivityMain) getActivity()).setRightListError(mCurrId, true);
            }

        } else {
            check = checkFields(currentviews);
            if (check) {
                ((ActivityMain) getActivity()).setRightListError(mCurrId, true);
            } else {
                ((ActivityMain) getActivity()).setRightListError(mCurrId, false);
            }
        }
    }

    /**
     * Marks right-list tabs from ids after a checkFields call. With one tab it flags the shown tab
     * and returns whether ids is non-empty. With several tabs and failures, tab i is flagged when
     * a failing id matches a field-set element or one in a Switch's yes or no list; structures and
     * the right list must share indexes. With no failures every tab is cleared. The multi-tab
     * result is false when failures exist and true otherwise.
     */
    public Boolean setTabErrors() {
        int tid = -1;
        Boolean check = false;
        if (g.getTabs().size() == 1) {
            if (ids.size() > 0) {
                ((ActivityMain) getActivity()).setRightListError(mCurrId, true);
                check = true;
            } else {
                ((ActivityMain) getActivity()).setRightListError(mCurrId, false);
                check = false;
            }
        }
        else {
            if (ids.size() > 0) {
                tabIds = new ArrayList<>();
                for (int i = 0; i < structures.size(); i++) {

                    ArrayList<Structure> tempStrs = structures.get(i).getStructures();
                    for (Structure str : tempStrs) {
                        if (str instanceof Structure.FieldSet) {
                            ArrayList<Structure> elements = ((Structure.FieldSet) str).getElements();
                            for (Structure v : elements) {

                                // Reassigning elements leaves the outer loop alone, since it holds
                                // its own iterator; the inner loops scan the yes list, then the no
                                // list, each keeping the previous list when its getter returns
                                // null.
                                if (v instanceof Structure.Switch) {
                                    if(((Structure.Switch) v).getYes() != null)
                                        elements = ((Structure.Switch) v).getYes();

                                    for (Structure v2 : elements) {
                                        for (Integer ix : ids) {
                                            if (v2.getId() == ix) {


                                                tid = i;
                                                break;
                                            }

                                        }
                                        if (tid != -1) {
                                            break;
                                        }
                                    }
                                    if(((Structure.Switch) v).getNo() != null)
                                        elements = ((Structure.Switch) v).getNo();
                                    for (Structure v2 : elements) {
                                        for (Integer ix : ids) {
                                            if (v2.getId() == ix) {


                                                tid = i;
                                                break;
                                            }

                                        }
                                        if (tid != -1) {
                                            break;
                                        }
                                    }
                                }
                                if (tid == -1) {
                                    for (Integer ix : ids) {
                                        if (v.getId() == ix) {


                                            tid = i;
                                            break;
                                        }

                                    }
                                    if (tid == -1) {
                                        continue;
                                    }
                                }
                                // A match ends the scan of this field set; the outer loop moves on
                                // to the tab's other structures with tid kept.
                                break;
                            }

                        }
                    }
                    if (tid != -1) {
                    ((ActivityMain) getActivity()).setRightListError(i, true);
                    // Reset so the next tab starts unmatched.
                    tid = -1;
                    } else {
                    ((ActivityMain) getActivity()).setRightListError(i, false);
                    }

                }

                } else {
                for (int i = 0; i < ((ActivityMain) getActivity()).rightListCount(); i++) {
                    ((ActivityMain) getActivity()).setRightListError(i, false);

                }
                check = true;
            }
        }

        return check;
    }


    /**
     * Unlocks the orientation that the tasks lock while their progress dialogs show, then shows an
     * alert with OK and cancel. An AlertDialog button closes the dialog even when its listener is
     * empty.
     */
    public void CreateDialog(String title, String help) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

// set title
        builder.setTitle(title)

// set dialog message
                .setMessage(help)
                .setCancelable(true)
                .setInverseBackgroundForced(true)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                    }
                })
                .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Offers to fetch the form's page images again; the positive button asks the images_by_id
     * endpoint for mId's image URLs and passes them to DownloadImages. FinishTask shows it when
     * the page images or their positions file are missing.
     */
    public void RedownloadDialog(String title, String help) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

// set title
        builder.setTitle(title)

// set dialog message
                .setMessage(help)
                .setCancelable(true)
                .setInverseBackgroundForced(true)
                .setPositiveButton(getResources().getString(R.string.redown), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Utils ut = new Utils(getActivity());
                        dialog.cancel();
                        String[] paths = ut.getImageURLArray(mId, Utils.apiCommunication("images_by_id", "id", mId + ""));
                        ut.DownloadImages(paths, mConvTitle, mId);

                    }
                })
                .setNeutralButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Workflow finish: collects every visited view into values and rewrites slot 1 without any
     * field or term check, reads distribution and target settings from preferences, sets
     * distribution option 2, parses the pngs_wf list and starts CreateWFPDF.
     */
    public class FinishWFTask extends AsyncTask<String, String, String> {

        ProgressDialog mProg;

        JSONArray paths;

        private FinishWFTask() {
        }

        @Override
        protected void onPreExecute() {
            mProg = new ProgressDialog(getActivity());
            mProg.setMessage(getResources().getString(R.string.checking));
            mProg.setIndeterminate(false);
            mProg.setMax(100);
            mProg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            mProg.show();
            mProg.setProgress(10);
            getActivity().setRequestedOrientation(Utils.getRotation(getActivity()));
            // Init Form Values for Check
            getContentValues();
            mProg.setProgress(30);

            // Save Terms when form is finished
            SaveTermJson();

            mProg.setProgress(40);
        }

        @Override
        protected String doInBackground(String... arg0) {

            publishProgress("50");
            mFilename = SP.getString("openedfile", "");

            mDistrib = SP.getInt("distribution_option", 0);
            mEmail = SP.getString("form_target_email", "");
            order = SP.getString(mId + "_order", "null");
            has_workflow = SP.getString(mId + "_workflow", "No");
            rowId = SP.getInt("row_id", 0);
            account = SP.getString(mId+"_account", "null");

            mURL = SP.getString("form_target_url", "");

            mDistrib = 2;

            publishProgress("80");
            try {
                // The JSON array in the pngs_wf preference becomes paths; a parse failure leaves
                // paths null.
                paths = new JSONArray(PrefHelper.getString("pngs_wf", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            publishProgress("100");

            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            mProg.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProg.dismiss();

            try {
                if (mProg != null)
                    mProg.dismiss();
                // CreateWFPDF takes only the length of paths, as the workflow page count.
                new CreateWFPDF(paths).execute();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Normal finish: onPreExecute collects all views into values, runs the field and term checks,
     * saves term states and marks tab errors; doInBackground reads distribution and target
     * settings and lists the page images when both checks pass; onPostExecute shows the problem or
     * starts CreatePDF.
     */
    public class FinishTask extends AsyncTask<String, String, String> {

        ProgressDialog mProg;
        Boolean fieldErrors, termErrors;
        String[] paths;

        private FinishTask() {
        }

        @Override
        protected void onPreExecute() {
            mProg = new ProgressDialog(getActivity());
            mProg.setMessage(getResources().getString(R.string.checking));
            mProg.setIndeterminate(false);
            mProg.setMax(100);
            mProg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            mProg.show();
            mProg.setProgress(10);
            getActivity().setRequestedOrientation(Utils.getRotation(getActivity()));
            // Init Form Values for Check
            getContentValues();
            mProg.setProgress(30);
            // Check all fields
            fieldErrors = checkFields(views);

            // checkFields above also refilled ids, which setTabErrors reads below.
            termErrors = checkTerms();

            // Save Terms when form is finished
            SaveTermJson();

            mProg.setProgress(40);
            setTabErrors();
        }

        @Override
        protected String doInBackground(String... arg0) {

            publishProgress("50");
            mFilename = SP.getString("openedfile", "");

            mDistrib = SP.getInt("distribution_option", 0);
            mEmail = SP.getString("form_target_email", "");
            order = SP.getString(mId + "_order", "0");
            has_workflow = SP.getString(mId + "_workflow", "No");
            rowId = SP.getInt("row_id", 0);
            account = SP.getString(mId+"_account", "null");
            mURL = SP.getString("form_target_url", "");

            Log.i("TAG", "Email: " + mEmail);

            // Distribution option 1 is passed on as 2.
            if (mDistrib == 1)
                mDistrib = 2;

            publishProgress("80");
            // If fields and terms are ok, list the page images for the PDF
            if (!fieldErrors & !termErrors) {
                String title = Utils.replaceFileName(mConvTitle);
                String dir;

                if(!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals("")){
                    dir = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "forms" + File.separator + "positions" + File.separator + title + "-" + mId + File.separator;
                }else{
                    dir = ActivityMain.defaultEnviroment + "forms" + File.separator + "positions" + File.separator + title + "-" + mId + File.separator;
                }
                Utils uti = new Utils(getActivity());
                // The form's positions folder holds its page images, listed here as paths for
                // CreatePDF.
                paths = uti.ListFiles(dir);
            }
            publishProgress("100");
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            mProg.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProg.dismiss();
            Boolean mTwopane = ((ActivityMain) getActivity()).mTwoPane;
            if (fieldErrors) {

                // On a single-pane layout the right menu is opened so the flagged tabs show; API
                // levels at or below GINGERBREAD_10 get a dialog instead.
                if (!mTwopane) {
                    if(ActivityMain.currentapiVersion > ActivityMain.GINGERBREAD_10) {
                        ((ActivityMain) getActivity()).rightSlidingMenu.toggle();
                    }else{
                        ((ActivityMain) getActivity()).showRightMenuDialog();
                    }
                }
                CreateDialog(getResources().getString(R.string.warn),
                        getActivity().getResources().getString(R.string.fill));
            } else if (termErrors) {
                CreateDialog(getResources().getString(R.string.warn),
                        getResources().getString(R.string.terms));
                if (!mTwopane) {
                        ((ActivityMain) getActivity()).rightSlidingMenu.toggle();
                }
            } else {
                String convert = Utils.replaceFileName(mConvTitle);
                String pdfpospath;
                if(!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals("")){
                    pdfpospath = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "forms" + File.separator + "positions" + File.separator + convert + "-" + mId + File.separator + convert + "-" + mId + "-pdf.dat";
                }else{
                    pdfpospath = ActivityMain.defaultEnviroment + "forms" + File.separator + "positions" + File.separator + convert + "-" + mId + File.separator + convert + "-" + mId + "-pdf.dat";
                }
                try {
                    // Missing page images or an empty positions file lead to a re-download offer
                    // instead of the PDF build.
                    if (paths == null | paths.length == 0 | JsonParser.getPdfItems(pdfpospath).size() == 0) {
                        RedownloadDialog(getResources().getString(R.string.warn),
                                getResources().getString(R.string.redown_mes));
                    } else {
                        if (mProg != null)
                            mProg.dismiss();
                        // paths goes both to the constructor and as execute's varargs.
                        new CreatePDF(paths).execute(paths);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Returns the text after the last '/', e.g. "/x/y/p1.png" gives "p1.png"; with no '/',
     * lastIndexOf gives -1 and the whole string comes back.
     */
    public String getFileName(String wholePath) {
        int start = wholePath.lastIndexOf('/');
        int end = wholePath.length();
        return wholePath.substring(start + 1, end);

    }

    // AsyncTask that updates the UI only
    public class NavigationTask extends AsyncTask<String, String, String> {
        /**
         * Shadows the fragment's mProg and is looked up when the task is created. doInBackground
         * does nothing, so the task runs onPreExecute inside execute and the rebuild in
         * onPostExecute on a later main-thread turn.
         */
        ProgressBar mProg = (ProgressBar) getActivity().findViewById(R.id.progress);


        @Override
        protected void onPreExecute() {

            mProg.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
            // Emptied before the rebuild so currentviews ends up holding the new tab's views
            // alone.
            currentviews = new ArrayList<>();

        }

        @Override
        protected String doInBackground(String... arg0) {

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            ClearView();
            // Builds the tab at mCurrId, then wires the buttons, which also loads frequent fields,
            // restores stored values and re-runs the field check.
            Init(structures.get(mCurrId).getStructures(), formLayout);
            InitNavigation();
            setContentValues();
            ((ActivityMain) getActivity()).setRightListItemChecked(mCurrId);
                    CheckThread();

            mProg.setVisibility(View.GONE);


        }
    }

    /**
     * First build of the form after onResume. onPreExecute, run inside execute on the main thread,
     * takes structures from g, restores a reopened draft's decrypted values and its signatures
     * from the database, builds the current tab unless the form was paused, and rebuilds after a
     * configuration change. onPostExecute sets up the tab list and buttons and reloads values into
     * the views.
     */
    public class StartTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            mProg.setVisibility(View.VISIBLE);
            structures = g.getStructures();
            if (handler == null) {
                handler = new DBHandler(getActivity());
            }
            // A draft reopened at first show: values come from the decrypted file named by
            // openedfile and signatures from its database row.
            if (mOpened & start) {
                mFilename = SP.getString("openedfile", "");
                String json = "";
                try {
                    json = Security.DecryptJSON(mFilename);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                String sigs = handler.getSignatures(mFilename);
                try {
                    mSignatures = new JSONArray(sigs);
                    values = new JSONArray(json);
                    g.setValues(values);
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            } else if (start) {
                // A new form's values are shared through Global from its first show, where the
                // switches read and write their states.
                g.setValues(values);
            }


            // With | the tab is built when not paused or on a first show; after a pause the
            // existing views are kept.
            if (!pause | start) {
                if (structures != null && structures.size() > 0) {
                    setID(mCurrId);
                    currentviews = new ArrayList<>();
                    Init(structures.get(mCurrId).getStructures(), formLayout);
                    Boolean first = start & !mOpened;
                    // A brand-new form shown without a pause drops any stale images.
                    if(!pause & first){
                        ClearImageFields();
                    }
                    inited = true;
                }
            }
            // Configuration-change path: onSaveInstanceState set mOrient, and this runs when the
            // block above did not build the tab.
            if (!start & mOrient & !pause & !inited) {
                mOrient = false;
                currentviews = new ArrayList<>();
                Init(structures.get(mCurrId).getStructures(), formLayout);
                inited = true;
            }
            // types is computed once and kept by the retained instance.
            if (types.size() == 0) {
                Utils ut = new Utils(getActivity());
                types = ut.getStructureTypes(structures);
            }

        }

        @Override
        protected String doInBackground(String... arg0) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            mProg.setVisibility(View.GONE);
            if (inited) {
                InitTabsMenu();
                InitNavigation();

                // Stored values go back into the views on any later show, and on a first show for
                // a reopened draft.
                if (!start | mOpened) {
                    setContentValues();
                    CheckThread();
                }


            }
        }
    }

    private class CheckTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the empty background step, so it may touch the views.
            checkFields(currentviews);
            super.onPostExecute(result);

        }
    }

    /**
     * Builds preview pages on the main thread from the views' current contents via
     * getValuesForView, without saving them: normal forms use the page images in the form's
     * positions folder, workflow forms the wf_<n>.png images. Rendering starts at the page of the
     * first view found in the positions, so earlier pages are left out. The pages go to
     * showArrayPreviewDialog.
     */
    private void preView() {
        PDFUtils pdfut = new PDFUtils(getActivity());
        List<String> imagePath = new ArrayList<>();
        mProg.setVisibility(View.VISIBLE);
        int current = 0;
        // converFilename is applied to mConvTitle again here and the result kept in the field.
        mConvTitle = Utils.converFilename(mConvTitle);
        String fpath;
        if(!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals("")){
            fpath = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "forms" + File.separator + "positions" + File.separator + mConvTitle + "-"+mId +File.separator;
        }else{
            fpath = ActivityMain.defaultEnviroment + "forms" +  File.separator + "positions" + File.separator + mConvTitle + "-"+mId + File.separator;
        }
        Utils uti = new Utils(getActivity());
        String[] paths = uti.ListFiles(fpath);

        if (!PrefHelper.getBoolean("workflow_progress", false)) {
            String pdfpospath;
            if(!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals("")){
                pdfpospath = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "forms" + File.separator + "positions" + File.separator + mConvTitle + "-"+mId +File.separator + mConvTitle + "-"+mId +"-pdf.dat";
            }else{
                pdfpospath = ActivityMain.defaultEnviroment + "forms" +  File.separator + "positions" + File.separator + mConvTitle + "-"+mId + File.separator + mConvTitle + "-"+mId +"-pdf.dat";
            }
            ArrayList<PDFUtils.PdfItem> positions = JsonParser.getPdfItems(pdfpospath);
            // Example: when the first matching view sits on page 3, current starts at 2 and pages
            // 3 onward are rendered.
            current = getCurrentPage(positions);
            int rows = paths.length;
            ArrayList<Structure> st = getAllStructs();
            while (current < rows) {
                ArrayList<PDFUtils.PdfItem> currpos = new ArrayList<>();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inDither = false; // optional
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Load Secure Image
                Bitmap bitmap = Security.DecryptImage(new File(paths[current]).getAbsolutePath(), options);
                // Copied to a mutable bitmap so writeOnImages can draw the values on it.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                for (PDFUtils.PdfItem p : positions) {
                    if (p.getPage() == current + 1) {
                        currpos.add(p);
                    }
                }
                String pagePath;
                // Values come from the live views, so unsaved edits on any visited tab show in the
                // preview.
                String currValues = getValuesForView().toString();
                pagePath = pdfut.writeOnImages(mTitle + "-" + mId, paths[current], currpos, currValues, bitmap, st, mId);
                imagePath.add(pagePath);
                current++;
            }
        } else {
            try {
                ArrayList<PDFUtils.PdfItem> positions = JsonParser.getWfPdfItems(PrefHelper.getString("position_wf", ""));
                current = getCurrentPage(positions);
                // pngs_wf holds a JSON array whose length is the workflow page count; an exception
                // here ends the loop and the preview shows the pages built so far.
                int rows = new JSONArray(PrefHelper.getString("pngs_wf", "")).length();
                ArrayList<Structure> st = getAllStructs();
                while (current < rows) {
                    ArrayList<PDFUtils.PdfItem> currpos = new ArrayList<>();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    options.inDither = false; // optional
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    String mFileDir = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "workflow" + File.separator + "wf_" + current + ".png";
                    File f = new File(mFileDir);
                    // Load Secure Image
                    Bitmap bitmap = Security.DecryptImage(f.getAbsolutePath(), options);
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    for (PDFUtils.PdfItem p : positions) {
                        if (p.getPage() == current + 1) {
                            currpos.add(p);
                        }
                    }
                    String pagePath;
                    String currValues = getValuesForView().toString();
                    pagePath = pdfut.writeOnImages(mTitle + "-" + mId, f.getAbsolutePath(), currpos, currValues, bitmap, st, mId);
                    imagePath.add(pagePath);
                    current++;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mProg.setVisibility(View.GONE);

        showArrayPreviewDialog(imagePath);


    }

    /**
     * Zero-based page of the first view in views whose id appears in positions, or 0 when none
     * does.
     */
    private int getCurrentPage(ArrayList<PDFUtils.PdfItem> positions) {
        int cur = 0;
        for(View v: views)
        {
            int id = Integer.parseInt(v.getTag().toString());
            for(PDFUtils.PdfItem p: positions)
            {
                if(p.getId() == id)
                {
                    cur = p.getPage() - 1;
                    return cur;
                }
            }
        }
        return cur;
    }





    /**
     * Shows the rendered pages in a zoomable pager dialog from page 1, hiding the pager bar for a
     * single page; an empty list shows nothing. On dismissal the file of the page then shown is
     * deleted.
     */
    private void showArrayPreviewDialog(List<String> imagePath) {
        mLength = imagePath.size();
        mPos = 0;
        if (mLength == 0)
            return;
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(imagePath.get(mPos));

        LayoutInflater inflater = getActivity().getLayoutInflater();

        RelativeLayout dialoglayout = (RelativeLayout) inflater.
                inflate(R.layout.dialog_preview, (ViewGroup) getActivity().findViewById(R.id.preview_id));
        previewNext = (Button) dialoglayout.findViewById(R.id.button2);
        previewPrev = (Button) dialoglayout.findViewById(R.id.button1);
        previewPage = (TextView) dialoglayout.findViewById(R.id.pageTextview);

        ImageViewTouch iv = (ImageViewTouch) dialoglayout.findViewById(R.id.imageView1);

        RelativeLayout bottom = (RelativeLayout) dialoglayout.findViewById(R.id.bottommenu_layout);

        if(mLength == 1)
            bottom.setVisibility(View.GONE);

        iv.setImageBitmap(bitmap);
        previewPage.setText((mPos + 1) + "/" + mLength);

        Dialog alert = new Dialog(getActivity(), R.style.DialogNoTitleDim);


        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

        alert.setContentView(dialoglayout);

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                File file = new File(imagePath.get(mPos));
                file.delete();

            }
        });


        alert.show();

        previewPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
// Steps back unless on the first page, keeping mPos within 0 to mLength - 1.
if(mLength>1){
    if (mPos < mLength) {
        if (mPos != 0) {
            mPos--;
            previewPage.setText((mPos + 1) + "/" + mLength);
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath.get(mPos));
            iv.setImageBitmap(bitmap);

        }
    }}
            }
        });

        previewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example with three pages: mPos goes 0, 1, 2, and at 2 next does nothing.
                if(mLength>1){
                    if (mPos < mLength) {
                        if (mPos != mLength - 1) {
                            mPos++;
                            previewPage.setText((mPos + 1) + "/" + mLength);
                            Bitmap bitmap = BitmapFactory.decodeFile(imagePath.get(mPos));
                            iv.setImageBitmap(bitmap);

                        }
                    }
                }
            }
        });
    }


    /**
     * Builds a fresh array of value entries from every visited view, with the same emptiness rules
     * as getContentValuesNavigation except that image fields are always included. Slot 0 is not
     * filled from it, though the isContaintsValue step may remove entries from slot 0.
     */
    private JSONArray getValuesForView() {

        JSONArray arr = new JSONArray();
        for (View vg : views) {
            if (!isContaintsValue(vg.getTag().toString())) {
                RemoveValue(vg.getTag().toString());
            }
            JSONObject tObj;
            if (vg instanceof StringTextView) {
                if (!((StringTextView) vg).getText().toString().equals("")) {
                    tObj = ((StringTextView) vg).getValue();
                    arr.put(tObj);
                }
            } else if (vg instanceof EmailView) {
                if (!((EmailView) vg).getText().toString().equals("")) {
                    tObj = ((EmailView) vg).getValue();
                    arr.put(tObj);
                }
            } else if (vg instanceof NumberView) {
                if (!((NumberView) vg).getText().toString().equals("")) {
                    tObj = ((NumberView) vg).getValue();
                    arr.put(tObj);
                }
            } else if (vg instanceof ParagraphView) {
                if (!((ParagraphView) vg).getText().toString().equals("")) {
                    tObj = ((ParagraphView) vg).getValue();
                    arr.put(tObj);
                }
            } else if (vg instanceof PhoneView) {
                if (!((PhoneView) vg).getText().toString().equals("")) {
                    tObj = ((PhoneView) vg).getValue();
                    arr.put(tObj);
                }
            } else if (vg instanceof AddressView) {
                if (!((AddressView) vg).getText().toString().equals("")) {
                    tObj = ((AddressView) vg).getValue();
                    arr.put(tObj);
                }
            } else if (vg instanceof ScaleView) {
                tObj = ((ScaleView) vg).getValue();
                arr.put(tObj);
            } else if (vg instanceof MultipleCheckBoxView) {
                int num = ((MultipleCheckBoxView) vg).getNumberofValues();
                if (num > 0) {
                    tObj = ((MultipleCheckBoxView) vg).getValues();
                    arr.put(tObj);
                }
            } else if (vg instanceof SingleCheckBoxView) {
                Boolean chk = ((SingleCheckBoxView) vg).Check();
                if (chk) {
                    tObj = ((SingleCheckBoxView) vg).getValue();
                    arr.put(tObj);
                }
            } else if (vg instanceof DropDownView) {
                String temp = ((DropDownView) vg).getText().toString();
                if (!temp.equals(((DropDownView) vg).getTitle())) {
                    tObj = ((DropDownView) vg).getValue();
                    arr.put(tObj);
                }
            } else if (vg instanceof DateView) {
                String temp = ((DateView) vg).getText().toString();
                if (!temp.equals(((DateView) vg).getTitle())) {

                    tObj = ((DateView) vg).getValue();
                    arr.put(tObj);
                }
            } else if (vg instanceof SignatureView) {
                String temp = ((SignatureView) vg).getText();
                if (!temp.equals(((SignatureView) vg).getTitle())) {


                    tObj = ((SignatureView) vg).getValue();


                    arr.put(tObj);

                }
            } else if (vg instanceof ImageSelectionView) {
                String temp = ((ImageSelectionView) vg).getText();
                tObj = ((ImageSelectionView) vg).getValue();
                arr.put(tObj);
            }
        }
        return arr;
    }

    /**
     * Asks a camera app to write into a new file under cameraEnviroment and keeps its Uri for
     * getResult. The request goes through the activity, so its result reaches the activity;
     * nothing starts when no camera app resolves the intent.
     */
    private void cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String filePath = ActivityMain.cameraEnviroment;
        fileUri = Utils.getOutputMediaFileUri(filePath);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
        // start picture-taking intent
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivityForResult(intent, CAMERA_REQUEST);
        }
    }

    /**
     * Picks an image from external media; getResult reads its file path from the DATA column.
     */
    private void galleryIntent(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getActivity().startActivityForResult(intent, GALLERY_REQUEST);
    }
    /**
     * Removes imageSelectionId's entries from the image list stored under mTitle-mId, whose items
     * are single-key objects {fieldId: path}, deleting each entry's file when it exists, then
     * stores the list and closes the dialog.
     */
    private void removeImage(DialogInterface dialog){
        String strImageList = PrefHelper.getString(mTitle + "-" + mId, "");
        JSONArray objImageList = null;
        try {
            if(strImageList.length() > 0) {
                objImageList = new JSONArray(strImageList);
            }
            else
            {
                objImageList = new JSONArray();
            }
            for(int i=0; i<objImageList.length(); i++)
            {
                JSONObject objImage = objImageList.getJSONObject(i);
                Iterator<String> keys = objImage.keys();
                if(keys.hasNext()) {
                    String key=keys.next();
                    if (key.equalsIgnoreCase(String.valueOf(imageSelectionId))) {
                        File imageFile = new File(objImage.getString(String.valueOf(imageSelectionId)));
                        if(imageFile.exists()) {
                            imageFile.delete();
                        }
                        // i-- after a removal keeps the entry that slides into index i from being
                        // skipped.
                        objImageList.remove(i--);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        PrefHelper.setString(mTitle + "-" + mId, objImageList.toString());
        dialog.dismiss();
    }

    /**
     * Handles camera and gallery results: the image is compressed, its path appended to the
     * mTitle-mId image list and stored in slot 0 as the image field's value, the form saved unless
     * in workflow mode, and the field check re-run. A result other than RESULT_OK changes nothing.
     */
    public void getResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case CAMERA_REQUEST:
                if(resultCode == Activity.RESULT_OK){
                    mImageCaptureUri = fileUri;
                    Log.i("TAG", "FilePath:"+fileUri.getPath());
                    // The path compressImage returns is the one stored, not the camera file's
                    // path.
                    String compressedPath = Utils.compressImage(fileUri.getPath(), false, true);
                    try {
                        Log.i("TAG", "Key3:"+mTitle + "-" + mId);
                        String strImageList = PrefHelper.getString(mTitle + "-" + mId, "");
                        JSONObject objImage = new JSONObject();
                        objImage.put(String.valueOf(imageSelectionId), compressedPath);
                        JSONArray objImageList;
                        if(strImageList.length() > 0) {
                            objImageList = new JSONArray(strImageList);
                        }
                        else
                        {
                            objImageList = new JSONArray();
                        }
                        objImageList.put(objImage);
                        PrefHelper.setString(mTitle + "-" + mId, objImageList.toString());

                        JSONObject jObj = new JSONObject();
                        jObj.put("id", imageSelectionId);
                        jObj.put("title", imageTitle);
                        jObj.put("value", compressedPath);
                        // The entry is keyed by the field id as text, as CheckAndAdd expects.
                        CheckAndAdd(jObj, String.valueOf(imageSelectionId));
                        if(!wfProgress)
                        SaveForm(0);
                        CheckThread();
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }
                break;
            case GALLERY_REQUEST:
                if(resultCode == Activity.RESULT_OK){

                    Uri imageUri = data.getData();
                    String[] projection = { MediaStore.Images.Media.DATA };
                    // The gallery Uri is resolved to a file path through the DATA column, reading
                    // the cursor's first row.
                    Cursor cursor = getActivity().getContentResolver().query(imageUri, projection, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    String imagePath = cursor.getString(columnIndex);
                    cursor.close();
                Log.i("TAG", "FilePath:"+imagePath);
                String compressedPath = Utils.compressImage(imagePath, false, false);
                try {
                    Log.i("TAG", "Key2:"+mTitle + "-" + mId);
                    String strImageList = PrefHelper.getString(mTitle + "-" + mId, "");
                    JSONObject objImage = new JSONObject();
                    objImage.put(String.valueOf(imageSelectionId), compressedPath);
                    JSONArray objImageList;
                    if(strImageList.length() > 0) {
                        objImageList = new JSONArray(strImageList);
                    }
                    else
                    {
                        objImageList = new JSONArray();
                    }
                    objImageList.put(objImage);
                    PrefHelper.setString(mTitle + "-" + mId, objImageList.toString());

                    JSONObject jObj = new JSONObject();
                    jObj.put("id", imageSelectionId);
                    jObj.put("title", imageTitle);
                    jObj.put("value", compressedPath);

                    CheckAndAdd(jObj, String.valueOf(imageSelectionId));
                    if(!wfProgress)
                    SaveForm(0);
                    CheckThread();
                }catch(Exception e){
                    e.printStackTrace();
                }

                }
                break;
        }
    }

    /**
     * Receives an image field's request, remembers its id and title, and offers take, choose,
     * remove or cancel; choices are told apart by their label text, so the labels and the
     * comparisons must change together.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            imageSelectionId = intent.getIntExtra("id", 0);
            imageTitle = intent.getStringExtra("title");
            final CharSequence[] items = {"Take Photo", "Choose from Library", "Remove", "Cancel"};
            AlertDialog.Builder builder;
            // LOLLIPOP_MR1 and later get the light device-default alert theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle("Add Photo!");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equals("Take Photo")) {

                        cameraIntent();
                    } else if (items[item].equals("Choose from Library")) {
                        galleryIntent();
                    } else if (items[item].equals("Remove")) {
                        removeImage(dialog);
                    } else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    };

    /**
     * Term state for one tab: termId is the tab index set in setTerms, termRequired comes from the
     * Term structure and termStatus records acceptance. checkTerms and isTermAccepted unbox the
     * Boolean fields, so they must be non-null; the no-argument constructor leaves them null.
     */
    class TermItem {

        private int termId;
        private Boolean termRequired, termStatus;

        public TermItem(){

        }

        public TermItem(int termId, Boolean termRequired, Boolean termStatus){
            setTermId(termId);
            setTermRequired(termRequired);
            setTermStatus(termStatus);
        }

        public int getTermId() {
            return termId;
        }

        public void setTermId(int termId) {
            this.termId = termId;
        }

        public Boolean getTermRequired() {
            return termRequired;
        }

        public void setTermRequired(Boolean termRequired) {
            this.termRequired = termRequired;
        }

        public Boolean getTermStatus() {
            return termStatus;
        }

        public void setTermStatus(Boolean termStatus) {
            this.termStatus = termStatus;
        }
    }

}
