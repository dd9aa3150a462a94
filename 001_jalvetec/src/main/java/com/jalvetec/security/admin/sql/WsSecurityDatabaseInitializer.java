package com.jalvetec.security.admin.sql;

import com.jalvetec.security.admin.WsSecurityInfrastructureInitializer;
import com.jalvetec.sql.WsDatabaseManager;
import com.jalvetec.sql.WsTableCreatorFromSchema;
import com.jalvetec.util.AppConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * A security infrastructure initializer - used upon security system startup to
 * create and initialize database tables used by the security system.
 * <p/>
 * This initializer executes the schema file named by the configuration key
 * "securityschema.filename" (default "securityschema.sql"). Statements in the
 * file are separated by the delimiter named by "securityschema.delimiter"
 * (default ';'). Setting "securityschema.execute" to false skips the schema.
 */
public class WsSecurityDatabaseInitializer implements WsSecurityInfrastructureInitializer {
    private WsDatabaseManager databaseManager;

    public WsSecurityDatabaseInitializer(WsDatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    @Override
    public boolean initialize() {
        if (databaseManager == null) {
            return false;
        }
        Connection connection = null;
        try {
            connection = databaseManager.openConnection();
        } catch (SQLException ex) {
            return false;
        }
        WsTableCreatorFromSchema schemaCreator = new WsTableCreatorFromSchema();
        try {
            if (AppConfig.getInstance().getBoolean("securityschema.execute", true)) {
                // Error logging by the schema creator is switched off for this run.
                schemaCreator.setLogErrors(false);
                String defaultDelimiter = ";";
                schemaCreator.createBySchema(
                        AppConfig.getInstance().getString("securityschema.filename", "securityschema.sql"),
                        AppConfig.getInstance().getString("securityschema.delimiter", defaultDelimiter),
                        connection);
            } else {
                Logger.getLogger("security").info("securityschema.execute=false");
                Logger.getLogger("security").info("Will not execute schema");
            }
        } catch (FileNotFoundException ex) {
            log(ex);
        } catch (IOException ex) {
            log(ex);
        }
        try {
            // A failure to close is ignored and does not change the result.
            connection.close();
        } catch (SQLException ex) {
        }
        return true;
    }

    private void log(Exception ex) {
        Logger.getLogger("security").warning(ex.getMessage());
    }
}
