package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The alerts and the e-mail and SNMP templates they use, kept in storage/alerts.db and shared
 * with the mirror network like the other settings files; and the alert log of this server.
 * <p>
 * File lines: "a=" an Alert (Alert.toString), "e=name,text" an e-mail template, "s=name,text" an
 * SNMP template (name and text encoded with Util.enc), "n=" the last alert id given out (so a
 * deleted alert's id, which its alert log entries keep, is not given again). Lines starting with
 * "#" are skipped.
 * <p>
 * checkAlerts is to be called for every saved test: each alert raised for it is logged, and
 * mailed or trapped as the alert says.
 */
public class Alerts extends ISharedConfig
{
	/** template kinds */
	public static final int EMAIL = 0;
	public static final int SNMP = 1;

	private static final File ALERTSFILE = new File(Boot.storageDir(), "alerts.db");
	private static final String[] KIND_PREFIX = { "e=", "s=" };
	private static final String[] DEFAULT_TEMPLATE = { Email.DEFAULT_TEMPLATE, SNMPTrap.DEFAULT_TEMPLATE };

	private static final AlertLog g_log = new AlertLog(new File(Boot.storageDir(), "alertlog.db"));

	private Hashtable m_alerts = new Hashtable();
	private int m_nLastId;
	private Hashtable[] m_templates = { new Hashtable(), new Hashtable() };

	public Alerts()
	{
		load();
	}

	public void init()
	{
		Boot.getSharedConfig().addHook(ALERTSFILE, this, Machine.MIRROR_FILES);
	}

	@Override
	public boolean updateConfig()
	{
		load();
		return true;
	}

	private void load()
	{
		Hashtable alerts = new Hashtable();
		Hashtable[] templates = { new Hashtable(), new Hashtable() };
		int lastId = 0;
		String[] lines;
		synchronized (ALERTSFILE)
		{
			lines = IO.readFileLines(ALERTSFILE.toString());
		}
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			String line = lines[i];
			if (line.startsWith("n="))
				lastId = Util.parseInt(line.substring(2).trim(), 0);
			if (line.startsWith("a="))
			{
				Alert a = Alert.fromString(line.substring(2));
				if (a != null)
					alerts.put(new Integer(a.getId()), a);
			}
			for (int k = 0; k < KIND_PREFIX.length; k++)
			{
				if (!line.startsWith(KIND_PREFIX[k]))
					continue;
				int comma = line.indexOf(',');
				if (comma > 2)
					templates[k].put(Util.dec(line.substring(2, comma)), Util.dec(line.substring(comma + 1)));
			}
		}
		m_alerts = alerts;
		m_templates = templates;
		m_nLastId = lastId;
	}

	@Override
	protected String doSave()
	{
		StringBuffer buf = new StringBuffer("# alerts (a=), e-mail templates (e=) and SNMP templates (s=)\r\n");
		buf.append("n=" + m_nLastId + "\r\n");
		for (Enumeration e = m_alerts.elements(); e.hasMoreElements();)
			buf.append("a=" + e.nextElement().toString() + "\r\n");
		for (int k = 0; k < KIND_PREFIX.length; k++)
		{
			for (Enumeration e = m_templates[k].keys(); e.hasMoreElements();)
			{
				String name = (String)e.nextElement();
				buf.append(KIND_PREFIX[k] + Util.enc(name) + "," + Util.enc((String)m_templates[k].get(name)) + "\r\n");
			}
		}

		return Boot.getSharedConfig().saveFile(ALERTSFILE, buf.toString());
	}

	/** @return the alerts sorted by name (never null) */
	public Alert[] getAlerts()
	{
		Vector v = new Vector();
		for (Enumeration e = m_alerts.elements(); e.hasMoreElements();)
		{
			Alert a = (Alert)e.nextElement();
			int i = 0;
			while (i < v.size() && String.valueOf(((Alert)v.elementAt(i)).getName()).compareToIgnoreCase(String.valueOf(a.getName())) <= 0)
				i++;
			v.insertElementAt(a, i);
		}
		return (Alert[])Util.renderVector(v, Alert.class);
	}

	public Alert getAlertById(int id)
	{
		return (Alert)m_alerts.get(new Integer(id));
	}

	/** @return a new alert with an id not given before; it is kept only when saved */
	public Alert createAlert(String name)
	{
		int id = m_nLastId + 1;
		for (Enumeration e = m_alerts.keys(); e.hasMoreElements();)
			id = Math.max(id, ((Integer)e.nextElement()).intValue() + 1);
		m_nLastId = id;
		Alert a = new Alert(id, name);
		m_alerts.put(new Integer(id), a);
		return a;
	}

	public boolean deleteAlert(int id)
	{
		return m_alerts.remove(new Integer(id)) != null;
	}

	/** @return the log of the alerts raised on this server */
	public AlertLog getLog()
	{
		return g_log;
	}

	/** @param kind EMAIL or SNMP; @return the template names, "default" first, the rest sorted */
	String[] getTemplateNames(int kind)
	{
		Vector v = new Vector();
		for (Enumeration e = m_templates[kind].keys(); e.hasMoreElements();)
		{
			String name = (String)e.nextElement();
			if (!"default".equals(name))
				v.addElement(name);
		}
		String[] names = (String[])Util.renderVector(v, String.class);
		java.util.Arrays.sort(names);
		String[] all = new String[names.length + 1];
		all[0] = "default";
		System.arraycopy(names, 0, all, 1, names.length);
		return all;
	}

	/** @return the text of a template ("" for one not kept; the built-in text for "default") */
	String getTemplate(int kind, String name)
	{
		String s = name == null ? null : (String)m_templates[kind].get(name);
		if (s == null)
			s = "default".equals(name) ? DEFAULT_TEMPLATE[kind] : "";
		return s;
	}

	/** Creates or replaces a template, or deletes it when text is null, and saves the alerts file. */
	static void saveTemplate(int kind, String name, String text)
	{
		if (name == null)
			return;
		Alerts alerts = Boot.getAlerts(true);
		if (text == null)
			alerts.m_templates[kind].remove(name);
		else
			alerts.m_templates[kind].put(name, text);
		alerts.save(null, null, null);
	}

	/**
	 * Checks a saved test against every alert. Each alert raised is written to the alert log and
	 * sent to its recipients.
	 */
	public void checkAlerts(MasterFileRecord mfr, PluginTest test)
	{
		Alert[] alerts = getAlerts();
		for (int i = 0; i < alerts.length; i++)
		{
			try
			{
				StringBuffer crossed = new StringBuffer();
				int level = alerts[i].check(mfr, test, crossed);
				if (level <= 0)
					continue;
				g_log.addLine(new AlertLogLine(System.currentTimeMillis(), alerts[i].getId(), level, mfr.lRecordId, mfr.nServerId));
				alerts[i].notify(level, crossed.toString(), mfr, test);
			}
			catch (Exception e)
			{
				Boot.appLog("Alert '" + alerts[i].getName() + "' check failed: " + e);
			}
		}
	}
}
