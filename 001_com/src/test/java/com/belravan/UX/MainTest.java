/*
 * Before the tests run, the class wipes target/test-servers and starts an embedded Elasticsearch
 * node. It loads the catalogue and schema scripts into an H2 file database and then runs a full
 * catalogue load through the CLI in a child JVM. Tests then check the index, search through the
 * CLI, and call Reduce and Request in-process for question redirection, paging, load levels and
 * purge coverage. The static node and loadOutput are shared, so each test relies on that load
 * having finished first.
 */
package com.belravan.UX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belravan.UX.inter.Reduce;
import com.belravan.UX.inter.Request;
import com.belravan.UX.inter.RequestItem;
import com.belravan.UX.inter.RequestParms;
import com.belravan.stubs.es.EmbeddedNode;

import java.io.File;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.elasticsearch.node.Node;
import org.h2.tools.RunScript;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1 and 2 through the CLI, as a user runs it (a JVM of its own), against the Elasticsearch and
 * SQL Server stand-ins; then the rules they rest on.
 */
public class MainTest {

	private static Node node;
	private static String loadOutput;

	@BeforeClass
	public static void startStandInsAndIndexTheCatalogue() throws Exception {
		File servers = new File("target/test-servers");
		// Clears the previous run's files so the index and database start empty and counts such as
		// 46 hold.
		deleteTree(servers);
		node = EmbeddedNode.start(new File(servers, "es").getPath());
		// MODE=MSSQLServer lets H2 accept SQL Server syntax. The absolute path lets the child JVM
		// open the same file.
		String database = new File(servers, "BDNA_PUBLISH").getAbsolutePath() + ";MODE=MSSQLServer";
		try (Connection connection = DriverManager.getConnection("jdbc:h2:" + database)) {
			RunScript.execute(connection, new FileReader("../stubs/sqlserver/catalogue.sql"));
			RunScript.execute(connection, new FileReader("src/main/resources/MiriRio/Schema.sql"));
		}
		// AUTO_SERVER=TRUE lets more than one process open this H2 file, here the child JVM
		// running Main.
		loadOutput = cli("jsonStorageOperateSync", "com.belravan.stubs.sqlserver.Driver",
				"{\"URL\":\"jdbc:sqlserver-stub:" + database + ";AUTO_SERVER=TRUE\"}", "{\"OPT\":\"LOAD.CATALOG.FULL\"}");
	}

	@AfterClass
	public static void stopStandIns() {
		node.close();
	}

