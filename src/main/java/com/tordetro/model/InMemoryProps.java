package com.tordetro.model;

import com.tordetro.util.FileUtil;

/**
 * Values held in memory, read from configuration.properties when first used; empty when not set.
 */
public class InMemoryProps {

	// OEM licence key handed to the CData JDBC drivers
	public static String CDATA_OEM_KEY = FileUtil.getPropertyWithDefault("cdata.oem.key", "");

	public static String TORDETRO_API_KEY = FileUtil.getPropertyWithDefault("tordetro.api.key", "");

	public static String AV_API_URL = FileUtil.getPropertyWithDefault("av.api.url", "");
}
