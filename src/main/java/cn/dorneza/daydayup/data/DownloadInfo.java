/*
 * Supplies the CREATE statement for the download_info table, which stores a URL, local path, size
 * and done flag for each download.
 */
package cn.dorneza.daydayup.data;

/**
 * 下载记录表
 */
public class DownloadInfo {

	public static String getTableSql() {
		return "CREATE TABLE IF NOT EXISTS download_info"
				+ "(_id integer primary key autoincrement, _url text, _path text, _size integer, _done integer)";
	}
}
