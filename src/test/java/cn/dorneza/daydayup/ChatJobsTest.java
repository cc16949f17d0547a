/*
 * Drives chat scenarios end to end. The app logs in as teacher1 against the stub server, and extra
 * IM clients opened here act as other phones that send to it or receive what it sends. The test
 * host does not run services, so pump hands every intent the app started for LeanMessageService to
 * one service controller, and until repeats that on every poll. Helpers read the current
 * fragment's list through fresh adapter rows. closeAll closes the phones and waits for the
 * service's executor, so nothing leaks into the next test.
 */
package cn.dorneza.daydayup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorneza.all.model.MsgBean;
import cn.dorneza.daydayup.act.ImageViewsAct;
import cn.dorneza.daydayup.act.LocationAct;
import cn.dorneza.daydayup.act.MainTabsAct;
import cn.dorneza.daydayup.chartBiz.MsgBusiness;
import cn.dorneza.daydayup.comm.Constants;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.data.AppMsgDB;
import cn.dorneza.daydayup.data.BBSMessage;
import cn.dorneza.daydayup.frags.ChartPanlFrag;
import cn.dorneza.daydayup.frags.ChatListFrag;
import cn.dorneza.daydayup.frags.ContactsFrag;
import cn.dorneza.daydayup.service.LeanMessageService;
import cn.dorneza.daydayup.util.PlayVoice;
import cn.dorneza.daydayup.util.TimeUtil;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qiniu.android.utils.Etag;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChatJobsTest extends AppTestBase {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by pump on the first service intent and cleared by destroyService; phone needs it to be
	 * set.
	 */
	ServiceController<LeanMessageService> svc;
	MainTabsAct act;
	/**
	 * Every client opened by phone; the shared handler uses this list to tell test phones from the
	 * app.
	 */
	final List<AVIMClient> phones = new ArrayList<>();
	/**
	 * Raw JSON contents received by any test phone, in order of arrival.
	 */
	final List<String> phoneGot = new ArrayList<>();

	@After
	public void closeAll() throws Exception {
		for (AVIMClient c : phones) {
			c.close(null);
		}
		if (svc != null) {
			destroyService();
		}
	}

	/** Destroys the messaging service and waits for its notice merging to end: none may reach the next test. */
	void destroyService() throws Exception {
		svc.destroy();
		// Reads the private executor by reflection; the test fails if it has not finished within
		// 10 s.
		Field f = LeanMessageService.class.getDeclaredField("handleExecutor");
		f.setAccessible(true);
		assertTrue(((ExecutorService) f.get(svc.get())).awaitTermination(10, TimeUnit.SECONDS));
		svc = null;
	}

	/** Plays the host: the messaging service gets the intents the app started it with. */
	void pump() {
		// Drains the whole queue of started services; intents for other services are taken off and
		// dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(LeanMessageService.class.getName())) {
				// Only the first intent builds and creates the service; later intents reach the
				// same instance, each with start id 1.
				if (svc == null) {
					svc = Robolectric.buildService(LeanMessageService.class, i).create();
				}
				svc.get().onStartCommand(i, 0, 1);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	void until(String what, Callable<Boolean> c) throws Exception {
		// Pumping inside the condition delivers intents the app starts while the wait goes on,
		// such as those from a send.
		idleUntil(what, () -> {
			pump();
			return c.call();
		});
	}

	void login() throws Exception {
		act = startLoggedIn("teacher1", "t1pass");
		pump();
	}

	/** Another phone on the IM service; what reaches it stays away from the app's handler. */
	AVIMClient phone(String id) throws Exception {
		AVIMClient c = AVIMClient.getInstance(id, "test");
		final boolean[] done = { false };
		// The callback only sets the flag, and any error passed to it is ignored; the wait below
		// polls the flag while pumping the service.
		c.open(new AVIMClientCallback() {
			public void done(AVIMClient cl, AVIMException e) {
				done[0] = true;
			}
		});
		phones.add(c);
		until("phone open", () -> done[0]);
		// svc must exist, so login comes first. The app's own handler is read by reflection so
		// that it still gets messages meant for the app.
		Field f = LeanMessageService.class.getDeclaredField("customMessageHandler");
		f.setAccessible(true);
		final AVIMMessageHandler appHandler = (AVIMMessageHandler) f.get(svc.get());
		// Replaces the process-wide default handler. Messages whose receiving client is a test
		// phone go to phoneGot, and all others go to the app's handler.
		AVIMMessageManager.registerDefaultMessageHandler(new AVIMMessageHandler() {
			public void onMessage(AVIMMessage m, AVIMConversation cv, AVIMClient to) {
				if (phones.contains(to)) {
					phoneGot.add(m.getContent());
				} else {
					appHandler.onMessage(m, cv, to);
				}
			}

			public void onMessageReceipt(AVIMMessage m, AVIMConversation cv, AVIMClient to) {
			}
		});
		return c;
	}

	/** parent1's phone sends teacher1 a message in a one-to-one conversation. */
	void parentSends(AVIMClient p1, int type, String content) {
		// A JSON-encoded MsgBean from p1 to t1, the same form that got and the app read.
		MsgBean m = new MsgBean();
		m.setStuID("p1");
		m.setUserName("张爸爸");
		m.setRecvID("t1");
		m.setMsgType(type);
		m.setAllContent(content);
		final AVIMMessage msg = new AVIMMessage();
		msg.setContent(JSON.toJSONString(m));
		// Each call requests a fresh conversation with member t1, and send results are not
		// reported to the test.
		p1.createConversation(Arrays.asList("t1"), "SUC", null, new AVIMConversationCreatedCallback() {
			public void done(AVIMConversation c, AVIMException e) {
				c.sendMessage(msg, new AVIMConversationCallback() {
					public void done(AVIMException e) {
					}
				});
			}
		});
	}

	MsgBean got(int i) {
		return JSON.parseObject(phoneGot.get(i), MsgBean.class);
	}

	static MsgBean stored(String content) {
		// Searches only the first page of 20 saved p1/t1 messages, matching on exact content; null
		// means no match.
		for (MsgBean m : BBSMessage.queryAll("p1", "t1", 1, 20)) {
			if (content.equals(m.getAllContent())) {
				return m;
			}
		}
		return null;
	}

	PullToRefreshListView pull() {
		return act.currentFragment().getView().findViewById(R.id.id_pull_listview);
	}

	ListView list() {
		return pull().getRefreshableView();
	}

	View row(int pos) {
		// Each call builds a new row with no view to reuse, so clicks reach the listeners the
		// adapter sets rather than an on-screen view.
		return list().getAdapter().getView(pos, null, list());
	}

	int count() {
		return list().getAdapter().getCount();
	}

	View lastRow(int id) {
		return row(count() - 1).findViewById(id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	View tab(Class<?> cls) {
		return act.findViewById(R.id.id_tabs).findViewWithTag(cls);
	}

	ViewGroup chatBar() {
		return act.currentFragment().getView().findViewById(R.id.id_chattoolbar);
	}

	void say(String text) {
		((EditText) chatBar().getChildAt(3)).setText(text);
		chatBar().getChildAt(4).performClick();
		ShadowLooper.idleMainLooper();
	}

	void chatWithParent() throws Exception {
		tab(ContactsFrag.class).performClick();
		until("contacts", () -> count() > 2);
		// Scans rows from 0 and clicks the one showing the parent's name, stopping once the chat
		// panel is the current fragment; rows without a name field are skipped.
		for (int i = 0; !(act.currentFragment() instanceof ChartPanlFrag); i++) {
			View r = row(i);
			if (r.findViewById(R.id.n_username) != null && "张爸爸".equals(text(r, R.id.n_username))) {
				r.performClick();
			}
		}
		// History counts as loaded once the panel has a view and its list has left the
		// pull-from-end mode.
		until("history", () -> act.currentFragment().getView() != null && pull().getMode() != Mode.PULL_FROM_END);
	}

	@Test
	public void textChatSendReceiveFailAndResend() throws Exception {
		login();
		AVIMClient p1 = phone("p1");
		chatWithParent();
		say("hello");
		// Right after sending, the last row shows the sending label and the saved status is 2;
		// below, 1 means sent and 3 means failed.
		assertEquals("发送中", text(row(count() - 1), R.id.myselfSendType));
		assertEquals(2, stored("hello").getStatus());
		String sendingTime = stored("hello").getMsgTime();
		// The pause makes sure the send time stamped on success differs from the one saved while
		// sending.
		Thread.sleep(1000);
		until("sent", () -> stored("hello").getStatus() == 1);
		assertNotEquals(sendingTime, stored("hello").getMsgTime());
		assertEquals("hello", got(0).getAllContent());

		int rows = count();
		parentSends(p1, 1, "hi");
		// rows is counted before the reply, so the reply lands at index rows, and the conversation
		// then holds two saved messages.
		until("reply shown", () -> count() == rows + 1);
		assertEquals("hi", text(row(rows), R.id.replyContent));
		assertEquals(2, BBSMessage.queryAll("p1", "t1", 1, 20).size());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the next send fails and shows the network error toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		say("lost");
		until("failed", () -> stored("lost").getStatus() == 3);
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		lastRow(R.id.myselfFrame).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// A long press on the failed own row opens a menu whose item 1 is resend.
		assertEquals(app.getString(R.string.text_reSend), shadowOf(menu).getItems()[1].toString());
		shadowOf(menu).clickOnItem(1);
		until("resent", () -> stored("lost").getStatus() == 1);
		assertEquals("lost", got(1).getAllContent());
		// Resending reuses the failed row: the reply and "lost" each added one row, so the count
		// stays at rows + 2.
		assertEquals(rows + 2, count());
	}

	@Test
	public void twoQuickSendsEachTakeTheirOwnReply() throws Exception {
		login();
		phone("p1");
		chatWithParent();
		say("first");
		say("second");
		// Both sends queued a service intent, and only the first is delivered here. idleUntil does
		// not pump, so the second stays queued.
		svc.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		idleUntil("first sent", () -> stored("first").getStatus() == 1);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// The second intent reaches the service only now, through until, with the network gone, so
		// the phone gets exactly one message.
		until("second failed", () -> stored("second").getStatus() == 3);
		assertEquals(1, phoneGot.size());
	}

	@Test
	public void pictureLocationAndVoiceClips() throws Exception {
		login();
		AVIMClient p1 = phone("p1");
		chatWithParent();
		String day = "chat_" + TimeUtil.getDateTimeNow("yy/MM/dd/");
		File jpg = new File(app.getCacheDir(), "pick.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		// A content URI with no media row: this pick must end in the action-failed toast and send
		// nothing.
		Uri noRow = Uri.parse("content://media/external/images/media/9");
		chatBar().getChildAt(0).performClick();
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(noRow));
		assertEquals(app.getString(R.string.action_fail), ShadowToast.getTextOfLatestToast());
		chatBar().getChildAt(0).performClick();
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(jpg)));
		until("picture sent", () -> phoneGot.size() == 1);
		String key = got(0).getAllContent();
		assertEquals(3, got(0).getMsgType());
		// The picture is type 3, and its content is the server key: the day prefix, the Etag of
		// the stored bytes, then ".jpg".
		assertEquals(day + Etag.data(server.file(key)) + ".jpg", key);
		lastRow(R.id.myselfFrame).performClick();
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(ImageViewsAct.class.getName(), view.getComponent().getClassName());
		// Tapping an own picture row opens the image browser with the local file path, not the
		// server key.
		assertEquals(Arrays.asList(jpg.getPath()), view.getStringArrayListExtra("image_browse_extras"));

		chatBar().getChildAt(1).performClick();
		Intent pickPlace = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(LocationAct.class.getName(), pickPlace.getComponent().getClassName());
		// The result is one string of three comma-separated parts; the sent row is type 4, and
		// tapping it opens LocationAct with the first two parts as doubles and the third as the
		// name.
		shadowOf(act).receiveResult(pickPlace, Activity.RESULT_OK,
				new Intent().putExtra(Constants.ID, "30.2741,120.1551,文三路"));
		until("location sent", () -> phoneGot.size() == 2);
		assertEquals(4, got(1).getMsgType());
		lastRow(R.id.myselfFrame).performClick();
		Intent map = shadowOf(act).getNextStartedActivity();
		assertEquals(LocationAct.class.getName(), map.getComponent().getClassName());
		assertEquals(30.2741, map.getDoubleExtra("_x_point", 0), 1e-9);
		assertEquals(120.1551, map.getDoubleExtra("_y_point", 0), 1e-9);
		assertEquals("文三路", map.getStringExtra("_map_name"));

		File amr = new File(app.getCacheDir(), "v.amr");
		Files.write(amr.toPath(), "#!AMR\n voice".getBytes("UTF-8"));
		// The clip goes straight through MsgBusiness with the small file written above, skipping
		// the recorder; "3," is the length prefix that ChatToolBar writes.
		MsgBean voice = new MsgBean();
		voice.setMsgType(2);
		voice.setAllContent("3,");
		voice.s_UpFilePath(amr.getPath());
		new MsgBusiness().doSendMessage(voice);
		until("voice sent", () -> phoneGot.size() == 3);
		String vkey = got(2).getAllContent().replaceFirst("^3,", "");
		// After upload the content keeps its "3," prefix before the key, and the server holds
		// exactly the file's bytes.
		assertEquals("3," + day + Etag.data(server.file(vkey)) + ".amr", got(2).getAllContent());
		assertArrayEquals(Files.readAllBytes(amr.toPath()), server.file(vkey));
		MsgBean gone = new MsgBean();
		gone.setMsgType(2);
		gone.setAllContent("4,");
		gone.s_UpFilePath(new File(app.getCacheDir(), "gone.amr").getPath());
		new MsgBusiness().doSendMessage(gone);
		until("missing clip failed", () -> stored("4,").getStatus() == 3);

		int rows = count();
		parentSends(p1, 2, "3," + vkey);
		until("clip shown", () -> count() == rows + 1);
		// The received clip is saved under the key without its day prefix. Registering 3000 ms of
		// media info at that path lets the shadow player play it.
		String local = new File(LocalCookie.getLocalPath(vkey.substring(day.length()))).getAbsolutePath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(3000, 0));
		lastRow(R.id.replyFrame).performClick();
		until("clip played", () -> PlayVoice.getInstance().isPlaying(new ImageView(app), local, R.anim.voice_playing_from));
		assertArrayEquals(server.file(vkey), Files.readAllBytes(new File(local).toPath()));
	}

	@Test
	public void chatListGroupsConversationsUnreadAndBadge() throws Exception {
		login();
		AVIMClient p1 = phone("p1");
		until("group row", () -> count() == 1);
		assertEquals("大一班", text(row(0), R.id.title));
		parentSends(p1, 1, "你好");
		parentSends(p1, 3, "chat_x.jpg");
		// Both messages land in one conversation row at index 1, and its preview shows the latest
		// message, the picture.
		until("conversation row", () -> count() == 2 && text(row(1), R.id.content).equals("张爸爸:[图片]"));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.id_logo_tag).getVisibility());
		// Child 1 of the chat-list tab is the unread badge, and 2 counts both messages.
		TextView badge = (TextView) ((ViewGroup) tab(ChatListFrag.class)).getChildAt(1);
		assertEquals("2", badge.getText().toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both messages merge into notification 120, whose text is the first message and whose
		// number is 2.
		until("one notice for both", () -> shadowOf(nm).getNotification(120) != null);
		assertEquals("张爸爸:你好", shadowOf(shadowOf(nm).getNotification(120)).getContentText().toString());
		assertEquals(2, shadowOf(nm).getNotification(120).number);

		row(1).performClick();
		until("chat open", () -> act.currentFragment() instanceof ChartPanlFrag && count() == 2);
		// Opening the conversation marks it read, so the unread count drops to 0, and going back
		// hides the marker and the badge.
		assertEquals(0, AppMsgDB.getInstance().getChatMsgNoReadCount());
		act.onBackPressed();
		until("marker gone", () -> act.currentFragment() instanceof ChatListFrag
				&& row(1).findViewById(R.id.id_logo_tag).getVisibility() == View.GONE);
		assertEquals(View.GONE, badge.getVisibility());
		act.currentFragment().getView().findViewById(R.id.titlebar_right).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(act.currentFragment() instanceof ContactsFrag);
	}

	@Test
	public void secondLoginElsewhereClosesMessagingAndAsksToLogIn() throws Exception {
		login();
		// Clearing recorded dialogs keeps the earlier login dialog from satisfying the wait below.
		ShadowDialog.reset();
		// A second client with the app's own id counts as a login elsewhere, so the app must show
		// its login prompt and the service must stop itself.
		phone("t1");
		until("login prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("您已经掉线，请重新登录！", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.id_login_msg));
		assertTrue(shadowOf(svc.get()).isStoppedBySelf());
	}

	@Test
	public void pushReceiverLogsInAfterBootAndNotifiesPushes() throws Exception {
		login();
		destroyService();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Boot must not start the service within 999 ms, but must start it within 3000 ms in
		// total, with the reopen type.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertNull(shadowOf(app).peekNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
		assertEquals("reopen", shadowOf(app).peekNextStartedService().getStringExtra("msgtype"));
		pump();
		parentSends(phone("p1"), 1, "早上好");
		until("stored", () -> stored("早上好") != null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		until("chat notified", () -> shadowOf(nm).getNotification(120) != null);
		// the service resets its burst counters just after notifying; a push before that is dropped
		idleFor(200);

		// A push carries its payload as JSON under this extra, and its allContent must become the
		// text of notification 120.
		app.sendBroadcast(new Intent("cn.dorneza.push").putExtra("com.avos.avoscloud.Data", "{\"mt\":1,\"allContent\":\"明天放假\"}"));
		until("notified", () -> shadowOf(nm).getNotification(120) != null
				&& "明天放假".equals(shadowOf(shadowOf(nm).getNotification(120)).getContentText().toString()));
	}

	@Test
	public void deleteAndCopyFromLongPressMenu() throws Exception {
		login();
		AVIMClient p1 = phone("p1");
		parentSends(p1, 1, "请回电");
		parentSends(p1, 1, "谢谢");
		until("stored", () -> stored("谢谢") != null);
		chatWithParent();
		// The two rows may appear in either order, so the row holding the first text is picked.
		View call = text(row(0), R.id.replyContent).equals("请回电") ? row(0) : row(1);
		call.findViewById(R.id.replyFrame).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// On a reply row, item 1 is copy and item 0 is delete; deleting leaves one row and removes
		// the message from storage.
		assertEquals(app.getString(R.string.text_copy), shadowOf(menu).getItems()[1].toString());
		shadowOf(menu).clickOnItem(1);
		ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("请回电", cb.getPrimaryClip().getItemAt(0).getText().toString());
		call.findViewById(R.id.replyFrame).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, count());
		assertEquals("谢谢", text(row(0), R.id.replyContent));
		assertNull(stored("请回电"));
	}
}
