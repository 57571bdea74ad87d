package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

/**
 * The log of raised alerts, kept by this server in one text file (one AlertLogLine a line, in the
 * order the alerts were raised). The alert log pages read it by time range and summarise it by
 * level.
 */
public class AlertLog
{
	private File m_file;

	public AlertLog(File file)
	{
		m_file = file;
	}

	/**
	 * Appends one entry to the log file.
	 */
	public synchronized void addLine(AlertLogLine line)
	{
		FileWriter fw = null;
		try
		{
			fw = new FileWriter(m_file, true);
			fw.write(line.toString() + "\r\n");
		}
		catch (Exception e)
		{
			Boot.appLog("AlertLog: could not write " + m_file + ": " + e);
		}
		finally
		{
			try { fw.close(); } catch (Exception e) { }
		}
	}

	/**
	 * @return the entries with from <= time <= to, oldest first (empty when there are none)
	 */
	public synchronized AlertLogLine[] readLines(long from, long to)
	{
		Vector v = new Vector();
		String[] lines = IO.readFileLines(m_file.toString());
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			AlertLogLine line = AlertLogLine.fromString(lines[i]);
			if (line != null && line.lTime >= from && line.lTime <= to)
				v.addElement(line);
		}
		return (AlertLogLine[])Util.renderVector(v, AlertLogLine.class);
	}

	/**
	 * Filters entries.
	 * @param mssid null for any test, else the test id as shown in the log: "recordid" or
	 *              "recordid/serverid"
	 * @param alertId -1 for any alert
	 * @param levels 0 for any level, else bit flags 8 critical, 4 warning, 2 informational (the bit
	 *               of level type is 1 << type)
	 */
	public AlertLogLine[] searchLines(AlertLogLine[] lines, String mssid, int alertId, byte levels)
	{
		Vector v = new Vector();
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			AlertLogLine l = lines[i];
			if (alertId != -1 && l.alertid != alertId)
				continue;
			if (levels != 0 && (levels & (1 << l.type)) == 0)
				continue;
			if (mssid != null)
			{
				String id = mssid.trim();
				if (!id.equals("" + l.lRecordId) && !id.equals(l.lRecordId + "/" + l.nServerId))
					continue;
			}
			v.addElement(l);
		}
		return (AlertLogLine[])Util.renderVector(v, AlertLogLine.class);
	}

	/**
	 * Counts the entries of each level per interval.
	 * @return [0] informational, [1] warning, [2] critical; each holds one count per interval
	 *         [from + i * interval, from + (i + 1) * interval), for the intervals from "from" up to
	 *         the one that holds "to"
	 */
	public int[][] getSummaryInfo(long from, long to, long interval)
	{
		int n = (interval <= 0 || to < from) ? 0 : (int)((to - from) / interval) + 1;
		int[][] counts = new int[3][n];
		if (n == 0)
			return counts;
		AlertLogLine[] lines = readLines(from, from + n * interval - 1);
		for (int i = 0; i < lines.length; i++)
			counts[lines[i].type - 1][(int)((lines[i].lTime - from) / interval)]++;
		return counts;
	}
}
