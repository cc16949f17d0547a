/*
 * Records which list items the current user has already seen, per list type, in the app_msg table,
 * and counts unseen items and unread chat messages. The three Insert methods all go through
 * insertItems. It checks each item with a count query before inserting, so its return value is the
 * number of new items in the batch. All work goes through the one shared DBHelper. The user ID is
 * read from LocalCookie on every call, so results follow whoever is logged in at that moment.
 */
package cn.dorneza.daydayup.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.dorneza.all.model.WeiboBean;
import cn.dorneza.daydayup.ShareApp;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.util.StringUtil;

import java.util.ArrayList;

/**
 * 记录用户看过的列表项，用于统计新内容和未读消息
 */
public class AppMsgDB {

	protected static final String TABLE_NAME = "app_msg";

	private static AppMsgDB mInstance;

	/**
	 * The field initializer opens the shared DBHelper when the singleton is first built, so
	 * ShareApp must already exist by then.
	 */
	private DBHelper dbhelper = DBHelper.open(ShareApp.getInstance());

	public static synchronized AppMsgDB getInstance() {
		if (mInstance == null) {
			mInstance = new AppMsgDB();
		}
		return mInstance;
	}

	public static String getTableSql() {
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ "(id integer primary key autoincrement, userID text, listType integer, itemID text)";
	}

	public int InsertNotice(int listType, ArrayList<?> list) {
		return insertItems(listType, list);
	}

	public int InsertWeibo(int listType, ArrayList<?> list) {
		return insertItems(listType, list);
	}

	public int InsertDingyue(int listType, ArrayList<?> list) {
		return insertItems(listType, list);
	}

	/**
	 * 记录列表项，返回其中以前没见过的数量
	 */
	private int insertItems(int listType, ArrayList<?> list) {
		int count = 0;
		String uid = LocalCookie.getUserID();
		String type = String.valueOf(listType);
		for (Object item : list) {
			if (item == null)
				continue;
			// WeiboBean items are keyed by their ID, anything else by toString(). Null items and
			// empty keys are skipped and not counted.
			String itemID = item instanceof WeiboBean ? ((WeiboBean) item).getID() : item.toString();
			if (StringUtil.isEmpty(itemID))
				continue;
			// Each item is checked after the earlier ones were inserted. For example, a list a, b,
			// a with nothing stored returns 2, because the first insert of a makes the later check
			// find it.
			if (count("SELECT Count(*) FROM " + TABLE_NAME
					+ " WHERE userID=? AND listType=? AND itemID=?", uid, type, itemID) == 0) {
				ContentValues values = new ContentValues();
				values.put("userID", uid);
				values.put("listType", listType);
				values.put("itemID", itemID);
				dbhelper.insertL(TABLE_NAME, values);
				count++;
			}
		}
		return count;
	}

	/**
	 * 当前用户未读的聊天消息数（单聊和群聊）
	 */
	public int getChatMsgNoReadCount() {
		String uid = LocalCookie.getUserID();
		// Sums two counts: rows in the single-chat and group-chat message tables whose MSGID
		// column equals the user ID and whose STATUS is 0.
		return count("SELECT Count(*) FROM " + BBSMessage.TABLE_NAME + " WHERE "
				+ BBSMessage.MSGID + "=? AND " + BBSMessage.STATUS + "=0", uid)
				+ count("SELECT Count(*) FROM " + MUCMessage.TABLE_NAME + " WHERE "
				+ MUCMessage.MSGID + "=? AND " + MUCMessage.STATUS + "=0", uid);
	}

	/**
	 * Returns 0 when the query fails (null cursor) or yields no row. The cursor is always closed
	 * here.
	 */
	private int count(String sql, String... args) {
		int i = 0;
		Cursor c = dbhelper.query(sql, args);
		if (c != null) {
			if (c.moveToFirst())
				i = c.getInt(0);
			c.close();
		}
		return i;
	}
}
