package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.FileUtil;
import com.tordetro.util.JsonObjectMapperUtil;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.MultipartFileUploader;
import com.tordetro.workflow.model.S3PreSignedURLInfo;

public class WorkflowFileUploader {

    private static final CustomLogger logger = CustomLogger.getLogger(WorkflowFileUploader.class);

    public static void uploadResponseFilesToS3(String responseJsonFilePath, String responseJsonContent,
                                               String prunedResponseJsonFilePath, String prunedResponseJsonContent,
                                               S3PreSignedURLInfo s3PreSignedURLInfo, LogFormat logFormat) {
        uploadFileToS3(prunedResponseJsonFilePath, prunedResponseJsonContent, s3PreSignedURLInfo, logFormat);
        uploadFileToS3(responseJsonFilePath, responseJsonContent, s3PreSignedURLInfo, logFormat);
    }

    public static void uploadFileToS3(String filePath, String fileContent,
                                      S3PreSignedURLInfo s3PreSignedURLInfo, LogFormat logFormat) {
        try {
            FileUtil.writeToFileIfNotExists(filePath, fileContent);

            MultipartFileUploader.uploadFileToS3(
                    filePath,
                    JsonObjectMapperUtil.getJsonObjectFromObject(s3PreSignedURLInfo),
                    logFormat
            );
            logger.info("File uploaded to S3. File path :", filePath);
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error while uploading file to S3. Error :", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Generates a file and optionally uploads it to S3 or stores it locally,
     * depending on the configuration and environment.
     *
     * @param filePath          Local path where the file should be stored.
     * @param jsonContent       Object that can be serialized to a JSON string.
     * @param s3PreSignedURLInfo S3 pre-signed URL information for uploading to S3.
     * @param logFormat         Log information in custom format
     * @return The key or path where the file was stored (local or S3).
     */
    public static String generateFile(String filePath, Object jsonContent, S3PreSignedURLInfo s3PreSignedURLInfo, LogFormat logFormat) {
        return generateFile(filePath, jsonContent, false, s3PreSignedURLInfo, logFormat);
    }

    /**
     * Generates a file and optionally uploads it to S3 or stores it locally,
     * depending on the configuration and environment.
     *
     * @param filePath          Local path where the file should be stored.
     * @param jsonContent       Object that can be serialized to a JSON string.
     * @param uploadRawResponseToS3 Whether to upload the file to S3 regardless of the environment.
     * @param s3PreSignedURLInfo S3 pre-signed URL information for uploading to S3.
     * @param logFormat         Log information in custom format
     * @return The key or path where the file was stored (local or S3).
     */
    public static String generateFile(String filePath, Object jsonContent, Boolean uploadRawResponseToS3, S3PreSignedURLInfo s3PreSignedURLInfo, LogFormat logFormat) {
        String generatedFilePathKey = filePath;
        try {
            //Generate file.
            FileUtil.writeToFileIfNotExists(filePath, JsonUtil.getJsonString(jsonContent));

            boolean isCloudSaws = Boolean.parseBoolean(FileUtil.getPropertyWithDefault("is.cloud.saws", "false"));
            if (isCloudSaws || uploadRawResponseToS3) {
                //Upload file to s3
                logger.info("Uploading file to S3. File path :", filePath);
                generatedFilePathKey = MultipartFileUploader.uploadFileToS3(
                        filePath,
                        JsonObjectMapperUtil.getJsonObjectFromObject(s3PreSignedURLInfo),
                        logFormat
                );
            } else {
                logger.info("Storing file locally. File path :", filePath);
            }
        } catch (Exception e) {
            logger.error("Error while generating file. Error :", e.getMessage());
            e.printStackTrace();
        }
        return generatedFilePathKey;
    }
}
