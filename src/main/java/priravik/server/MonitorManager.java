package priravik.server;

import java.util.Vector;

/**
 * The state of the monitoring tests, for the admin home, and the realtime samples that agents
 * post (see MonitorRealtimeData).
 *
 * A monitoring test is a test of an agent (any agent, the "Local Tasks" one included) for each
 * enabled IMonitorPlugin in its test spec. Its state comes from its latest result in the
 * database within twice the test's delay (at least 5 minutes): none is "down"; otherwise the
 * worst of the result's numeric fields against their thresholds (those of the test spec, else
 * the global ones), judged as the result pages colour them: "critical", "warning" or "normal".
 */
public class MonitorManager
{
	public static final int NORMAL = 0;
	public static final int WARNING = 1;
	public static final int CRITICAL = 2;
	public static final int DOWN = 3;

	/** shortest time in which a monitoring test must have a result */
	private static final long MIN_WINDOW = 5 * 60 * 1000L;

	private static MonitorRealtimeDataList g_realtime = new MonitorRealtimeDataList();

	public static MonitorRealtimeDataList getMonitorRealtimeDataList()
	{
		return g_realtime;
	}

	/** The number of monitoring tests in each state: [NORMAL, WARNING, CRITICAL, DOWN]. */
	public int[] getMonitorCountersArray()
	{
		int[] counts = new int[4];
		long now = System.currentTimeMillis();

		// the monitoring tests: { TestSpec, IPlugin, Long window }
		Vector items = new Vector();
		long longest = 0;
		Agent[] list = Boot.getAgents(false).getAgents();
		for (int a = 0; list != null && a < list.length; a++)
		{
			AgentTest[] tests = list[a].getTests();
			for (int t = 0; t < tests.length; t++)
			{
				TestSpec ts = tests[t].getTestSpec();
				if (ts == null)
					continue;
				String[] names = ts.getPluginNames();
				for (int p = 0; p < names.length; p++)
				{
					IPlugin plugin = Boot.getPlugins().getPlugin(names[p]);
					if (!(plugin instanceof IMonitorPlugin) || !plugin.isEnabled())
						continue;
					long window = Math.max(2 * tests[t].getDelay(), MIN_WINDOW);
					longest = Math.max(longest, window);
					items.addElement(new Object[] { ts, plugin, Long.valueOf(window) });
				}
			}
		}
		if (items.size() == 0)
			return counts;

		// their results in that time
		Database db = Boot.getDatabase();
		MasterFileRecord[] recs = db.getMasterFile().readLines(now - longest, now);

		for (int i = 0; i < items.size(); i++)
		{
			Object[] item = (Object[]) items.elementAt(i);
			TestSpec ts = (TestSpec) item[0];
			IPlugin plugin = (IPlugin) item[1];
			long from = now - ((Long) item[2]).longValue();
			MasterFileRecord latest = null;
			for (int r = 0; r < recs.length; r++)
			{
				if (recs[r].nTestSpecId == ts.getTestSpecId()
						&& recs[r].nPluginId == plugin.getDatabaseMask() && recs[r].lTime >= from
						&& (latest == null || recs[r].lTime > latest.lTime))
					latest = recs[r];
			}
			PluginTest test = latest == null ? null : PluginTest.fromMasterFileRecord(latest, db);
			counts[test == null ? DOWN : getState(plugin, ts, test)]++;
		}
		return counts;
	}

	/** The worst state of the numeric fields of a result. */
	private static int getState(IPlugin plugin, TestSpec ts, PluginTest test)
	{
		GlobalSettings gs = Boot.getGlobalSettings(false);
		String pn = plugin.getName();
		DatabaseField[] fields = plugin.getAllDatabaseFields();
		int state = NORMAL;
		for (int i = 0; fields != null && i < fields.length; i++)
		{
			DatabaseField f = fields[i];
			String key = pn + "." + f.iname;
			// a field the result lacks is not judged, as on the result pages
			Object o = f.parse(test.getField(key));
			if (!(o instanceof Number))
				continue;
			double crit = option(ts, pn, key + ".critical");
			double warn = option(ts, pn, key + ".warning");
			if (f.datatype == 4 || f.datatype == 5)
			{
				if (crit == -1) crit = gs.getDatabaseThresholdCriticalD(key);
				if (warn == -1) warn = gs.getDatabaseThresholdWarningD(key);
				// compared in units of the field's last decimal place
				double scale = Math.pow(10, f.nDecimalPlaces);
				state = Math.max(state, stateFor((long) (((Number) o).doubleValue() * scale),
						(long) (warn * scale), (long) (crit * scale), f.bHigherIsBetter));
			}
			else
			{
				long lcrit = crit == -1 ? gs.getDatabaseThresholdCriticalL(key) : (long) crit;
				long lwarn = warn == -1 ? gs.getDatabaseThresholdWarningL(key) : (long) warn;
				state = Math.max(state, stateFor(((Number) o).longValue(), lwarn, lcrit, f.bHigherIsBetter));
			}
		}
		return state;
	}

	private static int stateFor(long reading, long warning, long critical, boolean bHigherIsBetter)
	{
		if (bHigherIsBetter ? reading <= critical : reading >= critical)
			return CRITICAL;
		if (bHigherIsBetter ? reading <= warning : reading >= warning)
			return WARNING;
		return NORMAL;
	}

	/** A threshold that the test spec sets for the plugin, or -1. */
	private static double option(TestSpec ts, String plugin, String key)
	{
		return Util.parseDouble(ts.getOption(plugin, key, "-1"), -1);
	}

	/** The realtime data of all monitoring tests, by name. */
	public static class MonitorRealtimeDataList
	{
		private Vector m_list = new Vector();

		public synchronized MonitorRealtimeData findByName(String name)
		{
			for (int i = 0; i < m_list.size(); i++)
			{
				MonitorRealtimeData d = (MonitorRealtimeData) m_list.elementAt(i);
				if (d.getName().equals(name))
					return d;
			}
			return null;
		}

		/** Adds d unless data of that name is there already. */
		public synchronized void addEntity(MonitorRealtimeData d)
		{
			if (findByName(d.getName()) == null)
				m_list.addElement(d);
		}

		public synchronized String[] getAllNames()
		{
			String[] names = new String[m_list.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = ((MonitorRealtimeData) m_list.elementAt(i)).getName();
			return names;
		}
	}
}
