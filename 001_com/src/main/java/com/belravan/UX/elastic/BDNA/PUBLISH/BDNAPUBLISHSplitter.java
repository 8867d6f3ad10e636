/*
 * Reads rows from SQL source queries, turns each row into a JSON document and writes the documents
 * to an Elasticsearch index, in full rebuilds, time-based deltas, normalize updates and purges.
 * The static DefaultServiceConfig is built from a parent default config and supplies the key maps,
 * partial-switch sets and response maps used throughout. ElasticLevelIndex picks one level action,
 * which reaches ElasticPutIndex or ElasticInsertID through ExecSrcCommandAction as separate init,
 * rows and final phase calls. Each phase registers deferred query actions in an integer-keyed map
 * that ExecElasticActions then runs on a bounded set of threads. Rows are batched and handed to
 * per-key writer threads that send bulk index or delete requests, and a status record in the index
 * stores the last put time and version that later delta runs read.
 */
package com.belravan.UX.elastic.BDNA.PUBLISH;

import MiriRio.TextResources;

import com.belravan.UX.elastic.config.DTO.QueriesCache4Index;
import com.belravan.UX.elastic.config.DTO.RootConfigHelper;
import com.belravan.UX.elastic.config.DTO.ServiceConfig;
import com.belravan.UX.elastic.config.DTO.SourceConfig;
import com.belravan.UX.elastic.config.DTO.SourcePartialLvlMixture;
import com.belravan.UX.elastic.config.DTO.TextualProcess;
import com.belravan.UX.inter.Reduce;
import com.belravan.UX.inter.RequestItem;
import com.belravan.UX.inter.RequestParms;
import com.belravan.UX.search.ElasticSearchSplitter;
import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.config.DTO.ResponseConfig;
import com.belravan.sys.tools.Data.entity.Core.Objects.ObjectContext;
import com.belravan.sys.tools.Delegate;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.Net.WebClient;
import com.belravan.sys.tools.StringHelper;
import com.belravan.sys.tools.Web.Helpers.Json;
import com.belravan.utils.FuncEqualityComparer;
import com.belravan.utils.LogUtil;
import com.belravan.utils.ObjectAccessor;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.Client;

public class BDNAPUBLISHSplitter {
    /**
     * Built once, when the class is initialised, by calling the supplier straight away. URLs,
     * gateway, symbol and request settings are taken by reference from the parent splitter's
     * default config, which is read at this moment, so the values it holds then are the ones used
     * here. SourceConfig and ResponseConfig are replaced with the maps below.
     */
    public static ServiceConfig DefaultServiceConfig = ((Supplier<ServiceConfig>) () -> {
        com.belravan.UX.search.config.DTO.ServiceConfig parentConfig = com.belravan.UX.search.BDNA.PUBLISH.BDNAPUBLISHSplitter.DefaultServiceConfig;
        // A local subclass with an instance initializer, so all the assignments run inside the
        // constructor call at the end of the supplier.
        class result extends ServiceConfig {
            {
                // Assigns the parent's object itself, not a copy, so any change made through
                // either config is seen by both.
                ElasticAPIUrls = parentConfig.ElasticAPIUrls;

                SourceConfig = new SourceConfig() {
                    {
                        Clusters = new ArrayList<String>() { };

                        // Only three template paths are put here. Code further down also reads
                        // keys such as SerializationMethod, ParallelOptionsActions,
                        // KEYPersistIndexStatus and KEYLastPutTimeCATALOG from this same map, so
                        // those entries have to be present by the time that code runs: a null from
                        // get fails in compareTo or Integer.parseInt.
                        Instructions = new HashMap<String, String>() {
                            {
                                put("JsonTemplate.xml", "/Sprint2InitSystem4_1_9_3/JsonTemplate.xml");

                                put("SQLServerQueris4Index.xml", "/Sprint2InitSystem4_1_9_3/SQLServerQueris4Index.xml");

                                put("OracleQueris4Index.xml", "/Sprint2InitSystem4_1_9_3/OracleQueris4Index.xml");
                            }
                        };

                        // Two layers share one map. Short codes map to query keys, for example
                        // "_SWSW" to "software", and upper-case names map to short codes, for
                        // example "SOFTWARE" to "_SWSW". ElasticPutIndex iterates over every key
                        // of this map, both layers included, and ElasticGetDataSourceJsonListSync
                        // resolves references through it.
                        ConfigItemKeyMap = new HashMap<String, String>() {
                            {
                                put("_MANF", "manf");
                                put("_SWSW", "software");

                                put("_HWHW", "hardware");
                                put("_CPUC", "cpu");
                                put("_SYST", "system");
                                put("_USER", "users");
                                put("_TAXO", "tax");
                                put("_REPO", "report");

                                // alias map
                                put("MANUFACTURER", "_MANF");
                                put("SOFTWARE", "_SWSW");
                                put("HARDWARE", "_HWHW");
                                put("CPU", "_CPUC");
                                put("SYSTEM", "_SYST");
                                put("USER", "_USER");
                                put("TAXONOMY", "_TAXO");
                                put("REPORT", "_REPO");
                            }
                        };

                        // Extra partial switches for one source key.
                        // ElasticGetDataSourceJsonListSync appends them after the switches passed
                        // in. Only "_MANF" has a set, so every other key runs with the passed-in
                        // switches alone.
                        PartialSwitchSetMap = new HashMap<String, String[]>() {
                            {
                                put("_MANF", new String[] {  "/*<partial_sql_PASSTHROUGH_ROOTLVL0>*/"
                                    ,"/*<partial_sql_REFERENCE_SWSW />*/"
                                    ,"/*<partial_sql_REFERENCE_HWHW />*/"
                                    , "/*<partial_sql_REFERENCE_CPUC />*/"
                                    , "/*<partial_sql_PASSTHROUGH05>", "/*<partial_sql_PASSTHROUGH01>*/"
                                    , "/*<partial_sql_PASSTHROUGH03>*/", "/*<partial_sql_PASSTHROUGH05>"
                                    , "/*<partial_sql_PASSTHROUGH04>*/", "/*<partial_sql_PASSTHROUGH10>*/"
                                    });
                            }
                        };

                        // Each array element is one level, and ElasticGetDataSourceJsonList
                        // registers the whole source query once per level with that level's
                        // switches added. "_SWSW" therefore runs four times, and the last time it
                        // adds no switches at all. A key without an entry gets one empty level and
                        // runs once.
                        PartialMixtureSetMap = new HashMap<String, SourcePartialLvlMixture[]>() {
                            {
                                put("_SWSW", new SourcePartialLvlMixture[]{ new SourcePartialLvlMixture(){{SrcPartialSwitchSet = new String[] {
                                    "/*<partial_sql_PASSTHROUGH_lvlSWED>*/", "/*<partial_sql_PASSTHROUGH_lvlVEGR>*/"
                                    , "/*<partial_sql_PASSTHROUGH_lvlSWED_ROOT>*/", "/*<partial_sql_PASSTHROUGH_lvlVEGR_ROOT>*/" }
                                ;}}
                                    , new SourcePartialLvlMixture(){{SrcPartialSwitchSet = new String[] {  "/*<partial_sql_PASSTHROUGH_lvlVEGR>*/" };}}
                                    , new SourcePartialLvlMixture(){{SrcPartialSwitchSet = new String[] {  "/*<partial_sql_PASSTHROUGH_lvlSWED>*/" };}}
                                    , new SourcePartialLvlMixture(){{SrcPartialSwitchSet = new String[] {  };}}
                                    });
                            }
                        };
                    }
                };

                GateWayConfig = parentConfig.GateWayConfig;

                SymbolConfig = parentConfig.SymbolConfig;

                RequestConfig = parentConfig.RequestConfig;

                ResponseConfig = new ResponseConfig() {
                    {
                        // Maps a parallel view name to the abbreviated counter keys it reduces.
                        // Here a single view maps to the purchased counter.
                        ViewReduceKeySetByParallelViewMap = new HashMap<String, List<String>>() {
                            {
                                put("VIEW4COUNTER_PRIVATE03_PO", new ArrayList<String>() {
                                   {
                                       add("C:D[@G]:PURCHASED");
                                   }
                                });
                            }
                        };


                        // Starts as a copy of the parent's translations. Abbreviated duplicates of
                        // the COUNT keys are added next, then the category symbols, and each later
                        // put overrides an earlier entry that has the same key.
                        InterfaceSymbolTranslates = new HashMap<String, String>() {
                            {
                                putAll(parentConfig.ResponseConfig.InterfaceSymbolTranslates);


                                // copy COUNT: keys again under their abbreviated prefix
                                Delegate.Action2<Map<String, String>, Map<String, String>> addFromCount = (Map<String, String> parent, Map<String, String> child ) -> {
                                    // Iterates over an array snapshot of the parent's entries and
                                    // writes into child, which is this new map, so the map being
                                    // filled is never the one being read. Example:
                                    // "COUNT:DOMAIN[@@@GLOBAL]:USED" is put again as
                                    // "C:D[@G]:USED" with the same value. A key that starts with
                                    // "COUNT:" but not with that full prefix is put again under
                                    // its own name.
                                    for (Map.Entry<String, String> item : StreamHelper.AsStream(parent).ToArray(Map.Entry[]::new)) {
                                        if (item.getKey().startsWith("COUNT:")) {
                                            child.put(item.getKey().replace("COUNT:DOMAIN[@@@GLOBAL]:", "C:D[@G]:"), item.getValue());
                                        }
                                    };
                                };
                                // Any exception is swallowed, so the map keeps the entries added
                                // before the failure and construction carries on.
                                try {
                                    addFromCount.apply(parentConfig.ResponseConfig.InterfaceSymbolTranslates, this);
                                } catch (Exception e) {}


                                // Category symbols map to entity names such as "SOFTWARE". Several
                                // software categories share one name, so they all translate to the
                                // same entity.
                                put("+[CAT_MANUFACTURER]", "MANUFACTURER");
                                put("+[CAT_SW_SUITE]", "SOFTWARE");
                                put("+[CAT_SW_RELEASE]", "SOFTWARE");
                                put("+[CAT_SW_VERSION]", "SOFTWARE");
                                put("+[CAT_SW_VERSION_GROUP]", "SOFTWARE");
                                put("+[CAT_SW_EDITION]", "SOFTWARE");
                                put("+[CAT_SW_PRODUCT]", "SOFTWARE");
                                put("+[CAT_HW_PRODUCT]", "HARDWARE");
                                put("+[CAT_HW_MODEL]", "HARDWARE");
                                put("+[CAT_CPU_MODEL]", "CPU");

                                put("+[DISC_HOSTS_USERLOGON+HOST]", "SYSTEM");
                                put("+[DISC_HOSTS_USERLOGON+USER]", "USER");
                                put("+[DISC_HOSTS_USERLOGON+DOMAIN]", "DOMAIN");

                                put("+[CAT_TAXONOMY2012]", "TAXONOMY");

                                put("+[REPORT]", "REPORT");
                            }
                        };

                        // Shared reference to the parent's filter map, not a copy.
                        DomainSetMapForFilter = parentConfig.ResponseConfig.DomainSetMapForFilter;

                        // Rebuilds the output domain map. Each parent key gets a new list holding
                        // the parent's items in their order, and each item that starts with
                        // "COUNT:" is followed by its abbreviated form. Example: ["A",
                        // "COUNT:DOMAIN[@@@GLOBAL]:USED"] becomes ["A",
                        // "COUNT:DOMAIN[@@@GLOBAL]:USED", "C:D[@G]:USED"].
                        HashMap<String, List<String>> _OutputDomainMap = new HashMap<String, List<String>>() {
                            {
                                Delegate.Action2<List<String>, List<String>> addFromCount = (List<String> parent, List<String> child ) -> {
                                    for (String item : StreamHelper.AsStream(parent).ToArray(String[]::new)) {
                                        child.add(item);
                                        if (item.startsWith("COUNT:")) {
                                            child.add(item.replace("COUNT:DOMAIN[@@@GLOBAL]:", "C:D[@G]:"));
                                        }
                                    };
                                };


                                for(String key : parentConfig.ResponseConfig.InterfaceOutputDomainMap.keySet()) {
                                    // A fresh list is put first, so get(key) on the next line
                                    // hands that same list to addFromCount as the child to fill.
                                    put(key, new ArrayList());
                                    try {
                                        // A failure inside addFromCount is swallowed, and the key
                                        // keeps whatever items were added before it.
                                        addFromCount.apply(parentConfig.ResponseConfig.InterfaceOutputDomainMap.get(key), get(key));
                                    } catch (Exception e) {}
                                }


                                // Each X entry reuses the list stored under a "!" key by the loop
                                // above. If the parent has no such key, get returns null and the X
                                // entry maps to null. The seven software entries all hold one and
                                // the same list object, so a change to that list through any of
                                // them shows up in all of them.
                                put("X[CAT_MANUFACTURER]", get("!MANUFACTURER"));
                                put("X[CAT_SW_SUITE]", get("!SOFTWARE"));
                                put("X[CAT_SW_RELEASE]", get("!SOFTWARE"));
                                put("X[CAT_SW_VERSION]", get("!SOFTWARE"));
                                put("X[CAT_SW_VERSION_GROUP]", get("!SOFTWARE"));
                                put("X[CAT_SW_PRODUCT]", get("!SOFTWARE"));
                                put("X[CAT_SW_EDITION]", get("!SOFTWARE"));
                                put("X[CAT_HW_MODEL]", get("!HARDWARE"));
                                put("X[CAT_CPU_MODEL]", get("!CPU"));
                                // This entry reads "!TAXONOMY2012", not "!TAXONOMY".
                                put("X[CAT_TAXONOMY2012]", get("!TAXONOMY2012"));
                                put("X[DISC_HOSTS_USERLOGON+HOST]", get("!SYSTEM"));
                                put("X[DISC_HOSTS_USERLOGON+USER]", get("!USER"));

                                put("X[REPORT]", get("!REPORT"));
                            }
                        };
                        InterfaceOutputDomainMap = _OutputDomainMap;

                        // Must follow the assignment on the line above, because the counter map is
                        // derived from the output domain map that was just set.
                        OutputCounterMap = RootConfigHelper.factorOutputCounterMap(InterfaceOutputDomainMap);

                        InterfaceOutputItems = parentConfig.ResponseConfig.InterfaceOutputItems;
                    }
                };
            }
        };

        return new result();
    }).get();

