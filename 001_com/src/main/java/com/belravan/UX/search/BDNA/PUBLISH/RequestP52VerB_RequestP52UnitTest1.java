/*
 * Baseline checks that run both RequestP52VerB entry points against a search index on a local
 * server. Each test builds a ServiceConfig with its own URL set, taking source, gateway and symbol
 * settings from BDNAPUBLISHSplitter.DefaultServiceConfig. The first test runs a handwritten query
 * through FilterByIfWhat to get grouped hits, then formats them. The second calls ResponseWithJson
 * directly. Neither test inspects its result, so each passes whenever its calls complete without
 * throwing.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.search.SampleBySummary;
import com.belravan.UX.search.config.DTO.ElasticAPIUrls;
import com.belravan.UX.search.config.DTO.ServiceConfig;
import com.belravan.sys.tools.Delegate.Func;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.StringHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class RequestP52VerB_RequestP52UnitTest1 {
    /**
     * Feeds the formatter hits chosen by an explicit query body rather than by RequestMeta, so the
     * grouping it formats comes from the query written here.
     */
    public static void Test_GetMajorFormattedByGroupedWithSummary_Baseline() throws Exception {
        // All four URLs target the same index on the local server; the search URLs carry the page
        // size in the query string, and the last has placeholders for size and offset.
        final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls() {
            {
                ServiceRule = "http://localhost:9200/";
                DefaultPutRule = "http://localhost:9200/bdnapublishsplitter/unittest1/";
                DefaultGetRule = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=15";
                FormatGetPageSizeFromItem = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size={0}&from={1}";
            }
        };
        final ServiceConfig parentConfig = BDNAPUBLISHSplitter.DefaultServiceConfig;
        final String question = "microsoft office";
        // Settings not assigned in this initializer keep whatever ServiceConfig's own construction
        // gives them.
        final ServiceConfig serviceConfig = new ServiceConfig()
        {
            {
                ElasticAPIUrls = _ElasticAPIUrls;
                SourceConfig = parentConfig.SourceConfig;
                GateWayConfig = parentConfig.GateWayConfig;
                SymbolConfig = parentConfig.SymbolConfig;
            }
        };


        // FilterByIfWhat fills both holders as out-parameters; only grouped is read afterwards.
        Changeable reduced = new Changeable();
        Changeable grouped = new Changeable();
        String key = BDNAPUBLISHSplitter.FilterByIfWhat(serviceConfig,new Func<String>(){
            @Override
            public String apply() throws Exception {
                // The body sorts by relevance score, then by the two global counters in descending
                // order, and matches the question text against the TERM field with an empty
                // filter.
                return new ObjectMapper().writeValueAsString(new LinkedHashMap<String, Object>()
                {
                    {
                        put("sort", new ArrayList(){
                            {
                                add("_score");
                                add(new LinkedHashMap<String, Object>(){
                                    {
                                        put("SCORE:DOMAIN[@@@GLOBAL]:WORDHOT", "desc");
                                        put("COUNT:DOMAIN[@@@GLOBAL]:TERMSRC", "desc");
                                    }
                                });
                            }
                        });
                        put("query", new LinkedHashMap<String, Object>(){
                            {
                                put("filtered", new LinkedHashMap<String, Object>(){
                                    {
                                        put("query", new LinkedHashMap<String, Object>(){
                                            {
                                                put("query_string", new LinkedHashMap<String, Object>(){
                                                    {
                                                        put("query", "microsoft office");
                                                        put("fields", new ArrayList(){
                                                            {
                                                                add("TERM");
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                        put("filter", new LinkedHashMap<String, Object>()
                                        {
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, reduced, grouped);

        // Without a key there is nothing to format, so the test ends before calling the formatter.
        if (StringHelper.IsNullOrEmpty(key))
            return;

        // The returned map is not examined; only an exception would make this step fail.
        RequestP52VerB.GetMajorFormattedByGroupedWithSummary(serviceConfig, key, (Map<String, SampleBySummary>)grouped.Value);
    }

    /**
     * Uses the same configuration as the test above, but runs the whole RequestMeta-to-JSON path
     * in one call and ignores the JSON string it returns.
     */
    public static void Test_ResponseWithJson_Baseline()throws Exception{
        final ElasticAPIUrls _ElasticAPIUrls = new ElasticAPIUrls() {
            {
                ServiceRule = "http://localhost:9200/";
                DefaultPutRule = "http://localhost:9200/bdnapublishsplitter/unittest1/";
                DefaultGetRule = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=15";
                FormatGetPageSizeFromItem = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size={0}&from={1}";
            }
        };
        final ServiceConfig parentConfig = BDNAPUBLISHSplitter.DefaultServiceConfig;
        final String question = "microsoft office";
        final ServiceConfig serviceConfig = new ServiceConfig()
        {
            {
                ElasticAPIUrls = _ElasticAPIUrls;
                SourceConfig = parentConfig.SourceConfig;
                GateWayConfig = parentConfig.GateWayConfig;
                SymbolConfig = parentConfig.SymbolConfig;
            }
        };

        RequestP52VerB.ResponseWithJson(serviceConfig, "microsoft office");

    }


}
