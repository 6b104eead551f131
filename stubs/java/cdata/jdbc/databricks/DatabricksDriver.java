/*
 * Stand-in for the commercial CData driver of this name (see cdata.jdbc.StandInDriver): refuses every connection
 * for want of a valid OEM licence key.
 */
package cdata.jdbc.databricks;

import cdata.jdbc.StandInDriver;

public class DatabricksDriver extends StandInDriver {

	static {
		register(new DatabricksDriver());
	}

	public DatabricksDriver() {
		super("jdbc:databricks:");
	}
}
