/*
 * Builds Elasticsearch endpoint URLs from a host and port, which come either from the caller or
 * from the SearchEngine section of an XML config file. It uses those endpoints to rebuild an index
 * from a term database and to answer search questions. For a rebuild, each jsonStorage overload
 * turns its connection source into a factory of TermDbContext and runs jsonStorageSync on a new
 * thread. jsonStorageSync deletes the existing index, sets up mappings and then puts the new
 * index. Queries rebuild the same URL set and service config on every call and hand the question
 * to RequestP52VerC. The host and port fields are set once in a constructor and are read by every
 * later call.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.elastic.BDNA.PUBLISH.ExpressionBuilder;
import com.belravan.UX.inter.Reduce;
import com.belravan.UX.search.ElasticSearchSplitter;
import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.config.DTO.ElasticAPIUrls;
import com.belravan.UX.search.config.DTO.ServiceConfig;
import com.belravan.sys.tools.Delegate;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.utils.LogUtil;

import java.io.File;
import java.sql.Connection;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class InterReduce
{
	/**
	 * Reads the file at the web.dir system property joined with Reduce.UXConfigFilePath. It takes
	 * the first SearchEngine element and the text of its Host and Port children, each picked with
	 * Single.
	 */
	public InterReduce() throws Exception {
		File fXmlFile = new File(System.getProperty("web.dir")+Reduce.UXConfigFilePath);
    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    	// Turning off external general and parameter entities stops the parser from resolving
    	// entity references to outside resources while it reads the config.
    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    	Document doc = dBuilder.parse(fXmlFile);
    	Node searchEngineNode = StreamHelper.AsStream(doc.getElementsByTagName("SearchEngine")).First();
    	elasticHost = StreamHelper.AsStream(searchEngineNode.getChildNodes()).Where(	new Delegate.Func1<Node, Boolean>(){
		public Boolean apply(Node g) {return "Host".equals(g.getNodeName());}
	}).Single().getTextContent();
    	elasticPort = StreamHelper.AsStream(searchEngineNode.getChildNodes()).Where(	new Delegate.Func1<Node, Boolean>(){
		public Boolean apply(Node g) {return "Port".equals(g.getNodeName());}
	}).Single().getTextContent();
	}
	/**
	 * Skips the config file when host and port are already known, as in tests.
	 */
	public InterReduce(String elasticHost,String elasticPort)
	{
		this.elasticHost=elasticHost;
		this.elasticPort=elasticPort;
	}
	private String elasticHost;
	private String elasticPort;
	/**
	 * A new URL set is built from the fields on each call, and the index path
	 * bdnapublishsplitter/unittest1 is fixed. The paged rule keeps {0} and {1} as placeholders in
	 * its size and from parameters.
	 */
	private ElasticAPIUrls factorRESTfulAPIRule(){
		return new ElasticAPIUrls() {{
			ServiceRule = "http://"+elasticHost+":"+elasticPort+"/";
			DefaultPutRule = "http://"+elasticHost+":"+elasticPort+"/bdnapublishsplitter/unittest1/";
			DefaultGetRule = "http://"+elasticHost+":"+elasticPort+"/bdnapublishsplitter/unittest1/_search?size=15";
			FormatGetPageSizeFromItem = "http://"+elasticHost+":"+elasticPort+"/bdnapublishsplitter/unittest1/_search?size={0}&from={1}";
		}};
	}
	/**
	 * Only the endpoints differ per instance. The response, source, gateway and symbol settings
	 * are the same objects held by BDNAPUBLISHSplitter.DefaultServiceConfig.
	 */
	private ServiceConfig factorServiceConfig(final ElasticAPIUrls elasticAPIUrls){
		final ServiceConfig parentConfig = BDNAPUBLISHSplitter.DefaultServiceConfig;
		return new ServiceConfig() {{
			ElasticAPIUrls = elasticAPIUrls;
			ResponseConfig = parentConfig.ResponseConfig;
			SourceConfig = parentConfig.SourceConfig;
			GateWayConfig = parentConfig.GateWayConfig;
			SymbolConfig = parentConfig.SymbolConfig;
		}};
	}
	/**
	 * Uses the JNDI DataSource java:comp/env/jdbc/NORMALIZE_PUBLISH. Each call of the inner
	 * function does a fresh lookup and getConnection.
	 */
	public String jsonStorage() throws Exception {
		return jsonStorage(new Delegate.Func<TermDbContext>() {
			public TermDbContext apply() throws Exception {
				return new TermDbContext(new Delegate.Func<Connection>() {
					public Connection apply() throws Exception {
						Context ctx=new InitialContext();
						DataSource ds=(DataSource)ctx.lookup("java:comp/env/jdbc/NORMALIZE_PUBLISH");
						return ds.getConnection();
					}
				});
			}
		});
	}
	public String jsonStorage(final String sourceConn) throws Exception {
		return jsonStorage(new Delegate.Func<TermDbContext>() {
			public TermDbContext apply() throws Exception {
				return new TermDbContext(sourceConn);
			}
		});
	}
	/**
	 * Takes a factory rather than one context because jsonStorageSync builds its own context and
	 * also hands the factory on to ElasticPutNewIndex.
	 */
	public String jsonStorage(final Delegate.Func<TermDbContext> factorTermDbContext) throws Exception {
		// rebuild the index on a background thread and return at once
		Runnable create = new Runnable(){
			public void run() {
				// An exception thrown here ends the thread and never reaches the caller, which has
				// already received "{}", so it is logged.
				try {
					jsonStorageSync(factorTermDbContext);
				} catch (Exception ex) {
					LogUtil.getLogger().error(ex);
				}
			}
		};
		// No reference to the thread is kept and it is not joined, so the rebuild's outcome shows
		// only in the log.
		new Thread(create).start();
		// "{}" comes back before the rebuild has finished, possibly before it has started.
		return "{}";
	}
	public String jsonStorageSync(final String sourceConn) throws Exception {
		return jsonStorageSync(new Delegate.Func<TermDbContext>() {
			public TermDbContext apply() throws Exception {
				return new TermDbContext(sourceConn);
			}
		});
	}
	/**
	 * The order matters: the old index is deleted before either mapping call, so both mappings are
	 * set on a fresh index before ElasticPutNewIndex puts any data.
	 */
	public String jsonStorageSync(final Delegate.Func<TermDbContext> factorTermDbContext) throws Exception {
		
		final ElasticAPIUrls elasticAPIUrls = factorRESTfulAPIRule();
		
		ElasticSearchSplitter.ElasticDeleteExistingIndex(elasticAPIUrls);
		ExpressionBuilder.InitMappingViaShadowData(elasticAPIUrls);
		ExpressionBuilder.InitMappingWithExactMatch(elasticAPIUrls);

		final ServiceConfig serviceConfig = factorServiceConfig(elasticAPIUrls);
		
		// This context belongs to the method and is disposed in the finally block even when
		// putting fails. Contexts made later through the factory are left to ElasticPutNewIndex.
		final TermDbContext uniqueTermDbContext = factorTermDbContext.apply();
		try{
			ElasticSearchSplitter.ElasticPutNewIndex(
					serviceConfig,
					uniqueTermDbContext,
					factorTermDbContext
			);
		} finally {
			uniqueTermDbContext.Dispose();
		}

		// Gives the same "{}" whatever was indexed; failures surface only as exceptions.
		return "{}";
	}
	/**
	 * Runs the question with no limit key.
	 */
	public String jsonRequest(String question) throws Exception {
		
		final ElasticAPIUrls elasticAPIUrls = factorRESTfulAPIRule();

		final ServiceConfig serviceConfig = factorServiceConfig(elasticAPIUrls);
		return RequestP52VerC.ResponseWithJson(serviceConfig, question);
	}
	public String jsonRequest(String question,String limitKey) throws Exception {
		
		final ElasticAPIUrls elasticAPIUrls = factorRESTfulAPIRule();

		final ServiceConfig serviceConfig = factorServiceConfig(elasticAPIUrls);
final Map<String,String> symbolTranslates = serviceConfig.ResponseConfig.InterfaceSymbolTranslates;
	// A symbol with no entry in InterfaceSymbolTranslates passes through unchanged.
	final Delegate.Func1<String,String> transSymbol = new Delegate.Func1<String,String>(){public String apply(String input){
		if(symbolTranslates.containsKey(input))
			return symbolTranslates.get(input);
		return input;
	}};
		// "ALL" means no limit
		limitKey = (limitKey != null && limitKey.compareTo("ALL")!=0 ? transSymbol.apply(limitKey)  : null);
		// If the map has "A" -> "B", a limit key "A" is sent as "B", while null or "ALL" is sent
		// as null. compareTo is case-sensitive, so "all" is translated rather than treated as no
		// limit.
		return RequestP52VerC.ResponseWithJson(serviceConfig, question , limitKey);
	}
}
