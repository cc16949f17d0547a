package cn.dorneza.all.model;

import java.util.ArrayList;

/**
 * 班级成员：老师和学生
 */
public class ClassMemberList extends HttpStatus {

	private int TeacherCount;

	private ArrayList<UserBean_New> TeacherList;

	private ArrayList<PersonBean> StudentList;

	public int getTeacherCount() {
		return TeacherCount;
	}

	public void setTeacherCount(int teacherCount) {
		this.TeacherCount = teacherCount;
	}

	public ArrayList<UserBean_New> getTeacherList() {
		return TeacherList;
	}

	public void setTeacherList(ArrayList<UserBean_New> teacherList) {
		this.TeacherList = teacherList;
	}

	public ArrayList<PersonBean> getStudentList() {
		return StudentList;
	}

	public void setStudentList(ArrayList<PersonBean> studentList) {
		this.StudentList = studentList;
	}
}
