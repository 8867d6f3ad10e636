/*
 * Holds one shared cache of named SQL queries and JSON index templates for the configured database
 * type. initQueries must run before the getters: it resets both static maps and loads queries from
 * an XML resource whose path comes from the service configuration. A map already stored in the
 * configuration's instruction objects then takes precedence, and templates are added from
 * RootConfigHelper. The getters read the static maps directly.
 */
package com.belravan.UX.elastic.config.DTO;

import com.belravan.utils.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class QueriesCache4Index {

	/**
	 * Static maps shared through the single instance; initQueries swaps in new maps rather than
	 * clearing the old ones.
	 */
	private static HashMap<String,String> queries = new HashMap<String,String>();
	private static HashMap<String,List<String>> templates = new HashMap<String,List<String>>();
	
	public static final String ORACLE_DATABASE = "Oracle";
	public static final String MSSQL_DATABASE = "SQLServer";
	private final static QueriesCache4Index instance;
	/**
	 * Set to "Oracle" or "SqlSvr" by initQueries; for any other type it keeps its previous value.
	 */
	private String databaseTypeKey;

	private QueriesCache4Index() {
	};

	static {
		instance = new QueriesCache4Index();
	}

	public static QueriesCache4Index getInstance() {
		return instance;
	}
	
	public String getDatabaseTypeKey() {
		return this.databaseTypeKey;
	}
	
	public void setDatabaseTypeKey(String value) {
		this.databaseTypeKey = value;
	}
	
	/**
	 * For a type matching neither constant the file name stays "", no file is read and queries
	 * stays empty, though templates are still loaded.
	 */
	public void initQueries(ServiceConfig serviceConfig, String databaseType) throws Exception{
		QueriesCache4Index.queries = new HashMap<String,String>();
		QueriesCache4Index.templates = new HashMap<String,List<String>>();
		String configurationFileName = "";
		if(ORACLE_DATABASE.equals(databaseType)) {
			configurationFileName = serviceConfig.SourceConfig.Instructions.get("OracleQueris4Index.xml");
			this.databaseTypeKey = "Oracle";
		} else if(MSSQL_DATABASE.equals(databaseType)) {
			configurationFileName = serviceConfig.SourceConfig.Instructions.get("SQLServerQueris4Index.xml");
			this.databaseTypeKey = "SqlSvr";
		}
		if(configurationFileName != null && configurationFileName.length() != 0) {
				SAXReader saxReader = new SAXReader();
				// external entities are never resolved while reading the query file
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document document = null;
				Reader reader = null;
				LogUtil.getLogger().info(configurationFileName);
				// Class.getResourceAsStream resolves a path without a leading "/" relative to this
				// class's package, and a missing resource yields null, which makes
				// InputStreamReader throw NullPointerException.
				reader = new BufferedReader(new InputStreamReader(QueriesCache4Index.class.getResourceAsStream(configurationFileName)));
				try {
					document = saxReader.read(reader);    
					Element root = document.getRootElement();
					List<Element> children = root.elements();
					for (Element child : children) {
						// Each child of the root contributes its name attribute as key and its
						// text as the SQL; a repeated name keeps the last text.
						queries.put(child.attribute("name").getValue(), child.getText());
					}
				} finally {
					reader.close();
				}
				
		}
		// A preloaded map for this type replaces the file result entirely, and getQueryMap then
		// returns that configuration object itself.
		if(ORACLE_DATABASE.equals(databaseType) && serviceConfig.SourceConfig.InstructionObjects.containsKey("OracleQueris4Index.xml")){
			queries = (HashMap<String, String>) serviceConfig.SourceConfig.InstructionObjects.get("OracleQueris4Index.xml");
		} else if(MSSQL_DATABASE.equals(databaseType) && serviceConfig.SourceConfig.InstructionObjects.containsKey("SQLServerQueris4Index.xml")) {
			queries = (HashMap<String, String>) serviceConfig.SourceConfig.InstructionObjects.get("SQLServerQueris4Index.xml");
		}
		this.initTemplate(serviceConfig);
	}
	
	private void initTemplate(ServiceConfig serviceConfig) throws Exception{
		// Templates go into the map reset at the start of initQueries; getJsonByKey returns null
		// for any key not loaded here.
		templates.putAll(RootConfigHelper.getIndexTextualTemplateMap(serviceConfig));
	}
	
	public List<String> getJsonByKey(String key){
		return templates.get(key);
	} 
		
	public Map<String,String> getQueryMap(){
		return queries;
	}
	
	/**
	 * Returns a new list of all query texts in HashMap iteration order, so callers can change it
	 * without touching the cache.
	 */
	public List<String> getQueries(){
		List<String> sqlList = new ArrayList<String>();
		sqlList.addAll(queries.values());
	    return sqlList;
	}
	
	public static void main(String[] args){
		List<String> test = getInstance().getQueries();
		for(String sql : test){
			System.out.println(sql);
		}
	}
}
