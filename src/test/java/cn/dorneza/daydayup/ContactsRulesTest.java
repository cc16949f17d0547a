/*
 * Checks the finer rules behind the contact screens, mostly by feeding crafted server replies
 * straight into a fragment's onHttpSuccess and then reading the views. Covered are teacher paging
 * at three per page with one dot per page, letter-bar jumps, filtering against the full loaded
 * list, one's own profile, the photo path and sex text of PersonBean, and the school details
 * coming back from the cache once the server is stopped. The waiting and lookup helpers are
 * imported from ContactsJobsTest.
 */
package cn.dorneza.daydayup;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import cn.dorneza.all.model.ClassMemberList;
import cn.dorneza.all.model.IListEntity;
import cn.dorneza.all.model.PersonBean;
import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.act.LocationAct;
import cn.dorneza.daydayup.act.MainTabsAct;
import cn.dorneza.daydayup.frags.ClassFamilyFrag;
import cn.dorneza.daydayup.frags.ContactUsFrag;
import cn.dorneza.daydayup.frags.ContactsFrag;
import cn.dorneza.daydayup.frags.UserCenterFrag;
import cn.dorneza.daydayup.util.AppUtil;

import com.baidu.mapapi.map.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static cn.dorneza.daydayup.ContactsJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Same tall screen as ContactsJobsTest, so waitCount can see every row laid out.
 */
@Config(qualifiers = "h1000dp")
public class ContactsRulesTest extends AppTestBase {

	@Test
	public void teachersGroupedThreeToAPageWithOneDotEach() throws Exception {
		MainTabsAct act = startLoggedIn("teacher1", "t1pass");
		ClassFamilyFrag f = (ClassFamilyFrag) tapOpens(act, row((AbsListView) find(openContacts(act), android.R.id.list), 0),
				ClassFamilyFrag.class, null);
		waitCount((AbsListView) find(f, android.R.id.list), 2);
		ViewPager pager = (ViewPager) find(f, R.id.id_slide_view);
		ViewGroup dots = (ViewGroup) find(f, R.id.image_circle);
		// Expected page counts are n divided by 3, rounded up: 4 teachers need 2 pages and 7 need
		// 3.
		int[] pages = { 1, 1, 1, 2, 2, 2, 3 };
		for (int n = 1; n <= 7; n++) {
			ClassMemberList m = new ClassMemberList();
			m.setState(true);
			m.setTeacherCount(n);
			m.setStudentList(new ArrayList<PersonBean>());
			m.setTeacherList(new ArrayList<UserBean_New>());
			for (int i = 1; i <= n; i++) {
				UserBean_New t = new UserBean_New();
				t.setUserID("u" + i);
				t.setUserName("T" + i);
				m.getTeacherList().add(t);
			}
			// Each pass replaces the class data with n teachers and no students.
			f.onHttpSuccess(m);
			idleFor(30);
			// Index of the last page; for n = 5 it is 1.
			int last = pages[n - 1] - 1;
			assertEquals(pages[n - 1], AppUtil.getGroupNum(n, 3));
			assertEquals(pages[n - 1], pager.getAdapter().getCount());
			assertEquals(pages[n - 1], dots.getChildCount());
			// After switching to the last page, only its dot may use the focused drawable.
			pager.setCurrentItem(last, false);
			idleFor(30);
			for (int i = 0; i < dots.getChildCount(); i++) {
				assertEquals(i == last ? R.drawable.page_indicator_focused : R.drawable.page_indicator,
						shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
			}
			View page = null;
			// The pager keeps neighbouring pages as children in no fixed order, so the last page
			// is found by its first name: page p starts with teacher 3p + 1, e.g. T4 on page 1.
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (text(pager.getChildAt(i), R.id.cls_family_teacher_name1).equals("T" + (3 * last + 1))) {
					page = pager.getChildAt(i);
				}
			}
			int[] items = { R.id.cls_family_teacher_item1, R.id.cls_family_teacher_item2, R.id.cls_family_teacher_item3 };
			// Slot k of the last page is shown only if teacher 3*last + k exists; for n = 5, slots
			// 0 and 1 (T4, T5) are shown and slot 2 is gone.
			for (int k = 0; k < 3; k++) {
				assertEquals(3 * last + k < n ? View.VISIBLE : View.GONE, page.findViewById(items[k]).getVisibility());
			}
			// Back to page 0 so the next pass starts from the first page.
			pager.setCurrentItem(0, false);
		}
	}

	@Test
	public void letterBarJumpsToFirstMatchingInitial() throws Exception {
		MainTabsAct act = startLoggedIn("teacher1", "t1pass");
		ContactsFrag f = (ContactsFrag) openContacts(act);
		AbsListView list = (AbsListView) find(f, android.R.id.list);
		IListEntity<PersonBean> people = new IListEntity<PersonBean>();
		people.setState(true);
		// A name starting with a digit, two Latin names and two Chinese names exercise how
		// initials are assigned.
		for (String name : new String[] { "12号", "tom", "王芳", "李四", "Lily" }) {
			PersonBean p = new PersonBean();
			p.setUserName(name);
			people.getList().add(p);
		}
		people.setCount(5);
		f.onHttpSuccess(people);
		// Six rows: the class entry plus the five names.
		waitCount(list, 6);
		View bar = find(f, R.id.alphabetscrollbar);
		String letters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String[] touch = { "#", "W", "T", "L", "A" };
		// The expected positions imply the order 12号, tom, 王芳, then the L names from position 4; A
		// has no name, so the selection stays at 4 from the L touch.
		int[] selected = { 1, 3, 2, 4, 4 };
		for (int i = 0; i < touch.length; i++) {
			// The middle of the letter's slot among 27; W is index 23, giving y = height * 23.5 /
			// 27.
			float y = bar.getHeight() * (letters.indexOf(touch[i]) + 0.5f) / 27;
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
			idleFor(30);
			assertEquals(touch[i], selected[i], list.getSelectedItemPosition());
		}
	}

