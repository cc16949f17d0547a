/*
 * Holds one picture picked for a new post: the Uri is fixed at construction and handed back either
 * as the Uri itself or as its path.
 */
package cn.dorneza.daydayup.comm;

import android.net.Uri;

/**
 * 新帖中的一张图片
 */
public class PhotoUpload {

	private final Uri mOriginalPhotoUri;

	public PhotoUpload(Uri uri) {
		mOriginalPhotoUri = uri;
	}

	public Uri getOriginalPhotoUri() {
		return mOriginalPhotoUri;
	}

	/**
	 * 图片文件路径
	 */
	public String getPath() {
		return mOriginalPhotoUri.getPath();
	}
}
