/* Stand-in for the LeanCloud SDK, the cloud service run in-process: a query over the service's conversations. */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVIMConversationQuery {
	private final AVIMClient client;
	private final Map<String, Object> equalTo = new HashMap<>();
	private final Map<String, Collection<?>> containedIn = new HashMap<>();
	private final Map<String, Collection<?>> notContainedIn = new HashMap<>();
	private Set<String> exactMembers;
	private final List<String> someMembers = new ArrayList<>();
	private int limit = 10;
	private AVQuery.CachePolicy policy;

	AVIMConversationQuery(AVIMClient client) {
		this.client = client;
	}

	public AVIMConversationQuery whereEqualTo(String key, Object value) {
		equalTo.put(key, value);
		return this;
	}

	public AVIMConversationQuery whereContainsIn(String key, Collection<?> values) {
		containedIn.put(key, new ArrayList<>(values));
		return this;
	}

	public AVIMConversationQuery whereNotContainsIn(String key, Collection<?> values) {
		notContainedIn.put(key, new ArrayList<>(values));
		return this;
	}

	/** Members are exactly these. */
	public AVIMConversationQuery withMembers(List<String> members) {
		exactMembers = new HashSet<>(members);
		return this;
	}

	/** Members include all of these. */
	public AVIMConversationQuery containsMembers(List<String> members) {
		someMembers.addAll(members);
		return this;
	}

	public AVIMConversationQuery setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	/**
	 * The policy is kept but findInBackground never reads it, so every query reads the in-process
	 * list; in the SDK the cache policy chooses between the local cache and the network.
	 */
	public AVIMConversationQuery setQueryPolicy(AVQuery.CachePolicy policy) {
		this.policy = policy;
		return this;
	}

	/** Finds matching conversations, oldest first, at most the limit, as seen by this query's client. */
	public void findInBackground(final AVIMConversationQueryCallback callback) {
		final List<AVIMConversation> found = new ArrayList<>();
		synchronized (AVIMClient.class) {
			for (AVIMConversation c : AVIMConversation.all) {
				if (found.size() < limit && matches(c)) {
					found.add(c.bind(client));
				}
			}
		}
		AVIMClient.post(() -> callback.done(found, null));
	}

	private boolean matches(AVIMConversation c) {
		for (Map.Entry<String, Object> e : equalTo.entrySet()) {
			Object v = value(c, e.getKey());
			if (v == null ? e.getValue() != null : !v.equals(e.getValue())) {
				return false;
			}
		}
		for (Map.Entry<String, Collection<?>> e : containedIn.entrySet()) {
			if (!e.getValue().contains(value(c, e.getKey()))) {
				return false;
			}
		}
		for (Map.Entry<String, Collection<?>> e : notContainedIn.entrySet()) {
			if (e.getValue().contains(value(c, e.getKey()))) {
				return false;
			}
		}
		return (exactMembers == null || exactMembers.equals(new HashSet<>(c.members))) && c.members.containsAll(someMembers);
	}

	/** A queried field: the name, or an attribute. */
	private static Object value(AVIMConversation c, String key) {
		return "name".equals(key) ? c.getName() : c.attributes.get(key);
	}
}
