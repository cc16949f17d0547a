/*
 * Base list adapter that gathers pages of items into one list and tracks a separate total count
 * supplied by the caller. putData appends a page and putReverseData prepends it. Page 1 clears
 * everything first, and loading the same page index twice replaces the items that page added the
 * last time.
 */
package cn.dorneza.daydayup.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class MyBaseAdapter<T> extends BaseAdapter {
	private ArrayList<T> mList;
	private ArrayList<T> mLastList;
	/**
	 * Holds the total given by the caller, adjusted by AddData and Remove; it is not tied to the
	 * list size.
	 */
	private int mTotal;
	private int currentIndex = -1;

	public MyBaseAdapter() {
		mList = new ArrayList<T>();
	}

	public ArrayList<T> getList() {
		return mList;
	}

	public int getTotal() {
		return mTotal;
	}


	public void Remove(T t) {
		if (mList != null) {
			mList.remove(t);
			mTotal--;
		}
		notifyDataSetChanged();
	}

	public void ResetAdapter() {
		if (mList != null) {
			mList.clear();
		}
		mTotal = 0;
	}

	public void AddData(T bean) {
		if (mList != null) {
			mList.add(bean);
			mTotal++;
		}
		notifyDataSetChanged();
	}

	public void putData(ArrayList<T> list) {
		putData(list, list.size());
	}

	public void putData(ArrayList<T> list, int total) {
		putData(list, 1, total);
	}

	public void putData(ArrayList<T> list, int pageIndex, int total) {
		if (pageIndex == 1) {
			ResetAdapter();
		} else if (currentIndex == pageIndex) {
			// Repeated page: if page 2 first gave [a, b], a second page-2 call removes a and b and
			// then adds the new items. The list object passed in the earlier call is itself
			// emptied here.
			if (mLastList != null && mLastList.size() > 0 && mList != null
					&& mList.size() > 0) {
				for (T t : mLastList) {
					mList.remove(t);
				}
				mLastList.clear();
				mLastList = null;
			}
		}

		currentIndex = pageIndex;
		// The caller's list is kept by reference so that a repeat of this page can remove its
		// items.
		mLastList = list;
		mTotal = total;
		if (mLastList != null && mLastList.size() > 0) {
			mList.addAll(mLastList);
		}
		notifyDataSetChanged();
	}

	public void putReverseData(ArrayList<T> list, int pageIndex, int total) {
		if (pageIndex == 1) {
			ResetAdapter();
		} else if (currentIndex == pageIndex) {
			if (mLastList != null && mLastList.size() > 0 && mList != null
					&& mList.size() > 0) {
				for (T t : mLastList) {
					mList.remove(t);
				}
				mLastList.clear();
				mLastList = null;
			}
		}

		currentIndex = pageIndex;
		mLastList = list;
		mTotal = total;
		if (mLastList != null && mLastList.size() > 0) {
			// Inserted at index 0, so each new page goes before everything already loaded.
			mList.addAll(0, mLastList);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
