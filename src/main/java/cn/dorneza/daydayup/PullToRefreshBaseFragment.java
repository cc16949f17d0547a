/*
 * Inserts pull-to-refresh setup into layout loading. After the inherited LoadView builds the
 * layout, the subclass factory binds mListView and then the header hook runs. The helpers stamp a
 * refresh view with the current date and time and expose the bound list.
 */
package cn.dorneza.daydayup;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import cn.dorneza.all.model.HttpStatus;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.holoeverywhere.LayoutInflater;

public abstract class PullToRefreshBaseFragment<T extends HttpStatus, K extends HttpStatus, V extends PullToRefreshBase<? extends AbsListView>>
		extends HoloListViewFragment<T, K, V> {

	public PullToRefreshBaseFragment() {
		super();
	}

	@Override
	public View LoadView(LayoutInflater inflater, ViewGroup container, int layout) {
		View mLayout = super.LoadView(inflater, container, layout);
		// mListView must be assigned here, because the response and refresh handlers inherited
		// from HoloListViewFragment dereference it.
		mListView = onCreatePullToRefreshListView(inflater, mLayout);
		addHeadViewBeforSetAdapter(mListView, mLayout);
		return mLayout;
	}

	public abstract V onCreatePullToRefreshListView(LayoutInflater inflater,
			View mLayout);

	/**
	 * Empty hook for subclasses that add header views to the list.
	 */
	public void addHeadViewBeforSetAdapter(V mListView, View mLayout) {
	};

	public void setLastUpdatedLabel(PullToRefreshBase<?> refreshView) {
		// Abbreviated date and time for now, formatted for the activity's locale.
		String label = DateUtils.formatDateTime(getActivity(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	}

	public final V getPullToRefreshListView() {
		return mListView;
	}

}
