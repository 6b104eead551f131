/*
 * Stand-in for the commercial CData JDBC drivers, which no package registry serves. Each driver class the agent loads
 * by name (one small subclass per name, in the package the agent names) registers itself for its URL prefix and
 * refuses every connection as a licensed driver does without a valid OEM licence key: this machine has none, and no
 * key is made. The agent's CData jobs run to this licence gate and report the refusal through their own error path.
 */
package cdata.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class StandInDriver implements Driver {

	private final String urlPrefix;

	protected StandInDriver(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	protected static void register(StandInDriver driver) {
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		throw new SQLException("The " + getClass().getSimpleName() + " is not licensed on this machine: the OEMKey "
				+ "connection property holds no valid OEM licence key.", "28000");
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(urlPrefix);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
