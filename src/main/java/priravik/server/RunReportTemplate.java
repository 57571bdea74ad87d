package priravik.server;

import java.util.Vector;

/**
 * Runs a report template over a time range: the test records it takes (raw), or the consolidated
 * results of its test spec or plugins per summary interval.
 */
public class RunReportTemplate
{
	/**
	 * Consolidated results of a report: for each consolidator file (files[f]) its results per
	 * field (res[f]), each holding one value per interval from getStartTime() on.
	 */
	public static class ConsolidatedRecord
	{
		public ConsolidatorFile[] files;
		public ConsolidatedResults[][] res;
		private long m_lStartTime;
		private long m_lInterval;

		ConsolidatedRecord(ConsolidatorFile[] files, ConsolidatedResults[][] res, long startTime, long interval)
		{
			this.files = files;
			this.res = res;
			m_lStartTime = startTime;
			m_lInterval = interval;
		}

		public long getStartTime() { return m_lStartTime; }

		/** @return the length of one interval in milliseconds */
		public long getInterval() { return m_lInterval; }

		/** @return the number of intervals: the most that any file has */
		public int getMaxRecordCount()
		{
			int n = 0;
			for (int f = 0; f < res.length; f++)
				if (res[f].length > 0)
					n = Math.max(n, res[f][0].nIntervals);
			return n;
		}
	}

	/**
	 * The records from "from" to "to" that the template takes: of its test spec (when it has one),
	 * of its plugins, and passing its filters (ip, sid, dns, adv) and overrideargs, both search
	 * expressions.
	 * @return the records, oldest first; empty when there is no such template
	 */
	public static MasterFileRecord[] runTemplate(int templateid, String overrideargs, long from, long to)
	{
		ReportTemplate t = Boot.getReportTemplates(false).getTemplate(templateid);
		Database db = Boot.getDatabase();
		if (t == null)
			return new MasterFileRecord[0];
		MasterFileRecord[] recs = db.getMasterFile().readLines(from, to);
		int[] masks = t.getUsedPluginIds();
		int spec = t.getTestSpecId();
		String filter = getFilter(t);
		if (overrideargs != null && overrideargs.trim().length() == 0)
			overrideargs = null;

		Vector v = new Vector();
		for (int i = 0; i < recs.length; i++)
		{
			MasterFileRecord r = recs[i];
			if (spec > 0 && r.nTestSpecId != spec)
				continue;
			if (masks.length > 0 && !contains(masks, r.nPluginId))
				continue;
			if (filter != null || overrideargs != null)
			{
				try
				{
					PluginTest pt = PluginTest.fromMasterFileRecord(r, db);
					if (pt == null)
						continue;
					if (filter != null && !SearchExpression.evaluate(filter, pt))
						continue;
					if (overrideargs != null && !SearchExpression.evaluate(overrideargs, pt))
						continue;
				}
				catch (Exception e)
				{
					// a record the expression cannot be evaluated on is left out
					continue;
				}
			}
			v.addElement(r);
		}
		return (MasterFileRecord[])Util.renderVector(v, MasterFileRecord.class);
	}

	/**
	 * The consolidated results, summ minutes an interval, from "from" to "to": of the template's
	 * test spec when it has one, else of each of its plugins, else of all tests.
	 * @return the results (with no files when there is no such template)
	 */
	public static ConsolidatedRecord runTemplate(int templateid, long from, long to, int summ)
	{
		ReportTemplate t = Boot.getReportTemplates(false).getTemplate(templateid);
		if (t == null)
			return new ConsolidatedRecord(new ConsolidatorFile[0], new ConsolidatedResults[0][], from, summ * 60000L);

		int[] specIds;
		if (t.getTestSpecId() > 0)
			specIds = new int[] { t.getTestSpecId() };
		else
		{
			// consolidator files of a plugin are kept under the negated plugin mask; with no
			// plugin, Database gives the file of all tests
			specIds = t.getUsedPluginIds();
			for (int i = 0; i < specIds.length; i++)
				specIds[i] = -specIds[i];
		}

		ConsolidatorFile[] files = Boot.getDatabase().getConsolidatorFilesFor(specIds, summ);
		ConsolidatedResults[][] res = new ConsolidatedResults[files.length][];
		for (int i = 0; i < files.length; i++)
			res[i] = files[i].getConsolidatedResults(from, to);
		// the files' own interval; their results start with the interval that holds "from"
		long interval = files[0].getIntervalMins() * 60000L;
		return new ConsolidatedRecord(files, res, from - (((from % interval) + interval) % interval), interval);
	}

	/**
	 * @return the template's filters as one search expression: adv, ip=, sid=, dns= joined by
	 *         "and" (as the history graph passes them), or null when it has none
	 */
	private static String getFilter(ReportTemplate t)
	{
		String expr = blankToNull(t.getParam("adv"));
		String[] names = { "ip", "sid", "dns" };
		for (int i = 0; i < names.length; i++)
		{
			String v = blankToNull(t.getParam(names[i]));
			if (v != null)
				expr = (expr == null ? "" : expr + " and ") + names[i] + "=" + v;
		}
		return expr;
	}

	private static String blankToNull(String s)
	{
		return (s == null || s.trim().length() == 0) ? null : s;
	}

	private static boolean contains(int[] a, int v)
	{
		for (int i = 0; i < a.length; i++)
			if (a[i] == v)
				return true;
		return false;
	}
}
