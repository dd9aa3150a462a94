package com.jalvetec.security.admin.sql;

import com.jalvetec.util.ErrorMessage;

import java.sql.Connection;
import java.util.Collection;
import java.util.Vector;

/**
 * Base of the handlers of the security tables. handle() runs one operation on
 * the connection given by setConnection: 1 add, 2 add all, 3 remove, 4 update,
 * 5 get, 6 get all. Errors are returned as ErrorMessage objects.
 */
public abstract class WsAdminTableHandler {

	public static final ErrorMessage WRONG_DETAILS_OBJECT = new ErrorMessage("Wrong details object");

	public static final ErrorMessage NULL_DATA = new ErrorMessage("Null data");

	protected Connection connection;

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Object handle(Object data, int op) {
		switch (op) {
		case 1:
			return add(data);
		case 2:
			return addAll(data);
		case 3:
			return remove(data);
		case 4:
			return update(data);
		case 5:
			return get(data);
		case 6:
			return getAll(data);
		default:
			return WRONG_DETAILS_OBJECT;
		}
	}

	protected abstract Object add(Object data);

	/** Adds each element of a collection; gives the results of add() in order. */
	protected Object addAll(Object data) {
		if (data == null) {
			return NULL_DATA;
		}
		if (!(data instanceof Collection<?>)) {
			return WRONG_DETAILS_OBJECT;
		}
		Vector<Object> results = new Vector<Object>();
		for (Object element : (Collection<?>) data) {
			results.add(add(element));
		}
		return results;
	}

	protected abstract Object get(Object data);

	protected abstract Object getAll(Object data);

	protected abstract Object update(Object data);

	protected abstract Object remove(Object data);
}
