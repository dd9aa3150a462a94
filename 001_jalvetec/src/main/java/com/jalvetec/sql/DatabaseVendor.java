/*
 * Resolves a JDBC URL to a vendor constant by taking the text between its first two colons and
 * comparing it, lowercased, with each constant's name; null or unmatched URLs give null.
 */
package com.jalvetec.sql;

public enum DatabaseVendor {
	MYSQL("mysql"),
	MSSQLSERVER("na"),
	ORACLE("oracle"),
	POSGRESQL("postgresql");

	private String jdbcName;

	private DatabaseVendor(String jdbcName) {
		this.jdbcName = jdbcName;
	}

	public String getJdbcName() {
		return jdbcName;
	}

	public static DatabaseVendor fromJdbcUrl(String url) {
		String vendor = getDatabaseVendor(url);
		if(vendor!=null){
		    for(DatabaseVendor aVendor : DatabaseVendor.values()){
		        if(aVendor.jdbcName.equals(vendor.toLowerCase())){
		            return aVendor;
                }
            }
        }
		return null;
	}

	private static String getDatabaseVendor(String jdbcUrl) {
		if(jdbcUrl!=null){
			// e.g. jdbcUrl="jdbc:mysql://localhost/classicmodels";
			String vendor = jdbcUrl.substring(jdbcUrl.indexOf(':') + 1);
			// Keeps "mysql" in the example; with no second colon, indexOf gives -1 and substring
			// throws.
			vendor = vendor.substring(0, vendor.indexOf(':'));
			return vendor;
		}else{
			return null;
		}
	}



}
