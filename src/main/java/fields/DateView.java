/*
 * Button that stands for a date field in a form. It shows its title until a date is set, and a tap
 * opens a DatePickerFragment on the given activity, seeded with today's date. The handler passed
 * to that fragment reads the day, month, year and formatted date from a message bundle, shows the
 * date and runs Check. Check and getTextValue both treat text equal to the title as "no date", and
 * getValue packages the id, title and that value as JSON.
 */
package fields;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ebeeze.PRObeta2.R;

import java.util.Calendar;
import java.util.Locale;

import main.Locals;
import main.PrefHelper;
import main.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DateView extends Button {

    private String mail;
    private String access;
    private String account;

    /**
     * These defaults are overwritten by each tap (with today) and by each handler message; on a
     * tap the month comes from Calendar.MONTH, where 0 is January.
     */
    int mDay =15;
    int mMonth= 5;
    int mYear = 2013;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the view, and handleMessage runs on that thread, where it can update the
     * button.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            Bundle b = msg.getData();
            mDay = b.getInt("set_day");
            mMonth = b.getInt("set_month");
            mYear = b.getInt("set_year");
            setText(b.getString("set_date"));
            Check();
        }
    };

    private Context mContext;
    private String mTitle;
    private int mId;
    private FragmentActivity mActivity;
    private Boolean mRequired;

    /**
     * This constructor sets neither mContext, mRequired nor mActivity, and Check and the picker
     * tap need them, so only the full constructor yields a working field.
     */
    public DateView(Context context)
    {
        super(context);
    }

    public DateView(Context context, String title, String help, Boolean required, FragmentActivity activity, int id, int formId)
    {
        super(context);
        mContext = context;
        mTitle = title;
        mRequired = required;
        mActivity =activity;
        mId = id;
        Init(mId, title, help, formId);
    }

    public String getID()
    {
        return "" + mId;
    }

    public void Init(int id, String title, String help, int formId)
    {

        if (Build.VERSION.SDK_INT < 23) {
            setTextAppearance(mContext, R.style.DefaultEdittext);
        } else {
            setTextAppearance(R.style.DefaultEdittext);
        }

        // The title becomes the button text, and Check and getTextValue compare against it to
        // detect that no date has been set.
        setText(title);

        // Same font-size rule as other fields: a form preference of 0 or an absent one falls back
        // to Locals.FONT_SIZE, and either value is converted to pixels.
        if (PrefHelper.getInt(String.valueOf(formId), 0) == 0){
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        }
        else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt(String.valueOf(formId), 0),mContext));
        }

        if (mRequired) {
            setHintTextColor(ContextCompat.getColor(mContext, R.color.required_text));
        }
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.cellheight));
        setGravity(Gravity.CENTER | Gravity.LEFT);
        setBackgroundResource(R.drawable.signbutton_backoground);
        int padding = getResources().getDimensionPixelSize(R.dimen.paddig_def);
        setPadding(padding, 0, padding, 0);
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap resets the stored date to today before opening the picker, so an
                // earlier picked date is not what the picker is seeded with.
                Calendar c = Calendar.getInstance(Locale.getDefault());
                mDay = c.get(Calendar.DAY_OF_MONTH);
                mMonth = c.get(Calendar.MONTH);
                mYear = c.get(Calendar.YEAR);

                Bundle b = new Bundle();
                b.putInt("set_day", mDay);
                b.putInt("set_month", mMonth);
                b.putInt("set_year", mYear);

                DatePickerFragment newFragment = new DatePickerFragment(mHandler);
                newFragment.setArguments(b);

                // Adds the picker by tag without a container; commit schedules the transaction,
                // and committing after the activity has saved its state throws.
                FragmentManager fm = mActivity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(newFragment, "date_picker");
                ft.commit();

            }
        });

    }

    /**
     * Replaces the picker listener set in Init, since a view keeps only one click listener.
     */
    public void SetButtonClick(View.OnClickListener click)
    {
        setOnClickListener(click);
    }

    public JSONObject getValue()
    {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", getID());
            jo.put("title", getTitle());
            // getTextValue gives an empty string while the title is shown, that is when no date
            // was picked.
            jo.put("value", getTextValue());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Non-empty text is drawn black, while "" keeps the current colour; text must not be null,
     * because equals is called on it.
     */
    public void setValue(String text)
    {
        if (!text.equals("")) {
            setTextColor(Color.BLACK);
        }
        setText(text);
    }

    public String getTitle()
    {
        return mTitle;
    }

    /**
     * A required field passes only when its text differs from the title, and then it gets the ok
     * icon and the normal hint colour; otherwise it gets the error icon and the required colour.
     * An optional field always passes. Because only the title counts as empty, text set to ""
     * through setValue also passes, e.g. required title "Date" with text "" returns true.
     */
    public Boolean Check()
    {
        Boolean check = false;
        Drawable error;
        Drawable ok;
        // Explicit bounds are needed because setCompoundDrawables draws the icons at their set
        // bounds.
        int iconSize = (int) getContext().getResources().getDimension(R.dimen.textimage);
        error = ContextCompat.getDrawable(mContext, R.drawable.menu_cancel);
        error.setBounds(0, 0, iconSize, iconSize);
        ok = ContextCompat.getDrawable(mContext, R.drawable.menu_ok);
        ok.setBounds(0, 0, iconSize, iconSize);
        if (mRequired) {
            if (!getText().toString().equals(mTitle)) {
                setCompoundDrawables(null, null, ok, null);
                check = true;
                setHintTextColor(ContextCompat.getColor(mContext, R.color.hint_color));
            } else {
                setCompoundDrawables(null, null, error, null);
                setHintTextColor(ContextCompat.getColor(mContext, R.color.required_text));
            }
        } else {
            if (!getText().toString().equals(mTitle)) {
                setCompoundDrawables(null, null, ok, null);
            }
            check = true;
            setHintTextColor(ContextCompat.getColor(mContext, R.color.hint_color));
        }

        return check;
    }

    /**
     * With title "Birthday" still shown this returns ""; any other text is returned unchanged.
     */
    public String getTextValue()
    {
        if (getText().toString().equals(mTitle)) {
            return "";
        } else {
            return getText().toString();
        }
    }


    /**
     * Builds and shows a cancelable dialog around the given layout. OK only closes it, because
     * AlertDialog buttons dismiss the dialog after their listener runs, and Cancel cancels it.
     */
    public void CreateDialog(String title, LinearLayout layout) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(layout)
                .setTitle(title)
                .setCancelable(true)
                .setInverseBackgroundForced(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
