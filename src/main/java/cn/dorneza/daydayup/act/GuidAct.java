/*
 * Shows a first-run guide of full-screen images in a ViewPager, with a row of indicator dots below
 * it. onCreate builds one ImageView and one dot for each entry in ImageResource, so the number of
 * pages and the number of dots always match. The adapter serves the prebuilt page views from
 * mPageViews. onPageSelected moves the focused dot and shows the start button only on the last
 * page. That button records the first start through LocalCookie, opens MainTabsAct and finishes
 * this screen, while the back key does nothing here.
 */
package cn.dorneza.daydayup.act;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dorneza.daydayup.HoloBaseActivity;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.util.ToastUtil;

import java.util.ArrayList;

/**
 * 引导页
 */
public class GuidAct extends HoloBaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener
{
	private ViewPager mViewPager;
	
	/**
	 * Prebuilt page views, indexed by page position; the adapter adds and removes these same
	 * instances instead of creating new ones.
	 */
	private ArrayList<View> mPageViews;

	private LinearLayout mGroup;

	/**
	 * One indicator dot per page, in page order; dot i is highlighted while page i is selected.
	 */
	private ImageView mGuidDot[];

	/**
	 * Its length sets the page count, the dot count and which page index counts as last and
	 * reveals the start button.
	 */
	private int[] ImageResource =
	{R.drawable.guid_0, R.drawable.guid_1, R.drawable.guid_2, R.drawable.guid_3};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mPageViews = new ArrayList<View>();
		for (int i = 0; i < ImageResource.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setImageResource(ImageResource[i]);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			mPageViews.add(iv);
		}

		mGuidDot = new ImageView[ImageResource.length];
		// The layout is inflated by hand so the pager, dot group and button can be looked up and
		// wired before setContentView is called.
		View view = LayoutInflater.from(this).inflate(R.layout.guid, null);
		mViewPager = (ViewPager) view.findViewById(R.id.id_guidePages);
		mGroup = (LinearLayout) view.findViewById(R.id.id_dotGroup);
		for (int i = 0; i < ImageResource.length; i++) {
			ImageView imageView = new ImageView(this);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(lp);
			mGuidDot[i] = imageView;
			// Page 0 is shown first, so its dot starts out focused.
			if (i == 0) {
				mGuidDot[i]
						.setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				mGuidDot[i].setBackgroundResource(R.drawable.page_indicator);
			}

			mGroup.addView(mGuidDot[i]);
		}
		setContentView(view);
		mViewPager.setAdapter(new GuidAdapter());
		mViewPager.setOnPageChangeListener(this);
		
		//绑定开始按钮
		view.findViewById(R.id.id_btn_in).setOnClickListener(this);
	}

	public void onPageScrollStateChanged(int arg0)
	{
	}

	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
	}

	/**
	 * Focuses the dot at position and resets every other dot. With four pages, selecting 3 shows
	 * the start button, and selecting 0 to 2 hides it with GONE so it takes no space.
	 */
	public void onPageSelected(int position)
	{
		for (int i = 0; i < mGuidDot.length; i++) {
			mGuidDot[position].setBackgroundResource(R.drawable.page_indicator_focused);
			if (position != i) {
				mGuidDot[i].setBackgroundResource(R.drawable.page_indicator);
			}
		}

		if (position == mPageViews.size() - 1) {
			findViewById(R.id.id_btn_in).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.id_btn_in).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		// The first start is recorded before switching to the main tabs.
		LocalCookie.setFirstStart();
		ToastUtil.startActivity(this, MainTabsAct.class);
		finish();
	}
	
	/**
	 * Back does nothing here; the start button on the last page is what finishes this screen.
	 */
	@Override
	public void onBackPressed()
	{
	}
	
	private class GuidAdapter extends PagerAdapter
	{

		@Override
		public int getCount()
		{
			return ImageResource.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Each page object is the view itself, which is why instantiateItem returns the view
			// it adds.
			return view == object;
		}

		/**
		 * Removes the same cached view that instantiateItem added; the view stays in mPageViews
		 * and is added again when the page comes back into range.
		 */
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(mPageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(mPageViews.get(position));
			return mPageViews.get(position);
		}

	}
}
