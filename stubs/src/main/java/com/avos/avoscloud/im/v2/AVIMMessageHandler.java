/* Stand-in for the LeanCloud SDK, the cloud service run in-process: receives messages on the main looper. */
package com.avos.avoscloud.im.v2;

public abstract class AVIMMessageHandler {
	public abstract void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client);

	public abstract void onMessageReceipt(AVIMMessage message, AVIMConversation conversation, AVIMClient client);
}
