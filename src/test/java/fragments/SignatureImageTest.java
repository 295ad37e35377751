/*
 * Tests the signature field 1112 and the image field 1108 of Patient Intake through taps, touch
 * strokes and started intents, without logging in. openSignature opens the pad and draw strokes
 * across it. imageDialog and chooseImage drive the image field's dialog and return the intent the
 * app starts. writeImage makes the image files a camera or a library would supply, and Media
 * answers the app's media store query with Media.path. imageList reads back the paths kept in the
 * form's image list preference.
 */
package fragments;

import static fragments.FillFormTest.field;
import static fragments.FillFormTest.goToTab;
import static fragments.FillFormTest.openForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Switch;

import com.ebeeze.PRObeta2.R;
import com.github.gcacace.signaturepad.views.SignaturePad;

import fields.SignatureView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import main.ActivityMain;
import main.AppTestCase;
import main.PrefHelper;
import main.Security;

/** J11 and J12a: the signature dialog and the image field of form 100. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureImageTest extends AppTestCase {

	/**
	 * A drawn signature is wiped by clean, drawn again and saved as a file, and it is loaded back
	 * into the pad when the draft is opened again.
	 */
	@Test
	public void drawnSignatureIsSavedEncryptedShownAndBackInTheDraft() throws Exception {
		ActivityMain main = skipLogin();
		openForm(main, "Patient Intake");
		goToTab(main, 2, 1112);
		SignaturePad pad = openSignature(main);
		draw(pad);
		assertFalse(pad.isEmpty());
		ShadowDialog.getLatestDialog().findViewById(R.id.clean).performClick();
		assertTrue(pad.isEmpty());
		draw(pad);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.savebutton).performClick();
		// Save closes the dialog right away, without the looper running.
		assertFalse(dialog.isShowing());

		SignatureView sig = (SignatureView) field(main, 1112);
		// The field's text is the path of the saved signature file.
		String path = sig.getText();
		assertTrue(new File(path).isFile());
		// 0x89 is the first byte of every PNG file, so the stored file is not a plain PNG.
		// DecryptImage still reads an image back from it.
		assertNotEquals((byte) 0x89, new FileInputStream(path).read());
		assertNotNull(Security.DecryptImage(path, null));
		// Once signed, the field's icon switches to menu_ok.
		assertEquals(R.drawable.menu_ok, icon(sig));

		// Leaving keeps the form as a draft; the Drafts row of the left menu opens it again.
		FillFormTest.saveAndOpenDraft(main);
		goToTab(main, 2, 1112);
		// The draft's field comes back with the same file path, and the pad it opens is not empty.
		idleUntil(() -> path.equals(((SignatureView) field(main, 1112)).getText()));
		assertFalse(openSignature(main).isEmpty());
	}

	@Test
	public void takenAndChosenImagesGoIntoTheFieldAndTheImageListAndRemoveTakesThemOut() throws Exception {
		ActivityMain main = skipLogin();
		// A camera activity with an ACTION_IMAGE_CAPTURE filter in the DEFAULT category is
		// registered, so the capture intent resolves on the test device.
		ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, capture);
		FragmentContent content = openForm(main, "Patient Intake");
		goToTab(main, 2, 1101);
		((Switch) main.findViewById(R.id.toggleButton1)).performClick();
		idleUntil(() -> field(main, 1108) != null);
		// Without the camera permission a tap does nothing; the user grants it in the settings.
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// No new alert dialog may appear, so the latest one must be the same object after the tap.
		field(main, 1108).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		// Take Photo: the camera writes its picture where the app asked.
		Intent photo = chooseImage(main, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
		// The test plays the camera's part: it writes a JPEG at the EXTRA_OUTPUT path, and the
		// result comes back with no data intent.
		writeImage(((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(main).receiveResult(photo, Activity.RESULT_OK, null);
		String taken = content.getValues("1108");
		assertTrue(new File(taken).isFile());
		assertTrue(imageList().contains(taken));

		// Choose from Library: the picked image's file comes from the media store.
		Intent pick = chooseImage(main, 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Media.path must be set before the provider is queried, since query reads it. Media does
		// not use the URI's row id.
		Media.path = writeImage(new File(RuntimeEnvironment.getApplication().getCacheDir(), "library.jpg").getPath());
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Media());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		String chosen = content.getValues("1108");
		// The library pick is stored under its own path, not the camera image's path.
		assertNotEquals(taken, chosen);
		assertTrue(imageList().contains(chosen));

		// Remove: the field's images leave the list and the device.
		assertTrue(imageDialog(main).getListView().getAdapter().getItem(2).equals("Remove"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(imageList().isEmpty());
		assertFalse(new File(taken).exists());
		assertFalse(new File(chosen).exists());
	}

	/** The paths the form's image list holds for the image field. */
	static List<String> imageList() throws Exception {
		// A missing preference reads as an empty array, and entries without a 1108 key are
		// skipped.
		JSONArray list = new JSONArray(PrefHelper.getString("Patient Intake-100", "[]"));
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).has("1108"))
				paths.add(list.getJSONObject(i).getString("1108"));
		return paths;
	}

	static android.app.AlertDialog imageDialog(ActivityMain main) {
		// Taps the field, then waits for a showing alert dialog and returns the latest one. That
		// is the field's dialog only if no other alert opens after the tap.
		field(main, 1108).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the image field and the dialog's item; returns the intent the app started for a result. */
	static Intent chooseImage(ActivityMain main, int item) {
		shadowOf(imageDialog(main)).clickOnItem(item);
		// getNextStartedActivityForResult takes the next started-for-result entry off
		// Robolectric's list. If there is none, it returns null and .intent throws.
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	static String writeImage(String path) throws Exception {
		// Saves a solid blue 40 by 30 bitmap as a JPEG at quality 90. Parent folders are made
		// first, and the path is returned so calls can be chained.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return path;
	}

	/** The device's media store, as far as the app asks it: the file of a picked image. */
	public static class Media extends ContentProvider {
		/**
		 * Shared by every Media instance, and set by the test before the provider is registered.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query gets one row with a single DATA column holding path, whatever the URI,
			// projection or selection.
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			c.addRow(new Object[]{path});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// insert returns null, and delete and update report 0 rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static SignaturePad openSignature(ActivityMain main) {
		field(main, 1112).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.signatureComponent1) != null);
		SignaturePad pad = ShadowDialog.getLatestDialog().findViewById(R.id.signatureComponent1);
		// draw places its points by the pad's width and height, so this waits for layout. With a
		// width of 0, every point would sit at x 0.
		idleUntil(() -> pad.getWidth() > 0);
		return pad;
	}

	/** A stroke across the pad, as a finger draws it. */
	static void draw(SignaturePad pad) {
		long t = SystemClock.uptimeMillis();
		// Touches down at 10% of the width and half the height. Ten moves follow, 20 ms apart,
		// each stepping 8% of the width and zigzagging 20% of the height above and below the
		// middle; it lifts at 240 ms at 90% of the width. For i = 1 the point is (0.18w, 0.3h),
		// and for i = 10 it is (0.9w, 0.7h).
		float w = pad.getWidth(), h = pad.getHeight();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f, 0));
		for (int i = 1; i <= 10; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w * (0.1f + 0.08f * i), h * (0.5f + (i % 2 == 0 ? 0.2f : -0.2f)), 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, w * 0.9f, h * 0.5f, 0));
	}
}
