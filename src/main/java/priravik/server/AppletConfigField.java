package priravik.server;

/**
 * One setting of an applet config (see AppletConfig): its key, its kind and the value a new
 * config starts with. The server has its own fields; each plugin adds its own through
 * IPlugin.getAppletConfigFields().
 */
public class AppletConfigField
{
	/** datatypes: a line of text, a yes/no checkbox ("yes" or "no") */
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_YESNO = 3;

	/** key of the setting in the config file, e.g. "testspecid" or "speed.autostart" */
	public String iname;
	public int datatype;
	/** value of the setting in a new config */
	public String dflt;

	public AppletConfigField(String iname, int datatype, String dflt)
	{
		this.iname = iname;
		this.datatype = datatype;
		this.dflt = dflt;
	}
}
