package priravik.server;

/**
 * The alias of one client IP address: six free text fields whose headings are set in INI
 * (INI.getIPAliasField1Name() ...). "blank" marks a field left empty. Kept by IPAliases.
 */
public class IPAlias
{
	private String m_ip;
	private String[] m_fields = new String[] { "blank", "blank", "blank", "blank", "blank", "blank" };

	public String getIp() { return m_ip; }
	public void setIp(String ip) { m_ip = ip; }

	public String getField1() { return m_fields[0]; }
	public String getField2() { return m_fields[1]; }
	public String getField3() { return m_fields[2]; }
	public String getField4() { return m_fields[3]; }
	public String getField5() { return m_fields[4]; }
	public String getField6() { return m_fields[5]; }
	public void setField1(String s) { m_fields[0] = s; }
	public void setField2(String s) { m_fields[1] = s; }
	public void setField3(String s) { m_fields[2] = s; }
	public void setField4(String s) { m_fields[3] = s; }
	public void setField5(String s) { m_fields[4] = s; }
	public void setField6(String s) { m_fields[5] = s; }

	/**
	 * Field n (1 to 6), or null when it is empty ("blank").
	 */
	String getField(int n)
	{
		String s = m_fields[n - 1];
		return s == null || s.length() == 0 || "blank".equals(s) ? null : s;
	}
}
