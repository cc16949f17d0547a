package cn.dorneza.all.model;

import java.io.Serializable;

/**
 * 服务器应答的基础状态，所有实体都继承它
 */
public class HttpStatus implements Serializable {

	/**
	 * 请求是否成功
	 */
	private boolean State;
	/**
	 * 提示信息
	 */
	private String Message;
	/**
	 * 登录是否已超时（需要重新登录）
	 */
	private boolean IsOverTime;
	/**
	 * 附加结果
	 */
	private String ResultContent;

	public boolean getState() {
		return State;
	}

	public void setState(boolean state) {
		this.State = state;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		this.Message = message;
	}

	public boolean isIsOverTime() {
		return IsOverTime;
	}

	public void setIsOverTime(boolean isOverTime) {
		this.IsOverTime = isOverTime;
	}

	public String getResultContent() {
		return ResultContent;
	}

	public void setResultContent(String resultContent) {
		this.ResultContent = resultContent;
	}
}
