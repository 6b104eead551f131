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

	public DataSource getDataSource(String sourceType, JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
        switch (sourceType) {
			case "AS3": return new AmazonS3Source(DBInfo, isCataloging, logFormat);
			case "ASQ": return new AzureSqlDataSource(DBInfo, isCataloging, logFormat);
			case "DB2": return new DB2DataSource(DBInfo, isCataloging, logFormat);
			case "DBN": return new DatabricksNativeSource(DBInfo, isCataloging, logFormat);
			case "DBS": return new DatabricksSource(DBInfo, isCataloging, logFormat);
			case "MDB": return new MongoDBSource(DBInfo, isCataloging, logFormat);
			case "MSQ": return new MySqlDataSource(DBInfo, isCataloging, logFormat);
			case "MSS": return new MsSqlDataSource(DBInfo, isCataloging, logFormat);
			case "NTZ": return new NetezzaSource(DBInfo, isCataloging, logFormat);
			case "ORC": return new OracleDataSource(DBInfo, isCataloging, logFormat);
			case "PSQ": return new PostgreSQLDataSource(DBInfo, isCataloging, logFormat);
			case "SFN": return new SnowflakeNativeSource(DBInfo, isCataloging, logFormat);
			case "SLF": return new SalesforceSource(DBInfo, isCataloging, logFormat);
			case "SNF": return new SnowflakeNativeSource(DBInfo, isCataloging, logFormat);
			case "SNP": return new AzureSynapseDataSource(DBInfo, isCataloging, logFormat);

			default: return null;
        }
    }
}
