package priravik.rta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Sends the agent's console to log files: rta.log in the logging folder, moved on to rta.log.1,
 * rta.log.2 ... when it reaches the maximum size, keeping at most the maximum number of files.
 * Logging type 0 logs System.out and System.err; any other type System.out alone.
 */
public class ConsoleLogger {
	private String m_dir;
	private int m_nType;
	private long m_lMaxSize;
	private int m_nMaxLogs;

	public void setLoggingDirectory(String dir) {
		m_dir = dir;
	}

	public void setLoggingType(int type) {
		m_nType = type;
	}

	public void setMaximumLogSize(long bytes) {
		m_lMaxSize = bytes;
	}

	public void setMaximumNumberOfLogs(int n) {
		m_nMaxLogs = n;
	}

	public void startLogging() {
		try {
			PrintStream ps = new PrintStream(new RotatingLog(), true);
			System.setOut(ps);
			if (m_nType == 0)
				System.setErr(ps);
		} catch (IOException e) {
			System.err.println("Could not start logging to " + m_dir + ": " + e);
		}
	}

	private File logFile(int n) {
		return new File(m_dir, n == 0 ? "rta.log" : "rta.log." + n);
	}

	private class RotatingLog extends OutputStream {
		private OutputStream m_out;
		private long m_lSize;

		RotatingLog() throws IOException {
			File f = logFile(0);
			m_lSize = f.length();
			m_out = new FileOutputStream(f, true);
		}

		public synchronized void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public synchronized void write(byte[] b, int off, int len) throws IOException {
			if (m_lSize > 0 && m_lSize + len > m_lMaxSize)
				rotate();
			m_out.write(b, off, len);
			m_lSize += len;
		}

		public synchronized void flush() throws IOException {
			m_out.flush();
		}

		private void rotate() throws IOException {
			m_out.close();
			logFile(m_nMaxLogs - 1).delete();
			for (int i = m_nMaxLogs - 2; i >= 0; i--)
				logFile(i).renameTo(logFile(i + 1));
			m_out = new FileOutputStream(logFile(0), false);
			m_lSize = 0;
		}
	}
}
