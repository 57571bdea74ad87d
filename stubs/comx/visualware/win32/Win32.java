// Stand-in for the maker's Windows calls, which this machine lacks: a shell-open hands the file to
// the system's opener; the machine ids come from the host name and the drive's folder.
package comx.visualware.win32;

import java.io.File;
import java.net.InetAddress;

public class Win32
{
	public static boolean ShellOpen(String file, String args)
	{
		try
		{
			Runtime.getRuntime().exec(new String[] { file, args });
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static String getEID()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public static long dsn(char drive)
	{
		File root = File.listRoots().length > 0 ? File.listRoots()[0] : new File("/");
		return root.getTotalSpace();
	}
}
