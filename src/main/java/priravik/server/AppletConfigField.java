package priravik.server;

/**
 * One setting of an applet config (see AppletConfig): its key, the label the config page shows,
 * its kind and the value a new config starts with. The server has its own fields; each plugin
 * adds its own through IPlugin.getAppletConfigFields().
 */
public class AppletConfigField
{
	/** datatypes: a line of text, a number, a yes/no checkbox ("yes" or "no") */
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_NUMBER = 2;
	public static final int TYPE_YESNO = 3;

	/** key of the setting in the config file, e.g. "testspecid" or "speed.autostart" */
	public String iname;
	public String displayName;
	public int datatype;
	/** value of the setting in a new config */
	public String dflt;

	public AppletConfigField(String iname, String displayName, int datatype, String dflt)
	{
		this.iname = iname;
		this.displayName = displayName;
		this.datatype = datatype;
		this.dflt = dflt;
	}
}
