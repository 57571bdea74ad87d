package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The HTML page templates: a template is a file in Boot.templatesDir() whose placeholders have
 * the form $KEY$ (for example $TABLE$, $NEWTESTSPECID$, $PLUGINSINIT$). getTemplate puts each
 * value in place of its $KEY$, key by key in the order given, so a value may hold the placeholder
 * of a later key; a placeholder whose key is not given stays as it is. Keys are matched
 * case-sensitively.
 *
 * Plugin sections: for each plugin-section key KEY (for example PLUGINSINIT), $KEY$ is replaced
 * by the sections of the plugins, one after another: a plugin's section for KEY on template
 * T.html is the file <plugin folder>/templates/T/KEY.html (a plugin that has no such file adds
 * nothing). A key may name another template for the lookup, as in
 * "PLUGINSINIT(template=admin_testmodify.html)". The sections are put in before the values, so
 * their own $KEY$ placeholders are filled from the same keys and values.
 *
 * The pages are text of one byte per character (MySpeedClient sends each character's low byte),
 * so a template's bytes come through unchanged. A template that can't be read gives null.
 */
public class HTML
{
	public static String getTemplate(MySpeedClient client, String name)
	{
		return getTemplate(client, name, null, null, null, null);
	}

	public static String getTemplate(MySpeedClient client, String name, String[] keys, String[] values)
	{
		return getTemplate(client, name, keys, values, null, null);
	}

	/** With sections from the enabled plugins. */
	public static String getTemplate(MySpeedClient client, String name, String[] keys, String[] values, String[] sectionKeys)
	{
		return getTemplate(client, name, keys, values, sectionKeys, null);
	}

	/**
	 * The template name from Boot.templatesDir() with its plugin sections and values put in, or
	 * null when there is no such template. plugins gives the plugins whose sections are used;
	 * null means the enabled plugins. The client is the one the page is for (no template needs
	 * anything from it).
	 */
	public static String getTemplate(MySpeedClient client, String name, String[] keys, String[] values, String[] sectionKeys, IPlugin[] plugins)
	{
		String text = read(new File(Boot.templatesDir(), name));
		if (text == null)
			return null;
		if (sectionKeys != null)
			text = putSections(text, name, sectionKeys, plugins == null ? enabledPlugins() : plugins);
		return substitute(text, keys, values);
	}

	/** A template given by its file (such as a page of a publishing template); no plugin sections. */
	public static String getTemplate(MySpeedClient client, File file, String[] keys, String[] values)
	{
		String text = read(file);
		return text == null ? null : substitute(text, keys, values);
	}

	/**
	 * s made safe to put into a page. mode "fv": inside a quoted attribute value; "txt": as
	 * element text; "jsstr": inside a single-quoted JavaScript string within a double-quoted
	 * attribute (such as a javascript: link). Other modes escape as for "fv". Null gives "".
	 * '&' is kept, so entities already in the text (request values have &lt; and &gt;) show
	 * as they are meant.
	 */
	public static String xsssafe(String s, String mode)
	{
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length() + 16);
		boolean bJs = "jsstr".equals(mode), bTxt = "txt".equals(mode);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (bJs)
			{
				switch (c)
				{
					case '\\': sb.append("\\\\"); break;
					case '\'': sb.append("\\'"); break;
					case '"': sb.append("&quot;"); break;
					case '<': sb.append("\\x3c"); break;
					case '>': sb.append("\\x3e"); break;
					case '\r': sb.append("\\r"); break;
					case '\n': sb.append("\\n"); break;
					default: sb.append(c);
				}
			}
			else
			{
				switch (c)
				{
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					case '"': sb.append(bTxt ? "\"" : "&quot;"); break;
					case '\'': sb.append(bTxt ? "'" : "&#39;"); break;
					default: sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	private static String read(File file)
	{
		byte[] data = file == null ? null : IO.readFile(file.toString());
		synchronized (stats.class)
		{
			if (data == null)
				stats.templatesMissing++;
			else
				stats.templatesLoaded++;
		}
		if (data == null)
		{
			Boot.appLog("Template not found: " + file);
			return null;
		}
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	private static IPlugin[] enabledPlugins()
	{
		IPlugin[] all = Boot.getPlugins().getPlugins();
		Vector v = new Vector();
		for (int i = 0; all != null && i < all.length; i++)
		{
			if (all[i].isEnabled())
				v.addElement(all[i]);
		}
		return (IPlugin[]) Util.renderVector(v, IPlugin.class);
	}

	/** Replaces each $KEY$ of the section keys by the sections of the plugins. */
	private static String putSections(String text, String name, String[] sectionKeys, IPlugin[] plugins)
	{
		for (int i = 0; i < sectionKeys.length; i++)
		{
			if (sectionKeys[i] == null)
				continue;
			String key = sectionKeys[i].trim(), template = name;
			int p = key.indexOf('(');
			if (p > 0 && key.endsWith(")"))
			{
				String spec = key.substring(p + 1, key.length() - 1).trim();
				key = key.substring(0, p).trim();
				if (spec.startsWith("template="))
					template = spec.substring(9).trim();
			}
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < plugins.length; j++)
			{
				byte[] data = plugins[j] == null ? null : IO.readFile(sectionFile(plugins[j], template, key).toString());
				if (data != null)
					sb.append(new String(data, StandardCharsets.ISO_8859_1));
			}
			text = Util.replace(text, "$" + key + "$", sb.toString());
		}
		return text;
	}

	/** <plugin folder>/templates/<template without extension>/<key>.html */
	private static File sectionFile(IPlugin plugin, String template, String key)
	{
		int dot = template.lastIndexOf('.');
		String base = dot > 0 ? template.substring(0, dot) : template;
		return new File(new File(new File(plugin.getDirectory(), "templates"), base), key + ".html");
	}

	/** Puts each value in place of its $KEY$, key by key; the first of equal keys wins. */
	private static String substitute(String text, String[] keys, String[] values)
	{
		for (int i = 0; keys != null && i < keys.length; i++)
		{
			if (keys[i] != null)
				text = Util.replace(text, "$" + keys[i] + "$", (values == null || i >= values.length || values[i] == null) ? "" : values[i]);
		}
		return text;
	}
}
