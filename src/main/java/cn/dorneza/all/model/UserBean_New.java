package cn.dorneza.all.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 登录用户：UserBean 加上订阅的主题
 */
public class UserBean_New extends UserBean implements Serializable {

	/**
	 * 订阅的主题ID
	 */
	private ArrayList<String> Subscribes;

	public ArrayList<String> getSubscribes() {
		return Subscribes;
	}

	public void setSubscribes(ArrayList<String> subscribes) {
		this.Subscribes = subscribes;
	}
}
