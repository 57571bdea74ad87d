package priravik.server;

import java.util.Vector;

/**
 * The values of late results (tests whose time lies before the range that a ConsolidatorFile
 * has already consolidated) waiting to be added to the consolidator file of one test spec id and
 * interval. Each value is one CacheItem.
 */
public class ConsolidatorCacheFile
{
	/** One numeric field value of one test. */
	public static class CacheItem
	{
		public long lTime;
		/** "<plugin name>.<iname>" */
		public String field;
		public boolean bDecimal;
		public long lValue;
		public double dValue;
	}

	private Vector m_items = new Vector();

	synchronized void addItems(CacheItem[] items)
	{
		for (int i = 0; i < items.length; i++)
			m_items.addElement(items[i]);
	}

	public synchronized CacheItem[] getData()
	{
		CacheItem[] items = new CacheItem[m_items.size()];
		m_items.copyInto(items);
		return items;
	}

	/**
	 * The numeric field values of a test, one item each. String fields and values missing from
	 * the test are left out.
	 */
	static CacheItem[] itemsFor(PluginTest test)
	{
		IPlugin plugin = test.getPlugin();
		DatabaseField[] fields = plugin.getAllDatabaseFields();
		Vector v = new Vector();
		for (int i = 0; i < fields.length; i++)
		{
			DatabaseField f = fields[i];
			if (f.iname == null || f.datatype == 3)
				continue;
			String key = plugin.getName() + "." + f.iname;
			Object o = f.parse(test.getField(key));
			if (!(o instanceof Number))
				continue;
			CacheItem item = new CacheItem();
			item.lTime = test.getTime();
			item.field = key;
			item.bDecimal = f.datatype == 4 || f.datatype == 5;
			item.lValue = ((Number)o).longValue();
			item.dValue = ((Number)o).doubleValue();
			v.addElement(item);
		}
		CacheItem[] items = new CacheItem[v.size()];
		v.copyInto(items);
		return items;
	}
}
