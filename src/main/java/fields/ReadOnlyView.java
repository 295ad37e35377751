/*
 * A fixed label for a form: a TextView that fills the parent's width, is vertically centred and
 * left-aligned with side padding, and shows the given text. Its size comes from the preference
 * keyed by the form id, or from Locals.FONT_SIZE when that preference is 0.
 */
package fields;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import main.Locals;
import main.PrefHelper;
import main.Utils;

public class ReadOnlyView extends TextView {
    Context mContext;
    public ReadOnlyView(Context context) {
        super(context);
    }

    /**
     * formId is used only as the key for the text size preference.
     */
    public ReadOnlyView(Context context, String text, int formId) {
        super(context);
        // mContext must be set before Init because Init reads it for the colour and the text size.
        this.mContext = context;
        Init(text, formId);
    }

    private void Init(String title, int formid) {
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        setTextColor(ContextCompat.getColor(mContext, R.color.edittext));

        int padding = getResources().getDimensionPixelSize(R.dimen.paddig_def);
        setPadding(padding, 0, padding, 0);
        setText(title);
        // 0 means no size is saved for this form. Either value is passed through
        // Utils.convertToPixel and applied in raw pixels.
        int size = PrefHelper.getInt(String.valueOf(formid), 0);
        if (size == 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        else
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt(String.valueOf(formid), 0), mContext));
    }
}
