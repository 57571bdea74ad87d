package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.util.Vector;

/**
 * The NetQCheck licences: the device ids granted a NetQCheck licence (Boot.getLicenseNumNQCs())
 * and those granted a NetQCheck server licence (Boot.getLicenseNumNQCServers()); the boolean
 * argument picks the server licences. A licence once granted stays with its id, so the ids are
 * kept in storageDir/nqclicenses.db: "n=<id>" or "s=<id>" a line.
 */
public class NetQCheckLicenses
{
	private static final File LICENSESFILE = new File(Boot.storageDir(), "nqclicenses.db");

	private Vector m_ids = new Vector();
	private Vector m_serverIds = new Vector();

	public NetQCheckLicenses()
	{
		String[] lines = IO.readFileLines(LICENSESFILE.toString());
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			if (lines[i].startsWith("n="))
				m_ids.addElement(lines[i].substring(2));
			else if (lines[i].startsWith("s="))
				m_serverIds.addElement(lines[i].substring(2));
		}
	}

	public synchronized boolean isIDPermitted(boolean server, String id)
	{
		return (server ? m_serverIds : m_ids).contains(id);
	}

	/** True when the id holds a licence, granting it one when one is left. */
	public synchronized boolean permitID(boolean server, String id)
	{
		if (id == null || id.length() == 0)
			return false;
		if (isIDPermitted(server, id))
			return true;
		if (getNumLicensesAvailable(server) <= 0)
			return false;
		(server ? m_serverIds : m_ids).addElement(id);
		save();
		return true;
	}

	public synchronized int getNumLicensesUsed(boolean server)
	{
		return (server ? m_serverIds : m_ids).size();
	}

	/** The licences not yet granted. */
	public synchronized int getNumLicensesAvailable(boolean server)
	{
		int total = server ? Boot.getLicenseNumNQCServers() : Boot.getLicenseNumNQCs();
		return Math.max(0, total - getNumLicensesUsed(server));
	}

	private void save()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_ids.size(); i++)
			sb.append("n=").append(m_ids.elementAt(i)).append("\r\n");
		for (int i = 0; i < m_serverIds.size(); i++)
			sb.append("s=").append(m_serverIds.elementAt(i)).append("\r\n");
		if (!IO.writeFileLine(LICENSESFILE.toString(), sb.toString()))
			Boot.appLog("Could not write " + LICENSESFILE);
	}
}
