package priravik.rta;

import com.visualware.util.U;

import java.awt.Container;
import java.awt.Font;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The agent's status window (shown when its signed info says gui=y, on Windows and Mac): when it
 * started, the tests performed, the current task, the last error and the latest log lines.
 * Closing it only hides it; the agent runs on.
 */
public class AppDialog extends JFrame {
	private JLabel m_started = new JLabel(" ");
	private JLabel m_tests = new JLabel(" ");
	private JLabel m_task = new JLabel(" ");
	private JLabel m_error = new JLabel(" ");
	private JTextArea m_log = new JTextArea(12, 60);

	public AppDialog() {
		setTitle(Boot.appName() + (Boot.getFriendlyName() == null ? "" : " - " + Boot.getFriendlyName()));
		m_log.setEditable(false);
		m_log.setFont(new Font("Monospaced", Font.PLAIN, 11));

		Container c = getContentPane();
		U.gbAdd(c, new JLabel("Started:"), 1, 1, "t10l10a4");
		U.gbAdd(c, m_started, 2, 1, "t10l5r10x1f2a4");
		U.gbAdd(c, new JLabel("Tests performed:"), 1, 2, "t3l10a4");
		U.gbAdd(c, m_tests, 2, 2, "t3l5r10x1f2a4");
		U.gbAdd(c, new JLabel("Current task:"), 1, 3, "t3l10a4");
		U.gbAdd(c, m_task, 2, 3, "t3l5r10x1f2a4");
		U.gbAdd(c, new JLabel("Last error:"), 1, 4, "t3l10a4");
		U.gbAdd(c, m_error, 2, 4, "t3l5r10x1f2a4");
		U.gbAdd(c, new JScrollPane(m_log), 1, 5, "t10l10r10b10w2x1y1f1");

		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		pack();
		U.centreMe(this);
		updateData();
		setVisible(true);
	}

	/**
	 * Shows the agent's current state.
	 */
	public void updateData() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				long lStart = Boot.getStartTime();
				m_started.setText(lStart > 0 ? new Date(lStart).toString() : "-");
				m_tests.setText("" + Boot.getNumTestsPerformed());
				m_task.setText(Boot.getCurrentTask() == null ? "-" : Boot.getCurrentTask());
				ServerStatusThread sst = Boot.getServerStatusThread();
				String error = sst == null ? null : sst.getLastError();
				m_error.setText(error == null ? "-" : error);
				String[] lines = Boot.getCachedLogLines();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < lines.length; i++)
					sb.append(lines[i]).append('\n');
				m_log.setText(sb.toString());
				m_log.setCaretPosition(m_log.getDocument().getLength());
			}
		});
	}
}
