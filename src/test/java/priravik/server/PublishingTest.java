/*
 * Exercises publishing on the running server through an admin and an anonymous client. It covers
 * the publish wizard for applet pages and agent pages, the custom page wizard, applet configs kept
 * as .bin files, and publish templates read from zip files. One test spec is made before all tests
 * and shared, and the publish helper drives the wizard's last step and waits out its build. Each
 * test removes the pages and configs it makes, so later tests and reruns find the addresses free.
 * Pages are checked by the markup they carry, and files under Boot.wwwDir and the templates
 * directory are checked on disk.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Publishing: the publish wizard (applet and agent pages), custom pages, applet configs. */
class PublishingTest
{
	static TestServer.Client admin, anon;
	/**
	 * The test spec that every publication here runs, made once in start().
	 */
	static int spec;

	@BeforeAll
	static void start() throws Exception
	{
		admin = new TestServer.Client().admin();
		anon = new TestServer.Client();
		spec = Integer.parseInt(admin.newTest("pub-test-" + System.nanoTime()));
	}

	/** Step 5 of the wizard; the page of its outcome, after the wait page while it builds. */
	static String publish(String query) throws Exception
	{
		// Step 5 must redirect with 302 to publishcomplete; any other status fails and shows the
		// page body.
		TestServer.Reply r = admin.get("/myspeed/admin/publishwizard?step=5&" + query);
		assertEquals(302, r.status, r.body);
		assertTrue(r.location.contains("/myspeed/admin/publishcomplete?id="), r.location);
		// A one-element array lets the lambda keep the last page it fetched.
		String[] page = new String[1];
		// Fetches the outcome page until it no longer shows "Publishing..."; TestServer.poll names
		// "the publication" if it never finishes.
		TestServer.poll(() -> !(page[0] = admin.get(r.location).body).contains("Publishing..."), "the publication");
		return page[0];
	}

	@Test
	void wizardPublishesAnAppletPageThatIsServedListedZippedAndDeleted() throws Exception
	{
		// Step 3 adds one template per request. With none chosen it offers "page" as template0,
		// then "speed" as template1, and with both chosen it moves on to step 4.
		String q = "/myspeed/admin/publishwizard?step=3&type=applet&testspecid=" + spec;
		String page = admin.get(q).body;
		// The field name shows escaped quotes because it sits inside a script string on the page.
		assertTrue(page.contains("addTemplate('page', 'testspeed.gif'") && page.contains("name=\\\"template0\\\""), page);
		assertTrue(anon.get("/myspeed/publishtemplate/page/testspeed.gif").body.startsWith("GIF"));
		page = admin.get(q + "&template0=page").body;
		assertTrue(page.contains("addTemplate('speed'") && page.contains("name=\\\"template1\\\""), page);
		TestServer.Reply r = admin.get(q + "&template0=page&template1=speed");
		assertTrue(r.location.contains("publishwizard?step=4&"), r.location);
		assertTrue(admin.get(r.location).body.contains("name=\"url\""));

		// servelocal=yes makes this server serve the page itself at /pub-e2e.html.
		page = publish("type=applet&testspecid=" + spec + "&template0=page&template1=speed&pagename=Pub+E2E&url=pub-e2e.html&servelocal=yes");
		assertTrue(page.contains("http://127.0.0.1:" + admin.m_port + "/pub-e2e.html"), page);
		// The publication id is taken from the zip download link on the outcome page.
		String pubid = page.replaceAll("(?s).*publishdownload/(\\d+)/publish.zip.*", "$1");
		// The applet config is named from the page name, with the space turned into an underscore.
		assertEquals("Pub_E2E", new Publications().getPublication(pubid).getAppletConfig());

		// served, with the config made from the page name and the speed template's settings
		page = anon.get("/pub-e2e.html").body;
		assertTrue(page.contains("<param name=\"config\" value=\"Pub_E2E\">") && page.contains("value=\"" + spec + "\""), page);
		assertTrue(admin.get("/myspeed/admin/appletconfig?config=Pub_E2E").body.contains("value=\"Speed Test\""));
		assertTrue(admin.get("/myspeed/admin/publishedpages").body.contains("deletePublishedPage('" + pubid + "')"));

		// the zip for another web server holds the page with this server as its codebase
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(admin.get("/myspeed/admin/publishdownload/" + pubid + "/publish.zip").bytes));
		// The first zip entry is the page under the template's file name, mcs.html, not under the
		// published address.
		ZipEntry e = zip.getNextEntry();
		assertEquals("mcs.html", e.getName());
		assertTrue(new String(zip.readAllBytes()).contains("codebase=\"http://127.0.0.1:" + admin.m_port + "/myspeed/\""));

