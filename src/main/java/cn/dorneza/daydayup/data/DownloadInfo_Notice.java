/*
 * Supplies the CREATE statement for the download_info_notice table: the download_info columns plus
 * the notice ID each row belongs to.
 */
package cn.dorneza.daydayup.data;

/**
 * 通知附件下载记录表
 */
public class DownloadInfo_Notice {

	public static String getTableSql() {
		return "CREATE TABLE IF NOT EXISTS download_info_notice"
				+ "(_id integer primary key autoincrement, _noticeid text, _url text, _path text, _size integer, _done integer)";
	}
}
