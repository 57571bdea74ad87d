package priravik.server;

import java.util.Hashtable;

public class ServerSession {

	/** Detailed session information */
	public long lUID;
	public String username;
	public long lLastActivity;
	public long lLogonTime;
	
	/** Optional data associated with the session */
	public Hashtable data;

	
	/** Make a server session */
	public ServerSession() {
		// Starts empty, so callers can store entries without a null check.
		this.data = new Hashtable();
	}
	
}
