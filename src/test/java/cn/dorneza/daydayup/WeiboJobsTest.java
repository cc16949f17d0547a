/*
 * Drives the class-post screens end to end against AppTestBase's fake server: the list, likes and
 * favourites, new posts with pictures, replies, and saving a picture from the viewer. Helpers open
 * the post tab, read laid-out rows and make JPEG files. They also deliver queued UploadBBsService
 * starts by hand. Each test logs in, acts through view clicks, and then waits with idleUntil for
 * background replies to reach the main thread. Only then does it check views, notifications or
 * what the server stored.
 */
package cn.dorneza.daydayup;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorneza.all.model.WeiboBean;
import cn.dorneza.daydayup.act.ImageViewsAct;
import cn.dorneza.daydayup.act.MainTabsAct;
import cn.dorneza.daydayup.act.NewTopicAct;
import cn.dorneza.daydayup.frags.WeiboListFrag;
import cn.dorneza.daydayup.frags.WeiboReplyFrag;
import cn.dorneza.daydayup.service.UploadBBsService;
import cn.dorneza.daydayup.util.AppUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rows are read with getChildAt, which only sees rows that are laid out; the tall screen keeps
 * several rows on screen at once.
 */
@Config(qualifiers = "h1000dp")
public class WeiboJobsTest extends AppTestBase {

	/**
	 * Opens the post tab and waits until its first page has arrived, so callers can read rows
	 * right away.
	 */
	static WeiboListFrag openWeibo(MainTabsAct act) throws Exception {
		act.findViewById(R.id.id_tabs).findViewWithTag(WeiboListFrag.class).performClick();
		final WeiboListFrag f = (WeiboListFrag) act.currentFragment();
		idleUntil("list", new Callable<Boolean>() {
			public Boolean call() {
				return f.mAdapter.getCount() > 0;
			}
		});
		return f;
	}

