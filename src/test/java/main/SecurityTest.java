/*
 * Robolectric tests of Security's file encryption. setUp stores a random 20-character key under id
 * 1, as on first start. Each test writes a plain file, encrypts it in place with Security.Encrypt
 * and reads it back with DecryptJSON or DecryptImage.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's files are stored encrypted with the per-install key of the encryption table and read
 * back with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	private File dir;

	@Before
	public void setUp() {
		// As ActivityMain does on first start.
		new DBHandler(RuntimeEnvironment.getApplication()).insertKey(1, Security.randomString(20));
		// Test files go in the app's files directory.
		dir = RuntimeEnvironment.getApplication().getFilesDir();
	}

	@Test
	public void jsonFileRoundTrip() throws Exception {
		// The non-ASCII letter checks that the text survives a UTF-8 round trip.
		String json = "[[{\"id\":\"5\",\"value\":\"Jürgen\"}]]";
		File plain = new File(dir, "reply.json");
		Files.write(plain.toPath(), json.getBytes("UTF-8"));

		String path = Security.Encrypt(plain.getAbsolutePath(), ".json");

		// For ".json" the encrypted file keeps the same path.
		assertEquals(plain.getAbsolutePath(), path);
		// ISO-8859-1 maps each byte to one char, so any bytes decode; the plain word "value" must
		// not appear in them.
		assertFalse(new String(Files.readAllBytes(plain.toPath()), "ISO-8859-1").contains("value"));
		assertEquals(json, Security.DecryptJSON(path));
		// FragmentDraft downloads the form again when its file is missing.
		assertEquals("", Security.DecryptJSON(new File(dir, "missing.json").getAbsolutePath()));
	}

	@Test
	public void signatureImageRoundTrip() throws Exception {
		// For ".png" the ".kep" file is written under the same base name with ".png", and the
		// ".kep" file is removed.
		File plain = new File(dir, "_01-02-2024_10-00-00.kep");
		FileOutputStream out = new FileOutputStream(plain);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		byte[] png = Files.readAllBytes(plain.toPath());

		String path = Security.Encrypt(plain.getAbsolutePath(), ".png");

		assertEquals(new File(dir, "_01-02-2024_10-00-00.png").getAbsolutePath(), path);
		assertFalse(plain.exists());
		assertFalse(java.util.Arrays.equals(png, Files.readAllBytes(new File(path).toPath())));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds, decoding fills only outWidth and outHeight.
		options.inJustDecodeBounds = true;
		Security.DecryptImage(path, options);
		assertArrayEquals(new int[] { 40, 30 }, new int[] { options.outWidth, options.outHeight });
		options.inJustDecodeBounds = false;
		// A sample size of 2 halves each side, so width 40 becomes 20; null options decode full
		// size.
		options.inSampleSize = 2;
		assertEquals(20, Security.DecryptImage(path, options).getWidth());
		assertEquals(40, Security.DecryptImage(path, null).getWidth());
	}
}
