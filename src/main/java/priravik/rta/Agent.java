package priravik.rta;

import com.visualware.util.U;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The agent's work order, as the server sends it in the tasks= line of /myspeed/rta/tasks
 * (written by priravik.server.Agent.toWebString):
 *
 * <pre>
 * wo1,base64(agent name),granted,required,item,item,...
 * item = delayBeforeTestMs:base64(test line)
 * </pre>
 *
 * A test line is the v2 line that AgentTest.fromString reads. Continuous (1) and infinite (5)
 * tests run side by side, each on its own thread, from when they arrive (after their delay)
 * until the server drops them; one of them changed on the server is updated in place or replaced.
 * Finite tests (2), waits (4) and disconnects (3) form a task list run in order on one thread;
 * each step runs once while the agent runs, and a step the server drops is stopped. A disconnect
 * stops the agent. With fewer licences granted than required the agent counts itself unlicensed,
 * and its tests report that instead of running.
 *
 * The sync lock lets one continuous test at a time perform its test, the waiting test with the
 * most urgent priority (lowest number) first.
 */
public class Agent implements Runnable {
	/** The agent's name on the server (tests' results are named "agent / instance"). */
	public String friendlyName;

	/** Set once the first work order and its plugins are in; tests wait for it. */
	public boolean bDoneInit;

	private Vector m_running = new Vector(); // AgentTest of types 1 and 5
	private Vector m_steps = new Vector(); // Step, the task list in order
	private Hashtable m_done = new Hashtable(); // line of a step run -> Boolean
	private Step m_current;
	private Thread m_runner;
	private volatile boolean m_bStopped;

	private AgentTest m_lockOwner;
	private Vector m_lockWaiters = new Vector(); // AgentTest, in the order they asked

	/** One step of the task list. */
	private static class Step {
		String line;
		int type;
		long delay;
		long startDelay;
		volatile boolean bCancelled;
	}

	/**
	 * Takes a new work order (the value of the tasks= line). False when it could not be read.
	 */
	public synchronized boolean setWorkOrder(String tasks) {
		if (m_bStopped)
			return false;
		StringTokenizer st = new StringTokenizer(tasks, ",");
		int granted, required;
		try {
			if (!"wo1".equals(st.nextToken()))
				throw new Exception("unknown format");
			friendlyName = U.base64Decode(st.nextToken());
			granted = Integer.parseInt(st.nextToken());
			required = Integer.parseInt(st.nextToken());
		} catch (Exception e) {
			Boot.appLog("Could not read the work order (" + e + "): " + tasks);
			return false;
		}
		Boot.setUnlicensed(granted < required);
		if (granted < required)
			Boot.appLog("The server grants " + granted + " of the " + required + " licences this agent needs");

		Vector continuous = new Vector();
		Vector startDelays = new Vector();
		Vector steps = new Vector();
		while (st.hasMoreTokens()) {
			String item = st.nextToken();
			try {
				int i = item.indexOf(':');
				long startDelay = Long.parseLong(item.substring(0, i));
				String line = U.base64Decode(item.substring(i + 1));

				// v2|count|id|type|target|pass|delay|...
				String[] f = new String[7];
				StringTokenizer fields = new StringTokenizer(line, "|");
				for (int k = 0; k < f.length; k++)
					f[k] = fields.nextToken();
				if (!"v2".equals(f[0]))
					throw new Exception("unknown test format");
				int type = Integer.parseInt(f[3]);

				if (type == AgentTest.TEST_TYPE_CONTINUOUS_TEST || type == AgentTest.TEST_TYPE_INFINITE_TEST) {
					AgentTest t = AgentTest.fromString(this, line);
					if (t != null) {
						continuous.addElement(t);
						startDelays.addElement(new Long(startDelay));
					}
				} else if (type == AgentTest.TEST_TYPE_FINITE_TEST || type == AgentTest.TEST_TYPE_DELAY
						|| type == AgentTest.TEST_TYPE_DISCONNECT) {
					Step s = new Step();
					s.line = line;
					s.type = type;
					s.delay = Long.parseLong(f[6]);
					s.startDelay = startDelay;
					steps.addElement(s);
				}
			} catch (Exception e) {
				Boot.appLog("Skipping a test of the work order (" + e + "): " + item);
			}
		}

		updateContinuous(continuous, startDelays);
		updateSteps(steps);
		return true;
	}

	private void updateContinuous(Vector tests, Vector startDelays) {
		Vector keep = new Vector();
		for (int i = 0; i < tests.size(); i++) {
			AgentTest t = (AgentTest) tests.elementAt(i);
			AgentTest old = null;
			for (int j = 0; j < m_running.size() && old == null; j++) {
				if (((AgentTest) m_running.elementAt(j)).getId().equals(t.getId()))
					old = (AgentTest) m_running.elementAt(j);
			}
			if (old != null && old.equals(t)) {
				keep.addElement(old);
			} else if (old != null && old.getTargetHost().equals(t.getTargetHost())
					&& old.getTargetHTTPPort() == t.getTargetHTTPPort() && old.getPrio() == t.getPrio()) {
				old.setTest(t);
				keep.addElement(old);
			} else {
				// a test it replaces is stopped below, with those the server dropped
				keep.addElement(t);
				startLater(t, ((Long) startDelays.elementAt(i)).longValue());
			}
		}
		for (int j = 0; j < m_running.size(); j++) {
			if (!keep.contains(m_running.elementAt(j))) {
				AgentTest old = (AgentTest) m_running.elementAt(j);
				Boot.appLog("Server removed or replaced test: " + old);
				stopLater(old);
			}
		}
		m_running = keep;
	}

