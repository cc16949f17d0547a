/*
 * Loads images into ImageView widgets through Picasso, fitting them inside this instance's maximum
 * size, which is 800 by 800 unless the constructor sets another. String paths first go through
 * HttpUrl.getImgUrl, which turns relative paths and image-host keys into full URLs; Uri, File and
 * resource loads skip that step. The static methods take a Context directly and use the shared
 * placeholder and rotation.
 */
package cn.dorneza.daydayup.http;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.util.StringUtil;

import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageLoader {
	/**
	 * A single size sets both the width and the height limit.
	 */
	public ImageLoader(Context context, int imageSize) {
		init(context, imageSize, imageSize);
	}

	public ImageLoader(Context context, int imageWidth, int imageHeight) {
		init(context, imageWidth, imageHeight);
	}
	

	private void init(Context context, int imageWidth, int imageHeight) {
		m_context = context;
		m_maxWidth = imageWidth;
		m_maxHeight = imageHeight;
	}

	/**
	 * 载入图片
	 *
	 * @param imageUrl
	 *            图片路径
	 * @param imageView 控件
	 */
	public void loadImage(String imageUrl, ImageView imageView) {
		loadImage(imageUrl, imageView, loadingResid, m_maxWidth, m_maxHeight);
	}

	/**
	 * 载入图片
	 *
	 * @param imageUrl
	 *            图片路径
	 * @param imageView 控件
	 */
	public void loadImage(String imageUrl, ImageView imageView, int resid, int imageWidth, int imageHeight) {
		// Empty paths are skipped entirely, so the view keeps its current image and no placeholder
		// is shown.
		if (!StringUtil.isEmpty(imageUrl)) {
			String imgUrl = HttpUrl.getImgUrl(imageUrl, imageWidth, imageHeight);
			if (!StringUtil.isEmpty(imgUrl)) {
				// resize followed by centerInside scales the image to fit within the box and keeps
				// its aspect ratio; the rotation comes from the shared defaultDegrees.
				Picasso.with(m_context).
				load(imgUrl).
				resize(imageWidth, imageHeight).
				centerInside().
				placeholder(resid).
				rotate(defaultDegrees).
				into(imageView);
			}
		}
	}
	
	/**
	 * 图片来自Uri
	 * @param imguri
	 * @param imageView
	 */
	public void loadImage(Uri imguri, ImageView imageView){
		
		Picasso.with(m_context).
		load(imguri).
		resize(m_maxWidth, m_maxHeight).
		centerInside().
		rotate(defaultDegrees).
		into(imageView);
	}
	
	/**
	 *  图片来自文件
	 * @param f
	 * @param imageView
	 */
	public void loadImage(File f, ImageView imageView){
		
		Picasso.with(m_context).
		load(f).
		resize(m_maxWidth, m_maxHeight).
		centerInside().
		rotate(defaultDegrees).
		into(imageView);
	}
	
	/**
	 * 图片来自资源
	 * @param imageResid
	 * @param imageView
	 */
	public void loadImage(int imageResid, ImageView imageView){
		
		// Resource images are loaded at their own size, with no resize.
		Picasso.with(m_context).
		load(imageResid).
		rotate(defaultDegrees).
		into(imageView);
	}
	
	/** 载入图片 */
	public void loadImage(String imageUrl, ImageView imageView, int resid) {
		loadImage(imageUrl, imageView, resid, m_maxWidth, m_maxHeight);
	}
	
	/**
	 * 载入图片
	 * @param imageUrl
	 * @param imageView
	 */
	public void loadImageNoDefault(String imageUrl, ImageView imageView){
		// The path goes to Picasso unchanged, without getUrl or an empty check, so it must already
		// be something Picasso can load; no placeholder is used.
		Picasso.with(m_context).
		load(imageUrl).
		resize(m_maxWidth, m_maxHeight).
		centerInside().
		rotate(defaultDegrees).
		into(imageView);
	}
	
	/**
	 * Uses the static default placeholder, not one set with setLoadingImage, and applies no
	 * rotation.
	 */
	public static void loadImageView(Context context,Uri imguri, ImageView imageView, int imageSize) {
		Picasso.with(context).
				load(imguri).
				resize(imageSize, imageSize).
				centerInside().
				placeholder(defaultResid).
				into(imageView);
	}
	
	public static void loadImageView(Context context, int imageResid,
			ImageView imageView) {
		Picasso.with(context)
				.load(imageResid)
				.rotate(defaultDegrees).into(imageView);

	}
	
	public static void loadImageView(Context context, File f,
			ImageView imageView) {
		Picasso.with(context)
				.load(f)
				.rotate(defaultDegrees).
				into(imageView);
	}
	
	/**
	 * Read only by loadImage(String, ImageView); the other overloads take their placeholder as an
	 * argument or use none.
	 */
	public void setLoadingImage(int iResid){
		loadingResid = iResid;
	}

	Context m_context;
	int m_maxWidth= 800;
	int m_maxHeight= 800;
	// this loader's placeholder; the static default stays for the other loaders
	int loadingResid = defaultResid;

	/**
	 * Shared by every loader and by the static Uri overload of loadImageView.
	 */
	static int defaultResid = R.drawable.img_loading_default;
	/**
	 * Every load that calls rotate uses this angle; at 0 the images are not turned.
	 */
	static int defaultDegrees = 0;
}
