package priravik.server;

/**
 * Alert e-mails: the named e-mail templates that the template pages edit (kept with the alerts in
 * Alerts, "default" always there), and the sending of an alert e-mail through SendEmail with the
 * mail server of the global settings.
 * <p>
 * A template is the text of the mail with %NAME% variables (see SQLConfig.substituteVariables and
 * Alert.notify). When its first line starts with "Subject:", that line gives the subject.
 */
public class Email
{
	public static final String DEFAULT_TEMPLATE =
		"Subject: %ALERTNAME% (%ALERTLEVEL%)\r\n" +
		"Alert: %ALERTNAME%\r\n" +
		"Level: %ALERTLEVEL%\r\n" +
		"Time: %TIME%\r\n" +
		"Test: %RECORDID%\r\n" +
		"Fields over their thresholds: %ALERTFIELDS%\r\n" +
		"Details: %DETAILLINK%\r\n";

	/**
	 * @return a name fit for a template: the name trimmed, with every character other than a
	 *         letter, digit, "-" or "_" made "_"; null for a missing or blank name
	 */
	public static String toTemplateName(String name)
	{
		if (name == null || name.trim().length() == 0)
			return null;
		String s = name.trim();
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			sb.append((c < 128 && Character.isLetterOrDigit(c)) || c == '-' || c == '_' ? c : '_');
		}
		return sb.toString();
	}

	/** @return the template names, "default" first */
	public static String[] getTemplateNames()
	{
		return Boot.getAlerts(false).getTemplateNames(Alerts.EMAIL);
	}

	/** @see Alerts#getTemplate(int, String) */
	public static String getTemplate(String name)
	{
		return Boot.getAlerts(false).getTemplate(Alerts.EMAIL, name);
	}

	public static void modifyTemplate(String name, String text)
	{
		Alerts.saveTemplate(Alerts.EMAIL, name, text == null ? "" : text);
	}

	public static void deleteTemplate(String name)
	{
		Alerts.saveTemplate(Alerts.EMAIL, name, null);
	}

	/**
	 * Sends an alert e-mail in the background.
	 * @param to addresses separated by commas, semicolons or blanks
	 * @param text the filled-in template
	 * @param subject the subject when the text does not start with a "Subject:" line
	 */
	static void send(String to, String text, String subject)
	{
		String[] rcpts = Util.stringToStringArray(to, ",; \t");
		if (rcpts.length == 0)
			return;
		String body = text;
		if (text.regionMatches(true, 0, "Subject:", 0, 8))
		{
			int eol = text.indexOf('\n');
			subject = (eol < 0 ? text.substring(8) : text.substring(8, eol)).trim();
			body = eol < 0 ? "" : text.substring(eol + 1);
		}
		GlobalSettings gs = Boot.getGlobalSettings(false);
		new SendEmail(gs.getAlertMailServer(), gs.isAlertMailServerSecure(), gs.getAlertMailUser(), gs.getAlertMailPassword(),
			rcpts, null, gs.getAlertMailFrom(), subject, body, 30000).doSendEmailAsync();
	}
}
