/*
 * Builds a JDBC prepared statement from SQL text that a subclass produces, then binds parameters
 * to it by the runtime type of each value. The constructor sets replace, asks createQuery for the
 * SQL and prepares it on the given connection; if that fails, preparedStatement stays null and
 * setObject and update then throw SQLException. Callers bind values with setObject or the public
 * setters, call update to execute or queue a batch entry, and call close to release the statement.
 * Constructors taking a PreparedStatement close the one just prepared and adopt the given one
 * instead.
 */
package com.jalvetec.sql;

import com.jalvetec.util.ID;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public abstract class WsAbstractQueryBuilder {

    /**
     * Assigned before createQuery is called, so subclass implementations of createQuery can read
     * it while building the SQL.
     */
    protected boolean replace;

    /**
     * Join words for combining conditions inside the SQL that createQuery builds.
     */
    public enum Operators{
        OR,
        AND;

        @Override
        public String toString() {
            // Pads the name with spaces on both sides, so AND becomes " AND " and can sit directly
            // between two conditions.
            return new StringBuilder(" ").append(name()).append(" ").toString();
        }
    }


    /**
     * Remains null when preparation fails, which is how setObject, update and getQuery detect an
     * unusable builder.
     */
    protected PreparedStatement preparedStatement = null;



    /**
     * Returns the SQL text that is prepared as-is. It runs inside this class's constructor, before
     * any subclass field initializer or constructor body, so implementations can rely only on the
     * arguments and on replace.
     */
    protected abstract String createQuery(String table, Map<String, Class<?>> columns, Connection con, Operators type);

    public WsAbstractQueryBuilder(String table, Map<String, Class<?>> columns, Connection con, Operators type){
        // Same as the full constructor with replace set to false.
        this(table, columns,con,type,false);
    }
    public WsAbstractQueryBuilder(String table, Map<String, Class<?>> columns, Connection con, Operators type, boolean replace) {
        this.replace = replace;
        try {
            // Query creation and preparation happen in one step, so an exception from
            // prepareStatement leaves the field null.
            preparedStatement = con.prepareStatement(createQuery(table, columns,con, type));
        } catch (SQLException e) {
            // Failure is printed rather than rethrown, so construction always completes; the error
            // surfaces later as "The query could not be prepared".
            e.printStackTrace();
        }
    }

    public WsAbstractQueryBuilder(String table, Map<String, Class<?>> columns, Connection con, Operators type, PreparedStatement stmt){
        // Prepares the subclass query first; a non-null stmt then replaces it after the freshly
        // prepared statement is closed, while a null stmt keeps the prepared one.
        this(table,columns,con,type);
        if(stmt!=null){
            close();
            preparedStatement = stmt;
        }
    }
    public WsAbstractQueryBuilder(String table, Map<String, Class<?>> columns, Connection con, Operators type, boolean replace, PreparedStatement stmt){
        // Same substitution as the four-argument variant, with an explicit replace flag.
        this(table,columns,con,type, replace);
        if(stmt!=null){
            close();
            preparedStatement = stmt;
        }
    }

    /**
     * Picks a JDBC setter from the value's class by testing the branches in order, so a class
     * matching several branches takes the first. For example, a Time is a Date subclass and would
     * be bound as a Timestamp if the Date branch did not exclude it.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException{
        if(preparedStatement == null){
            throw new SQLException("The query could not be prepared");
        }
        if(x == null){
            // Binds SQL NULL without a type hint, leaving the type choice to the driver.
            preparedStatement.setObject(parameterIndex, null);
            return;
        }
        Class<?> c = x.getClass();
        // Array here is java.sql.Array, so a plain Java array such as Object[] matches none of the
        // branches and is bound as its toString text.
        if (Array.class.isAssignableFrom(c)) {
            setArray(parameterIndex, (Array) x);
        } else if (BigDecimal.class.isAssignableFrom(c)) {
            setBigDecimal(parameterIndex, (BigDecimal) x);
        } else if (Blob.class.isAssignableFrom(c)) {
            setBlob(parameterIndex, (Blob) x);
        } else if (Boolean.class.isAssignableFrom(c)) {
            setBoolean(parameterIndex, (Boolean) x);
        } else if (Byte.class.isAssignableFrom(c)) {
            setByte(parameterIndex, (Byte) x);
        } else if (byte[].class.isAssignableFrom(c)) {
            setBytes(parameterIndex, (byte[]) x);
        } else if (Clob.class.isAssignableFrom(c)) {
            setClob(parameterIndex, (Clob) x);
        } else if (Date.class.isAssignableFrom(c) && !Time.class.isAssignableFrom(c)) {
            setTimestamp(parameterIndex, new Timestamp(((Date)x).getTime()));
        } else if (Double.class.isAssignableFrom(c)) {
            setDouble(parameterIndex, (Double) x);
        } else if (Float.class.isAssignableFrom(c)) {
            setFloat(parameterIndex, (Float) x);
        } else if (Integer.class.isAssignableFrom(c)) {
            // Integer.MIN_VALUE (-2147483648) is treated as a null marker: the recursive call
            // takes the x == null path and binds SQL NULL, so that exact number can never be
            // stored through this method.
            if(((Integer)x)==Integer.MIN_VALUE){
                setObject(parameterIndex, null); // assume null
            }else{
                setInt(parameterIndex, (Integer) x);
            }
        } else if (Long.class.isAssignableFrom(c)) {
            // Long.MIN_VALUE is likewise bound as SQL NULL through the recursive null path.
            if(((Long)x)==Long.MIN_VALUE){
                setObject(parameterIndex, null); // assume null
            }else{
                setLong(parameterIndex, (Long) x);
            }
        } else if (Ref.class.isAssignableFrom(c)) {
            setRef(parameterIndex, (Ref) x);
        } else if (Short.class.isAssignableFrom(c)) {
            setShort(parameterIndex, (Short) x);
        } else if (String.class.isAssignableFrom(c)) {
            setString(parameterIndex, (String) x);
        } else if (Time.class.isAssignableFrom(c)) {
            setTime(parameterIndex, (Time) x);
        } else if (Timestamp.class.isAssignableFrom(c)) {
            setTimestamp(parameterIndex, (Timestamp) x);
        } else if (URL.class.isAssignableFrom(c)) {
            setURL(parameterIndex, (URL) x);
        } else if(Enum.class.isAssignableFrom(c)){
            // Enums are stored by name(), so an overridden toString does not affect the stored
            // text.
            setString(parameterIndex,((Enum) x).name());
        }else if(StringBuilder.class.isAssignableFrom(c) || StringBuffer.class.isAssignableFrom(c)){
            setString(parameterIndex,x.toString());
        } else if(WsStorageObject.class.isAssignableFrom(c)){
            // Storage objects are stored by their key string, not by their own content.
            setString( parameterIndex, ((WsStorageObject)x).getKey());
        } else if(ID.class.isAssignableFrom(c)){
            // ID values are stored in their toString form, like the default branch.
            setString(parameterIndex, x.toString());
        } else{
            //default treat as string
            setString(parameterIndex, x.toString());
        }
    }


    // BEGIN WRAPPERS

    private void setArray(int parameterIndex, Array x) throws SQLException {
        // Private setters are reached only through setObject's dispatch; the public overloads take
        // arguments setObject cannot infer, such as stream lengths, Calendars or SQL type codes.
        preparedStatement.setArray(parameterIndex,x);
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        preparedStatement.setAsciiStream(parameterIndex, x);
    }

    /**
     * The int and long length overloads forward to the matching JDBC overloads unchanged.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        preparedStatement.setAsciiStream(parameterIndex, x, length);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        preparedStatement.setAsciiStream(parameterIndex, x,length);
    }


    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        preparedStatement.setBinaryStream(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        preparedStatement.setBinaryStream(parameterIndex, x,length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        preparedStatement.setBinaryStream(parameterIndex, x,length);
    }

    private void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        preparedStatement.setBigDecimal(parameterIndex,x);
    }

    private void setBlob(int parameterIndex, Blob x) throws SQLException {
        preparedStatement.setBlob(parameterIndex,x);
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        preparedStatement.setBlob(parameterIndex,inputStream);
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        preparedStatement.setBlob(parameterIndex,inputStream,length);
    }

    private void setBoolean(int parameterIndex, boolean x) throws SQLException {
        preparedStatement.setBoolean(parameterIndex,x);
    }

    private void setByte(int parameterIndex, byte x) throws SQLException {
        preparedStatement.setByte(parameterIndex,x);
    }

    private void setBytes(int parameterIndex, byte[] x) throws SQLException {
        preparedStatement.setBytes(parameterIndex,x);
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        preparedStatement.setCharacterStream(parameterIndex, reader);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        preparedStatement.setCharacterStream(parameterIndex, reader, length);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        preparedStatement.setCharacterStream(parameterIndex, reader, length);
    }

    private void setClob(int parameterIndex, Clob x) throws SQLException {
        preparedStatement.setClob(parameterIndex, x);
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        preparedStatement.setClob(parameterIndex, reader);
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        preparedStatement.setClob(parameterIndex,reader,length);
    }

    public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
        preparedStatement.setDate(parameterIndex, x);
    }

    public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException {
        preparedStatement.setDate(parameterIndex, x ,cal);
    }

    private void setDouble(int parameterIndex, double x) throws SQLException {
        preparedStatement.setDouble(parameterIndex, x);
    }

    private void setFloat(int parameterIndex, float x) throws SQLException {
        preparedStatement.setFloat(parameterIndex, x);
    }

    private void setInt(int parameterIndex, int x) throws SQLException {
        preparedStatement.setInt(parameterIndex, x);
    }
    private void setLong(int parameterIndex, long x) throws SQLException {
        preparedStatement.setLong(parameterIndex, x);
    }

    public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        preparedStatement.setNCharacterStream(parameterIndex,reader);
    }

    public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        preparedStatement.setNCharacterStream(parameterIndex,reader,length);
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        preparedStatement.setNClob(parameterIndex,value);
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        preparedStatement.setNClob(parameterIndex, reader);
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        preparedStatement.setNClob(parameterIndex, reader, length);
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        preparedStatement.setNString(parameterIndex,value);
    }

    /**
     * Unlike setObject with a null value, this passes an explicit SQL type code to the driver.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        preparedStatement.setNull(parameterIndex,sqlType);
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        preparedStatement.setNull(parameterIndex,sqlType,typeName);
    }

    /**
     * Passes the value and type code straight to JDBC, bypassing the class dispatch and the
     * MIN_VALUE null markers of the two-argument setObject.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        preparedStatement.setObject(parameterIndex,x,targetSqlType);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        preparedStatement.setObject(parameterIndex,x,targetSqlType,scaleOrLength);
    }

    private void setRef(int parameterIndex, Ref x) throws SQLException {
        preparedStatement.setRef(parameterIndex,x);
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        preparedStatement.setRowId(parameterIndex,x);
    }

    private void setShort(int parameterIndex, short x) throws SQLException {
        preparedStatement.setShort(parameterIndex,x);
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        preparedStatement.setSQLXML(parameterIndex,xmlObject);
    }

    private void setString(int parameterIndex, String x) throws SQLException {
        preparedStatement.setString(parameterIndex,x);
    }

    private void setTime(int parameterIndex, Time x) throws SQLException {
        preparedStatement.setTime(parameterIndex, x);
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        preparedStatement.setTime(parameterIndex,x,cal);
    }

    private void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        preparedStatement.setTimestamp(parameterIndex,x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        preparedStatement.setTimestamp(parameterIndex,x,cal);
    }

    /**
     * Kept to mirror the deprecated JDBC method it forwards to.
     */
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        preparedStatement.setUnicodeStream(parameterIndex,x,length);
    }

    private void setURL(int parameterIndex, URL x) throws SQLException {
        preparedStatement.setURL(parameterIndex,x);
    }

    /**
     * With batch set, the current parameter values are queued with addBatch; no method in this
     * class calls executeBatch, so queued rows run only when the caller executes the batch on the
     * statement. Without batch, the statement runs at once and its row count is discarded.
     */
    public void update(boolean batch) throws SQLException{
        if(preparedStatement == null){
            throw new SQLException("The query could not be prepared");
        }
        if(batch){
            preparedStatement.addBatch();
        }else{
            preparedStatement.executeUpdate();
        }
    }

    public void update() throws SQLException{
        // Executes immediately rather than batching.
        update(false);
    }

    // END WRAPPERS

    public String getQuery() {
        if (preparedStatement != null) {
            // The text comes from the driver's toString of the statement, so whether it shows the
            // SQL or the bound values depends on the driver.
            return preparedStatement.toString();
        } else {
            return null;
        }
    }

    public void close() {
        // The field is not cleared afterwards, so setObject, update and getQuery still see the
        // closed statement rather than null; the builder should not be used after close.
        WsDatabaseUtils.closeStatement(preparedStatement);
    }


}
