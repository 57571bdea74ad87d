package priravik.server;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The publish templates: one PublishTemplate per publishTemplatesDir/&lt;id&gt;.template. The
 * folder is looked at again on each request; a template whose file is new or changed is read
 * (and extracted) anew, and so is every template after the plugins changed, since a template
 * names its plugin.
 */
public class PublishTemplates
{
	private Hashtable m_templates = new Hashtable();
	private long m_lPluginsMod = -1;

	private synchronized Hashtable scan()
	{
		File dir = Boot.publishTemplatesDir();
		String[] files = dir.list();
		long pluginsMod = Boot.getPlugins().getLastModTime();
		Hashtable found = new Hashtable();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (!files[i].endsWith(".template") || files[i].length() == 9)
				continue;
			String id = files[i].substring(0, files[i].length() - 9);
			long mod = new File(dir, files[i]).lastModified();
			PublishTemplate t = (PublishTemplate) m_templates.get(id);
			if (t == null || t.getLastModified() != mod || pluginsMod != m_lPluginsMod)
				t = new PublishTemplate(id, mod);
			found.put(id, t);
		}
		m_templates = found;
		m_lPluginsMod = pluginsMod;
		return found;
	}

	/**
	 * The templates for the plugin with the given database mask (0: the page templates), in
	 * order of their ids.
	 */
	public PublishTemplate[] getPublishTemplates(short mask)
	{
		Hashtable all = scan();
		Vector ids = new Vector(all.keySet());
		java.util.Collections.sort(ids);
		Vector v = new Vector();
		for (int i = 0; i < ids.size(); i++)
		{
			PublishTemplate t = (PublishTemplate) all.get(ids.elementAt(i));
			if (t.getPluginId() == mask)
				v.addElement(t);
		}
		PublishTemplate[] ret = new PublishTemplate[v.size()];
		v.copyInto(ret);
		return ret;
	}

	/** The template with the given id, or null. */
	public PublishTemplate getPublishTemplate(String id)
	{
		return id == null ? null : (PublishTemplate) scan().get(id);
	}
}
