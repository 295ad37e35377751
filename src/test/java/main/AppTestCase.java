package main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ebeeze.PRObeta2.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** Base of the app's tests: the replacement server on a free port of 127.0.0.1, with api.url pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0, Locals.Base64EncodeKey, null);
		System.setProperty("api.url", server.apiUrl());
	}

	/** api.url stays on this machine after the test, so that work still running when it ends reaches no other host. */
	@After
	public void stopServer() {
		server.stop();
	}

	/** Signs in on LoginActivity as a user would and returns the ActivityMain that it opens. */
	protected ActivityMain login(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_edtUsername)).setText(name);
		((EditText) login.findViewById(R.id.et_edtPassword)).setText(password);
		login.findViewById(R.id.bt_btnSignIn).performClick();
		idleUntil(() -> login.isFinishing());
		return startNext(login);
	}

	/** Skips the login and returns the ActivityMain that opens, logged out. */
	protected ActivityMain skipLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.bt_btnSkip).performClick();
		return startNext(login);
	}

	/** Starts the ActivityMain that the given activity asked for, as the host would. */
	protected static ActivityMain startNext(android.app.Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Runs the main looper, and lets background work (AsyncTasks, downloads) go on, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
