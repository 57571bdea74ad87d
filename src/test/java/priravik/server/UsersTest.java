/*
 * Drives the user administration pages of the test server over HTTP. An admin TestServer.Client
 * creates users with newUser, opens their pages and posts forms to /myspeed/admin/user, choosing
 * the operation with the action field. Each check reads either the page or redirect location, or
 * the server's user store through Boot.getUsers(false). The tests share that store and the
 * password policy; the third test tightens the policy and resets it in a finally block.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priravik.server.TestServer.form;

import java.net.URLEncoder;

import org.junit.jupiter.api.Test;

/** The Users pages: list, create, rights, lock-out settings, password, delete. */
class UsersTest
{
	/**
	 * A fresh client each time, so no session carries over; "/myspeed/admin" means the login was
	 * accepted, "/myspeed/login?error=1" that it was refused.
	 */
	static String login(String name, String pass) throws Exception
	{
		return new TestServer.Client().login(name, pass).location;
	}

	@Test
	void managesAUserFromCreationToDeletion() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		// Up to five digits of nanoTime, for example "user4271", so names vary between runs.
		String name = "user" + System.nanoTime() % 100000;
		admin.page("/myspeed/admin/newuser");
		admin.newUser(name, "first1", "database");
		String list = admin.get("/myspeed/admin/userselect").body;
		assertTrue(list.contains("/myspeed/admin/user?user=" + name + "\">modify</a>] [<a href=\"javascript:deleteUser('" + name + "',false)"), list);

		String page = admin.page("/myspeed/admin/user?user=" + name);
		// The trailing arguments of newUser name the rights: "database" is checked and "testing"
		// is not.
		assertTrue(page.contains("name=\"database\" value=\"yes\" checked") && page.contains("name=\"testing\" value=\"yes\">"), page);
		TestServer.Client u = new TestServer.Client();
		assertEquals("/myspeed/admin", u.login(name, "first1").location);
		// Holding only the database right, the user is sent back to login from the admin home.
		assertEquals("/myspeed/login", u.get("/myspeed/admin").location);

		admin.post("/myspeed/admin/user", form("action", "changeprivs", "user", name, "mainmenu", "yes", "adminmodifyuser", "yes"));
		// After changeprivs the stored mask must be exactly 2055 (1|2|4|2048).
		assertEquals(1 | 2 | 4 | 2048, Boot.getUsers(false).getUser(name).getAuthMask());
		assertEquals(200, u.get("/myspeed/admin").status);
		assertEquals(200, u.get("/myspeed/admin/userselect").status);
		// These rights open the admin home and user list but not server setup.
		assertEquals("/myspeed/login", u.get("/myspeed/admin/serversetup").location);

		admin.post("/myspeed/admin/user", form("action", "changesettings", "user", name, "lockout", "yes", "locktime", "9", "maxfails", "4"));
		page = admin.get("/myspeed/admin/user?user=" + name).body;
		// The lock-out settings come back as the checked box and the values 9 and 4 in the form.
		assertTrue(page.contains("name=\"lockout\" value=\"yes\" checked> Lock out for <input type=\"text\" name=\"locktime\" size=\"4\" value=\"9\"> minutes after <input type=\"text\" name=\"maxfails\" size=\"3\" value=\"4\">"), page);

		String r = admin.post("/myspeed/admin/user", form("action", "changepass", "user", name, "newpass1", "second2",
			"newpass2", "second2", "adminuser", "admin", "adminpass", "admin")).location;
		assertTrue(admin.get(r).body.contains("<!-- --> <p><font color=\"green\">Your password has been successfully changed"), r);
		// The old password is refused once the change succeeds, and the new one is accepted.
		assertEquals("/myspeed/login?error=1", login(name, "first1"));
		assertEquals("/myspeed/admin", login(name, "second2"));

