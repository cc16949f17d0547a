/*
 * Asks the system media scanner to index a saved file as a JPEG image. The scan runs
 * asynchronously, and no completion callback is passed.
 */
package cn.dorneza.daydayup.comm;

import android.media.MediaScannerConnection;

import cn.dorneza.daydayup.ShareApp;

import java.io.File;

/**
 * 通用方法
 */
public class Utils {

	/**
	 * 通知媒体库收录新保存的 JPEG 图片
	 */
	public static void scanMediaJpegFile(File file) {
		MediaScannerConnection.scanFile(ShareApp.getInstance(),
				new String[] { file.getAbsolutePath() },
				new String[] { "image/jpeg" }, null);
	}
}
