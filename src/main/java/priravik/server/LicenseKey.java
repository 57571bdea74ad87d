package priravik.server;

/**
 * The text of a licence key that this server holds. No key can be activated (no licence server
 * can be had), so the text stays empty.
 */
public class LicenseKey
{
	private String m_key = "";

	public String get()
	{
		return m_key;
	}
}
