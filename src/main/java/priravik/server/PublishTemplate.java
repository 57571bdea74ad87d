package priravik.server;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <p>Utility class (non broadcasting) to represent a publishing template</p>
 * <p>Description: This class describes a publish template which is a ZIP file along with the template
 * options stored in a separate file. When constructed, this class will extract the template into a folder 
 * under the templates folder.</p>
 */
public class PublishTemplate
{
	private String m_id;
	private KeyValueLine m_options;
	private long m_lLastMod;
	private int m_nPluginId;
	
	/**
	 * Create an in-memory object using the given template ID
	 * @param id The ID of the template
	 */
	public PublishTemplate(String id, long lastMod)
	{
		m_id = id;
		m_lLastMod = lastMod;
		extractTemplate();

		KeyValueLine options = readOptions();
		
		// Work out the type of the template and the plugin ID
		String type = options == null ? "page" : options.get("type", "page").toLowerCase();
		// The plugin ID is 0 for "page" templates and when there are no options. Otherwise it is
		// the plugin's database mask, or 999 when the plugin is not found.
		if (options != null && !"page".equals(type))
		{
			Plugins plugins = Boot.getPlugins();
			IPlugin p = plugins == null ? null : plugins.getPlugin(options.get("plugin"));
			m_nPluginId = p == null ? 999 : (int) p.getDatabaseMask();
		}
		else
			m_nPluginId = 0;
		
		m_options = options;
	}
	
	/**
	 * Return the ID of the template
	 */
	public String getPublishTemplateId()
	{
		return m_id;
	}
	
	/**
	 * Return the friendly name of the template
	 */
	public String getName()
	{
		// Falls back to the template ID when no name option is set.
		return getOption("name", getPublishTemplateId());
	}
	
	/**
	 * Return the description of the template
	 */
	public String getDescription()
	{
		return getOption("description", getPublishTemplateId());
	}
	
	private File getDir()
	{
		return new File(Boot.publishTemplatesDir(), m_id);
	}
	
	/**
	 * Return a file reference for the specified template filename
	 */
	public File getFile(String name)
	{
		return new File(getDir(), name);
	}
	
	/**
	 * Return the database mask ID of the plugin that this template is for
	 */
	public int getPluginId()
	{
		return m_nPluginId;
	}
	
	/**
	 * Return the value of the named option from the options dictionary for the template.
	 * @param name The option name
	 * @return The option value, or dflt if the option is not in the options dictionary.
	 */
	public String getOption(String name, String dflt)
	{
		return m_options == null ? dflt : m_options.get(name, dflt);
	}
	
	/**
	 * Return the last modification date for the template.
	 */
	public long getLastModified()
	{
		return m_lLastMod;
	}
	
	/**
	 * Load the template options file and parse it into options dictionary.
	 * This is called by the constructor. If an error occurs (e.g. the file is not found) then
	 * a message is output to standard out and the method will return null.
	 * @return The options KeyValueLine, or null if an error occurs.
	 */
	private KeyValueLine readOptions()
	{
		FileInputStream inStream = null;
		try
		{
			File ini = new File(getDir(), "template.txt");
			inStream = new FileInputStream(ini);
			
			// The whole file is read in one buffer. A short read returns null instead of partial
			// options.
			long lFileLen = ini.length();
			byte[] ibuffer = new byte[(int) lFileLen];
			int r;
			int ridx;
			for (ridx = 0; ridx < lFileLen; ridx += r)
			{
				r = inStream.read(ibuffer);
				if (r < 0)
					break;
			}
			
			if (ridx < lFileLen)
				return null;
			
			// Each "\r\n"-separated line is one option.
			return new KeyValueLine(new String(ibuffer), "\r\n");
		}
		catch (Exception e)
		{
			System.out.println("Error in template " + m_id + ": could not read options file 'template.txt'");
			e.printStackTrace();
			return null;
		}
		finally
		{
			try { inStream.close(); } catch (Exception e2) { }
		}
	}
	
	/**
	 * Extracts the template ZIP file into a folder
	 * @return True if the template was extracted, otherwise false
	 */
	private boolean extractTemplate()
	{
		ZipFile zf = null;
		try
		{
			File dir = getDir();
			// The zip <id>.template is extracted into the folder <id>. False means at least one
			// entry failed, but the other entries are still extracted.
			dir.mkdirs();
			
			File file = new File(Boot.publishTemplatesDir(), m_id + ".template");
			zf = new ZipFile(file);
			dir.mkdirs();
			
			boolean ret = true;
			for (Enumeration ep = zf.entries(); ep.hasMoreElements();)
				ret &= Util.extractZip(zf, (ZipEntry) ep.nextElement(), dir);
			
			return ret;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try { zf.close(); } catch (Exception e2) { }
		}
		return false;
	}
}
