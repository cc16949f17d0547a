/* Stand-in for the LeanCloud SDK, the cloud service run in-process: a message (text content, send time in ms). */
package com.avos.avoscloud.im.v2;

public class AVIMMessage {
	private String content;
	private long timestamp;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
