/*
 * Checks that the shared test server starts and that a client with no login gets the login page,
 * status 200, with its user and pass fields.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BootTest
{
	@Test
	void startsAndServesTheLoginPage() throws Exception
	{
		TestServer.Reply r = new TestServer.Client().get("/myspeed/login");
		assertEquals(200, r.status);
		assertTrue(r.body.contains("name=\"user\"") && r.body.contains("name=\"pass\""), r.body);
	}
}
