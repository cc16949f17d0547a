/*
 * Builds the chat input row and turns each control into a message, or into a request for one.
 * loadFrom must run before use: it stores the activity and adds the picture, location and voice
 * buttons, the text field and the send button. Picture and location only start activities for
 * result with codes 1001 and 1003, so their replies arrive at that activity. Text and finished
 * voice clips become MsgBean objects handed to one shared MsgBusiness, and startRecord and
 * stopRecord share the recorder, file path and start time.
 */
package cn.dorneza.daydayup.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.dorneza.all.model.MsgBean;
import cn.dorneza.all.model.MsgEntity;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.act.LocationAct;
import cn.dorneza.daydayup.chartBiz.MsgBusiness;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.util.LogUtil;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.ToastUtil;

import java.io.File;

/**
 * 聊天输入栏：文字（类型1）、图片（请求1001）、位置（请求1003）、按住录音（类型2）
 */
public class ChatToolBar extends LinearLayout {
	private Activity mActivity;
	private EditText mInput;
	private final MsgBusiness mMsgBiz = new MsgBusiness();
	private MediaRecorder mRecorder;
	private String mVoicePath;
	private long mStartTime;

	public ChatToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void loadFrom(Activity activity) {
		mActivity = activity;
		// Clearing first makes a repeat call rebuild the five children instead of appending a
		// second set; other code reaches them by index 0 to 4.
		removeAllViews();
		addButton(R.string.chat_picture).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1001);
			}
		});
		addButton(R.string.chat_location).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.startActivityForResult(new Intent(mActivity, LocationAct.class), 1003);
			}
		});
		addButton(R.string.chat_voice).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startRecord();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					stopRecord();
				}
				return true;
			}
		});
		mInput = new EditText(getContext());
		addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addButton(R.string.send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mInput.getText().toString();
				// Only the emptiness test trims, so "  hi " is sent with its spaces, while blank
				// input sends nothing and leaves the field as it is.
				if (!StringUtil.isEmpty(text.trim())) {
					MsgBean msg = new MsgBean();
					msg.setMsgType(MsgEntity.PRT_TEXT);
					msg.setAllContent(text);
					mMsgBiz.doSendMessage(msg);
					mInput.setText("");
				}
			}
		});
	}

	private Button addButton(int textId) {
		Button b = new Button(getContext());
		b.setText(textId);
		addView(b);
		return b;
	}

	private void startRecord() {
		// The file name carries the start time in milliseconds, so each press writes a new file.
		mVoicePath = LocalCookie.getLocalPath("voice_" + System.currentTimeMillis() + ".amr");
		mStartTime = System.currentTimeMillis();
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mVoicePath);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			LogUtil.e("startRecord " + e);
		}
	}

	private void stopRecord() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (Exception e) {
			LogUtil.e("stopRecord " + e);
		}
		// Release runs even when stop threw, so the recorder is always freed and cleared at this
		// point.
		mRecorder.release();
		mRecorder = null;
		// Whole seconds come from integer division: 999 ms gives 0, so the clip is deleted and a
		// toast shown; 2500 ms gives 2 and the content "2,".
		int seconds = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
		if (seconds < 1) {
			new File(mVoicePath).delete();
			ToastUtil.showMessage(R.string.record_too_short);
			return;
		}
		MsgBean msg = new MsgBean();
		msg.setMsgType(MsgEntity.PRT_VOICE);
		msg.setAllContent(seconds + ",");
		msg.s_UpFilePath(mVoicePath);
		mMsgBiz.doSendMessage(msg);
	}
}
