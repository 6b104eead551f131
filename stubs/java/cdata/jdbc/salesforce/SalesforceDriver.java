/*
 * Stand-in for the commercial CData driver of this name (see cdata.jdbc.StandInDriver): refuses every connection
 * for want of a valid OEM licence key.
 */
package cdata.jdbc.salesforce;

import cdata.jdbc.StandInDriver;

public class SalesforceDriver extends StandInDriver {

	static {
		register(new SalesforceDriver());
	}

	public SalesforceDriver() {
		super("jdbc:salesforce:");
	}
}
