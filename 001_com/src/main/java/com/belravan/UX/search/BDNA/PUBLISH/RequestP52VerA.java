/*
 * Answers a question as a JSON array of per-category records. ResponseWithJson runs the search
 * through RequestP52.RequestMeta, which yields a key and a holder of grouped samples, and stops
 * with "{}" when the key is empty. GetMajorFormattedByGroupedWithSummary turns the splitter's
 * clause map into samples grouped by AntiClair with counter maps, ordered by usage counters.
 * ResponseWithJson then flattens these into records with translated names.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.search.SampleByDomain;
import com.belravan.UX.search.SampleBySummary;
import com.belravan.UX.search.SummaryByMapping;
import com.belravan.UX.search.TagUnion2;
import com.belravan.UX.search.config.DTO.ServiceConfig;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.Linq.IGrouping;
import com.belravan.sys.tools.StringHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class RequestP52VerA
{
	/**
	 * Keeps each key from GetClausedByGrouped. Its MappedTags are grouped by the AntiClair of
	 * their first JointTag entry. For each group, GetSummaryMap reduces the hits' _source maps
	 * into Clairs. The groups are sorted with a comparer over the USED, INSTALLED and PURCHASED
	 * counters, and Reverse then flips that order.
	 */
	public static Map<String,RequestP52VerA_CounterSampleBySummary> GetMajorFormattedByGroupedWithSummary(final ServiceConfig serviceConfig
			,final String key
			,final Map<String,SampleBySummary> grouped
			) throws Exception {
		final Map<String,SummaryByMapping> clausedByGrouped=BDNAPUBLISHSplitter.GetClausedByGrouped(serviceConfig, key, grouped);
		return StreamHelper.AsStream(clausedByGrouped).ToDictionary(
			new Delegate.Func1<Map.Entry<String,SummaryByMapping>,String>(){public String apply(Map.Entry<String,SummaryByMapping> g){
				return g.getKey();
			}}
		,new Delegate.Func1<Map.Entry<String,SummaryByMapping>,RequestP52VerA_CounterSampleBySummary>(){public RequestP52VerA_CounterSampleBySummary apply(final Map.Entry<String,SummaryByMapping> g) throws Exception{
			return new RequestP52VerA_CounterSampleBySummary(){{
				Samples = StreamHelper.AsStream(g.getValue().MappedTags).GroupBy(
					new Delegate.Func1<TagUnion2<SampleByDomain[],Map<String,Object>>,String>(){public String apply(TagUnion2<SampleByDomain[],Map<String,Object>> claused){
						// Only the first JointTag entry decides which group a tag joins.
						return StreamHelper.AsStream(claused.JointTag).First().AntiClair;
					}}
				).Select(
					new Delegate.Func1<IGrouping<String,TagUnion2<SampleByDomain[],Map<String,Object>>>,RequestP52VerA_CounterSampleByDomain>(){public RequestP52VerA_CounterSampleByDomain apply(final IGrouping<String,TagUnion2<SampleByDomain[],Map<String,Object>>> gg) throws Exception{
						return new RequestP52VerA_CounterSampleByDomain(){{
							AntiClair = gg.Key();
							Clairs = BDNAPUBLISHSplitter.GetSummaryMap(StreamHelper.AsStream(gg).Select(
								new Delegate.Func1<TagUnion2<SampleByDomain[],Map<String,Object>>,Map<String,Object>>(){public Map<String,Object> apply(TagUnion2<SampleByDomain[],Map<String,Object>> claused) throws Exception{
									// The double cast through raw Map lets the untyped _source
									// value be read as a string-keyed map.
									return (Map<String,Object>)(Map)claused.UserToken.get("_source");
								}}
							).ToArray(new IntFunction<Map<String,Object>[]>(){public Map<String,Object>[] apply(int value){return new Map[value];}}));
						}};
					}}
				).OrderBy(
						new Delegate.Func1<RequestP52VerA_CounterSampleByDomain,Map<String,Integer>>(){public Map<String,Integer> apply(RequestP52VerA_CounterSampleByDomain summarized){
							return summarized.Clairs;
						}}
,						BDNAPUBLISHSplitter.FactorCounterGroupComparer(
						new String[]{
								"COUNT:DOMAIN[@@@GLOBAL]:USED"
								,"COUNT:DOMAIN[@@@GLOBAL]:INSTALLED"
								,"COUNT:DOMAIN[@@@GLOBAL]:PURCHASED"
		         				}
								)
						,new IntFunction<RequestP52VerA_CounterSampleByDomain[]>(){public RequestP52VerA_CounterSampleByDomain[] apply(int value){return new RequestP52VerA_CounterSampleByDomain[value];}}
					).Reverse().ToArray(new IntFunction<RequestP52VerA_CounterSampleByDomain[]>(){public RequestP52VerA_CounterSampleByDomain[] apply(int value){return new RequestP52VerA_CounterSampleByDomain[value];}});
				// The summary counts pass through unchanged from the splitter's result.
				SummaryMap = g.getValue().SummaryMap;
			}};
		}});
	}
		
	public static String ResponseWithJson(final ServiceConfig serviceConfig
			,String question) throws Exception {
		final Changeable grouped = new Changeable();
		final String key = RequestP52.RequestMeta(serviceConfig,question,grouped);
		// A null or empty key ends the request before any formatting.
		if(StringHelper.IsNullOrEmpty(key))
			return "{}";
		// Relies on RequestMeta having stored a Map<String,SampleBySummary> in grouped.Value.
		final Map<String,RequestP52VerA_CounterSampleBySummary> formatted=GetMajorFormattedByGroupedWithSummary(serviceConfig, key, (Map<String,SampleBySummary>)grouped.Value);
		if(StringHelper.IsNullOrEmpty(key))
			return "{}";
final Map<String,String> symbolTranslates = serviceConfig.ResponseConfig.InterfaceSymbolTranslates;
	final Delegate.Func1<String,String> transSymbol = new Delegate.Func1<String,String>(){public String apply(String input){
		if(symbolTranslates.containsKey(input))
			return symbolTranslates.get(input);
		return input;
	}};
		// Holds the category key most recently passed to SelectMany. CatagoryName is correct only
		// while each key's samples are mapped before SelectMany moves on to the next key.
		final Changeable definedLoc=new Changeable();
		final LinkedHashMap<String,Object>[] result = StreamHelper.AsStream(formatted.keySet()).SelectMany(new Delegate.Func1<String,Stream<RequestP52VerA_CounterSampleByDomain>>(){public Stream<RequestP52VerA_CounterSampleByDomain> apply(final String defined) throws Exception{
			definedLoc.Value = defined;
			return StreamHelper.AsStream(formatted.get(defined).Samples);
		}}).Select(
			new Delegate.Func1<RequestP52VerA_CounterSampleByDomain,LinkedHashMap<String,Object>>(){public LinkedHashMap<String,Object> apply(final RequestP52VerA_CounterSampleByDomain item) throws Exception{
				return new LinkedHashMap<String,Object>(){{
					// Id and CatagoryId are always 0 and Description is always empty.
					put("Id",0);
					put("CatagoryId",0);
					put("CatagoryName", transSymbol.apply((String)definedLoc.Value));
					put("Name", item.AntiClair);
					put("Description","");
						// Each Clairs entry becomes a Key/Value pair, so USED -> 5 gives {"Key":
						// translated USED or USED itself, "Value": 5}.
						put("Attributes", new ArrayList<>(
							StreamHelper.AsStream(StreamHelper.AsStream(item.Clairs).Select(
								new Delegate.Func1<Map.Entry<String,Integer>,LinkedHashMap<String,Object>>(){
									public LinkedHashMap<String,Object> apply(final Map.Entry<String,Integer> counter) throws Exception{
										return new LinkedHashMap<String,Object>(){{
											put("Key",  transSymbol.apply(counter.getKey()));
											put("Value", counter.getValue());
										}};
									}
								}
							).ToArray(new IntFunction<LinkedHashMap<String,Object>[]>(){public LinkedHashMap<String,Object>[] apply(int value){return new LinkedHashMap[value];}}))._items
						));
				}};
			}}
		).ToArray(new IntFunction<LinkedHashMap<String,Object>[]>(){public LinkedHashMap<String,Object>[] apply(int value){return new LinkedHashMap[value];}});
		// Serializes to a JSON array, which is "[]" when nothing was formatted.
		return new ObjectMapper().writeValueAsString(result);
	}
}
