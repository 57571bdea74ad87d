/*
 * Keeps the server's loaded plugins in step with the .mcsplugin archives in the plugins directory.
 * init creates the class loader and runs a first scan. It may enable every licensable plugin,
 * starts or stops plugins by their enabled flag, and then starts a minimum-priority thread that
 * rescans every ten seconds. A scan re-extracts archives whose modification time differs from the
 * recorded one and loads each plugin's class. It also unloads plugins whose archive has gone. Any
 * change deletes the cached plugins.jar, which doRebuildPluginsJar rebuilds from each plugin's
 * applet jar.
 */
package priravik.server;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Plugins implements Runnable {

	public final static int MONITOR_PLUGINS = -99;

	/**
	 * Starts empty rather than null, so loops over its length work before anything loads. Loading
	 * and unloading replace it with a new, resized copy.
	 */
	private IPlugin[] m_plugins = new IPlugin[0];

	private PluginClassLoader m_loader;
	
	private Thread m_tPluginsWatcher;
	
	private boolean m_bRun;
	
	/**
	 * Time in milliseconds of init or of the last scan that changed the plugin set.
	 */
	private long m_lLastMod = 0;

	public Plugins() {
		
	}
	
	public void init() {
		m_loader = new PluginClassLoader();
		reloadPlugins(false);
		m_lLastMod = System.currentTimeMillis();
		
		int iLimitToNPlugins = Boot.getLicenseNumPlugins();
		int[] iAllMasks = Boot.getAllLicensablePlugins();
		// When the licence allows at least as many plugins as there are licensable masks, all
		// masks are enabled and the global settings are saved.
		if(iLimitToNPlugins >= iAllMasks.length) {
			GlobalSettings gs = Boot.getGlobalSettings(true);
			gs.setEnabledPlugins(iAllMasks);
			gs.save(null, null, null);
		}
		
		updateEnabledPlugins();
		
		m_bRun = true;
		m_tPluginsWatcher = new Thread(this, "MSS-PluginsWatcher");
		m_tPluginsWatcher.setPriority(Thread.MIN_PRIORITY);
		m_tPluginsWatcher.start();
	}
	
	public synchronized void updateEnabledPlugins() {
		for(int i=0; m_plugins != null && i < m_plugins.length; i++) {
			// Enabled but unloaded plugins are started, and startServer runs only when a server
			// exists and is not stopped. Disabled plugins that are still loaded are shut down.
			if(m_plugins[i] != null && m_plugins[i].isEnabled() && !m_plugins[i].isLoaded()) {
				m_plugins[i].doStartup();
				PriraVik s = Boot.getServer();
				if(s != null && s.getRunLevel() != PriraVik.RL_STOPPED)
					m_plugins[i].startServer();
			}
			else if(m_plugins[i] != null && !m_plugins[i].isEnabled() && m_plugins[i].isLoaded()) {
				m_plugins[i].doShutdown();
			}
		}
	}
	
	public long getLastModTime() { return m_lLastMod; }
	
	public synchronized void reloadPlugins(boolean bMessageViewers) {
		boolean bModdedAtLeastOne = false;
		
		File f = Boot.pluginsDir();
		String[] plugins = f.list();
		
		Vector<String> installed = new Vector<String>();
		
		for(int i=0; plugins != null && i<plugins.length; i++){
			// Names are lowercased first, so ".MCSPLUGIN" also matches and plugin names end up
			// lowercase.
			plugins[i] = plugins[i].toLowerCase();
			if(plugins[i].endsWith(".mcsplugin")) {
				// Ten is the length of ".mcsplugin", so "chat.mcsplugin" gives "chat".
				String pname = plugins[i].substring(0, plugins[i].length() - 10);
				installed.addElement(pname);
				
				long tmodified = new File(f, plugins[i]).lastModified();
				long tsaved = INI.getPluginFileModTime(pname);
				
				boolean bForceLoad = false;
				
				// Extraction runs when the recorded time differs or the extracted folder is
				// missing. Priority is raised to normal so the work does not stay at the watcher's
				// minimum priority. A forced load then replaces any loaded instance.
				if(tsaved != tmodified || !getPluginStorageDir(pname).exists()) {
					int oldPriority = Thread.currentThread().getPriority();
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
					extractPlugin(pname);
					Thread.currentThread().setPriority(oldPriority);
					bForceLoad = true;
				}
				
				boolean bLoaded = loadPlugin(pname, bForceLoad);
				
				bModdedAtLeastOne |= bLoaded;
			}
		}
	
		for(int i=0; i< m_plugins.length; i++) {
			String plname = m_plugins[i].getName();
			//it's been deleted. remove it from storage and list
			if(installed.indexOf(plname) < 0 && deletePluginDir(plname)) {
				--i;
				bModdedAtLeastOne = true;
			}
		}
		
		// Deleting the cached jar makes doRebuildPluginsJar see it as missing and rebuild it.
		if(bModdedAtLeastOne) {
			//drop the cached plugins.jar so it gets rebuilt
			try {
				File saved = getPluginsJarFile();
				saved.delete();
			}
			catch(Exception e) { }
			
			Boot.updatedPlugins();
			
			
			m_lLastMod = System.currentTimeMillis();
		}
	}
	
	private synchronized boolean loadPlugin(String plugname, boolean bForceLoad) {
		try {
			// Without bForceLoad, an already loaded plugin is left alone and false means nothing
			// changed.
			if(!bForceLoad && getPlugin(plugname) != null)
				return false;

			//make sure it is unloaded.
			unloadPlugin(plugname);


			// For "chat" this gives mssplugins.chat.chat. The class needs a public no-argument
			// constructor for newInstance.
			String clname = "mssplugins." + plugname + "." + plugname;
			Class cl = m_loader.loadClass(clname);

			IPlugin plugin = (IPlugin)cl.newInstance();

			IPlugin[] newa = new IPlugin[m_plugins.length+1];
			System.arraycopy(m_plugins, 0, newa, 0, m_plugins.length);
			newa[m_plugins.length] = plugin;
			m_plugins = newa;
			
			plugin.doStartup();
			PriraVik s = Boot.getServer();
			if(s != null && s.getRunLevel() != PriraVik.RL_STOPPED)
				plugin.startServer();
			
			Boot.appLog("Loaded plugin '"+plugname+"'", true);
			
			return true;
		}
		catch(Exception ex) {
			Boot.appLog("ERROR: Could not load plugin '"+plugname+"': "+ex.toString());
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Comma-separated names of enabled plugins in array order, such as "a,b". It is compared with
	 * the list recorded in INI to tell whether plugins.jar is stale.
	 */
	private static String getPluginsString() {
		String ret = "";
		
		IPlugin[] plugs = Boot.getPlugins().getPlugins();
		for(int i=0; plugs != null && i<plugs.length; i++) {
			if(plugs[i].isEnabled())
				ret += (ret.equals("") ? "" : ",")+plugs[i].getName();
		}
		
		return ret;
	}
	
	private File getPluginsJarFile() {
		return new File(Boot.wwwDir(), "plugins.jar");
	}

	public synchronized void doRebuildPluginsJar() {
		String plugsJar = INI.getPluginsJarPlugins();
		String pluginsString = getPluginsString();
		File saved = getPluginsJarFile();
		// A rebuild happens when the recorded list differs, or when the jar is missing or empty.
		if(plugsJar == null || !plugsJar.equals(pluginsString) || !saved.exists() || saved.length() == 0) {
			//rebuild
			ZipOutputStream zos = null;
			try {
				zos = new ZipOutputStream(new FileOutputStream(saved));
				for(int i=0; i<m_plugins.length; i++) {
					// Looks for <pluginsDir>/<name>/applet/<name>.jar. Plugins without that file
					// add nothing.
					File apl = new File(new File(getPluginStorageDir(m_plugins[i].getName()), "applet"), m_plugins[i].getName()+".jar");
					if(apl.exists()) {
						//add to the zip file
						Util.addZipContents(zos, apl);
					}
				}
				zos.flush();
			}
			catch(Exception e) {
				System.out.println("Error producing plugins.jar: "+e);
				e.printStackTrace();
			}
			finally {
				try {
					zos.close();
				}
				catch(Exception e) { }
			}

			// Records which plugin list the jar now reflects.
			INI.setPluginsJarPlugins(pluginsString);
		}
	}

	/**
	 * Calls shutdown then onDestroy on each entry with a matching name, then drops it from the
	 * array.
	 */
	private boolean unloadPlugin(String plugname) {
		boolean bFound = false;
		
		for(int i=0; i<m_plugins.length; i++) {
			if(m_plugins[i].getName().equals(plugname)) {
				
				m_plugins[i].shutdown();
				m_plugins[i].onDestroy();
				
				// For length 3 and i=1: the new array has length 2, element 0 is copied, then
				// element 2 goes into slot 1.
				IPlugin[] newa = new IPlugin[m_plugins.length - 1];
				if(i > 0)
					System.arraycopy(m_plugins, 0, newa, 0, i);
				if(i < newa.length)
					System.arraycopy(m_plugins, i+1, newa, i, newa.length-i);
				
				m_plugins = newa;
				
				bFound = true;
				
				Boot.appLog("Shut down plugin '"+plugname+"': success");
			}
		}
		
		return bFound;
	}

	public static File getPluginStorageDir(String plugname) {
		return new File(Boot.pluginsDir(), plugname);
	}
	
	/**
	 * The old extraction is deleted first so stale files do not survive. The modification time is
	 * stored only when every entry extracted, so a failed install is retried on the next scan.
	 */
	private boolean extractPlugin(String plugname) {
		ZipFile zf = null;
		try {
			//clear out the old extraction first
			deletePluginDir(plugname);
			
			File f = new File(Boot.pluginsDir(), plugname+".mcsplugin");
			zf = new ZipFile(f);
		
			File outdir = getPluginStorageDir(plugname);
			outdir.mkdirs();
			
			Enumeration ents = zf.entries();
			boolean bSuccess = true;
			while(ents.hasMoreElements()) {
				ZipEntry ze = (ZipEntry)ents.nextElement();
				
				bSuccess &= Util.extractZip(zf, ze, outdir);
			}

			if(bSuccess) {
				INI.setPluginFileModTime(plugname, f.lastModified());
			}			
			
			Boot.appLog("Installed plugin '"+plugname+"': "+(bSuccess ? "success" : "failure"));
			
			return bSuccess;
		}
		catch(Exception e) {
			e.printStackTrace();
			Boot.appLog("Error extracting plugin '"+plugname+"': "+e.toString());
			return false;
		}
		finally {
			try {
				zf.close();
			}
			catch(Exception e) { }
		}
	}
	
	/**
	 * Also returns true when the folder did not exist.
	 */
	private boolean deletePluginDir(String plugname) {
		unloadPlugin(plugname);
		
		//remove folder
		File f = getPluginStorageDir(plugname);
		if(f.exists()) {
			if(!Util.deleteDir(f))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Removes only the archive. The next scan sees it missing, then unloads the plugin and deletes
	 * its folder.
	 */
	public boolean deletePlugin(String plugname) {
		File f = new File(Boot.pluginsDir(), plugname+".mcsplugin");
		if(f.exists()) {
			if(!f.delete())
				return false;
		}
		
		return true;
	}
		
	public IPlugin getPlugin(String plugname) {
		for(int i=0; m_plugins != null && i<m_plugins.length; i++)
			if(m_plugins[i].getName().equals(plugname))
				return m_plugins[i];
		
		return null;
	}
	
	public IPlugin getPlugin(short mask) {
		for(int i=0; m_plugins != null && i<m_plugins.length; i++)
			if(m_plugins[i].getDatabaseMask() == mask)
				return m_plugins[i];
		
		return null;
	}

	public DatabaseField getPluginField(String fieldname) {
		// '.' is the preferred separator and the first '_' is the fallback. So "chat.msg" and
		// "chat_msg" both look up field "msg" in plugin "chat". dotidx > 0 rejects an empty plugin
		// name.
		int dotidx = fieldname == null ? -1 : fieldname.indexOf('.');
		//fall back to '_' as the plugin/field separator
		if(fieldname != null && dotidx < 0) dotidx = fieldname.indexOf('_');
		if(dotidx > 0) {
			String pname = fieldname.substring(0, dotidx);
			String fname = fieldname.substring(dotidx+1);
			
			IPlugin plugin = getPlugin(pname);
			DatabaseField[] fields = plugin == null ? null : plugin.getAllDatabaseFields();
			for(int i=0; fields != null && i<fields.length; i++) {
				if(fields[i].iname.equals(fname))
					return fields[i];
			}
		}
		
		return null;
	}
	
	public IPlugin[] getPlugins() { return m_plugins; }
	
	public void run() {
		while(m_bRun) {
			// An interrupt only ends the sleep early. m_bRun is checked again before scanning.
			try { Thread.sleep(10L * 1000L); } catch(InterruptedException e) { }
			
			if(m_bRun)
				reloadPlugins(true);
		}
		
		// Clears the thread reference once the loop has stopped.
		m_tPluginsWatcher = null;
	}
}
