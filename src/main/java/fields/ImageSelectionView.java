/*
 * A transparent button that stands for an image field: its label is the title, but getText returns
 * a separate path string that starts as "ImageSelection" and is replaced through setValue. Tapping
 * it sends a broadcast with the field id and title, but only when camera permission is already
 * granted. getValue reports that path, not the visible label.
 */
package fields;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.ebeeze.PRObeta2.R;

import main.Locals;
import main.PrefHelper;
import main.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSelectionView extends Button {
    private String title;
    private int mId;
    private String mPath = "ImageSelection";
    private String mail, access;
    private Context mContext;

    /**
     * Overridden so anything reading getText, including getValue, gets mPath rather than the label
     * set in Init.
     */
    @Override
    public String getText() {
        return mPath;
    }

    public void setValue(String value) {
        mPath = value;
    }

    public ImageSelectionView(Context context) {
        super(context);
    }

    public ImageSelectionView(Context context, String title, int id, int formId) {
        super(context);
        mContext = context;
        this.title = title;
        mId = id;
        Init(id, title, formId);
    }

    public String getID() {
        return "" + mId;
    }


    private void Init(int id, String title, int formId) {
        setOnClickListener(onClickListener);
        setText(title);
        // Clearing the transformation method shows the title exactly as given rather than through
        // the button's default text transformation.
        setTransformationMethod(null);
        setTextColor(ContextCompat.getColor(mContext, R.color.edittext));
        setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        // A non-zero per-form size stored under the form id replaces Locals.FONT_SIZE.
        if (PrefHelper.getInt(String.valueOf(formId), 0) == 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt("" + formId, 0), mContext));
        }

    }

    OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {

            Log.i("TAG", "MID:" + mId);

            // Without a granted CAMERA permission the tap does nothing, and no permission request
            // is made here.
            if (ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                // The id and title extras let a receiver of this action tell which field asked for
                // an image.
                Intent intent = new Intent("fields.imageselection");
                intent.putExtra("id", mId);
                intent.putExtra("title", title);
                mContext.sendBroadcast(intent);
            }
        }

    };

    public JSONObject getValue() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", getID());
            jo.put("title", title);
            jo.put("value", getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    public String getTitle() {
        return title;
    }

}
