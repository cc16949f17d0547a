/*
 * Keeps the ordered list of pictures selected for a new post. Every method locks the instance, and
 * readers get a copy, so later adds or removals never change a list already handed out.
 */
package cn.dorneza.daydayup.comm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存新帖已选的图片
 */
public class PhotoUploadController {

	private final ArrayList<PhotoUpload> mSelected = new ArrayList<PhotoUpload>();

	public PhotoUploadController(Context context) {
	}

	/**
	 * 已选图片（副本）
	 */
	public synchronized List<PhotoUpload> getSelected() {
		return new ArrayList<PhotoUpload>(mSelected);
	}

	public synchronized void addSelection(PhotoUpload photo) {
		mSelected.add(photo);
	}

	/**
	 * Removes by position, so the index matches the order returned by getSelected; an out-of-range
	 * index throws.
	 */
	public synchronized void removeSelection(int index) {
		mSelected.remove(index);
	}

	public synchronized void reset() {
		mSelected.clear();
	}
}
