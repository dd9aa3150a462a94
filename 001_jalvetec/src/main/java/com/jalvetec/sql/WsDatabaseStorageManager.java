package com.jalvetec.sql;

import com.jalvetec.util.AppConfig;
import com.jalvetec.util.ID;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Object database storage management. Taking care of serializing and expanding all objects that are
 * stored in the database.
 * 
 */
public class WsDatabaseStorageManager {

	private Logger logger;

	/**
	 * Every table carries these two columns as its primary key, and they are read back by their
	 * upper-case names.
	 */
	public static final String KEY_STRING = "OBJECTKEY";
	public static final String PARENT_KEY_STRING = "PARENTKEY";

	public static final String ERRONEOUS_QUERY = "Erroneous query: %1$s";
	public static final String EXECUTING_QUERY = "Executing query: %1$s";

	/**
	 * Must describe the same 14-digit layout as ORACLE_DB_DATE_FORMAT, since getOracleToDateSyntax
	 * formats with this one and Oracle parses with that one. In the Oracle pattern "mm" is month
	 * and "MI" is minutes.
	 */
	public static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final String ORACLE_DB_DATE_FORMAT = "yyyymmddHH24MISS";

	/**
	 * Width of the VARCHAR/VARCHAR2 key columns in the table statements.
	 */
	private static final int KEY_LENGTH = 100;

	/**
	 * Prepended to a column name to find its field and stripped from field names when columns are
	 * collected, so both steps depend on the same value.
	 */
	private String propertyPrefix = "";

	/**
	 * Used for dates bound as strings in addOrReplaceObjects and written as literals in
	 * updateObject with matchProps.
	 */
	private SimpleDateFormat toSQLFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** The last query sql made to the database server. used for debug purposes */
	private String lastQuerySql = "";

	private boolean autoCommit;

	private static final Map<Class<?>, Map<String, Class<?>>> columnsClassCache = new HashMap<Class<?>, Map<String, Class<?>>>();

	/**
	 * Static, so setDatabaseVendor changes SQL generation for every instance at once. MySQL
	 * applies until it is set.
	 */
	private static DatabaseVendor databaseVendor = DatabaseVendor.MYSQL;

	/**
	 * Constructor.
	 */
	public WsDatabaseStorageManager() {
		// Reads storagemanager.autocommit, false when unset. The other constructor takes the flag
		// directly and reads no configuration.
		autoCommit = AppConfig.getInstance().getBoolean("storagemanager.autocommit", false);
		logger = Logger.getLogger(this.getClass().getPackage().getName());
	}

