/*
 * Stores group chat messages in two SQLite tables with the same columns: mucmessage holds every
 * message, and last_mucmessage holds the latest one per group for the conversation list. Writes go
 * through insertMessage, which fills both tables from one set of values, and reads map cursor rows
 * back into MsgBean objects. Queries and updates are scoped to a group id and, when LocalCookie
 * reports a logged-in user, to that user id, which is kept in the _msgid column. All methods share
 * the one static DBHelper opened when the class loads, and string values are placed into the SQL
 * text through quote.
 */
package cn.dorneza.daydayup.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import cn.dorneza.all.model.MsgBean;
import cn.dorneza.daydayup.ShareApp;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * 类名: MUCMessage </br> 描述：群组留言处理
 * 
 */
public class MUCMessage {

    protected static final String ID = "_id";// 本地编号
    /**
     * Despite its name, _msgid is filled with the logged-in user id rather than a message id, and
     * every query compares against it to keep different users' rows apart.
     */
    protected static final String MSGID = "_msgid";// 消息编号
    protected static final String SID = "_sid";// 发送人编号
    protected static final String SNAME = "_sname";// 发送人姓名
    protected static final String SPHOTO = "_sphoto";// 发送人头像
    protected static final String STYPE = "_stype";// 发送人类型(标识)
    protected static final String CONTENT = "_content";// 发送内容
    protected static final String MsgTYPE = "_msgtype";// 消息类型
    protected static final String TIME = "_time";// 消息时间
    protected static final String FilePath = "_filePath";// 文件存储路径
    protected static final String STATUS = "_status";// 状态
    protected static final String GroupID = "_groupid";// 群组编号
    protected static final String GroupName = "_groupname";// 群组名称
    protected static final String GroupHead = "_grouphead";// 群组头像
    protected static final String TABLE_NAME = "mucmessage";
    protected static final String TABLE_NAME_Last = "last_mucmessage";

    public static final String TAG = MUCMessage.class.getSimpleName();

    /**
     * This is opened once, during class initialization, so loading this class opens the database;
     * TableConfig.TableSqlList does this when it calls getTableSql.
     */
    static DBHelper dbhelper = DBHelper.open(ShareApp.getInstance());

    /**
     * sqlEscapeString wraps the text in single quotes and doubles any inner quotes. String.valueOf
     * turns null into the text null, so a null id is compared with the literal 'null' rather than
     * with SQL NULL.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * IF NOT EXISTS lets this statement run on every database open without failing when the table
     * is already there.
     */
    public static String getTableSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(");
        builder.append(ID).append(" integer primary key autoincrement,");
        builder.append(MSGID).append(" text,");
        builder.append(SID).append(" text,");
        builder.append(SNAME).append(" text,");
        builder.append(SPHOTO).append(" text,");
        builder.append(STYPE).append(" text,");
        builder.append(CONTENT).append(" text,");
        builder.append(MsgTYPE).append(" integer,");
        builder.append(TIME).append(" text,");
        builder.append(FilePath).append(" text,");
        builder.append(STATUS).append(" integer,");
        builder.append(GroupID).append(" text,");
        builder.append(GroupName).append(" text,");
        builder.append(GroupHead).append(" text");
        builder.append(")");
        return builder.toString();
    }

