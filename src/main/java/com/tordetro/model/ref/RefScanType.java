/*
 * Codes for catalog-only, profile-only and full scans.
 */
package com.tordetro.model.ref;

public class RefScanType {

	public static final String CATALOG_ONLY = "CTG";
	public static final String PROFILE_ONLY = "PRF";
	public static final String FULL_SCAN = "FUL";
	
	

	
	/**
	 * Each check trims first, so " prf " matches, but a null scanType throws NullPointerException.
	 */
	public static boolean isCatalogOnly(String scanType) {
		return CATALOG_ONLY.equalsIgnoreCase(scanType.trim());
	}

	public static boolean isProfileOnly(String scanType) {
		return PROFILE_ONLY.equalsIgnoreCase(scanType.trim());
	}
	
	public static boolean isFullScan(String scanType) {
		return FULL_SCAN.equalsIgnoreCase(scanType.trim());
	}

	
}
