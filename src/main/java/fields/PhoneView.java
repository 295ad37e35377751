/*
 * A phone-number form field: an EditText that accepts only the digits 0 to 9, starts with a stored
 * value or its title as a hint, and sizes its text from a per-form preference. When the keyboard's
 * Done action fires or focus leaves, Check matches the text against android.util.Patterns.PHONE
 * and shows an ok or error icon at the right edge. A blank optional field shows no icon and
 * passes. getValue returns the id, title and typed text in a JSONObject.
 */
package fields;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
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

public class PhoneView extends EditText {

    private String mTitle;
    private int mId;
    private Boolean mRequired;
    private String mail;
    private String access;
    private String mValue = "";
    Context mContext;

    public PhoneView(Context context) {
        super(context);
    }

    /**
     * The constructors taking an AttributeSet leave mContext, mRequired and mTitle unset and do
     * not run Init; only the constructor with a title and id prepares the field.
     */
    public PhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PhoneView(Context context, String title, String description, Boolean required, int id, int formId, String mValue) {
        super(context);

        this.mContext = context;
        this.mRequired = required;
        this.mTitle = title;
        this.mValue = mValue;
        this.mId = id;

        Init(mId, title, description, required, formId, mValue);
    }

    public String getID() {

        return this.mId + "";
    }

    /**
     * The annotation covers the Context form of setTextAppearance used below API 23.
     */
    @SuppressWarnings("deprecation")
    public void Init(int id, String title, String description, Boolean required, int formId, String mValue) {

        if (Build.VERSION.SDK_INT < 23) {
            setTextAppearance(mContext, R.style.DefaultEdittext);
        } else {
            setTextAppearance(R.style.DefaultEdittext);
        }
        // A non-empty stored value is shown as text, and null or "" leaves the title as the hint.
        if (mValue != null) {
            if (!mValue.equals(""))
                setText(mValue);
            else
                setHint(title);
        } else
            setHint(title);

        // The form id is the preference key. A result of 0 falls back to Locals.FONT_SIZE, and the
        // size is converted with Utils.convertToPixel and set in pixels.
        int size = PrefHelper.getInt(String.valueOf(formId), 0);
        if (size == 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        else
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt(String.valueOf(formId), 0), mContext));

        if(required){
            setHintTextColor(ContextCompat.getColor(mContext, R.color.required_text));
        }else{
            setHintTextColor(ContextCompat.getColor(mContext, R.color.hint_color));
        }

        setMaxLines(10);

        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.cellheight));
        setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The filter allows digits only, so '+', spaces and brackets cannot be typed even though
        // Patterns.PHONE would accept them.
        setKeyListener(DigitsKeyListener.getInstance("0123456789"));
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
            // false keeps the event unconsumed, so the normal Done handling follows the check.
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

    /**
     * matches() requires the whole text to fit the pattern, not just a part of it, so an empty
     * string never matches.
     */
    boolean isPhoneValid(CharSequence phone) {
        return Patterns.PHONE.matcher(phone).matches();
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
     * Has three outcomes. A required field passes only when the whole text matches Patterns.PHONE,
     * so blank text fails. An optional field with text must match as well. An optional blank field
     * clears every compound icon and passes. Each failing case sets the error icon and returns
     * false, and each passing match sets the ok icon.
     */
    public Boolean Check() {

        Boolean check = false;
        int iconSize = (int) getContext().getResources().getDimension(R.dimen.textimage);
        Drawable error = ContextCompat.getDrawable(mContext, R.drawable.menu_cancel) ;
        error.setBounds(0, 0, iconSize, iconSize);
        Drawable ok = ContextCompat.getDrawable(mContext, R.drawable.menu_ok) ;
        ok.setBounds(0, 0, iconSize, iconSize);
        if (this.mRequired) {
            if (!isPhoneValid(this.getText().toString())) {
                this.setCompoundDrawables(null, null, error, null);
            } else {
                this.setCompoundDrawables(null, null, ok, null);
                check = true;
            }
        } else {
            if (this.getText().toString().length() > 0) {
                if (!isPhoneValid(this.getText().toString())) {
                    this.setCompoundDrawables(null, null, error, null);
                } else {
                    this.setCompoundDrawables(null, null, ok, null);
                    check = true;
                }

            } else {
                // Clearing the drawables removes an icon left by an earlier check after the user
                // empties an optional field.
                this.setCompoundDrawables(null, null, null, null);
                check = true;
            }
        }
        return check;
    }

    public Boolean getRequired() {
        return this.mRequired;
    }
}
