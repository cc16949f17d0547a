/*
 * Full-screen photo browser: the paths come from the intent, each page is a ZoomImageView filled
 * by ImageLoader, and the title shows the current photo number out of the total. With two or more
 * photos the pager gets an extra page at each end (mPageOffset = 1), showing the last and the
 * first photo. Landing on either extra page jumps without animation to the matching real page, so
 * swiping wraps around. mPosition and mPageOffset are shared by the adapter, the title, page
 * selection and deletion, and every pager index is shifted by mPageOffset. With the bbs flag the
 * title button saves the shown image as a JPEG; otherwise it deletes the current photo and passes
 * the index to NewTopicAct.
 */
package cn.dorneza.daydayup.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.dorneza.daydayup.HoloBaseActivity;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.comm.Constants;
import cn.dorneza.daydayup.comm.Utils;
import cn.dorneza.daydayup.http.ImageLoader;
import cn.dorneza.daydayup.util.AppUtil;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.TimeUtil;
import cn.dorneza.daydayup.util.ToastUtil;
import cn.dorneza.daydayup.view.MyViewPager;
import cn.dorneza.daydayup.view.ZoomImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ImageViewsAct extends HoloBaseActivity implements ViewPager.OnPageChangeListener
{
	private MyViewPager mViewPager;

	private PhotoPagerAdapter pagerAdapter;

	public ImageLoader mImageLoader;

	private List<String> photoPaths;//图片来源

	private boolean fromReply = false;// 从回帖来的带保存按钮，否则只带删除的按钮
	/**
	 * Passed to the ImageLoader constructor in onCreate.
	 */
	private int maxPhotoSize = 800;

	/**
	 * Current pager index, including the leading wrap page; the photo index is mPosition -
	 * mPageOffset.
	 */
	private int mPosition;

	/**
	 * 1 when wrap pages sit at both ends, else 0; set in onCreate and cleared by deletePhoto once
	 * fewer than two photos remain.
	 */
	int mPageOffset = 0;
	
	/**
	 * Blocks a second save while one is running; reset after both success and failure.
	 */
	private boolean saveImg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageviews);
		mImageLoader = new ImageLoader(this,maxPhotoSize);
		setAppTitle(R.string.look_pictures);
		mViewPager = (MyViewPager) findViewById(R.id.id_img_viewpagers);
		mPageOffset = 0;
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("image_browse_from_bbs")) {
				fromReply = intent.getBooleanExtra("image_browse_from_bbs",
						false);
			}

			photoPaths = intent
					.getStringArrayListExtra("image_browse_extras");
			if (fromReply) {

				mTitleBar.setOKBtnClickListener(getString(R.string.title_bar_save), new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
			            // instantiateItem tags each page "myview" plus its pager position, so this
			            // finds the page now on screen.
			            ZoomImageView v = (ZoomImageView) mViewPager.findViewWithTag("myview"+mViewPager.getCurrentItem());
			            	if(v!=null&&!saveImg){
			            		saveImg = true;
				            	Drawable drawable = v.getDrawable();
				            	if(drawable!=null){
				            		// The drawable is redrawn into a new bitmap so it can be
				            		// compressed; that bitmap is recycled right after compressing.
				            		Bitmap b = drawableToBitmap(drawable);
				            		if(b!=null&&!b.isRecycled()){
				            			File f_WXFav = new File(AppUtil.getSdCardFloder("WXFavorites"));
				            			if(!f_WXFav.exists())f_WXFav.mkdir();
				            			// The file name has a resolution of one second, so two
				            			// saves within the same second use the same name and the
				            			// earlier file is deleted first.
				            			String fname = f_WXFav.getAbsolutePath()+"/"+TimeUtil.getDateTimeNow("yyyyMMdd_HHmmss")+".jpg";
				            			File f = new File(fname);
				            		try {
				            			if(f.exists())f.delete();
				            			FileOutputStream fos = new FileOutputStream(f);
				            			  b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				            			  b.recycle();
				            			  fos.flush();
				            			  fos.close();
				            			  if(f!=null&&f.isFile()){
				            				try {
				            					// A failure here is only logged; the save still
				            					// reports success.
				            					Utils.scanMediaJpegFile(f);
											} catch (Exception e) {
												e.printStackTrace();
											}
				            				ToastUtil.showMessage(R.string.action_success);
				            				saveImg = false;
											return ;
				            			  }
				            			}catch (FileNotFoundException e) {
				            				e.printStackTrace();
				            			} catch (IOException e) {
				            				e.printStackTrace();
										}
				            			
				            		}
				            	}
				            	// Reached when there is no drawable, the bitmap is unusable or
				            	// writing failed; a successful save has already returned.
				            	saveImg = false;
				            	ToastUtil.showMessage(R.string.action_fail);
								
			            	}
					
					}
				});
			} else {
				mTitleBar.setOKBtnClickListener(getString(R.string.text_delete), new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						deletePhoto();
					}
				});

			}

		}
		// Wrap pages are added only for two or more photos; a single photo gets a single page.
		if (getPhotoSize() > 1) {
			mPageOffset = 1;
		}

		// Keeps three pages on each side of the current one alive, so nearby photos stay loaded
		// while swiping.
		mViewPager.setOffscreenPageLimit(3);

		mViewPager.setPageMargin(10);
		pagerAdapter = new PhotoPagerAdapter();
		mViewPager.setAdapter(pagerAdapter);

		mViewPager.setOnPageChangeListener(this);

		if (intent.hasExtra("image_browser_index")) {
			final int position = intent.getIntExtra(
					"image_browser_index", 0);

			// The extra counts real photos, so it is shifted past the leading wrap page: index 0
			// with three photos opens pager item 1.
			mViewPager.setCurrentItem(mPageOffset + position, false);
		}
		PageTitleChanged();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Turns the pager index into a 1-based photo number: with offset 1 and three photos, item 2
	 * gives "(2/3)".
	 */
	private void PageTitleChanged() {
		String titleStr = "(" + (mPosition + 1 - mPageOffset) + "/"
				+ getPhotoSize() + ")";

		mTitleBar.setTitle(getString(R.string.look_pictures) + titleStr);
	}

	/**
	 * With wrap pages and N photos the pager has N+2 items, where item 0 shows the last photo and
	 * item N+1 shows the first. Selecting 0 jumps to item N, and selecting N+1 jumps to item 1,
	 * both without animation, so the same photo stays on screen. For example, with three photos
	 * index 4 jumps to 1.
	 */
	@Override
	public void onPageSelected(int index) {

		mPosition = index;
		if (mPageOffset > 0) {
			if (index == 0) {
				mPosition = getPhotoSize();
				mViewPager.setCurrentItem(mPosition, false);
			} else if (index > getPhotoSize()) {
				mPosition = mPageOffset;
				mViewPager.setCurrentItem(mPosition, false);
			}
		}

		PageTitleChanged();
	}

	private int getPhotoSize() {
		return photoPaths != null ? photoPaths.size() : 0;
	}

	@Override
	public void onBackPressed() {
		setResult(Constants.ACTIVITY_RET_FROM_IMAGE_VIEW);
		super.onBackPressed();
		finish();
	}

	/**
	 * Removes the current photo from photoPaths and NewTopicAct, then steps back one page. Example
	 * with three photos on item 3: photo index 2 is removed and mPosition becomes 2, the second
	 * photo. On item 1, photo 0 is removed, mPosition drops to 0 and is clamped back to 1, the new
	 * first photo. When fewer than two photos remain, the wrap pages are dropped. When none
	 * remain, the screen returns ACTIVITY_RET_FROM_IMAGE_VIEW and closes.
	 */
	private void deletePhoto() {
		if (mPosition - mPageOffset < getPhotoSize()) {
			photoPaths.remove(mPosition - mPageOffset);
			NewTopicAct.delImage(mPosition - mPageOffset);
		}

		if ((mPageOffset > 0) && (getPhotoSize() < 2)) {
			mPosition = 0;
			mPageOffset = 0;

		}

		mPosition--;

		if ((0 < getPhotoSize()) && (mPosition < mPageOffset))
			mPosition = mPageOffset;
		else if (getPhotoSize() < 1) {
			setResult(Constants.ACTIVITY_RET_FROM_IMAGE_VIEW);
			finish();
			return;
		}

		pagerAdapter.notifyDataSetChanged();
		// Setting the adapter again makes the pager rebuild its pages from the new count; the
		// adapter keeps PagerAdapter's default getItemPosition.
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setCurrentItem(mPosition);
		PageTitleChanged();
	}
	
	/** 
	* Drawable转换成Bitmap 
	*/ 
	Bitmap drawableToBitmap(Drawable drawable) { 
	   // 取 drawable 的长宽 
	   int w = drawable.getIntrinsicWidth(); 
	   int h = drawable.getIntrinsicHeight(); 
	   // 取 drawable 的颜色格式 
	   Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565; 
	   // 建立对应 bitmap 
	   Bitmap bitmap = Bitmap.createBitmap(w, h, config); 
	   // 建立对应 bitmap 的画布 
	   Canvas canvas = new Canvas(bitmap); 
	   // The drawable is drawn at its intrinsic size, so the saved image keeps that size whatever
	   // the current zoom.
	   drawable.setBounds(0, 0, w, h); 
	   // 把 drawable 内容画到画布中 
	   drawable.draw(canvas); 
	   return bitmap; 
	  } 

	private class PhotoPagerAdapter extends PagerAdapter {
		private ZoomImageView mCurrentView;

		@Override
		public int getCount() {
			// N photos plus one wrap page at each end when mPageOffset is 1; three photos give
			// five pages.
			return getPhotoSize() + mPageOffset + mPageOffset;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {

			final String tagName = "myview" + position;

			// Maps the pager position to a photo index: 0 shows the last photo, N+1 the first, and
			// any p in between shows photo p-1. Without wrap pages the position is the index
			// itself.
			int pos = position;
			if (mPageOffset > 0) {
				if (position == 0) {
					pos = getPhotoSize() - 1;
				} else if (position > getPhotoSize()) {
					pos = 0;
				} else {

					pos = position - 1;

				}
			}

			mCurrentView = new ZoomImageView(container.getContext());
			if ((photoPaths != null)
					&& (StringUtil.isEmpty(photoPaths.get(pos)) == false)) {

				String path = photoPaths.get(pos);
				File file = new File(path);
				// Existing files are loaded from disk; otherwise the path string is passed to
				// loadImage with "/s_" replaced by "/b_".
				if (file.isFile() && file.exists()) {
					mImageLoader.loadImage(file, mCurrentView);
				} else {
					path = path.replace("/s_", "/b_");
					mImageLoader.loadImage(path, mCurrentView);
				}

			}
			
			
			mCurrentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// This tag is how the save button finds the view by pager position.
			mCurrentView.setTag(tagName);
			container.addView(mCurrentView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			return mCurrentView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
