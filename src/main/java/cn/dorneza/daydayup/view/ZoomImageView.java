/*
 * Scales its picture to fit inside the view, centred and keeping its aspect ratio.
 */
package cn.dorneza.daydayup.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * 图片浏览页中的一张图片
 */
public class ZoomImageView extends ImageView {

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
