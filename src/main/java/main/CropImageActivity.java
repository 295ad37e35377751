/*
 * Lets the user position an image and crop it to a circle, a square or the caller's given size,
 * then saves the crop and returns its path. onCreate reads the image path, size, shape, rotate
 * flag and output directory from the intent extras, decodes a downsampled bitmap into a
 * TouchImageView and stacks a CustomOverlay above it in the frame. onClickEvent cancels, rotates
 * the shown bitmap by 90 degrees, or snapshots the view and hands the snapshot to
 * processBitmapImage. The shape, radius, length and breadth fields set in onCreate decide which
 * region processBitmapImage cuts. It then saves the region through GraphicsUtil and finishes with
 * RESULT_OK and the saved path.
 */
package main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ebeeze.PRObeta2.R;

import java.io.File;

public class CropImageActivity extends Activity {
	private DisplayMetrics metrics = new DisplayMetrics();
	public static String WIDTH ="width";
	public static String HEIGHT="height";
	public static String IMAGE_PATH ="imagepath";
	public static String SHAPE ="shape";
	public static String ISROTATE ="isRotate";
	public static String DIRECTORY_PATH ="directoryPath";
	public static String IMAGERATIO ="imageRatio";
	private int width;
	private int height;
	private TouchImageView image;
	// 1 = circle crop, 2 = square crop, 3 = original size
	int shape = 1;
	boolean rotate = true;
	private Button mBtnCancel;
	private ImageView mImgRotate;
	private String directoryPath;
	private Bitmap mBitmap = null;
	private Button mbtnDone;
	/**
	 * Starts at 100; onCreate replaces it with Utils.convertToPixel(100, this), and the circle
	 * crop then takes a square of side 2 * radius.
	 */
	private int radius = 100;
	private FrameLayout frame_lay;
	private int length;
	private int breadth;
	private ImageView mImgZoomInst;
	private int durationInst = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		setContentView(R.layout.ac_crop_image);
		Bundle b = getIntent().getExtras();
		// All views are built only when extras are present; without them image stays null and the
		// frame stays empty.
		if (b != null) {
			String imagePath = b.getString(IMAGE_PATH);
			width = b.getInt(WIDTH);
			height = b.getInt(HEIGHT);
			// getInt returns 0 for a missing key, and 0 matches no case below, so length and
			// breadth stay 0.
			shape = b.getInt(SHAPE);
			if (b.containsKey(ISROTATE)) {
				rotate = b.getBoolean(ISROTATE);
			}
			radius = Utils.convertToPixel(radius, this);
			directoryPath = b.getString(DIRECTORY_PATH);
			image = new TouchImageView(this);

			frame_lay = (FrameLayout) findViewById(R.id.frame_lay);
			mBtnCancel = (Button) findViewById(R.id.btn_cancel);
			mbtnDone = (Button) findViewById(R.id.btn_done);
			mImgZoomInst = (ImageView)findViewById(R.id.iv_imgzoomInst);
			mImgRotate = (ImageView) findViewById(R.id.imgRotate);
			if (!rotate) {

				mImgRotate.setVisibility(View.GONE);
			} else {
				mImgRotate.setVisibility(View.VISIBLE);
			}
			frame_lay.measure(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			int screenPixel[] = Utils.getScreenWidthHeight();
			// With a 1080-pixel-wide screen, shape 1 gives length 1040 and breadth 520, while
			// shape 2 gives a 1040 by 1040 square. Shape 3 uses the full screen size.
			switch (shape) {
			case 1:
				length =(screenPixel[0]) -(2*20);
				breadth =(screenPixel[0]) -(2*20);
				breadth = breadth / 2;
				
				break;
			case 2:
				length = (screenPixel[0]) -(2*20);
				breadth = (screenPixel[0]) -(2*20);
				
				break;
			case 3:

				length = screenPixel[0];
				breadth = screenPixel[1];
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				break;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the image bounds, so inSampleSize can be worked out from
			// screen width and breadth before any pixels are decoded.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			options.inSampleSize = GraphicsUtil.getInstance()
					.calculateInSampleSize(options, screenPixel[0], breadth);
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			mBitmap = BitmapFactory.decodeFile(new File(imagePath)
					.getAbsolutePath(), options);

			image.setLength(length);
			image.setBreadth(breadth);
			image.setRadius(radius);
			image.setShape(shape);
			image.setImageBitmap(mBitmap);

			CustomOverlay customOverlay = new CustomOverlay(this);

			// The overlay gets a radius for the circle, the square's length and breadth, or the
			// caller's requested width and height for shape 3.
			switch (shape) {
			case 1:
				customOverlay.setRadius(radius);
				customOverlay.setLength(0);
				customOverlay.setBreadth(0);
				break;
			case 2:
				customOverlay.setRadius(0);
				customOverlay.setLength(length);
				customOverlay.setBreadth(breadth);
				break;
			case 3:
				customOverlay.setRadius(0);
				customOverlay.setLength(width);
				customOverlay.setBreadth(height);
				
				break;
			}
			customOverlay.setShape(shape);
			customOverlay.setTemplateImage(imagePath);

			frame_lay.addView(image);
			frame_lay.addView(customOverlay);
		}

	}

	public void onClickEvent(View v) {
		switch (v.getId()) {

		case R.id.btn_cancel:
			finish();
			break;
		case R.id.imgRotate:
			try {
				// The old bitmap is recycled only after the rotated copy is set on the view, so
				// the view never draws a recycled bitmap.
				Bitmap oldBitmap = ((BitmapDrawable) image.getDrawable())
						.getBitmap();
				mBitmap = GraphicsUtil.getInstance().makeRotate(oldBitmap, 90);
				image.setImageBitmap(mBitmap);
				oldBitmap.recycle();

			} catch (Exception e) {
				 e.printStackTrace();

			}
			break;
		case R.id.btn_done:
			// The drawing cache holds what the view shows after the user's zoom and pan, so the
			// crop follows the visible framing. The cache is turned off again once it is copied.
			image.setDrawingCacheEnabled(true);
			mBitmap = Bitmap.createScaledBitmap(image.getDrawingCache(), image
					.getWidth(), image.getHeight(), true);
			image.setDrawingCacheEnabled(false);
			processBitmapImage(mBitmap);
			break;

		}

	}

	private void processBitmapImage(Bitmap bitmap) {
		if (shape == 1) {

			mBitmap = bitmap;
			int boundingX = image.getWidth();
			int boundingY = image.getHeight();
			// For example, a 1080 by 1500 view with radius 300 gives a 600-pixel square starting
			// at (240, 450).
			int croppedImageStartX = (boundingX / 2) - radius;
			int croppedImageStartY = (boundingY / 2) - radius;
			if (mBitmap != null) {
				Bitmap finalBitmap = getCroppedImage(croppedImageStartX,
						croppedImageStartY, radius * 2, radius * 2);
				String picPath = GraphicsUtil.getInstance().saveImage(
						finalBitmap, directoryPath);
				finalBitmap.recycle();
				Intent i = new Intent();
				i.putExtra(IMAGE_PATH, picPath);
				setResult(RESULT_OK, i);
				finish();
			}
		} else if (shape == 2) {

			mBitmap = bitmap;
			int boundingX = image.getWidth();
			int boundingY = image.getHeight();
			// This crops the overlay's length x breadth window centred in the view, kept inside the
			// view, so a 1080x1500 view with a 1040 square starts at (20, 230).
			int cropLength = Math.min(length, boundingX);
			int cropBreadth = Math.min(breadth, boundingY);
			int croppedImageStartX = (boundingX / 2) - (cropLength / 2);
			int croppedImageStartY = (boundingY / 2) - (cropBreadth / 2);
			if (mBitmap != null) {
				Bitmap finalBitmap = getCroppedImage(croppedImageStartX,
						croppedImageStartY, cropLength, cropBreadth);
				String picPath = GraphicsUtil.getInstance().saveImage(
						finalBitmap, directoryPath);
				finalBitmap.recycle();
				Intent i = new Intent();
				i.putExtra(IMAGE_PATH, picPath);
				setResult(RESULT_OK, i);
				finish();
			}
		} else if (shape == 3) {

			mBitmap = bitmap;

			int boundingX = width;
			int boundingY = height;

			// Because boundingX and boundingY equal width and height, both start coordinates come
			// out 0, so this cuts width by height from the snapshot's top-left corner.
			int croppedImageStartX = (boundingX / 2) - (width / 2);
			int croppedImageStartY = (boundingY / 2) - (height / 2);
			if (mBitmap != null) {
				Bitmap finalBitmap = getCroppedImage(croppedImageStartX,
						croppedImageStartY, width, height);
				String picPath = GraphicsUtil.getInstance().saveImage(
						finalBitmap, directoryPath);
				finalBitmap.recycle();
				Intent i = new Intent();
				i.putExtra(IMAGE_PATH, picPath);
				setResult(RESULT_OK, i);
				finish();
			} else {

				// Here no result is set and the activity stays open.
				Log.d("System out", "original");
			}

		}

	}

	/**
	 * Cuts from the mBitmap field, not from a parameter; Bitmap.createBitmap throws
	 * IllegalArgumentException if the rectangle runs past that bitmap's edges.
	 */
	public Bitmap getCroppedImage(int x, int y, int width, int height) {

		return Bitmap.createBitmap(mBitmap, x, y,
				width, height);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
