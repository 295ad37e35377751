/*
 * Fitting runs from three places: a one-time global layout listener once the view has a size,
 * onSizeChanged when the width or height changes, and setText when the view already has a positive
 * size and the text is not empty. refitText binary-searches sizes on the off-screen view, then
 * applies the lower bound it found to this view.
 */
package fields;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that searches for the largest text size between MIN_TEXT_SIZE and MAX_TEXT_SIZE that
 * fits its current width and height. It measures the text in an off-screen TextView; setMaxLines
 * allows only one line or no limit.
 */
public class AutoResizeTextView extends TextView {
    /**
     * The bounds are pixel sizes; each trial divides by scaledDensity before setTextSize in SP,
     * which converts the value back to the same pixels.
     */
    private final int MIN_TEXT_SIZE = 10;
    private final int MAX_TEXT_SIZE = 400;

    private TextView mTestView;
    private Paint mTestPaint;
    private boolean mSingleLine = false;
    /**
     * The search stops when the bounds are within half a pixel apart, which takes 10 halvings from
     * the starting gap of 390 (390/1024 ≈ 0.38).
     */
    private final float mThreshold = 0.5f;
    private final float mScaledDensityFactor;


    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScaledDensityFactor = context.getResources()
                .getDisplayMetrics().scaledDensity;

        mTestView = new TextView(context);
        mTestPaint = new Paint();
        // Copies this view's paint, so later measureText calls use the same typeface.
        mTestPaint.set(this.getPaint());

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout()
            {
                // Fits once after the first layout, passing 0 as the old size so onSizeChanged
                // sees a change; the listener then removes itself so it runs only once.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                ViewTreeObserver obs = getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void refitText(String text, final int targetFieldWidth, final int targetFieldHeight)
    {
        // START WITH BOUNDS
        float lowerTextSize = MIN_TEXT_SIZE;
        float upperTextSize = MAX_TEXT_SIZE;

        // RESET BOUNDS ON TEXTVIEW
        this.setMaxWidth(targetFieldWidth);

        // SET AVAILABLE SIZE
        int availableWidth = targetFieldWidth - this.getPaddingLeft()
                - this.getPaddingRight();
        // The space for text is the field size minus padding, e.g. a 300-pixel width with 16
        // pixels of padding on each side leaves 268.
        int availableHeight = targetFieldHeight - this.getPaddingTop()
                - this.getPaddingBottom();

        // SET AVAILABLE SIZE PARAMS ON TESTVIEW AND SET WIDTH
        mTestView.setLayoutParams(new ViewGroup.LayoutParams(
                availableWidth,
                availableHeight));
        mTestView.setMaxWidth(availableWidth);


        // Single line: first search by width, then shrink further only if that size is too tall.
        if (mSingleLine) {
            // TEXT WITH INITIAL SIZES
            while ((upperTextSize - lowerTextSize) > mThreshold)
            {
                float testTextSize = (lowerTextSize + upperTextSize) / 2;

                mTestView.setTextSize(TypedValue.COMPLEX_UNIT_SP, testTextSize
                        / this.mScaledDensityFactor);
                mTestView.setText(text);
                // measure(0, 0) passes UNSPECIFIED specs, so the test view reports its natural
                // size, limited only by the max width set above.
                mTestView.measure(0, 0);

                // A size that reaches the available width becomes the upper bound; otherwise it
                // becomes the lower bound. lowerTextSize ends at the largest tested size that
                // stayed narrower, or at MIN_TEXT_SIZE if none did.
                if (mTestView.getMeasuredWidth() >= availableWidth)
                    upperTextSize = testTextSize;
                else
                    lowerTextSize = testTextSize;
            }

            mTestView.measure(0, 0);

            // If the width-fitted size is too tall, the search repeats between MIN_TEXT_SIZE and
            // that size, this time comparing heights.
            if (mTestView.getMeasuredHeight() > availableHeight)
            {
                upperTextSize = lowerTextSize;
                lowerTextSize = MIN_TEXT_SIZE;

                while ((upperTextSize - lowerTextSize) > mThreshold)
                {
                    float testTextSize = (lowerTextSize + upperTextSize) / 2;
                    mTestView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            testTextSize / this.mScaledDensityFactor);
                    mTestView.setText(text);
                    mTestView.measure(0, 0);

                    if (mTestView.getMeasuredHeight() >= availableHeight)
                        upperTextSize = testTextSize;
                    else
                        lowerTextSize = testTextSize;
                }
            }
        }
        else {

            // TEXT WITH INITIAL SIZES
            while ((upperTextSize - lowerTextSize) > mThreshold)
            {
                float testTextSize = (lowerTextSize + upperTextSize) / 2;

                mTestView.setTextSize(TypedValue.COMPLEX_UNIT_SP, testTextSize
                        / this.mScaledDensityFactor);
                mTestView.setText(text);
                mTestView.measure(0, 0);

                // Multi-line: only height decides, because the test view's max width makes the
                // text wrap instead of growing wider.
                int tempHeight =  mTestView.getMeasuredHeight();
                if (tempHeight >= availableHeight)
                    upperTextSize = testTextSize;
                else
                    lowerTextSize = testTextSize;
            }
            // The paint takes the found size in pixels for measuring single words against the
            // available width.
            mTestPaint.setTextSize(lowerTextSize);

            List<String> oneLineWord = new ArrayList<String>();

            //SPLIT WORDS
            String[] words = text.split(" ");
            for (String word : words) {
                Log.i("tag", "Word: "+word);
                oneLineWord.add(word);
            }

            //IF ONE WORD TO TOO LONG
            for (String word : oneLineWord) {
                if (mTestPaint.measureText(word) >=availableWidth) {
                    List<String> sublist = new ArrayList<String>();
                }
            }
        }
            // SET TEXT SIZE
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, lowerTextSize
                    / this.mScaledDensityFactor);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
    }

    /**
     * Refits only when the size has actually changed; the layout listener passes 0, 0 as the old
     * size to force the first fit.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // CALL REFIT TEXT
        if(w != oldw || h != oldh)
            refitText(this.getText().toString(), w, h);
    }

    @Override
    public void setText(final CharSequence text, BufferType type) {

        int targetFieldWidth = this.getWidth();
        int targetFieldHeight = this.getHeight();
        // No fit happens until the view has been laid out with a positive size, since the layout
        // listener handles that later. The fit runs before super.setText, so it measures the
        // incoming text.
        if (targetFieldWidth > 0 && targetFieldHeight > 0 && text != null && !text.equals("") ) {
            refitText(text.toString(), targetFieldWidth, targetFieldHeight);
        }


        super.setText(text, type);

    }

    @Override
    public void setMaxLines(int maxlines) {
        // Only one line, or no limit (which setSingleLine(false) sets), is supported. Any other
        // count throws, so layouts and callers must not set maxLines to anything else.
        if (maxlines == 1) {
            setSingleLine(true);
        }
        else if (maxlines == Integer.MAX_VALUE) {
            super.setMaxLines(maxlines);
        }
        else {
            throw new UnsupportedOperationException(
                    "MaxLines != 1 are not implemented in AutoFitText yet, use TextView instead");
        }
    }

    /**
     * Records the mode so refitText chooses the width-then-height search for single-line text.
     */
    @Override
    public void setSingleLine(boolean singleLine) {
        mSingleLine = singleLine;
        super.setSingleLine(singleLine);
    }
}
