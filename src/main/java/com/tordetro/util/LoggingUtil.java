package com.tordetro.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class LoggingUtil {

	public static void setLogLevel(String level) {
		Configurator.setLevel("com.tordetro", Level.toLevel(level, Level.INFO));
	}
}
