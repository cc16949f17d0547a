/* Stand-in for the Android host: runs the stub server, creates ShareApp and the launcher activity under Robolectric, and prints what the first screen shows. */
package cn.dorneza.stubserver;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dorneza.daydayup.act.MainTabsAct;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

public class AppHost {

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(Launch.class);
		for (Failure f : r.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void start() throws Exception {
			StubServer.start(30005);
			Activity act = Robolectric.buildActivity(MainTabsAct.class).setup().get();
			// the launcher may hand over to another screen (the guide on a first start)
			Intent next = Shadows.shadowOf(act).getNextStartedActivity();
			if (next != null && act.isFinishing()) {
				act = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
			}
			ShadowLooper.idleMainLooper();
			System.out.println("Screen: " + act.getClass().getSimpleName());
			print(act.getWindow().getDecorView());
		}

		private static void print(View v) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (v instanceof ViewPager) {
				ViewPager p = (ViewPager) v;
				System.out.println("  pages: " + (p.getCurrentItem() + 1) + " of " + p.getAdapter().getCount());
			} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
			}
			if (v instanceof ViewGroup && !(v instanceof ViewPager)) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					print(((ViewGroup) v).getChildAt(i));
				}
			}
		}
	}
}
