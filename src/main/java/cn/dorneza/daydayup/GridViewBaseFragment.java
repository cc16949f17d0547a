package cn.dorneza.daydayup;

import android.view.View;
import android.widget.GridView;

import cn.dorneza.all.model.HttpStatus;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.holoeverywhere.LayoutInflater;

/**
 * 同 ListViewBaseFragment，列表换成三列的 PullToRefreshGridView
 */
public abstract class GridViewBaseFragment<T extends HttpStatus, K extends HttpStatus>
		extends PullToRefreshBaseFragment<T, K, PullToRefreshGridView> {

	@Override
	public PullToRefreshGridView onCreatePullToRefreshListView(
			LayoutInflater inflater, View mLayout) {
		mListView = (PullToRefreshGridView) mLayout
				.findViewById(R.id.id_pull_listview);
		mListView.getRefreshableView().setNumColumns(3);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						setLastUpdatedLabel(refreshView);
						mPageIndex = 1;
						onLoadData(mParams, mApiUrl);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						setLastUpdatedLabel(refreshView);
						mPageIndex = mPageIndex + 1;
						onLoadData(mParams, mApiUrl);
					}
				});
		mListView.setAdapter(getAdapter());
		return mListView;
	}
}
