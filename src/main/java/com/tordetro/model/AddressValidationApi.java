/*
 * Geocodes address rows through Google's geocoding endpoint and turns each answer into the text of
 * an SQL UPDATE statement. validateAllAddresses cuts the rows into chunks and hands each chunk to
 * validateAddressesUsingGoogleApi, which runs one GoogleAddressValidationAPIRequest per row on a
 * new thread pool and gathers the non-empty results. A metaData object supplies the API key, table
 * name, id column and input and output column names to all of these. The result has the form
 * {"ROWSET": [{"Adress": ..., "WRQRY": ...}, ...]}.
 */
package com.tordetro.model;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AddressValidationApi {
	private static final CustomLogger logger = CustomLogger.getLogger(AddressValidationApi.class);
	/**
	 * Serves both as the chunk size and as each pool's thread count, so every row in a chunk gets
	 * its own thread.
	 */
	private static final Integer POOL_SIZE = 48;
	private static Integer CURRENT_CONCURRENT_THREADS = 0;
	private static Integer MAX_CONCURRENT_THREADS = 48;

	/**
	 * One geocoding request for one row, run on a pool thread. It is a non-static inner class, so
	 * it needs an enclosing instance. It returns the address plus a generated statement, or an
	 * empty object on any failure.
	 */
	public class GoogleAddressValidationAPIRequest implements Callable {

		private String address;
		private JSONParser parser;
		private JSONObject response;
		private String colVal;
		private JSONObject metaData;

		/**
		 * A null metaData becomes an empty object so lookups return null instead of throwing;
		 * String.valueOf then turns such missing column names into the text "null".
		 */
		public GoogleAddressValidationAPIRequest(String addressValue, String identifierValue, JSONObject metaData) {
			this.address = addressValue;
			this.colVal = identifierValue;
			this.parser = new JSONParser();
			this.response = new JSONObject();
			this.metaData = metaData != null ? metaData : new JSONObject();
		}

		@SuppressWarnings("unchecked")
		@Override
		public JSONObject call() {
			CURRENT_CONCURRENT_THREADS = CURRENT_CONCURRENT_THREADS + 1;

			HttpClient httpclient = new HttpClient();
			GetMethod httpget = new GetMethod("https://maps.googleapis.com/maps/api/geocode/json");
			// Values pair by index with the names on the next line: the address, then the API key
			// from "inapikey".
			Object[] paramValues = new Object[] { this.address, String.valueOf(metaData.get("inapikey")) };
			Object[] parameterName = new Object[] { "address", "key" };
			String responseString = null;
			
			StringBuilder query = new StringBuilder();
			// The statement grows as " UPDATE <tablename> set ", then one "col = 'value' ," clause
			// per mapped field, then the status clause and the WHERE clause.
			query.append(" UPDATE ").append(metaData.get("tablename")).append(" set ");
			NameValuePair nameValuePair[] = new NameValuePair[paramValues.length];
			try {
				// Runs i from 1 to the length and subtracts one on every access, filling indexes 0
				// and 1; setQueryString then URL-encodes the pairs onto the request.
				for (int i = 1; i <= paramValues.length; i++) {
					nameValuePair[i - 1] = new NameValuePair(parameterName[i - 1].toString(),
							paramValues[i - 1].toString());
				}
				httpget.setQueryString(nameValuePair);
				httpclient.executeMethod(httpget);
				responseString = httpget.getResponseBodyAsString();
				JSONParser parser = new JSONParser();
				JSONObject response = (JSONObject) parser.parse(responseString);
				
				JSONArray results = (JSONArray) response.get("results");
				String status = String.valueOf(response.get("status"));
				// A quota error is only logged; processing continues, and the status is still
				// written.
				if("OVER_QUERY_LIMIT".equals(status)){
					logger.error(response.toJSONString());
				}
				// Only the first result is used; with no results, the statement gets just the
				// status and WHERE clauses.
				if (results != null && results.size() > 0) {
						JSONObject obj = (JSONObject) results.get(0);
						JSONArray adressComponent = (JSONArray) obj.get("address_components");
						JSONArray types = (JSONArray) obj.get("types");
						// Each clause is guarded by a check that "col = '" is not already in the
						// query, so each output column is assigned at most once.
						if (types != null && types.size() > 0 && !query.toString()
								.contains(new StringBuilder(String.valueOf(metaData.get("outaddrtype"))).append(" = '").toString())) {
							query.append(
									new StringBuilder(String.valueOf(metaData.get("outaddrtype"))).append(" = '")
											.append(parseString(String.valueOf(types.get(0)))).append("' ,").toString());
						}

						// Components are classified by their first type only and written from
						// short_name. They map as street_number, route, locality,
						// administrative_area_level_1, country, postal_code, postal_code_suffix,
						// premise and subpremise to outstnum, outstname, outcity, outstate,
						// outcountry, outzip, outzipsuffix, outpremise and outsubpremise, each
						// only when that output column is configured.
						for (int i = 0; i < adressComponent.size(); i++) {
							JSONObject comp = (JSONObject) adressComponent.get(i);
							if (comp != null) {
								JSONArray resultTypes = (JSONArray) comp.get("types");
								String compType = String.valueOf(resultTypes.get(0));
								// If two components share a first type, say two localities, only
								// the first one's short_name is written, because the guard then
								// finds the column already present.
								if (compType != null && "street_number".equals(compType)
										&& metaData.get("outstnum") != null && !query.toString().contains(new StringBuilder(String.valueOf(metaData.get("outstnum"))).append(" = '").toString())) {
									query.append(
											new StringBuilder(String.valueOf(metaData.get("outstnum"))).append(" = '")
													.append(parseString(String.valueOf(comp.get("short_name")))).append("' ,")
													.toString());
								}

								if (compType != null && "route".equals(compType)
										&& metaData.get("outstname") != null && !query.toString().contains(new StringBuilder(String.valueOf(metaData.get("outstname"))).append(" = '").toString())) {
									query.append(
											new StringBuilder(String.valueOf(metaData.get("outstname"))).append(" = '")
													.append(parseString(String.valueOf(comp.get("short_name")))).append("' ,")
													.toString());
								}

								if (compType != null && "locality".equals(compType)
										&& metaData.get("outcity") != null && !query.toString().contains(new StringBuilder(String.valueOf(metaData.get("outcity"))).append(" = '").toString())) {
									query.append(
											new StringBuilder(String.valueOf(metaData.get("outcity"))).append(" = '")
													.append(parseString(String.valueOf(comp.get("short_name")))).append("' ,")
													.toString());
								}

								if (compType != null && "administrative_area_level_1".equals(compType)
										&& metaData.get("outstate") != null && !query.toString().contains(new StringBuilder(String.valueOf(metaData.get("outstate"))).append(" = '").toString())) {
									query.append(
											new StringBuilder(String.valueOf(metaData.get("outstate"))).append(" = '")
													.append(parseString(String.valueOf(comp.get("short_name")))).append("' ,")
													.toString());
								}

								if (compType != null && "country".equals(compType)
										&& metaData.get("outcountry") != null && !query.toString().contains(new StringBuilder(String.valueOf(metaData.get("outcountry"))).append(" = '").toString())) {
									query.append(
											new StringBuilder(String.valueOf(metaData.get("outcountry"))).append(" = '")
													.append(parseString(String.valueOf(comp.get("short_name")))).append("' ,")
													.toString());
								}

								if (compType != null && "postal_code".equals(compType)
										&& metaData.get("outzip") != null && !query.toString().contains(new StringBuilder(String.valueOf(metaData.get("outzip"))).append(" = '").toString())) {
									query.append(
											new StringBuilder(String.valueOf(metaData.get("outzip"))).append(" = '")
													.append(parseString(String.valueOf(comp.get("short_name")))).append("' ,")
													.toString());
								}

								if (compType != null && "postal_code_suffix".equals(compType)
										&& metaData.get("outzipsuffix") != null && !query.toString().contains(new StringBuilder(String.valueOf(metaData.get("outzipsuffix"))).append(" = '").toString())) {
									query.append(
											new StringBuilder(String.valueOf(metaData.get("outzipsuffix"))).append(" = '")
													.append(parseString(String.valueOf(comp.get("short_name")))).append("' ,")
													.toString());
								}

								if (compType != null && "premise".equals(compType)
										&& metaData.get("outpremise") != null && !query.toString().contains(new StringBuilder(String.valueOf(metaData.get("outpremise"))).append(" = '").toString())) {
									query.append(
											new StringBuilder(String.valueOf(metaData.get("outpremise"))).append(" = '")
													.append(parseString(String.valueOf(comp.get("short_name")))).append("' ,")
													.toString());
								}

								if (compType != null && "subpremise".equals(compType)
										&& metaData.get("outsubpremise") != null && !query.toString().contains(new StringBuilder(String.valueOf(metaData.get("outsubpremise"))).append(" = '").toString())) {
									query.append(
											new StringBuilder(String.valueOf(metaData.get("outsubpremise"))).append(" = '")
													.append(parseString(String.valueOf(comp.get("short_name")))).append("' ,")
													.toString());
								}
							}
						}
						// Any partial_match value, true or false, writes a literal 1.
						if (obj != null && obj.get("partial_match") != null
								&& metaData.get("outpartialmatch") != null && !query.toString().contains(new StringBuilder(String.valueOf(metaData.get("outpartialmatch"))).append(" = '").toString())) {
							query.append(new StringBuilder(String.valueOf(metaData.get("outpartialmatch"))).append(" = '")
									.append(1).append("' ,").toString());
						}

						if (obj != null && metaData.get("outfulladdress") != null
								&& !query.toString().contains(new StringBuilder(String.valueOf(metaData.get("outfulladdress"))).append(" = '").toString())) {
							query.append(
									new StringBuilder(String.valueOf(metaData.get("outfulladdress"))).append(" = '")
											.append(parseString(String.valueOf(obj.get("formatted_address")))).append("' ,")
											.toString());
						}
				}
					// This clause has no trailing comma, so it closes the SET list; a finished
					// statement reads like " UPDATE addr set type = 'street_address' ,stat = 'OK'
					// where rid = '7'".
					if (status != null && !query.toString().contains(new StringBuilder(String.valueOf(metaData.get("outrawstatus"))).append(" = '").toString())) {
						query.append(new StringBuilder(String.valueOf(metaData.get("outrawstatus")))
								.append(" = '").append(parseString(String.valueOf(status))).append("'").toString());
					}

					// The WHERE column is the name stored under "id", compared with this row's
					// identifier after quote replacement.
					query.append(" where ").append(metaData.get("id")).append(" = '").append(parseString(this.colVal)).append("'");
					
					if (Util.isNotNullOrEmpty(query.toString())) {
						this.response.put("Adress", this.address);
						this.response.put("WRQRY", query.toString());
					}
			
			} catch (Exception e) {
				// A network, parse or cast failure leaves an empty response, which the collecting
				// loop drops, so that row gets no statement.
				e.printStackTrace();
				logger.error("Errored adrress " + this.address);
				logger.error("runError: " + e.getMessage());
				this.response = new JSONObject();
			} finally {
				// Runs on success and failure alike, releasing the HTTP connection and lowering
				// the counter raised on entry.
				httpget.releaseConnection();
				CURRENT_CONCURRENT_THREADS = CURRENT_CONCURRENT_THREADS - 1;
			}
			return this.response;
		}

		/**
		 * Replaces every single quote with a pipe so a quote inside a value does not end the
		 * quoted literal early; "O'Hare" becomes "O|Hare", and null becomes "".
		 */
		public String parseString(String val) {
			return val != null ? val.replace("'", "|") : "";
		}

	}

	public static void main(String[] args) {
	}

	/**
	 * Sends rows in chunks of POOL_SIZE, sleeping two seconds between chunks, and collects every
	 * returned row under "ROWSET". With 100 rows, i = 48 flushes rows 0 to 47, i = 96 flushes 48
	 * to 95, and i = 99 flushes 96 to 99. Empty input yields an empty ROWSET.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject validateAllAddresses(JSONArray addresses, JSONObject metaData) {
		JSONArray validatedAddresses = new JSONArray();
		JSONArray adressesToBeValidated = new JSONArray();
		JSONObject updateQueries = new JSONObject();
		try {
			Long start = System.currentTimeMillis();
			logger.debug("Validating Addresses using Google API");
			
			for(int i=0; i< addresses.size(); i++) {
				// The i != 0 test stops row 0 from flushing an empty chunk; each flush starts the
				// next chunk with the current row.
				if(i!=0 && i%POOL_SIZE==0) {
					validatedAddresses.addAll(validateAddressesUsingGoogleApi(adressesToBeValidated,metaData));
					Thread.sleep(2000);
					adressesToBeValidated=new JSONArray();
					adressesToBeValidated.add(addresses.get(i));
				}else {
					adressesToBeValidated.add(addresses.get(i));
				}
				// The last row flushes whatever remains; with 49 rows, index 48 first flushes rows
				// 0 to 47 and then, in the same pass, a chunk holding only row 48.
				if(i==addresses.size()-1) {
					validatedAddresses.addAll(validateAddressesUsingGoogleApi(adressesToBeValidated,metaData));
				}
			}
			Long end = System.currentTimeMillis();
			// Both figures use integer division on the same elapsed time, so 90 seconds logs as
			// "90sec 1 min".
			logger.debug("Address Validation Completed in " + (end - start) / 1000 + "sec " + (end - start) / 60000 + " min");
		} catch (Exception e) {
			// An exception, including an interrupt during the sleep, is logged, and the rows
			// gathered so far are still returned.
			e.printStackTrace();
			logger.error(e.getMessage());
		}

		updateQueries.put("ROWSET", validatedAddresses);
		StringBuilder sb = new StringBuilder();
		return updateQueries;
	}
	
	/**
	 * Submits one request per row to a new pool of POOL_SIZE threads, then waits on each future.
	 * "infulladdress" names the row's address field and "id" its identifier field; a missing field
	 * is sent as the text "null".
	 */
	public JSONArray validateAddressesUsingGoogleApi(JSONArray addresses, JSONObject metaData) {
		JSONObject updateQueries = new JSONObject();
		JSONArray validatedAdresses = new JSONArray();
		ExecutorService pool = Executors.newFixedThreadPool(POOL_SIZE);
		try {
			// A HashSet has no defined iteration order, so the returned rows need not follow input
			// order.
			Set<Future<JSONObject>> validatedAddresses = new HashSet<Future<JSONObject>>();
			int count = 0;
			for (int i = 0; i < addresses.size(); i++) {
				JSONObject adressJson = (JSONObject) addresses.get(i);
				String adressColName = String.valueOf(metaData.get("infulladdress"));
				String idColumnValue = String.valueOf(metaData.get("id"));
				Callable<JSONObject> validationRequest = new GoogleAddressValidationAPIRequest(
						String.valueOf(adressJson.get(adressColName)),String.valueOf(adressJson.get(idColumnValue)),metaData);
				Future<JSONObject> future = pool.submit(validationRequest);
				validatedAddresses.add(future);
				count++;
			}
			
			for (Future<JSONObject> vlidationRequestResult: validatedAddresses) {
					// get blocks until that request ends; empty objects from failed requests are
					// skipped.
					if (vlidationRequestResult.get() != null && !vlidationRequestResult.get().isEmpty()) {
						validatedAdresses.add(vlidationRequestResult.get());
					}
			}
			updateQueries.put("ROWSET", validatedAdresses);
			pool.shutdown();
			return validatedAdresses;
		} catch (Exception e) {
			// A failed or interrupted wait is logged, and the rows gathered before it are
			// returned.
			e.printStackTrace();
			logger.error("Exception: ", e);
		}
		return validatedAdresses;
	}
}
