/*
 * Provides a text-entry form field with a length limit, a title shown as placeholder hint, and an
 * ok or error icon set by Check. Check runs when the field loses focus and when the keyboard's
 * done action fires. getValue packs the id, the title and the current text into JSON for the form.
 * Init applies all styling and reads mContext, so only the title-taking constructors, which set
 * mContext first, call it.
 */
package fields;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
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

public class StringTextView extends EditText {

    private Boolean mRequired;
    private int mId = 0;
    private String mTitle;
    private String mValue = "";
    Context mContext;

    /**
     * Returning false leaves the action unconsumed, so the default handling, such as moving focus
     * on next, still runs; done also runs Check.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    Check();

            }
            return false;
        }
    };
    //E-Mail
    private String mail;
    private String access;

    public StringTextView(Context context) {
        super(context);
    }

    public StringTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StringTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StringTextView(Context context, String title, int limit, Boolean required, int id, int formid, String value) {
        super(context);
        mRequired = required;
        mTitle = title;
        mValue = value;
        mId = id;
        mContext = context;
        Init(mId, title, limit, required, formid, value);
    }

    /**
     * Same as the other field constructor, with a limit of 64 characters.
     */
    public StringTextView(Context context, String title, Boolean required, int id, int formid, String value) {
        super(context);
        mRequired = required;
        mTitle = title;
        mValue = value;
        mId = id;
        mContext = context;
        Init(mId, title, 64, required, formid, value);
    }

    /**
     * Leaving the field validates it, so the icon reflects the text once the user moves on.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (!focused) {
            Check();
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public String getID() {
        return mId + "";
    }

    /**
     * A non-empty value is set as the text. A null or "" value shows the title as a hint instead,
     * in the required colour for required fields and the hint colour otherwise.
     */
    public void Init(int id, String title, int limit, Boolean required, int formid, String value) {
        mRequired = required;
        mTitle = title;
        if (Build.VERSION.SDK_INT < 23) {
            setTextAppearance(mContext, R.style.StringText);
        } else {
            setTextAppearance(R.style.StringText);
        }
        if (value != null)
            if (!value.equals("")) {
                setText(value);
            } else {
                setHint(title);
            }
        else
            setHint(title);

        if (PrefHelper.getInt(String.valueOf(formid), 0) == 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt(formid + "", 0), mContext));
        }

        if (required)
            setHintTextColor(ContextCompat.getColor(mContext, R.color.required_text));
        else
            setHintTextColor(ContextCompat.getColor(mContext, R.color.hint_color));


        // A limit of 0 falls back to 64 characters. Example: limit 120 allows 120 characters and
        // limit 0 allows 64. setFilters replaces any filters already set.
        InputFilter[] filters = new InputFilter[1];
        if (limit == 0) {
            filters[0] = new InputFilter.LengthFilter(64);
        } else {
            filters[0] = new InputFilter.LengthFilter(limit);
        }
        setFilters(filters);

        // Accepts multi-line text and shows at most ten lines.
        setMaxLines(10);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.cellheight));
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setBackgroundResource(R.drawable.edit_text_holo_light);
        int padding = getResources().getDimensionPixelSize(R.dimen.paddig_def);
        setPadding(padding, 0, padding, 0);
        setOnEditorActionListener(editorActionListener);
    }

    public JSONObject getValue() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", getID());
            jo.put("title", getTitle());
            jo.put("value", getmValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * The typed text, so clearing the box gives "" even when an initial value prefilled it.
     */
    public String getmValue() {
        return getText().toString();
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Replaces the text only; unlike Init, an empty string here does not set a hint.
     */
    public void setValue(String text) {
        setText(text);
    }

    /**
     * Required fields pass only with at least one character; otherwise they get the error icon and
     * false. Optional fields return true whether or not they hold text, and show the ok icon once
     * there is text.
     */
    public Boolean Check() {
        Boolean result = false;
        int iconSize = (int) (getContext().getResources().getDimension(R.dimen.textimage));
        Drawable error = ContextCompat.getDrawable(mContext, R.drawable.menu_cancel);
        error.setBounds(0, 0, iconSize, iconSize);
        Drawable ok = ContextCompat.getDrawable(mContext, R.drawable.menu_ok);
        ok.setBounds(0, 0, iconSize, iconSize);

        if (mRequired) {
            if (getText().toString().length() > 0) {
                setCompoundDrawables(null, null, ok, null);
                result = true;
            } else {
                setCompoundDrawables(null, null, error, null);
            }
        } else {
            if (getText().toString().length() > 0) {
                setCompoundDrawables(null, null, ok, null);
                result = true;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Stays null for fields built with the framework constructors, which never assign mRequired.
     */
    public Boolean getRequired() {
        return mRequired;
    }

}
