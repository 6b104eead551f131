/*
 * Stand-in for the commercial CData driver of this name (see cdata.jdbc.StandInDriver): refuses every connection
 * for want of a valid OEM licence key.
 */
package cdata.jdbc.googlebigquery;

import cdata.jdbc.StandInDriver;

public class GoogleBigQueryDriver extends StandInDriver {

	static {
		register(new GoogleBigQueryDriver());
	}

	public GoogleBigQueryDriver() {
		super("jdbc:googlebigquery:");
	}
}
