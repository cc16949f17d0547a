/*
 * Covers app start-up and the screens around it: Application setup with a simulated location fix
 * and a fixed geocoder, the first-start guide, the login prompt, fresh logins after an expired or
 * idle session, the picture viewer's wrap-around, save and delete, the map in show and locate
 * modes, web pages with user parameters and comments, and the update menu. Location comes from
 * giveFix and GeoShadow, pictures come from temp files written by pictures(), and viewer() starts
 * ImageViewsAct with the extras it reads. Tests that post pictures share the PhotoUploadController
 * held by ShareApp, which newPost resets first.
 */
package cn.dorneza.daydayup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.*;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import cn.dorneza.all.model.*;
import cn.dorneza.daydayup.act.*;
import cn.dorneza.daydayup.comm.*;
import cn.dorneza.daydayup.frags.*;
import cn.dorneza.daydayup.http.*;
import cn.dorneza.daydayup.service.*;
import cn.dorneza.daydayup.util.*;
import cn.dorneza.daydayup.view.CommitToolbar;

import com.baidu.mapapi.map.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test here runs with GeoShadow in place of the platform Geocoder.
 */
@Config(shadows = StartJobsTest.GeoShadow.class)
public class StartJobsTest extends AppTestBase {

	/**
	 * Reports a geocoder as present and answers every reverse lookup with one fixed address, so
	 * city and address text are the same whatever the coordinates.
	 */
	@Implements(Geocoder.class)
	public static class GeoShadow {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, "文三路100号");
			a.setLocality("杭州市");
			return Arrays.asList(a);
		}
	}

	static void giveFix(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		// Grants location permission and enables the network provider before simulating the fix,
		// so code that checks either one finds it ready.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).simulateLocation(l);
	}

	static View okButton(Activity act) {
		return act.findViewById(R.id.titlebar_ok);
	}

	static String title(Activity act) {
		return ((TextView) act.findViewById(R.id.titlebar_title)).getText().toString();
	}

	/** PNG files 10, 20, 40 ... pixels wide and 10 high. */
	static ArrayList<String> pictures(int n) throws Exception {
		ArrayList<String> l = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			File f = File.createTempFile("pic", ".png");
			// Each picture is its own temp file; the list holds absolute paths in creation order.
			FileOutputStream out = new FileOutputStream(f);
			// The width 10 << i doubles per file: 10, 20 and 40 pixels for n = 3.
			Bitmap.createBitmap(10 << i, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			l.add(f.getAbsolutePath());
		}
		return l;
	}

	static PhotoUploadController newPost(List<String> pics) {
		PhotoUploadController c = ShareApp.getInstance().getPhotoUploadController();
		// The controller is shared through ShareApp, so it is reset to drop selections left by
		// earlier tests.
		c.reset();
		for (String p : pics) {
			c.addSelection(new PhotoUpload(Uri.fromFile(new File(p))));
		}
		return c;
	}

	static ImageViewsAct viewer(ArrayList<String> pics, int index, boolean fromBbs) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageViewsAct.class)
				.putStringArrayListExtra("image_browse_extras", pics).putExtra("image_browser_index", index);
		// The bbs flag gives the viewer its save action; without it the ok button deletes from the
		// selection, as the two viewer tests show.
		if (fromBbs) {
			i.putExtra("image_browse_from_bbs", true);
		}
		return Robolectric.buildActivity(ImageViewsAct.class, i).setup().get();
	}

	/** Waits for Picasso, which hands its results over on a delay. */
	static ImageView loaded(ViewPager pager, int page) throws Exception {
		// Pages are tagged myview plus their index.
		ImageView v = (ImageView) pager.findViewWithTag("myview" + page);
		idleUntil("picture", () -> {
			// Advances the clock 100 ms per poll so delayed results get delivered.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return v.getDrawable() != null;
		});
		return v;
	}

	@Test
	public void appStartSetsUpAndFirstStartShowsGuide() throws Exception {
		giveFix(30.5, 120.25);
		// Clearing the static map manager and location client lets onCreate build them again.
		ReflectionHelpers.setStaticField(ShareApp.class, "mMapManager", null);
		ReflectionHelpers.setStaticField(ShareApp.class, "mLocationClient", null);
		// Set to true first so the check below proves that onCreate turns debug logging off.
		LogUtil.isDebug = true;
		ShareApp.getInstance().onCreate();
		idleFor(50);
		assertFalse(LogUtil.isDebug);
		assertNotNull(ShareApp.mMapManager);
		// The city comes from GeoShadow's locality and the coordinates from the fix given above.
		assertEquals("杭州市", ShareApp.m_city);
		assertEquals(30.5, AppUtil.LocationX, 1e-9);
		assertEquals(120.25, AppUtil.LocationY, 1e-9);

		MainTabsAct act = Robolectric.buildActivity(MainTabsAct.class).setup().get();
		// On a first start the tabs screen finishes at once and opens the guide.
		assertTrue(act.isFinishing());
		assertEquals(GuidAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void guidePagesThenStartOpensTabs() throws Exception {
		GuidAct g = Robolectric.buildActivity(GuidAct.class).setup().get();
		ViewPager pager = (ViewPager) g.findViewById(R.id.id_guidePages);
		LinearLayout dots = (LinearLayout) g.findViewById(R.id.id_dotGroup);
		View btn = g.findViewById(R.id.id_btn_in);
		// Four pages with one dot each; the current page's dot uses the focused drawable.
		assertEquals(4, dots.getChildCount());
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
			for (int i = 0; i < 4; i++) {
				assertEquals(i == page ? R.drawable.page_indicator_focused : R.drawable.page_indicator,
						shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
			}
			// The enter button shows only on the last page, index 3.
			assertEquals(page == 3 ? View.VISIBLE : View.GONE, btn.getVisibility());
		}
		// Back does not close the guide; only the enter button leaves it.
		g.onBackPressed();
		assertFalse(g.isFinishing());
		btn.performClick();
		assertTrue(g.isFinishing());
		Intent next = shadowOf(g).getNextStartedActivity();
		assertEquals(MainTabsAct.class.getName(), next.getComponent().getClassName());
		MainTabsAct act = Robolectric.buildActivity(MainTabsAct.class, next).setup().get();
		// After the guide, the tabs screen stays open and shows its five tabs.
		assertFalse(act.isFinishing());
		assertEquals(5, ((LinearLayout) act.findViewById(R.id.id_tabs)).getChildCount());
	}

	@Test
	public void loginPromptRejectsWrongPasswordAndKeepsRightOne() throws Exception {
		// With first start marked and no saved user, creating the tabs screen shows the login
		// dialog instead of the guide.
		LocalCookie.setFirstStart();
		MainTabsAct act = Robolectric.buildActivity(MainTabsAct.class).setup().get();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.id_login_name)).setText("teacher1");
		((EditText) d.findViewById(R.id.id_login_pwd)).setText("bad");
		d.findViewById(R.id.id_login_btn).performClick();
		TextView msg = (TextView) d.findViewById(R.id.id_login_msg);
		// The server's answer arrives asynchronously, so the test waits for the message text.
		idleUntil("message", () -> msg.getText().length() > 0);
		assertEquals("用户名或密码错误", msg.getText().toString());
		assertNull(LocalCookie.getUser());
		((EditText) d.findViewById(R.id.id_login_pwd)).setText("t1pass");
		d.findViewById(R.id.id_login_btn).performClick();
		idleUntil("login", () -> LocalCookie.getUser() != null);
		// The extra idle gives the dialog time to close after the user is saved.
		idleFor(200);
		assertFalse(d.isShowing());
		LocalCookie.ClearLoginInfo();
		// The saved user keeps its password and the id t1, and a user token, a storage token in
		// the login info and a saved config all exist.
		assertEquals("t1pass", LocalCookie.getUser().getPwd());
		assertEquals("t1", LocalCookie.getUserID());
		assertFalse(LocalCookie.getUser().getUserToken().isEmpty());
		assertFalse(LocalCookie.getLoginInfo().getQiniuToken().isEmpty());
		assertNotNull(LocalCookie.getObject("new_Config.dat", null));
		// A successful login starts the message service with msgtype reopen and shows the chat
		// list.
		Intent svc = shadowOf(act.getApplication()).getNextStartedService();
		assertEquals(LeanMessageService.class.getName(), svc.getComponent().getClassName());
		assertEquals("reopen", svc.getStringExtra("msgtype"));
		assertTrue(act.currentFragment() instanceof ChatListFrag);
		assertTrue(act.currentFragment().isAdded());
	}

	@Test
	public void overTimeReplyLogsInAgainAndRepeatsRequest() throws Exception {
		MainTabsAct act = startLoggedIn("parent1", "p1pass");
		String old = LocalCookie.getUser().getUserToken();
		// With tokens expired, the first reply to the request reports an over-time session.
		server.expireTokens();
		ContactUsBean[] got = new ContactUsBean[1];
		AqClient.with(act).post(HttpUrl.new_getCompany, new HashMap<String, Object>(), new IAqCallBack<ContactUsBean>() {
			public void onHttpStarted() {
			}

			public void onHttpSuccess(ContactUsBean b) {
				got[0] = b;
			}

			public void onHttpFailure(Exception e) {
				fail(e.getMessage());
			}
		});
		idleUntil("company", () -> got[0] != null);
		assertTrue(got[0].getState());
		assertEquals("阳光幼儿园", got[0].getCompanyName());
		// The repeated request carries a newly issued token.
		assertNotEquals(old, LocalCookie.getUser().getUserToken());
	}

	@Test
	public void checkUpdateLogsInAgainAfterIdleAndAsksWhenPasswordChanged() throws Exception {
		MainTabsAct act = startLoggedIn("teacher1", "t1pass");
		String old = LocalCookie.getUser().getUserToken();
		// A last-post time 31 minutes back (1,860,000 ms) is expected to count as idle, so the
		// next update check logs in again.
		LocalCookie.saveObject(System.currentTimeMillis() - 31 * 60 * 1000L, "LastPostTime");
		UpdateAppService.checkUpdate(act, null, 0);
		idleUntil("relogin", () -> !old.equals(LocalCookie.getUser().getUserToken()));
		String fresh = LocalCookie.getUser().getUserToken();
		// Right after a fresh login, a check keeps the token and leaves the login dialog closed.
		UpdateAppService.checkUpdate(act, null, 0);
		idleFor(300);
		assertEquals(fresh, LocalCookie.getUser().getUserToken());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(d.isShowing());
		// With the password changed on the server, the next idle login fails and reopens the
		// dialog with the error message.
		server.setPassword("teacher1", "changed");
		LocalCookie.saveObject(System.currentTimeMillis() - 31 * 60 * 1000L, "LastPostTime");
		UpdateAppService.checkUpdate(act, null, 0);
		idleUntil("login prompt", d::isShowing);
		assertEquals("用户名或密码错误", ((TextView) d.findViewById(R.id.id_login_msg)).getText().toString());
	}

	@Test
	public void pictureViewerWrapsAndSavesTheShownPicture() throws Exception {
		ImageViewsAct act = viewer(pictures(3), 0, true);
		ViewPager pager = (ViewPager) act.findViewById(R.id.id_img_viewpagers);
		// Three pictures give five pages: an extra page at each end lets swiping wrap around.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("查看图片(1/3)", title(act));
		pager.setCurrentItem(2);
		assertEquals("查看图片(2/3)", title(act));
		// Landing on the extra page 4 jumps to page 1, the first picture; landing on page 0 jumps
		// to page 3, the last.
		pager.setCurrentItem(4);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("查看图片(1/3)", title(act));
		pager.setCurrentItem(0);
		assertEquals(3, pager.getCurrentItem());
		assertEquals("查看图片(3/3)", title(act));
		// The shown picture must be loaded before it can be saved.
		loaded(pager, 3);
		okButton(act).performClick();
		// Saving writes exactly one file into the WXFavorites folder; its first two bytes are FF
		// D8, the JPEG start marker, although the source is PNG.
		File[] saved = new File(AppUtil.getSdCardFloder("WXFavorites")).listFiles();
		assertEquals(1, saved.length);
		byte[] b = Files.readAllBytes(saved[0].toPath());
		assertEquals(0xFFD8, (b[0] & 0xFF) << 8 | b[1] & 0xFF);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureViewerDeletesDownToNone() throws Exception {
		ArrayList<String> pics = pictures(3);
		PhotoUploadController c = newPost(pics);
		// Without the bbs flag, the ok button deletes the shown picture from the shared selection.
		ImageViewsAct act = viewer(pics, 1, false);
		for (int left = 2; left >= 0; left--) {
			okButton(act).performClick();
			assertEquals(left, c.getSelected().size());
			// The viewer finishes only when the last picture is gone.
			assertEquals(left == 0, act.isFinishing());
		}
		assertEquals(1004, shadowOf(act).getResultCode());
	}

	@Test
	public void mapCentresOnPointWithBubble() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LocationAct.class)
				.putExtra("_x_point", 30.2741).putExtra("_y_point", 120.1551).putExtra("_map_name", "阳光幼儿园");
		LocationAct act = Robolectric.buildActivity(LocationAct.class, i).setup().get();
		MapView map = (MapView) act.findViewById(R.id.id_mapview);
		// 30.2741 degrees is 30274100 in millionths of a degree, and here it must match exactly.
		assertEquals(30274100, map.getController().getCenter().getLatitudeE6());
		assertEquals(120155100, map.getController().getCenter().getLongitudeE6());
		// One overlay and a showing popup whose text is the place name from the intent.
		assertEquals(1, map.getOverlays().size());
		assertTrue(((PopupOverlay) ReflectionHelpers.getField(act, "mPop")).isShowing());
		assertEquals("阳光幼儿园", ((TextView) ReflectionHelpers.getField(act, "mAddInfo")).getText().toString());
	}

	@Test
	public void mapLocateModeReturnsFixOrWaits() throws Exception {
		// Without a fix, the ok button only shows a please-wait toast and the activity stays open.
		LocationAct waiting = Robolectric.buildActivity(LocationAct.class).setup().get();
		idleFor(50);
		okButton(waiting).performClick();
		assertFalse(waiting.isFinishing());
		assertEquals("正在定位中，请稍后", ShadowToast.getTextOfLatestToast());
		giveFix(30.5, 120.25);
		LocationAct act = Robolectric.buildActivity(LocationAct.class).setup().get();
		idleFor(50);
		okButton(act).performClick();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// With a fix, the result joins latitude, longitude and the geocoded address line with
		// commas.
		assertEquals("30.5,120.25,文三路100号", shadowOf(act).getResultIntent().getStringExtra("_id"));
	}

	@Test
	public void webviewActAddsUserParameters() throws Exception {
		startLoggedIn("parent1", "p1pass");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebviewAct.class).putExtra("_url",
				"www.server.example/News/Details?id=3");
		WebviewAct act = Robolectric.buildActivity(WebviewAct.class, i).setup().get();
		WebView wv = (WebView) act.findViewById(R.id.id_webview);
		assertEquals("http://www.server.example/News/Details?id=3&userid=p1&studentid=s1",
				shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void webViewFragCommentsRepliesSharesAndDials() throws Exception {
		MainTabsAct act = startLoggedIn("teacher1", "t1pass");
		String token = LocalCookie.getUser().getUserToken();
		NewsBean news = new NewsBean();
		news.setID("news1");
		news.setIsAllowReply(true);
		news.setReplyCount(1);
		Bundle b = new Bundle();
		b.putString("_url", "http://www.server.example/News/Details?id=news1");
		b.putSerializable("_object", news);
		act.showFragment(WebViewFrag.class, b);
		idleFor(100);
		View v = act.currentFragment().getView();
		WebView wv = (WebView) v.findViewById(R.id.id_webview);
		// The fragment appends the user id, the user token and the class id to the page URL.
		assertEquals("http://www.server.example/News/Details?id=news1&userid=t1&userToken=" + token + "&classid=1",
				shadowOf(wv).getLastLoadedUrl());
		CommitToolbar bar = (CommitToolbar) v.findViewById(R.id.CommitToolbar);
		// The comment bar is shown because replies are allowed, and it starts from the news reply
		// count.
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(1, bar.getReplyCount());
		((EditText) bar.getChildAt(1)).setText("收到");
		// Child 1 of the bar is its text field; sending posts the comment, and the count rises to
		// 2 once the server stores it as the second reply.
		bar.findViewById(R.id.commit_btn_send).performClick();
		idleUntil("comment", () -> bar.getReplyCount() == 2);
		assertEquals("收到", server.replies("news1").get(1).getString("Content"));

		// The title bar's ok button shares the page.
		v.findViewById(R.id.titlebar_ok).performClick();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(wv.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("http://www.server.example/News/Details?id=news1"));
		// The shared text keeps the page URL but leaves out the appended token and user id.
		assertFalse(text, text.contains(token) || text.contains("userid"));

		// The page's WebViewClient takes over tel: links and starts an activity for the number.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tel:057188880000"));
		assertEquals("tel:057188880000", shadowOf(act).getNextStartedActivity().getData().toString());

		// The reply button opens the reply list, which must show both replies.
		bar.findViewById(R.id.commit_btn_reply).performClick();
		idleUntil("replies", () -> act.currentFragment() instanceof NoticeReplyListFrag
				&& act.currentFragment().getView() != null && list(act).getAdapter().getCount() == 2);
		assertEquals("收到", ((WeiboBean) list(act).getAdapter().getItem(1)).getContent());
	}

	static ListView list(MainTabsAct act) {
		// Reads the list inside the pull-to-refresh view of the current reply list screen.
		return ((NoticeReplyListFrag) act.currentFragment()).getPullToRefreshListView().getRefreshableView();
	}

	@Test
	public void updateMenuChecksThenSaysUpToDate() {
		LocalCookie.setFirstStart();
		MainTabsAct act = Robolectric.buildActivity(MainTabsAct.class).setup().get();
		// The options menu needs an action bar.
		assertNotNull(act.getActionBar());
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		act.onOptionsItemSelected(menu.getItem(0));
		// Checking shows two toasts, one when the check starts and one saying the app is up to
		// date.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("正在检查更新…"));
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
	}
}
