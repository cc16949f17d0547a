/*
 * Wraps a list of MsgBean. It defines four integer constants for text, voice, photo and location
 * content. setList stores the caller's list reference as it is.
 */
package cn.dorneza.all.model;

import java.util.ArrayList;

/**
 * 消息气泡对象
 * 
 */
public class MsgEntity{

	public static final int PRT_TEXT = 1;
	public static final int PRT_VOICE = 2;
	public static final int PRT_PHOTO = 3;
	public static final int PRT_LOCATION = 4;

	private ArrayList<MsgBean> List;

	public ArrayList<MsgBean> getList() {
		return List;
	}

	public void setList(ArrayList<MsgBean> list) {
		List=list;

	}
}
