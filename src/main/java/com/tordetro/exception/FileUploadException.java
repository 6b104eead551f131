/*
 * Unchecked exception for upload failures, carrying only a message.
 */
package com.tordetro.exception;

public class FileUploadException extends RuntimeException{
    public FileUploadException(String msg) {
        super(msg);
    }
}
