/*
 * Routes admin opcodes to table handlers for users, profiles and opcodes, and also answers version
 * checks, password changes, forced logouts and paged audit-trail reads. doAdminOperation opens one
 * connection per call and hands it to the matching handler through setConnection before calling
 * handle. It closes that connection in a finally block whatever the outcome. The three handlers
 * are built once in the constructor and reused, so each keeps the last connection it was given.
 * Audit queries are built as SQL text by buildAuditQuary, with placeholders that bindAuditFilter
 * fills in the same order and paging syntax chosen per database.
 */
package com.jalvetec.security.admin.sql;

import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.security.WsUserDetails;
import com.jalvetec.security.admin.AuditFilter;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.security.admin.WsAdminOperator;
import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsDatabaseStorageManager;
import com.jalvetec.sql.WsDatabaseUtils;
import com.jalvetec.util.OpCode;
import com.jalvetec.util.WsUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A base admin operator used to operate admin operations that include reading and writing to database.
 */
public class WsDatabaseAdminOperator implements WsAdminOperator {
    /**
     * Besides handle, this handler is cast to WsUsersTableHandler for login state, password change
     * and forced logout, so it must stay that type.
     */
    private WsAdminTableHandler usersTable;
    private WsAdminTableHandler profilesTable;
    private WsAdminTableHandler opcodesTable;
    private WsDatabaseManager databaseManager;

    public WsDatabaseAdminOperator(WsDatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
        usersTable = new WsUsersTableHandler();
        profilesTable = new WsProfilesTableHandler();
        opcodesTable = new WsOpCodesTableHandler();
    }

    @Override
    public Object doAdminOperation(OpCode opcode, Object data) throws Exception {
        Object returnValue = null;
        // One connection per call, shared by whichever branch runs; the finally below closes it
        // even when a handler throws.
        Connection connection = databaseManager.openConnection();

        try {
            // The first two checks stand alone, and the else-if chain starts at
            // OPCODE_GET_USER_LOGGED; an opcode that matches nothing leaves the result null.
            if (opcode.equals(WsAdminOpcodes.OPCODE_GET_USER)) {
                usersTable.setConnection(connection);
                // Action code 5 is passed for the get opcodes of users, profiles and opcodes
                // alike, while 1, 3 and 4 go with add, remove and update.
                returnValue = usersTable.handle(data, 5);
            }
            if (opcode.equals(WsAdminOpcodes.OPCODE_ADD_USER)) {
                usersTable.setConnection(connection);
                returnValue = usersTable.handle(data, 1);
            }
            if (opcode.equals(WsAdminOpcodes.OPCODE_GET_USER_LOGGED)) {
                // Unlike the other user branches, no connection is handed to the handler before
                // this call, and data must be a WsUserDetails or the cast throws.
                returnValue = ((WsUsersTableHandler) usersTable).isUserLoggedIn((WsUserDetails) data);
            } else if (opcode.equals(WsAdminOpcodes.OPCODE_REMOVE_USER)) {
                usersTable.setConnection(connection);
                returnValue = usersTable.handle(data, 3);
            } else if (opcode.equals(WsAdminOpcodes.OPCODE_UPDATE_USER)) {
                usersTable.setConnection(connection);
                returnValue = usersTable.handle(data, 4);
            } else if (opcode.equals(WsAdminOpcodes.OPCODE_GET_PROFILE)) {
                profilesTable.setConnection(connection);
                returnValue = profilesTable.handle(data, 5);
            } else if (opcode.equals(WsAdminOpcodes.OPCODE_ADD_PROFILE)) {
                profilesTable.setConnection(connection);
                returnValue = profilesTable.handle(data, 1);
            } else if (opcode.equals(WsAdminOpcodes.OPCODE_REMOVE_PROFILE)) {
                profilesTable.setConnection(connection);
                returnValue = profilesTable.handle(data, 3);
            } else if (opcode.equals(WsAdminOpcodes.OPCODE_UPDATE_PROFILE)) {
                profilesTable.setConnection(connection);
                returnValue = profilesTable.handle(data, 4);
            } else if (opcode.equals(WsAdminOpcodes.OPCODE_GET_OPCODES)) {
                opcodesTable.setConnection(connection);
                returnValue = opcodesTable.handle(data, 5);
            } else if (opcode.equals(WsAdminOpcodes.OPCODE_CHANGE_PASSWORD)) {
                // A String is compared with the security manager's version and yields a Boolean.
                if (data != null && data instanceof String) {
                    String version = (String) data;
                    returnValue = version.equals(WsSecurityManagerImpl.getInstance().getVersion());
                } else if (data != null && data instanceof Vector) {
                    // A Vector's first element is taken as the version, and the reply is a Vector
                    // of the Boolean match followed by the current version. For example, sending
                    // an outdated version string returns false and the current version.
                    String version = (String) ((Vector<?>) data).get(0);
                    Boolean boolRet = version.equals(WsSecurityManagerImpl.getInstance().getVersion());
                    Vector<Object> res = new Vector<Object>();
                    res.add(boolRet);
                    res.add(WsSecurityManagerImpl.getInstance().getVersion());
                    returnValue = res;
                } else {
                    // Any other data is taken as a HashMap with a "username" key; other types fail
                    // with ClassCastException.
                    usersTable.setConnection(connection);
                    //first try to get user details from the db
                    String username = ((HashMap<?, ?>) data).get("username").toString();
                    returnValue = usersTable.handle(username, 5);
                    WsUserDetails userDetails = new WsUserDetails(null, username);
                    if (returnValue != null && returnValue instanceof Vector<?>) {
                        List<Object> vec = WsUtils.generifyList((Vector<Object>) returnValue, Object.class);
                        // indexOf matches through WsUserDetails.equals against details built from
                        // the username alone. When a match is found, the stored record is put
                        // under "userdetails" so changePassword can read it from the same map.
                        int index = vec.indexOf(userDetails);
                        if (index > -1) {
                            WsUtils.generifyMap((Map<?, ?>) data, Object.class, Object.class).put("userdetails", vec.get(index));
                        }
                    }
                    // The lookup result is overwritten; the caller receives only changePassword's
                    // result.
                    returnValue = ((WsUsersTableHandler) usersTable).changePassword(data);
                }
            } else if (opcode.equals(WsAdminOpcodes.OPCODE_FORCE_LOGOUT)) {
                usersTable.setConnection(connection);
                if (data instanceof WsUserDetails) {
                    returnValue = ((WsUsersTableHandler) usersTable).forceLogout((WsUserDetails) data);
                } else if (data instanceof String) {
                    returnValue = ((WsUsersTableHandler) usersTable).forceLogout((String) data);
                } else {
                    // Data that is neither a WsUserDetails nor a String gets the handler's
                    // wrong-details marker instead of an exception.
                    returnValue = WsUsersTableHandler.WRONG_DETAILS_OBJECT;
                }
            } else if (opcode.equals(WsAdminOpcodes.OPCODE_GET_AUDIT_TRAIL)) {
                returnValue = getAuditTrail(connection, data);
            }
        } finally {
            connection.close();
        }
        return returnValue;
    }

