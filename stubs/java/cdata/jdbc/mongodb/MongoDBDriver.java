/*
 * Stand-in for the commercial CData driver of this name (see cdata.jdbc.StandInDriver): refuses every connection
 * for want of a valid OEM licence key.
 */
package cdata.jdbc.mongodb;

import cdata.jdbc.StandInDriver;

public class MongoDBDriver extends StandInDriver {

	static {
		register(new MongoDBDriver());
	}

	public MongoDBDriver() {
		super("jdbc:mongodb:");
	}
}
