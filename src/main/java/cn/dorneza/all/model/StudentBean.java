package cn.dorneza.all.model;

import java.io.Serializable;

/**
 * 学生（家长的孩子）
 */
public class StudentBean extends PersonBean implements Serializable {

	/**
	 * 所在班级ID
	 */
	private String ClassID;

	public String getClassID() {
		return ClassID;
	}

	public void setClassID(String classID) {
		this.ClassID = classID;
	}
}
