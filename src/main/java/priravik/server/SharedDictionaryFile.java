package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A dictionary of strings to numbers that never change once given (1 and up), such as a
 * plugin's database field ids in dbDir/<plugin>.fields.txt. The file has one "id=entry" line per
 * entry. It is shared with the servers of a mirror network of the type given to the
 * constructor. New entries are added to a copy from getSavable(), which the copy's save writes;
 * the number an entry gets is at once known to the dictionary it was copied from.
 */
public class SharedDictionaryFile extends ISharedConfig
{
	private File m_file;
	/** entry -> Integer id; the same table in a savable copy as in its dictionary */
	private Hashtable m_ids = new Hashtable();

	public SharedDictionaryFile(byte nMirrorType, File file)
	{
		m_file = file;
		load();
		Boot.getSharedConfig().addHook(file, this, nMirrorType);
	}

	private SharedDictionaryFile(SharedDictionaryFile parent)
	{
		m_file = parent.m_file;
		m_ids = parent.m_ids;
	}

	private void load()
	{
		Hashtable ids = new Hashtable();
		synchronized (SharedConfig.SETTINGS_LOCK)
		{
			String[] lines = IO.readFileLines(m_file.toString());
			for (int i = 0; lines != null && i < lines.length; i++)
			{
				int eq = lines[i].indexOf('=');
				if (eq <= 0)
					continue;
				int id = Util.parseInt(lines[i].substring(0, eq).trim(), -1);
				if (id >= 0)
					ids.put(lines[i].substring(eq + 1), new Integer(id));
			}
		}
		m_ids = ids;
	}

	/** The number of an entry, -1 when it has none. */
	public int getKeyFor(String entry)
	{
		Integer id = entry == null ? null : (Integer)m_ids.get(entry);
		return id == null ? -1 : id.intValue();
	}

	/** A copy to add entries to and save. */
	public SharedDictionaryFile getSavable()
	{
		return new SharedDictionaryFile(this);
	}

	/** Gives the entry the next free number, unless it has one already; returns its number. */
	public int addEntry(String entry)
	{
		synchronized (m_ids)
		{
			Integer id = (Integer)m_ids.get(entry);
			if (id != null)
				return id.intValue();
			int nId = getMaxId() + 1;
			m_ids.put(entry, new Integer(nId));
			return nId;
		}
	}

	private int getMaxId()
	{
		int nMax = 0;
		for (Enumeration e = m_ids.elements(); e.hasMoreElements(); )
			nMax = Math.max(nMax, ((Integer)e.nextElement()).intValue());
		return nMax;
	}

	/** The dictionary is no longer used: it stops being shared. */
	public void shutdown()
	{
		Boot.getSharedConfig().removeHook(this);
	}

	public boolean updateConfig()
	{
		load();
		return true;
	}

	protected String doSave()
	{
		// one line per entry, in order of number, so that equal dictionaries give equal files
		String[] byId;
		synchronized (m_ids)
		{
			byId = new String[getMaxId() + 1];
			for (Enumeration e = m_ids.keys(); e.hasMoreElements(); )
			{
				String entry = (String)e.nextElement();
				byId[((Integer)m_ids.get(entry)).intValue()] = entry;
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byId.length; i++)
			if (byId[i] != null)
				sb.append(i).append('=').append(byId[i]).append("\r\n");
		String content = sb.toString();
		// the write waits for the mirror master (if any), but does not hold the settings lock meanwhile
		String err = Boot.getSharedConfig().postUpdate(m_file, content, FileChangeSpec.TYPE_ASCII);
		if (err != null)
			return err;
		synchronized (SharedConfig.SETTINGS_LOCK)
		{
			if (!IO.writeFile(m_file.toString(), content.getBytes()))
				return "error:Could not write " + m_file;
		}
		return null;
	}
}
