/*
 * Reads version details from the resource version.details next to this class in the com/zalrenor
 * package. Each static getter loads the shared properties on first use, while the field is still
 * null, and then looks up its key.
 */
package com.zalrenor;

import java.util.Properties;

public class Version {

    private static Properties versionProperties;

    public static String getNumber() {
        if (versionProperties == null) {
            loadVersionProperties();
        }

        return versionProperties.getProperty("version.number");
    }

    public static String getDate() {
        if (versionProperties == null) {
            loadVersionProperties();
        }

        return versionProperties.getProperty("version.date");
    }

    public static String getAppName() {
        if (versionProperties == null) {
            loadVersionProperties();
        }

        return versionProperties.getProperty("version.appname");
    }

    public static String getVersionProperty(String property) {
        if (versionProperties == null) {
            loadVersionProperties();
        }

        return versionProperties.getProperty(property);
    }

    private static void loadVersionProperties() {
        try {
            // The empty Properties is assigned before load. If the resource is missing or fails to
            // load, the stack trace is printed and the field stays non-null, so later getters
            // return null and do not retry the load.
            versionProperties = new Properties();
            versionProperties.load(Version.class.getResourceAsStream("version.details"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
