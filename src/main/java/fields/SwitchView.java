package fields;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import classes.Structure;

import com.ebeeze.PRObeta2.R;

import fragments.FragmentContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import main.Global;
import main.Locals;
import main.PrefHelper;
import main.Security;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Switch that shows the "yes" field list when on and the "no" list when off. Its state is kept in
 * the form values at index 2, an array of objects keyed by the switch id with "true" or "false" as
 * the value.
 */
public class SwitchView extends RelativeLayout {
    private String mStatus = "false";
    private Boolean mToggled = false;
    private Context mContext;
    private TextView mTitleText;
    private Switch mToggle;
    private LinearLayout layout;
    FragmentContent mFragment;
    private ArrayList<View> views;
    private ArrayList<Structure> mContent = null;
    private int mId;
    Global g;

    /**
     * Only the base view is built here; Init is not run, so the other methods need the full
     * constructor.
     */
    public SwitchView(Context context) {
        super(context);

    }

    public SwitchView(Context context, String title, ArrayList<Structure> yes,
                      ArrayList<Structure> no, Boolean required, FragmentContent fragment, int id, final int formId) {
        super(context);
        mContext = context;
        mFragment = fragment;
        mId = id;

        Init(title, required, yes, no, formId);

    }

    /**
     * The id as a string is the key used in the saved JSON entries.
     */
    public String getID(){
        return ""+mId;
    }

