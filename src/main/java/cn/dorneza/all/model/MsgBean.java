/*
 * Holds one chat message between a sender and a receiver, moved to and from JSON by fastjson
 * through its get/set pairs. The local id and the uploaded-file path use g_/s_ accessors that do
 * not follow the get/set naming, so they stay out of JSON properties. The public fields
 * MsgShowTime and isRepeat are annotated to be left out of serialized output, while isMucMsg
 * carries no such annotation.
 */
package cn.dorneza.all.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class MsgBean extends HttpStatus implements Serializable {

	private String msg;
	private int status;
	/**
	 * Stays -1 until s_LocalId assigns a value, so -1 marks a message with no local id set.
	 */
	private long localid=-1;
	
	/**
	 * 对方ID
	 */
	private String recvID;
	/**
	 * 对方用户类型
	 */
	private int recvUType;
	/**
	 * 对方昵称
	 * */
	private String recvName;
	/**
	 * 对方头像
	 */
	private String recvPhoto;
	/**
	 * 发送者学生ID
	 * */
	private String stuID;
	private int userType;
	/**
	 * 发送者名称
	 * */
	private String userName;
	/**
	 * 发送者头像
	 */
	private String userPhoto;
	/**
	 * 发送时间
	 */
	private String MsgTime;
	
	
	/**
	 * Starts at -1 until setMsgType or parsed JSON sets it. Because the accessors are getMsgType
	 * and setMsgType, the JSON property is named msgType, not msgtype.
	 */
	private int msgtype = -1;

	/**
	 * 消息内容
	 * */
	private String allContent = "";

	/**
	 * 消息显示时间 用于显示，非传输字段
	 */
	@JSONField(serialize = false)
	public String MsgShowTime;

	private String path;

	/**
	 * This is a public field without serialize=false, so fastjson writes it out along with the
	 * bean properties.
	 */
	public boolean isMucMsg = false;
	/**
	 * 是否重复
	 * */
	@JSONField(serialize = false)
	public boolean isRepeat = false;
	
	/**
	 * The annotation only marks intent, since the g_ prefix already keeps this method from being
	 * read as a getter.
	 */
	@JSONField(serialize = false)
	public long g_LocalId(){
		return localid;
	}
	public void s_LocalId(long id){
		localid=id;
	}
	
	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getMsgType() {
		return msgtype;
	}

	public void setMsgType(int type) {
		msgtype = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getAllContent() {
		return allContent;
	}

	public void setAllContent(String allContent) {
		this.allContent = allContent;
	}

	public String getStuID() {
		return stuID;
	}

	public void setStuID(String stuID) {
		this.stuID = stuID;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}
	
	public String getMsgTime() {
		return MsgTime;
	}

	public void setMsgTime(String msgTime) {
		MsgTime = msgTime;
	}

	public String getRecvID() {
		return recvID;
	}

	public void setRecvID(String recvID) {
		this.recvID = recvID;
	}

	public int getRecvUType() {
		return recvUType;
	}

	public void setRecvUType(int recvType) {
		this.recvUType = recvType;
	}
	
	public String getRecvName() {
		return recvName;
	}

	public void setRecvName(String recvName) {
		this.recvName = recvName;
	}
	
	public String getRecvPhoto() {
		return recvPhoto;
	}

	public void setRecvPhoto(String recvPhoto) {
		this.recvPhoto = recvPhoto;
	}

	// 语音 图片 位置 视频等文件上传后返回的path
	public String g_UpFilePath() {
		// Set through s_UpFilePath after the upload completes. Nothing else in this class fills it
		// in.
		return path;
	}

	public void s_UpFilePath(String path) {
		this.path = path;
	}

}
