package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The server's own settings: the text file storage/server.ini of "key=value" lines (lines
 * starting with '#' are comments). It is read on first use; every setter writes the file at
 * once. A key that is missing has its default, so a fresh install needs no file.
 *
 * Keys: server.address, server.port, server.autoport, server.networkwait (ms), server.serial,
 * mirror.active, mirror.master, mirror.type, mirror.password, ssl.client.keystore,
 * ssl.client.keystorepass, ssl.ca.keystore, ssl.ca.keystorepass, plugin.<name>.modtime,
 * pluginsjar.plugins, publish.new, publish.published.<id>, grv, grv.initialview, ipalias,
 * ipalias.group, ipalias.field1 .. ipalias.field6, admin.monitortab, consolidator.debug.
 * Booleans are "yes" or "no".
 */
public class INI
{
	private static Hashtable g_values;

	private static File file()
	{
		return new File(Boot.storageDir(), "server.ini");
	}

	private static synchronized Hashtable values()
	{
		if (g_values == null)
		{
			g_values = new Hashtable();
			String[] lines = IO.readFileLines(file().toString());
			for (int i = 0; lines != null && i < lines.length; i++)
			{
				String line = lines[i].trim();
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq <= 0)
					continue;
				g_values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return g_values;
	}

	/** Writes all the settings to the file. */
	public static synchronized void save()
	{
		Hashtable h = values();
		Object[] keys = h.keySet().toArray();
		Arrays.sort(keys);
		StringBuffer sb = new StringBuffer("# server settings\r\n");
		for (int i = 0; i < keys.length; i++)
			sb.append(keys[i]).append('=').append(h.get(keys[i])).append("\r\n");
		file().getParentFile().mkdirs();
		if (!IO.writeFile(file().toString(), sb.toString().getBytes(StandardCharsets.UTF_8)))
			Boot.appLog("Could not write " + file());
	}

	private static synchronized String get(String key, String sDefault)
	{
		String v = (String) values().get(key);
		return v == null ? sDefault : v;
	}

	private static synchronized void set(String key, String value)
	{
		if (value == null)
			values().remove(key);
		else
			values().put(key, value);
		save();
	}

	private static long getLong(String key, long lDefault)
	{
		return Util.parseLong(get(key, null), lDefault);
	}

	private static boolean getBool(String key, boolean bDefault)
	{
		String v = get(key, null);
		return v == null ? bDefault : "yes".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v);
	}

	private static void setBool(String key, boolean b)
	{
		set(key, b ? "yes" : "no");
	}

	// ---- server binding

	/** The address to bind to: an IP, or "any/all" for every interface (the default). */
	public static String getServerAddress() { return get("server.address", "any/all"); }
	public static void setServerAddress(String s) { set("server.address", s); }
	public static int getServerPort() { return (int) getLong("server.port", 80); }
	public static void setServerPort(int n) { set("server.port", "" + n); }
	public static boolean isServerAutoPort() { return getBool("server.autoport", false); }
	public static void setServerAutoPort(boolean b) { setBool("server.autoport", b); }
	/** How long a service waits for its bind address to appear, in ms. */
	public static long getServerNetworkWait() { return getLong("server.networkwait", 60000); }

	/** This server's id in the mirror network: made at random on first use and kept. */
	public static synchronized long getServerSerialNumber()
	{
		long l = getLong("server.serial", 0);
		if (l == 0)
		{
			SecureRandom r = new SecureRandom();
			while (l == 0)
				l = r.nextLong() & Long.MAX_VALUE;
			set("server.serial", "" + l);
		}
		return l;
	}

	// ---- mirror

