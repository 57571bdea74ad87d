package priravik.server;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Alert SNMP traps: the named SNMP templates that the template pages edit (kept with the alerts in
 * Alerts, "default" always there), and the sending of a trap (SNMP v1 or v2c, BER-encoded, over
 * UDP) to a trap receiver.
 * <p>
 * A template is text with %NAME% variables (see SQLConfig.substituteVariables and Alert.notify),
 * one entry a line: "trap OID" names the trap (v2c: snmpTrapOID.0; v1: enterprise and specific
 * trap number, RFC 3584), and "OID text" adds a variable binding whose value is the text as an
 * OCTET STRING. Blank lines and lines starting with "#" are skipped.
 */
public class SNMPTrap
{
	/** The trap OID when a template names none; 32473 is the enterprise number for examples (RFC 5612). */
	public static final String DEFAULT_TRAP_OID = "1.3.6.1.4.1.32473.1.0.1";

	public static final String DEFAULT_TEMPLATE =
		"trap " + DEFAULT_TRAP_OID + "\r\n" +
		"1.3.6.1.4.1.32473.1.1 %ALERTNAME%\r\n" +
		"1.3.6.1.4.1.32473.1.2 %ALERTLEVEL%\r\n" +
		"1.3.6.1.4.1.32473.1.3 %TIME%\r\n" +
		"1.3.6.1.4.1.32473.1.4 %RECORDID%\r\n" +
		"1.3.6.1.4.1.32473.1.5 %ALERTFIELDS%\r\n" +
		"1.3.6.1.4.1.32473.1.6 %DETAILLINK%\r\n";

	private static final String SYSUPTIME_OID = "1.3.6.1.2.1.1.3.0";
	private static final String SNMPTRAPOID_OID = "1.3.6.1.6.3.1.1.4.1.0";

	/** @see Email#toTemplateName(String) */
	public static String toTemplateName(String name)
	{
		return Email.toTemplateName(name);
	}

	/** @return the template names, "default" first */
	public static String[] getTemplateNames()
	{
		return Boot.getAlerts(false).getTemplateNames(Alerts.SNMP);
	}

	/** @see Alerts#getTemplate(int, String) */
	public static String getTemplate(String name)
	{
		return Boot.getAlerts(false).getTemplate(Alerts.SNMP, name);
	}

	public static void modifyTemplate(String name, String text)
	{
		Alerts.saveTemplate(Alerts.SNMP, name, text == null ? "" : text);
	}

	public static void deleteTemplate(String name)
	{
		Alerts.saveTemplate(Alerts.SNMP, name, null);
	}

