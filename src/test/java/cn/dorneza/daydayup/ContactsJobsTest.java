/*
 * Drives the contact screens end to end under Robolectric: the contacts list with its filter box
 * and letter bar, the class directory with paged teachers and a student grid, the school contact
 * page with its cache and its dial, mail and map actions, and the person profile. Each test logs
 * in, opens a tab, then waits on the main looper until rows, text or pictures appear before it
 * asserts. The static helpers here are imported by ContactsRulesTest too, so a change to their
 * waits or checks affects both files.
 */
package cn.dorneza.daydayup;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorneza.all.model.ContactUsBean;
import cn.dorneza.all.model.PersonBean;
import cn.dorneza.daydayup.act.LocationAct;
import cn.dorneza.daydayup.act.MainTabsAct;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.frags.ChartPanlFrag;
import cn.dorneza.daydayup.frags.ClassFamilyFrag;
import cn.dorneza.daydayup.frags.ContactUsFrag;
import cn.dorneza.daydayup.frags.ContactsFrag;
import cn.dorneza.daydayup.frags.UserCenterFrag;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A 1000dp tall screen lets every row be laid out at once; waitCount needs the list's child count
 * to equal its adapter count, and row() reads children, so on a shorter screen rows would stay
 * unbuilt and those waits would never succeed.
 */
@Config(qualifiers = "h1000dp")
public class ContactsJobsTest extends AppTestBase {

