/*
 * Plain event object describing one progress notification: its ID, title, message, percent done
 * and a flag. The constructor copies each argument into the matching public field.
 */
package cn.dorneza.daydayup.events;

/**
 * 上传进度通知
 */
public class ProgressChangeEvent {

	/** 通知ID */
	public int nid;

	public String ntitle;

	public String nmsg;

	/** 进度（百分比） */
	public int plength;

	/** 通知标志位（UploadBBsThread.FLAG_*） */
	public int Acation_FLAG;

	public ProgressChangeEvent(int nid, String ntitle, String nmsg, int plength, int flag) {
		this.nid = nid;
		this.ntitle = ntitle;
		this.nmsg = nmsg;
		this.plength = plength;
		this.Acation_FLAG = flag;
	}
}
