/*
 * Checks SQL export configs through the admin SQL pages and the SQLConfig class: each result
 * written to a live database, configs read back from their file, quoted values shown intact in
 * forms and lists, an unreachable database, and how variables are filled in for each server type.
 * newConfig makes each config through the same two requests the pages use, and every test deletes
 * what it made in a finally block. Only the first export test needs the database; it is skipped
 * when a probe connection cannot be opened.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * SQL export (J9): configs made on the SQL pages, and each saved result written to the MariaDB
 * that .ci/run sets up on this machine (database priravik_test, user priravik, password priravik,
 * 127.0.0.1:3306). Without it, the export test is skipped.
 */
class SqlExportTest
{
	/**
	 * The database name and login of the test database.
	 */
	static final String DB = "priravik_test", USER = "priravik", PASS = "priravik";

	/** Creates a config on the SQL pages with these settings; @return its id. */
	static String newConfig(TestServer.Client admin, String... settings) throws Exception
	{
		// A new config is made first and the reply redirects to its edit page, which carries its
		// id.
		TestServer.Reply r = admin.get("/myspeed/admin/newsql?name=test");
		assertTrue(r.location.contains("/myspeed/admin/sql?id="), r.location);
		String id = TestServer.param(r.location, "id");
		// The id goes first, followed by the caller's name/value pairs, e.g. ("sqltype","1")
		// becomes ("id",id,"sqltype","1").
		String[] all = new String[settings.length + 2];
		all[0] = "id";
		all[1] = id;
		System.arraycopy(settings, 0, all, 2, settings.length);
		r = admin.post("/myspeed/admin/sql", form(all));
		// A successful save redirects to the config list.
		assertEquals("/myspeed/admin/sqlselect", r.location);
		return id;
	}

	static String report(String latency) throws Exception
	{
		// Posts a speed result with the given latency; returns its record id as text, to compare
		// with the exported column.
		return "" + TestServer.report("plugin", "speed", "download", "900", "latency", latency);
	}

	@Test
	void eachSavedResultIsWrittenToMariaDB() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		SQLConfig c = new SQLConfig("probe");
		c.setServer("127.0.0.1");
		c.setDatabaseName(DB);
		c.setUsername(USER);
		c.setPassword(PASS);
		DatabaseConnection conn = new DatabaseConnection(c);
		boolean open = false;
		try
		{
			// Any failure to connect counts as no database, and the assumption below then skips
			// the test.
			open = conn.open();
		}
		catch (Exception e)
		{
		}
		Assumptions.assumeTrue(open, "no MariaDB on 127.0.0.1:3306 with database " + DB + " for user " + USER + " (.ci/run sets it up)");
		// A unique table per run, dropped in the finally block.
		String table = "export" + System.nanoTime();
		assertTrue(conn.runInsertQuery("CREATE TABLE " + table + " (recordid BIGINT, latency INT, note VARCHAR(200), link VARCHAR(255))"));
		String id = null;
		try
		{
			// The [speed] command spans two lines up to its semicolon, the [other] one applies to
			// another plugin, and the last one, after a blank line, has no section.
			id = newConfig(admin, "sqltype", "1", "sqlfriendlyname", "Export " + table, "sqlserver", "127.0.0.1", "sqlport", "3306",
				"sqldatabasename", DB, "sqluser", USER, "sqlpass", PASS, "sqlautorun", "yes", "sqlcommands",
				"[speed] INSERT INTO " + table + " (recordid, latency, link)\r\n  VALUES (%RECORDID%, %SPEED.LATENCY%, \"%DETAILLINK%\");\r\n"
				+ "[other] INSERT INTO " + table + " (recordid, note) VALUES (%RECORDID%, 'other')\r\n\r\n"
				+ "INSERT INTO " + table + " (recordid, note) VALUES (%RECORDID%, 'it''s %NOTAVAR% 100%')");
			assertTrue(admin.get("/myspeed/admin/sqlselect").body.contains("Export " + table));

			String record = report("44");
			List<String> rows = new ArrayList<>();
			// Ordering by note puts the speed row, whose note is NULL, before the row that has a
			// note, since MariaDB sorts NULL first in ascending order.
			ResultSet rs = conn.runQuery("SELECT recordid, latency, note, link FROM " + table + " ORDER BY note");
			while (rs.next())
				if (rs.getString(1).equals(record))
					rows.add(rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
			rs.close();
			// Two rows for this record: the speed command and the unlabelled one; the [other]
			// command did not run.
			assertEquals(2, rows.size(), rows.toString());
			assertTrue(rows.get(0).startsWith("44|null|http://") && rows.get(0).endsWith("/myspeed/db/report?id=" + record + "&serverid=0"), rows.get(0));
			// '' in the SQL becomes one apostrophe, and an unknown %NOTAVAR% and a lone % are kept
			// as written.
			assertEquals("null|it's %NOTAVAR% 100%|null", rows.get(1));
		}
		finally
		{
			if (id != null)
				admin.get("/myspeed/admin/deletesql?id=" + id);
			conn.runInsertQuery("DROP TABLE " + table);
			conn.close();
		}
		// Deleting removes the config from the loaded list.
		assertEquals(null, Boot.getSQLConfigs(false).getSQLConfig(id));
	}

