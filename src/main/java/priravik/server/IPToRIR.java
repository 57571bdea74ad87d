package priravik.server;

import com.visualware.ip.IP;

/**
 * IPv4 addresses as numbers (a.b.c.d is a*2^24 + b*2^16 + c*2^8 + d) and back, and the
 * registry an address belongs to: 0 for the private and special-use ranges (RFC 1918 private
 * networks, loopback, link-local, shared address space, "this network", protocol assignments,
 * documentation and benchmarking networks, multicast and reserved), -1 when it is unknown. No
 * table of the public blocks per registry is held, so a public address gives -1 too; the server
 * only tells private from public.
 */
public class IPToRIR
{
	/** { first address, prefix length } of the ranges that are not public. */
	private static final long[][] PRIVATE = {
		{ num(0, 0, 0, 0), 8 },
		{ num(10, 0, 0, 0), 8 },
		{ num(100, 64, 0, 0), 10 },
		{ num(127, 0, 0, 0), 8 },
		{ num(169, 254, 0, 0), 16 },
		{ num(172, 16, 0, 0), 12 },
		{ num(192, 0, 0, 0), 24 },
		{ num(192, 0, 2, 0), 24 },
		{ num(192, 168, 0, 0), 16 },
		{ num(198, 18, 0, 0), 15 },
		{ num(198, 51, 100, 0), 24 },
		{ num(203, 0, 113, 0), 24 },
		{ num(224, 0, 0, 0), 4 },
		{ num(240, 0, 0, 0), 4 },
	};

	private static long num(int a, int b, int c, int d)
	{
		return ((long) a << 24) | (b << 16) | (c << 8) | d;
	}

	/** The number of a dotted IPv4 address, or -1 when ip is not one. */
	public static long ipToNum(String ip)
	{
		if (!IP.isNum(ip))
			return -1;
		String[] p = ip.trim().split("\\.");
		return num(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
	}

	/**
	 * The dotted address of the low 32 bits of n. The flag is taken by the callers' forms of the
	 * call; an IPv4 number reads the same either way.
	 */
	public static String numToIP(long n, boolean bFull)
	{
		return ((n >> 24) & 0xFF) + "." + ((n >> 16) & 0xFF) + "." + ((n >> 8) & 0xFF) + "." + (n & 0xFF);
	}

	/** 0 for a private or special-use address, -1 for any other (registry not known). */
	public static int getRIR(String ip)
	{
		long n = ipToNum(ip);
		if (n < 0)
			return -1;
		for (int i = 0; i < PRIVATE.length; i++)
		{
			if ((n >> (32 - PRIVATE[i][1])) == (PRIVATE[i][0] >> (32 - PRIVATE[i][1])))
				return 0;
		}
		return -1;
	}
}
