/* Stand-in for the LeanCloud SDK, the cloud service run in-process: a stored object (class, id, fields). */
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AVObject {
	/** The service's stored objects, by "className/objectId". */
	public static final Map<String, AVObject> saved = new HashMap<>();

	private final String className;
	private String objectId;
	private final Map<String, Object> data = new HashMap<>();

	public AVObject(String className) {
		this.className = className;
	}

	public static AVObject createWithoutData(String className, String objectId) {
		AVObject obj = new AVObject(className);
		obj.objectId = objectId;
		return obj;
	}

	public synchronized String getObjectId() {
		return objectId;
	}

	public synchronized Object get(String key) {
		return data.get(key);
	}

	public synchronized void put(String key, Object value) {
		data.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public synchronized void addAllUnique(String key, Collection<?> values) {
		List<Object> list = data.get(key) instanceof List ? (List<Object>) data.get(key) : new ArrayList<Object>();
		for (Object v : values) {
			if (!list.contains(v)) {
				list.add(v);
			}
		}
		data.put(key, list);
	}

	public void saveInBackground() {
		synchronized (saved) {
			synchronized (this) {
				if (objectId == null) {
					objectId = UUID.randomUUID().toString().replace("-", "");
				}
				saved.put(className + "/" + objectId, this);
			}
		}
	}

	public void deleteInBackground() {
		synchronized (saved) {
			saved.remove(className + "/" + objectId);
		}
	}
}
