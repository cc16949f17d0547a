/*
 * Lays out a reply-count button, a stretching input field and a send button, and forwards clicks
 * from either button to one listener together with the trimmed input. The constructor sets the
 * count to 0, so the button has a label from the start.
 */
package cn.dorneza.daydayup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.util.StringUtil;

/**
 * 评论栏：评论数按钮（查看评论）、输入框、发送按钮
 */
public class CommitToolbar extends LinearLayout implements View.OnClickListener {

	public interface btnOnClickListener {
		void onClick(View v, String msg);
	}

	private Button mReplyBtn;
	private EditText mInput;
	private btnOnClickListener mListener;
	private int mReplyCount;

	public CommitToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mReplyBtn = new Button(context);
		mReplyBtn.setId(R.id.commit_btn_reply);
		mReplyBtn.setOnClickListener(this);
		addView(mReplyBtn);
		mInput = new EditText(context);
		addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button send = new Button(context);
		send.setId(R.id.commit_btn_send);
		send.setText(R.string.send);
		send.setOnClickListener(this);
		addView(send);
		setReplyCount(0);
	}

	public void setListener(btnOnClickListener listener) {
		mListener = listener;
	}

	public void setReplyCount(int count) {
		mReplyCount = count;
		mReplyBtn.setText(getContext().getString(R.string.reply_count, count));
	}

	public int getReplyCount() {
		return mReplyCount;
	}

	@Override
	public void onClick(View v) {
		// With blank text, send returns early and the listener is not called; with text, send
		// clears the field before notifying. The reply button always passes the current text and
		// never clears it.
		String text = mInput.getText().toString().trim();
		if (v.getId() == R.id.commit_btn_send) {
			if (StringUtil.isEmpty(text)) {
				return;
			}
			mInput.setText("");
		}
		if (mListener != null) {
			mListener.onClick(v, text);
		}
	}
}
