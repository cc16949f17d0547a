package cn.dorneza.all.model;

import java.io.Serializable;

/**
 * 老师任教的班级
 */
public class TeachClass implements Serializable {

	private String ClassID;

	private String ClassName;
	/**
	 * 是否为班级负责人
	 */
	private boolean IsOwner;

	public String getClassID() {
		return ClassID;
	}

	public void setClassID(String classID) {
		this.ClassID = classID;
	}

	public String getClassName() {
		return ClassName;
	}

	public void setClassName(String className) {
		this.ClassName = className;
	}

	public boolean getIsOwner() {
		return IsOwner;
	}

	public void setIsOwner(boolean isOwner) {
		this.IsOwner = isOwner;
	}
}
