/*
 * Shows a paged list of posts that switches between the full feed and the user's favorites using
 * the static curSel, which onLoadData sends as the "type" parameter. BindItemView fills each row
 * through a cached ViewHolder. Favorite and like taps store the tapped bean in mFavorBean and post
 * with request code 104 or 105. PostBack then uses that code to update or remove the bean and
 * refresh the adapter. The left title button is disabled while a reload runs, and both HTTP
 * callbacks enable it again.
 */
package cn.dorneza.daydayup.frags;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import cn.dorneza.all.model.EnumPower;
import cn.dorneza.all.model.HttpStatus;
import cn.dorneza.all.model.IListEntity;
import cn.dorneza.all.model.WeiboBean;
import cn.dorneza.daydayup.ListViewBaseFragment;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.act.NewTopicAct;
import cn.dorneza.daydayup.adapter.ImgGridAdapter;
import cn.dorneza.daydayup.comm.Constants;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.TimeUtil;
import cn.dorneza.daydayup.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class WeiboListFrag extends ListViewBaseFragment<IListEntity<WeiboBean>, WeiboBean> {

	/**
	 * Static, so its value is shared by all instances; this code toggles it between 2 (feed,
	 * favor_off icon) and 5 (favorites, favor_on icon), and rows hide the class name when it is 3
	 * or 4.
	 */
	private static int curSel = 2;

	@Override
	protected void Fragment_Load() {
		ihashCode = 1020;
		mIsFirstShow = true;
		mTitle = getString(R.string.weibo);
		mApiUrl = HttpUrl.new_getMicroBlogList;
		mLayout_View_item = R.layout.weibo_list_item;
		// Reset on every load, so a favorites selection left in the static field by an earlier
		// instance does not carry over.
		curSel = 2;
	}

	@Override
	public void setTitle() {
		super.setTitle();
		// Both checks are needed because the code below reads the user's powers and writes to the
		// title bar.
		if (mTitleBar == null || getCurrentUser() == null)
			return;
		// The edit button appears only if the user holds at least one of the three powers; the
		// bundle passes this class's hashCode as formType.
		if (getCurrentUser().hasOnePower(EnumPower.ClassWeibo, EnumPower.GradWeibo, EnumPower.SchoolWeibo)) {
			mTitleBar.setRightButton(R.drawable.edit, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("formType", WeiboListFrag.class.hashCode());
					ToastUtil.startActivity(getSupportActivity(), NewTopicAct.class, bundle);
				}
			});
		}
		// Icon and title are chosen from curSel so that calling setTitle again after a toggle
		// keeps them matching the current list.
		int imgId = 0;
		if (curSel == 5) {
			imgId = R.drawable.favor_on;
			mTitleBar.setTitle(R.string.weibo_myfavor);
		} else {
			imgId = R.drawable.favor_off;
			mTitleBar.setTitle(R.string.weibo);
		}
		mTitleBar.setLeftButton(imgId, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any value other than 2 switches back to 2, so the toggle always ends on 2 or 5.
				if (curSel == 2) {
					curSel = 5;
					mTitleBar.setTitle(R.string.weibo_myfavor);
					mTitleBar.setLeftButton(R.drawable.favor_on);
				} else {
					curSel = 2;
					mTitleBar.setTitle(R.string.weibo);
					mTitleBar.setLeftButton(R.drawable.favor_off);
				}
				// Stays disabled until onHttpSuccess or onHttpFailure enables it, so a second tap
				// cannot start another reload before the first returns.
				mTitleBar.setLeftBtnEnabled(false);
				// Paging restarts from the first page because the new type is a different list.
				mPageIndex = 0;
				onLoadData();
			}
		});
	}

	@Override
	public void onHttpFailure(Exception exception) {
		// The button is enabled again before delegating, so a failed reload does not leave the
		// toggle stuck.
		mTitleBar.setLeftBtnEnabled(true);
		super.onHttpFailure(exception);
	}

	@Override
	public void onHttpSuccess(IListEntity<WeiboBean> entity) {
		mTitleBar.setLeftBtnEnabled(true);
		super.onHttpSuccess(entity);
	}

	@Override
	protected void PostBack(HttpStatus status, int requestCode) {
		if (status.getState()) {
			if (requestCode == 104) { // 收藏、取消收藏
				isDataRefresh = true;
				if (mFavorBean != null) {
					// In the feed a successful request flips the collected flag; in favorites the
					// row is removed, since it is no longer collected.
					if (curSel == 2) {
						mFavorBean.setIsCollect(mFavorBean.getIsCollect() ? false : true);
					} else {
						mAdapter.Remove(mFavorBean);
					}
					mAdapter.notifyDataSetChanged();
					// Cleared so a later response with no pending tap changes nothing.
					mFavorBean = null;
				}
			} else if (requestCode == 105) { // 赞、取消赞
				isDataRefresh = true;
				if (mFavorBean != null) {
					mFavorBean.setIsPraised(mFavorBean.getIsPraised() ? false : true);
					// The response content is parsed as the new count; for example, "7" makes the
					// row show 7, and text that is not a number throws NumberFormatException.
					mFavorBean.setMicroBlogPraiseCount(Integer.parseInt(status.getResultContent()));
					mAdapter.notifyDataSetChanged();
					mFavorBean = null;
				}
			}
		}
	}

	/**
	 * addFavor and cancelFavor share code 104, so PostBack handles both the same way; the caller
	 * sets mFavorBean before calling either one.
	 */
	private void addFavor(final String id) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		PostData(map, HttpUrl.new_collectMicroBlog, 104);
	}

	private void cancelFavor(final String id) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		PostData(map, HttpUrl.new_cancleCollect, 104);
	}

	/**
	 * Holds only one pending bean; it is written by the favor and like taps and read and cleared
	 * in PostBack.
	 */
	WeiboBean mFavorBean; // 当前收藏元素

	/**
	 * The endpoint depends on the current praise state, but both paths use code 105 so one
	 * PostBack branch handles either result.
	 */
	private void clickLike(final WeiboBean item) {
		mFavorBean = item;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", item.getID());
		if (item.getIsPraised()) { // 取消赞 105
			PostData(map, HttpUrl.new_cancelLike, 105);
		} else { // 赞 105
			PostData(map, HttpUrl.new_likeMicroBlog, 105);
		}
	}

	/**
	 * 跳转至个人中心
	 */
	private void jumpToPersonalCenter(WeiboBean item) {
		Bundle bundle = new Bundle();
		bundle.putString("_userid", item.getCreatorId());
		showFragment(UserCenterFrag.class, bundle);
	}

	@Override
	public void onLoadData(Map<String, Object> params, String _apiUrl) {
		// Every list request carries the user id and curSel before the base class sends it.
		params.put("userId", mUserID);
		params.put("type", curSel);
		super.onLoadData(params, _apiUrl);
	}

	@Override
	public View BindItemView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A null tag means this view has never been bound, so its child lookups run once and are
		// cached in the holder.
		if (view.getTag() == null) {
			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.cls_gp_title);
			holder.logo = (ImageView) view.findViewById(R.id.cls_gp_logo);
			holder.logo.setScaleType(ScaleType.CENTER_CROP);
			holder.content = (TextView) view.findViewById(R.id.cls_gp_detail);
			holder.time = (TextView) view.findViewById(R.id.cls_gp_time);
			holder.favor = (ImageView) view.findViewById(R.id.cls_gp_favor);
			holder.favor.setVisibility(View.VISIBLE);
			holder.like = (TextView) view.findViewById(R.id.cls_gp_like);
			holder.like.setVisibility(View.VISIBLE);
			holder.role = (ImageView) view.findViewById(R.id.cls_gp_role);
			holder.replyNum = (TextView) view.findViewById(R.id.cls_gp_reply_num);
			holder.city = (TextView) view.findViewById(R.id.id_city);
			holder.replyNum.setVisibility(View.VISIBLE);

			holder.gvImageList = (GridView) view.findViewById(R.id.gvImageList);

			holder.className = (TextView) view.findViewById(R.id.cls_gp_className);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The row data comes from mEntityBean, not from position.
		final WeiboBean bean = mEntityBean;

		// The grid is cleared first because a reused view may still show the previous row's
		// images; a new ImgGridAdapter is made only when there are thumbnails.
		holder.gvImageList.setVisibility(View.GONE);
		holder.gvImageList.setAdapter(null);
		if (bean.getSmallImgPath().size() > 0) {
			holder.gvImageList.setVisibility(View.VISIBLE);
			ImgGridAdapter mImgAdapter = new ImgGridAdapter(getActivity(), bean.getSmallImgPath(),
					R.layout.three_img_grid_item);
			holder.gvImageList.setAdapter(mImgAdapter);

		}

		String cityName = bean.getCityName();
		if (StringUtil.isEmpty(cityName)) {
			holder.city.setVisibility(View.GONE);
		} else {
			holder.city.setVisibility(View.VISIBLE);
			holder.city.setText(cityName);
		}

		mImageLoader.loadImage(bean.getCreatorHeadPhoto(), holder.logo, R.drawable.loading_img_people);
		holder.logo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpToPersonalCenter(bean);
			}
		});

		holder.content.setMaxLines(10);
		StringUtil.getSpannable(holder.content, bean.getContent());

		holder.time.setText(TimeUtil.converTime(bean.getCreateTime()));
		holder.replyNum.setText(bean.getReplyCount() + " 评");

		holder.className.setText(bean.getClassName());
		if (curSel == 3 || curSel == 4) {
			holder.className.setVisibility(View.GONE);
		} else {
			holder.className.setVisibility(View.VISIBLE);
		}

		if (bean.getCreatorUserType() == Constants.USER_TEACHER) {
			holder.role.setVisibility(View.VISIBLE);
		} else {
			holder.role.setVisibility(View.INVISIBLE);
		}
		// The creator id is compared without case, so the user's own posts show the "me" label
		// instead of a name.
		if (bean.getCreatorId().equalsIgnoreCase(mUserID)) {
			holder.name.setText(R.string.me);
		} else {
			holder.name.setText(bean.getCreatorName());
		}

		if (bean.getIsCollect()) {
			holder.favor.setBackgroundResource(R.drawable.cls_gp_favored);
		} else {
			holder.favor.setBackgroundResource(R.drawable.cls_gp_favor);
		}
		holder.favor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mFavorBean = bean;
				if (!bean.getIsCollect()) { // 收藏
					addFavor(bean.getID());
				} else { // 取消收藏
					cancelFavor(bean.getID());
				}
			}
		});

		// A count of zero shows the text label instead of "0".
		if (bean.getMicroBlogPraiseCount() > 0) {
			holder.like.setText(String.valueOf(bean.getMicroBlogPraiseCount()));
		} else {
			holder.like.setText("赞");
		}
		if (bean.getIsPraised()) {
			holder.like.setBackgroundResource(R.drawable.liked);
		} else {
			holder.like.setBackgroundResource(R.drawable.like);
		}
		holder.like.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickLike(bean);
			}
		});

		// A single listener serves both the text and the whole row, and it opens replies only when
		// the post id is not empty.
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!StringUtil.isEmpty(bean.getID())) {
					Bundle bundle = new Bundle();
					bundle.putString("_id", bean.getID());
					showFragment(WeiboReplyFrag.class, bundle);
				}
			}
		};
		holder.content.setOnClickListener(clickListener);
		view.setOnClickListener(clickListener);

		// 长按复制
		aqClient.id(holder.content).tag(bean.getContent());
		// The content text set as the tag on the line above travels with the view to
		// onCopyClickLisener on long press.
		aqClient.id(holder.content).longClicked(onCopyClickLisener);

		return view;
	}

	/**
	 * Stored as the row view's tag, so each view looks up its children only once.
	 */
	private static class ViewHolder {
		TextView name;
		ImageView logo;
		TextView content;
		TextView time;
		TextView replyNum;
		ImageView favor;
		TextView like;
		ImageView role;
		TextView city;
		GridView gvImageList;

		TextView className;
	}

}
