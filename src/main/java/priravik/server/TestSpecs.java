package priravik.server;

import com.visualware.io.IO;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The test definitions (TestSpec), kept in storageDir/testspecs.db, one TestSpec line each, and
 * shared with the mirror network like the other settings files.
 */
public class TestSpecs extends ISharedConfig
{
	private static final File TESTSPECSFILE = new File(Boot.storageDir(), "testspecs.db");

	private Hashtable m_specs = new Hashtable(); // Integer id -> TestSpec

	public TestSpecs()
	{
		load();
	}

	public void init()
	{
		Boot.getSharedConfig().addHook(TESTSPECSFILE, this, Machine.MIRROR_FILES);
	}

	@Override
	public boolean updateConfig()
	{
		load();
		return true;
	}

	/** Lines that do not parse are dropped; a missing file gives no specs. */
	private void load()
	{
		Hashtable specs = new Hashtable();
		String[] lines;
		synchronized (TESTSPECSFILE)
		{
			lines = IO.readFileLines(TESTSPECSFILE.toString());
		}
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			TestSpec spec = TestSpec.fromString(lines[i]);
			if (spec != null)
				specs.put(new Integer(spec.getTestSpecId()), spec);
		}
		m_specs = specs;
	}

	@Override
	protected String doSave()
	{
		StringBuffer sb = new StringBuffer();
		TestSpec[] specs = getTestSpecs(true, true, false);
		for (int i = 0; i < specs.length; i++)
			sb.append(specs[i].toString()).append("\n");

		return Boot.getSharedConfig().saveFile(TESTSPECSFILE, sb.toString());
	}

	/** Adds a spec (replacing one of the same id); kept in memory until save. */
	public synchronized void addEntry(TestSpec spec)
	{
		m_specs.put(new Integer(spec.getTestSpecId()), spec);
	}

	public synchronized void removeTestSpec(int id)
	{
		m_specs.remove(new Integer(id));
	}

	/** The spec of an id; a negated plugin mask names that plugin's own test, made for the call. */
	public synchronized TestSpec getTestSpec(int id)
	{
		if (id < 0 && isValidTestSpecId(id))
		{
			IPlugin plugin = Boot.getPlugins().getPlugin((short)-id);
			return TestSpec.fromString("id=" + id + "&plugins=" + MasterFile.encode(plugin.getName()) + "&name=" + MasterFile.encode(plugin.getDisplayName()));
		}
		return (TestSpec)m_specs.get(new Integer(id));
	}

	/** The spec of a name; temporary specs count only with bIncludeTemporary. */
	public synchronized TestSpec getTestSpec(String friendlyName, boolean bIncludeTemporary)
	{
		for (Enumeration e = m_specs.elements(); e.hasMoreElements(); )
		{
			TestSpec spec = (TestSpec)e.nextElement();
			if ((bIncludeTemporary || !spec.isTemporary()) && friendlyName.equals(spec.getFriendlyName()))
				return spec;
		}
		return null;
	}

	/** The specs sorted by name, temporary and transient ones only when asked for; never null. */
	public TestSpec[] getTestSpecs(boolean bIncludeTemporary, boolean bIncludeTransient)
	{
		return getTestSpecs(bIncludeTemporary, bIncludeTransient, false);
	}

	/** As above; bIncludePluginTests adds each plugin's own test (its negated mask). Never null. */
	public synchronized TestSpec[] getTestSpecs(boolean bIncludeTemporary, boolean bIncludeTransient, boolean bIncludePluginTests)
	{
		Vector v = new Vector();
		for (Enumeration e = m_specs.elements(); e.hasMoreElements(); )
		{
			TestSpec spec = (TestSpec)e.nextElement();
			if ((bIncludeTemporary || !spec.isTemporary()) && (bIncludeTransient || !spec.isTransient()))
				v.addElement(spec);
		}
		IPlugin[] plugins = bIncludePluginTests ? Boot.getPlugins().getPlugins() : null;
		for (int i = 0; plugins != null && i < plugins.length; i++)
			v.addElement(getTestSpec(-plugins[i].getDatabaseMask()));
		TestSpec[] specs = new TestSpec[v.size()];
		v.copyInto(specs);
		Arrays.sort(specs, new Comparator() {
			public int compare(Object a, Object b)
			{
				String na = ((TestSpec)a).getFriendlyName(), nb = ((TestSpec)b).getFriendlyName();
				return (na == null ? "" : na).compareToIgnoreCase(nb == null ? "" : nb);
			}
		});
		return specs;
	}

	/** True for the id of a spec, or a negated plugin mask (that plugin's own test). */
	public synchronized boolean isValidTestSpecId(int id)
	{
		if (id < 0)
			return -id <= Short.MAX_VALUE && Boot.getPlugins().getPlugin((short)-id) != null;
		return m_specs.containsKey(new Integer(id));
	}
}
