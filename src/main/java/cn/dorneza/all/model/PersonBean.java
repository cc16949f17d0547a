/*
 * Holds a person's profile: login name, id, name, small photo path, birthday, age, class, sex and
 * user type. Two accessors derive values instead of returning fields. getBigPhotoPath rewrites the
 * small photo URL into its large form. getSexString maps the numeric sex code to a localized
 * string resource through StringUtil.
 */
package cn.dorneza.all.model;

import cn.dorneza.daydayup.R;
import cn.dorneza.daydayup.util.StringUtil;

import java.io.Serializable;

/**
 * UserBean extends this class, so these fields and helpers also apply to the logged-in account.
 */
public class PersonBean extends HttpStatus implements Serializable {

	// 登录账号
	private String LoginName;

	private String UserID;
	private String UserName;
	private String SmallPhotoPath;
	/**
	 * 生日
	 */
	private String Birthday;
	/**
	 * 年龄
	 */
	private int Age;
	/**
	 * ClassName
	 */
	private String ClassName;
	/**
	 * 性别 1为女 2位男
	 */
	private int Sex;
    /**
     * 用户类型
     */
    private int UserType;
    
    public String getClassName() {
		return ClassName;
	}

	public void setClassName(String className) {
		this.ClassName = className;
	}

	public String getBirthday() {
		return Birthday;
	}

	public void setBirthday(String birthday) {
		this.Birthday = birthday;
	}

	/**
	 * Age is stored on its own and is not computed from Birthday.
	 */
	public int getAge() {
		return Age;
	}

	public void setAge(int age) {
		this.Age = age;
	}
    
    public int getUserType(){
    	return UserType;
    }
    
    public void setUserType(int userType){
    	this.UserType=userType;
    }
    
	/**
	 * Every "/s_" in the path is replaced with "/b_". For example, ".../s_42.jpg" becomes
	 * ".../b_42.jpg". A path StringUtil.isEmpty treats as empty yields "" rather than null.
	 */
	public String getBigPhotoPath() {
		return !StringUtil.isEmpty(SmallPhotoPath) ? SmallPhotoPath.replace(
				"/s_", "/b_") : "";
	}
   
	public String getLoginName() {
		return LoginName;
	}
	public void setLoginName(String loginName) {
		this.LoginName = loginName;
	}
	
	/**
	 * 账号唯一ID
	 */
	public String getUserID() {
		return UserID;
	}

	/**
	 * The parameter iD is stored as UserID unchanged.
	 */
	public void setUserID(String iD) {
		this.UserID = iD;
	}

	/**
	 * 用户名
	 */
	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		this.UserName = userName;
	}

	/**
	 * 头像地址
	 */
	public String getSmallPhotoPath() {
		return this.SmallPhotoPath;
	}

	public void setSmallPhotoPath(String smallPhotoPath) {
		this.SmallPhotoPath = smallPhotoPath;
	}

	public int getSex() {
		return Sex;
	}
    
	public String getSexString(){
		// The sex_none text is the default. Only codes 1 and 2 override it, so 0 or any unknown
		// code keeps the default.
		String sexText=StringUtil.getString(R.string.sex_none);
		switch(this.Sex){
		case 1:
			// The resource name sex_fremale is used here as it stands.
			sexText=StringUtil.getString(R.string.sex_fremale);
			break;
		case 2:
			sexText=StringUtil.getString(R.string.sex_male);
			break;
		}
		return sexText;
	}

	public void setSex(int sex) {
		this.Sex = sex;
	}

}
