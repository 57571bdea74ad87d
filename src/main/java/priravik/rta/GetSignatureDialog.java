/*
 * Modal dialog that asks for identity text, hex-decodes it into a URL, downloads the agent's
 * settings from that URL on a worker thread and saves them as sig.ini in the install directory.
 * The constructor shows the dialog modally, so the caller blocks until it is disposed, which
 * Boot.main relies on before re-reading settings. Input checks run on the event thread; the worker
 * reports failures through setError, which restores the OK button, and closes the dialog through
 * finish on success. m_tGetSig is non-null while a download runs and is cleared in run's finally
 * block.
 */
package priravik.rta;

import com.visualware.util.U;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class GetSignatureDialog extends JDialog implements ActionListener, Runnable
{

	private JTextField m_idstring;
	private JButton m_paste;
	private JButton m_cancel;
	private JButton m_ok;
	JLabel m_error;
	private JLabel m_pleaseWait;
	private Thread m_tGetSig;
	private String m_id;
	/**
	 * Carries the message from the worker thread to the event-thread runnable in setError.
	 */
	String m_errorText;
	
	public GetSignatureDialog()
	{
		setTitle(Boot.appName());
		JLabel congrats = new JLabel();
		congrats.setText("Congratulations!");
		Font font = congrats.getFont();
		congrats.setFont(new Font(font.getName(), font.getStyle() | Font.BOLD, 14));
		congrats.setMaximumSize(new Dimension(100,200));
		m_idstring = new JTextField(25);

		m_error = new JLabel();
		m_error.setForeground(new Color(0x880000));
		m_error.setFont(new Font(font.getName(), font.getStyle() | Font.BOLD, font.getSize()));
		m_error.setText(" ");

		m_paste = new JButton("Paste");
		m_paste.addActionListener(this);
		Container c = getContentPane();
		c.setLayout(new GridBagLayout());	
		U.gbAdd(c, congrats, 1, 1, "t10l10r10w3");
		U.gbAdd(c, newLabel("You have successfully installed your MyConnection Server remote agent."), 1, 2,  "t10l10r10w3");
		U.gbAdd(c, newLabel("Please copy and paste the identity text provided on the download page"), 1, 4,  "t10l10r10w3");
		U.gbAdd(c, newLabel("into the box below."), 1, 5,  "t3l10r10w2");
		U.gbAdd(c, newLabel("Identity: "), 1, 6, "t10l10");
		U.gbAdd(c, m_idstring, 2, 6, "t10l5x1f1");
		U.gbAdd(c, m_paste, 3, 6, "t10l5r10");
		U.gbAdd(c, m_error, 1, 7, "t10l10r10w3x1f1");
		U.gbAdd(c, getButtonsPanel(), 1, 8, "t10l5r5b5w3a6");
		// Starts with OK visible and the wait label hidden.
		setWaiting(false);
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.pack();
		// Modal is set before setVisible so that setVisible blocks the constructor's caller until
		// dispose.
		this.setModal(true);
		U.centreMe(this);
		this.setVisible(true);
	}

	private JPanel getButtonsPanel()
	{
		JPanel panel = new JPanel();
		m_pleaseWait = new JLabel("Please wait...");
		Font font = m_pleaseWait.getFont();
		m_pleaseWait.setFont(new Font(font.getName(), font.getStyle() | Font.BOLD, font.getSize()));
		m_pleaseWait.setForeground(new Color(0x80));
		m_ok = new JButton("OK");
		m_ok.addActionListener(this);
		m_cancel = new JButton("Cancel");
		m_cancel.addActionListener(this);
		panel.add(m_pleaseWait);
		panel.add(m_ok);
		panel.add(m_cancel);
		return panel;
	}

	private static JLabel newLabel(String text)
	{
		JLabel label = new JLabel();
		label.setText(text);
		return label;
	}
	public void actionPerformed(ActionEvent ae)
	{
		Object source = ae.getSource();
		if(source == m_ok)
		{
			startThread( m_idstring.getText().trim()  );
		}
		else if(source == m_cancel)
		{
			this.setVisible(false);
			this.dispose();
		}
		else if(source == m_paste)
		{

			// Non-text clipboard contents or any clipboard failure leave the field unchanged.
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Clipboard cb = toolkit.getSystemClipboard();
			Transferable tr = cb.getContents(null);
			try {
				m_idstring.setText((String) tr.getTransferData(DataFlavor.stringFlavor));
			}
			catch (Exception e) {}
		}
	}
	/**
	 * Empty text and text that U.decFromHex rejects are reported here before any thread starts. A
	 * second OK while a download runs is ignored, and OK is hidden then anyway.
	 */
	private synchronized void startThread(String idStr)
	{
		if ( idStr == null || idStr.length() == 0)
		{
				JOptionPane.showMessageDialog(this, "Please enter the identity text provided on the web page", Boot.appName(), JOptionPane.ERROR_MESSAGE);
				return; 
		 }
	
		String id = U.decFromHex( idStr);
		if (id == null) 
		{
				JOptionPane.showMessageDialog(this, "The identity text you entered appears invalid.\n" + "Please check and try again.", Boot.appName(), JOptionPane.ERROR_MESSAGE);
				return;
		}

		if (m_tGetSig == null) {
				m_tGetSig = new Thread(this, "MCSRA-GetSignature");
				m_id = id;
				setWaiting(true);
				m_tGetSig.start();
		}
	}
	/**
	 * Swaps the wait label and the OK button so only one shows at a time.
	 */
	final void setWaiting(boolean bWaiting)
	{
		m_pleaseWait.setVisible(bWaiting);
		m_ok.setVisible(!bWaiting);
	}

	/**
	 * Called from the worker thread; the label update and the return of the OK button happen later
	 * on the event thread. Null shows a single space, as in the constructor.
	 */
	private void setError(String str)
	{
		m_errorText = str;
		SwingUtilities.invokeLater(new Runnable() 
		{
				public void run() 
				{
						m_error.setText(m_errorText == null ? " " : m_errorText);
						setWaiting(false);
				}
		} );

	}

	public void finish()
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			final public void run()
			{
					setVisible(false);
					dispose();
			}
		} );

		
	}
	/**
	 * Runs a chain of checks: non-empty id, parseable URL, non-null download. Each failure reports
	 * and clears bOK. sig.ini is written only when all pass, and finish runs only if the write
	 * succeeds.
	 */
	public void run()
	{
		try
		{
			boolean bOK = m_id != null && m_id.length() > 0;
	
			if (!bOK) 
			{
					setError("Please enter the identity text provided.");
			}
	
			URL url = null;
	
			if(bOK)
			{
					try {
							url = new URL(m_id);
					} catch (Exception e) {
					}
	
					if (url == null) {
							setError("The identity text is not valid. Please check and try again.");
							bOK = false;
					}
			}
	
			byte[] res = null;
			if (bOK) {
					try
					{
							res = U.readUrl(url);
					} catch (Exception e) {
					}
	
					if (res == null) {
							setError( "Error: Unable to reach the server. Please confirm you are connected to the Internet and that your firewall allows access to " + url.getHost() + ".");
							bOK = false;
					}
			}
	
			if (bOK) 
			{
					if (U.writeFile((new File(Boot.installDir(), "sig.ini")).toString(), res)) 
					{
							finish();
					}
					else
					{
						setError("Error: Please confirm you have write permissions to your RA's install directory.");
					}
			}
		}
		finally
		{
			// Cleared on every exit path so that pressing OK again can start a new attempt after
			// any failure.
			m_tGetSig = null;
		}
	}
}
