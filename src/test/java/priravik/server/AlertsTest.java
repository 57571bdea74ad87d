/*
 * Tests alerts end to end against the running server, and tests the alert helpers in isolation. A
 * background SMTP server on a loopback port records each mail. The BER helpers tlvs, oid and
 * varBinds pull apart SNMP trap datagrams received on a loopback UDP socket, so both outputs of an
 * alert can be checked field by field. setUp points the shared global settings at the test's mail
 * server and sets latency and download thresholds, keeping the old values for tearDown to write
 * back. The remaining tests call Alert.check, SendEmail and SNMPTrap directly to pin down levels,
 * line endings and the v1 trap layout.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Alerts (J10): the alert and template pages, the test e-mail, and an alert raised by a saved
 * result that crosses its threshold, which mails through an SMTP server in the test and sends a
 * trap to a UDP socket in the test.
 */
class AlertsTest
{
	static TestServer.Client admin;
	static Smtp smtp;
	/**
	 * The global settings that setUp overwrites, in the order setGlobals takes them.
	 */
	static String[] saved;

	@BeforeAll
	static void setUp() throws Exception
	{
		admin = new TestServer.Client().admin();
		smtp = new Smtp();
		// the mail server and the latency thresholds of the global settings; restored after
		GlobalSettings gs = Boot.getGlobalSettings(true);
		// The thresholds are longs kept as text, so one string array can hold every saved value.
		saved = new String[] { gs.getAlertMailServer(), gs.getAlertMailUser(), gs.getAlertMailPassword(), gs.getAlertMailFrom(),
			"" + gs.getDatabaseThresholdWarningL("speed.latency"), "" + gs.getDatabaseThresholdCriticalL("speed.latency"),
			"" + gs.getDatabaseThresholdWarningL("speed.download"), "" + gs.getDatabaseThresholdCriticalL("speed.download") };
		// Latency warns at 100 and is critical at 400. Download warns at 1000 and is critical at
		// 500, because higher is better there, as the level checks below confirm.
		setGlobals("127.0.0.1:" + smtp.ss.getLocalPort(), "mailer", "secret", "alerts@example.com", "100", "400", "1000", "500");
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		setGlobals(saved);
		smtp.ss.close();
	}

	/**
	 * Arguments, in order: mail server, user, password, sender, then the warning and critical
	 * thresholds for latency and for download. The settings are saved once all are set.
	 */
	static void setGlobals(String... v)
	{
		GlobalSettings gs = Boot.getGlobalSettings(true);
		gs.setAlertMailServer(v[0]);
		gs.setAlertMailUser(v[1]);
		gs.setAlertMailPassword(v[2]);
		gs.setAlertMailFrom(v[3]);
		gs.setDatabaseThresholdWarningL("speed.latency", Long.parseLong(v[4]));
		gs.setDatabaseThresholdCriticalL("speed.latency", Long.parseLong(v[5]));
		gs.setDatabaseThresholdWarningL("speed.download", Long.parseLong(v[6]));
		gs.setDatabaseThresholdCriticalL("speed.download", Long.parseLong(v[7]));
		gs.save(null, null, null);
	}