    /**
     * The columns must stay identical to getTableSql, because insertMessage writes one
     * ContentValues object into both tables.
     */
    public static String getLastTableSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME_Last).append("(");
        builder.append(ID).append(" integer primary key autoincrement,");
        builder.append(MSGID).append(" text,");
        builder.append(SID).append(" text,");
        builder.append(SNAME).append(" text,");
        builder.append(SPHOTO).append(" text,");
        builder.append(STYPE).append(" text,");
        builder.append(CONTENT).append(" text,");
        builder.append(MsgTYPE).append(" integer,");
        builder.append(TIME).append(" text,");
        builder.append(FilePath).append(" text,");
        builder.append(STATUS).append(" integer,");
        builder.append(GroupID).append(" text,");
        builder.append(GroupName).append(" text,");
        builder.append(GroupHead).append(" text");
        builder.append(")");
        return builder.toString();
    }

    /**
     * @Description 根据群ID获取消息数量
     * @return int
     */
    public static int getMsgCountByGroupID(String groupID) throws Exception {
        int count = 0;
        // Count(*) always yields exactly one row, so whenever a cursor comes back, moveToFirst
        // succeeds.
        String str_sql = "SELECT Count(*) FROM mucmessage where _groupid=" + quote(groupID);
        String uid = LocalCookie.getUserID();
        // With no logged-in user, the count covers every user's rows for the group.
        if (!StringUtil.isEmpty(uid)) {
            str_sql += " and _msgid=" + quote(uid);
        }
        Cursor cursor = dbhelper.query(str_sql);
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * @Description 分页获取数据信息
     * @param groupID 群组编号
     * @param currentPage 当前页
     * @param size 页面大小
     */
    public static ArrayList<MsgBean> queryAll(String groupID,int currentPage, int size) {
        ArrayList<MsgBean> muclist = new ArrayList<MsgBean>();
        // Pages start at 1. With size 20, page 1 gives offset 0 and page 3 gives offset 40.
        int ioffset = size * (currentPage - 1);
        String whereCase= GroupID + "=" + quote(groupID);
        String uid = LocalCookie.getUserID();
        if (!StringUtil.isEmpty(uid)) {
            whereCase+= " and "+MSGID+"=" + quote(uid);
        }
        // Newest rows come first so that the limit picks the latest page. Because _time is a text
        // column, the rows are ordered by string comparison.
        String str_sql = "SELECT * FROM mucmessage where ("+whereCase+") ORDER BY _time desc limit " + size
                + " offset " + ioffset;
        Cursor cursor = dbhelper.query(str_sql);
        if (cursor != null && cursor.moveToFirst()) {
            int len = cursor.getCount();
            // Reads exactly getCount rows, moving to the next row at the end of each pass.
            // Afterwards the page is reversed, so rows fetched as t5, t4, t3 end up as t3, t4, t5.
            for (int index = 0; index < len; index++) {

                MsgBean bean = new MsgBean();
                bean.s_LocalId(cursor.getInt(cursor.getColumnIndex(ID)));
                // This receives the user id stored in _msgid.
                bean.setMsg(cursor.getString(cursor.getColumnIndex(MSGID)));
                bean.setStuID(cursor.getString(cursor.getColumnIndex(SID)));
                bean.setUserName(cursor.getString(cursor.getColumnIndex(SNAME)));
                bean.setUserPhoto(cursor.getString(cursor.getColumnIndex(SPHOTO)));
                bean.setUserType(cursor.getInt(cursor.getColumnIndex(STYPE)));
                bean.setAllContent(cursor.getString(cursor.getColumnIndex(CONTENT)));
                bean.setMsgTime(cursor.getString(cursor.getColumnIndex(TIME)));
                bean.setMsgType(cursor.getInt(cursor.getColumnIndex(MsgTYPE)));
                bean.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                bean.s_UpFilePath(cursor.getString(cursor.getColumnIndex(FilePath)));
                bean.setRecvName(cursor.getString(cursor.getColumnIndex(GroupName)));
                bean.setRecvID(cursor.getString(cursor.getColumnIndex(GroupID)));
                bean.setRecvPhoto(cursor.getString(cursor.getColumnIndex(GroupHead)));
                bean.isMucMsg=true;
                muclist.add(bean);
                cursor.moveToNext();
            }
            // 将list反转
            Collections.reverse(muclist);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return muclist;
    }

    /**
     * @Description 插入留言记录
     * @return long
     */
    public static long insertMessage(MsgBean bean) {
        // This stays -1 when the message only updates the list (type -1) or when any step throws,
        // since exceptions are swallowed.
        long rowId = -1;
        ContentValues values = new ContentValues();
        values.put(SID, bean.getStuID());// 发送人编号
        values.put(SNAME, bean.getUserName());// 发送人姓名
        values.put(SPHOTO, bean.getUserPhoto());// 发送人头像
        values.put(STYPE, bean.getUserType());// 发送人类型(标识)
        values.put(CONTENT, bean.getAllContent());// 发送内容
        values.put(MsgTYPE, bean.getMsgType());// 消息类型
        values.put(TIME, bean.getMsgTime());// 消息时间
        values.put(STATUS, bean.getStatus());// 状态
        values.put(FilePath, bean.g_UpFilePath());// 文件存储路径
        values.put(GroupName, bean.getRecvName());// 群组名称
        values.put(GroupID, bean.getRecvID());// 群组编号
        values.put(GroupHead, bean.getRecvPhoto());// 群组头像
        try {
            // When a user is logged in, both the stored rows and the delete are scoped to that
            // user. Otherwise _msgid is left unset, and the delete clears the group's list row for
            // every user.
            String uid = LocalCookie.getUserID();
            String delStr = "delete from last_mucmessage where " + GroupID + "=" + quote(bean.getRecvID());
            if (!StringUtil.isEmpty(uid)) {
                values.put(MSGID, uid);// 消息编号

                delStr += " and " + MSGID + "=" + quote(uid);
            }
            // bean.getMsgType()=-1的消息只更新last_mucmessage表，不会插入到mucmessage表
            if (bean.getMsgType() > -1)
                rowId = dbhelper.insertL(TABLE_NAME, values);
            // Deleting before inserting keeps last_mucmessage at one row per group and user, so
            // the list row is replaced rather than duplicated. This runs even for type -1
            // messages.
            dbhelper.execSQL(delStr);
            dbhelper.insertL(TABLE_NAME_Last, values);
        } catch (Exception e) {
        }
        return rowId;
    }

    /**
     * @Description 插入留言记录
     * @param list
     * @param isRead 是否已阅读(1 阅读，0 未阅读)
     * @return long
     */
    public static long RecvMessages(List<MsgBean> list, boolean isRead) {
        // Returns only the row id of the final insert: 0 for a null or empty list, and -1 if the
        // final message was list-only or failed. Failures earlier in the list are not reported.
        long ret = 0;
        if (list != null && list.size() > 0) {
            for (MsgBean bean : list) {
                // The bean's own status is overwritten with 1 or 0 before it is saved.
                bean.setStatus(isRead ? 1 : 0);
                ret = insertMessage(bean);
            }
        }
        return ret;
    }

    /**
     * @Description 根据表主键删除记录
     * @param ID 表主键编号
     * @return
     */
    public static boolean deleteById(long ID) {
        // This removes the row only from mucmessage, so the group's row in last_mucmessage can
        // still hold the deleted message.
        return dbhelper.delete(TABLE_NAME, "_id=?", new String[] {
            String.valueOf(ID)
        });
    }

    /**
     * @Description 根据用户ID和群组ID查询对应的最后一条记录
     * @param PuserID 登录用户id
     * @param groupID 群组编号
     * @return MsgBean
     */
    public static MsgBean queryOneGroup(String PuserID,String groupID) {
        MsgBean eventBean = new MsgBean();
        // The status defaults to 1, so a group with no stored row reads as read, and every other
        // field keeps its MsgBean default.
        eventBean.setStatus(1);
        // Unlike the other queries, this one always applies the user filter, using the id passed
        // in instead of LocalCookie.
        String str_sql = "select * from last_mucmessage where "+MSGID+"=" + quote(PuserID) + " and "+GroupID+"="+quote(groupID);
        Cursor cursor = dbhelper.query(str_sql);
        // The local id and the file path are not copied into the bean.
        if (cursor != null && cursor.moveToFirst()) {
            // 发送人
            eventBean.setStuID(cursor.getString(cursor.getColumnIndex(SID)));
            eventBean.setUserName(cursor.getString(cursor.getColumnIndex(SNAME)));
            eventBean.setUserPhoto(cursor.getString(cursor.getColumnIndex(SPHOTO)));
            // 事件内容
            eventBean.setAllContent(cursor.getString(cursor.getColumnIndex(CONTENT)));
            // 用户类型
            eventBean.setUserType(cursor.getInt(cursor.getColumnIndex(STYPE)));
            eventBean.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
            eventBean.setMsgType(cursor.getInt(cursor.getColumnIndex(MsgTYPE)));
            eventBean.setMsgTime(cursor.getString(cursor.getColumnIndex(TIME)));
            eventBean.setRecvName(cursor.getString(cursor.getColumnIndex(GroupName)));
            eventBean.setRecvID(cursor.getString(cursor.getColumnIndex(GroupID)));
            eventBean.setRecvPhoto(cursor.getString(cursor.getColumnIndex(GroupHead)));
            eventBean.isMucMsg=true;
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return eventBean;
    }

    /**
     * 
     * 方法描述：更新某一群组的消息阅读状态(先更新消息表，再更新消息列表)
     * 
     * @param groupID
     * @param readStatus
     *            0未阅读,1已阅读
     * @return void
     */
    public static void updateMsgStatus(String groupID, int readStatus) {
        // Rows already at status 1 or 3 are left untouched. Only other statuses change; for
        // example, a 0 becomes readStatus.
        String caseWhere = " SET " + STATUS + "=" + readStatus + " where " + GroupID + "=" + quote(groupID) + " and _status not in(1,3)";
        String uid = LocalCookie.getUserID();
        if (!StringUtil.isEmpty(uid)) {
            caseWhere += " and " + MSGID + "=" + quote(uid);
        }
        String strSql = "update " + TABLE_NAME + caseWhere;
        try {
            dbhelper.execSQL(strSql);
            // 更新群组列表
            caseWhere = " SET " + STATUS + "=" + readStatus + " where " + GroupID + "=" + quote(groupID);
            if (!StringUtil.isEmpty(uid)) {
                caseWhere += " and " + MSGID + "=" + quote(uid);
            }
            strSql = "update " + TABLE_NAME_Last + caseWhere;
            dbhelper.execSQL(strSql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 
     * @Description 根据表主键更改记录内容状态
     * @return
     */
    public static boolean updateMsg(MsgBean bean) {
        // Copies content, time and status first into the group's list row, then into the message
        // row found by its local id. The return value reflects only the second update, so a list
        // update that fails or matches nothing goes unreported.
        boolean isUpdate = false;
        try {
            ContentValues values = new ContentValues();
            values.put(CONTENT, bean.getAllContent());// 发送内容
            values.put(TIME, bean.getMsgTime());// 消息时间
            values.put(STATUS, bean.getStatus());// 状态
            String uid = LocalCookie.getUserID();
            String where = GroupID + "=" + quote(bean.getRecvID());
            if (!StringUtil.isEmpty(uid)) {
                where += " and " + MSGID + "=" + quote(uid);
            }
            //更新列表数据
            dbhelper.update(TABLE_NAME_Last, values, where, null);//更新群列表数据
            // 更新消息数据
            isUpdate = dbhelper.update(TABLE_NAME, values,ID+ "=?", new String[] {String.valueOf(bean.g_LocalId())});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdate;
    }
}
