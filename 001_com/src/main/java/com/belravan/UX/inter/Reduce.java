/*
 * Wraps one InterReduce and exposes its search, count, delete, insert/update and storage-sync
 * calls, mostly with JSON strings in and out. Every constructor builds interReduce and then calls
 * postInstance, which creates the Request queue and the browser and taxonomy helpers from it.
 * Search calls pass through a chain of jsonRequest overloads that fill defaults until the
 * 21-argument form, which rewrites the question and picks a sort variant. Storage operations run
 * at once when PRIORITY is 0 and otherwise go into the Request queue. A later dispose step
 * refreshes subscription status, deletes flagged index rows and clears the taxonomy cache.
 */
package com.belravan.UX.inter;

import com.belravan.UX.elastic.BDNA.PUBLISH.BDNAPUBLISHSplitter;
import com.belravan.UX.elastic.BDNA.PUBLISH.ExpressionBuilder;
import com.belravan.UX.elastic.BDNA.PUBLISH.InterReduce;
import com.belravan.UX.elastic.config.DTO.ServiceConfig;
import com.belravan.UX.search.ElasticSearchSplitter;
import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.StringHelper;
import com.belravan.utils.LogUtil;

import java.io.File;
import java.nio.file.FileSystems;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Each public constructor sets interReduce before postInstance runs, because postInstance reads
 * interReduce.persist_ServiceConfig and its term-context factory to build request, reduceBROWSER
 * and reduceTAXONOMY.
 */
@SuppressWarnings("unused")
public class Reduce {

    /**
     * Only the no-argument constructor reads this; it is non-final and read at construction time,
     * so changing it affects only Reduce instances built afterwards.
     */
    public static String UXConfigFilePath = "/WEB-INF/conf/UX.Configuration.xml";

	/**
	 * Empty hook; each of the three main constructors calls it first, before interReduce exists.
	 */
	private void preInstance() throws Exception{
		
	}
	
    /**
     * Wraps the single prefix name in a one-element array; the result has the same {question,
     * query-or-null} shape as the array overload.
     */
    public static Object[] RedirectQuestion(String question, String prefixName, String[] matchFields, boolean noFuzzy) throws Exception {
    	return RedirectQuestion(question, new String[] { prefixName }, matchFields, noFuzzy);
    }

    /**
     * Returns {question, fuzzy clause} only for short questions made of longish words, and null
     * otherwise; the checks below run in order and any failing check returns null.
     */
    private static Object[] RedirectTinyQuestion(String question, String[] matchFields) throws Exception {
    	// Length cut-off: a question of 15 characters or more is rejected before any splitting.
    	if (15 <= question.length()) {
    		return null;
    	} else {
    		// Splits on single spaces, so two spaces in a row yield an empty token that still
    		// counts toward terms.size().
    		List<String> terms = StreamHelper
    	    		.AsStream(question.split(" "))
    	    		.Where(new Delegate.Func1<String, Boolean>() {
        				@Override public Boolean apply(String item) throws Exception {
        					return item != " ";
        				}
        			})
    				.ToList();
    		// Passes only when the average token is under 7 characters: "ab cd" has length 5 and 2
    		// tokens, 5 < 14, so it continues.
    		if (question.length() < 7 * terms.size()) {
    			List<String> mistakes = StreamHelper
	    	    		.AsStream(terms)
	    	    		.Where(new Delegate.Func1<String, Boolean>() {
	        				@Override public Boolean apply(String item) throws Exception {
	        					return item.length() < 4;
	        				}
	        			})
	    				.ToList();
	    		// More than two tokens shorter than 4 characters rejects the question: "a b c d"
	    		// has four such tokens, so it returns null.
	    		if (2 < mistakes.size()) {
	    			return null;
	    		}
	    		// Final copies let the double-brace HashMap subclasses below capture these values.
	    		final String finalQuestion = question;
	    		final String[] finalMatchFields = matchFields;
	    		// The second element has the shape of an Elasticsearch fuzzy query: {"fuzzy":
	    		// {field: {value, boost 0.1, fuzziness 5, prefix_length 0, max_expansions 1}}}.
	    		return new Object[] { finalQuestion, new HashMap<String, Object>() {{
	            	put("fuzzy", new HashMap<String, Object>() {{
	            		// Only the first refined match field is used; if RefineMatchFields returns
	            		// an empty array, the [0] index throws ArrayIndexOutOfBoundsException.
	            		for (String f : new String[] { ExpressionBuilder.RefineMatchFields(finalMatchFields)[0] }) {
	            			put(f, new HashMap<String, Object>() {{
	                			put("value", finalQuestion);
	                        	put("boost", 0.1);
	                        	put("fuzziness", 5);
	                        	put("prefix_length", 0);
	                        	put("max_expansions", 1);
	                		}});
	            		}
	            	}});
	        	}}};
    		} else {
    			return null;
    		}
    	}
    }
    
    /**
     * Maps a raw question to {text, query-map-or-null}: "*" with null means match everything, and
     * a non-null map is an extra prefix query; the checks run top to bottom and the first hit
     * returns.
     */
    public static Object[] RedirectQuestion(String question, String[] prefixNames, String[] matchFields, boolean noFuzzy) throws Exception {
    	// After these three lines isFuzzyMatch equals !noFuzzy and isWildcardMatch is its
    	// negation.
    	boolean isFuzzyMatch = false;
    	isFuzzyMatch = true;
    	isFuzzyMatch &= !noFuzzy;
		final boolean isWildcardMatch = !isFuzzyMatch; 
    	// Null and empty are handled first, so the startsWith and endsWith calls below never see
    	// null.
    	if (question == null || question.length() == 0) {
			return new Object[] { "*", null };
		}
		if (question.compareTo("*") == 0) {
			return new Object[] { "*", null };
		}
		if (question.compareTo("**") == 0) {
			return new Object[] { "*", null };
		}
		if (question.compareTo("***") == 0) {
			return new Object[] { "*", null };
		}
		// The bare marker string on its own is treated like "*" and matches everything.
		if (question.compareTo("@^_^*^_^@") == 0) {
			return new Object[] { "*", null };
		}
		// A question wrapped by the marker on both ends becomes a lower-cased wildcard with no
		// query map: marker+"Abc"+marker gives "*abc*", and two markers back to back give "**".
		if (question.startsWith("@^_^*^_^@") && question.endsWith("@^_^*^_^@")) {
	        return new Object[] { "*" + question.substring("@^_^*^_^@".length(), question.length() - "@^_^*^_^@".length()).toLowerCase() + "*", null };
	    }
		// A question ending in the marker becomes a prefix search: the marker is cut off, the text
		// is lower-cased, and every '*' and '?' is removed, so "Mi*cro?" plus the marker gives
		// "micro".
		if (question.endsWith("@^_^*^_^@")) {
	        final String finalQuestion = question.substring(0, question.length() - "@^_^*^_^@".length()).toLowerCase().replaceAll("\\*", "").replaceAll("\\?", "");
	        // Text that is blank once trimmed falls back to match-all with no query map.
	        if (finalQuestion.trim().compareTo("") == 0) {
	            return new Object[] { "*", null };
	        }
	        return new Object[] { finalQuestion, new HashMap<String, Object>() {{
	        	put("prefix", new HashMap<String, Object>() {{
	        		// One prefix clause per name, each carrying the same value; a null prefixNames
	        		// throws NullPointerException here, and duplicate names collapse into one map
	        		// key.
	        		for (String key : prefixNames) {
	            		put(key, new HashMap<String, Object>() {{
		        			put("value", finalQuestion);
		            	}});
	            	}
	        	}});
	    	}} };
	    }
		{
			// Any other question is returned unchanged with no query map.
			return new Object[] { question, null };
		}
    }
    
    /**
     * Set by every constructor; its persist_ServiceConfig supplies the symbol translations,
     * instructions, Elastic URLs and system status used throughout this class.
     */
    public InterReduce interReduce;
    
    /**
     * The int is not passed to InterReduce; this variant passes null where the no-argument
     * constructor passes UXConfigFilePath.
     */
    public Reduce(int currentDB) throws Exception {
    	preInstance();
    	interReduce = new InterReduce(null, null,
    			null,
    			"/MiriRio/RootConfig.xml", "/MiriRio/SqlConfig.xml");
    	postInstance();
	}
    
    public Reduce() throws Exception {
    	preInstance();
    	interReduce = new InterReduce(null, null,
    			UXConfigFilePath,
    			"/MiriRio/RootConfig.xml", "/MiriRio/SqlConfig.xml");
    	postInstance();
	}
    
    /**
     * Builds InterReduce from an Elastic host and port instead of configuration file paths.
     */
    public Reduce(String elasticHost, int elasticPort) throws Exception {
    	preInstance();
    	interReduce = new InterReduce(elasticHost, elasticPort);
    	postInstance();
	}
    
    /**
     * Uses interReduce's default term-context factory, so it must run after interReduce is
     * assigned.
     */
    public void postInstance() throws Exception {
    	postInstance(interReduce.FactorTermDbContext());
    }
    
    /**
     * Calling this again replaces request with a new Request, so entries queued in the old one no
     * longer show in jsonStorageOperateMonitor or get cleared by SCHEDULER.CLEAR.ALL.
     */
    public void postInstance(Delegate.Func<TermDbContext> factorTermDbContext) throws Exception {
    	request = new Request(interReduce.persist_ServiceConfig, factorTermDbContext);
    	
    	reduceBROWSER = new ReduceBROWSER(this);
    	
    	reduceTAXONOMY = new ReduceTAXONOMY(this);
    }
    
    /**
     * Returns each configured symbol translation whose key occurs anywhere in the question, or an
     * empty map if none occurs; a null question throws at indexOf.
     */
    public Map<String, String> getRegularRequestEscapeSuggestion(String question) {
   		Map<String, String> suggestion = new HashMap<String, String>();
    	for (Map.Entry<String, String> entry : interReduce.persist_ServiceConfig.RequestConfig.SymbolTranslates.entrySet()) {
    		if (0 <= question.indexOf(entry.getKey())) {
    			suggestion.put(entry.getKey(), entry.getValue());
    		} 
    	}
   		return suggestion;
   	}

   	/**
   	 * Serializes the same map to a JSON object with Jackson.
   	 */
   	public String jsonRegularRequestEscapeSuggestion(String question) throws Exception {
    	return new ObjectMapper().writeValueAsString(getRegularRequestEscapeSuggestion(question));
    }


