/*
 * Opens a JDBC connection to Amazon Athena through the CData driver for an S3-backed source. The
 * constructor loads connection fields from the JSON source info. connect() then either passes a
 * supplied connection string to DriverManager, or builds driver properties from those fields. On
 * that second path the AWS region code is translated through the regions map, which
 * populateRegionsMap fills just before use. connect() must run before the inherited connection is
 * used, and each call bumps the shared connection count in StatusUtil.
 */
package com.tordetro.cdatasource;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.FileUtil;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.Util;

import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class AmazonS3Source extends CDataDataSource {

	private static final CustomLogger logger = CustomLogger.getLogger(AmazonS3Source.class);

	/**
	 * Maps region codes to driver region names. It is an instance map refilled on every connect,
	 * so repeated calls just overwrite the same entries, e.g. "us-west-2" stays "OREGON".
	 */
	private Map<String, String> regions = new HashMap<>();

	public AmazonS3Source(JSONObject dbInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(dbInfo);
		this.isCataloging = isCataloging;
	}
	
	/**
	 * Used when the class is created as a Spring component; unlike the other constructor it does
	 * not call initializeConnectionParameters or set isCataloging.
	 */
	public AmazonS3Source(){
		super(new LogFormat());
	}


	@Override
	public String getDriver() {
		return "cdata.jdbc.amazonathena.AmazonAthenaDriver";
	}

	@Override
	public String getURL() {
		return "jdbc:amazonathena:";
	}


	@Override
	public void connect() throws Exception {
		super.connect();
		/** Increase connection count */
		StatusUtil.incrementConnectionCount();
		Class.forName(getDriver());
		if (Util.isNullOrEmpty(this.connectionString)) {
			// The timeout comes from configuration and falls back to 600 seconds when the property
			// is absent.
			String queryTimeout = FileUtil.getPropertyWithDefault("athena.query.timeout.seconds", "600");
			populateRegionsMap();

			props.setProperty("AWSAccessKey", accessKey);
			props.setProperty("AWSSecretKey", secretKey);
			props.setProperty("Database", database);
			// a region the map does not name yet goes as its code
			props.setProperty("AWSRegion", regions.getOrDefault(region, region));

			props.setProperty("S3StagingDirectory", "s3://" + stagingBucket + "/" + s3StagingBucketfolderPath);

			props.setProperty("MetadataDiscoveryMethod", "Glue");
			props.setProperty("QueryCachingLevel", "None");

			props.setProperty("QueryPassthrough", "true");
			props.setProperty("QueryTimeout", queryTimeout);
			props.setProperty("Verbosity", "1");

			props.setProperty("other", "schema=;MaskSensitiveConnectionProperties=false;");
			// Optional parameters are merged only after every fixed setting above is in place.
			props = (Properties) addOptionalProps(optionalParams, props);
			connection = DriverManager.getConnection(this.getURL(), props);
		} else {
			// A supplied connection string takes precedence, so none of the field-based properties
			// above are set on this path.
			connection = DriverManager.getConnection(this.connectionString, props);
		}
	}

	/** Maps AWS region codes to the region names the CData driver expects */
	public void populateRegionsMap() {
		regions.put("us-east-2", "OHIO");
		regions.put("us-east-1", "NORTHERNVIRGINIA");
		regions.put("us-west-1", "NORTHERNCALIFORNIA");
		regions.put("us-west-2", "OREGON");
		regions.put("af-south-1", "CAPETOWN");
		regions.put("ap-east-1", "HONGKONG");
		regions.put("ap-southeast-3", "JAKARTA");
		regions.put("ap-south-1", "MUMBAI");
		regions.put("ap-northeast-3", "OSAKA");
		regions.put("ap-northeast-2", "SEOUL");
		regions.put("ap-southeast-1", "SINGAPORE");
		regions.put("ap-southeast-2", "SYDNEY");
		regions.put("ap-northeast-1", "TOKYO");
		regions.put("ca-central-1", "CENTRAL");
		regions.put("eu-central-1", "FRANKFURT");
		regions.put("eu-west-1", "IRELAND");
		regions.put("eu-west-2", "LONDON");
		regions.put("eu-south-1", "MILAN");
		regions.put("eu-west-3", "PARIS");
		regions.put("eu-north-1", "STOCKHOLM");
		regions.put("me-south-1", "BAHRAIN");
		regions.put("sa-east-1", "SAOPAULO");
		regions.put("us-gov-east-1", "GOVCLOUDEAST");
		regions.put("us-gov-west-1", "GOVCLOUDWEST");

	}


}
