package main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that is panned with one finger and zoomed with two, through its image matrix. The
 * image always covers the crop window in the middle of the view: a square of twice the radius for
 * shape 1 (circle), length x breadth for shape 2 (square). Shape 3 (original) keeps the scale type
 * the caller sets, and the view then takes no gestures.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 5f;

	private Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private float mLastX;
	private float mLastY;
	private int mLastPointerCount;
	private int length;
	private int breadth;
	private int radius;
	private int shape;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float factor = detector.getScaleFactor();
						float scale = currentScale();
						float min = minScale();
						// Keeps the zoom between covering the window and MAX_ZOOM times that.
						if (scale * factor < min) {
							factor = min / scale;
						} else if (scale * factor > min * MAX_ZOOM) {
							factor = min * MAX_ZOOM / scale;
						}
						mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						constrain();
						return true;
					}
				});
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setBreadth(int breadth) {
		this.breadth = breadth;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public void setShape(int shape) {
		this.shape = shape;
	}

	/**
	 * A new image (also after a rotation) starts scaled to just cover the window, centred.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitToWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitToWindow();
	}

	private int windowWidth() {
		return shape == 1 ? radius * 2 : length;
	}

	private int windowHeight() {
		return shape == 1 ? radius * 2 : breadth;
	}

	private float minScale() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return 1f;
		}
		return Math.max((float) windowWidth() / d.getIntrinsicWidth(),
				(float) windowHeight() / d.getIntrinsicHeight());
	}

	private float currentScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void fitToWindow() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float scale = minScale();
		mMatrix.reset();
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2f,
				(getHeight() - d.getIntrinsicHeight() * scale) / 2f);
		setImageMatrix(mMatrix);
	}

	/**
	 * Moves the image back so that no edge of it lies inside the crop window.
	 */
	private void constrain() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		float left = (getWidth() - windowWidth()) / 2f;
		float top = (getHeight() - windowHeight()) / 2f;
		float right = left + windowWidth();
		float bottom = top + windowHeight();
		float dx = 0;
		float dy = 0;
		if (rect.left > left) {
			dx = left - rect.left;
		} else if (rect.right < right) {
			dx = right - rect.right;
		}
		if (rect.top > top) {
			dy = top - rect.top;
		} else if (rect.bottom < bottom) {
			dy = bottom - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getScaleType() != ScaleType.MATRIX || getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);

		// The pan follows the centre of the fingers down; a change in their number restarts it.
		int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0;
		float y = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != lifted) {
				x += event.getX(i);
				y += event.getY(i);
				count++;
			}
		}
		x /= count;
		y /= count;
		if (count != mLastPointerCount) {
			mLastX = x;
			mLastY = y;
			mLastPointerCount = count;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			constrain();
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastPointerCount = 0;
			break;
		}
		return true;
	}
}