	public int GetStorageSyncStatusFlag() {
		return interReduce.GetStorageSyncStatusFlag();
	}
	
    public String jsonStorageOperate(String parms) throws Exception {
		return jsonStorageOperate(parms, interReduce.FactorTermDbContext());
	}
    
    /**
     * GetFactorTermDbContext applies the factory once before it is used, so a bad connection
     * string fails here before any parsing of parms.
     */
    public String jsonStorageOperate(String sourceConn, String parms) throws Exception {
    	Delegate.Func<TermDbContext> factorTermDbContext = GetFactorTermDbContext(sourceConn);
    	return jsonStorageOperate(parms, factorTermDbContext);
    }
    
    /**
     * Produces a JSON array with one object per pending request in the order of
     * orderedPendExecute, each holding the raw API parameters, the queue order key and the current
     * status.
     */
    public String jsonStorageOperateMonitor() throws Exception {
    	return new ObjectMapper().writeValueAsString(
    		StreamHelper.AsStream(request.orderedPendExecute)
 			.Select(new Delegate.Func1<Map.Entry<Integer, RequestItem>, Map<String, Object>>() {
 				@Override public Map<String, Object> apply(final Map.Entry<Integer, RequestItem> item) throws Exception {
 					return new HashMap<String, Object>() {{
 						put("COMMAND_TEXT", item.getValue().APIRawParam);
 						put("EXECUTE_ORDER", item.getKey());
 						put("EXECUTE_STATUS", item.getValue().OperateStatus);
 					}};
 				}
 			})._items);
    }
	
    /**
     * Pass-through kept so callers can supply their own term-context factory.
     */
    public String jsonStorageOperate(String parms, Delegate.Func<TermDbContext> factorTermDbContext) throws Exception {
    	return jsonStorageOperateInternal(parms, factorTermDbContext);
    }
    
    /**
     * Normalizes the JSON parameters, then hands them and an action closure to
     * jsonStorageOperateAction, which either runs the closure now or queues it.
     */
    public String jsonStorageOperateInternal(String parms, Delegate.Func<TermDbContext> factorTermDbContext) throws Exception {
    	Map<String, Object> parmsObj = new ObjectMapper().readValue(parms, Map.class);
    	// Only "delete" or "update" actions with no OPT get one; an explicit OPT always wins, and
    	// a non-string actionType throws ClassCastException in the cast.
    	if (
    			parmsObj.containsKey("actionType") 
    			&& parmsObj.get("actionType") != null 
    			&& (((String)parmsObj.get("actionType")).compareTo("delete") == 0 || ((String)parmsObj.get("actionType")).compareTo("update") == 0)
    			&& (!parmsObj.containsKey("OPT") || parmsObj.get("OPT") == null)
    		) {
    		// Example: {"actionType":"delete"} becomes
    		// {"actionType":"delete","OPT":"DeleteIndex4TPC"}.
    		parmsObj.put("OPT", ((String)parmsObj.get("actionType")).compareTo("delete") == 0 ? "DeleteIndex4TPC" : "UpdateIndex4TPC");
    	}
    	// The parameters are re-serialized so the added OPT travels in the JSON given to the
    	// RequestItem, the queue and the storage call.
    	final String parmsFixed = new ObjectMapper().writeValueAsString(parmsObj);
    	final RequestItem requestItem = new RequestItem(parmsFixed, null);
    	return jsonStorageOperateAction(
	        parmsFixed, 
	        factorTermDbContext, 
	        new Delegate.Func2<Delegate.Func<TermDbContext>, Boolean, String>() {
				// Runs either at once or later from the queue; it mutates the captured parmsObj,
				// so its actionType may differ from the re-serialized JSON by the time a branch
				// reads it.
				@Override public String apply(Delegate.Func<TermDbContext> factorTermDbContext, Boolean isAsync) throws Exception {
					  // jsonStorageOperateAction has already dereferenced OPT before this closure
					  // can run, so a missing OPT never reaches here.
					  if (((String)parmsObj.get("OPT")).compareTo("ResetIndex4TPC") == 0) {
					      parmsObj.put("actionType", "delete");
					      String innerParms = new ObjectMapper().writeValueAsString(parmsObj);
					      // A null factory uses the overloads without a connection, which pass a
					      // null sourceConn; otherwise the connection name comes from a freshly
					      // applied TermDbContext.
					      if (factorTermDbContext == null) {
					          ResetIndex4TPC(innerParms);
					      } else {
					          ResetIndex4TPC(innerParms, factorTermDbContext.apply().nameOrConnectionString);
					      }
					      // A reset is a delete pass followed by an update pass with the same
					      // body; the order matters because both read actionType from the shared
					      // map.
					      parmsObj.put("actionType", "update");
					      String innerUpdateParms = new ObjectMapper().writeValueAsString(parmsObj);
					      if (factorTermDbContext == null) {
					          ResetIndex4TPC(innerUpdateParms);
					      } else {
					          ResetIndex4TPC(innerUpdateParms, factorTermDbContext.apply().nameOrConnectionString);
					      }
					      return "{}";
					  } else if (((String)parmsObj.get("OPT")).compareTo("UpdateIndex4TPC") == 0) {
					      if (factorTermDbContext == null) {
					          UpdateIndex4TPC(parmsFixed);
					      } else {
					          UpdateIndex4TPC(parmsFixed, factorTermDbContext.apply().nameOrConnectionString);
					      }
					      return "{}";
					  } else if (((String)parmsObj.get("OPT")).compareTo("DeleteIndex4TPC") == 0) {
					      parmsObj.put("actionType", "delete");
					      String innerParms = new ObjectMapper().writeValueAsString(parmsObj);
					      if (factorTermDbContext == null) {
					          UpdateIndex4TPC(innerParms);
					      } else {
					          UpdateIndex4TPC(innerParms, factorTermDbContext.apply().nameOrConnectionString);
					      }
					      return "{}";
					  }
					  // Any other OPT runs the leveling storage pass with the same RequestItem, so
					  // status and dispose handling attach to the item the caller was given.
					  if (factorTermDbContext == null) {
					      return jsonStorageOperateAction(requestItem, parmsFixed, isAsync);
					  } else {
					      return jsonStorageOperateAction(requestItem, parmsFixed, factorTermDbContext, isAsync);
					  }
				}
	        }, 
	        requestItem);
    }
    
    /**
     * Decides how a storage request runs: SCHEDULER.CLEAR.ALL empties the queue, PRIORITY 0 runs
     * the action now, and any other priority queues it and returns the RequestItem as JSON at
     * once.
     */
    public String jsonStorageOperateAction(
        String parms, 
        final Delegate.Func<TermDbContext> factorTermDbContext, 
        final Delegate.Func2<Delegate.Func<TermDbContext>, Boolean, String> action, 
        final RequestItem requestItem
    ) throws Exception {
    	LogUtil.getLogger().debug("jsonStorageOperate:::"+parms);
  		// Parsed again from the JSON string, so this map is separate from the one the action
  		// closure mutates.
  		final Map<String, Object> parmsObj = new ObjectMapper().readValue(parms, Map.class);

  		//debug IO start
  		Delegate.Action printPending = new Delegate.Action() {
			@Override public void apply() throws Exception {
				LogUtil.getLogger().debug(
	      				"ALL:::" 
	      				+ StringHelper.Join(",", 
					     StreamHelper
				 		.AsStream(request.orderedPendExecute)
				 		.Select(new Delegate.Func1<Map.Entry<Integer, RequestItem>, String>() {
				 			@Override public String apply(final Map.Entry<Integer, RequestItem> item) throws Exception {
				 				return "order:" + item.getKey() + ",param:" + item.getValue().APIRawParam + ",status:" + item.getValue().OperateStatus;
				 			}
				 		})._items)
  		    		);
			}
		};
  		// Logs the whole pending queue before any branch, so the clear-all log shows what was
  		// about to be removed.
  		printPending.apply();
  		//debug IO end
  		
  		if (((String)parmsObj.get("OPT")).compareTo("SCHEDULER.CLEAR.ALL")==0) {
  			LogUtil.getLogger().debug("start clear All requests");
  			request.clearAll();
  			// The action never runs on this branch; the caller receives the RequestItem serialized
  			// as JSON.
  			return new ObjectMapper().writeValueAsString(requestItem);
  		}
  		  		
  		// PRIORITY must be a JSON integer within int range, which Jackson maps to Integer; a
  		// missing key gives 1, and a string or a larger number throws ClassCastException.
  		int priority = parmsObj.containsKey("PRIORITY") ? (Integer)parmsObj.get("PRIORITY") : 1;
  		
  		if (priority == 0) {
  			// The fast lane returns the action's own result and passes isAsync true, so the
  			// storage pass uses the async call.
  			return action.apply(factorTermDbContext, true);
  		}
  		
  		//slow lane
  		requestItem.LateBindAction(new Delegate.Action() {
			@Override public void apply() throws Exception {
				action.apply(factorTermDbContext, false);
			}
		});
  		request.putRequest(requestItem);
  		return new ObjectMapper().writeValueAsString(requestItem);
    }
    
    /**
     * Created in postInstance; holds the ordered pending queue read by the monitor and debug log
     * and changed by putRequest and clearAll.
     */
    private Request request;
    
    /**
     * Uses the default term-context factory from interReduce.
     */
    public String jsonStorageOperateAction(RequestItem requestItem, String parms, boolean isAsync) throws Exception {
    	return jsonStorageOperateAction(requestItem, parms, interReduce.FactorTermDbContext(), isAsync);
    }