	@Test
	void aResultOverItsThresholdRaisesTheAlertByMailAndTrap() throws Exception
	{
		String name = "Latency" + System.nanoTime();
		TestServer.Reply r = admin.get("/myspeed/admin/newalert?name=" + name);
		assertTrue(r.location.contains("/myspeed/admin/alert?id="), r.location);
		String id = TestServer.param(r.location, "id");
		try (DatagramSocket traps = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			// The timeout makes receive fail rather than hang the test if no trap comes.
			traps.setSoTimeout(15000);
			r = admin.post("/myspeed/admin/alert", form("id", id, "name", name, "enabled", "yes", "plugin", "speed", "testspecid", "0",
				"fields", "speed.latency", "oncritical", "yes", "onwarning", "yes", "email", "yes", "emailto", "ops@example.com",
				"emailtemplate", "default", "snmp", "yes", "snmptarget", "127.0.0.1:" + traps.getLocalPort(),
				"snmpcommunity", "hdcomm", "snmpversion", "2", "snmptemplate", "default"));
			assertEquals("/myspeed/admin/alertselect", r.location);
			String page = admin.page("/myspeed/admin/alert?id=" + id);
			assertTrue(page.contains("value=\"127.0.0.1:" + traps.getLocalPort() + "\"") && page.contains("value=\"speed.latency\""), page);

			// This report raises the alert. Latency 150 is past the warning threshold of 100 but
			// under the critical 400, and download 5000 is clear of both of its thresholds. The
			// returned record is later compared with the trap's binding.
			String record = "" + TestServer.report("plugin", "speed", "download", "5000", "latency", "150");

			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			traps.receive(p);
			// The datagram is one SEQUENCE whose contents are the version, the community and the
			// PDU.
			List<byte[][]> msg = tlvs(Arrays.copyOf(p.getData(), p.getLength()));
			List<byte[][]> fields = tlvs(msg.get(0)[1]);
			// Version value 1 in the message means SNMP v2c.
			assertEquals(1, fields.get(0)[1][0], "v2c");
			assertEquals("hdcomm", new String(fields.get(1)[1]));
			// Tag 0xA7 marks the SNMPv2 trap PDU.
			assertEquals(0xA7, fields.get(2)[0][0] & 0xff);
			// The fourth element of the PDU, after request id, error status and error index, holds
			// the variable bindings.
			Map<String, String> binds = varBinds(tlvs(fields.get(2)[1]).get(3)[1]);
			assertEquals(SNMPTrap.DEFAULT_TRAP_OID, binds.get("1.3.6.1.6.3.1.1.4.1.0"));
			assertEquals(name, binds.get("1.3.6.1.4.1.32473.1.1"));
			assertEquals("Warning", binds.get("1.3.6.1.4.1.32473.1.2"));
			assertEquals(record, binds.get("1.3.6.1.4.1.32473.1.4"));
			assertEquals("speed.latency=150 (Warning)", binds.get("1.3.6.1.4.1.32473.1.5"));
		}
		finally
		{
			admin.get("/myspeed/admin/deletealert?id=" + id + "&confirm=yes");
		}
		// The poll waits up to 15 seconds; null means no mail reached the test server.
		String mail = smtp.mails.poll(15, TimeUnit.SECONDS);
		assertNotNull(mail, "no alert mail");
		assertTrue(mail.contains("Subject: " + name + " (Warning)\r\n") && mail.contains("To: ops@example.com"), mail);
		assertTrue(mail.contains("Fields over their thresholds: speed.latency=150 (Warning)"), mail);
		// After deletion the server no longer knows the alert's id.
		assertEquals(null, Boot.getAlerts(false).getAlertById(Integer.parseInt(id)));
	}

	@Test
	void testEmailLogsInAndReportsTheServersAnswer() throws Exception
	{
		TestServer.Reply r = admin.post("/myspeed/admin/testemail", form("emailto", "me@example.com"));
		assertEquals("OK", r.body.trim());
		String mail = smtp.mails.poll(5, TimeUnit.SECONDS);
		// The test server puts the decoded AUTH LOGIN credentials in front of the mail, proving
		// the configured user and password were used.
		assertTrue(mail.startsWith("user=mailer pass=secret\n") && mail.contains("Test Email") && mail.contains("To: me@example.com"), mail);

		smtp.rcptReply = "550-no such user\r\n550 here";
		try
		{
			r = admin.post("/myspeed/admin/testemail", form("emailto", "nobody@example.com"));
		}
		finally
		{
			// Reset in finally because smtp is shared by every test in the class.
			smtp.rcptReply = "250 OK";
		}
		assertTrue(r.body.startsWith("ERR/") && r.body.contains("no such user here (code 550)"), r.body);
		// a reply code alone, with no text
		smtp.rcptReply = "250";
		try
		{
			assertEquals("OK", admin.post("/myspeed/admin/testemail", form("emailto", "me@example.com")).body.trim());
			assertNotNull(smtp.mails.poll(5, TimeUnit.SECONDS));
		}
		finally
		{
			smtp.rcptReply = "250 OK";
		}
		// A blank address gets an ERR/ reply that asks for one.
		assertTrue(admin.post("/myspeed/admin/testemail", form("emailto", " ")).body.startsWith("ERR/Please enter"));
	}

	@Test
	void aMailKeepsTheBlankLinesBetweenItsParagraphs() throws Exception
	{
		// doSendEmail returns null on success. The body mixes CRLF and bare LF line ends, and both
		// blank lines must come out as CRLF CRLF.
		assertNull(new SendEmail("127.0.0.1:" + smtp.ss.getLocalPort(), false, null, null, new String[] { "me@example.com" }, null,
			"alerts@example.com", "Paragraphs", "First.\r\n\r\nSecond.\n\nThird.", 5000).doSendEmail());
		String mail = smtp.mails.poll(5, TimeUnit.SECONDS);
		assertTrue(mail.endsWith("\r\n\r\nFirst.\r\n\r\nSecond.\r\n\r\nThird.\r\n"), mail);
	}

	@Test
	void aBlankNewTemplateNameLeadsBackToTheTemplates() throws Exception
	{
		// A name that is only a space (+ in the query) or empty creates no template and leads back
		// to the list.
		assertEquals("/myspeed/admin/emailtemplateselect", admin.get("/myspeed/admin/newemailtemplate?name=+").location);
		assertEquals("/myspeed/admin/snmptemplateselect", admin.get("/myspeed/admin/newsnmptemplate?name=").location);
	}

