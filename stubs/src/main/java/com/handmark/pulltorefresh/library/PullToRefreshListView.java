/* Stand-in for PullToRefresh's list view: the library is not served, and this variant wraps HoloEverywhere's ListView. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import org.holoeverywhere.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// 列表属性(divider 等)取自布局; id 另设, 免得与外层重复
		ListView view = new ListView(context, attrs);
		view.setId(android.R.id.list);
		return view;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}
}
