package priravik.install;

import java.io.File;

import priravik.server.Boot;

/**
 * Files shared between the server and the tools that install it.
 */
public class Install
{
	/**
	 * Where the running server writes the "ip:port" it listens on. Boot.main sets the install
	 * folder before this class is loaded.
	 */
	public static final File SERVICEADDR_FILE = new File(Boot.storageDir(), "serviceaddr.txt");
}
