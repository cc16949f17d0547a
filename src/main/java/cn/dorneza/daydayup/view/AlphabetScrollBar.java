/*
 * Draws "#" and A to Z in equal bands down the view and maps a touch or drag to the band under the
 * finger. Every event other than a lift or cancel shows that label in the optional bubble TextView
 * and passes it to the optional listener; a lift or cancel only hides the bubble.
 */
package cn.dorneza.daydayup.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 字母索引条：# 和 A-Z，按住某字母时显示它并通知监听者
 */
public class AlphabetScrollBar extends View {

	public interface OnTouchBarListener {
		void onTouch(String letter);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E",
			"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z" };

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchBarListener mListener;
	private TextView mTextView;

	public AlphabetScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchBarListener(OnTouchBarListener listener) {
		mListener = listener;
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A 540 px tall view gives 27 bands of 20 px, so the text size is 16, "#" sits on baseline
		// 16 and "A" on 36.
		float h = getHeight() / (float) LETTERS.length;
		mPaint.setTextSize(h * 0.8f);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, h * (i + 1) - h * 0.2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (mTextView != null) {
				mTextView.setVisibility(GONE);
			}
			return true;
		}
		// A y of 100 on a 540 px view gives 100/540*27 = 5, which is "E"; the clamp maps drags
		// above or below the view to "#" or "Z".
		int i = (int) (event.getY() / getHeight() * LETTERS.length);
		String letter = LETTERS[Math.max(0, Math.min(LETTERS.length - 1, i))];
		if (mTextView != null) {
			mTextView.setText(letter);
			mTextView.setVisibility(VISIBLE);
		}
		if (mListener != null) {
			mListener.onTouch(letter);
		}
		return true;
	}
}
