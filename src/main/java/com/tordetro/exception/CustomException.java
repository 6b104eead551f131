/*
 * Unchecked exception carrying only a message, with no cause.
 */
package com.tordetro.exception;

public class CustomException extends RuntimeException{

	public CustomException(String msg) {
		super(msg);
	}
}
