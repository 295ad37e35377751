/*
 * Drives the form app under Robolectric from a filled Patient Intake form to its preview, its PDF
 * and the Send step, and checks the results by pixels and by what the stub server received.
 * fillPatientIntake fills the form through its field views, and field and find locate a view by
 * its tag. shown and pageImage turn the preview drawable or a PDF page image into a Bitmap, and
 * ink tests a box of that bitmap for dark pixels. clearFiles empties both app folders before each
 * test, so files written by one test do not reach the next.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import fields.DateView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import main.ActivityMain;
import main.AppTestCase;
import main.DBHandler;
import main.PrefHelper;
import main.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/**
 * Preview, Finish to PDF, and the PDF screen with Send (upload or mail), statistics, the Finish
 * screen and rename, on forms opened through Utils.LoadForm or the Forms list and filled through their field views.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTest extends AppTestCase {

	@Before
	public void clearFiles() throws IOException {
		// The app's folders are fixed when ActivityMain loads, so they outlive a test.
		delete(new File(ActivityMain.userEnviroment));
		delete(new File(ActivityMain.defaultEnviroment));
	}

	/**
	 * Removes f and everything under it. Children go first because File.delete fails on a
	 * directory that still has entries. The boolean results are ignored, so a file that cannot be
	 * removed stays there without an error.
	 */
	static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, so those skip the loop and go
		// straight to f.delete.
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				delete(c);
		f.delete();
	}

	/**
	 * The preview dialog shows the page images with the current values drawn on them, one page at
	 * a time. button2 moves forward, button1 moves back, and pageTextview shows the current page
	 * over the total.
	 */
	@Test
	public void previewShowsLiveValuesPageByPage() {
		ActivityMain main = login("ann@example.com", "annpass");
		fillPatientIntake(main);

		main.findViewById(R.id.button_prev).performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		// The image is set after the dialog appears, so the test waits for a drawable before it
		// reads any pixels.
		idleUntil(() -> ((ImageView) preview.findViewById(R.id.imageView1)).getDrawable() != null);
		TextView page = preview.findViewById(R.id.pageTextview);
		assertEquals("1/2", page.getText().toString());
		Bitmap first = shown(preview);
		// The filled field's box on page 1 has dark pixels, while the box at top 64 has none.
		assertTrue(ink(first, 20, 40, 130, 16));
		assertFalse(ink(first, 20, 64, 130, 16));
		preview.findViewById(R.id.button2).performClick();
		assertEquals("2/2", page.getText().toString());
		// Page 2 carries the notes text in its wide box at top 300.
		assertTrue(ink(shown(preview), 20, 300, 270, 36));
		preview.findViewById(R.id.button1).performClick();
		assertEquals("1/2", page.getText().toString());
		preview.findViewById(R.id.button2).performClick();
		preview.dismiss();

		// A page image of the form is gone: the next preview has one page, then none.
		String[] pages = new Utils(main).ListFiles(ActivityMain.userEnviroment
				+ PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "") + "/forms/positions/Patient Intake-100");
		// With one page image left, a new preview dialog is built and reads 1/1.
		new File(pages[1]).delete();
		main.findViewById(R.id.button_prev).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		// Each Preview tap builds a new dialog, so object identity tells whether a dialog was
		// shown.
		assertNotSame(preview, again);
		assertEquals("1/1", ((TextView) again.findViewById(R.id.pageTextview)).getText().toString());
		again.dismiss();
		// With no page image at all, Preview opens nothing, and the latest dialog is still the
		// earlier one.
		new File(pages[0]).delete();
		main.findViewById(R.id.button_prev).performClick();
		assertSame(again, ShadowDialog.getLatestDialog());
	}

	/**
	 * Finish writes the PDF, marks the reply as submitted and opens the pdfview screen. On that
	 * screen the fab renames the PDF, and Send uploads it, posts statistics and moves on to the
	 * finish screen.
	 */
	@Test
	public void finishMakesPdfAndSendUploadsIt() throws Exception {
		ActivityMain main = login("ann@example.com", "annpass");
		fillPatientIntake(main);
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("pdfview") != null);

		// The PDF: one page per page image, each value in its box (text, the mark of the chosen
		// option only, the signature), the time stamp on page 1.
		PdfReader pdf = new PdfReader(FragmentPdfView.path);
		assertEquals(2, pdf.getNumberOfPages());
		Bitmap page1 = pageImage(pdf, 1);
		assertTrue(ink(page1, 20, 40, 130, 16));
		assertTrue(ink(page1, 20, 160, 130, 16));
		assertFalse(ink(page1, 20, 64, 130, 16));
		// The chosen option's mark box at left 100 has ink, and the other box at left 20 has none.
		assertTrue(ink(page1, 100, 232, 12, 12));
		assertFalse(ink(page1, 20, 232, 12, 12));
		assertTrue(ink(page1, 20, 344, 130, 60));
		assertTrue(ink(page1, 226, 344, 74, 60));
		assertTrue(ink(pageImage(pdf, 2), 20, 300, 270, 36));
		// A folder next to the PDF has the same name without .pdf and holds two entries. replace
		// removes every ".pdf" in the path; for example, a/b.pdf becomes a/b.
		assertEquals(2, new File(FragmentPdfView.path.replace(".pdf", "")).list().length);
		Cursor reply = new DBHandler(main).selectFormReply("");
		assertEquals(1, reply.getInt(reply.getColumnIndex("submitted")));
		reply.close();

		// The PDF screen pages through the page images, also after a rename has moved them.
		TextView page = main.findViewById(R.id.pageTextview);
		assertEquals("1/2", page.getText().toString());
		main.findViewById(R.id.fab).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.editTitleText)).setText("Omar Intake");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The new name is the typed title, a hyphen, the form id 100 and an underscore, followed
		// by more characters. If the check fails, the message shows the full path.
		assertTrue(FragmentPdfView.path, new File(FragmentPdfView.path).getName().startsWith("Omar Intake-100_"));
		ImageView shown = main.findViewById(R.id.imageView1);
		main.findViewById(R.id.button2).performClick();
		assertEquals("2/2", page.getText().toString());
		assertNotNull(shown.getDrawable());
		main.findViewById(R.id.button1).performClick();
		assertEquals("1/2", page.getText().toString());
		assertNotNull(shown.getDrawable());

		TextView send = main.findViewById(R.id.imageButton2);
		assertEquals("Send", send.getText().toString());
		send.performClick();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("finish") != null);
		StubServer.Upload up = server.uploads().get(0);
		assertEquals("post", up.function);
		assertEquals(100, up.formId);
		// up.pdf is the file the server received, and it still has two pages.
		assertEquals(2, new PdfReader(up.pdf.getPath()).getNumberOfPages());
		// contains compares exact text, so key order and spacing both matter here.
		assertTrue(up.json, up.json.contains("{\"id\":\"1008\",\"title\":\"Insurance number\",\"value\":\"INS-4711\"}"));
		// org.json writes a quote inside a string as backslash-quote. This match therefore holds
		// only if the sent JSON parsed back to the notes value with its quotes intact.
		assertTrue(up.json, new JSONObject(up.json).getJSONArray("form_values").toString().contains("No \\\"known\\\" allergies"));
		assertEquals(PrefHelper.getString(PrefHelper.KEY_TOKEN, ""), up.fields.get("token"));
		// Statistics reach the server as a separate request, so the test waits for that one entry.
		// first_name comes from field 1001, and form_id is sent as a string.
		idleUntil(() -> server.statistics().size() == 1);
		JSONObject stats = new JSONObject(server.statistics().get(0));
		assertEquals("Ann", stats.getString("first_name"));
		assertEquals("100", stats.getString("form_id"));

		// viewButton on the finish screen leads back to home.
		main.findViewById(R.id.viewButton).performClick();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("home") != null);
	}

	/**
	 * When the form's page images are gone, Finish asks to download them again. Yes fetches them,
	 * and a second Finish reaches the PDF screen.
	 */
	@Test
	public void finishWithoutPageImagesOffersToDownloadThem() {
		ActivityMain main = login("ann@example.com", "annpass");
		fillPatientIntake(main);
		File dir = new File(ActivityMain.userEnviroment + PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, "")
				+ "/forms/positions/Patient Intake-100");
		for (String page : new Utils(main).ListFiles(dir.getPath()))
			new File(page).delete();

		main.findViewById(R.id.button2).performClick();
		// The wait also checks the message text, so an earlier alert dialog cannot satisfy it.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Some form files are missing. Download them again?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download counts as done when both page images are back.
		idleUntil(() -> new Utils(main).ListFiles(dir.getPath()).length == 2);

		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("pdfview") != null);
	}

	/**
	 * Renames the PDF through the hint on the PDF screen, then taps Send on Damage Report, which
	 * is form 400 as the "-400_" prefix shows. Only field 4001 is filled before Finish.
	 */
	@Test
	public void renameThenSendMailsTheRenamedPdf() throws Exception {
		ActivityMain main = login("ann@example.com", "annpass");
		FillFormTest.openForm(main, "Damage Report");
		idleUntil(() -> field(main, 4001) != null);
		((EditText) field(main, 4001)).setText("POL-1");
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("pdfview") != null);
		File old = new File(FragmentPdfView.path);

		// The rename hint's Yes, with "do not show again" ticked, asks for the new title.
		((android.widget.CheckBox) main.findViewById(R.id.not_show)).setChecked(true);
		main.findViewById(R.id.rename_yes).performClick();
		// Yes hides the hint panel and writes the do_not_show_again preference that is read here.
		assertEquals(View.GONE, main.findViewById(R.id.rename_dialog).getVisibility());
		assertEquals("false", PrefHelper.getString("do_not_show_again", ""));
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.editTitleText)).setText("Damage Copy");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File renamed = new File(FragmentPdfView.path);
		// Rename moves both the PDF and its page image folder. The old file and folder are gone,
		// and the new folder holds one entry.
		assertFalse(old.exists());
		assertTrue(renamed.getName(), renamed.exists() && renamed.getName().startsWith("Damage Copy-400_"));
		assertEquals(1, new File(FragmentPdfView.path.replace(".pdf", "")).list().length);
		assertFalse(new File(old.getPath().replace(".pdf", "")).exists());

		// Distribution option 0: Send mails the PDF to the form's address, nothing is uploaded.
		main.findViewById(R.id.imageButton2).performClick();
		// Send starts a chooser that wraps an ACTION_SEND intent. getNextStartedActivity takes it
		// off Robolectric's list of started activities.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("claims@gamma.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("file://" + renamed.getPath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		// A mailed form still posts its statistics, while the uploads list stays empty.
		idleUntil(() -> server.statistics().size() == 1);
		assertTrue(server.uploads().isEmpty());
	}

	/**
	 * Send runs while tasks are held, the user goes home through menu row 0, and then the held
	 * work runs. The upload still happens exactly once, and home stays shown.
	 */
	@Test
	public void leavingWhileTheUploadRunsIsSafe() {
		ActivityMain main = login("ann@example.com", "annpass");
		fillPatientIntake(main);
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("pdfview") != null);
		List<Runnable> held = holdTasks();
		main.findViewById(R.id.imageButton2).performClick();
		// The statistics entry arrives while the upload is still held, so the statistics request
		// is not among the held tasks.
		idleUntil(() -> server.statistics().size() == 1);
		menu(main, 0);
		runHeld(held);
		assertEquals(1, server.uploads().size());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("home"));
	}

	/**
	 * Opens form 100 and fills its required fields, its birth date left empty and its notes (on
	 * page 2) filled, as a user would; ends on the last tab.
	 */
	static void fillPatientIntake(ActivityMain main) {
		// Loading is not finished at once, so the wait covers both the form being shown and its
		// first field being built.
		new Utils(main).LoadForm(100, "Patient Intake", "1700000000", main);
		idleUntil(() -> FillFormTest.shown(main) && field(main, 1001) != null);
		((EditText) field(main, 1001)).setText("Ann");
		((EditText) field(main, 1002)).setText("Lee");
		((EditText) field(main, 1005)).setText("ann@example.com");
		((EditText) field(main, 1008)).setText("INS-4711");
		// Each tap of button2 moves one tab on. Waiting for field 1001 to vanish makes sure the
		// first move is done before the second tap.
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> field(main, 1001) == null);
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> field(main, 1101) != null);
		((DateView) field(main, 1101)).setValue("01-12-2026");
		// Tapping the choice field opens a list dialog; item 1 is picked and the positive button
		// confirms it.
		field(main, 1104).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		field(main, 1109).performClick();
		((EditText) field(main, 1110)).setText("No \"known\" allergies");
		field(main, 1112).performClick();
		// The signature dialog is built after the tap, so the test waits for its pad before
		// touching it.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.signatureComponent1) != null);
		Dialog sign = ShadowDialog.getLatestDialog();
		View pad = sign.findViewById(R.id.signatureComponent1);
		long t = SystemClock.uptimeMillis();
		// Down, move and up on the pad, 20 ms apart, draw one stroke, so the pad is not empty when
		// saved.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 120, 20, 0));
		sign.findViewById(R.id.savebutton).performClick();
		// Waiting for the dialog to close ensures the signature is saved before the caller goes
		// on.
		idleUntil(() -> !sign.isShowing());
	}

	/** The field view of the current tab whose tag is the field id. */
	static View field(ActivityMain main, int id) {
		// Searches only inside form_id, the current tab's view. id + "" turns 1001 into the tag
		// text "1001". The result is null when no view has that tag or form_id is absent.
		return find(main.findViewById(R.id.form_id), id + "");
	}

	private static View find(View v, String tag) {
		// Searches depth first, checking a parent before its children, and the first match wins.
		// Tags are compared by toString, so an Integer tag 1001 matches "1001". A null view
		// returns null.
		if (v == null || (v.getTag() != null && v.getTag().toString().equals(tag)))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), tag);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The page image the preview dialog shows. */
	private static Bitmap shown(Dialog preview) {
		Drawable d = ((ImageView) preview.findViewById(R.id.imageView1)).getDrawable();
		// Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap so its pixels can
		// be read. A drawable with no intrinsic size reports -1, and createBitmap then throws.
		Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		// setBounds is needed because a Drawable draws into its bounds, which start out empty.
		d.setBounds(0, 0, b.getWidth(), b.getHeight());
		d.draw(new Canvas(b));
		return b;
	}

	/** The image drawn on a page of the PDF, read back from the file. */
	static Bitmap pageImage(PdfReader pdf, int page) throws IOException {
		// Uses a one-slot array so the anonymous listener can store its result, since a captured
		// local must be effectively final.
		byte[][] png = new byte[1][];
		new PdfReaderContentParser(pdf).processContent(page, new RenderListener() {
			// Runs for each image on the page. A later image overwrites an earlier one, so the
			// last image drawn is the one returned.
			public void renderImage(ImageRenderInfo info) {
				try {
					png[0] = info.getImage().getImageAsBytes();
				} catch (IOException e) {
					// renderImage cannot throw a checked IOException, so the exception is wrapped
					// and leaves processContent as an UncheckedIOException.
					throw new UncheckedIOException(e);
				}
			}

			public void beginTextBlock() {
			}

			public void renderText(TextRenderInfo info) {
			}

			public void endTextBlock() {
			}
		});
		// A page with no image leaves png[0] null, and this line then throws a
		// NullPointerException. Bytes in a format BitmapFactory cannot decode give null.
		return BitmapFactory.decodeByteArray(png[0], 0, png[0].length);
	}

	/** True when the box holds dark pixels (the page images themselves are light). */
	static boolean ink(Bitmap b, int left, int top, int width, int height) {
		// Scans column by column and stops at the first dark pixel. The box must lie inside the
		// bitmap, because getPixel throws outside it.
		for (int x = left; x < left + width; x++)
			for (int y = top; y < top + height; y++) {
				int c = b.getPixel(x, y);
				// A pixel counts as ink when red plus green plus blue is under 300. Black gives 0;
				// grey 99,99,99 gives 297 and counts, but 100,100,100 gives 300 and does not.
				// Alpha is not looked at.
				if (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff) < 300)
					return true;
			}
		return false;
	}
}
