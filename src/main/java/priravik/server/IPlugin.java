package priravik.server;

import com.visualware.crypt.SHA;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class IPlugin
{
	public static void main(String[] args)
	{
	}

		private DatabaseField[]					m_fields;
		private SharedDictionaryFile 							m_databaseFieldIds;
		private boolean							m_bLoaded;
		private String							m_hash;

	/**
	 * On a satellite no field-id dictionary is opened, so getDatabaseFieldId lookups there yield
	 * -1.
	 */
	public IPlugin() {
		if (!Boot.isSatellite())
			m_databaseFieldIds = new SharedDictionaryFile(Machine.MIRROR_DATABASE, new File(Boot.dbDir(),
				 			getName() + ".fields.txt"));
	}
	
	/** base unique name of the plugin
	 	*/
	public abstract 					String			getName();
		
	/** name of the mask bit of this plugin */
	public abstract 					short				getDatabaseMask();

	public abstract 					String			getDescription();	
	/** a user friendly name of this plugin */
	public abstract 					String			getDisplayName();	
	/** a user friendly name of this plugin */
	public abstract 					String			getShortDisplayName();	

	/** the configuration values required by the server to present to the user */
	public abstract 					String[][]			getServerConfig();
	/** @param config a set of configuration values that this plugin should be responsible for */
	public abstract 					void						setServerConfig(KeyValueLine config);
	/** configuration for this plugin that relates to password protecting pages managed by this plugin */
	public						 String[][]			getServerSecurityConfig() { return null; }
	/** set configuration for this plugin that relates to password protecting pages managed by this plugin */
	public						 void						setServerSecurityConfig(KeyValueLine a) { }

	/** a unique build number for this plugin */
	public abstract 					int							getBuildNumber();

	/** the minimum server version required by this plugin to be compatible */
	public abstract 					int							getMinRequiredServerVersion();
	/** called from doStartup when the plugin is enabled */
	protected abstract 				boolean						startup();
	/** called from doShutdown when the plugin is stopped */
	protected abstract 				boolean						shutdown();
	/** is called when plugin is definitively unloaded and any stateful components should be cleaned up 
	* on overriding this method, must call super.onDestroy() to release shared resources
	*/
	protected void						onDestroy() { if (m_databaseFieldIds != null) m_databaseFieldIds.shutdown(); }
	/** starts the server sub-system of this plugin; should not do anything with the client */
	public abstract 					boolean						startServer();
	/** stops the server sub-system of this plugin; should not do anything with the client */
	public abstract 					boolean						stopServer();
	/** reconfigures this plugin's server subsystem as required */
	public abstract					void							reconfigureServer();
	public abstract					Object[][]					getMSSOptions();
	public abstract					HttpResponse			getHttpResponse(MySpeedClient client, String path, KeyValueLine headers, Vector parameters, Vector cookies);
	public																HttpResponse			getLowLevelHttpResponse(
																						MySpeedClient client, String path, 
																						KeyValueLine headers, Vector parameters, 
																						Socket socket, InputStream in, OutputStream out) 
																							{ return null; }

	/** custom fields to appear on testspec for this test type */
	public TestSpecConfigField[] getTestSpecConfigFields() { return new TestSpecConfigField[0]; }

	/** the database fields defined by this plugin; fields read from the qfields file override or extend these */
	protected abstract															DatabaseField[]			getDatabaseFields();
	/** all custom database fields for this type */
	public                                 DatabaseField[]			getAllDatabaseFields() {
		// Built once and cached. File-defined fields replace built-in ones with the same iname,
		// ignoring case. Unmatched file fields go after the built-ins. Example: 4 built-in, 3 from
		// file, 2 matching gives 4 + 3 - 2 = 5 fields.
		if (m_fields == null) {
			DatabaseField[] orig = getDatabaseFields();
			DatabaseField[] custom = null;
			// A missing or unreadable file yields null and leaves only the built-in fields.
			try { custom = getFieldsFromFile("qfields-" + getName() + ".txt"); }
			catch (Exception ignore) { }
			// An empty file is treated as absent, so the built-in array is returned unchanged.
			if (custom != null && custom.length == 0) custom = null;

			int count = 0;
			for (int i = 0; custom != null && i < custom.length; i++) {
				for (int j = 0; orig != null && j < orig.length; j++) {
					// A file field with no iname takes the slot of the first built-in field.
					// Replacement writes into the array returned by getDatabaseFields.
					if (custom[i].iname == null || custom[i].iname.equalsIgnoreCase(orig[j].iname)) {
						orig[j] = custom[i];
						custom[i] = null;
						count++;
						break;
					}
				}
			}

			if (custom != null && orig != null) {
				// count is the number of file fields that replaced a built-in, so it is subtracted
				// from the combined length.
				DatabaseField[] all = new DatabaseField[custom.length + orig.length - count];
				int index = 0;
				for (int i = 0; i < orig.length; i++) {
					if (orig[i] == null) continue;
					all[index++] = orig[i];
				}
				for (int i = 0; i < custom.length; i++) {
					if (custom[i] == null) continue;
					all[index++] = custom[i];
				}
				orig = all;
			}
			else if (custom == null && orig == null) orig = new DatabaseField[0];
			else orig = custom != null ? custom : orig;

			m_fields = orig;
		}
		
		return m_fields;
	}
	/** returns map to be used in the DetailBeanFormBean for substitution 
	* @param values the parsed database file that is a master of the records retrieved for the database
	* @return array of two string arrays
	**/
	public abstract					String[][]	getDatabaseResultSubstitutions(DetailFile values, boolean forExport);
	/** a set of applet tab names  */
	public abstract 					String[]			getAppletTabs();
	public abstract					String[]			getAppletTests();
	public abstract			AppletConfigField[]	getAppletConfigFields();
	public																String[][]		getAppletConfigFindReplace(AppletConfig c) { return null; }
	/** name of the agent test from the plugin */
	public abstract					String		getAgentTestFriendlyName();
	public					boolean		isPNumberRequired() { return true; }
	public boolean isAppletTestable()
	{
		return true;
	}
	/**
	 * True only when the licensed list contains this plugin's mask. A null list means disabled.
	 */
	public final boolean isEnabled()
	{
		int[]	mask	= Boot.getLicenseEnabledPlugins();
		for (int i=0; mask!=null && i<mask.length; i++)
			if (mask[i] == getDatabaseMask())
				return true;
		return false;
	}
	protected final DatabaseField[] getFieldsFromFile(String fname)
	{
		// The plugins directory is searched first, then this plugin's own data directory.
		File file	= new File(getDirectory().getParent(), fname);
		if (!file.exists())
			file	= new File(new File(getDirectory(), "data"), fname);
		DataInputStream in	= null;
		try
		{
			in	= new DataInputStream(new FileInputStream(file));
			String line;
			Vector v	= new Vector();
			while ( (line=in.readLine()) != null)
			{
				// db,alarm.isactive_xp,isactive_xp,int,,0,0,n,
				StringTokenizer t	= new StringTokenizer(line, ",");
				// Lines need at least iname, name and type. Shorter lines are skipped.
				if (t.countTokens() < 3)
					continue;
				String iname		= t.nextToken().trim();
				String name			= t.nextToken().trim();
				String type			= t.nextToken().trim();
				// datatypes: 1=long, 2=int, 3=string, 4=double, 5=float
				int datatype		= 1;
				if ("string".equals(type)) datatype	= 3;
				if ("double".equals(type)) datatype	= 4;
				if ("float".equals(type)) datatype	= 5;
				if ("int".equals(type)) datatype	= 2;
				String def			= t.hasMoreTokens()?t.nextToken().trim():"";
				if (def.equals("-"))
					def						= "";
				int min					= 0;
				// A missing min or max column leaves it at 0. A missing required column leaves it
				// true.
				try { min					= Util.parseInt(t.nextToken().trim(), 0); } catch (Exception ignore) {}
				int max					= 0;
				try { max					= Util.parseInt(t.nextToken().trim(), 0); } catch (Exception ignore) {}
				boolean req				= true;
				try { req					= "y".equals(t.nextToken().trim().toLowerCase()); } catch (Exception ignore) {}
				v.addElement(new DatabaseField(
																								 this,
																								 iname,
																								 name,
																								 name,
																								 def,
																								 (short)datatype,
																								 min,
																								 max,
																								 req,
																								 type.equals("double")
																								 ? 1 : 0));
			}
			DatabaseField[]		fields	= new DatabaseField[v.size()];
			for (int i=0; i<fields.length; i++)
				fields[i]			= (DatabaseField)v.elementAt(i);
			return fields;
		}
		catch (Exception e)
		{
			Boot.appLog("getFieldsFromFile error reading " + file + ": " + e);
			e.printStackTrace();
		}
		finally
		{
			// in is still null if the file could not be opened; the resulting exception is
			// swallowed here.
			try { in.close(); }
			catch (Exception ignore) { }
		}
		// Reached only after an error has been logged.
		return null;
	}
	/**
	 * Matching is case-sensitive here, while the merge in getAllDatabaseFields ignores case.
	 */
	public final DatabaseField getDatabaseField(String iname)
	{
		DatabaseField[]		fields	= getAllDatabaseFields();
		for (int i=0; fields!=null && i<fields.length; i++)
			if (fields[i].iname.equals(iname))
				return fields[i];
		return null;
	}
	public final Object getDatabaseValueForField(DatabaseField field, PluginTest test)
	{
		if (field == null || test == null || field.iname == null) return null;

		// Numeric values are stored under the key "<plugin name>.<iname>".
		String value	= test.getField(field.plugin.getName() + "." + field.iname);
		switch (field.datatype)
		{
			// Unparseable values give -1 for int and floating types and 0 for long.
			case 2:
				return new Integer(Util.parseInt(value, -1));
			case 1:
				return new Long(Util.parseLong(value, 0L));
			case 4:
			case 5:
				return new Double(Util.parseDouble(value, -1));
			case 3:
				// String fields are read under the bare iname, without the plugin prefix.
				return test.getField(field.iname);
				// any default handling, return null below
		}
		// Any other datatype yields null.
		return null;
	}
	public final String[][]	getTestSubstitutions(TestSpec spec) {
		TestSpecConfigField[] fields = getTestSpecConfigFields();
		if (fields == null) return null;

		String[] a = new String[fields.length];
		String[] b = new String[fields.length];
		for (int i=0;i<fields.length;i++) {
			// Keys look like PLUGIN_<NAME>_<FIELD>, with CHECKED appended for type 3. Example:
			// plugin "ab" and field "cd" give PLUGIN_AB_CD.
			a[i] = "PLUGIN_" + getName().toUpperCase() + "_" + fields[i].getName().toUpperCase() + (fields[i].getType() == 3 ? "CHECKED" : "");
			b[i] = fields[i].getValue(spec, true);
		}

		// Row 0 holds the keys and row 1 the values at the same index.
		return new String[][] { a, b };
	}
	public final void doStartup()
	{
		if (isEnabled()) {
			startup();
			// The loaded flag is set whatever startup returns.
			m_bLoaded = true;
		}
	}
	public final void doShutdown()
	{
		// Cleared before shutdown runs, so isLoaded is already false during shutdown.
		m_bLoaded = false;
		shutdown();
	}
	public final boolean isLoaded() { return m_bLoaded; }
	public final String getHash()
	{
		// The hash is cached only after a successful read. Until then each call retries and
		// returns a fixed placeholder.
		if (m_hash == null)
		{
			File file	= new File(Boot.pluginsDir(), getName() + ".mcsplugin");
			byte[] data	= Util.readFile(file.toString());
			if (data != null)
				m_hash				= SHA.compute(data);
		}
		return m_hash == null?"0000000000":m_hash;
	}
	public final File getDirectory()			{ return new File(Boot.pluginsDir(), getName()); }
	protected final File getWWWDir()			{ return Boot.wwwDir(); }
	public int getDatabaseFieldId(String fieldStr, boolean create)
	{
		int id = m_databaseFieldIds == null ? -1 : m_databaseFieldIds.getKeyFor(fieldStr);
		if (id >= 0) return id;
		if (create == false || m_databaseFieldIds == null) return -1;

		// New ids are added to the savable copy and saved at once, so they persist across
		// restarts.
		SharedDictionaryFile db = m_databaseFieldIds.getSavable();
		id = db.addEntry(fieldStr);
		db.save(null, null, null);

		return id;
	}
}
