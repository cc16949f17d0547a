/*
 * Checks the local chat store and how the chat views use it. One-to-one rows go through BBSMessage
 * and group rows through MUCMessage. Both are scoped to the account LocalCookie holds as logged
 * in. Helpers build messages at fixed minutes after T0 and switch accounts by saving a bare login.
 * The last tests feed messages through LeanMessageService and open the chat panel.
 */
package cn.dorneza.daydayup.data;

import android.view.View;
import android.widget.ListView;

import cn.dorneza.all.model.LoginInfo_New;
import cn.dorneza.all.model.MsgBean;
import cn.dorneza.all.model.PersonBean;
import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.AppTestBase;
import cn.dorneza.daydayup.HoloBaseFragment;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.act.MainTabsAct;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.service.LeanMessageService;
import cn.dorneza.daydayup.util.TimeUtil;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class MessageRulesTest extends AppTestBase {
	static final long T0 = TimeUtil.parseDate("2024-01-09 00:00:00").getTime();

	/** A time in the app's default format, some minutes after T0. */
	static String at(int minutes) {
		return TimeUtil.TimestampToString(T0 + minutes * 60000L, "");
	}

	/**
	 * Makes id the current account without contacting the server; later saves and queries follow
	 * it.
	 */
	static void user(String id) {
		UserBean_New u = new UserBean_New();
		u.setUserID(id);
		LoginInfo_New info = new LoginInfo_New();
		info.setUserInfo(u);
		LocalCookie.saveLoginInfo(info);
	}

	/**
	 * from is the sender, and to is the receiving user or group id.
	 */
	static MsgBean msg(String from, String to, String content, String time, int status) {
		MsgBean m = new MsgBean();
		m.setStuID(from);
		m.setRecvID(to);
		m.setMsgType(1);
		m.setAllContent(content);
		m.setMsgTime(time);
		m.setStatus(status);
		return m;
	}

	static List<Object> field(List<MsgBean> list, boolean status) {
		List<Object> r = new ArrayList<>();
		for (MsgBean m : list) {
			r.add(status ? (Object) m.getStatus() : m.getAllContent());
		}
		return r;
	}

	/**
	 * Expected contents for minutes i*60, with i running from from up to but not including to.
	 */
	static List<Object> minutes(int from, int to) {
		List<Object> r = new ArrayList<>();
		for (int i = from; i < to; i++) {
			r.add("" + i * 60);
		}
		return r;
	}

	@Test
	public void pagesHoldTheNewestMessagesOldestFirst() {
		user("t1");
		for (int i = 0; i < 25; i++) {
			// 7 and 25 share no factor, so i*7%25 visits each of 0..24 once and 25 messages arrive
			// out of order. For example, i = 1 gives minute 420 and i = 4 gives minute 180.
			int k = i * 7 % 25 * 60;
			BBSMessage.insertMessage(msg("p1", "t1", "" + k, at(k), 1));
			MUCMessage.insertMessage(msg("p1", "1", "" + k, at(k), 1));
		}
		// Page 1 of 20 holds the 20 newest, minutes 300 to 1440, oldest first, and page 2 holds
		// the 5 oldest.
		assertEquals(minutes(5, 25), field(BBSMessage.queryAll("p1", "t1", 1, 20), false));
		assertEquals(minutes(0, 5), field(BBSMessage.queryAll("p1", "t1", 2, 20), false));
		assertEquals(minutes(5, 25), field(MUCMessage.queryAll("1", 1, 20), false));
		assertEquals(minutes(0, 5), field(MUCMessage.queryAll("1", 2, 20), false));
	}

	@Test
	public void oneLastMessagePerConversation() {
		user("t1");
		BBSMessage.RecvMessages(new ArrayList<>(Arrays.asList(msg("p1", "t1", "a", at(0), 0))), false);
		BBSMessage.insertMessage(msg("t1", "p1", "b", at(1), 1));
		BBSMessage.insertMessage(msg("t1", "p2", "c", at(2), 1));
		MUCMessage.insertMessage(msg("t1", "1", "e", at(3), 1));
		MUCMessage.insertMessage(msg("p1", "1", "f", at(4), 0));
		// There is one row per peer, newest conversation first, whichever side wrote last. c to p2
		// comes first, then b, which follows the received a in the p1 conversation.
		assertEquals(Arrays.asList("c", "b"), field(BBSMessage.queryAllFriends("t1", 0), false));
		assertEquals("f", MUCMessage.queryOneGroup("t1", "1").getAllContent());
	}

	@Test
	public void savingAndUpdatingLeaveOtherAccountsConversations() {
		user("p1");
		BBSMessage.insertMessage(msg("t1", "p1", "x", at(0), 0));
		user("t1");
		MsgBean y = msg("p1", "t1", "y", at(1), 0);
		BBSMessage.insertMessage(y);
		y.setAllContent("z");
		BBSMessage.updateMsg(y);
		// The update changes only y, and each account sees only its own conversations.
		assertEquals(Arrays.asList("z"), field(BBSMessage.queryAllFriends("t1", 0), false));
		assertEquals(Arrays.asList("x"), field(BBSMessage.queryAllFriends("p1", 0), false));
	}

	@Test
	public void markingReadSkipsSentAndFailedMessages() {
		user("p2");
		BBSMessage.insertMessage(msg("p1", "p2", "other account", at(0), 0));
		user("t1");
		for (int s = 0; s < 4; s++) {
			// Chat statuses run 0, 3, 2, 1 and group statuses 0, 3, 0, 0. The unread count of 4
			// matches this account's status-0 rows: one chat row and three group rows.
			BBSMessage.insertMessage(msg("p1", "t1", "" + s, at(s), s == 3 ? 1 : s == 1 ? 3 : s));
			MUCMessage.insertMessage(msg("p1", "1", "" + s, at(s), s == 1 ? 3 : 0));
		}
		assertEquals(4, AppMsgDB.getInstance().getChatMsgNoReadCount());
		BBSMessage.updateMsgStatus("t1", 1);
		MUCMessage.updateMsgStatus("1", 1);
		// Marking read sets statuses 0 and 2 to 1 and leaves status 3 alone.
		assertEquals(Arrays.asList(1, 3, 1, 1), field(BBSMessage.queryAll("p1", "t1", 1, 20), true));
		assertEquals(Arrays.asList(1, 3, 1, 1), field(MUCMessage.queryAll("1", 1, 20), true));
		assertEquals(0, AppMsgDB.getInstance().getChatMsgNoReadCount());
		user("p2");
		// The other account's unread message is untouched.
		assertEquals(1, AppMsgDB.getInstance().getChatMsgNoReadCount());
	}

	@Test
	public void ownMessageComingBackIsNotStoredAgain() throws Exception {
		user("t1");
		BBSMessage.insertMessage(msg("t1", "p1", "mine", at(0), 1));
		LeanMessageService s = Robolectric.buildService(LeanMessageService.class).create().get();
		AVIMMessage echo = new AVIMMessage();
		echo.setTimestamp(T0 + 60000);
		// The echo of t1's own sent message is not stored again. p1's message is stored unread,
		// with its time taken from the IM timestamp one minute after T0.
		s.messageArrived(2, JSON.toJSONString(msg("t1", "p1", "mine", null, 1)), echo);
		s.messageArrived(2, JSON.toJSONString(msg("p1", "t1", "theirs", null, 1)), echo);
		List<MsgBean> rows = BBSMessage.queryAll("p1", "t1", 1, 20);
		assertEquals(Arrays.asList("mine", "theirs"), field(rows, false));
		assertEquals(Arrays.asList(1, 0), field(rows, true));
		assertEquals(at(1), rows.get(1).getMsgTime());
		assertEquals(2, BBSMessage.getMsgCountByUserID("t1", "t1"));
	}

	@Test
	public void chatShowsTheTimeWhenTenMinutesHavePassedAndOlderPagesOnPull() throws Exception {
		MainTabsAct act = startLoggedIn("teacher1", "t1pass");
		ArrayList<MsgBean> in = new ArrayList<>();
		// Twenty incoming messages; the first page shows the newest 15, minutes 150 to 443.
		for (int m : new int[] { 0, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330, 360, 390, 420,
				425, 431, 441, 442, 443 }) {
			in.add(msg("p1", "t1", "" + m, at(m), 0));
		}
		BBSMessage.RecvMessages(in, false);
		PersonBean p1 = new PersonBean();
		p1.setUserID("p1");
		((HoloBaseFragment<?>) act.currentFragment()).showChatPanlFrag(p1, false, null);
		final PullToRefreshListView[] pull = { null };
		// Besides checking the row count, the condition keeps the panel's pull list view for later
		// use.
		idleUntil("first page", () -> act.currentFragment().getView() != null
				&& (pull[0] = act.currentFragment().getView().findViewById(R.id.id_pull_listview))
						.getRefreshableView().getCount() == 15);
		ListView lv = pull[0].getRefreshableView();
		List<Integer> shown = new ArrayList<>();
		for (int i = 0; i < 15; i++) {
			shown.add(lv.getAdapter().getView(i, null, lv).findViewById(R.id.id_msg_time).getVisibility());
		}
		int v = View.VISIBLE, g = View.GONE;
		// A time label shows when more than 10 minutes have passed since the last label shown. 425
		// is 5 after 420 and hidden, while 431 is 11 after 420 and shown. 441 is exactly 10 after
		// 431 and hidden, and 442 is 11 after it and shown.
		assertEquals(Arrays.asList(v, v, v, v, v, v, v, v, v, v, g, v, g, v, g), shown);
		// A refresh without scrolling loads the older page, leaving all 20 rows oldest first.
		pull[0].setRefreshing(false);
		idleUntil("older page", () -> lv.getCount() == 20);
		assertEquals("0", ((MsgBean) lv.getAdapter().getItem(0)).getAllContent());
		assertEquals("443", ((MsgBean) lv.getAdapter().getItem(19)).getAllContent());
	}
}
