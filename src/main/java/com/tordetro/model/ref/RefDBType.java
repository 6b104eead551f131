/*
 * Maps each supported data source to a short code and offers case-insensitive predicates that test
 * a stored type string against one code. Callers pass the type string they hold and branch on the
 * boolean; every member is static, so no instance is needed.
 */
package com.tordetro.model.ref;

public class RefDBType {
	public static final String EXCEL = "EXC";
	public static final String EXCEL_IN_MEMORY = "EXP";
	public static final String ORACLE = "ORC";
	public static final String CSV = "CSV";
	public static final String MSSQL = "MSS";
	public static final String ASQ = "ASQ";
	public static final String SYNAPSE = "SNP";
	public static final String SAP = "SAP";
	public static final String MYSQL = "MSQ";
	public static final String DB2 = "DB2";
	public static final String SALESFORCE = "SLF";
	public static final String DYNAMO_DB = "DYN";
	public static final String SNOWFLAKE = "SNF";
	public static final String GCP_BQ = "GBQ";
	public static final String DATABRICKS = "DBS";
	/**
	 * DATABRICKS_NATIVE and SNOWFLAKE_NATIVE are codes separate from DATABRICKS and SNOWFLAKE,
	 * each with its own predicate, so isSnowflake("SFN") returns false.
	 */
	public static final String DATABRICKS_NATIVE="DBN";
	public static final String AMAZON_S3="AS3";
	public static final String SNOWFLAKE_NATIVE="SFN";
	public static final String PSOTGRESQL="PSQ";
	public static final String MONGODB ="MDB";
	public static final String NETEZZA = "NTZ";

	
	/**
	 * The predicates down to isExcelInMemorySource trim the argument first, so " gbq " matches
	 * GCP_BQ, but a null argument throws NullPointerException instead of returning false.
	 */
	public static boolean isGoogleBigQuery(String sourceDBType) {
		return GCP_BQ.equalsIgnoreCase(sourceDBType.trim());
	}
	
	public static boolean isSalesforce(String sourceDBType) {
		return SALESFORCE.equalsIgnoreCase(sourceDBType.trim());
	}
	
	public static boolean isSnowflake(String sourceDBType) {
		return SNOWFLAKE.equalsIgnoreCase(sourceDBType.trim());
	}
	
	public static boolean isExcel(String sourceDBType) {
		return EXCEL.equalsIgnoreCase(sourceDBType.trim());
	}

	public static boolean isExcelInMemorySource(String sourceDBType) {
		return EXCEL_IN_MEMORY.equalsIgnoreCase(sourceDBType.trim());
	}
	
	/**
	 * From here on the argument is not trimmed: null yields false because equalsIgnoreCase on a
	 * constant accepts null, but padding breaks the match, e.g. isOracle(" ORC") is false while
	 * isOracle("orc") is true.
	 */
	public static boolean isCSV(String dbtype) {
		return CSV.equalsIgnoreCase(dbtype);
	}
	
	public static boolean isSynapse(String sourceDBType) {
		return SYNAPSE.equalsIgnoreCase(sourceDBType);
	}
	
	public static boolean isOracle(String sourceDBType) {
		return ORACLE.equalsIgnoreCase(sourceDBType);
	}
	
	public static boolean isMSSql(String mSQL) {
		return MSSQL.equalsIgnoreCase(mSQL);
	}
    
	public static boolean isASQ(String sourceDBType) {
		return ASQ.equalsIgnoreCase(sourceDBType);
	}
	
	public static boolean isMySql(String sourceDBType) {
		return MYSQL.equalsIgnoreCase(sourceDBType);
	}
	
	public static boolean isSap(String dbType) {
	    return SAP.equalsIgnoreCase(dbType);
	}

	public static boolean isDB2(String dbType) {
		return DB2.equalsIgnoreCase(dbType);
	}

	public static boolean isDynamoDB(String dbType) {
		return DYNAMO_DB.equalsIgnoreCase(dbType);
	}

	public static boolean isAmazonS3(String dbType) {
		return AMAZON_S3.equalsIgnoreCase(dbType);
	}
	
	public static boolean isSnowflakeNative(String dbType) {
		return SNOWFLAKE_NATIVE.equalsIgnoreCase(dbType);
	}
	
	public static boolean isDatabricks(String dbType) {
		return DATABRICKS.equalsIgnoreCase(dbType);
	}
	
	public static boolean isNativeDatabricks(String sourceDBType) {
		return DATABRICKS_NATIVE.equalsIgnoreCase(sourceDBType);
	}
	
	public static boolean isPostgreSQL(String sourceDBType) {
		return PSOTGRESQL.equalsIgnoreCase(sourceDBType);
	}
	
	public static boolean isNetezza(String sourceDBType) {
		return NETEZZA.equalsIgnoreCase(sourceDBType);
	}
}