	@Test
	public void filterWidensAgainWhenKeywordShortens() throws Exception {
		MainTabsAct act = startLoggedIn("teacher1", "t1pass");
		Fragment f = openContacts(act);
		AbsListView list = (AbsListView) find(f, android.R.id.list);
		EditText filter = (EditText) find(f, R.id.pb_search_edit);
		String[] keys = { "王老师", "老师", "爸", "爸x", "爸" };
		// The counts include the class entry; 爸x matches nobody, and going back to 爸 brings its
		// match back, so each keyword filters the full list rather than the previous result.
		int[] rows = { 2, 3, 2, 1, 2 };
		for (int i = 0; i < keys.length; i++) {
			filter.setText(keys[i]);
			waitCount(list, rows[i]);
		}
		assertEquals("张爸爸", text(row(list, 1), R.id.n_username));
	}

	@Test
	public void filterAndItsResetSeeEveryLoadedPage() throws Exception {
		ContactsFrag f = (ContactsFrag) openContacts(startLoggedIn("teacher1", "t1pass"));
		AbsListView list = (AbsListView) find(f, android.R.id.list);
		PullToRefreshListView lv = f.getPullToRefreshListView();
		// A page size of 2 spreads the four people over pages, so the full list needs a refresh
		// plus a pull-up load.
		f.mPageSize = 2;
		lv.setRefreshing(true);
		WeiboRulesTest.idleUntilLoaded(lv);
		WeiboRulesTest.pullUp(lv);
		waitCount(list, 5);
		EditText filter = (EditText) find(f, R.id.pb_search_edit);
		// Both the filter and its reset must cover rows from every loaded page, not only the last
		// one.
		filter.setText("王老师");
		waitCount(list, 2);
		filter.setText("");
		waitCount(list, 5);
	}

	@Test
	public void profileOfOneselfOffersNoChat() throws Exception {
		MainTabsAct act = startLoggedIn("parent1", "p1pass");
		// Position 3 is parent1's own row.
		final Fragment f = tapOpens(act, row((AbsListView) find(openContacts(act), android.R.id.list), 3),
				UserCenterFrag.class, "p1");
		idleUntil("profile", new Callable<Boolean>() {
			public Boolean call() {
				return text(f.getView(), R.id.id_uc_name).equals("张爸爸");
			}
		});
		assertEquals("男", text(f.getView(), R.id.id_uc_sex));
		// One's own profile offers no chat button.
		assertEquals(View.GONE, find(f, R.id.id_uc_chat).getVisibility());
	}

	@Test
	public void personBigPhotoPathAndSexText() {
		PersonBean p = new PersonBean();
		// With no small photo path, the big path is empty and the sex text is the unknown one.
		assertEquals("", p.getBigPhotoPath());
		assertEquals("未知", p.getSexString());
		// Each s_ that follows a slash becomes b_, as x/s_a/s_b.jpg shows; s_t1.jpg has no slash
		// and stays unchanged.
		p.setSmallPhotoPath("qiniu_seed/s_t1.jpg");
		assertEquals("qiniu_seed/b_t1.jpg", p.getBigPhotoPath());
		p.setSmallPhotoPath("x/s_a/s_b.jpg");
		assertEquals("x/b_a/b_b.jpg", p.getBigPhotoPath());
		p.setSmallPhotoPath("s_t1.jpg");
		assertEquals("s_t1.jpg", p.getBigPhotoPath());
		// Sex 1 gives the female text, 2 the male text, and anything else the unknown text.
		p.setSex(1);
		assertEquals("女", p.getSexString());
		p.setSex(2);
		assertEquals("男", p.getSexString());
		p.setSex(3);
		assertEquals("未知", p.getSexString());
	}

	@Test
	public void contactDetailsComeBackFromTheCacheWhenTheServerIsDown() throws Exception {
		MainTabsAct act = startLoggedIn("parent1", "p1pass");
		act.findViewById(R.id.id_tabs).findViewWithTag(ContactUsFrag.class).performClick();
		final Fragment first = act.currentFragment();
		// Waiting for the email field means the full details have arrived and been cached.
		idleUntil("school", new Callable<Boolean>() {
			public Boolean call() {
				return first.getView() != null && text(first.getView(), R.id.id_kindergarten_email).equals("office@school.example");
			}
		});
		// With the server stopped, the next fragment has only the cache to draw on.
		server.stop();
		// A fresh fragment instance, confirmed by assertNotSame, so nothing can carry over from
		// the first one's views.
		act.showFragment(ContactUsFrag.class, null);
		act.getSupportFragmentManager().executePendingTransactions();
		Fragment f = act.currentFragment();
		assertNotSame(first, f);
		idleFor(1000);
		assertEquals("阳光幼儿园", text(f.getView(), R.id.id_kindergarten_name));
		assertEquals("0571-88880000", text(f.getView(), R.id.id_kindergarten_tel));
		assertEquals("office@school.example", text(f.getView(), R.id.id_kindergarten_email));
		find(f, R.id.id_lay_addr).performClick();
		// The map coordinates are restored from the cache as well.
		LocationAct loc = Robolectric.buildActivity(LocationAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
		assertEquals(30274100, ((MapView) loc.findViewById(R.id.id_mapview)).getController().getCenter().getLatitudeE6(), 1);
	}
}
