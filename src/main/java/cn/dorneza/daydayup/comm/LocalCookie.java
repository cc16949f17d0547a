package cn.dorneza.daydayup.comm;

import android.content.Context;
import android.content.SharedPreferences;

import cn.dorneza.all.model.LoginInfo_New;
import cn.dorneza.all.model.StudentBean;
import cn.dorneza.all.model.TeachClass;
import cn.dorneza.all.model.UserBean_New;
import cn.dorneza.daydayup.ShareApp;
import cn.dorneza.daydayup.util.AppUtil;
import cn.dorneza.daydayup.util.LogUtil;
import cn.dorneza.daydayup.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 本地存储：偏好设置、对象文件和登录信息
 */
public class LocalCookie {

	private static final String LOGIN_FILE = "LoginInfo.dat";

	/**
	 * 登录信息的内存缓存
	 */
	private static LoginInfo_New mLoginInfo;

	private static SharedPreferences getPreferences() {
		return ShareApp.getInstance().getSharedPreferences(Constants.COOKIE_FILE,
				Context.MODE_PRIVATE);
	}

	public static String getCookie(String key) {
		return getPreferences().getString(key, "");
	}

	public static void setCookie(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public static boolean getCookieB(String key) {
		return getPreferences().getBoolean(key, false);
	}

	public static void setCookieB(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	/**
	 * 读取对象文件；文件不存在、无法读取或类型不符（cls 不为 null 时）返回 null
	 */
	public static synchronized Object getObject(String file, Class<?> cls) {
		File f = new File(ShareApp.getInstance().getFilesDir(), file);
		if (!f.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(f));
			Object obj = in.readObject();
			return cls == null || cls.isInstance(obj) ? obj : null;
		} catch (Exception e) {
			LogUtil.e("getObject " + file + ": " + e);
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 保存对象文件；obj 为 null 时删除文件
	 */
	public static synchronized void saveObject(Object obj, String file) {
		File f = new File(ShareApp.getInstance().getFilesDir(), file);
		if (obj == null) {
			f.delete();
			return;
		}
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(f));
			out.writeObject(obj);
		} catch (Exception e) {
			LogUtil.e("saveObject " + file + ": " + e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 保存登录信息。服务器不返回密码，同一账号沿用已保存的密码（重新登录要用）
	 */
	public static void saveLoginInfo(LoginInfo_New info) {
		UserBean_New old = getUser();
		UserBean_New user = info.getUserInfo();
		if (user != null && StringUtil.isEmpty(user.getPwd()) && old != null
				&& user.getLoginName() != null
				&& user.getLoginName().equals(old.getLoginName())) {
			user.setPwd(old.getPwd());
		}
		mLoginInfo = info;
		saveObject(info, LOGIN_FILE);
	}

	public static LoginInfo_New getLoginInfo() {
		if (mLoginInfo == null) {
			mLoginInfo = (LoginInfo_New) getObject(LOGIN_FILE, LoginInfo_New.class);
		}
		return mLoginInfo;
	}

	public static UserBean_New getUser() {
		LoginInfo_New info = getLoginInfo();
		return info == null ? null : info.getUserInfo();
	}

	public static String getUserID() {
		UserBean_New user = getUser();
		return user == null || user.getUserID() == null ? "" : user.getUserID();
	}

	/**
	 * 当前班级ID（用户的默认班级）
	 */
	public static String getClassId() {
		UserBean_New user = getUser();
		return user == null || user.getDefaultClassID() == null ? "" : user
				.getDefaultClassID();
	}

	/**
	 * 当前班级名称：先找任教班级，再找孩子所在班级
	 */
	public static String getClassName() {
		UserBean_New user = getUser();
		String cid = getClassId();
		if (user != null && !StringUtil.isEmpty(cid)) {
			if (user.getTeachClass() != null) {
				for (TeachClass c : user.getTeachClass()) {
					if (c != null && cid.equals(c.getClassID()))
						return c.getClassName();
				}
			}
			if (user.getStudentList() != null) {
				for (StudentBean s : user.getStudentList()) {
					if (s != null && cid.equals(s.getClassID()))
						return s.getClassName();
				}
			}
		}
		return "";
	}

	public static String getCompanyID() {
		LoginInfo_New info = getLoginInfo();
		return info == null || info.getCompanyID() == null ? "" : info.getCompanyID();
	}

	public static String getLoginPhone() {
		UserBean_New user = getUser();
		return user == null || user.getLoginName() == null ? "" : user.getLoginName();
	}

	/**
	 * 是否有已登录的用户
	 */
	public static boolean isLoginAuth() {
		UserBean_New user = getUser();
		return user != null && !StringUtil.isEmpty(user.getUserToken());
	}

	/**
	 * 只清除内存缓存，下次从文件重新读取（不是退出登录）
	 */
	public static void ClearLoginInfo() {
		mLoginInfo = null;
	}

	/**
	 * 消息提醒是否开启（默认开启）
	 */
	public static boolean isMsgCenterEnabled() {
		return getPreferences().getBoolean("msg_center_enabled", true);
	}

	/**
	 * 语音文件的本地路径
	 */
	public static String getLocalPath(String name) {
		return AppUtil.getSdCardFloder("voice") + "/" + name;
	}

	/**
	 * 图片存储目录，以 / 结尾
	 */
	public static String getStoragePathPhoto() {
		return AppUtil.getSdCardFloder("photo") + "/";
	}

	public static void setFirstStart() {
		setCookieB("first_start_done", true);
	}

	public static boolean isFirstStart() {
		return !getCookieB("first_start_done");
	}
}