		// Deleting answers with a redirect back to the user list.
		assertEquals("/myspeed/admin/userselect", admin.get("/myspeed/admin/deleteuser?user=" + name).location);
		assertFalse(admin.get("/myspeed/admin/userselect").body.contains("user=" + name + "\""));
		assertEquals("/myspeed/login?error=1", login(name, "second2"));
	}

	/** A name with an apostrophe, an ampersand and quotes: listed, linked, and kept by the forms of its page. */
	@Test
	void userWithPunctuationInTheNameIsListedAndManaged() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		String name = "O'Brien & \"Sons\" " + System.nanoTime() % 100000;
		admin.newUser(name, "first1", "database");
		String link = "/myspeed/admin/user?user=" + URLEncoder.encode(name, "UTF-8");
		String list = admin.get("/myspeed/admin/userselect").body;
		// Inside the JavaScript call an apostrophe is backslash-escaped and a double quote becomes
		// &quot;, while the ampersand stays as it is.
		assertTrue(list.contains(link + "\">modify</a>] [<a href=\"javascript:deleteUser('" + name.replace("'", "\\'").replace("\"", "&quot;") + "',false)"), list);
		String page = admin.page(link);
		// In the hidden field an apostrophe becomes &#39; and a double quote &quot;.
		assertTrue(page.contains("name=\"user\" value=\"" + name.replace("'", "&#39;").replace("\"", "&quot;") + "\""), page);
		String r = admin.post("/myspeed/admin/user", form("action", "changepass", "user", name, "newpass1", "second2",
			"newpass2", "second2", "adminuser", "admin", "adminpass", "admin")).location;
		assertTrue(admin.get(r).body.contains("Your password has been successfully changed"), r);
		admin.get("/myspeed/admin/deleteuser?user=" + URLEncoder.encode(name, "UTF-8"));
		assertNull(Boot.getUsers(false).getUser(name));
	}

	/** The password policy of the security page, and who may set a password. */
	@Test
	void passwordChangesFollowThePolicyAndRights() throws Exception
	{
		TestServer.Client admin = new TestServer.Client().admin();
		String name = "pol" + System.nanoTime() % 100000;
		String other = name + "b";
		admin.newUser(name, "pw", "mainmenu");
		admin.newUser(other, "pw2", "mainmenu", "admin");
		// The policy requires 8 characters, with at least 1 digit and 1 upper-case letter.
		admin.post("/myspeed/admin/serversecurity", form("pwchars", "8", "pwdigits", "1", "pwupperchars", "1"));
		// The finally block resets the policy even when an assertion fails, since later users are
		// made with short passwords such as "pw".
		try
		{
			String thispage = "/myspeed/admin/user?user=" + name;
			String r = admin.post("/myspeed/admin/user", form("action", "changepass", "user", name, "newpass1", "longenough",
				"newpass2", "longenough", "adminuser", "admin", "adminpass", "admin", "thispage", thispage)).location;
			// "longenough" has 10 characters but no digit or capital. The message is only checked
			// by its start, and thispage sends the redirect back to the user's page with &error=.
			assertTrue(r.startsWith(thispage + "&error=Your+password+must+be+at+least+8+characters"), r);
			assertTrue(admin.get(r).body.contains("<!-- --> <p><font color=\"red\">Your password must be at least 8 characters"));
			// "Short1" has only 6 characters; createuser applies the policy too, and no user is
			// stored.
			r = admin.post("/myspeed/admin/user", form("action", "createuser", "user", name + "c", "newpass1", "Short1")).location;
			assertTrue(r.contains("error=Your+password+must"), r);
			assertNull(Boot.getUsers(false).getUser(name + "c"));

			r = admin.post("/myspeed/admin/user", form("action", "changepass", "user", name, "newpass1", "Longer12",
				"newpass2", "Longer13", "adminuser", "admin", "adminpass", "admin")).location;
			assertTrue(r.contains("error=The+new+passwords+you+have+entered+do+not+match"), r);
			r = admin.post("/myspeed/admin/user", form("action", "changepass", "user", name, "newpass1", "Longer12",
				"newpass2", "Longer12", "adminuser", "admin", "adminpass", "wrong")).location;
			assertTrue(r.contains("error=The+admin+password+you+entered+is+not+correct"), r);
			// a user with fewer rights may not set the password of one with more
			r = admin.post("/myspeed/admin/user", form("action", "changepass", "user", other, "newpass1", "Longer12",
				"newpass2", "Longer12", "adminuser", name, "adminpass", "pw")).location;
			// Here name, holding only mainmenu, acts for other, which also holds admin. The login
			// below proves other's password is unchanged.
			assertTrue(r.contains("error=You+are+not+permitted"), r);
			assertEquals("/myspeed/admin", login(other, "pw2"));
		}
		finally
		{
			// Zeros lift all three limits.
			admin.post("/myspeed/admin/serversecurity", form("pwchars", "0", "pwdigits", "0", "pwupperchars", "0"));
		}
		// the built-in users stay
		admin.get("/myspeed/admin/deleteuser?user=public");
		admin.get("/myspeed/admin/deleteuser?user=admin");
		// Deleting the built-in public and admin users leaves both in the store.
		assertNotNull(Boot.getUsers(false).getPublicUser());
		assertNotNull(Boot.getUsers(false).getUser("admin"));
		admin.get("/myspeed/admin/deleteuser?user=" + other);
		admin.get("/myspeed/admin/deleteuser?user=" + name);
	}
}
