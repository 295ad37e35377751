/*
 * Checks the PDF list screen with native graphics so thumbnails can render. finishedTwice logs in,
 * loads form 300, fills one field and finishes it into a PDF, then copies that PDF and its page
 * folder under an older timestamped name; pdfList opens the list and waits for two rows. The tests
 * check the order, the thumbnail, opening one PDF and sharing it, selecting both, sharing them
 * through the share dialog to two registered apps, and deleting both with their folders.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import classes.ExistItem;

import com.ebeeze.PRObeta2.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import main.ActivityMain;
import main.AppTestCase;
import main.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The PDF list: newest first with the form's thumbnail, a tap opens the PDF screen (Share there),
 * select all, share several through the share dialog, delete.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfListTest extends AppTestCase {

	/**
	 * Set by finishedTwice: the newly finished PDF and its copy with an older name.
	 */
	File pdf, older;

	@Before
	public void clearFiles() {
		// Both storage folders are emptied before each test, so the list holds only the files made
		// here.
		PdfTest.delete(new File(ActivityMain.userEnviroment));
		PdfTest.delete(new File(ActivityMain.defaultEnviroment));
	}

	@Test
	public void listShowsNewestFirstAndOpensThePdfToShare() {
		ActivityMain main = finishedTwice();
		ListView list = pdfList(main);
		// Item names lack the .pdf extension; the new PDF comes first and the one named for
		// 31-12-2020 second.
		assertEquals(pdf.getName(), ((ExistItem) list.getAdapter().getItem(0)).getName() + ".pdf");
		assertEquals(older.getName(), ((ExistItem) list.getAdapter().getItem(1)).getName() + ".pdf");
		ImageView thumbnail = list.getChildAt(0).findViewById(R.id.image);
		// The thumbnail appears after the row does, so the test waits for a drawable.
		idleUntil(() -> thumbnail.getDrawable() != null);

		// Row 1 is the older PDF, so the share must carry its path.
		shadowOf(list).performItemClick(1);
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("pdfview") != null);
		assertEquals("1/1", ((TextView) main.findViewById(R.id.pageTextview)).getText().toString());
		TextView share = main.findViewById(R.id.imageButton2);
		assertEquals("Share", share.getText().toString());
		share.performClick();
		// Share starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream is a file URI built from the path.
		assertEquals("file://" + older.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		main.onBackPressed();
		// Back returns to the list tagged pdf.
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("pdf") != null);
	}

	@Test
	public void selectAllSharesAndDeletesTheChosenPdfs() {
		ActivityMain main = finishedTwice();
		ListView list = pdfList(main);
		TextView selectAll = main.findViewById(R.id.imageButton2);
		assertEquals("Select all", selectAll.getText().toString());
		selectAll.performClick();
		// Select all checks the only two rows.
		for (int i = 0; i < 2; i++)
			assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.checkBtn)).isChecked());

		for (String name : new String[] { "Mail", "Notes" }) {
			// Two apps answering ACTION_SEND for application/pdf are registered, so the share grid
			// shows Mail first and Notes second.
			ResolveInfo app = new ResolveInfo();
			app.nonLocalizedLabel = name;
			app.activityInfo = new ActivityInfo();
			app.activityInfo.packageName = "org.example." + name.toLowerCase();
			app.activityInfo.name = app.activityInfo.packageName + ".Send";
			app.activityInfo.applicationInfo = new ApplicationInfo();
			app.activityInfo.applicationInfo.packageName = app.activityInfo.packageName;
			shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf"), app);
		}
		main.findViewById(R.id.shareBtn).performClick();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog_fragment") != null
				&& ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_fragment")).getDialog()
						.findViewById(R.id.grid_item_image) != null);
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
		// findViewById returns the first cell's image, which is Mail's.
		dialog.getDialog().findViewById(R.id.grid_item_image).performClick();
		Intent sent = shadowOf(main).getNextStartedActivity();
		// Both chosen files go out as one ACTION_SEND_MULTIPLE aimed at the tapped app's package.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals("org.example.mail", sent.getPackage());
		ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		assertTrue(streams.contains(Uri.parse("file://" + pdf.getPath())));
		assertTrue(streams.contains(Uri.parse("file://" + older.getPath())));
		// A cell recycled for the second app shares to that app.
		GridView grid = find(dialog.getDialog().getWindow().getDecorView(), GridView.class);
		// Passing cell 0 as the reused view for position 1 checks that the adapter rebinds both
		// its label and its click target to Notes.
		View cell = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		assertEquals("Notes", ((TextView) cell.findViewById(R.id.grid_item_label)).getText().toString());
		cell.findViewById(R.id.grid_item_image).performClick();
		assertEquals("org.example.notes", shadowOf(main).getNextStartedActivity().getPackage());
		dialog.dismiss();

		main.findViewById(R.id.deleteBtn).performClick();
		// Confirming deletion must remove both PDFs and their page folders and empty the adapter.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> !pdf.exists());
		assertFalse(older.exists());
		// A page folder has the PDF's path without the extension.
		assertFalse(new File(pdf.getPath().replace(".pdf", "")).exists());
		assertFalse(new File(older.getPath().replace(".pdf", "")).exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * Finishes form 300 into its PDF, and puts an older PDF of the same form (with its page
	 * folder) beside it, as an earlier finish would have left it.
	 */
	private ActivityMain finishedTwice() {
		ActivityMain main = login("ann@example.com", "annpass");
		// Loads form 300 directly through Utils instead of through a list.
		new Utils(main).LoadForm(300, "Claim Form", "1700000900", main);
		idleUntil(() -> FillFormTest.shown(main) && PdfTest.field(main, 3001) != null);
		((EditText) PdfTest.field(main, 3001)).setText("POL-1");
		// With 3001 filled, button2 finishes the form and opens the PDF view.
		main.findViewById(R.id.button2).performClick();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("pdfview") != null);
		// FragmentPdfView.path holds the path of the PDF just made.
		pdf = new File(FragmentPdfView.path);
		// The copy's name keeps the title-id_date_time pattern with a 31-12-2020 23:59 stamp, so
		// it sorts after the new file.
		older = new File(pdf.getParent(), "Claim Form-300_31-12-2020_23-59.pdf");
		File pages = new File(older.getPath().replace(".pdf", ""));
		pages.mkdirs();
		try {
			Files.copy(pdf.toPath(), older.toPath());
			// listFiles gives null when the folder is missing, so the new PDF must have its page
			// folder.
			for (File page : new File(pdf.getPath().replace(".pdf", "")).listFiles())
				Files.copy(page.toPath(), new File(pages, page.getName()).toPath());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return main;
	}

	/** Opens the PDF list from the left menu's PDF row and waits for its two rows. */
	private static ListView pdfList(ActivityMain main) {
		// Row 5 is chosen through selectItem directly rather than through the menu helper.
		main.selectItem(5);
		idleUntil(() -> main.findViewById(android.R.id.list) != null
				&& ((ViewGroup) main.findViewById(android.R.id.list)).getChildCount() == 2);
		return main.findViewById(android.R.id.list);
	}
}