	/**
	 * Constructor.
	 * 
	 * @param autoCommit
	 *            if true all database changes will be committed immediately
	 */
	public WsDatabaseStorageManager(boolean autoCommit) {
		logger = Logger.getLogger(this.getClass().getPackage().getName());
		setAutoCommit(autoCommit);
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * A null or empty list returns false. The table comes from the first element's class and is
	 * used for all elements.
	 */
	public <T extends WsStorageObject> boolean addObjects(Connection c, List<T> objects) throws Exception {

		if (objects != null && !objects.isEmpty()) {
			String table = getObjectTableName(objects.get(0));

			return addObjects(c, objects, table);

		} else {
			return false;
		}

	}

	/**
	 * Same rule for any Collection. A List argument resolves to the List overload at compile time.
	 */
	public <T extends WsStorageObject> boolean addObjects(Connection c, Collection<T> collection) throws Exception {

		if (collection != null && !collection.isEmpty()) {

			Iterator<T> iterator = collection.iterator();
			if (iterator.hasNext()) {
				T firstElement = iterator.next();
				String table = getObjectTableName(firstElement);
				return addObjects(c, collection, table);
			}
		}
		return false;

	}

	/**
	 * Binds v to parameters 1..n in order. A nested WsStorageObject is first written on its own
	 * with its parent key set to the owner's key, updated when updateExicits is true and added
	 * otherwise. The nested object itself is then passed to the builder as the value.
	 */
	private void setPreparedStatement(WsAbstractQueryBuilder b, WsStorageObject object, Connection c, Map<String, Class<?>> columns, Vector<Object> v, boolean updateExicits) throws SecurityException,
	NoSuchFieldException, SQLException {

		for (int i = 0; i < v.size(); i++) {
			Object value = v.elementAt(i);
			if (value instanceof WsStorageObject) {

				((WsStorageObject) value).setParentKey(object.getKey());
				if (updateExicits) {
					updateObject(c, (WsStorageObject) value);
				} else {
					addObject(c, (WsStorageObject) value);
				}
			}
			b.setObject(i + 1, value);

		}

	}

	/**
	 * Adds many objects belonging to the same table.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objects
	 *            Objects.
	 * @param table
	 *            The table to store the objects in.
	 * @return if all objects where added successfully.
	 */
	public <T extends WsStorageObject> boolean addObjects(Connection c, List<T> objects, String table) throws Exception {
		// Objects already stored under the same key and parent key are skipped and count as
		// success. Every object goes to table, using the columns of the first object's class.
		T o = null;

		if (objects.size() > 0) {
			o = objects.get(0);
		} else {
			return false;
		}

		boolean result = true;

		Map<String, Class<?>> columns = getColumnsOfClass(o.getClass());
		WsQueryInsertOrReplace builder = new WsQueryInsertOrReplace(table, columns, c, WsAbstractQueryBuilder.Operators.AND, false);

		try {

			for (T object : objects) {
				if (isObjectExists(c, object.getClass(), object.getKey(), object.getParentKey())) {
					continue;
				}
				Vector<Object> values = getValuesOfObject(columns, object);
				setPreparedStatement(builder, object, c, columns, values, false);

				// A failing object does not stop the loop. The rest are still written, and result
				// reports false.
				try {
					builder.update();
					object.addExtendedData(c, this);
				} catch (Exception e) {
					result = false;
					logger.warning(String.format(ERRONEOUS_QUERY, builder.getQuery()));
					logger.log(Level.FINE, e.getMessage(), e);
				}

			}

		} catch (SQLException ex) {
			logger.log(Level.WARNING, objects.get(0).getClass() + " " + ex.getMessage(), ex);
			result = false;
		} finally {
			builder.close();
		}

		// Commit or rollback runs once, after all objects, so it covers the whole call.
		if (isAutoCommit()) {
			if (result) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return result;
	}

	/**
	 * Adds many objects belonging to the same table.
	 * 
	 * @param c
	 *            Database connection.
	 * @param collection
	 *            Objects.
	 * @param table
	 *            The table to store the objects in.
	 * @return if all objects where added successfully.
	 */
	public <T extends WsStorageObject> boolean addObjects(Connection c, Collection<T> collection, String table) throws Exception {

		// There is no existence check here, unlike the List overload, so a stored key pair reaches
		// the database as a plain INSERT and its failure only makes the result false. The first
		// element, already taken from the iterator, is handled before hasNext is tested.
		T object = null;

		Iterator<T> iterator = collection.iterator();

		if (iterator.hasNext()) {
			object = iterator.next();
		} else {
			return false;
		}

		boolean result = true;

		Map<String, Class<?>> columns = getColumnsOfClass(object.getClass());
		WsQueryInsertOrReplace builder = new WsQueryInsertOrReplace(table, columns, c, WsAbstractQueryBuilder.Operators.AND, false);

		try {

			boolean hasNext = false;
			do {

				Vector<Object> values = getValuesOfObject(columns, object);
				setPreparedStatement(builder, object, c, columns, values, false);

				try {
					builder.update();
					object.addExtendedData(c, this);
				} catch (Exception e) {
					result = false;
					logger.log(Level.INFO, e.getMessage(), e);
				}

				if (iterator.hasNext()) {
					object = iterator.next();
					hasNext = true;
				} else {
					hasNext = false;
				}

			} while (hasNext);

		} catch (SQLException ex) {
			logger.log(Level.WARNING, object.getClass() + " " + ex.getMessage(), ex);
			result = false;
		} finally {
			builder.close();
		}

		if (isAutoCommit()) {
			if (result) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return result;
	}

	/**
	 * Add or replace object to the database.
	 * 
	 * @param c
	 *            connection.
	 * @param object
	 *            Object to add.
	 * @param table
	 *            table of the object.
	 * @param replace
	 *            if will overwrite existing duplicate rows.
	 */
	private boolean addOrReplaceObject(Connection c, WsStorageObject object, String table, boolean replace) {
		// Nested WsStorageObject values are always added, never replaced, even when replace is
		// true, and their outcome does not affect the result. A failed bind does not stop the
		// update from running.
		Map<String, Class<?>> columns = getColumnsOfClass(object.getClass());
		Vector<Object> values = getValuesOfObject(columns, object);

		boolean result = true;

		WsQueryInsertOrReplace builder = new WsQueryInsertOrReplace(table, columns, c, WsAbstractQueryBuilder.Operators.AND, replace);

		int size = values.size();
		for (int i = 0; i < size; i++) {

			if (values.get(i) instanceof WsStorageObject) {
				((WsStorageObject) values.get(i)).setParentKey(object.getKey());
				addObject(c, (WsStorageObject) values.get(i));
			}

			try {
				builder.setObject(i + 1, values.get(i));
			} catch (SQLException ex) {
				logger.log(Level.WARNING, "Table name: " + table + " exception - " + ex.getMessage(), ex);
				result = false;
			}
		}

		try {
			builder.update();
			try {
				object.addExtendedData(c, this);
			} catch (Exception e) {
				result = false;
				logger.log(Level.WARNING, "Exception while saving extended data from " + object.getClass().getName() + ": " + e.getMessage(), e);
			}
		} catch (SQLException ex) {
			// "Duplicate entry" is how MySQL's duplicate-key message begins, so other vendors take
			// the second branch. The branches differ only in what is logged; the result is false
			// either way.
			if (ex.getMessage().indexOf("Duplicate entry") != -1) {
				logger.log(Level.WARNING, ex.getMessage() + ", Table name: " + table);
				result = false;
			} else {
				logger.warning(String.format(ERRONEOUS_QUERY, builder.getQuery()));
				logger.log(Level.WARNING, "Table name: " + table + " can't excute update of " + builder.getQuery() + " exception - " + ex.getMessage(), ex);
				result = false;
			}

		} finally {
			builder.close();
		}

		if (isAutoCommit()) {
			if (result) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return result;
	}

	/**
	 * Batch form: reuses stmt when given and returns the builder's statement so the caller can
	 * pass it into the next call. With batch true the builder is left open, and the caller owns
	 * the returned statement and must close it. The autoCommit step still runs after every call.
	 */
	private PreparedStatement addOrReplaceObject(Connection c, WsStorageObject object, String table, boolean replace, PreparedStatement stmt, boolean batch) {
		Map<String, Class<?>> columns = getColumnsOfClass(object.getClass());
		Vector<Object> values = getValuesOfObject(columns, object);

		boolean result = true;

		WsQueryInsertOrReplace builder = new WsQueryInsertOrReplace(table, columns, c, WsAbstractQueryBuilder.Operators.AND, replace, stmt);

		for (int i = 0; i < values.size(); i++) {

			if (values.get(i) instanceof WsStorageObject) {
				((WsStorageObject) values.get(i)).setParentKey(object.getKey());
				addObject(c, (WsStorageObject) values.get(i));
			}

			try {
				builder.setObject(i + 1, values.get(i));
			} catch (SQLException ex) {
				logger.log(Level.WARNING, "Table name: " + table + " exception - " + ex.getMessage(), ex);
				result = false;
			}
		}

		try {
			builder.update(batch);
			try {
				object.addExtendedData(c, this);
			} catch (Exception e) {
				result = false;
				logger.log(Level.WARNING, "Exception while saving extended data from " + object.getClass().getName() + ": " + e.getMessage(), e);
			}
		} catch (SQLException ex) {
			if (ex.getMessage().indexOf("Duplicate entry") != -1) {
				logger.log(Level.WARNING, ex.getMessage() + ", Table name: " + table);
			} else {
				logger.warning(String.format(ERRONEOUS_QUERY, builder.getQuery()));
				logger.log(Level.WARNING, "Table name: " + table + " can't excute update of " + builder.getQuery() + " exception - " + ex.getMessage(), ex);
			}
			result = false;
		} finally {
			if (!batch) {
				builder.close();
			}
		}

		if (isAutoCommit()) {
			if (result) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return builder.getPreparedStatement();
	}

	/**
	 * Replace database rows with new objects of same table. Note that all found rows matched the
	 * primary key will overwrite the objects.
	 * 
	 * @param c
	 *            Database connection.
	 * @param cl
	 *            class which objects will repleace the old ones.
	 * @param objects
	 *            Objects to replace.
	 * @return true for success of all objects, otherwize one of the objects wasn't replaced.
	 */
	public <T extends WsStorageObject> boolean replaceObjects(Connection c, Class<T> cl, Vector<T> objects) {
		return addOrReplaceObjects(c, cl, objects, getClassTableName(cl), true);
	}

	/**
	 * Add objects rows to database table, the objects should be of the same table. All rows are
	 * sent in a single statement.
	 * 
	 * @param c
	 *            Database connection.
	 * @param cl
	 *            class of the objects.
	 * @param objects
	 *            Objects to add.
	 * @param table
	 *            The table to store the objects in.
	 * @param replace
	 *            if the method will replace existing rows
	 * @return true for success, otherwize failed.
	 */
	@Deprecated
	public <T extends WsStorageObject> boolean addOrReplaceObjects(Connection c, Class<T> cl, Vector<T> objects, String table, boolean replace) {
		// An empty vector counts as success here, while the addObjects overloads return false for
		// empty input.
		if (objects.isEmpty()) {
			return true;
		}
		Map<String, Class<?>> columns = getColumnsOfClass(cl);
		Vector<Vector<?>> vecOfVecVals = new Vector<Vector<?>>();

		Iterator<T> iter = objects.iterator();
		while (iter.hasNext()) {
			T curr = iter.next();
			Vector<Object> currValues = getValuesOfObject(columns, curr);
			vecOfVecVals.add(currValues);
		}

		StringBuffer sql = null;

		if (replace) {
			// REPLACE INTO is MySQL syntax. replaceObject(Connection, WsStorageObject) avoids it
			// on other vendors by deleting and then adding.
			sql = new StringBuffer("REPLACE INTO " + table + "(");
		} else {
			sql = new StringBuffer("INSERT INTO " + table + "(");
		}

		Iterator<String> iter1 = columns.keySet().iterator();
		while (iter1.hasNext()) {
			String fieldName = iter1.next();
			sql.append(fieldName);
			sql.append(',');
		}

		// Replaces the trailing comma of the column list: columns A and B give "INSERT INTO
		// T(A,B)".
		sql.replace(sql.length() - 1, sql.length(), ")");
		sql.append(" VALUES");

		Iterator<T> objsIter = objects.iterator();
		Iterator<Vector<?>> objectsValsIter = vecOfVecVals.iterator();
		List<String> params = new ArrayList<String>();

		// Null values are written as the literal NULL instead of a placeholder. This keeps params,
		// which holds only non-null values, in step with the "?" marks. A row renders like
		// "(?,NULL,?)".
		while (objectsValsIter.hasNext()) {
			sql.append("(");
			Vector<?> values = objectsValsIter.next();
			T currObj = objsIter.next();
			for (int i = 0; i < values.size(); i++) {
				if (values.get(i) != null) {
					sql.append("?");
					if (values.get(i) instanceof Date) {
						params.add(toSQLFormat.format((Date) values.get(i)));
					} else if (values.get(i) instanceof java.sql.Date) {
						params.add(toSQLFormat.format((java.sql.Date) values.get(i)));
					} else if (values.get(i) instanceof WsStorageObject) {
						((WsStorageObject) values.get(i)).setParentKey(currObj.getKey());
						// The nested object is inserted first, with its parent key set to the
						// owning row's key. Only its key is bound in this row.
						addObject(c, (WsStorageObject) values.get(i));
						params.add(((WsStorageObject) values.get(i)).getKey());
					} else if (values.get(i) instanceof Boolean) {
						Boolean b = (Boolean) values.get(i);
						// Booleans are bound as "1"/"0". Every parameter goes through setString,
						// so the database must convert the strings to the column types.
						params.add(b ? "1" : "0");
					} else {
						params.add(String.valueOf(values.get(i)));
					}
					sql.append(',');
				} else {
					sql.append("NULL,");
				}
			}

			// Closes the row with "),". The comma after the last row is removed after the loop, so
			// two rows give " VALUES(?,?),(?,NULL)".
			sql.replace(sql.length() - 1, sql.length(), "),");

		}
		// removing the last comma
		sql.replace(sql.length() - 1, sql.length(), "");
		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}
			lastQuerySql = sql.toString();
			// This path never commits or rolls back, whatever autoCommit says. Failures are logged
			// and return false.
			PreparedStatement s = c.prepareStatement(sql.toString());
			bindParams(s, params);
			s.executeUpdate();
			s.close();
			return true;
		} catch (SQLException ex) {
			logger.log(Level.WARNING, ex.getMessage(), ex);
			logger.warning(String.format(ERRONEOUS_QUERY, sql));
		}
		return false;
	}

	/**
	 * Add object to the database.
	 * 
	 * @param c
	 *            Database connection.
	 * @param object
	 *            Object to add.
	 * @param table
	 *            Table name to store the object.
	 * @return true for success, otherwize failed.
	 */
	public boolean addObject(Connection c, WsStorageObject object, String table) {
		return addOrReplaceObject(c, object, table, false);
	}

	/**
	 * Replace object to the database, overrite existing row if exists.
	 * 
	 * @param c
	 *            Database connection.
	 * @param object
	 *            Object to add.
	 * @param table
	 *            Table name to store the object.
	 * @return true for success, otherwize failed.
	 */
	public boolean replaceObject(Connection c, WsStorageObject object, String table) {
		return addOrReplaceObject(c, object, table, true);
	}

	/**
	 * Returns the table name of the given class.
	 * 
	 * @param cl
	 *            The class.
	 * @return The table name.
	 */
	public String getClassTableName(Class<?> cl) {
		// The table name is the class name without its package. storagemanager.lowercase lowers
		// it, so Foo becomes foo.
		if (AppConfig.getInstance().getBoolean("storagemanager.lowercase", false)) {
			return extractClassName(cl.getName(), cl.getPackage().getName()).toLowerCase();
		} else {
			return extractClassName(cl.getName(), cl.getPackage().getName());
		}
	}

	/**
	 * Return the table name of the given object.
	 * 
	 * @param obj
	 *            The object.
	 * @return The table name.
	 */
	public String getObjectTableName(Object obj) {
		// Uses the runtime class, so a subclass instance goes to its own table.
		return getClassTableName(obj.getClass());
	}

	/**
	 * Returns the properties table name of the given class.
	 * 
	 * @param cl
	 *            The class.
	 * @return The table name.
	 */
	public String getClassPropsTableName(Class<?> cl) {
		// Class Foo gives "Fooprops", or "fooprops" with the lowercase setting.
		return getClassTableName(cl) + "props";
	}

	/**
	 * Add object to the database.
	 * 
	 * @param c
	 *            Database connection.
	 * @param object
	 *            Object to add.
	 * @return true for success, otherwize failed.
	 */
	public boolean addObject(Connection c, WsStorageObject object) {
		String table = getObjectTableName(object);
		return addObject(c, object, table);
	}

	/**
	 * Same ownership rule: with batch true the returned statement stays open for the caller.
	 */
	public PreparedStatement addObject(Connection c, WsStorageObject object, PreparedStatement stmt, boolean batch) {
		String table = getObjectTableName(object);
		return addOrReplaceObject(c, object, table, false, stmt, batch);
	}

	/**
	 * Replace object to the database, override existing row if exists.
	 * 
	 * @param c
	 *            Database connection.
	 * @param object
	 *            Object to add.
	 * @return true for success, otherwize failed.
	 */
	public boolean replaceObject(Connection c, WsStorageObject object) {
		// Other vendors emulate the replace by deleting and then adding. A failed delete is only
		// printed, and the add still runs. With autoCommit, deleteObject commits or rolls back on
		// its own first, so the two steps are separate transactions. A row that did not exist yet
		// makes deleteObject return false, which is ignored here.
		if (getDatabaseVendor() != DatabaseVendor.MYSQL){
			try {
				deleteObject(c, object);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return addObject(c, object);
		} else {
			String table = getObjectTableName(object);
			return replaceObject(c, object, table);
		}
	}

	/**
	 * Returns the values of the object fields according to the column order.
	 * 
	 * @param columns
	 *            Columns to return.
	 * @param object
	 *            Object to take values from.
	 * @return Vector of values.
	 */
	private Vector<Object> getValuesOfObject(Map<String, Class<?>> columns, WsStorageObject object) {
		// Values come out in the iteration order of the column map, which is how they line up with
		// the column list and the parameter positions. Callers must use the same map they build
		// the SQL from. A column whose getter is missing or throws gets no entry, so later values
		// move up one place.
		Vector<Object> v = new Vector<Object>();
		Iterator<?> iter = columns.keySet().iterator();
		Class<?> objectClass = object.getClass();

		while (iter.hasNext()) {
			String fieldName = (String) iter.next();
			if (fieldName.equals(KEY_STRING) || fieldName.equals(PARENT_KEY_STRING)) {
				if (fieldName.equals(KEY_STRING)) {
					v.add(object.getKey());
				} else if (fieldName.equals(PARENT_KEY_STRING)) {
					v.add(object.getParentKey());
				}
			} else {
				Method method = null;
				try {
					// The getter name comes from the column: "name" tries getName() and then
					// isName(), the form used for primitive booleans.
					method = objectClass.getMethod("get" + uppercaseFirstLetter(fieldName));
				} catch (Exception ex) {
					// if primitive boolean check is+propertyname
					try {
						method = objectClass.getMethod("is" + uppercaseFirstLetter(fieldName));
					} catch (Exception e) {
						logger.log(Level.WARNING, ex.getMessage(), e);
					}

				}
				try {
					if (method != null) {
						Object value = method.invoke(object);
						v.add(value);
					}
				} catch (Exception ex) {
					logger.log(Level.WARNING, ex.getMessage(), ex);
				}
			}
		}

		return v;
	}

	/**
	 * Returns a vector of objects that match properties given.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param props
	 *            The properties to match.
	 * @return objects matched.
	 */
	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props) {
		return getObjects(c, objClass, props, -1, 0);
	}

	/**
	 * Returns the first object that match properties given.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param props
	 *            The properties to match.
	 * @return object matched.
	 */
	public <T extends WsStorageObject> T getObject(Connection c, Class<T> objClass, Properties props) {
		// Loads all matches without a limit and returns the first in the default order, or null.
		List<T> list = getObjects(c, objClass, props, -1, 0);

		if (list != null && list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns a vector of objects that match properties given.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param props
	 *            The properties to match.
	 * @param index
	 *            starting object location.
	 * @param rowCount
	 *            how many objects to return.
	 * @return objects matched.
	 */
	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props, int index, int rowCount) {
		return getObjects(c, objClass, props, index, rowCount, new String[] { KEY_STRING, PARENT_KEY_STRING });
	}

	/**
	 * Returns a vector of objects that match properties given.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param props
	 *            The properties to match.
	 * @param index
	 *            starting object location.
	 * @param rowCount
	 *            how many objects to return.
	 * @param orderBy
	 *            order by key
	 * @return objects matched.
	 */
	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props, int index, int rowCount, String... orderBy) {
		String table = getClassTableName(objClass);
		return getObjects(c, objClass, props, table, index, rowCount, orderBy);
	}

	/** Binds the values, in order, to the ? parameters of the statement. */
	private static void bindParams(PreparedStatement statement, List<String> params) throws SQLException {
		// Parameters are 1-based and all bound with setString, in the order generateWhereClause
		// added them.
		for (int i = 0; i < params.size(); i++) {
			statement.setString(i + 1, params.get(i));
		}
	}

	/**
	 * Generate "where" clause as a string, its values as ? parameters added to params
	 * 
	 * @param props
	 * @param params
	 * @return
	 */
	private String generateWhereClause(Properties props, List<String> params) {
		String where = "";
		StringBuffer sb = new StringBuffer();
		Iterator<?> iter = props.keySet().iterator();
		// Every condition is written as " key<op>? AND", and the last three characters are cut
		// after the loop, leaving a trailing space. Example: {NAME="x"} gives " NAME=? " with
		// params ["x"]. Empty props give "" and add no parameters.
		if (!props.isEmpty()) {
			while (iter.hasNext()) {

				String key = (String) iter.next();
				String value = props.getProperty(key);

				// The value is split on "AND" only where an operator character follows it, so one
				// property can carry several conditions on the same column. Example: PRICE with
				// ">5AND<10" becomes " PRICE>? AND PRICE<? AND" with params "5" and "10". "BRAND"
				// or "BANDIT" have no operator after AND and stay whole.
				String[] split = value.split("AND(?=[<>!~])");
				for (int i = 0; i < split.length; i++) {
					sb.append(' ');
					sb.append(key);
					value = split[i];
					// A value SqlExpression accepts as a condition is tested before any prefix, so
					// it wins over the operators below. Its text goes into the SQL after the key,
					// with backslashes doubled, and it adds no parameter.
					if (SqlExpression.isCondition(value)) {
						sb.append(" ").append(value.replace("\\", "\\\\")).append(" AND");
					} else if (value.startsWith("!")) {
						// Prefix order matters: "<=" and ">=" are tested before "<" and ">", and
						// "~START~" before "~", or the longer operator would be read as the
						// shorter one plus text. replaceAll strips every occurrence of the
						// operator, not only the leading one, so "!a!b" binds "ab".
						sb.append("!=? AND");
						params.add(value.replaceAll("\\!", ""));
					} else if (value.startsWith("<=")) {
						sb.append("<=? AND");
						params.add(value.replaceAll("<=", ""));
					} else if (value.startsWith("<")) {
						sb.append("<? AND");
						params.add(value.replaceAll("<", ""));
					} else if (value.startsWith(">=")) {
						sb.append(">=? AND");
						params.add(value.replaceAll(">=", ""));
					} else if (value.startsWith(">")) {
						sb.append(">? AND");
						params.add(value.replaceAll(">", ""));
					} else if (value.startsWith("~START~")) {
						// "~START~x" binds "%x" and matches values ending in x; a plain "~x" binds
						// "%x%" and matches x anywhere.
						sb.append(" like ? AND");
						params.add("%" + value.replaceAll("~START~", ""));
					} else if (value.startsWith("~")) {
						sb.append(" like ? AND");
						params.add("%" + value.replaceAll("~", "") + "%");
					} else if (value.startsWith(SqlExpression.IN.getExpression() + " ")) {
						// The items of an "IN " value go inside the parentheses as SQL text, not
						// as parameters, with only backslashes doubled. Example: "IN 'a','b'"
						// gives " KEY IN ('a','b') AND".
						sb.append(" ").append(SqlExpression.IN.getExpression()).append(" (");
						sb.append(value.replaceAll(SqlExpression.IN.getExpression() + " ", "").replace("\\", "\\\\"));
						sb.append(") AND");
					} else {
						sb.append("=? AND");
						params.add(value);
					}
				}
			}
			where = sb.toString();

			where = where.substring(0, where.length() - 3);
			return where;
		} else {
			return where;
		}
	}

	/**
	 * Returns the all objects with parent key.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param parentKey
	 *            the parent key.
	 * @return objects matched.
	 */
	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, String parentKey) {
		// A null parentKey throws NullPointerException from Properties.
		Properties matchProps = new Properties();

		matchProps.setProperty(PARENT_KEY_STRING, parentKey);

		return getObjects(c, objClass, matchProps);
	}

	/**
	 * Returns a vector of objects that match properties given.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param props
	 *            The properties to match.
	 * @param table
	 *            The table to search the objects in.
	 * @return objects matched.
	 */
	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props, String table) {
		return getObjects(c, objClass, props, table, -1, 0, new String[] { KEY_STRING, PARENT_KEY_STRING });
	}

	/**
	 * Returns a vector of objects that match properties given.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param props
	 *            The properties to match.
	 * @param table
	 *            The table to search the objects in.
	 * @return objects matched.
	 */
	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props, String table, String... orderBy) {
		return getObjects(c, objClass, props, table, -1, 0, orderBy);
	}

