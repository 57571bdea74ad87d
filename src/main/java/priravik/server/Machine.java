/*
 * Describes a machine by its id, database id, friendly name, mirror type and address. toString
 * writes these as comma-separated name=value pairs, and fromString reads that form back into a
 * Machine.
 */
package priravik.server;

import java.util.StringTokenizer;

public class Machine
{
	public final static byte		MIRROR_NONE		= 0x0;
	public final static byte 		MIRROR_FILES	= 0x1;
	public final static byte 		MIRROR_DATABASE	= 0x2;
	
	public final static byte		MIRROR_MASTER	= 0x10;
	
	private long					m_lID;
	private int						m_nDatabaseID;
	private String					m_fname;
	private byte					m_nMirrorType;
	private String					m_address;

	private Machine()
	{
		
	}

	public Machine(long id, int dbid)
	{
		this();
		m_lID		= id;
		m_nDatabaseID = dbid;
		m_fname			= "-";
	}
	public long getId()
	{ return m_lID; }

	public int getDatabaseId()
	{ return m_nDatabaseID; }

	public String getName()
	{
		return m_fname;
	}

	public void setName(String s)
	{
		m_fname = s;
	}

	public byte getMirrorType()
	{ return m_nMirrorType; }

	public void setMirrorType(byte t)
	{
		m_nMirrorType	= t;
	}

	public String getAddress()
	{
		return m_address;
	}

	public void setAddress(String address)
	{ m_address = address; }

	public String toString()
	{
		return "id=" + m_lID + "," +
					 "fname=" + (m_fname == null ? "-" : Util.enc(m_fname)) + "," +
					 "dbid=" + m_nDatabaseID + "," +
					 "mirror=" + m_nMirrorType + "," +
					 "addr=" + m_address;
	}
	/**
	 * Parses comma-separated name=value tokens; unknown names are skipped, and "friendlyname" is
	 * accepted in place of "fname". A malformed dbid makes Integer.parseInt throw, so the line is
	 * logged and null is returned.
	 */
	public static Machine fromString(String s)
	{
		try
		{
			Machine m	= new Machine();
			StringTokenizer t	= new StringTokenizer(s, ",");
			while (t.hasMoreTokens())
			{
				String tok	= t.nextToken();
				int eq		= tok.indexOf('=');
				// Skips tokens with no '=' and tokens whose name is empty, such as "=5".
				if (eq <= 0)
					continue;
				String name	= tok.substring(0, eq);
				String val	= tok.substring(eq+1);
				if (name.equals("id"))
					m.m_lID					= Util.parseLong(val, 0L);
				else if (name.equals("friendlyname") || name.equals("fname"))
					m.m_fname		= "-".equals(val) ? null : Util.dec(val);
				else if (name.equals("dbid"))
					m.m_nDatabaseID		= Integer.parseInt(val);
				else if (name.equals("mirror"))
					m.m_nMirrorType		= (byte)Util.parseInt(val, 0);
				else if (name.equals("addr"))
					m.m_address				= val;
			}
			// A line is rejected unless it has a nonzero id and an fname other than "-"; for
			// example, "id=7,fname=-" yields null.
			if (m.m_lID == 0 || m.m_fname == null)
				return null;
			return m;
		}
		catch (Exception e)
		{
			System.out.println("Cannot create Machine from line: " + s);
			e.printStackTrace();
		}
		return null;
	}
}
