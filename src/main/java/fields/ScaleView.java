/*
 * A slider form field built on SeekBar that maps whole steps onto a range from min to max and
 * draws the current value as bold text over the bar. Init stores min, step and max and sets the
 * bar's maximum to the number of steps. Each change of progress is turned into a value and back
 * into mPos, which onDraw uses to place the text. getText and getValue both compute progress *
 * step + min, and getValue reports it as a number in a JSONObject.
 */
package fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ebeeze.PRObeta2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ScaleView extends SeekBar  {

    private  double mSeekMax = 100;
    private double mStep = 1, mMin = 0, mMax = 100;
    private double mPos = 0;
    private String mTitle;
    private int mId;
    private  Context mContext;
    protected Paint textPaint;
    protected String overlayText;

    public ScaleView(Context context) {
        super(context);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor creates textPaint and runs Init, and both onDraw and writeOnDrawable
     * use textPaint. mPos is set to min here, but Init resets it to step 0 through
     * updateCurrentText(mMin).
     */
    public ScaleView(Context context, String title, String description, int min, int max, int step, String minText, String maxText, int id) {
        super(context);

        this.mContext = context;
        this.mPos = min;
        this.mTitle = title;
        this.mId = id;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.scaletextsize));

        Init(title, description, min, max, step, minText, maxText);
    }

    public String getID() {
        return this.mId + "";
    }
    /**
     * Truncates to an int. With min 0 and step 2, progress 3 gives "6".
     */
    public String getText() {
        return (int) (this.getProgress() * mStep + mMin) + "";
    }


    public void Init(String title, String description, int min, int max, int step, String minText, String maxText){
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.scrubber_progress));
        setThumb(ContextCompat.getDrawable(mContext, R.drawable.scrubber_control));

        int height = getResources().getDimensionPixelSize(R.dimen.cellheight);
        setMeasuredDimension(ViewGroup.LayoutParams.MATCH_PARENT,height / 10);

        int padding = getResources().getDimensionPixelSize(R.dimen.paddig_def) * 2;
        setPadding(padding, padding / 2, padding, padding / 2);
        setOnSeekBarChangeListener(listener);
        this.mStep = step;
        this.mMin = min;
        this.mMax = max;
        // A step of 0 becomes 1, so this division and the one in updateCurrentText never divide by
        // zero. With min 0, max 10 and step 2 this gives 5 steps.
        if (step == 0)
            this.mStep = 1;
        this.mSeekMax = ((double) max - (double) min) / this.mStep;
        setMax((int) mSeekMax);

        updateCurrentText(this.mMin);

    }

    OnSeekBarChangeListener listener = new OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Each callback turns the progress back into a value and passes it to
            // updateCurrentText. That method recomputes mPos and sets the same progress again,
            // which keeps mPos matched to the thumb for onDraw.
            double curr = seekBar.getProgress() * mStep + mMin;
            updateCurrentText(curr);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            double curr = seekBar.getProgress() * mStep + mMin;
            updateCurrentText(curr);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            double curr = seekBar.getProgress() * mStep + mMin;
            updateCurrentText(curr);

        }
    };


    public void updateCurrentText(double value) {
        // set the new current pos in data so it can be retrieved later
        mPos = (int)((value - mMin) / mStep);
        // The value becomes a step index by truncation. With min 0 and step 2, the value 7 gives
        // (7 - 0) / 2 = 3.
        setProgress((int)mPos);
    }

    /**
     * Recomputes the step count with the current min and step and leaves mPos unchanged.
     */
    public void updateSeekMaxValue(double newValue) {
        mMax = newValue;
        mSeekMax = (mMax - mMin) / mStep;
        setMax((int)mSeekMax);
    }

    public JSONObject getValue() {

        JSONObject jo = new JSONObject();
        try {

            jo.put("id", this.getID());
            jo.put("title", this.getTitle());
            jo.put("value", this.getProgress() * mStep + mMin);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }

    @Override
    protected void onDraw(Canvas c) {

        // Places the text proportionally along the width. With width 400, 5 steps, mPos 3, thumb
        // offset 10 and right padding 20, the position is 400 / 5 * 3 - 10 + 20 = 250. It is then
        // clamped between the thumb offset and width minus thumb offset.
        int y = ((getHeight() / 2)+ getThumbOffset()+3);
        double padding = getPaddingRight();
        double totalSeekWidth = getWidth();

        double seekLocation = totalSeekWidth / mSeekMax * mPos;
        seekLocation -= getThumbOffset();
        int x = (int) (seekLocation + padding);
        if (x > (totalSeekWidth - getThumbOffset())) {
            x =  (int)(totalSeekWidth - getThumbOffset());
        }
        if(x<getThumbOffset()){
            x=getThumbOffset();
        }

        // draw the regular text
        c.drawText(getText(), x, y, textPaint);
        // The value text is drawn first, so the bar drawn by super paints over it where they
        // overlap.
        super.onDraw(c);
    }


    public void setValue(double value){
        updateCurrentText(value);
    }

    public String getTitle() {
        return mTitle;
    }


    /*Write text on a copy of the drawable*/
    public BitmapDrawable writeOnDrawable(int drawableId, String text){

        // The decoded bitmap is copied as mutable ARGB_8888 because a Canvas can draw only into a
        // mutable bitmap. textPaint is shared with onDraw, so the size 14 set here also applies to
        // later drawing of the value.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(14);

        Canvas canvas = new Canvas(bm);
        canvas.drawText(text, 4, bm.getHeight() / 2, textPaint);

        return new BitmapDrawable(bm);
    }

}
