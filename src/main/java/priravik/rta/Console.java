package priravik.rta;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * Listens to the agent's console: System.out and System.err still write where they did, and
 * everything written is also added to each buffer registered with addLog (a test's console, posted
 * with its result) and kept as the last lines for the status window.
 */
public class Console {
	private static final int MAX_LINES = 200;

	private Vector m_logs = new Vector(); // StringBuffer
	private Vector m_lines = new Vector(); // String, the last MAX_LINES lines
	private StringBuffer m_line = new StringBuffer();

	public Console() {
		System.setOut(new PrintStream(new Tee(System.out), true));
		System.setErr(new PrintStream(new Tee(System.err), true));
	}

	public String[] getLogLines() {
		synchronized (m_lines) {
			String[] ret = new String[m_lines.size()];
			m_lines.copyInto(ret);
			return ret;
		}
	}

	public void addLog(StringBuffer sb) {
		m_logs.addElement(sb);
	}

	public void removeLog(StringBuffer sb) {
		m_logs.removeElement(sb);
	}

	private void text(String s) {
		synchronized (m_logs) {
			for (int i = 0; i < m_logs.size(); i++)
				((StringBuffer) m_logs.elementAt(i)).append(s);
		}
		synchronized (m_lines) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '\n') {
					m_lines.addElement(m_line.toString());
					m_line.setLength(0);
					if (m_lines.size() > MAX_LINES)
						m_lines.removeElementAt(0);
				} else if (c != '\r')
					m_line.append(c);
			}
		}
	}

	private class Tee extends OutputStream {
		private OutputStream m_out;

		Tee(OutputStream out) {
			m_out = out;
		}

		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) {
			try {
				m_out.write(b, off, len);
			} catch (Exception e) {
			}
			text(new String(b, off, len));
		}

		public void flush() {
			try {
				m_out.flush();
			} catch (Exception e) {
			}
		}
	}
}
