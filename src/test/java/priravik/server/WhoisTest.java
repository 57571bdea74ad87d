package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Whois (S2): DomWhois asks the servers that data/whoisservers.txt names, on port 43 (the only
 * port it uses), here the stand-in stubs/whois/WhoisServer. When port 43 is taken or may not be
 * bound (not root), the tests are skipped.
 */
class WhoisTest
{
	static Process whois;
	static File answers;

	@BeforeAll
	static void startStandIn() throws Exception
	{
		new TestServer.Client();
		try (ServerSocket probe = new ServerSocket(43))
		{
		}
		catch (Exception e)
		{
			Assumptions.abort("port 43 cannot be bound here: " + e);
		}
		answers = File.createTempFile("whois", ".txt");
		Files.writeString(answers.toPath(), "[shipped.example]\nDomain Name: SHIPPED.EXAMPLE\n\n"
			+ "[a.ref.test]\nWhois Server: whois://127.0.0.1:43\n[full a.ref.test]\nRegistrant: the referred server\n"
			+ "[nope b.test]\nDomain: b.test, short form\n[*]\nNo match for \"%s\".\n");
		whois = new ProcessBuilder("java", "-cp", "target/classes", "whois.WhoisServer", answers.toString(), "43").redirectErrorStream(true)
			.redirectOutput(new File(answers + ".log")).start();
		for (long until = System.currentTimeMillis() + 20000; ; Thread.sleep(100))
		{
			try (Socket s = new Socket("127.0.0.1", 43))
			{
				break;
			}
			catch (Exception e)
			{
				if (System.currentTimeMillis() > until)
					throw e;
			}
		}
	}

	@AfterAll
	static void stopStandIn()
	{
		if (whois != null)
			whois.destroy();
	}

	/** The lines DomWhois gets for a name, waiting for its lookup thread. */
	static String lookup(String name) throws Exception
	{
		for (long until = System.currentTimeMillis() + 20000; System.currentTimeMillis() < until; Thread.sleep(200))
		{
			DomWhois w = DomWhois.getDomWhoisFor(name);
			if (w != null)
			{
				assertNotNull(w.getLines(), "lookup of " + name + " failed");
				return String.join("\n", w.getLines());
			}
		}
		throw new AssertionError("no whois answer for " + name);
	}

	@Test
	void asksTheServerThatTheShippedListNames() throws Exception
	{
		assertEquals("Domain Name: SHIPPED.EXAMPLE\n", lookup("shipped.example"));
	}

	@Test
	void longestSuffixChoosesTheServerAndAReferralIsFollowed() throws Exception
	{
		File list = new File(Boot.dataDir(), DomWhoisRecord.SERVERS_FILE);
		byte[] shipped = Files.readAllBytes(list.toPath());
		Files.writeString(list.toPath(), "# test list\n*|localhost|%s|-\n.test|localhost|nope %s\n.ref.test|localhost||whois server:\n"
			+ "referral.invalid|127.0.0.1|full %s|-\n");
		try
		{
			DomWhoisRecord.reboot();
			assertEquals("Registrant: the referred server", lookup("a.ref.test"));
			assertEquals("Domain: b.test, short form", lookup("b.test"));
			assertEquals("No match for \"other.name\".", lookup("other.name"));
			assertEquals(Arrays.asList("127.0.0.1", null), Arrays.asList(DomWhoisRecord.getLine(new String[] { "x", "  Refer: http://127.0.0.1:8043/x" }, "refer:"),
				DomWhoisRecord.getLine(new String[] { "refer:" }, "refer:")));
		}
		finally
		{
			Files.write(list.toPath(), shipped);
			DomWhoisRecord.reboot();
		}
	}
}