	/** Runs com.belravan.UX.Main in a JVM of its own, which must return to the shell; gives what it printed. */
	private static String cli(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
		// Copies this JVM's options, such as system properties, so the child runs under the same
		// settings.
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add(Main.class.getName());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The "\A" delimiter makes next() return the whole output as one token. Reading it before
		// waitFor keeps the child from blocking on a full pipe.
		String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// waitFor returns false after 60 seconds, so a Main that never exits fails here instead of
		// hanging the build.
		assertTrue("Main did not return", process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		return output.trim();
	}

	private static void deleteTree(File file) {
		// listFiles gives null for a file or a missing path, so those go straight to delete.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> records(String json) throws Exception {
		// Jackson reads a JSON array of objects as a List of maps; the cast is unchecked.
		return new ObjectMapper().readValue(json, List.class);
	}

	@Test
	public void indexesTheCatalogueFromSql() {
		assertEquals("{}", loadOutput);
		// 44 catalogue rows, plus the status and the mapping sample documents
		assertEquals(46, node.client().prepareCount("bdnapublishsplitter").get().getCount());
		Map<String, Object> product = node.client().prepareGet("bdnapublishsplitter", "unittest1", "CAT_SWPR_+102").get().getSource();
		assertEquals("Photoshop", product.get("[CAT_SW_PRODUCT]"));
		// The 1 boxes to Integer, so the stored value must come back as an Integer to be equal.
		assertEquals(1, product.get("T:A[ViewLvlINVENTORY_SWPROD]"));
	}

	@Test
	public void searchPrintsThePageOfHits() throws Exception {
		List<Map<String, Object>> hits = records(cli("jsonAPIRequest", "{\"QUESTION\":\"photoshop\",\"PAGEINDEX\":1,\"PAGESIZE\":20}"));
		assertEquals(5, hits.size());
		for (Map<String, Object> hit : hits) {
			assertEquals("Photoshop", hit.get("SOFTWARE_NAME"));
			assertEquals("Adobe", hit.get("MANUFACTURER"));
		}
		// A query with no hits prints an empty JSON array.
		assertEquals("[]", cli("jsonAPIRequest", "{\"QUESTION\":\"nosuchword\",\"PAGEINDEX\":1,\"PAGESIZE\":20}"));
	}

	@Test
	public void questionsAreRedirected() throws Exception {
		String marker = "@^_^*^_^@";
		// Each of these is taken as match-all: the query is "*" with no second, query-object part.
		for (String matchAll : new String[] { null, "", "*", "**", "***", marker, "*?" + marker }) {
			assertEquals("*", Reduce.RedirectQuestion(matchAll, "Prefix_1", null, false)[0]);
			assertNull(Reduce.RedirectQuestion(matchAll, "Prefix_1", null, false)[1]);
		}
		// Markers on both sides give a contains match, lower-cased: "Win" becomes "*win*".
		assertEquals("*win*", Reduce.RedirectQuestion(marker + "Win" + marker, "Prefix_1", null, false)[0]);
		// A trailing "*?" plus marker gives a prefix query on field Prefix_1 with the lower-cased
		// word.
		Object[] prefix = Reduce.RedirectQuestion("Adobe*?" + marker, "Prefix_1", null, false);
		assertEquals("adobe", prefix[0]);
		assertEquals("{prefix={Prefix_1={value=adobe}}}", prefix[1].toString());
		assertEquals("office", Reduce.RedirectQuestion("office", "Prefix_1", null, false)[0]);
	}

	@Test
	public void pagesSplitTheHitsAndSortedPagesWork() throws Exception {
		Reduce reduce = new Reduce(0);
		Object[] first = reduce.jsonAPIRequest("{\"QUESTION\":\"office\",\"PAGEINDEX\":1,\"PAGESIZE\":4}");
		Object[] second = reduce.jsonAPIRequest("{\"QUESTION\":\"office\",\"PAGEINDEX\":3,\"PAGESIZE\":4}");
		// Ten hits in pages of 4: page 1 holds hits 1 to 4 and page 3 holds hits 9 and 10, hence 4
		// and 2.
		assertEquals(10L, first[0]);
		assertEquals(first[0], second[0]);
		assertEquals(4, records((String) first[1]).size());
		assertEquals(2, records((String) second[1]).size());
		// PAGEINDEX 0 returns the same records as page 1.
		assertEquals(first[1], reduce.jsonAPIRequest("{\"QUESTION\":\"office\",\"PAGEINDEX\":0,\"PAGESIZE\":4}")[1]);
		Object[] sorted = reduce.jsonAPIRequest("{\"QUESTION\":\"office\",\"SORTKEY\":\"INSTALLED\",\"SORTTYPE\":\"desc\",\"PAGEINDEX\":1,\"PAGESIZE\":4}");
		assertEquals(4, records((String) sorted[1]).size());
	}

	@Test
	public void storageOptionsSelectTheLevel() throws Exception {
		assertEquals(1, Request.GetLeveling(new RequestParms("{\"OPT\":\"LOAD.CATALOG.FULL\"}")));
		assertEquals(12, Request.GetLeveling(new RequestParms("{\"OPT\":\"LOAD.GLOBAL.DELTA\"}")));
		assertEquals(20, Request.GetLeveling(new RequestParms("{\"OPT\":\"LOAD.TASK\",\"ID\":7}")));
		// an unknown option falls back to level 0, a full load when the source is newer
		assertEquals(0, Request.GetLeveling(new RequestParms("{\"OPT\":\"NO.SUCH.OPTION\"}")));
	}

	@Test
	public void aPurgeCoversAnotherOfTheSameTaskOnly() throws Exception {
		Request queue = new Request(null, null);
		RequestItem task7 = new RequestItem("{\"OPT\":\"PURGE.TASK\",\"ID\":7}", null);
		RequestItem task7Typed = new RequestItem("{\"OPT\":\"PURGE.TASK\",\"ID\":7,\"TYPE\":\"TPC\"}", null);
		// A purge of task 7 gives 2 against another purge of task 7, even one with a TYPE. A load
		// of task 7 first gives -2, and a purge of task 8 gives -1.
		assertEquals(2, queue.getIncludeHint(task7, task7Typed));
		assertEquals(-2, queue.getIncludeHint(new RequestItem("{\"OPT\":\"LOAD.TASK\",\"ID\":7}", null), task7));
		assertEquals(-1, queue.getIncludeHint(task7, new RequestItem("{\"OPT\":\"PURGE.TASK\",\"ID\":8}", null)));
	}
}
