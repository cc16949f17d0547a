/*
 * Grid adapter for a list of server image URLs. Each cell loads one image, and tapping it opens
 * ImageViewsAct with the whole URL list and the tapped index so the viewer can page through every
 * image.
 */
package cn.dorneza.daydayup.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.act.ImageViewsAct;
import cn.dorneza.daydayup.http.ImageLoader;
import cn.dorneza.daydayup.util.StringUtil;

import java.util.ArrayList;

public class ImgGridAdapter extends MyBaseAdapter<String> {
	private Context mContext;
	private LayoutInflater inflater;
	private int mlayout_item;
	private ImageLoader mImageLoader;

	/**
	 * 
	 * @param imgPathList 服务器图片URL
	 */
	public ImgGridAdapter(Context context, ArrayList<String> imgPathList) {
		// Defaults to the four_img_grid_item cell layout.
		this(context, imgPathList, R.layout.four_img_grid_item);
	}

	public ImgGridAdapter(Context context, ArrayList<String> imgPathList, int item_layout) {
		mContext = context;
		mlayout_item = item_layout;
		mImageLoader = new ImageLoader(mContext, 200);
		inflater = LayoutInflater.from(context);
		
		// Loads the list as page 1 with its size as the total; the list must not be null, since
		// size() is called on it.
		putData(imgPathList, imgPathList.size());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView pic;
		if (convertView == null) {
			convertView = inflater.inflate(mlayout_item, parent, false);
			pic = (ImageView) convertView.findViewById(R.id.grid_item_bg);
			// The ImageView is kept as the view's tag so recycled cells skip findViewById.
			convertView.setTag(pic);
		} else {
			pic = (ImageView) convertView.getTag();
		}

		String smalUrl = getItem(position);
		if (!StringUtil.isEmpty(smalUrl)) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(mContext, ImageViewsAct.class);
					i.putExtra("image_browse_from_bbs", true);
					i.putStringArrayListExtra("image_browse_extras", ImgGridAdapter.this.getList());
					i.putExtra("image_browser_index", position);
					mContext.startActivity(i);
				}
			});

			mImageLoader.loadImage(smalUrl, pic);
		} else {
			// A recycled cell with an empty URL loses any click listener left from an earlier
			// position.
			convertView.setOnClickListener(null);
		}

		return convertView;
	}
}
