/*
 * Declares a contract for executing a query supplied as a string.
 */
package com.tordetro.queryexecutionengine;

import org.springframework.stereotype.Component;

@Component
public interface QueryExecutionEngine {

	void execute(String queryObject);
}
