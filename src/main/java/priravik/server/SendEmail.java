package priravik.server;

import com.visualware.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Send SMTP email with SMTP AUTH LOGIN authentication and SSL support
 * and send it asyncronously
 */
public class SendEmail implements Runnable{

	/** Configuration variables (can be null) */
	private String m_host;
	private int m_nPort;
	private boolean m_bSSL;
	private String m_user, m_pass;
	
	/** Recipient email addresses; the cc list may be null */
	private String[] m_to, m_cc;
	private String m_from;
	private String m_subject;
	private String m_body;
	/** Timeout in milliseconds */
	private int m_nTimeout;
	
	/** The thread sending the email asynchronously, or null if not running */
	private Thread m_tSendAsync;
	
	/** The socket connection, input stream, and output stream */
	private Socket m_socket;
	private BufferedReader m_in;
	private BufferedWriter m_out;

	/** A thread that reads the response asyncronously after the command is sent and signals */
	private Thread m_tResponseReader;
	private boolean m_bRunResponseReader;
	private SMTPResponse m_lastResponse;
	private Object m_responseWait;
	

	public SendEmail(String smtpHostAndPort, boolean ssl,
			String smtpUsername, String smtpPassword,
			String[] to, String[] cc, String from,
			String subject, String body, int timeout) {
		this.m_host = SendEmail.getHost(smtpHostAndPort);
		this.m_nPort = SendEmail.getPort(smtpHostAndPort);
		this.m_bSSL = ssl;
	    // Blank credentials count as absent and select the HELO path.
	    this.m_user = (smtpUsername == null || "".equals(smtpUsername.trim())) ? null : smtpUsername;
	    this.m_pass = (smtpPassword == null || "".equals(smtpPassword.trim())) ? null : smtpPassword;
		this.m_to = to;
		this.m_cc = cc;
		this.m_from = from;
		this.m_subject = subject;
		this.m_body = body;
		this.m_nTimeout = timeout;

		Boot.appLog("SendMail() h=" + this.m_host + ":" + this.m_nPort + (this.m_bSSL ? " SSL" : " ")
				+ " u=" + (this.m_user == null ? "null" : this.m_user) + " ple=" + (this.m_pass == null ? "null" : this.m_pass.length())
				+ " to=" + (this.m_to == null ? "null" : this.m_to[0]) + " cc=" + (this.m_cc == null ? "null" : this.m_cc[0])
				+ " from=" + this.m_from + " sub=" + this.m_subject);

		this.m_responseWait = new Object();
	}


	private static String getHost(String ss) {
		int iColon = ss == null ? -1 : ss.lastIndexOf(':');
		return (iColon > 0) ? ss.substring(0, iColon) : ss;
	}
	