	/**
	 * Sends one trap.
	 * @param target host[:port] of the trap receiver, port 162 when none
	 * @param version 1 for SNMP v1, else v2c
	 * @param text the filled-in template
	 * @return null when sent, else what went wrong
	 */
	static String send(String target, String community, int version, String text)
	{
		DatagramSocket socket = null;
		try
		{
			String host = target.trim();
			int port = 162;
			int colon = host.lastIndexOf(':');
			if (colon > 0 && host.indexOf(':') == colon)
			{
				port = Integer.parseInt(host.substring(colon + 1).trim());
				host = host.substring(0, colon).trim();
			}
			InetAddress addr = InetAddress.getByName(host);
			socket = new DatagramSocket();
			socket.connect(addr, port);

			String trapOid = DEFAULT_TRAP_OID;
			Vector binds = new Vector();
			StringTokenizer lines = new StringTokenizer(text, "\r\n");
			while (lines.hasMoreTokens())
			{
				String line = lines.nextToken().trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				int sp = line.indexOf(' ');
				String first = sp < 0 ? line : line.substring(0, sp);
				String rest = sp < 0 ? "" : line.substring(sp + 1).trim();
				if (first.equalsIgnoreCase("trap"))
					trapOid = rest;
				else
					binds.addElement(varBind(oid(first), tlv(0x04, rest.getBytes("UTF-8"))));
			}

			PriraVik server = Boot.getServer();
			long uptime = (server == null ? 0 : server.getUptime()) / 10;	// hundredths of a second
			byte[] pdu;
			if (version == 1)
			{
				// v1: enterprise and specific trap from the trap OID (RFC 3584 3.2)
				int[] arcs = parseOid(trapOid);
				int specific = arcs[arcs.length - 1];
				int cut = (arcs.length > 2 && arcs[arcs.length - 2] == 0) ? arcs.length - 2 : arcs.length - 1;
				int[] enterprise = new int[cut];
				System.arraycopy(arcs, 0, enterprise, 0, cut);
				InetAddress local = socket.getLocalAddress();
				byte[] agent = (local instanceof Inet4Address && !local.isAnyLocalAddress()) ? local.getAddress() : new byte[4];
				pdu = tlv(0xA4, concat(new byte[][] { tlv(0x06, encodeOid(enterprise)), tlv(0x40, agent),
					integer(0x02, 6), integer(0x02, specific), integer(0x43, uptime & 0xffffffffL),
					tlv(0x30, concat((byte[][])Util.renderVector(binds, byte[].class))) }));
			}
			else
			{
				Vector all = new Vector();
				all.addElement(varBind(oid(SYSUPTIME_OID), integer(0x43, uptime & 0xffffffffL)));
				all.addElement(varBind(oid(SNMPTRAPOID_OID), oid(trapOid)));
				all.addAll(binds);
				pdu = tlv(0xA7, concat(new byte[][] { integer(0x02, new Random().nextInt() & 0x7fffffff), integer(0x02, 0), integer(0x02, 0),
					tlv(0x30, concat((byte[][])Util.renderVector(all, byte[].class))) }));
			}
			byte[] message = tlv(0x30, concat(new byte[][] { integer(0x02, version == 1 ? 0 : 1),
				tlv(0x04, community.getBytes("UTF-8")), pdu }));
			socket.send(new DatagramPacket(message, message.length));
			return null;
		}
		catch (Exception e)
		{
			return e.toString();
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}

	private static byte[] varBind(byte[] oid, byte[] value)
	{
		return tlv(0x30, concat(new byte[][] { oid, value }));
	}

	private static byte[] oid(String s)
	{
		return tlv(0x06, encodeOid(parseOid(s)));
	}

	private static int[] parseOid(String s)
	{
		StringTokenizer st = new StringTokenizer(s.trim(), ".");
		int[] arcs = new int[st.countTokens()];
		for (int i = 0; i < arcs.length; i++)
			arcs[i] = Integer.parseInt(st.nextToken());
		if (arcs.length < 2)
			throw new IllegalArgumentException("bad OID " + s);
		return arcs;
	}

	/** BER contents of an OBJECT IDENTIFIER: 40 * first + second, then each arc in base 128. */
	private static byte[] encodeOid(int[] arcs)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		base128(out, 40L * arcs[0] + arcs[1]);
		for (int i = 2; i < arcs.length; i++)
			base128(out, arcs[i] & 0xffffffffL);
		return out.toByteArray();
	}

	private static void base128(ByteArrayOutputStream out, long v)
	{
		int n = 1;
		while ((v >> (7 * n)) != 0)
			n++;
		for (int i = n - 1; i >= 0; i--)
			out.write((int)((v >> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
	}

	/** An integer type (INTEGER, TimeTicks) in the fewest two's-complement bytes. */
	private static byte[] integer(int tag, long v)
	{
		int n = 1;
		while (n < 8 && !(v >= -(1L << (8 * n - 1)) && v < (1L << (8 * n - 1))))
			n++;
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[n - 1 - i] = (byte)(v >> (8 * i));
		return tlv(tag, b);
	}

	/** Tag, BER length (short form below 128, else 0x80 | count, then the bytes), contents. */
	private static byte[] tlv(int tag, byte[] contents)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = contents.length;
		if (len < 128)
			out.write(len);
		else
		{
			int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				out.write(len >> (8 * i));
		}
		out.write(contents, 0, contents.length);
		return out.toByteArray();
	}

	private static byte[] concat(byte[][] parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; parts != null && i < parts.length; i++)
			out.write(parts[i], 0, parts[i].length);
		return out.toByteArray();
	}
}