    /**
     * Runs one leveling storage pass: it reloads configuration from disk if present, refreshes
     * subscription status, attaches a dispose step to the RequestItem, and runs the storage call
     * sync or async.
     */
    public String jsonStorageOperateAction(final RequestItem requestItem, String parms, final Delegate.Func<TermDbContext> factorTermDbContext, boolean isAsync) throws Exception { 
        Map<String, Object> parmsObj = new ObjectMapper().readValue(parms, Map.class);
        LogUtil.getLogger().info("<" + parmsObj.get("OPT") + "> is starting...");
        // Start time captured here so the elapsed time logged by DisposeAction covers the config
        // reload, refresh, storage pass and dispose work.
        DateTime dateStart = new DateTime();
    	
    	RequestParms requestParms = new RequestParms(parms, interReduce.persist_ServiceConfig, factorTermDbContext);
    	
    	// The catch covers a SecurityException from reading the property; a missing web.dir leaves
    	// null, and the getPath call below then throws NullPointerException.
    	String confRootPath = null;
        try {
            confRootPath = System.getProperty("web.dir");
        } catch (Exception ex) {
            LogUtil.getLogger().warning("web.dir", ex);
        }
        // Resolves web.dir plus "../../conf/" as an absolute path without normalizing: web.dir
        // "/srv/app/web" gives "/srv/app/web/../../conf".
        String confPath = FileSystems.getDefault().getPath(confRootPath, "../../conf/").toAbsolutePath().toString();
    	String rootConfigFile = null;
    	String sqlConfigFile = null;
    	// Each of the two files is kept only if it exists, so a missing one reaches
    	// ReInitInterReduce as null.
    	rootConfigFile = FileSystems.getDefault().getPath(confPath, "UX_Search_RootConfig.xml").toAbsolutePath().toString();
    	File rootFile = new File(rootConfigFile);
    	if (!rootFile.exists()) {
    		rootConfigFile = null;
    	}
    	sqlConfigFile = FileSystems.getDefault().getPath(confPath, "UX_Search_SqlConfig.xml").toAbsolutePath().toString();
    	File sqlFile = new File(sqlConfigFile);
    	if (!sqlFile.exists()) {
    		sqlConfigFile = null;
    	}
    	// Re-initialization happens on every storage pass where at least one file is present, so
    	// edits to those files take effect on the next operation.
    	if (rootConfigFile != null || sqlConfigFile != null) {
    		interReduce.ReInitInterReduce(rootConfigFile, sqlConfigFile, null, "/MiriRio/RootConfig.xml", "/MiriRio/SqlConfig.xml");
    	}
    	
    	//refresh TPVertialSUBSCRIBED 
		LogUtil.getLogger().debug("start refresh TPVertialSUBSCRIBED");
    	// Refreshed before the storage pass and again in DisposeAction, so the stored subscription
    	// list reflects the data both before and after the pass.
    	RefreshTPVertialSUBSCRIBED(factorTermDbContext);
    	//dispose callback
    	requestItem.DisposeAction = new Delegate.Action() {
    		@Override
    		public void apply() throws Exception {
    			//refresh TPVertialSUBSCRIBED 
    			LogUtil.getLogger().debug("start refresh TPVertialSUBSCRIBED");
                RefreshTPVertialSUBSCRIBED(factorTermDbContext);
                //delete tagged as removing
    			LogUtil.getLogger().debug("start delete tagged as removed");
                // Puts an object holding a delta flag of -1 under the X_ENSURE_QUERY_DELTA_FLAG
                // key before the delete-by-query that targets negative flags.
                ElasticSearchSplitter.ElasticPutObject(
                        interReduce.persist_ServiceConfig.ElasticAPIUrls,
                        "X_ENSURE_QUERY_DELTA_FLAG",
                        new HashMap<String, Object>() {{
                            put("T:A[@SWC]:INT_ATTR_DELTA_FLAG", -1);
                        }});
                Changeable totalCount = new Changeable();
                // Deletes every document whose delta flag is below zero; totalCount is handed over
                // as a holder and is not read afterwards.
                BDNAPUBLISHSplitter.ElasticDeleteByQuery(
                        interReduce.persist_ServiceConfig,
                        new HashMap<String, Object>() {{
                            put("filtered", new HashMap<String, Object>() {{
                                put("filter", new HashMap<String, Object>() {{
                                    put("range", new HashMap<String, Object>() {{
                                        put("T:A[@SWC]:INT_ATTR_DELTA_FLAG", new HashMap<String, Object>() {{
                                            put("lt", 0);
                                        }});
                                    }});
                                }});
                            }});
                        }}, totalCount);
    			LogUtil.getLogger().debug("[Miscues] start clear TAXONOMY UI cache");
                // The taxonomy cache is cleared after the deletion, so the last step of the
                // dispose work empties what GetTaxoList and GetTaxoCount read.
                reduceTAXONOMY.clearCacheTaxoList();
    			LogUtil.getLogger().info("[Miscues] TAXONOMY UI cache refreshed.");
    	        DateTime dateEnd = new DateTime();
                Period period = new Period(dateStart, dateEnd);
                String elapsed = LogUtil.getElapsed(period);
                // "[interrupt]" is appended when the item's SharedStatus is negative at the time
                // this runs.
                LogUtil.getLogger().info("<" + parmsObj.get("OPT") + ">" + (requestItem.SharedStatus < 0 ? " [interrupt]" : "") + " was finished, Elapsed=" + elapsed);
    		}
    	};
        String result;
    	// Both branches take leveling, placeholder map and partial switches from the same
    	// RequestParms; only the sync branch runs DisposeAction before returning.
    	if (isAsync) {
    		result = interReduce.jsonLevelingStorageAsync(
        			requestItem, factorTermDbContext,
        			Request.GetLeveling(requestParms),
        			Request.FactorSrcPlaceholderMap(requestParms),
        			Request.FactorSrcPartialSwitchs(requestParms)
    		);
    	} else {
    		result = interReduce.jsonLevelingStorageSync(
        			requestItem, factorTermDbContext,
        			Request.GetLeveling(requestParms),
        			Request.FactorSrcPlaceholderMap(requestParms),
        			Request.FactorSrcPartialSwitchs(requestParms)
    		);
            //run action
        	requestItem.DisposeAction.apply();
    	}
    	return result;
    }
    
    /**
     * Uses this instance's ServiceConfig with the given factory.
     */
    public void RefreshTPVertialSUBSCRIBED(Delegate.Func<TermDbContext> factorTermDbContext) throws Exception {
    	RefreshTPVertialSUBSCRIBED(interReduce.persist_ServiceConfig, factorTermDbContext);
    }
    
    /**
     * Runs the configured SQL group named "Instructions_GetTPVertialSUBSCRIBED" and writes the
     * rows into the persisted system status as a String array under BDNA_N_ES_TPVertialSUBSCRIBED.
     */
    public static void RefreshTPVertialSUBSCRIBED(ServiceConfig serviceConfig, Delegate.Func<TermDbContext> factorTermDbContext) throws Exception {
	    Object[] group2D = ExpressionBuilder.FindSqlCommandGroup2D(
	    		serviceConfig
	            , "Instructions_GetTPVertialSUBSCRIBED");
	    // Element 1 of the command group is used as the list of row commands; the raw cast is
	    // unchecked.
	    List<String> rowCommandGroup = (List) group2D[1];
	    // Runs with a blank RequestItem, so this query is not tied to any queued request.
	    Object[] TPTokens = ExpressionBuilder.ExecDefaultRowsSqlCommandBlockList(
	        new RequestItem("", null),
	        serviceConfig,
	        rowCommandGroup, factorTermDbContext, null);
	    //writeback
	    Map<String, Object> indexStatusMap = BDNAPUBLISHSplitter.RetrieveSystemStatus(
	        serviceConfig
	        );
	    // The status map is read, one key is replaced and the whole map is written back, so other
	    // keys keep the values just read; a non-String token throws ClassCastException here.
	    indexStatusMap.put("BDNA_N_ES_TPVertialSUBSCRIBED", StreamHelper.AsStream(TPTokens).Select(new Delegate.Func1<Object, String>() {
		        @Override public String apply(Object item) throws Exception {
		            return (String)item;
		        }
		    }).ToArray(new IntFunction<String[]>() {
		        @Override
		        public String[] apply(int value) {
		            return new String[value];
		        }
		    }));
	    BDNAPUBLISHSplitter.PersistSystemStatus(
	    	serviceConfig
	        , indexStatusMap);
    }
    
    /**
     * Applies the factory once and discards the result, so a bad sourceConn fails here; the same
     * factory is returned for later calls.
     */
    public Delegate.Func<TermDbContext> GetFactorTermDbContext(String sourceConn) throws Exception {
    	Delegate.Func<TermDbContext> factorTermDbContext = interReduce.FactorTermDbContext(sourceConn);
    	factorTermDbContext.apply();
    	return factorTermDbContext;
    }

    public void RefreshTPVertialSUBSCRIBED(String sourceConn) throws Exception {
    	Delegate.Func<TermDbContext> factorTermDbContext = this.GetFactorTermDbContext(sourceConn);
    	RefreshTPVertialSUBSCRIBED(factorTermDbContext);
    }
    
    /**
     * Runs a leveling sync directly, with no OPT normalization, no queue and no DisposeAction; the
     * RequestItem is a fresh blank one.
     */
    public String jsonStorageOperateSync(String parms) throws Exception {
    	LogUtil.getLogger().debug("jsonStorageOperateSync:::"+parms);
    	RequestParms requestParms = new RequestParms(parms, interReduce.persist_ServiceConfig, interReduce.FactorTermDbContext());
    	return jsonStorageSync(
			Request.GetLeveling(requestParms),
			Request.FactorSrcPlaceholderMap(requestParms),
			Request.FactorSrcPartialSwitchs(requestParms)
		);
    }
	
    /**
     * The RequestItem carries the raw parameters, unlike the single-argument form's blank item.
     */
    public String jsonStorageOperateSync(String sourceConn, String parms) throws Exception {
    	return jsonStorageOperateSync(sourceConn, parms, new RequestItem(parms, null));
    }
    
    /**
     * The named factory is used only to build RequestParms; the sync call itself is given the
     * connection string.
     */
    public String jsonStorageOperateSync(String sourceConn, String parms, RequestItem requestItem) throws Exception {
    	Delegate.Func<TermDbContext> factorTermDbContext = this.GetFactorTermDbContext(sourceConn);
    	RequestParms requestParms = new RequestParms(parms, interReduce.persist_ServiceConfig, factorTermDbContext);
    	return jsonStorageSync(
    		requestItem,
    		sourceConn,
			Request.GetLeveling(requestParms),
			Request.FactorSrcPlaceholderMap(requestParms),
			Request.FactorSrcPartialSwitchs(requestParms)
		);
    }
    
    /**
     * Each of these storage wrappers builds its own RequestItem and never passes it to
     * request.putRequest, so they do not appear in the queue monitor.
     */
    public String jsonStorageSync() throws Exception {
    	return interReduce.jsonInitiativeStorageSync(new RequestItem("", null));
    }

    public String jsonStorageSync(int leveling, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs) throws Exception {
    	return interReduce.jsonLevelingStorageSync(new RequestItem("", null), leveling, additionSrcPlaceholderMap, additionSrcPartialSwitchs);
    }
	
