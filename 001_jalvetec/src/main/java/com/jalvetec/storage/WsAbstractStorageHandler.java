/*
 * Wraps a database behind generic add, update and delete calls and tells listeners about changes
 * that succeed. Each operation opens a fresh connection from databaseManager, delegates to
 * storageManager, and closes the connection in a finally block; any exception is logged and turned
 * into a false result instead of propagating. Only after the connection is closed, and only if the
 * call reported success, does fireStorageEvent run, passing the object or list to every registered
 * StorageListener in the order they were added.
 */
package com.jalvetec.storage;

import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsDatabaseStorageManager;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.util.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for all storage handlers. A storage handler is associated with a specific database.
 *
 */
public abstract class WsAbstractStorageHandler {
	/**
	 * Shared by all operations; the constructor sets its auto-commit mode.
	 */
	protected WsDatabaseStorageManager storageManager = new WsDatabaseStorageManager();
	protected WsDatabaseManager databaseManager = null;
	/**
	 * Listeners are not deduplicated, so adding the same one twice makes it receive each event
	 * twice.
	 */
	protected List<StorageListener> listeners = new ArrayList<StorageListener>();
	
	protected Logger logger = Logger.getLogger("com.jalvetec.sql");

	/**
	 * @param driver
	 * @param url
	 * @param username
	 * @param password
	 * @throws SQLException
	 */
	public WsAbstractStorageHandler(String driver, String url, String username, String password) throws SQLException {
		// Connection details are consumed here; every operation later asks this manager for a new
		// connection.
		this.databaseManager = WsDatabaseManager.createManager(driver, url, username, password);
		// Auto-commit is turned on only when the database is Oracle.
		this.storageManager.setAutoCommit(databaseManager.isOracle());
	}

    /**
     * Adds an object (which is a subclass of WsStorageObject) to the database.
     * @param t
     * @see WsStorageObject
     */
    public <T extends WsStorageObject> boolean addObject(T t) {
    	boolean success = false;
    	Connection c = null;
    	try {
        	c = databaseManager.openConnection();
    		// The assignment inside the condition both records the result for the event check
    		// below and picks the log branch.
    		if (success = storageManager.addObject(c, t)) {
    			logger.fine("Object "+objectLabel(t)+" was added successfully");
    		} else {
            	logger.warning("Failed to add object "+objectLabel(t));
        	}
		} catch (Exception e) {
        	// An exception leaves success false, so no event fires and the caller just sees false.
        	if (logger.isLoggable(Level.WARNING)) {
            	logger.warning("Failed to add object "+objectLabel(t));
            	logger.log(Level.WARNING, e.getMessage(), e);
        	}
		} finally {
			// Runs on success and failure alike, including when openConnection threw and c is
			// still null.
			WsDatabaseUtils.closeConnection(c);
		}
		
		// Listeners are notified after the connection is released, so their work does not keep it
		// open.
		if (success) {
			fireStorageEvent(EventType.Add, t);
		}

		return success;
    }

    public <T extends WsStorageObject> boolean updateObject(T t) {
    	boolean success = false;
    	Connection c = null;
    	try {
        	c = databaseManager.openConnection();
    		if (success = storageManager.updateObject(c, t)) {
        		if (logger.isLoggable(Level.INFO)) {
        			logger.fine("Object "+objectLabel(t)+" was updated successfully");
        		}
    		} else {
            	if (logger.isLoggable(Level.WARNING)) {
                	logger.warning("Failed to update object "+objectLabel(t));
            	}
        	}
		} catch (Exception e) {
        	if (logger.isLoggable(Level.WARNING)) {
            	logger.warning("Failed to update object "+objectLabel(t));
            	logger.log(Level.WARNING, e.getMessage(), e);
        	}
		} finally {
			WsDatabaseUtils.closeConnection(c);
		}
		if (success) {
			fireStorageEvent(EventType.Update, t);
		}

		return success;
    }

