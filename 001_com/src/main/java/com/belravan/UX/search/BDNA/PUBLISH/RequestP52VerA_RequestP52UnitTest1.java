/*
 * Two static baseline checks run against Elasticsearch at localhost:9200, index
 * bdnapublishsplitter/unittest1, using the question "microsoft office". Neither checks a result:
 * each passes only if no exception is thrown. The service config shares source, gateway and symbol
 * settings with BDNAPUBLISHSplitter.DefaultServiceConfig. The first check builds the query body
 * inline and formats the grouped result. The second runs the whole ResponseWithJson pipeline.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.search.config.DTO.ElasticAPIUrls;
import com.belravan.UX.search.config.DTO.ServiceConfig;
import com.belravan.sys.tools.Delegate;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.StringHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class RequestP52VerA_RequestP52UnitTest1
{
	/**
	 * Exercises the grouping and ordering step on live search output without going through
	 * RequestP52.
	 */
	public static void Test_GetMajorFormattedByGroupedWithSummary_Baseline() throws Exception {
		final ElasticAPIUrls elasticAPIUrls = new ElasticAPIUrls() {{
			ServiceRule = "http://localhost:9200/";
			DefaultPutRule = "http://localhost:9200/bdnapublishsplitter/unittest1/";
			DefaultGetRule = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=15";
			FormatGetPageSizeFromItem = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size={0}&from={1}";
		}};
		final ServiceConfig parentConfig = BDNAPUBLISHSplitter.DefaultServiceConfig;
		
		String question="microsoft office";
		final ServiceConfig serviceConfig = new ServiceConfig()
		{{
			ElasticAPIUrls = elasticAPIUrls;
			SourceConfig = parentConfig.SourceConfig;
			GateWayConfig = parentConfig.GateWayConfig;
			SymbolConfig = parentConfig.SymbolConfig;
		}};
		
		final Changeable reduced = new Changeable();
		final Changeable grouped = new Changeable();
		// The inline body matches RequestP52.FactorQuestion's, with the question written as a
		// literal.
		String key = BDNAPUBLISHSplitter.FilterByIfWhat(serviceConfig, new Delegate.Func<String>() {
				public String apply() throws Exception {
					@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
					final Map defaults = new LinkedHashMap(){{
						put("sort",new ArrayList(){{
							add("_score");
							add(new LinkedHashMap(){{
								put("SCORE:DOMAIN[@@@GLOBAL]:WORDHOT", "desc");
								put("COUNT:DOMAIN[@@@GLOBAL]:TERMSRC", "desc");
							}});
						}});
						put("query", new LinkedHashMap(){{
							put("filtered",new LinkedHashMap(){{
								put("query",new LinkedHashMap(){{
									put("query_string",new LinkedHashMap(){{
										put("query", "microsoft office");
										put("fields", new ArrayList(){{
											add("TERM");
										}});
									}});
								}});
								put("filter",new LinkedHashMap<>());
							}});
						}});
					}};
					return new ObjectMapper().writeValueAsString(defaults);
				}
			},reduced,grouped);
		// An empty key ends the test quietly, with nothing formatted.
		if(StringHelper.IsNullOrEmpty(key))
			return;
		
		// The formatted map is discarded, so only the absence of exceptions is tested.
		RequestP52VerA.GetMajorFormattedByGroupedWithSummary(serviceConfig, key, (Map)grouped.Value);
	}
	
	/**
	 * Covers search, grouping, translation and serialization in one call, and ignores the returned
	 * JSON.
	 */
	public static void Test_ResponseWithJson_Baseline() throws Exception {
		final ElasticAPIUrls elasticAPIUrls = new ElasticAPIUrls() {{
			ServiceRule = "http://localhost:9200/";
			DefaultPutRule = "http://localhost:9200/bdnapublishsplitter/unittest1/";
			DefaultGetRule = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size=15";
			FormatGetPageSizeFromItem = "http://localhost:9200/bdnapublishsplitter/unittest1/_search?size={0}&from={1}";
		}};
		final ServiceConfig parentConfig = BDNAPUBLISHSplitter.DefaultServiceConfig;
		
		String question="microsoft office";
		final ServiceConfig serviceConfig = new ServiceConfig()
		{{
			ElasticAPIUrls = elasticAPIUrls;
			SourceConfig = parentConfig.SourceConfig;
			GateWayConfig = parentConfig.GateWayConfig;
			SymbolConfig = parentConfig.SymbolConfig;
		}};
		
		RequestP52VerA.ResponseWithJson(serviceConfig,question);
	}
}