    public String jsonStorageSync(String sourceConn) throws Exception {
    	return interReduce.jsonInitiativeStorageSync(new RequestItem("", null), sourceConn);
    }
    
    public String jsonStorageSync(RequestItem requestItem, String sourceConn, int leveling, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs) throws Exception {
    	return interReduce.jsonLevelingStorageSync(requestItem, sourceConn, leveling, additionSrcPlaceholderMap, additionSrcPartialSwitchs);
    }
    
    public String jsonStorageSync(Delegate.Func<TermDbContext> factorTermDbContext) throws Exception {
    	return interReduce.jsonInitiativeStorageSync(new RequestItem("", null), factorTermDbContext);
    }

    public String jsonStorageSync(Delegate.Func<TermDbContext> factorTermDbContext, int leveling, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs) throws Exception {
    	return interReduce.jsonLevelingStorageSync(new RequestItem("", null), factorTermDbContext, leveling, additionSrcPlaceholderMap, additionSrcPartialSwitchs);
    }
    
    /**
     * Passes a null serial-view name with an explicit String cast to choose the two-argument
     * overload.
     */
    public String jsonRequest(String question) throws Exception {
    	return jsonRequest(question, (String)null);
    }
    
    /**
     * Resolves to the 14-argument overload with default view key, first page and page size 20;
     * page index 0 and 1 both map to the first page after the adjustment in the 21-argument form.
     */
    public String jsonRequest(String question, String reduceNameAsSerialView0) throws Exception {
    	return jsonRequest(question, 
    		null, 
    		reduceNameAsSerialView0, 
    		null, 
    		"VIEW4COUNTER_LEVELER01_MASHUP_LISTINGALL", 
    		null, 
    		null, 
    		null, 
    		null, 
    		null, 
    		 0, 
    		20, 
        0,
        null);
    }
    
    //Object[] {total count, current page result }
    public Object[] jsonRequest(String question, String reduceNameAsSerialView0, long pageIndex, long pageSize) throws Exception {
    	// Boxes the page numbers into the Long overload further down, which forwards to the
    	// eight-argument form with no match fields, counter view, sorting or sort map.
    	return jsonRequest(question, reduceNameAsSerialView0, null, null, pageIndex, pageSize);
    }
    
    //Object[] {total count, current page result }
    public Object[] jsonRequest(String question, String[] matchFields, Map<String, Object> query, String reduceNameAsSerialView0, String[] reduceNameForCounterView, String sorting, Map<String, Object> sortMap, double similarityWeight, double controlityWeight, double absoluteBlockWeight, long pageIndex, long pageSize) throws Exception {
    	// Fills in the default listing view key and null raw filter, group prefix and group
    	// operator.
    	return jsonRequest(question, matchFields, query, reduceNameAsSerialView0, reduceNameForCounterView, "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGALL", null, null, null, sorting, sortMap, similarityWeight, controlityWeight, absoluteBlockWeight, pageIndex, pageSize);
    }
    
    //Object[] {total count, current page result }
    public Object[] jsonRequest(
    	String question, 
    	String[] matchFields, 
    	Map<String, Object> query, 
    	String reduceNameAsSerialView0, 
    	String[] reduceNameForCounterView, 
    	String viewKeyForSerialView,
    	Map<String, Object> additionRawFilter,
    	String[] queryGroupByPrefix, 
    	String queryGroupOperator, 
    	String sorting, 
    	Map<String, Object> sortMap, 
        double similarityWeight, 
        double controlityWeight, 
        double absoluteBlockWeight, 
        long pageIndex, 
        long pageSize
        ) throws Exception {
    	// The holder is passed down the chain, and whatever it holds afterwards becomes element 0
    	// of the returned pair.
    	final Changeable totalCount = new Changeable();
    	String json = jsonRequest(
    		question, 
    		matchFields, 
    		query, 
    		reduceNameAsSerialView0, 
    		reduceNameForCounterView, 
    		viewKeyForSerialView,
    		additionRawFilter,
    		queryGroupByPrefix, 
    		queryGroupOperator, 
    		sorting, 
    		sortMap, 
            similarityWeight, 
            controlityWeight, 
            absoluteBlockWeight, 
            pageIndex, 
            pageSize,
            0, 
            totalCount
    	);
    	// fetchCount is passed as 0 on this path.
    	return new Object[] { 
			totalCount.Value, json
		};
    }
    
    //Object[] {total count, current page result }
    public Object[] jsonRequest(
    	String question, 
    	String[] matchFields, 
    	String reduceNameAsSerialView0, 
    	String[] reduceNameForCounterView, 
    	String sorting, 
    	Map<String, Object> sortMap,
        long pageIndex, 
        long pageSize) throws Exception {
    	// Adds the default listing view key and nulls for filter, group prefix and group operator.
    	return jsonRequest(
    		question, 
    		matchFields, 
    		reduceNameAsSerialView0, 
    		reduceNameForCounterView, 
    		"VIEW4COUNTER_LEVELER01_MASHUP_LISTINGALL",
    		null,
    		null,
    		null, 
    		sorting, 
    		sortMap, 
    		pageIndex, 
    		pageSize
    	);
    }
    
    //Object[] {total count, current page result }
    public Object[] jsonRequest(
    	String question, 
    	String[] matchFields, 
    	String reduceNameAsSerialView0, 
    	String[] reduceNameForCounterView, 
    	String viewKeyForSerialView,
    	Map<String, Object> additionRawFilter,
    	String[] queryGroupByPrefix, 
    	String queryGroupOperator, 
    	String sorting, 
    	Map<String, Object> sortMap,
        long pageIndex, 
        long pageSize) throws Exception {
    	// Same pair-building pattern as the weighted version, but without explicit weights, so the
    	// weights come from configuration later.
    	final Changeable totalCount = new Changeable();
    	String json = jsonRequest(
    		question, 
    		matchFields, 
    		reduceNameAsSerialView0, 
    		reduceNameForCounterView, 
    		viewKeyForSerialView,
    		additionRawFilter,
    		queryGroupByPrefix, 
    		queryGroupOperator, 
    		sorting, 
    		sortMap, 
            pageIndex, 
            pageSize, 
            0, 
            totalCount
    	);
    	return new Object[] { 
			totalCount.Value, json
		};
    }
    
    //current page result 
    public String jsonRequest(
    	String question, 
    	String[] matchFields, 
    	Map<String, Object> query, 
    	String reduceNameAsSerialView0, 
    	String[] reduceNameForCounterView, 
    	String viewKeyForSerialView,
    	Map<String, Object> additionRawFilter,
    	String[] queryGroupByPrefix,
    	String queryGroupOperator, 
    	String sorting, 
    	Map<String, Object> sortMap, 
        double similarityWeight, 
        double controlityWeight, 
        double absoluteBlockWeight, 
        long pageIndex, 
        long pageSize, 
        long fetchCount,
        Changeable totalCount
    ) throws Exception {
    	// Passes the similarity flag as true and null sortKey and sortType, so only sorting or the
    	// unsorted branch can be chosen below.
    	return jsonRequest(
    		question, 
    		true, 
    		matchFields, 
    		query, 
    		reduceNameAsSerialView0, 
    		reduceNameForCounterView, 
    		viewKeyForSerialView,
    		additionRawFilter,
    		queryGroupByPrefix,
    		queryGroupOperator, 
    		sorting, 
    		null, 
    		null, 
    		sortMap, 
            similarityWeight, 
            controlityWeight, 
            absoluteBlockWeight, 
            pageIndex, 
            pageSize, 
            fetchCount,
            totalCount
	    );
    }
    
    public String jsonRequest(String question, String[] matchFields, String reduceNameAsSerialView0, String[] reduceNameForCounterView, String sorting, Map<String, Object> sortMap,
        long pageIndex, long pageSize, long fetchCount, Changeable totalCount
    ) throws Exception {
    	// Adds the default listing view key and nulls for raw filter, group prefix and group
    	// operator.
    	return jsonRequest(
    		question,
    		matchFields,
    		reduceNameAsSerialView0,
    		reduceNameForCounterView,
    		"VIEW4COUNTER_LEVELER01_MASHUP_LISTINGALL",
    		null,
    		null,
    		null,
    		sorting,
    		sortMap,
    		pageIndex,
    		pageSize,
    		fetchCount, 
    		totalCount
    	);
    }
    
    public String jsonRequest(
    	String question, 
    	String[] matchFields,
    	String reduceNameAsSerialView0,
    	String[] reduceNameForCounterView,
    	String viewKeyForSerialView,
    	Map<String, Object> additionRawFilter,
    	String[] queryGroupByPrefix,
    	String queryGroupOperator,
    	String sorting, 
    	Map<String, Object> sortMap, 
    	long pageIndex, 
    	long pageSize, 
    	long fetchCount, Changeable totalCount) throws Exception {
    	// Passes a null query and the similarity flag true, and lets the next overload read the
    	// three weights from configuration.
    	return jsonRequest(question, true, matchFields, null, reduceNameAsSerialView0, reduceNameForCounterView, viewKeyForSerialView, additionRawFilter, queryGroupByPrefix, queryGroupOperator, sorting, null, null, sortMap, pageIndex, pageSize, fetchCount, totalCount); 
    }
    
    public String jsonRequest(String question, boolean resultSetSimilarityFix, String[] matchFields, Map<String, Object> query, String reduceNameAsSerialView0, String[] reduceNameForCounterView, String viewKeyForSerialView, Map<String, Object> additionRawFilter, String[] queryGroupByPrefix, String queryGroupOperator, String sorting, String sortKey, String sortType, Map<String, Object> sortMap, 
        long pageIndex, long pageSize, long fetchCount, Changeable totalCount
    ) throws Exception {
        // The three weights come from SourceConfig instructions; a missing key makes parseDouble
        // throw NullPointerException and a non-numeric value throws NumberFormatException.
        Map<String, String> instructions = interReduce.persist_ServiceConfig.SourceConfig.Instructions;
    	return jsonRequest(
    		question,
    		resultSetSimilarityFix,
    		matchFields,
    		query,
    		reduceNameAsSerialView0,
    		reduceNameForCounterView,
    		viewKeyForSerialView,
    		additionRawFilter,
    		queryGroupByPrefix,
    		queryGroupOperator,
    		sorting,
    		sortKey,
    		sortType,
    		sortMap,
    		Double.parseDouble(instructions.get("SimilarityWeight")),
    		Double.parseDouble(instructions.get("ControlityWeight")),
    		Double.parseDouble(instructions.get("AbsoluteBlockWeight")),
    		pageIndex,
    		pageSize,
    		fetchCount,
    		totalCount
    	);
    }
    
