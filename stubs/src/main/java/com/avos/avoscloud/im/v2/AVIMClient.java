/* Stand-in for the LeanCloud SDK, the cloud service run in-process: IM clients by (client id, tag); one open per id. */
package com.avos.avoscloud.im.v2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVIMClient {
	/** Every instance ever made, by "clientId/tag"; guarded by AVIMClient.class, as is all the service's state. */
	static final Map<String, AVIMClient> clients = new HashMap<>();
	private static volatile AVIMClientEventHandler eventHandler;
	public static int timeoutInSecs;

	private final String clientId;
	private final String tag;
	boolean opened;

	private AVIMClient(String clientId, String tag) {
		this.clientId = clientId;
		this.tag = tag;
	}

	public static synchronized AVIMClient getInstance(String clientId, String tag) {
		AVIMClient client = clients.get(clientId + "/" + tag);
		if (client == null) {
			client = new AVIMClient(clientId, tag);
			clients.put(clientId + "/" + tag, client);
		}
		return client;
	}

	public static void setTimeoutInSecs(int secs) {
		timeoutInSecs = secs;
	}

	public static void setClientEventHandler(AVIMClientEventHandler handler) {
		eventHandler = handler;
	}

	public String getClientId() {
		return clientId;
	}

	/** Opens this client; another open instance of the same client id goes offline with code 4111. */
	public void open(final AVIMClientCallback callback) {
		final AVIMException error = checkNetwork();
		if (error == null) {
			synchronized (AVIMClient.class) {
				for (final AVIMClient other : clients.values()) {
					if (other != this && other.opened && other.clientId.equals(clientId)) {
						other.opened = false;
						post(() -> {
							if (eventHandler != null) {
								eventHandler.onClientOffline(other, 4111);
							}
						});
					}
				}
				opened = true;
			}
		}
		post(() -> callback.done(this, error));
	}

	public void close(final AVIMClientCallback callback) {
		synchronized (AVIMClient.class) {
			opened = false;
		}
		if (callback != null) {
			post(() -> callback.done(this, null));
		}
	}

	public AVIMConversationQuery getQuery() {
		return new AVIMConversationQuery(this);
	}

	/** Creates a conversation whose members are the given ids and this client's. */
	public void createConversation(List<String> members, String name, Map<String, Object> attributes,
			final AVIMConversationCreatedCallback callback) {
		List<String> all = new ArrayList<>(members);
		if (!all.contains(clientId)) {
			all.add(clientId);
		}
		final AVIMConversation conv = AVIMConversation.create(this, name, all, attributes);
		post(() -> callback.done(conv, null));
	}

	/** Delivers a result on the main looper, as the SDK does. */
	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** The device must have a connected active network to reach the service. */
	static AVIMException checkNetwork() {
		if (AVOSCloud.applicationContext == null) {
			return new AVIMException(-1, "AVOSCloud 未初始化");
		}
		ConnectivityManager cm = (ConnectivityManager) AVOSCloud.applicationContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? null : new AVIMException(100, "网络连接不可用");
	}
}
