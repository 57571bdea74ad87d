package priravik.server;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the server classes of the plugins. A plugin named "speed" is the folder
 * pluginsDir/speed/ that Plugins extracts from speed.mcsplugin; its classes lie in that folder
 * in package folders (mssplugins/speed/speed.class, ...), with the main class
 * mssplugins.speed.speed.
 *
 * Every call loads through a new loader over the plugin's folder, so a plugin that Plugins has
 * extracted again is loaded from its new files. The classes of package mssplugins.&lt;name&gt;
 * come from the folder first; all others (IPlugin and the rest of the server) come from the
 * server's own loader.
 */
public class PluginClassLoader extends ClassLoader
{
	public PluginClassLoader()
	{
		super(PluginClassLoader.class.getClassLoader());
	}

	public Class loadClass(String name) throws ClassNotFoundException
	{
		// "mssplugins.speed.speed" -> "speed"
		String plugin = null;
		if (name.startsWith("mssplugins."))
		{
			int i = name.indexOf('.', 11);
			if (i > 11)
				plugin = name.substring(11, i);
		}
		if (plugin == null)
			return super.loadClass(name);

		try
		{
			return new FolderLoader(Plugins.getPluginStorageDir(plugin), "mssplugins." + plugin + ".", getParent()).loadClass(name);
		}
		catch (java.net.MalformedURLException e)
		{
			throw new ClassNotFoundException(name, e);
		}
	}

	/** The loader of one plugin folder: the plugin's own package first, then the server. */
	private static class FolderLoader extends URLClassLoader
	{
		private String m_package;

		FolderLoader(File dir, String pkg, ClassLoader parent) throws java.net.MalformedURLException
		{
			super(new URL[] { dir.toURI().toURL() }, parent);
			m_package = pkg;
		}

		protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			if (!name.startsWith(m_package))
				return super.loadClass(name, resolve);
			Class c = findLoadedClass(name);
			if (c == null)
				c = findClass(name);
			if (resolve)
				resolveClass(c);
			return c;
		}
	}
}