    public String jsonRequest(
        String question, 
        boolean resultSetSimilarityFix, 
        String[] matchFields, 
        Map<String, Object> query, 
        String reduceNameAsSerialView0, 
        String[] reduceNameForCounterView, 
        String viewKeyForSerialView,
        Map<String, Object> additionRawFilter,
        String[] queryGroupByPrefix,
        String queryGroupOperator,
        String sorting, 
        String sortKey, 
        String sortType, 
        Map<String, Object> sortMap, 
        double similarityWeight, 
        double controlityWeight, 
        double absoluteBlockWeight, 
        long pageIndex, 
        long pageSize, 
        long fetchCount, Changeable totalCount
    ) throws Exception {
        // Compiled before the question is rewritten; a failure in the view compile stops the
        // search before any text processing.
        String[] additionReduceKeySetByCounters = interReduce.CompileReduceView(reduceNameForCounterView);
        
        //one-based page index to zero-based, clamped at zero
        pageIndex = pageIndex - 1;
        // Example: 3 becomes 2, and 1, 0 or negative all become 0; a negative page size becomes 0.
        pageIndex = pageIndex <= 0 ? 0 : pageIndex;
        pageSize = pageSize <= 0 ? 0 : pageSize;

        //inner filter
        Map<String, String> suggestions = getRegularRequestEscapeSuggestion(question);
        for (String key : suggestions.keySet()) {
            question = question.replace(key, suggestions.get(key));
        }
        // Escaping runs after translation, so translated symbols are escaped too.
        question = ExpressionBuilder.EscapeQuestion(question);

        // Non-empty sorting wins; otherwise a non-empty sortType uses sortKey and sortType;
        // otherwise no sort is sent, though sortMap is passed in every branch.
        if (sorting != null && sorting.compareTo("") != 0) {
        	return interReduce.jsonRequestTextual(question, resultSetSimilarityFix, matchFields, query, reduceNameAsSerialView0, reduceNameForCounterView, viewKeyForSerialView, ExpressionBuilder.ReduceNameSetAsSerialView, additionReduceKeySetByCounters, additionRawFilter,
    				queryGroupByPrefix, 
    				queryGroupOperator, 
    				sorting, 
    				sortMap, 
                similarityWeight, 
                controlityWeight, 
                absoluteBlockWeight, 
                pageIndex, 
                pageSize, 
                fetchCount,
                totalCount);
        } else if (sortType != null && sortType.compareTo("") != 0) {
        	return interReduce.jsonRequestTextual(question, resultSetSimilarityFix, matchFields, query, reduceNameAsSerialView0, reduceNameForCounterView, viewKeyForSerialView, ExpressionBuilder.ReduceNameSetAsSerialView, additionReduceKeySetByCounters, additionRawFilter,
    				queryGroupByPrefix, 
    				queryGroupOperator, 
                	sortKey,
                	sortType,
    				sortMap, 
                similarityWeight, 
                controlityWeight, 
                absoluteBlockWeight, 
                pageIndex, 
                pageSize, 
                fetchCount,
                totalCount);
        } else {
        	return interReduce.jsonRequestTextual(question, resultSetSimilarityFix, matchFields, query, reduceNameAsSerialView0, reduceNameForCounterView, viewKeyForSerialView, ExpressionBuilder.ReduceNameSetAsSerialView, additionReduceKeySetByCounters, additionRawFilter,
    				queryGroupByPrefix, 
    				queryGroupOperator, 
    				null, 
    				sortMap, 
                similarityWeight, 
                controlityWeight, 
                absoluteBlockWeight, 
                pageIndex, 
                pageSize, 
                fetchCount,
                totalCount);
        }
    }
    
    /**
     * Unlike search, the question goes to the delete query without symbol translation or escaping.
     */
    public String jsonDelete(String question, String[] matchFields, Map<String, Object> query, String reduceNameAsSerialView0, String[] reduceNameForCounterView, Changeable totalCount) throws Exception {
        String[] additionReduceKeySetByCounters = interReduce.CompileReduceView(reduceNameForCounterView);
        
        // The normalize flag and the compiled counter keys both come from the same counter-view
        // names.
        boolean isReduceByCounters = ExpressionBuilder.CompileIsReduceByNormalize(reduceNameForCounterView);
        
        return interReduce.jsonDeleteByQuery(question, matchFields, query, reduceNameAsSerialView0, isReduceByCounters, null, ExpressionBuilder.ReduceNameSetAsSerialView, additionReduceKeySetByCounters, null, totalCount);
    }
    
    /**
     * Uses MY_ENVIRONMENT as the counter-view flag and switches every counter on.
     */
    public String jsonCountsView01() throws Exception {
    	return jsonCountsView01(new String[] { "MY_ENVIRONMENT" });
    }
    
    public String jsonCountsView01(String[] reduceNameForCounterView_FlagMyEnvi) throws Exception {
    	return jsonCountsView01(reduceNameForCounterView_FlagMyEnvi, null);
    }
    
    /**
     * Builds a one-entry "sum" aggregation whose name and summed field both end with counterKey;
     * the comment above jsonAggsCounts shows the result for INSTALLED.
     */
    public Map<String, Object> FactorCounterAggsRawQueryDefinition(final String counterKey) throws Exception {
    	return new HashMap<String, Object>() {{
    		put("aggregations", new HashMap<String, Object>() {{
    			put("AGGS:S:C:D::@G:::"+counterKey, new HashMap<String, Object>() {{
    				put("sum", new HashMap<String, Object>() {{
    					put("field","C:D[@G]:"+counterKey);
    				}});
    			}});
    		}});
    	}};
    }
    