    /**
     * Expects data as a Vector holding a start index Integer, a page size Integer and an optional
     * AuditFilter; a third element of any other type is ignored and the whole trail is paged. Each
     * row comes back as id Integer, time in milliseconds Long, columns 3 to 5 as strings, then
     * "Allowed" or "Denied". A SQLException is printed and the rows read so far are returned.
     */
    @SuppressWarnings("unchecked")
    private Vector<?> getAuditTrail(Connection connection, Object data) {
        Vector<Object> result = new Vector<Object>();
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            // Data that is not a Vector, or whose first two elements are not Integers, throws
            // ClassCastException; it is not caught here and reaches doAdminOperation's caller.
            List<Object> params = WsUtils.generifyList((Vector<Object>) data, Object.class);
            int startIdx = (Integer) params.get(0);
            int pageSize = (Integer) params.get(1);

            Object filterObject = null;
            AuditFilter filter = null;

            if (params.size() >= 3) {
                filterObject = params.get(2);
            }
            if (filterObject != null && filterObject instanceof AuditFilter) {
                filter = (AuditFilter) filterObject;
            }

            String quary = buildAuditQuary(startIdx, pageSize, filter);
            statement = connection.prepareStatement(quary);
            // Must use the same filter as buildAuditQuary so bound values line up with the
            // placeholders.
            bindAuditFilter(statement, filter);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                Vector<Object> row = new Vector<Object>();
                row.add(new Integer(resultSet.getInt(1)));
                row.add(new Long(resultSet.getTimestamp(2).getTime()));
                row.add(resultSet.getString(3));
                row.add(resultSet.getString(4));
                row.add(resultSet.getString(5));
                row.add(resultSet.getBoolean(6) ? "Allowed" : "Denied");
                result.add(row);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            // Only the result set and statement are closed here; the connection belongs to
            // doAdminOperation.
            WsDatabaseUtils.closeResultSet(resultSet);
            WsDatabaseUtils.closeStatement(statement);
        }
        return result;
    }

    /**
     * Binds the filter values to the placeholders produced by buildAuditQuary, in the same order.
     */
    private static void bindAuditFilter(PreparedStatement statement, AuditFilter filter) throws SQLException {
        if (filter == null) {
            return;
        }
        // The order must match buildAuditQuary: user name, then action, then address. The date
        // range and status are written into the SQL text and take no placeholder. For example, a
        // filter with only action "login" in contains mode binds index 1 to "%login%".
        int idx = 1;
        String action = filter.getOperationName();
        String userName = filter.getUserName();
        String userAddress = filter.getUserAddress();
        if (!userName.equals(AuditFilter.ACCEPT_ALL)) {
            statement.setString(idx++, userName);
        }
        if (!action.equals(AuditFilter.ACCEPT_ALL)) {
            statement.setString(idx++,
                    filter.getNameSearchHint() == AuditFilter.SEARCH_CONTAINS ? "%" + action + "%" : action);
        }
        if (!userAddress.equals(AuditFilter.ACCEPT_ALL)) {
            statement.setString(idx++,
                    filter.getAddressSearchHint() == AuditFilter.SEARCH_CONTAINS ? "%" + userAddress + "%" : userAddress);
        }
    }

    private String buildAuditQuary(int startIdx, int pageSize, AuditFilter filter) {
        String query;
        if (filter == null) {
            // Oracle wraps the whole query and receives the end index rather than the size, so
            // start 20 with page 10 passes 20 and 30. Other databases get a suffix built from
            // start and size.
            if (databaseManager.isOracle()) {
                query = "SELECT * FROM audittrail ORDER BY ID DESC";
                query = WsDatabaseStorageManager.getOracleLimitSyntax(query, startIdx, startIdx + pageSize);
                return query;
            } else if (databaseManager.isPostgresql()) {
                return "SELECT * FROM audittrail ORDER BY ID DESC " +
                        WsDatabaseStorageManager.getPostgresqlLimitSyntax(startIdx, pageSize);

            } else {
                return "SELECT * FROM audittrail ORDER BY ID DESC " + WsDatabaseStorageManager.getLimitSyntax(
                        startIdx, pageSize);
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT * FROM audittrail WHERE ");
        long startTime = filter.getOperationStartTime();
        long endTime = filter.getOperationEndTime();
        String action = filter.getOperationName();
        String userName = filter.getUserName();
        String userAddress = filter.getUserAddress();
        int status = filter.getStatus();
        // The date range applies only when both bounds are set; -1 on either side drops it. Oracle
        // needs the quoted "DATE" column and its to-date conversion, while other databases get the
        // formatted date text appended as is.
        if (startTime != -1 && endTime != -1) {
            if (databaseManager.isOracle()) {
                sb.append(" \"DATE\" >= ");
                sb.append(WsDatabaseStorageManager.getOracleToDateSyntax(new Date(startTime)));
                sb.append(" AND \"DATE\" <= ");
                sb.append(WsDatabaseStorageManager.getOracleToDateSyntax(new Date(endTime)));
                sb.append(" AND ");
            } else {
                String start = WsDatabaseStorageManager.DB_DATE_FORMAT.format(new Date(startTime));
                String end = WsDatabaseStorageManager.DB_DATE_FORMAT.format(new Date(endTime));
                sb.append(" date >= ");
                sb.append(start);
                sb.append(" AND date <= ");
                sb.append(end);
                sb.append(" AND ");
            }
        }
        // Each condition ends in "AND " so the trimming below can drop the last one.
        if (!userName.equals(AuditFilter.ACCEPT_ALL)) {
            sb.append(" UserId = ? AND ");
        }
        if (!action.equals(AuditFilter.ACCEPT_ALL)) {
            sb.append(" action ");
            if (filter.getNameSearchHint() == AuditFilter.SEARCH_CONTAINS) {
                sb.append(" like ? AND ");
            } else {
                sb.append(" = ? AND ");
            }
        }
        if (!userAddress.equals(AuditFilter.ACCEPT_ALL)) {
            sb.append(" userAddress ");
            if (filter.getAddressSearchHint() == AuditFilter.SEARCH_CONTAINS) {
                sb.append(" like ? AND ");
            } else {
                sb.append(" = ? AND ");
            }

        }
        // Status is written directly as a number; -1 means any status.
        if (status != -1) {
            sb.append(" allowed = ");
            sb.append(status);
            sb.append(" AND ");
        }
        String clause = sb.toString();
        // For example, with only a user name set, "...WHERE  UserId = ? AND " is trimmed to
        // "...WHERE  UserId = ? ". With no condition at all, the text ends in "WHERE ", which the
        // next check removes, leaving an unfiltered query.
        if (clause.endsWith("AND ")) {
            //remove last 'and'
            clause = clause.substring(0, clause.length() - 4);
        }
        if (clause.endsWith("WHERE ")) {
            //remove last 'where'
            clause = clause.substring(0, clause.length() - 6);
        }
        sb = new StringBuffer(clause);
        sb.append(" ORDER BY ID DESC ");

        // PostgreSQL and other databases append paging to the text, while Oracle instead wraps the
        // finished query below, after ORDER BY is in place.
        if (databaseManager.isPostgresql()) {
            sb.append(WsDatabaseStorageManager.getPostgresqlLimitSyntax(startIdx, pageSize));
        } else if (!databaseManager.isOracle()) {
            sb.append(WsDatabaseStorageManager.getLimitSyntax(startIdx, pageSize));
        }
        query = sb.toString();
        if (databaseManager.isOracle()) {
            query = WsDatabaseStorageManager.getOracleLimitSyntax(query, startIdx, startIdx + pageSize);
        }
        return query;

    }

    /**
     * Returns the same users handler instance that doAdminOperation uses.
     */
    public WsAdminTableHandler getUsersTable() {
        return usersTable;
    }
}
