/*
 * Lists the locally stored form replies whose submitted flag is 0, newest first, and opens one for
 * editing. InitList reads the reply table through DBHandler, drops rows whose file is gone,
 * attaches each form's thumbnail and sorts by the date and suffix taken from the file name.
 * Tapping a row runs InitFile off the main thread: it loads the form definition from its encrypted
 * file or the API, works out a workflow access level, and has InitFields build one Structure per
 * tab. It then hands the structures to Global, records the opened form in shared preferences and
 * switches to FragmentContent. The delete button removes checked drafts from disk, the database
 * and the list.
 */
package fragments;

import adapters.AdapterCustomList;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import classes.ExistItem;
import classes.Structure;

import com.ebeeze.PRObeta2.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import main.ActivityMain;
import main.DBHandler;
import main.Global;
import main.JsonParser;
import main.PrefHelper;
import main.Security;
import main.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDraft extends ListFragment {

    // Declare Variables
    AdapterCustomList adapter;
    /**
     * Backing list of the adapter; a row's adapter position is its index here, which the delete
     * loop and onListItemClick rely on.
     */
    ArrayList<ExistItem> items;
    /**
     * One Structure per form tab, in tab order, built by InitFields or Init; InitFields sets it to
     * null on a JSON error, which makes InitFile stop without opening the form.
     */
    ArrayList<Structure> structs;
    /**
     * The title, email and upload URL below are filled by InitFile from the form row and later
     * written to shared preferences.
     */
    public String mTitle = "";
    public String mFilename = "";
    public String mEmail = "";
    public String mURL = "";
    /**
     * Set to true only in InitFile's onPostExecute, just before it is stored under "open".
     */
    Boolean mOpened = false;
    /**
     * Form id of the tapped draft; InitFile reads it from this field rather than from its execute
     * argument.
     */
    int mId = 0;
    int id = 0;
    /**
     * Number of tabs found by the last parse.
     */
    int mSize = 0;
    ProgressDialog mProgressDialog;

    CheckBox checkBox;
    LinearLayout shareDelete;
    Button deleteBtn;

    /**
     * Rebuilt by InitList and by InitFile's onPreExecute, and set back to null at the end of
     * InitList; the delete dialog creates one when it finds null.
     */
    DBHandler handler;
    /**
     * Application object, set in onStart; InitFile stores the parsed structures and tab titles in
     * it.
     */
    Global g;
    /**
     * Scratch list that collects the current tab's elements; it is replaced with a new list after
     * each tab is wrapped in a Structure.
     */
    ArrayList<Structure> arr;
    /**
     * Tab titles in tab order, so index i matches structs index i.
     */
    ArrayList<String> tabs;

    /**
     * Weak reference to the host activity taken in onCreate; InitFile checks it before switching
     * fragments.
     */
    private WeakReference<ActivityMain> wrActivity = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_draft, container, false);
        deleteBtn = (Button) rootView.findViewById(R.id.deleteBtn);
        shareDelete = (LinearLayout) rootView.findViewById(R.id.share_delete);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Single choice mode lets the list hold one selected row at a time.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The list is rebuilt on every start, so drafts added or removed elsewhere show up when
        // the user comes back.
        InitList();
        g = (Global) getActivity().getApplication();
        ActivityMain.sendAnalyticsView("Drafts");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wrActivity = new WeakReference<>((ActivityMain) getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.delete));
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the child views currently on screen are examined; each row's
                        // checkbox tag holds its adapter position.
                        if (getListView().getChildCount() != 0) {
                            // Rows are walked from last to first so that removing a higher
                            // position never shifts a lower one still to be removed; with
                            // positions 1 and 3 checked, 3 goes first and 1 still names the same
                            // draft.
                            for (int x = getListView().getChildCount() - 1; x >= 0; x--) {
                                checkBox = (CheckBox) getListView().getChildAt(x).findViewById(R.id.checkBtn);
                                int position = (Integer) checkBox.getTag();
                                if (checkBox.isChecked()) {
                                    checkBox.setChecked(false);
                                    // The file is deleted first, then the reply row is removed by
                                    // that file's absolute path, then the item leaves the list.
                                    File draftFile = new File(adapter.getPath(position));
                                    draftFile.delete();
                                    if (handler == null) {
                                        handler = new DBHandler(getActivity());
                                    }
                                    handler.deleteFormReply(draftFile.getAbsolutePath());
                                    items.remove(position);
                                }
                                adapter.notifyDataSetChanged();
                            }
                            // With no drafts left, the share/delete bar is hidden.
                            if (getListView().getCount() == 0) {
                                shareDelete.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no), null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * The submitted value of the records this list shows: 0, the drafts.
     */
    int listedSubmitted() {
        return 0;
    }

    public void InitList() {
        items = new ArrayList<>();
        // A fresh handler is used for each rebuild.
        handler = new DBHandler(getActivity());
        Cursor c = handler.selectFormReply();
        if (c != null) {
            String path;
            int fid;
            int submitted;
            String name;
            int pos;
            File f;
            // The loop does not move to the first row itself; it reads from the cursor's current
            // position until it passes the last row.
            if (c.getCount() > 0) {
                while (c.isAfterLast() == false) {
                    submitted = c.getInt(c.getColumnIndex("submitted"));
                    if (submitted == listedSubmitted()) {
                        path = c.getString(c.getColumnIndex("filename"));
                        f = new File(path);
                        name = f.getName();
                        // Strips the extension, so "name_DD-MM-YYYY_3.json" becomes
                        // "name_DD-MM-YYYY_3"; pos > 0 leaves a name that only starts with a dot
                        // unchanged.
                        pos = name.lastIndexOf(".");
                        if (pos > 0) {
                            name = name.substring(0, pos);
                        }
                        // A row whose file no longer exists is deleted from the database and not
                        // listed.
                        if (!f.exists()) {
                            handler.deleteFormReply(path);
                        } else {
                            fid = c.getInt(c.getColumnIndex("form_ID"));
                            String imagePath = "";
                            // The thumbnail comes from the form's row; if several rows come back
                            // the last one wins, and it stays "" when none do.
                            if (handler.selectForm(fid) != null) {
                                Cursor formCursor = handler.selectForm(fid);
                                if (formCursor.getCount() > 0) {
                                    while (formCursor.isAfterLast() == false) {
                                        imagePath = formCursor.getString(formCursor.getColumnIndex("img_thumbnail"));
                                        formCursor.moveToNext();
                                    }
                                }
                                formCursor.close();
                            }
                            ExistItem ex = new ExistItem(fid, name, imagePath, path);
                            items.add(ex);
                        }
                        c.moveToNext();
                    } else {
                        c.moveToNext();
                    }
                }
            }
            c.close();
        }
        // Sorted newest first by CustomComparator before the adapter is attached.
        Collections.sort(items, new CustomComparator());
        adapter = new AdapterCustomList(getActivity(), items);
        setListAdapter(adapter);
        // Dropped so the delete dialog and InitFile build their own handlers.
        handler = null;
    }

    public class CustomComparator implements Comparator<ExistItem> {
        @Override
        public int compare(ExistItem o1, ExistItem o2) {
            // Compares o2 to o1, giving descending order; the "yyyy-MM-dd_suffix" keys from
            // getDate sort as strings in date order.
            return getDate(o2.getName()).compareTo(getDate(o1.getName()));
        }
    }

    /**
     * Takes the second-to-last "_" part as a dd-MM-yyyy date and the last part as a suffix, and
     * returns "yyyy-MM-dd_suffix"; "name_DD-MM-YYYY_3" gives "YYYY-MM-DD_3". The name needs at
     * least two parts.
     */
    public String getDate(String name) {
        String[] temp = name.split("_");

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        Date date = null;
        try {
            date = df.parse(temp[temp.length - 2]);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String d = df1.format(date.getTime());

        return d + "_" + temp[temp.length - 1];
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A new element list is started, and the id and path of the tapped draft are recorded
        // before the task runs.
        arr = new ArrayList<>();
        mId = items.get(position).getId();
        mFilename = items.get(position).getPath();
        InitFile it = new InitFile();
        it.execute(mId);
    }

    /**
     * Loads the selected form. It returns null when the form JSON cannot be parsed, and nothing is
     * opened. It returns "" otherwise. noWorkflowUsers marks a workflow form that has no
     * workflow_users; onPostExecute then shows an access warning instead of opening the form.
     */
    public class InitFile extends AsyncTask<Integer, Integer, String> {

        /**
         * Distribution option read from the form row; a stored 1 is turned into 2 before it
         * reaches the preferences.
         */
        int mDistrib;
        Boolean noWorkflowUsers = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The handler is created on the main thread here and then used by doInBackground.
            handler = new DBHandler(getActivity());
            mProgressDialog = new ProgressDialog(getActivity());

            mProgressDialog.setMessage(getResources().getString(R.string.loading_files));
            mProgressDialog.setIndeterminate(false);
            // Horizontal bar from 0 to 100, advanced by the publishProgress steps in
            // doInBackground.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {

            publishProgress(20);
            String path = "";
            JSONObject obj = null;

            // If several form rows match, the values of the last one are kept.
            if (handler.selectForm(mId) != null) {
                Cursor c = handler.selectForm(mId);
                if (c.getCount() > 0) {
                    while (c.isAfterLast() == false) {
                        path = c.getString(c.getColumnIndex("filename"));
                        mTitle = c.getString(c.getColumnIndex("title"));
                        mDistrib = c.getInt(c.getColumnIndex("distribution_option"));
                        mEmail = c.getString(c.getColumnIndex("email"));
                        mURL = c.getString(c.getColumnIndex("upload_URL"));
                        c.moveToNext();
                    }
                }
                c.close();
            }
            if (mDistrib == 1) mDistrib = 2;
            publishProgress(40);
            File f = new File(path);
            String result = "";
            try {
                // The form definition is kept encrypted on disk; an empty result counts as
                // unreadable.
                result = Security.DecryptJSON(path);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // When the file is missing or decrypts to nothing, the form is fetched with form_by_id
            // and saved to the same path, so the next open reads it locally.
            if (!f.exists() | result.equals("")) {
                publishProgress(50);
                result = Utils.apiCommunication("form_by_id", "id", mId + "");
                Utils.SaveFile(path, result);
            }
            try {
                obj = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Unparseable JSON returns null, and onPostExecute then only closes the dialog.
            if (obj == null) {
                return null;
            }
            publishProgress(60);
            int access = 0;
            try {
                // An access level is worked out only for workflow forms while online; offline it
                // stays 0.
                if (obj.has("workflow") && !obj.getString("workflow").equals("0") && new Utils(getActivity()).isOnline()) {
                    JSONArray wfUsers;
                    if (obj.has("workflow_users") && obj.getJSONArray("workflow_users") != null) {
                        wfUsers = obj.getJSONArray("workflow_users");
                    } else {
                        noWorkflowUsers = true;
                        return "";
                    }
                    int i = 0;
                    ArrayList<Integer> accessLevel = new ArrayList<>();
                    for (int count = wfUsers.length(); i < count; i++) {
                        JSONObject users = wfUsers.getJSONObject(i);
                        // An order of "Null" counts as 0; orders 3, 1 and "Null" give levels 3, 1
                        // and 0.
                        accessLevel.add(users.getString("order").equals("Null") ? 0 : Integer.parseInt(users.getString("order")));
                    }
                    // the lowest workflow order is the access level used
                    int smallest = accessLevel.get(0);
                    // Finds the minimum: larger levels are skipped, so 3, 1, 0 ends at 0.
                    for (int level : accessLevel) {
                        if (smallest < level) continue;
                        smallest = level;
                    }
                    access = smallest;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Fills structs and tabs, making a network call first for workflow forms.
            InitFields(result, obj, access);
            if (structs == null) {
                return null;
            }
            publishProgress(80);
            // The parsed tabs are stored in the application object, where they outlast this
            // fragment.
            g.setStructures(structs);
            g.setTabs(tabs);
            mOpened = false;
            publishProgress(100);
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The bar moves even if the user has left the screen; only the message changes below
            // need resources.
            mProgressDialog.setProgress(values[0]);
            // The messages need the screen, which the user may have left.
            if (!isAdded()) return;
            // 50 is published only on the download path and 60 when parsing starts, so the message
            // follows the step.
            if (values[0] == 50) {
                mProgressDialog.setMessage(getResources().getString(R.string.download1));
            }
            if (values[0] == 60) {
                mProgressDialog.setMessage(getActivity().getResources().getString(R.string.parse));
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is closed before the isAdded check, so it never stays open after the user
            // leaves.
            mProgressDialog.dismiss();
            // Nothing more is shown once the user has left the screen.
            if (!isAdded()) return;
            if (noWorkflowUsers) {
                Utils ut = new Utils(getActivity());
                ut.CreateDialog(getActivity().getBaseContext().getResources().getString(R.string.warn), getActivity().getBaseContext().getResources().getString(R.string.checkaccess));
            } else if (result != null) {
                // Records the opened form: its file, title, distribution option, id and targets,
                // with "start" true and "paused" false.
                mOpened = true;
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor edit = SP.edit();
                edit.putString("openedfile", mFilename);
                edit.putBoolean("paused", false);
                edit.putBoolean("open", mOpened);
                edit.putBoolean("start", true);
                edit.putString("title", mTitle);
                edit.putInt("distribution_option", mDistrib);
                edit.putInt("form_id", mId);
                edit.putString("form_target_email", mEmail);
                edit.putString("form_target_url", mURL);
                // The workflow type comes from the "<id>_workflow" entry; only "Yes" gives
                // "workflow", anything else gives "post".
                if (PrefHelper.getString(mId + "_workflow", "No").equals("Yes")) {
                    edit.putString("workflow_type", "workflow");
                } else {
                    edit.putString("workflow_type", "post");
                }
                // apply writes the preferences in the background, without blocking the main
                // thread.
                edit.apply();
                FragmentContent first = new FragmentContent();
                // The fragment is switched only while the activity is still alive and not
                // finishing.
                if (wrActivity.get() != null && !wrActivity.get().isFinishing()) {
                    ((ActivityMain) getActivity()).ChangeFragment(first, "content", null);
                }
            }
        }
    }

    /**
     * Reads the form JSON from path through JsonParser and builds one Structure of elements per
     * tab, plus the tab titles, without tab types or terms handling; a JSON error keeps whatever
     * was built up to that point.
     */
    public void Init(String path) {

        JsonParser jp = new JsonParser(getActivity());
        String json = jp.JsonReader(path);
        Utils u = new Utils(getActivity());

        try {
            JSONObject obj = new JSONObject(json);
            int i, j;
            id = 0;
            JSONArray ja = obj.getJSONArray("form_tabs");
            arr = new ArrayList<>();
            tabs = new ArrayList<>();
            ArrayList<JSONArray> arrays = new ArrayList<>();
            for (i = 0, j = ja.length(); i < j; i++) {
                JSONObject jo1 = ja.getJSONObject(i);

                tabs.add(jo1.getString("title"));

                JSONArray ja1 = jo1.getJSONArray("elements");
                arrays.add(ja1);

            }

            mSize = arrays.size();
            structs = new ArrayList<>();
            for (i = 0; i < arrays.size(); i++) {
                JSONArray jar = arrays.get(i);

                for (j = 0; j < jar.length(); j++) {
                    JSONObject jObject = jar.getJSONObject(j);
                    String type = jObject.getString("type");
                    u.AddByType(arr, type, jObject);
                }
                Structure s = new Structure();
                s.setStructures(arr);
                structs.add(s);
                arr = new ArrayList<>();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void InitFields(String json, JSONObject obj, int access) {

        Utils u = new Utils(getActivity());
        int i, j;

        ArrayList<String> types = new ArrayList<>();
        ArrayList<JSONObject> terms = new ArrayList<>();

        try {

            JSONArray ja;

            // Workflow forms take their tabs from the strip_access reply for the given access
            // level, fetched over the network on the calling thread; other forms use obj as it is.
            if(obj.has("workflow") && !obj.getString("workflow").equals("0")) {

                String result = stripAccess(String.valueOf(mId), access);
                JSONObject newObj = new JSONObject(result);
                ja = newObj.getJSONArray("form_tabs");

            } else {
                ja = obj.getJSONArray("form_tabs");
            }

            arr = new ArrayList<>();
            tabs = new ArrayList<>();
            ArrayList<JSONArray> arrays = new ArrayList<>();
            for (i = 0, j = ja.length(); i < j; i++) {

                JSONObject jo1 = ja.getJSONObject(i);
                String tp = jo1.getString("type");
                tabs.add(jo1.getString("title"));
                JSONArray ja1 = null;
                JSONObject term;
                // A "terms" tab has no elements: it stores null in arrays and its whole object in
                // terms, so arrays and types stay aligned with tabs.
                if (!tp.equals("terms")) {
                    ja1 = jo1.getJSONArray("elements");

                } else {
                    term = jo1;
                    terms.add(term);
                }
                types.add(tp);
                arrays.add(ja1);
            }

            mSize = arrays.size();
            structs = new ArrayList<>();
            int t = 0;
            for (i = 0; i < arrays.size(); i++) {

                JSONArray jar = arrays.get(i);

                // Each null entry takes the next terms object in order; tabs [fields, terms,
                // fields] give arrays [A, null, C], and i = 1 uses terms[0] with t moving to 1.
                if (jar != null) {
                    for (j = 0; j < jar.length(); j++) {

                        JSONObject jObject = jar.getJSONObject(j);
                        String type = jObject.getString("type");
                        u.AddByType(arr, type, jObject);
                    }
                } else {

                    JSONObject term = terms.get(t);
                    u.AddTerm(arr, term);
                    t++;
                }
                Structure s = new Structure();
                // The tab's type is kept on its Structure so terms tabs can be told apart.
                s.setType(types.get(i));
                s.setStructures(arr);
                structs.add(s);
                arr = new ArrayList<>();
            }


        } catch (JSONException e) {

            // On a JSON error, such as no reply from strip_access, structs is cleared so the form
            // is not opened.
            e.printStackTrace();
            structs = null;
        }
    }

    /**
     * Only the checkboxes of rows currently on screen are changed.
     */
    public void selectAll(Boolean state) {
        if (state) {
            for (int x = 0; x < getListView().getChildCount(); x++) {
                checkBox = (CheckBox) getListView().getChildAt(x).findViewById(R.id.checkBtn);
                checkBox.setChecked(true);
            }
        } else {
            for (int x = 0; x < getListView().getChildCount(); x++) {
                checkBox = (CheckBox) getListView().getChildAt(x).findViewById(R.id.checkBtn);
                checkBox.setChecked(false);
            }
        }
    }

    /**
     * Posts function=strip_access with the form id and access level, URL-encoded, with an
     * Authorization header, to the API URL and returns the response body. Any failure returns "",
     * which then fails to parse in InitFields and leaves structs null.
     */
    private String stripAccess(String form_id, int access) {
        String result = "";
        HttpClient httpclient;
        List<NameValuePair> nameValuePairs;
        HttpPost httppost;

        try {
            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(Utils.getApiURL());
            nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("function", "strip_access"));
            nameValuePairs.add(new BasicNameValuePair("id", form_id));
            nameValuePairs.add(new BasicNameValuePair("access", String.valueOf(access)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF8"));
            httppost.addHeader("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>");
            HttpResponse response = httpclient.execute(httppost);
            result = EntityUtils.toString(response.getEntity());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
