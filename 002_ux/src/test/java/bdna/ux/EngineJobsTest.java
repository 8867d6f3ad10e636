/*
 * Tests the search, browse, count and settings calls of the web app as the signed-in admin of
 * WebAppFixture, on the sample catalogue that was indexed when the fixture started. JSON answers
 * are parsed with json into Maps, Lists, Strings and Integers, so counts compare with plain ints.
 * The licence and maintenance tests sign in their own viewer clients, so the admin session is left
 * as it was.
 */
package bdna.ux;

import static bdna.ux.WebAppFixture.admin;
import static bdna.ux.WebAppFixture.json;
import static bdna.ux.WebAppFixture.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bdna.ux.WebAppFixture.Client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 7: the web app's jobs on the search engine and on its own settings, signed in and past the
 * licence, as a browser calls them.
 */
public class EngineJobsTest {

	/**
	 * currpage is filled in per call: "1" asks for the first page, and a value that is not a
	 * number, such as "one", makes the search fail with 500.
	 */
	private static final String SEARCH = "{\"key\":\"photoshop\",\"cate\":\"\",\"order\":\"\",\"group\":\"\",\"currpage\":\"%s\",\"pagesize\":\"20\"}";

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebAppFixture.start();
	}

	@Test
	public void homePageShowsTheUserAndTheConsole() throws Exception {
		String page = admin.get("/bdna/ux/index");
		assertEquals(200, admin.code);
		assertTrue(page, page.contains("User: admin ([\"TECHNOPEDIA_ADMIN\"]), since "));
		// the licence server stand-in refuses, so Analyze stays separate
		assertTrue(page, page.contains("AnalyzeSeparation: true; Authentication: AD; Version: " + read("WEB-INF/conf/UXVersion.txt")));
	}

	@Test
	public void searchAnswersAPageOfIndexedRows() throws Exception {
		Map<?, ?> page = (Map<?, ?>) json(admin.post("/bdna/ux/search", String.format(SEARCH, "1")));
		// json parses small whole numbers to Integer, so the int 1 boxes to an equal value.
		assertEquals(1, page.get("currentPage"));
		assertEquals(5, page.get("totalItems"));
		assertEquals(5, ((List<?>) page.get("records")).size());
		for (Object record : (List<?>) page.get("records")) {
			assertEquals("Photoshop", ((Map<?, ?>) record).get("SOFTWARE_NAME"));
		}
		// Here currpage is "one", which is not a number.
		assertTrue(admin.post("/bdna/ux/search", String.format(SEARCH, "one")).contains("Search Error"));
		assertEquals(500, admin.code);
	}

	@Test
	public void countsByCategory() throws Exception {
		Map<?, ?> counts = (Map<?, ?>) json(admin.post("/bdna/ux/countCategory", "{\"key\":\"office\",\"group\":\"\"}"));
		// The category counts add up: 9 SOFTWARE plus 1 TAXONOMY gives ALL 10.
		assertEquals(9, counts.get("SOFTWARE"));
		assertEquals(1, counts.get("TAXONOMY"));
		assertEquals(10, counts.get("ALL"));
	}

	@Test
	public void countsTheOverview() throws Exception {
		Map<?, ?> counts = (Map<?, ?>) json(admin.get("/bdna/ux/countOverview"));
		assertEquals(24, counts.get("TECHNOPEDIA_SOFTWARE"));
		assertEquals(5, counts.get("TECHNOPEDIA_HARDWARE"));
		assertEquals(5, counts.get("TECHNOPEDIA_MANUFACTURER"));
	}

	@Test
	public void browsesAListAndItsCount() throws Exception {
		String browse = "{\"keyword\":\"\",\"filter\":\"EVERYTHING\",\"currPage\":1,\"lengPage\":5,\"prodType\":\"SOFTWARE\"}";
		List<Object> names = new ArrayList<Object>();
		for (Object product : (List<?>) json(admin.post("/bdna/ux/getProdList", browse))) {
			names.add(((Map<?, ?>) product).get("SOFTWARE_NAME"));
		}
		// Sorting with a null comparator uses the names' natural order, so the check does not rely
		// on the order the server returns.
		Collections.sort(names, null);
		assertEquals(Arrays.asList("Acrobat Reader", "Firefox", "Office", "Photoshop", "Visio"), names);
		// getProdCount answers the count as bare text, not as a JSON number.
		assertEquals("5", admin.post("/bdna/ux/getProdCount", browse));
		// a page size asked for after another one gets its own pages
		String taxonomy = "{\"keyword\":\"\",\"filter\":\"EVERYTHING\",\"currPage\":1,\"lengPage\":%d}";
		// Sizes 2 and then 5 must each bound the list, so a size remembered from the first call
		// would fail the second assertion.
		assertEquals(2, ((List<?>) json(admin.post("/bdna/ux/getTaxoList", String.format(taxonomy, 2)))).size());
		assertEquals(5, ((List<?>) json(admin.post("/bdna/ux/getTaxoList", String.format(taxonomy, 5)))).size());
	}

	@Test
	public void givesNormalisationInfo() throws Exception {
		// the sample catalogue has no inventory
		String none = "{\"USED\":0,\"INSTALLED\":0,\"DEPLOYED\":0,\"PURCHASED\":0}";
		// Both sides are parsed, so key order and spacing in the answer do not matter.
		assertEquals(json("{\"SOFTWARE\":" + none + ",\"HARDWARE\":" + none + "}"), json(admin.post("/bdna/ux/getNormInfo", "{\"CAT_MANUFACTURER_ID\":1}")));
	}

	@Test
	public void anIndexUpdateIsQueuedAndEnds() throws Exception {
		String update = "{\"OPT\":\"LOAD.GLOBAL.DELTA\",\"TYPE\":\"TPC\"}";
		admin.post("/bdna/ux/updateSearchIndex", update);
		assertEquals(200, admin.code);
		// The command is expected in the queue verbatim, exactly as it was posted.
		assertTrue(WebAppFixture.queued().contains(update));
		WebAppFixture.awaitEmptyQueue();
	}

	@Test
	public void toolbarSettingsAreKept() throws Exception {
		String settings = "[{\"Id\":2,\"Name\":\"Hardware\",\"Order\":1,\"Count\":0,\"IsActive\":true,\"IsShow\":true},"
				+ "{\"Id\":1,\"Name\":\"Software\",\"Order\":2,\"Count\":0,\"IsActive\":false,\"IsShow\":false}]";
		// The settings array is sent as a string value under the key json, so writeValueAsString
		// escapes its quotes. getToolbarSettings must then return the unescaped text unchanged.
		admin.post("/bdna/ux/updateToolbarSettings", new ObjectMapper().writeValueAsString(Collections.singletonMap("json", settings)));
		assertEquals(200, admin.code);
		assertEquals(settings, admin.get("/bdna/ux/getToolbarSettings"));
	}

	@Test
	public void videoPanelStateIsKeptInTheConfiguration() throws Exception {
		// Setting true and then false shows each value is written, not just defaulted, and the run
		// leaves the panel off. Each pass checks both the getter and the file in the served copy.
		for (String state : new String[] { "true", "false" }) {
			admin.get("/bdna/ux/setVideoPanelState?state=" + state);
			assertEquals(state, admin.get("/bdna/ux/getVideoPanelState"));
			assertTrue(read("WEB-INF/conf/UX.Configuration.xml").contains("<videoPanelState>" + state + "</videoPanelState>"));
		}
	}

	@Test
	public void givesTheConsoleVersion() throws Exception {
		assertEquals(read("WEB-INF/conf/UXVersion.txt"), admin.get("/bdna/ux/getUserConsoleVersion"));
	}

	@Test
	public void keepAliveReissuesTheSessionCookie() throws Exception {
		String session = admin.cookies.get("JSESSIONID");
		admin.get("/bdna/ux/images/keepalive.png");
		assertEquals(200, admin.code);
		// The whole header is compared: the same session id, Path /bdna, and Max-Age 1800 seconds,
		// which is thirty minutes.
		assertEquals("JSESSIONID=" + session + "; Path=/bdna; HttpOnly; SameSite=Strict; Max-Age=1800", admin.last.getHeaderField("Set-Cookie"));
	}

	@Test
	public void theLicenceIsAcceptedFirstAndReturnsToThePageAskedFor() throws Exception {
		// With false, sign-in stops before the licence, so any page asked for answers with the
		// licence form.
		Client viewer = WebAppFixture.signIn("viewer", false);
		assertTrue(viewer.get("/bdna/ux/getUserConsoleVersion").contains("Licence agreement"));
		// call does not follow redirects, so the 302 and its Location stay readable. The Location
		// is absolute and is used as it is.
		viewer.call("POST", "/bdna/license.jsp", "application/x-www-form-urlencoded", "accept=true");
		assertEquals(302, viewer.code);
		assertEquals(WebAppFixture.base + "/bdna/ux/getUserConsoleVersion", viewer.last.getHeaderField("Location"));
		assertEquals(read("WEB-INF/conf/UXVersion.txt"), viewer.get(viewer.last.getHeaderField("Location")));
	}

	@Test
	public void adminsSwitchMaintenanceModeOnAndOff() throws Exception {
		// There are two viewers: one is checked while blocked, and the other signs out during
		// maintenance. A viewer may not switch the mode and gets 403.
		Client viewer = WebAppFixture.signIn("viewer", true);
		Client leaving = WebAppFixture.signIn("viewer", true);
		viewer.get("/bdna/admin/maintenance?flag=on");
		assertEquals(403, viewer.code);
		try {
			// trim drops any whitespace around the answer before it is compared.
			assertEquals("MaintenanceMode=true", admin.get("/bdna/admin/maintenance?flag=on").trim());
			assertTrue(viewer.get("/bdna/ux/getUserConsoleVersion").contains("down for maintenance"));
			assertEquals(503, viewer.code);
			// except-url: signing out still works
			leaving.get("/bdna/ux/logout");
			assertEquals(302, leaving.code);
		} finally {
			// Switching off in finally keeps a failed assertion from leaving every later test
			// answered with 503.
			assertEquals("MaintenanceMode=false", admin.get("/bdna/admin/maintenance?flag=off").trim());
		}
		assertEquals(read("WEB-INF/conf/UXVersion.txt"), viewer.get("/bdna/ux/getUserConsoleVersion"));
	}

	@Test
	public void aPageWithAnErrorBoxIsServedWhenNoVerboseErrorUrlIsSet() throws Exception {
		String page = "<html><body><pre class='errorBox'>Report failed</pre></body></html>";
		// The page is written into the served copy, so the running app serves it without a
		// restart.
		File help = new File(WebAppFixture.WEBAPP, "help");
		help.mkdirs();
		Files.write(new File(help, "report.html").toPath(), page.getBytes(StandardCharsets.UTF_8));
		assertEquals(page, admin.get("/bdna/help/report.html"));
		assertEquals(200, admin.code);
	}

	@Test
	public void aMethodOverrideIsRefused() throws Exception {
		// The extra pair sets the override header on a plain GET, which must be refused with 405.
		admin.call("GET", "/bdna/ux/getUserConsoleVersion", null, null, "X-HTTP-Method-Override", "PUT");
		assertEquals(405, admin.code);
	}
}