	private void updateSteps(Vector steps) {
		m_steps = steps;
		if (m_current != null) {
			boolean bKept = false;
			for (int i = 0; i < steps.size() && !bKept; i++)
				bKept = ((Step) steps.elementAt(i)).line.equals(m_current.line);
			if (!bKept) {
				Boot.appLog("Server removed the running task");
				m_current.bCancelled = true;
				m_runner.interrupt();
			}
		}
		if (m_runner == null && steps.size() > 0) {
			m_runner = new Thread(this, "MCSRA-TaskList");
			m_runner.start();
		}
		notifyAll();
	}

	/** Starts t after delay ms, unless it has been dropped meanwhile. */
	private void startLater(final AgentTest t, final long delay) {
		if (delay <= 0) {
			t.start();
			return;
		}
		Boot.appLog("Test " + t.getId() + " starts in " + (delay / 1000) + " s");
		new Thread("MCSRA-DelayedStart") {
			public void run() {
				try { sleep(delay); } catch (InterruptedException e) { }
				synchronized (Agent.this) {
					if (!m_bStopped && m_running.contains(t))
						t.start();
				}
			}
		}.start();
	}

	/** Stops t on a thread of its own (AgentTest.stop can take seconds). */
	private Thread stopLater(final AgentTest t) {
		Thread th = new Thread("MCSRA-StopTest") {
			public void run() {
				t.stop();
			}
		};
		th.start();
		return th;
	}

	/** The task list. */
	public void run() {
		while (true) {
			Step s = null;
			synchronized (this) {
				while (!m_bStopped && (s = nextStep()) == null) {
					try { wait(); } catch (InterruptedException e) { }
				}
				if (m_bStopped)
					return;
				m_current = s;
			}
			boolean bDone = runStep(s);
			synchronized (this) {
				m_current = null;
				if (bDone)
					m_done.put(s.line, Boolean.TRUE);
			}
		}
	}

	private Step nextStep() {
		for (int i = 0; i < m_steps.size(); i++) {
			Step s = (Step) m_steps.elementAt(i);
			if (!m_done.containsKey(s.line))
				return s;
		}
		return null;
	}

	/** Runs one step; true when it ran to its end. */
	private boolean runStep(Step s) {
		if (!waitFor(s, s.startDelay))
			return false;
		if (s.type == AgentTest.TEST_TYPE_DELAY) {
			Boot.setCurrentTask("Waiting " + (s.delay / 60000) + " minutes...");
			return waitFor(s, s.delay);
		}
		if (s.type == AgentTest.TEST_TYPE_DISCONNECT) {
			Boot.appLog("Work order complete: disconnecting");
			Boot.setCurrentTask("Disconnecting.");
			Boot.stop();
			return true;
		}
		AgentTest t = AgentTest.fromString(this, s.line);
		if (t == null)
			return true;
		t.start();
		while (t.isRunning()) {
			if (s.bCancelled || m_bStopped) {
				t.stop();
				return false;
			}
			try { Thread.sleep(500L); } catch (InterruptedException e) { }
		}
		return true;
	}

	/** Waits ms unless the step is cancelled; true when the time passed. */
	private boolean waitFor(Step s, long ms) {
		long lEnd = System.currentTimeMillis() + ms;
		long lNow;
		while ((lNow = System.currentTimeMillis()) < lEnd) {
			if (s.bCancelled || m_bStopped)
				return false;
			try { Thread.sleep(Math.min(1000L, lEnd - lNow)); } catch (InterruptedException e) { }
		}
		return !s.bCancelled && !m_bStopped;
	}

	/**
	 * Stops every test and the task list (which stops its running test), for good; waits up to
	 * 10 s for them to end.
	 */
	public void stopAll() {
		Vector running;
		Vector threads = new Vector();
		synchronized (this) {
			m_bStopped = true;
			running = m_running;
			m_running = new Vector();
			if (m_runner != null)
				threads.addElement(m_runner);
			notifyAll();
		}
		for (int i = 0; i < running.size(); i++)
			threads.addElement(stopLater((AgentTest) running.elementAt(i)));
		long lEnd = System.currentTimeMillis() + 10000L;
		for (int i = 0; i < threads.size(); i++) {
			try {
				((Thread) threads.elementAt(i)).join(Math.max(1L, lEnd - System.currentTimeMillis()));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Waits until t may perform its test: no other test holds the lock and no more urgent test
	 * (lower priority number, or the same and asking earlier) waits.
	 */
	public void getSyncLock(AgentTest t) throws InterruptedException {
		synchronized (m_lockWaiters) {
			m_lockWaiters.addElement(t);
			try {
				while (m_lockOwner != null || nextLockOwner() != t)
					m_lockWaiters.wait();
				m_lockOwner = t;
			} finally {
				m_lockWaiters.removeElement(t);
				m_lockWaiters.notifyAll();
			}
		}
	}

	private AgentTest nextLockOwner() {
		AgentTest best = null;
		for (int i = 0; i < m_lockWaiters.size(); i++) {
			AgentTest t = (AgentTest) m_lockWaiters.elementAt(i);
			if (best == null || t.getPrio() < best.getPrio())
				best = t;
		}
		return best;
	}

	/**
	 * Releases the lock if t holds it; harmless otherwise.
	 */
	public void releaseSyncLock(AgentTest t) {
		synchronized (m_lockWaiters) {
			if (m_lockOwner == t) {
				m_lockOwner = null;
				m_lockWaiters.notifyAll();
			}
		}
	}
}
