/*
 * Tests the web app's calls to the catalogue API on port 8090 on the server that WebAppFixture
 * starts once: user tracks, a written report and the reindex it queues, role lookups, and refusals
 * by role and by Host. Results are checked at port 8090 itself, through tracked and TAPI, as well
 * as in the app's answers.
 */
package bdna.ux;

import static bdna.ux.WebAppFixture.TAPI;
import static bdna.ux.WebAppFixture.admin;
import static bdna.ux.WebAppFixture.tracked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bdna.ux.WebAppFixture.Client;

import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 8: the web app's jobs through the catalogue API and admin console (their stand-in on 8090), and
 * its access control.
 */
public class CatalogueApiJobsTest {

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebAppFixture.start();
	}

	@Test
	public void tracksOfTheUserReachTheCatalogueApi() throws Exception {
		admin.post("/bdna/ux/addUserTrack", "{\"OPR_TYPE\":\"EXPORT\",\"LOG_INFO\":\"Export list\",\"OPR_DATA\":\"visio.csv\"}");
		assertEquals(200, admin.code);
		// The SEARCH track checked below shows how this body is recorded. Key visio becomes
		// QUESTION, currpage "1" becomes the number PAGEINDEX 1, and pagesize becomes PAGESIZE 20,
		// with LIMITKEY ALL and empty sort and group.
		admin.post("/bdna/ux/search", "{\"key\":\"visio\",\"currpage\":\"1\",\"pagesize\":\"20\"}");
		assertEquals(200, admin.code);
		assertTrue(tracked("admin", "EXPORT", "Export list", "visio.csv"));
		// the sign-in and the first-visit logout of the fixture
		assertTrue(tracked("admin", "LOGIN", "Login user console", ""));
		assertTrue(tracked("admin", "LOGOUT", "Logout User Console", ""));
		assertTrue(tracked("admin", "SEARCH", "Search data",
				"{\"QUESTION\":\"visio\",\"LIMITKEY\":\"ALL\",\"SORTKEY\":\"\",\"SORTTYPE\":\"\",\"GROUP\":\"\",\"PAGEINDEX\":1,\"PAGESIZE\":20}"));
	}

	@Test
	public void aWritePassesThroughAndQueuesAReindex() throws Exception {
		String report = "{\"NAME\":\"Licence position\"}";
		// The report goes as a JSON string inside data, so each quote is escaped to \". The API
		// must then hold exactly the unescaped text.
		admin.post("/bdna/ux/postDataToTAPI", "{\"url\":\"api/ux/report/7\",\"data\":\"" + report.replace("\"", "\\\"")
				+ "\",\"action\":\"ADD_REPORT\",\"comment\":\"Add report\",\"type\":\"REPORT\"}");
		assertEquals(201, admin.code);
		assertEquals(report, new Client().get(TAPI + "api/ux/report/7"));
		// The queued TYPE follows the request's type, REPORT. awaitEmptyQueue then fails if the
		// queue has not drained within about a minute, so later tests start with an empty queue.
		assertTrue(WebAppFixture.queued().contains("{\"OPT\":\"LOAD.GLOBAL.DELTA\",\"TYPE\":\"REPORT\"}"));
		WebAppFixture.awaitEmptyQueue();
	}

	@Test
	public void consoleCallsAnswerFromItsUsers() throws Exception {
		assertEquals("{\"roles\":[\"TECHNOPEDIA_VIEWER\"]}", admin.get("/bdna/ux/getRoles?username=viewer"));
		String editor = "{\"roles\":[\"TECHNOPEDIA_EDITOR\"]}";
		assertEquals(editor, admin.post("/bdna/ux/getGroupFromConsole?username=editor&is_uc=0", "{\"data\":\"\"}"));
		// is_uc=1: the console answers XML around the JSON
		assertEquals(editor, admin.post("/bdna/ux/getGroupFromConsole", "{\"data\":\"username:editor,is_uc:1\"}"));
	}

	@Test
	public void accessNeedsARoleAndATrustedHost() throws Exception {
		Client guest = WebAppFixture.signIn("guest", true);
		assertEquals(401, guest.code);
		assertTrue(guest.body.contains("Access requires authorization."));
		assertTrue(tracked("guest", "LOGIN", "Access requires authorization.", ""));
		// the Host header, port included, is compared with the list
		try {
			WebAppFixture.app.setInitParameter("TrustedHosts", "ux.example," + new URL(WebAppFixture.base).getAuthority());
			admin.get("/bdna/ux/getUserConsoleVersion");
			assertEquals(200, admin.code);
			WebAppFixture.app.setInitParameter("TrustedHosts", "ux.example");
			admin.get("/bdna/ux/getUserConsoleVersion");
			assertEquals(403, admin.code);
		} finally {
			// This runs in finally so that a failed assertion does not leave the later tests
			// refused with 403.
			WebAppFixture.app.getInitParams().remove("TrustedHosts");
		}
	}
}
