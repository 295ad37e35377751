package main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Dims the crop screen except for a clear window in its middle: a circle of the radius for shape
 * 1, a length x breadth rectangle for shapes 2 and 3. A template image, when set, is drawn faintly
 * inside the window as a guide; the image under the overlay stays visible through it.
 */
public class CustomOverlay extends View {

	private static final int MASK_COLOR = 0xAA000000;
	private static final int TEMPLATE_ALPHA = 80;

	private int radius;
	private int length;
	private int breadth;
	private int shape;
	private Bitmap mTemplate;
	private Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTemplatePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Path mPath = new Path();

	public CustomOverlay(Context context) {
		super(context);
		mMaskPaint.setColor(MASK_COLOR);
		mTemplatePaint.setAlpha(TEMPLATE_ALPHA);
	}

	public void setRadius(int radius) {
		this.radius = radius;
		invalidate();
	}

	public void setLength(int length) {
		this.length = length;
		invalidate();
	}

	public void setBreadth(int breadth) {
		this.breadth = breadth;
		invalidate();
	}

	public void setShape(int shape) {
		this.shape = shape;
		invalidate();
	}

	/**
	 * Decodes the image at the path, sampled down to about the window's size; null or "" removes
	 * the template.
	 */
	public void setTemplateImage(String path) {
		mTemplate = null;
		int w = shape == 1 ? radius * 2 : length;
		int h = shape == 1 ? radius * 2 : breadth;
		if (path != null && !path.equals("") && w > 0 && h > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = GraphicsUtil.getInstance().calculateInSampleSize(options, w, h);
			options.inJustDecodeBounds = false;
			mTemplate = BitmapFactory.decodeFile(path, options);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		RectF window;
		mPath.reset();
		mPath.setFillType(Path.FillType.EVEN_ODD);
		mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		if (shape == 1) {
			window = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
			mPath.addCircle(cx, cy, radius, Path.Direction.CW);
		} else {
			window = new RectF(cx - length / 2f, cy - breadth / 2f, cx + length / 2f, cy + breadth / 2f);
			mPath.addRect(window, Path.Direction.CW);
		}
		// Even-odd filling leaves the window, which lies inside the full rectangle, unfilled.
		canvas.drawPath(mPath, mMaskPaint);

		if (mTemplate != null && !window.isEmpty()) {
			// Fits the template inside the window, keeping its proportions.
			float scale = Math.min(window.width() / mTemplate.getWidth(),
					window.height() / mTemplate.getHeight());
			float w = mTemplate.getWidth() * scale;
			float h = mTemplate.getHeight() * scale;
			RectF dst = new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
			canvas.drawBitmap(mTemplate, null, dst, mTemplatePaint);
		}
	}
}
