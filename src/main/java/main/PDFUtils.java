/*
 * Fills form page images with entered values and then bundles such images into a PDF.
 * writeOnImages takes a mutable page bitmap, the field rectangles and a JSON array of id and value
 * pairs. It uses Utils and the Structure list to decide how each field is drawn: checkbox mark,
 * signature, picture, time stamp or text. It renders each one through an off-screen view onto the
 * bitmap and saves the result as a PNG beside the source image. imageToPDF writes one iText page
 * per image path into a folder chosen from stored preferences, and pictures are loaded downsampled
 * to field size through decodeSampledBitmapFromFile.
 */
package main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import classes.Structure;

import com.ebeeze.PRObeta2.R;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import fields.AutoResizeTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDFUtils {

    /**
     * Supplies the resources, the assets and the context that every off-screen view in
     * writeOnImages is built with.
     */
    Context mContext;
    /**
     * Output folder last chosen by imageToPDF, ending with a separator; each call overwrites it.
     */
    private String env = "";
    /**
     * PNG path last built by writeOnImages; each call overwrites it, and the method returns it.
     */
    private String newPath;

    public PDFUtils(Context context) {
        mContext = context;
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request.
     * Example: a 4000x3000 source with a 500x400 request gives halves of 2000x1500. The loop
     * doubles to 2 (2000>500, 1500>400), then to 4 (1000>500, 750>400), and stops because 500 is
     * not greater than 500, so the result is 4 and the image decodes at 1000x750. When the source
     * already fits, or the sizes are still 0, it stays 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes in two passes, the first for the size only and the second for pixels at a reduced
     * scale, so a large file is never fully loaded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, BitmapFactory fills only outWidth and outHeight and returns
        // no bitmap.
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Files named IMG_* are stored in plain form, all others are encrypted
        String shortName = filename.substring(filename.lastIndexOf("/") + 1);

        // When filename has no slash, lastIndexOf gives -1, so shortName is the whole string.
        if (shortName.startsWith("IMG_")) {
            BitmapFactory.decodeFile(filename, options);
        } else {
            Security.DecryptImage(filename, options);
        }


        // Reads outWidth and outHeight from the first pass; if the decoder left them at 0, the
        // sample size stays 1.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // The second pass must clear the bounds-only flag, or no pixels would be returned; the
        // result can be null if decoding fails.
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        if (shortName.startsWith("IMG_")) {
            bitmap = BitmapFactory.decodeFile(filename, options);
        } else {
            bitmap = Security.DecryptImage(filename, options);
        }
        return bitmap;
    }

    /**
     * Draws every field in positions onto bitmap and writes the bitmap as PNG to newPath.
     * valuesString is a JSON array of objects with "id" and "value" strings. views decides each
     * field's kind, fTitle keys the stored picture list and feeds the time stamp, and formId keys
     * the font preferences.
     */
    public String writeOnImages(String fTitle, String imagePath, ArrayList<PdfItem> positions, String valuesString, Bitmap bitmap, ArrayList<Structure> views, int formId) {

        File f = new File(imagePath);
        String name = f.getName();
        int pos = name.lastIndexOf(".");
        // Only a dot after the first character strips an extension, so "page.jpg" becomes "page",
        // while ".png" keeps its whole name.
        if (pos > 0)
            name = name.substring(0, pos);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;


        // Example: "/a/b/page.jpg" gives "/a/b/page-1.png", next to the source image.
        newPath = f.getParent() + File.separator + name + "-1.png";

        JSONArray values = null;
        try {
            values = new JSONArray(valuesString);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        FileOutputStream out = null;

        File file = new File(newPath);
        if (file.exists())
            file.delete();
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The canvas draws straight into the caller's bitmap, so that bitmap must be mutable and
        // comes back altered; it is the same bitmap saved as PNG below.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_OVER);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        Utils ut = new Utils(mContext);

        int len = values.length();
        // These flags live outside the loop and carry over from field to field; each branch that
        // uses a flag resets it to false so the next field starts clear.
        Boolean sig = false, chk = false, image = false;
        JSONArray arr = null;
        for (PdfItem p : positions) {
            JSONObject obj = null;
            String text = "";
            String sigPath = "",iPath = "";
            // Finds this field's value. text is set only by an entry whose id matches, and the
            // scan stops at the first match with a non-empty value. If nothing matches, text stays
            // "" and no flag is set, so the field falls through to the time-stamp branch or draws
            // an empty text view.
            for (int i = 0; i < len; i++) {
                try {
                    obj = values.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The id is stored as a string; an entry whose id cannot be parsed is caught
                    // and skipped.
                    if (p.getId() == Integer.parseInt(obj.getString("id"))) {
                        text = obj.getString("value");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!text.equals("")) {
                    // A checkbox is tested first, then a signature, then a picture; plain text
                    // sets no flag.
                    if (ut.isCheckBoxSTR(views, p.getId())) chk = true;
                    else if (ut.isSignatureSTR(views, p.getId())) {
                        sig = true;
                        sigPath = text;
                    } else if (ut.isImageSTR(views, p.getId())) {
                        image = true;
                        try {
                            // The list stored under fTitle is a JSON array of one-key objects that
                            // map a field id to a picture path, such as [{"12":"a.jpg"}]. Only the
                            // first key of each object is compared, and a later match overwrites
                            // an earlier one.
                            String strImageList = PrefHelper.getString(fTitle, "");
                            JSONArray objImageList = new JSONArray(strImageList);
                            for (int imageIndex = 0; imageIndex < objImageList.length(); imageIndex++) {
                                JSONObject objImage = objImageList.getJSONObject(imageIndex);
                                Iterator<String> keys = objImage.keys();
                                if (keys.hasNext()) {
                                    String key = keys.next();
                                    if (key.equalsIgnoreCase(String.valueOf(p.getId())))
                                        iPath = objImage.getString(String.valueOf(p.getId()));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }

            if (chk) {
                // Draw a mark for each selected option of the checkbox group
                try {
                    // For a checkbox, text is a JSON array of option indices; ["0","2"] marks the
                    // first and third options.
                    arr = new JSONArray(text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                int selectedCount = arr.length();

                ArrayList<PdfItem> elements = p.getElements();
                // The flag is cleared before the null check, so a group without options does not
                // leave chk set for the next field.
                chk = false;
                if (elements == null)
                    continue;
                for (int i = 0; i < selectedCount; i++) {
                    int optionIndex = 0;

                    try {
                        // An entry that fails to parse leaves optionIndex at 0, which marks the
                        // first option.
                        optionIndex = Integer.parseInt(arr.get(i).toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each index picks one option rectangle of the group, which gives the mark's
                    // size and position.
                    PdfItem option = elements.get(optionIndex);
                    final int width = option.getWidth();
                    final int height = option.getHeight();

                    AppCompatImageView imageView = new AppCompatImageView(mContext);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageView.setLayoutParams(lp);
                    // The view is never attached to a window, so it is measured with exact specs
                    // and laid out by hand. Without this it has no size, and its drawing cache
                    // would hold nothing to draw.
                    int specW = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                    int specH = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

                    imageView.measure(specW, specH);
                    imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                    imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.x));
                    imageView.setDrawingCacheEnabled(true);
                    try {
                        // The mark is drawn 2 pixels in from the option's corner; a null cache
                        // ends up in the catch and the mark is skipped.
                        canvas.drawBitmap(imageView.getDrawingCache(), option.getX() + 2, option.getY() + 2, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Turning the cache off releases the captured bitmap before the view is
                    // dropped.
                    imageView.setDrawingCacheEnabled(false);

                }
            } else {
                if (sig) {
                    // For a signature, the value text is the path of an encrypted image; FIT_XY
                    // stretches it to fill the field exactly.
                    final int width = p.getWidth();
                    final int height = p.getHeight();

                    AppCompatImageView imageView = new AppCompatImageView(mContext);

                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageView.setLayoutParams(lp);

                    int specW = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                    int specH = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

                    imageView.measure(specW, specH);
                    imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                    // options is shared by the whole call, so inMutable stays set for every later
                    // decode that uses it.
                    options.inMutable = true;

                    Bitmap signatureBitmap = Security.DecryptImage(sigPath, options);
                    if (signatureBitmap != null) {
                        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            imageView.setElevation(10f);
                        }
                        imageView.setImageBitmap(signatureBitmap);
                    }
                    imageView.setDrawingCacheEnabled(true);
                    try {
                        canvas.drawBitmap(imageView.getDrawingCache(), p.getX(), p.getY(), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    imageView.setDrawingCacheEnabled(false);

                    sig = false;
                } else if (image) {

                    Bitmap scaledBitmap = null;
                    try {
                        // The picture is downsampled by a power of two, so it stays about as large
                        // as the field or larger, then stretched to the field's exact size without
                        // keeping its aspect ratio. If decoding yields null, createScaledBitmap
                        // throws, the exception is caught, and nothing is drawn.
                        Bitmap sampled = decodeSampledBitmapFromFile(iPath, p.getWidth(), p.getHeight());
                        scaledBitmap = Bitmap.createScaledBitmap(sampled, p.getWidth(), p.getHeight(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (scaledBitmap != null)
                        try {
                            canvas.drawBitmap(scaledBitmap, p.getX(), p.getY(), null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    image = false;
                } else if (p.getId() >= 10000000) {
                    // Time-stamp field: stamp image with form title, number and current date on top

                    final int width = p.getWidth();
                    // Ids at or above this threshold take this branch even when no value matched,
                    // because the checks above only fire for a non-empty value.
                    final int height = p.getHeight();
                    AppCompatImageView imageView = new AppCompatImageView(mContext);


                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageView.setLayoutParams(lp);
                    int specW = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                    int specH = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

                    imageView.measure(specW, specH);
                    imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());

                    imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imageView.setElevation(10f);
                    }
                    // The stamp drawable is stretched over the whole field first, and the text is
                    // then drawn on top of it.
                    imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.time_stamp));
                    imageView.setDrawingCacheEnabled(true);

                    try {
                        canvas.drawBitmap(imageView.getDrawingCache(), p.getX(), p.getY(), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    imageView.setDrawingCacheEnabled(false);


                    AutoResizeTextView tv = new AutoResizeTextView(mContext);
                    tv.setTextColor(Color.BLACK);

                    final float scale = mContext.getResources().getDisplayMetrics().scaledDensity;

                    // setTextSize uses scaled pixels, so dividing by scaledDensity aims at about
                    // 14 bitmap pixels; at a density of 3.0 this gives (int) 4.67 = 4 sp, which is
                    // 12 pixels after truncation.
                    int px = (int) (14 / scale);

                    tv.setTextSize(px);

                    tv.setGravity(Gravity.CENTER);
                    tv.setEllipsize(TextUtils.TruncateAt.END); // cut off
                    // fTitle must contain a "-": the part before it is the title and the part
                    // after it is shown as the number. Without one, titleParts[1] throws.
                    String[] titleParts = fTitle.split("-");
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                    String formattedDate = df.format(c.getTime());

                    // Removes runs of two or more digits; "Inspection2024" becomes "Inspection".
                    // After the split, titleParts[0] holds no hyphen.
                    String title = titleParts[0].replaceAll("[-0-9]{2,100}", "");
                    // Only titles longer than 32 characters are cut, and they are cut to 25; a
                    // 40-character title becomes 25 characters plus "...".
                    if (title.length() > 32)
                        title = title.substring(0, 25) + "...";

                    // "Report-7" gives "Report", then "#7", then the current date and time, on
                    // three lines.
                    String timeStamp = title + "\n#" + titleParts[1] + "\n" + formattedDate;
                    text = timeStamp;
                    tv.setText(text);

                    // The text box is a fixed fraction of the field in each direction; a 200-pixel
                    // field width gives w = (int) 148.77 = 148.
                    int w = (int) (0.7438752783964365 * width);
                    int h = (int) (0.7554347826086957 * height);

                    int wm = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
                    int hm = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    tv.setLayoutParams(params);

                    tv.measure(wm, hm);
                    tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
                    tv.setPadding(2, 0, 0, 0);
                    tv.setDrawingCacheEnabled(true);


                    try {
                        // The inset is taken from the text box size w and h, not from the field
                        // size; w = 148 shifts the text about 11 pixels right of the field's x.
                        canvas.drawBitmap(tv.getDrawingCache(), (int) (p.getX() + 0.0757238307349666 * w), (int) (p.getY() + 0.11413043478260869 * h), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tv.setDrawingCacheEnabled(false);
                } else {

                    // Plain text field; font, colour and size come from preferences keyed by
                    // formId, with built-in defaults when they are absent.
                    TextView tv = new TextView(mContext);

                    //***********************get font type from user setting *****************************//

                    String fontType = PrefHelper.getString("form_font_type_" + formId, null);
                    if (fontType != null) {
                        // A stored name "abc" loads the asset "fonts/abc.ttf"; if loading fails,
                        // the exception is caught and the default typeface stays.
                        String location = "fonts/" + fontType + ".ttf";
                        try {
                            Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), location);
                            tv.setTypeface(typeface);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //***********************get text color from user setting *****************************//
                    String fontColor = PrefHelper.getString("form_font_color_" + formId, null);
                    if (fontColor == null)
                        tv.setTextColor(Color.BLACK);
                    else
                        tv.setTextColor(Color.parseColor(fontColor));


                    final float scale = mContext.getResources().getDisplayMetrics().scaledDensity;

                    //***********************get text size from user setting *****************************//
                    Integer fontSize = PrefHelper.getInt("form_font_size_" + formId, 0);
                    int px;
                    // A stored size of 0 means unset, so 16 is used. The division by scaledDensity
                    // aims at that many bitmap pixels: at 3.0, 16 becomes 5 sp, which is 15
                    // pixels.
                    if (fontSize == 0)
                        px = (int) (16 / scale);
                    else
                        px = (int) (fontSize / scale);

                    tv.setTextSize(px);

                    tv.setGravity(Gravity.TOP | Gravity.LEFT);
                    tv.setText(text);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    tv.setLayoutParams(params);

                    // Exact specs clip the text to the field's rectangle; text that does not fit
                    // is cut off, not shrunk.
                    tv.measure(View.MeasureSpec.makeMeasureSpec(p.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(p.getHeight(), View.MeasureSpec.EXACTLY));

                    tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
                    tv.setPadding(2, 0, 0, 0);
                    tv.setDrawingCacheEnabled(true);
                    try {
                        canvas.drawBitmap(tv.getDrawingCache(), p.getX(), p.getY(), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tv.setDrawingCacheEnabled(false);
                }
            }
        }

        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);


        try {
            out.flush();

            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The path is returned even if a step above caught an exception.
        return newPath;
    }

    /**
     * Scales t's text size so the widest line and the stacked line heights fit the given box, but
     * by no more than the factor max. A width or height of 0 falls back to the view's own size
     * minus its padding.
     */
    private void measureTextViewSize(TextView t, float max, float providedWidth, float providedHeight) {

        if (providedWidth == 0) {
            providedWidth = t.getWidth() - t.getPaddingLeft() - t.getPaddingRight();
        }
        if (providedHeight == 0) {
            providedHeight = t.getHeight() - t.getPaddingTop() - t.getPaddingBottom();
        }

        // pix is the number of pixels in one dp on this display, and both measured extents are
        // multiplied by it.
        float pix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mContext.getResources().getDisplayMetrics());

        String[] lines = t.getText().toString().split("\\r?\\n");

        Paint p = new Paint();
        p.setTextScaleX(1f); // default TextScaleX = 1f;
        p.setTextSize(t.getTextSize());
        float usedWidth = 0;
        Rect bounds = new Rect();

        for (int i = 0; i < lines.length; i++) {
            p.getTextBounds(lines[i], 0, lines[i].length(), bounds);
            usedWidth = Math.max(usedWidth, (bounds.right - bounds.left) * pix);
        }
        // The height of the "{" glyph stands for one line, multiplied by the number of lines split
        // at each newline.
        p.getTextBounds("{", 0, 1, bounds);
        float usedHeight = (bounds.bottom - bounds.top) * pix * lines.length;
        float scaleX = providedWidth / usedWidth;
        float scaleY = providedHeight / usedHeight;

        // Example: at size 20 px, a box 200 wide against a measured width of 400 gives scaleX 0.5.
        // With scaleY 2 and max 1.5, the smallest factor, 0.5, wins, and the text becomes 10 px.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * (Math.min(max, Math.min(scaleX, scaleY))));

    }

    /**
     * Writes each image in imagePathes, in order, as one PDF page and returns the PDF path.
     * workflow picks the subfolder when a company name is stored.
     */
    public String imageToPDF(String pdfName, ArrayList<String> imagePathes, Boolean workflow) {

        // imagePathes must hold at least one path, since the first one sets the page size.
        String firstPath = imagePathes.get(0);

        Rectangle pagesize;

        Document document;

        Image image = null;
        try {
            image = Image.getInstance(firstPath);
        } catch (BadElementException e2) {
            e2.printStackTrace();
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }

        // The page size is set once on the Document, so every page takes the first image's size;
        // if that image fails to load, the library's default size is used.
        if (image != null) {
            pagesize = new Rectangle(0, 0, image.getWidth(), image.getHeight());
            document = new Document(pagesize);
        } else {
            document = new Document();
        }

        // With a stored company name, output goes to the user folder under that name, in "pdf" or
        // "workflow" depending on workflow. Without one, it goes to the default folder's "pdf".
        if (!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals("") && !workflow)
            env = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "pdf" + File.separator;
        else if (!PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "").equals("") && workflow)
            env = ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + File.separator + "workflow" + File.separator;
        else
            env = ActivityMain.defaultEnviroment + "pdf" + File.separator;


        String ret = env + pdfName + ".pdf";

        File dir = new File(env);
        if (!dir.exists())
            dir.mkdirs();

        File pdfFile = new File(ret);
        // An empty file is created first; the FileOutputStream below then writes over it.
        if (!pdfFile.exists())
            try {
                pdfFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        try {

            PdfWriter.getInstance(document, new FileOutputStream(env + pdfName + ".pdf"));
            document.open();

            int pages = 0;
            for (String path : imagePathes) {
                image = Image.getInstance(path);
                image.setAbsolutePosition(0, 0);
                document.add(image);
                pages++;
                // A new page is opened only between images, so no blank page follows the last one.
                if (pages < imagePathes.size())
                    document.newPage();
            }
            document.close();

        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * A field's rectangle in bitmap pixels, with its form id and page; a checkbox group holds one
     * PdfItem per option in elements instead.
     */
    public static class PdfItem {
        private int x;
        private int y;
        private int width;
        private int height;
        private int id;
        /**
         * page is set by the constructors but not read anywhere in this class.
         */
        private int page;
        private ArrayList<PdfItem> elements;

        public PdfItem() {
        }

        /**
         * The arguments take height before width, unlike the x then y order before them.
         */
        public PdfItem(int id, int page, int x, int y, int height, int width) {

            setId(id);
            setPage(page);
            setX(x);
            setY(y);
            setHeight(height);
            setWidth(width);
        }

        /**
         * Group constructor: x, y, width and height stay 0, and only the option elements carry
         * positions.
         */
        public PdfItem(int id, int page, ArrayList<PdfItem> elements) {
            setId(id);
            setPage(page);
            setElements(elements);
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public ArrayList<PdfItem> getElements() {
            return elements;
        }

        public void setElements(ArrayList<PdfItem> elements) {
            this.elements = elements;
        }
    }
}
