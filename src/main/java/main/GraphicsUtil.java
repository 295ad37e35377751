package main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers of the crop screen: sample size, rotation and saving the crop as a PNG file.
 */
public class GraphicsUtil {

	private static GraphicsUtil instance;

	private GraphicsUtil() {
	}

	public static synchronized GraphicsUtil getInstance() {
		if (instance == null) {
			instance = new GraphicsUtil();
		}
		return instance;
	}

	/**
	 * Same rule as PDFUtils.calculateInSampleSize: the largest power of two that keeps the image
	 * at least as large as requested.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		return PDFUtils.calculateInSampleSize(options, reqWidth, reqHeight);
	}

	/**
	 * Returns a new bitmap turned clockwise by the given degrees; the source is left as it is.
	 */
	public Bitmap makeRotate(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Writes the bitmap as a PNG under a new time-stamped name in the directory, creating the
	 * directory if needed, and returns the file's path, or null when it cannot be written.
	 */
	public String saveImage(Bitmap bitmap, String directoryPath) {
		File dir = new File(directoryPath);
		dir.mkdirs();
		File file = new File(dir, "crop_" + System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