	@Test
	void levelFollowsTheFieldsDirectionAndTheLevelsAsked() throws Exception
	{
		// The level checks below rely on the server being up with the thresholds set in setUp.
		TestServer.start();
		Alert a = new Alert(-5, "rules");
		a.setWebSettings(new KeyValueLine("enabled=yes&plugin=speed&oncritical=yes&onwarning=yes&oninfo=yes", "&"));
		// Levels: 0 no alert, 1 informational, 2 warning, 3 critical. Latency 99 is under the
		// warning threshold of 100, so with oninfo set the result is informational.
		assertEquals(1, level(a, "download=2000&latency=99"));
		assertEquals(2, level(a, "download=2000&latency=100"), "at the threshold");
		assertEquals(3, level(a, "download=2000&latency=400"));
		assertEquals(2, level(a, "download=1000&latency=10"), "higher is better");
		assertEquals(3, level(a, "download=499&latency=150"), "the worst field wins");
		// A value of -1 counts as no value, not as a very low latency or download.
		assertEquals(1, level(a, "download=-1&latency=-1"), "no value");

		a.setWebSettings(new KeyValueLine("enabled=yes&plugin=speed&fields=speed.download&oncritical=yes", "&"));
		// With fields set, only speed.download is watched. 800 is a warning, and warnings are not
		// asked for, so the level is 0.
		assertEquals(0, level(a, "download=800&latency=900"), "only critical is asked for, latency not watched");
		assertEquals(3, level(a, "download=400&latency=10"));
		a.setWebSettings(new KeyValueLine("plugin=speed&oncritical=yes", "&"));
		// Without enabled=yes, even a critical download gives 0.
		assertEquals(0, level(a, "download=400"), "disabled");
	}

	static int level(Alert a, String post)
	{
		// The post gets the speed plugin and is turned into a PluginTest as a report would be. The
		// record carries only the test definition id.
		KeyValueLine kvl = new KeyValueLine("plugin=speed&" + post, "&");
		PluginTest test = PluginTest.fromNetString(System.currentTimeMillis(), "127.0.0.1", "x", kvl, "plugin=speed&" + post, false);
		MasterFileRecord mfr = new MasterFileRecord();
		mfr.nTestSpecId = test.getTestSpecId();
		return a.check(mfr, test, new StringBuffer());
	}

	@Test
	void v1TrapCarriesEnterpriseAndSpecificTrap() throws Exception
	{
		try (DatagramSocket traps = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			traps.setSoTimeout(5000);
			// send returns null on success and an error text otherwise. The trap line's last
			// number, 7, becomes the specific trap, and the OID before its last two numbers
			// becomes the enterprise. Lines starting with # are comments, and each later line
			// binds an OID to text.
			assertNull(SNMPTrap.send("127.0.0.1:" + traps.getLocalPort(), "pub", 1,
				"# a v1 trap\r\ntrap 1.3.6.1.4.1.32473.2.0.7\r\n\r\n1.3.6.1.4.1.32473.2.1 hello there"));
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			traps.receive(p);
			List<byte[][]> fields = tlvs(tlvs(Arrays.copyOf(p.getData(), p.getLength())).get(0)[1]);
			assertEquals(0, fields.get(0)[1][0], "v1");
			// 0xA4 is the v1 Trap-PDU, laid out as enterprise, agent address, generic trap,
			// specific trap, timestamp and bindings. Generic 6 marks an enterprise-specific trap.
			assertEquals(0xA4, fields.get(2)[0][0] & 0xff);
			List<byte[][]> pdu = tlvs(fields.get(2)[1]);
			assertEquals("1.3.6.1.4.1.32473.2", oid(pdu.get(0)[1]));
			assertEquals(6, pdu.get(2)[1][0]);
			assertEquals(7, pdu.get(3)[1][0]);
			assertEquals(Map.of("1.3.6.1.4.1.32473.2.1", "hello there"), varBinds(pdu.get(5)[1]));
		}
		assertNotNull(SNMPTrap.send("127.0.0.1:16200", "pub", 2, "trap 1.x"), "a bad OID is reported, not thrown");
	}

	/** The BER values one after another in b, each as { tag, contents }. */
	static List<byte[][]> tlvs(byte[] b)
	{
		List<byte[][]> list = new ArrayList<>();
		for (int i = 0; i < b.length;)
		{
			byte tag = b[i++];
			// BER definite lengths: a first byte up to 0x7f is the length itself. Above that, its
			// low seven bits count the length bytes that follow, big-endian, so 0x82 0x01 0x2c
			// gives n=2 and a length of 300.
			int len = b[i++] & 0xff;
			int n = len > 0x7f ? len & 0x7f : 0;
			// len still holds the count byte, so it restarts at zero before the long form's bytes
			// are shifted in.
			if (n > 0)
				len = 0;
			while (n-- > 0)
				len = (len << 8) | (b[i++] & 0xff);
			// The contents are copied out so nested values can be parsed again with this method;
			// nothing is descended into here.
			list.add(new byte[][] { { tag }, Arrays.copyOfRange(b, i, i + len) });
			i += len;
		}
		return list;
	}