	public static boolean isMirrorActive() { return getBool("mirror.active", false); }
	public static void setMirrorActive(boolean b) { setBool("mirror.active", b); }
	public static boolean isMirrorThisServerMaster() { return getBool("mirror.master", false); }
	public static void setMirrorThisServerMaster(boolean b) { setBool("mirror.master", b); }
	/** Bits: 1 files, 2 database. */
	public static byte getMirrorType() { return (byte) getLong("mirror.type", 0); }
	public static void setMirrorType(byte b) { set("mirror.type", "" + b); }
	public static String getMirrorPassword() { return get("mirror.password", null); }
	public static void setMirrorPassword(String s) { set("mirror.password", s); }

	// ---- SQL client SSL

	public static String getSSLClientKeystore() { return get("ssl.client.keystore", null); }
	public static void setSSLClientKeystore(String s) { set("ssl.client.keystore", s); }
	public static String getSSLClientKeystorePass() { return get("ssl.client.keystorepass", null); }
	public static void setSSLClientKeystorePass(String s) { set("ssl.client.keystorepass", s); }
	public static String getSSLCAKeystore() { return get("ssl.ca.keystore", null); }
	public static void setSSLCAKeystore(String s) { set("ssl.ca.keystore", s); }
	public static String getSSLCAKeystorePass() { return get("ssl.ca.keystorepass", null); }
	public static void setSSLCAKeystorePass(String s) { set("ssl.ca.keystorepass", s); }

	// ---- plugins

	/** The modification time of the plugin file when it was last extracted; 0 if never. */
	public static long getPluginFileModTime(String plugin) { return getLong("plugin." + plugin + ".modtime", 0); }
	public static void setPluginFileModTime(String plugin, long l) { set("plugin." + plugin + ".modtime", "" + l); }
	/** The plugin list that www/plugins.jar was last built for. */
	public static String getPluginsJarPlugins() { return get("pluginsjar.plugins", null); }
	public static void setPluginsJarPlugins(String s) { set("pluginsjar.plugins", s); }

	// ---- publishing

	public static boolean isPublishNewPublications() { return getBool("publish.new", false); }
	public static void setPublishNewPublications(boolean b) { setBool("publish.new", b); }
	public static boolean isPublicationPublished(String id) { return getBool("publish.published." + id, false); }
	public static void setPublicationPublished(String id, boolean b) { setBool("publish.published." + id, b); }

	// ---- reports and admin pages

	public static boolean isGRV() { return getBool("grv", true); }
	/** The GRV column first shown: "ip" or "field1" .. "field6". */
	public static String getGRVInitialView() { return get("grv.initialview", "ip"); }
	public static boolean isIPAlias() { return getBool("ipalias", true); }
	/** The IP-alias field name that reports group by, or "None". */
	public static String getIPAliasGroup() { return get("ipalias.group", "None"); }
	public static void setIPAliasGroup(String s) { set("ipalias.group", s); }
	public static String getIPAliasField1Name() { return get("ipalias.field1", "Field 1"); }
	public static String getIPAliasField2Name() { return get("ipalias.field2", "Field 2"); }
	public static String getIPAliasField3Name() { return get("ipalias.field3", "Field 3"); }
	public static String getIPAliasField4Name() { return get("ipalias.field4", "Field 4"); }
	public static String getIPAliasField5Name() { return get("ipalias.field5", "Field 5"); }
	public static String getIPAliasField6Name() { return get("ipalias.field6", "Field 6"); }
	public static void setIPAliasField1Name(String s) { set("ipalias.field1", s); }
	public static void setIPAliasField2Name(String s) { set("ipalias.field2", s); }
	public static void setIPAliasField3Name(String s) { set("ipalias.field3", s); }
	public static void setIPAliasField4Name(String s) { set("ipalias.field4", s); }
	public static void setIPAliasField5Name(String s) { set("ipalias.field5", s); }
	public static void setIPAliasField6Name(String s) { set("ipalias.field6", s); }
	public static boolean isAdminMonitorTabShowing() { return getBool("admin.monitortab", true); }
	public static boolean isConsolidatorDebug() { return getBool("consolidator.debug", false); }
}
