package priravik.server;

import com.visualware.crypt.SHA;
import com.visualware.io.IO;

import java.io.File;
import java.util.Vector;

/**
 * The accounts of the web server, kept in storageDir/users.db, one User line each. The list holds
 * the public user (the rights of every request without a login) and the built-in administrator
 * "admin", whose password is "admin" until it is changed.
 */
public class Users extends ISharedConfig
{
	private static final File USERSFILE = new File(Boot.storageDir(), "users.db");

	/** The administrator's password as shipped. */
	private static final String DEFAULT_PASSWORD = "admin";

	/** A new user has the two rights that doPostUser always grants: login and general. */
	private static final int NEW_USER_MASK = 1 | 2;

	// the users in file order
	private Vector m_users;

	public Users()
	{
		m_users = new Vector();
		load();
	}

	public void init()
	{
		Boot.getSharedConfig().addHook(USERSFILE, this, Machine.MIRROR_FILES);
	}

	public boolean updateConfig()
	{
		load();
		return true;
	}

	/**
	 * The user of that name, or null.
	 */
	public User getUser(String username)
	{
		Vector v = m_users;
		for (int i = 0; username != null && i < v.size(); i++)
		{
			User u = (User) v.elementAt(i);
			if (username.equals(u.getUsername()))
				return u;
		}
		return null;
	}

	public User[] getUsers()
	{
		Vector v = m_users;
		User[] a = new User[v.size()];
		v.copyInto(a);
		return a;
	}

	/**
	 * The user that requests without a login run as, or null when the file holds none.
	 */
	public User getPublicUser()
	{
		return getUser(User.PUBLIC_USERNAME);
	}

	/**
	 * Adds a user with the login and general rights. Nothing is saved here.
	 */
	public User addUser(String username, String passHash)
	{
		User u = new User(username, passHash, NEW_USER_MASK);
		m_users.addElement(u);
		return u;
	}

	/**
	 * Removes a user; the public user and the built-in administrator can't be removed. Nothing is
	 * saved here.
	 */
	public boolean deleteUser(String username)
	{
		User u = getUser(username);
		if (u == null || u.isPublic() || u.isMasterAdmin())
			return false;
		m_users.removeElement(u);
		return true;
	}

	public String getDefaultPassword()
	{
		return DEFAULT_PASSWORD;
	}

	/**
	 * True while the built-in administrator still has the shipped password.
	 */
	public boolean isAdminDefaultPassword()
	{
		User admin = getUser(User.MASTER_ADMIN_USERNAME);
		return admin != null && SHA.compute(DEFAULT_PASSWORD).equals(admin.getPasswordHash());
	}

	/**
	 * Lines starting with "#" and lines that name no user are skipped. The list is built aside
	 * and swapped in whole.
	 */
	private void load()
	{
		Vector tmp = new Vector();
		String[] lines;
		synchronized (USERSFILE)
		{
			lines = IO.readFileLines(USERSFILE.toString());
		}
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			User u = lines[i].startsWith("#") ? null : User.fromString(lines[i]);
			if (u != null)
				tmp.addElement(u);
		}
		m_users = tmp;
	}

	protected String doSave()
	{
		StringBuffer buf = new StringBuffer();
		Vector v = m_users;
		for (int i = 0; i < v.size(); i++)
			buf.append(v.elementAt(i).toString()).append("\r\n");

		return Boot.getSharedConfig().saveFile(USERSFILE, buf.toString());
	}
}
