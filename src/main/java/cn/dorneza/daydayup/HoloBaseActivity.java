package cn.dorneza.daydayup;

import android.view.View;

import cn.dorneza.daydayup.view.TitleBar;

import org.holoeverywhere.app.Activity;

/**
 * 带标题栏的 Activity 基类；标题栏是布局里的 R.id.id_titlebar
 */
public class HoloBaseActivity extends Activity {

	protected TitleBar mTitleBar;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mTitleBar = (TitleBar) findViewById(R.id.id_titlebar);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		mTitleBar = (TitleBar) findViewById(R.id.id_titlebar);
	}

	/**
	 * setTitle(...) 也显示在标题栏上
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (title != null) {
			setAppTitle(title.toString());
		}
	}

	public void setAppTitle(int resId) {
		setAppTitle(getString(resId));
	}

	public void setAppTitle(String str) {
		if (mTitleBar != null) {
			mTitleBar.setTitle(str);
		}
	}

	public void setTitleVisible(int visibility) {
		if (mTitleBar != null) {
			mTitleBar.setVisibility(visibility);
		}
	}
}
