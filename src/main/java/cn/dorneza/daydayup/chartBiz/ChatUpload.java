/*
 * Sends one chat message and reports the result. If the message has an upload file path, the
 * file's bytes from FileUtils.FileZipByte are uploaded with the Qiniu UploadManager, and the
 * returned key becomes the message content. The message is then turned into JSON with fastjson and
 * published through LeanMessageService. A broadcast receiver registered for that publish matches
 * the reply by message body and calls onSuccess or onFailure. Both save the new status to
 * MUCMessage or BBSMessage and then call the listener. All this state sits in instance fields set
 * by sendMessage, so an instance handles one message at a time; MsgBusiness creates a new one for
 * each send.
 */
package cn.dorneza.daydayup.chartBiz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.dorneza.all.model.MsgBean;
import cn.dorneza.all.model.MsgEntity;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.ShareApp;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.data.BBSMessage;
import cn.dorneza.daydayup.data.MUCMessage;
import cn.dorneza.daydayup.service.LeanMessageService;
import cn.dorneza.daydayup.util.FileUtils;
import cn.dorneza.daydayup.util.LogUtil;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.TimeUtil;

import com.alibaba.fastjson.JSON;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.utils.Etag;

import java.io.File;

import org.json.JSONObject;

/**
 * 处理发送消息的控制类
 * from outer call sendMessage
 * 
 * 	if has file{
 * 		upload file -->on success post msg
 * 	}
 * 	post msg -->call back method MsgBroadcastReceiver onReceive
 */
public class ChatUpload {
	private UploadManager uploadManager = new UploadManager();
	/**
	 * Local database id taken when sending starts; it is passed back as the last argument of every
	 * SendFinish call from this class.
	 */
	private long m_LocalId;
	private UploadListener mListener;
	/**
	 * The message in flight: doSend, the upload callback, onSuccess and postMsgError all read or
	 * change this shared field, so sendMessage must run before any of them.
	 */
	private MsgBean m_msg;
	
	/**
	 * 
	 * @param _msg 待发送消息
	 * @param _mListener 发送结果回调接口
	 */
	public void sendMessage(MsgBean _msg,UploadListener _mListener)
	{
		mListener= _mListener;
		m_msg = _msg;
		m_LocalId =m_msg.g_LocalId();
		LogUtil.d("sendMessage m_hashCode========================>" + m_LocalId);
		doSend();
	}
	
