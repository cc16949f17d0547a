/*
 * Keeps chat messages in a local SQLite database through DBHelper, using two tables with the same
 * columns: bbsmessage holds every message and last_message holds the newest message of each
 * conversation. Every row carries an owner user id in _msgid, taken from LocalCookie on insert,
 * and every query filters on it so accounts on one device stay apart. insertMessage writes the
 * history row, then deletes and re-inserts the matching last_message row, which queryAllFriends
 * lists while queryAll pages through one friend's history. SQL text is built by concatenation,
 * with string values passed through escape first.
 */
package cn.dorneza.daydayup.data;

import android.content.ContentValues;
import android.database.Cursor;

import cn.dorneza.all.model.MsgBean;
import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.ShareApp;
import cn.dorneza.daydayup.comm.LocalCookie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BBSMessage
{
	public final static String TAG = BBSMessage.class.getSimpleName();


	/**
	 * Opened once when the class loads, with the application instance, and shared by every static
	 * method here.
	 */
	static DBHelper dbhelper = DBHelper.open(ShareApp.getInstance());
	protected static final String TABLE_NAME = "bbsmessage";

	/**
	 * insertMessage keeps one row per owner and user pair here by deleting the pair's older row in
	 * either direction before inserting.
	 */
	protected static final String TABLE_NAME_Last = "last_message";

	protected static final String ID = "_id";			// 主键
	/**
	 * Holds the logged-in user's id at insert time, not a value from the message bean; all reads
	 * and updates filter on it.
	 */
	protected static final String MSGID = "_msgid";
	protected static final String SID = "_sid"; 		// 发送方ID
	protected static final String SNAME = "_sname"; 	// 发送方名称
	protected static final String SPHOTO = "_sphoto"; 		// 发送方头像地址
	protected static final String STYPE = "_stype"; 		// 发送方用户类型
	protected static final String RID = "_rid"; 		// 接收方ID
	protected static final String RNAME = "_rname"; 		// 接收方姓名
	protected static final String RPHOTO = "_rphoto"; 		// 接收方头像地址
	protected static final String RTYPE = "_rtype"; 		// 接收方用户类型
	protected static final String CONTENT = "_content"; 	// 报文消息
	protected static final String TYPE = "_type";		// 消息类型
	protected static final String TIME = "_time"; 		// 消息时间
	protected static final String FilePath = "_filePath"; 	// 上传文件地址
	protected static final String STATUS = "_status";				// 消息状态
	
	// 转义单引号，防止SQL注入；null 保持原样拼接
	private static String escape(String value)
	{
		// Doubles each single quote so the value can sit inside '...' in the SQL text; null comes
		// back as null and is then concatenated as the word null.
		return value == null ? null : value.replace("'", "''");
	}
	
	public static String getTableSql()
	{
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
				.append("(");
		sql.append(ID).append(" integer primary key autoincrement,");
		sql.append(MSGID).append(" text,");
		sql.append(SID).append(" text,");
		sql.append(SNAME).append(" text,");
		sql.append(SPHOTO).append(" text,");
		sql.append(STYPE).append(" text,");
		sql.append(RID).append(" text,");
		sql.append(RNAME).append(" text,");
		sql.append(RPHOTO).append(" text,");
		sql.append(RTYPE).append(" text,");
		sql.append(CONTENT).append(" text,");
		sql.append(TYPE).append(" integer,");
		// _time is text: queryAll sorts it through SQLite datetime() while queryAllFriends sorts
		// the raw text.
		sql.append(TIME).append(" text,");
		sql.append(FilePath).append(" text,");
		sql.append(STATUS).append(" integer");
		sql.append(")");
		
		return sql.toString();
	}
	
	/**
	 * Same columns as getTableSql, so insertMessage can write one ContentValues object to both
	 * tables.
	 */
	public static String getLastTableSql()
	{
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME_Last)
				.append("(");
		sql.append(ID).append(" integer primary key autoincrement,");
		sql.append(MSGID).append(" text,");
		sql.append(SID).append(" text,");
		sql.append(SNAME).append(" text,");
		sql.append(SPHOTO).append(" text,");
		sql.append(STYPE).append(" text,");
		sql.append(RID).append(" text,");
		sql.append(RNAME).append(" text,");
		sql.append(RPHOTO).append(" text,");
		sql.append(RTYPE).append(" text,");
		sql.append(CONTENT).append(" text,");
		sql.append(TYPE).append(" integer,");
		sql.append(TIME).append(" text,");
		sql.append(FilePath).append(" text,");
		sql.append(STATUS).append(" integer");
		sql.append(")");
		
		return sql.toString();
	}
	
	/**
	 * 通过好友id获取聊天消息数
	 * @param ruid 好友id
	 * @param uid 当前用户id
	 * @return
	 * @throws Exception
	 */
	public static int getMsgCountByUserID(String ruid,String uid)throws Exception
	{
		int i=0;
		// Counts rows the friend sent or received under owner uid; the result stays 0 when the
		// cursor is null or empty.
		String findSql= "SELECT Count(*) FROM "+ TABLE_NAME +" where ("+RID+"='"+escape(ruid)+"' or "+SID+"='"+escape(ruid)+"') and "+MSGID+"='"+escape(uid)+"'";
		
		Cursor c = dbhelper.query(findSql);
		if (c != null && c.moveToFirst())
		{
			i = c.getInt(0);
			c.close();
		}
		
		return i;
	}
	
	/**
	 * 通过好友id获取相关聊天记录
	 * @param ruid 好友id
	 * @param uid 当前用户id
	 * @param pageIndex 当前页码
	 * @param pageSize 一页数据
	 * @return
	 */
	public static ArrayList<MsgBean> queryAll(String ruid,String uid,int pageIndex,int pageSize)
	{
		ArrayList<MsgBean> list = new ArrayList<MsgBean>();
		
		 // Pages are 1-based: pageSize 20 and pageIndex 3 give offset 40, skipping the newest 40
		 // messages, while pageIndex 1 gives offset 0.
		 int ioffset = pageSize * (pageIndex - 1);
		 
		// Matches the friend as receiver or sender and sorts newest first, so limit and offset
		// pick the most recent messages for each page.
		String sql = "SELECT * FROM"+" "+TABLE_NAME+" "+"where (_rid"+"='"+escape(ruid)+"' "+"or _sid"+"='"+escape(ruid)+"') "+
						"and _msgid"+"='"+escape(uid)+"' "+"ORDER BY datetime(_time) desc " +
						"limit "+pageSize + " "+"offset " +ioffset;
		
		Cursor cursor = dbhelper.query(sql);
		if (cursor != null && cursor.moveToFirst())
		{
			int count=cursor.getCount();
			
			for(int i=0;i<count;i++)
			{
				MsgBean msg = new MsgBean();
				msg.s_LocalId(cursor.getInt(cursor
						.getColumnIndex(ID)));
				msg.setStuID(cursor.getString((cursor
						.getColumnIndex(SID))));
				msg.setUserName(cursor.getString((cursor
						.getColumnIndex(SNAME))));
				msg.setUserPhoto(cursor.getString((cursor
						.getColumnIndex(SPHOTO))));
				msg.setUserType(cursor.getInt((cursor
						.getColumnIndex(STYPE))));
				msg.setRecvID((cursor.getString((cursor
						.getColumnIndex(RID)))));
				msg.setRecvName(cursor.getString((cursor
						.getColumnIndex(RNAME))));
				msg.setRecvPhoto(cursor.getString((cursor
						.getColumnIndex(RPHOTO))));
				msg.setRecvUType((cursor.getInt(cursor
						.getColumnIndex(RTYPE))));
				msg.setAllContent(cursor.getString(cursor
						.getColumnIndex(CONTENT)));
				msg.setMsgTime(cursor.getString(cursor
						.getColumnIndex(TIME)));
				msg.setMsgType(cursor.getInt((cursor
						.getColumnIndex(TYPE))));
				msg.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
				msg.s_UpFilePath(cursor.getString(cursor.getColumnIndex(FilePath)));
				list.add(msg);

				cursor.moveToNext();
			}
			// Flips the page to oldest-first for display after the newest-first query chose which
			// rows belong to it.
			Collections.reverse(list);
			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}
		return list;
	}
	
	
	/**
	 * 保存消息
	 * 
	 * @return
	 */
	public static long insertMessage(MsgBean bean)
	{
		long id =-1;
		// The owner id stored with the row comes from the logged-in user, not from the bean.
		String uid = LocalCookie.getUserID();
		
		ContentValues values = new ContentValues();
		values.put(MSGID, uid);
		values.put(SID, bean.getStuID());
		values.put(SNAME, bean.getUserName());
		values.put(SPHOTO, bean.getUserPhoto());
		values.put(STYPE, bean.getUserType());
		values.put(RID, bean.getRecvID());
		values.put(RNAME, bean.getRecvName());
		values.put(RPHOTO, bean.getRecvPhoto());
		values.put(RTYPE, bean.getRecvUType());
		values.put(CONTENT, bean.getAllContent());
		values.put(TYPE, bean.getMsgType());
		values.put(TIME, bean.getMsgTime());
		values.put(STATUS, bean.getStatus());
		values.put(FilePath, bean.g_UpFilePath());
		
		try
		{
			// If this insert throws, id stays -1; if a later step throws, the history row is kept
			// and its id is still returned.
			id = dbhelper.insertL(TABLE_NAME, values);
			
			// Removes the conversation's previous summary row whichever side sent it: for a new
			// message A to B, stored rows A to B and B to A both match.
			String sql = "delete from "+TABLE_NAME_Last+" where ("+MSGID+"='"+escape(uid)+"') and (("+SID+"='"+escape(bean.getStuID())+"' and "+RID+
					"='"+escape(bean.getRecvID())+"') or ("+RID+"='"+escape(bean.getStuID())+"' and "+SID+"='"+escape(bean.getRecvID())+"'))";
			dbhelper.execSQL(sql);
			// Reuses the same values, so the summary row gets its own autoincrement _id rather
			// than the history row's.
			dbhelper.insertL(TABLE_NAME_Last, values);
		}
		catch (Exception e){}
		
		return id;
	}
	
	public static long RecvMessages(List<MsgBean> list,boolean isRead)
	{
		// Returns 0 for a null or empty list, otherwise the id from the last insertMessage call.
		long ret=0;
		UserBean_New u=LocalCookie.getUser();
		
		if(list!=null&&list.size()>0)
		{
			for(MsgBean bean:list)
			{
				// Every received message is recorded as addressed to the logged-in user, whatever
				// recipient the bean carried.
				bean.setRecvID(u.getUserID());
				bean.setRecvName(u.getUserName());
				bean.setRecvPhoto(u.getSmallPhotoPath());
				bean.setRecvUType(u.getUserType());
				// Status 1 marks read and 0 unread; updateMsgStatus later leaves rows with status
				// 1 or 3 unchanged.
				bean.setStatus(isRead?1:0);
				ret=insertMessage(bean);
			}
		}
		
		return ret;
	}
	
	public static boolean deleteById(long id)
	{
		// Deletes the history row only; last_message keeps its copy of the message.
		return dbhelper.delete(TABLE_NAME, ID + "=?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * 获取列表消息
	 * @param uid
	 * @return
	 */
	public static ArrayList<MsgBean> queryAllFriends(String uid,int offset)
	{
		ArrayList<MsgBean> list = new ArrayList<MsgBean>();
		
		// One row per conversation for this owner, newest _time text first, with ties ordered by
		// ascending status.
		String sql = "select * from"+" "+TABLE_NAME_Last+" where ("+MSGID+"='"+escape(uid)+"') "+"ORDER BY "+TIME+" DESC,"+STATUS+" ASC";
		
		Cursor cursor = dbhelper.query(sql);
		if (cursor != null && cursor.moveToFirst())
		{
			int count=cursor.getCount();
			
			for(int i=0;i<count;i++)
			{
				MsgBean msg = new MsgBean();
				msg.setStuID(cursor.getString((cursor
						.getColumnIndex(SID))));
				msg.setUserName(cursor.getString((cursor
						.getColumnIndex(SNAME))));
				msg.setUserPhoto(cursor.getString((cursor
						.getColumnIndex(SPHOTO))));
				msg.setAllContent(cursor.getString((cursor
						.getColumnIndex(CONTENT))));
				msg.setUserType(cursor.getInt((cursor
						.getColumnIndex(STYPE))));
				msg.setRecvID((cursor.getString((cursor
						.getColumnIndex(RID)))));
				msg.setRecvName(cursor.getString((cursor
						.getColumnIndex(RNAME))));
				msg.setRecvPhoto(cursor.getString((cursor
						.getColumnIndex(RPHOTO))));
				msg.setRecvUType((cursor.getInt(cursor
						.getColumnIndex(RTYPE))));
				
				msg.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
				msg.setMsgType(cursor.getInt((cursor
						.getColumnIndex(TYPE))));
				msg.setMsgTime(cursor.getString(cursor
						.getColumnIndex(TIME)));
				list.add(msg);

				cursor.moveToNext();
			}
			
			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}
		return list;
	}

	public static void updateMsgStatus(String uid,int readStatus)
	{
		// readStatus is spliced in as a number, and the same filter is applied to both tables, so
		// rows already at 1 or 3 keep their status.
		String caseWhere = " SET "+STATUS+"="+readStatus+" where "+MSGID+"='"+escape(uid)+"' and "+STATUS+" not in(1,3)";
		String sql = "update "+TABLE_NAME+caseWhere;
		try
		{
			dbhelper.execSQL(sql);
			
			sql = "update "+TABLE_NAME_Last+caseWhere;
			dbhelper.execSQL(sql);
			
		}catch(Exception e){e.printStackTrace();}
		
	}
	public static void updateMsgUid(String uid)
	{
		// Assigns ownership to uid for every row where uid is sender or receiver, in both tables,
		// so later queries filtered by _msgid find those rows.
		String caseWhere = " SET "+MSGID+"='"+escape(uid)+"' where ("+RID+"='"+escape(uid)+"' or "+SID+"='"+escape(uid)+"')";
		String sql = "update "+TABLE_NAME+caseWhere;
		try
		{
			dbhelper.execSQL(sql);
			
			sql = "update "+TABLE_NAME_Last+caseWhere;
			dbhelper.execSQL(sql);
			
		}catch(Exception e){e.printStackTrace();}
		
	}

	public static boolean updateMsg(MsgBean bean)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(CONTENT, bean.getAllContent());
			values.put(TIME, bean.getMsgTime());
			values.put(STATUS, bean.getStatus());
			
			// Finds the conversation's summary row in either direction, matching the delete in
			// insertMessage.
			String sql = MSGID+"='"+escape(LocalCookie.getUserID())+"' and (("+SID+"='"+escape(bean.getStuID())+"' and "+RID+
					"='"+escape(bean.getRecvID())+"') or ("+RID+"='"+escape(bean.getStuID())+"' and "+SID+"='"+escape(bean.getRecvID())+"'))";
			
			dbhelper.update(TABLE_NAME_Last, values, sql, null);
			
			// The return value reflects only the history update, matched by the bean's local _id
			// as set in queryAll; the summary update's result is not checked.
			return dbhelper.update(TABLE_NAME, values, ID + "=?", new String[] { String.valueOf(bean.g_LocalId()) });
		}
		catch (Exception e){e.printStackTrace();}
		
		return false;
	}
}
