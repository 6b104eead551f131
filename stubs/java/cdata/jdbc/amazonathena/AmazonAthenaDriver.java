/*
 * Stand-in for the commercial CData driver of this name (see cdata.jdbc.StandInDriver): refuses every connection
 * for want of a valid OEM licence key.
 */
package cdata.jdbc.amazonathena;

import cdata.jdbc.StandInDriver;

public class AmazonAthenaDriver extends StandInDriver {

	static {
		register(new AmazonAthenaDriver());
	}

	public AmazonAthenaDriver() {
		super("jdbc:amazonathena:");
	}
}
