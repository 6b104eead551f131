/*
 * Turns a three-letter source-type code into a new DataSource subclass instance. Each call passes
 * the same dbInfo, cataloging flag and log format straight to that class's constructor. As a
 * Spring component, it can be injected where a source is chosen by its stored type code.
 */
package com.tordetro.factory;

import com.tordetro.cdatasource.AmazonS3Source;
import com.tordetro.cdatasource.DatabricksSource;
import com.tordetro.cdatasource.MongoDBSource;
import com.tordetro.cdatasource.SalesforceSource;
import com.tordetro.dataSource.AzureSqlDataSource;
import com.tordetro.dataSource.AzureSynapseDataSource;
import com.tordetro.dataSource.DB2DataSource;
import com.tordetro.dataSource.DataSource;
import com.tordetro.dataSource.DatabricksNativeSource;
import com.tordetro.dataSource.MsSqlDataSource;
import com.tordetro.dataSource.MySqlDataSource;
import com.tordetro.dataSource.NetezzaSource;
import com.tordetro.dataSource.OracleDataSource;
import com.tordetro.dataSource.PostgreSQLDataSource;
import com.tordetro.dataSource.SnowflakeNativeSource;
import com.tordetro.logger.LogFormat;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class DataSourceFactory {

	public DataSource getDataSource(String sourceType, JSONObject dbInfo, boolean isCataloging, LogFormat logFormat) {
        // Switching on a String throws NullPointerException when sourceType is null, and the match
        // is case-sensitive, so "snf" matches no case.
        switch (sourceType) {
			case "AS3": return new AmazonS3Source(dbInfo, isCataloging, logFormat);
			case "ASQ": return new AzureSqlDataSource(dbInfo, isCataloging, logFormat);
			case "DB2": return new DB2DataSource(dbInfo, isCataloging, logFormat);
			case "DBN": return new DatabricksNativeSource(dbInfo, isCataloging, logFormat);
			case "DBS": return new DatabricksSource(dbInfo, isCataloging, logFormat);
			case "MDB": return new MongoDBSource(dbInfo, isCataloging, logFormat);
			case "MSQ": return new MySqlDataSource(dbInfo, isCataloging, logFormat);
			case "MSS": return new MsSqlDataSource(dbInfo, isCataloging, logFormat);
			case "NTZ": return new NetezzaSource(dbInfo, isCataloging, logFormat);
			case "ORC": return new OracleDataSource(dbInfo, isCataloging, logFormat);
			case "PSQ": return new PostgreSQLDataSource(dbInfo, isCataloging, logFormat);
			case "SFN": return new SnowflakeNativeSource(dbInfo, isCataloging, logFormat);
			case "SLF": return new SalesforceSource(dbInfo, isCataloging, logFormat);
			// Both SFN and SNF produce a SnowflakeNativeSource with the same arguments.
			case "SNF": return new SnowflakeNativeSource(dbInfo, isCataloging, logFormat);
			case "SNP": return new AzureSynapseDataSource(dbInfo, isCataloging, logFormat);

			// An unrecognised code returns null rather than throwing.
			default: return null;
        }
    }
}
