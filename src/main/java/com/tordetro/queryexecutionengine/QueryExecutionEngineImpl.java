/*
 * Package-private Spring bean implementing QueryExecutionEngine, so code outside this package can
 * reach it only through the interface type.
 */
package com.tordetro.queryexecutionengine;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

	@Component
	@Service
	class QueryExecutionEngineImpl implements QueryExecutionEngine{

		@Override
		public void execute(String queryObject) {
		}
		
		
	}
