package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fragments.FragmentPdf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Form titles become file name parts: one positions folder whichever code path builds it, and
 * file names the lists can split on '_' again.
 */
@RunWith(RobolectricTestRunner.class)
public class FileNameTest {

	@Test
	public void everyPathBuildsTheSameSafeFolderName() {
		String title = "Café_Check/Ärzte: 1?";
		// LoadForm and FragmentContent.onCreate take converFilename(title); CreatePDF and FinishTask
		// replaceFileName of that; preView and DownloadImages converFilename of it again.
		String folder = Utils.converFilename(title);

		assertEquals(folder, Utils.replaceFileName(folder));
		assertEquals(folder, Utils.converFilename(folder));
		assertFalse(folder.contains("_") || folder.contains("/"));
		assertTrue(folder.matches("\\p{ASCII}+"));
		// A plain title is the form's action bar title as it is.
		assertEquals("Vehicle Inspection", Utils.converFilename("Vehicle Inspection"));
		// A PDF named as CreatePDF names it splits back into its date.
		String pdf = "Ann_" + folder + "-200_01-02-2024_10-00";
		assertEquals("01-02-2024_10-00", new FragmentPdf().getDate(pdf));
	}

	@Test
	public void pagesAreListedInPageOrderWithoutPositionsOrRenderedCopies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File(app.getFilesDir(), "positions/T-1");
		dir.mkdirs();
		for (String name : new String[]{"page010.png", "page002.png", "T-1-pdf.dat", "page001.png", "page001-1.png"}) {
			new File(dir, name).createNewFile();
		}

		String[] pages = new Utils(app).ListFiles(dir.getAbsolutePath() + File.separator);

		assertArrayEquals(new String[]{new File(dir, "page001.png").getAbsolutePath(), new File(dir, "page002.png").getAbsolutePath(),
				new File(dir, "page010.png").getAbsolutePath()}, pages);
		// FinishTask reads the length; a missing folder offers the download again.
		assertEquals(0, new Utils(app).ListFiles(new File(dir, "missing").getAbsolutePath()).length);
	}
}
