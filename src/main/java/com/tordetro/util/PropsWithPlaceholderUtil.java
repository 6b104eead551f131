package com.tordetro.util;

import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Properties whose values may refer to other keys of the same file as ${other.key}.
 */
public class PropsWithPlaceholderUtil extends Properties {

	private static final long serialVersionUID = 1L;

	private static final PropertyPlaceholderHelper HELPER = new PropertyPlaceholderHelper("${", "}", null, true);

	public String getString(String key) {
		String value = getProperty(key);
		return value == null ? null : HELPER.replacePlaceholders(value, this);
	}
}
