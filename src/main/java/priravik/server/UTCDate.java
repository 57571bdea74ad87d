package priravik.server;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A moment split into its UTC calendar fields, numbered as java.util.Date numbers them: the
 * year since 1900, the month from 0, the day of the month from 1.
 */
public class UTCDate
{
	private Calendar m_cal;

	/** Now. */
	public UTCDate()
	{
		this(System.currentTimeMillis());
	}

	/** The moment t, in ms since 1970. */
	public UTCDate(long t)
	{
		m_cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		m_cal.setTimeInMillis(t);
	}

	public int getYear() { return m_cal.get(Calendar.YEAR) - 1900; }
	public int getMonth() { return m_cal.get(Calendar.MONTH); }
	public int getDate() { return m_cal.get(Calendar.DAY_OF_MONTH); }
}