    /**
     * Updates a whole list in one storageManager call and fires a single list event on success.
     */
    public <T extends WsStorageObject> boolean updateObjects(List<T> t) {
    	boolean success = false;
    	Connection c = null;
    	try {
        	c = databaseManager.openConnection();
    		// The class of the first element is used for the whole list; an empty list makes
    		// get(0) throw inside the try, so the method logs and returns false.
    		if (success = storageManager.updateObjects(c, (Class<T>)t.get(0).getClass(), t)) {
        		if (logger.isLoggable(Level.INFO)) {
        			logger.fine("Object "+t.get(0).getClass()+" was updated successfully");
        		}
    		} else {
            	if (logger.isLoggable(Level.WARNING)) {
                	logger.warning("Failed to update object "+t.get(0).getClass());
            	}
        	}
		} catch (Exception e) {
        	if (logger.isLoggable(Level.WARNING)) {
            	// Reports the list size, for example "Failed to update 3 objects" for three
            	// elements.
            	logger.warning("Failed to update "+t.size()+" objects");
            	logger.log(Level.WARNING, e.getMessage(), e);
        	}
		} finally {
			WsDatabaseUtils.closeConnection(c);
		}
		if (success) {
			fireStorageEvent(EventType.Update, t);
		}
		
		return success;
    }

    /**
     * Deletes an object from the database.  The object must be a subclass of WsStorageObject.
     * @param t
     * @see WsStorageObject
     */
    public <T extends WsStorageObject> boolean deleteObject(T t) {
    	boolean success = false;
    	Connection c = null;
    	
    	try {
        	c = databaseManager.openConnection();
    		// As in addObject, the assignment drives both the log branch and the event check.
    		if (success=storageManager.deleteObject(c,t)) {
        		if (logger.isLoggable(Level.INFO)) {
        			logger.fine("object "+objectLabel(t)+" was deleted successfully");
        		}
    		} else {
                if (logger.isLoggable(Level.WARNING)) {
                	logger.warning("Failed to delete object "+objectLabel(t));
            	}
    		}
		} catch (Exception e) {
        	if (logger.isLoggable(Level.WARNING)) {
            	logger.warning("Failed to delete object "+objectLabel(t));
            	logger.log(Level.WARNING, e.getMessage(), e);
        	}
		} finally {
			WsDatabaseUtils.closeConnection(c);
		}

		if (success) {
			// Listeners receive the deleted object itself, so they can still read its key after it
			// is removed from the database.
			fireStorageEvent(EventType.Delete, t);
		}
		
		return success;
    }

    /**
     * Adds a StorageListener.
     * @param l
     */
    public void addStorageListener(StorageListener l) {
    	listeners.add(l);
    }

    /**
     * Removes a StorageListener
     * @param l
     */
    public void removeStorageListener(StorageListener l) {
    	listeners.remove(l);
    }

    /**
     * Fires a storage event
     * @param type
     * @param t
     */
    public <T extends WsStorageObject> void fireStorageEvent(EventType type, T t) {
    	// Listeners run synchronously on the caller's thread in registration order; an exception
    	// from one stops the rest and reaches the caller of the storage method, since the firing
    	// happens outside the try.
    	for(StorageListener l : listeners) {
    		l.storageNotification(type, t);
    	}
    }

    /**
     * Fires a storage event
     * @param type
     * @param t
     */
    public <T extends WsStorageObject> void fireStorageEvent(EventType type, List<T> t) {
    	for(StorageListener l : listeners) {
    		l.storageNotification(type, t);
    	}
    }

    /**
     * Returns a string which uniquely identifies the object.
     * @param t
     * @see WsStorageObject
     * @return
     */
    protected <T extends WsStorageObject> String objectLabel(T t) {
    	// Class.toString adds a "class " prefix, so an instance of demo.Item with key 42 gives
    	// "class demo.Item:42".
    	return t.getClass()+":"+t.getKey();
    }
}
