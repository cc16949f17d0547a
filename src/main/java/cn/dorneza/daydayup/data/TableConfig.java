/*
 * Holds the database version and file name, and collects the CREATE TABLE statements for the whole
 * database: one message-center table written inline, and the rest taken from each data class's
 * table builders. Building TableSqlList loads those classes, so MUCMessage's static DBHelper.open
 * runs as soon as TableConfig is initialized.
 */
package cn.dorneza.daydayup.data;

/**
 * 
 * 类名: TableConfig </br> 描述：数据库版本，表格创建SQL
 * 
 */
public class TableConfig {
    /**
     * 数据库版本
     */
    public static final int DATABASE_VERSION = 3;

    /**
     * 数据库名称
     */
    public static final String DATABASE_NAME = "share.db";

    /**
     * 创建数据库中消息表SQL
     */
    static final String create_msg_center_table = "CREATE TABLE IF NOT EXISTS table_msg_center  ("
            + "[id] integer primary key autoincrement NOT NULL, "
            + "[userID] char(64) NOT NULL, "
            + "[msgID] char(64) NOT NULL, "
            + " [msgType] char(4) NOT NULL, "
            + "[title] char(1024) NOT NULL, "
            + "[date] DATETIME DEFAULT CURRENT_TIMESTAMP, "
            + "[hasRead] integer);";

    /**
     * 数据库中所有的表格创建SQL
     */
    public static final String[] TableSqlList = new String[] {
            create_msg_center_table, BBSMessage.getTableSql(), BBSMessage.getLastTableSql(),
            DownloadInfo.getTableSql(), DownloadInfo_Notice.getTableSql(),
            MUCMessage.getTableSql(), MUCMessage.getLastTableSql(), AppMsgDB.getTableSql()
    };

    public static boolean IsCreated = false;
}
