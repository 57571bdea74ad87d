package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.util.Vector;

/**
 * The access control list by client address, kept in storageDir/acl.db as one ACLItem web string
 * a line, in the order entered. The first access entry (any code but 5) that covers the address
 * and the page decides; with none, access is permitted (code 1). Auto-login entries (code 5) log
 * an address in as a user.
 */
public class ACL extends ISharedConfig
{
	private static final File ACLFILE = new File(Boot.storageDir(), "acl.db");
	/** The page that the login-asking codes send a client to. */
	private static final String LOGIN_PAGE = "/myspeed/login";

	private Vector m_items;

	public ACL()
	{
		m_items = new Vector();
		load();
	}

	public void init()
	{
		Boot.getSharedConfig().addHook(ACLFILE, this, Machine.MIRROR_FILES);
	}

	public boolean updateConfig()
	{
		load();
		return true;
	}

	/** The entries in order. */
	public Vector getList()
	{
		return m_items;
	}

	/** Replaces every entry. Nothing is saved here. */
	public void setACL(Vector items)
	{
		m_items = items;
	}

	/**
	 * The permission code for a client address and a page: that of the first access entry
	 * covering both, else 1. An entry that asks for a login (2, 3, 6) leaves the login page
	 * itself open, or no one could log in from its addresses.
	 */
	public int getPermission(String ip, String file)
	{
		long n = IPToRIR.ipToNum(ip);
		boolean bLoginPage = LOGIN_PAGE.equals(file);
		Vector v = m_items;
		for (int i = 0; n >= 0 && i < v.size(); i++)
		{
			ACLItem a = (ACLItem) v.elementAt(i);
			if (a.nPermission == 5 || (bLoginPage && a.nPermission != 4 && a.nPermission != 1))
				continue;
			if (a.containsIP(n) && a.coversFile(file))
				return a.nPermission;
		}
		return 1;
	}

	/**
	 * The user that the first auto-login entry covering the address names, or null.
	 */
	public User getUser(String ip)
	{
		long n = IPToRIR.ipToNum(ip);
		Users users = Boot.getUsers(false);
		Vector v = m_items;
		for (int i = 0; n >= 0 && i < v.size(); i++)
		{
			ACLItem a = (ACLItem) v.elementAt(i);
			if (a.nPermission == 5 && a.containsIP(n))
			{
				User u = users.getUser(a.username);
				if (u != null)
					return u;
			}
		}
		return null;
	}

	private void load()
	{
		Vector tmp = new Vector();
		String[] lines;
		synchronized (ACLFILE)
		{
			lines = IO.readFileLines(ACLFILE.toString());
		}
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			ACLItem a = lines[i].startsWith("#") ? null : ACLItem.fromWebString(lines[i]);
			if (a != null)
				tmp.addElement(a);
		}
		m_items = tmp;
	}

	protected String doSave()
	{
		StringBuffer buf = new StringBuffer();
		Vector v = m_items;
		for (int i = 0; i < v.size(); i++)
			buf.append(((ACLItem) v.elementAt(i)).toWebString()).append("\r\n");

		return Boot.getSharedConfig().saveFile(ACLFILE, buf.toString());
	}
}
