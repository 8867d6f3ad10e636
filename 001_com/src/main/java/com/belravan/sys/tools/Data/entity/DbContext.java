/*
 * Builds an ObjectContext whose FactorConnection opens JDBC connections. The settings come either
 * from a JSON string with URL and optional USER and PASSWORD keys, or from a caller's factory.
 * Both constructors open and close one connection first, so bad settings fail during construction.
 * closeConnection is the shared close helper that ObjectContext also calls after each operation.
 */
package com.belravan.sys.tools.Data.entity;

import com.belravan.sys.tools.Data.entity.Core.Objects.ObjectContext;
import com.belravan.sys.tools.Data.entity.structure.IObjectContextAdapter;
import com.belravan.sys.tools.Delegate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class DbContext implements IObjectContextAdapter
{
    /**
     * Static, so each constructor call overwrites the one value that all instances share.
     */
    private static boolean contextOwnsConnection = false;

    private ObjectContext objectContext;

    @Override
    public ObjectContext getObjectContext()
    {
        return objectContext;
    }

    public String nameOrConnectionString;

    public DbContext(String nameOrConnectionString, boolean contextOwnsConnection) throws Exception
    {
        DbContext.contextOwnsConnection = contextOwnsConnection;

        @SuppressWarnings("unchecked")
        Map<String, Object> map = new ObjectMapper().readValue(nameOrConnectionString, Map.class);

        this.nameOrConnectionString = nameOrConnectionString;

        final String url = (String) map.get("URL");
        final String user = (String) map.get("USER");
        final String password = (String) map.get("PASSWORD");
        // open once to verify the connection settings
        Connection conn = null;
        try
        {
            // The USER key picks the overload: with it, USER and PASSWORD are passed; without it,
            // only the URL is used and PASSWORD is ignored.
            if (user != null)
            {
                conn = DriverManager.getConnection(url, user, password);
            }
            else
            {
                conn = DriverManager.getConnection(url);
            }
        }
        finally
        {
            closeConnection(conn);
        }

        objectContext = new ObjectContext();
        // Captures url, user and password and opens a new DriverManager connection on each apply;
        // its conn field only keeps the latest one.
        objectContext.FactorConnection = new Delegate.Func<Connection>()
        {
            Connection conn = null;
            @Override
            public Connection apply() throws Exception
            {
                if (user != null)
                {
                    conn = DriverManager.getConnection(url, user, password);
                }
                else
                {
                    conn = DriverManager.getConnection(url);
                }
                return conn;
            }
        };

    }

    /**
     * The factory must return a new connection on each call, since both this constructor and
     * ObjectContext close what it returns.
     */
    public DbContext(Delegate.Func<Connection> factorConnection, boolean contextOwnsConnection) throws Exception
    {
        DbContext.contextOwnsConnection = contextOwnsConnection;

        // open once to verify the factory works
        Connection conn = factorConnection.apply();
        closeConnection(conn);

        objectContext = new ObjectContext();
        objectContext.FactorConnection = factorConnection;

    }

    /**
     * Accepts null and prints a SQLException instead of throwing it, so a close inside a finally
     * block cannot replace the original exception.
     */
    public static void closeConnection(Connection conn)
    {
        if (conn != null)
        {
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    public int SaveChanges()
    {
        return 0;
    }

    public void Dispose()
    {
    }

}
