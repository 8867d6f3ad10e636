/*
 * Turns a free-text question into an Elasticsearch query body and runs it through
 * BDNAPUBLISHSplitter.FilterByIfWhat. The body is built inside a function, so it is serialized
 * only when the splitter calls it.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.search.config.DTO.ServiceConfig;
import com.belravan.sys.tools.Delegate;
import com.belravan.sys.tools.JREHelper.Changeable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class RequestP52
{
	/**
	 * LinkedHashMap keeps insertion order, so the body serializes as
	 * {"sort":["_score",{WORDHOT:"desc",TERMSRC:"desc"}],"query":{"filtered":{"query":{"query_string":{"query":question,"fields":["TERM"]}},"filter":{}}}}.
	 * Results are ordered by relevance, then by the two counters descending.
	 */
	public static Delegate.Func<String> FactorQuestion(final String question) {
		return new Delegate.Func<String>() {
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
									put("query", question);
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
		};
	}
	/**
	 * reduced is a local holder that is dropped after the call. RequestP52VerA reads grouped.Value
	 * as a map once this returns the key.
	 */
	public static String RequestMeta(final ServiceConfig serviceConfig
			,String question
			,final Changeable grouped) throws Exception {
		final Changeable reduced = new Changeable();
		final Delegate.Func<String> searchData = FactorQuestion(question);
		return BDNAPUBLISHSplitter.FilterByIfWhat(serviceConfig, searchData, reduced, grouped);
	}
}
