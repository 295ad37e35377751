/*
 * Shows a form field as a button that, when tapped, opens a signature dialog, and keeps the stored
 * signature path for the form's JSON. A tap runs Task, which records an orientation code in rot
 * and requests landscape before SignatureDialog builds the dialog on the UI thread. The dialog
 * calls InitPath and load to show any earlier image. Its save button writes the pad through save,
 * passes the encrypted path to the content fragment and refreshes the field's icon with Check.
 * mPath is the state these calls share, and "" means no signature is known yet.
 */
package fields;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ebeeze.PRObeta2.R;
import com.github.gcacace.signaturepad.views.SignaturePad;

import fragments.FragmentContent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import main.ActivityMain;
import main.DBHandler;
import main.Locals;
import main.PrefHelper;
import main.Security;
import main.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureView extends Button {
    private SignaturePad mSignature;
    private ImageButton mCleanButton;
    private Activity mActivity;
    private Context mContext;
    /**
     * Stored signature value, as returned by save or read from the content fragment; getValue and
     * SignatureDialog call InitPath to fill it while it is "".
     */
    String mPath = "";
    FragmentContent mContent;
    Dialog dialog;
    /**
     * The signature dialog now open; SignatureDialog creates a new one on each call, and the back
     * and save handlers dismiss it.
     */
    Dialog alert;
    Boolean mRequired;
    private int mId = 0;
    private String mTitle;
    //E-Mail
    private String mail;
    private String access;
    /**
     * Orientation code captured by Task before the dialog opens: 1, 2, 8 or 9 from
     * getOrientationCode, or the raw Configuration value otherwise. The back and save handlers
     * read it when the dialog closes.
     */
    int rot;

    public SignatureView(Context context) {
        super(context);
    }

    /**
     * Fields are assigned before Init runs because Init reads mRequired, mTitle and mContext;
     * formid selects the per-form font size.
     */
    public SignatureView(Context context, String title, Activity activity, int id, Boolean required, int formid) {
        super(context);
        mContext = context;
        mActivity = activity;
        mRequired = required;
        mTitle = title;
        mId = id;
        Init(mId, formid);
    }

    public String getID() {
        return mId + "";
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Styles the button as a form cell and wires a tap to Task. Below API 23 setTextAppearance
     * needs the Context argument, since the one-argument form was added in API 23. The font size
     * is the integer PrefHelper returns for the form id, or Locals.FONT_SIZE when that integer is
     * 0.
     */
    public void Init(int id, int formid) {
        if (Build.VERSION.SDK_INT < 23) {
            setTextAppearance(mContext, R.style.DefaultEdittext);
        } else {
            setTextAppearance(R.style.DefaultEdittext);
        }
        // Required fields start in the required-text colour, and Check switches to the normal
        // colour once a path exists.
        if (mRequired)
            setTextColor(ContextCompat.getColor(mContext, R.color.required_text));
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.cellheight));
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.signbutton_backoground);
        int padding = getResources().getDimensionPixelSize(R.dimen.paddig_def);
        setPadding(padding, 0, padding, 0);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
                Task();
            }
        });
        setText(mTitle);
        if (PrefHelper.getInt(String.valueOf(formid), 0) == 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(Locals.FONT_SIZE, mContext));
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertToPixel(PrefHelper.getInt(String.valueOf(formid), 0), mContext));
        }
    }

    /**
     * Reads this field's signature from the fragment tagged "content"; if getSignature gives "",
     * the general value for the same id is used instead. mActivity must be an ActivityMain with
     * that fragment attached, or the casts and calls here fail.
     */
    public void InitPath() {
        mContent = ((FragmentContent) ((ActivityMain) mActivity).getSupportFragmentManager().findFragmentByTag("content"));
        mPath = mContent.getSignature(mId);
        if (mPath.equals("")) {
            mPath = mContent.getValues(mId + "");
        }
    }

    /**
     * The background step is empty, so the orientation request in onPreExecute and the dialog
     * built in onPostExecute both run on the UI thread, in that order.
     */
    public void Task() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Captured before the requested orientation takes effect, so it reflects how the
                // screen was held when the field was tapped.
                rot = getOrientationCode();
                // rot uses the codes returned by getOrientationCode()
                if (rot != 2 || rot != 8)
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                SignatureDialog();
            }
        }.execute();
    }


    public String getTitle() {
        return mTitle;
    }

    /**
     * Combines the configuration orientation and the display rotation into one code. Landscape at
     * rotation 0 or 90 gives 2, portrait at 0 or 90 gives 1, landscape at 180 or 270 gives 8, and
     * portrait at 180 or 270 gives 9. Any other orientation value is returned unchanged. Example:
     * a phone held upside down in portrait reports ORIENTATION_PORTRAIT with ROTATION_180, which
     * gives 9.
     */
    public int getOrientationCode() {
        int currentOrientation = getResources().getConfiguration().orientation;
        int currentRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int rotation = currentOrientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE
                && (currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_90)) {
            rotation = 2;
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT
                && (currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_90)) {
            rotation = 1;
        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE
                && (currentRotation == Surface.ROTATION_180 || currentRotation == Surface.ROTATION_270)) {
            rotation = 8;
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT
                && (currentRotation == Surface.ROTATION_180 || currentRotation == Surface.ROTATION_270)) {
            rotation = 9;
        }
        return rotation;
    }

    protected void SignatureDialog() {
        // Loads the current stored value into mPath before the pad exists, so load below can draw
        // the earlier image onto it.
        InitPath();
        LayoutInflater inflater = mActivity.getLayoutInflater();
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.dialog_signature, (ViewGroup) findViewById(R.id.sigfragment_lay_id));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mCleanButton = (ImageButton) v.findViewById(R.id.clean);
        mSignature = (SignaturePad) v.findViewById(R.id.signatureComponent1);
        // The stroke width is a string resource parsed as a float, so that resource must hold a
        // number or parseFloat throws NumberFormatException.
        mSignature.setMaxWidth(Float.parseFloat(mContext.getResources().getString(R.string.sig_strokeWidth)));

        mCleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignature.clear();
            }
        });
        // The save handler reads the form title, the open flag and the opened file name from these
        // default preferences.
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());

        Button back = (Button) v.findViewById(R.id.backbutton);
        Button save = (Button) v.findViewById(R.id.savebutton);

        // Closes without saving: mPath and the fragment's data are left unchanged, sensor-driven
        // orientation is requested again and the dialog is dismissed.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rot == 1)
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                alert.dismiss();
            }
        });
        // The steps run in this order: write the file and replace mPath, store it in the fragment,
        // save the form, then run Check, so the icon reflects the new path. If save returns ""
        // because the write failed, that "" is what gets stored.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference keys "title", "open" and "openedfile" are passed to save() as
                // formid, previous and openedFile.
                mPath = save(SP.getString("title", ""), SP.getBoolean("open", false), SP.getString("openedfile", ""));
                mContent = ((FragmentContent) ((ActivityMain) mActivity).getSupportFragmentManager().findFragmentByTag("content"));
                mContent.AddSignature(mId, mPath);
                mContent.SaveForm(0);
                Check();
                mContent.CheckThread();
                if (rot == 1)
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                alert.dismiss();
            }
        });

        // A new dialog on each call, so alert always points to the one the button handlers should
        // dismiss.
        alert = new Dialog(mActivity, R.style.DialogNoTitleDim);

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // The dialog size is the screen size scaled by factors parsed from string resources.
        // Example: a width factor of 0.9 on a screen 1080 pixels wide gives 972 pixels.
        int dialogWidth = (int) (width * Float.parseFloat(mContext.getResources().getString(R.string.sig_widthDivider)));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.width = dialogWidth;
        lp.height = (int) (height * Float.parseFloat(mContext.getResources().getString(R.string.sig_HeightDivider)));

        if (((ActivityMain) mActivity).mTwoPane) {
            lp.width = (int) (width * Float.parseFloat(mContext.getResources().getString(R.string.sig_widthDivider)));
            lp.height = (int) (height * Float.parseFloat(mContext.getResources().getString(R.string.sig_HeightDivider)));
        }
        if (mPath.equals(""))
            InitPath();
        // Draws the earlier image, if any, onto the pad before the dialog is shown.
        load(mPath);

        // requestWindowFeature has to be called before setContentView, so it is placed ahead of it
        // here.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.getWindow().setAttributes(lp);
        alert.getWindow().setLayout(dialogWidth, lp.height);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back-key and outside touches do not close it; only the back and save buttons do, and
        // both request orientation again first.
        alert.setCancelable(false);
        alert.setContentView(v);
        alert.show();
    }


    /**
     * Returns id, title and the stored path as JSON, calling InitPath first if mPath is still "".
     */
    public JSONObject getValue(int id, String form_id, Boolean opened, String filename) {
        JSONObject jo = new JSONObject();
        if (mPath.equals(""))
            InitPath();
        try {
            jo.put("id", getID());
            jo.put("title", getTitle());
            jo.put("value", mPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Gives the same JSON as the four-argument form.
     */
    public JSONObject getValue() {
        JSONObject jo = new JSONObject();
        if (mPath.equals(""))
            InitPath();
        try {
            jo.put("id", getID());
            jo.put("title", getTitle());
            jo.put("value", mPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    public void setValue(String path) {
        mPath = path;
    }

    /**
     * Overrides Button's text so callers reading the field get the stored path, not the title
     * shown on the button.
     */
    @Override
    public String getText() {
        return mPath;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Sets the trailing icon and text colour from mPath and returns whether the field passes. A
     * required field with a path gets the ok icon and true; with "" it gets the error icon, the
     * required colour and false. An optional field returns true, and shows the ok icon only when a
     * path exists.
     */
    public Boolean Check() {
        Boolean result = false;
        int iconSize = (int) (mContext.getResources().getDimension(R.dimen.textimage));
        Drawable err = ContextCompat.getDrawable(mContext, R.drawable.menu_cancel);
        err.setBounds(0, 0, iconSize, iconSize);
        Drawable ok = ContextCompat.getDrawable(mContext, R.drawable.menu_ok);
        ok.setBounds(0, 0, iconSize, iconSize);
        if (mRequired)
            if (!mPath.equals("")) {
                setCompoundDrawables(null, null, ok, null);
                setTextColor(ContextCompat.getColor(mContext, R.color.edittext));
                result = true;
            } else {
                setCompoundDrawables(null, null, err, null);
                setTextColor(ContextCompat.getColor(mContext, R.color.required_text));
            }
        else {
            if (!mPath.equals(""))
                setCompoundDrawables(null, null, ok, null);
            setTextColor(ContextCompat.getColor(mContext, R.color.edittext));
            result = true;
        }
        return result;
    }

    /**
     * Looks up the form reply named by path and returns the signature_image value from the last
     * row the loop reads. If the cursor is null or has no rows, the argument is returned
     * unchanged.
     */
    public String getImagePath(String path) {
        DBHandler dbHandler = new DBHandler(mContext);
        Cursor c = dbHandler.selectFormReply(path);
        if (c != null) {
            if (c.getCount() > 0) {
                while (!c.isAfterLast()) {
                    path = c.getString(c.getColumnIndex("signature_image"));
                    c.moveToNext();
                }
            }
            c.close();
        }

        return path;
    }

    /**
     * Parses json as an array of objects and returns the first non-empty value stored under the
     * key equal to id. Example: for id 5 and [{"3":"a"},{"5":"b"}], the first object has no key
     * "5" and is skipped, and the second gives "b". Unparseable JSON or no match returns "".
     */
    public String getSignature(int id, String json) {
        JSONArray signatures = null;
        try {
            signatures = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String signature = "";
        if (signatures != null) {
            int len = signatures.length();
            for (int i = 0; i < len; i++) {
                try {
                    // Get current json object
                    JSONObject obj = signatures.getJSONObject(i);

                    // getString throws when the object lacks this key; the exception is logged and
                    // the loop goes on with signature still "".
                    signature = obj.getString(id + "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!signature.equals(""))
                    return signature;
            }
        }

        return signature;
    }

    /**
     * Copies the pad's strokes into a new bitmap and optionally deletes the earlier file. It
     * writes a PNG to a timestamped .kep file and returns Security.Encrypt of that file's path, or
     * "" when the file cannot be written.
     */
    public String save(String formid, Boolean previous, String openedFile) {

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        Bitmap bitmap = Bitmap.createBitmap(mSignature.getTransparentSignatureBitmap().getWidth(), mSignature.getTransparentSignatureBitmap().getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is cleared to full transparency before the strokes are drawn, so the copy
        // keeps a transparent background in ARGB_8888.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(mSignature.getTransparentSignatureBitmap(), 0, 0, p);
        // With previous set, the earlier reply is looked up by openedFile and its signature_image
        // JSON is read for this field id. The file it names is deleted if present.
        if (previous) {
            String savedSignatures = "";
            DBHandler dbHandler = new DBHandler(mContext);
            Cursor c = dbHandler.selectFormReply(openedFile);
            if (c != null) {
                if (c.getCount() > 0) {
                    while (!c.isAfterLast()) {
                        savedSignatures = c.getString(c.getColumnIndex("signature_image"));
                        c.moveToNext();
                    }
                }
                c.close();
            }
            File f = new File(getSignature(mId, savedSignatures));
            if (f.exists()) {
                f.delete();
            }
        }

        // The file name is built from local day-month-year and hour-minute-second. Two saves
        // within the same second produce the same name, and FileOutputStream truncates and
        // rewrites that file.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy'_'HH-mm-ss", Locale.getDefault());
        String formattedDate = df.format(c.getTime());
        String path = "";
        // Files go under the user environment folder for the stored company name when one exists,
        // otherwise under the default environment folder, in a signtures subfolder in both cases.
        if (!"".equals(PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "")))
            path = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "signtures" + File.separator;
        else
            path = ActivityMain.defaultEnviroment + "signtures" + File.separator;

        File folder = new File(path);
        if (!folder.exists())
            folder.mkdirs();

        File file = new File(path + "_" + formattedDate + ".kep");
        try {
            if (!file.exists())
                file.createNewFile();
            FileOutputStream mFileOutStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, mFileOutStream);
            mFileOutStream.close();
        } catch (Exception e) {
            Log.v("log_tag", e.toString());
            return "";
        }
        return Security.Encrypt(file.getAbsolutePath(), ".png");

    }

    /**
     * Decrypts the stored path to a bitmap and sets it on the pad; a "" path or a null bitmap
     * leaves the pad as it is.
     */
    public void load(String path) {
        if (!path.equals("")) {
            Bitmap bitmap = Security.DecryptImage(path, null);
            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap.copy(Bitmap.Config.ARGB_8888, true));
                mSignature.setSignatureBitmap(bitmap);
                mSignature.draw(canvas);
            }
        }
    }
}