    private void Init(String title, Boolean required,
                      final ArrayList<Structure> yes, final ArrayList<Structure> no, final int formId) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_switch, this);
        this.setDrawingCacheEnabled(false);

        layout = (LinearLayout) findViewById(R.id.switchContent_layout);
        mTitleText = (TextView) findViewById(R.id.switchTitle);
        mToggle = (Switch)  findViewById(R.id.toggleButton1);

        mTitleText.setText(title);
        // A stored size of 0 means none is set for this form, so 14 is used.
        if (PrefHelper.getInt(String.valueOf(formId), 0) == 0) {
            mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        }else {
            mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt(String.valueOf(formId), 0), mContext));
        }
        mToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                ArrayList<Structure> shown = mContent;
                if (isChecked) {
                    mContent = yes;
                } else {
                    mContent = no;
                }
                // Fields of the previous branch are dropped from the layout and from the
                // activity's lists before the other branch is built, otherwise both sets stay
                // registered. Their stored values go only when the other branch replaces them,
                // not when the shown branch is rebuilt to restore its saved state.
                if (layout.getChildCount() > 0) {
                    layout.removeAllViews();
                    if (shown != mContent) {
                        mFragment.RemoveValues(views, mFragment.views);
                        mFragment.RemoveValues(views, mFragment.currentviews);
                    }
                    mFragment.Remove(views);
                    views = new ArrayList<>();
                }
                // mStatus must be set before toggle(), which saves it. setFields runs after it,
                // when mToggled is already true, so the saved value is not read back over the
                // user's choice.
                mStatus = "" + mToggle.isChecked();
                toggle();
                setFields(mContent,formId);

            }

        });

        // Only a saved "true" shows the yes list; "false", a missing value or "" show the no list.
        if (statusContent().equals("true")) {

            mContent = yes;
            setFields(yes,formId);

        } else {

            mContent = no;
            setFields(no,formId);

        }

    }

    // recuper i valori salvati
    public String statusContent() {
        // Returns "" when there are no values or no array at index 2, the value of the first entry
        // holding this id, or "false" when no entry holds it.
        JSONArray switches = null;
        String ret = "false";

        g = (Global) mFragment.getActivity().getApplication();
        JSONArray values = g.getValues();

        if (values == null) {
            ret = "";
        } else if (values.length() > 0) {

            try {
                switches = values.getJSONArray(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (switches != null) {
                for (int i = 0, len = switches.length(); i < len; i++) {
                    try {
                        JSONObject entry = switches.getJSONObject(i);
                        ret = entry.getString("" + mId);

                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            } else {
                ret = "";
            }

        } else {
            ret = "";
        }

        return ret;
    }

    public LinearLayout getLayout() {

        return layout;
    }

    public Boolean getToggleStatus() {

        return mToggle.isChecked();
    }

    public ArrayList<Structure> getContent() {

        return mContent;
    }

    public void setFields(ArrayList<Structure> content,final int formId) {

        if (views == null) {
            views = new ArrayList<View>();
        }

        // Remove before Add keeps each view once in the activity's list when fields are rebuilt.
        Structure s = new Structure();
        s.InitFields(mContext, content, layout, mFragment, views,formId);
        mFragment.Remove(views);
        mFragment.Add(views);

        JSONArray switches;

        // Until the user toggles, the state comes from the saved value, or from the form file when
        // none is saved. setChecked may fire the listener, which calls toggle() first; mToggled is
        // then true, so the nested setFields skips this block.
        if (mToggled == false) {

            String stat = statusContent();
            // The single "|" evaluates both sides; the test passes for either saved value.
            if (stat.equals("true") | stat.equals("false")) {

                switches = setJson();

            } else {

                switches = setJsonOnStart();

            }


            if (switches != null) {

                mFragment.putValue(2, switches);

            } else {

                switches = setJsonOnStart();
                mFragment.putValue(2, switches);
            }

            mToggle.setChecked(Boolean.valueOf(mStatus));

        }

        mFragment.setContentValues();

    }

    /**
     * Writes mStatus into the first entry holding this id, or into a new entry when no entry holds
     * it or the array at index 2 is missing or empty, and sets mToggled.
     */
    public void toggle() {

        JSONArray switches = null;

        g = (Global) mFragment.getActivity().getApplication();
        JSONArray values = g.getValues();

        if (values != null) {

            try {
                switches = values.getJSONArray(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (switches == null) {

            JSONObject obj = new JSONObject();
            switches = new JSONArray();

            try {
                obj.put("" + mId, mStatus);
                switches.put(obj);
                mFragment.putValue(2, switches);
                mToggled = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            if (switches.length() != 0) {

                // One past the last entry stands a new one, which gets this switch when no
                // entry holds it.
                for (int i = 0, len = switches.length(); i <= len; i++) {

                    try {
                        JSONObject entry = i < len ? switches.getJSONObject(i) : new JSONObject();
                        // throws if this entry has no value for this switch
                        if (i < len)
                            entry.getString("" + mId);

                        entry.put("" + mId, mStatus);
                        switches.put(i, entry);

                        mFragment.putValue(2, switches);
                        mToggled = true;

                        break;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            } else {

                JSONObject obj = new JSONObject();

                try {
                    obj.put("" + mId, mStatus);
                    switches.put(obj);
                    mFragment.putValue(2, switches);
                    mToggled = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    // ritorna il json con il valore del toogle e stringe setta il campo status
    public JSONArray setJson() {
        // Copies the saved value for this id into mStatus and replaces the first entry holding it
        // with an object that holds only this id; when no entry holds it, one holding mStatus is
        // appended. Needs values with an array at index 2, as when statusContent returned "true"
        // or "false".
        JSONArray switches = null;
        String status = "";
        JSONObject obj = null;

        g = (Global) mFragment.getActivity().getApplication();
        JSONArray values = g.getValues();

        try {
            switches = values.getJSONArray(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            switches = values.getJSONArray(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0, len = switches.length(); i < len; i++) {

            try {
                JSONObject entry = switches.getJSONObject(i);
                status = entry.getString("" + mId);

                obj = new JSONObject();
                obj.put("" + mId, status);

                switches.put(i, obj);
                mStatus = status;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // After the last entry, if none holds this id, one entry for it is appended.
            if (obj != null) {
                break;
            } else if (i == len - 1) {
                try {
                    obj = new JSONObject();
                    obj.put("" + mId, mStatus);
                    switches.put(obj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

        return switches;

    }

    // setta il json al valore orignale del toggle
    public JSONArray setJsonOnStart() {
        // Builds index 2 from the form file named by the "file" preference, storing the current
        // switch state as a boolean. With no file or no index 2 there, the result holds a single
        // entry for this id.
        String status = "";
        JSONArray switches = null;
        JSONObject obj = null;

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);
        String url = SP.getString("file", "");

        if (!url.equals("")) {
            JSONArray values;
            try {
                values = new JSONArray(Security.DecryptJSON(url));
                switches = values.getJSONArray(2);
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                obj = new JSONObject();
                obj.put("" + mId, mToggle.isChecked());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (switches == null) {

            switches = new JSONArray();
            if (obj == null) {
                obj = new JSONObject();
            }

            try {
                obj.put("" + mId, mToggle.isChecked());
                switches.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
                mStatus = "" + mToggle.isChecked();
            }

        } else if (switches.length() != 0) {

            for (int i = 0, len = switches.length(); i < len; i++) {

                try {
                    JSONObject entry = switches.getJSONObject(i);
                    status = entry.getString("" + mId);

                    // Entries with an empty value are skipped; the first non-empty one is replaced
                    // by obj.
                    if (status.equals("")) {
                        continue;
                    }

                    try {
                        status = obj.getString("" + mId);

                        switches.put(i, obj);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mStatus = status;

                    break;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Whatever the loop found, mStatus ends as the current switch state.
            mStatus = "" + mToggle.isChecked();

        } else {

            if (obj == null) {
                obj = new JSONObject();
            }
            try {
                obj.put("" + mId, mToggle.isChecked());
                switches.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
                mStatus = "" + mToggle.isChecked();
            }

        }

        return switches;

    }

    /**
     * setChecked fires the listener only when the state changes, which rebuilds the fields and
     * saves the new state. Anything but "true", ignoring case, including null, turns the switch
     * off.
     */
    public void setValue(String value) {

        mToggle.setChecked(Boolean.parseBoolean(value));

    }

}
