package priravik.server;

import java.util.Vector;

/**
 * One reply of an SMTP server: the three-digit code and the text of its line or lines, as read by
 * SendEmail. A multi-line reply ("250-..." lines ended by "250 ...") is one response.
 */
public class SMTPResponse
{
	private Vector m_lines = new Vector();

	/** @param owner the client whose reader reads the reply */
	public SMTPResponse(SendEmail owner)
	{
	}

	public void addLine(String line)
	{
		m_lines.addElement(line);
	}

	/**
	 * @return the reply code: the first three characters of the first line, or "" with no line
	 */
	public String getCode()
	{
		if (m_lines.size() == 0)
			return "";
		String first = (String)m_lines.elementAt(0);
		return first.length() >= 3 ? first.substring(0, 3) : first;
	}

	/**
	 * @return the text after the code of every line, lines joined by a space
	 */
	public String getText()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_lines.size(); i++)
		{
			String line = (String)m_lines.elementAt(i);
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(line.length() > 4 ? line.substring(4) : "");
		}
		return sb.toString();
	}

	/** 2xx: the command completed */
	public boolean isCompletion()
	{
		return getCode().startsWith("2");
	}

	/** 3xx: the server waits for more (AUTH LOGIN prompts, DATA) */
	public boolean isIntermediate()
	{
		return getCode().startsWith("3");
	}
}
