/*
 * Builds a horizontal bar holding, from left to right, an image button, a title that takes all
 * spare width, a second image button and a text button. The three buttons start out GONE. Each
 * setter that gives one of them an image, text or listener also makes it visible, so unused
 * buttons take no space. Both constructors run the same setup.
 */
package cn.dorneza.daydayup.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorneza.daydayup.R;

/**
 * 标题栏：左按钮、标题、右图片按钮、右文字按钮
 */
public class TitleBar extends LinearLayout {
	private ImageView mLeftBtn;
	private TextView mTitle;
	private ImageView mRightBtn;
	private Button mOkBtn;

	public TitleBar(Context context) {
		this(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
		// The child order is fixed here: left image, title, right image, then the text button.
		mLeftBtn = addImage(R.id.titlebar_left);
		mTitle = new TextView(context);
		mTitle.setId(R.id.titlebar_title);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setPadding(0, 24, 0, 24);
		// Width 0 with weight 1 lets the title fill whatever the buttons leave, which keeps it
		// between them.
		addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mRightBtn = addImage(R.id.titlebar_right);
		mOkBtn = new Button(context);
		mOkBtn.setId(R.id.titlebar_ok);
		mOkBtn.setVisibility(GONE);
		addView(mOkBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	private ImageView addImage(int id) {
		ImageView iv = new ImageView(getContext());
		iv.setId(id);
		iv.setPadding(16, 16, 16, 16);
		iv.setVisibility(GONE);
		addView(iv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return iv;
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setTitle(int resId) {
		mTitle.setText(resId);
	}

	public void setOKBtnClickListener(View.OnClickListener listener) {
		setOKBtnClickListener(getContext().getString(R.string.ok), listener);
	}

	public void setOKBtnClickListener(String text, View.OnClickListener listener) {
		mOkBtn.setText(text);
		mOkBtn.setOnClickListener(listener);
		mOkBtn.setVisibility(VISIBLE);
	}

	/**
	 * This toggles the text button from setOKBtnClickListener, not the right image button.
	 */
	public void setRightBtnShow(boolean show) {
		mOkBtn.setVisibility(show ? VISIBLE : GONE);
	}

	public void setRightButton(int resId, View.OnClickListener listener) {
		mRightBtn.setImageResource(resId);
		mRightBtn.setOnClickListener(listener);
		mRightBtn.setVisibility(VISIBLE);
	}

	/**
	 * Shows the image without touching its click listener; the two-argument form also sets one.
	 */
	public void setLeftButton(int resId) {
		mLeftBtn.setImageResource(resId);
		mLeftBtn.setVisibility(VISIBLE);
	}

	public void setLeftButton(int resId, View.OnClickListener listener) {
		setLeftButton(resId);
		mLeftBtn.setOnClickListener(listener);
	}

	public void setLeftBtnEnabled(boolean enabled) {
		mLeftBtn.setEnabled(enabled);
	}
}
