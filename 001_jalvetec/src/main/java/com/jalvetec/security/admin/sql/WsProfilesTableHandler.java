/*
 * Keeps the profiles table and the profilestoopcodes mapping in step as WsProfile objects are
 * added, read, updated and removed, using the connection set on the handler through setConnection.
 * Reads fill a profile from its row, then from a join of its mapping rows with the opcodes table,
 * and getAll lists every profile through get. Each successful add, update or remove posts a
 * message under the matching admin opcode to the messages manager, and remove also drops the
 * profile's session. Database errors come back as ErrorMessage values, and wrong or null data as
 * the base class markers.
 */
package com.jalvetec.security.admin.sql;

import com.jalvetec.net.http.mail.WsMessagesManagerImpl;
import com.jalvetec.security.WsProfile;
import com.jalvetec.security.WsSecurityManager;
import com.jalvetec.security.WsSecurityManagerImpl;
import com.jalvetec.security.admin.WsAdminOpcodes;
import com.jalvetec.security.admin.WsSecurityAdminClient;
import com.jalvetec.util.ErrorMessage;
import com.jalvetec.util.ID;
import com.jalvetec.util.OpCode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Profiles table handler - a class designed to handle the 'profiles' table
 * and the mapping of profiles to opcodes in the 'profilestoopcodes' table
 */
public class WsProfilesTableHandler extends WsAdminTableHandler {

    /**
     * Returns an ErrorMessage when a profile of the same name exists. Otherwise the new ID is
     * MAX(ID)+1, so a highest ID of 7 gives 8. An empty table gives 1, because MAX yields SQL
     * NULL, which getInt reads as 0.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Object add(Object data) {
        int id = 1;
        if (data != null) {
            if (data instanceof WsProfile) {
                WsProfile profile = (WsProfile) data;
                try {
                    PreparedStatement nameStatement = connection.prepareStatement(
                            "SELECT Name FROM profiles WHERE Name=?");
                    nameStatement.setString(1, profile.getName());
                    ResultSet resultSet = nameStatement.executeQuery();
                    if (resultSet.next()) {
                        return new ErrorMessage("Profile already exists");
                    }
                    nameStatement.close();
                    Statement statement = connection.createStatement();
                    resultSet = statement.executeQuery("SELECT MAX(ID) AS MAXID FROM profiles");
                    if (resultSet.next()) {
                        id = resultSet.getInt("MAXID");
                    }
                    statement.close();
                    String sql = "INSERT INTO profiles VALUES(?,?)";
                    PreparedStatement insertStatement = connection.prepareStatement(sql);
                    insertStatement.setInt(1, ++id);
                    insertStatement.setString(2, profile.getName());
                    insertStatement.executeUpdate();
                    insertStatement.close();
                    // One mapping row is inserted per opcode, holding the new profile ID and the
                    // opcode's value as text; an empty opcode collection inserts none.
                    sql = "INSERT INTO profilestoopcodes VALUES(?,?)";
                    PreparedStatement pStatement = connection.prepareStatement(sql);

                    Iterator<?> iter = profile.getOpcodes().iterator();
                    while (iter.hasNext()) {
                        OpCode opcode = (OpCode) iter.next();
                        pStatement.setInt(1, id);
                        pStatement.setString(2, opcode.getOpcode().toString());
                        pStatement.executeUpdate();
                    }
                    pStatement.close();
                    // The generated ID is written back so the returned and broadcast profile
                    // carries it.
                    profile.setProfileID(new ID(new Integer(id)));
                } catch (SQLException ex) {
                    return new ErrorMessage(ex.getMessage());
                }
                // The message is posted only after all inserts succeed; a SQLException returns
                // earlier without it.
                WsMessagesManagerImpl.getInstance().addMessage(WsSecurityAdminClient.APP_ID, WsSecurityManager.appID,
                        WsAdminOpcodes.OPCODE_ADD_PROFILE, profile);
                return profile;
            } else {
                return WRONG_DETAILS_OBJECT;
            }
        }

        return NULL_DATA;
    }

    /**
     * Bulk add is a no-op that returns an empty string.
     */
    @Override
    protected Object addAll(Object data) {
        // do nothing
        return "";
    }

