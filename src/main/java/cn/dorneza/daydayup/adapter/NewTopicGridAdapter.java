/*
 * Grid of photos picked for a new topic, in which a null item stands for the add-photo cell.
 */
package cn.dorneza.daydayup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.comm.PhotoUpload;
import cn.dorneza.daydayup.http.ImageLoader;

public class NewTopicGridAdapter extends MyBaseAdapter<PhotoUpload> {
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;

	public NewTopicGridAdapter(Context context) {
		this.mImageLoader = new ImageLoader(context, 200);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView pic;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.four_img_grid_item, parent, false);
			pic = (ImageView) convertView.findViewById(R.id.grid_item_bg);
			// The ImageView is cached as the view's tag so recycled cells reuse it.
			convertView.setTag(pic);
		} else {
			pic = (ImageView) convertView.getTag();
		}

		PhotoUpload bean = getItem(position);
		// A null entry shows the add_img icon centred; a photo loads from its original URI,
		// cropped to fill the cell. Both branches set the scale type because cells are recycled
		// between the two kinds.
		if (bean == null) {
			pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			pic.setImageResource(R.drawable.add_img);
		} else {
			pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mImageLoader.loadImage(bean.getOriginalPhotoUri(), pic);
		}

		return convertView;
	}
}
