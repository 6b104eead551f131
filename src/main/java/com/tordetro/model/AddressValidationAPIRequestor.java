/*
 * Runnable that posts one address batch to the validation endpoint, so it can run on another
 * thread. It stores the encrypted address list in the supplied JSON object, gzips that object's
 * JSON text and sends it with the API key header.
 */
package com.tordetro.model;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.GzipUtil;
import com.tordetro.util.TLSHttpsRequestor;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AddressValidationAPIRequestor implements Runnable{
	private static final CustomLogger logger = CustomLogger.getLogger(AddressValidationAPIRequestor.class);
	
	@SuppressWarnings("rawtypes")
	private JSONArray addresses;
	@SuppressWarnings("rawtypes")
	private JSONObject jsonObject;
	@SuppressWarnings("rawtypes")
	public AddressValidationAPIRequestor(JSONArray addresses,JSONObject jsonObject) {
		this.addresses=addresses;
		this.jsonObject=jsonObject;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		try {
			// A null or empty batch sends nothing.
			if(addresses!=null && !addresses.isEmpty()) {
				// This writes into the caller's object.
				jsonObject.put("addresses", CryptographicUtil.encrypt(addresses.toJSONString()));
				Object[] headerNames=new Object[] {"x-api-key"};
				Object[] headerValues=new Object[]   {InMemoryProps.TORDETRO_API_KEY};
				TLSHttpsRequestor.executePost(InMemoryProps.AV_API_URL,GzipUtil.compressString(jsonObject.toJSONString()),headerNames , headerValues );
			}

		}catch(Exception e) {
			// Failures are only logged, so run never throws.
			logger.error("Exception: ", e);
		}
	}
}
