/*
 * An editable email field that validates its text against the platform email pattern. Init applies
 * the style, per-form text size and multi-line email input, and shows either the prepopulated text
 * or the title as a hint. Check runs when the keyboard's Done action fires and when the field
 * loses focus, setting an ok or error icon at the end of the text. getValue reports the current
 * text, so a prepopulated value is only the starting content.
 */
package fields;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Patterns;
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

/**
 * An email field that shows the title as a hint unless prepopulated text is given. mValue keeps
 * the prepopulated value.
 */
public class EmailView extends EditText {
    private String mTitle;
    private int mId;
    private Boolean mRequired;
    private String mail, access;

    Context mContext;

    private String mValue = "";

    /**
     * Skips Init and leaves mRequired null; Check needs the full constructor.
     */
    public EmailView(Context context) {
        super(context);
    }

    /**
     * mContext must be assigned before Init, which uses it for the style, colours and text size.
     */
    public EmailView(Context context, String title, Boolean required, int id, int formId, String prepopulated) {
        super(context);

        mRequired = required;
        mTitle = title;
        mValue = prepopulated;
        mId = id;
        mContext = context;
        Init(mId, title, required, formId, prepopulated);
    }

    public String getID() {
        return "" + mId;
    }

    public void Init(int id, String title, Boolean required, int formId, String prepopulated) {

        if (Build.VERSION.SDK_INT < 23) {
            setTextAppearance(mContext, R.style.DefaultEdittext);
        } else {
            setTextAppearance(R.style.DefaultEdittext);
        }
        // A null or empty prepopulated value shows the title as a hint instead, so the field
        // starts with no text.
        if (prepopulated != null) {
            if (!prepopulated.equals(""))
                setText(prepopulated);
            else
                setHint(title);
        } else
            setHint(title);
        // Same per-form size rule as the other fields: a non-zero stored value replaces
        // Locals.FONT_SIZE.
        if (PrefHelper.getInt(String.valueOf(formId), 0) == 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt(String.valueOf(formId), 0), mContext));
        }
        // Required fields show their hint in the required colour so an empty required field stands
        // out before Check runs.
        if (required)
            setHintTextColor(ContextCompat.getColor(mContext, R.color.required_text));
        else
            setHintTextColor(ContextCompat.getColor(mContext, R.color.div_background));

        setTextColor(ContextCompat.getColor(mContext, R.color.edittext));

        setSingleLine(false);
        setMaxLines(10);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.cellheight));
        // Email variation plus the multi-line flag; together with setSingleLine(false) and up to
        // 10 lines, long text wraps instead of scrolling sideways.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        setBackgroundResource(R.drawable.edit_text_holo_light);
        int padding = this.getResources().getDimensionPixelSize(R.dimen.paddig_def);
        setPadding(padding, 0, padding, 0);
        // Done button
        setOnEditorActionListener(editorActionListener);

    }

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        // Returning false leaves the Done action unconsumed, so the default handling still runs
        // after Check.
        public boolean onEditorAction(TextView v, int id, KeyEvent ev) {
            if (id == EditorInfo.IME_ACTION_DONE) {
                Check();
            }
            return false;
        }
    };

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

        // Validates only on losing focus, before the superclass handles the change; gaining focus
        // does nothing here.
        if (!focused)
            Check();

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public Boolean Check() {
        Boolean check = false;
        int iconSize = (int) getContext().getResources().getDimension(R.dimen.textimage);
        Drawable error = ContextCompat.getDrawable(mContext, R.drawable.menu_cancel);
        error.setBounds(0, 0, iconSize, iconSize);

        Drawable ok = ContextCompat.getDrawable(mContext, R.drawable.menu_ok);
        ok.setBounds(0, 0, iconSize, iconSize);

        if (mRequired) {
            if (!isEmailValid(getText().toString())) {
                setCompoundDrawables(null, null, error, null);
            } else {
                setCompoundDrawables(null, null, ok, null);
                check = true;
            }
        } else {
            if (getText().toString().length() > 0) {
                if (!isEmailValid(getText().toString()))
                    setCompoundDrawables(null, null, error, null);
                else {
                    setCompoundDrawables(null, null, ok, null);
                    check = true;
                }
            } else {
                setCompoundDrawables(null, null, null, null);
                check = true;
            }

        }
        return check;
    }

    /**
     * Whole-string match against Patterns.EMAIL_ADDRESS; an address found inside longer text does
     * not count.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Replaces the text without calling Check, so the icon keeps its last state until Done or
     * focus loss.
     */
    public void setValue(String text) {

        setText(text);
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
     * The typed text, so clearing a prepopulated field reports "".
     */
    public String getmValue() {
        return getText().toString();
    }

    public Boolean getRequired() {
        return mRequired;
    }
}
