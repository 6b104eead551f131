package com.tordetro.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Where the cloud keeps this agent's logs (the answer of get.user.account.id); the S3 keys come encrypted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SawsAddress {

	private String s3AccessKey;

	private String s3SecretKey;

	private String bucketName;

	private String sawsLogFolder;

	private String accountId;

	private String sawsName;

	public String getS3AccessKey() {
		return s3AccessKey;
	}

	public void setS3AccessKey(String s3AccessKey) {
		this.s3AccessKey = s3AccessKey;
	}

	public String getS3SecretKey() {
		return s3SecretKey;
	}

	public void setS3SecretKey(String s3SecretKey) {
		this.s3SecretKey = s3SecretKey;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getSawsLogFolder() {
		return sawsLogFolder;
	}

	public void setSawsLogFolder(String sawsLogFolder) {
		this.sawsLogFolder = sawsLogFolder;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSawsName() {
		return sawsName;
	}

	public void setSawsName(String sawsName) {
		this.sawsName = sawsName;
	}
}
