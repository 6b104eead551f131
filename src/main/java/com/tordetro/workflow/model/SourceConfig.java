/*
 * Holds the connection and credential settings for one data source as a Jackson-bound bean. Each
 * field is tied to a JSON key by its annotation, and the getters and setters only read and write
 * those fields, with no checks or derived values. Keys the class does not know are dropped on
 * read, and null reference fields are left out on write. The class keeps no state beyond its own
 * fields and needs no call order. A field that the JSON never sets stays null or false, except
 * use_basic_authentication, which stays true.
 */
package com.tordetro.workflow.model;

import com.tordetro.logger.CustomLogger;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Only null reference fields are omitted. The primitive booleans use_ssl, require_ssl,
 * isAuthenticated and isOnCloud are always written, as false when unset.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SourceConfig {
	private static final CustomLogger logger = CustomLogger.getLogger(SourceConfig.class);
	@JsonProperty("domain")
	private String domain;

	/**
	 * Bound as a nested JSON object of type AuthInfo, not as a string.
	 */
	@JsonProperty("auth_info")
	private AuthInfo authInfo;

	@JsonProperty("host")
	private String host;

	/**
	 * This field and the others here without accessors (warehouse through
	 * trust_certificate_key_store_password, isAuthenticated and database_sid) are reached only by
	 * Jackson, through their annotations.
	 */
	@JsonProperty("warehouse")
	private String warehouse;

	@JsonProperty("db_name")
	private String db_name;

	@JsonProperty("url")
	private String url;

	@JsonProperty("port")
	private String port;

	@JsonProperty("db_login")
	private String dbLogin;

	@JsonProperty("db_password")
	private String dbPassword;

	@JsonProperty("schema_names")
	private String schemaNames;

	/**
	 * The alias lets input use either roleName or role_name, while output always uses role_name.
	 */
	@JsonProperty("role_name")
	@JsonAlias({ "roleName", "role_name" })
	private String roleName;

	/**
	 * Boxed, unlike use_ssl and require_ssl, so an absent key stays null and is left out on write
	 * instead of reading as false.
	 */
	@JsonProperty("verify_server_certificate")
	private Boolean verifyServerCertificate;

	@JsonProperty("use_ssl")
	private boolean useSsl;

	/**
	 * Primitive, so an absent key reads as false and the value is always written.
	 */
	@JsonProperty("require_ssl")
	private boolean requireSsl;

	@JsonProperty("trust_certificate_key_store_url")
	private String trustCertificateKeyStoreUrl;

	@JsonProperty("trust_certificate_key_store_password")
	private String trustCertificateKeyStorePassword;

	/**
	 * Starts as true, so a document without this key still reads as basic authentication enabled;
	 * only an explicit value in the JSON replaces it.
	 */
	@JsonProperty("use_basic_authentication")
	protected Boolean useBasicAuthentication = true;

	@JsonProperty("connection_string")
	protected String connectionString;

	@JsonProperty("isAuthenticated")
	private boolean isAuthenticated;

	@JsonProperty("fileSystemPath")
	private String fileSystemPath;

	@JsonProperty("stagingBucket")
	private String stagingBucket;

	@JsonProperty("s3StagingBucketfolderPath")
	private String s3StagingBucketfolderPath;

	@JsonProperty("sawsOperation")
	private String sawsOperation;

	@JsonProperty("serviceId")
	private String serviceId;

	@JsonProperty("database")
	private String database;

	@JsonProperty("src_id")
	private String srcId;

	@JsonProperty("clientId")
	private String clientId;

	/**
	 * Kept apart from clientId: the two are filled from different keys, clientId and
	 * AzureClientId, and one never fills the other.
	 */
	@JsonProperty("AzureClientId")
	private String azureClientId;

	@JsonProperty("accessKey")
	private String accessKey;

	@JsonProperty("secretKey")
	private String secretKey;

	@JsonProperty("region")
	private String region;

	@JsonProperty("glueCrawler")
	private String glueCrawler;

	@JsonProperty("instance_name")
	private String instanceName;

	@JsonProperty("http_path")
	private String httpPath;

	/**
	 * The Azure-prefixed keys here map to unprefixed field names, so JSON keys such as tenantId or
	 * workspace are not bound to these fields and are dropped as unknown.
	 */
	@JsonProperty("AzureTenantId")
	private String tenantId;

	@JsonProperty("AzureClientSecret")
	private String clientSecret;

	@JsonProperty("AzureSubscriptionId")
	private String subscriptionId;

	@JsonProperty("AzureResourceGroup")
	private String resourceGroup;

	@JsonProperty("AzureWorkspace")
	private String workspace;

	/**
	 * Separate from the boolean use_ssl field. This one reads the useSSL key and keeps it as text,
	 * so any string passes through, not just true or false.
	 */
	@JsonProperty("useSSL")
	private String useSSL;

	@JsonProperty("authDatabase")
	private String authDatabase;

	/**
	 * The is-style accessor isOnCloud() gives Jackson a property named onCloud, which differs from
	 * this field's name, so writing emits both isOnCloud and onCloud, and reading accepts either
	 * key.
	 */
	@JsonProperty("isOnCloud")
	private boolean isOnCloud;

	@JsonProperty("verifierCode")
	private String verifierCode;

	@JsonProperty("useSandbox")
	private String useSandbox;

	@JsonProperty("loginURL")
	private String loginURL;

	@JsonProperty("authSettings")
	private String authSettings;

	@JsonProperty("src_type")
	private String srcType;

	@JsonProperty("src_type_id")
	private String srcTypeId;

	/**
	 * Accepts AuthScheme or auth_scheme on read and writes auth_scheme.
	 */
	@JsonProperty("auth_scheme")
	@JsonAlias({ "AuthScheme", "auth_scheme" })
	private String authScheme;
	
	@JsonProperty("database_sid")
	private String databaseSID;
	
	/**
	 * Jackson derives the name oAuthSecret from the lowercase-o accessor names, which matches this
	 * field's name, so the getter and setter bind to the OAuthSecret key.
	 */
	@JsonProperty("OAuthSecret")
	private String oAuthSecret;
	
	
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * @return the authInfo
	 */
	public AuthInfo getAuthInfo() {
		return authInfo;
	}

	/**
	 * @param authInfo the authInfo to set
	 */
	public void setAuthInfo(AuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the useBasicAuthentication
	 */
	public Boolean getUseBasicAuthentication() {
		return useBasicAuthentication;
	}

	/**
	 * @param useBasicAuthentication the useBasicAuthentication to set
	 */
	public void setUseBasicAuthentication(Boolean useBasicAuthentication) {
		this.useBasicAuthentication = useBasicAuthentication;
	}

	/**
	 * @return the connectionString
	 */
	public String getConnectionString() {
		return connectionString;
	}

	/**
	 * @param connectionString the connectionString to set
	 */
	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	/**
	 * @return the srcType
	 */
	public String getSrcType() {
		return srcType;
	}

	/**
	 * @param srcType the srcType to set
	 */
	public void setSrcType(String srcType) {
		this.srcType = srcType;
	}

	/**
	 * @return the srcTypeId
	 */
	public String getSrcTypeId() {
		return srcTypeId;
	}

	/**
	 * @param srcTypeId the srcTypeId to set
	 */
	public void setSrcTypeId(String srcTypeId) {
		this.srcTypeId = srcTypeId;
	}

	public String getFileSystemPath() {
		return fileSystemPath;
	}

	public void setFileSystemPath(String fileSystemPath) {
		this.fileSystemPath = fileSystemPath;
	}

	public String getStagingBucket() {
		return stagingBucket;
	}

	public void setStagingBucket(String stagingBucket) {
		this.stagingBucket = stagingBucket;
	}

	public String getS3StagingBucketfolderPath() {
		return s3StagingBucketfolderPath;
	}

	public void setS3StagingBucketfolderPath(String s3StagingBucketfolderPath) {
		this.s3StagingBucketfolderPath = s3StagingBucketfolderPath;
	}

	public String getSawsOperation() {
		return sawsOperation;
	}

	public void setSawsOperation(String sawsOperation) {
		this.sawsOperation = sawsOperation;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	/**
	 * Named for sourceId rather than srcId, so Jackson sees a second property, sourceId, beside
	 * the annotated src_id field; both keys are written, and on read either one sets srcId.
	 */
	public String getSourceId() {
		return this.srcId;
	}

	public void setSourceId(String sourceId) {
		this.srcId = sourceId;
	}

	public String getClientId() {
		return this.clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getAzureClientId() {
		return this.azureClientId;
	}

	public void setAzureClientId(String clientId) {
		this.azureClientId = clientId;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getGlueCrawler() {
		return glueCrawler;
	}

	public void setGlueCrawler(String glueCrawler) {
		this.glueCrawler = glueCrawler;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getHttpPath() {
		return httpPath;
	}

	public void setHttpPath(String httpPath) {
		this.httpPath = httpPath;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public String getResourceGroup() {
		return resourceGroup;
	}

	public void setResourceGroup(String resourceGroup) {
		this.resourceGroup = resourceGroup;
	}

	public String getWorkspace() {
		return workspace;
	}

	public void setWorkspace(String workspace) {
		this.workspace = workspace;
	}

	public String getUseSSL() {
		return this.useSSL;
	}

	/**
	 * Stores the text as given; nothing here parses it into a boolean.
	 */
	public void setUseSSL(String truth) {
		this.useSSL = truth;
	}

	public String getAuthDatabase() {
		return this.authDatabase;
	}

	public void setAuthDatabase(String authDatabase) {
		this.authDatabase = authDatabase;
	}

	public boolean isOnCloud() {
		return isOnCloud;
	}

	public void setOnCloud(boolean isOnCloud) {
		this.isOnCloud = isOnCloud;
	}

	public String getVerifierCode() {
		return this.verifierCode;
	}

	public void setVerifierCode(String verifierCode) {
		this.verifierCode = verifierCode;
	}

	public String getUseSandbox() {
		return this.useSandbox;
	}

	public void setUseSandbox(String useSandbox) {
		this.useSandbox = useSandbox;
	}

	public String getLoginURL() {
		return this.loginURL;
	}

	public void setLoginURL(String loginURL) {
		this.loginURL = loginURL;
	}

	public String getAuthSettings() {
		return this.authSettings;
	}

	public void setAuthSettings(String authSettings) {
		this.authSettings = authSettings;
	}

	public String getAuthScheme() {
		return this.authScheme;
	}

	public void setAuthScheme(String authScheme) {
		this.authScheme = authScheme;
	}

	public String getoAuthSecret() {
		return oAuthSecret;
	}

	public void setoAuthSecret(String oAuthSecret) {
		this.oAuthSecret = oAuthSecret;
	}

}
