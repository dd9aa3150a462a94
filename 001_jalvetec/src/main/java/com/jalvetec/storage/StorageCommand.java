package com.jalvetec.storage;

/**
 * The command of a remote storage Payload: a client's registration, or a
 * change of a stored object (sent by a client, pushed back to every client).
 */
public enum StorageCommand {
	REGISTER, UNREGISTER, ADD, UPDATE, DELETE
}
