/*
 * Every two minutes after a three-minute delay, sends a GET to the live-flag URL with the API key
 * as the token parameter. It sends nothing when the key is null or empty or
 * EmbeddedJetty.SCHEDULE_UPDATE is set, and the scheduled call discards the response.
 */
package com.tordetro.schedule;

import com.tordetro.initializer.EmbeddedJetty;
import com.tordetro.util.FileUtil;
import com.tordetro.util.SelfSignedHttps;
import com.tordetro.util.TLSHttpsRequestor;
import com.tordetro.util.Util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SawsLivePoller {
	
	@Value("${update.saws.live.flag}")
	private String SAWS_LIVE_URL;

    @Value("${httpsHandShakeCert}")
    private String httpsHandShakeCert;

	@Scheduled(fixedRate = 2 * 60 * 1000, initialDelay = 3 * 60 * 1000)
	public void schedule() {
		sendSAWSLiveRequest();
	}
	
	// Sending SAWS live polling requests to check if the SAWS is live or not
	public String sendSAWSLiveRequest() {
		
		String token=FileUtil.getAPIkey();
		String responseString = null;
		
		if(!Util.isNullOrEmpty(token) && !EmbeddedJetty.SCHEDULE_UPDATE) {
			
			// Any value other than caSigned, including null, selects the self-signed client.
			if("caSigned".equalsIgnoreCase(httpsHandShakeCert)) {
				responseString = TLSHttpsRequestor.executeGet(SAWS_LIVE_URL, new Object[]{token}, new Object[]{"token"});
			} else {
				responseString = SelfSignedHttps.executeGetRequest(SAWS_LIVE_URL, new Object[]{token}, new Object[]{"token"});
			}
		}
		
		// Stays null when the request was skipped.
		return responseString;
	}
	
}
