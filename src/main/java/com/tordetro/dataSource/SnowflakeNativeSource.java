/*
 * Builds the JDBC driver class name and connection URL for a Snowflake source, on top of the
 * shared connection handling in DataSource. The full constructor loads connection parameters from
 * dbInfo and sets a "select 1" probe as the test-connection query.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.Util;

import org.json.simple.JSONObject;

public class SnowflakeNativeSource extends DataSource {

    private static final CustomLogger logger = CustomLogger.getLogger(SnowflakeNativeSource.class);
    public static final String TEST_CONNECTION_QUERY = "select 1 as PING";

    public SnowflakeNativeSource(JSONObject dbInfo, boolean isCataloging, LogFormat logFormat) {
        super(logFormat);
        initializeConnectionParameters(dbInfo);
        testConnectionQuery = TEST_CONNECTION_QUERY;
        this.isCataloging = isCataloging;
    }

    public SnowflakeNativeSource() {
        super(new LogFormat());
    }

    @Override
    public String getDriver() {
        return "com.snowflake.client.jdbc.SnowflakeDriver";
    }

    @Override
    public String getURL() {
        StringBuilder strBuilder = new StringBuilder();
        if(Util.isNullOrEmpty(connectionString)) {
            strBuilder.append("jdbc:snowflake://");
            // A trailing slash on url gets only "?" appended, otherwise "/?", so host "myhost" and
            // "myhost/" both become "myhost/?" before the parameters.
            strBuilder.append(url+(url.trim().endsWith("/") ? "?" : "/?"));
            strBuilder.append(("warehouse="+warehouse));
            // An empty or null database falls back to SNOWFLAKE, and an empty role falls back to
            // PUBLIC on the next line.
            strBuilder.append(("&database="+(Util.isNotNullOrEmpty(database) ? database : "SNOWFLAKE")));
            strBuilder.append(("&role="+(Util.isNotNullOrEmpty(roleName) ? roleName : "PUBLIC")));
            strBuilder.append("&loginTimeout=60");
            strBuilder.append("&queryTimeout=600");
            strBuilder.append("&networkTimeout=600");
            // The URL built so far is passed through addOptionalProps, and its result replaces the
            // builder's contents.
            strBuilder = new StringBuilder(String.valueOf(addOptionalProps(optionalParams, strBuilder.toString())));
        }else {
            // Any non-empty connectionString is returned exactly as given, so warehouse, database,
            // role, timeouts and optional parameters are all ignored.
            strBuilder.append(connectionString);
        }
        return strBuilder.toString();
    }
}
