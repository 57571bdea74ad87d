package priravik.server;

import java.util.StringTokenizer;

/**
 * One entry of the alert log: when an alert was raised, which alert, at what level (type 1
 * informational, 2 warning, 3 critical) and for which test record (0 when none).
 * On disk: one tab-separated line "time alertid type recordid serverid".
 */
public class AlertLogLine
{
	public long lTime;
	public int alertid;
	public int type;
	public long lRecordId;
	public int nServerId;

	public AlertLogLine(long time, int alertId, int type, long recordId, int serverId)
	{
		this.lTime = time;
		this.alertid = alertId;
		this.type = type;
		this.lRecordId = recordId;
		this.nServerId = serverId;
	}

	/**
	 * @return the entry of a log line, or null when the line does not parse
	 */
	public static AlertLogLine fromString(String line)
	{
		try
		{
			StringTokenizer st = new StringTokenizer(line, "\t");
			return new AlertLogLine(Long.parseLong(st.nextToken()), Integer.parseInt(st.nextToken()),
				Integer.parseInt(st.nextToken()), Long.parseLong(st.nextToken()), Integer.parseInt(st.nextToken()));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String toString()
	{
		return lTime + "\t" + alertid + "\t" + type + "\t" + lRecordId + "\t" + nServerId;
	}
}
