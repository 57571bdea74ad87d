package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Whois (S2): DomWhois asks the servers that data/whoisservers.txt names, on port 43 (the only
 * port it uses), here the stand-in stubs/whois/WhoisServer. When port 43 is taken or may not be
 * bound (not root), the test is skipped.
 */
class WhoisTest
{
	static Process whois;

	@BeforeAll
	static void startStandIn() throws Exception
	{
		TestServer.start();
		try (ServerSocket probe = new ServerSocket(43))
		{
		}
		catch (Exception e)
		{
			Assumptions.abort("port 43 cannot be bound here: " + e);
		}
		File answers = File.createTempFile("whois", ".txt");
		Files.writeString(answers.toPath(), "[shipped.example]\nDomain Name: SHIPPED.EXAMPLE\n\n"
			+ "[a.ref.test]\nWhois Server: whois://127.0.0.1:43\n[full a.ref.test]\nRegistrant: the referred server\n"
			+ "[*]\nNo match for \"%s\".\n");
		whois = new ProcessBuilder("java", "-cp", "target/classes", "whois.WhoisServer", answers.toString(), "43").redirectErrorStream(true)
			.redirectOutput(new File(answers + ".log")).start();
		TestServer.poll(() -> {
			new Socket("127.0.0.1", 43).close();
			return true;
		}, "the whois stand-in");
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
		TestServer.poll(() -> DomWhois.getDomWhoisFor(name) != null, "the whois answer for " + name);
		String[] lines = DomWhois.getDomWhoisFor(name).getLines();
		assertNotNull(lines, "lookup of " + name + " failed");
		return String.join("\n", lines);
	}

	/** The shipped list, then one where the longest suffix chooses the server, which refers to another. */
	@Test
	void asksTheServerThatTheListNamesAndFollowsAReferral() throws Exception
	{
		assertEquals("Domain Name: SHIPPED.EXAMPLE\n", lookup("shipped.example"));

		File list = new File(Boot.dataDir(), DomWhoisRecord.SERVERS_FILE);
		byte[] shipped = Files.readAllBytes(list.toPath());
		Files.writeString(list.toPath(), "# test list\n*|localhost|%s|-\n.test|localhost|nope %s\n.ref.test|localhost||whois server:\n"
			+ "referral.invalid|127.0.0.1|full %s|-\n");
		try
		{
			DomWhoisRecord.reboot();
			assertEquals("Registrant: the referred server", lookup("a.ref.test"));
		}
		finally
		{
			Files.write(list.toPath(), shipped);
			DomWhoisRecord.reboot();
		}
	}
}