    /**
     * Looks a profile up by ID when one is set, otherwise by name bound as a parameter; null or
     * non-WsProfile data falls through to getAll. ID and name are overwritten from the first
     * matching row, then opcodes from the join are added to the same object.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Object get(Object data) {
        if (data != null) {
            if (data instanceof WsProfile) {
                WsProfile profile = (WsProfile) data;
                String sql = "SELECT * FROM profiles WHERE ";
                String nameParam = null;
                if (profile.getProfileID() != null) {
                    // The ID goes into the SQL through its string form rather than being bound.
                    sql += "ID=" + profile.getProfileID();
                } else if (profile.getName() != null) {
                    sql += "Name=?";
                    nameParam = profile.getName();
                } else {
                    return new ErrorMessage("Missing name or id");
                }
                try {
                    PreparedStatement pStatement = connection.prepareStatement(sql);
                    if (nameParam != null) {
                        pStatement.setString(1, nameParam);
                    }
                    Statement statement = pStatement;
                    ResultSet resultSet = pStatement.executeQuery();

                    if (resultSet.next()) {
                        profile.setProfileID(new ID(new Integer(resultSet.getInt("ID"))));
                        profile.setProfileName(resultSet.getString("Name"));
                    }

                    resultSet.close();
                    statement.close();

                    // Joins mapping rows to opcodes, so each OpCode gets the opcodes table's ID as
                    // its value and its Name as its description. The rows are selected by the
                    // profile ID from the first query, or by the caller's ID if no row matched.
                    sql = "SELECT * FROM profilestoopcodes,opcodes WHERE ProfileID=" + profile.getProfileID() + " " +
                            "AND profilestoopcodes.OpCode=opcodes.ID";

                    statement = connection.createStatement();
                    resultSet = statement.executeQuery(sql);

                    while (resultSet.next()) {
                        OpCode opcode = new OpCode();
                        opcode.setOpcode(resultSet.getString("ID"));
                        opcode.setDescription(resultSet.getString("Name"));
                        profile.addOpCode(opcode);
                    }

                    resultSet.close();
                    statement.close();

                    return profile;
                } catch (SQLException ex) {
                    return new ErrorMessage(ex.getMessage());
                }
            } else {
                return getAll(data);
            }
        }
        return getAll(data);
    }

    /**
     * Reads every profile in ID order and loads each one's opcodes through get on the same
     * connection while this result set is still open. A profile whose get returns an ErrorMessage
     * is left out, and a SQLException on the outer query returns an ErrorMessage instead of a
     * list.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Object getAll(Object data) {
        try {
            Collection<Object> profiles = new Vector<Object>();
            String sql = "SELECT * FROM profiles ORDER BY ID";
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(sql);

            while (resultSet.next()) {
                WsProfile profile = new WsProfile();
                profile.setProfileID(new ID(new Integer(resultSet.getInt("ID"))));
                profile.setProfileName(resultSet.getString("Name"));
                Object fetched = get(profile);
                if (fetched instanceof WsProfile) {
                    profiles.add(fetched);
                }
            }
            resultSet.close();
            statement.close();
            return profiles;
        } catch (SQLException ex) {
            return new ErrorMessage(ex.getMessage());
        }
    }

    /**
     * Replaces only the opcode mapping: all rows for the profile ID are deleted, then one row is
     * inserted per current opcode. The profiles row and its name are not touched.
     */
    @Override
    protected Object update(Object data) {
        if (data != null) {
            if (data instanceof WsProfile) {
                WsProfile profile = (WsProfile) data;
                try {
                    // delete current values
                    String sql = "DELETE FROM profilestoopcodes WHERE ProfileID=" + profile.getProfileID();
                    connection.createStatement().executeUpdate(sql);
                    // insert new ones
                    PreparedStatement pStatement = connection.prepareStatement("INSERT INTO profilestoopcodes " +
                            "VALUES(?,?)");

                    for (Iterator<?> iter = profile.getOpcodes().iterator(); iter.hasNext(); ) {
                        OpCode opcode = (OpCode) iter.next();
                        pStatement.setInt(1, (Integer) profile.getProfileID().getId());
                        pStatement.setString(2, opcode.getOpcode().toString());
                        // A failing insert returns at once; by then the delete and any earlier
                        // inserts have already run, and no message is posted.
                        try {
                            pStatement.executeUpdate();
                        } catch (SQLException ex) {
                            return new ErrorMessage(ex.getMessage());
                        }
                    }
                    pStatement.close();
                } catch (SQLException ex) {
                    return new ErrorMessage(ex.getMessage());
                }
                WsMessagesManagerImpl.getInstance().addMessage(WsSecurityAdminClient.APP_ID, WsSecurityManager.appID,
                        WsAdminOpcodes.OPCODE_UPDATE_PROFILE, profile);
                return profile;
            } else {
                return WRONG_DETAILS_OBJECT;
            }
        }
        return NULL_DATA;
    }

    /**
     * Refuses with an ErrorMessage while any users row still references the profile ID; otherwise
     * it deletes the profile row, then its mapping rows.
     */
    @Override
    protected Object remove(Object data) {
        if (data != null) {
            if (data instanceof WsProfile) {
                WsProfile profile = (WsProfile) data;
                try {
                    ID id = profile.getProfileID();
                    Statement statement = connection.createStatement();

                    ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM users WHERE Profile=" +
                            id.toString());
                    if (resultSet.next()) {
                        if (resultSet.getInt(1) > 0) {
                            resultSet.close();
                            statement.close();
                            // The handler's connection is closed on both the refusal and success
                            // paths, so nothing after this may use it; doAdminOperation closes it
                            // again in its own finally.
                            connection.close();
                            return new ErrorMessage("There are still users with this profile. Profile won't be " +
                                    "deleted");
                        }
                    }
                    statement = connection.createStatement();
                    statement.executeUpdate("DELETE FROM profiles WHERE ID=" + id);
                    statement.close();

                    statement = connection.createStatement();
                    statement.executeUpdate("DELETE FROM profilestoopcodes WHERE ProfileID=" + id);
                    statement.close();
                    connection.close();
                    // After the rows are gone, the profile's session is dropped from the security
                    // manager and the removal is posted.
                    WsSecurityManagerImpl.getInstance().removeSession(profile);
                    WsMessagesManagerImpl.getInstance().addMessage(WsSecurityAdminClient.APP_ID, WsSecurityManager.appID,
                            WsAdminOpcodes.OPCODE_REMOVE_PROFILE, profile);
                    return profile;
                } catch (SQLException ex) {
                    return new ErrorMessage(ex.getMessage());
                }
            } else {
                return WRONG_DETAILS_OBJECT;
            }
        }
        return NULL_DATA;
    }
}
