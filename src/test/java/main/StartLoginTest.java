/*
 * Tests of start-up and sign-in: the splash screen with a saved session or a link, link targets
 * that exist, are newer or are malformed, login refusals, the password eye, skipping, logout and
 * the language choice. Links go through splash, which returns the intent it would start, and open
 * builds ActivityMain from that intent. The default locale is saved before each test and put back
 * after it, because the language test changes it. settle then waits for the AsyncTask pool to
 * drain.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import fragments.FragmentCompanyDetail;
import fragments.FragmentContent;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Splash, deep links, login, skip, logout and the language choice (jobs J1-J3). */
public class StartLoginTest extends AppTestCase {

	private Locale locale;

	@Before
	public void keepLocale() {
		locale = Locale.getDefault();
	}

	/** Puts the locale back and lets the loads of the screens opened last end before the server stops. */
	@After
	public void settle() {
		Locale.setDefault(locale);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	@Test
	public void splashWithSavedSessionOpensMain() {
		login("ann@example.com", "annpass");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("Version 1.1", ((TextView) splash.findViewById(R.id.tv_txtVersion)).getText().toString());
		// The splash waits before it starts the next activity, so the clock is advanced 2000 ms
		// first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		// Without a link, the openid extra is -1.
		assertEquals(-1, next.getIntExtra("openid", 0));
	}

	@Test
	public void formLinkOpensTheForm() {
		ActivityMain main = open("forms://form/100");
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("content") instanceof FragmentContent);
		// A form link stores the form's id and title in the preferences before the form opens.
		assertEquals(100, PrefHelper.getInt("form_id", 0));
		assertEquals("Patient Intake", PrefHelper.getString("title", ""));
	}

	@Test
	public void linksToCompaniesNewerFormsAndBadIds() {
		ActivityMain main = open("forms://company/1");
		idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("detail") instanceof FragmentCompanyDetail);
		assertEquals("Acme Clinic", ((TextView) main.findViewById(R.id.nameText)).getText().toString());

		// An unknown company id shows an error dialog with the server's message.
		open("forms://company/99");
		assertEquals("This company does not exist.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ActivityMain newer = open("forms://form/300");
		// A form newer than the app shows the update message and no form screen.
		assertEquals(newer.getString(R.string.update), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(newer.getSupportFragmentManager().findFragmentByTag("content"));

		// A non-numeric id makes the splash start LoginActivity instead of ActivityMain.
		Intent next = splash("forms://form/abc");
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void loginStoresClaimsAndShowsLoggedInMenu() {
		ActivityMain main = login("inspector@beta.example", "inspectpass");
		// Login stores the account's claims in the preferences, along with the server's API URL.
		assertEquals(2, PrefHelper.getInt(PrefHelper.KEY_CUSTOMER_ID, 0));
		assertEquals("Ivan", PrefHelper.getString(PrefHelper.KEY_COMPANY_NAME, ""));
		assertEquals("Petrov", PrefHelper.getString(PrefHelper.KEY_LAST_NAME, ""));
		assertEquals("inspector@beta.example", PrefHelper.getString(PrefHelper.KEY_EMAIL, ""));
		assertEquals(server.apiUrl(), PrefHelper.getString(PrefHelper.KEY_API, ""));
		// Signed in, row 1 is workflow and row 10 is logout.
		assertEquals(main.getString(R.string.workflow), row(main, 1));
		assertEquals(main.getString(R.string.logout), row(main, 10));
	}

	@Test
	public void loginRefusalsShowTheirMessages() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A username of only a space is refused as empty.
		assertEquals(login.getString(R.string.enter_user), signIn(login, " ", "annpass"));
		assertEquals(login.getString(R.string.enter_pss), signIn(login, "ann@example.com", ""));
		assertEquals("Invalid Credential", signIn(login, "ann@example.com", "wrong"));
		assertEquals("Inactive User", signIn(login, "old@acme.example", "oldpass"));
		// With the server stopped the request fails, no token is stored and the login screen stays
		// open.
		server.stop();
		assertTrue(signIn(login, "ann@example.com", "annpass").startsWith("There is some issue with request."));
		assertEquals("", PrefHelper.getString(PrefHelper.KEY_TOKEN, ""));
		assertFalse(login.isFinishing());
	}

	@Test
	public void passwordEyeTogglesVisibility() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText password = login.findViewById(R.id.et_edtPassword);
		View eye = login.findViewById(R.id.iv_imgEye);
		password.setText("annpass");
		// The eye shows once the password has text, and each click toggles between masked and
		// plain text.
		assertEquals(View.VISIBLE, eye.getVisibility());
		eye.performClick();
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		eye.performClick();
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void skipOpensMainLoggedOut() {
		ActivityMain main = skipLogin();
		assertEquals("", PrefHelper.getString(PrefHelper.KEY_TOKEN, ""));
		assertEquals(main.getString(R.string.companies), row(main, 1));
		assertEquals(main.getString(R.string.login), row(main, 14));
		// Row 14 is login when logged out and starts LoginActivity.
		leftRow(main, 14);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logoutClearsSessionAndReturnsToLogin() {
		ActivityMain main = login("inspector@beta.example", "inspectpass");
		leftRow(main, 10);
		assertEquals("", PrefHelper.getString(PrefHelper.KEY_TOKEN, ""));
		// The default of -1 shows that the customer id is set to 0 rather than left missing.
		assertEquals(0, PrefHelper.getInt(PrefHelper.KEY_CUSTOMER_ID, -1));
		assertEquals("", PrefHelper.getString(PrefHelper.KEY_EMAIL, ""));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void languageChoiceIsStoredAndApplied() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.app_lang).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 stores "fr" as the language and applies it at once.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("fr", PrefHelper.getString("language", ""));
		assertEquals("fr", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
		// The login screen finishes and restarts in French, and skipping from it opens a French
		// home menu.
		assertTrue(login.isFinishing());
		LoginActivity restarted = Robolectric.buildActivity(LoginActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals("Se connecter", ((TextView) restarted.findViewById(R.id.bt_btnSignIn)).getText().toString());
		restarted.findViewById(R.id.bt_btnSkip).performClick();
		assertEquals("Accueil", row(startNext(restarted), 0));

		// The English default locale proves that a later start follows the stored language, not
		// the system one.
		Locale.setDefault(Locale.ENGLISH);
		ActivityMain main = skipLogin();
		assertEquals("fr", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	/** Opens a link as the launcher would and returns the ActivityMain that the splash starts. */
	@Test
	public void linkIsNotOpenedAgainWhenTheAppComesBack() {
		// The link names a company that does not exist, so an error dialog appears.
		ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class, splash("forms://company/99")).setup();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		error.dismiss();
		// After the app is left and brought back, no new dialog may appear, which means the link
		// is not handled a second time.
		leaveAndReturn(c);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
	}

	private ActivityMain open(String link) {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, splash(link)).setup().get();
		// Idling runs the work the activity posted while it was being set up.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private Intent splash(String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		Activity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
		// The same 2000 ms splash delay as in splashWithSavedSessionOpensMain.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Signs in with the given fields and returns the toast that answers it. */
	private String signIn(LoginActivity login, String name, String password) {
		// Clearing earlier toasts makes the wait stop on the answer to this attempt.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.et_edtUsername)).setText(name);
		((EditText) login.findViewById(R.id.et_edtPassword)).setText(password);
		login.findViewById(R.id.bt_btnSignIn).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String row(ActivityMain main, int position) {
		// Builds the left menu row view for the position and joins its texts.
		View v = main.leftList.getAdapter().getView(position, null, main.leftList);
		return texts(v, "");
	}
}
