package cn.dorneza.all.model;

import java.io.Serializable;

/**
 * 新闻（网页内容）
 */
public class NewsBean extends HttpStatus implements Serializable {

	private String ID;

	private String Title;

	private String Content;

	private String ImgPath;
	/**
	 * 是否允许评论
	 */
	private boolean IsAllowReply;
	/**
	 * 评论数量
	 */
	private int ReplyCount;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		this.ID = iD;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		this.Content = content;
	}

	public String getImgPath() {
		return ImgPath;
	}

	public void setImgPath(String imgPath) {
		this.ImgPath = imgPath;
	}

	public boolean getIsAllowReply() {
		return IsAllowReply;
	}

	public void setIsAllowReply(boolean isAllowReply) {
		this.IsAllowReply = isAllowReply;
	}

	public int getReplyCount() {
		return ReplyCount;
	}

	public void setReplyCount(int replyCount) {
		this.ReplyCount = replyCount;
	}
}
