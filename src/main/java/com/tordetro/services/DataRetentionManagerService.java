package com.tordetro.services;

import com.tordetro.logger.CustomLogger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

/**
 * Service to manage data retention by deleting immediate child files and directories
 * of a base directory that exceed a specified retention period in days.
 */
@Service
public class DataRetentionManagerService {

    private static final CustomLogger logger = CustomLogger.getLogger(DataRetentionManagerService.class);

    /**
     * Deletes immediate children (files and directories) of the specified root
     * directory that are older than the given number of retention days.
     *
     * @param rootDirectoryPath the path to the base directory
     * @param retentionPeriodInDays the number of days to keep files/directories
     */
    public void deleteImmediateChildrenOlderThan(String rootDirectoryPath, int retentionPeriodInDays) {
        File rootDirectory = new File(rootDirectoryPath);

        if (!rootDirectory.exists() || !rootDirectory.isDirectory()) {
            logger.error("Invalid root directory path: {}", rootDirectoryPath);
            return;
        }

        File[] children = rootDirectory.listFiles();
        if (children == null || children.length == 0) {
            logger.warn("No files or directories found in: {}", rootDirectoryPath);
            return;
        }

        for (File child : children) {
            try {
                long ageInMillis = System.currentTimeMillis() - child.lastModified();
                long ageInDays = TimeUnit.MILLISECONDS.toDays(ageInMillis);

                if (ageInDays >= retentionPeriodInDays) {
                    if (child.isDirectory()) {
                        deleteDirectory(child);
                    } else {
                        if (!child.delete()) {
                            logger.error("Failed to delete file: {}", child.getAbsolutePath());
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error processing file: {} - {}", child.getAbsolutePath(), e.getMessage());
            }
        }
    }

    /**
     * Recursively deletes a directory and its contents.
     *
     * @param directory the directory to delete
     */
    private void deleteDirectory(File directory) {
        if (!directory.exists()) {
            return;
        }

        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    if (!file.delete()) {
                        logger.error("Unable to delete file: " + file.getAbsolutePath());
                    }
                }
            }
        }

        if (!directory.delete()) {
            logger.error("Unable to delete directory: " + directory.getAbsolutePath());
        } else {
            logger.info("Deleted directory: " + directory.getAbsolutePath());
        }
    }
}
