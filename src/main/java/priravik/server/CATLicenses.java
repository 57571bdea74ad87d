package priravik.server;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Shares the CAT licences (the remote agent test licences, Boot.getLicenseNumRATests()) out among
 * the connected agent instances. Each test of an agent (continuous, finite or infinite; not the
 * disconnect and delay entries) needs one licence on every instance of that agent. An instance
 * is granted all it needs or nothing; instances that held a grant keep theirs before others are
 * served. The local agent's instances run on this server and need none.
 */
public class CATLicenses
{
	// Integer licences granted, by instance id, as of the last refresh
	private Hashtable m_granted = new Hashtable();

	public static int getNumLicensesRequired(Agent agent)
	{
		if (agent == null)
			return 0;
		AgentTest[] tests = agent.getTests();
		int n = 0;
		for (int i = 0; i < tests.length; i++)
		{
			int type = tests[i].getTestType();
			if (type == AgentTest.TEST_TYPE_CONTINUOUS_TEST || type == AgentTest.TEST_TYPE_FINITE_TEST || type == AgentTest.TEST_TYPE_INFINITE_TEST)
				n++;
		}
		return n;
	}

	public static int getNumLicensesRequired(AgentInstance instance)
	{
		String id = instance.getRTAId();
		return id == null ? 0 : getNumLicensesRequired(Boot.getAgents(false).getAgent(id));
	}

	/**
	 * Shares the licences out again among the instances connected now.
	 */
	public synchronized void refreshLicenses()
	{
		int pool = Boot.getLicenseNumRATests();
		AgentInstance[] all = getCountedInstances();
		Hashtable granted = new Hashtable();
		// first those that held a grant, then the others
		for (int pass = 0; pass < 2; pass++)
		{
			for (int i = 0; i < all.length; i++)
			{
				Integer had = (Integer) m_granted.get(all[i].getInstanceId());
				if ((pass == 0) != (had != null && had.intValue() > 0))
					continue;
				int need = getNumLicensesRequired(all[i]);
				int grant = need <= pool ? need : 0;
				pool -= grant;
				granted.put(all[i].getInstanceId(), Integer.valueOf(grant));
			}
		}
		m_granted = granted;
	}

	/**
	 * The licences granted to the instance at the last refresh.
	 */
	public synchronized int getGrantedLicensesFor(AgentInstance instance)
	{
		Integer n = (Integer) m_granted.get(instance.getInstanceId());
		return n == null ? 0 : n.intValue();
	}

	/**
	 * The licences that the connected instances need, whether granted or not: it can exceed the
	 * licences there are.
	 */
	public int getLicensesUsed()
	{
		AgentInstance[] all = getCountedInstances();
		int n = 0;
		for (int i = 0; i < all.length; i++)
			n += getNumLicensesRequired(all[i]);
		return n;
	}

	/** The connected instances, other than those of the local agent. */
	private static AgentInstance[] getCountedInstances()
	{
		Agent local = Boot.getAgents(false).getLocalAgent(false);
		String localId = local == null ? null : local.getAgentId();
		AgentInstance[] all = Boot.getAgentInstances(false).getAgentInstances();
		Vector v = new Vector();
		for (int i = 0; i < all.length; i++)
		{
			if (all[i].getLastConnectionTime() > 0 && (localId == null || !localId.equals(all[i].getRTAId())))
				v.addElement(all[i]);
		}
		return (AgentInstance[]) Util.renderVector(v, AgentInstance.class);
	}
}
