/*
 * Checks small app rules under Robolectric, using AppTestBase's logged-in start, fake server and
 * idle helpers. The publish-power bits, the default student and URL building are tested on plain
 * model objects. The web-view, login-expiry and picture-viewer tests drive real activities and
 * read the results back through Robolectric shadows. The viewer tests borrow StartJobsTest's
 * builders for pictures, the viewer and the post controller.
 */
package cn.dorneza.daydayup;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import cn.dorneza.all.model.ContactUsBean;
import cn.dorneza.all.model.LoginInfo_New;
import cn.dorneza.all.model.StudentBean;
import cn.dorneza.all.model.UserBean;
import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.act.ImageViewsAct;
import cn.dorneza.daydayup.act.MainTabsAct;
import cn.dorneza.daydayup.act.WebviewAct;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.comm.PhotoUpload;
import cn.dorneza.daydayup.comm.PhotoUploadController;
import cn.dorneza.daydayup.frags.WebViewFrag;
import cn.dorneza.daydayup.http.AqClient;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.http.IAqCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static cn.dorneza.all.model.EnumPower.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartRulesTest extends AppTestBase {

	/**
	 * Builds a user whose publish permissions are only the given bit mask.
	 */
	static UserBean user(int power) {
		UserBean u = new UserBean();
		u.setPublishPower(power);
		return u;
	}

	@Test
	public void powersNeedEveryBit() {
		// hasPower needs every bit of the power in the mask: 6 grants GradWeibo but not
		// ClassWeibo, and a null power never matches, even with mask 7.
		assertTrue(user(6).hasPower(GradWeibo));
		assertFalse(user(6).hasPower(ClassWeibo));
		assertFalse(user(7).hasPower(null));
		assertTrue(user(4).hasOnePower(ClassWeibo, SchoolWeibo));
		assertFalse(user(2).hasOnePower(ClassWeibo, SchoolWeibo));
		// hasOnePower with no powers is false, while hasAllPower with none, checked last, is true
		// for any mask, even 0.
		assertFalse(user(7).hasOnePower());
		assertTrue(user(6).hasAllPower(GradWeibo, SchoolWeibo));
		assertFalse(user(5).hasAllPower(GradWeibo, SchoolWeibo));
		assertTrue(user(0).hasAllPower());
	}

	static StudentBean student(String id, String cls) {
		StudentBean s = new StudentBean();
		s.setUserID(id);
		s.setClassID(cls);
		return s;
	}

	@Test
	public void defaultStudentFollowsClassThenDefaultIdThenFirst() {
		UserBean_New u = new UserBean_New();
		u.setUserID("p2");
		u.setDefaultStuID("s2");
		// Without a student list there is nothing to choose, so the result is null.
		assertNull(u.getDefaultStudent());
		u.setStudentList(new ArrayList<StudentBean>(Arrays.asList(student("s2", "1"), student("s3", "2"))));
		assertEquals("s2", u.getDefaultStudent().getUserID());
		// An empty or unknown default id falls back to the first student in the list.
		u.setDefaultStuID("");
		assertEquals("s2", u.getDefaultStudent().getUserID());
		u.setDefaultStuID("s9");
		assertEquals("s2", u.getDefaultStudent().getUserID());
		u.setDefaultStuID("s3");
		assertEquals("s3", u.getDefaultStudent().getUserID());
		// Once the saved login's default class is 2, the student in class 2 wins over the default
		// id s2.
		u.setDefaultStuID("s2");
		u.setDefaultClassID("2");
		LoginInfo_New info = new LoginInfo_New();
		info.setUserInfo(u);
		LocalCookie.saveLoginInfo(info);
		assertEquals("s3", u.getDefaultStudent().getUserID());
	}

	@Test
	public void urlsByPrefix() {
		// files is the address that stored upload keys resolve to.
		String web = HttpUrl.getWebServerUrl(), files = "http://www.server.example:30005/files/";
		assertEquals(web, HttpUrl.getUrl(""));
		assertEquals("http://a.example/x.jpg", HttpUrl.getUrl("http://a.example/x.jpg"));
		assertEquals("http://www.a.example/x", HttpUrl.getUrl("www.a.example/x"));
		assertEquals(files + "qiniu_a.jpg", HttpUrl.getUrl("qiniu_a.jpg"));
		assertEquals(files + "chat_b.amr", HttpUrl.getUrl("chat_b.amr"));
		assertEquals(web + "/News/Details", HttpUrl.getUrl("/News/Details"));
		// For image URLs a null key gives an empty string, a stored key gets a sized imageView
		// query, and an absolute address comes back without one.
		assertEquals("", HttpUrl.getImgUrl(null, 10, 10));
		assertEquals(files + "qiniu_a.jpg?imageView/2/w/1200/h/80", HttpUrl.getImgUrl("qiniu_a.jpg", 1200, 80));
		assertEquals(files + "chat_c.jpg?imageView/2/w/100/h/100", HttpUrl.getImgUrl("chat_c.jpg", 100, 100));
		assertEquals("http://a.example/s_x.jpg", HttpUrl.getImgUrl("http://a.example/s_x.jpg", 100, 100));
	}

	@Test
	public void webParametersAreAddedOnceAndOnlyForOwnHost() throws Exception {
		// The web tab must first load the app-store page with the user id, token and class id
		// added.
		MainTabsAct act = startLoggedIn("teacher1", "t1pass");
		String token = LocalCookie.getUser().getUserToken();
		act.findViewById(R.id.id_tabs).findViewWithTag(WebViewFrag.class).performClick();
		WebViewFrag<?> tab = (WebViewFrag<?>) act.currentFragment();
		WebView wv = (WebView) tab.getView().findViewById(R.id.id_webview);
		String own = HttpUrl.AppStore_Url + "?userid=t1&userToken=" + token + "&classid=1";
		assertEquals(own, shadowOf(wv).getLastLoadedUrl());
		// Loading the already extended own URL again must not append the parameters twice, and a
		// foreign host loads unchanged.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, own);
		assertEquals(own, shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://other.example/p");
		assertEquals("http://other.example/p", shadowOf(wv).getLastLoadedUrl());

		Intent i = new Intent(act, WebviewAct.class).putExtra("_url", "www.server.example/a");
		WebView w2 = (WebView) Robolectric.buildActivity(WebviewAct.class, i).setup().get().findViewById(R.id.id_webview);
		String page = "http://www.server.example/a?userid=t1&classid=1";
		assertEquals(page, shadowOf(w2).getLastLoadedUrl());
		shadowOf(w2).getWebViewClient().shouldOverrideUrlLoading(w2, page);
		assertEquals(page, shadowOf(w2).getLastLoadedUrl());
		shadowOf(w2).getWebViewClient().shouldOverrideUrlLoading(w2, "http://other.example/p");
		assertEquals("http://other.example/p", shadowOf(w2).getLastLoadedUrl());
	}

	@Test
	public void overTimeReplyFailsWhenNoReloginServesIt() throws Exception {
		MainTabsAct act = startLoggedIn("parent1", "p1pass");
		server.expireTokens();
		final List<String> got = new ArrayList<String>();
		IAqCallBack<ContactUsBean> cb = new IAqCallBack<ContactUsBean>() {
			public void onHttpStarted() {
			}

			public void onHttpSuccess(ContactUsBean b) {
				got.add(b.getCompanyName());
			}

			public void onHttpFailure(Exception e) {
				got.add(e.getMessage());
			}
		};
		// Two identical requests go out after the tokens expire. One ends with the company name
		// and the other with the expired-login message, so the set comparison ignores which one
		// finished first.
		AqClient.with(act).post(HttpUrl.new_getCompany, new HashMap<String, Object>(), cb);
		AqClient.with(act).post(HttpUrl.new_getCompany, new HashMap<String, Object>(), cb);
		Thread.sleep(1000); // both replies are in before the first starts a new login
		idleUntil("both answered", () -> got.size() == 2);
		assertEquals(new HashSet<String>(Arrays.asList("阳光幼儿园", "登录已过期，请重新登录")), new HashSet<String>(got));
		// With an empty saved login the third request ends with the same expired-login message.
		LocalCookie.saveLoginInfo(new LoginInfo_New());
		AqClient.with(act).post(HttpUrl.new_getCompany, new HashMap<String, Object>(), cb);
		idleUntil("logged out answered", () -> got.size() == 3);
		assertEquals("登录已过期，请重新登录", got.get(2));
	}

	@Test
	public void viewerWrapPagesShowTheFarEnd() throws Exception {
		ImageViewsAct act = StartJobsTest.viewer(StartJobsTest.pictures(3), 0, true);
		ViewPager pager = (ViewPager) act.findViewById(R.id.id_img_viewpagers);
		// With three pictures and wrapping on there are five pages. Page 0 repeats the last
		// picture and page 4 the first, around pages 1 to 3 for pictures 0 to 2.
		int[] photo = { 2, 0, 1, 2, 0 };
		for (int page = 0; page < 5; page++) {
			Drawable d = StartJobsTest.loaded(pager, page).getDrawable();
			// Each picture is told apart by its width-to-height ratio, which is expected to be 1
			// << its index.
			assertEquals("page " + page, 1 << photo[page], d.getIntrinsicWidth() / d.getIntrinsicHeight());
		}
	}

	@Test
	public void deleteRemovesTheShownPictureAndStepsBack() throws Exception {
		ArrayList<String> pics = StartJobsTest.pictures(3);
		PhotoUploadController c = StartJobsTest.newPost(pics);
		ImageViewsAct act = StartJobsTest.viewer(new ArrayList<String>(pics), 2, false);
		ViewPager pager = (ViewPager) act.findViewById(R.id.id_img_viewpagers);
		// Deleting the third of three pictures drops it from the controller's selection and shows
		// the new last picture as 2/2. The pager then has 4 pages: two pictures plus one edge page
		// at each end.
		StartJobsTest.okButton(act).performClick();
		assertEquals(pics.subList(0, 2), paths(c));
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("查看图片(2/2)", StartJobsTest.title(act));
		// A second delete leaves one picture on a single page with no edge pages, and the viewer
		// stays open.
		StartJobsTest.okButton(act).performClick();
		assertEquals(pics.subList(0, 1), paths(c));
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals("查看图片(1/1)", StartJobsTest.title(act));
		assertFalse(act.isFinishing());
	}

	/**
	 * Lists the selected upload paths in selection order, for comparison with the picture lists.
	 */
	static ArrayList<String> paths(PhotoUploadController c) {
		ArrayList<String> l = new ArrayList<String>();
		for (PhotoUpload p : c.getSelected()) {
			l.add(p.getPath());
		}
		return l;
	}
}
