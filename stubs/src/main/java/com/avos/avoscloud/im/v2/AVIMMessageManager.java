/* Stand-in for the LeanCloud SDK, the cloud service run in-process: the one handler every received message goes to. */
package com.avos.avoscloud.im.v2;

public class AVIMMessageManager {
	static volatile AVIMMessageHandler defaultHandler;

	public static void registerDefaultMessageHandler(AVIMMessageHandler handler) {
		defaultHandler = handler;
	}
}
