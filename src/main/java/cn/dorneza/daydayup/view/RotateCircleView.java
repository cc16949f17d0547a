/*
 * Shows a row of page dots: initView replaces all children with count plain dots, and setSelcted
 * gives the focused image to one dot and the plain image to the rest.
 */
package cn.dorneza.daydayup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dorneza.daydayup.R;

/**
 * 页码圆点：每页一个，选中页高亮
 */
public class RotateCircleView extends LinearLayout {

	public RotateCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initView(int count) {
		removeAllViews();
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			dot.setPadding(6, 6, 6, 6);
			dot.setImageResource(R.drawable.page_indicator);
			addView(dot);
		}
	}

	public void setSelcted(int index) {
		// An index outside 0 to count-1 leaves every dot plain.
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == index ? R.drawable.page_indicator_focused
					: R.drawable.page_indicator);
		}
	}
}
