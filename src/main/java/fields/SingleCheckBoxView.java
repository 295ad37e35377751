/*
 * Presents a yes/no form field as one checkbox labelled with its first option and reports its
 * state in the form's JSON. Check sets an ok or error icon from the checked state and returns
 * whether the field passes. Attaching a change listener also runs Check, so the icon is set when
 * the form wires the field up.
 */
package fields;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ebeeze.PRObeta2.R;

import java.util.ArrayList;

import main.Locals;
import main.PrefHelper;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleCheckBoxView extends CheckBox {
    int mId;
    String mTitle;
    Boolean mRequired;
    //E-Mail
    private String mail;
    private String access;
    ArrayList<String> mOptions;
    Context mContext;

    public SingleCheckBoxView(Context context) {
        super(context);
    }

    public SingleCheckBoxView(Context context, int id, String title, ArrayList<String> options, Boolean required, int formid) {
        super(context);
        mId = id;
        mTitle = title;
        mRequired = required;
        mOptions = options;
        mContext = context;
        // Init reads mOptions and mContext, so they are assigned before it runs.
        Init(mId, formid);
    }

    private void Init(int id, int formid) {
        if (Build.VERSION.SDK_INT < 23) {
            setTextAppearance(mContext, R.style.DefaultEdittext);
        } else {
            setTextAppearance(R.style.DefaultEdittext);
        }
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.cellheight) / 2);
        setBackgroundResource(R.drawable.textlines_bottom);
        int padding = getResources().getDimensionPixelSize(R.dimen.paddig_def);
        setPadding(padding * 4, 0, padding, 0);
        // Only the first option is shown; options must hold at least one entry, or get(0) throws
        // IndexOutOfBoundsException.
        setText(mOptions.get(0));
        if (PrefHelper.getInt(String.valueOf(formid), 0) == 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt(String.valueOf(formid), 0), mContext));
        }
    }

    /**
     * Check runs once when a listener is attached; later toggles update the icon only if the
     * listener itself calls Check.
     */
    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
        Check();
    }

    /**
     * Required: checked gives the ok icon and true, unchecked gives the error icon and false.
     * Optional: checked gives the ok icon and true, unchecked returns false and leaves the icon as
     * it is.
     */
    public Boolean Check() {
        Boolean result = false;
        int iconSize = (int) (getContext().getResources().getDimension(R.dimen.textimage));
        Drawable error = ContextCompat.getDrawable(mContext, R.drawable.menu_cancel);
        error.setBounds(0, 0, iconSize, iconSize);
        Drawable ok = ContextCompat.getDrawable(mContext, R.drawable.menu_ok);
        ok.setBounds(0, 0, iconSize, iconSize);

        if (mRequired) {
            if (!isChecked()) {
                setCompoundDrawables(null, null, error, null);
            } else {
                setCompoundDrawables(null, null, ok, null);
                result = true;
            }
        } else {
            if (isChecked()) {
                setCompoundDrawables(null, null, ok, null);
                result = true;
            }
        }
        return result;
    }

    public String getID() {
        return mId + "";
    }


    public void setValue(Boolean checked) {
        setChecked(checked);
    }


    /**
     * The value is the array [0] when checked and [] when not, with the id and title beside it.
     */
    public JSONObject getValue() {
        JSONArray values = new JSONArray();
        if (isChecked()) {
            values.put(0);
        }
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", getID());
            jo.put("title", mTitle);
            jo.put("value", values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }


}
