/*
 * Base for the app's Robolectric tests. Before each test it restarts the stub server on port
 * 30005, clears the stored login, drops Picasso's shared instance and empties five message tables.
 * Subclasses call startLoggedIn to launch the main activity and complete its login dialog. They
 * use idleUntil or idleFor to run the main looper while background threads work.
 */
package cn.dorneza.daydayup;

import android.app.AlertDialog;
import android.widget.EditText;

import cn.dorneza.daydayup.act.MainTabsAct;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.data.DBHelper;
import cn.dorneza.stubserver.StubServer;

import com.squareup.picasso.Picasso;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/**
 * Runs each job against a freshly seeded stub server, starting the app as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;

	@Before
	public void freshServer() {
		// The extra start and stop come first, so the server handed to the test is always one
		// started within this method.
		StubServer.start(30005).stop();
		server = StubServer.start(30005);
		LocalCookie.ClearLoginInfo();
		// Robolectric empties every looper's queue between tests: a picture batch an earlier test
		// left pending on Picasso's dispatcher would never be handed over, so each test gets its own
		ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
		// the message tables outlive a test (the app keeps one database helper per process)
		DBHelper db = DBHelper.open(RuntimeEnvironment.getApplication());
		for (String table : new String[] { "bbsmessage", "last_message", "mucmessage",
				"last_mucmessage", "app_msg" }) {
			db.execSQL("delete from " + table);
		}
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	protected static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		// The condition is tested before any idling, so one that already holds returns at once.
		// Otherwise it is polled about every 10 ms, and the assertion fails once 15000 ms have
		// passed.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Runs the main looper for the given time, letting background work land. */
	protected static void idleFor(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Starts the app (not a first start) and logs in through its login prompt. */
	protected MainTabsAct startLoggedIn(String loginName, String pwd) throws Exception {
		LocalCookie.setFirstStart();
		MainTabsAct act = Robolectric.buildActivity(MainTabsAct.class).setup().get();
		// setup() drives the activity to resumed, and the login dialog it shows is expected to be
		// the latest dialog.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.id_login_name)).setText(loginName);
		((EditText) d.findViewById(R.id.id_login_pwd)).setText(pwd);
		d.findViewById(R.id.id_login_btn).performClick();
		idleUntil("login", new Callable<Boolean>() {
			public Boolean call() {
				return LocalCookie.getUser() != null;
			}
		});
		idleFor(300);
		return act;
	}
}
