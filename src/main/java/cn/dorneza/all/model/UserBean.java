/*
 * Extends PersonBean with account data: password, token, profile photo, permission bits, taught
 * classes, and parent and student lists. getOwnerClass filters the taught classes down to those
 * the user owns and caches the result. getDefaultStudent picks a child using the login cookie's
 * class id and the stored default student id. The hasPower family tests PublishPower as a bit mask
 * against EnumPower values.
 */
package cn.dorneza.all.model;

import cn.dorneza.daydayup.comm.LocalCookie;
import cn.dorneza.daydayup.util.StringUtil;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserBean extends PersonBean implements Serializable {

	
	private String Pwd;

	
	private String Signature;
    /**
     * 用户大头像地址
     */
	private String ProfilePhoto;
	/**
	 * 用户权限
	 */
	private int PublishPower;
	/**
	 * 发布通知年级代码
	 */
	private ArrayList<String> PublishGrad;
	/**
	 * 登录唯一串
	 */
	private String UserToken;
	
	/**
	 * 默认的培训机构ID
	 */
	private String DefaultClassID;
	/**
	 * 默认学生ID
	 */
	private String DefaultStuID;

	private String LevelName;

	private String TeachName;

	private String Description;

	private ArrayList<TeachClass> TeachClass;
     
	/**
	 * 当前用户为负责人的培训班对象
	 * */
	private ArrayList<TeachClass> OwnerClass;
	
	public List<TeachClass> getOwnerClass(){
		// The owned-class list is built once, on the first call, and then cached. A later
		// setTeachClass does not refresh it. When TeachClass is null or empty, an empty list is
		// cached.
		if(OwnerClass==null){
			OwnerClass =new ArrayList<TeachClass>();
			List<TeachClass> lst= getTeachClass();
			if(lst!=null&&lst.size()>0){
				for(TeachClass cls:lst){
					// Null entries are skipped, and only classes whose getIsOwner() returns true
					// are kept.
					if(cls!=null&&cls.getIsOwner()==true){
						OwnerClass.add(cls);
					}
				}
			}
		}
		return OwnerClass;
	}

	public String getDefaultClassID() {
		return DefaultClassID;
	}

	public void setDefaultClassID(String defaultClassID) {
		this.DefaultClassID = defaultClassID;
	}
    
	
	public String getDefaultStuID() {
		return DefaultStuID;
	}

	public void setDefaultStuID(String defaultStuID) {
		this.DefaultStuID = defaultStuID;
	}

	
	public String getLevelName() {
		return LevelName;
	}

	public void setLevelName(String levelName) {
		this.LevelName = levelName;
	}

	public String getTeachName() {
		return TeachName;
	}

	public void setTeachName(String teachName) {
		this.TeachName = teachName;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		this.Description = description;
	}

	public List<TeachClass> getTeachClass() {
		return TeachClass;
	}

	public void setTeachClass(ArrayList<TeachClass> teachClass) {
		this.TeachClass = teachClass;
	}

	/**
	 * 获取默认孩子
	 */
	@JSONField(serialize = false)
	public StudentBean getDefaultStudent() {
		// The child is chosen in this order. First, if this bean is the logged-in user, the first
		// student whose ClassID equals the cookie's class id. Next, if DefaultStuID is empty, the
		// first student. Then the student whose UserID equals DefaultStuID. Finally, the first
		// student. The result is null when StudentList is null or empty.
		StudentBean user = null;
		if (getStudentList() != null && getStudentList().size() > 0) {
			// The cookie's class id is consulted only when this bean's UserID equals the id
			// LocalCookie returns.
			if (getUserID().equals(LocalCookie.getUserID())) {
			   //登录人与当前ID保持一致
				String myClsId=LocalCookie.getClassId();
				if(!StringUtil.isEmpty(myClsId)){
					for(StudentBean stu:getStudentList()){
						if(stu!=null&&myClsId.equals(stu.getClassID())){
							user=stu;
							break;
						}
					}
				}
			}
			if(user==null){
				String stuID = getDefaultStuID();
				if (StringUtil.isEmpty(stuID)) {
					if (getStudentList().get(0) != null) {
						user = getStudentList().get(0);
						// Returns right away, which skips the id search and the fallback below.
						return getStudentList().get(0);
					}
				}

				for (StudentBean stu : getStudentList()) {
					if (stu != null && stuID.equals(stu.getUserID())) {
						user = stu;
						break;
					}
				}
			}
			if (user == null) {
				// This fallback can still return null if the list's first element is null.
				user = getStudentList().get(0);
			}
		}
		return user;
	}

	/**
	 * 家长列表
	 */
	private ArrayList<PersonBean> ParentList;

	public ArrayList<PersonBean> getParentList() {
		return ParentList;
	}

	public void setParentList(ArrayList<PersonBean> parentList) {
		this.ParentList = parentList;
	}

	/**
	 * 孩子列表
	 */
	private ArrayList<StudentBean> StudentList;

	/**
	 * 孩子列表
	 */
	public ArrayList<StudentBean> getStudentList() {
		return StudentList;
	}

	public void setStudentList(ArrayList<StudentBean> studentList) {
		this.StudentList = studentList;
	}

	public String getUserToken() {
		return UserToken;
	}

	public void setUserToken(String userToken) {
		UserToken = userToken;
	}

	public String getPwd() {
		return Pwd;
	}

	public void setPwd(String pwd) {
		this.Pwd = pwd;
	}

	public String getSignature() {
		return Signature;
	}

	public void setSignature(String signature) {
		this.Signature = signature;
	}

	// 大头像
	public String getProfilePhoto() {
		return ProfilePhoto;
	}

	public String getProfilePhoto_Big() {
		// This is the same rewrite as getBigPhotoPath, applied to ProfilePhoto. For example,
		// ".../s_7.png" becomes ".../b_7.png", and an empty path gives "".
		return !StringUtil.isEmpty(ProfilePhoto) ? ProfilePhoto.replace("/s_",
				"/b_") : "";
	}

	public void setProfilePhoto(String profilePhoto) {
		this.ProfilePhoto = profilePhoto;
	}

	public int getPublishPower() {
		return PublishPower;
	}

	public void setPublishPower(int publishPower) {
		this.PublishPower = publishPower;
	}

	/**
	 * 判断用户是否有权限
	 * 
	 * @param p
	 */
	public boolean hasPower(EnumPower p) {
		// p.getPower()与当前用户权限按位取与
		if (p == null) {
			return false;
		}

		// A zero power would otherwise always pass, because PublishPower & 0 equals 0.
		if (p.getPower() <= 0) {
			return false;
		}

		// Every bit of the requested power must be set in PublishPower. For example, PublishPower
		// 6 (binary 110) with power 2 (010) gives 6 & 2 = 2, which is true. With power 3 (011) it
		// gives 6 & 3 = 2, which is not 3, so false.
		if ((PublishPower & p.getPower()) == p.getPower()) {
			return true;
		}
		return false;
	}

	/**
	 * 判断用户是否有任意一个权限
	 * 
	 * @param powers
	 */
	public boolean hasOnePower(EnumPower... powers) {
		boolean result = false;
		// The loop stops at the first power that passes. An empty argument list returns false, and
		// null entries count as not held because hasPower rejects them.
		for (int i = 0; i < powers.length; i++) {
			EnumPower p = powers[i];
			if (hasPower(p)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 判断用户是否拥有全部的权限
	 * 
	 * @param powers
	 */
	public boolean hasAllPower(EnumPower... powers) {
		boolean result = false;
		long powAdd = 0;
		// The powers are OR-ed into one mask, and then all of its bits are checked at once. For
		// example, powers 1 and 4 give mask 5, and PublishPower 7 passes because 7 & 5 = 5. With
		// no arguments the mask is 0, so the result is true.
		for (EnumPower p : powers) {
			// 按位或进行权限组合
			powAdd |= p.getPower();
		}
		// 对组合权限进行判断
		if ((PublishPower & powAdd) == powAdd) {
			result = true;
		}
		return result;
	}

	public ArrayList<String> getPublishGrad() {
		return PublishGrad;
	}

	public void setPublishGrad(ArrayList<String> publishGrad) {
		this.PublishGrad = publishGrad;
	}

}
