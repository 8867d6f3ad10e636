/*
 * Stand-in for the SQL Server DataSource that the web container binds as jdbc/NORMALIZE_PUBLISH:
 * each getConnection opens a connection through the stand-in Driver at the configured url.
 */
package com.belravan.stubs.sqlserver;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DataSource implements javax.sql.DataSource {

	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return new Driver().connect(url, new Properties());
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		Properties info = new Properties();
		info.setProperty("user", username);
		info.setProperty("password", password);
		return new Driver().connect(url, info);
	}

	@Override
	public PrintWriter getLogWriter() {
		return null;
	}

	@Override
	public void setLogWriter(PrintWriter out) {
	}

	/**
	 * The timeout given here is dropped, and getLoginTimeout stays 0, unlike SQL Server's
	 * DataSource, which keeps and returns it.
	 */
	@Override
	public void setLoginTimeout(int seconds) {
	}

	@Override
	public int getLoginTimeout() {
		return 0;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException("not a wrapper");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return false;
	}
}
