/*
 * Starts CropImageActivity on a solid blue 200x100 PNG, with a shape code, a 150x150 size and an
 * output folder, then checks what it shows and returns. Rotation is seen through the bitmap the
 * TouchImageView currently holds. Done must write a cropped PNG into the folder and return its
 * path with RESULT_OK. Cancel must return RESULT_CANCELED with no intent and no file.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;

import com.ebeeze.PRObeta2.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J12a crop: CropImageActivity started with an image, a shape and a size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

	/**
	 * The output folder given as DIRECTORY_PATH; the cancel test requires it to be absent or empty
	 * afterwards.
	 */
	private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crops");

	/**
	 * The source image is rewritten on each call, so every test starts from the same blue picture.
	 */
	private CropImageActivity start(int shape) throws Exception {
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		File src = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(src)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
				.putExtra(CropImageActivity.IMAGE_PATH, src.getPath())
				.putExtra(CropImageActivity.SHAPE, shape)
				.putExtra(CropImageActivity.WIDTH, 150)
				.putExtra(CropImageActivity.HEIGHT, 150)
				.putExtra(CropImageActivity.DIRECTORY_PATH, dir.getPath());
		// visible() attaches the window, so the views are laid out with real sizes that the crop
		// size depends on.
		return Robolectric.buildActivity(CropImageActivity.class, i).setup().visible().get();
	}

	/**
	 * Child 0 of the frame is the image view and child 1 the overlay, and the image's drawable is
	 * assumed to be a BitmapDrawable.
	 */
	private static Bitmap shown(FrameLayout frame) {
		return ((BitmapDrawable) ((TouchImageView) frame.getChildAt(0)).getDrawable()).getBitmap();
	}

	@Test
	public void imageShowsUnderItsCropWindowRotatesAndDoneReturnsTheCroppedImage() throws Exception {
		CropImageActivity crop = start(2);
		FrameLayout frame = crop.findViewById(R.id.frame_lay);
		assertTrue(frame.getChildAt(1) instanceof CustomOverlay);
		assertEquals(200, shown(frame).getWidth());
		assertEquals(100, shown(frame).getHeight());

		crop.findViewById(R.id.imgRotate).performClick();
		// A rotation swaps the sides, so 200x100 becomes 100x200.
		assertEquals(100, shown(frame).getWidth());
		assertEquals(200, shown(frame).getHeight());

		crop.findViewById(R.id.btn_done).performClick();
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		String path = shadowOf(crop).getResultIntent().getStringExtra(CropImageActivity.IMAGE_PATH);
		// The returned file sits directly inside the folder that was passed in.
		assertEquals(dir.getPath(), new File(path).getParent());
		Bitmap result = BitmapFactory.decodeFile(path);
		// The square window of the overlay: the screen width less a 20 px margin on each side.
		assertEquals(Utils.getScreenWidthHeight()[0] - 2 * 20, result.getWidth());
		assertEquals(result.getWidth(), result.getHeight());
		// The whole source is blue, so the centre of any crop inside the image is blue.
		assertEquals(Color.BLUE, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));
	}

	@Test
	@Config(qualifiers = "land")
	public void squareCropInAWideViewKeepsToTheView() throws Exception {
		CropImageActivity crop = start(2);
		FrameLayout frame = crop.findViewById(R.id.frame_lay);
		crop.findViewById(R.id.btn_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Bitmap result = BitmapFactory.decodeFile(
				shadowOf(crop).getResultIntent().getStringExtra(CropImageActivity.IMAGE_PATH));
		assertEquals(Utils.getScreenWidthHeight()[0] - 2 * 20, result.getWidth());
		assertEquals(frame.getChildAt(0).getHeight(), result.getHeight());
	}

	@Test
	public void cancelReturnsWithoutAnImage() throws Exception {
		CropImageActivity crop = start(1);
		crop.findViewById(R.id.btn_cancel).performClick();
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		assertNull(shadowOf(crop).getResultIntent());
		// No file may be left behind in the output folder.
		assertTrue(!dir.exists() || dir.list().length == 0);
	}
}
