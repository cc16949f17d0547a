package cn.dorneza.all.model;

import java.io.Serializable;

/**
 * 服务器地址配置
 */
public class HttpConfig implements Serializable {

	private String WebServerUrl;

	private String MsgServerUrl;

	public String getWebServerUrl() {
		return WebServerUrl;
	}

	public void setWebServerUrl(String webServerUrl) {
		this.WebServerUrl = webServerUrl;
	}

	public String getMsgServerUrl() {
		return MsgServerUrl;
	}

	public void setMsgServerUrl(String msgServerUrl) {
		this.MsgServerUrl = msgServerUrl;
	}
}
