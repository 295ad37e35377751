/*
 * A multi-line free-text form field: an EditText that starts with a stored value or shows its
 * title as a hint, with a taller minimum height and no character filter. Validation runs on the
 * keyboard's Done action and when focus leaves the field. It marks the field with an ok or error
 * icon and reports whether it passes. getValue returns the id, title and current text as a
 * JSONObject. The text size comes from a preference keyed by the form id.
 */
package fields;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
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

public class ParagraphView extends EditText {

    private String mTitle;
    private int mId;
    /**
     * This field is public, unlike in the other field views, so callers can read or change whether
     * the field is required after it is built; Check reads it on each call.
     */
    public Boolean mRequired;
    private String mail;
    private String access;
    private String mValue = "";
    Context mContext;
    public ParagraphView(Context context) {
        super(context);
    }

    /**
     * Only this constructor fills the fields and runs Init, and Check relies on mContext and
     * mRequired being set here.
     */
    public ParagraphView(Context context, String title, Boolean required, int id, int formId, String mValue) {
        super(context);

        this.mRequired = required;
        this.mTitle = title;
        this.mValue = mValue;
        this.mId = id;
        this.mContext = context;

        Init(mId, title, required, formId, mValue);
    }

    public String getID() {

        return this.mId + "";
    }

    private void Init(int id, String title, Boolean required, int formId, String mValue) {
        // API 23 added the setTextAppearance that takes only a style, and earlier versions need
        // the Context variant.
        if (Build.VERSION.SDK_INT < 23) {
            setTextAppearance(mContext, R.style.DefaultEdittext);
        } else {
            setTextAppearance(R.style.DefaultEdittext);
        }
        // A stored non-empty value becomes the text, and anything else shows the title as a hint.
        if (mValue != null) {
            if (!mValue.equals(""))
                setText(mValue);
            else
                setHint(title);
        } else
            setHint(title);

        // A saved size of 0 means no size was set for this form, so Locals.FONT_SIZE is used. The
        // chosen number goes through Utils.convertToPixel and is set in raw pixels.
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
        setTextColor(ContextCompat.getColor(mContext, R.color.edittext));

        setMaxLines(10);

        // Uses multicellheight instead of cellheight to leave room for several lines, up to the
        // ten allowed by setMaxLines.
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.multicellheight));
        setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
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
            // Returning false lets the default Done behaviour run after the check.
            return handled;
        }
    };

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (!focused) {
            // Checking when focus is lost marks the field as soon as the user moves on.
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
     * The typed text, so a cleared field gives "" even when a stored value prefilled it. An empty
     * string is returned rather than null.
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
     * Optional fields always pass and get the ok icon only when they hold text. Required fields
     * pass only with at least one character, and otherwise show the error icon and return false.
     * The icons are given explicit bounds from the textimage dimension because
     * setCompoundDrawables uses those bounds as they are.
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
                check = true;

            } else
                check = true;
        }
        return check;
    }

    public Boolean getRequired() {
        return this.mRequired;
    }

}
