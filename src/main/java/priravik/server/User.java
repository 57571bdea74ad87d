package priravik.server;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One account of the web server: its name, the SHA hash of its password, its rights as a bit
 * mask, its lock-out settings and the page it goes to after logging in. Kept by Users, one line
 * per user in users.db.
 *
 * Rights bits (the legend of MySpeedClient.doPostUser): 1 login, 2 general, 4 main menu, 8 admin,
 * 16 database, 32 database IPs, 64 testing, 128 remote agents, 256 AccessCT, 512 satellite,
 * 1024 mirror, 2048 admin users, 4096 admin ACT, 8192 admin remotes, 16384 admin general,
 * 32768 admin alerts, 65536 admin publish. A page asks for a mask and any one of its bits lets the
 * user in.
 */
public class User
{
	/** The user that every request without a login runs as. */
	static final String PUBLIC_USERNAME = "public";
	/** The built-in administrator: it can't be deleted and its rights are not edited. */
	static final String MASTER_ADMIN_USERNAME = "admin";

	/** Every right that makes a page an administration page. */
	private static final int ADMIN_MASK = 8 | 2048 | 4096 | 8192 | 16384 | 32768 | 65536;

	private String m_username;
	// SHA hex of the password; "-" when the user has no password and can't log in
	private String m_passHash;
	private int m_nAuthMask;
	// failed logins in a row before the lock-out, 0 for none
	private int m_nMaxLoginAttempts;
	// minutes that a lock-out lasts, 0 for none
	private int m_nLockoutTime;
	// time in ms until which the user is locked out
	private long m_lLockedUntil;
	private String m_logonPage;

	User(String username, String passHash, int authMask)
	{
		m_username = username;
		m_passHash = passHash;
		m_nAuthMask = authMask;
	}

	/**
	 * True when any bit of mask is among the user's rights.
	 */
	public boolean isAuthorised(int mask)
	{
		return (m_nAuthMask & mask) != 0;
	}

	/**
	 * True when mask holds any administration right.
	 */
	public static boolean isAnyAdmin(int mask)
	{
		return (mask & ADMIN_MASK) != 0;
	}

	public boolean isAnyAdmin()
	{
		return isAnyAdmin(m_nAuthMask);
	}

	public boolean isPublic()
	{
		return PUBLIC_USERNAME.equals(m_username);
	}

	public boolean isMasterAdmin()
	{
		return MASTER_ADMIN_USERNAME.equals(m_username);
	}

	/**
	 * IP addresses in database results are shown to a user with the database IPs right, when the
	 * server's IP view setting ("always", "account", "admin" or "never") lets this user see them.
	 */
	public boolean canShowFullDBResults()
	{
		if (!isAuthorised(32))
			return false;
		String who = Boot.getGlobalSettings(false).getIPViewPermissions();
		if ("never".equals(who))
			return false;
		if ("admin".equals(who))
			return isAuthorised(8);
		if ("account".equals(who))
			return !isPublic();
		return true;
	}

	public String getUsername() { return m_username; }
	public String getPasswordHash() { return m_passHash; }
	public void setPasswordHash(String hash) { m_passHash = hash; }
	public int getAuthMask() { return m_nAuthMask; }
	public void setAuthMask(int mask) { m_nAuthMask = mask; }
	public int getMaxLoginAttempts() { return m_nMaxLoginAttempts; }
	public void setMaxLoginAttempts(int n) { m_nMaxLoginAttempts = n; }
	/** Minutes. */
	public int getLockoutTime() { return m_nLockoutTime; }
	public void setLockoutTime(int minutes) { m_nLockoutTime = minutes; }
	public String getLogonPage() { return m_logonPage; }
	public void setLogonPage(String page) { m_logonPage = page; }

	/**
	 * The idle time in ms after which a session of this user ends (0 never): the server's
	 * session idle time, as there is no setting per user.
	 */
	public long getSessionIdleTime()
	{
		return Boot.getGlobalSettings(false).getServerSessionIdleTime();
	}

	/**
	 * Locks the user out for its lock-out time from now.
	 */
	public void lockOut()
	{
		m_lLockedUntil = System.currentTimeMillis() + m_nLockoutTime * 60000L;
	}

	public boolean isLockedOut()
	{
		return m_lLockedUntil > System.currentTimeMillis();
	}

	/**
	 * The line kept in users.db: comma-separated key=value pairs, names URL-encoded, "-" for none.
	 */
	public String toString()
	{
		return "user=" + enc(m_username) +
			",pass=" + (m_passHash == null ? "-" : m_passHash) +
			",mask=" + m_nAuthMask +
			",maxfails=" + m_nMaxLoginAttempts +
			",locktime=" + m_nLockoutTime +
			",lockeduntil=" + m_lLockedUntil +
			",logonpage=" + (m_logonPage == null ? "-" : enc(m_logonPage));
	}

	/**
	 * Reads a line written by toString; null when it names no user.
	 */
	static User fromString(String line)
	{
		KeyValueLine kvl = new KeyValueLine(line, ",");
		String name = dec(kvl.get("user", ""));
		if (name.length() == 0)
			return null;
		User u = new User(name, kvl.get("pass", "-"), (int) kvl.get("mask", 0L));
		u.m_nMaxLoginAttempts = (int) kvl.get("maxfails", 0L);
		u.m_nLockoutTime = (int) kvl.get("locktime", 0L);
		u.m_lLockedUntil = kvl.get("lockeduntil", 0L);
		String page = kvl.get("logonpage", "-");
		u.m_logonPage = "-".equals(page) ? null : dec(page);
		return u;
	}

	private static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String dec(String s)
	{
		try { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
		catch (Exception e) { return s; }
	}
}