    /**
     * Computes a set of named dashboard counts: each entry in funcMap runs its own count query
     * only when switched on, and the result also carries an OutOfSync flag from system status.
     */
    public String jsonCountsView01(final String[] reduceNameForCounterView_FlagMyEnvi, Map<String, Boolean> viewSwitchs) throws Exception {
    	//additional info
        final Map<String, Object> additionRawFilter_aggs = ExpressionBuilder.RefAPIAddiFilterGateway(
            new HashMap<String, Object>(),
            new HashMap<String, Object>(), 
            interReduce.persist_ServiceConfig
        );

    	// Counts are computed lazily, so a counter switched off costs no query.
    	final Map<String, Delegate.Func<Integer>> funcMap = new HashMap<String, Delegate.Func<Integer>>() {{
			 //MY Environment
			 put("MYENVIRONMENT_SOFTWARE_MANUFACTURER", new Delegate.Func<Integer>() {
    			@Override public Integer apply() throws Exception {
    				return (Integer)new ObjectMapper().readValue(
    					jsonItemCounts(
    						"*", 
    						null, 
    						null, 
    						new String[] { "MANUFACTURER" }, 
    						null, 
    						"VIEW4COUNTER_LEVELER01_MASHUP_COUNTGENERIC", 
    						new HashMap<String, Object>() {{
	    						put("range", new HashMap<String, Object>() {{
    								put("C:D[@G]:INSTALLED", new HashMap<String, Object>() {{
	            						put("gt", 0);
	            					}});
	    						}});
    						}},
    						ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, 
    						ExpressionBuilder.DefaultQueryGrpWithGrpOperator
    					), 
    					Map.class).get("MANUFACTURER");
    			}
    		 });
    		 //MY Environment
    		 put("MYENVIRONMENT_SOFTWARE_PRODUCT", new Delegate.Func<Integer>() {
    			@Override public Integer apply() throws Exception {
    				return (Integer)new ObjectMapper().readValue(
    					jsonItemCounts(
    						"*", 
    						null, 
    						null, 
    						new String[] { "SOFTWARE" }, 
    						reduceNameForCounterView_FlagMyEnvi, 
    						"VIEW4COUNTER_LEVELER01_MASHUP_INVENTORY", 
    						null,
    						ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, 
    						ExpressionBuilder.DefaultQueryGrpWithGrpOperator
    					),
    					Map.class).get("SOFTWARE");
    			}
    		 });
    		 //MY Environment
    		 put("MYENVIRONMENT_SOFTWARE_RELEASES", new Delegate.Func<Integer>() {
    			@Override public Integer apply() throws Exception {
    				return (Integer)new ObjectMapper().readValue(
    					jsonItemCounts(
    						"*", 
    						null, 
    						null, 
    						new String[] { "SOFTWARE" }, 
    						null, 
    						"VIEW4COUNTER_LEVELER01_MASHUP_RELEASE", 
    						new HashMap<String, Object>() {{
	    						put("range", new HashMap<String, Object>() {{
    								put("C:D[@G]:INSTALLED", new HashMap<String, Object>() {{
	            						put("gt", 0);
	            					}});
	    						}});
    						}},
    						ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, 
    						ExpressionBuilder.DefaultQueryGrpWithGrpOperator
    					), 
    					Map.class).get("SOFTWARE");
    			}
    		 });
    		 //MY Environment
    		 put("MYENVIRONMENT_SOFTWARE_INSTALLS", new Delegate.Func<Integer>() {
    			@Override public Integer apply() throws Exception {
    				// Unboxes the Long and narrows it: 3000000000 becomes -1294967296, and a
    				// missing SOFTWARE entry throws NullPointerException.
    				return (int)(long)jsonAggsCounts(
						"*", 
						null,
						new String[] { "SOFTWARE" }, 
						reduceNameForCounterView_FlagMyEnvi, 
						"VIEW4COUNTER_LEVELER01_MASHUP_INVENTORY", 
						FactorCounterAggsRawQueryDefinition("INSTALLED"), 
						additionRawFilter_aggs
					).get("SOFTWARE");
    			}
    		 });
     		 //MY Environment
    		 put("MYENVIRONMENT_HARDWARE_MANUFACTURER", new Delegate.Func<Integer>() {
    			@Override public Integer apply() throws Exception {
    				return (Integer)new ObjectMapper().readValue(
    					jsonItemCounts(
    						"*", 
    						null, 
    						null, 
    						new String[] { "MANUFACTURER" }, 
    						null, 
    						"VIEW4COUNTER_LEVELER01_MASHUP_COUNTGENERIC", 
    						new HashMap<String, Object>() {{
	    						put("range", new HashMap<String, Object>() {{
    								put("C:D[@G]:DEPLOYED", new HashMap<String, Object>() {{
	            						put("gt", 0);
	            					}});
	    						}});
    						}},
    						ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, 
    						ExpressionBuilder.DefaultQueryGrpWithGrpOperator
    					), 
    					Map.class).get("MANUFACTURER");
    			}
    		 });
     		 //MY Environment
    		 put("MYENVIRONMENT_HARDWARE_MODELS", new Delegate.Func<Integer>() {
    			@Override public Integer apply() throws Exception {
    				return (Integer)new ObjectMapper().readValue(
    					jsonItemCounts(
    						"*", 
    						null, 
    						null, 
    						new String[] { "HARDWARE" }, 
    						null, 
    						"VIEW4COUNTER_LEVELER01_MASHUP_RELEASE", 
    						new HashMap<String, Object>() {{
	    						put("range", new HashMap<String, Object>() {{
    								put("C:D[@G]:DEPLOYED", new HashMap<String, Object>() {{
	            						put("gt", 0);
	            					}});
	    						}});
    						}},
    						ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, 
    						ExpressionBuilder.DefaultQueryGrpWithGrpOperator
    					), 
    					Map.class).get("HARDWARE");
    			}
    		 });
     		 //MY Environment
    		 put("MYENVIRONMENT_HARDWARE_DEPLOYED", new Delegate.Func<Integer>() {
    			@Override public Integer apply() throws Exception {
    				return (int)(long)jsonAggsCounts(
						"*", 
						null,
						new String[] { "HARDWARE" }, 
						reduceNameForCounterView_FlagMyEnvi, 
						"VIEW4COUNTER_LEVELER01_MASHUP_INVENTORY", 
						FactorCounterAggsRawQueryDefinition("DEPLOYED"), 
						additionRawFilter_aggs
					).get("HARDWARE");
    			}
    		 });
    		 
    		 //MY Environment
    		 put("MYENVIRONMENT_PRIVATECATALOG_MANUFACTURER", new Delegate.Func<Integer>() {
    			@Override public Integer apply() throws Exception {
    				return 0;
    			}
    		 });
    		 //MY Environment
    		 put("MYENVIRONMENT_PRIVATECATALOG_MODELS", new Delegate.Func<Integer>() {
     			@Override public Integer apply() throws Exception {
     				return 0;
     			}
     		 });
    		 //MY Environment
    		 put("MYENVIRONMENT_PRIVATECATALOG_DEPLOYED", new Delegate.Func<Integer>() {
     			@Override public Integer apply() throws Exception {
     				return 0;
     			}
     		 });
     		 //private catalog
    		 final Map<String, Object> rawFilterPrivateCatalog = new HashMap<String, Object>() {{
				put("range", new HashMap<String, Object>() {{
					put("T:A[ISNEGATIVEID]", new HashMap<String, Object>() {{
						put("gt", 0);
					}});
				}});
			}};
			//MY Environment
    		put("MYENVIRONMENT_PRIVATECATALOG_MANUFACTURER", new Delegate.Func<Integer>() {
     			@Override public Integer apply() throws Exception {
     				return (Integer)new ObjectMapper().readValue(
     					jsonItemCounts(
     						"*", 
     						null, 
     						null, 
     						new String[] { "MANUFACTURER" }, 
     						null, 
     						"VIEW4COUNTER_LEVELER01_MASHUP_INVENTORY", 
     						rawFilterPrivateCatalog, 
    						ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, 
    						ExpressionBuilder.DefaultQueryGrpWithGrpOperator
     					), 
     					Map.class).get("MANUFACTURER");
     			}
     		 });
    		 //MY Environment
			put("MYENVIRONMENT_PRIVATECATALOG_SOFTWARE", new Delegate.Func<Integer>() {
     			@Override public Integer apply() throws Exception {
     				return (Integer)new ObjectMapper().readValue(
     					jsonItemCounts(
     						"*", 
     						null, 
     						null, 
     						new String[] { "SOFTWARE" }, 
     						null, 
     						"VIEW4COUNTER_LEVELER01_MASHUP_RELEASE", 
    						rawFilterPrivateCatalog, 
    						ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, 
    						ExpressionBuilder.DefaultQueryGrpWithGrpOperator
    					), 
    					Map.class).get("SOFTWARE");
     			}
     		 });
     		 //MY Environment
     		 put("MYENVIRONMENT_PRIVATECATALOG_HARDWARE", new Delegate.Func<Integer>() {
     			@Override public Integer apply() throws Exception {
     				return (Integer)new ObjectMapper().readValue(
     					jsonItemCounts(
     						"*", 
     						null, 
     						null, 
     						new String[] { "HARDWARE" }, 
     						null, 
     						"VIEW4COUNTER_LEVELER01_MASHUP_RELEASE", 
    						rawFilterPrivateCatalog, 
    						ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, 
    						ExpressionBuilder.DefaultQueryGrpWithGrpOperator
    					), 
    					Map.class).get("HARDWARE");
     			}
     		 });
    		 //Technopedia
 			 put("TECHNOPEDIA_MANUFACTURER", new Delegate.Func<Integer>() {
 	    		@Override public Integer apply() throws Exception {
 	    			return (Integer)new ObjectMapper().readValue(
 	    				jsonItemCounts(
 	    					"*", 
 	    					null, 
 	    					null, 
 	    					new String[] { "MANUFACTURER" }, 
 	    					null, 
 	    					"VIEW4COUNTER_LEVELER01_MASHUP_INVENTORY", 
 	    					null,
 	    					ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, 
 	    					ExpressionBuilder.DefaultQueryGrpWithGrpOperator
 	    				), 
 	    				Map.class).get("MANUFACTURER");
 	    		}
 	    	  });
 	    	  //Technopedia
 	    	  put("TECHNOPEDIA_SOFTWARE", new Delegate.Func<Integer>() {
  	    		@Override public Integer apply() throws Exception {
  	    			return (Integer)new ObjectMapper().readValue(
  	    				jsonItemCounts(
  	    					"*", 
  	    					null, 
  	    					null, 
  	    					new String[] { "SOFTWARE" }, 
  	    					null, 
  	    					"VIEW4COUNTER_LEVELER01_MASHUP_RELEASE", 
  	    					null,
  	    					ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, 
  	    					ExpressionBuilder.DefaultQueryGrpWithGrpOperator
  	    				), 
  	    				Map.class).get("SOFTWARE");
  	    		}
  	    	  });
 	    	  //Technopedia
 	    	  put("TECHNOPEDIA_HARDWARE", new Delegate.Func<Integer>() {
   	    		@Override public Integer apply() throws Exception {
 	     			return (Integer)new ObjectMapper().readValue(
 	     				jsonItemCounts(
 	     					"*", 
 	     					null, 
 	     					null, 
 	     					new String[] { "HARDWARE" }, 
 	     					null, 
  	    					"VIEW4COUNTER_LEVELER01_MASHUP_RELEASE", 
 	     					null,
 	     					ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, 
 	     					ExpressionBuilder.DefaultQueryGrpWithGrpOperator
 	     				), 
 	     				Map.class).get("HARDWARE");
 	     		}
 	    	  });
		}};
    	//default: every counter switched on
    	viewSwitchs = viewSwitchs == null 
    		? StreamHelper.AsStream(funcMap).ToDictionary(new Delegate.Func1<Map.Entry<String, Delegate.Func<Integer>>, String>() {
	    			@Override public String apply(Map.Entry<String, Delegate.Func<Integer>> item) throws Exception {
	    				return item.getKey();
	    			}
	    		}, new Delegate.Func1<Map.Entry<String, Delegate.Func<Integer>>, Boolean>() {
    				@Override public Boolean apply(Map.Entry<String, Delegate.Func<Integer>> item) throws Exception {
    					return true;
    				}
    			}) 
    		: viewSwitchs;
    	@SuppressWarnings("serial")
		Map<String, Integer> values = StreamHelper.AsStream(viewSwitchs).ToDictionary(new Delegate.Func1<Map.Entry<String, Boolean>, String>() {
    			@Override public String apply(Map.Entry<String, Boolean> item) throws Exception {
    				return item.getKey();
    			}
    		}, new Delegate.Func1<Map.Entry<String, Boolean>, Integer>() {
	    			@Override public Integer apply(Map.Entry<String, Boolean> item) throws Exception {
	    				return item.getValue() ? funcMap.get(item.getKey()).apply() : 0; 
	    			}
	    		});
        Map<String, Object> indexStatusMap = BDNAPUBLISHSplitter.RetrieveSystemStatus(
        	interReduce.persist_ServiceConfig
        );
        // Put after the counters, so a switch named OutOfSync is overwritten; a stored value that
        // is not an Integer throws ClassCastException.
        values.put("OutOfSync", 
        		indexStatusMap.containsKey("OutOfSync") ? (Integer)indexStatusMap.get("OutOfSync")
        		//failed or no data will be treated as "NEED SYNC"
        		: 1);
        
    	return new ObjectMapper().writeValueAsString(values);
    }
    
    /**
     * Counts across all default domains with no match fields, query, counter view or raw filter.
     */
    public String jsonCounts(String question) throws Exception {
    	return jsonCounts(question, null, null, null, null, ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, ExpressionBuilder.DefaultQueryGrpWithGrpOperator);
    }
    
    public String jsonCounts(String question, String[] matchFields, Map<String, Object> query, String[] reduceNameForCounterView, Map<String, Object> additionRawFilter, String[] queryGroupByPrefix, String queryGroupOperator
    ) throws Exception {
    	// Null domains and view key are filled in by the generic jsonCounts.
    	return jsonItemCounts(question, matchFields, query, null, reduceNameForCounterView, null, additionRawFilter, queryGroupByPrefix, queryGroupOperator);
    }
    
    public String jsonItemCounts(String question, String[] matchFields, String[] reduceNameForDomainsForCount, String[] reduceNameForCounterView, String viewKeyForSerialView, Map<String, Object> additionRawFilter, String[] queryGroupByPrefix, String queryGroupOperator
    ) throws Exception {
    	return jsonItemCounts(question, matchFields, null, reduceNameForDomainsForCount, reduceNameForCounterView, viewKeyForSerialView, additionRawFilter, queryGroupByPrefix, queryGroupOperator);
    }
    