	/** @return the port after the last ':', or 25 if there is none or it is invalid */
	private static int getPort(String ss) {
		int iColon = ss == null ? -1 : ss.lastIndexOf(':');
		// A ':' at index 0 is not taken as a separator; "host:587" gives 587, "host:abc" gives 25.
		if (iColon > 0) {
			try {
				return Integer.parseInt(ss.substring(iColon + 1));
			} catch (Exception ex) {
			}
		}
		return 25;
	}
	
	
	/** A wrapper for starting the thread of executing the email if not already running */
	public void doSendEmailAsync() {
		// Only one send runs at a time; runSendAsync clears the field when done, so a later call
		// can start another.
		if (m_tSendAsync == null) {
			m_tSendAsync = new Thread(this, "MCS-SendEmailAsync");
			m_tSendAsync.start();
		}
	}
	
	
	/**
	 * Do the work of sending the email.
	 * Connection errors are caught and reported as a message.
	 * @return null if success, or a message if failed
	 */
	public String doSendEmail() {
		try {
			if (!this.doConnect()) {
				return "Could not connect to SMTP server " + this.m_host + " on port " + this.m_nPort;
			}
			
			String sLogin = this.doLogin();
			if (sLogin != null) {
				return "Could not log in to SMTP server " + this.m_host + " on port " + this.m_nPort + ": server returned error: " + sLogin;
			}
			
			String sMail = this.doMail();
			if (sMail != null) {
				return "Could not send email using SMTP server " + this.m_host + " on port " + this.m_nPort + ": server returned error: " + sMail;
			}
			
			this.doQuit();
			this.doDisconnect();
			
		} catch (IOException ex) {
			ex.printStackTrace();
			return "The underlying connection to the server was dropped or the server took too long to respond. This could indicate a firewall issue.";
		} finally {
			// Runs on every outcome; each close is guarded because connecting may have failed
			// before these fields were set.
			this.m_bRunResponseReader = false;
			try {
				this.m_tResponseReader.interrupt();
			} catch (Exception ex) {}
			try {
				this.m_socket.close();
			} catch (Exception ex) {}
			try {
				this.m_in.close();
			} catch (Exception ex) {}
			try {
				this.m_out.close();
			} catch (Exception ex) {}
		}
		return null;
	}
	
	
	/**
	 * Opens the connection to the SMTP server, starts the response reader
	 * and waits for the greeting.
	 * @return TRUE if successful
	 */
	private boolean doConnect() {
		try {
			Boot.appLog("SendEmail.doConnect " + this.m_host + ":" + this.m_nPort + " " + (this.m_bSSL ? "SSL" : "NORMAL"));
			
			// Open the SMTP connection
			if (this.m_bSSL) {
				// The server's certificate must name the host it was reached by.
				SSLSocket ssl = (SSLSocket) SSLSocketFactory.getDefault().createSocket(this.m_host, this.m_nPort);
				SSLParameters params = ssl.getSSLParameters();
				params.setEndpointIdentificationAlgorithm("HTTPS");
				ssl.setSSLParameters(params);
				this.m_socket = ssl;
			} else {
				this.m_socket = new Socket(this.m_host, this.m_nPort);
			}
			
			// Open the two streams onto it
			this.m_in = new BufferedReader(new InputStreamReader(this.m_socket.getInputStream(), "latin1"));
			// Characters outside Latin-1 are written as '?'.
			this.m_out = new BufferedWriter(new OutputStreamWriter(this.m_socket.getOutputStream(), "latin1"));
			
			// Fire up the processor of these streams
			this.m_tResponseReader = new Thread(this, "MCS-EmailResponseReader");
			this.m_bRunResponseReader = true;
			// The reader must be running before the greeting is awaited, since only it delivers
			// replies.
			this.m_tResponseReader.start();
			
			// Get the next response (basically, the 220 welcome message)
			this.getNextResponse();
			return true;
		} catch (Exception e) {
			// A failed socket or a missing greeting within the timeout both report as a connection
			// failure.
			return false;
		}
	}
	

	/**
	 * Greets the server and logs in with AUTH LOGIN if credentials are set
	 * @return null if success, or a string if failed
	 */
	private String doLogin() throws IOException {
	    // EHLO (if username and password) or HELO (if not) line
		if ((this.m_user != null) || (this.m_pass != null)) {
			this.sendCommand("EHLO " + this.getLocalHostName());
		} else {
			this.sendCommand("HELO " + this.getLocalHostName());
			SMTPResponse res = this.getNextResponse();
			return res.isCompletion() ? null : res.getText() + " (code " + res.getCode() + ")";
		}

		// Check EHLO worked, and then send the AUTH LOGIN
		SMTPResponse resEhlo = this.getNextResponse();
		if (!resEhlo.isCompletion()) {
			return resEhlo.getText() + " (code " + resEhlo.getCode() + ")";
		} else {
			this.sendCommand("AUTH LOGIN");
		}
		
		// Check AUTH LOGIN succeeded, and then send username
		SMTPResponse resUname = this.getNextResponse();
		// AUTH LOGIN prompts with intermediate (3xx) replies for the username and then the
		// password.
		if (!resUname.isIntermediate()) {
			return resUname.getText() + " (code " + resUname.getCode() + ")";
		} else {
			this.sendCommand(Base64.encode(this.m_user.getBytes()));
		}
		
		// Check username succeeded, and then send password (not logged)
		SMTPResponse resPass = this.getNextResponse();
		if (!resPass.isIntermediate()) {
			return resPass.getText() + " (code " + resPass.getCode() + ")";
		} else {
			// Written directly rather than through sendCommand so the password is never logged.
			this.m_out.write(Base64.encode(this.m_pass.getBytes()) + "\r\n");
			this.m_out.flush();
		}
		
		// Check password succeeded, and return
		SMTPResponse res = this.getNextResponse();
		return res.isCompletion() ? null : res.getText() + " (code " + res.getCode() + ")";
	}
	

