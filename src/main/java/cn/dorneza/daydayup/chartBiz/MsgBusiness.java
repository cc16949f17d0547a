/*
 * Turns picked images and location results into chat messages and starts sending them.
 * doSendMessage fills the sender fields from LocalCookie and the receiver fields from
 * ChartPanlFrag's static talk user. It then inserts or updates the database row and hands the
 * message to a new ChatUpload, with itself as listener. Each SendFinish, both the early one here
 * and ChatUpload's final result, is re-sent as an ACTION_MSG_POSTBACK broadcast for the UI.
 */
package cn.dorneza.daydayup.chartBiz;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import cn.dorneza.all.model.MsgBean;
import cn.dorneza.all.model.MsgEntity;
import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.ShareApp;
import cn.dorneza.daydayup.comm.Constants;
import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.data.BBSMessage;
import cn.dorneza.daydayup.data.MUCMessage;
import cn.dorneza.daydayup.frags.ChartPanlFrag;
import cn.dorneza.daydayup.util.LogUtil;
import cn.dorneza.daydayup.util.StringUtil;
import cn.dorneza.daydayup.util.TimeUtil;
import cn.dorneza.daydayup.util.ToastUtil;

import java.io.File;

/**
 * 发送消息逻辑类
 * 
 * 
 */
public class MsgBusiness implements ChatUpload.UploadListener {
	public static ChartPanlFrag ChatPanl =null;
	/**
	 * Blocks re-entry into doSendMessage and sendPhotos. It is set and cleared within
	 * doSendMessage, before ChatUpload's asynchronous upload or publish reports back.
	 */
	boolean mSending=false;