	static View row(ListViewBaseFragment<?, ?> f, int i) throws Exception {
		// A short idle lets the list lay out rows for new data before a child is read.
		idleFor(50);
		return f.getPullToRefreshListView().getRefreshableView().getChildAt(i);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static File jpeg(String name, int color) throws Exception {
		// Makes a solid-colour 40x30 picture. Different colours give different JPEG bytes and
		// therefore different upload keys.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	static ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Plays the host: builds the upload service NewTopicAct (or a notification) asked for. */
	static void startUpload(int startId) {
		Intent si;
		// Robolectric only records service starts, so earlier starts are skipped until the one for
		// UploadBBsService. A start for it must already be queued.
		do {
			si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!si.getComponent().getClassName().equals(UploadBBsService.class.getName()));
		// Creates the service and hands it the intent with the caller's start id, as the system
		// would.
		Robolectric.buildService(UploadBBsService.class, si).create().get().onStartCommand(si, 0, startId);
	}

	private void pick(NewTopicAct nt, File f) {
		GridView grid = (GridView) nt.findViewById(R.id.id_topic_imgs);
		// The last grid cell is the add tile. Clicking it asks for a picture with ACTION_PICK, and
		// the file's URI is then returned as the pick result.
		int last = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, last, last);
		Intent pick = shadowOf(nt).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(nt).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	private NewTopicAct newTopic(MainTabsAct act, WeiboListFrag list) {
		View edit = list.getView().findViewById(R.id.titlebar_right);
		// The compose button must be visible for this user. Its click queues the NewTopicAct
		// intent, which is then built and set up.
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.performClick();
		return Robolectric.buildActivity(NewTopicAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
	}

	@Test
	public void listShowsClassPostsAndCountsUnseenOnTheTab() throws Exception {
		MainTabsAct act = startLoggedIn("teacher2", "t2pass");
		final WeiboListFrag f = openWeibo(act);
		assertEquals(3, f.mAdapter.getCount());
		View r0 = row(f, 0), r1 = row(f, 1);
		// teacher2 sees three posts. Row 0 is the user's own post, labelled with the self title,
		// with two likes, one reply, its date and one picture.
		assertEquals(Arrays.asList("我", "美术课作品展示", "大二班", "2", "1 评", "2024-04-03"), Arrays.asList(text(r0, R.id.cls_gp_title),
				text(r0, R.id.cls_gp_detail), text(r0, R.id.cls_gp_className), text(r0, R.id.cls_gp_like),
				text(r0, R.id.cls_gp_reply_num), text(r0, R.id.cls_gp_time)));
		assertEquals(1, ((GridView) r0.findViewById(R.id.gvImageList)).getAdapter().getCount());
		// A post without likes shows the like label instead of a count, and a post without
		// pictures hides its picture grid.
		assertEquals(Arrays.asList("王老师", "赞", "0 评"), Arrays.asList(text(r1, R.id.cls_gp_title),
				text(r1, R.id.cls_gp_like), text(r1, R.id.cls_gp_reply_num)));
		assertEquals(View.GONE, r1.findViewById(R.id.gvImageList).getVisibility());
		// This user gets no compose button, and a long press on a post's text copies that text to
		// the clipboard.
		assertEquals(View.GONE, f.getView().findViewById(R.id.titlebar_right).getVisibility());
		r0.findViewById(R.id.cls_gp_detail).performLongClick();
		ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("美术课作品展示", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// The tab's second child is its badge, showing the three unseen posts; a pull-to-refresh
		// hides it.
		final TextView badge = (TextView) ((ViewGroup) act.findViewById(R.id.id_tabs)
				.findViewWithTag(WeiboListFrag.class)).getChildAt(1);
		assertEquals("3", badge.getText().toString());
		f.getPullToRefreshListView().setRefreshing(true);
		idleUntil("badge cleared", new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.GONE;
			}
		});
	}

	/**
	 * Clicks the like area and polls until it shows the expected text. The row is fetched anew on
	 * each poll because the list may rebind its views.
	 */
	private void like(final WeiboListFrag f, final int i, final String count) throws Exception {
		row(f, i).findViewById(R.id.cls_gp_like).performClick();
		idleUntil(count, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return text(row(f, i), R.id.cls_gp_like).equals(count);
			}
		});
	}

