/*
 * A button that opens a checkbox dialog over a list of options and records which are checked. Init
 * drops empty option strings and compacts the rest into mTitles with a parallel mValues array, so
 * every index used by the dialog, setBool, setValues and getValues refers to that compacted list.
 * Each tick calls setBool and then Check, which updates the icon and colour and reports whether a
 * required field has at least one tick. getValues returns the checked positions as a JSON array.
 */
package fields;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.ebeeze.PRObeta2.R;

import java.util.ArrayList;

import main.Locals;
import main.PrefHelper;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleCheckBoxView extends Button {
    private String mTitle;
    private boolean[] mValues;
    private CharSequence[] mTitles;
    private Boolean mRequired;
    Context mContext;
    private int mId;
    private String mail, access;
    private Activity mActivity;

    /**
     * Skips Init, so mValues, mTitles and mRequired stay null unless the full constructor is used.
     */
    public MultipleCheckBoxView(Context context) {
        super(context);
    }

    public MultipleCheckBoxView(Context context, String title, ArrayList<String> options, Boolean required, int id, Activity activity, int formId) {
        super(context);
        mActivity = activity;
        mTitle = title;
        mRequired = required;
        mContext = context;
        mId = id;
        Init(mId, title, options, required, formId);

    }

    public String getID() {
        return "" + mId;
    }

    /**
     * index is a position in mTitles and mValues. An out-of-range value throws.
     */
    public void setBool(int index, Boolean checked) {
        mValues[index] = checked;
    }

    private void Init(int id, String title, ArrayList<String> options, Boolean required, int formId) {

        if (Build.VERSION.SDK_INT < 23) {
            setTextAppearance(mContext, R.style.DefaultEdittext);
        } else {
            setTextAppearance(R.style.DefaultEdittext);
        }
        setText(title);
        // A non-zero per-form size stored under the form id replaces Locals.FONT_SIZE.
        if (PrefHelper.getInt(String.valueOf(formId), 0) == 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt(String.valueOf(formId), 0), mContext));
        }
        if (required)
            setTextColor(ContextCompat.getColor(mContext, R.color.required_text));
        else
            setTextColor(ContextCompat.getColor(mContext, R.color.edittext));
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.cellheight));
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        setBackgroundResource(R.drawable.signbutton_backoground);
        int padding = getResources().getDimensionPixelSize(R.dimen.paddig_def);
        setPadding(padding, 0, padding, 0);
        // Count the non-empty options
        int count = 0;
        for (int i = 0; i < options.size(); i++) {
            if (!options.get(i).equals(""))
                count++;

        }
        // Both arrays are sized to the non-empty count; e.g. options [A, "", B] give mTitles [A,
        // B] and mValues [false, false], and index 1 then means B.
        mValues = new boolean[count];
        mTitles = new CharSequence[count];
        if (options.size() > 0) {
            int cnt = 0;
            for (int i = 0; i < options.size(); i++) {
                if (!options.get(i).equals("")) {
                    mValues[cnt] = false;
                    mTitles[cnt] = options.get(i);
                    cnt++;
                }
            }
        }
        setOnClickListener(new OnClickListener() {
            // Belongs to this listener, so the Close button dismisses the dialog from the latest
            // click.
            AlertDialog alert;

            @Override
            public void onClick(View view) {
                // A new dialog is built on each click from mTitles and mValues, so reopening shows
                // the ticks recorded so far.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // Add a checkbox list
                builder.setMultiChoiceItems(mTitles, mValues, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                        // Updates mValues before Check so the count it reads includes this tick.
                        setBool(indexSelected, isChecked);
                        Check();
                    }
                });
                // Add a Close button
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked Close
                        Check();
                        alert.dismiss();
                    }
                });
                // Create and show the dialog
                alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Required: passes only with at least one tick, and shows the ok or error icon with the
     * matching colour. Optional: always passes and keeps the normal colour; the ok icon is set
     * only when something is ticked.
     */
    public Boolean Check() {

        Boolean check = false;
        int iconSize = (int) getContext().getResources().getDimension(R.dimen.textimage);
        Drawable error = ContextCompat.getDrawable(mContext, R.drawable.menu_cancel);
        error.setBounds(0, 0, iconSize, iconSize);

        Drawable ok = ContextCompat.getDrawable(mContext, R.drawable.menu_ok);
        ok.setBounds(0, 0, iconSize, iconSize);

        int checkedCount = getNumberofValues();
        if (mRequired) {
            if (checkedCount > 0)
                check = true;
        } else
            check = true;

        if (mRequired) {
            if (!check) {
                if (mTitles.length > 1)
                    setCompoundDrawables(null, null, error, null);
                else
                    setCompoundDrawables(null, null, error, null);
                setTextColor(ContextCompat.getColor(mContext, R.color.required_text));
            } else {
                if (mTitles.length > 1)
                    setCompoundDrawables(null, null, ok, null);
                else
                    setCompoundDrawables(null, null, ok, null);
                setTextColor(ContextCompat.getColor(mContext, R.color.edittext));
            }
        } else {
            if (checkedCount > 0) setCompoundDrawables(null, null, ok, null);
            setTextColor(ContextCompat.getColor(mContext, R.color.edittext));
        }

        return check;
    }

    /**
     * Marks each listed position true without clearing others and without running Check; e.g. [0,
     * 2] on [false, false, false] gives [true, false, true]. Positions outside mValues throw.
     */
    public void setValues(int[] array) {
        int pos;
        for (int i = 0; i < array.length; i++) {
            pos = array[i];
            mValues[pos] = true;
        }
    }

    /**
     * Count of true entries in mValues; Check compares it with 0.
     */
    public int getNumberofValues() {
        int count = 0;
        for (Boolean b : mValues)
            if (b)
                count++;

        return count;
    }

    /**
     * value holds positions in the compacted list, e.g. mValues [true, false, true] gives [0, 2],
     * and nothing checked gives an empty array. Option texts are not included, so readers need the
     * same option order to map positions back.
     */
    public JSONObject getValues() {
        JSONArray arr = new JSONArray();
        int idx = 0;
        for (Boolean b : mValues) {
            if (b) {
                arr.put(idx);
            }
            idx++;
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("id", getID());
            jo.put("title", mTitle);
            jo.put("value", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

}
