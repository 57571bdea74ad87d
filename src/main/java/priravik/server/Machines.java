package priravik.server;

import com.visualware.crypt.SHA;
import com.visualware.io.IO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * The servers this server knows of: the master and mirrors of the mirror network, and every
 * server whose results are kept in the database (each gets a database id; 0 is this server).
 * Kept in storageDir/machines.db, one Machine.toString() per line. Also talks to other servers
 * over the /myspeed/mirror/* routes: checking a connection, joining and leaving the network.
 */
public class Machines
{
	private static final File MACHINES_FILE = new File(Boot.storageDir(), "machines.db");

	/** Milliseconds to wait for another server to accept a connection, and for its answer. */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	private Vector m_machines = new Vector();

	public Machines()
	{
		load();
	}

	private synchronized void load()
	{
		Vector v = new Vector();
		String[] lines = IO.readFileLines(MACHINES_FILE.toString());
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			Machine m = Machine.fromString(lines[i].trim());
			if (m != null)
				v.addElement(m);
		}
		m_machines = v;
	}

	public synchronized void save()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_machines.size(); i++)
			sb.append(m_machines.elementAt(i).toString()).append("\r\n");
		if (!IO.writeFile(MACHINES_FILE.toString(), sb.toString().getBytes()))
			Boot.appLog("ERROR: could not write " + MACHINES_FILE);
	}

	public synchronized Machine[] getMachines()
	{
		Machine[] a = new Machine[m_machines.size()];
		m_machines.copyInto(a);
		return a;
	}

	public synchronized Machine getMachine(long id)
	{
		for (int i = 0; i < m_machines.size(); i++)
		{
			Machine m = (Machine)m_machines.elementAt(i);
			if (m.getId() == id)
				return m;
		}
		return null;
	}

	/**
	 * The machine with this id, created with the next free database id (1 and up) when there is
	 * none. A new machine is saved at once so that its database id stays bound to it.
	 */
	public synchronized Machine createMachine(long id)
	{
		Machine m = getMachine(id);
		if (m != null)
			return m;
		int nDbId = 0;
		for (int i = 0; i < m_machines.size(); i++)
			nDbId = Math.max(nDbId, ((Machine)m_machines.elementAt(i)).getDatabaseId());
		m = new Machine(id, nDbId + 1);
		m_machines.addElement(m);
		save();
		return m;
	}

	public synchronized void deleteMachine(long id)
	{
		Machine m = getMachine(id);
		if (m != null)
			m_machines.removeElement(m);
	}

	/** The machine marked as master of the mirror network, or null. */
	public synchronized Machine getMasterMachine()
	{
		for (int i = 0; i < m_machines.size(); i++)
		{
			Machine m = (Machine)m_machines.elementAt(i);
			if ((m.getMirrorType() & Machine.MIRROR_MASTER) != 0)
				return m;
		}
		return null;
	}

	/** Records the master of the network (no other machine stays master) and saves. */
	public synchronized void setMirrorMaster(long id, String address, String name)
	{
		for (int i = 0; i < m_machines.size(); i++)
		{
			Machine m = (Machine)m_machines.elementAt(i);
			if (m.getId() != id && (m.getMirrorType() & Machine.MIRROR_MASTER) != 0)
				m.setMirrorType(Machine.MIRROR_NONE);
		}
		Machine m = createMachine(id);
		m.setAddress(address);
		m.setName(name);
		m.setMirrorType(Machine.MIRROR_MASTER);
		save();
	}

	/**
	 * Forgets the mirror network: no machine is master or mirror any more. The machines stay
	 * listed, since their database ids still name results in the database.
	 */
	public synchronized void reset()
	{
		for (int i = 0; i < m_machines.size(); i++)
			((Machine)m_machines.elementAt(i)).setMirrorType(Machine.MIRROR_NONE);
		save();
	}

	/** Tells the master that this server leaves the network (the master drops it from its list). */
	public void leaveMirrorNetwork()
	{
		Machine master = getMasterMachine();
		if (master == null || master.getAddress() == null)
			return;
		String pass = INI.getMirrorPassword();
		try
		{
			byte[] reply = request(master.getAddress(), "/myspeed/mirror/leave?serverid=" + INI.getServerSerialNumber() +
				"&passhash=" + (pass == null ? "" : SHA.compute(pass)), null);
			KeyValueLine kvl = new KeyValueLine(new String(reply), "\r\n");
			if (!"ok".equals(kvl.get("status")))
				Boot.appLog("Mirror: the master " + master.getAddress() + " refused to let this server leave: " + kvl.get("error"));
		}
		catch (IOException e)
		{
			Boot.appLog("Mirror: could not tell the master " + master.getAddress() + " that this server leaves: " + e);
		}
	}

	/**
	 * Asks the server at address whether it takes the mirror password (and, with
	 * bRequireMaster, whether it is a master; it then also connects back to this server). The
	 * reply lines status, error, errordesc, name and id; error E_CONNECTFAIL (with an errordesc)
	 * when the server could not be reached.
	 */
	public static KeyValueLine checkMachineConnect(String address, String password, boolean bRequireMaster)
	{
		address = toHostPort(address);
		String path = "/myspeed/mirror/checkconnect?password=" + MasterFile.encode(SHA.compute(password == null ? "" : password)) +
			"&requiremaster=" + (bRequireMaster ? "yes" : "no");
		if (bRequireMaster)
			path += "&connectback=yes&port=" + Boot.getServer().getBindPort();
		String reply;
		try
		{
			reply = new String(request(address, path, null));
		}
		catch (ConnectFailed e)
		{
			reply = "status=error\r\nerror=E_CONNECTFAIL\r\nerrordesc=Could not connect to the server at http://" + address +
				"/ (" + e.getMessage() + ")\r\n";
		}
		catch (IOException e)
		{
			reply = "status=error\r\nerror=E_BADRESPONSE\r\nerrordesc=The server at http://" + address +
				"/ did not answer as a mirror server (" + e.getMessage() + ")\r\n";
		}
		return new KeyValueLine(reply, "\r\n");
	}

	/**
	 * Asks the master to take this server into its network as a mirror of the given type.
	 * Returns null when it did, else its error code (E_CONNECTFAIL when it could not be
	 * reached).
	 */
	public static String joinMirrorNetwork(String master, String password, byte nMirrorType)
	{
		String path = "/myspeed/mirror/join?port=" + Boot.getServer().getBindPort() +
			"&serverid=" + INI.getServerSerialNumber() +
			"&name=" + MasterFile.encode(Util.getLocalMachineName()) +
			"&mirrortype=" + nMirrorType +
			"&pass=" + MasterFile.encode(SHA.compute(password == null ? "" : password));
		try
		{
			KeyValueLine kvl = new KeyValueLine(new String(request(toHostPort(master), path, null)), "\r\n");
			if ("ok".equals(kvl.get("status")))
				return null;
			String error = kvl.get("error");
			return error == null || error.length() == 0 ? "E_UNKNOWN" : error;
		}
		catch (ConnectFailed e)
		{
			return "E_CONNECTFAIL";
		}
		catch (IOException e)
		{
			Boot.appLog("Mirror: joining the network of " + master + " failed: " + e);
			return "E_BADRESPONSE";
		}
	}

	/** "host:port" from what a user typed, which may carry a scheme and a path. */
	static String toHostPort(String address)
	{
		if (address == null)
			return null;
		address = address.trim();
		if (address.indexOf("://") >= 0)
			address = address.substring(address.indexOf("://") + 3);
		if (address.indexOf('/') >= 0)
			address = address.substring(0, address.indexOf('/'));
		return address;
	}

	/** The server at the address could not be reached at all. */
	static class ConnectFailed extends IOException
	{
		ConnectFailed(String s)
		{
			super(s);
		}
	}

	/**
	 * Sends a request to the server at address ("host:port"): a GET, or a POST of body when it
	 * is not null. Returns the body of a 200 answer; another status is an IOException, and a
	 * connection that cannot be made a ConnectFailed.
	 */
	static byte[] request(String address, String path, byte[] body) throws IOException
	{
		HttpURLConnection uc = (HttpURLConnection)new URL("http://" + address + path).openConnection();
		uc.setConnectTimeout(CONNECT_TIMEOUT);
		uc.setReadTimeout(READ_TIMEOUT);
		uc.setUseCaches(false);
		uc.setInstanceFollowRedirects(false);
		if (body != null)
		{
			uc.setDoOutput(true);
			uc.setRequestMethod("POST");
			uc.setFixedLengthStreamingMode(body.length);
			uc.setRequestProperty("Content-Type", "application/octet-stream");
		}
		try
		{
			uc.connect();
		}
		catch (IOException e)
		{
			throw new ConnectFailed(e.toString());
		}
		try
		{
			if (body != null)
			{
				OutputStream out = uc.getOutputStream();
				out.write(body);
				out.flush();
			}
			int nCode = uc.getResponseCode();
			if (nCode != 200)
				throw new IOException("HTTP status " + nCode + " from http://" + address + path);
			InputStream in = uc.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				bytes.write(buf, 0, n);
			in.close();
			return bytes.toByteArray();
		}
		finally
		{
			uc.disconnect();
		}
	}
}
