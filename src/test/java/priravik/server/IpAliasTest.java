/*
 * Drives the IP alias admin pages through the shared server and checks the stored aliases in two
 * ways: through Boot's IPAliases, and through a newly built IPAliases that reads what was saved.
 * The first test takes one alias through add, list, modify and delete, including error answers.
 * The second renames the six field headings and the group-by setting, then checks the lookups
 * IPAliases answers by address. It puts the old headings and grouping back in finally so other
 * tests see them unchanged.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** IP aliases: the alias pages, headings and grouping, and the aliases file. */
class IpAliasTest
{
	/**
	 * Logged in as admin once and shared by both tests.
	 */
	static TestServer.Client admin;

	@BeforeAll
	static void start() throws Exception
	{
		admin = new TestServer.Client().admin();
	}

	@Test
	void aliasIsAddedShownModifiedAndDeleted() throws Exception
	{
		String ip = "10.77.0.1";
		// field2 is left empty to show an empty cell in the list. field6 holds an ampersand to
		// check that the list escapes it as &amp;.
		TestServer.Reply r = admin.post("/myspeed/admin/updateipalias", form("ipalias", ip, "field1", "Office A", "field2", "",
			"field3", "3", "field4", "4", "field5", "5", "field6", "a&b"));
		// A successful update redirects to the alias list.
		assertTrue(r.location.endsWith("/myspeed/admin/ipaliaslist"), r.location);
		String list = admin.get("/myspeed/admin/ipaliaslist").body;
		assertTrue(list.contains("updateipalias?ipalias=" + ip + "\">modify</a>") && list.contains("<td>Office A</td> <td></td> <td>3</td>"), list);
		assertTrue(list.contains("<td>a&amp;b</td>"), list);
		String page = admin.get("/myspeed/admin/updateipalias?ipalias=" + ip).body;
		// On the modify page the address is shown read-only, so only the fields can change.
		assertTrue(page.contains("value=\"" + ip + "\" readonly") && page.contains("name=\"field1\" value=\"Office A\""), page);

		// Only field1 is posted here; the other five fields are not sent at all.
		admin.post("/myspeed/admin/updateipalias", form("ipalias", ip, "field1", "Office B"));
		IPAlias a = Boot.getIPALIASes(false).getIpAliasByIp(ip);
		assertEquals("Office B", a.getField1());
		// In memory the unposted field reads as "blank", while the copy read back from storage
		// gives null for field 2.
		assertEquals("blank", a.getField6(), "a field not posted is left empty");
		// what was saved reads back the same
		IPAlias read = new IPAliases().getIpAliasByIp(ip);
		assertEquals("Office B", read.getField1());
		assertNull(read.getField(2));

		// Deleting an alias answers with a 302 redirect.
		assertEquals(302, admin.get("/myspeed/admin/deleteipalias?ipalias=" + ip).status);
		assertFalse(admin.get("/myspeed/admin/ipaliaslist").body.contains(ip));
		assertNull(new IPAliases().getIpAliasByIp(ip));
		// Deleting the same address again gives a body naming the address followed by " not
		// found".
		assertEquals(ip + " not found", admin.get("/myspeed/admin/deleteipalias?ipalias=" + ip).body);
		// An alias that is not a valid address is refused with a body of its own.
		assertEquals(" specified ip is invalid", admin.post("/myspeed/admin/updateipalias", form("ipalias", "no.such")).body);
	}

	@Test
	void headingsNameTheFieldsAndGroupingPicksTheFieldByItsHeading() throws Exception
	{
		// The current headings and group-by value are saved first so finally can restore all
		// seven.
		String[] old = { INI.getIPAliasField1Name(), INI.getIPAliasField2Name(), INI.getIPAliasField3Name(),
			INI.getIPAliasField4Name(), INI.getIPAliasField5Name(), INI.getIPAliasField6Name(), INI.getIPAliasGroup() };
		String ip = "10.77.0.2";
		try
		{
			admin.post("/myspeed/admin/ipaliasheadings", form("field1", "Site", "field2", "Dept", "field3", "F3", "field4", "F4", "field5", "F5", "field6", "F6"));
			assertTrue(admin.get("/myspeed/admin/ipaliasheadings").body.contains("name=\"field2\" value=\"Dept\""));
			assertTrue(admin.get("/myspeed/admin/ipaliaslist").body.contains("<td><b>Site</b></td>"));
			// Grouping is chosen by a heading's name, here Dept, not by a field number.
			admin.post("/myspeed/admin/ipaliasgroup", form("ipaliasgroupby", "Dept"));
			assertTrue(admin.get("/myspeed/admin/ipaliasgroup").body.contains("<option value=\"Dept\" selected>"));

			admin.post("/myspeed/admin/updateipalias", form("ipalias", ip, "field1", "Leeds", "field2", "Sales"));
			IPAliases aliases = Boot.getIPALIASes(false);
			// Grouping by Dept gives field2's value for the address, Sales.
			assertEquals("Sales", aliases.getIpAliasGroup(ip, INI.getIPAliasGroup()));
			// Both an empty field and None give "" as the group.
			assertEquals("", aliases.getIpAliasGroup(ip, "F3"), "an empty field is no group");
			assertEquals("", aliases.getIpAliasGroup(ip, "None"));
			assertEquals("Leeds", aliases.getIpAliasField1(ip));
			// An empty field shows the address itself, and so does an address with no alias.
			assertEquals(ip, aliases.getIpAliasField3(ip), "an empty field shows the address");
			assertEquals("10.77.0.3", aliases.getIpAliasField1("10.77.0.3"));
			// The record joins only non-empty fields, each as "heading: value", separated by ", ".
			assertEquals("Site: Leeds, Dept: Sales", aliases.getIpAliasRecord(ip));
		}
		finally
		{
			admin.get("/myspeed/admin/deleteipalias?ipalias=" + ip);
			admin.post("/myspeed/admin/ipaliasheadings", form("field1", old[0], "field2", old[1], "field3", old[2], "field4", old[3], "field5", old[4], "field6", old[5]));
			admin.post("/myspeed/admin/ipaliasgroup", form("ipaliasgroupby", old[6]));
		}
	}
}