	/**
	 * 发送类型,目前是图片,地图相关
	 * @param requestCode
	 * @param resultCode
	 * @param _mdata
	 */
	public  void doActivityResult(int requestCode, int resultCode, Intent _mdata) {
		LogUtil.d("requestCode:" + requestCode);
		// Only RESULT_OK is handled. Code 1001 carries a picked image uri. Code 1003 carries
		// location content under Constants.ID, sent as a PRT_LOCATION message. Other codes are
		// ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1001: {
				if (_mdata != null) {
					Uri selectedImageUri = _mdata.getData();
					String selectedImagePath=getUrlPath(selectedImageUri);
			 
					if(!StringUtil.isEmpty(selectedImagePath)){ 
						File dst=new File(selectedImagePath);
						sendPhotos(dst);
					}
				}
				break;
			}
			case 1003:{
				if (_mdata != null && _mdata.hasExtra(Constants.ID)) {
					String sAll = _mdata.getStringExtra(Constants.ID);
					MsgBean onemsg = new MsgBean();
					onemsg.setAllContent(sAll);
					onemsg.setMsgType(MsgEntity.PRT_LOCATION);   //地图
					
					doSendMessage(onemsg);
				}
				break;
			}
			}
		}

	}

	/**
	 * Returns "" for a null uri. When the resolver gives no cursor, no row or no data column, it
	 * falls back to the uri's own path.
	 */
	private String getUrlPath(Uri uri) {
		String result="";
		if (uri != null) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = ShareApp.getInstance().getContentResolver().query(uri, filePathColumn,null, null, null);
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				result = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : uri.getPath();
				cursor.close();
			} else {
				result = uri.getPath();
			}
		}
		return result;
	}
	
	public void sendPhotos(File _pic){
			LogUtil.d("sendPhotos:"+_pic);
			if(!mSending){
				// A null, missing or non-regular file shows action_fail and sends nothing.
				if(_pic!=null && _pic.isFile() && _pic.exists()){
						try {         
							MsgBean onemsglocal = new MsgBean();
							onemsglocal.s_UpFilePath(_pic.getPath());
							onemsglocal.setMsgType(MsgEntity.PRT_PHOTO);
							// Content starts empty; ChatUpload replaces it with the uploaded
							// file's key before publishing.
							onemsglocal.setAllContent("");  //send is null, receiver is upload file 
							doSendMessage(onemsglocal);
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtil.showMessage(R.string.action_fail);
						}
				} else {
					ToastUtil.showMessage(R.string.action_fail);
				}
			}
	}
	

	/*
	 * 消息数据回调处理 通过广播通知Ui Frag 进行处理
	 */
		@Override
		public void SendFinish(boolean isOK,MsgBean info,String ErrorMsg,long updateID) {
			 // Passes every SendFinish argument on unchanged, so the UI receives both the early
			 // "sending" notice and the final result.
			 Intent intent = new Intent(Constants.ACTION_MSG_POSTBACK);
			 intent.putExtra("isOK",isOK);
		     intent.putExtra("MsgBean",info);
		     intent.putExtra("error",ErrorMsg);
		     intent.putExtra("updateID",updateID);
		     ShareApp.getInstance().sendBroadcast(intent);
		}
	
   
    /**
     * 开始发送信息
     */
    public void doSendMessage(MsgBean onemsg){
    	if(!mSending){
    		LogUtil.d("doSendMessage:"+onemsg);
    		long id=-1;
    		UserBean_New info=LocalCookie.getUser();
    		 	onemsg.setStuID(info.getUserID());
		    	onemsg.setUserName(info.getUserName());
		    	onemsg.setUserPhoto(info.getSmallPhotoPath());
		    	onemsg.setUserType(info.getUserType());
		    	
		    	// isMucMsg is only set to true here, never cleared, so its value comes from
		    	// ChartPanlFrag.mIsMuc or from the message as given.
		    	if(ChartPanlFrag.mIsMuc)
		    		onemsg.isMucMsg=true;
		    		
		    	// The receiver comes from the static ChartPanlFrag.mTalkUser, which must be set
		    	// before any send.
		    	onemsg.setRecvID(ChartPanlFrag.mTalkUser.getUserID());
		    	onemsg.setRecvName(ChartPanlFrag.mTalkUser.getUserName());
		    	onemsg.setRecvPhoto(ChartPanlFrag.mTalkUser.getSmallPhotoPath());
		    	onemsg.setRecvUType(ChartPanlFrag.mTalkUser.getUserType());
		    	
    		mSending=true;
    		onemsg.setStatus(2); //发送中
    		long ret=onemsg.g_LocalId();

    		// A local id of 0 or less means a new message: it gets the current time and a new row,
    		// whose id becomes its local id. A positive id is a resend: the row is updated, and
    		// isRepeat makes ChatUpload.onSuccess keep the original time.
    		if(ret<=0){
    			onemsg.setMsgTime(TimeUtil.getDateTimeNow());
    			if(onemsg.isMucMsg)
    				ret =MUCMessage.insertMessage(onemsg);
    			else
    				ret =BBSMessage.insertMessage(onemsg);  //保存数据库发送中状态
    			onemsg.s_LocalId(ret);
           	}else{
        		//update data
        		onemsg.isRepeat=true;
        		if(onemsg.isMucMsg)
        			MUCMessage.updateMsg(onemsg);
        		else
        			BBSMessage.updateMsg(onemsg);
        		id=onemsg.g_LocalId();
        	}
    		
    		// A failed insert only shows opreation_failed. Otherwise SendFinish(true) is broadcast
    		// at once with the status-2 message, with updateID -1 for a new message and the local
    		// id for a resend, and then ChatUpload sends it.
    		if(ret>0){
    			  SendFinish(true, onemsg,"",id);
    		      LogUtil.d("UploadManager:"+ret+" getStatus: "+onemsg.getStatus());
    		      ChatUpload upload=new ChatUpload();
    		      upload.sendMessage(onemsg,MsgBusiness.this);
    		}else{
    			  ToastUtil.showMessage(R.string.opreation_failed);
    		 }
    		mSending=false;
    	}
    }

}
