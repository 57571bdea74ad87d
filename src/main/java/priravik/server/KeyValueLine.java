package priravik.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Key/value pairs parsed from a query string, a form body, a header line or the lines of a
 * reply: the text is split at any of the separator characters, and each piece at its first
 * '='. A piece without '=' is a key with an empty value; a later key of the same name replaces
 * an earlier one. Nothing is decoded here.
 */
public class KeyValueLine
{
	private Hashtable m_table = new Hashtable();

	public KeyValueLine()
	{
	}

	public KeyValueLine(String text, String separators)
	{
		StringTokenizer st = new StringTokenizer(text == null ? "" : text, separators);
		while (st.hasMoreTokens())
		{
			String tok = st.nextToken();
			int i = tok.indexOf('=');
			if (i < 0)
				m_table.put(tok, "");
			else if (i > 0)
				m_table.put(tok.substring(0, i), tok.substring(i + 1));
		}
	}

	/** The value of key, or null. */
	public String get(String key)
	{
		return key == null ? null : (String) m_table.get(key);
	}

	public String get(String key, String sDefault)
	{
		String v = get(key);
		return v == null ? sDefault : v;
	}

	/** The value of key as a number, or lDefault when it is missing or not a number. */
	public long get(String key, long lDefault)
	{
		return Util.parseLong(get(key), lDefault);
	}

	/** Sets key to value; a null value removes the key. */
	public void set(String key, String value)
	{
		if (value == null)
			m_table.remove(key);
		else
			m_table.put(key, value);
	}

	public Enumeration keys()
	{
		return m_table.keys();
	}

	public int size()
	{
		return m_table.size();
	}

	/** The pairs themselves (not a copy). */
	public Hashtable table()
	{
		return m_table;
	}
}
