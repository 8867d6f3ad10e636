/*
 * Stand-in for the SQL Server JDBC driver: hands every connection to H2 (run it in MODE=MSSQLServer),
 * rewriting on the way the one T-SQL construct that H2 lacks and the engine sends,
 * try_parse('<text>' as datetime using '<culture>'), into CAST('<text>' AS TIMESTAMP). As a SQL Server login
 * does, a connection starts in schema dbo. URL: jdbc:sqlserver-stub:<the H2 URL after "jdbc:h2:">.
 */
package com.belravan.stubs.sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {

	public static final String PREFIX = "jdbc:sqlserver-stub:";

	private static final Pattern TRY_PARSE = Pattern.compile("try_parse\\(('(?:[^']|'')*') as datetime using '[^']*'\\)", Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static String rewrite(String sql) {
		return sql == null ? null : TRY_PARSE.matcher(sql).replaceAll("CAST($1 AS TIMESTAMP)");
	}

	/** Wraps target so that every String argument of the named JDBC calls that take SQL is rewritten first. */
	@SuppressWarnings("unchecked")
	static <T> T wrap(final Object target, Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String && method.getName().matches("prepare.*|execute.*|addBatch|nativeSQL")) {
				args[0] = rewrite((String) args[0]);
			}
			try {
				Object result = method.invoke(target, args);
				return method.getName().equals("createStatement") ? wrap(result, Statement.class) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection connection = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()), info);
		connection.setSchema("dbo");
		return wrap(connection, Connection.class);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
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
