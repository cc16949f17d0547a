/* Stand-in for the LeanCloud SDK, the cloud service run in-process: a conversation (id, name, members, attributes) seen by one client. */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationMemberCountCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AVIMConversation {
	/** The service's conversations in creation order (unbound records); guarded by AVIMClient.class. */
	static final List<AVIMConversation> all = new ArrayList<>();

	private final AVIMClient client;
	private final String conversationId;
	private final String name;
	final List<String> members; // shared by every client's view of this conversation
	final Map<String, Object> attributes;

	private AVIMConversation(AVIMClient client, String id, String name, List<String> members, Map<String, Object> attributes) {
		this.client = client;
		this.conversationId = id;
		this.name = name;
		this.members = members;
		this.attributes = attributes;
	}

	static AVIMConversation create(AVIMClient creator, String name, List<String> members, Map<String, Object> attributes) {
		AVIMConversation record = new AVIMConversation(null, UUID.randomUUID().toString().replace("-", ""), name,
				members, attributes == null ? new HashMap<String, Object>() : new HashMap<>(attributes));
		synchronized (AVIMClient.class) {
			all.add(record);
		}
		return record.bind(creator);
	}

	/** This conversation as seen by the given client. */
	AVIMConversation bind(AVIMClient c) {
		return new AVIMConversation(c, conversationId, name, members, attributes);
	}

	public String getConversationId() {
		return conversationId;
	}

	public String getName() {
		return name;
	}

	public Object getAttribute(String key) {
		synchronized (AVIMClient.class) {
			return attributes.get(key);
		}
	}

	public List<String> getMembers() {
		synchronized (AVIMClient.class) {
			return new ArrayList<>(members);
		}
	}

	public void getMemberCount(final AVIMConversationMemberCountCallback callback) {
		final int count;
		synchronized (AVIMClient.class) {
			count = members.size();
		}
		AVIMClient.post(() -> callback.done(count, null));
	}

	public void join(final AVIMConversationCallback callback) {
		synchronized (AVIMClient.class) {
			if (!members.contains(client.getClientId())) {
				members.add(client.getClientId());
			}
		}
		if (callback != null) {
			AVIMClient.post(() -> callback.done(null));
		}
	}

	public void quit(final AVIMConversationCallback callback) {
		synchronized (AVIMClient.class) {
			members.remove(client.getClientId());
		}
		if (callback != null) {
			AVIMClient.post(() -> callback.done(null));
		}
	}

	/** Stamps the message and hands it to every other member's open client; the sender must be an open member. */
	public void sendMessage(final AVIMMessage message, final AVIMConversationCallback callback) {
		AVIMException error = AVIMClient.checkNetwork();
		List<AVIMClient> receivers = new ArrayList<>();
		synchronized (AVIMClient.class) {
			if (error == null && !(client.opened && members.contains(client.getClientId()))) {
				error = new AVIMException(4401, "发送者未登录或不在对话中");
			}
			if (error == null) {
				message.setTimestamp(System.currentTimeMillis());
				for (AVIMClient c : AVIMClient.clients.values()) {
					// Only members whose client is open at this moment get a copy and nothing is
					// kept for the others, whereas the service keeps a message for offline members
					// and pushes it at their next login.
					if (c.opened && !c.getClientId().equals(client.getClientId()) && members.contains(c.getClientId())) {
						receivers.add(c);
					}
				}
			}
		}
		final AVIMException result = error;
		AVIMClient.post(() -> callback.done(result));
		for (final AVIMClient c : receivers) {
			final AVIMMessage copy = new AVIMMessage();
			copy.setContent(message.getContent());
			copy.setTimestamp(message.getTimestamp());
			final AVIMConversation seen = bind(c);
			AVIMClient.post(() -> {
				AVIMMessageHandler handler = AVIMMessageManager.defaultHandler;
				if (handler != null) {
					handler.onMessage(copy, seen, c);
				}
			});
		}
	}
}
