/*
 * A numeric form field: an EditText that starts with a stored value or shows its title as a hint,
 * accepts only digits and '.', and takes its text size from a per-form preference. Check runs when
 * the keyboard's Done action fires and whenever the field loses focus. It puts an ok or error icon
 * at the right edge and returns whether the field passes. getValue packs the id, title and current
 * text into a JSONObject for the caller.
 */
package fields;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import main.Locals;
import main.PrefHelper;
import main.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberView extends EditText {

    private String mTitle;
    private int mId;
    private Boolean mRequired;
    private String mail;
    private String access;
    private String mValue = "";
    Context mContext;

    public NumberView(Context context) {
        super(context);
    }

    /**
     * Only this constructor stores the context and the required flag and then runs Init, and both
     * Init and Check read mContext and mRequired.
     */
    public NumberView(Context context, String title, String description, String value, String hint, Boolean required, int id, int formid, String mValue) {
        super(context);

        this.mTitle = title;
        this.mValue = mValue;
        this.mRequired = required;
        this.mContext = context;
        this.mId = id;

        Init(mId, title, description, value, hint, required, formid, mValue);
    }

    public String getID() {

        // Concatenation gives the decimal form, so id 7 becomes "7", and getValue sends this
        // string rather than the int.
        return this.mId + "";
    }

    private void Init(int id, String title, String description, String value, String hint, Boolean required, int formid, String mValue) {
        // The one-argument setTextAppearance exists from API 23 on, so older devices need the form
        // that takes a Context.
        if (Build.VERSION.SDK_INT < 23) {
            setTextAppearance(mContext, R.style.DefaultEdittext);
        } else {
            setTextAppearance(R.style.DefaultEdittext);
        }
        // A non-empty stored value becomes the text, while null or "" shows the title as a hint,
        // so an empty field still names itself.
        if (mValue != null) {
            if (!mValue.equals(""))
                setText(mValue);
            else
                setHint(title);
        } else
            setHint(title);

        // The form id, as a string, is the key of a saved text size. 0 means nothing is saved and
        // falls back to Locals.FONT_SIZE. Either number passes through Utils.convertToPixel and is
        // applied as raw pixels.
        int size = PrefHelper.getInt(String.valueOf(formid), 0);
        if (size == 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        else
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt(String.valueOf(formid), 0), mContext));

        if(required){
            setHintTextColor(ContextCompat.getColor(mContext, R.color.required_text));
        }else{
            setHintTextColor(ContextCompat.getColor(mContext, R.color.hint_color));
        }
        setTextColor(ContextCompat.getColor(mContext, R.color.edittext));
        setMaxLines(10);

        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.cellheight));
        setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // This limits the accepted characters to digits and '.'. Check tests only that some text
        // is present, not that it forms a number.
        setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        setBackgroundResource(R.drawable.edit_text_holo_light);

        int padding = getResources().getDimensionPixelSize(R.dimen.paddig_def);
        setPadding(padding, 0, padding, 0);
        setOnEditorActionListener(editorActionListener);
    }

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Check();
            }
            // Returning false leaves the action unconsumed, so the platform's own Done handling
            // still runs after Check.
            return handled;
        }
    };

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (!focused) {
            Check();
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public JSONObject getValue() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", this.getID());
            jo.put("title", this.getTitle());
            jo.put("value", this.getmValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * The typed text, so a cleared field gives "" even when a stored value prefilled it. The
     * result is never null.
     */
    public String getmValue() {
        return this.getText().toString();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setValue(String value) {
        this.setText(value);
    }

    /**
     * Returns true when a required field has text or when the field is optional, and returns false
     * only for a required empty field, which gets the error icon. Both icons are loaded on each
     * call and sized to the textimage dimension, because setCompoundDrawables draws with the
     * bounds already set on each drawable.
     */
    public Boolean Check() {
        Boolean check = false;
        int iconSize = (int) getContext().getResources().getDimension(R.dimen.textimage);
        Drawable error = ContextCompat.getDrawable(mContext, R.drawable.menu_cancel);
        error.setBounds(0, 0, iconSize, iconSize);
        Drawable ok = ContextCompat.getDrawable(mContext, R.drawable.menu_ok);
        ok.setBounds(0, 0, iconSize, iconSize);
        if (this.mRequired) {
            if (this.getText().toString().length() > 0) {
                this.setCompoundDrawables(null, null, ok, null);
                check = true;
            } else {
                this.setCompoundDrawables(null, null, error, null);
            }
        } else {
            if (this.getText().toString().length() > 0) {
                this.setCompoundDrawables(null, null, ok, null);
            }
            check = true;
        }

        return check;
    }

    public Boolean getRequired() {
        return this.mRequired;
    }
}