	/**
	 * do Upload
	 */
	private void doSend(){
		LogUtil.d("doSend:" + m_msg);
		// With no upload path the message is published at once. With a path, it is published only
		// after the upload succeeds, so its content can first be replaced by the stored key.
		if(!StringUtil.isEmpty(m_msg.g_UpFilePath())){
			LogUtil.d("doSend_1:" + m_msg.g_UpFilePath());
			File dst = new File(m_msg.g_UpFilePath());
			if(dst.exists())
			{
				LogUtil.d("file exists:" + dst);
				//	pic upload
				byte[] imgbyte = FileUtils.FileZipByte(dst,null);
	        	String fname = dst.getName();
	        	try{
	        		// The key is "chat_" plus today's date as yy/MM/dd/ plus the Etag hash of the
	        		// uploaded bytes plus the file's extension. If building it throws, the plain
	        		// file name is kept as the key.
	        		fname = "chat_" + TimeUtil.getDateTimeNow("yy/MM/dd/") + Etag.data(imgbyte) + FileUtils.getExtension(fname);
	        	}catch(Exception ex){
	        		
	        	}
				
				uploadManager.put(imgbyte, fname, LocalCookie.getLoginInfo().getQiniuChatToken(),new  UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info,JSONObject res) {
						if (info.isOK()) {
							String upFilePath =key;
							// For voice, content that already ends in a comma keeps its prefix and
							// gets the key appended, so "12," becomes "12,key". Any other content,
							// voice or not, is replaced by the key.
							if (m_msg.getMsgType() == MsgEntity.PRT_VOICE) {
								if (m_msg.getAllContent().endsWith(",")) {
									m_msg.setAllContent(m_msg.getAllContent()+upFilePath);
								}else {
									m_msg.setAllContent(upFilePath);
								}
							}else {
								m_msg.setAllContent(upFilePath);
							}
							postMqttMsg(m_msg);
						} else {
							LogUtil.e("chat uploadManager", key+ " 上传失败:" + info.error);
							// A failed upload never publishes; the message is marked with status 3
							// and the listener gets false.
							postMsgError(m_msg);
						}
					}
				}, null);
			} else {
				// The file is gone (e.g. a resend after the temp file was deleted).
				postMsgError(m_msg);
			}
		} else {
			postMqttMsg(m_msg);
		}
	}
	
	/**
	 * mqtt post ,write send time
	 * @param _sendTime
	 */
	void onSuccess( String _sendTime){
		// A resend (isRepeat) keeps its original time; otherwise the time from the reply replaces
		// it, when one is present.
		if(!m_msg.isRepeat && !StringUtil.isEmpty(_sendTime))
			m_msg.setMsgTime(_sendTime);
		m_msg.setStatus(1);
		
		try{
			if(!StringUtil.isEmpty(m_msg.g_UpFilePath())){
				File dst=new File(m_msg.g_UpFilePath());
				// Only upload files whose names start with "ptstemp_" are deleted after a
				// successful send. Any exception is logged and does not stop the status update or
				// the listener call.
				if(dst.getName().startsWith("ptstemp_") && dst.exists()){
					dst.delete();
				}
			}
		}catch(Exception ex){
			LogUtil.d("delete file error :" + ex.toString());
		}
		LogUtil.d(getClass().getSimpleName(),"onSuccess ID:"+m_msg.g_LocalId()+" getStatus: "+m_msg.getStatus());
		if(m_msg.isMucMsg)
			MUCMessage.updateMsg(m_msg);
		else
			BBSMessage.updateMsg(m_msg);
		
		if(mListener!=null)
			mListener.SendFinish(true, m_msg,"",m_LocalId);
	}
	
	void onFailure(String error){
		LogUtil.d("post error :"   + error);
		postMsgError(m_msg);
	}
	
	/**
	 * 推送消息
	 * @param msg
	 */
	void postMqttMsg(MsgBean msg){
		String msgBody =  JSON.toJSONString(msg);
		// Direct messages go to "/SUC/" plus the receiver id with QoS 1; group messages go to
		// "/MUC/" plus the receiver id with QoS 0.
		String topicName = "/SUC/" + msg.getRecvID();
		int iqos=1;
		if(msg.isMucMsg){
			topicName = "/MUC/" + msg.getRecvID();
			iqos=0;
		}
		
		// The receiver is registered before Publish so the reply broadcast cannot arrive unheard.
		// Replies carry the published body, so each send takes only its own reply.
		m_msgBody = msgBody;
		mqttReceiver = new MsgBroadcastReceiver();
        ShareApp.getInstance().registerReceiver(mqttReceiver,new IntentFilter(LeanMessageService.MESSAGE_RETURNBACK_ACTION));
        LeanMessageService.Publish(ShareApp.getInstance(),topicName,iqos,msgBody,true);
	}
	
	MsgBroadcastReceiver mqttReceiver = null;
	private String m_msgBody;
	private class MsgBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        	LogUtil.d("MsgBroadcastReceiver onReceive========================>");
        	// Replies for other sends carry a different body and are ignored, and this receiver
        	// stays registered until its own reply arrives.
        	if (intent != null && m_msgBody.equals(intent.getStringExtra("msgBody"))) {
        		boolean isOk = intent.getBooleanExtra("MqttBack", false);
        		if(isOk){
        			//成功后会更新当前更新时间
        			String sendtime = intent.getStringExtra("MqttSendTime");
            		onSuccess(sendtime);
        		}
        		else{
        			String error = intent.getStringExtra("ErrorMsg");
        			onFailure(error);
        		}
        		// The receiver is unregistered after its own reply, so it handles one result per
        		// publish.
        		if(mqttReceiver!=null){
					ShareApp.getInstance().unregisterReceiver(mqttReceiver);
					mqttReceiver=null;
        		}
        	}
        }
	}
	
	
	/**
	 * Marks the message with status 3, saves it to the table chosen by isMucMsg, and gives the
	 * listener false with the network_error text, whatever the cause.
	 */
	void postMsgError(MsgBean msg){
		msg.setStatus(3);
		if(msg.isMucMsg)
			MUCMessage.updateMsg(msg);
		else
			BBSMessage.updateMsg(msg);
		if(mListener!=null)
			mListener.SendFinish(false, msg,StringUtil.getString(R.string.network_error),m_LocalId);
	}
	
	/**
	 * 回调处理接口 												
	 */
	public interface UploadListener {
		/**
		 * bDoing is true on success (and, from MsgBusiness, when a send starts); UpDataID receives
		 * the local id.
		 */
		public void SendFinish(boolean bDoing,MsgBean msg,String ErrorMsg,long UpDataID);
	} 
	
}
