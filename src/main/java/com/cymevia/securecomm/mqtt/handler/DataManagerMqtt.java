/*
 * Keeps group keys by group id in one static map for the whole process; lookups of unknown ids
 * return null.
 */
package com.cymevia.securecomm.mqtt.handler;

import com.cymevia.securecomm.db.data.GroupKey;

import java.util.HashMap;

public class DataManagerMqtt {

	private static HashMap<Long, GroupKey> groupKeyHashMap = new HashMap<>();

	public static GroupKey getGroupKey(long grpId) {
		if (groupKeyHashMap.containsKey(grpId)) {
			return groupKeyHashMap.get(grpId);
		}
		return null;
	}

	public static void delGroupKey(long grpId) {
		if (groupKeyHashMap.containsKey(grpId)) {
			groupKeyHashMap.remove(grpId);
		}
	}

	public static void setGroupKey(long grpId, GroupKey key) {

		// A second set for the same id replaces the earlier key, and storing null makes
		// getGroupKey return null as well.
		groupKeyHashMap.put(grpId, key);
	}
}