    /**
     * Rewrites and escapes the question the same way the 21-argument jsonRequest does, wraps the
     * raw filter through the API filter gateway, and runs the counter request through the generic
     * jsonCounts.
     */
    public String jsonItemCounts(final String rawQuestion, final String[] matchFields, final Map<String, Object> query, String[] reduceNameForDomainsForCount, String[] reduceNameForCounterView, String viewKeyForSerialView, Map<String, Object> additionRawFilter, String[] queryGroupByPrefix, String queryGroupOperator) throws Exception {
        //inner filter
        Map<String, String> suggestions = getRegularRequestEscapeSuggestion(rawQuestion);
        String translatedQuestion = rawQuestion;
        for (String key : suggestions.keySet()) {
        	translatedQuestion = translatedQuestion.replace(key, suggestions.get(key));
        }
        translatedQuestion = ExpressionBuilder.EscapeQuestion(translatedQuestion);
        
        // Copied into a final local so the anonymous callback can capture it.
        final String question = translatedQuestion;
        final Map<String, Object> additionRawFilterFinal = 
    		ExpressionBuilder.RefAPIAddiFilterGateway(
	            new HashMap<String, Object>(),
	            additionRawFilter, 
	            interReduce.persist_ServiceConfig
    		);
        
        Changeable defaultNumberMapOut = new Changeable();
        final String result = jsonCounts(
			reduceNameForDomainsForCount, 
			reduceNameForCounterView, 
			viewKeyForSerialView,
			defaultNumberMapOut,
			new Delegate.Func4<String[], String[], String, String[], String>() {
				@Override
				public String apply(String[] reduceNameForDomainsForCount, String[] reduceNameForCounterView, 
					String viewKeyForSerialView, String[] additionReduceKeySetByCounters) throws Exception {
					return interReduce.jsonRequestCounter(
			            question, matchFields, query, reduceNameForDomainsForCount, reduceNameForCounterView, viewKeyForSerialView, ExpressionBuilder.ReduceNameSetAsSerialView, 
			            additionReduceKeySetByCounters, 
			            additionRawFilterFinal,
			            queryGroupByPrefix, 
			            queryGroupOperator
			        );
				}
			}
		);
		// If anything has placed a value in the holder, that value is serialized and returned in
		// place of the counter result.
		if (defaultNumberMapOut.Value != null) {
			return new ObjectMapper().writeValueAsString(defaultNumberMapOut.Value);
		}
		return result;
    }
    
    //aggsRawQueryDefinition should be like
    //{
	//	    "aggregations":{
	//			"AGGS:S:C:D::@G:::INSTALLED":{
	//			    "sum":{
	//			    	"field":"C:D[@G]:INSTALLED"
	//			    }
	//			}
	//		}
    //}
    public Map<String, Long> jsonAggsCounts(final String question, final String[] matchFields, String[] reduceNameForDomainsForCount, String[] reduceNameForCounterView, String viewKeyForSerialView, final Map<String, Object> aggsRawQueryDefinition, Map<String, Object> additionRawFilter
    ) throws Exception {
        Changeable defaultNumberMapOut = new Changeable();
        Map<String, Long> result = jsonCounts(
			reduceNameForDomainsForCount, 
			reduceNameForCounterView, 
			viewKeyForSerialView,
			defaultNumberMapOut,
			new Delegate.Func4<String[], String[], String, String[], Map<String, Long>>() {
				@Override
				public Map<String, Long> apply(String[] reduceNameForDomainsForCount, 
					String[] reduceNameForCounterView, String viewKeyForSerialView, String[] additionReduceKeySetByCounters) throws Exception {
					return interReduce.mapRequestAggsResult(
						question, matchFields, null,
				        reduceNameForDomainsForCount, reduceNameForCounterView, viewKeyForSerialView, ExpressionBuilder.ReduceNameSetAsSerialView, additionReduceKeySetByCounters,
				        aggsRawQueryDefinition,
				        additionRawFilter
			        );
				}
			}
		);
		if (defaultNumberMapOut.Value != null) {
			// Unchecked cast of whatever the holder contains.
			return (Map<String, Long>)defaultNumberMapOut.Value;
		}
		return result;
    }
    
    /**
     * Fills defaults, compiles the counter view into extra reduce keys, and hands all four to the
     * callback, whose result is returned unchanged.
     */
    public <T> T jsonCounts(String[] reduceNameForDomainsForCount, String[] reduceNameForCounterView, String viewKeyForSerialView,
    	Changeable defaultNumberMapOut, Delegate.Func4<String[], String[], String, String[], T> call) throws Exception {
    	// Reassigning the parameter means a caller passing null never sees the holder created
    	// here.
    	defaultNumberMapOut = defaultNumberMapOut == null ? new Changeable() : defaultNumberMapOut;
    	
    	viewKeyForSerialView = viewKeyForSerialView == null ? "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGALL" : viewKeyForSerialView;

        // Null domains become the serial-view names with "ALL" appended as the last element.
        reduceNameForDomainsForCount = reduceNameForDomainsForCount == null ? 
        		StreamHelper.AsStream(ExpressionBuilder.ReduceNameSetAsSerialView).Concat(StreamHelper.AsStream(new String[] { "ALL" }))
        		.ToArray(new IntFunction<String[]>() {
                    @Override
                    public String[] apply(int value) {
                        return new String[value];
                    }
                }) : reduceNameForDomainsForCount;
        String[] additionReduceKeySetByCounters = interReduce.CompileReduceView(reduceNameForCounterView);
        
        return call.apply(reduceNameForDomainsForCount, reduceNameForCounterView, viewKeyForSerialView, additionReduceKeySetByCounters);
    }
    
    //Object[] {total count, current page result }
    public Object[] jsonAPIRequest(String parms) throws Exception {
    	// The wrapped text always ends in '*', so it never ends with the marker and
    	// questionTokens[1] is always null; the wrapped text itself is discarded, and the next
    	// overload reads QUESTION from parms again.
    	Map<String, Object> parmsObj = new ObjectMapper().readValue(parms, Map.class);
    	String[] matchFields = null;
        Object[] questionTokens = RedirectQuestion(
			parmsObj.containsKey("QUESTION") && parmsObj.get("QUESTION") != null && parmsObj.get("QUESTION")!=""
				? "*" + (String)parmsObj.get("QUESTION") + "*" 
				: null,
			"Prefix_1",
			matchFields, 
			false
		);
    	return jsonAPIRequest(parms, true, matchFields, (Map<String, Object>) questionTokens[1], null, null);
    }

    /**
     * Parses parms again, builds the raw filter through the gateway from the parameters, and
     * returns {total count, page JSON}.
     */
    public Object[] jsonAPIRequest(String parms, boolean resultSetSimilarityFix, final String[] matchFields, Map<String, Object> query, final Map<String, Object> additionRawFilter, Map<String, Object> sortMap) throws Exception {
        LogUtil.getLogger().debug("jsonAPIRequest:::" + parms);
        Changeable totalCount = new Changeable();
        Map<String, Object> parmsObj = new ObjectMapper().readValue(parms, Map.class);
        final Map<String, Object> additionRawFilterFinal = ExpressionBuilder.RefAPIAddiFilterGateway(
            parmsObj,
            additionRawFilter, 
            interReduce.persist_ServiceConfig
        );

        // Goes to the 18-argument overload, so the weights come from configuration; a missing
        // PAGEINDEX or PAGESIZE throws NullPointerException when the Integer is unboxed to long.
        String json = jsonRequest(
            (String) parmsObj.get("QUESTION"),
            resultSetSimilarityFix,
            matchFields,
            query,
            (String) parmsObj.get("LIMITKEY"),
            ExpressionBuilder.CompileAPIParamValueGroup(parmsObj, "GROUP"),
            //compile view
            parmsObj.containsKey("VIEW02") ? (String) parmsObj.get("VIEW02") : "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGALL",
            additionRawFilterFinal,
            ExpressionBuilder.DefaultFilterPrefixByCtrGroup1, 
            ExpressionBuilder.DefaultQueryGrpWithGrpOperator,
            parmsObj.containsKey("SORTING") ? (String) parmsObj.get("SORTING") : null,
            parmsObj.containsKey("SORTKEY") ? (String) parmsObj.get("SORTKEY") : null,
            parmsObj.containsKey("SORTTYPE") ? (String) parmsObj.get("SORTTYPE") : null,
            sortMap,
            (Integer) parmsObj.get("PAGEINDEX"),
            (Integer) parmsObj.get("PAGESIZE"),
            0,
            totalCount);
        return new Object[] {
            totalCount.Value, json
        };
    }

    /**
     * Same question handling as jsonAPIRequest, so questionTokens[1] is null here too; the
     * similarity flag is passed as false.
     */
    public String jsonAPICounts(String parms) throws Exception {
    	Map<String, Object> parmsObj = new ObjectMapper().readValue(parms, Map.class);
    	String[] matchFields = null;
    	Object[] questionTokens = RedirectQuestion(
			parmsObj.containsKey("QUESTION") && parmsObj.get("QUESTION") != null && parmsObj.get("QUESTION")!=""
				? "*" + (String)parmsObj.get("QUESTION") + "*" 
				: null,
			"Prefix_1",
			matchFields, 
			false
		);
    	return jsonAPICounts(parms, false, matchFields, (Map<String, Object>) questionTokens[1], null, null);
    }

    /**
     * GROUP becomes the counter view and the raw filter is passed on; jsonItemCounts later applies
     * the gateway with empty parameters.
     */
    public String jsonAPICounts(String parms, boolean resultSetSimilarityFix, String[] matchFields, Map<String, Object> query, final Map<String, Object> additionRawFilter, Map<String, Object> sortMap) throws Exception {
        LogUtil.getLogger().debug("jsonAPICounts:::"+parms);
        Map<String, Object> parmsObj = new ObjectMapper().readValue(parms, Map.class);
        return jsonCounts(
            (String) parmsObj.get("QUESTION"),matchFields, query,
            ExpressionBuilder.CompileAPIParamValueGroup(parmsObj, "GROUP")
            ,additionRawFilter 
            ,ExpressionBuilder.DefaultFilterPrefixByCtrGroup1,
            ExpressionBuilder.DefaultQueryGrpWithGrpOperator
        );
    }

    public String jsonDeleteID(String id) throws Exception {
        return interReduce.jsonPassiveDeleteID(id);
    }

