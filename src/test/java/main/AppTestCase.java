package main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapters.TwoTextArrayAdapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ebeeze.PRObeta2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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

	/** Opens ActivityMain as the splash does without a link (signed in if a session is saved); its controller can stop and start it. */
	protected static ActivityController<ActivityMain> openMain() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class).putExtra("openid", -1);
		ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** The user leaves the app and comes back: the activity stops and starts again. */
	protected static void leaveAndReturn(ActivityController<ActivityMain> c) {
		c.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From now on the background work of new AsyncTasks waits in the returned list instead of running. */
	protected static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Runs the held background work here, so that its failures fail the test, then the main looper. */
	protected static void runHeld(List<Runnable> held) {
		for (Runnable r : new ArrayList<>(held))
			r.run();
		held.clear();
		shadowOf(Looper.getMainLooper()).idle();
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

	/** The screen (fragment) shown under the tag, or null. */
	protected static Fragment screen(ActivityMain main, String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Runs the main looper, then returns the screen under the tag, which must be there. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T shownScreen(ActivityMain main, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment f = screen(main, tag);
		assertNotNull("screen " + tag, f);
		return (T) f;
	}

	/** Taps an enabled button as a user would. */
	protected static void tap(ActivityMain main, int id) {
		assertTrue(main.findViewById(id).isEnabled());
		main.findViewById(id).performClick();
	}

	/** Taps the row at position of the list and runs the main looper. */
	protected static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps row i of the list screen and runs the main looper. */
	protected static void click(ListFragment f, int i) {
		f.getListView().performItemClick(f.getListAdapter().getView(i, null, f.getListView()), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the left menu with the Menu button (a large screen shows it beside the content) and taps its row at pos. */
	protected static void menu(ActivityMain main, int pos) {
		if (!main.mTwoPane)
			tap(main, R.id.imageButton1);
		click(find(main.getWindow().getDecorView(), ListView.class, v -> ((ListView) v).getAdapter() instanceof TwoTextArrayAdapter), pos);
	}

	/** Taps row pos of the left menu's list without opening the menu, runs the main looper and returns main. */
	protected static ActivityMain leftRow(ActivityMain main, int pos) {
		main.leftList.performItemClick(null, pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The first view of the type in the tree, depth first. */
	protected static <T extends View> T find(View v, Class<T> type) {
		return find(v, type, x -> true);
	}

	/** The first view of the type in the tree, depth first, that passes the test. */
	protected static <T extends View> T find(View v, Class<T> type, Predicate<View> test) {
		if (type.isInstance(v) && test.test(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts of the TextViews in the tree, depth first, each followed by end. */
	protected static String texts(View v, String end) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append(end);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i), end));
		return sb.toString();
	}

	/** The resource of the icon the TextView shows at its end (right), 0 for none. */
	protected static int icon(View v) {
		Drawable d = ((TextView) v).getCompoundDrawables()[2];
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}
}
