package priravik.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseConnection
{
	private Connection m_conn;
	private SQLConfig m_config;


	public DatabaseConnection(SQLConfig config)
	{
		m_config = config;
	}

	private boolean isSSL()
	{
		// SSL is only used for MySQL (type 1)
		if (m_config != null &&
			m_config.isSSL() &&
			m_config.getType() == SQLConfig.TYPE_MYSQL)
			return true;
		return false;
	}
	/**
	 * @throws SQLException this is re-thrown from DriverManager.getConnection(...)
	 */
	public boolean open()
		throws SQLException
	{
		if (isSSL()) {
			String s = INI.getSSLClientKeystore();
			if (s != null)
				System.setProperty("javax.net.ssl.keyStore", s);
			s = INI.getSSLClientKeystorePass();
			if (s != null)
				System.setProperty("javax.net.ssl.keyStorePassword", s);
			s = INI.getSSLCAKeystore();
			if (s != null)
				System.setProperty("javax.net.ssl.trustStore", s);
			s = INI.getSSLCAKeystorePass();
			if (s != null)
				System.setProperty("javax.net.ssl.trustStorePassword", s);
			System.out.println("keyStore=" + System.getProperty("javax.net.ssl.keyStore") +
								", trustStore=" + System.getProperty("javax.net.ssl.trustStore"));
		}
		if (!loadDriver()) {
			System.out.println("SQL Error: Could not load driver for type '" + m_config.getType() + "'.");
			return false;
		}

		m_conn = getConnection();
		if (m_conn == null) {
			System.out.println("SQL Error: Server type '" + m_config.getType() + "' is unsupported");
			return false;
		}
		return true;
	}

	private boolean loadDriver()
	{
		// Type 1 is MySQL, type 2 is MS SQL
		int nType = m_config.getType();
		if ((nType == SQLConfig.TYPE_MSSQL && !SQLConfigs.isMSSQLDriverLoaded()) ||
			(nType == SQLConfig.TYPE_MYSQL && !SQLConfigs.isMySQLDriverLoaded()))
			SQLConfigs.tryLoadSQLDrivers();
		if ((nType == SQLConfig.TYPE_MSSQL && SQLConfigs.isMSSQLDriverLoaded()) ||
			(nType == SQLConfig.TYPE_MYSQL && SQLConfigs.isMySQLDriverLoaded()))
			return true;
		return false;
	}

	private Connection getConnection()
		throws SQLException
	{
		String sslString = isSSL() ? "?useSSL=true" : "";
		switch (m_config.getType())
		{
		case SQLConfig.TYPE_MYSQL:
			return DriverManager.getConnection("jdbc:mysql://" + m_config.getServer()
												+ ":" + m_config.getPort() + "/" + m_config.getDatabaseName() + sslString,
											m_config.getUsername(), m_config.getPassword());
		case SQLConfig.TYPE_MSSQL:
			return DriverManager.getConnection("jdbc:sqlserver://" + m_config.getServer()
												+ ":" + m_config.getPort() + ";database=" + m_config.getDatabaseName()
												+ (m_config.isTrustedConnection() ? ";Trusted_Connection=true"
													: (";user=" + m_config.getUsername()
													+ ";password=" + m_config.getPassword())));
		default:
			return null;
		}
	}

	/**
	 * runQuery runs query and returns result set.  The resultset is created
	 * with TYPE_SCROLL_INSENSITIVE and CONCUR_READ_ONLY such that the resultset is scrollable both
	 * forward and backwards.  It is up to the caller to close the resultset when finished.
	 * @return ResultSet of the query, null if there is no connection or the query failed
	 */
	public ResultSet runQuery(String query)
	{
		try
		{
			Statement statement = m_conn == null ? null :
									m_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
															ResultSet.CONCUR_READ_ONLY);
			if (statement == null)
				return null;

			return statement.executeQuery(query);
		}
		catch (SQLException e)
		{
			System.out.println("Error running SQL query: " + query);
			e.printStackTrace();
		}
		return null;
	}

	public boolean runInsertQuery(String query)
	{
		try
		{
			Statement statement = m_conn == null ? null :
									m_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
															ResultSet.CONCUR_READ_ONLY);
			if (statement == null)
				return false;

			// execute tells only whether a result set came back, which an insert never has
			try
			{
				statement.execute(query);
				return true;
			}
			finally
			{
				statement.close();
			}
		}
		catch (SQLException e)
		{
			System.out.println("Error running SQL query: " + query);
			e.printStackTrace();
		}
		return false;
	}

	public void close()
	{
		try { m_conn.close(); } catch (Exception e) {}
	}

}
