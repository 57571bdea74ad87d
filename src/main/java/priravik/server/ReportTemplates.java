package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The saved report templates, kept in storage/reporttemplates.db (one ReportTemplate.toString a
 * line) and shared with the mirror network like the other settings files; and the temporary
 * templates of on-the-fly reports (ids -32767 and below), held in memory only, the last 100.
 */
public class ReportTemplates extends ISharedConfig
{
	private static final File TEMPLATESFILE = new File(Boot.storageDir(), "reporttemplates.db");
	private static final int MAX_TEMP_TEMPLATES = 100;

	private static int g_nLastId = 0;
	private static int g_nLastTempId = -32766;
	/** temporary templates by id, and their ids oldest first */
	private static Hashtable g_temp = new Hashtable();
	private static Vector g_tempOrder = new Vector();

	private Hashtable m_templates = new Hashtable();

	public ReportTemplates()
	{
		load();
	}

	public void init()
	{
		Boot.getSharedConfig().addHook(TEMPLATESFILE, this, Machine.MIRROR_FILES);
	}

	@Override
	public boolean updateConfig()
	{
		load();
		return true;
	}

	private void load()
	{
		Hashtable tmp = new Hashtable();
		String[] lines;
		synchronized (TEMPLATESFILE)
		{
			lines = IO.readFileLines(TEMPLATESFILE.toString());
		}
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			if (lines[i].startsWith("#"))
				continue;
			ReportTemplate t = ReportTemplate.fromString(lines[i]);
			if (t != null && t.getTemplateId() > 0)
				tmp.put(new Integer(t.getTemplateId()), t);
		}
		m_templates = tmp;
	}

	@Override
	protected String doSave()
	{
		StringBuffer buf = new StringBuffer();
		for (Enumeration e = m_templates.elements(); e.hasMoreElements();)
			buf.append(e.nextElement().toString() + "\r\n");

		return Boot.getSharedConfig().saveFile(TEMPLATESFILE, buf.toString());
	}

	/**
	 * @return an id for a new saved template: above every saved id and every id handed out before
	 */
	public static synchronized int getNextId()
	{
		int max = g_nLastId;
		for (Enumeration e = Boot.getReportTemplates(false).m_templates.keys(); e.hasMoreElements();)
			max = Math.max(max, ((Integer)e.nextElement()).intValue());
		g_nLastId = max + 1;
		return g_nLastId;
	}

	/** @return an id for a temporary template: -32767, -32768, ... */
	public static synchronized int getNextTempId()
	{
		return --g_nLastTempId;
	}

	/** @return the saved or temporary template of that id, or null */
	public ReportTemplate getTemplate(int id)
	{
		if (id < 0)
		{
			synchronized (ReportTemplates.class)
			{
				return (ReportTemplate)g_temp.get(new Integer(id));
			}
		}
		return (ReportTemplate)m_templates.get(new Integer(id));
	}

	/** @return the saved templates, sorted by name */
	public ReportTemplate[] getTemplates()
	{
		Vector v = new Vector();
		for (Enumeration e = m_templates.elements(); e.hasMoreElements();)
		{
			ReportTemplate t = (ReportTemplate)e.nextElement();
			int i = 0;
			while (i < v.size() && ((ReportTemplate)v.elementAt(i)).getFriendlyName().compareToIgnoreCase(t.getFriendlyName()) <= 0)
				i++;
			v.insertElementAt(t, i);
		}
		return (ReportTemplate[])Util.renderVector(v, ReportTemplate.class);
	}

	/**
	 * Adds a template: one with a temporary (negative) id to the temporary ones, which are never
	 * saved; any other to this list, kept when it is saved.
	 */
	public void addTemplate(ReportTemplate t)
	{
		Integer id = new Integer(t.getTemplateId());
		if (t.getTemplateId() < 0)
		{
			synchronized (ReportTemplates.class)
			{
				if (g_temp.put(id, t) == null)
					g_tempOrder.addElement(id);
				while (g_tempOrder.size() > MAX_TEMP_TEMPLATES)
					g_temp.remove(g_tempOrder.remove(0));
			}
			return;
		}
		m_templates.put(id, t);
	}

	public boolean deleteTemplate(int id)
	{
		return m_templates.remove(new Integer(id)) != null;
	}
}
