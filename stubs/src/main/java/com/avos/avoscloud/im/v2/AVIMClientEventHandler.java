/* Stand-in for the LeanCloud SDK, the cloud service run in-process: hears of a client put offline (code 4111). */
package com.avos.avoscloud.im.v2;

public abstract class AVIMClientEventHandler {
	public abstract void onConnectionPaused(AVIMClient client);

	public abstract void onConnectionResume(AVIMClient client);

	public abstract void onClientOffline(AVIMClient client, int code);
}
