/*
 * Defines the callback through which storage add, update and delete events reach listeners, for
 * single objects or lists.
 */
package com.jalvetec.storage;

import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.util.EventType;

import java.util.List;

public interface StorageListener {
	<T extends WsStorageObject> void storageNotification(EventType type,T t);
	<T extends WsStorageObject> void storageNotification(EventType type,List<T> t);
}
