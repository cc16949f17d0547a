/*
 * Singleton voice player that keeps one MediaPlayer and remembers the playing file, the ImageView
 * animating for it and the image to restore. Playing stops any current clip before starting the
 * next one. isPlaying lets a recycled list row pick the animation back up. stop releases the
 * player and restores the view. Completion and errors both end in stop.
 */
package cn.dorneza.daydayup.util;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.widget.ImageView;

/**
 * 语音播放：同一时间只播放一段，播放时控件显示动画，结束后恢复原图
 */
public class PlayVoice {

	private static PlayVoice mInstance;

	private MediaPlayer mPlayer;
	/** 正在播放的文件 */
	private String mPath;
	/** 播放结束时要恢复的控件和图片 */
	private ImageView mView;
	private int mResid;

	public static synchronized PlayVoice getInstance() {
		if (mInstance == null) {
			mInstance = new PlayVoice();
		}
		return mInstance;
	}

	/**
	 * 播放 path；view 的图片是调用方设置的帧动画，结束后显示 resid
	 */
	public void Playing(String path, ImageView view, int resid) {
		Drawable anim = view.getDrawable();
		// stop may reset this same view to the previous clip's resid, which is why the caller's
		// drawable is saved first.
		stop();
		// 同一控件被上面的恢复覆盖时，放回调用方的动画
		if (view.getDrawable() != anim) {
			view.setImageDrawable(anim);
		}
		mPath = path;
		mView = view;
		mResid = resid;
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stop();
				}
			});
			// prepare is synchronous, so this blocks until the file is ready. Any failure falls to
			// the catch, which restores the view.
			mPlayer.prepare();
			mPlayer.start();
			startAnim(view);
		} catch (Exception e) {
			LogUtil.e("PlayVoice: " + e);
			stop();
		}
	}

	/**
	 * path 正在播放时返回 true，并让 view 显示 animid 动画（结束时恢复的也是它）
	 */
	public boolean isPlaying(ImageView view, String path, int animid) {
		if (mPlayer != null && path != null && path.equals(mPath)) {
			view.setImageResource(animid);
			startAnim(view);
			// Moves the restore target to this view, so when the clip ends the row now showing it
			// is reset.
			mView = view;
			return true;
		}
		return false;
	}

	private void startAnim(ImageView view) {
		Drawable d = view.getDrawable();
		if (d instanceof AnimationDrawable) {
			((AnimationDrawable) d).start();
		}
	}

	private void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mView != null) {
			Drawable d = mView.getDrawable();
			if (d instanceof AnimationDrawable) {
				((AnimationDrawable) d).stop();
			}
			// mResid is set only by Playing; the animid passed to isPlaying changes only what is
			// shown while playing.
			mView.setImageResource(mResid);
			mView = null;
		}
		mPath = null;
	}
}