	static String oid(byte[] b)
	{
		// The first byte packs the first two arcs as 40*x+y, so 0x2b (43) gives 1.3.
		StringBuilder sb = new StringBuilder((b[0] & 0xff) / 40 + "." + (b[0] & 0xff) % 40);
		long v = 0;
		for (int i = 1; i < b.length; i++)
		{
			// Later arcs are base-128, with the high bit set on every byte but the last, so 0x81
			// 0x00 gives 128.
			v = (v << 7) | (b[i] & 0x7f);
			if ((b[i] & 0x80) == 0)
			{
				sb.append('.').append(v);
				v = 0;
			}
		}
		return sb.toString();
	}

	/** The variable bindings of a sequence: OID to text (OCTET STRING) or OID (OBJECT IDENTIFIER). */
	static Map<String, String> varBinds(byte[] seq)
	{
		Map<String, String> m = new HashMap<>();
		for (byte[][] vb : tlvs(seq))
		{
			List<byte[][]> pair = tlvs(vb[1]);
			byte[][] v = pair.get(1);
			// Bindings whose value is neither text (0x04) nor an OID (0x06) are left out of the
			// map.
			if (v[0][0] == 0x04 || v[0][0] == 0x06)
				m.put(oid(pair.get(0)[1]), v[0][0] == 0x04 ? new String(v[1]) : oid(v[1]));
		}
		return m;
	}

	/** An SMTP server of the test: takes AUTH LOGIN, queues each mail (with the login in front). */
	static class Smtp implements Runnable
	{
		/**
		 * Port 0 picks a free port, and binding to loopback keeps the server local to the test
		 * machine.
		 */
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final BlockingQueue<String> mails = new LinkedBlockingQueue<>();
		/**
		 * volatile because the tests change it while the server thread reads it.
		 */
		volatile String rcptReply = "250 OK";

		Smtp() throws Exception
		{
			// The thread is a daemon, so its accept loop does not keep the JVM alive after the
			// tests.
			Thread t = new Thread(this, "test-smtp");
			t.setDaemon(true);
			t.start();
		}

		public void run()
		{
			// Connections are served one at a time. Once tearDown closes ss, accept throws, the
			// loop sees the socket closed, and the thread ends.
			while (!ss.isClosed())
			{
				try (Socket s = ss.accept())
				{
					// ISO-8859-1 maps bytes to chars one to one, so the mail text is recorded
					// unchanged.
					talk(new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")),
						new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1"));
				}
				catch (Exception e)
				{
				}
			}
		}

		void talk(BufferedReader in, Writer out) throws Exception
		{
			// Any command not handled below gets 250 OK, so commands such as MAIL FROM simply
			// succeed.
			reply(out, "220 test ESMTP");
			String login = "";
			for (String line; (line = in.readLine()) != null;)
			{
				String cmd = line.toUpperCase();
				if (cmd.startsWith("EHLO"))
					reply(out, "250-test\r\n250-AUTH LOGIN\r\n250 OK");
				else if (cmd.equals("AUTH LOGIN"))
				{
					// Each AUTH LOGIN answer line is base64 and is decoded into the login prefix
					// that is queued with the mail.
					reply(out, "334 VXNlcm5hbWU6");
					login = "user=" + new String(Base64.getDecoder().decode(in.readLine()));
					reply(out, "334 UGFzc3dvcmQ6");
					login += " pass=" + new String(Base64.getDecoder().decode(in.readLine())) + "\n";
					reply(out, "235 OK");
				}
				else if (cmd.startsWith("RCPT"))
					reply(out, rcptReply);
				else if (cmd.equals("DATA"))
				{
					reply(out, "354 go on");
					StringBuilder mail = new StringBuilder(login);
					// The mail ends at a line holding a single dot. Lines are stored with CRLF so
					// tests can check the line endings.
					for (String l; (l = in.readLine()) != null && !l.equals(".");)
						mail.append(l).append("\r\n");
					mails.add(mail.toString());
					reply(out, "250 queued");
				}
				else if (cmd.equals("QUIT"))
				{
					reply(out, "221 bye");
					// QUIT ends this connection, and run then waits for the next one.
					return;
				}
				else
					reply(out, "250 OK");
			}
		}

		static void reply(Writer out, String s) throws Exception
		{
			out.write(s + "\r\n");
			out.flush();
		}
	}
}