	@Test
	public void favouritesAndLikes() throws Exception {
		MainTabsAct act = startLoggedIn("parent1", "p1pass");
		final WeiboListFrag f = openWeibo(act);
		// Liking row 0 raises its count to 1; the click on row 1 ends on the label with no count.
		like(f, 0, "1");
		like(f, 1, "赞");
		row(f, 0).findViewById(R.id.cls_gp_favor).performClick();
		idleUntil("star", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return f.mAdapter.getItem(0).getIsCollect();
			}
		});
		// A favoured post shows the favoured star, and the server's second stored post lists p1
		// among its likes.
		assertEquals(R.drawable.cls_gp_favored, shadowOf(row(f, 0).findViewById(R.id.cls_gp_favor).getBackground()).getCreatedFromResId());
		assertEquals(Arrays.asList("p1"), server.posts().get(1).getJSONArray("Praise"));
		// The left title button switches between the class list and favourites. The test treats it
		// becoming enabled again as the end of the load.
		final View left = f.getView().findViewById(R.id.titlebar_left);
		left.performClick();
		idleUntil("favourites", new Callable<Boolean>() {
			public Boolean call() {
				return left.isEnabled();
			}
		});
		assertEquals("我的收藏", text(f.getView(), R.id.titlebar_title));
		assertEquals(2, f.mAdapter.getCount());
		// Unfavouring inside the favourites list removes the post at once, leaving w2, and empties
		// the Collect list of the server's first stored post.
		row(f, 1).findViewById(R.id.cls_gp_favor).performClick();
		idleUntil("unfavoured", new Callable<Boolean>() {
			public Boolean call() {
				return f.mAdapter.getCount() == 1;
			}
		});
		assertEquals("w2", f.mAdapter.getItem(0).getID());
		assertTrue(server.posts().get(0).getJSONArray("Collect").isEmpty());
		left.performClick();
		idleUntil("list again", new Callable<Boolean>() {
			public Boolean call() {
				return left.isEnabled() && f.mAdapter.getCount() == 2;
			}
		});
		assertEquals("班级微博", text(f.getView(), R.id.titlebar_title));
	}

	@Test
	public void newPostWithPicturesUploadsAndReloadsTheList() throws Exception {
		MainTabsAct act = startLoggedIn("teacher1", "t1pass");
		final WeiboListFrag list = openWeibo(act);
		NewTopicAct nt = newTopic(act, list);
		// Sending with no text and no pictures is refused with the topic_empty toast.
		nt.findViewById(R.id.titlebar_ok).performClick();
		assertEquals(nt.getString(R.string.topic_empty), ShadowToast.getTextOfLatestToast());
		pick(nt, jpeg("a.jpg", Color.RED));
		pick(nt, jpeg("b.jpg", Color.GREEN));
		pick(nt, jpeg("c.jpg", Color.BLUE));
		GridView grid = (GridView) nt.findViewById(R.id.id_topic_imgs);
		// Tapping the second picture opens the viewer for a result. The viewer's OK deletes that
		// picture, and the result is passed back by hand.
		grid.performItemClick(null, 1, 1);
		Intent vi = shadowOf(nt).getNextStartedActivityForResult().intent;
		ImageViewsAct viewer = Robolectric.buildActivity(ImageViewsAct.class, vi).setup().get();
		viewer.findViewById(R.id.titlebar_ok).performClick();
		viewer.onBackPressed();
		shadowOf(nt).receiveResult(vi, shadowOf(viewer).getResultCode(), null);
		// Two pictures remain, plus the add tile.
		assertEquals(3, grid.getAdapter().getCount());
		((TextView) nt.findViewById(R.id.id_topic_content)).setText("运动会照片");
		nt.findViewById(R.id.titlebar_ok).performClick();
		// Sending queued an UploadBBsService start, which is delivered here with start id 1.
		startUpload(1);
		// Records whether any notification seen while polling was ongoing, which shows that a
		// progress notification came before the final one.
		final boolean[] progress = new boolean[1];
		idleUntil("post listed", new Callable<Boolean>() {
			public Boolean call() {
				for (Notification n : notes().getAllNotifications()) {
					progress[0] |= (n.flags & Notification.FLAG_ONGOING_EVENT) != 0;
				}
				// Done when the list has reloaded to three posts and a single notification is left
				// that cancels itself when tapped.
				return list.mAdapter.getCount() == 3 && notes().size() == 1
						&& (notes().getAllNotifications().get(0).flags & Notification.FLAG_AUTO_CANCEL) != 0;
			}
		});
		assertTrue(progress[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(0, notes().size());
		WeiboBean first = list.mAdapter.getItem(0);
		assertEquals("运动会照片", first.getContent());
		assertEquals(2, first.getSmallImgPath().size());
		// Each picture went up under a qiniu_ key whose file the server holds, and the two
		// different pictures got different keys.
		for (String key : first.getSmallImgPath()) {
			assertTrue(key, key.startsWith("qiniu_") && server.file(key).length > 0);
		}
		assertNotEquals(first.getSmallImgPath().get(0), first.getSmallImgPath().get(1));
		// The new post is labelled as the user's own and timed with the just-now label.
		assertEquals(Arrays.asList("我", "刚刚"), Arrays.asList(text(row(list, 0), R.id.cls_gp_title), text(row(list, 0), R.id.cls_gp_time)));
	}

	@Test
	public void failedUploadLeavesRetryNotificationThatFinishesThePost() throws Exception {
		MainTabsAct act = startLoggedIn("teacher1", "t1pass");
		NewTopicAct nt = newTopic(act, openWeibo(act));
		pick(nt, jpeg("a.jpg", Color.RED));
		nt.findViewById(R.id.titlebar_ok).performClick();
		// Uploads are aimed at port 1, where nothing listens, so the picture upload fails. The
		// property is cleared in finally so that later tests upload normally.
		System.setProperty("qiniu.upload.url", "http://www.server.example:1/upload");
		try {
			startUpload(1);
			idleUntil("retry notification", new Callable<Boolean>() {
				public Boolean call() {
					// The failure leaves a single notification with the app icon.
					return notes().size() == 1 && notes().getAllNotifications().get(0).icon == R.drawable.ic_app_icon;
				}
			});
		} finally {
			System.clearProperty("qiniu.upload.url");
		}
		// No post was stored; the server still holds only its starting three.
		assertEquals(3, server.posts().size());
		// Firing the notification's intent queues a new service start, delivered with start id 2,
		// which finishes the post with its one picture.
		notes().getAllNotifications().get(0).contentIntent.send();
		startUpload(2);
		idleUntil("post", new Callable<Boolean>() {
			public Boolean call() {
				return server.posts().size() == 4;
			}
		});
		List<Object> keys = server.posts().get(3).getJSONArray("SmallImgPath");
		assertEquals(1, keys.size());
		assertNotNull(server.file((String) keys.get(0)));
	}

	@Test
	public void tappingAPostOpensItsRepliesAndSendsOne() throws Exception {
		MainTabsAct act = startLoggedIn("parent1", "p1pass");
		WeiboListFrag list = openWeibo(act);
		row(list, 1).performClick();
		idleFor(100);
		// Tapping the post swaps in the reply fragment for w1, which holds two replies.
		final WeiboReplyFrag f = (WeiboReplyFrag) act.currentFragment();
		idleUntil("replies", new Callable<Boolean>() {
			public Boolean call() {
				return f.mAdapter.getCount() == 2;
			}
		});
		assertEquals(Arrays.asList("张爸爸", "孩子们玩得真开心！"), Arrays.asList(text(row(f, 0), R.id.reply_name), text(row(f, 0), R.id.reply_content)));
		ViewGroup bar = (ViewGroup) f.getView().findViewById(R.id.CommitToolbar);
		((EditText) bar.getChildAt(1)).setText("明天见");
		bar.findViewById(R.id.commit_btn_send).performClick();
		idleUntil("reply shown", new Callable<Boolean>() {
			public Boolean call() {
				return f.mAdapter.getCount() == 3;
			}
		});
		assertEquals("明天见", f.mAdapter.getItem(2).getContent());
		// The sent reply appears third, the reply counter rises to three, and the server records
		// p1 as the sender.
		assertEquals("3 评", ((TextView) bar.findViewById(R.id.commit_btn_reply)).getText().toString());
		JSONObject sent = server.replies("w1").get(2);
		assertEquals("p1", sent.getString("CreatorId"));
	}

	@Test
	public void postPictureOpensViewerThatSavesIt() throws Exception {
		MainTabsAct act = startLoggedIn("parent1", "p1pass");
		WeiboListFrag list = openWeibo(act);
		GridView pics = (GridView) row(list, 1).findViewById(R.id.gvImageList);
		// Tapping the second picture of row 1 opens the viewer at that picture.
		pics.getChildAt(1).performClick();
		ImageViewsAct viewer = Robolectric.buildActivity(ImageViewsAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
		final ImageView shown = (ImageView) viewer.findViewById(R.id.id_img_viewpagers).findViewWithTag("myview2");
		idleUntil("picture", new Callable<Boolean>() {
			public Boolean call() {
				// Each poll also advances the main looper's clock by 100 ms so that delayed
				// image-loading work can run. The page counts as loaded once it holds a
				// PicassoDrawable.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return shown.getDrawable() != null && shown.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
			}
		});
		assertEquals("查看图片(2/2)", text(viewer.findViewById(R.id.id_titlebar), R.id.titlebar_title));
		// OK saves the shown picture as a JPEG into the WXFavorites folder and confirms with a
		// success toast.
		viewer.findViewById(R.id.titlebar_ok).performClick();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(AppUtil.getSdCardFloder("WXFavorites")).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
	}
}
