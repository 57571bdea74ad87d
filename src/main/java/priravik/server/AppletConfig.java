package priravik.server;

import com.visualware.io.IO;
import com.visualware.util.MyVector;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An applet config: the settings that a published test page hands its test client, kept as
 * wwwDir/&lt;name&gt;.bin and fetched by the client from there (the config "default" is
 * default.bin, also served as /myspeed.bin).
 *
 * File form (UTF-8 text): the first line is "# applet config", then one "key=value" line per
 * setting; lines that are empty or start with '#' are skipped on reading. The "binfile" of a
 * publish template has the same form (its first line may be left out), and Publication merges it
 * into a new config. A .bin file in wwwDir without that first line (data.bin, upload.bin ...) is
 * not a config.
 *
 * The settings are those of getFields() (the server's own and those of the enabled plugins);
 * a config also keeps any other key it was given.
 */
public class AppletConfig
{
	private static final String HEADER = "# applet config";
	private static final String DEFAULT = "default";

	/** the server's own settings */
	private static final AppletConfigField[] g_fields = {
		new AppletConfigField("testspecid", AppletConfigField.TYPE_TEXT, "0"),
	};

	private File m_file;
	private Hashtable m_values = new Hashtable();

	public AppletConfig(File file)
	{
		m_file = file;
	}

	/**
	 * Reads the file. With bDefaults, every field of getFields() that the file lacks gets its
	 * default value. A missing file leaves only the defaults (or nothing).
	 */
	public void load(boolean bDefaults)
	{
		m_values.clear();
		if (bDefaults)
		{
			AppletConfigField[] fields = getFields();
			for (int i = 0; i < fields.length; i++)
				m_values.put(fields[i].iname, fields[i].dflt);
		}
		byte[] data = IO.readFile(m_file.toString());
		if (data == null)
			return;
		String[] lines;
		try { lines = new String(data, "UTF-8").split("\r\n|\r|\n"); }
		catch (Exception e) { return; }
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].length() == 0 || lines[i].startsWith("#"))
				continue;
			int eq = lines[i].indexOf('=');
			if (eq > 0)
				m_values.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
		}
	}

	public String get(String key)
	{
		return (String) m_values.get(key);
	}

	public void set(String key, String value)
	{
		m_values.put(key, value);
	}

	/** Puts every setting of from into this config, over the values of the same keys. */
	public void copyInto(AppletConfig from)
	{
		for (Enumeration e = from.m_values.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			m_values.put(key, from.m_values.get(key));
		}
	}

	public boolean save()
	{
		String[] keys = new String[m_values.size()];
		int n = 0;
		for (Enumeration e = m_values.keys(); e.hasMoreElements();)
			keys[n++] = (String) e.nextElement();
		java.util.Arrays.sort(keys);

		StringBuffer sb = new StringBuffer(HEADER + "\r\n");
		for (int i = 0; i < keys.length; i++)
		{
			// a value is one line
			String value = ((String) m_values.get(keys[i])).replace('\r', ' ').replace('\n', ' ');
			sb.append(keys[i]).append('=').append(value).append("\r\n");
		}
		try
		{
			return IO.writeFile(m_file.toString(), sb.toString().getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The substitutions of the config page: names in [0], values in [1]. Every setting is there
	 * under its key in capitals (testspecid as TESTSPECID, speed.autostart as SPEED.AUTOSTART);
	 * a yes/no field also as &lt;KEY&gt;CHECKED, "checked" or "". Then come the pairs of the
	 * enabled plugins' getAppletConfigFindReplace(this).
	 */
	public MyVector[] getHTMLFields()
	{
		MyVector names = new MyVector();
		MyVector values = new MyVector();
		for (Enumeration e = m_values.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			names.addElement(key.toUpperCase());
			values.addElement(m_values.get(key));
		}
		AppletConfigField[] fields = getFields();
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i].datatype != AppletConfigField.TYPE_YESNO)
				continue;
			names.addElement(fields[i].iname.toUpperCase() + "CHECKED");
			values.addElement("yes".equals(get(fields[i].iname)) ? "checked" : "");
		}
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		for (int i = 0; plugins != null && i < plugins.length; i++)
		{
			if (!plugins[i].isEnabled())
				continue;
			String[][] fr = plugins[i].getAppletConfigFindReplace(this);
			for (int j = 0; fr != null && j < fr[0].length; j++)
			{
				names.addElement(fr[0][j]);
				values.addElement(fr[1][j]);
			}
		}
		return new MyVector[] { names, values };
	}

	/** The server's settings, then those of each enabled plugin. */
	public static AppletConfigField[] getFields()
	{
		Vector v = new Vector();
		for (int i = 0; i < g_fields.length; i++)
			v.addElement(g_fields[i]);
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		for (int i = 0; plugins != null && i < plugins.length; i++)
		{
			AppletConfigField[] pf = plugins[i].isEnabled() ? plugins[i].getAppletConfigFields() : null;
			for (int j = 0; pf != null && j < pf.length; j++)
				v.addElement(pf[j]);
		}
		AppletConfigField[] ret = new AppletConfigField[v.size()];
		v.copyInto(ret);
		return ret;
	}

	/** Names of the configs: "default" (always), then the others in alphabetical order. */
	public static String[] getConfigs()
	{
		Vector v = new Vector();
		String[] files = Boot.wwwDir().list();
		if (files != null)
			java.util.Arrays.sort(files);
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (!files[i].endsWith(".bin"))
				continue;
			String name = files[i].substring(0, files[i].length() - 4);
			if (!DEFAULT.equals(name) && isValidConfig(name))
				v.addElement(name);
		}
		v.insertElementAt(DEFAULT, 0);
		String[] ret = new String[v.size()];
		v.copyInto(ret);
		return ret;
	}

	/** "default", or the name of a config file in wwwDir (as getConfigs lists them). */
	public static boolean isValidConfig(String name)
	{
		if (name == null || !isSafeName(name))
			return false;
		return DEFAULT.equals(name) || isConfigFile(new File(Boot.wwwDir(), name + ".bin"));
	}

	/**
	 * Creates the config name with the settings of the config basedOn, or with the defaults when
	 * basedOn is null.
	 * @return null, or what went wrong
	 */
	public static String addConfig(String name, String basedOn)
	{
		if (name == null || !isSafeName(name))
			return "The name of a configuration may hold only letters, digits, '-' and '_'.";
		if (DEFAULT.equals(name) || new File(Boot.wwwDir(), name + ".bin").exists())
			return "A configuration or file named '" + name + "' already exists.";
		if (basedOn != null && !isValidConfig(basedOn))
			return "There is no configuration named '" + basedOn + "'.";

		AppletConfig ac = new AppletConfig(new File(Boot.wwwDir(), (basedOn == null ? name : basedOn) + ".bin"));
		ac.load(true);
		ac.m_file = new File(Boot.wwwDir(), name + ".bin");
		if (!ac.save())
			return "The configuration '" + name + "' could not be written.";
		return null;
	}

	/** Deletes a config; "default" stays. */
	public static boolean deleteConfig(String name)
	{
		if (DEFAULT.equals(name) || !isValidConfig(name))
			return false;
		return new File(Boot.wwwDir(), name + ".bin").delete();
	}

	private static boolean isSafeName(String name)
	{
		if (name.length() == 0)
			return false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '_')
				return false;
		}
		return true;
	}

	/** A config file starts with the header line. */
	private static boolean isConfigFile(File f)
	{
		byte[] head = new byte[HEADER.length()];
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(f);
			int n = 0, r;
			while (n < head.length && (r = in.read(head, n, head.length - n)) > 0)
				n += r;
			return n == head.length && HEADER.equals(new String(head, "UTF-8"));
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			try { in.close(); } catch (Exception e) { }
		}
	}
}