	/** @return the local host name, or the application family name if it cannot be found */
	private String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			try {
				// Falls back to the loopback name, then to the application family name.
				return InetAddress.getAllByName("localhost")[0].getHostName();
			} catch (Exception e2) {
				return Boot.appFamily();
			}
		}
	}
	

	/**
	 * Sends the sender, the recipients and the mail data.
	 * @return null if success, or a string if failed
	 */
	private String doMail() throws IOException {
		// MAIL FROM:<...
		this.sendCommand("MAIL FROM:<" + SendEmail.stripLineBreaks(this.m_from.trim()) + ">");
		SMTPResponse resMailFrom = this.getNextResponse();
		if (!resMailFrom.isCompletion()) {
			return resMailFrom.getText() + " (code " + resMailFrom.getCode() + ")";
		}
		
		// RCPT TO: line for each recipient
		int nTo = this.m_to.length;
		int nCc = (this.m_cc == null ? 0 : this.m_cc.length);
		// To addresses are sent first, then CC; the first rejected recipient aborts the whole
		// mail.
		for (int ii = 0; ii < nTo + nCc; ii++) {
			this.sendCommand("RCPT TO:<" + SendEmail.stripLineBreaks((ii < nTo ? this.m_to[ii] : this.m_cc[ii - nTo]).trim()) + ">");
			SMTPResponse resRcpt = this.getNextResponse();
			if (!resRcpt.isCompletion()) {
				return resRcpt.getText() + " (code " + resRcpt.getCode() + ")";
			}
		}
		
		// DATA and data
		this.sendCommand("DATA");
		SMTPResponse resData = this.getNextResponse();
		// DATA must get an intermediate (3xx) reply before the content may be sent.
		if (!resData.isIntermediate()) {
			return resData.getText() + " (code " + resData.getCode() + ")";
		} else {
			// The data always ends in CRLF, so this completes the CRLF "." CRLF terminator.
			this.m_out.write(this.getMailData() + ".\r\n");
			this.m_out.flush();
		}
		
		// Check the mail data was accepted
		SMTPResponse res = this.getNextResponse();
		return res.isCompletion() ? null : res.getText() + " (code " + res.getCode() + ")";
	}
	

	/**
	 * Build mail content detailing subject, sender, recipient information
	 * and body text.
	 * @return String of email header, recipient, and body details
	 */
	private String getMailData() {
	    StringBuffer sb = new StringBuffer();
	    
	    // Headers
	    sb.append("From: " + SendEmail.stripLineBreaks(this.m_from) + "\r\n");
	    sb.append("Subject: " + SendEmail.stripLineBreaks(this.m_subject) + "\r\n");

	    // List of recips
	    for (int ii = 0; ii < this.m_to.length; ii++) {
	        sb.append("To: " + SendEmail.stripLineBreaks(this.m_to[ii]) + "\r\n");
	    }
	    for (int ii = 0; this.m_cc != null && ii < this.m_cc.length; ii++) {
	    	sb.append("CC: " + SendEmail.stripLineBreaks(this.m_cc[ii]) + "\r\n");
	    }
	    
	    // The blank line separates the headers from the body.
	    sb.append("\r\n");

	    // Message body text for single part
	    // CRLF, LF or CR each end a line; blank lines stay, trailing ones are dropped
	    String[] lines = this.m_body.replace("\r\n", "\n").replace('\r', '\n').split("\n");
	    for (int ii = 0; ii < lines.length; ii++) {
	    	String sToken = lines[ii];
	        
	        // Lines starting with '.' get an extra '.' in front
	        // as a line with just '.' indicates end of data
	        if (sToken.startsWith(".")) {
	        	// Dot-stuffing: ".x" is sent as "..x", so no body line can end the data early.
	        	sToken = "." + sToken;
	        }
	        sb.append(sToken + "\r\n");
	    }

	    return sb.toString();
	}
	

	/** @return the value with any CR and LF characters removed, or null if null */
	private static String stripLineBreaks(String ss) {
		return ss == null ? null : ss.replace("\r", "").replace("\n", "");
	}
	

	/**
	 * Send QUIT to end this and close connection
	 */
	private void doQuit() throws IOException {
		this.sendCommand("QUIT");
	}
	

	/** Kill the response reader and close the connection */
	private void doDisconnect() {
		try {
			// Give the response reader up to 30 seconds to finish
			Thread tReader = this.m_tResponseReader;
			if (tReader != null) {
				tReader.join(30000);
			}
		} catch (InterruptedException ex) {
		}
		
		this.m_bRunResponseReader = false;
		try {
			this.m_in.close();
		} catch (Exception ex) {
		}
		try {
			this.m_out.close();
		} catch (Exception ex) {
		}
		try {
			this.m_socket.close();
		} catch (Exception ex) {
		}
		
		if (this.m_tResponseReader != null) {
			// Wake up the response reader (it will exit quietly)
			this.m_tResponseReader.interrupt();
		}
	}
	
	
	/** Sends a command line to the server */
	private void sendCommand(String ss) throws IOException {
		Boot.appLog("sendCommand sending " + ss);
		this.m_out.write(ss + "\r\n");
		this.m_out.flush();
	}

	
	/** Waits for the next response from the response reader */
	private SMTPResponse getNextResponse() throws IOException {
		// A reply that came before this call is taken at once and then cleared; if none arrives
		// within m_nTimeout ms, an IOException ends the send.
		synchronized (this.m_responseWait) {
			try {
				if (this.m_lastResponse == null)
					this.m_responseWait.wait(this.m_nTimeout);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (this.m_lastResponse == null) {
				throw new IOException("Timed out waiting for response from server");
			} else {
				Boot.appLog("getNextResponse got " + this.m_lastResponse.getCode());
				SMTPResponse res = this.m_lastResponse;
				this.m_lastResponse = null;
				return res;
			}
		}
	}
	

	private void addResponse(SMTPResponse sr) {
		// Activate the watcher in getNextResponse() because there is one now!
		synchronized (this.m_responseWait) {
			this.m_lastResponse = sr;
			// The waiter in getNextResponse holds this lock while waiting, so notifying needs it
			// too.
			this.m_responseWait.notifyAll();
		}
	}
	

	/**
	 * Reads the server's response lines while the connection is active
	 * and hands each complete response on.
	 */
	private void runResponseReader() {
		SMTPResponse sr = null;
		boolean bContinuing = false;
		boolean bFirstLine = false;
		String sCode = null;
		try {
			while (this.m_bRunResponseReader) {
				// Read the next line (waiting)
				String ss = this.m_in.readLine();
				if (ss == null) {
					break;
				}
				
				// Check if this is a new response, and parse the key elements
				if (!bContinuing) {
					sr = new SMTPResponse(this);
					bFirstLine = true;
				}
				
				// Add the line to the response
				sr.addLine(ss);
				
				if (bFirstLine) {
					// A '-' in the fourth column marks a multi-line reply; a code alone ends its
					// reply.
					bContinuing = ss.length() > 3 && ss.charAt(3) == '-';
					if (bContinuing) {
						// The last line of a multi-line reply repeats the code followed by a
						// space, e.g. "250-" lines end at "250 ".
						sCode = sr.getCode() + " ";
					}
					bFirstLine = false;
				}
				
				if (bContinuing && ss.startsWith(sCode)) {
					bContinuing = false;
					this.addResponse(sr);
				} else if (!bContinuing) {
					this.addResponse(sr);
				}
			}
		} catch (Exception e) {
			if (this.m_bRunResponseReader) {
				System.out.println("SMTP server response reader error: " + e);
				e.printStackTrace();
			}
		} finally {
			// Cleared when the reader ends, which is why doDisconnect copies the field before
			// joining.
			this.m_tResponseReader = null;
		}
	}
	

	/** Sending email asyncronously */
	private void runSendAsync() {
		try {
			String s = this.doSendEmail();
			if (s != null) {
				Boot.appLog("Sendemail send error " + s);
			}
		} catch (Exception e) {
			Boot.appLog("Sendemail send exception:" + e.getMessage());
		} finally {
			this.m_tSendAsync = null;
		}
	}
	

	/**
	 * Both threads run this same object, so the thread's identity picks the job; each thread field
	 * must be set before start() or neither branch matches.
	 */
	public void run() {
		Thread t = Thread.currentThread();
		if (t == this.m_tResponseReader) {
			this.runResponseReader();
		} else if (t == this.m_tSendAsync) {
			this.runSendAsync();
		}
	}
	
}
