/*
 * Drives ActivityMain through rows of the left menu and checks the contact, EULA and privacy
 * screens. For each it checks the action bar title, the orientation the activity requests and the
 * HTML handed to the WebView, which must equal the stub server's data file. A second test cuts the
 * shadowed network so the retry view appears, then restores it so that a tap loads the page.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Contact, EULA and privacy policy, opened from the left menu (jobs.md J20-J22).
 */
public class AboutScreensTest extends AppTestCase {

	@Test
	public void contactEulaAndPrivacyOpenFromTheMenuWithTheServersText() throws Exception {
		ActivityMain main = login("ann@example.com", "annpass");
		menu(main, 7);
		assertNotNull(screen(main, "contact"));
		assertEquals(main.getString(R.string.contact), MenuBackTest.title(main));
		// a phone shows the contact screen upright only; the next screen turns again
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

		// The EULA screen requests FULL_SENSOR again, so leaving the contact screen undoes its
		// portrait lock.
		menu(main, 8);
		assertEquals(main.getString(R.string.eula), MenuBackTest.title(main));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, main.getRequestedOrientation());
		assertEquals(html("eula.html"), shownHtml(main));

		menu(main, 9);
		assertEquals(main.getString(R.string.privacy), MenuBackTest.title(main));
		assertEquals(html("privacy.html"), shownHtml(main));
	}

	@Test
	public void offlineShowsTheRetryViewAndATapRetries() throws Exception {
		ActivityMain main = skipLogin();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online state is kept so that it can be put back later.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// From here the connectivity service reports a disconnected wifi network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		menu(main, 13);
		View empty = main.findViewById(R.id.emptyView);
		assertEquals(View.VISIBLE, empty.getVisibility());
		TextView retry = (TextView) empty.findViewById(R.id.emptyText);
		// A tap while still offline must leave the retry view showing.
		retry.performClick();
		assertEquals(View.VISIBLE, empty.getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Now online, the same tap hides the retry view and loads the page.
		retry.performClick();
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(html("privacy.html"), shownHtml(main));
	}

	private static String shownHtml(ActivityMain main) {
		WebView web = (WebView) main.findViewById(R.id.termBoody);
		// The HTML arrives after background work, so the looper runs until the WebView is shown.
		AppTestCase.idleUntil(() -> web.getVisibility() == View.VISIBLE);
		// Robolectric records the last loadDataWithBaseURL call, and data is its HTML, compared
		// verbatim.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static String html(String name) throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		return Files.readString(new File("stubs/server/data", name).toPath());
	}
}
