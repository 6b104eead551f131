package com.tordetro.services;

import org.springframework.stereotype.Service;

@Service
public class SawsUpgradeService {

	// Where a downloaded build of the agent is written (SelfSignedHttps / TLSHttpsRequestor downloadFile)
	public static String TEMP_SAWS_FILE = "./temp/SAWS_update.jar";
}
