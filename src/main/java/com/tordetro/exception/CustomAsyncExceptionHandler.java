/*
 * Logs exceptions that escape asynchronous Spring methods through the shared CustomLogger,
 * discarding the method and its arguments.
 */
package com.tordetro.exception;

import com.tordetro.logger.CustomLogger;

import java.lang.reflect.Method;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;

public class CustomAsyncExceptionHandler implements AsyncUncaughtExceptionHandler {

	private static final CustomLogger logger = CustomLogger.getLogger(CustomAsyncExceptionHandler.class);


	@Override
	public void handleUncaughtException(Throwable throwable, Method method, Object... params) {
		// Wrapping gives the logger an Exception even when an Error was thrown.
		logger.error(new Exception(throwable));

	}

}
