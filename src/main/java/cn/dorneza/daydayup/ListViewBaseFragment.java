/*
 * Binds the concrete pull-to-refresh ListView from the layout and maps the two pull gestures onto
 * page loads. Both gestures reuse the stored mParams and mApiUrl, and the page index is added to
 * the request further down the inheritance chain.
 */
package cn.dorneza.daydayup;

import android.view.View;

import cn.dorneza.all.model.HttpStatus;
import cn.dorneza.all.model.IListEntity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;

public abstract class ListViewBaseFragment<T extends IListEntity<K>, K extends HttpStatus>
		extends
		PullToRefreshBaseFragment<T, K, PullToRefreshListView> {

	@Override
	public PullToRefreshListView onCreatePullToRefreshListView(
			LayoutInflater inflater, View mLayout) {
		mListView = (PullToRefreshListView) mLayout
				.findViewById(R.id.id_pull_listview);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						ListViewBaseFragment.this.setLastUpdatedLabel(refreshView);
						// Pull-down always reloads from the first page.
						mPageIndex = 1;
						onLoadData(mParams, mApiUrl);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						ListViewBaseFragment.this.setLastUpdatedLabel(refreshView);
						// Pull-up asks for the following page; if that request fails,
						// onHttpFailure steps the index back.
						mPageIndex = mPageIndex + 1;
						onLoadData(mParams, mApiUrl);
					}

				});
		ShareApp.PullListView_AddSound(mListView);
		// The listener is registered first, then the adapter from getAdapter, which is the same
		// instance that onHttpSuccess fills.
		mListView.setAdapter(getAdapter());
		return mListView;
	}

}