	static View find(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The row shown at the adapter position, laid out by the list. */
	static View row(AbsListView list, int pos) {
		// getChildAt takes an index among laid-out children, so the adapter position is shifted by
		// the first visible one; position 3 with first visible 2 gives child 1, and a row scrolled
		// off screen gives null.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static void waitCount(final AbsListView list, final int n) throws Exception {
		idleUntil(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// Both counts are checked because the adapter can hold n items before the list has
				// laid out n children for row() to read.
				return list.getAdapter().getCount() == n && list.getChildCount() == n;
			}
		});
	}

	/** Taps and checks that the screen opened is cls for the given person. */
	static Fragment tapOpens(MainTabsAct act, View v, Class<?> cls, String userId) throws Exception {
		// The click commits a fragment transaction that shows up only after the looper runs, hence
		// the short idle before reading the current fragment.
		v.performClick();
		idleFor(50);
		Fragment f = act.currentFragment();
		assertEquals(cls, f.getClass());
		// Only the profile and chat screens carry a person; for any other class userId is ignored,
		// which is why callers pass null for the class directory.
		if (cls == UserCenterFrag.class) {
			assertEquals(userId, f.getArguments().getString("_userid"));
		} else if (cls == ChartPanlFrag.class) {
			assertEquals(userId, ((PersonBean) f.getArguments().getSerializable("_object")).getUserID());
			// A chat opened from a person must have isMucMsg false.
			assertFalse(f.getArguments().getBoolean("isMucMsg"));
		}
		return f;
	}

	/** Waits until the picture from the server replaces the placeholder (the picture loader batches by the clock). */
	static void waitPhoto(final ImageView iv) throws Exception {
		idleUntil("photo", new Callable<Boolean>() {
			public Boolean call() {
				// Each poll advances the main looper clock by 50 ms so a loader that delivers
				// after a delay gets to run.
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				Drawable d = iv.getDrawable();
				// A placeholder comes from a drawable resource, while a decoded download has no
				// resource id, which the Robolectric shadow reports as -1.
				return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() == -1;
			}
		});
	}

	static void back(MainTabsAct act) throws Exception {
		// The pop is immediate so the previous screen is current again before the next tap; the
		// idle lets its views settle.
		act.getSupportFragmentManager().popBackStackImmediate();
		idleFor(50);
	}

	static Fragment openContacts(MainTabsAct act) throws Exception {
		// Tab buttons are found by their tag, which is the fragment class they open.
		act.findViewById(R.id.id_tabs).findViewWithTag(ContactsFrag.class).performClick();
		Fragment f = act.currentFragment();
		// Five rows: position 0 is the class entry and positions 1 to 4 are the four people of the
		// test data.
		waitCount((AbsListView) find(f, android.R.id.list), 5);
		return f;
	}

	@Test
	public void contactsListFilterLetterBarAndTaps() throws Exception {
		MainTabsAct act = startLoggedIn("teacher1", "t1pass");
		Fragment f = openContacts(act);
		AbsListView list = (AbsListView) find(f, android.R.id.list);
		String[] names = { "王老师", "李老师", "张爸爸", "刘妈妈" };
		for (int i = 0; i < 4; i++) {
			// People start at position 1 because position 0 is the class entry; only the first
			// two, the teachers, show the role badge.
			assertEquals(names[i], text(row(list, i + 1), R.id.n_username));
			assertEquals(i < 2 ? View.VISIBLE : View.GONE, row(list, i + 1).findViewById(R.id.user_role).getVisibility());
		}

		EditText filter = (EditText) find(f, R.id.pb_search_edit);
		View bar = find(f, R.id.alphabetscrollbar);
		// A one-character keyword leaves the class entry plus one match, and the letter bar is
		// hidden while a filter is active.
		filter.setText("妈");
		waitCount(list, 2);
		assertEquals("刘妈妈", text(row(list, 1), R.id.n_username));
		assertEquals(View.GONE, bar.getVisibility());
		// A blank keyword counts as no filter, so all five rows and the letter bar come back.
		filter.setText(" ");
		waitCount(list, 5);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// The bar splits its height into 27 slots, # then A to Z; 26.5/27 is the middle of the
		// last slot, Z, so the list jumps to the first Z name at position 3 and the notice shows
		// Z.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 26.5f / 27, 0));
		idleFor(50);
		assertEquals(3, list.getSelectedItemPosition());
		TextView notice = (TextView) find(f, R.id.pb_letter_notice);
		assertEquals("Z", notice.getText().toString());
		assertEquals(View.VISIBLE, notice.getVisibility());

		// Scrolling back to the top makes row() positions match laid-out children again.
		list.setSelection(0);
		idleFor(50);
		// Tapping another person's row opens a chat, tapping one's own row (t1 is the logged-in
		// teacher) opens the profile, and tapping a head picture always opens the profile.
		tapOpens(act, row(list, 2), ChartPanlFrag.class, "t2");
		back(act);
		tapOpens(act, row(list, 1), UserCenterFrag.class, "t1");
		back(act);
		tapOpens(act, row(list, 3).findViewById(R.id.n_head_img), UserCenterFrag.class, "p1");
		back(act);
		// Position 0 opens the class directory, which carries no person.
		tapOpens(act, row(list, 0), ClassFamilyFrag.class, null);
	}

	@Test
	public void classDirectoryTeacherPagesAndStudentGrid() throws Exception {
		MainTabsAct act = startLoggedIn("parent1", "p1pass");
		Fragment f = tapOpens(act, row((AbsListView) find(openContacts(act), android.R.id.list), 0), ClassFamilyFrag.class, null);
		AbsListView grid = (AbsListView) find(f, android.R.id.list);
		waitCount(grid, 2);
		assertEquals("张小明", text(row(grid, 0), R.id.grid_item_name));
		assertEquals("刘小红", text(row(grid, 1), R.id.grid_item_name));
		waitPhoto((ImageView) row(grid, 0).findViewById(R.id.grid_item_bg));
		ViewPager pager = (ViewPager) find(f, R.id.id_slide_view);
		// Two teachers fit on one page of three, so there is one page and one dot, and the unused
		// third slot is hidden.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(1, ((ViewGroup) find(f, R.id.image_circle)).getChildCount());
		View page = pager.getChildAt(0);
		assertEquals("王老师", text(page, R.id.cls_family_teacher_name1));
		assertEquals("美术", text(page, R.id.cls_family_teacher_tag2));
		assertEquals(View.GONE, page.findViewById(R.id.cls_family_teacher_item3).getVisibility());

		// In the directory, tapping a teacher slot or a student cell opens that person's profile,
		// not a chat.
		tapOpens(act, page.findViewById(R.id.cls_family_teacher_item2), UserCenterFrag.class, "t2");
		back(act);
		tapOpens(act, row(grid, 1), UserCenterFrag.class, "s2");
	}

	@Test
	public void contactUsCachedThenFetchedDialEmailMap() throws Exception {
		// A cached copy is saved before the app starts so the page has something to show before
		// the server answers.
		ContactUsBean cached = new ContactUsBean();
		cached.setCompanyName("旧名");
		cached.setPhone("110");
		LocalCookie.saveObject(cached, "SchoolInfo.ini");
		MainTabsAct act = startLoggedIn("parent1", "p1pass");
		act.findViewById(R.id.id_tabs).findViewWithTag(ContactUsFrag.class).performClick();
		act.getSupportFragmentManager().executePendingTransactions();
		final Fragment f = act.currentFragment();
		assertEquals("旧名", text(f.getView(), R.id.id_kindergarten_name));
		// With only the cached name and phone, tapping the address starts nothing; it opens the
		// map only once the fetched details have arrived.
		find(f, R.id.id_lay_addr).performClick();
		assertNull(shadowOf(act).getNextStartedActivity());

		idleUntil("school", new Callable<Boolean>() {
			public Boolean call() {
				return text(f.getView(), R.id.id_kindergarten_name).equals("阳光幼儿园");
			}
		});
		// The fetched details overwrite the cache under the same key.
		assertEquals("0571-88880000", ((ContactUsBean) LocalCookie.getObject("SchoolInfo.ini", null)).getPhone());
		waitPhoto((ImageView) find(f, R.id.id_kindergarten_logo));

		find(f, R.id.id_lay_tel).performClick();
		Intent dial = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:0571-88880000"), dial.getData());

		find(f, R.id.id_lay_email).performClick();
		// No installed activity handles mailto yet, so the tap shows a not-found toast instead of
		// starting anything; after a handler with a matching filter is registered below, the same
		// tap starts ACTION_SENDTO.
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals(act.getString(R.string.sorry_to_not_found), ShadowToast.getTextOfLatestToast());
		IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
		mail.addDataScheme("mailto");
		mail.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, mail);
		find(f, R.id.id_lay_email).performClick();
		Intent email = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals(Uri.parse("mailto:office@school.example"), email.getData());

		find(f, R.id.id_lay_addr).performClick();
		Intent map = shadowOf(act).getNextStartedActivity();
		assertEquals(LocationAct.class.getName(), map.getComponent().getClassName());
		LocationAct loc = Robolectric.buildActivity(LocationAct.class, map).setup().get();
		MapView mv = (MapView) loc.findViewById(R.id.id_mapview);
		GeoPoint c = mv.getController().getCenter();
		// The centre is compared in millionths of a degree, within 1 unit.
		assertEquals(30274100, c.getLatitudeE6(), 1);
		assertEquals(120155100, c.getLongitudeE6(), 1);
		// mPop has no accessor, so reflection reads the popup to check it is showing at the very
		// GeoPoint object the map centres on.
		Field pop = LocationAct.class.getDeclaredField("mPop");
		pop.setAccessible(true);
		PopupOverlay p = (PopupOverlay) pop.get(loc);
		assertTrue(p.isShowing());
		assertSame(c, p.getPoint());
		// The first item of the first overlay is titled with the school address.
		assertEquals("杭州市西湖区文三路100号", ((ItemizedOverlay<?>) mv.getOverlays().get(0)).getItem(0).getTitle());
	}

	@Test
	public void profileShowsPersonAndOpensChat() throws Exception {
		MainTabsAct act = startLoggedIn("parent1", "p1pass");
		AbsListView list = (AbsListView) find(openContacts(act), android.R.id.list);
		// Logged in as parent1, the test taps the head picture at position 1, which is teacher t1.
		final Fragment f = tapOpens(act, row(list, 1).findViewById(R.id.n_head_img), UserCenterFrag.class, "t1");
		idleUntil("profile", new Callable<Boolean>() {
			public Boolean call() {
				return text(f.getView(), R.id.id_uc_name).equals("王老师");
			}
		});
		assertEquals("女", text(f.getView(), R.id.id_uc_sex));
		assertEquals("大一班", text(f.getView(), R.id.id_uc_class));
		waitPhoto((ImageView) find(f, R.id.id_uc_photo));
		// Another person's profile has a chat button that opens a one-to-one chat with that
		// person.
		tapOpens(act, find(f, R.id.id_uc_chat), ChartPanlFrag.class, "t1");
	}
}
