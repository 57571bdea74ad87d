/*
 * Drives the running test server through an admin client. The first test follows the main menu's
 * redirect to the admin home, checks the page for the version, licence days, task count and links,
 * then fetches the pie chart URL embedded in the page and decodes it as an image. The second test
 * calls the pie endpoint directly with chosen size, values and colours, samples pixels to check
 * where the slices fall, and checks that bad parameters give 404.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The admin home page with its monitor counters, and its pie chart. */
class AdminHomeTest
{
	@Test
	void showsTheHomePageWithItsCountersAndPie() throws Exception
	{
		TestServer.Client c = new TestServer.Client().admin();
		// The main menu answers with a redirect, so location holds the target path and there is no
		// page body to read.
		assertEquals("/myspeed/admin", c.get("/myspeed/mainmenu").location);
		String page = c.page("/myspeed/admin");
		assertTrue(page.contains("Version " + Boot.appVer()), page);
		assertTrue(page.contains("days remaining"), page);
		assertTrue(page.matches("(?s).*\\d+ tasks:.*"), page);
		assertTrue(page.contains("/myspeed/db/historyitem?plugin=speed"), page);
		assertTrue(page.contains("href=\"/myspeed/admin/publishwizard?type=ra&step=2&show=monitor\""), page);

		// The pie URL runs from its path up to the closing quote of the attribute it sits in, so
		// it is requested exactly as the page links it.
		int i = page.indexOf("/myspeed/createpie?");
		String pie = page.substring(i, page.indexOf('"', i));
		TestServer.Reply r = c.get(pie);
		assertEquals(200, r.status);
		// Decoding the reply proves it is a readable image, here 80 pixels wide.
		assertEquals(80, ImageIO.read(new ByteArrayInputStream(r.bytes)).getWidth());
	}

	/** Each value gets a slice in its colour; bad parameters give 404. */
	@Test
	void drawsThePieFromItsParameters() throws Exception
	{
		TestServer.Client c = new TestServer.Client().admin();
		// %23 is an encoded '#', so the two colours arrive in two notations, '#ff0000' and
		// '0x0000ff', and both must be accepted.
		TestServer.Reply r = c.get("/myspeed/createpie?wd=100&ht=60&vals=1,3&cols=%23ff0000,0x0000ff");
		assertEquals(200, r.status);
		assertEquals("GIF", r.body.substring(0, 3));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.bytes));
		assertEquals(100, img.getWidth());
		assertEquals(60, img.getHeight());
		// the slices start at 12 o'clock and run clockwise: a quarter in red, the rest in blue
		assertEquals(0xff0000, img.getRGB(60, 20) & 0xffffff);
		assertEquals(0x0000ff, img.getRGB(40, 40) & 0xffffff);
		assertEquals(0xffffff, img.getRGB(2, 2) & 0xffffff);

		// Rejected requests: fewer colours than values, a zero width, a non-numeric value, and no
		// colours at all each give 404.
		assertEquals(404, c.get("/myspeed/createpie?wd=100&ht=60&vals=1,3&cols=%23ff0000").status);
		assertEquals(404, c.get("/myspeed/createpie?wd=0&ht=60&vals=1&cols=%23ff0000").status);
		assertEquals(404, c.get("/myspeed/createpie?wd=10&ht=60&vals=x&cols=%23ff0000").status);
		assertEquals(404, c.get("/myspeed/createpie?wd=10&ht=60&vals=1").status);
	}
}
