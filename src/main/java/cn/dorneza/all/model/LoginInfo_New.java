package cn.dorneza.all.model;

import java.io.Serializable;

/**
 * 登录结果
 */
public class LoginInfo_New extends HttpStatus implements Serializable {

	private UserBean_New UserInfo;
	/**
	 * 图片上传凭证
	 */
	private String QiniuToken;
	/**
	 * 聊天文件上传凭证
	 */
	private String QiniuChatToken;

	private String CompanyID;

	private String CompanyName;

	public UserBean_New getUserInfo() {
		return UserInfo;
	}

	public void setUserInfo(UserBean_New userInfo) {
		this.UserInfo = userInfo;
	}

	public String getQiniuToken() {
		return QiniuToken;
	}

	public void setQiniuToken(String qiniuToken) {
		this.QiniuToken = qiniuToken;
	}

	public String getQiniuChatToken() {
		return QiniuChatToken;
	}

	public void setQiniuChatToken(String qiniuChatToken) {
		this.QiniuChatToken = qiniuChatToken;
	}

	public String getCompanyID() {
		return CompanyID;
	}

	public void setCompanyID(String companyID) {
		this.CompanyID = companyID;
	}

	public String getCompanyName() {
		return CompanyName;
	}

	public void setCompanyName(String companyName) {
		this.CompanyName = companyName;
	}
}
