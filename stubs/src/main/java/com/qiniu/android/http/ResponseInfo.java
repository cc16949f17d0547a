/* Stand-in for Qiniu's upload SDK (whose default setup calls fixed public addresses): the result of one upload. */
package com.qiniu.android.http;

public class ResponseInfo {
	/** HTTP 状态码；网络异常时为 -1 */
	public final int statusCode;
	/** 出错原因；成功时为 null */
	public final String error;

	public ResponseInfo(int statusCode, String error) {
		this.statusCode = statusCode;
		this.error = error;
	}

	public boolean isOK() {
		return statusCode == 200 && error == null;
	}
}