    /**
     * Deletes by QUESTION, LIMITKEY and GROUP without the question rewriting used by search, and
     * returns {deleted count holder value, JSON}.
     */
    public Object[] jsonAPIDelete(String parms) throws Exception {
    	LogUtil.getLogger().debug("jsonAPIDelete:::"+parms);
    	Changeable totalCount = new Changeable();
        Map<String, Object> parmsObj = new ObjectMapper().readValue(parms, Map.class);
        String json = jsonDelete(
            (String)parmsObj.get("QUESTION"), null, null,
            (String) parmsObj.get("LIMITKEY"),
            ExpressionBuilder.CompileAPIParamValueGroup(parmsObj, "GROUP"),
            totalCount);
        return new Object[] {
            totalCount.Value, json
        };
    }

	/**
	 * Each insert and update variant that takes source hubs builds a fresh blank RequestItem for
	 * InterReduce.
	 */
	public String jsonInsertID(String reduceNameAsSerialView0, String[] sourceHUBs, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs, String sourceConn) throws Exception {
		return interReduce.jsonPassiveInsertID(new RequestItem("", null), reduceNameAsSerialView0, sourceHUBs, additionSrcPlaceholderMap, additionSrcPartialSwitchs, sourceConn);
	}
	
    public String jsonInsertID(String reduceNameAsSerialView0, String[] sourceHUBs, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs) throws Exception {
        return interReduce.jsonPassiveInsertID(new RequestItem("", null), reduceNameAsSerialView0, sourceHUBs, additionSrcPlaceholderMap, additionSrcPartialSwitchs);
    }    
    
    public String jsonInsertID(String id, String textual, String sourceConn) throws Exception {
        return interReduce.jsonPassiveInsertID(id, textual, sourceConn);
    }
    
    public String jsonInsertID(String id, String textual) throws Exception {
        return interReduce.jsonPassiveInsertID(id, textual);
    }

    public String jsonUpdateIDWithConnection(String reduceNameAsSerialView0, String[] additionSourceHUBs, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs, String sourceConn) throws Exception {
        return interReduce.jsonPassiveUpdateIDWithConnection(new RequestItem("", null), reduceNameAsSerialView0, additionSourceHUBs, additionSrcPlaceholderMap, additionSrcPartialSwitchs, sourceConn);
    }
    
    public String jsonUpdateID(String reduceNameAsSerialView0, String[] additionSourceHUBs) throws Exception {
        return jsonUpdateID(reduceNameAsSerialView0, additionSourceHUBs, null, null);
    }

    public String jsonUpdateID(String reduceNameAsSerialView0, String[] additionSourceHUBs, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs) throws Exception {
        return interReduce.jsonPassiveUpdateID(new RequestItem("", null), reduceNameAsSerialView0, additionSourceHUBs, additionSrcPlaceholderMap, additionSrcPartialSwitchs);
    }
    
    public String jsonUpdateIDWithConnection(String id, String textual, String sourceConn) throws Exception {
        return interReduce.jsonPassiveUpdateIDWithConnection(id, textual, sourceConn);
    }
    
    public String jsonUpdateID(String id, String textual) throws Exception {
        return interReduce.jsonPassiveUpdateID(id, textual);
    }

	/**
	 * Unboxes the Integer, so null throws NullPointerException before any construction work.
	 */
	public Reduce(final Integer currentDB) throws Exception {
		this(currentDB.intValue());
	}
	
    /**
     * Unboxes the port; a null port throws NullPointerException.
     */
    public Reduce(final String elasticHost, final Integer elasticPort) throws Exception {
    	this(elasticHost, elasticPort.intValue());
	}

    /**
     * Starts an async full pass with a blank RequestItem, outside the request queue.
     */
    public String jsonStorage() throws Exception {
        return interReduce.jsonInitiativeStorageAsync(new RequestItem("", null));
    }

	public Integer GetStorageSyncStatusFlag1() {
		return GetStorageSyncStatusFlag();
	}
	
	/**
	 * Unboxes both Longs; null throws NullPointerException.
	 */
	public Object[] jsonRequest(String question, String reduceNameAsSerialView0, Long pageIndex, Long pageSize) throws Exception {
		return jsonRequest(question, reduceNameAsSerialView0, pageIndex.longValue(), pageSize.longValue());
	}
	
	public Object[] jsonRequest(String question, String reduceNameAsSerialView0, String[] reduceNameForCounterView, String sorting, Long pageIndex, Long pageSize) throws Exception {
		return jsonRequest(question, null, reduceNameAsSerialView0, reduceNameForCounterView, sorting, null, pageIndex.longValue(), pageSize.longValue());
	}
	
	/**
	 * Assigned in postInstance after request, with this Reduce passed in.
	 */
	@SuppressWarnings("unused")
	private ReduceBROWSER reduceBROWSER;
	
	@SuppressWarnings("unused")
	private ReduceTAXONOMY reduceTAXONOMY;
	
	/**
	 * Element 1 of the raw browser result is the list JSON and element 0 the count, so calling a
	 * List method and its Count method runs the raw query twice.
	 */
	public String GetProdList(String parms) throws Exception { 
		LogUtil.getLogger().debug("GetProdList:::"+parms);
		return (String)reduceBROWSER.GetProdListRAW(parms)[1]; 
	}
	
    public Long GetProdCount(String parms) throws Exception {
    	LogUtil.getLogger().debug("GetProdCount:::"+parms);
    	return (Long)reduceBROWSER.GetProdListRAW(parms)[0]; 
	}
    
    public String GetEditionList(String parms) throws Exception { 
    	LogUtil.getLogger().debug("GetEditionList:::"+parms);
		return (String)reduceBROWSER.GetEditionListRAW(parms)[1]; 
	}
	
    public Long GetEditionCount(String parms) throws Exception { 
    	LogUtil.getLogger().debug("GetEditionCount:::"+parms);
    	return (Long)reduceBROWSER.GetEditionListRAW(parms)[0]; 
    }
	
    public String GetVersionList(String parms) throws Exception { 
    	LogUtil.getLogger().debug("GetVersionList:::"+parms);
		return (String)reduceBROWSER.GetVersionListRAW(parms)[1]; 
	}
    
    public Long GetVersionCount(String parms) throws Exception { 
    	LogUtil.getLogger().debug("GetVersionCount:::"+parms);
    	return (Long)reduceBROWSER.GetVersionListRAW(parms)[0]; 
    }
	
    public String GetReleaseList(String parms) throws Exception { 
    	LogUtil.getLogger().debug("GetReleaseList:::"+parms);
		return (String)reduceBROWSER.GetReleaseListRAW(parms)[1]; 
	}
	
    public Long GetReleaseCount(String parms) throws Exception { 
    	LogUtil.getLogger().debug("GetReleaseCount:::"+parms);
    	return (Long)reduceBROWSER.GetReleaseListRAW(parms)[0]; 
    }
    
    public String GetHwModelList(String parms) throws Exception { 
    	LogUtil.getLogger().debug("GetHwModelList:::"+parms);
		return (String)reduceBROWSER.GetHwModelListRAW(parms)[1]; 
	}
    
    public Long GetHwModelCount(String parms) throws Exception { 
    	LogUtil.getLogger().debug("GetHwModelCount:::"+parms);
    	return (Long)reduceBROWSER.GetHwModelListRAW(parms)[0]; 
    }
    
    public String GetManuList(String parms) throws Exception { 
    	LogUtil.getLogger().debug("GetManuList:::"+parms);
		return (String)reduceBROWSER.GetManuListRAW(parms)[1]; 
	}
    
    public Long GetManuCount(String parms) throws Exception { 
    	LogUtil.getLogger().debug("GetManuCount:::"+parms);
    	return (Long)reduceBROWSER.GetManuListRAW(parms)[0]; 
    }
    
	/**
	 * Reads through the taxonomy cache that DisposeAction clears after each storage pass.
	 */
	public String GetTaxoList(String parms) throws Exception { 
		LogUtil.getLogger().debug("GetTaxoList:::"+parms);
		return (String)reduceTAXONOMY.getCacheJsonListTaxoList(parms)[1]; 
	}
	
    public Long GetTaxoCount(String parms) throws Exception { 
    	LogUtil.getLogger().debug("GetTaxoCount:::"+parms);
    	return (Long)reduceTAXONOMY.getCacheJsonListTaxoList(parms)[0]; 
    }
    
    /**
     * Overwrites any actionType already in the JSON data and uses no source connection.
     */
    public Integer UpdateIndex4TPCData(String actionType, String jsonData) throws Exception {
        Map<String, Object> parmsObj = new ObjectMapper().readValue(jsonData, Map.class);
        parmsObj.put("actionType", actionType);
        return UpdateIndex4TPC(new ObjectMapper().writeValueAsString(parmsObj), (String)null);
    }
	
    /**
     * Logs and then uses a null source connection; the two-argument form called by the storage
     * closure does not log.
     */
    public Integer UpdateIndex4TPC(String json) throws Exception{
    	LogUtil.getLogger().debug("UpdateIndex4TPC:::"+json);
    	return UpdateIndex4TPC(json, (String)null);
    }
    
    public Integer ResetIndex4TPC(String json, String sourceConn) throws Exception{
    	return reduceBROWSER.ResetIndex4TPC(json, sourceConn);
    }
    
    /**
     * Logs and then resets with a null source connection.
     */
    public Integer ResetIndex4TPC(String json) throws Exception{
    	LogUtil.getLogger().debug("ResetIndex4TPC:::"+json);
        return ResetIndex4TPC(json, (String)null);
    }

    public Integer UpdateIndex4TPC(String json, String sourceConn) throws Exception{
    	return reduceBROWSER.UpdateIndex4TPC(json, sourceConn);
    }
    
    public String GetCPUModelList(String json) throws Exception{
    	LogUtil.getLogger().debug("GetCPUModelList:::"+json);
        return (String)reduceBROWSER.GetCPUModelListRAW(json)[1]; 
    }
    
	public Long GetCPUModelCount(String json) throws Exception{
		LogUtil.getLogger().debug("GetCPUModelCount:::"+json);
        return (Long)reduceBROWSER.GetCPUModelListRAW(json)[0];
    }
	
	/**
	 * Returns the browser's aggregation JSON directly, unlike the List and Count pairs.
	 */
	public String GetNormInfo(String json) throws Exception{
		LogUtil.getLogger().debug("GetNormInfo:::"+json);
        return reduceBROWSER.GetNormInfo_Aggregation(json);
    }
 
}
