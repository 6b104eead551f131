/*
 * Stand-in for the commercial CData driver of this name (see cdata.jdbc.StandInDriver): refuses every connection
 * for want of a valid OEM licence key.
 */
package cdata.jdbc.snowflake;

import cdata.jdbc.StandInDriver;

public class SnowflakeDriver extends StandInDriver {

	static {
		register(new SnowflakeDriver());
	}

	public SnowflakeDriver() {
		super("jdbc:snowflake:");
	}
}
