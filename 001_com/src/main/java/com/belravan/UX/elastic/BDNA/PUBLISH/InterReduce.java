/*
 * Connects an Elasticsearch search and indexing service to a JDBC source. It builds REST URLs, a
 * transport connection and a ServiceConfig from the host, port and index fields, then offers
 * leveled storage runs, textual search, counter and aggregation requests, update and delete by
 * query, and insert, update and delete by id. Loaders replace or extend persist_ServiceConfig, and
 * PostInitClass must run after them to rebuild URLs and connection from the current fields. Search
 * paths first turn reduce names into key sets with CompileReduceGateway, then into query
 * definitions via ExpressionBuilder, which RequestP52VerC sends. Storage paths open a
 * TermDbContext from a factory whose creation also fills the per-dialect query cache.
 */
package com.belravan.UX.elastic.BDNA.PUBLISH;

import com.belravan.UX.elastic.Customize;
import com.belravan.UX.elastic.config.DTO.QueriesCache4Index;
import com.belravan.UX.elastic.config.DTO.ServiceConfig;
import com.belravan.UX.inter.RequestItem;
import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.config.DTO.ElasticAPIUrls;
import com.belravan.UX.search.config.DTO.ElasticConnection;
import com.belravan.sys.tools.Data.entity.Core.Objects.ObjectContext;
import com.belravan.sys.tools.Delegate.Action;
import com.belravan.sys.tools.Delegate.Action2;
import com.belravan.sys.tools.Delegate.Func;
import com.belravan.sys.tools.Delegate.Func1;
import com.belravan.sys.tools.Delegate.Func2;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.utils.FuncEqualityComparer;
import com.belravan.utils.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class InterReduce {
	/**
	 * The HTTP port goes into every URL built by factorRESTfulAPIRule, while socketPort is used
	 * only for the transport address in factorElasticConnection. LoadConnConfigFile or the
	 * host/port constructor can overwrite both, and a change takes effect only at the next
	 * PostInitClass.
	 */
	public int elasticPort = 9200;
	public int socketPort = 9300;
	public String elasticHost = "127.0.0.1";
	public String clusterName = "xg-BDNAUSERCONSOLESEARCH";
	/**
	 * Fixed text that is not derived from indexNameSymbol or indexTypeSymbol, so changing those
	 * symbols alone leaves the put, get and paging URLs on this path.
	 */
	public String typeFullPath = "/bdnapublishsplitter/unittest1";
	/**
	 * Left null so PreInitClass can derive "/" + indexNameSymbol, which gives
	 * "/bdnapublishsplitter" with the defaults. A non-null value set before PreInitClass is kept.
	 */
	public String indexFullPath = null;
	public String indexNameSymbol = "bdnapublishsplitter";
	public String indexTypeSymbol = "unittest1";

	/**
	 * Each PostInitClass call rebuilds all three from the fields above. persist_ServiceConfig
	 * starts as the shared default and is also replaced by the root and sql loaders.
	 * factorServiceConfig carries its request, response, source, gateway and symbol sections into
	 * each new instance.
	 */
	public ElasticAPIUrls persist_ElasticAPIUrls;
	public ElasticConnection persist_ElasticConnection;
	public ServiceConfig persist_ServiceConfig = BDNAPUBLISHSplitter.DefaultServiceConfig;

	/*
	 * pre-init call: sets up the default indexFullPath, PostInitClass
	 * completes the setup afterwards
	 **/
	public void PreInitClass() {
		// A path that is already set, including one derived by an earlier call, is not recomputed.
		// If indexNameSymbol changes between two PreInitClass calls, the old path stays.
		indexFullPath = indexFullPath == null ? ("/" + indexNameSymbol) : indexFullPath;
	}

	/**
	 * The context is created only for the side effect of its factory, which runs initQueriesCache
	 * against the database, and is disposed at once. Nothing from it is kept.
	 */
	private void InitWithQueriesCache4Index(Func<TermDbContext> factorTermDbContext) throws Exception {
		TermDbContext uniqueTermDbContext = factorTermDbContext.apply(); 
		uniqueTermDbContext.Dispose();
	}

	/**
	 * Order matters. The query cache is built from whatever persist_ServiceConfig holds before
	 * this call. Then the URLs and connection are computed from the current host, port and path
	 * fields, and a new ServiceConfig combines them with the sections of the previous config. A
	 * null factory skips all database access.
	 */
	public void PostInitClass(Func<TermDbContext> factorTermDbContext) throws Exception {
		if (factorTermDbContext != null)
			InitWithQueriesCache4Index(factorTermDbContext);
		persist_ElasticAPIUrls = factorRESTfulAPIRule();
		persist_ElasticConnection = factorElasticConnection();
		persist_ServiceConfig = factorServiceConfig(persist_ElasticAPIUrls, persist_ElasticConnection,
				persist_ServiceConfig);
	}

	/**
	 * Uses the field defaults and BDNAPUBLISHSplitter.DefaultServiceConfig and opens no database
	 * connection.
	 */
	public InterReduce() throws Exception {
		PreInitClass();
		PostInitClass(null);
	}

	/**
	 * The root config loads before the sql config because the sql deserializer receives the
	 * current persist_ServiceConfig and builds on it. For each of the two, an existing file path
	 * wins and the classpath resource is the fallback; if both are empty the previous config
	 * stays. A non-empty connConfigFile reloads host and ports from XML and also switches
	 * PostInitClass to the JNDI factory, so the query cache gets initialized.
	 */
	public void ReInitInterReduce(String rootConfigFile, String sqlConfigFile, String connConfigFile, String rootConfigResName, String sqlConfigResName) throws Exception {
		PreInitClass();
		// A path that does not exist on disk falls back to the resource name without any error,
		// and nothing loads when that name is empty too.
		if (rootConfigFile != null && rootConfigFile.length() != 0 && new File(rootConfigFile).exists()) {
			LogUtil.getLogger().info(rootConfigFile);
			LoadRootConfigFile(rootConfigFile);
		} else {
			if (rootConfigResName != null && rootConfigResName.length() != 0) {
				LoadRootConfigResource(rootConfigResName);
			}
		}
		if (sqlConfigFile != null && sqlConfigFile.length() != 0 && new File(sqlConfigFile).exists()) {
			LogUtil.getLogger().info(sqlConfigFile);
			LoadSqlConfigFile(sqlConfigFile);
		} else {
			if (sqlConfigResName != null && sqlConfigResName.length() != 0) {
				LoadSqlConfigResource(sqlConfigResName);
			}
		}
		if (connConfigFile != null && connConfigFile.length() != 0)
			LoadConnConfigFile(connConfigFile);
		PostInitClass(((connConfigFile == null || connConfigFile.length() == 0) ? null : FactorTermDbContext()));
	}

	public InterReduce(String rootConfigFile, String sqlConfigFile, String connConfigFile, String rootConfigResName , String sqlConfigResName) throws Exception {
		ReInitInterReduce(rootConfigFile,sqlConfigFile,connConfigFile, rootConfigResName,sqlConfigResName);
	}

	public void LoadRootConfigFile(String rootConfigFile) throws Exception {
		// File bytes are decoded with the platform default charset, while the resource loaders
		// decode as UTF-8. The result replaces persist_ServiceConfig entirely, dropping any
		// sections loaded before.
		persist_ServiceConfig = com.belravan.UX.elastic.config.DTO.RootConfigDeserializer
				.Deserialize(new String(Files.readAllBytes(FileSystems.getDefault().getPath(rootConfigFile))));
	}

	public void LoadRootConfigResource(String rootConfigResName) throws Exception {
		// getResourceAsStream resolves the name relative to this class's package unless the name
		// starts with "/".
		InputStream rootConfigInputStream = getClass().getResourceAsStream(rootConfigResName);
		StringWriter writer = new StringWriter();
		IOUtils.copy(rootConfigInputStream, writer, Charset.forName("UTF-8"));
		rootConfigInputStream.close();
		String rootConfigString = writer.toString();
		persist_ServiceConfig = com.belravan.UX.elastic.config.DTO.RootConfigDeserializer.Deserialize(rootConfigString);
	}

	public void LoadSqlConfigFile(String sqlConfigFile) throws Exception {
		// Unlike the root loader, the current persist_ServiceConfig goes to the deserializer, so
		// the sql text is applied on top of whatever root config was loaded before.
		persist_ServiceConfig = com.belravan.UX.elastic.config.DTO.SqlConfigDeserializer
				.Deserialize(new String(Files.readAllBytes(FileSystems.getDefault().getPath(sqlConfigFile))),
						persist_ServiceConfig);
	}

	public void LoadSqlConfigResource(String sqlConfigResName) throws Exception {
		InputStream sqlConfigInputStream = getClass().getResourceAsStream(sqlConfigResName);
		StringWriter writer = new StringWriter();
		IOUtils.copy(sqlConfigInputStream, writer, Charset.forName("UTF-8"));
		sqlConfigInputStream.close();
		String sqlConfigString = writer.toString();
		persist_ServiceConfig = com.belravan.UX.elastic.config.DTO.SqlConfigDeserializer.Deserialize(sqlConfigString,
				persist_ServiceConfig);
	}

	/**
	 * Later requests read persist_ServiceConfig directly, so they see the result at once. The URL
	 * and connection sections are refreshed only by a later PostInitClass.
	 */
	public void LoadSqlConfigText(String sqlConfigText) throws Exception {
		persist_ServiceConfig = com.belravan.UX.elastic.config.DTO.SqlConfigDeserializer.Deserialize(sqlConfigText,
				persist_ServiceConfig);
	}

	public void LoadConnConfigFile(String connConfigFile) throws Exception {
		// The web.dir system property is joined to the given path with no separator, so
		// connConfigFile should start with one. If the property is unset, the prefix becomes the
		// text "null".
		File file = new File(System.getProperty("web.dir") + connConfigFile);
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.parse(file);
		// Only the first SearchEngine element is read. The three lookups below pick its children
		// named Host, HTTPPort and TPCPort to set elasticHost, elasticPort and socketPort.
		// Integer.parseInt throws NumberFormatException on non-numeric port text.
		Node root = StreamHelper.AsStream(document.getElementsByTagName("SearchEngine")).First();
		elasticHost = StreamHelper.AsStream(root.getChildNodes()).Where(new Func1<Node, Boolean>() {
			@Override
			public Boolean apply(Node node) throws Exception {
				return node.getNodeName() == "Host";
			}
		}).Single().getTextContent();
		elasticPort = Integer.parseInt(StreamHelper.AsStream(root.getChildNodes()).Where(new Func1<Node, Boolean>() {
			@Override
			public Boolean apply(Node node) throws Exception {
				return node.getNodeName() == "HTTPPort";
			}
		}).Single().getTextContent());
		socketPort = Integer.parseInt(StreamHelper.AsStream(root.getChildNodes()).Where(new Func1<Node, Boolean>() {
			@Override
			public Boolean apply(Node node) throws Exception {
				return node.getNodeName() == "TPCPort";
			}
		}).Single().getTextContent());
	}

	/**
	 * Host and port are set between PreInitClass and PostInitClass so the rebuilt URLs use them,
	 * and socketPort keeps 9300. FactorTermDbContext(null) makes construction initialize the query
	 * cache through a context built from a null source connection.
	 */
	public InterReduce(String elasticHost, int elasticPort) throws Exception {
		PreInitClass();
		this.elasticHost = elasticHost;
		this.elasticPort = elasticPort;
		PostInitClass(FactorTermDbContext(null));
	}

	public ElasticAPIUrls factorRESTfulAPIRule() {
		return new ElasticAPIUrls() {
			{
				ServiceRule = "http://" + elasticHost + ":" + elasticPort + "/";
				DefaultPutRule = "http://" + elasticHost + ":" + elasticPort + typeFullPath + "/";
				DefaultGetRule = "http://" + elasticHost + ":" + elasticPort + typeFullPath + "/_search?size=15";
				FormatGetPageSizeFromItem = "http://" + elasticHost + ":" + elasticPort + typeFullPath
						+ "/_search?size={0}&from={1}";
				ElasticIndexRule = "http://" + elasticHost + ":" + elasticPort + indexFullPath + "/";
				IndexTypeSymbol = indexTypeSymbol;
			}
		};
	}

	/**
	 * Uses the transport port (socketPort), not the HTTP port, together with the index, type and
	 * cluster symbols. The instance initializer reads the enclosing fields when this method is
	 * called, not when the class is built.
	 */
	private ElasticConnection factorElasticConnection() {
		return new ElasticConnection() {
			{
				InetSocketTransportAddress = new InetSocketTransportAddress(elasticHost, socketPort);
				IndexName = indexNameSymbol;
				TypeName = indexTypeSymbol;
				ClusterName = clusterName;
			}
		};
	}

	/**
	 * parentConfig must be non-null. Its five sections are assigned by reference, so later changes
	 * inside one of those section objects show through both the old and the new config.
	 */
	public ServiceConfig factorServiceConfig(ElasticAPIUrls elasticAPIUrls, ElasticConnection elasticConnection,
			ServiceConfig parentConfig) throws Exception {
		return new ServiceConfig() {
			{
				ElasticAPIUrls = elasticAPIUrls;
				ElasticConnection = elasticConnection;
				RequestConfig = parentConfig.RequestConfig;
				ResponseConfig = parentConfig.ResponseConfig;
				SourceConfig = parentConfig.SourceConfig;
				GateWayConfig = parentConfig.GateWayConfig;
				SymbolConfig = parentConfig.SymbolConfig;
			}
		};
	}

	/**
	 * Uses the JNDI-backed factory. The method returns "{}" at once while the work continues on a
	 * new thread.
	 */
	public String jsonInitiativeStorageAsync(RequestItem requestItem) throws Exception {
		return jsonInitiativeStorageAsync(requestItem, FactorTermDbContext());
	}

	public String jsonLevelingStorageAsync(RequestItem requestItem, int leveling,
			Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs) throws Exception {
		return jsonLevelingStorageAsync(requestItem, FactorTermDbContext(), leveling, additionSrcPlaceholderMap,
				additionSrcPartialSwitchs);
	}

	/**
	 * The DataSource is looked up in JNDI under java:comp/env/jdbc/NORMALIZE_PUBLISH each time the
	 * context asks for a connection, so a JNDI environment binding that name is required. Every
	 * apply builds a new TermDbContext and runs initQueriesCache before returning it.
	 */
	public Func<TermDbContext> FactorTermDbContext() {
		return new Func<TermDbContext>() {
			@Override
			public TermDbContext apply() throws Exception {
				TermDbContext termDbContext = new TermDbContext(new Func<Connection>() {
					@Override
					public Connection apply() throws Exception {
						Context ctx = new InitialContext();
						DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/NORMALIZE_PUBLISH");
						return ds.getConnection();
					}
				});

				initQueriesCache(termDbContext);
				return termDbContext;
			}
		};
	}

	/**
	 * Same shape as the JNDI factory, except TermDbContext receives the source connection text
	 * directly. Every apply creates a new context and initializes the query cache again.
	 */
	public Func<TermDbContext> FactorTermDbContext(String sourceConn) {
		return new Func<TermDbContext>() {
			@Override
			public TermDbContext apply() throws Exception {
				TermDbContext termDbContext = new TermDbContext(sourceConn);

				initQueriesCache(termDbContext);
				return termDbContext;
			}
		};
	}

	/**
	 * In this class the flag is only ever assigned true, so every context built by either factory
	 * runs the cache initialization again.
	 */
	private boolean isInitQueriesCache = true;

	/**
	 * The connection comes from the context's own connection factory. The finally block closes it
	 * even when the initialization throws.
	 */
	private void initQueriesCache(TermDbContext termDbContext) throws Exception {
		if (isInitQueriesCache == false)
			return;
		ObjectContext objectContext = termDbContext.getObjectContext();
		Connection conn = objectContext.FactorConnection.apply();
		try {
			initQueriesCache(conn);
		} finally {
			TermDbContext.closeConnection(conn);
		}
		isInitQueriesCache = true;
	}

	private void initQueriesCache(Connection conn) throws Exception {
		DatabaseMetaData dmd = conn.getMetaData();
		// The SQL dialect is chosen from the JDBC driver name. A name containing "ORACLE" in any
		// letter case, such as "Oracle JDBC driver", selects "Oracle", and any other name selects
		// "SQLServer". The cache is filled from persist_ServiceConfig as it stands at that moment.
		QueriesCache4Index.getInstance().initQueries(persist_ServiceConfig, (dmd.getDriverName().toUpperCase().indexOf("ORACLE")==-1 ? "SQLServer" : "Oracle"));
	}

	/**
	 * Two factories are created. PostInitClass uses the first to open, initialize and dispose one
	 * context and rebuild the config. The background job gets the second and opens its own context
	 * later.
	 */
	public String jsonInitiativeStorageAsync(RequestItem requestItem, String sourceConn) throws Exception {
		PostInitClass(FactorTermDbContext(sourceConn));
		return jsonInitiativeStorageAsync(requestItem, FactorTermDbContext(sourceConn));
	}

	public String jsonLevelingStorageAsync(RequestItem requestItem, String sourceConn, int leveling,
			Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs) throws Exception {
		PostInitClass(FactorTermDbContext(sourceConn));
		return jsonLevelingStorageAsync(requestItem, FactorTermDbContext(sourceConn), leveling, additionSrcPlaceholderMap,
				additionSrcPartialSwitchs);
	}

	/**
	 * The thread starts and "{}" returns at once. The sync result is discarded and
	 * jsonStorageSyncForAsync catches any exception, so the caller learns the outcome only through
	 * GetStorageSyncStatusFlag. The thread is neither joined nor tracked.
	 */
	public String jsonInitiativeStorageAsync(final RequestItem requestItem,
			final Func<TermDbContext> factorTermDbContext) throws Exception {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				jsonStorageSyncForAsync(new Func<String>() {
					@Override
					public String apply() throws Exception {
						return jsonInitiativeStorageSync(requestItem, factorTermDbContext);
					}
				});
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
		return "{}";
	}

	/**
	 * Follows the initiative variant but adds requestItem.DisposeAction, which runs only after
	 * jsonLevelingStorageSync returns normally. If that call throws, the dispose action is skipped
	 * and the flag becomes -1.
	 */
	public String jsonLevelingStorageAsync(final RequestItem requestItem,
			final Func<TermDbContext> factorTermDbContext, final int leveling,
			final Map<String, String> additionSrcPlaceholderMap, final String[] additionSrcPartialSwitchs)
			throws Exception {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				jsonStorageSyncForAsync(new Func<String>() {
					@Override
					public String apply() throws Exception {
						String result = jsonLevelingStorageSync(requestItem, factorTermDbContext, leveling, additionSrcPlaceholderMap,
								additionSrcPartialSwitchs);
						if (requestItem.DisposeAction != null)
							requestItem.DisposeAction.apply();
						return result;
					}
				});
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
		return "{}";

	}

	/**
	 * The synchronous overloads run on the caller's thread and throw exceptions directly instead
	 * of setting the status flag.
	 */
	public String jsonInitiativeStorageSync(RequestItem requestItem) throws Exception {
		return jsonInitiativeStorageSync(requestItem, FactorTermDbContext());
	}

	public String jsonLevelingStorageSync(RequestItem requestItem, int leveling,
			Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs) throws Exception {
		return jsonLevelingStorageSync(requestItem, FactorTermDbContext(), leveling, additionSrcPlaceholderMap,
				additionSrcPartialSwitchs);
	}

	/**
	 * As in the async variant, PostInitClass takes one factory and the storage work gets a second,
	 * new one.
	 */
	public String jsonInitiativeStorageSync(RequestItem requestItem, String sourceConn) throws Exception {
		PostInitClass(FactorTermDbContext(sourceConn));
		return jsonInitiativeStorageSync(requestItem, FactorTermDbContext(sourceConn));
	}

	/**
	 * A null sourceConn leaves the factory null, so PostInitClass is skipped and
	 * jsonLevelingStorageSync runs without opening any database context. Only a non-null value
	 * rebuilds the config and initializes the query cache.
	 */
	public String jsonLevelingStorageSync(RequestItem requestItem, String sourceConn, int leveling,
			Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs) throws Exception {
		Func<TermDbContext> factorTermDbContext = null;
		if (sourceConn != null)
			factorTermDbContext = FactorTermDbContext(sourceConn);
		if (factorTermDbContext != null)
			PostInitClass(FactorTermDbContext(sourceConn));
		return jsonLevelingStorageSync(requestItem, factorTermDbContext, leveling, additionSrcPlaceholderMap,
				additionSrcPartialSwitchs);
	}

	/**
	 * Both fields belong to the instance and are shared by every storage run on it, including
	 * background threads started by the async methods. A later run clears the exception set and
	 * overwrites the flag left by an earlier one.
	 */
	private Set<Exception> asyncExceptions = new HashSet<Exception>();
	/**
	 * 0 means no run yet or the last run succeeded, 1 means a run is in progress, and -1 means the
	 * last run failed.
	 */
	private int storageSyncStatusFlag = 0;

	public int GetStorageSyncStatusFlag() {
		return storageSyncStatusFlag;
	}

	/**
	 * Returns the action's result, or null when it fails. The exception is logged, and only if
	 * logging itself throws are both exceptions kept in asyncExceptions, which is cleared at the
	 * start of every call. The flag is set to 1 before the action and to 0 or -1 after it.
	 */
	public String jsonStorageSyncForAsync(Func<String> storageAction) {
		asyncExceptions.clear();
		try {
			storageSyncStatusFlag = 1;
			String result = storageAction.apply();
			storageSyncStatusFlag = 0;
			return result;
		} catch (Exception ex) {
			try {
				LogUtil.getLogger().error(ex);
			} catch (Exception exLog) {
				asyncExceptions.add(ex);
				asyncExceptions.add(exLog);
			}
			storageSyncStatusFlag = -1;
			return null;
		}
	}

	/**
	 * Initiative storage is leveling 0 with no placeholder map and no partial switches. A purge
	 * action would therefore find no placeholder map if it ran.
	 */
	public String jsonInitiativeStorageSync(RequestItem requestItem, Func<TermDbContext> factorTermDbContext)
			throws Exception {
		return jsonLevelingStorageSync(requestItem, factorTermDbContext, 0, null, null);

	}

	/**
	 * The steps run in order. Counters are read into the spell AND/OR maps, the counter key sets
	 * for the ALL domain and the PRIVATE_PO view are computed, and four kinds of actions are built
	 * for each set. One context is opened for the whole ElasticLevelIndex call and disposed
	 * afterwards, and then the status document is rewritten. None of the built actions runs in
	 * this method.
	 */
	public String jsonLevelingStorageSync(RequestItem requestItem, Func<TermDbContext> factorTermDbContext,
			int leveling, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs)
			throws Exception {
		Changeable spellANDCounterMapOut = new Changeable();
		Changeable spellORCounterMapOut = new Changeable();
		Customize.readCountersAll(persist_ServiceConfig, factorTermDbContext, spellANDCounterMapOut, spellORCounterMapOut);

		// The ALL domain yields the counter keys gathered by factorReduceKeysByCountersFromDomain.
		// _POReduceKeysByCounters holds the reduce keys listed for the view that PRIVATE_PO
		// translates to.
		final String[] allReduceKeysByCounters = factorReduceKeysByCountersFromDomain("ALL");
		final String[] _POReduceKeysByCounters = CompileReduceView(new String[] { "PRIVATE_PO" });
		// Zeroes only counter keys already present in the item and never adds missing ones. For
		// example, keys [k1, k2] on {k1: 5, x: 3} give {k1: 0, x: 3}. The item is changed in place
		// and returned.
		Func2<String[], Map<String, Object>, Map<String, Object>> resetCounters = new Func2<String[], Map<String, Object>, Map<String, Object>>() {
			@Override
			public Map<String, Object> apply(String[] counterKeys, Map<String, Object> item) throws Exception {
				for (String counterKey : counterKeys)
					if (item.containsKey(counterKey))
						item.put(counterKey, 0);
				return item;
			}
		};

		// Delta actions are built for both key sets like the other kinds, so ElasticLevelIndex
		// receives eight Action objects plus the update callback.
		Func1<String[], Action> factorActionDeltaPrivateDelta = new Func1<String[], Action>() {
			@Override
			public Action apply(final String[] reduceKeysByCounters) throws Exception {
				return new Action() {
					@Override
					public void apply() throws Exception {
						// delta actions do nothing
					}
				};
			}
		};

		// The purge action subtracts per-task counts from each counter. It reads comma-separated
		// task ids from the "{$NORMALIZE_TASK_ID_ARRAY_VALUE}" placeholder, which must be in the
		// map when the action runs. It removes both task placeholders from the shared map before
		// the update, so later readers of the map no longer find them.
		Func1<String[], Action> factorActionPurgePrivateDelta = new Func1<String[], Action>() {
			@Override
			public Action apply(final String[] reduceKeysByCounters) throws Exception {
				return new Action() {
					@Override
					public void apply() throws Exception {
						String[] NORMALIZE_TASK_ID_ARRAY_VALUE = additionSrcPlaceholderMap
								.get("{$NORMALIZE_TASK_ID_ARRAY_VALUE}").split(",");
						additionSrcPlaceholderMap.remove("--{$NORMALIZE_TASK_ID_ARRAY_FILTER_ON}");
						additionSrcPlaceholderMap.remove("{$NORMALIZE_TASK_ID_ARRAY_VALUE}");
						// Documents are selected by an OR of range filters, one per task id and
						// counter. For key "C:D[@G]:X" and task id "7", the filter is
						// T:A[NORMLIZE_DETAIL].NORMALIZE_X_TASKID7 > 0. The substring drops the
						// 8-character prefix "C:D[@G]:", so every key passed in must start with
						// it.
						jsonUpdateByQuery("*", null, null, "ALL", true, null,
								ExpressionBuilder.ReduceNameSetAsSerialView, reduceKeysByCounters,
								new HashMap<String, Object>() {
									{
										put("_ROOT_AND_MASHUP_",
												new Map[] { ExpressionBuilder.GetORExpression(null,
														StreamHelper.AsStream(NORMALIZE_TASK_ID_ARRAY_VALUE)
																.SelectMany(new Func1<String, Stream<Map<String, Object>>>() {
																	@Override
																	public Stream<Map<String, Object>> apply(
																			final String value) throws Exception {
																		return StreamHelper.AsStream(reduceKeysByCounters)
																				.Select(new Func1<String, String>() {
																					@Override
																					public String apply(
																							String reduceKey)
																							throws Exception {
																						return reduceKey.substring(
																								"C:D[@G]:".length());
																					}
																				})
																				.Select(new Func1<String, Map<String, Object>>() {
																					@Override
																					public Map<String, Object> apply(
																							final String key)
																							throws Exception {
																						return new HashMap<String, Object>() {
																							{
																								put("range",
																										new HashMap<String, Object>() {
																											{
																												String taskKey = "NORMALIZE_"
																														+ key
																														+ "_TASKID"
																														+ value;
																												put("T:A[NORMLIZE_DETAIL]"
																														+ "." + taskKey,
																														new HashMap<String, Object>() {
																															{
																																put("gt",
																																		0);
																															}
																														});
																											}
																										});
																							}
																						};
																					}
																				});
																	}
																}).ToArray(new IntFunction<Map<String, Object>[]>() {
																	@Override
																	public Map<String, Object>[] apply(int value) {
																		return new Map[value];
																	}
																}))
												});
									}
								}, new Func2<Map<String, Object>, Map<String, Object>, Map<String, Object>>() {
									@Override
									public Map<String, Object> apply(Map<String, Object> objectMap,
											Map<String, Object> rawMap) throws Exception {
										// For each task id and counter key, a detail entry that is
										// present is zeroed and its count subtracted from the
										// counter, summed across task ids in NORMALIZE_PURGE
										// before writing back. For example, counter C:D[@G]:X = 10
										// with NORMALIZE_X_TASKID7 = 3 and NORMALIZE_X_TASKID8 = 2
										// ends at 5, with both details at 0. Counters without
										// detail entries are untouched, and both values must be
										// Integer for the int casts.
										Map<String, Object> NORMALIZE_PURGE = new HashMap<String, Object>();
										Map<String, Object> NORMALIZE_DETAIL = (Map<String, Object>) objectMap
												.get("T:A[NORMLIZE_DETAIL]");

										for (String value : NORMALIZE_TASK_ID_ARRAY_VALUE)
											for (String key : StreamHelper.AsStream(reduceKeysByCounters).Select(
													new Func1<String, String>() {
														@Override
														public String apply(String reduceKey) throws Exception {
															return reduceKey.substring("C:D[@G]:"
																	.length());
														}
													})._items) {
												String taskKey = "NORMALIZE_" + key + "_TASKID" + value;
												if (NORMALIZE_DETAIL.containsKey(taskKey)) {
													int taskValue = (int) NORMALIZE_DETAIL.get(taskKey);
													NORMALIZE_DETAIL.put(taskKey, 0);
													String reduceKey = "C:D[@G]:" + key;
													if (!NORMALIZE_PURGE.containsKey(reduceKey))
														NORMALIZE_PURGE.put(reduceKey, objectMap.get(reduceKey));
													NORMALIZE_PURGE.put(reduceKey,
															((int) NORMALIZE_PURGE.get(reduceKey)) - taskValue);
												}
											}
										for (String reduceKey : NORMALIZE_PURGE.keySet())
											objectMap.put(reduceKey, NORMALIZE_PURGE.get(reduceKey));
										return objectMap;
									}
								}, new Changeable());
					}
				};
			}
		};

		// Reset failures are logged as a warning and swallowed, so a failed reset does not reach
		// whoever runs the action. The update uses question "*" over the ALL domain and applies
		// resetCounters to each returned item.
		Func1<String[], Action> factorActionResetPrivateDelta = new Func1<String[], Action>() {
			@Override
			public Action apply(final String[] reduceKeysByCounters) throws Exception {
				return new Action() {
					@Override
					public void apply() throws Exception {
						try {
							jsonUpdateByQuery("*", null, null, "ALL", true, null,
									ExpressionBuilder.ReduceNameSetAsSerialView, reduceKeysByCounters, null,
									new Func2<Map<String, Object>, Map<String, Object>, Map<String, Object>>() {
										@Override
										public Map<String, Object> apply(Map<String, Object> item,
												Map<String, Object> itemRaw) throws Exception {
											return resetCounters.apply(reduceKeysByCounters, item);
										}
									}, new Changeable());
						} catch (Exception ex) {
							LogUtil.getLogger().warning("reset normalize number failed", ex);
						}
					}
				};
			}
		};

		// Unlike reset, a delete failure propagates to whoever runs the action. It deletes by
		// query with question "*" over the ALL domain and passes the given counter keys as
		// addition counter keys.
		Func1<String[], Action> factorActionRemovePrivateDelta = new Func1<String[], Action>() {
			@Override
			public Action apply(final String[] reduceKeysByCounters) throws Exception {
				return new Action() {
					@Override
					public void apply() throws Exception {
						jsonDeleteByQuery("*", null, null, "ALL", true, null,
								ExpressionBuilder.ReduceNameSetAsSerialView, reduceKeysByCounters, null,
								new Changeable());
					}
				};
			}
		};
		// With a null factory no context is opened and null goes to ElasticLevelIndex. The finally
		// block disposes the context only in the factory case, and it runs even when indexing
		// throws.
		TermDbContext uniqueTermDbContext = null;
		if (factorTermDbContext != null)
			uniqueTermDbContext = factorTermDbContext.apply();
			try {
			BDNAPUBLISHSplitter.ElasticLevelIndex(requestItem, persist_ServiceConfig, uniqueTermDbContext,
					factorTermDbContext, leveling, additionSrcPlaceholderMap, additionSrcPartialSwitchs,
					(Map<String, Double>) spellANDCounterMapOut.Value, (Map<String, Double>) spellORCounterMapOut.Value,
					factorActionDeltaPrivateDelta.apply(allReduceKeysByCounters),
					factorActionDeltaPrivateDelta.apply(_POReduceKeysByCounters),
					factorActionResetPrivateDelta.apply(allReduceKeysByCounters),
					factorActionResetPrivateDelta.apply(_POReduceKeysByCounters),
					factorActionRemovePrivateDelta.apply(allReduceKeysByCounters),
					factorActionRemovePrivateDelta.apply(_POReduceKeysByCounters),
					factorActionPurgePrivateDelta.apply(allReduceKeysByCounters),
					factorActionPurgePrivateDelta.apply(_POReduceKeysByCounters),
					new Action2<Map<String, Object>, Func2<Map<String, Object>, Map<String, Object>, Map<String, Object>>>() {
						// Lets the indexer run update-by-query passes of its own: question "*" on
						// the ALL domain with counters enabled, no extra counter keys, and the
						// caller's raw filter and per-document transform.
						@Override
						public void apply(Map<String, Object> additionRawFilter,
								Func2<Map<String, Object>, Map<String, Object>, Map<String, Object>> transform)
										throws Exception {
							jsonUpdateByQuery("*", null, null, "ALL", true, null, null, null, additionRawFilter,
									transform, new Changeable());
						}
					});
		} finally {
			if (factorTermDbContext != null)
				uniqueTermDbContext.Dispose();
		}

		// The status map is read, changed and saved only after indexing finishes normally, so an
		// exception during indexing leaves it as it was. OutOfSync is 1 only when operateType
		// equals "TPC" exactly (compareTo is case-sensitive), else 0.
		Map<String, Object> indexStatusMap = BDNAPUBLISHSplitter.RetrieveSystemStatus(persist_ServiceConfig);
		indexStatusMap.put("OutOfSync",
				(requestItem.RequestParms.operateType != null
						&& requestItem.RequestParms.operateType.compareTo("TPC") == 0) ? 1 : 0);
		BDNAPUBLISHSplitter.PersistSystemStatus(persist_ServiceConfig, indexStatusMap);
		return "{}";
	};

	public String[] factorReduceKeysByCountersFromDomain(final String reduceKeyForDomain) throws Exception {
		final boolean isALLDomainSet = ExpressionBuilder.GetIsALLDomainSet(reduceKeyForDomain);
		String[] keysOutput = null;
		if (isALLDomainSet)
			keysOutput = StreamHelper.AsStream(persist_ServiceConfig.ResponseConfig.OutputCounterMap)
					.SelectMany(new Func1<Entry<String, List<String>>, Stream<String>>() {
						@Override
						public Stream<String> apply(Entry<String, List<String>> item) throws Exception {
							return StreamHelper.AsStream(item.getValue());
						}
					}).Distinct(new FuncEqualityComparer<String>(new Func2<String, String, Boolean>() {
						public Boolean apply(String a, String b) {
							return a.compareTo(b) == 0;
						}
					})).ToArray(new IntFunction<String[]>() {
						@Override
						public String[] apply(int value) {
							return new String[value];
						}
					});
		else {
			List<String> keyList = persist_ServiceConfig.ResponseConfig.OutputCounterMap.get(reduceKeyForDomain);
			keysOutput = keyList == null ? new String[] {}
					: StreamHelper.AsStream(keyList).ToArray(new IntFunction<String[]>() {
						@Override
						public String[] apply(int value) {
							return new String[value];
						}
					});
		}
		return StreamHelper.AsStream(keysOutput).Where(new Func1<String, Boolean>() {
			@Override
			public Boolean apply(String key) throws Exception {
				return key.startsWith("C:D[@G]:");
			}
		}).ToArray(new IntFunction<String[]>() {
			@Override
			public String[] apply(int value) {
				return new String[value];
			}
		});
	}

	/**
	 * sorting is a key and a type separated by one space, so "title desc" gives key "title" and
	 * type "desc". Null or "" passes both as null. Text without a space throws
	 * ArrayIndexOutOfBoundsException at values[1].
	 */
	public String jsonRequestTextual(final String question, final boolean resultSetSimilarityFix,
			String[] matchFields, Map<String, Object> query, final String reduceNameAsSerialView,
			final String[] reduceNameForCounterView, final String viewKeyForSerialView,
			final String[] reduceNameForDomainSetForALL, final String[] additionReduceKeySetByCounters,
			final Map<String, Object> additionRawFilter, final String[] queryGroupByPrefix, String queryGroupOperator,
			final String sorting, final Map<String, Object> sort, final double similarityWeight,
			final double controlityWeight, final double absoluteBlockWeight, final long pageIndex, final long pageSize,
			final long fetchCount, final Changeable totalCount) throws Exception {
		String sortKey = null;
		String sortType = null;
		if (sorting != null && sorting.compareTo("") != 0) {
			String[] values = sorting.split(" ");
			sortKey = values[0];
			sortType = values[1];
		}
		return jsonRequestTextual(question, resultSetSimilarityFix, matchFields, query, reduceNameAsSerialView,
				reduceNameForCounterView, viewKeyForSerialView, reduceNameForDomainSetForALL,
				additionReduceKeySetByCounters, additionRawFilter, queryGroupByPrefix, queryGroupOperator, sortKey,
				sortType, sort, similarityWeight, controlityWeight, absoluteBlockWeight, pageIndex, pageSize, fetchCount,
				totalCount);

	}

	// compact public interface method with request and response at front-end
	public String jsonRequestTextual(final String question, final boolean resultSetSimilarityFix,
			String[] matchFields, Map<String, Object> query, final String reduceNameAsSerialView,
			final String[] reduceNameForCounterView, final String viewKeyForSerialView,
			final String[] reduceNameForDomainSetForALL, final String[] additionReduceKeySetByCounters,
			final Map<String, Object> additionRawFilter, final String[] queryGroupByPrefix, String queryGroupOperator,
			final String sortKey, final String sortType, final Map<String, Object> sort,
			final double similarityWeight, final double controlityWeight, final double absoluteBlockWeight,
			final long pageIndex, final long pageSize, final long fetchCount, final Changeable totalCount)
			throws Exception {
		// The five holders receive CompileReduceGateway's outputs. The last one sits in the
		// addi-tags-by-name position, so it carries the per-name addi-tag map of the selected
		// view, or stays null when no view key matches.
		Changeable reduceKeyForDomainOUT = new Changeable();
		Changeable reduceKeysByCountersOUT = new Changeable();
		Changeable reduceKeySetByAddiTagsOUT = new Changeable();
		Changeable reduceKeySetMapForCountersByNameOUT = new Changeable();
		Changeable viewReduceKeySetWithSerialViewMapOUT = new Changeable();

		// reduce-mapping related with request/response

		CompileReduceGateway(reduceNameAsSerialView, reduceNameForCounterView, viewKeyForSerialView,
				reduceNameForDomainSetForALL, additionReduceKeySetByCounters, null,
				persist_ServiceConfig.ResponseConfig.ViewReduceKeySetWithSerialViewMap, reduceKeyForDomainOUT,
				reduceKeysByCountersOUT, reduceKeySetByAddiTagsOUT, reduceKeySetMapForCountersByNameOUT,
				viewReduceKeySetWithSerialViewMapOUT);

		// delegator
		return jsonRequestTextual(question, resultSetSimilarityFix, matchFields, query, reduceNameAsSerialView,
				(String) reduceKeyForDomainOUT.Value, (String[]) reduceKeysByCountersOUT.Value,
				(String[]) reduceKeySetByAddiTagsOUT.Value, (Map<String, String[]>) reduceKeySetMapForCountersByNameOUT.Value,
				(Map<String, String[]>) viewReduceKeySetWithSerialViewMapOUT.Value, reduceNameForDomainSetForALL, additionRawFilter,
				queryGroupByPrefix, queryGroupOperator, sortKey, sortType, sort, similarityWeight, controlityWeight,
				absoluteBlockWeight, pageIndex, pageSize, fetchCount, totalCount);
	}

	// json list counter by domain flat table.
	public Map<String, String[]> factorReduceKeySetMapForCountersByName(final String[] reduceNameSetForDomain)
			throws Exception {
		// Keys are the given names, and each value is that name's counter keys, found by
		// translating the name to its domain key and calling factorReduceKeysByCountersFromDomain.
		return StreamHelper.AsStream(reduceNameSetForDomain).ToDictionary(new Func1<String, String>() {
			@Override
			public String apply(String reduceNameAsSerialView) throws Exception {
				return reduceNameAsSerialView;
			}
		}, new Func1<String, String[]>() {
			@Override
			public String[] apply(String reduceNameAsSerialView) throws Exception {
				return factorReduceKeysByCountersFromDomain(ExpressionBuilder.TranslateReduceKeyForDomainByName(persist_ServiceConfig,
						reduceNameAsSerialView));
			}
		});
	}

	/**
	 * The aggregation request works like jsonRequestCounter. No serial-view name is given, so the
	 * domain key is translated from null. aggsRawQueryDefinition goes both into each per-domain
	 * definition and to GetAggsMapByKeyWithJson.
	 */
	public Map<String, Long> mapRequestAggsResult(String question, String[] matchFields, Map<String, Object> query,
			String[] reduceNameSetForDomain, final String[] reduceNameForCounterView,
			final String viewKeyForSerialView, final String[] reduceNameForDomainSetForALL,
			final String[] additionReduceKeySetByCounters, final Map<String, Object> aggsRawQueryDefinition,
			final Map<String, Object> additionRawFilter) throws Exception {

		Changeable reduceKeyForDomainOUT = new Changeable();
		Changeable reduceKeysByCountersOUT = new Changeable();
		Changeable reduceKeySetByAddiTagsOUT = new Changeable();
		Changeable reduceKeySetMapForCountersByNameOUT = new Changeable();
		Changeable viewReduceKeySetWithSerialViewMapOUT = new Changeable();

		CompileReduceGateway(null, reduceNameForCounterView, viewKeyForSerialView, reduceNameForDomainSetForALL,
				additionReduceKeySetByCounters, null,
				persist_ServiceConfig.ResponseConfig.ViewReduceKeySetWithSerialViewMap, reduceKeyForDomainOUT,
				reduceKeysByCountersOUT, reduceKeySetByAddiTagsOUT, reduceKeySetMapForCountersByNameOUT,
				viewReduceKeySetWithSerialViewMapOUT);

		return mapRequestAggsResult(question, matchFields, query, reduceNameSetForDomain,
				(Map<String, String[]>) reduceKeySetMapForCountersByNameOUT.Value,
				(Map<String, String[]>) viewReduceKeySetWithSerialViewMapOUT.Value, reduceNameForDomainSetForALL,
				aggsRawQueryDefinition, additionRawFilter);
	}

	/**
	 * Compiles key sets without a serial-view name, then counts hits per domain name. Only the
	 * per-name counter and addi-tag maps are passed on, not the flat key arrays.
	 */
	public String jsonRequestCounter(String question, String[] matchFields, Map<String, Object> query,
			String[] reduceNameSetForDomain, final String[] reduceNameForCounterView,
			final String viewKeyForSerialView, final String[] reduceNameForDomainSetForALL,
			final String[] additionReduceKeySetByCounters, final Map<String, Object> additionRawFilter,
			final String[] queryGroupByPrefix, String queryGroupOperator) throws Exception {

		Changeable reduceKeyForDomainOUT = new Changeable();
		Changeable reduceKeysByCountersOUT = new Changeable();
		Changeable reduceKeySetByAddiTagsOUT = new Changeable();
		Changeable reduceKeySetMapForCountersByNameOUT = new Changeable();
		Changeable viewReduceKeySetWithSerialViewMapOUT = new Changeable();

		CompileReduceGateway(null, reduceNameForCounterView, viewKeyForSerialView, reduceNameForDomainSetForALL,
				additionReduceKeySetByCounters, null,
				persist_ServiceConfig.ResponseConfig.ViewReduceKeySetWithSerialViewMap, reduceKeyForDomainOUT,
				reduceKeysByCountersOUT, reduceKeySetByAddiTagsOUT, reduceKeySetMapForCountersByNameOUT,
				viewReduceKeySetWithSerialViewMapOUT);

		return jsonRequestCounter(question, matchFields, query, reduceNameSetForDomain,
				(Map<String, String[]>) reduceKeySetMapForCountersByNameOUT.Value,
				(Map<String, String[]>) viewReduceKeySetWithSerialViewMapOUT.Value, reduceNameForDomainSetForALL,
				additionRawFilter, queryGroupByPrefix, queryGroupOperator);
	}

	/**
	 * Builds one query definition per domain name. The filter comes from that name's domain key
	 * and its counter and addi-tag key sets, which are null when the map is null or lacks the
	 * name, plus the full per-name maps. Sorting is fixed to _score descending, and the similarity
	 * flag written by the builder is never read.
	 */
	public Map<String, Map<String, Object>> GetCounterDefinition(final String question, final String[] matchFields,
			final Map<String, Object> query, final String[] reduceNameSetForDomain,
			final Map<String, String[]> reduceKeySetMapForCountersByName,
			final Map<String, String[]> reduceKeySetMapForAddiTagsByName,
			final String[] reduceNameForDomainSetForALL, final Map<String, Object> addiRawQueryDefinition,
			final Map<String, Object> additionRawFilter) throws Exception {

		return StreamHelper.AsStream(reduceNameSetForDomain)
				.ToDictionary(new Func1<String, String>() {
					@Override
					public String apply(String reduceNameAsSerialView) throws Exception {
						return reduceNameAsSerialView;
					}
				}, new Func1<String, Map<String, Object>>() {
					@Override
					public Map<String, Object> apply(String reduceNameAsSerialView) throws Exception {
						Map<String, Object> filters = ExpressionBuilder.factorReduceFilterExpr0(persist_ServiceConfig,
								ExpressionBuilder.TranslateReduceKeyForDomainByName(persist_ServiceConfig, reduceNameAsSerialView),
								reduceKeySetMapForCountersByName == null ? null
										: reduceKeySetMapForCountersByName.get(reduceNameAsSerialView),
								reduceKeySetMapForAddiTagsByName == null ? null
										: reduceKeySetMapForAddiTagsByName.get(reduceNameAsSerialView),
								reduceNameForDomainSetForALL, reduceKeySetMapForCountersByName,
								reduceKeySetMapForAddiTagsByName, additionRawFilter);
						final Map<String, Object> simpleSort = new LinkedHashMap<String, Object>() {
							{
								put("_score", "desc");
							}
						};
						Changeable isSimilarityOn = new Changeable();
						return ExpressionBuilder.GetQueryDefinitionWithGivenSort(question, matchFields, query, filters,
								simpleSort, null, addiRawQueryDefinition, isSimilarityOn);
					}
				});
	}

	public String jsonRequestCounter(final String question, final String[] matchFields, final Map<String, Object> query,
			final String[] reduceNameSetForDomain, final Map<String, String[]> reduceKeySetMapForCountersByName,
			final Map<String, String[]> reduceKeySetMapForAddiTagsByName,
			final String[] reduceNameForDomainSetForALL, final Map<String, Object> additionRawFilter)
			throws Exception {

		// Sends one definition per name, all in a single GetCountMapByKeyWithJson call.
		Map<String, Map<String, Object>> reducedQueryDefinitionMap = GetCounterDefinition(question, matchFields, query,
				reduceNameSetForDomain, reduceKeySetMapForCountersByName, reduceKeySetMapForAddiTagsByName,
				reduceNameForDomainSetForALL, null, additionRawFilter);

		return RequestP52VerC.GetCountMapByKeyWithJson(persist_ServiceConfig, reducedQueryDefinitionMap);


	}

	public String jsonRequestCounter(final String question, final String[] matchFields, final Map<String, Object> query,
			final String[] reduceNameSetForDomain, final Map<String, String[]> reduceKeySetMapForCountersByName,
			final Map<String, String[]> reduceKeySetMapForAddiTagsByName,
			final String[] reduceNameForDomainSetForALL, final Map<String, Object> additionRawFilter,
			final String[] queryGroupByPrefix, String queryGroupOperator) throws Exception {

		// Without prefixes, counts use the full per-name key sets. With prefixes, the key sets are
		// split into one group per prefix, groups with no keys left are dropped, and a definition
		// set is built per group. The root definitions' filters are then replaced by the group
		// filters joined with queryGroupOperator.
		if (queryGroupByPrefix == null)
			return jsonRequestCounter(question, matchFields, query, reduceNameSetForDomain,
					reduceKeySetMapForCountersByName, reduceKeySetMapForAddiTagsByName, reduceNameForDomainSetForALL,
					additionRawFilter);

		// first order() group by
		List<Map<String, Map<String, Object>>> queryDefinitionList = StreamHelper
				.AsStream(FactorQueryDefinitionGrouping(reduceKeySetMapForCountersByName, queryGroupByPrefix).values())
				.Where(new Func1<Map<String, String[]>, Boolean>() {
					@Override
					public Boolean apply(Map<String, String[]> item) throws Exception {
						// A group is kept when at least one domain name has at least one key
						// starting with that group's prefix.
						return 0 < StreamHelper.AsStream(item)
								.Where(new Func1<Entry<String, String[]>, Boolean>() {
									@Override
									public Boolean apply(Entry<String, String[]> item) throws Exception {
										return 0 < item.getValue().length;
									}
								})._items.size();
					}
				}).Select(new Func1<Map<String, String[]>, Map<String, Map<String, Object>>>() {
					@Override
					public Map<String, Map<String, Object>> apply(Map<String, String[]> itemReduceKeySet)
							throws Exception {
						// Each remaining group uses its prefix-filtered per-name key sets instead
						// of the full ones. The addi-tag map and all other inputs stay the same as
						// for the root.
						return GetCounterDefinition(question, matchFields, query, reduceNameSetForDomain,
								itemReduceKeySet, reduceKeySetMapForAddiTagsByName, reduceNameForDomainSetForALL, null,
								additionRawFilter);
					}
				}).ToList();

		// combine the groups with the given operator
		Map<String, Map<String, Object>> reducedQueryDefinitionMapRoot = FactorQueryDefinitionAsORGroup(
				GetCounterDefinition(question, matchFields, query, reduceNameSetForDomain,
						reduceKeySetMapForCountersByName, reduceKeySetMapForAddiTagsByName, reduceNameForDomainSetForALL,
						null, additionRawFilter),
				queryDefinitionList, queryGroupOperator);

		return RequestP52VerC.GetCountMapByKeyWithJson(persist_ServiceConfig, reducedQueryDefinitionMapRoot);


	}

	/**
	 * Outer keys are prefixes, and each inner map keeps every domain name with only the keys that
	 * start with that prefix. For example, {N: [p1a, p2b, p1c]} with prefixes [p1, p2] gives {p1:
	 * {N: [p1a, p1c]}, p2: {N: [p2b]}}. A name with no match keeps an empty array.
	 */
	public Map<String, Map<String, String[]>> FactorQueryDefinitionGrouping(
			final Map<String, String[]> reduceKeySetMapForCountersByName, final String[] queryGroupByPrefix)
			throws Exception {
		return StreamHelper.AsStream(queryGroupByPrefix).ToDictionary(new Func1<String, String>() {
			@Override
			public String apply(String item) throws Exception {
				return item;
			}
		}, new Func1<String, Map<String, String[]>>() {
			@Override
			public Map<String, String[]> apply(final String item) throws Exception {
				return StreamHelper.AsStream(reduceKeySetMapForCountersByName)
						.ToDictionary(new Func1<Entry<String, String[]>, String>() {
							@Override
							public String apply(Entry<String, String[]> item) throws Exception {
								return item.getKey();
							}
						}, new Func1<Entry<String, String[]>, String[]>() {
							@Override
							public String[] apply(Entry<String, String[]> tokens) throws Exception {
								return StreamHelper.AsStream(tokens.getValue())
										.Where(new Func1<String, Boolean>() {
											@Override
											public Boolean apply(String token) throws Exception {
												return token.startsWith(item);
											}
										}).ToArray(new IntFunction<String[]>() {
											@Override
											public String[] apply(int value) {
												return new String[value];
											}
										});
							}
						});
			}
		});

	}

	/**
	 * Finds the filter through the definition's nesting. It goes to query, then function_score if
	 * present, then query, then either filtered or the filtered of the first bool.should element
	 * (which must be an Object[]), then filter. For each root key, the root's filter object is
	 * replaced by one expression built from the matching filters of all groups and operator. Every
	 * group must contain each root key, and an empty group list returns the root unchanged.
	 */
	public Map<String, Map<String, Object>> FactorQueryDefinitionAsORGroup(
			Map<String, Map<String, Object>> queryDefinitionRoot,
			List<Map<String, Map<String, Object>>> queryDefinitionList, String operator) throws Exception {
		if (queryDefinitionList.size() == 0)
			return queryDefinitionRoot;

		final Func1<Map<String, Object>, Map<String, Object>> getFilterRoot;
		final Func1<Map<String, Object>, Map<String, Object>> getFilterEntry;
		final Func1<Map<String, Object>, Map<String, Object>> getFilterObject;

		getFilterRoot = new Func1<Map<String, Object>, Map<String, Object>>() {
			@Override
			public Map<String, Object> apply(Map<String, Object> definitionMap) throws Exception {
				if (((Map<String, Object>) (definitionMap.get("query"))).containsKey("function_score")) {
					return ((Map<String, Object>) (((Map<String, Object>) (definitionMap.get("query")))
							.get("function_score")));
				}
				return definitionMap;
			}
		};

		getFilterEntry = new Func1<Map<String, Object>, Map<String, Object>>() {
			@Override
			public Map<String, Object> apply(Map<String, Object> definitionMap) throws Exception {
				Map<String, Object> root = (Map<String, Object>) getFilterRoot.apply(definitionMap).get("query");
				if (root.containsKey("filtered"))
					return (Map<String, Object>) root.get("filtered");
				return (Map<String, Object>) ((Map<String, Object>) ((Object[]) ((Map<String, Object>) (root.get("bool")))
						.get("should"))[0]).get("filtered");
			}
		};

		getFilterObject = new Func1<Map<String, Object>, Map<String, Object>>() {
			@Override
			public Map<String, Object> apply(Map<String, Object> definitionMap) throws Exception {
				return (Map<String, Object>) getFilterEntry.apply(definitionMap).get("filter");
			}
		};

		// merge filters

		Stream<Map<String, Map<String, Object>>> grouped = StreamHelper.AsStream(queryDefinitionList);
		for (final String key : queryDefinitionRoot.keySet()) {
			Map<String, Object> filterDefinition = ExpressionBuilder.GetSerialExpression(null, operator,
					grouped.Select(new Func1<Map<String, Map<String, Object>>, Map<String, Object>>() {
						@Override
						public Map<String, Object> apply(Map<String, Map<String, Object>> item) throws Exception {
							return getFilterObject.apply(item.get(key));
						}
					}).ToArray(new IntFunction<Map<String, Object>[]>() {
						@Override
						public Map<String, Object>[] apply(int value) {
							return new Map[value];
						}
					}));
			// The combined expression is written into the root definition's filtered map, so
			// queryDefinitionRoot is changed in place as well as returned.
			getFilterEntry.apply(queryDefinitionRoot.get(key)).put("filter", filterDefinition);
		}

		return queryDefinitionRoot;
	}

	/**
	 * Sends the same per-name definitions used for counts, with aggsRawQueryDefinition added, as
	 * an aggregation request and returns a map of string keys to long values.
	 */
	public Map<String, Long> mapRequestAggsResult(final String question, final String[] matchFields,
			final Map<String, Object> query, final String[] reduceNameSetForDomain,
			final Map<String, String[]> reduceKeySetMapForCountersByName,
			final Map<String, String[]> reduceKeySetMapForAddiTagsByName,
			final String[] reduceNameForDomainSetForALL, final Map<String, Object> aggsRawQueryDefinition,
			final Map<String, Object> additionRawFilter) throws Exception {

		Map<String, Map<String, Object>> reducedQueryDefinitionMap = GetCounterDefinition(question, matchFields, query,
				reduceNameSetForDomain, reduceKeySetMapForCountersByName, reduceKeySetMapForAddiTagsByName,
				reduceNameForDomainSetForALL, aggsRawQueryDefinition, additionRawFilter);

		return RequestP52VerC.GetAggsMapByKeyWithJson(persist_ServiceConfig, reducedQueryDefinitionMap,
				aggsRawQueryDefinition);
	}

	// json matching
	public String jsonRequestTextual(final String question, final boolean resultSetSimilarityFix,
			final String[] matchFields, final Map<String, Object> query, String reduceKeyForDomain,
			final String[] reduceKeySetForCountersAND, final String[] reduceKeySetForAddiTagsAND,
			final Map<String, String[]> reduceKeySetMapForCountersByName,
			final Map<String, String[]> reduceKeySetMapForAddiTagsByName,
			final String[] reduceNameForDomainSetForALL, final Map<String, Object> additionRawFilter,
			final String sortKey, final String sortType, final Map<String, Object> sort,
			final double similarityWeight, final double controlityWeight, final double absoluteBlockWeight,
			final long pageIndex, final long pageSize, final long fetchCount, final Changeable totalCount)
			throws Exception {

		// Builds one textual query definition, then hands it to ResponseWithJson together with the
		// paging values and the totalCount holder.
		Map<String, Object> queryDefinition = GetTextualDefinition(question, resultSetSimilarityFix, matchFields, query,
				reduceKeyForDomain, reduceKeySetForCountersAND, reduceKeySetForAddiTagsAND,
				reduceKeySetMapForCountersByName, reduceKeySetMapForAddiTagsByName, reduceNameForDomainSetForALL,
				additionRawFilter, sortKey, sortType, sort, similarityWeight, controlityWeight, absoluteBlockWeight,
				pageIndex, pageSize, fetchCount, totalCount);

		return RequestP52VerC.ResponseWithJson(persist_ServiceConfig, queryDefinition, question,
				resultSetSimilarityFix, pageIndex, pageSize, fetchCount, totalCount);

	}

	public String jsonRequestTextual(final String question, final boolean resultSetSimilarityFix,
			final String[] matchFields, final Map<String, Object> query, final String reduceNameAsSerialView,
			final String reduceKeyForDomain, final String[] reduceKeySetForCountersAND,
			final String[] reduceKeySetForAddiTagsAND, final Map<String, String[]> reduceKeySetMapForCountersByName,
			final Map<String, String[]> reduceKeySetMapForAddiTagsByName,
			final String[] reduceNameForDomainSetForALL, final Map<String, Object> additionRawFilter,
			final String[] queryGroupByPrefix, String queryGroupOperator, final String sortKey, final String sortType,
			final Map<String, Object> sort, final double similarityWeight, final double controlityWeight,
			final double absoluteBlockWeight, final long pageIndex, final long pageSize, final long fetchCount,
			final Changeable totalCount) throws Exception {

		// With prefixes, each non-empty group gets a full textual definition that uses only that
		// group's counter keys for this serial view. It is wrapped in a one-entry map keyed by
		// reduceNameAsSerialView so FactorQueryDefinitionAsORGroup can match it against the root.
		// The root is built with the full key set, and only its combined definition is executed.
		if (queryGroupByPrefix == null)
			return jsonRequestTextual(question, resultSetSimilarityFix, matchFields, query, reduceKeyForDomain,
					reduceKeySetForCountersAND, reduceKeySetForAddiTagsAND, reduceKeySetMapForCountersByName,
					reduceKeySetMapForAddiTagsByName, reduceNameForDomainSetForALL, additionRawFilter, sortKey, sortType,
					sort, similarityWeight, controlityWeight, absoluteBlockWeight, pageIndex, pageSize, fetchCount,
					totalCount);

		// first be group by
		List<Map<String, Map<String, Object>>> queryDefinitionList = StreamHelper
				.AsStream(FactorQueryDefinitionGrouping(reduceKeySetMapForCountersByName, queryGroupByPrefix).values())
				.Where(new Func1<Map<String, String[]>, Boolean>() {
					@Override
					public Boolean apply(Map<String, String[]> item) throws Exception {
						return 0 < StreamHelper.AsStream(item)
								.Where(new Func1<Entry<String, String[]>, Boolean>() {
									@Override
									public Boolean apply(Entry<String, String[]> item) throws Exception {
										return 0 < item.getValue().length;
									}
								})._items.size();
					}
				}).Select(new Func1<Map<String, String[]>, Map<String, Map<String, Object>>>() {
					@Override
					public Map<String, Map<String, Object>> apply(final Map<String, String[]> itemReduceKeySet)
							throws Exception {
						return new HashMap<String, Map<String, Object>>() {
							{
								put(reduceNameAsSerialView, GetTextualDefinition(question, resultSetSimilarityFix,
										matchFields, query, reduceKeyForDomain,
										itemReduceKeySet.get(reduceNameAsSerialView), reduceKeySetForAddiTagsAND,
										reduceKeySetMapForCountersByName, reduceKeySetMapForAddiTagsByName,
										reduceNameForDomainSetForALL, additionRawFilter, sortKey, sortType, sort,
										similarityWeight, controlityWeight, absoluteBlockWeight, pageIndex, pageSize,
										fetchCount, totalCount));
							}
						};
					}
				}).ToList();

		// sub-call by query-definition
		Map<String, Map<String, Object>> reducedQueryDefinitionMapRoot = FactorQueryDefinitionAsORGroup(
				new HashMap<String, Map<String, Object>>() {
					{
						// The root definition uses the full counter key set; only its filter
						// object is later replaced by the group combination.
						put(reduceNameAsSerialView,
								GetTextualDefinition(question, resultSetSimilarityFix, matchFields, query,
										reduceKeyForDomain, reduceKeySetForCountersAND, reduceKeySetForAddiTagsAND,
										reduceKeySetMapForCountersByName, reduceKeySetMapForAddiTagsByName,
										reduceNameForDomainSetForALL, additionRawFilter, sortKey, sortType, sort,
										similarityWeight, controlityWeight, absoluteBlockWeight, pageIndex, pageSize,
										fetchCount, totalCount));
					}
				}, queryDefinitionList, queryGroupOperator);

		// format
		return RequestP52VerC.ResponseWithJson(persist_ServiceConfig,
				reducedQueryDefinitionMapRoot.get(reduceNameAsSerialView), question, resultSetSimilarityFix, pageIndex,
				pageSize, fetchCount, totalCount);

	}

	public Map<String, Object> GetTextualDefinition(final String question, final boolean resultSetSimilarityFix,
			final String[] matchFields, final Map<String, Object> query, String reduceKeyForDomain,
			final String[] reduceKeySetForCountersAND, final String[] reduceKeySetForAddiTagsAND,
			final Map<String, String[]> reduceKeySetMapForCountersByName,
			final Map<String, String[]> reduceKeySetMapForAddiTagsByName,
			final String[] reduceNameForDomainSetForALL, final Map<String, Object> additionRawFilter,
			final String sortKey, final String sortType, final Map<String, Object> sort,
			final double similarityWeight, final double controlityWeight, final double absoluteBlockWeight,
			final long pageIndex, final long pageSize, final long fetchCount, final Changeable totalCount)
			throws Exception {

		// sorting cannot be null here because both parts default to "". With both inputs null it
		// becomes " ", which trims to empty, so no simple sort is built.
		String sorting = (sortKey == null ? "" : sortKey) + " " + (sortType == null ? "" : sortType);
		Map<String, Object> simpleSort = null;
		if (sorting != null && sorting != null && sorting.trim().length() != 0) {
			final String[] values = new String[] { sortKey, sortType };
			try {
				simpleSort = new LinkedHashMap<String, Object>() {
					{
						// Finds the sort field by reverse lookup. The entry whose key has ':' at
						// index 1 and whose value equals sortKey supplies the field, and sortType
						// is lowercased. For example, entry "X:title" → "title" with sortKey
						// "title" and sortType "DESC" gives {"X:title": "desc"}. Any failure here,
						// such as no matching entry or a null sortType, is logged with the request
						// context and rethrown.
						put(StreamHelper.AsStream(persist_ServiceConfig.ResponseConfig.InterfaceSymbolTranslates)
								.Where(new Func1<Entry<String, String>, Boolean>() {
									@Override
									public Boolean apply(Entry<String, String> item) throws Exception {
										return item.getKey().indexOf(':') == 1 && item.getValue().compareTo(values[0]) == 0;
									}
								}).Single().getKey(), values[1].toLowerCase());
					}
				};
			} catch (Exception ex) {
				LogUtil.getLogger().error(question + "|" + reduceKeyForDomain + "|" + sorting + "|" + pageIndex + "|"
						+ pageSize + "|" + fetchCount, ex);
				throw ex;
			}
		}

		Map<String, Object> filters = ExpressionBuilder.factorReduceFilterExpr0(persist_ServiceConfig, reduceKeyForDomain,
				reduceKeySetForCountersAND, reduceKeySetForAddiTagsAND, reduceNameForDomainSetForALL,
				reduceKeySetMapForCountersByName, reduceKeySetMapForAddiTagsByName, additionRawFilter);

		Changeable isSimilarityOn = new Changeable();
		// Balance sort with the three weights is used only when neither a simple sort nor a sort
		// map is given. Otherwise the simple sort wins over the sort map, and the weights are
		// ignored.
		return (simpleSort == null && sort == null)
				? ExpressionBuilder.GetQueryDefinitionWithBalanceSort(persist_ServiceConfig, question, matchFields, query,
						filters, null, similarityWeight, controlityWeight, absoluteBlockWeight)
				: ExpressionBuilder.GetQueryDefinitionWithGivenSort(question, matchFields, query, filters,
						simpleSort == null ? sort : simpleSort, null, null, isSimilarityOn);

	}

	/**
	 * Each name is translated through InterfaceSymbolTranslates to a view name, and that view's
	 * list in ViewReduceKeySetByParallelViewMap is added to the result in input order. Null keys
	 * are dropped, and keys repeated across views are kept.
	 */
	public String[] CompileReduceView(String[] reduceNameForCounterView) throws Exception {
		return StreamHelper.AsStream(reduceNameForCounterView).SelectMany(new Func1<String, Stream<String>>() {
			@Override
			public Stream<String> apply(String reduceNameForCounterViewItem) throws Exception {
				// compile reduce view part
				String viewName = persist_ServiceConfig.ResponseConfig.InterfaceSymbolTranslates.get(reduceNameForCounterViewItem);
				Map<String, List<String>> viewReduceKeySetByCountersMap = persist_ServiceConfig.ResponseConfig.ViewReduceKeySetByParallelViewMap;
				return viewReduceKeySetByCountersMap.containsKey(viewName)
						? StreamHelper.AsStream(viewReduceKeySetByCountersMap.get(viewName)) : null;
			}
		}).Where(new Func1<String, Boolean>() {
			@Override
			public Boolean apply(String item) throws Exception {
				return item != null;
			}
		}).ToArray(new IntFunction<String[]>() {
			@Override
			public String[] apply(int value) {
				return new String[value];
			}
		});
	}

	/**
	 * Decides from the requested counter view whether key sets come from normalized counters, then
	 * runs the main compilation.
	 */
	public void CompileReduceGateway(String reduceNameAsSerialView, String[] reduceNameForCounterView,
			String viewKeyForSerialView, String[] reduceNameForDomainSetForALL,
			String[] additionReduceKeySetByCounters, String[] additionReduceKeySetByAddiTags,
			Map<String, Map<String, List<String>>> viewReduceKeyListWithSerialViewMap, Changeable reduceKeyForDomainOUT,
			Changeable reduceKeysByCountersOUT, Changeable reduceKeySetByAddiTagsOUT,
			Changeable reduceKeySetMapForCountersByNameOUT, Changeable reduceKeySetMapForAddiTagsByNameOUT)
					throws Exception {
		boolean isReduceByCounters = ExpressionBuilder.CompileIsReduceByNormalize(reduceNameForCounterView);

		CompileReduceGateway(reduceNameAsSerialView, isReduceByCounters, viewKeyForSerialView,
				reduceNameForDomainSetForALL, additionReduceKeySetByCounters, additionReduceKeySetByAddiTags,
				viewReduceKeyListWithSerialViewMap, reduceKeyForDomainOUT, reduceKeysByCountersOUT,
				reduceKeySetByAddiTagsOUT, reduceKeySetMapForCountersByNameOUT, reduceKeySetMapForAddiTagsByNameOUT);
	}

	/**
	 * Resolves names into the key sets that filters use. Null output holders are replaced by local
	 * ones, which throws those results away. reduceKeySetByAddiTagsOUT is not replaced, so it must
	 * be non-null whenever viewKeyForSerialView names a known view. Null addition arrays count as
	 * empty.
	 */
	public void CompileReduceGateway(final String reduceNameAsSerialView, final Boolean isReduceByCounters,
			String viewKeyForSerialView, final String[] reduceNameForDomainSetForALL,
			String[] additionReduceKeySetByCounters, String[] additionReduceKeySetByAddiTags,
			Map<String, Map<String, List<String>>> viewReduceKeyListWithSerialViewMap, Changeable reduceKeyForDomainOUT,
			Changeable reduceKeysByCountersOUT, Changeable reduceKeySetByAddiTagsOUT,
			Changeable reduceKeySetMapForCountersByNameOUT, Changeable reduceKeySetMapForAddiTagsByNameOUT)
					throws Exception {
		reduceKeyForDomainOUT = reduceKeyForDomainOUT == null ? new Changeable() : reduceKeyForDomainOUT;
		reduceKeysByCountersOUT = reduceKeysByCountersOUT == null ? new Changeable() : reduceKeysByCountersOUT;
		reduceKeySetMapForCountersByNameOUT = reduceKeySetMapForCountersByNameOUT == null ? new Changeable()
				: reduceKeySetMapForCountersByNameOUT;
		reduceKeySetMapForAddiTagsByNameOUT = reduceKeySetMapForAddiTagsByNameOUT == null ? new Changeable()
				: reduceKeySetMapForAddiTagsByNameOUT;

		additionReduceKeySetByAddiTags = additionReduceKeySetByAddiTags == null ? new String[0]
				: additionReduceKeySetByAddiTags;

		Stream<String> additionReduceKeyStreamByAddiTags = StreamHelper.AsStream(additionReduceKeySetByAddiTags);

		// Every per-name list of every view gets the addition addi-tag keys appended, without
		// deduplication. For example, view V with {N: [t1]} and additions [t2] becomes {V: {N:
		// [t1, t2]}}.
		Map<String, Map<String, String[]>> viewReduceKeySetWithSerialViewMap = StreamHelper
				.AsStream(viewReduceKeyListWithSerialViewMap)
				.ToDictionary(new Func1<Entry<String, Map<String, List<String>>>, String>() {
					@Override
					public String apply(Entry<String, Map<String, List<String>>> item) throws Exception {
						// get view name
						return item.getKey();
					}
				}, new Func1<Entry<String, Map<String, List<String>>>, Map<String, String[]>>() {
					@Override
					public Map<String, String[]> apply(Entry<String, Map<String, List<String>>> item)
							throws Exception {
						return StreamHelper.AsStream(item.getValue())
								.ToDictionary(new Func1<Entry<String, List<String>>, String>() {
									@Override
									public String apply(Entry<String, List<String>> item) throws Exception {
										return item.getKey();
									}
								}, new Func1<Entry<String, List<String>>, String[]>() {
									@Override
									public String[] apply(Entry<String, List<String>> item) throws Exception {
										return StreamHelper.AsStream(item.getValue())
												.Concat(additionReduceKeyStreamByAddiTags)
												.ToArray(new IntFunction<String[]>() {
													@Override
													public String[] apply(int value) {
														return new String[value];
													}
												});
									}
								});
					}
				});

		// The counter and aggregation paths pass a null serial-view name, so the domain key is
		// translated from null there.
		String reduceKeyForDomain = ExpressionBuilder.TranslateReduceKeyForDomainByName(persist_ServiceConfig,
				reduceNameAsSerialView);
		additionReduceKeySetByCounters = additionReduceKeySetByCounters == null ? new String[0]
				: additionReduceKeySetByCounters;

		// In counter mode, the flat keys come from this domain and the per-name map covers every
		// name in reduceNameForDomainSetForALL. Outside counter mode, addition counter keys still
		// create a per-name map with empty arrays so they can be attached to each name below. With
		// no additions, the map ends up empty.
		String[] reduceKeysByCounters = isReduceByCounters ? factorReduceKeysByCountersFromDomain(reduceKeyForDomain)
				: null;

		Map<String, String[]> reduceKeySetMapForCountersByName = isReduceByCounters
				? factorReduceKeySetMapForCountersByName(reduceNameForDomainSetForALL) : null;

		if (reduceKeySetMapForCountersByName == null && 0 < additionReduceKeySetByCounters.length)
			reduceKeySetMapForCountersByName = StreamHelper.AsStream(reduceNameForDomainSetForALL)
					.ToDictionary(new Func1<String, String>() {
						@Override
						public String apply(String reduceNameAsSerialView) throws Exception {
							return reduceNameAsSerialView;
						}
					}, new Func1<String, String[]>() {
						@Override
						public String[] apply(String reduceNameAsSerialView) throws Exception {
							return new String[] {};
						}
					});

		// Null results from non-counter mode become an empty array and an empty map, so the steps
		// below never see null.
		reduceKeysByCounters = reduceKeysByCounters == null ? new String[0] : reduceKeysByCounters;
		reduceKeySetMapForCountersByName = reduceKeySetMapForCountersByName == null ? new HashMap<String, String[]>()
				: reduceKeySetMapForCountersByName;

		// additionally compile
		Map<String, List<String>> reduceKeyListMapForCounters = StreamHelper
				.AsStream(reduceKeySetMapForCountersByName).ToDictionary(new Func1<Entry<String, String[]>, String>() {
					@Override
					public String apply(Entry<String, String[]> item) throws Exception {
						return item.getKey();
					}
				}, new Func1<Entry<String, String[]>, List<String>>() {
					@Override
					public List<String> apply(Entry<String, String[]> item) throws Exception {
						return StreamHelper.AsStream(item.getValue()).ToList();
					}
				});

		// Addition counter keys are appended to the flat list and to each name's list, and both
		// are then deduplicated. For example, domain keys [a, b] with additions [b, c] give [a, b,
		// c].
		reduceKeysByCounters = StreamHelper.AsStream(reduceKeysByCounters)
				.Concat(StreamHelper.AsStream(additionReduceKeySetByCounters))
				.Distinct(new FuncEqualityComparer<String>(new Func2<String, String, Boolean>() {
					@Override
					public Boolean apply(String a, String b) {
						return a.compareTo(b) == 0;
					}
				})).ToArray(new IntFunction<String[]>() {
					@Override
					public String[] apply(int value) {
						return new String[value];
					}
				});

		// The lists being extended belong to reduceKeyListMapForCounters, built above, so the
		// arrays in the earlier map are left as they were.
		for (String key : reduceKeyListMapForCounters.keySet())
			for (String value : additionReduceKeySetByCounters)
				reduceKeyListMapForCounters.get(key).add(value);

		reduceKeySetMapForCountersByName = StreamHelper.AsStream(reduceKeyListMapForCounters)
				.ToDictionary(new Func1<Entry<String, List<String>>, String>() {
					@Override
					public String apply(Entry<String, List<String>> item) throws Exception {
						return item.getKey();
					}
				}, new Func1<Entry<String, List<String>>, String[]>() {
					@Override
					public String[] apply(Entry<String, List<String>> item) throws Exception {
						return StreamHelper.AsStream(item.getValue())
								.Distinct(new FuncEqualityComparer<String>(new Func2<String, String, Boolean>() {
									@Override
									public Boolean apply(String a, String b) {
										return a.compareTo(b) == 0;
									}
								})).ToArray(new IntFunction<String[]>() {
									@Override
									public String[] apply(int value) {
										return new String[value];
									}
								});
					}
				});
		reduceKeyForDomainOUT.Value = reduceKeyForDomain;
		reduceKeysByCountersOUT.Value = reduceKeysByCounters;
		reduceKeySetMapForCountersByNameOUT.Value = reduceKeySetMapForCountersByName;

		// compile view-key
		if (viewKeyForSerialView != null && viewKeyForSerialView.length() != 0
				&& viewReduceKeySetWithSerialViewMap.containsKey(viewKeyForSerialView)) {
			// The addi-tag outputs are set only when viewKeyForSerialView is non-empty and names a
			// known view; otherwise they keep their earlier values, which are null for new
			// holders. The flat addi-tag set is that view's list for reduceNameAsSerialView, or
			// null when the view lacks that name.
			reduceKeySetMapForAddiTagsByNameOUT.Value = viewReduceKeySetWithSerialViewMap.get(viewKeyForSerialView);
			reduceKeySetByAddiTagsOUT.Value = viewReduceKeySetWithSerialViewMap.get(viewKeyForSerialView)
					.get(reduceNameAsSerialView);
		}
	}

	/**
	 * Runs update-by-query over reduce names. Keys are compiled with the given counter flag, which
	 * must be non-null because it is unboxed, and the compiled flat addi-tag set is not passed on.
	 * The transform goes unchanged to UpdateByQueryWithJson.
	 */
	public String jsonUpdateByQuery(String question, String[] matchFields, Map<String, Object> query,
			String reduceNameAsSerialView, Boolean isReduceByCounters, final String viewKeyForSerialView,
			final String[] reduceNameForDomainSetForALL, final String[] additionReduceKeySetByCounters,
			final Map<String, Object> additionRawFilter,
			final Func2<Map<String, Object>, Map<String, Object>, Map<String, Object>> transform, Changeable totalCount)
					throws Exception {

		Changeable reduceKeyForDomainOUT = new Changeable();
		Changeable reduceKeysByCountersOUT = new Changeable();
		Changeable reduceKeySetByAddiTagsOUT = new Changeable();
		Changeable reduceKeySetMapForCountersByNameOUT = new Changeable();
		Changeable viewReduceKeySetWithSerialViewMapOUT = new Changeable();

		// reduce-mapping related with request/response

		CompileReduceGateway(reduceNameAsSerialView, isReduceByCounters, viewKeyForSerialView,
				reduceNameForDomainSetForALL, additionReduceKeySetByCounters, null, // reduceKeyListByAddiTags
				persist_ServiceConfig.ResponseConfig.ViewReduceKeySetWithSerialViewMap, reduceKeyForDomainOUT,
				reduceKeysByCountersOUT, reduceKeySetByAddiTagsOUT, reduceKeySetMapForCountersByNameOUT,
				viewReduceKeySetWithSerialViewMapOUT);

		return jsonUpdateByQuery(question, matchFields, query, (String) reduceKeyForDomainOUT.Value,
				(String[]) reduceKeysByCountersOUT.Value, null, reduceNameForDomainSetForALL,
				(Map<String, String[]>) reduceKeySetMapForCountersByNameOUT.Value,
				(Map<String, String[]>) viewReduceKeySetWithSerialViewMapOUT.Value, additionRawFilter, transform,
				totalCount);
	}

	/**
	 * The delete counterpart of jsonUpdateByQuery, with the same key compilation. The delete query
	 * is a filter-only simple query, not a sorted definition.
	 */
	public String jsonDeleteByQuery(String question, String[] matchFields, Map<String, Object> query,
			String reduceNameAsSerialView, Boolean isReduceByCounters, final String viewKeyForSerialView,
			final String[] reduceNameForDomainSetForALL, final String[] additionReduceKeySetByCounters,
			final Map<String, Object> additionRawFilter, Changeable totalCount) throws Exception {

		Changeable reduceKeyForDomainOUT = new Changeable();
		Changeable reduceKeysByCountersOUT = new Changeable();
		Changeable reduceKeySetByAddiTagsOUT = new Changeable();
		Changeable reduceKeySetMapForCountersByNameOUT = new Changeable();
		Changeable viewReduceKeySetWithSerialViewMapOUT = new Changeable();

		// reduce-mapping related with request/response

		CompileReduceGateway(reduceNameAsSerialView, isReduceByCounters, viewKeyForSerialView,
				reduceNameForDomainSetForALL, additionReduceKeySetByCounters, null, // reduceKeyListByAddiTags
				persist_ServiceConfig.ResponseConfig.ViewReduceKeySetWithSerialViewMap, reduceKeyForDomainOUT,
				reduceKeysByCountersOUT, reduceKeySetByAddiTagsOUT, reduceKeySetMapForCountersByNameOUT,
				viewReduceKeySetWithSerialViewMapOUT);

		return jsonDeleteByQuery(question, matchFields, query, (String) reduceKeyForDomainOUT.Value,
				(String[]) reduceKeysByCountersOUT.Value, null, reduceNameForDomainSetForALL,
				(Map<String, String[]>) reduceKeySetMapForCountersByNameOUT.Value,
				(Map<String, String[]>) viewReduceKeySetWithSerialViewMapOUT.Value, additionRawFilter, totalCount);
	}

	public String jsonUpdateByQuery(String question, String[] matchFields, Map<String, Object> query,
			String reduceKeyForDomain, String[] reduceKeySetForCountersAND, String[] reduceKeySetForAddiTagsAND,
			final String[] reduceNameForDomainSetForALL, Map<String, String[]> reduceKeySetMapForCountersByName,
			Map<String, String[]> reduceKeySetMapForAddiTagsByName, Map<String, Object> additionRawFilter,
			final Func2<Map<String, Object>, Map<String, Object>, Map<String, Object>> transform,
			Changeable totalCount) throws Exception {

		// The update query uses the default sort and the filter built from every key set passed
		// in.
		Map<String, Object> queryDefinition = ExpressionBuilder.GetQueryDefinitionWithDefaultSort(question, matchFields,
				query, ExpressionBuilder.factorReduceFilterExpr0(persist_ServiceConfig, reduceKeyForDomain,
						reduceKeySetForCountersAND, reduceKeySetForAddiTagsAND, reduceNameForDomainSetForALL,
						reduceKeySetMapForCountersByName, reduceKeySetMapForAddiTagsByName, additionRawFilter));

		return RequestP52VerC.UpdateByQueryWithJson(persist_ServiceConfig, queryDefinition, transform,
				totalCount);
	}

	// json delete ...
	public String jsonDeleteByQuery(Map<String, Object> queryDefinition, Changeable totalCount) throws Exception {
		// Rebuilds URLs, connection and config from the current fields before deleting, without
		// touching the database, so host or port changes made since the last init apply here.
		PostInitClass(null);
		return RequestP52VerC.DeleteByQueryWithJson(persist_ServiceConfig, queryDefinition, totalCount);
	}

	public String jsonDeleteByQuery(String question, String[] matchFields, Map<String, Object> query,
			String reduceKeyForDomain, String[] reduceKeySetForCountersAND, String[] reduceKeySetForAddiTagsAND,
			final String[] reduceNameForDomainSetForALL, Map<String, String[]> reduceKeySetMapForCountersByName,
			Map<String, String[]> reduceKeySetMapForAddiTagsByName, Map<String, Object> additionRawFilter,
			Changeable totalCount) throws Exception {

		return jsonDeleteByQuery(
				ExpressionBuilder.GetFilterDefinitionSimpleQuery(question, matchFields, query,
						ExpressionBuilder.factorReduceFilterExpr0(persist_ServiceConfig, reduceKeyForDomain,
								reduceKeySetForCountersAND, reduceKeySetForAddiTagsAND, reduceNameForDomainSetForALL,
								reduceKeySetMapForCountersByName, reduceKeySetMapForAddiTagsByName, additionRawFilter)),
				totalCount);
	}

	/**
	 * Deletes one document by id and always returns "{}". Any result from ElasticDeleteID is
	 * discarded, so only an exception signals failure.
	 */
	public String jsonPassiveDeleteID(String id) throws Exception {
		BDNAPUBLISHSplitter.ElasticDeleteID(persist_ServiceConfig, id);
		return "{}";
	}

	// json insert id by db-key
	public String jsonPassiveInsertID(RequestItem requestItem, String reduceNameAsSerialView,
			String[] additionSourceHUBs, Map<String, String> additionSrcPlaceholderMap,
			String[] additionSrcPartialSwitchs, String sourceConn) throws Exception {
		// PostInitClass uses one factory to rebuild the config and initialize the cache, and the
		// insert opens its context from a second one.
		PostInitClass(FactorTermDbContext(sourceConn));
		return jsonPassiveInsertID(requestItem, reduceNameAsSerialView, additionSourceHUBs,
				FactorTermDbContext(sourceConn), additionSrcPlaceholderMap, additionSrcPartialSwitchs);
	}

	public String jsonPassiveInsertID(RequestItem requestItem, String reduceNameAsSerialView,
			String[] additionSourceHUBs, Map<String, String> additionSrcPlaceholderMap,
			String[] additionSrcPartialSwitchs) throws Exception {
		return jsonPassiveInsertID(requestItem, reduceNameAsSerialView, additionSourceHUBs, FactorTermDbContext(),
				additionSrcPlaceholderMap, additionSrcPartialSwitchs);
	}

	public String jsonPassiveInsertID(RequestItem requestItem, String reduceNameAsSerialView,
			String[] additionSourceHUBs, Func<TermDbContext> factorTermDbContext,
			Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs) throws Exception {

		// The spell maps are empty because insert by id reads no counters, unlike the storage
		// path. keyForSource is translated from the serial-view name. The context opened here goes
		// to ElasticInsertID together with the factory it came from.
		Changeable spellANDCounterMapOut = new Changeable();
		Changeable spellORCounterMapOut = new Changeable();
		spellANDCounterMapOut.Value = new HashMap<String, Object>();
		spellORCounterMapOut.Value = new HashMap<String, Object>();
		final String keyForSource = ExpressionBuilder.TranslateSourceKeyForDomainByName(persist_ServiceConfig,
				reduceNameAsSerialView);

		TermDbContext uniqueTermDbContext = factorTermDbContext.apply();

		BDNAPUBLISHSplitter.ElasticInsertID(requestItem, persist_ServiceConfig, uniqueTermDbContext,
				factorTermDbContext, keyForSource, additionSourceHUBs, additionSrcPlaceholderMap,
				additionSrcPartialSwitchs, (Map<String, Double>) spellANDCounterMapOut.Value,
				(Map<String, Double>) spellORCounterMapOut.Value);

		return "{}";
	}

	// json insert id by cache
	public String jsonPassiveInsertID(String id, String textual, String sourceConn) throws Exception {
		PostInitClass(FactorTermDbContext(sourceConn));
		return jsonPassiveInsertID(id, textual, FactorTermDbContext(sourceConn));
	}

	public String jsonPassiveInsertID(String id, String textual) throws Exception {
		return jsonPassiveInsertID(id, textual, FactorTermDbContext());
	}

	public String jsonPassiveInsertID(String id, String textual, Func<TermDbContext> factorTermDbContext)
			throws Exception {
		// Inserts cached text: the id and its text go to ElasticInsertID with a newly opened
		// context, and no source key or placeholder map is involved.
		TermDbContext uniqueTermDbContext = factorTermDbContext.apply();
		BDNAPUBLISHSplitter.ElasticInsertID(persist_ServiceConfig, uniqueTermDbContext, factorTermDbContext, id,
				textual);
		return "{}";
	}

	// json update id by db-key
	public String jsonPassiveUpdateIDWithConnection(RequestItem requestItem, String reduceNameAsSerialView,
			String[] additionSourceHUBs, Map<String, String> additionSrcPlaceholderMap,
			String[] additionSrcPartialSwitchs, String sourceConn) throws Exception {
		// The update methods mirror the insert methods. The WithConnection variants rebuild the
		// config from sourceConn first, and the others use the JNDI factory.
		PostInitClass(FactorTermDbContext(sourceConn));
		return jsonPassiveUpdateID(requestItem, reduceNameAsSerialView, additionSourceHUBs,
				FactorTermDbContext(sourceConn), additionSrcPlaceholderMap, additionSrcPartialSwitchs);
	}

	public String jsonPassiveUpdateID(RequestItem requestItem, String reduceNameAsSerialView,
			String[] additionSourceHUBs, Map<String, String> additionSrcPlaceholderMap,
			String[] additionSrcPartialSwitchs) throws Exception {
		return jsonPassiveUpdateID(requestItem, reduceNameAsSerialView, additionSourceHUBs, FactorTermDbContext(),
				additionSrcPlaceholderMap, additionSrcPartialSwitchs);
	}

	public String jsonPassiveUpdateID(RequestItem requestItem, String reduceNameAsSerialView,
			String[] additionSourceHUBs, Func<TermDbContext> factorTermDbContext,
			Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs) throws Exception {

		// Prepares like the id insert, with empty spell maps, a source key from the serial-view
		// name and one context opened here, and then ElasticUpdateID does the work.
		Changeable spellANDCounterMapOut = new Changeable();
		Changeable spellORCounterMapOut = new Changeable();
		spellANDCounterMapOut.Value = new HashMap<String, Object>();
		spellORCounterMapOut.Value = new HashMap<String, Object>();
		final String keyForSource = ExpressionBuilder.TranslateSourceKeyForDomainByName(persist_ServiceConfig,
				reduceNameAsSerialView);

		TermDbContext uniqueTermDbContext = factorTermDbContext.apply();

		BDNAPUBLISHSplitter.ElasticUpdateID(requestItem, persist_ServiceConfig, uniqueTermDbContext,
				factorTermDbContext, keyForSource, additionSourceHUBs, additionSrcPlaceholderMap,
				additionSrcPartialSwitchs, (Map<String, Double>) spellANDCounterMapOut.Value,
				(Map<String, Double>) spellORCounterMapOut.Value);

		return "{}";
	}

	public String jsonPassiveUpdateIDWithConnection(String id, String textual, String sourceConn) throws Exception {
		PostInitClass(FactorTermDbContext(sourceConn));
		return jsonPassiveUpdateID(id, textual, FactorTermDbContext(sourceConn));
	}

	public String jsonPassiveUpdateID(String id, String textual) throws Exception {
		return jsonPassiveUpdateID(id, textual, FactorTermDbContext());
	}

	public String jsonPassiveUpdateID(String id, String textual, Func<TermDbContext> factorTermDbContext)
			throws Exception {
		// Updates cached text through a newly opened context and returns "{}" whatever
		// ElasticUpdateID produces.
		TermDbContext uniqueTermDbContext = factorTermDbContext.apply();
		BDNAPUBLISHSplitter.ElasticUpdateID(persist_ServiceConfig, uniqueTermDbContext, factorTermDbContext, id,
				textual);
		return "{}";
	}
}
