/*
 * Pages a list of users three at a time for a ViewPager. updateData copies the list, splits it
 * into groups of up to three, builds one inflated page view per group and then notifies the pager.
 * Each slot on a page shows a user's small photo, name and getTeachName text. Tapping a slot opens
 * UserCenterFrag in the parent fragment with that user's id under "_userid". Pages are built once
 * per update and kept in views, so instantiateItem only attaches an existing view.
 */
package cn.dorneza.daydayup.adapter;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.HoloBaseFragment;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.frags.UserCenterFrag;
import cn.dorneza.daydayup.http.ImageLoader;

import java.util.ArrayList;

public class ClassFamilyTeacherAdapter extends PagerAdapter {

	private ArrayList<UserBean_New> mListData = new ArrayList<UserBean_New>();
	private ImageLoader mImageLoader;

	/**
	 * One prebuilt page per group of up to three users, in list order; getCount returns its size.
	 */
	ArrayList<View> views = new ArrayList<View>();

	// View 组件
	private RelativeLayout rlItem1;
	private RelativeLayout rlItem2;
	private RelativeLayout rlItem3;

	/**
	 * The rlItem, ivLogo, tvName and tvTag fields are reassigned by every CreateView call and read
	 * right after by updateView. They therefore only point at the page currently being built.
	 */
	private ImageView ivLogo1;
	private ImageView ivLogo2;
	private ImageView ivLogo3;

	private TextView tvName1;
	private TextView tvName2;
	private TextView tvName3;

	private TextView tvTag1;
	private TextView tvTag2;
	private TextView tvTag3;
	
	/**
	 * Supplies the layout inflater for pages and shows UserCenterFrag on a click.
	 */
	HoloBaseFragment<?> parent;

	public ClassFamilyTeacherAdapter(HoloBaseFragment<?> fragment, ImageLoader loader) {
		parent = fragment;
		mImageLoader = loader;
	}

	public void updateData(ArrayList<UserBean_New> listData) {
		updateList(listData);
		this.notifyDataSetChanged();
	}

	private void updateList(ArrayList<UserBean_New> listData) {
		// listData的长度可能保持不变，内容改变了 所以在更新数据之前先清除原数据的内容
		mListData.clear();
		// views is rebuilt from scratch on every update; a null or empty list leaves zero pages.
		views.clear();
		if (listData != null && listData.size() > 0) {
			mListData.addAll(listData);
			// 分组
			int total = mListData.size();
			
			ArrayList<UserBean_New> groupData = new ArrayList<UserBean_New>();
			for (int i = 0; i < total; i++) {
				groupData.add(mListData.get(i));
				// Closes a group at i = 2, 5, 8 and so on; the else branch flushes a final partial
				// group. With 7 users the pages are [0–2], [3–5], [6]. With exactly 3, i = 2
				// closes the group and the else-if is skipped, so no empty page follows.
				if (i > 1 && (i + 1) % 3 == 0) {
					View v = CreateView(groupData);
					views.add(v);
					groupData = new ArrayList<UserBean_New>();
				}else if(i == total - 1){
					View v = CreateView(groupData);//将剩余数量少余3个的UserBean_New加到一个View容器中
					views.add(v);
				}
			}
		}
	}
	
	private void jumpToTeacherDetail(String uid) {
		Bundle bundle = new Bundle();
		bundle.putString("_userid", uid);
		parent.showWaitingFragment(UserCenterFrag.class, bundle);
	}

	private View CreateView(ArrayList<UserBean_New> groupData) {
		// 加载每组的放置View的容器
		View contextView = parent.getLayoutInflater().inflate(R.layout.cls_family_teacher_group);

		// 设置组件
		if (groupData.size() > 0) {
			// A slot is wired only if the group has a user for it. The uid is captured as a final
			// local so each click listener keeps its own id.
			rlItem1 = (RelativeLayout) contextView.findViewById(R.id.cls_family_teacher_item1);
			final String uid = groupData.get(0).getUserID();
			rlItem1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpToTeacherDetail(uid);
				}
			});
			
			ivLogo1 = (ImageView) contextView.findViewById(R.id.cls_family_teacher_logo1);
			tvName1 = (TextView) contextView.findViewById(R.id.cls_family_teacher_name1);
			tvTag1 = (TextView) contextView.findViewById(R.id.cls_family_teacher_tag1);
		}
		if (groupData.size() > 1) {
			rlItem2 = (RelativeLayout) contextView.findViewById(R.id.cls_family_teacher_item2);
			final String uid2 = groupData.get(1).getUserID();
			rlItem2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpToTeacherDetail(uid2);
				}
			});
			
			ivLogo2 = (ImageView) contextView.findViewById(R.id.cls_family_teacher_logo2);
			tvName2 = (TextView) contextView.findViewById(R.id.cls_family_teacher_name2);
			tvTag2 = (TextView) contextView.findViewById(R.id.cls_family_teacher_tag2);
		}
		if (groupData.size() > 2) {
			rlItem3 = (RelativeLayout) contextView.findViewById(R.id.cls_family_teacher_item3);
			final String uid3 = groupData.get(2).getUserID();
			rlItem3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpToTeacherDetail(uid3);
				}
			});
			
			ivLogo3 = (ImageView) contextView.findViewById(R.id.cls_family_teacher_logo3);
			tvName3 = (TextView) contextView.findViewById(R.id.cls_family_teacher_name3);
			tvTag3 = (TextView) contextView.findViewById(R.id.cls_family_teacher_tag3);
		}

		// Must run after the lookups above, since it reads the slot fields just assigned.
		updateView(groupData);

		return contextView;
	}

	private void updateView(ArrayList<UserBean_New> groupData) {
		String url = "";
		if (groupData.size() > 0) {
			// Only filled slots are made visible. Unfilled ones keep the visibility the layout
			// gives them, so a final page of one or two users shows just those.
			rlItem1.setVisibility(View.VISIBLE);
			url = groupData.get(0).getSmallPhotoPath();
			mImageLoader.loadImage(url, ivLogo1, R.drawable.loading_img_people);
			tvName1.setText(groupData.get(0).getUserName());
			tvTag1.setText(groupData.get(0).getTeachName());
		}
		if (groupData.size() > 1) {
			rlItem2.setVisibility(View.VISIBLE);
			url = groupData.get(1).getSmallPhotoPath();
			mImageLoader.loadImage(url, ivLogo2, R.drawable.loading_img_people);
			tvName2.setText(groupData.get(1).getUserName());
			tvTag2.setText(groupData.get(1).getTeachName());
		}

		if (groupData.size() > 2) {
			rlItem3.setVisibility(View.VISIBLE);
			url = groupData.get(2).getSmallPhotoPath();
			mImageLoader.loadImage(url, ivLogo3, R.drawable.loading_img_people);
			tvName3.setText(groupData.get(2).getUserName());
			tvTag3.setText(groupData.get(2).getTeachName());
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// The page view itself is the key object, which isViewFromObject matches by identity.
		container.addView(views.get(position));
		return views.get(position);

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	// 返回 POSITION_NONE，使 notifyDataSetChanged 时重新创建页面
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return views.size();
	}

}
