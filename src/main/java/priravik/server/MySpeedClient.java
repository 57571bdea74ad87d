package priravik.server;

import com.visualware.util.U;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public class MySpeedClient implements Runnable
{
	private static String days[]=
	{
		"Sun","Mon","Tue","Wed","Thu","Fri","Sat"
	}	;
	private static String months[]=
	{
		"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"
	};
	
	private static Hashtable	g_rtaPluginHashes=new Hashtable();
	private static Hashtable	g_rtaPluginHashTimes=new Hashtable();
			
	private static Hashtable g_actDirLastModTimes=new Hashtable();
	private static long g_lLastModCacheAge;


	private PriraVik		m_server;
	private Socket	m_socket;
	private Thread	m_thread;
	private InputStream m_in;
	private OutputStream m_out;
	private int	m_nOutput;
	private String m_ip;
	private long	m_enc[];

	private String		m_requestAddress;
	private String		m_requestFile;
	private String		m_getArgs;

	private Vector	m_header;
	private String	m_setCookie;

	private ServerSession	m_session;

	private User	m_user;
	
	private byte[] m_buffer=new byte[18000];
	private int m_beg=0;
	private int m_pos=0;
	private int m_end=0;
	private boolean m_eatNL=false;
	
	/**
	* Convert time to GMT String
	**/
	public static String toGMT(Date d)
	{
		// getTimezoneOffset is in minutes, so adding it lets the local-time getters read UTC
		// fields; at UTC+1 the offset is -60, shifting the time back 3,600,000 ms.
		Date gmt=new Date(d.getTime()+(d.getTimezoneOffset()*60*1000));
		return days[gmt.getDay()]+", "+U.zfill(gmt.getDate(),2)+" "+months[gmt.getMonth()]+" "+(1900+gmt.getYear())+" "+U.zfill(gmt.getHours(),2)+":"+U.zfill(gmt.getMinutes(),2)+":"+U.zfill(gmt.getSeconds(),2)+" GMT";
	}
	
	/**
	* Class Constructor.
	**/
	public MySpeedClient(PriraVik server,Socket socket)
	{
		m_server=server;
		m_socket=socket;
		setBufferSizes();
		m_ip=m_socket.getInetAddress().getHostAddress();
		
		m_thread=new Thread(this,"MSS-WebClient");
		m_thread.setPriority(Thread.MAX_PRIORITY);
		// Fields used by run are all set before the thread starts.
		m_thread.start();
	}
	
	/**
	* Get the login name if any.
	**/
	public String getLoginName()
	{
		// Public users report no login name.
		if(m_user!=null && !m_user.isPublic())
		{
			return m_user.getUsername();
		}
		else
		{
			return null;
		}
	}
	
	/**
	* Set the client socket buffer sizes.
	**/
	private void setBufferSizes()
	{
		try
		{
			// Buffer sizes are set by reflection; any failure leaves the socket's default sizes in
			// place.
			Method m=m_socket.getClass().getMethod("setSendBufferSize",new Class[]{int.class});
			m.invoke(m_socket,new Object[]{new Integer(32*1024)});
			m=m_socket.getClass().getMethod("setReceiveBufferSize",new Class[]{int.class});
			m.invoke(m_socket,new Object[]{new Integer(32*1024)});
		}
		catch(Throwable ignore)
		{
		}
	}
	
	/**
	* Run thread method.
	**/
	public void run()
	{
		try
		{
			m_in=m_socket.getInputStream();
			// A read blocking longer than 30 seconds ends this connection.
			m_socket.setSoTimeout(30000);
			m_out=new BufferedOutputStream(m_socket.getOutputStream());
			m_server.addClient(this);
			processRequests();
		}
		catch(Exception e)
		{
			// Timeouts, end of stream and NoSuchElementException count as a normal end of the
			// connection and are not logged.
			if(!(e instanceof SocketTimeoutException) && !(e instanceof NoSuchElementException) && !(e instanceof EOFException))
			{
				Boot.appLog("MySpeedClient.run:"+e.getMessage());
				e.printStackTrace();
			}
		}
		finally
		{
			// Runs on every exit, so removeClient is called even when an exception came before
			// addClient.
			closeSocket();
			m_server.removeClient(this);
		}
	}

	/**
	* Closes the socket.
	* 
	**/
	public void closeSocket()
	{
		try
		{
			m_socket.close();
		}
		catch(Exception e2){}
	}
}
