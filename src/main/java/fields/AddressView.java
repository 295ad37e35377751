/*
 * Multi-line text field for one form entry that marks itself with an ok or error icon at its right
 * edge. The full constructor stores the title, id and required flag, then calls Init, which styles
 * the field, prefills it or sets a hint, and takes the text size from a per-form preference. Check
 * runs when the keyboard's Done action fires or when focus leaves. getValue packages the id, title
 * and current text as JSON.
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

public class AddressView extends EditText {

    private String mail;
    private String access;

    Context mContext;
    private String mTitle;
    /**
     * Keeps the value passed at construction; getmValue reads the live text instead.
     */
    private String mValue = "";
    private int mId;
    private Boolean mRequired;

    /**
     * Returns false, so the event is not consumed and the default handling for Done still runs
     * after Check.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Check();
            }
            return false;
        }
    };

    /**
     * This constructor leaves mContext, mRequired and mTitle unset, and Check needs the first two,
     * so only the full constructor yields a field that can be checked.
     */
    public AddressView(Context context)
    {
        super(context);
    }

    public Boolean getRequired() {
        return mRequired;
    }

    public AddressView(Context context, String title, String help, Boolean required, int id, int formId, String value)
    {
        super(context);
        mRequired = required;
        mContext = context;
        mTitle = title;
        mValue = value;
        mId = id;
        Init(mId, title, help, required, formId,value);
    }

    private void Init(int id, String title, String help, Boolean required, int formId, String val)
    {
        // Before API 23 only the two-argument setTextAppearance exists; from API 23 on the
        // single-argument form is used.
        if (Build.VERSION.SDK_INT < 23) {
            setTextAppearance(mContext, R.style.DefaultEdittext);
        } else {
            setTextAppearance(R.style.DefaultEdittext);
        }

        // A non-empty value is shown as text; null or "" leaves the field empty, with the title as
        // its hint.
        if(val!=null) {
            if (!val.equals("")) {
                setText(val);
            } else {
                setHint(title);
            }
        }
        else {
            setHint(title);
        }
        // The preference keyed by the form id holds a custom font size. A value of 0, which is
        // also the default when the key is absent, falls back to Locals.FONT_SIZE; both sizes are
        // converted to pixels, hence COMPLEX_UNIT_PX.
        if (PrefHelper.getInt(String.valueOf(formId), 0) == 0){
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        }
        else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt(String.valueOf(formId), 0),mContext));
        }

        if (required)
        {
            setHintTextColor(ContextCompat.getColor(mContext, R.color.required_text));
        }
        else
        {
            setHintTextColor(ContextCompat.getColor(mContext, R.color.hint_color));
        }

        // Up to 10 visible lines, and the multi-line input flag lets the keyboard's Enter key
        // insert line breaks.
        setSingleLine(false);
        setMaxLines(10);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.multicellheight));
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setBackgroundResource(R.drawable.edit_text_holo_light);
        int padding = getResources().getDimensionPixelSize(R.dimen.paddig_def);
        setPadding(padding, 0, padding, 0);
        setOnEditorActionListener(editorActionListener);

    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losing focus validates, so the icon updates as the user moves on; super is still called
        // so normal focus handling runs.
        if (!focused)
        {
            Check();
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public JSONObject getValue()
    {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", getID());
            jo.put("title", getTitle());
            jo.put("value", getmValue());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jo;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getID()
    {
        // Converts the numeric id to text, e.g. 7 gives "7".
        return "" + mId;
    }

    /**
     * The typed text, so a cleared field gives "" even when the value given at construction
     * prefilled it. The result is never null.
     */
    public String getmValue() {
        return getText().toString();
    }

    public void setValue(String value)
    {
        setText(value);
    }

    /**
     * A required field passes only with at least one character, and an optional field always
     * passes. Any non-empty text gets the ok icon, and an empty required field gets the error
     * icon. An empty optional field keeps whatever icon it already had, e.g. an ok icon from
     * earlier text stays after the text is cleared.
     */
    public Boolean Check()
    {
        Boolean check = false;
        // Both icons need explicit bounds because setCompoundDrawables draws them at their set
        // bounds, unlike the WithIntrinsicBounds variant.
        int iconSize = (int) getContext().getResources().getDimension(R.dimen.textimage);
        Drawable error = ContextCompat.getDrawable(mContext, R.drawable.menu_cancel);
        error.setBounds(0, 0, iconSize, iconSize);
        Drawable ok = ContextCompat.getDrawable(mContext, R.drawable.menu_ok);
        ok.setBounds(0, 0, iconSize, iconSize);
            if (mRequired) {
                if (getText().toString().length() > 0) {
                    setCompoundDrawables(null, null, ok, null);
                    check = true;
                } else {
                    setCompoundDrawables(null, null, error, null);
                }
            } else {
                if (getText().toString().length() > 0) {
                    setCompoundDrawables(null, null, ok, null);
                    check = true;
                } else {
                    check = true;
                }

            }

        return check;
    }
}
