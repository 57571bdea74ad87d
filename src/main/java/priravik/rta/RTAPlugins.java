package priravik.rta;

import com.visualware.util.U;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import priravik.server.Util;

/**
 * The agent's test plugins. The server names its plugins and the SHA of each plugin's jar in the
 * plugins= line of its /rta/tasks reply ("name=sha,name=sha,"); a plugin whose hash changed is
 * downloaded from /myspeed/rta/plugin?plugin=name into the cache folder and its class
 * rtaplugins.name.name is loaded from it.
 */
public class RTAPlugins {
	private Hashtable m_plugins = new Hashtable(); // name -> RTAPlugin
	private Hashtable m_hashes = new Hashtable(); // name -> SHA of its loaded jar

	public RTAPlugin[] getPlugins() {
		return (RTAPlugin[]) m_plugins.values().toArray(new RTAPlugin[0]);
	}

	public RTAPlugin getPlugin(String name) {
		return (RTAPlugin) m_plugins.get(name);
	}

	/**
	 * Loads every plugin of the server's plugins= line that is not loaded yet or whose hash
	 * changed. A plugin that fails to load is tried again on the next call.
	 */
	public void update(String pluginsLine) {
		Hashtable h = Util.stringToHashTable(pluginsLine, ",", "=");
		for (Enumeration e = h.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			String hash = (String) h.get(name);
			if (!hash.equals(m_hashes.get(name)))
				load(name, hash);
		}
	}

	private void load(String name, String hash) {
		File jar = new File(Boot.cacheDir(), name + "rtaplugin-" + hash + ".jar");
		try {
			Boot.appLog("Downloading plugin " + name);
			byte[] data = U.readUrl(new URL("http://" + Boot.getServerAddress() + Boot.webDir()
				+ "/rta/plugin?plugin=" + URLEncoder.encode(name, "UTF-8")));
			if (data == null || !U.writeFile(jar.getPath(), data))
				throw new Exception("could not save " + jar);
			ClassLoader cl = new PluginClassLoader(jar.toURI().toURL());
			RTAPlugin p = (RTAPlugin) cl.loadClass("rtaplugins." + name + "." + name)
				.getDeclaredConstructor().newInstance();
			RTAPlugin old = (RTAPlugin) m_plugins.put(name, p);
			String oldHash = (String) m_hashes.put(name, hash);
			if (old != null) {
				try { old.shutdown(); } catch (Exception e) { }
				new File(Boot.cacheDir(), name + "rtaplugin-" + oldHash + ".jar").delete();
			}
			Boot.appLog("Loaded plugin " + name + " (" + p.getTestName() + ")");
		} catch (Throwable e) {
			Boot.appLog("Could not load plugin " + name + ": " + e);
			jar.delete();
		}
	}

	/**
	 * Loads the plugin's own classes (package rtaplugins) from its jar first, so that the
	 * downloaded version is used even when the agent's class path holds one too.
	 */
	private static class PluginClassLoader extends URLClassLoader {
		PluginClassLoader(URL jar) {
			super(new URL[] { jar }, RTAPlugins.class.getClassLoader());
		}

		protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith("rtaplugins."))
				return super.loadClass(name, resolve);
			Class c = findLoadedClass(name);
			if (c == null) {
				try {
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
			if (resolve)
				resolveClass(c);
			return c;
		}
	}
}
