/*
 * Uploads a list of image files one by one to cloud storage, then posts the returned keys together
 * with the form fields to a server URL. runImpl runs doInBackground on a pool thread:
 * getTotalLength loads every file's bytes once, and each image gets up to three tries through
 * upLoadImage and postFile, which blocks on the storage SDK's callback. Byte progress comes back
 * through onProgress, and every status change goes to the service as a notification message. On
 * success the task posts an event, clears its state and tells the service to stop; on failure it
 * parks itself in the app's fail list so a tapped notification can rerun it from the image that
 * failed.
 */
package cn.dorneza.daydayup.service;

import android.os.Message;
import android.os.RecoverySystem;

import cn.dorneza.all.model.HttpStatus;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.ShareApp;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.events.DataChangeEvent;
import cn.dorneza.daydayup.events.ProgressChangeEvent;
import cn.dorneza.daydayup.http.AqClient;
import cn.dorneza.daydayup.http.IAqCallBack;
import cn.dorneza.daydayup.util.FileUtils;
import cn.dorneza.daydayup.util.LogUtil;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.TimeUtil;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.utils.Etag;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UploadBBsThread extends MyThreadRunnable implements
		RecoverySystem.ProgressListener {
	/**
	 * Bits combined into the flag sent with each notification; progress plus auto-cancel is 0x0002
	 * | 0x0004 = 0x0006.
	 */
	public static final int FLAG_ShowProcess = 0x0002;
	public static final int FLAG_AutoCancel = 0x0004;
	public static final int FLAG_RetryUpload = 0x0008;
	private int mUploadingProcess = 0;
	private UploadBBsService m_context;
	private Map<String, Object> params = null;
	private List<String> photoPaths = null;
	private String postUrl;
	/**
	 * Written on the upload callback thread and read by the waiting thread after the latch, hence
	 * volatile.
	 */
	private volatile String strReturn;
	private int mTotalSize = 0;
	private int notificationId = 0;
	private int formType = -1;
	/**
	 * 1-based index of the image in progress; it is not reset on failure, so a rerun resumes at
	 * the image that failed.
	 */
	private int currentIndex = 1;
	private int threadID = 1;
	private UploadManager uploadManager = new UploadManager();
	private ArrayList<byte[]> UploadList;
	private long totalLength = 0;
	private long uploadedLength = 0;
	private StringBuilder mImageParams;

	public UploadBBsThread(UploadBBsService context,
			Map<String, Object> _params, List<String> _pPaths, String pUrl,
			int fType, int tid) {
		m_context = context;
		params = _params;
		photoPaths = _pPaths;
		postUrl = pUrl;
		formType = fType;
		threadID = tid;
		// The hash code doubles as the notification id, the fail-list key and the service's
		// pending-task code.
		notificationId = this.hashCode();
		mImageParams = new StringBuilder();
		currentIndex = 1;
	}

	private void NoticeMessage(String ntitle, String msg, int count,
			boolean showProcess, boolean autoCancel, boolean retry) {
		int flag = 0;
		if (showProcess)
			flag |= FLAG_ShowProcess;
		if (autoCancel)
			flag |= FLAG_AutoCancel;
		if (retry)
			flag |= FLAG_RetryUpload;
		// Send the notification to the service's handler.
		ProgressChangeEvent ev = new ProgressChangeEvent(notificationId,
				ntitle, msg, count, flag);
		final Message noticeMsg = new Message();
		noticeMsg.obj = ev;
		// Handed to the service's handler so the notification is built on that handler's thread,
		// not on the pool thread.
		m_context.MsgHandler.sendMessage(noticeMsg);
	}

	/*
	 * Boolean true is sucess else false.
	 */
	private Boolean doInBackground() {
		// Returns true without uploading when there are no image paths, so the form is then posted
		// without imgUrls.
		try {
			mTotalSize = 0;
			if (photoPaths != null) {
				mTotalSize = photoPaths.size();
				if (mTotalSize > 0) {
					NoticeMessage(m_context.getString(R.string.prepare,threadID),
							m_context.getString(R.string.send_progress)
									+ mUploadingProcess + "%",
							mUploadingProcess, true, false, false);
					// totalLength stays set after a failure, so a rerun reuses the bytes loaded on
					// the first run instead of reading the files again.
					if(totalLength<=0)
						getTotalLength();
					for (int i = currentIndex - 1; i < mTotalSize; i++) {
						currentIndex = i + 1;
						LogUtil.d(getClass().getSimpleName(),
								notificationId + " doInBackground size:"
										+ mTotalSize + " len:" + totalLength
										+ " index:" + currentIndex);
						NoticeMessage(
								m_context.getString(R.string.uploading,threadID) + "(" + currentIndex
										+ "/" + mTotalSize + ")",
								m_context.getString(R.string.share_progress)
										+ mUploadingProcess + "%",
								mUploadingProcess, true, false, false);
						// Up to three attempts with a 1 s pause after each failure; after the
						// third failure times is 3, the check below sees times > 2 and the task
						// fails.
						int times = 0;
						while (times < 3) {
							final String resPath = upLoadImage(i);
							if (!StringUtil.isEmpty(resPath)) {
								LogUtil.d(getClass().getSimpleName(),
										notificationId + " doInBackground ok:"
												+ resPath);
								mImageParams.append(resPath + ",");
								break;
							} else {
								LogUtil.d(getClass().getSimpleName(),
										notificationId
												+ " doInBackground error: "
												+ currentIndex + " times: "
												+ times);
								times++;
								Thread.sleep(1000);
							}
						}
						if (times > 2) {
							LogUtil.d(getClass().getSimpleName(),
									notificationId + " doInBackground return:"
											+ currentIndex + " times: "
											+ times);
							return false;
						}
					}
					// Keys are joined with a trailing comma that is cut off here, so "a,b,"
					// becomes "a,b".
					if (currentIndex == mTotalSize
							&& mImageParams.length() > 0) {
						final String imgStr = mImageParams.toString().substring(
								0, mImageParams.length() - 1);
						params.put("imgUrls", imgStr);
						return true;
					} else
						return false;
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getSimpleName(), notificationId
					+ " error_1_1" + e.getMessage());
			LogUtil.d(getClass().getSimpleName(), notificationId
					+ " error_1");
			return false;
		}
		return true;
	}

	/**
	 * Drops the lists, form params and loaded bytes and resets progress and index, so a later run
	 * would start from the first image.
	 */
	public void clearAll() {
		if (mImageParams.length() > 0) {
			mImageParams.delete(0, mImageParams.length());
			mImageParams.trimToSize();
		}
		if (photoPaths != null) {
			photoPaths.clear();
			photoPaths = null;
		}
		if (params != null) {
			params.clear();
			params = null;
		}
		try {
			if (UploadList != null) {
				UploadList.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mUploadingProcess = 0;
		totalLength = 0;
		uploadedLength = 0;
		currentIndex = 1;
	}

	@Override
	public void runImpl() {
		boolean result = doInBackground();
		LogUtil.d(getClass().getSimpleName(), notificationId + " runImpl over: "
				+ result);
		if (result) {
			if (photoPaths != null) {
				photoPaths.clear();
				photoPaths = null;
			}
			LogUtil.d(getClass().getSimpleName(), notificationId + " postUrl: "
					+ postUrl + " params: " + params);
			NoticeMessage(m_context.getString(R.string.shareing),
					m_context.getString(R.string.shareing), 100, true, false,
					false);
			AqClient.with(m_context).post(postUrl, params, new IAqCallBack<HttpStatus>() {

						@Override
						public void onHttpSuccess(HttpStatus bean) {
							try {
								// A null response throws here, is caught and logged, and falls
								// through to RetryUpload just like a false state.
								if (bean.getState()) {
									NoticeMessage(m_context.getString(R.string.dialog_tit_txt),
											m_context.
											getString(R.string.action_success),0,false,true,false);
									bean.setMessage("PushMsgArrived");
									EventBus.getDefault().post(
											new DataChangeEvent(formType, bean));
									clearAll();
									m_context.stopMySelf(notificationId);
									return;
								} else {
									LogUtil.d(getClass().getSimpleName(),
											notificationId + " onHttpSuccess "
													+ bean.getMessage());
								}
							} catch (Exception e) {
								LogUtil.d(getClass().getSimpleName(),
										notificationId + " error_7 "
												+ e.getMessage());
							}
							RetryUpload();
						}

						@Override
						public void onHttpStarted() {
						}

						@Override
						public void onHttpFailure(Exception exception) {
							LogUtil.d(getClass().getSimpleName(), notificationId
									+ " error_8 " + exception.getMessage());
							RetryUpload();
						}
					});
		} else {
			RetryUpload();
		}
	}

	private void RetryUpload() {
		// 失败了，保存当前进度
		mUploadingProcess = 0;
		uploadedLength = 0;
		ShareApp.getInstance().AddFailList(notificationId, this);
		// 弹出提示点击重试发送
		NoticeMessage(m_context.getString(R.string.clicktoRetry,threadID),
				m_context.getString(R.string.action_fail), 0, false, false,true);
		m_context.stopMySelf(notificationId);
	}

	private String upLoadImage(int i) {
		try {
			LogUtil.d(getClass().getSimpleName(), notificationId
					+ " upLoadImage " + i);
			final String resImgPath = postFile(i);
			// A key of 10 characters or fewer counts as a failed upload. After a success, a local
			// file whose name starts with ptstemp_ is deleted.
			if (!StringUtil.isEmpty(resImgPath) && resImgPath.length() > 10) {
				final File file = new File(photoPaths.get(i));
				if (file.exists() && file.getName().startsWith("ptstemp_"))
					file.delete();
				return resImgPath;
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getSimpleName(), notificationId
					+ " upLoadImage error " + e.toString());
		}
		return "";
	}

	private String postFile(int i) {
		// UploadList must already be filled by getTotalLength; a null entry there makes this
		// return an empty string.
		byte[] imgbyte = UploadList.get(i);
		String strReturn = "";
		if (imgbyte != null && imgbyte.length >= 1) {
			try {
				final CountDownLatch signal = new CountDownLatch(1);
				// The key is qiniu_ plus today's date as yy/MM/dd/ plus the Etag hash of the
				// bytes, so the same image uploaded on the same day gets the same key.
				final String fNameStr = "qiniu_"
						+ TimeUtil.getDateTimeNow("yy/MM/dd/")
						+ Etag.data(imgbyte) + ".jpg";
				// Cleared first so that a key from an earlier image cannot become this result if
				// the callback never fires.
				this.strReturn = "";
				final int filelen = imgbyte.length;
				uploadManager.put(imgbyte, fNameStr, LocalCookie.getLoginInfo().getQiniuToken(),
						new UpCompletionHandler() {
							@Override
							public void complete(String key, ResponseInfo info,
									JSONObject res) {
								if (info.isOK()) {
									UploadBBsThread.this.strReturn = key;
								} else {
									LogUtil.e("qiniu uploadManager", key
											+ " 上传失败:" + info.error);
								}
								signal.countDown();
							}
						}, new UploadOptions(null, null, false,
								new UpProgressHandler() {
									// The SDK reports a fraction, which is turned into bytes; only
									// the growth since the last call is passed on, so a 2000-byte
									// file going from 0.25 to 0.5 reports 1000 - 500 = 500.
									int lastLen = 0;

									@Override
									public void progress(String key,
											double percent) {
										int thisLen = (int) (filelen * percent);
										if (thisLen > lastLen) {
											onProgress(thisLen - lastLen);
											lastLen = thisLen;
										}
									}
								}, null));
				// Waits at most 30 s; on a timeout the field is still empty and the attempt counts
				// as failed.
				signal.await(30000, TimeUnit.MILLISECONDS);
				strReturn = this.strReturn;
			} catch (Exception ex) {
				LogUtil.d(getClass().getSimpleName(), notificationId
						+ " writeOutputStream " + ex.toString());
				strReturn = "";
			}
		}
		return strReturn;
	}

	@Override
	public void onProgress(int length) {
		// Receives byte deltas, not a percent. totalLength is raised if uploads exceed it, so the
		// ratio never passes 1; 1000 of 4000 bytes gives 25%. A notification is sent only when the
		// whole-number percent rises.
		uploadedLength += length;
		if (totalLength < uploadedLength)
			totalLength = uploadedLength;
		// Calculate the total progress done.
		int iProcess = (int) ((uploadedLength / (double) totalLength) * 100);
		if (iProcess > mUploadingProcess) {
			mUploadingProcess = iProcess;
			NoticeMessage(m_context.getString(R.string.uploading,threadID)
					+ "(" + currentIndex + "/" + mTotalSize + ")",m_context.getString(R.string.share_progress)
					+ mUploadingProcess + "%", mUploadingProcess, true, false,
					false);
		}
	}

	private  void getTotalLength(){
		totalLength = 0;
		if (photoPaths != null && photoPaths.size()>0) {
			UploadList = new ArrayList<byte[]>();
			final ArrayList<Long> cSize=new ArrayList<Long>();
			for (String path : photoPaths) {
				File file = new File(path);
				// A missing file still gets a null slot so that UploadList indexes match
				// photoPaths; that image then fails all three tries.
				if(file.exists() && file.isFile()){
					byte[] imgbyte = FileUtils.FileZipByte(file,cSize);
					UploadList.add(imgbyte);
					totalLength += imgbyte.length;
				}
				else{
					UploadList.add(null);
				}
			}
			cSize.clear();
		}
	}
}
