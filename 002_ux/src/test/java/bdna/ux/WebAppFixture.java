/*
 * Starts, once per JVM, everything the tests call: the search node, the catalogue API server on
 * 8090, and an H2 database in MSSQLServer mode built from two scripts and indexed through Main. It
 * then starts Jetty serving a fresh copy of the web app at /bdna on a free port, and signs in
 * admin. The order matters: base must be set before signIn, because Client.call prefixes relative
 * URLs with it. The other helpers read JSON, files of the served copy, the tracks held at 8090,
 * and the engine queue.
 */
package bdna.ux;

import static org.junit.Assert.assertEquals;

import com.belravan.UX.Main;
import com.belravan.stubs.es.EmbeddedNode;
import com.belravan.stubs.tapi.TapiStub;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Stream;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.h2.tools.RunScript;

/**
 * The web app as README "Programs" runs it: its web.xml, ux-servlet.xml and jetty-env.xml in Jetty 9.4 at
 * /bdna, on a copy of src/main/webapp (it writes WEB-INF/conf), against the stand-ins (Elasticsearch, the
 * catalogue API/console on 8090, the SQL Server database at the path of jetty-env.xml) with the sample
 * catalogue indexed by the engine CLI. Started once per JVM.
 */
final class WebAppFixture {

	/**
	 * This is the base URL that tracked and the tests use to read from the catalogue API directly.
	 */
	static final String TAPI = "http://127.0.0.1:8090/tapi/";
	/**
	 * The path is relative to the working directory. Tests write files into this served copy and
	 * read reads from it.
	 */
	static final File WEBAPP = new File("target/test-servers/webapp");
	/**
	 * app is non-null only once start has run, which is what makes later calls return at once.
	 */
	static WebAppContext app;
	static String base;
	/** Signed in as admin (TECHNOPEDIA_ADMIN), licence accepted. */
	static Client admin;

	static synchronized void start() throws Exception {
		// start is synchronized and returns here on every call after the first, so all test
		// classes share one server.
		if (app != null) {
			return;
		}
		File servers = new File("target/test-servers");
		// Emptying the previous run's tree is needed because Files.copy below throws if a target
		// file already exists.
		deleteTree(servers);
		EmbeddedNode.start(new File(servers, "es").getPath());
		TapiStub.main(new String[] { "8090", "../stubs/users.properties" });
		File target = new File(System.getenv("NORMALIZE_BI_HOME"), "stubs/sqlserver/target");
		target.mkdirs();
		// Old BDNA_PUBLISH files are deleted so the scripts build the database from nothing.
		// mkdirs above makes sure listFiles does not return null.
		for (File old : target.listFiles((dir, name) -> name.startsWith("BDNA_PUBLISH."))) {
			old.delete();
		}
		String database = target.getPath() + "/BDNA_PUBLISH;MODE=MSSQLServer";
		// The connection is closed before Main runs, once both scripts have executed.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:" + database)) {
			RunScript.execute(connection, new FileReader("../stubs/sqlserver/catalogue.sql"));
			RunScript.execute(connection, new FileReader("../001_com/src/main/resources/MiriRio/Schema.sql"));
		}
		// The jdbc:sqlserver-stub: URL makes Main connect through the project's Driver, which
		// strips that prefix and opens the rest of the URL with H2.
		Main.main(new String[] { "jsonStorageOperateSync", "com.belravan.stubs.sqlserver.Driver",
				"{\"URL\":\"jdbc:sqlserver-stub:" + database + ";AUTO_SERVER=TRUE\"}", "{\"OPT\":\"LOAD.CATALOG.FULL\"}" });

