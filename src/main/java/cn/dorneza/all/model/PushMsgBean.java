/*
 * Holds one push notification: who it came from, the content, the message type, and two short
 * fields, p and mt, that the file describes only as the push parameter and the extra push type.
 * Each field has a plain get/set pair, which fastjson uses to fill the bean.
 */
package cn.dorneza.all.model;

import java.io.Serializable;

public class PushMsgBean extends HttpStatus implements Serializable {
	/**
	 * 消息来自用户名
	 * */
    private String userName;
    
    /**
	 * 消息来自用户Id
	 * */
    private String userId;
    
    /**
     * 推送参数
	 */
    private String p;
    
    /**
	 * 消息内容
	 * */
    private String allContent;
    
    /**
	 * 消息类型
	 */
    private int msgType;
    
    /**
     * 推送附加类型
     */
    private int mt;

    /**
     * Returns the push parameter as a raw string. It is not parsed here.
     */
    public String getP() {
		return p;
	}

	/**
	 * The parameter is named objectId, but it is stored in p.
	 */
	public void setP(String objectId) {
		this.p = objectId;
	}
    
    public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
    
    public String getAllContent() {
		return allContent;
	}

	public void setAllContent(String allContent) {
		this.allContent = allContent;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

    /**
     * The extra push type is separate from msgType, and the two are set independently.
     */
    public int getMt() {
		return mt;
	}

	public void setMt(int _mt) {
		this.mt = _mt;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
