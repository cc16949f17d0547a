/*
 * Shows a class's member directory from one request to the class-member endpoint. Teachers go into
 * a swipeable pager with a circle indicator, and students go into the grid. LoadView must build
 * the pager and indicator before LoadUI fills them, and each grid cell opens that student's
 * profile.
 */
package cn.dorneza.daydayup.frags;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorneza.all.model.ClassMemberList;
import cn.dorneza.all.model.PersonBean;
import cn.dorneza.daydayup.GridViewBaseFragment;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.adapter.ClassFamilyTeacherAdapter;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.http.HttpUrl;
import cn.dorneza.daydayup.util.AppUtil;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.view.RotateCircleView;

import org.holoeverywhere.LayoutInflater;

public class ClassFamilyFrag extends GridViewBaseFragment<ClassMemberList, PersonBean> {
	private ClassFamilyTeacherAdapter viewpagerAdapter;
	private ViewPager viewPager;

	private RotateCircleView rotateCircleView;

	@Override
	protected void Fragment_Load() {
		// Falls back to a fixed title when no class name is stored.
		mTitle = StringUtil.isEmpty(LocalCookie.getClassName()) ? "班级同学录"
				: LocalCookie.getClassName();
		mLayout_View_item = R.layout.cls_grid_item;
		// The stored class id is the only request parameter.
		mParams.put("classID", LocalCookie.getClassId());
		mApiUrl = HttpUrl.new_getClassMember;
	}

	@Override
	public View LoadView(LayoutInflater inflater, ViewGroup container, int layout) {
		// The layout argument is replaced by this screen's own layout, which holds both the pager
		// and the grid.
		View v = super.LoadView(inflater, container, R.layout.cls_family);
		viewpagerAdapter =new  ClassFamilyTeacherAdapter(this, mImageLoader);
		viewPager = (ViewPager) v.findViewById(R.id.id_slide_view);
		viewPager.setAdapter(viewpagerAdapter);
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the parent container from taking over the gesture, so horizontal swipes
				// reach the pager. Returning false still lets the pager handle the event normally.
				viewPager.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		rotateCircleView = (RotateCircleView) v.findViewById(R.id.image_circle);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the indicator in step with the page shown.
				rotateCircleView.setSelcted(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		return v;
	}

	@Override
	protected void LoadUI(ClassMemberList bean) {
		// The indicator is sized from getGroupNum of the teacher count and 3, and its selection is
		// reset to the first position before new teachers are shown.
		rotateCircleView
				.initView(AppUtil.getGroupNum(bean.getTeacherCount(), 3));
		rotateCircleView.setSelcted(0);
		viewpagerAdapter.updateData(bean.getTeacherList());
		mAdapter.putData(bean.getStudentList());
	}

	@Override
	public View BindItemView(int position, View convertView, ViewGroup parent) {
		if (mEntityBean != null) {
			ViewHolder holder;
			// A new cell has no tag, so its views are looked up once and cached in a holder;
			// reused cells read the holder from the tag.
			if (convertView.getTag() == null) {
				holder = new ViewHolder();
				holder.pic = (ImageView) convertView
						.findViewById(R.id.grid_item_bg);
				holder.name = (TextView) convertView
						.findViewById(R.id.grid_item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final PersonBean bean = mEntityBean;
			String url = bean.getSmallPhotoPath();
			mImageLoader.loadImage(url, holder.pic,
					R.drawable.loading_img_people);
			holder.name.setText(bean.getUserName());
			// The listener captures this cell's bean, so a reused cell opens the profile of the
			// person it currently shows.
			aqClient.id(convertView).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Bundle bundle = new Bundle();
					bundle.putString("_userid", bean.getUserID());
					showFragment(UserCenterFrag.class, bundle);
				}
			});
		}
		return convertView;
	}

	/**
	 * Caches a grid cell's photo and name views.
	 */
	class ViewHolder {
		public ImageView pic;
		public TextView name;
	}
}