		Path source = Paths.get("src/main/webapp");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Files.walk gives each directory before its contents, and copying a directory
				// makes an empty one, so each parent exists before its files are copied.
				Files.copy(file, WEBAPP.toPath().resolve(source.relativize(file).toString()));
			}
		}
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// has started.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// The realm reads the same users file given to the API server on 8090, so both know the
		// same users.
		server.addBean(new HashLoginService("bdna", "../stubs/users.properties"));
		Configuration.ClassList configurations = Configuration.ClassList.setServerDefault(server);
		// The plus configurations after the fragment configuration bind the JNDI resources of
		// jetty-env.xml. Annotation scanning is added before jetty-web.xml is applied.
		configurations.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		configurations.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
		app = new WebAppContext(WEBAPP.getPath(), "/bdna");
		// With parent loader priority, classes on the test class path win over those in
		// WEB-INF/lib.
		app.setParentLoaderPriority(true);
		// A failure of the web app at startup then throws from server.start instead of leaving the
		// context unavailable.
		app.setThrowUnavailableOnStartupException(true);
		server.setHandler(app);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		admin = signIn("admin", true);
	}

	/** Signs in (BASIC) and goes through the app's first-visit logout, then accepts the licence if asked. */
	static Client signIn(String user, boolean acceptLicence) throws IOException {
		Client client = new Client();
		// Each user's password is its own name.
		client.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
		client.follow("GET", "/bdna/ux/index", null);
		// The index is asked for twice because the first visit goes through the app's logout.
		client.follow("GET", "/bdna/ux/index", null);
		if (acceptLicence) {
			client.follow("POST", "/bdna/license.jsp", "accept=true");
		}
		return client;
	}

	static Object json(String text) throws IOException {
		return new ObjectMapper().readValue(text, Object.class);
	}

	/** A file of the served copy of the web app. */
	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(WEBAPP, path).toPath()), StandardCharsets.UTF_8);
	}

	/** Whether the catalogue API stand-in holds this user track. */
	static boolean tracked(String user, String type, String info, String data) throws IOException {
		Map<String, String> track = new HashMap<String, String>();
		track.put("LOGIN_NAME", user);
		track.put("OPR_TYPE", type);
		track.put("LOG_INFO", info);
		track.put("OPR_DATA", data);
		for (Object each : (List<?>) json(new Client().get(TAPI + "api/ux/user_track"))) {
			// Every one of the four pairs must be present with an equal value; extra keys in a
			// track are ignored. A track that lacks a key does not match, not even when the
			// expected value is "".
			if (((Map<?, ?>) each).entrySet().containsAll(track.entrySet())) {
				return true;
			}
		}
		return false;
	}

	/** The commands in the search engine's queue, from GET /getSearchEngineStatus. */
	static List<Object> queued() throws IOException {
		List<Object> commands = new ArrayList<Object>();
		// The status field is itself a JSON string holding an array, so it is parsed a second time
		// before COMMAND_TEXT is taken from each item.
		for (Object item : (List<?>) json((String) ((Map<?, ?>) json(admin.get("/bdna/ux/getSearchEngineStatus"))).get("status"))) {
			commands.add(((Map<?, ?>) item).get("COMMAND_TEXT"));
		}
		return commands;
	}

	static void awaitEmptyQueue() throws Exception {
		// The queue is polled up to 120 times, 500 ms apart, about a minute in all. The assertion
		// then fails and shows what is still queued.
		for (int i = 0; i < 120 && !queued().isEmpty(); i++) {
			Thread.sleep(500);
		}
		assertEquals("[]", queued().toString());
	}

	/**
	 * Children are deleted first because File.delete removes only empty directories. listFiles
	 * gives null for a plain file or a missing path, which is then simply deleted.
	 */
	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	/** A browser: a cookie jar and a User-Agent; redirects only through follow. Keeps the last answer. */
	static final class Client {
		/**
		 * Maps cookie name to value. It is filled from each Set-Cookie and sent with every call.
		 */
		final Map<String, String> cookies = new HashMap<String, String>();
		String authorization;
		HttpURLConnection last;
		int code;
		String body;

		String call(String method, String url, String type, String data, String... headers) throws IOException {
			// A relative path is prefixed with base. Absolute URLs, such as TAPI ones or Location
			// headers, are used as they are.
			HttpURLConnection connection = last = (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url).openConnection();
			// Redirects are not followed here, so tests can see the 3xx code and its Location.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod(method);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 Firefox/115.0");
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			StringBuilder jar = new StringBuilder();
			for (Map.Entry<String, String> cookie : cookies.entrySet()) {
				// Cookies are joined as "a=1; b=2".
				jar.append(jar.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
			}
			if (jar.length() > 0) {
				connection.setRequestProperty("Cookie", jar.toString());
			}
			// Extra headers come as name and value pairs, so an odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < headers.length; i += 2) {
				connection.setRequestProperty(headers[i], headers[i + 1]);
			}
			// A body, with its Content-Type, is sent only when data is non-null. A GET, or follow
			// with no form, sends none.
			if (data != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", type);
				connection.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
			}
			code = connection.getResponseCode();
			List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
			for (String setCookie : setCookies == null ? new String[0] : setCookies.toArray(new String[0])) {
				// The part before the first ; is split at the first =, so "JSESSIONID=ab=c;
				// Path=/bdna" gives JSESSIONID and ab=c. Max-Age=0 removes the cookie from the
				// jar.
				String[] pair = setCookie.split(";")[0].split("=", 2);
				if (setCookie.contains("Max-Age=0")) {
					cookies.remove(pair[0]);
				} else {
					cookies.put(pair[0], pair[1]);
				}
			}
			// Codes of 400 and above are read from the error stream, which can be null; the body
			// is then "".
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			// The \A delimiter makes the whole stream one token, and an empty stream has no token,
			// which gives "".
			Scanner scanner = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
			return body = scanner != null && scanner.hasNext() ? scanner.next() : "";
		}

		String get(String url) throws IOException {
			return call("GET", url, null, null);
		}

		String post(String url, String json) throws IOException {
			return call("POST", url, "application/json", json);
		}

			/** Sends a form (or nothing) and follows the redirects. */
		String follow(String method, String url, String form) throws IOException {
			call(method, url, "application/x-www-form-urlencoded", form);
			// Every 3xx is answered with a GET of its Location, with no limit on the number of
			// redirects.
			while (code / 100 == 3) {
				get(last.getHeaderField("Location"));
			}
			return body;
		}
	}
}
