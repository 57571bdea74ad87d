package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maintains a list of entries mapping URIs to config files
 */
public class PublishedConfigs extends ISharedConfig
{
	private static final File PUBLISHFILE = new File(Boot.storageDir(), "publishedconfigs.db");
	private Hashtable m_configs;
	
	public PublishedConfigs()
	{
		load();
	}
	
	public void init()
	{
		// Listen for config changes
		Boot.getSharedConfig().addHook(PUBLISHFILE, this, Machine.MIRROR_FILES);	
		
		// Make sure new publications get published
		if (!INI.isPublishNewPublications())
			INI.setPublishNewPublications(true);
	}
	
	/**
	 * Called when the file changes - reload the config file
	 */
	public boolean updateConfig()
	{
		load();
		return true;
	}
	
	private void load()
	{
		Hashtable configs = new Hashtable();
		String[] lines = IO.readFileLines(PUBLISHFILE.toString());
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			// The first '/' splits the line, so an encoded URI must not contain '/'. Lines where
			// '/' is the first or last character are skipped; for example, "/x" and "x/" are
			// ignored.
			int idx = lines[i].indexOf('/');
			if (idx <= 0 || idx >= lines[i].length() - 1)
				continue;
			configs.put(Util.dec(lines[i].substring(0, idx)), Util.dec(lines[i].substring(idx + 1)));
		}
		m_configs = configs;
	}

	/**
	 * Send the whole list of URI to config mappings to the Mirror Server to override what it has
	 */
	public String doSave()
	{
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = m_configs.keys(); e.hasMoreElements();)
		{
			String uri = (String) e.nextElement();
			String config = (String) m_configs.get(uri);
			sb.append(Util.enc(uri) + "/" + Util.enc(config) + "\r\n");
		}
		
		FileWriter out = null;
		try
		{
			String content = sb.toString();
			
			// Try to push the config to the mirror server
			String err = Boot.getSharedConfig().postUpdate(PUBLISHFILE, content, FileChangeSpec.TYPE_ASCII);
			
			// If no error, then refresh the file ourselves
			if (err == null)
			{
				out = new FileWriter(PUBLISHFILE);
				out.write(content);
			}
			return err;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "error:" + e;
		}
		finally
		{
			try { out.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * Add or change a URI mapping to a config file
	 * @param uri The URL
	 * @param config The config filename
	 * @return True if the mapping was added OK, False if the URI (after trimming leading slashes) or the config is empty
	 */
	public boolean setUrlForConfig(String uri, String config)
	{
		// Trim leading slashes
		while (uri.startsWith("/"))
			uri = uri.substring(1);
		
		// URI must also not be zero length
		if (uri.length() > 0 && config.length() > 0)
		{
			m_configs.put(uri, config); 
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Remove the mapping to a config file
	 * @return True if the map was removed OK. False if there was a problem - i.e. the URI does not map in the first place
	 */
	public boolean removeUrlForConfig(String uri)
	{
		// Matches the exact stored key. A URI with a leading slash will not be found.
		if (m_configs.remove(uri) != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Return the configuration file for a given URI
	 * @return The config file associated with the URI, or null if that URI was not found
	 */
	public String getConfigFromUrl(String uri)
	{
		return (String) m_configs.get(uri);
	}
	
	/**
	 * Return the URI that maps to the given configuration file
	 * @return The URI, or null if it could not be found
	 */
	public String getUrlFromConfig(String config)
	{
		// If several URIs map to the same config, the first one in Hashtable order is returned.
		for (Enumeration e = m_configs.keys(); e.hasMoreElements();)
		{
			String uri = (String) e.nextElement();
			if (config.equals((String) m_configs.get(uri)))
				return uri;
		}
		
		return null;
	}
}
