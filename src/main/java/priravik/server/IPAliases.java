package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The IP aliases (Boot.getIPALIASes), kept in storageDir/ipaliases.db: one alias a line, the
 * address then its six fields, tab-separated and URL-encoded. Reports show an alias field in
 * place of an address and group results by the field that INI.getIPAliasGroup() names.
 */
public class IPAliases extends ISharedConfig
{
	private static final File ALIASESFILE = new File(Boot.storageDir(), "ipaliases.db");

	// IPAlias by address, and the addresses in file order
	private Hashtable m_aliases;
	private Vector m_order;

	public IPAliases()
	{
		m_aliases = new Hashtable();
		m_order = new Vector();
		load();
	}

	public void init()
	{
		Boot.getSharedConfig().addHook(ALIASESFILE, this, Machine.MIRROR_FILES);
	}

	public boolean updateConfig()
	{
		load();
		return true;
	}

	public synchronized IPAlias[] getIpAliases()
	{
		IPAlias[] a = new IPAlias[m_order.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = (IPAlias) m_aliases.get(m_order.elementAt(i));
		return a;
	}

	public IPAlias getIpAliasByIp(String ip)
	{
		return ip == null ? null : (IPAlias) m_aliases.get(ip);
	}

	/** Adds the alias or replaces that of its address. Nothing is saved here. */
	public synchronized void updateIpAlias(IPAlias alias)
	{
		if (m_aliases.put(alias.getIp(), alias) == null)
			m_order.addElement(alias.getIp());
	}

	/** Nothing is saved here. */
	public synchronized void deleteIpAlias(String ip)
	{
		if (m_aliases.remove(ip) != null)
			m_order.removeElement(ip);
	}

	/**
	 * Field n of the address's alias; the address itself when it has no alias or the field is
	 * empty.
	 */
	private String getIpAliasField(String ip, int n)
	{
		IPAlias a = getIpAliasByIp(ip);
		String s = a == null ? null : a.getField(n);
		return s == null ? ip : s;
	}

	public String getIpAliasField1(String ip) { return getIpAliasField(ip, 1); }
	public String getIpAliasField2(String ip) { return getIpAliasField(ip, 2); }
	public String getIpAliasField3(String ip) { return getIpAliasField(ip, 3); }
	public String getIpAliasField4(String ip) { return getIpAliasField(ip, 4); }
	public String getIpAliasField5(String ip) { return getIpAliasField(ip, 5); }
	public String getIpAliasField6(String ip) { return getIpAliasField(ip, 6); }

	/**
	 * The group of an address when grouping by the field whose heading is groupBy: the value of
	 * that field in its alias. "" when groupBy is "None" or names no field, or the address has
	 * no value there.
	 */
	public String getIpAliasGroup(String ip, String groupBy)
	{
		int n = fieldOfName(groupBy);
		IPAlias a = n == 0 ? null : getIpAliasByIp(ip);
		String s = a == null ? null : a.getField(n);
		return s == null ? "" : s;
	}

	/**
	 * The alias of an address as one text, "heading: value" for each field that is set, joined
	 * by ", "; "" when it has no alias.
	 */
	public String getIpAliasRecord(String ip)
	{
		IPAlias a = getIpAliasByIp(ip);
		StringBuffer sb = new StringBuffer();
		for (int n = 1; a != null && n <= 6; n++)
		{
			String s = a.getField(n);
			if (s == null)
				continue;
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(fieldName(n)).append(": ").append(s);
		}
		return sb.toString();
	}

	private static String fieldName(int n)
	{
		switch (n)
		{
			case 1: return INI.getIPAliasField1Name();
			case 2: return INI.getIPAliasField2Name();
			case 3: return INI.getIPAliasField3Name();
			case 4: return INI.getIPAliasField4Name();
			case 5: return INI.getIPAliasField5Name();
			default: return INI.getIPAliasField6Name();
		}
	}

	/** The field (1 to 6) whose heading is name, 0 for none. */
	private static int fieldOfName(String name)
	{
		if (name == null || "None".equals(name))
			return 0;
		for (int n = 1; n <= 6; n++)
			if (name.equals(fieldName(n)))
				return n;
		return 0;
	}

	private void load()
	{
		Hashtable tmp = new Hashtable();
		Vector order = new Vector();
		String[] lines;
		synchronized (ALIASESFILE)
		{
			lines = IO.readFileLines(ALIASESFILE.toString());
		}
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			IPAlias a = lines[i].startsWith("#") ? null : fromString(lines[i]);
			if (a != null && tmp.put(a.getIp(), a) == null)
				order.addElement(a.getIp());
		}
		synchronized (this)
		{
			m_aliases = tmp;
			m_order = order;
		}
	}

	private static IPAlias fromString(String line)
	{
		StringTokenizer st = new StringTokenizer(line, "\t");
		if (st.countTokens() != 7)
			return null;
		IPAlias a = new IPAlias();
		a.setIp(dec(st.nextToken()));
		a.setField1(dec(st.nextToken()));
		a.setField2(dec(st.nextToken()));
		a.setField3(dec(st.nextToken()));
		a.setField4(dec(st.nextToken()));
		a.setField5(dec(st.nextToken()));
		a.setField6(dec(st.nextToken()));
		return a;
	}

	private static String toString(IPAlias a)
	{
		return enc(a.getIp()) + "\t" + enc(a.getField1()) + "\t" + enc(a.getField2()) + "\t" + enc(a.getField3()) +
			"\t" + enc(a.getField4()) + "\t" + enc(a.getField5()) + "\t" + enc(a.getField6());
	}

	private static String enc(String s)
	{
		return s == null || s.length() == 0 ? "blank" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String dec(String s)
	{
		try { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
		catch (Exception e) { return s; }
	}

	protected String doSave()
	{
		StringBuffer buf = new StringBuffer();
		IPAlias[] a = getIpAliases();
		for (int i = 0; i < a.length; i++)
			buf.append(toString(a[i])).append("\r\n");

		return Boot.getSharedConfig().saveFile(ALIASESFILE, buf.toString());
	}
}