	/**
	 * Returns a vector of objects that match properties given.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param props
	 *            The properties to match.
	 * @param table
	 *            The table to search the objects in.
	 * @param index
	 *            starting object location.
	 * @param rowCount
	 *            how many objects to return.
	 * @return objects matched.
	 */
	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props, String table, int index, int rowCount) {
		return getObjects(c, objClass, props, table, index, rowCount, new String[] { KEY_STRING, PARENT_KEY_STRING });
	}

	/**
	 * Returns a vector of objects that match properties given.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param props
	 *            The properties to match.
	 * @param table
	 *            The table to search the objects in.
	 * @param index
	 *            starting object location.
	 * @param rowCount
	 *            how many objects to return.
	 * @return objects matched.
	 */
	public <T extends WsStorageObject> List<T> getObjects(Connection c, Class<T> objClass, Properties props, String table, int index, int rowCount, String... orderBy) {

		// Reads every matching row into a new object and loads its extended data. Errors never
		// propagate: the caller gets the rows gathered before the failure, possibly none, and
		// cannot tell that from no match.
		Vector<T> result = new Vector<T>();
		// Paging applies only when index is not -1 and rowCount is 0 or more. An index with
		// rowCount 0 returns no rows.
		boolean needLimit = ((index != -1) && (rowCount >= 0));
		List<String> params = new ArrayList<String>();

		String sql = "SELECT * FROM " + table + (props.isEmpty() ? "" : " WHERE " + generateWhereClause(props, params));

		// " DESC" is added once, after the last column, so in SQL only that column sorts
		// descending. The default {OBJECTKEY, PARENTKEY} gives "ORDER BY OBJECTKEY, PARENTKEY
		// DESC", with OBJECTKEY ascending. An empty array adds no ORDER BY.
		if (orderBy.length > 0) {
			sql = sql + " ORDER BY ";
			for (int i = 0; i < orderBy.length; i++) {
				sql = sql + orderBy[i] + ", ";
			}
			sql = sql.substring(0, sql.length() - 2);
			sql = sql + " DESC";
		}

		// With index 20 and rowCount 10: MySQL gets "LIMIT 20,10", PostgreSQL gets "LIMIT 10
		// OFFSET 20", and Oracle gets rows 21 to 30 of the wrapped query.
		if (needLimit) {
			// According to DatabaseVendor, different syntax of LIMIT operator is used
			if (databaseVendor == DatabaseVendor.POSGRESQL) {
				sql = sql + " "+getPostgresqlLimitSyntax(index, rowCount);
			} else if(databaseVendor == DatabaseVendor.ORACLE) {
				// the Oracle syntax takes the last row, not a row count
				sql = getOracleLimitSyntax(sql, index, index + rowCount);
			} else {
				sql = sql + " "+getLimitSyntax(index, rowCount);
			}
		}

		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}
			statement = c.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			bindParams(statement, params);
			try {
				resultSet = statement.executeQuery();
			} catch (SQLException e) {
				// Rethrown so the outer catch logs it; nothing escapes the method.
				System.err.println(String.format("Failed to send sal command:\n %s\nError is: %s", sql, e.getMessage()));
				throw e;
			}
			lastQuerySql = sql;

			while (resultSet.next()) {

				// handle the "normal" results
				T obj = handleSelectResult(c, resultSet, objClass);
				result.add(obj);
				// add the external properties to the "normal" results
				try {
					// The object is already in the result, so a failure loading extended data
					// keeps it there with only its column values.
					obj.loadExtendedData(c, this);
				} catch (Exception e) {
					logger.log(Level.WARNING, "Exception while reading extended data from " + obj.getClass().getName() + ": " + e.getMessage(), e);
					logger.warning(String.format(ERRONEOUS_QUERY, sql));
				}
			}
		} catch (Exception ex) {
			logger.warning(String.format(ERRONEOUS_QUERY, sql));
			logger.log(Level.WARNING, ex.getMessage(), ex);
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}

		return result;
	}

	/**
	 * Reads resultSet to its end and groups the objects by parent key; null parent keys share the
	 * null entry. The caller owns resultSet and must close it.
	 */
	public <T extends WsStorageObject> Map<String, List<T>> getObjectsAsMap(Connection c, ResultSet resultSet, Class<T> objClass) throws Exception {

		Map<String, List<T>> ret = new HashMap<String, List<T>>();

		while (resultSet.next()) {
			// handle the "normal" results
			T obj = handleSelectResult(c, resultSet, objClass);
			// add the external properties to the "normal" results
			try {
				obj.loadExtendedData(c, this);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception while reading extended data from " + obj.getClass() + ": " + e.getMessage(), e);
				logger.log(Level.WARNING, e.getMessage(), e);
			}

			List<T> list = null;
			if (ret.containsKey(obj.getParentKey())) {
				list = ret.get(obj.getParentKey());
			} else {
				list = new ArrayList<T>();
			}
			list.add(obj);
			ret.put(obj.getParentKey(), list);

		}
		return ret;
	}

	/**
	 * Reads resultSet to its end. The caller owns it and must close it.
	 */
	public <T extends WsStorageObject> Vector<T> getObjects(Connection c, ResultSet resultSet, Class<T> objClass) throws Exception {
		Vector<T> ret = new Vector<T>();

		while (resultSet.next()) {
			// handle the "normal" results
			T obj = handleSelectResult(c, resultSet, objClass);
			// add the external properties to the "normal" results
			try {
				obj.loadExtendedData(c, this);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception while reading extended data from " + obj.getClass() + ": " + e.getMessage(), e);
				logger.log(Level.WARNING, e.getMessage(), e);
			}

			ret.add(obj);
		}
		return ret;
	}

	/**
	 * Next numeric key for the table: MAX of OBJECTKEY cast to DECIMAL, plus one. The cast
	 * compares string keys as numbers, so "3" and "12" give 13, not 4. An empty table gives NULL,
	 * read as 0, so the result is 1. A failed query returns 0.
	 */
	public int getMaxCounterRow(Connection c, Class<? extends WsStorageObject> objClass, String table) {

		int rowCount = -1;

		String sql = "SELECT MAX(CAST(" + KEY_STRING + " AS DECIMAL)) FROM " + table;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}
			lastQuerySql = sql;
			statement = c.createStatement();
			resultSet = statement.executeQuery(sql);

			if (resultSet.next()) {
				rowCount = resultSet.getInt(1);
			}
		} catch (Exception ex) {
			logger.warning(String.format(ERRONEOUS_QUERY, sql));
			logger.log(Level.WARNING, ex.getMessage(), ex);
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}

		return ++rowCount;
	}

	public int getRowCount(Connection c, Class<? extends WsStorageObject> objClass, Properties props) {
		String table = getClassTableName(objClass);
		return getRowCount(c, objClass, props, table);
	}

	/**
	 * Maps the current row of resultSet to a new objClass instance without moving the cursor.
	 * Needs a no-argument constructor. Columns are read by their upper-case names. Errors from
	 * newInstance and the field lookups propagate to the caller.
	 */
	@SuppressWarnings("unchecked")
	public <T extends WsStorageObject> T handleSelectResult(Connection c, ResultSet resultSet, Class<T> objClass) throws Exception {
		T objInstance = null;

		String key;
		// The key is read before the column loop, so a nested WsStorageObject column can be
		// fetched with this row's key as its parent key, whatever position OBJECTKEY has in the
		// column map.
		key = resultSet.getString(KEY_STRING);

		objInstance = objClass.newInstance();

		Map<String, Class<?>> columns = getColumnsOfClass(objClass);

		Iterator<?> iter = columns.keySet().iterator();

		while (iter.hasNext()) {

			Class<?> type = null;

			String fieldName = (String) iter.next();
			Class<?> fieldClass = columns.get(fieldName);

			if (fieldName.equals(KEY_STRING) || fieldName.equals(PARENT_KEY_STRING)) {
				type = String.class;
			} else {
				// getDeclaredField does not search superclasses, so the field is looked up on the
				// class the column map records as its declarer. propertyPrefix is put back in
				// front of the column name here.
				Field field = fieldClass.getDeclaredField(propertyPrefix + fieldName);
				type = field.getType();
			}

			Object value = null;
			String setMethodName = "set" + uppercaseFirstLetter(fieldName);
			// JDBC number and boolean getters return 0 or false for SQL NULL, so nullness is taken
			// from getString first. A NULL column leaves the setter uncalled, and the field keeps
			// whatever the constructor gave it.
			boolean isNull = (resultSet.getString(fieldName.toUpperCase()) == null);

			if (type.isPrimitive()) { // int, float, etc
				if (resultSet.getString(fieldName.toUpperCase()) == null) {
					value = null;
				} else if (type.getName().equals("byte")) {
					// Read as short and narrowed, so a stored value outside -128..127 wraps: 200
					// becomes -56.
					value = new Byte(new Short(resultSet.getShort(fieldName.toUpperCase())).byteValue());
				} else if (type.getName().equals("char")) {

					// Only the first character is kept. An empty string leaves the field unset.
					String s = resultSet.getString(fieldName.toUpperCase());
					if (s != null && s.length() > 0) {
						value = new Character(s.toCharArray()[0]);
					} else {
						value = null;
					}
				} else if (type.getName().equals("short")) {
					value = new Short(resultSet.getShort(fieldName.toUpperCase()));
				} else if (type.getName().equals("int")) {
					value = new Integer(resultSet.getInt(fieldName.toUpperCase()));
				} else if (type.getName().equals("long")) {
					value = new Long(resultSet.getLong(fieldName.toUpperCase()));
				} else if (type.getName().equals("float")) {
					value = new Float(resultSet.getFloat(fieldName.toUpperCase()));
				} else if (type.getName().equals("double")) {
					value = new Double(resultSet.getDouble(fieldName.toUpperCase()));
				} else if (type.getName().equals("boolean")) {
					value = new Boolean(resultSet.getBoolean(fieldName.toUpperCase()));
				}
			} else {
				// Key and parent key are both read as strings
				if (fieldName.equals(KEY_STRING)) {
					// Key columns were given type String above, so they land in this branch and
					// use setKey/setParentKey instead of a setter name derived from the column.
					setMethodName = "setKey";
					value = resultSet.getString(KEY_STRING.toUpperCase());
					key = (String) value;
				} else if (fieldName.equals(PARENT_KEY_STRING)) {
					setMethodName = "setParentKey";
					value = resultSet.getString(PARENT_KEY_STRING.toUpperCase());
				} else if (type.getName().equals("java.lang.String")) {
					value = resultSet.getString(fieldName.toUpperCase());
				} else if (type.getName().equals("java.util.Date") || type.getName().equals("java.sql.Date")) {
					try {
						value = resultSet.getTimestamp(fieldName.toUpperCase());
					} catch (Exception e) {
						value = null;
					}
				} else if (type.getName().equals("com.jalvetec.util.ID")) {
					value = new ID(new Long(resultSet.getInt(fieldName.toUpperCase())));
				} else if (Enum.class.isAssignableFrom(type)) {
					// Enum columns hold the constant's name. A name with no matching constant
					// makes Enum.valueOf throw IllegalArgumentException, which is not caught here;
					// getObjects then stops and returns the rows read before it.
					String s = resultSet.getString(fieldName.toUpperCase());
					if (s != null && s.length() > 0) {
						value = Enum.valueOf((Class<? extends Enum>) type, s);
					}
				} else if (byte[].class.isAssignableFrom(type)) {
					// PostgreSQL bytes are read directly. Other vendors go through a Blob, whose
					// positions start at 1.
					if (databaseVendor != DatabaseVendor.POSGRESQL) {
						Blob blob = resultSet.getBlob(fieldName.toUpperCase());

						if (blob != null) {
							value = blob.getBytes(1, (int) blob.length());
						}
					} else {
						value = resultSet.getBytes(fieldName.toUpperCase());
					}
				} else if (StringBuilder.class.isAssignableFrom(type) || StringBuffer.class.isAssignableFrom(type)) {
					Object sb = type.newInstance();
					((Appendable) sb).append(resultSet.getString(fieldName.toUpperCase()));
					value = sb;
				} else if (WsStorageObject.class.isAssignableFrom(type)) {
					// The nested object is loaded from its class table by key = this column's
					// value and parent key = this row's key, mirroring how saving sets the nested
					// parent key to the owner's key. No match gives null, and the setter is
					// skipped.
					value = getObject(c, (Class<WsStorageObject>) type, resultSet.getString(fieldName.toUpperCase()), key);
				} else if (Integer.class.isAssignableFrom(type)) {
					value = new Integer(resultSet.getInt(fieldName.toUpperCase()));
				} else if (Long.class.isAssignableFrom(type)) {
					value = new Long(resultSet.getLong(fieldName.toUpperCase()));
				}
			}

			// Applies to every type, including nested lookups, so a NULL column never reaches a
			// setter.
			if (isNull) {
				value = null;
			}

			if (value != null) {
				// call the set methods on the object
				try {
					// The setter must take exactly the field's declared type (String for the two
					// key columns). A missing or mismatched setter is logged at INFO, the field
					// stays unset, and the row is still returned.
					Method method = objClass.getMethod(setMethodName, type);

					method.invoke(objInstance, value);
				} catch (Exception e) {
					logger.info("Error occured while invoking method " + setMethodName + "(" + type + ") on " + objClass.getSimpleName() + ": " + e.getMessage());
				}
			}
		}

		return objInstance;
	}

	/**
	 * Checks if an object exists in the database.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param matchProps
	 *            The properties to match.
	 * @return Whether found objects that match the properties.
	 */
	public <T extends WsStorageObject> boolean isObjectExists(Connection c, Class<T> objClass, Properties matchProps) {
		String table = getClassTableName(objClass);
		return isObjectExists(c, objClass, matchProps, table);
	}

	/**
	 * Checks if an object exists in the database.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param matchProps
	 *            The properties to match.
	 * @param table
	 *            The table to search the objects in.
	 * @return Whether found objects that match the properties.
	 */
	public <T extends WsStorageObject> boolean isObjectExists(Connection c, Class<T> objClass, Properties matchProps, String table) {
		// Reuses getObjects, so every match is loaded with its extended data. An error there gives
		// an empty list and therefore false.
		return !getObjects(c, objClass, matchProps, table).isEmpty();
	}

	/**
	 * Checks if an object exists in the database.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param parentKey
	 *            The parent key to match.
	 * @param key
	 *            The key to match.
	 * @return Whether found objects that match the properties.
	 */
	public <T extends WsStorageObject> boolean isObjectExists(Connection c, Class<T> objClass, String key, String parentKey) {
		String table = getClassTableName(objClass);
		return isObjectExists(c, objClass, key, parentKey, table);
	}

	/**
	 * With key and parentKey both null, the count has no WHERE and is true for any non-empty
	 * table. A SQL error returns false, the same as not found.
	 */
	public <T extends WsStorageObject> boolean isObjectExists(Connection c, Class<T> objClass, String key, String parentKey, String table) {
		boolean exists = false;

		StringBuilder query = new StringBuilder();
		query.append("SELECT COUNT(*) AS CNT FROM ").append(table);

		if (key != null) {
			query.append(" WHERE ").append(KEY_STRING);
			// Backslashes are doubled as well as quotes, because in MySQL's default mode a
			// backslash escapes the next character inside a string literal. Example: it's becomes
			// 'it''s'.
			query.append(" = '").append(key.replace("\\", "\\\\").replace("'", "''")).append("' ");
		}
		if (parentKey != null) {
			if (key != null) {
				query.append(" AND ");
			} else {
				query.append(" WHERE ");
			}

			query.append(PARENT_KEY_STRING);
			query.append(" = '").append(parentKey.replace("\\", "\\\\").replace("'", "''")).append("' ");
		}

		Statement s = null;
		ResultSet r = null;

		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, query));
			}
			lastQuerySql = query.toString();
			s = c.createStatement();
			r = s.executeQuery(query.toString());

			// COUNT(*) always yields one row, so the count decides, not next().
			exists = r.next();
			// the return value is a single int of all rows matching
			if (exists) {
				int count = r.getInt(1);
				exists = count > 0;
			}
		} catch (SQLException ex) {
			logger.log(Level.WARNING, ex.getMessage(), ex);
			logger.warning(String.format(ERRONEOUS_QUERY, query));
		} finally {
			WsDatabaseUtils.closeResultSet(r);
			WsDatabaseUtils.closeStatement(s);
		}

		return exists;
	}

	/**
	 * Returns only the first row, or null when none matches or the query fails. Exceptions inside
	 * are logged, not thrown. A null key or parent key drops that condition.
	 */
	public <T extends WsStorageObject> T getObject(Connection c, Class<T> objClass, String key, String parentKey, String table) throws Exception {
		T objInstance = null;
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT * FROM ").append(table);

		if (key != null) {
			sql.append(" where ").append(KEY_STRING);
			sql.append(" = '").append(key.replace("\\", "\\\\").replace("'", "''")).append("' ");
		}

		if (parentKey != null) {
			if (key != null) {
				sql.append(" and ");
			} else {
				sql.append(" where ");
			}
			sql.append(PARENT_KEY_STRING);
			sql.append(" = '").append(parentKey.replace("\\", "\\\\").replace("'", "''")).append("' ");
		}

		Statement statement = null;
		ResultSet resultSet = null;
		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}
			lastQuerySql = sql.toString();
			statement = c.createStatement();
			resultSet = statement.executeQuery(sql.toString());

			if (resultSet.next()) {

				objInstance = handleSelectResult(c, resultSet, objClass);
				try {
					objInstance.loadExtendedData(c, this);
				} catch (Exception e) {
					logger.log(Level.WARNING, "Exception while reading extended data from " + objInstance.getClass() + ": " + e.getMessage(), e);
					logger.warning(String.format(ERRONEOUS_QUERY, sql));
				}
			}
		} catch (Exception ex) {
			logger.warning(String.format(ERRONEOUS_QUERY, sql));
			logger.log(Level.WARNING, ex.getMessage(), ex);
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}

		return objInstance;
	}

	/**
	 * Returns an object that match the given parameters or null for not found..
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param parentKey
	 *            The object parent key.
	 * @param key
	 *            the object key.
	 * @return The object.
	 */
	public <T extends WsStorageObject> T getObject(Connection c, Class<T> objClass, String key, String parentKey) throws Exception {

		String table = getClassTableName(objClass);
		return getObject(c, objClass, key, parentKey, table);
	}

	/**
	 * Deletes objects that match the given properties.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param matchProps
	 *            The properties to match.
	 * @return Whether all objects were deleted.
	 */
	public <T extends WsStorageObject> boolean deleteObjects(Connection c, Class<T> objClass, Properties matchProps) {
		String table = getClassTableName(objClass);
		return deleteObjects(c, objClass, matchProps, table);
	}

	/**
	 * Deletes objects that match the given properties.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type.
	 * @param matchProps
	 *            The properties to match.
	 * @param table
	 *            The table to delete from.
	 * @return Whether all objects were deleted.
	 */
	public <T extends WsStorageObject> boolean deleteObjects(Connection c, Class<T> objClass, Properties matchProps, String table) {
		// Loads the matches and deletes each by key and parent key, so deleteExtendedData runs for
		// each. With autoCommit, each deleteObject has already committed or rolled back its own
		// row, so the final step only covers what remains.
		boolean success = true;
		List<T> v = getObjects(c, objClass, matchProps, table);
		Iterator<T> iter = v.iterator();

		while (iter.hasNext()) {
			T obj = iter.next();

			try {
				deleteObject(c, obj, table);
			} catch (SQLException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
				success = false;
			}
		}

		if (isAutoCommit()) {

			if (success) {
				commit(c);
			} else {
				rollback(c);
			}

		}

		return success;
	}

	/**
	 * Deletes objects that match the given parent key.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            class of objects to be deleted
	 * @param parentKey
	 *            the parent key matching
	 * @return Whether all objects were deleted.
	 */
	public <T extends WsStorageObject> boolean dirtyDeleteObjects(Connection c, Class<T> objClass, String parentKey) {
		// Properties rejects null values, so a null parentKey throws NullPointerException before
		// any SQL runs.
		Properties matchProps = new Properties();

		matchProps.setProperty(PARENT_KEY_STRING, parentKey);

		return dirtyDeleteObjects(c, objClass, matchProps);
	}

	/**
	 * Dirty deletes objects that match the given properties.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type/name of objects that has been deleted.
	 * @param matchProps
	 *            The properties to match.
	 * @return Whether the deletion process finished successfully.
	 */
	public <T extends WsStorageObject> boolean dirtyDeleteObjects(Connection c, Class<T> objClass, Properties matchProps) {
		String table = getClassTableName(objClass);
		return dirtyDeleteObjects(c, matchProps, table);
	}

	/**
	 * Dirty deletes properties that match the given properties.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The expected class type/name of objects that has been deleted.
	 * @param matchProps
	 *            The properties to match.
	 * @return Whether the deletion process finished successfully.
	 */
	public <T extends WsStorageObject> boolean dirtyDeleteProperties(Connection c, Class<T> objClass, Properties matchProps) {
		String table = getClassPropsTableName(objClass);
		return dirtyDeleteProperties(c, table, matchProps);
	}

	/**
	 * Dirty deletes properties that match the given properties.
	 * 
	 * @param c
	 *            Database connection.
	 * @param tableName
	 *            table name of the properties
	 * @param matchProps
	 *            The properties to match.
	 * @return Whether the deletion process finished successfully.
	 */
	public <T extends WsStorageObject> boolean dirtyDeleteProperties(Connection c, String tableName, Properties matchProps) {
		return dirtyDeleteObjects(c, matchProps, tableName);
	}

	/**
	 * Dirty deletes objects that match the given properties.
	 * 
	 * @param c
	 *            Database connection.
	 * @param matchProps
	 *            The properties to match.
	 * @param table
	 *            The table to delete from.
	 * @return Whether the deletion process finished successfully.
	 */
	private boolean dirtyDeleteObjects(Connection c, Properties matchProps, String table) {
		// A single DELETE without loading objects, so deleteExtendedData never runs. Empty
		// matchProps leave nothing after WHERE, so the statement fails and false is returned
		// rather than clearing the table. Zero deleted rows also count as failure.
		List<String> params = new ArrayList<String>();
		String sql = "DELETE FROM " + table + " WHERE " + generateWhereClause(matchProps, params);
		boolean success = true;
		PreparedStatement s = null;
		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}
			s = c.prepareStatement(sql);
			bindParams(s, params);
			int count = s.executeUpdate();
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(count + " rows where deleted from " + table);
			}
			success = count > 0;
		} catch (SQLException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			logger.warning(String.format(ERRONEOUS_QUERY, sql));
			success = false;
		} finally {
			WsDatabaseUtils.closeStatement(s);
		}

		// Under MySQL this method leaves the transaction alone even with autoCommit;
		// deleteProperties does the same.
		if (isAutoCommit() && (databaseVendor != DatabaseVendor.MYSQL)) {

			if (success) {
				commit(c);
			} else {
				rollback(c);
			}
		}
		return success;
	}

	/**
	 * Delete object from the database.
	 * 
	 * @param c
	 *            connection.
	 * @param object
	 *            object to delete.
	 */
	public boolean deleteObject(Connection c, WsStorageObject object) throws SQLException {
		String table = getObjectTableName(object);
		return deleteObject(c, object, table);
	}

	/**
	 * Delete object from the database.
	 * 
	 * @param c
	 *            connection.
	 * @param object
	 *            object to delete.
	 * @param tableName
	 *            the table to delete from.
	 */
	public <T extends WsStorageObject> boolean deleteObject(Connection c, T object, String tableName) throws SQLException {

		// Deletes by key and parent key inlined as quoted literals. A null key or parent key drops
		// that condition, and with both null there is no WHERE and every row of the table is
		// deleted. Success means exactly one row was removed. Zero or several rows return false
		// and, with autoCommit, roll back.
		boolean success = false;
		String objKey = object.getKey();
		String objParentKey = object.getParentKey();

		StringBuilder sql = new StringBuilder();
		sql.append("delete from ").append(tableName);

		if (objKey != null) {
			objKey = objKey.replace("\\", "\\\\").replace("'", "''");
			sql.append(" where ").append(KEY_STRING);
			sql.append(" = '").append(objKey).append("' ");
		}

		if (objParentKey != null) {
			if (objKey != null) {
				sql.append(" and ");
			} else {
				sql.append(" where ");
			}
			objParentKey = objParentKey.replace("\\", "\\\\").replace("'", "''");
			sql.append(PARENT_KEY_STRING);
			sql.append(" = '").append(objParentKey).append("' ");
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine(String.format(EXECUTING_QUERY, sql.toString()));
		}

		try {
			// Extended data is removed before the row. A failure there is logged and does not stop
			// the row delete.
			object.deleteExtendedData(c, this);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while reading extended data from " + object.getClass().getName() + ": " + e.getMessage(), e);
			logger.fine(String.format(ERRONEOUS_QUERY, sql));
		}

		lastQuerySql = sql.toString();

		// A SQLException from the delete propagates after the statement is closed and skips the
		// commit/rollback step.
		Statement s = c.createStatement();
		int count;
		try {
			count = s.executeUpdate(sql.toString());
		} finally {
			s.close();
		}

		if (count == 1) {
			success = true;
		}

		if (isAutoCommit()) {

			if (success) {
				commit(c);
			} else {
				rollback(c);
			}

		}

		return success;
	}

	/**
	 * Update objects to the database. This function may be used instead of deleting the old object
	 * and adding the object with new properties.
	 * 
	 * @param c
	 *            Database connection.
	 * @param cls
	 *            class.
	 * @param objects
	 *            Objects to update.
	 * @return false if there is one exception while adding has been failed.
	 */
	public <T extends WsStorageObject> boolean updateObjects(Connection c, Class<T> cls, Collection<T> objects) {
		String table = getClassTableName(cls);
		return updateObjects(c, cls, objects, table);
	}

	/**
	 * Updates objects.
	 * 
	 * @param c
	 *            Database connection.
	 * @param cls
	 *            class.
	 * @param objects
	 *            Objects to update.
	 * @param table
	 *            Table name.
	 * @return false if there is one exception while adding has been failed, otherwize true.
	 */
	public <T extends WsStorageObject> boolean updateObjects(Connection c, Class<T> cls, Collection<T> objects, String table) {

		// Null or empty input returns false without touching the database.
		if (objects == null || objects.isEmpty()) {
			return false;
		}

		boolean result = true;

		Map<String, Class<?>> columns = getColumnsOfClass(cls);
		WsQueryUpdater builder = new WsQueryUpdater(table, columns, c, WsAbstractQueryBuilder.Operators.AND);
		try {
			Iterator<T> iter = objects.iterator();

			while (iter.hasNext()) {
				WsStorageObject object = iter.next();
				Vector<Object> values = getValuesOfObject(columns, object);

				try {
					// The WHERE placeholders follow the n column values: key at n+1 and parent key
					// at n+2, the shape generateUpdatePreparedStatement produces. With 5 columns
					// they are 6 and 7.
					builder.setObject(values.size() + 1, object.getKey());
					builder.setObject(values.size() + 2, object.getParentKey());
					setPreparedStatement(builder, object, c, columns, values, true);

					builder.update();
					object.updateExtendedData(c, this);
				} catch (SecurityException e) {
					// A reflection error skips the object without marking the result false. A
					// SQLException leaves the loop, so later objects are not updated.
					logger.log(Level.INFO, e.getMessage(), e);
				} catch (NoSuchFieldException e) {
					logger.log(Level.INFO, e.getMessage(), e);
				}
			}

		} catch (SQLException e) {
			logger.log(Level.WARNING, cls + " " + e.getMessage(), e);
			logger.warning(String.format(ERRONEOUS_QUERY, builder.getQuery()));
			result = false;
		} finally {
			builder.close();
		}
		if (isAutoCommit()) {

			if (result) {
				commit(c);
			} else {
				rollback(c);
			}

		}

		return result;
	}

	/**
	 * generate a pattern for PreparedStatement
	 * 
	 * @param cls
	 * @param table
	 * @return the update statement pattern
	 */
	public <T extends WsStorageObject> String generateUpdatePreparedStatement(Class<T> cls, String table) {
		// Example for map order OBJECTKEY, PARENTKEY, name: "UPDATE T SET
		// OBJECTKEY=?,PARENTKEY=?,name=? WHERE OBJECTKEY=? AND PARENTKEY=?". The key columns
		// appear in SET as well, so n columns take n+2 parameters.
		StringBuilder sb = new StringBuilder("UPDATE " + table);
		sb.append(" SET ");

		Map<String, Class<?>> m = getColumnsOfClass(cls);
		Iterator<String> iter = m.keySet().iterator();

		while (iter.hasNext()) {
			String fieldName = iter.next();
			sb.append(fieldName);
			sb.append("=?,");
		}
		sb = sb.delete(sb.length() - 1, sb.length());
		sb.append(" WHERE OBJECTKEY=? AND PARENTKEY=?");

		return sb.toString();
	}

	/**
	 * Updates an object.
	 * 
	 * @param c
	 *            Database connection.
	 * @param object
	 *            Object to update.
	 * @param table
	 *            Table name.
	 * @return false if there is one exception while adding has been failed, otherwize true.
	 */
	public boolean updateObject(Connection c, WsStorageObject object, String table) {
		// Nested objects are updated, not added, before the owning row.
		Map<String, Class<?>> columns = getColumnsOfClass(object.getClass());
		Vector<Object> values = getValuesOfObject(columns, object);

		boolean result = true;

		WsQueryUpdater builder = new WsQueryUpdater(table, columns, c, WsAbstractQueryBuilder.Operators.AND);

		try {
			builder.setObject(values.size() + 1, object.getKey());
			builder.setObject(values.size() + 2, object.getParentKey());
			setPreparedStatement(builder, object, c, columns, values, true);

			builder.update();

			try {
				object.updateExtendedData(c, this);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception while reading extended data from " + object.getClass().getName() + ": " + e.getMessage(), e);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, ex.getMessage(), ex);
			logger.warning(String.format(ERRONEOUS_QUERY, builder.getQuery()));
			result = false;
		} finally {
			builder.close();
		}

		if (isAutoCommit()) {
			if (result) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return result;
	}

	/**
	 * Batch form: stmt may be reused, and with batch true the returned statement is left open for
	 * the caller to close.
	 */
	public PreparedStatement updateObject(Connection c, WsStorageObject object, String table, PreparedStatement stmt, boolean batch) {
		Map<String, Class<?>> columns = getColumnsOfClass(object.getClass());
		Vector<Object> values = getValuesOfObject(columns, object);

		boolean result = true;

		WsQueryUpdater builder = new WsQueryUpdater(table, columns, c, WsAbstractQueryBuilder.Operators.AND, stmt);

		try {
			builder.setObject(values.size() + 1, object.getKey());
			builder.setObject(values.size() + 2, object.getParentKey());
			setPreparedStatement(builder, object, c, columns, values, true);

			builder.update(batch);

			try {
				object.updateExtendedData(c, this);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception while reading extended data from " + object.getClass().getName() + ": " + e.getMessage(), e);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, ex.getMessage(), ex);
			logger.warning(String.format(ERRONEOUS_QUERY, builder.getQuery()));
			result = false;
		} finally {
			if (!batch) {
				builder.close();
			}
		}

		if (isAutoCommit()) {
			if (result) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return builder.getPreparedStatement();
	}

	/**
	 * Updates an object.
	 * 
	 * @param c
	 *            Database connection.
	 * @param object
	 *            Object to update.
	 * @param matchProps
	 *            The properties to match.
	 * @return false if there is one exception while adding has been failed, otherwize true.
	 */
	public boolean updateObject(Connection c, WsStorageObject object, Properties matchProps) {
		String table = getObjectTableName(object);
		return updateObject(c, object, matchProps, table);
	}

	/**
	 * Updates an object.
	 * 
	 * @param c
	 *            Database connection.
	 * @param object
	 *            Object to update.
	 * @param matchProps
	 *            The properties to match.
	 * @param table
	 *            Table name.
	 * @return false if there is one exception while adding has been failed, otherwize true.
	 */
	private boolean updateObject(Connection c, WsStorageObject object, Properties matchProps, String table) {
		// Builds the update from literal values rather than parameters. Booleans become 1/0, dates
		// go through toSQLFormat, and enums are stored by name. Nested objects are updated first
		// and then stored by key. matchProps values are escaped and passed to restrictTo; the
		// operator prefixes that generateWhereClause reads are not parsed here.
		boolean success = true;
		Map<String, Class<?>> columns = getColumnsOfClass(object.getClass());
		Vector<Object> values = getValuesOfObject(columns, object);
		WsTableUpdater tableUpdater = new WsTableUpdater(table);

		int i = 0;

		Iterator<?> iter = columns.keySet().iterator();
		while (iter.hasNext()) {
			String key = String.valueOf(iter.next());
			// Relies on values having one entry per column, in the map's order.
			Object val = values.get(i++);

			if (val instanceof Boolean) {
				Boolean b = (Boolean) val;
				tableUpdater.addUpdate(key, b ? 1 : 0);
			} else if (val instanceof java.sql.Date) {
				tableUpdater.addUpdate(key, toSQLFormat.format((java.sql.Date) val));
			} else if (val instanceof Date) {
				tableUpdater.addUpdate(key, toSQLFormat.format((Date) val));
			} else if (val instanceof WsStorageObject) {

				((WsStorageObject) val).setParentKey(object.getKey());
				updateObject(c, (WsStorageObject) val);
				tableUpdater.addUpdate(key, WsDatabaseUtils.escapeString(((WsStorageObject) val).getKey()));

			} else if (val instanceof WsStorageObject) {

				((WsStorageObject) val).setParentKey(object.getKey());
				updateObject(c, (WsStorageObject) val);

				tableUpdater.addUpdate(key, ((WsStorageObject) val).getKey());
			} else if (val instanceof Enum) {

				String tempValue = (val != null) ? ((Enum<?>) val).name() : null;
				tableUpdater.addUpdate(key, tempValue);

			} else {
				String tempValue = (val != null) ? WsDatabaseUtils.escapeString(String.valueOf(val)) : null;
				tableUpdater.addUpdate(key, tempValue);
			}
		}

		iter = matchProps.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = matchProps.getProperty(key);

			tableUpdater.restrictTo(key, WsDatabaseUtils.escapeString(value));
		}

		try {

			tableUpdater.update(c);
			try {
				object.updateExtendedData(c, this);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception while reading extended data from " + object.getClass().getName() + ": " + e.getMessage(), e);
			}
		} catch (SQLException ex) {
			logger.warning("Failed to update object " + object.getClass().getSimpleName() + ":" + object + " in database");
			logger.log(Level.WARNING, ex.getMessage(), ex);
			success = false;
		}

		if (isAutoCommit()) {

			if (success) {
				commit(c);
			} else {
				rollback(c);
			}

		}

		return success;
	}

	/**
	 * Updates an object.
	 * 
	 * @param c
	 *            Database connection.
	 * @param object
	 *            Object to update.
	 * @return false if there is one exception while adding has been failed, otherwize true.
	 */
	public boolean updateObject(Connection c, WsStorageObject object) {
		String table = getObjectTableName(object);
		return updateObject(c, object, table);
	}

	public PreparedStatement updateObject(Connection c, WsStorageObject object, PreparedStatement stmt, boolean batch) {
		String table = getObjectTableName(object);
		return updateObject(c, object, table, stmt, batch);
	}

	/**
	 * These two columns are always present. The class stored for them is never used for a field
	 * lookup, because every user special-cases the two names.
	 */
	private Map<String, Class<?>> getDefaultColumns() {
		Map<String, Class<?>> columns = new HashMap<String, Class<?>>();
		columns.put(KEY_STRING, WsStorageObject.class);
		columns.put(PARENT_KEY_STRING, WsStorageObject.class);

		return columns;
	}

	/**
	 * Returns a list of the object's columns.
	 * 
	 * @param objClass
	 *            The object class.
	 * @return hashtable of the columns names.
	 */

	public <T extends WsStorageObject> Map<String, Class<?>> getColumnsOfClass(Class<T> objClass) {
		// The cached map is shared by all instances and returned as is. Its key order drives the
		// column order of every statement, so callers must not modify it. It is built with the
		// propertyPrefix of whichever instance asks first.
		if (columnsClassCache.containsKey(objClass)) {
			return columnsClassCache.get(objClass);
		} else {

			Map<String, Class<?>> columns = getDefaultColumns();

			columns = getColumnsOfClass(objClass, columns);

			columnsClassCache.put(objClass, columns);

			return columns;
		}
	}

	/**
	 * Returns a list of the object's columns.
	 * 
	 * @param objClass
	 *            The object class.
	 * @param columns
	 *            The list of columns so far.
	 * @return The list of the columns including the recursive objects columns.
	 */
	private Map<String, Class<?>> getColumnsOfClass(Class<?> objClass, Map<String, Class<?>> columns) {
		// Walks from objClass up to Object, collecting fields marked @SaveToDatabase. The
		// declaring class is stored as the value so field lookups can call getDeclaredField on it.
		if (objClass.equals(Object.class)) {
			return columns;
		}

		Field[] objFields = objClass.getDeclaredFields();

		if (null != objFields) {
			for (int i = 0; i < objFields.length; i++) {
				Field field = objFields[i];

				if (field.isAnnotationPresent(SaveToDatabase.class)) {

					// OBJECTKEY and PARENTKEY are already in the map, so fields named key and
					// parentKey are not added again.
					if (!field.getName().equals("key") && !field.getName().equals("parentKey")) {
						if (!columns.containsKey(field.getName())) {
							columns.put(field.getName().replaceFirst(propertyPrefix, ""), objClass);
						}
					}
				}
			}
		}

		return getColumnsOfClass (objClass.getSuperclass(), columns);
	}

	/**
	 * Creates the property table for the class given.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The class to create the properties table for.
	 * @return Whether the table was created successfully.
	 */
	public boolean createPropertiesTable(Connection c, Class<?> objClass) {
		String table = getClassTableName(objClass);
		// Uses MySQL-style backtick quoting. The primary key spans all three columns. Any
		// SQLException, including an existing table, returns false without logging.
		String query = "CREATE TABLE `" + table + "props" + "` ("
				+ "`PARENTKEY` varchar(255) default NULL,"
				+ "`PROPERTY` varchar(255) default NULL,"
				+ "`VALUE` varchar(255) default NULL,"
				+ "PRIMARY KEY  (`PARENTKEY`,`PROPERTY`,`VALUE`))";

		try {
			lastQuerySql = query;
			Statement s = c.createStatement();
			s.execute(query);
			s.close();
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Updates the properties of the specific object.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The object class.
	 * @param parentKey
	 *            The parent key declared for the specific object.
	 * @param props
	 *            The properties to add.
	 * @return Whether the update process finished successfully.
	 */
	public <T extends WsStorageObject> boolean updateProperties(Connection c, Class<T> objClass, String parentKey, Properties props) {
		String table = getClassTableName(objClass) + "props";
		return updateProperties(c, objClass, parentKey, props, table);
	}

	/**
	 * Updates the properties of the specific object.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The object class.
	 * @param parentKey
	 *            The parent key declared for the specific object.
	 * @param props
	 *            The properties to add.
	 * @param table
	 *            The table to update.
	 * @return Whether the update process finished successfully.
	 */
	public <T extends WsStorageObject> boolean updateProperties(Connection c, Class<T> objClass, String parentKey, Properties props, String table) {
		// The delete result is ignored, because deleteProperties reports false when the parent had
		// no properties yet. Empty props therefore clear all properties and return true.
		deleteProperties(c, objClass, parentKey, table);
		if (addProperties(c, objClass, parentKey, props, table)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the properties of the specific object.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            Object class.
	 * @param parentKey
	 *            The parent key to get its properties.
	 * @return The properties if found, otherwize empty properties table.
	 */
	public <T extends WsStorageObject> Properties getProperties(Connection c, Class<T> objClass, String parentKey) {
		String table = getClassTableName(objClass) + "props";
		return getProperties(c, objClass, parentKey, table);
	}

	/**
	 * Returns the properties of the specific object.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            Object class.
	 * @param parentKey
	 *            The parent key to get its properties.
	 * @param table
	 *            The table to get the properties from.
	 * @return The properties if found, otherwize empty properties table.
	 */
	public <T extends WsStorageObject> Properties getProperties(Connection c, Class<T> objClass, String parentKey, String table) {
		Properties props = new Properties();

		// parentKey must not be null. Backslashes and quotes are doubled before it is inlined.
		String query = "SELECT * FROM " + table + " WHERE PARENTKEY='" + parentKey.replace("\\", "\\\\").replace("'", "''") + "'";
		Statement s = null;
		ResultSet r = null;
		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, query));
			}
			s = c.createStatement();
			r = s.executeQuery(query);
			while (r.next()) {
				props.setProperty(r.getString("PROPERTY"), r.getString("VALUE"));
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			logger.warning(String.format(ERRONEOUS_QUERY, query));
		} finally {
			WsDatabaseUtils.closeResultSet(r);
			WsDatabaseUtils.closeStatement(s);
		}
		return props;
	}

	/**
	 * Deletes the properties of the specific object.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            Object class.
	 * @param parentKey
	 *            The parent key to delete its properties.
	 * @return whether the deletion process finished successfully.
	 */
	public <T extends WsStorageObject> boolean deleteProperties(Connection c, Class<T> objClass, String parentKey) {
		String table = getClassTableName(objClass) + "props";
		return deleteProperties(c, objClass, parentKey, table);
	}

	/**
	 * Deletes the properties of the specific object.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The key class.
	 * @param parentKey
	 *            The parent key to delete its properties.
	 * @param table
	 *            the table to delete from.
	 * @return whether the deletion process finished successfully.
	 */
	public <T extends WsStorageObject> boolean deleteProperties(Connection c, Class<T> objClass, String parentKey, String table) {

		// Zero deleted rows return false.
		String query = "DELETE FROM " + table + " WHERE PARENTKEY='" + parentKey.replace("\\", "\\\\").replace("'", "''") + "'";
		boolean success = true;
		Statement s = null;
		try {
			lastQuerySql = query;
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, query));
			}
			s = c.createStatement();
			int count = s.executeUpdate(query);
			success = count > 0;
		} catch (SQLException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			logger.warning(String.format(ERRONEOUS_QUERY, query));
			success = false;
		} finally {
			WsDatabaseUtils.closeStatement(s);
		}

		if (isAutoCommit() && (databaseVendor != DatabaseVendor.MYSQL)) {

			if (success) {
				commit(c);
			} else {
				rollback(c);
			}
		}

		return success;
	}

	/**
	 * Adds the properties to their matched object.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The object class.
	 * @param parentKey
	 *            The specific key.
	 * @param props
	 *            The properties to add.
	 * @return Whether the addition process finished successfully.
	 */
	public boolean addProperties(Connection c, Class<?> objClass, String parentKey, Properties props) {
		String table = getClassTableName(objClass) + "props";
		return addProperties(c, objClass, parentKey, props, table);
	}

	/**
	 * Adds the properties to their matched object.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The object class.
	 * @param parentKey
	 *            The specific key.
	 * @param props
	 *            The properties to add.
	 * @param table
	 *            The table to add the data to.
	 * @return Whether the addition process finished successfully.
	 */
	public boolean addProperties(Connection c, Class<?> objClass, String parentKey, Properties props, String table) {
		// Null or empty props write nothing and count as success. Other vendors get one multi-row
		// INSERT, so either all properties are stored or none: "INSERT INTO Tprops (PARENTKEY,
		// PROPERTY, VALUE) VALUES ('p','k1','v1'),('p','k2','v2')".
		if (props == null || props.isEmpty()) {
			return true;
		}

		if (databaseVendor == DatabaseVendor.ORACLE){
			return addPropertiesForOracle(c, objClass, parentKey, props, table);
		}
		else {

			boolean success = true;

			StringBuilder sb = new StringBuilder("INSERT INTO " + table + " (PARENTKEY, PROPERTY, VALUE) VALUES ");

			Iterator<?> iter = props.keySet().iterator();

			while (iter.hasNext()) {
				String key = iter.next().toString();
				String val = props.getProperty(key);

				sb.append('(');
				sb.append('\''); 				sb.append(parentKey.replace("\\", "\\\\").replace("'", "''")); 				sb.append('\''); 				sb.append(',');
				sb.append('\''); 				sb.append(WsDatabaseUtils.escapeString(key)); 				sb.append('\''); 				sb.append(',');
				sb.append('\''); 				sb.append(WsDatabaseUtils.escapeString(val)); 				sb.append('\''); 				sb.append(')');
				sb.append(',');
			}

			// Removes the comma after the last row.
			sb = sb.deleteCharAt(sb.length() - 1);
			Statement s = null;
			lastQuerySql = sb.toString();
			try {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(String.format(EXECUTING_QUERY, sb));
				}
				s = c.createStatement();
				s.executeUpdate(sb.toString());

			} catch (SQLException e) {
				logger.log(Level.WARNING, e.getMessage());
				logger.warning(String.format(ERRONEOUS_QUERY, sb));
				success = false;
			} finally {
				WsDatabaseUtils.closeStatement(s);
			}

			if (isAutoCommit()) {
				if (success) {
					commit(c);
				} else {
					rollback(c);
				}
			}

			return success;
		}

	}

	/**
	 * Return true in case all SQL-requests executed with success other way returns false
	 * 
	 * @param c
	 * @param objClass
	 * @param table
	 * @param parentKey
	 * @param props - properties for adding
	 * @return
	 */
	private boolean addPropertiesForOracle(Connection c, Class<?> objClass, String parentKey, Properties props, String table) {
		// Sends one INSERT per property. A failing row does not stop the others, and the result is
		// false if any failed.
		if (props == null || props.isEmpty()) {
			return true;
		}

		List<String> commands = new ArrayList<String>();
		Iterator<?> iter = props.keySet().iterator();
		while (iter.hasNext()) {
			StringBuilder sb = new StringBuilder("INSERT INTO " + table + " (PARENTKEY, PROPERTY, VALUE) VALUES ");
			String key = iter.next().toString();
			String val = props.getProperty(key);

			sb.append('(');
			sb.append('\''); 			sb.append(parentKey.replace("\\", "\\\\").replace("'", "''")); 			sb.append('\''); 			sb.append(',');
			sb.append('\''); 			sb.append(WsDatabaseUtils.escapeString(key)); 			sb.append('\''); 			sb.append(',');

			// Oracle does not allow to store empty values
			sb.append('\'');	        
			// An empty or null value is stored as a single space, and getProperties then returns "
			// " for it, not "".
			if (val == null || val.isEmpty()){
				val = " ";
			}
			sb.append(WsDatabaseUtils.escapeString(val)); 			sb.append('\''); 			sb.append(')');
			sb.append(',');
			sb = sb.deleteCharAt(sb.length() - 1);
			commands.add(sb.toString());
		}
		boolean result = true;
		for (String command:commands){
			boolean success = true;
			lastQuerySql = command;
			try {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(String.format(EXECUTING_QUERY, command));
				}
				Statement s = c.createStatement();
				s.executeUpdate(command);
				s.close();

			} catch (SQLException e) {
				logger.log(Level.WARNING, e.getMessage());
				logger.warning(String.format(ERRONEOUS_QUERY, command));
				success = false;
				result = false;
			}

			// With autoCommit, each property is committed or rolled back on its own, so a false
			// result can still leave some properties stored.
			if (isAutoCommit()) {
				if (success) {
					commit(c);
				} else {
					rollback(c);
				}
			}
		}
		return result;
	}

	/**
	 * Creates the table of the object's class.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The object's class.
	 * @return Whether the creating process finished successfully.
	 */
	public <T extends WsStorageObject> boolean createTable(Connection c, Class<T> objClass, boolean isString) {
		// The vendor setting picks the Oracle or the generic statement. The overload taking a
		// table name always uses the generic one with string keys.
		String table = getClassTableName(objClass);
		return createTable(c, objClass, table, isString, (databaseVendor == DatabaseVendor.ORACLE));

	}

	/**
	 * Generates the create table statement for data base.
	 * 
	 * @param objClass
	 * @param table
	 * @param isString if keys will be strings or numbers
	 * @return the create table statement
	 */

	public <T extends WsStorageObject> String getCreateTableStatement(Class<T> objClass, String table, boolean isString) {
		// Columns follow the map's order with upper-cased names. The primary key is (OBJECTKEY,
		// PARENTKEY), so one key may repeat under different parents. Returns null if a field
		// cannot be found. Nested WsStorageObject fields fall to VARCHAR(255) and hold the nested
		// object's key.
		StringBuffer query = new StringBuffer();
		query.append("CREATE TABLE " + table + "(");

		Map<?, ?> columns = getColumnsOfClass(objClass);
		Iterator<?> iter = columns.keySet().iterator();
		while (iter.hasNext()) {
			String fieldName = (String) iter.next();
			Class<?> fieldClass = (Class<?>) columns.get(fieldName);

			if (fieldName.equals(KEY_STRING)) {
				query.append(fieldName.toUpperCase());
				if (isString) {
					// String keys must fit KEY_LENGTH, 100 characters.
					query.append(" VARCHAR(" + KEY_LENGTH + ") NOT NULL,");
				} else {
					query.append(" DECIMAL(11) NOT NULL,");
				}
			} else if (fieldName.equals(PARENT_KEY_STRING)) {
				query.append(fieldName.toUpperCase());
				if (isString) {
					query.append(" VARCHAR(" + KEY_LENGTH + ") DEFAULT '',");
				} else {
					query.append(" DECIMAL(11) DEFAULT '0',");
				}
			} else {

				try {
					query.append(fieldName.toUpperCase());
					Field field = fieldClass.getDeclaredField(propertyPrefix + fieldName);
					Class<?> type = field.getType();
					String sqlType = "";

					if (type.isPrimitive()) {
						if (type.getName().equals("byte")) {
							sqlType = "SMALLINT";
						} else if (type.getName().equals("char")) {
							sqlType = "VARCHAR(1)";
						} else if (type.getName().equals("short")) {
							sqlType = "SMALLINT";
						} else if (type.getName().equals("int")) {
							sqlType = "INT";
						} else if (type.getName().equals("long")) {
							sqlType = "BIGINT";
						} else if (type.getName().equals("float")) {
							sqlType = "FLOAT";
						} else if (type.getName().equals("double")) {
							sqlType = "DOUBLE";
						} else if (type.getName().equals("boolean")) {
							sqlType = "BOOLEAN";
						}

						query.append(" " + sqlType + ", ");
					} else {
						if (String.class.isAssignableFrom(type)) {
							sqlType = "VARCHAR(255)";
						} else if (Date.class.isAssignableFrom(type) || java.sql.Date.class.isAssignableFrom(type)) {
							sqlType = "TIMESTAMP";
						} else if (ID.class.isAssignableFrom(type)) {
							sqlType = "DECIMAL(11)";
						} else if (Enum.class.isAssignableFrom(type)) {
							sqlType = "VARCHAR(255)";
						} else if (StringBuilder.class.isAssignableFrom(type) || StringBuffer.class.isAssignableFrom(type)) {
							sqlType = "TEXT";
						} else if (byte[].class.isAssignableFrom(type)) {
							sqlType = "BLOB";
						} else if (Integer.class.isAssignableFrom(type)) {
							sqlType = "INT";
						} else if (Long.class.isAssignableFrom(type)) {
							sqlType = "BIGINT";
						} else if (Float.class.isAssignableFrom(type)) {
							sqlType = "FLOAT";
						} else if (Double.class.isAssignableFrom(type)) {
							sqlType = "DOUBLE";
						} else if (Boolean.class.isAssignableFrom(type)) {
							sqlType = "TINYINT(1)";
						} else {
							sqlType = "VARCHAR(255)";
						}

						query.append(" " + sqlType + ", ");
					}
				} catch (Exception ex) {
					logger.log(Level.WARNING, ex.getMessage(), ex);
					return null;
				}
			}
		}

		// Every column entry already ends in a comma, so the key clause can follow directly.
		query.append(" PRIMARY KEY (" + KEY_STRING.toUpperCase() + ", " + PARENT_KEY_STRING.toUpperCase() + "))");
		return query.toString();
	}

	/**
	 * Generates the create table statement for data base based on Oracle database usage.
	 * 
	 * @param objClass
	 * @param table
	 * @param isString if keys will be strings or numbers
	 * @return the create table statement
	 */

	public <T extends WsStorageObject> String getCreateTableStatementForOracle(Class<T> objClass, String table,
			boolean isString) {
		StringBuffer query = new StringBuffer();
		// Only here is the table name upper-cased. Numeric keys are FLOAT, and the PARENTKEY
		// default is a single space because Oracle treats an empty string as NULL. StringBuilder
		// text is capped at VARCHAR2(4000).
		query.append("CREATE TABLE " + table.toUpperCase() + "(");

		Map<?, ?> columns = getColumnsOfClass(objClass);
		Iterator<?> iter = columns.keySet().iterator();
		while (iter.hasNext()) {
			String fieldName = (String) iter.next();
			Class<?> fieldClass = (Class<?>) columns.get(fieldName);

			if (fieldName.equals(KEY_STRING)) {
				query.append(fieldName.toUpperCase());
				if (isString) {
					query.append(" VARCHAR2(" + KEY_LENGTH + ") NOT NULL,");
				} else {
					query.append(" FLOAT NOT NULL,");
				}
			} else if (fieldName.equals(PARENT_KEY_STRING)) {
				query.append(fieldName.toUpperCase());
				if (isString) {
					query.append(" VARCHAR2(" + KEY_LENGTH + ") DEFAULT ' ',");
				} else {
					query.append(" FLOAT DEFAULT '0',");
				}
			} else {
				try {
					query.append(fieldName.toUpperCase());
					Field field = fieldClass.getDeclaredField(propertyPrefix + fieldName);
					Class<?> type = field.getType();
					String sqlType = "";

					if (type.isPrimitive()) {
						if (type.getName().equals("byte")) {
							sqlType = "NUMBER(5, 0)";
						} else if (type.getName().equals("char")) {
							sqlType = "CHAR(1)";
						} else if (type.getName().equals("short")) {
							sqlType = "NUMBER(5, 0)";
						} else if (type.getName().equals("int")) {
							sqlType = "NUMBER(10, 0)";
						} else if (type.getName().equals("long")) {
							sqlType = "NUMBER(19, 0)";
						} else if (type.getName().equals("float")) {
							sqlType = "FLOAT (24)";
						} else if (type.getName().equals("double")) {
							sqlType = "FLOAT (24)";
						} else if (type.getName().equals("boolean")) {
							sqlType = "NUMBER(1, 0)";
						}

						query.append(" " + sqlType + ", ");
					} else {
						if (String.class.isAssignableFrom(type)) {
							sqlType = "VARCHAR2(255)";
						} else if (Date.class.isAssignableFrom(type) || java.sql.Date.class.isAssignableFrom(type)) {
							sqlType = "TIMESTAMP";
						} else if (ID.class.isAssignableFrom(type)) {
							sqlType = "FLOAT (24)";
						} else if (Enum.class.isAssignableFrom(type)) {
							sqlType = "VARCHAR2(255)";
						} else if (StringBuilder.class.isAssignableFrom(type) || StringBuffer.class.isAssignableFrom(type)) {
							sqlType = "VARCHAR2(4000)";
						} else if (byte[].class.isAssignableFrom(type)) {
							sqlType = "BLOB";
						} else if (Integer.class.isAssignableFrom(type)) {
							sqlType = "NUMBER(10, 0)";
						} else if (Long.class.isAssignableFrom(type)) {
							sqlType = "NUMBER(19, 0)";
						} else if (Float.class.isAssignableFrom(type)) {
							sqlType = "FLOAT (24)";
						} else if (Double.class.isAssignableFrom(type)) {
							sqlType = "FLOAT (24)";
						} else if (Boolean.class.isAssignableFrom(type)) {
							sqlType = "NUMBER(19, 0)";
						} else {
							sqlType = "VARCHAR2(255)";
						}

						query.append(" " + sqlType + ", ");
					}
				} catch (Exception ex) {
					logger.log(Level.WARNING, ex.getMessage(), ex);
					return null;
				}
			}
		}

		query.append(" PRIMARY KEY (" + KEY_STRING.toUpperCase() + ", " + PARENT_KEY_STRING.toUpperCase() + "))");
		return query.toString();
	}

	/**
	 * Creates the table of the object's class.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The object's class.
	 * @param table
	 *            The required table to be created.
	 * @param isString
	 *            if keys will be strings or numbers
	 * @param isOracleUsed
	 *            if oracle database is used.
	 * @return Whether the creating process finished successfully.
	 */
	public <T extends WsStorageObject> boolean createTable(Connection c, Class<T> objClass, String table,
			boolean isString, boolean isOracleUsed) {
		// Generics are erased, so raw or unchecked calls can still pass other classes; this check
		// catches them.
		if (!WsStorageObject.class.isAssignableFrom(objClass)) {
			throw new IllegalArgumentException(objClass.getName() + " is not instance of " + WsStorageObject.class.getName());
		}

		// if table exists return false
		if (isTableExists(c, table)) {
			// An existing table returns false, the same as a failed CREATE.
			return false;
		}

		String query = "";
		if (isOracleUsed) {
			query = getCreateTableStatementForOracle(objClass, table, isString);
		} else {
			query = getCreateTableStatement(objClass, table, isString);
		}

		if (query == null) {
			return false;
		}
		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, query));
			}
			lastQuerySql = query;
			Statement s = c.createStatement();
			s.execute(query);
			s.close();
			return true;
		} catch (SQLException ex) {
			logger.log(Level.WARNING, ex.getMessage(), ex);
			logger.warning(String.format(ERRONEOUS_QUERY, query));
		}

		return false;
	}

	/**
	 * Checks if the table exists in the database.
	 * 
	 * @param c
	 *            Database connection.
	 * @param table table
	 * @return false is not exists, true if does.
	 */
	public boolean isTableExists(Connection c, String table) {
		// Any SQLException, not only a missing table, reads as "does not exist". The table name is
		// inserted as given.
		Statement s = null;
		try {

			String sql = "SELECT count(*) from " + table;

			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}

			lastQuerySql = sql;
			s = c.createStatement();
			s.execute(sql);
			return true;

		} catch (SQLException e) {
			return false;
		} finally {
			WsDatabaseUtils.closeStatement(s);
		}
	}

	/**
	 * Creates the table of the object's class.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The object's class.
	 * @return Whether the creating process finished successfully.
	 */
	public <T extends WsStorageObject> boolean createTable(Connection c, Class<T> objClass, String table) {
		return createTable(c, objClass, table, true, false);
	}

	/**
	 * Creates the table of the object's class.
	 * 
	 * @param c
	 *            Database connection.
	 * @param objClass
	 *            The object's class.
	 * @return Whether the creating process finished successfully.
	 */
	public <T extends WsStorageObject> boolean createTable(Connection c, Class<T> objClass) {
		String table = getClassTableName(objClass);
		return createTable(c, objClass, table);
	}

	/**
	 * Extracts a class name from its full name.
	 * 
	 * @param fullName
	 *            The class full name.
	 * @param pkgName
	 *            The class package.
	 * @return The class name.
	 */
	private String extractClassName(String fullName, String pkgName) {
		// The pattern is a regular expression, and its dot matches any character. For com.a.Foo in
		// package com.a the result is "Foo"; a nested class keeps its "Outer$Inner" form.
		return fullName.replaceFirst(pkgName + ".", "");
	}

	/**
	 * Returns the string with its first letter in uppercase
	 * 
	 * @param str
	 *            the string
	 * @return
	 */
	private String uppercaseFirstLetter(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * Holds the last SQL this instance recorded. dirtyDeleteObjects and getProperties do not
	 * record theirs, and getObjects records its SQL only after the query runs.
	 */
	public String getLastQuerySql() {
		return lastQuerySql;
	}

	/**
	 * Returns -1 when the query fails, so failure differs from an empty match (0).
	 */
	public int getRowCount(Connection c, Class<? extends WsStorageObject> objClass, Properties props, String table) {

		int rowCount = -1;
		List<String> params = new ArrayList<String>();

		String sql = "SELECT COUNT(*) AS COUNT FROM " + table + (props.isEmpty() ? "" : " WHERE " + generateWhereClause(props, params));
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format(EXECUTING_QUERY, sql));
			}
			lastQuerySql = sql;
			statement = c.prepareStatement(sql);
			bindParams(statement, params);
			resultSet = statement.executeQuery();

			if (resultSet.next()) {
				rowCount = resultSet.getInt(1);
			}
		} catch (Exception ex) {
			logger.warning(String.format(ERRONEOUS_QUERY, sql));
			logger.log(Level.WARNING, ex.getMessage(), ex);
		} finally {
			WsDatabaseUtils.closeResultSet(resultSet);
			WsDatabaseUtils.closeStatement(statement);
		}

		return rowCount;
	}

	/**
	 * Executes database's COMMIT command
	 * 
	 * @param c
	 *            Database connection.
	 * @return True in case of success, otherwise false
	 */
	public boolean commit(Connection c) {
		// Sends a "commit" SQL statement rather than calling Connection.commit(). Failures are
		// logged and returned as false, never thrown; rollback follows the same shape.
		boolean success = true;

		try {
			Statement s = c.createStatement();
			s.execute("commit");
			s.close();
		} catch (Exception e) {
			success = false;
			logger.warning("Failed to commit transaction");
			logger.log(Level.WARNING, e.getMessage(), e);
		}

		return success;
	}

	/**
	 * Executes database's ROLLBACK command
	 * 
	 * @param c
	 *            Database connection.
	 * @return True in case of success, otherwise false
	 */
	public boolean rollback(Connection c) {
		boolean success = true;

		try {
			Statement s = c.createStatement();
			s.execute("rollback");
			s.close();
		} catch (Exception e) {
			success = false;
			logger.warning("Failed to rollback transaction");
			logger.log(Level.WARNING, e.getMessage(), e);
		}

		return success;
	}

	/**
	 * Only decides whether this class issues its own commit or rollback after writes. The
	 * Connection's auto-commit mode is not touched.
	 */
	public void setAutoCommit(boolean takeCareOfTransaction) {
		this.autoCommit = takeCareOfTransaction;
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	/**
	 * 
	 * @param query
	 * @param fromRow
	 *            int - start row number
	 * @param toRow
	 *            int - last row
	 * @return query with limit section, according to Oracle
	 */
	public static String getOracleLimitSyntax(String query, int fromRow, int toRow){
		// ROWNUM starts at 1 while fromRow is a 0-based offset, so it is raised by one. 0 is left
		// alone, since rn >= 0 and rn >= 1 select the same rows. Example: fromRow 20, toRow 30
		// gives rn 21 to 30, ten rows. The query is numbered after its own ORDER BY because it is
		// wrapped.
		if(fromRow != 0){
			fromRow++;
		}

		final String ORACLE_ROWNUM_PATTERN = "SELECT * FROM (SELECT t.* ,ROWNUM rn FROM (%s)t WHERE ROWNUM <= %d) WHERE rn >= %d";
		return String.format(ORACLE_ROWNUM_PATTERN, query, toRow, fromRow);
	}

	/**
	 * 
	 * @param fromRow
	 *            int - start row number
	 * @param count
	 *            int - number of rows
	 * @return limit section, according to Postgresql
	 */
	public static String getPostgresqlLimitSyntax(int fromRow, int count){
		// Example: fromRow 20, count 10 gives "LIMIT 10 OFFSET 20".
		return String.format("LIMIT %d OFFSET %d", count, fromRow);
	}

	/**
	 * 
	 * @param fromRow
	 *            int - start row number
	 * @param count
	 *            int - number of rows
	 * @return limit section, according to MYSQL
	 */
	public static String getLimitSyntax(int fromRow, int count){
		// MySQL puts the offset first: fromRow 20, count 10 gives "LIMIT 20,10".
		return String.format("LIMIT %d,%d", fromRow, count);
	}

	/**
	 * The date is inlined as text, TO_DATE('<14 digits>','yyyymmddHH24MISS'), not bound.
	 */
	public static String getOracleToDateSyntax(Date date){
		String datePattern = "TO_DATE('%s','%s')";
		return String.format(datePattern, DB_DATE_FORMAT.format(date), ORACLE_DB_DATE_FORMAT);

	}

	public static void setDatabaseVendor(DatabaseVendor dbVendor){
		databaseVendor = dbVendor;
	}


	public static DatabaseVendor getDatabaseVendor(){
		return databaseVendor;
	}
}
