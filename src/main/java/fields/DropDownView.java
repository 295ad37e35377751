/*
 * A button-style dropdown field: the button shows the field title until an option is picked from a
 * list dialog, and the picked text then replaces it. Init styles the button, sizes its text from a
 * per-form setting and wires a click handler that builds a fresh dialog over mAdapter each time.
 * Picking an item sets the button text and runs Check, which marks a required field valid once its
 * text differs from the title. getValue, getTextValue and getFrequentValue read the state back
 * from that text alone, so the title string doubles as the empty marker.
 */
package fields;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import java.util.ArrayList;

import main.Locals;
import main.PrefHelper;
import main.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DropDownView extends Button {
    Context mContext;
    private String mTitle;
    /**
     * The Adapter used to create the list items.
     */
    private ArrayAdapter<String> mAdapter;
    private int mId;
    Boolean mReq;
    private String mail, access;
    Activity mActivity;

    /**
     * Skips Init, so mAdapter, mTitle and the click handler stay unset; Check, getValue and the
     * index methods need the full constructor.
     */
    public DropDownView(Context context) {
        super(context);

    }

    /**
     * The activity is stored because it owns the dialog, and the title because Check and
     * getTextValue compare the button text against it; both must be set before Init wires the
     * click handler.
     */
    public DropDownView(Context context, String title, ArrayList<String> options, Boolean required, int id, Activity activity, String type, int formId) {
        super(context);
        mActivity = activity;
        mContext = context;
        mTitle = title;
        mId = id;
        mReq = required;
        Init(mId, title, options, required, formId);

    }

    public String getID() {
        return "" + mId;
    }

    /**
     * Holds the most recently shown dialog so the Close button's listener can dismiss it; each
     * click overwrites it.
     */
    AlertDialog alert;

    private void Init(int id, String title, final ArrayList<String> options, Boolean req, int formId) {

        if (Build.VERSION.SDK_INT < 23) {
            setTextAppearance(mContext, R.style.DefaultEdittext);
        } else {
            setTextAppearance(R.style.DefaultEdittext);
        }
        setText(title);
        if (req)
            setTextColor(ContextCompat.getColor(mContext, R.color.required_text));

        mAdapter = new ArrayAdapter<String>(mContext, R.layout.drop_down_view, options);
        // A per-form text size, looked up with the form id as key, replaces Locals.FONT_SIZE
        // whenever it is not 0; either way the converted value is applied in pixel units.
        if (PrefHelper.getInt(String.valueOf(formId), 0) == 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt(String.valueOf(formId), 0), mContext));
        }
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.cellheight));
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        setBackgroundResource(R.drawable.signbutton_backoground);
        int padding = getResources().getDimensionPixelSize(R.dimen.paddig_def);
        setPadding(padding, 0, padding, 0);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // A new builder and dialog are made on every click, so the list reflects mAdapter
                // as it is at that moment.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        setText(options.get(which).toString());
                        // Revalidates at once so the icon and colour change as soon as an option
                        // is picked.
                        Check();
                    }
                });
                // Custom title view showing the full field title
                TextView titleView = new TextView(mActivity);
                titleView.setText(mTitle);
                // Lets a long title wrap over up to five lines in the dialog header.
                titleView.setMaxLines(5);

                titleView.setPadding(10, 5, 10, 5);

                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                titleView.setTextColor(getResources().getColor(R.color.holo_back));
                builder.setCustomTitle(titleView);
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                    }
                });
                alert = builder.create();
                alert.show();
            }

        });

        setText(title);
    }

    /**
     * Linear search over the adapter by exact string equality. No match also yields 0, the same as
     * the first option; e.g. with options [Red, Blue], "Blue" gives 1 and both "Red" and "Green"
     * give 0.
     */
    public int getElementId(String element) {
        int len = mAdapter.getCount();
        for (int i = 0; i < len; i++) {
            if (mAdapter.getItem(i).toString().equals(element)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Required fields pass only when the button text differs from mTitle, so an option whose text
     * equals the title counts as unpicked. Optional fields always pass and get the normal colour,
     * but their icon is not touched. Both icons are rebuilt at R.dimen.textimage size on each
     * call.
     */
    public Boolean Check() {
        Boolean check = false;
        int iconSize = (int) getContext().getResources().getDimension(R.dimen.textimage);
        Drawable error = ContextCompat.getDrawable(mContext, R.drawable.menu_cancel);
        error.setBounds(0, 0, iconSize, iconSize);

        Drawable ok = ContextCompat.getDrawable(mContext, R.drawable.menu_ok);
        ok.setBounds(0, 0, iconSize, iconSize);
        if (mReq) {
            if (!getText().toString().equals(mTitle)) {
                setCompoundDrawables(null, null, ok, null);
                setTextColor(ContextCompat.getColor(mContext, R.color.edittext));
                check = true;
            } else {
                setCompoundDrawables(null, null, error, null);
                setTextColor(ContextCompat.getColor(mContext, R.color.required_text));
            }
        } else {
            check = true;
            setTextColor(ContextCompat.getColor(mContext, R.color.edittext));
        }
        return check;
    }

    public JSONObject getValue() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", getID());
            jo.put("title", getTitle());
            // getTextValue gives "" while the title is shown, that is when nothing is picked.
            jo.put("value", getTextValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * With title "Country", an untouched field returns "" and a field showing "France" returns
     * "France".
     */
    public String getTextValue() {
        return getText().toString().equals(mTitle) ? "" : getText().toString();
    }

    /**
     * Index of the shown option via getElementId; an untouched field shows the title and so
     * reports 0.
     */
    public int getFrequentValue() {
        return getElementId(getText().toString());
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Black is applied only for non-empty text; empty text is set without a colour change. The
     * text need not be one of the options, and Check is not run.
     */
    public void setValue(String text) {
        if (!text.equals(""))
            setTextColor(Color.BLACK);
        setText(text);
    }

    /**
     * index must be a valid adapter position or ArrayAdapter.getItem throws. Check is not run, so
     * the icon keeps its previous state.
     */
    public void setValue(int index) {

        setTextColor(Color.BLACK);

        setText(mAdapter.getItem(index));
    }
}
