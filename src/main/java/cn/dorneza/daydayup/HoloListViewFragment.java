/*
 * Generic list fragment that pages HTTP results into one shared adapter shown in a pull-to-refresh
 * list. Every request gets the current page index and page size added to its parameters. A
 * successful IListEntity response is handed to the adapter with that page and the total count. The
 * list then allows pull-up only while fewer items are shown than the total. A failed request steps
 * the page back so the next pull retries it. The fragment listens on EventBus from onCreate to
 * onDestroy, and for ihashCode 1000, 1010, 1020 or 1030 first-page results also feed a badge
 * count.
 */
package cn.dorneza.daydayup;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import cn.dorneza.all.model.HttpStatus;
import cn.dorneza.all.model.IListEntity;
import cn.dorneza.daydayup.adapter.MyBaseAdapter;
import cn.dorneza.daydayup.data.AppMsgDB;
import cn.dorneza.daydayup.events.DataChangeEvent;
import cn.dorneza.daydayup.util.LogUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Map;

public abstract class HoloListViewFragment<T extends HttpStatus, K extends HttpStatus, V extends PullToRefreshBase<? extends AbsListView>>
		extends HoloBaseFragment<T> {

	protected V mListView;
	protected MyBaseAdapter<K> mAdapter;
	protected int mLayout_View_item;
	protected K mEntityBean;
	/**
	 * Stays 0 unless a subclass sets it; only the values 1000, 1010, 1020 and 1030 enable the
	 * message-storing and badge path in transform and updateMsgAsync.
	 */
	protected int ihashCode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayout_View_main = R.layout.listview_title;
		// Paired with the unregister in onDestroy so the bus does not keep delivering events to a
		// destroyed fragment.
		EventBus.getDefault().register(this);// 订阅消息
	}

	protected MyBaseAdapter<K> getAdapter() {
		// Created lazily once and reused, so the list view, getItemView and onHttpSuccess all work
		// on the same adapter instance.
		if (mAdapter == null) {
			mAdapter = new MyBaseAdapter<K>() {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					return getItemView(position, convertView, parent);
				}
			};
		}
		return mAdapter;
	}

	public void onDestroy() {
		EventBus.getDefault().unregister(this); // 注消消息
		super.onDestroy();
	}

	public void onEvent(DataChangeEvent dataEvent) {
		// Events are matched by the hash of the concrete subclass, so only the fragment whose
		// class hash the sender put in Target reacts.
		if (dataEvent != null && dataEvent.Target == getClass().hashCode()) {
			isDataRefresh = true;
			isDataLoad = false;
			if (dataEvent.Result2 != null
					&& dataEvent.Result2.getMessage() != null
					&& dataEvent.Result2.getMessage().equals("PushMsgArrived")) {
				// Resetting to page 1 makes the reload fetch the list again from its start.
				mPageIndex = 1;
				onLoadData(mParams, mApiUrl);
			}
		}
	}

	@Override
	public void onHttpFailure(Exception exception) {
		dismissWaitingDialog();

		mListView.onRefreshComplete();
		// Undoes the increment made for a pull-up, so the failed page is asked for again next
		// time; page 1 is never taken below 1.
		if (mPageIndex > 1) {
			mPageIndex--;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onHttpSuccess(T entity) {
		dismissWaitingDialog();
		try {
			if (entity != null && entity.getState()) {
				LoadUI(entity);
				if (entity instanceof IListEntity) {
					IListEntity<K> listBean = (IListEntity<K>) entity;
					// mPageIndex is still the page that was requested, so the adapter knows where
					// this batch belongs, and the count becomes the adapter's total.
					mAdapter.putData(listBean.getList(), mPageIndex,
							listBean.getCount());
				}

			}
		} catch (Exception e) {
			LogUtil.d("ShareListViewFragment", this.getClass().getSimpleName()
					+ " JSONException:" + e.toString());
		}

		if (mListView != null) {
			mListView.onRefreshComplete();
			// For example, 20 items shown of a total of 45 gives BOTH, so pull-up can fetch the
			// next page; at 45 of 45 only pull-down remains.
			if (mAdapter.getCount() < mAdapter.getTotal()) {
				mListView.setMode(PullToRefreshBase.Mode.BOTH);
			} else {
				mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void transform(T entity) {
		// Only a first-page response is stored, so paging further does not insert the same
		// messages again.
		if (entity != null && mPageIndex == 1) {
			if (ihashCode == 1000 || ihashCode == 1010 || ihashCode == 1020
					|| ihashCode == 1030) {
				if (entity instanceof IListEntity) {
					IListEntity<K> listBean = (IListEntity<K>) entity;
					if (listBean != null) {
						final ArrayList<K> dataList = listBean.getList();
						updateMsgAsync(dataList);
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; a new one is inflated only when no view is passed in and a row
		// layout id has been set.
		if (convertView == null && mLayout_View_item > 0) {
			convertView = getLayoutInflater().inflate(mLayout_View_item, parent, false);
		}
		aqClient.recycle(convertView);

		// Holds the item for the row being built so an overriding BindItemView can read it; it is
		// overwritten on every getView call.
		mEntityBean = (K) mAdapter.getItem(position);

		return BindItemView(position, convertView, parent);
	}

	protected View BindItemView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	protected void updateMsgAsync(final ArrayList<K> dataList) {

		handler.post(new Runnable() {

			@Override
			public void run() {

				if (ihashCode == 1000 || ihashCode == 1010 || ihashCode == 1020
						|| ihashCode == 1030) {
					int iCount = 0;
					AppMsgDB dbhelp = AppMsgDB.getInstance();
					// With a non-empty list, 1000, 1020 and 1030 insert the rows and show the
					// count returned, while 1010 ignores the list and shows 0; with a null or
					// empty list only 1010 reads the unread chat count.
					if (dataList != null && dataList.size() > 0) {
						if (ihashCode == 1000) {
							iCount = dbhelp.InsertNotice(ihashCode, dataList);
						} else if (ihashCode == 1020) {
							iCount = dbhelp.InsertWeibo(ihashCode, dataList);
						} else if (ihashCode == 1030) {
							iCount = dbhelp.InsertDingyue(ihashCode, dataList);
						}
					} else {
						if (ihashCode == 1010) {
							iCount = dbhelp.getChatMsgNoReadCount();
						}
					}
					ShwoBageView(iCount);
				}
			}
		});
	}

	@Override
	public void onLoadData() {
		RefreshList();
	}

	protected void RefreshList() {
		// The refresh state is set through the handler rather than directly, using the runnable
		// below.
		handler.post(runnableUi);
	}

	Runnable runnableUi = new Runnable() {

		@Override
		public void run() {
			mListView.setRefreshing(false);
		}
	};

	@Override
	public void onLoadData(Map<String, Object> params, String apiUrl,
			boolean isRefresh, long refreshTime) {
		// These are written into the caller's map, so the shared mParams always carries the latest
		// page values.
		params.put("pageIndex", mPageIndex);
		params.put("pageSize", mPageSize);
		super.onLoadData(params, apiUrl, isRefresh, refreshTime);
	}
}