		// Deleting redirects, and afterwards the listing, the served page, the zip and the config
		// file Pub_E2E.bin are all gone.
		assertEquals(302, admin.get("/myspeed/admin/deletepublishedpage?pubid=" + pubid).status);
		assertFalse(admin.get("/myspeed/admin/publishedpages").body.contains(pubid));
		assertEquals(404, anon.get("/pub-e2e.html").status);
		assertEquals(404, admin.get("/myspeed/admin/publishdownload/" + pubid + "/publish.zip").status);
		assertFalse(new File(Boot.wwwDir(), "Pub_E2E.bin").exists());
	}

	@Test
	void publishingToATakenAddressAsksFirstThenReplacesThePage() throws Exception
	{
		// The address is given with a space and in capitals, and it is stored as pub_ow.html.
		String q = "type=applet&testspecid=" + spec + "&template0=page&servelocal=yes&url=Pub+OW.HTML";
		publish(q + "&pagename=First");
		// A second publish at the same address without confirmoverwrite returns the question page
		// with 200 instead of 302, and the first publication stays.
		TestServer.Reply r = admin.get("/myspeed/admin/publishwizard?step=5&" + q + "&pagename=Second");
		assertEquals(200, r.status);
		assertTrue(r.body.contains("already published at pub_ow.html") && r.body.contains("confirmoverwrite"), r.body);
		assertEquals("First", Boot.getPublications(false).getPublicationAtURL("pub_ow.html").getName());

		// With confirmoverwrite=yes the second page replaces the first, leaving exactly one
		// publication at the address, as the loop counts.
		publish(q + "&pagename=Second&confirmoverwrite=yes");
		Publication pub = Boot.getPublications(false).getPublicationAtURL("pub_ow.html");
		assertEquals("Second", pub.getName());
		assertTrue(anon.get("/pub_ow.html").body.contains("value=\"Second\""));
		int n = 0;
		for (Publication p : Boot.getPublications(false).getPublications())
			n += "pub_ow.html".equals(p.getUrl()) ? 1 : 0;
		assertEquals(1, n);
		admin.get("/myspeed/admin/deletepublishedpage?pubid=" + pub.getPublicationId());
		// Both configs are removed by name so that reruns start without them.
		AppletConfig.deleteConfig("First");
		AppletConfig.deleteConfig("Second");
	}

	@Test
	void publishedPageAtAnAddressWithQuotesIsLinkedWhole() throws Exception
	{
		// %22 puts double quotes in the address, and the link must carry them as &quot; so that
		// the href is not cut short.
		String page = publish("type=applet&testspecid=" + spec + "&template0=page&pagename=Quoted&url=say%22hi%22.html&servelocal=yes");
		assertTrue(page.contains("<a href=\"http://127.0.0.1:" + admin.m_port + "/say&quot;hi&quot;.html\">"), page);
		// The stored URL keeps the raw quotes.
		admin.get("/myspeed/admin/deletepublishedpage?pubid=" + Boot.getPublications(false).getPublicationAtURL("say\"hi\".html").getPublicationId());
		AppletConfig.deleteConfig("Quoted");
	}

	@Test
	void agentPublicationCreatesAnAgentRunningTheTestAndItsDownloadPage() throws Exception
	{
		// type=ra publishes an agent page. It makes an agent named from the page name that runs
		// this spec continuously with a 30-minute pause and prompts for the user's name.
		String page = publish("type=ra&testspecid=" + spec + "&pagename=RA+pub&doprompt=yes&prompt=Your+name:"
			+ "&testtype=continuous&contaddpause=yes&contpause=30&url=ra-pub.html&servelocal=yes");
		assertTrue(page.contains("Remote Agent Download Page"), page);
		Publication pub = Boot.getPublications(false).getPublicationAtURL("ra-pub.html");
		Agent agent = Boot.getAgents(false).getAgent(pub.getRAAgentId());
		assertEquals("RA pub", agent.getFriendlyName());
		assertEquals(spec, agent.getTests()[0].getTestSpecId());
		// contpause is given in minutes, and the task stores milliseconds: 30 * 60000.
		assertEquals(30 * 60000L, agent.getTests()[0].getDelay());
		page = anon.get("/ra-pub.html").body;
		// The served page carries the agent id and the prompt text.
		assertTrue(page.contains("value=\"" + agent.getAgentId() + "\"") && page.contains("Your name:"), page);
		// type=1 lists agent publications.
		assertTrue(admin.get("/myspeed/admin/publishedpages?type=1").body.contains("ra-pub.html"));
		// A delete by url with a leading slash matches the stored ra-pub.html.
		admin.get("/myspeed/admin/deletepublishedpage?url=/ra-pub.html");
		assertNull(Boot.getPublications(false).getPublicationAtURL("ra-pub.html"));
	}

	@Test
	void agentPublicationInListModeRunsItsTestsWithTheirPauseThenShutsDown() throws Exception
	{
		// List mode with three tests and a 10-minute pause, with shutdown when finished.
		publish("type=ra&testspecid=" + spec + "&pagename=RA+list&doprompt=no&fname=lab&testtype=list&numtests=3&listpause=10"
			+ "&whenfinished=shutdown&url=ra-list.html&servelocal=yes");
		Publication pub = Boot.getPublications(false).getPublicationAtURL("ra-list.html");
		AgentTest[] tests = Boot.getAgents(false).getAgent(pub.getRAAgentId()).getTests();
		// The first task has type 2, three tests and a delay of 10 minutes; a second task of type
		// 3 follows it.
		assertEquals("2 3 10", tests[0].getTestType() + " " + tests[0].getNumTests() + " " + tests[0].getDelay() / 60000);
		assertEquals(3, tests[1].getTestType());
		admin.get("/myspeed/admin/deletepublishedpage?url=/ra-list.html");
	}

	@Test
	void customPageWizardWritesThePageOnceAndReplacesItOnlyWhenAsked() throws Exception
	{
		// A clock-based name means the page file does not exist yet, which matters because a
		// second save without overwrite fails.
		String name = "cp" + System.nanoTime() + ".html";
		// Step 1 returns a preview that points at custompage.html with the title, an empty logo
		// URL and the default config.
		assertTrue(admin.post("/myspeed/admin/custpagewizard", form("nextstep", "1", "title", "T1")).body.contains("custompage.html?title=T1&logourl=&appletconfig=default"));
		// save[9] holds the title's value, so the same form can be sent again with a new title.
		String[] save = { "nextstep", "2", "thisstep", "1", "appletconfig", "default", "pagename", name, "title", "T1" };
		assertTrue(admin.post("/myspeed/admin/custpagewizard", form(save)).body.contains("Custom page saved"));
		String page = anon.get("/" + name).body;
		assertTrue(page.contains("<h2>T1</h2>") && !page.contains("name=\"config\""), page);

		save[9] = "T2";
		// Saving over an existing file without overwrite reports that it could not be written, and
		// the page keeps T1.
		assertTrue(admin.post("/myspeed/admin/custpagewizard", form(save)).body.contains("could not be written"));
		assertTrue(anon.get("/" + name).body.contains("<h2>T1</h2>"));
		// Copies the form with two spare slots for overwrite=yes.
		String[] over = java.util.Arrays.copyOf(save, save.length + 2);
		over[10] = "overwrite";
		over[11] = "yes";
		assertTrue(admin.post("/myspeed/admin/custpagewizard", form(over)).body.contains("Custom page saved"));
		assertTrue(anon.get("/" + name).body.contains("<h2>T2</h2>"));
		new File(Boot.wwwDir(), name).delete();

		// The preview uses this server as its codebase and the given config as the applet's config
		// param.
		page = admin.get("/myspeed/admin/custompage.html?title=T3&appletconfig=cfgx").body;
		assertTrue(page.contains("codebase=\"http://127.0.0.1:" + admin.m_port + "\"") && page.contains("<param name=\"config\" value=\"cfgx\"/>"), page);
	}

	/** The wizard's form is posted with the right that opens it: publishing, not the agents right. */
	@Test
	void customPageWizardIsPostedWithThePublishRight() throws Exception
	{
		String name = "cpw" + System.nanoTime() % 100000;
		// One user gets only the publish right and the other only the remote agents right.
		admin.newUser(name, "pw", "adminpublish");
		admin.newUser(name + "r", "pw", "adminmodifyremotes");
		TestServer.Client pub = new TestServer.Client(), rta = new TestServer.Client();
		pub.login(name, "pw");
		rta.login(name + "r", "pw");
		assertTrue(pub.post("/myspeed/admin/custpagewizard", form("nextstep", "1", "title", "T1")).body.contains("custompage.html?title=T1"));
		// The user without the publish right is sent to the login page.
		assertEquals("/myspeed/login", rta.post("/myspeed/admin/custpagewizard", form("nextstep", "1", "title", "T1")).location);
	}

	@Test
	void customPageWizardCarriesATitleWithQuotesInItsForm() throws Exception
	{
		String page = admin.post("/myspeed/admin/custpagewizard", form("nextstep", "1", "title", "Bob's \"fast\" test")).body;
		// Single and double quotes in the title are written as &#39; and &quot; in the hidden
		// field.
		assertTrue(page.contains("<input type=\"hidden\" name=\"title\" value=\"Bob&#39;s &quot;fast&quot; test\">"), page);
	}

	@Test
	void appletConfigIsCreatedEditedPublishedAtATestAddressAndDeleted() throws Exception
	{
		// The name "Cfg E2E!" becomes cfg_e2e_: it is lower-cased, and the space and the "!"
		// become underscores.
		assertEquals(302, admin.post("/myspeed/admin/appletnewconfig", form("name", "Cfg E2E!", "basedon", "--new")).status);
		assertTrue(admin.get("/myspeed/admin/appletconfigselect").body.contains("config=cfg_e2e_\""));
		// The cleaned name now exists, so adding it again is refused.
		assertTrue(admin.post("/myspeed/admin/appletnewconfig", form("name", "cfg_e2e_", "basedon", "--new")).body.contains("already exists"));

		admin.post("/myspeed/admin/appletconfig", form("config", "cfg_e2e_", "speed.title", "Hello", "speed.autostart", "yes"));
		assertTrue(admin.get("/myspeed/admin/appletconfig?config=cfg_e2e_").body.contains("name=\"speed.autostart\" value=\"yes\" checked"));
		// an unticked box is not posted and turns the setting off
		admin.post("/myspeed/admin/appletconfig", form("config", "cfg_e2e_", "speed.title", "Hello"));
		String page = admin.get("/myspeed/admin/appletconfig?config=cfg_e2e_").body;
		assertTrue(page.contains("value=\"Hello\"") && !page.contains("checked"), page);
		// The config file is served as /cfg_e2e_.bin, with the unticked box saved as "no" and
		// lines ending in CRLF.
		assertTrue(anon.get("/cfg_e2e_.bin").body.contains("speed.autostart=no\r\n"));

		// Publishes the config at /myspeed/test/cfg-e2e until that publish is deleted.
		admin.post("/myspeed/admin/appletconfigpublish", form("config", "cfg_e2e_", "url", "cfg-e2e"));
		assertTrue(anon.get("/myspeed/test/cfg-e2e").body.contains("value=\"cfg_e2e_\""));
		assertTrue(admin.get("/myspeed/admin/appletconfigselect").body.contains("deleteappletconfigpublish?url=cfg-e2e"));
		admin.get("/myspeed/admin/deleteappletconfigpublish?url=cfg-e2e");
		assertEquals(404, anon.get("/myspeed/test/cfg-e2e").status);

		// Without confirm=yes the delete only asks for confirmation.
		assertTrue(admin.get("/myspeed/admin/deleteconfig?config=cfg_e2e_").body.contains("confirm=yes"));
		admin.get("/myspeed/admin/deleteconfig?config=cfg_e2e_&confirm=yes");
		assertEquals(404, admin.get("/myspeed/admin/appletconfig?config=cfg_e2e_").status);
		// The default config is not deleted, and the request gets 404.
		assertEquals(404, admin.get("/myspeed/admin/deleteconfig?config=default&confirm=yes").status);
	}

	@Test
	void configsAreTheMarkedBinFilesAndANewOneCopiesItsBase() throws Exception
	{
		assertTrue(AppletConfig.isValidConfig("default"));
		assertFalse(AppletConfig.isValidConfig("data"), "data.bin is test data, not a config");
		// addConfig returns null when it succeeds and a non-null value when it fails, as with the
		// unknown base "nosuch" below.
		assertNull(AppletConfig.addConfig("cfg_base", null));
		AppletConfig base = new AppletConfig(new File(Boot.wwwDir(), "cfg_base.bin"));
		base.load(false);
		base.set("speed.title", "Base");
		assertTrue(base.save());
		try
		{
			// A config copied from cfg_base carries over its speed.title.
			assertNull(AppletConfig.addConfig("cfg_copy", "cfg_base"));
			AppletConfig copy = new AppletConfig(new File(Boot.wwwDir(), "cfg_copy.bin"));
			copy.load(false);
			assertEquals("Base", copy.get("speed.title"));
			assertNotNull(AppletConfig.addConfig("cfg_other", "nosuch"));
		}
		finally
		{
			AppletConfig.deleteConfig("cfg_base");
			AppletConfig.deleteConfig("cfg_copy");
		}
	}

	@Test
	void templatesAreListedByTheirPluginAndReadAgainWhenTheirFileChanges() throws Exception
	{
		// Templates are zip files ending in .template in publishTemplatesDir, and the id is the
		// file name without that ending, zztest.
		File f = new File(Boot.publishTemplatesDir(), "zztest.template");
		try
		{
			// Fixed modification times 2000 ms apart make the second write show as a changed file,
			// whatever the clock does between the two writes.
			writeTemplate(f, "name=Mine\r\ntype=page\r\npage=mcs.html", 1000000000000L);
			// Plugin 0 lists page templates, and the new one comes last in that list.
			assertEquals("Mine", last(Boot.getPublishTemplates().getPublishTemplates((short) 0)).getName());
			writeTemplate(f, "name=Mine2\r\ntype=page\r\npage=mcs.html", 1000000002000L);
			assertEquals("Mine2", Boot.getPublishTemplates().getPublishTemplate("zztest").getName());
			// The list for plugin 1 ends with the speed template.
			assertEquals("speed", last(Boot.getPublishTemplates().getPublishTemplates((short) 1)).getPublishTemplateId());
		}
		finally
		{
			f.delete();
		}
		// Once the file is deleted, the template is no longer found.
		assertNull(Boot.getPublishTemplates().getPublishTemplate("zztest"));
	}

	static PublishTemplate last(PublishTemplate[] a)
	{
		// Throws on an empty array.
		return a[a.length - 1];
	}

	static void writeTemplate(File f, String options, long time) throws Exception
	{
		// Each template zip holds template.txt with its options and the page file it names,
		// mcs.html, whose body carries the $APPLETCONFIG$ marker.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f)))
		{
			zip.putNextEntry(new ZipEntry("template.txt"));
			zip.write(options.getBytes());
			zip.putNextEntry(new ZipEntry("mcs.html"));
			zip.write("<html>$APPLETCONFIG$</html>".getBytes());
		}
		// The time is set after the stream is closed, so the close does not overwrite it.
		f.setLastModified(time);
	}
}
