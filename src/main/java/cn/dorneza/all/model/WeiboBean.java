/*
 * Holds one microblog post as received from JSON: its class, creator, text, image list, timing,
 * location, and reply, like and collect state. Each field has a get/set pair that only reads or
 * writes it. The boolean flags use getIs* names, so their JSON properties are isPraised and
 * isCollect.
 */
package cn.dorneza.all.model;

import java.io.Serializable;
import java.util.ArrayList;

public class WeiboBean extends HttpStatus implements Serializable {

	/**
	 * ClassID and ClassName tie the post to a class. They are set independently, and nothing here
	 * checks that they match.
	 */
	private String ClassID;

	private String ClassName;
	/**
	 * 微博ID
	 */
	private String ID;
	/**
	 * 发布者id
	 * */
	private String CreatorId;
	/**
	 * 发布者昵称
	 * */
	private String CreatorName;
	/**
	 * 发布者头像
	 */
	private String CreatorHeadPhoto;
	/**
	 * 角色类型
	 */
	private int CreatorUserType = 1;
	/**
	 * 评论数量
	 * */
	private String ReplyCount;
	/**
	 * 是否被收藏
	 * */
	private boolean IsCollect;

	/**
	 * 内容
	 */
	private String Content;
	/**
	 * 是否点赞
	 * */
	private boolean IsPraised;

	/**
	 * 点赞数量
	 * */
	private int MicroBlogPraiseCount;
	/**
	 * 微博类型
	 */
	private int MicroBlogType;
	/**
	 * 图片地址
	 */
	private ArrayList<String> SmallImgPath;
	/**
	 * 发布时间
	 */
	private String CreateTime;
	/**
	 * 发布城市
	 */
	private String CityName;

	/**
	 * Because of the getIs prefix, bean and JSON tools see a property named isPraised.
	 */
	public boolean getIsPraised() {
		return IsPraised;
	}

	public void setIsPraised(boolean isPraised) {
		this.IsPraised = isPraised;
	}

	/**
	 * The like count is separate from IsPraised. Toggling one does not update the other.
	 */
	public int getMicroBlogPraiseCount() {
		return MicroBlogPraiseCount;
	}

	public void setMicroBlogPraiseCount(int microBlogPraiseCount) {
		this.MicroBlogPraiseCount = microBlogPraiseCount;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		this.ID = iD;
	}

	public String getClassID() {
		return ClassID;
	}

	public void setClassID(String classID) {
		this.ClassID = classID;
	}

	/**
	 * The reply count is kept as text, unlike the int like count, so callers must parse it before
	 * doing arithmetic.
	 */
	public String getReplyCount() {
		return ReplyCount;
	}

	public void setReplyCount(String replyCount) {
		this.ReplyCount = replyCount;
	}

	public String getContent() {
		return Content;
	}

	/**
	 * The parameter allContent is stored in the Content field.
	 */
	public void setContent(String allContent) {
		this.Content = allContent;
	}

	public boolean getIsCollect() {
		return IsCollect;
	}

	public void setIsCollect(boolean isCollect) {
		this.IsCollect = isCollect;
	}

	public String getClassName() {
		return ClassName;
	}

	public void setClassName(String className) {
		this.ClassName = className;
	}

	/**
	 * Returns the stored list itself, which is null until setSmallImgPath or JSON parsing fills
	 * it.
	 */
	public ArrayList<String> getSmallImgPath() {
		return SmallImgPath;
	}

	public void setSmallImgPath(ArrayList<String> imgPath) {
		this.SmallImgPath = imgPath;
	}

	public String getCreatorId() {
		return CreatorId;
	}

	public void setCreatorId(String creatorId) {
		this.CreatorId = creatorId;
	}

	public String getCreatorName() {
		return CreatorName;
	}

	public void setCreatorName(String creatorName) {
		this.CreatorName = creatorName;
	}

	public String getCreatorHeadPhoto() {
		return CreatorHeadPhoto;
	}

	public void setCreatorHeadPhoto(String creatorHeadPhoto) {
		this.CreatorHeadPhoto = creatorHeadPhoto;
	}

	/**
	 * Stays 1 when the incoming JSON has no creator user type.
	 */
	public int getCreatorUserType() {
		return CreatorUserType;
	}

	public void setCreatorUserType(int creatorUserType) {
		this.CreatorUserType = creatorUserType;
	}

	public int getMicroBlogType() {
		return MicroBlogType;
	}

	public void setMicroBlogType(int microBlogType) {
		this.MicroBlogType = microBlogType;
	}

	/**
	 * The time is kept as the raw string from the source and is never parsed in this class.
	 */
	public String getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}

	/**
	 * The city name is passed through unchanged and may be null if it was never set.
	 */
	public String getCityName() {
		return CityName;
	}

	public void setCityName(String cityName) {
		this.CityName = cityName;
	}
}
