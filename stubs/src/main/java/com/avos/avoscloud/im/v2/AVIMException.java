/* Stand-in for the LeanCloud SDK, the cloud service run in-process: an IM error with its code. */
package com.avos.avoscloud.im.v2;

public class AVIMException extends Exception {
	private final int code;

	public AVIMException(int code, String message) {
		super(message);
		this.code = code;
	}

	public AVIMException(Throwable cause) {
		super(cause);
		this.code = -1;
	}

	public int getCode() {
		return code;
	}
}