    /**
     * Writes one placeholder document under the key named by the "KEYPersistShadowData"
     * instruction. The counter fields hold the number 0 and the text fields hold "N/A", so each
     * field is first seen with a value of its intended kind. ElasticUpdateIndex calls this before
     * any real records are put.
     */
    public static boolean InitMappingViaShadowData(ServiceConfig serviceConfig) throws Exception {
        return ElasticSearchSplitter.ElasticPutObject(serviceConfig.ElasticAPIUrls, serviceConfig.SourceConfig.Instructions.get("KEYPersistShadowData"), new HashMap<String, Object>() {{
            put("T", "N/A");

            put("C:D[@G]:USED", 0);
            put("C:D[@G]:INSTALLED", 0);
            put("C:D[@G]:DEPLOYED", 0);
            put("C:D[@G]:PURCHASED", 0);

            put("S:D[@G]:W", 0);

            put("S:D:S:W", "N/A");
            put("S:D:C:T", "N/A");
            put("C:D[@G]:T", 0);
        }});
    }

    public static boolean InitMappingWithExactMatch(ServiceConfig serviceConfig) throws Exception {
        return ExpressionBuilder.InitMappingWithExactMatch(serviceConfig.ElasticAPIUrls);
    }


    /**
     * Opens a transport client for this one delete and closes it in finally, even when the delete
     * fails. The response is not inspected, so deleting an id that does not exist is not reported
     * back to the caller.
     */
    public static void ElasticDeleteID(ServiceConfig serviceConfig, String id) throws Exception {
        Client client = ElasticSearchSplitter.factorTransportClient(serviceConfig.ElasticConnection);
        try {
            DeleteResponse response = client.prepareDelete()
                    .setIndex(serviceConfig.ElasticConnection.IndexName)
                    .setType(serviceConfig.ElasticConnection.TypeName)
                    .setId(id)
                    .execute().actionGet();
        } finally {
            client.close();
        }
    }


    /**
     * Runs the three phases as separate calls in the order init, rows, final. Init and rows are
     * skipped once SharedStatus is negative; final always runs. dispose runs last, also after a
     * failure.
     */
    public static void ExecSrcCommandAction(RequestItem requestItem, Map<String, String> additionSrcPlaceholderMap, Delegate.Action3<Boolean, Boolean, Boolean> indexingAction, Delegate.Action dispose) throws Exception {
        // Fixed to true, so the phases always run as three separate calls. The else branch, one
        // call with all three flags set, is never taken.
        boolean isExecByPhaseGroup = true;

        try {
            if (isExecByPhaseGroup) {
                // init phase
                if (requestItem.SharedStatus >= 0)
                    indexingAction.apply(true, false, false);


                // rows phase
                if (requestItem.SharedStatus >= 0) {
                    indexingAction.apply(false, true, false);
                }


                // final phase runs even when interrupted
                indexingAction.apply(false, false, true);
            } else {
                if (requestItem.SharedStatus >= 0) {
                    indexingAction.apply(true, true, true);
                }
            }
        } finally {
            // dispose is the caller's cleanup, in practice closing the client that all three phase
            // calls shared.
            dispose.apply();
        }
    }

    /**
     * Starts one thread per action, with at most ParallelOptionsActions running at once, and polls
     * every 500 ms until every action has ended. Actions are fetched by index from 0 to size minus
     * one, so the map's keys have to be exactly that range; the callers keep this by always
     * putting new actions at actions.keySet().size().
     */
    public static void ExecElasticActions(RequestItem requestItem, Map<Integer, Delegate.Action> actions, ServiceConfig serviceConfig) throws Exception {
        int actionSize = actions.keySet().size();
        List<Thread> threads = new ArrayList<>();

        // Changeable serves as a mutable holder, because the lambda and the anonymous classes
        // below may only capture effectively final locals.
        Changeable isContinuePrinted = new Changeable(); {
            isContinuePrinted.Value = false;
        }
        // never stops the loop; only reports once that remaining actions keep running after an interrupt
        Delegate.Func<Boolean> stopWhenInterrupted = () -> {
            if (requestItem.SharedStatus < 0) {
                if (!(Boolean) isContinuePrinted.Value) {
                    LogUtil.getLogger().debug("continue any threads for final actions");

                    isContinuePrinted.Value = true;
                }
                return false;
            } else {
                return false;
            }
        };

        // Parsed on every call. A missing or non-numeric value throws NumberFormatException before
        // any action has started.
        int maxParallelTaskCount = Integer.parseInt(serviceConfig.SourceConfig.Instructions.get("ParallelOptionsActions"));

        // number of running actions
        Changeable currentTaskCount = new Changeable(); {
            currentTaskCount.Value = 0;
        }


        int currentTaskIndex = 0, maxIndex, maxSize = actionSize;
        // set stop condition
        maxIndex = maxSize;
        // number of ended actions, counted by the action threads
        Changeable totalExecuted = new Changeable(); {
            totalExecuted.Value = 0;
        }
        // loop until all the actions have finished
        while ((((Integer) totalExecuted.Value) < maxSize) && !stopWhenInterrupted.apply()) {
            // start thread if max parallel count allowed, and guarantee index is in [0, maxIndex)
            if (((Integer) currentTaskCount.Value) < maxParallelTaskCount && currentTaskIndex < maxIndex) {
                final Delegate.Action action = actions.get(currentTaskIndex);
                // The increment and the worker's decrement lock on the same holder, so concurrent
                // updates are not lost.
                synchronized(currentTaskCount) {
                    currentTaskCount.Value = ((Integer) currentTaskCount.Value) + 1;
                }
                final Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            action.apply();
                        } catch (Exception ex) {
                            // The failure is recorded on the shared request item and not rethrown,
                            // so the other actions keep running and this method still returns
                            // normally.
                            requestItem.signalError(ex);

                            try {
                                LogUtil.getLogger().error(ex);
                            } catch (Exception ex1) {
                            }
                        } finally {
                            // Both counters are updated in finally, so a failing action still
                            // counts as ended; without this the loop condition would never be
                            // reached and the loop would not end.
                            synchronized(totalExecuted) {
                                totalExecuted.Value = ((Integer) totalExecuted.Value) + 1;
                            };
                            synchronized(currentTaskCount) {
                                currentTaskCount.Value = ((Integer) currentTaskCount.Value) - 1;
                            };
                        }
                    }
                };

                final Thread thread = new Thread(runnable);
                threads.add(thread);
                thread.start();

