/*
 * Forwards each JDBC Driver call to a wrapped driver instance, except getParentLogger, which
 * returns null. SQLConfigs loads drivers through its own URLClassLoader and registers this wrapper
 * with DriverManager in place of the driver itself.
 */
package priravik.server;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

// wraps a driver loaded by another class loader so it can be registered
// with the DriverManager
public class SQLDriverShim implements Driver
{
    /**
     * Set once by the constructor and never changed. A null driver makes every forwarding method
     * except getParentLogger throw NullPointerException.
     */
    private Driver m_driver = null;

    public SQLDriverShim( Driver d )
    {
        m_driver = d;
    }

    public boolean acceptsURL( String u )
    throws SQLException
    {
        return( m_driver.acceptsURL( u ) );
    }

    public Connection connect( String url, Properties info )
    throws SQLException
    {
        // Connection results and SQLExceptions come straight from the wrapped driver.
        return( m_driver.connect( url, info ) );
    }

    public int getMajorVersion()
    {
        return( m_driver.getMajorVersion() );
    }

    public int getMinorVersion()
    {
        return( m_driver.getMinorVersion() );
    }

    public DriverPropertyInfo[] getPropertyInfo( String s,
                                                 Properties properties )
    throws SQLException
    {
        return( m_driver.getPropertyInfo(s, properties) );
    }

    public boolean jdbcCompliant()
    {
        return( m_driver.jdbcCompliant() );
    }

    public Logger getParentLogger()
    {
        // no parent logger is exposed by the shim
        return( null );
    }
}