	@Test
	void aConfigIsReadBackFromItsFileAsAtAStart() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		// Commands with quotes, commas, equals signs and a blank line, to check they survive the
		// file.
		String commands = "INSERT INTO t (a, b) VALUES (\"%TIME%\", 'x=1,y=2');\r\n\r\n[speed] -- a \"quoted\" note";
		String id = newConfig(admin, "sqltype", "2", "sqlfriendlyname", "Read, back = yes", "sqlserver", "db.invalid", "sqlport", "1433",
			"sqldatabasename", "mcs", "sqluser", "sa", "sqlpass", "p,a=ss", "sqltrusted", "yes", "sqlcommands", commands);
		try
		{
			// A new SQLConfigs reads the config from its file rather than from the loaded one.
			SQLConfig c = new SQLConfigs().getSQLConfig(id);
			// Fields in order: name, type, server, port, database, user, password, trusted, SSL,
			// autorun, commands.
			assertEquals("Read, back = yes|2|db.invalid|1433|mcs|sa|p,a=ss|true|false|false|" + commands,
				c.getFriendlyName() + "|" + c.getType() + "|" + c.getServer() + "|" + c.getPort() + "|" + c.getDatabaseName() + "|"
				+ c.getUsername() + "|" + c.getPassword() + "|" + c.isTrustedConnection() + "|" + c.isSSL() + "|" + c.isAutoRun() + "|"
				+ c.getCommands());
			// Speed matches its [speed] section, and the unlabelled command before it also makes
			// other plugins match.
			assertTrue(c.appliesToPlugin("speed") && c.appliesToPlugin("other"));
			assertTrue(admin.get("/myspeed/admin/sql?id=" + id).body.contains("a \"quoted\" note</textarea>"));
		}
		finally
		{
			admin.get("/myspeed/admin/deletesql?id=" + id);
		}
	}

	@Test
	void fieldsWithQuotesComeBackWholeInTheFormAndTheList() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		String id = newConfig(admin, "sqltype", "1", "sqlfriendlyname", "Bob's \"main\" DB", "sqlserver", "db\"1", "sqlport", "3306",
			"sqldatabasename", "d\"b", "sqluser", "u\"x", "sqlpass", "p\"w&x");
		try
		{
			String page = admin.get("/myspeed/admin/sql?id=" + id).body;
			// In value attributes an apostrophe becomes &#39;, a quote &quot; and an ampersand
			// &amp;.
			for (String f : new String[] { "sqlfriendlyname\" value=\"Bob&#39;s &quot;main&quot; DB\"", "sqlserver\" value=\"db&quot;1\"",
					"sqldatabasename\" value=\"d&quot;b\"", "sqluser\" value=\"u&quot;x\"", "sqlpass\" value=\"p&quot;w&amp;x\"" })
				assertTrue(page.contains("name=\"" + f), f + " in " + page);
			// In the script call the apostrophe is backslash-escaped and the quote stays &quot;.
			assertTrue(admin.get("/myspeed/admin/sqlselect").body.contains("deleteSQL('" + id + "','Bob\\'s &quot;main&quot; DB')"));
		}
		finally
		{
			admin.get("/myspeed/admin/deletesql?id=" + id);
		}
	}

	@Test
	void aDatabaseThatCannotBeReachedLeavesTheResultSaved() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		// A free port with nothing listening, so the automatic export cannot connect.
		String id = newConfig(admin, "sqltype", "1", "sqlserver", "127.0.0.1", "sqlport", "" + TestServer.freePort(),
			"sqldatabasename", DB, "sqlautorun", "yes", "sqlcommands", "INSERT INTO nowhere VALUES (%RECORDID%)");
		try
		{
			// The result is still saved and gets a record id.
			assertTrue(Long.parseLong(report("45")) > 0);
		}
		finally
		{
			admin.get("/myspeed/admin/deletesql?id=" + id);
		}
	}

	@Test
	void variablesAreEscapedForTheServerTypeAndUnknownNamesKept()
	{
		Hashtable<String, String> extra = new Hashtable<>();
		extra.put("A", "O'Neil \"x\" \\");
		// %A% and %a% are both filled from extra, so names ignore case; %B% is unknown and stays,
		// as does the % after 100.
		String text = "'%A%' is 100% of %B% and %a%";
		// For MySQL a backslash goes before each apostrophe, quote and backslash.
		assertEquals("'O\\'Neil \\\"x\\\" \\\\' is 100% of %B% and O\\'Neil \\\"x\\\" \\\\",
			SQLConfig.substituteVariables(text, null, null, extra, SQLConfig.TYPE_MYSQL));
		// For MSSQL only the apostrophe is doubled; quotes and backslashes stay.
		assertEquals("'O''Neil \"x\" \\' is 100% of %B% and O''Neil \"x\" \\",
			SQLConfig.substituteVariables(text, null, null, extra, SQLConfig.TYPE_MSSQL));
		SQLConfig c = new SQLConfig("x");
		c.setCommands("[voip] INSERT INTO a VALUES (1);\n[route] INSERT INTO b\nVALUES (2)");
		// Section names match plugins regardless of case: ROUTE matches [route], while speed has
		// no section.
		assertTrue(c.appliesToPlugin("ROUTE") && !c.appliesToPlugin("speed"));
	}
}
