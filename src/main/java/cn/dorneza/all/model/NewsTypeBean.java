/*
 * Holds one notice category as read from JSON: counts, a read flag, an image, the latest notice's
 * text and time, and naming and display settings. Every private field has a get/set pair that only
 * reads or writes it. IsRead is instead a public field that starts at 0.
 */
package cn.dorneza.all.model;

import java.io.Serializable;

/**
 * Extending HttpStatus lets a server status travel with the category fields. Serializable allows
 * the object to be stored or passed whole.
 */
public class NewsTypeBean extends HttpStatus implements Serializable {

	/**
	 * 签到总数
	 */
	private int SignCount;
	/**
	 * 审核总数
	 */
	private int AuditCount;
	/**
	 * 是否已读
	 * */
	public int IsRead=0;

	/**
	 * 图片路径
	 */
	private String ImgPath;
	/**
	 * 最新通知
	 */
	private String LastNewsContent;
	/**
	 * 最新通知发布时间
	 */
	private String LastNewsPublishTime;
	/**
	 * 名称
	 */
	private String NewsTypeName;

	/**
	 * 分类代码
	 */
	private String NewsTypeCode;
	/**
	 * 显示模式
	 */
	private int ShowMode;
	/**
	 * 标题
	 */
	private String NewTitle;
	/**
	 * 类型
	 */
	private int type;
    
	/**
	 * No doc comment describes this field. Its accessors return and store it unchanged.
	 */
	private String ParentName;

	public int getSignCount() {
		return SignCount;
	}

	public void setSignCount(int signCount) {
		this.SignCount = signCount;
	}

	public int getAuditCount() {
		return AuditCount;
	}

	public void setAuditCount(int auditCount) {
		this.AuditCount = auditCount;
	}

	/**
	 * Unlike PersonBean, no large-image variant is derived here. The path is returned exactly as
	 * stored.
	 */
	public String getImgPath() {
		return ImgPath;
	}

	public void setImgPath(String imgPath) {
		this.ImgPath = imgPath;
	}

	public String getLastNewsContent() {
		return LastNewsContent;
	}

	public void setLastNewsContent(String lastNewsContent) {
		this.LastNewsContent = lastNewsContent;
	}

	public String getLastNewsPublishTime() {
		return LastNewsPublishTime;
	}

	public void setLastNewsPublishTime(String lastNewsPublishTime) {
		this.LastNewsPublishTime = lastNewsPublishTime;
	}

	public String getNewsTypeName() {
		return NewsTypeName;
	}

	public void setNewsTypeName(String newsTypeName) {
		this.NewsTypeName = newsTypeName;
	}

	public String getNewsTypeCode() {
		return NewsTypeCode;
	}

	public void setNewsTypeCode(String newsTypeCode) {
		this.NewsTypeCode = newsTypeCode;
	}

	/**
	 * The int is passed through unchanged. This class gives no meaning to any value.
	 */
	public int getShowMode() {
		return ShowMode;
	}

	public void setShowMode(int showMode) {
		this.ShowMode = showMode;
	}

	public String getNewTitle() {
		return NewTitle;
	}

	public void setNewTitle(String newTitle) {
		this.NewTitle = newTitle;
	}

	/**
	 * The setter assigns the field with no range check.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getParentName() {
		return ParentName;
	}

	public void setParentName(String parentName) {
		ParentName=parentName;
	}

}