                currentTaskIndex += 1;
            }


            try {
                Thread.sleep(500 /*ms*/);
            } catch (Exception ex) {
                // stopWhenInterrupted returns false in both of its branches, so an interrupted
                // sleep never breaks out of the loop here.
                if (stopWhenInterrupted.apply()) {
                    break;
                }
            }
        }

        // The threads are not joined. The loop can only end once every started action has reached
        // its finally block and bumped totalExecuted.
        threads.clear();
    }

    /**
     * Creates one transport client that all three phase calls share; the dispose action closes it
     * after the final phase, and also after a failure.
     */
    public static void ElasticInsertID(RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, String keyForSource, String[] additionSourceHUBs, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap
    ) throws Exception {
        Client client = ElasticSearchSplitter.factorTransportClient(serviceConfig.ElasticConnection);
        LogUtil.getLogger().debug("client created.");

        Delegate.Action3<Boolean, Boolean, Boolean> indexingAction = new Delegate.Action3<Boolean, Boolean, Boolean>() {
            @Override
            public void apply(Boolean isSrcCommandInit, Boolean isSrcCommandRows, Boolean isSrcCommandFinal) throws Exception {
                ElasticInsertID(client, requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, keyForSource, additionSourceHUBs, additionSrcPlaceholderMap, additionSrcPartialSwitchs, spellANDCounterMap, spellORCounterMap
                            , isSrcCommandInit, isSrcCommandRows, isSrcCommandFinal);
            }
        };

        ExecSrcCommandAction(requestItem, additionSrcPlaceholderMap, indexingAction, new Delegate.Action() {
            @Override
            public void apply() throws Exception {
                client.close();
                LogUtil.getLogger().debug("client closed.");
            }
        });
    }


    /**
     * Handles one phase for one source key. It registers query actions into a fresh map, so
     * actions from an earlier phase never run again, and then executes them. uniqueTermDbContext
     * is disposed as soon as registration ends and before the actions run, so the deferred actions
     * fetch their database context through factorTermDbContext instead.
     */
    public static void ElasticInsertID(Client client, RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, String keyForSource, String[] additionSourceHUBs, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap
            , boolean isSrcCommandInit, boolean isSrcCommandRows, boolean isSrcCommandFinal
    ) throws Exception {

        Map<Integer, Delegate.Action> actions = new HashMap<>();

        try {
            // isActionRemove is false here, so this path only ever indexes documents and never
            // deletes them.
            ElasticPutSourceData(client, requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, keyForSource, additionSourceHUBs, additionSrcPlaceholderMap, additionSrcPartialSwitchs, spellANDCounterMap, spellORCounterMap, actions, false
                        , isSrcCommandInit, isSrcCommandRows, isSrcCommandFinal
            );
        } catch (Exception ex) {
            LogUtil.getLogger().error(ex);

            throw ex;
        } finally {
            LogUtil.getLogger().debug("client closed.");

            // release database connection
            uniqueTermDbContext.Dispose();
        }

        LogUtil.getLogger().debug(TextResources.DEFAULT.get("START_PUT_STORAGE")
        + ":::isSrcCommandInit:::" + isSrcCommandInit
        + ":::isSrcCommandRows:::" + isSrcCommandRows
        + ":::isSrcCommandFinal:::" + isSrcCommandFinal);

        // call actions
        ExecElasticActions(requestItem, actions, serviceConfig);

        LogUtil.getLogger().debug(TextResources.DEFAULT.get("ENDOF_PUT_STORAGE")
        + ":::isSrcCommandInit:::" + isSrcCommandInit
        + ":::isSrcCommandRows:::" + isSrcCommandRows
        + ":::isSrcCommandFinal:::" + isSrcCommandFinal);
    }

    /**
     * Each entry must carry a "TEXTUAL" map, which is serialised with Jackson, and a "METADATA"
     * map holding "ID". Every entry is sent as its own HTTP upload through ElasticInsertID, so a
     * failure partway through leaves the earlier entries written.
     */
    public static void ElasticPutJsonList(ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, List<Map<String, Object>> jsonList) throws Exception {
        WebClient wc = ElasticSearchSplitter.FactorElasticWebClient();
        try {
            for (Map<String, Object> jsonRequest : jsonList) {
                String textual = new ObjectMapper().writeValueAsString(jsonRequest.get("TEXTUAL"));
                String id = (String) ((Map<String, Object>) jsonRequest.get("METADATA")).get("ID");

                ElasticInsertID(serviceConfig, uniqueTermDbContext, factorTermDbContext, id, textual);
            }
        } finally {
            wc.Dispose();
        }
    }


    /**
     * Returns {restJsonList, restJsonListMAP}. Keys without options, or whose first option is 0,
     * get two new empty lists and nothing is registered. For other keys the work is only
     * registered in actions, and the returned lists start empty; finalize actions fill them while
     * the actions run later, so the caller must keep these list references and not copy them.
     */
    public static Object[] ElasticGetDataSourceJsonList(RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, String key, String[] additionSourceHUBs, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap
            , Delegate.Func4<List<String>, List<String>, List<Map<String, Object>>, List<Map<String, Object>>, Boolean> additionJsonListAction, Map<Integer, Delegate.Action> actions, boolean isSrcCommandInit, boolean isSrcCommandRows, boolean isSrcCommandFinal
    ) throws Exception {
        if (!serviceConfig.SourceConfig.ConfigItemOptionMap.containsKey(key)) {
            // key does not exists
        } else if (serviceConfig.SourceConfig.ConfigItemOptionMap.get(key)[0] == 0) {
            // key was set indexing limits to zero
        } else {
            additionSrcPlaceholderMap = additionSrcPlaceholderMap == null ? new HashMap<>() : additionSrcPlaceholderMap;
            additionSrcPartialSwitchs = additionSrcPartialSwitchs == null ? new String[] {} : additionSrcPartialSwitchs;
            // The default callback returns true after every row, so each row is followed by a
            // fresh pair of batch lists.
            Delegate.Func4<List<String>, List<String>, List<Map<String, Object>>, List<Map<String, Object>>, Boolean> jsonListAction
            = additionJsonListAction == null ? new Delegate.Func4<List<String>, List<String>, List<Map<String, Object>>, List<Map<String, Object>>, Boolean>(){
                @Override
                public Boolean apply(List<String> jsonList, List<String> restJsonList, List<Map<String, Object>> jsonListMAP, List<Map<String, Object>> restJsonListMAP) throws Exception  {
                    return true;
                }
            } : additionJsonListAction;

            // setup PlaceholderMap
            Map<String, String> srcPlaceholderMap = new HashMap<>();
            // Symbol config placeholders go in first, so any addition with the same key overrides
            // them.
            srcPlaceholderMap.putAll(serviceConfig.SymbolConfig.PlaceholderMap);
            srcPlaceholderMap.putAll(additionSrcPlaceholderMap);

            // setup source level partials splits, as they are repeating without intersection
            SourcePartialLvlMixture[] levelSplitsAsRepeatings = serviceConfig.SourceConfig.PartialMixtureSetMap.containsKey(key) ? serviceConfig.SourceConfig.PartialMixtureSetMap.get(key) : null;
            // An absent or empty level array becomes one level with no switches, so the key is
            // still queried once.
            levelSplitsAsRepeatings = levelSplitsAsRepeatings == null || levelSplitsAsRepeatings.length == 0 ? new SourcePartialLvlMixture[]{
                new SourcePartialLvlMixture() {{
                    SrcPartialSwitchSet = new String[] { };
                }}
            } : levelSplitsAsRepeatings;


            // Created once per key and shared by every level and every root, which is why the
            // finalize action locks them before adding.
            List<String> restJsonList = new ArrayList<>();
            List<Map<String, Object>> restJsonListMAP = new ArrayList<>();

            for (SourcePartialLvlMixture level : levelSplitsAsRepeatings) {
                // setup partialSwitchs
                String[] srcPartialSwitchs = StreamHelper.AsStream(serviceConfig.SymbolConfig.PartialSwitchs)
                .Concat(StreamHelper.AsStream(additionSrcPartialSwitchs))
                .Concat(StreamHelper.AsStream(level.SrcPartialSwitchSet))
                .ToArray(String[]::new);

                Map<String, Object> additionStorageMap = level.AdditionStorageMap;

                // lists collected for the current batch
                Changeable jsonList = new Changeable();
                Changeable jsonListMAP = new Changeable();
                jsonList.Value = new ArrayList<String>(); // refresh next
                jsonListMAP.Value = new ArrayList<Map<String, Object>>(); // refresh next

                // One instance per level, shared by all the root actions of that level, which may
                // run on separate threads.
                Delegate.Action2<Map<String, Object>, String> bulkPutRequestAction = new Delegate.Action2<Map<String, Object>, String>() {
                    // requestMap and jsonRequest are two representations, only one is required.
                    // The roots of a level share these lists, so one row is taken at a time.
                    @Override
                    public synchronized void apply(Map<String, Object> requestMap, String jsonRequest) throws Exception {
                        // Stream mode passes only the JSON text, map mode only the map, so at most
                        // one of the two lists grows per call.
                        if (jsonRequest != null) {
                            ((ArrayList<String>) jsonList.Value).add(jsonRequest);
                        }
                        if (requestMap != null) {
                            Map<String, Object> textual = ((Map<String, Object>) requestMap.get("TEXTUAL"));
                            for (String key : StreamHelper.AsStream(textual.entrySet())
                                    .Where(new Delegate.Func1<Map.Entry<String, Object>, Boolean>() {
                                        @Override
                                        public Boolean apply(Map.Entry<String, Object> item) throws Exception {
                                            Object valObj = item.getValue();
                                            // Only values whose class is exactly String are
                                            // considered. Numbers and other types are never split.
                                            if (valObj.getClass() != String.class) {
                                                return false;
                                            }

                                            String value = (String) valObj;
                                            return value.startsWith("3_");
                                        }
                                    })
                                    .Select(new Delegate.Func1<Map.Entry<String, Object>, String>() {
                                        @Override
                                        public String apply(Map.Entry<String, Object> item) throws Exception {
                                            return item.getKey();
                                        }
                                    })._items) {

                                // Strips "3_", splits on "|" and then on ",", and sets one flag of
                                // 1 per part. Example: key "K" with value "3_a,b|c" adds "K_a",
                                // "K_b" and "K_c", each set to 1, and the key is trimmed first.
                                // The original "K" entry stays in place.
                                Map<String, Integer> splitSwitchMap = StreamHelper.AsStream(((String) textual.get(key)).substring("3_".length()).split("\\|"))
                                        .SelectMany(new Delegate.Func1<String, Stream<String>>() {
                                            @Override
                                            public Stream<String> apply(String item) throws Exception {
                                                return StreamHelper.AsStream(item.split(","));
                                            }
                                        })
                                        .ToDictionary(new Delegate.Func1<String, String>() {
                                            @Override
                                            public String apply(String item) throws Exception {
                                                return key.trim() + "_" + item;
                                            }
                                        }, new Delegate.Func1<String, Integer>() {
                                            @Override
                                            public Integer apply(String item) throws Exception {
                                                return 1;
                                            }
                                        });

                                textual.putAll(splitSwitchMap);
                            }

                            ((ArrayList<Map<String, Object>>) jsonListMAP.Value).add(requestMap);
                        }

                        // The callback sees the current batch lists and the shared rest lists.
                        // Returning true means it took the batch, so fresh lists replace the taken
                        // ones; returning false lets rows keep piling into the same lists.
                        if ((boolean) jsonListAction.apply(((ArrayList<String>) jsonList.Value), restJsonList
                                , ((ArrayList<Map<String, Object>>) jsonListMAP.Value), restJsonListMAP)) {
                            jsonList.Value = new ArrayList<String>(); // refresh next
                            jsonListMAP.Value = new ArrayList<Map<String, Object>>(); // refresh next
                        }
                    }
                };

                // Registers one deferred action per root of this key. The finalize action runs
                // after that root's query has ended and moves whatever is still in the batch lists
                // into the rest lists.
                ElasticPutItemsWithAttributesSync(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, key, additionSourceHUBs, srcPlaceholderMap, srcPartialSwitchs
                        , spellANDCounterMap, spellORCounterMap
                        , additionStorageMap, bulkPutRequestAction, actions
                        , new Delegate.Action() {
                            @Override
                            public void apply() throws Exception {
                                // write out remainings to outside lists
                                synchronized (restJsonList) {
                                    restJsonList.addAll((ArrayList<String>) jsonList.Value);
                                }

                                synchronized (restJsonListMAP) {
                                    restJsonListMAP.addAll((ArrayList<Map<String, Object>>) jsonListMAP.Value);
                                }
                            }
                        }, isSrcCommandInit, isSrcCommandRows, isSrcCommandFinal);
            }

            return new Object[] {restJsonList, restJsonListMAP};
        }

        // Empty anonymous subclasses of ArrayList, returned when the key is skipped.
        return new Object[] {new ArrayList<String>() { }, new ArrayList<Map<String, Object>>() { }};
    };

    private static Map<String, Integer> rootPrefixMap = new HashMap<String, Integer>() { {
        put("CAT_", 1);
        put("TCAT_", 2);
        put("TPC_", 3);
    }};

    /**
     * CAT_LEVEL numbers mapped to the view-level field names set to 1 on each row. A level outside
     * 0 to 8 maps to null.
     */
    private static Map<Integer, String> varCAT_LEVELMap = new HashMap<Integer, String>() { {
        put(0, "T:A[ViewLvlMOCKUP]");
        put(1, "T:A[ViewLvlINVENTORY_SWPROD]");
        put(2, "T:A[ViewLvlMODELTORY_SWEDED]");
        put(3, "T:A[ViewLvlMODELTORY_SWVEGR]");
        put(4, "T:A[ViewLvlMODELTORY_SWEDVR]");
        put(5, "T:A[ViewLvlMODELTORY+VERS]");
        put(6, "T:A[ViewLvlMODELTORY_SWEDVG+VERS]");
        put(7, "T:A[ViewLvlMODELTORY_HWPROD]");
        put(8, "T:A[ViewLvlMODELTORY_HWMODE]");
    } };

    public static void ElasticPutItemsWithAttributesSync(RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, String key, String[] additionSourceHUBs, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap
            , Map<String, Object> additionStorageMap, Delegate.Action2<Map<String, Object>, String> bulkPutRequestAction, Map<Integer, Delegate.Action> actions, Delegate.Action finalizeAction, boolean isSrcCommandInit, boolean isSrcCommandRows, boolean isSrcCommandFinal) throws Exception {
        // "MAP" selects map serialization; any other value selects stream serialization. An absent
        // instruction fails on compareTo.
        boolean isSerializationAsMap = serviceConfig.SourceConfig.Instructions.get("SerializationMethod").compareTo("MAP") == 0;
        boolean isSerializationAsStream = !isSerializationAsMap;
        // Map<1stKey, Map<2ndKey, 3rdValue>>;
        Map<String, Map<String, Double>> counterMap = new HashMap<String, Map<String, Double>>() { {
            put("T:A[@SWC]:WORD_AND_WORD", spellANDCounterMap);
            put("T:A[@SWC]:WORD__OR_WORD", spellORCounterMap);
        } };


        ObjectMapper objectMapperHost = new ObjectMapper();
        String[] addiStorageKeys = StreamHelper.AsStream(additionStorageMap.keySet()).ToArray(String[]::new);
        // Map<addiStorageKey, backupStorageKey>
        Map<String, String> keys_2_0_Map = StreamHelper.AsStream(addiStorageKeys)
        .Where(new Delegate.Func1<String, Boolean>() {
            @Override
            public Boolean apply(String key) throws Exception {
                return key.startsWith("!2!0!");
            }
        })
        .ToDictionary(new Delegate.Func1<String, String> () {
            @Override
            public String apply(String item) throws Exception {
                return item;
            }
        }, new Delegate.Func1<String, String> () {
            @Override
            public String apply(String item) throws Exception {
                return item.substring("!2!0!".length());
            }
        });


        // each root to do init/rows/finals operations
        for (String rootPrefixName : serviceConfig.SourceConfig.TrinityBranchsLoadMap.get(key)) {
            int rootPrefixValue = rootPrefixMap.containsKey(rootPrefixName) ? rootPrefixMap.get(rootPrefixName) : 0;

            // place root values
            Map<String, String> srcPlaceholderMap = new HashMap<>();
            // Fresh copies for every root, so one root's placeholder values and switches never
            // leak into another root.
            srcPlaceholderMap.putAll(additionSrcPlaceholderMap);
            List<String> srcPartialSwitchs = StreamHelper.AsStream(additionSrcPartialSwitchs).ToList();
            for (String rootHolderHint : serviceConfig.SourceConfig.TrinityBranchsRootMap.keySet()) {
                for (String root : serviceConfig.SourceConfig.TrinityBranchsRootMap.get(rootHolderHint)) {
                    if (!root.startsWith(rootPrefixName)) {
                        continue;
                    }
                    srcPartialSwitchs.add("/*<" + rootHolderHint + "_DEFAULT>*/");
                    srcPlaceholderMap.put("/*<" + rootHolderHint + "_VALUE />*/", root);
                }
            }


            try {
                // The new key is the current size, which keeps the keys contiguous from 0 as
                // ExecElasticActions requires.
                actions.put(actions.keySet().size(), ElasticGetDataSourceJsonListSync(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, key, additionSourceHUBs, srcPlaceholderMap, StreamHelper.AsStream(srcPartialSwitchs).ToArray(String[]::new)
                        , new Delegate.Action2<String, ResultSet>() {
                            @Override
                            public void apply(String jsonRequest, ResultSet rs) throws Exception {
                                Map<String, Object> requestMAP = null;
                                if (isSerializationAsMap) {
                                    requestMAP = SerializationRequestAsMap(jsonRequest, rs, objectMapperHost, additionStorageMap, keys_2_0_Map, counterMap
                                            , rootPrefixName, rootPrefixValue, varCAT_LEVELMap
                                    );
                                }
                                if (isSerializationAsStream) {
                                    jsonRequest = SerializationRequestAsStream(jsonRequest);
                                }


                                // Exactly one of the two arguments is non-null, chosen by the
                                // serialization mode.
                                bulkPutRequestAction.apply(isSerializationAsMap ? requestMAP : null, isSerializationAsStream ? jsonRequest : null);
                            }
                        }, finalizeAction, isSrcCommandInit, isSrcCommandRows, isSrcCommandFinal)
                );
            } catch (Exception ex) {
                LogUtil.getLogger().error(TextResources.DEFAULT.get("LEVEL_PRE-SPLITTING_FAILED"), ex);

                throw ex;
            }
        };
    }

    /**
     * Parses one row's JSON and rewrites it in place. The ID gets the root prefix, the root number
     * and the level flag are added, the per-level storage values are added with their "!2!0!"
     * templates resolved against the row, and the two spell counters are set. The returned map is
     * the parsed map itself.
     */
    private static Map<String, Object> SerializationRequestAsMap(String jsonRequest, ResultSet rs
            , ObjectMapper objectMapperHost, Map<String, Object> additionStorageMap, Map<String, String> keys_2_0_Map, Map<String, Map<String, Double>> counterMap
            , String rootPrefixName, int rootPrefixValue, Map<Integer, String> varCAT_LEVELMap) throws Exception {
        Map<String, Object> jsonRequestMAP = null;
        try {
            // A parse failure is logged with the offending JSON text and then rethrown.
            jsonRequestMAP = (Map<String, Object>) objectMapperHost.readValue(jsonRequest, Map.class);
        } catch (Exception ex) {
            LogUtil.getLogger().error(jsonRequest, ex);
            throw ex;
        }


        Map<String, Object> metadata = (Map<String, Object>) jsonRequestMAP.get("METADATA");
        String metaID = (String) metadata.get("ID");
        // Example: prefix "CAT_" and ID "123" give "CAT_123", so the same source row indexed under
        // different roots becomes separate documents.
        String indexID = rootPrefixName + metaID;
        metadata.put("ID", indexID);

        // append additionStorageMap to each line
        Map<String, Object> textual = (Map<String, Object>) jsonRequestMAP.get("TEXTUAL");
        textual.put("T:A[@TRI]:ROOTPREFIX", rootPrefixValue);
        if (textual.containsKey("T:A[CAT_LEVEL]")) {
            // The parsed number is cast to int. Example: a level of 2 is removed and replaced by
            // "T:A[ViewLvlMODELTORY_SWEDED]" set to 1.
            int varCAT_LEVEL = (int) textual.get("T:A[CAT_LEVEL]");
            textual.remove("T:A[CAT_LEVEL]");
            textual.put(varCAT_LEVELMap.get(varCAT_LEVEL), 1);
        }
        Map<String, Object> addiStorageMapInst = new HashMap<>();
        // Copied for each row, so the shared per-level map is never changed by the template
        // resolution below.
        addiStorageMapInst.putAll(additionStorageMap);
        for (String key : keys_2_0_Map.keySet()) {
            String value = (String) addiStorageMapInst.get(key);
            addiStorageMapInst.remove(key);
            value = ExpressionBuilder.replaceRsToJson(rs, value);
            addiStorageMapInst.put(keys_2_0_Map.get(key)
                    , StringHelper.IsNullOrEmpty(value) ? 0 : Integer.parseInt(ExpressionBuilder.replaceRsToJson(rs, value).replace("\"", "")));
        }
        textual.putAll(addiStorageMapInst);


        // initialization of counter values for all ids and counterKeys
        String[] counterKeys = new String[] { metaID };
        for (String counterKey : counterKeys) {
            for (Map.Entry<String, Map<String, Double>> counterEntry : counterMap.entrySet()) {
                Map<String, Double> counter = counterEntry.getValue();

                // Example: a spell AND map holding "123" with 4.0 sets "T:A[@SWC]:WORD_AND_WORD"
                // to 4.0 on row 123.
                if (counter.containsKey(counterKey)) {
                    textual.put(counterEntry.getKey(), counter.get(counterKey));
                }
            }
        }
        // increment counter for special ids and each counterKey
        for (Map.Entry<String, Map<String, Double>> counterEntry : counterMap.entrySet()) {
            String counterKey = counterEntry.getKey();
            // Every counter field ends up present and above zero. A value of 4.0 becomes 4.000001,
            // and an absent one becomes 0.000001.
            textual.put(counterKey, textual.containsKey(counterKey) ? Double.parseDouble(textual.get(counterKey).toString()) + 0.000001 : 0.000001);
        }


        return jsonRequestMAP;
    }

    /**
     * Stream-mode counterpart of the CAT_LEVEL handling, working on the JSON text through the
     * CAT_LEVEL block. The block must parse as an int, and the mapped field name is written into
     * the "T:A[ViewLvl]" block as "name":1.
     */
    private static String SerializationRequestAsStream(String jsonRequest) {
        String blockCAT_LEVEL = TextualProcess.FetchBlock(jsonRequest, "CAT_LEVEL");
        if (blockCAT_LEVEL != null && 0 < blockCAT_LEVEL.length()) {
            int varCAT_LEVEL = Integer.parseInt(blockCAT_LEVEL);
            jsonRequest = TextualProcess.FreezeBlock(jsonRequest, "CAT_LEVEL", blockCAT_LEVEL);
            // insert level name to special field
            jsonRequest = TextualProcess.FreezeBlock(jsonRequest, "T:A[ViewLvl]", "\"" + varCAT_LEVELMap.get(varCAT_LEVEL) + "\":1");
        }

        return jsonRequest;
    }

    // key is current collection type
    public static Delegate.Action ElasticGetDataSourceJsonListSync(RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, String key, String[] additionSourceHUBs, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Delegate.Action2<String, ResultSet> bulkRequest
            , Delegate.Action finalizeAction, boolean isSrcCommandInit, boolean isSrcCommandRows, boolean isSrcCommandFinal) throws Exception {
        // Placeholders and switches are expanded now, when the action is registered. Only the
        // query itself runs later, inside the returned action.
        boolean isSerializationAsMap = serviceConfig.SourceConfig.Instructions.get("SerializationMethod").compareTo("MAP") == 0;
        boolean isSerializationAsStream =  !isSerializationAsMap;

        additionSourceHUBs = additionSourceHUBs == null ? new String[] {} : additionSourceHUBs;

        Map<String, String> placeholderMap = new HashMap<>();
        placeholderMap.putAll(additionSrcPlaceholderMap);


        // Concatenating with an empty array simply turns the passed switches into a stream.
        Stream<String> rootSwitchs = StreamHelper.AsStream(additionSrcPartialSwitchs).Concat(StreamHelper.AsStream(new String[0]));
        if (serviceConfig.SourceConfig.PartialSwitchSetMap.containsKey(key)) {
            rootSwitchs = rootSwitchs.Concat(StreamHelper.AsStream(serviceConfig.SourceConfig.PartialSwitchSetMap.get(key)));
        }
        // The root switches are the passed ones first and then the key's own configured set.
        String[] sourceSwitchs = rootSwitchs.ToArray(String[]::new); {
            for (String switching : sourceSwitchs) {
                if (switching == null) {
                    continue;
                }

                // 1st pass, expand commands
                TextualProcess.CompileTarget(switching, placeholderMap, sourceSwitchs, new Delegate.Func2<String, List<String>, String>() {
                    @Override
                    public String apply(String ref, List<String> additionSwitchs) throws Exception {
                        String configItemKey = serviceConfig.SourceConfig.ConfigItemKeyMap.get(ref);
                        // use only the first key
                        configItemKey = configItemKey.split("\\|")[0];

                        // get template prepared above
                        String configItemValue = QueriesCache4Index.getInstance().getQueryMap().get(configItemKey);

                        // expand additional partials & placeholders in template
                        Map<String, String> localPlaceholderMap = new HashMap<>();

                        // escape partialSwitchs from localPlaceholderMap
                        for (String localSwitch : additionSwitchs) {
                            // Local switches are applied to a map that is local to this one
                            // template, so they never reach the shared placeholders.
                            TextualProcess.SwitchReverse(localSwitch, localPlaceholderMap);
                        }
                        configItemValue = ObjectAccessor.EscapeFromDictionary(configItemValue, localPlaceholderMap);

                        return configItemValue;
                    }
                });

                // apply the root switch to the placeholders
                TextualProcess.SwitchReverse(switching, placeholderMap);
            }

            // create suffix query values for first column in each query
            for (int i = 0; i < additionSourceHUBs.length; ++i) {
                String HUBvalue = additionSourceHUBs[i];

                // Each HUB value is compiled under its own indexed name. Two HUBs become
                // "partial_sql_WHERE_SUFFIX_QUERY_HUB0" and "...HUB1".
                TextualProcess.CompileValue(HUBvalue, placeholderMap, "partial_sql_WHERE_SUFFIX_QUERY_HUB" + i);
            }
        }

        StringHelper.Join("+", StreamHelper.AsStream(new String[] {
                isSrcCommandInit ? "Init" : ""
                , isSrcCommandRows ? "Rows" : ""
                , isSrcCommandFinal ? "Final" : ""
        }).Where(new Delegate.Func1<String, Boolean>() {
            @Override
            public Boolean apply(String key) throws Exception {
                return key != null && key.length() != 0;
            }
        }).ToList());
        // Runs once per execution, as scheduled by ExecElasticActions, using the placeholder map
        // prepared above.
        return new Delegate.Action() {
            @Override
            public void apply() throws Exception {
                try {
                    String configItemKey = serviceConfig.SourceConfig.ConfigItemKeyMap.get(key);
                    // The group key picks the JSON templates. Stream mode appends "_S" to choose
                    // the text templates instead of the map ones.
                    String configJsonGroup = TextualProcess.RevealGroupKey(configItemKey);

                    // Only the phases whose flags are set get a command; the others are passed as
                    // null. The init and final commands come from instructions named database type
                    // key, "_", source key, then "_INIT" or "_FINAL".
                    ExecuteStoreQueryAsElasticJSON(requestItem, serviceConfig, isSrcCommandRows ? QueriesCache4Index.getInstance().getQueryMap().get(configItemKey) : null
                            , isSrcCommandInit ? serviceConfig.SourceConfig.Instructions.get(QueriesCache4Index.getInstance().getDatabaseTypeKey() + "_" + key + "_INIT") : null
                            , isSrcCommandFinal ? serviceConfig.SourceConfig.Instructions.get(QueriesCache4Index.getInstance().getDatabaseTypeKey() + "_" + key + "_FINAL") : null
                            , QueriesCache4Index.getInstance().getJsonByKey(configJsonGroup + (isSerializationAsMap ? "" : "_S")), placeholderMap, new HashMap<String, String>() {{
                                put(">*/*/", ">*/");
                                put("/*/*</", "/*</");
                            }}
                            , 2 /* depth */, factorTermDbContext.apply().getObjectContext(), bulkRequest, finalizeAction);
                } finally {
                    System.gc();
                }
            }
        };

    };

    /**
     * Sends the document to DefaultPutRule plus "/" plus the URL-encoded id, so an id of "a b" is
     * sent as "a+b". Uses its own WebClient, disposed in finally.
     */
    public static void ElasticInsertID(ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, String id, String textual) throws Exception {
        WebClient wc = ElasticSearchSplitter.FactorElasticWebClient();
        try {
            Map<String, Object> response = Json.Decode(wc.UploadString(serviceConfig.ElasticAPIUrls.DefaultPutRule + "/" + URLEncoder.encode(id), textual));
            boolean success = (boolean) response.get("created");
        } finally {
            wc.Dispose();
        }
    }


    public static void ElasticUpdateID(RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, String keyForSource, String[] sourceHUBs, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap) throws Exception {
        // create new instead of update
        ElasticInsertID(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, keyForSource, sourceHUBs, additionSrcPlaceholderMap, additionSrcPartialSwitchs, spellANDCounterMap, spellORCounterMap);
    }


    /**
     * Deletes the existing record and then inserts the new one. The two steps are separate
     * requests, so between them the id is absent from the index.
     */
    public static void ElasticUpdateID(ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, String id, String textual) throws Exception {
        ElasticUpdateID_PreSanityCheck(serviceConfig, id);

        // create new instead of update
        ElasticInsertID(serviceConfig, uniqueTermDbContext, factorTermDbContext, id, textual);
    }

    public static void ElasticUpdateID_PreSanityCheck(ServiceConfig serviceConfig, String id) throws Exception {
        // delete the existing record before it is inserted again
        ElasticDeleteID(serviceConfig, id);
    }


    /**
     * The default status holds only the last-put-time key, mapped to null.
     */
    private static Map<String, Object> FactorDefaultIndexStatusMap_RAW(ServiceConfig serviceConfig) {
        return new HashMap<String, Object>() {{
            put(serviceConfig.SourceConfig.Instructions.get("KEYLastPutTimeCATALOG"), null);
        }};
    }

    /**
     * Returns a new HashMap, so callers can put more entries into it.
     */
    public static Map<String, Object> FactorDefaultIndexStatusMap(ServiceConfig serviceConfig) {
        Map<String, Object> map = new HashMap<>();
        map.putAll(FactorDefaultIndexStatusMap_RAW(serviceConfig));

        return map;
    }

    /**
     * True when the source version is 0 or below, which covers a failed read and an interrupted
     * request, or when the indexed version is lower. Examples: indexed 5, source 7 gives true;
     * indexed 7, source 7 gives false; source 0 always gives true.
     */
    private static boolean GetIsNewTechnopediaVERSION(RequestItem requestItem, ServiceConfig serviceConfig, Delegate.Func<TermDbContext> factorTermDbContext) throws Exception {
        long indexingValue = 0;
        long sourcingValue = 0;

        // retrieve maxTechVER from elastic arena
        Map<String, Object> indexStatusMap = RetrieveSystemStatus(serviceConfig);

        String keyMaxTechnopediaVers = serviceConfig.SourceConfig.Instructions.get("KEYMaxTechnopediaVers");
        if (indexStatusMap.containsKey(keyMaxTechnopediaVers)) {
            // The stored value is read back and cast to int before it is widened to long.
            indexingValue = (int) indexStatusMap.get(keyMaxTechnopediaVers);
        }

        // retrieve maxTechVER from source arena
        sourcingValue = GetMaxTechnopediaVERSION(requestItem, serviceConfig, factorTermDbContext);

        return sourcingValue <= 0 || indexingValue < sourcingValue;
    }

    private static long GetMaxTechnopediaVERSION(RequestItem requestItem, ServiceConfig serviceConfig, Delegate.Func<TermDbContext> factorTermDbContext) throws Exception {
        // An interrupted request returns 0 without querying, which GetIsNewTechnopediaVERSION
        // treats as needing to index.
        if (requestItem.SharedStatus < 0) {
            return 0;
        }


        // setup SqlRuntime action
        Object[] group2D = ExpressionBuilder.FindSqlCommandGroup2D(serviceConfig, "Instructions_GetMaxTECHVERSIONS");
        // Index 1 is the row command group, as in the init, rows, final layout returned by
        // FindSqlCommandGroup2D.
        List<String>
        rowCommandGroup = (List<String>) group2D[1];
        Object versionObj = ExpressionBuilder.ExecScalarSqlCommandBlockList(requestItem, serviceConfig, rowCommandGroup, factorTermDbContext, null);

        if (versionObj == null) {
            LogUtil.getLogger().warning("GetMaxTechnopediaVERSION fail, using 0 instead", null);

            return 0;
        }
        else {
            // The scalar is parsed from its text form, so a non-numeric value throws
            // NumberFormatException.
            return Long.parseLong(versionObj.toString());
        }
    }

    // for deltas syncing
    public static boolean PersistIndexStatus(RequestItem requestItem, ServiceConfig serviceConfig, Delegate.Func<TermDbContext> factorTermDbContext, Date localActionBeginTime, String serverActionBeginTime) throws Exception {
        // Reads the current status, overwrites the time and version entries and writes the whole
        // map back; all other entries are kept.
        if (requestItem.SharedStatus < 0) {
            return false;
        }


        Map<String, Object> indexStatusMap = RetrieveSystemStatus(serviceConfig);


        // store the server begin time minus one minute, so the next delta sync overlaps this one
        int threshold = 60 * 1000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // serverActionBeginTime must match the pattern, or parse throws. Example: a time part of
        // 10:05:30 is stored as 10:04:30, with the date part shifting too when the minute crosses
        // midnight.
        indexStatusMap.put(serviceConfig.SourceConfig.Instructions.get("KEYLastPutTimeCATALOG"), format.format(new Date(format.parse(serverActionBeginTime).getTime() - threshold)));


        // The version is queried again here, so it reflects the source at the end of the run.
        long maxTechnopediaVers = GetMaxTechnopediaVERSION(requestItem, serviceConfig, factorTermDbContext);
        indexStatusMap.put(serviceConfig.SourceConfig.Instructions.get("KEYMaxTechnopediaVers"), maxTechnopediaVers);


        return PersistSystemStatus(serviceConfig, indexStatusMap);
    }

    public static boolean PersistSystemStatus(ServiceConfig serviceConfig, Map<String, Object> map) throws Exception {
        // A null map is replaced by the default status map, so a record is always written.
        map = map == null ? FactorDefaultIndexStatusMap(serviceConfig) : map;

        return ElasticSearchSplitter.ElasticPutObject(serviceConfig.ElasticAPIUrls, serviceConfig.SourceConfig.Instructions.get("KEYPersistIndexStatus"), map);
    }

    public static Map<String, Object> FetchSystemStatus(ServiceConfig serviceConfig) throws Exception {
        return ElasticSearchSplitter.ElasticGetObject(serviceConfig.ElasticConnection, serviceConfig.SourceConfig.Instructions
                .get("KEYPersistIndexStatus"));
    }

    public static Map<String, Object> ReadSystemStatus(ServiceConfig serviceConfig) throws Exception {
        Map<String, Object> map = null;
        try {
            // Any read failure is logged and turns into a null result, which the callers treat as
            // no status.
            map = FetchSystemStatus(serviceConfig);
        } catch (Exception ex) {
            LogUtil.getLogger().warning(TextResources.DEFAULT.get("READ_STORAGE_STATUS_FAILED"), null);
        }

        return map;
    }


    /**
     * Falls back to the default map when the read failed or found nothing, so callers always get a
     * mutable map back.
     */
    public static Map<String, Object> RetrieveSystemStatus(ServiceConfig serviceConfig) throws Exception {
        Map<String, Object> map = ReadSystemStatus(serviceConfig);
        return map == null ? FactorDefaultIndexStatusMap(serviceConfig) : map;
    }


    public static void ElasticBuildIndex(RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap) throws Exception {
        // A full build removes the whole index first, then refreshes the subscription data, and
        // only then runs the normal update path.
        ElasticSearchSplitter.ElasticDeleteExistingIndex(serviceConfig.ElasticAPIUrls.ElasticIndexRule);

        LogUtil.getLogger().debug("start refresh TPVertialSUBSCRIBED");
        Reduce.RefreshTPVertialSUBSCRIBED(serviceConfig, factorTermDbContext);

        ElasticUpdateIndex(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, additionSrcPlaceholderMap, additionSrcPartialSwitchs
                , spellANDCounterMap, spellORCounterMap);
    }

    public static void ElasticUpdateIndex(RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap) throws Exception {
        // init mapping via shadow data before putting any records
        InitMappingViaShadowData(serviceConfig);
        InitMappingWithExactMatch(serviceConfig);

        ElasticPutIndex(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, additionSrcPlaceholderMap, additionSrcPartialSwitchs
                , spellANDCounterMap, spellORCounterMap, false);
    }


    /**
     * Sums per-ID counters from SQL rows and pushes them to the matching documents through
     * update-by-query in batches. factor chooses between overwriting the field (0) and adding the
     * scaled sum to it, for example -1 to subtract.
     */
    private static void ElasticMergeNormalizeProps(RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, Map<String, String> additionSrcPlaceholderMap
            , Delegate.Action2<Map<String, Object>, Delegate.Func2<Map<String, Object>, Map<String, Object>, Map<String, Object>>> actionUpdateByQuery
            , String keyNormalizeBlockSqlc, String keyNormalizeBlockSqlcLoop, int factor
    ) throws Exception {
        Object[] sqlCommandLoops = ExpressionBuilder.FindSqlCommandGroup2D(serviceConfig, keyNormalizeBlockSqlcLoop);
        // Index 0 holds init commands, 1 row commands and 2 final commands.
        List<String> initCommandList = (List<String>) sqlCommandLoops[0],
                    rowsCommandList = (List<String>) sqlCommandLoops[1],
                    finalCommandList = (List<String>) sqlCommandLoops[2];

        // add the configured normalize SQL to the row commands
        String normalizeBlockSqlc = serviceConfig.SourceConfig.Instructions.get(keyNormalizeBlockSqlc);
        if (normalizeBlockSqlc != null) {
            rowsCommandList.add(normalizeBlockSqlc);
        }

        // Keyed by "CAT_" plus the row ID; each value maps a view key to its summed int.
        Map<String, Object> group = new HashMap<>();
        Delegate.Action actionUpdate = new Delegate.Action() {
            @Override
            public void apply() throws Exception {
                // The search definition is an ids query over the batch, {"ids": {"values":
                // [...]}}.
                actionUpdateByQuery.apply(new HashMap<String, Object>() { {
                    put("ids", new HashMap<String, Object>() { {
                        put("values", StreamHelper.AsStream(group.keySet()).ToArray(String[]::new));
                    } });
                } }, new Delegate.Func2<Map<String, Object>, Map<String, Object>, Map<String, Object>>() {

                    @Override
                    public Map<String, Object> apply(Map<String, Object> objectMap, Map<String, Object> rawMap /* or esJsonMap */) throws Exception {
                        // Hits are matched back to the batch through their "_id"; a hit outside
                        // the batch is returned unchanged.
                        Map<String, Integer> values = (Map<String, Integer>) group.get(rawMap.get("_id"));

                        if (values != null) {
                            for(String key : values.keySet()) {
                                String reduceKey = "C:D[@G]:" + key;

                                int value = objectMap.containsKey(reduceKey) ? (int) objectMap.get(reduceKey) : 0;
                                // Example: a current value of 10 with a batch sum of 3 becomes 3
                                // for factor 0, 7 for factor -1 and 13 for factor 1. A field that
                                // does not exist counts as 0.
                                if (factor == 0) {
                                    value = values.get(key);
                                } else {
                                    value += values.get(key) * factor;
                                }

                                objectMap.put(reduceKey, value);
                            }
                        }

                        return objectMap;
                    }
                });

                // Cleared after every update, so the next batch starts empty and no ID is sent
                // twice.
                group.clear();
            }
        };
        int bulkSize = serviceConfig.GateWayConfig.ElasticInComingTriggerByShapeSize;
        // 1st execution of blocks
        ExpressionBuilder.ExecSqlCommandBlockList(requestItem, serviceConfig, initCommandList, factorTermDbContext, additionSrcPlaceholderMap);


        // 2nd execution of queries per row
        for (String command : rowsCommandList) {
            // actionUpdate is also passed as the finalize action, so a last batch smaller than
            // bulkSize is still sent when the rows end.
            factorTermDbContext.apply().getObjectContext().ExecuteStoreQueryAsResultSet(requestItem, ObjectAccessor.EscapeFromDictionary(command, additionSrcPlaceholderMap), null, null, RequestParms
                    .factorActionOutputCommand(serviceConfig)
                    , new Delegate.Action1<ResultSet>() {
                @Override
                public void apply(ResultSet rs) throws Exception {
                    String indexID = "CAT_" + rs.getString("ID");
                    if (!group.containsKey(indexID)) {
                        group.put(indexID, new HashMap<>());
                    }
                    Map<String, Integer> values = (Map<String, Integer>) group.get(indexID);

                    // add rs fields to slots
                    for (String key : ExpressionBuilder.NormalizeViewKeys) {
                        // Rows with the same ID accumulate. Two rows for ID 5 with USED 2 and 3
                        // give "CAT_5" a USED of 5.
                        int value = 0;
                        if (values.containsKey(key)) {
                            value += values.get(key);
                        }

                        // ignore columns missing from the result set
                        try {
                            value += rs.getInt(key);
                        } catch (Exception ignore) { }

                        values.put(key, value);
                    }

                    // send update request
                    if (bulkSize <= group.size()) {
                        actionUpdate.apply();
                    }
                }
            }, actionUpdate);
        }



        // 3rd execution of blocks
        ExpressionBuilder.ExecSqlCommandBlockList(requestItem, serviceConfig, finalCommandList, factorTermDbContext, additionSrcPlaceholderMap);
    }

    /**
     * Runs exactly one operation, chosen by position in levelsAction. Positions 0 to 2 are full
     * builds or updates, 10 to 12 are deltas, 20 and 40 are normalize updates, and 30 and 50 are
     * purges. Any other position below the array length is null and throws the error below; a
     * negative level fails in the array access.
     */
    public static void ElasticLevelIndex(RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, int leveling, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap
            , Delegate.Action actionDeltaPrivateDelta01, Delegate.Action actionDeltaPrivateDelta02
            , Delegate.Action actionResetPrivateDelta01, Delegate.Action actionResetPrivateDelta02
            , Delegate.Action actionRemovePrivateDelta01, Delegate.Action actionRemovePrivateDelta02
            , Delegate.Action actionPurgePrivateDelta01, Delegate.Action actionPurgePrivateDelta02
            , Delegate.Action2<Map<String, Object>, Delegate.Func2<Map<String, Object>, Map<String, Object>, Map<String, Object>>> actionUpdateByQuery
    ) throws Exception {
        Map<String, String> additionSrcPlaceholderMapFinal = additionSrcPlaceholderMap == null ? new HashMap<>() : additionSrcPlaceholderMap;
        String[] additionSrcPartialSwitchsFinal = additionSrcPartialSwitchs == null ? new String[] {} : additionSrcPartialSwitchs;

        // create placeholders
        Map<String, String> placeholderMap = new HashMap<>();
        placeholderMap.putAll(additionSrcPlaceholderMapFinal);
        List<String> partialSwitchs = StreamHelper.AsStream(additionSrcPartialSwitchsFinal).ToList();


        // Read once, before any level runs, so the delta actions see the last put time stored
        // before this call.
        Map<String, Object> indexStatusMap = RetrieveSystemStatus(serviceConfig);


        // Builds an action that refreshes the task ids from the comma list in
        // "{$NORMALIZE_INVENTORY_ID_ARRAY_VALUE}" and persists them, then opens the update filter
        // and runs a private delta that only indexes, with no purge step.
        Delegate.Func2<Delegate.Action, Delegate.Action, Delegate.Action> factorNormalizeDeltaAction = new Delegate.Func2<Delegate.Action, Delegate.Action, Delegate.Action>() {
            @Override
            public Delegate.Action apply(Delegate.Action actionSumNumbers, Delegate.Action deltaPrivateDelta) throws Exception {
                return new Delegate.Action() {
                    @Override
                    public void apply() throws Exception {
                        // refresh task ids from the normalize inventory ids and persist them
                        Map<String, Object> systemStatus = RetrieveSystemStatus(serviceConfig);
                        // The placeholder has to be present, and every part must parse as an int:
                        // "3,8" gives [3, 8], while "3, 8" throws because of the space.
                        Map<String, List<Integer>> taskIdMap = RequestParms.getTaskIdMap(serviceConfig, factorTermDbContext, new ArrayList<Integer>() { { addAll(StreamHelper.AsStream(placeholderMap.get("{$NORMALIZE_INVENTORY_ID_ARRAY_VALUE}").split(",")).Select(new Delegate.Func1<String, Integer>() {
                            @Override
                            public Integer apply(String item) throws Exception {
                                return Integer.parseInt(item);
                            }
                        })._items); } } );
                        systemStatus.putAll(taskIdMap);
                        PersistSystemStatus(serviceConfig, systemStatus);

                        // The flags are fixed, so only the normalize task branch runs, and neither
                        // actionSumNumbers nor the block merge is reached.
                        boolean scopeAsSumNumbers = false;
                        boolean scopeAsNormalizeTask = !scopeAsSumNumbers;
                        boolean scopeAsNormalizeBlock = false;

                        if (scopeAsSumNumbers) {
                            actionSumNumbers.apply();
                        }

                        if (scopeAsSumNumbers || scopeAsNormalizeTask) {
                            // open the update filter
                            placeholderMap.put("--{$UPDATE_NORMALIZE_FILTER_ON}", "");
                            placeholderMap.put("{$SQL_OPERATION_VERB}", "'UPDATE_NORMALIZE'");

                            ElasticDeltaPrivate(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, new Delegate.Action() {
                                @Override
                                public void apply() throws Exception {
                                }
                            }, placeholderMap, StreamHelper.AsStream(partialSwitchs).ToArray(String[]::new), spellANDCounterMap, spellORCounterMap, false);
                        }

                        if (scopeAsNormalizeBlock) {
                            ElasticMergeNormalizeProps(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, additionSrcPlaceholderMap, actionUpdateByQuery, "NormalizeBlockOverwriteSqlc", null, 0);
                        }
                    }
                };
            }
        };

        // Builds an action that opens the purge filter and runs a private delta in remove mode.
        // deltaPrivateDelta runs first, as its purge step.
        Delegate.Func2<Delegate.Action, Delegate.Action, Delegate.Action> factorNormalizePurgeAction = new Delegate.Func2<Delegate.Action, Delegate.Action, Delegate.Action>() {
            @Override
            public Delegate.Action apply(Delegate.Action actionSumNumbers, Delegate.Action deltaPrivateDelta) throws Exception {
                return new Delegate.Action() {
                    @Override
                    public void apply() throws Exception {
                        boolean scopeAsSumNumbers = false;
                        boolean scopeAsNormalizeTask = !scopeAsSumNumbers;
                        boolean scopeAsNormalizeBlock = false;

                        if (scopeAsSumNumbers) {
                            actionSumNumbers.apply();
                        }

                        if (scopeAsSumNumbers || scopeAsNormalizeTask) {
                            // open the purge filter
                            placeholderMap.put("--{$PURGE_NORMALIZE_FILTER_ON}", "");
                            placeholderMap.put("{$SQL_OPERATION_VERB}", "'PURGE_NORMALIZE'");

                            // purge scripts
                            ElasticDeltaPrivate(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, deltaPrivateDelta, placeholderMap, StreamHelper.AsStream(partialSwitchs).ToArray(String[]::new), spellANDCounterMap, spellORCounterMap, true);
                        }

                        if (scopeAsNormalizeBlock) {
                            additionSrcPlaceholderMap.put("--{$NORMALIZE_TASK_ID_ARRAY_PURGE_FILTER_ON}", "");
                            ElasticMergeNormalizeProps(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, additionSrcPlaceholderMap, actionUpdateByQuery, "NormalizeBlockPartialCutSqlc", "Instructions_NormalizeBlockPartialCutSqlc", -1);
                        }
                    }
                };
            }
        };

        // Full load. The task ids are taken from an empty list, the full-catalog filter is opened,
        // and the status is persisted after indexing. A true argument deletes and rebuilds the
        // index; false updates it in place.
        Delegate.Action1<Boolean> actionBaseFull = new Delegate.Action1<Boolean>() {
            @Override
            public void apply(Boolean isReset) throws Exception {
                // refresh task ids for full data syncing
                Map<String, List<Integer>> taskIdMap = RequestParms.getTaskIdMap(serviceConfig, factorTermDbContext, new ArrayList<>());

                // replace operate switch and execute
                placeholderMap.put("--{$LOAD_FULLCATALOG_FILTER_ON}", "");
                placeholderMap.put("{$SQL_OPERATION_VERB}", "'LOAD_FULLCATALOG'");

                // mark date before executing actions
                Date localActionBeginTime = new Date();
                // The source clock is read before indexing starts, so rows changed during the run
                // lie after the stored time, which also has a minute subtracted, and the next
                // delta picks them up.
                String serverActionBeginTime = ExpressionBuilder.GetCurrentTimeOfSource(requestItem, serviceConfig, factorTermDbContext, additionSrcPlaceholderMap, "Instructions_GetCurrentTime");


                if (isReset) {
                    ElasticBuildIndex(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, placeholderMap, StreamHelper.AsStream(partialSwitchs).ToArray(String[]::new), spellANDCounterMap, spellORCounterMap);
                }
                else {
                    ElasticUpdateIndex(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, placeholderMap, StreamHelper.AsStream(partialSwitchs).ToArray(String[]::new), spellANDCounterMap, spellORCounterMap);
                }


                // persist status, read after the rebuild so that the subscription it refreshed is kept
                Map<String, Object> systemStatus = RetrieveSystemStatus(serviceConfig);
                systemStatus.putAll(taskIdMap);
                PersistSystemStatus(serviceConfig, systemStatus);
                PersistIndexStatus(requestItem, serviceConfig, factorTermDbContext, localActionBeginTime, serverActionBeginTime);
            }
        };

        // Delta from the source's catalog time, or from the stored last put time when that read
        // returns null. This action does not persist any status.
        Delegate.Action actionBaseDelta = new Delegate.Action() {
            @Override
            public void apply() throws Exception {
                // select from source arena for sourcing time
                String timeSrcFromClose = ExpressionBuilder.GetCurrentTimeOfSource(requestItem, serviceConfig, factorTermDbContext, additionSrcPlaceholderMap, "Instructions_GetCatalogTime");

                if (timeSrcFromClose == null) {
                    timeSrcFromClose = (String) indexStatusMap.get(serviceConfig.SourceConfig.Instructions.get("KEYLastPutTimeCATALOG"));
                    LogUtil.getLogger().debug("GetCatalogTime failed, using default instead");
                }

                // replace operate switch and execute
                placeholderMap.put("--{$LOAD_DELTACATALOG_FILTER_ON}", "");
                placeholderMap.put("{$SQL_OPERATION_VERB}", "'LOAD_DELTACATALOG'");

                // delta syncing
                ElasticDeltaPrimary(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, timeSrcFromClose, null, placeholderMap, StreamHelper.AsStream(partialSwitchs).ToArray(String[]::new), spellANDCounterMap, spellORCounterMap, false);
            }
        };

        // Delta from the last put time read at the start of this call, followed by persisting the
        // new status.
        Delegate.Action actionGlobalDelta = new Delegate.Action() {
            @Override
            public void apply() throws Exception {
                // replace operate switch and execute
                placeholderMap.put("--{$LOAD_DELTACATALOG_FILTER_ON}", "");
                placeholderMap.put("{$SQL_OPERATION_VERB}", "'LOAD_DELTACATALOG'");

                // mark date before executing actions
                Date localActionBeginTime = new Date();
                String serverActionBeginTime = ExpressionBuilder.GetCurrentTimeOfSource(requestItem, serviceConfig, factorTermDbContext, additionSrcPlaceholderMap, "Instructions_GetCurrentTime");

                // delta syncing
                String timeSrcFromClose = (String) indexStatusMap.get(serviceConfig.SourceConfig.Instructions.get("KEYLastPutTimeCATALOG"));
                ElasticDeltaPrimary(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, timeSrcFromClose, null, placeholderMap, StreamHelper.AsStream(partialSwitchs).ToArray(String[]::new), spellANDCounterMap, spellORCounterMap, false);

                // persist status
                PersistIndexStatus(requestItem, serviceConfig, factorTermDbContext, localActionBeginTime, serverActionBeginTime);
            }
        };

        // The null entries pad the array, so each group of operations starts at a fixed position:
        // 0, 10, 20, 30, 40 and 50.
        Delegate.Action[] levelsAction = new Delegate.Action[]{
            new Delegate.Action() {
                @Override
                public void apply() throws Exception {
                    // Level 0 skips the whole rebuild when the source version is not newer than
                    // the indexed one.
                    if (!GetIsNewTechnopediaVERSION(requestItem, serviceConfig, factorTermDbContext)) {
                        LogUtil.getLogger().warning(TextResources.DEFAULT.get("SKIPED_INDEXING_AS_VERSION"), null);
                    } else {
                        actionBaseFull.apply(true);
                    }
                }
            },
            new Delegate.Action() {
                @Override
                public void apply() throws Exception {
                    LogUtil.getLogger().info("Setup Sql Runtime for base/full indexing with -full -force ...");

                    // setup SQL Runtime before indexing
                    SetupSqlRuntime(requestItem, serviceConfig, factorTermDbContext, additionSrcPlaceholderMap);


                    actionBaseFull.apply(true);
                }
            },
            new Delegate.Action() {
                @Override
                public void apply() throws Exception {
                    LogUtil.getLogger().info("Setup Sql Runtime for base/full indexing with -update -force ...");

                    // setup SQL Runtime before indexing
                    SetupSqlRuntime(requestItem, serviceConfig, factorTermDbContext, additionSrcPlaceholderMap);

                    actionBaseFull.apply(false);
                }
            }, null, null, null, null, null, null, null
            // base/delta indexing seperator
            , new Delegate.Action() {
                @Override
                public void apply () throws Exception {
                    // only index when the source has a newer technopedia version
                    if (!GetIsNewTechnopediaVERSION(requestItem, serviceConfig, factorTermDbContext)) {
                        LogUtil.getLogger().warning(TextResources.DEFAULT.get("SKIPED_INDEXING_AS_VERSION"), null);
                    } else {
                        actionBaseDelta.apply();
                    }
                }
            }
            , new Delegate.Action() {
                @Override
                public void apply() throws Exception {
                    actionBaseDelta.apply();
                }
            }
            , new Delegate.Action() {
                @Override
                public void apply() throws Exception {
                    actionGlobalDelta.apply();
                }
            }
            , null, null, null, null, null, null, null
            // base/delta indexing seperator
            , factorNormalizeDeltaAction.apply(new Delegate.Action() {
                @Override
                public void apply() throws Exception {
                    partialSwitchs.add("/*<partial_sql_PASSTHROUGH_PrivateDelta_SumNumbers_Generic01>");

                    placeholderMap.put("--{$PRIVATE_IT_FILTER_ON}", "");
                }
            }, actionResetPrivateDelta01)
            , null, null, null, null, null, null, null, null, null
            , factorNormalizePurgeAction.apply(new Delegate.Action() {
                @Override
                public void apply() throws Exception {
                }
            }, new Delegate.Action() {
                @Override
                public void apply() throws Exception {
                }
            })
            , null, null, null, null, null, null, null, null, null
            // base/delta indexing seperator
            , factorNormalizeDeltaAction.apply(new Delegate.Action() {
                @Override
                public void apply() throws Exception {
                    partialSwitchs.add("/*<partial_sql_PASSTHROUGH_PrivateDelta_SumNumbers_POView01>");

                    placeholderMap.put("--{$PRIVATE_PO_FILTER_ON}", "");
                }
            }, actionResetPrivateDelta02)
            , null, null, null, null, null, null, null, null, null
            , factorNormalizePurgeAction.apply(new Delegate.Action() {
                @Override
                public void apply() throws Exception {
                }
            }, new Delegate.Action() {
                @Override
                public void apply() throws Exception {
                }
            })
        };

        // before executing setup
        SetupBareSystem(requestItem, serviceConfig, factorTermDbContext, additionSrcPlaceholderMap);

        // get action before level check
        Delegate.Action indexingAction = null;

        // Levels at or above the array length leave the action null, so they reach the check
        // below.
        if (leveling < levelsAction.length) {
            indexingAction = levelsAction[leveling];
        }

        // Indexing levels validation
        if (indexingAction == null) {
            Exception ex = new Exception("indexing operation level is not found:" + leveling);

            LogUtil.getLogger().error(ex);
            throw ex;
        }

        // perform actions
        indexingAction.apply();
    }

    /**
     * Any successfully read status record, even an empty one, counts as set up; a read failure
     * counts as not set up.
     */
    public static boolean IsSystemAlreadySetup(ServiceConfig serviceConfig) throws Exception {
        // the system is set up once a status record can be read
        Map<String, Object> map = ReadSystemStatus(serviceConfig);
        if (map == null) {
            return false;
        }

        return true;
    }

    /**
     * Runs only the init group, index 0, of the "Instructions_NormalizeBlockINIT" commands.
     */
    private static void SetupSqlRuntime(RequestItem requestItem, ServiceConfig serviceConfig, Delegate.Func<TermDbContext> factorTermDbContext, Map<String, String> additionSrcPlaceholderMap) throws Exception {
        // setup SqlRuntime action
        Object[] group2D = ExpressionBuilder.FindSqlCommandGroup2D(serviceConfig, "Instructions_NormalizeBlockINIT");
        List<String> initCommandGroup = (List<String>) group2D[0];
        ExpressionBuilder.ExecSqlCommandBlockList(requestItem, serviceConfig, initCommandGroup, factorTermDbContext, additionSrcPlaceholderMap);
    }


    public static void SetupBareSystem(RequestItem requestItem, ServiceConfig serviceConfig, Delegate.Func<TermDbContext> factorTermDbContext, Map<String, String> additionSrcPlaceholderMap) throws Exception {
        if (IsSystemAlreadySetup(serviceConfig)) {
            return;
        }

        SetupSqlRuntime(requestItem, serviceConfig, factorTermDbContext, additionSrcPlaceholderMap);
    }


    /**
     * The start time falls back to the stored last put time when the given one is null or empty,
     * and an IllegalArgumentException is thrown when neither exists. timeSourceToClose is not
     * read.
     */
    public static void ElasticDeltaPrimary(RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, String timeSrcFromClose, String timeSourceToClose, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap, boolean isActionRemove) throws Exception {
        Client client = ElasticSearchSplitter.factorTransportClient(serviceConfig.ElasticConnection);
        LogUtil.getLogger().debug("client created.");

        additionSrcPlaceholderMap = additionSrcPlaceholderMap == null ? new HashMap<>() : additionSrcPlaceholderMap;
        additionSrcPartialSwitchs = additionSrcPartialSwitchs == null ? new String[] {} : additionSrcPartialSwitchs;

        Map<String, Object> indexStatusMap = RetrieveSystemStatus(serviceConfig);
        if (StringHelper.IsNullOrEmpty(timeSrcFromClose)) {
            timeSrcFromClose = (String) indexStatusMap.get(serviceConfig.SourceConfig.Instructions.get("KEYLastPutTimeCATALOG"));
        }
        if (StringHelper.IsNullOrEmpty(timeSrcFromClose)) {
            throw new IllegalArgumentException("TimeSpan of data source for delta is not identified");
        }


        // create placeholders
        Map<String, String> placeholderMap = new HashMap<>();
        placeholderMap.putAll(additionSrcPlaceholderMap);
        List<String> partialSwitchs = StreamHelper.AsStream(additionSrcPartialSwitchs).ToList();

        // append timespan parm to the query template
        placeholderMap.put("/*<partial_sql_WHERE_SUFFIX_QUERY_TIMESPAN_0 />*/", "'" + timeSrcFromClose + "'");
        partialSwitchs.add("/*<partial_sql_PASSTHROUGH_TIMESPAN_0>");
        // filter deltas by last modified date
        placeholderMap.put("{$LAST_MODIFIED_DATE_VALUE}", "'" + timeSrcFromClose + "'");
        placeholderMap.put("--{$LAST_MODIFIED_DATE_FILTER_ON}", "");


        // Captures placeholderMap and partialSwitchs, which were built before any phase runs, so
        // all three phases use the same filters.
        Delegate.Action3<Boolean, Boolean, Boolean> indexingAction = new Delegate.Action3<Boolean, Boolean, Boolean>() {
            @Override
            public void apply(Boolean isSrcCommandInit, Boolean isSrcCommandRows, Boolean isSrcCommandFinal) throws Exception {
                ElasticPutIndex(client, requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, placeholderMap, StreamHelper.AsStream(partialSwitchs).ToArray(String[]::new), spellANDCounterMap, spellORCounterMap, isActionRemove
                        , isSrcCommandInit, isSrcCommandRows, isSrcCommandFinal);
            }
        };

        ExecSrcCommandAction(requestItem, additionSrcPlaceholderMap, indexingAction, new Delegate.Action() {
            @Override
            public void apply() throws Exception {
                client.close();
                LogUtil.getLogger().debug("client closed.");
            };
        });
    }

    /**
     * actionPurgePrivateDelta runs once, after the client has been created and before any indexing
     * phase. isActionRemove is passed on to decide between deleting and indexing.
     */
    public static void ElasticDeltaPrivate(RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, Delegate.Action actionPurgePrivateDelta, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap, boolean isActionRemove) throws Exception {
        Client client = ElasticSearchSplitter.factorTransportClient(serviceConfig.ElasticConnection);
        LogUtil.getLogger().debug("client created.");

        additionSrcPlaceholderMap = additionSrcPlaceholderMap == null ? new HashMap<>() : additionSrcPlaceholderMap;
        additionSrcPartialSwitchs = additionSrcPartialSwitchs == null ? new String[] {} : additionSrcPartialSwitchs;

        // create placeholders
        Map<String, String> placeholderMap = new HashMap<>();
        placeholderMap.putAll(additionSrcPlaceholderMap);
        List<String> partialSwitchs = StreamHelper.AsStream(additionSrcPartialSwitchs).ToList();
        // clear private indexes before indexing
        actionPurgePrivateDelta.apply();


        Delegate.Action3<Boolean, Boolean, Boolean> indexingAction = new Delegate.Action3<Boolean, Boolean, Boolean>() {
            @Override
            public void apply(Boolean isSrcCommandInit, Boolean isSrcCommandRows, Boolean isSrcCommandFinal) throws Exception {
                ElasticPutIndex(client, requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, placeholderMap, StreamHelper.AsStream(partialSwitchs).ToArray(String[]::new), spellANDCounterMap, spellORCounterMap, isActionRemove
                        , isSrcCommandInit, isSrcCommandRows, isSrcCommandFinal);
            }
        };

        ExecSrcCommandAction(requestItem, additionSrcPlaceholderMap, indexingAction, new Delegate.Action() {
            @Override
            public void apply() throws Exception {
                client.close();
                LogUtil.getLogger().debug("client closed.");
            };
        });
    }


    /**
     * Writes one batch: items are indexed, or in remove mode their ids are collected and deleted
     * by an ids query. The lists passed in are emptied afterwards, so the caller must not reuse
     * them expecting their rows.
     */
    public static void ElasticPutSourceData(ServiceConfig serviceConfig, Client client, List<String> jsonList, List<Map<String, Object>> jsonListMAP, boolean isActionRemove, String logTitle, Changeable logTotal) throws Exception {
        int listCount = jsonList.size() + jsonListMAP.size();
        // An empty batch returns at once, skipping the sleep at the end of this method as well.
        if (listCount <= 0) {
            return;
        }

        BulkRequestBuilder bulkRequest = client.prepareBulk();
        synchronized(jsonList) {
            synchronized(jsonListMAP) {
                // Checked again under both locks, in case another thread emptied the lists after
                // the first check.
                if (0 < jsonList.size() || 0 < jsonListMAP.size()) {
                    List<String> removeIdList = new ArrayList<String>();
                    for (String jsonRequest : jsonList) {
                        String _id = TextualProcess.FetchBlock(jsonRequest, "METADATA_ID");

                        if (isActionRemove) {
                            removeIdList.add(_id);
                        } else {
                            IndexRequestBuilder indexRequest = client.prepareIndex(serviceConfig.ElasticConnection.IndexName, serviceConfig.ElasticConnection.TypeName)
                                    .setSource(TextualProcess.FetchBlock(jsonRequest, "TEXTUAL"))
                                    .setId(_id);
                            bulkRequest.add(indexRequest);
                        }
                    }
                    for (Map<String, Object> jsonRequest : jsonListMAP) {
                        String _id = (String)((Map<String, Object>) jsonRequest.get("METADATA")).get("ID");

                        if (isActionRemove) {
                            // Map ids are deleted in two spellings. "CAT_a+b" removes both "CAT_a
                            // b" and "CAT_a+b".
                            removeIdList.add(_id.replace("+", " "));
                            removeIdList.add(_id);
                        } else {
                            IndexRequestBuilder indexRequest = client.prepareIndex(serviceConfig.ElasticConnection.IndexName, serviceConfig.ElasticConnection.TypeName)
                                    .setSource((Map<String, Object>) jsonRequest.get("TEXTUAL"))
                                    .setId(_id);
                            bulkRequest.add(indexRequest);
                        }
                    }


                    org.joda.time.DateTime dateStart = new org.joda.time.DateTime();
                    // Start bulk operation
                    LogUtil.getLogger().debug(logTitle + " batch operation start ...");

                    // Insert batch if some new items have been added
                    if (0 < bulkRequest.numberOfActions()) {
                        LogUtil.getLogger().debug(logTitle + " batch insert start ...");

                        // retry the bulk request on failure
                        ObjectAccessor.RetryAction(new Delegate.Action() {
                            @Override
                            public void apply() throws Exception {
                                BulkResponse bulkResponse = client.bulk(bulkRequest.request()).actionGet();
                                if (bulkResponse.hasFailures()) {
                                    throw new Exception (bulkResponse.buildFailureMessage());
                                } else {
                                    LogUtil.getLogger().debug(logTitle + " batch insert indexed :" + listCount + " items");
                                }
                            }
                        });
                    }

                    // batch remove
                    if (0 < removeIdList.size()) {
                        LogUtil.getLogger().debug("[" + logTitle + "] batch delete start ...");


                        Changeable totalCount = new Changeable();
                        ElasticDeleteByQuery(serviceConfig, new HashMap<String, Object>() { {
                            // {"ids": {"values": ["234","235"]}}
                            put("ids", new HashMap<String, Object>() { {
                                put("values", removeIdList);
                            } });
                        } }, totalCount);
                    }


                    // summarize counter and print exec detail
                    synchronized(logTotal) {
                        // Both indexed and removed rows count toward the running total.
                        logTotal.Value = (int) logTotal.Value + listCount;
                    }
                    org.joda.time.DateTime dateEnd = new org.joda.time.DateTime();
                    org.joda.time.Period period = new org.joda.time.Period(dateStart, dateEnd);
                    String elapsed = LogUtil.getElapsed(period);

                    LogUtil.getLogger().debug("[" + logTitle + "] batch operation ended :" + elapsed);
                    // "%1%" in the title is replaced by the row counts. Example: 500 rows with a
                    // total of 1500 gives "Imported to ES, rows=500/1500".
                    LogUtil.getLogger().info(logTitle.replace("%1%", "Imported to ES, rows=" + listCount + "/" + logTotal.Value) + ", Elapsed=" + elapsed);


                    jsonList.clear();
                    jsonListMAP.clear();
                }

                // delay after each block execution
                int bulkSleep = serviceConfig.GateWayConfig.ElasticInComingSleepByShapeSize;
                if (0 < bulkSleep) {
                    Thread.sleep(bulkSleep);
                }
            }
        }
    }


    /**
     * Fetches rows for one source key and writes them to the index through a pool of writer
     * threads. The query actions are only registered here, in actions, and run later. Each one is
     * wrapped; the last of them to end flushes the remaining rows and waits for the writers.
     */
    public static void ElasticPutSourceData(Client client, RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, String keyForSource, String[] additionSourceHUBs, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap
            , Map<Integer, Delegate.Action> actions, boolean isActionRemove, boolean isSrcCommandInit, boolean isSrcCommandRows, boolean isSrcCommandFinal) throws Exception {
        // writer threads decouple es bulking from database fetching
        int bulkSize = serviceConfig.GateWayConfig.ElasticInComingTriggerByShapeSize;
        // Actions registered by this call are exactly those at keys from actionSizeBefore up to
        // actionSizeAfter, and the loop at the end wraps only that range.
        int actionSizeBefore = actions.keySet().size();
        String configItemKey = serviceConfig.SourceConfig.ConfigItemKeyMap.get(keyForSource);
        Changeable logTotal = new Changeable(); logTotal.Value = 0;


        // Example: init and rows flags give "Init Query Schema+Transform data", with "
        // [interrupt]" added once SharedStatus is negative.
        Delegate.Func<String> getCurrentLogOperate = new Delegate.Func<String>() {
            @Override
            public String apply() throws Exception {
                return StringHelper.Join("+", StreamHelper.AsStream(new String[] { isSrcCommandInit ? "Init Query Schema" : ""
                        , isSrcCommandRows ? "Transform data" : ""
                        , isSrcCommandFinal ? "Finalize Schema" : ""
                }).Where(new Delegate.Func1<String, Boolean>() {
                    @Override
                    public Boolean apply(String key) throws Exception {
                        return key != null && key.length() != 0;
                    }
                }).ToList()) + (requestItem.SharedStatus < 0 ? " [interrupt]" : "");
            }
        };


        // Define the number of writer threads
        final int threadCount = serviceConfig.GateWayConfig.ThreadOptionsBatchWrite;
        final boolean[] threadBreak = new boolean[threadCount];
        final Thread[] threads = new Thread[threadCount];
        final boolean[] threadStarted = new boolean[threadCount];
        final boolean[] threadDispose = new boolean[threadCount];
        final Client[] threadClient = new Client[threadCount];
        final Queue<List<String>>[] threadJsonListParms = new LinkedList[threadCount];
        final Queue<List<Map<String, Object>>>[] threadJsonListMAPParms = new LinkedList[threadCount];


        // Threads are only created here. Each one starts when schedule first puts a batch into its
        // queues.
        for (int id = 0; id < threadCount; ++id) {
            final int id_thread = id;
            threadJsonListParms[id] = new LinkedList<List<String>>();
            threadJsonListMAPParms[id] = new LinkedList<List<Map<String, Object>>>();
            final Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        boolean dispose;
                        int buff;
                        // poll queued lists until told to stop
                        while (true) {
                            dispose = false;
                            buff = 0;
                            // Keeps draining while batches arrive. buff counts consecutive passes
                            // and is logged as the thread degree. An empty poll either stops the
                            // thread, when its break flag is set, or sleeps 100 ms and resets
                            // buff.
                            while ((true)) {
                                ++buff;


                                List<String> jsonList_thread;
                                synchronized(threadJsonListParms[id_thread]) {
                                    jsonList_thread = threadJsonListParms[id_thread].poll();
                                }

                                List<Map<String, Object>> jsonListMAP_thread;
                                synchronized(threadJsonListMAPParms[id_thread]) {
                                    jsonListMAP_thread = threadJsonListMAPParms[id_thread].poll();
                                }


                                if (jsonList_thread != null && jsonList_thread.size() != 0 || jsonListMAP_thread != null && jsonListMAP_thread.size() != 0) {
                                    String logOperate = getCurrentLogOperate.apply();

                                    if (jsonList_thread != null && jsonList_thread.size() > 0) {
                                        if (threadClient[id_thread] == null) {
                                            threadClient[id_thread] = ElasticSearchSplitter.factorTransportClient(serviceConfig.ElasticConnection);
                                            LogUtil.getLogger().debug("[" + configItemKey + "] client created. thread=" + (id_thread + 1) + "/" + threadCount);
                                        }

                                        ElasticPutSourceData(serviceConfig, threadClient[id_thread], jsonList_thread, new ArrayList<Map<String, Object>>(), isActionRemove, "[" + configItemKey + "] " + logOperate + " %1%, thread id=" + (id_thread + 1) + "/" + threadCount + ", thread degree=" + buff, logTotal);
                                    }

                                    if (jsonListMAP_thread != null && jsonListMAP_thread.size() > 0) {
                                        if (threadClient[id_thread] == null) {
                                            threadClient[id_thread] = ElasticSearchSplitter.factorTransportClient(serviceConfig.ElasticConnection);
                                            LogUtil.getLogger().debug("[" + configItemKey + "] client created. thread=" + (id_thread + 1) + "/" + threadCount);
                                        }

                                        ElasticPutSourceData(serviceConfig, threadClient[id_thread], new ArrayList<String>(), jsonListMAP_thread, isActionRemove, "[" + configItemKey + "] " + logOperate + " %1%, thread id=" + (id_thread + 1) + "/" + threadCount + ", thread degree=" + buff, logTotal);
                                    }
                                } else {
                                    // The break flag is only read when both queues are empty, so
                                    // batches already queued are written before the thread stops.
                                    synchronized(threadBreak) {
                                        dispose = threadBreak[id_thread];
                                    }
                                    if (dispose) {
                                        if (threadClient[id_thread] != null) {
                                            threadClient[id_thread].close();
                                            LogUtil.getLogger().debug("[" + configItemKey + "] client closed. thread=" + (id_thread + 1) + "/" + threadCount);
                                        }

                                        synchronized(threadDispose) {
                                            threadDispose[id_thread] = true;
                                        }

                                        break;
                                    }


                                    Thread.sleep(100);
                                    break;
                                }
                            } if (dispose) {
                                break;
                            }
                        }
                    }
                    catch (final Exception ex) {
                        // A failure closes the client and ends the thread. The finally block still
                        // marks it disposed, so the wait in actionAppendRestList ends.
                        if (threadClient[id_thread] != null) {
                            threadClient[id_thread].close();
                        }
                        try {
                            LogUtil.getLogger().error(ex);
                        }
                        catch (final Exception ex2) { }
                    }
                    finally {
                        synchronized(threadDispose) {
                            threadDispose[id_thread] = true;
                        }
                    }
                }
            };
            final Thread thread = new Thread(runnable);

            threads[id_thread] = thread;
        }


        // schedule the threads for incomming list
        final Changeable retrieveStart = new Changeable(); {
            retrieveStart.Value = new org.joda.time.DateTime();
        }
        // Hands a read batch to a writer. Only queues holding no lists or one list are considered,
        // so the reader waits and retries every 100 ms while each queue already holds two or more.
        final Delegate.Action2<List<String>, List<Map<String, Object>>> schedule = new Delegate.Action2<List<String>, List<Map<String, Object>>>() {
            public void apply(List<String> jsonList, List<Map<String, Object>> jsonListMAP) throws Exception {
                org.joda.time.DateTime dateEnd = new org.joda.time.DateTime();
                org.joda.time.Period period = new org.joda.time.Period((org.joda.time.DateTime) retrieveStart.Value, dateEnd);
                String elapsed = LogUtil.getElapsed(period);
                retrieveStart.Value = new org.joda.time.DateTime();

                String logOperate = getCurrentLogOperate.apply();
                LogUtil.getLogger().info("[" + configItemKey + "] " + logOperate + " " + (jsonList.size() + jsonListMAP.size()) + " rows was read, Elapsed=" + elapsed);



                // find a free queue to put the list into
                Queue[][] querySources = new Queue[2][];
                querySources[0] = threadJsonListParms;
                querySources[1] = threadJsonListMAPParms;
                List[] taskSources = new List[2];
                taskSources[0] = jsonList;
                taskSources[1] = jsonListMAP;
                while (true) {
                    try {
                        boolean allApplied = true;
                        for (int iSource = 0; iSource < taskSources.length; ++iSource) {
                            Queue[] threadTasks = querySources[iSource];
                            List task = taskSources[iSource];

                            // when jsonList and jsonListMAP dont both empty
                            if (task != null && task.size() > 0) {
                                // prefer an empty queue, otherwise one holding a single list
                                int id = -1;
                                // The empty-queue pass runs last and overrides any earlier pick.
                                // Sizes [1, 0, 2] choose queue 1, [2, 1, 2] choose queue 1, and
                                // [2, 2] choose none.
                                for (int iTaskTop = 1; iTaskTop >= 0; --iTaskTop) {
                                    for (int i = 0; i < threadCount; ++i) {
                                        synchronized(threadTasks[i]) {
                                            if (threadTasks[i].size() == iTaskTop) {
                                                id = i;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (id >= 0) {
                                    synchronized(threadTasks[id]) {
                                        threadTasks[id].add(task);
                                        // Checked and set under the queue's lock, so each thread
                                        // is started once.
                                        if (!threadStarted[id]) {
                                            threadStarted[id] = true;
                                            threads[id].start();
                                        }
                                    }

                                    // Set to null once queued, so a retry pass does not queue the
                                    // same list again.
                                    taskSources[iSource] = null;
                                } else {
                                    allApplied = false;
                                }
                            }
                        }

                        if (allApplied) {
                            break;
                        } else {
                            Thread.sleep(100);
                        }
                    } catch (Exception ex) {
                        try {
                            LogUtil.getLogger().error(ex);
                        } catch (Exception ex2) { }
                    }
                }
            }
        };


        // read data to arena
        Changeable isReceiving = new Changeable(); {
            isReceiving.Value = false;
        }
        Object[] restList = ElasticGetDataSourceJsonList(requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, keyForSource, additionSourceHUBs, additionSrcPlaceholderMap, additionSrcPartialSwitchs
                , spellANDCounterMap, spellORCounterMap
                , new Delegate.Func4<List<String>, List<String>, List<Map<String, Object>>, List<Map<String, Object>>, Boolean>() {
                    @Override
                    public Boolean apply(List<String> jsonList, List<String> restJsonList, List<Map<String, Object>> jsonListMAP, List<Map<String, Object>> restJsonListMAP) throws Exception {
                        boolean newList = false;
                        // The first single-row call only logs and returns false, so that row stays
                        // in the lists. Later calls schedule once either list reaches bulkSize.
                        // Example with a bulkSize of 3: row 1 logs, row 2 waits, row 3 is
                        // scheduled. Returning true hands the lists to a writer and makes the
                        // caller start new ones.
                        if (!(boolean) isReceiving.Value && (jsonList.size() == 1 || jsonListMAP.size() == 1)) {
                            isReceiving.Value = true;
                            org.joda.time.DateTime dateEnd = new org.joda.time.DateTime();
                            org.joda.time.Period period = new org.joda.time.Period((org.joda.time.DateTime) retrieveStart.Value, dateEnd);
                            String elapsed = LogUtil.getElapsed(period);
                            retrieveStart.Value = new org.joda.time.DateTime();

                            String logOperate = getCurrentLogOperate.apply();
                            LogUtil.getLogger().info("[" + configItemKey + "] " + logOperate + " Query DB finished, Elapsed=" + elapsed);
                        } else if (bulkSize <= jsonList.size() || bulkSize <= jsonListMAP.size()) {
                            schedule.apply(jsonList, jsonListMAP);

                            newList = true;
                        }

                        return newList;
                    }
        }, actions, isSrcCommandInit, isSrcCommandRows, isSrcCommandFinal);
        int actionSizeAfter = actions.keySet().size();
        List<String> restJsonList = (List<String>) restList[0];
        List<Map<String, Object>> restJsonListMAP = (List<Map<String, Object>>) restList[1];



        // Schedules the leftover rows, sets every break flag and polls each second until every
        // started writer is disposed; a writer that was never started counts as done.
        final Delegate.Action actionAppendRestList = new Delegate.Action() {

            @Override
            public void apply() throws Exception {
                // schedule remainings
                if (0 < restJsonList.size() || 0 < restJsonListMAP.size()) {
                    schedule.apply(restJsonList, restJsonListMAP);
                }

                for (int id = 0; id < threadCount; ++id) {
                    synchronized(threadBreak) {
                        threadBreak[id] = true;
                    }
                }
                while (true) {
                    boolean disposed = true;

                    for (int id = 0; id < threadCount; ++id) {
                        synchronized(threadDispose) {
                            disposed &= !threadStarted[id] || threadDispose[id];
                        }
                    }

                    if (disposed) {
                        break;
                    }


                    Thread.sleep(1000);
                }
            }
        };


        // wrap the new actions with timing and remaining-list handling
        final AtomicInteger pendingActions = new AtomicInteger(actionSizeAfter - actionSizeBefore);
        for (int i = actionSizeBefore; i < actionSizeAfter; ++i) {
            final Delegate.Action actionEnteringList = actions.get(i);

            // The wrapper is put back under the same key, so the keys stay contiguous.
            actions.remove(i);
            actions.put(i, new Delegate.Action() {
                @Override
                public void apply() throws Exception {
                    String logOperate = getCurrentLogOperate.apply();
                    LogUtil.getLogger().info("[" + configItemKey + "] " + logOperate + " is starting...");
                    org.joda.time.DateTime dateStart = new org.joda.time.DateTime();

                    try {
                        actionEnteringList.apply();
                    } finally {
                        // the last of these actions to end flushes the remaining lists and waits
                        // for the writer threads, which the other actions still feed until then
                        if (pendingActions.decrementAndGet() == 0) {
                            // Runs in finally, so the remaining rows are flushed and the writers
                            // stopped even when the query action throws.
                            actionAppendRestList.apply();
                        }
                    }

                    logOperate = getCurrentLogOperate.apply();
                    org.joda.time.DateTime dateEnd = new org.joda.time.DateTime();
                    org.joda.time.Period period = new org.joda.time.Period(dateStart, dateEnd);
                    String elapsed = LogUtil.getElapsed(period);
                    if (isSrcCommandRows) {
                        if ((int) logTotal.Value == 0) {
                            LogUtil.getLogger().info("[" + configItemKey + "] " + logOperate + " Query DB finished, Elapsed=" + elapsed);
                        }
                        LogUtil.getLogger().info("[" + configItemKey + "] " + logOperate + " was finished. total rows=" + logTotal.Value + ", Elapsed=" + elapsed);
                    }
                    else {
                        LogUtil.getLogger().info("[" + configItemKey + "] " + logOperate + " was finished, Elapsed=" + elapsed);
                        LogUtil.getLogger().debug("[" + configItemKey + "] " + logOperate + " was finished. total rows=" + logTotal.Value + ", Elapsed=" + elapsed);
                    };
                }
            });
        }
    }





    public static void ElasticPutIndex(RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap, boolean isActionRemove) throws Exception {
        Client client = ElasticSearchSplitter.factorTransportClient(serviceConfig.ElasticConnection);
        LogUtil.getLogger().debug("client created.");


        Delegate.Action3<Boolean, Boolean, Boolean> indexingAction = new Delegate.Action3<Boolean, Boolean, Boolean>() {
            @Override
            public void apply(Boolean isSrcCommandInit, Boolean isSrcCommandRows, Boolean isSrcCommandFinal) throws Exception {
                ElasticPutIndex(client, requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, additionSrcPlaceholderMap, additionSrcPartialSwitchs, spellANDCounterMap, spellORCounterMap, isActionRemove
                        , isSrcCommandInit, isSrcCommandRows, isSrcCommandFinal);
            }
        };

        ExecSrcCommandAction(requestItem, additionSrcPlaceholderMap, indexingAction, new Delegate.Action() {
            @Override
            public void apply() throws Exception {
                client.close();
                LogUtil.getLogger().debug("client closed.");
            };
        });
    }


    /**
     * Registers actions for every source key, then runs them all. Keys come from ConfigItemKeyMap,
     * both layers included, unless the request's TYPE narrows them.
     */
    public static void ElasticPutIndex(Client client, RequestItem requestItem, ServiceConfig serviceConfig, TermDbContext uniqueTermDbContext, Delegate.Func<TermDbContext> factorTermDbContext, Map<String, String> additionSrcPlaceholderMap, String[] additionSrcPartialSwitchs
            , Map<String, Double> spellANDCounterMap, Map<String, Double> spellORCounterMap, boolean isActionRemove
            , boolean isSrcCommandInit, boolean isSrcCommandRows, boolean isSrcCommandFinal) throws Exception {

        Map<Integer, Delegate.Action> actions = new HashMap<Integer, Delegate.Action>();


        List<String> keysForSource = StreamHelper.AsStream(serviceConfig.SourceConfig.ConfigItemKeyMap.keySet()).ToList();
        // restrict source keys by the TYPE request parameter
        Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue(requestItem.APIRawParam, Map.class);
        Map<String, List<String>> parmTypeKeyMap = new HashMap<String, List<String>>() {{
            put("REPORT", new ArrayList<String>() {{
                add("REPORT");
                add("FULL|6");
            }});
        }};
        // Only TYPE "REPORT" narrows the keys, to ["REPORT", "FULL|6"]. Any other value keeps
        // every key.
        if (parmsObj.containsKey("TYPE") && parmTypeKeyMap.containsKey(parmsObj.get("TYPE"))) {
            keysForSource.clear();

            keysForSource.addAll(parmTypeKeyMap.get(parmsObj.get("TYPE")));
        }


        // source kinds whose records are removed on remove actions
        Stream<String> actionRemoves = StreamHelper.AsStream(new ArrayList<String>() { {
            add("SYSTEM");
            add("USER");
            add("SYST");
            add("USERS");
        } });


        for (String keyForSource : keysForSource) {
            // A key with no options entry carries on here, but ElasticGetDataSourceJsonList
            // registers nothing for it. Only a first option of 0 skips the key at this point.
            if (!serviceConfig.SourceConfig.ConfigItemOptionMap.containsKey(keyForSource)) {
                // key does not exists

            } else {
                Integer[] options = serviceConfig.SourceConfig.ConfigItemOptionMap.get(keyForSource);
                switch(options[0]) {
                    case 0:
                        // key was set indexing limits to zero
                        continue;
                }
            }


            try {
                final String configItemKey = serviceConfig.SourceConfig.ConfigItemKeyMap.get(keyForSource);

                ElasticPutSourceData(client, requestItem, serviceConfig, uniqueTermDbContext, factorTermDbContext, keyForSource, new String[] {}, additionSrcPlaceholderMap, additionSrcPartialSwitchs
                        , spellANDCounterMap, spellORCounterMap
                        , actions, isActionRemove && actionRemoves.Any(new Delegate.Func1<String, Boolean>() {
                            @Override
                            public Boolean apply(String equivalents) {
                                return configItemKey.toUpperCase().contains(equivalents);
                            }
                        }), isSrcCommandInit, isSrcCommandRows, isSrcCommandFinal);
            } catch (Exception ex) {
                LogUtil.getLogger().error(ex);

                throw ex;
            } finally {
                // release database connection
                uniqueTermDbContext.Dispose();
            }
        }




        Delegate.Action exec = new Delegate.Action() {
            @Override
            public void apply() throws Exception {
                LogUtil.getLogger().debug(TextResources.DEFAULT.get("START_PUT_STORAGE")
                + ":::isSrcCommandInit:::" + isSrcCommandInit
                + ":::isSrcCommandRows:::" + isSrcCommandRows
                + ":::isSrcCommandFinal:::" + isSrcCommandFinal);

                // call actions
                ExecElasticActions(requestItem, actions, serviceConfig);

                LogUtil.getLogger().debug(TextResources.DEFAULT.get("ENDOF_PUT_STORAGE")
                + ":::isSrcCommandInit:::" + isSrcCommandInit
                + ":::isSrcCommandRows:::" + isSrcCommandRows
                + ":::isSrcCommandFinal:::" + isSrcCommandFinal);
            }
        };


        // Runs at once. Keeping it as an action only groups the two log lines around the
        // execution.
        exec.apply();
    }


    /**
     * Expands each of the three commands placeholderDeep times, since replacement values may
     * contain further placeholders. With a depth of 2, a placeholder nested once inside a value is
     * resolved, while a deeper one stays as text. A null command stays null.
     */
    public static void ExecuteStoreQueryAsElasticJSON(RequestItem requestItem, ServiceConfig serviceConfig, String commandTemplate, String commandTemplateINIT, String commandTemplateFINAL, List<String> jsonTemplates, Map<String, String> placeholderMap, Map<String, String> placeholderMap2ndPass, int placeholderDeep, ObjectContext objectContext, Delegate.Action2<String, ResultSet> syncAction, Delegate.Action finalizeAction) throws Exception {
        String commandText = commandTemplate;


        // expand placeholders repeatedly, as replacements may contain placeholders again
        for (int i = 0; i < placeholderDeep; ++i) {
            if (commandText != null) {
                commandText = ObjectAccessor.EscapeFromDictionary(commandText, placeholderMap);
            }
            if (commandTemplateINIT != null) {
                commandTemplateINIT = ObjectAccessor.EscapeFromDictionary(commandTemplateINIT, placeholderMap);
            }
            if (commandTemplateFINAL != null) {
                commandTemplateFINAL = ObjectAccessor.EscapeFromDictionary(commandTemplateFINAL, placeholderMap);
            }
        }

        // The second-pass map is applied once, after all the depth passes.
        if (placeholderMap2ndPass != null) {
            if (commandText != null) {
                commandText = ObjectAccessor.EscapeFromDictionary(commandText, placeholderMap2ndPass);
            }
            if (commandTemplateINIT != null) {
                commandTemplateINIT = ObjectAccessor.EscapeFromDictionary(commandTemplateINIT, placeholderMap2ndPass);
            }
            if (commandTemplateFINAL != null) {
                commandTemplateFINAL = ObjectAccessor.EscapeFromDictionary(commandTemplateFINAL, placeholderMap2ndPass);
            }
        }

        ExecuteStoreQueryAsElasticJSON(requestItem, serviceConfig, commandText, commandTemplateINIT, commandTemplateFINAL, jsonTemplates, objectContext, syncAction, finalizeAction);
    }



    /**
     * The cluster's key selects the JSON templates and its value is the command, which is passed
     * through the symbol config's holder escaping.
     */
    public static void ExecuteStoreQueryAsElasticJSON(RequestItem requestItem, ServiceConfig serviceConfig, Map.Entry<String, String> cluster, ObjectContext objectContext, Delegate.Action2<String, ResultSet> syncAction, Delegate.Action finalizeAction) throws Exception {
        String commandText = serviceConfig.SymbolConfig.EscapeFromHolder(cluster.getValue());

        ExecuteStoreQueryAsElasticJSON(requestItem, serviceConfig, commandText, (String)null, (String)null, QueriesCache4Index.getInstance().getJsonByKey(cluster.getKey()), objectContext, syncAction, finalizeAction);
    }

    /**
     * Every row produces one request per JSON template: two templates give two syncAction calls
     * for each row.
     */
    public static void ExecuteStoreQueryAsElasticJSON(RequestItem requestItem, ServiceConfig serviceConfig, String commandText, String commandTemplateINIT, String commandTemplateFINAL, List<String> jsonTemplates, ObjectContext objectContext, Delegate.Action2<String, ResultSet> syncAction, Delegate.Action finalizeAction) throws Exception {
        objectContext.ExecuteStoreQueryAsResultSet(requestItem, commandText, commandTemplateINIT, commandTemplateFINAL, RequestParms.factorActionOutputCommand(serviceConfig), new Delegate.Action1<ResultSet>() {

            @Override
            public void apply(ResultSet rs) throws Exception {
                // one request per json template
                for (String jsonTemplate : jsonTemplates) {
                    syncAction.apply(ExpressionBuilder.replaceRsToJson(rs, jsonTemplate), rs);
                }
            }
        }, finalizeAction);
    };


    public static Collection<Map<String, Object>> ElasticGetIndex(ServiceConfig serviceConfig, Map<String, Object> searchDefinition, long pageIndex, long pageSize, long fetchCount, Changeable totalCountOut) throws Exception {
        return ElasticGetIndex(serviceConfig, searchDefinition, pageIndex, pageSize, fetchCount, totalCountOut, null);
    }

    /**
     * responseOut receives the raw response when the caller supplies a holder; otherwise it is
     * dropped.
     */
    public static Collection<Map<String, Object>> ElasticGetIndex(ServiceConfig serviceConfig, Map<String, Object> searchDefinition, long pageIndex, long pageSize, long fetchCount, Changeable totalCountOut, Changeable responseOut) throws Exception {
        responseOut = responseOut == null ? new Changeable() : responseOut;

        Map<String, Object> response = ExpressionBuilder.ElasticGetIndexResponse(serviceConfig, searchDefinition, pageIndex, pageSize, fetchCount, totalCountOut);
        responseOut.Value = response;

        // Hits are read from the "hits" object inside "hits" of the response.
        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>> )((Map<String, Object>) response.get("hits")).get("hits");
        return StreamHelper.AsStream(list).Select(new Delegate.Func1<Map<String, Object>, Map<String, Object>>() {
            @Override
            public Map<String, Object> apply(Map<String, Object> item) throws Exception {
                Map<String, Object> hits = (Map<String, Object>) item.get("_source");
                if (item.containsKey("highlight")) {
                    // Captures the text between em tags that holds no further tag. "a <em>foo</em>
                    // b <em class=x>bar</em>" yields foo and bar.
                    Pattern p = Pattern.compile("<em[^>]*>([^<]*)</em>");
                    // concat all highlighted terms
                    String[] highlights = (String[]) StreamHelper.AsStream(((Map) item.get("highlight")).values()).Select(new Delegate.Func1<ArrayList<String>, String[]>() {
                        @Override
                        public String[] apply(ArrayList<String> items) throws Exception {
                            return StreamHelper.AsStream(items).ToArray(String[]::new);
                        }
                    })
                    .SelectMany(new Delegate.Func1<String[], Stream<String>>() {
                        @Override
                        public Stream<String> apply(String[] items) throws Exception {
                            return StreamHelper.AsStream(items);
                        }
                    })
                    .SelectMany(new Delegate.Func1<String, Stream<String>>() {
                        @Override
                        public Stream<String> apply(String item) throws Exception {
                            List<String> matches = new ArrayList<>();

                            Matcher m = p.matcher(item);
                            while(m.find()) {
                                matches.add(m.group(1));
                            }

                            return StreamHelper.AsStream(matches);
                        }
                    })
                    // distinct needs a separate comparison function
                    .Distinct(new FuncEqualityComparer(new Delegate.Func2<String, String, Boolean>() {
                        @Override
                        public Boolean apply(String a, String b) {
                            return (a.compareTo(b)  == 0);
                        }
                    }))
                    .ToArray(String[]::new);

                    // Highlights and score are added to the _source map itself, which is the map
                    // returned for each hit.
                    hits.put("T:A[HIGHLIGHTS]", highlights);
                }
                // _score is copied only when the response carries one; field-sorted hits carry null.
                if (item.get("_score") != null) {
                    hits.put("T:A[SCORE]", item.get("_score"));
                }


                return hits;
            }
        })
        ._items;
    }

    /**
     * The search definition is serialised with Jackson only when the callback asks for it.
     */
    public static void ElasticUpdateByQuery(ServiceConfig serviceConfig, Map<String, Object> searchDefinition, Delegate.Func2<Map<String, Object>, Map<String, Object>, Map<String, Object>> transform, Changeable totalCount) throws Exception {
        ElasticSearchSplitter.ElasticUpdateByQuery(serviceConfig, new Delegate.Func<String>() {
            @Override
            public String apply() throws Exception {
                return new ObjectMapper().writeValueAsString(searchDefinition);
            }
        }, transform, totalCount);
    }


    /**
     * Deletes every document that the search definition matches. totalCount is passed through to
     * the delete call.
     */
    public static void ElasticDeleteByQuery(ServiceConfig serviceConfig, Map<String, Object> searchDefinition, Changeable totalCount) throws Exception {
        ElasticSearchSplitter.ElasticDeleteByQuery(serviceConfig.ElasticConnection, new Delegate.Func<String>() {
            @Override
            public String apply() throws Exception {
                return new ObjectMapper().writeValueAsString(searchDefinition);
            }
        }, totalCount);
    }
}
