/*
 * Turns a question into a JSON array of flat rows. RequestP52.RequestMeta resolves a key and fills
 * a grouped count map, and RequestP52VerB turns both into per-category summaries. Each sample of
 * each summary becomes one list of Name/Value pairs. Every name passes through the configured
 * symbol translation table. An empty key yields "{}" instead of an array.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.search.config.DTO.ServiceConfig;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.StringHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class RequestP52VerD
{
	//输出
	public static String ResponseWithJson(ServiceConfig serviceConfig, String question) throws Exception
	{
		// Filled by RequestMeta as an out-parameter; its Value is read only after the key check
		// below.
		Changeable<Map<String, Integer>> grouped = new Changeable<Map<String, Integer>>();
		String key = RequestP52.RequestMeta(serviceConfig, question, grouped);
		if (StringHelper.IsNullOrEmpty(key))
			return "{}";

		// The raw cast lets the Map<String, Integer> held in grouped be passed to the summary
		// builder.
		Map<String, RequestP52VerB_CounterSampleBySummary>  formatted = RequestP52VerB.GetMajorFormattedByGroupedWithSummary(serviceConfig, key, (Map) grouped.Value);
		if (StringHelper.IsNullOrEmpty(key))
			return "{}";

		Map<String, String> symbolTranslates = serviceConfig.ResponseConfig.InterfaceSymbolTranslates;
		// Symbols with no entry in the table come back unchanged, so an untranslated counter name
		// keeps its own text.
		Delegate.Func1<String, String> transSymbol = new Delegate.Func1<String, String>() { public String apply(String p) {
			return symbolTranslates.containsKey(p) ? symbolTranslates.get(p) : p; } };
		
		// Fixed column order for every row: all five domains always appear, with a null Value when
		// a sample has no router for that domain.
		String[] nameDomainKeys = new String[] { "[CAT_MANUFACTURER]", "[CAT_SW_PRODUCT]", "[CAT_SW_VERSION]", "[CAT_SW_VERSION_GROUP]", "[CAT_SW_EDITION]" };
	
		Changeable<String> definedLoc = new Changeable<String>();
		ArrayList<Object>[] result = StreamHelper.AsStream(formatted.keySet())
				.SelectMany(new Delegate.Func1<String, Stream<RequestP52VerB_CounterSampleByDomain>>()
				{
					public Stream<RequestP52VerB_CounterSampleByDomain> apply(String defined) throws Exception
					{
						// Stores the current category so the Select step can label the rows built
						// from this category's samples.
						definedLoc.Value = defined;
						return StreamHelper.AsStream(formatted.get(defined).Samples);
					}
				})
				.Select(new Delegate.Func1<RequestP52VerB_CounterSampleByDomain, ArrayList<Object>>()
				{
					public ArrayList<Object> apply(RequestP52VerB_CounterSampleByDomain item) throws Exception
					{
						//拍平
						ArrayList<Object> flatMap = new ArrayList<Object>()
						{{
							// The first pair of every row carries the category; LinkedHashMap
							// keeps Name before Value in the JSON.
							this.add(new LinkedHashMap<String, Object>(){{
								this.put("Name", "CATAGORY");
								this.put("Value", transSymbol.apply(definedLoc.Value)); }});

							// Indexes the sample's routers by their DOMAIN value, with TERM as the
							// value, so each fixed column below can be looked up by name.
							Map<String, Object> namedBag = StreamHelper.AsStream(item.Routers).ToDictionary(new Delegate.Func1<Map<String, Object>, String>() { public String apply(Map<String, Object> p) { return p.get("DOMAIN").toString(); }}, new Delegate.Func1<Map<String, Object>, Object>() { public Object apply(Map<String, Object> p) { return p.get("TERM");	} });
							for (String d : nameDomainKeys)
								this.add(new LinkedHashMap<String, Object>(){{
									this.put("Name", transSymbol.apply(d));
									this.put("Value", namedBag.containsKey(d) ? namedBag.get(d) : null); }});

							// Counter pairs follow the five domain columns, in the order the
							// Clairs collection yields them.
							for (Map.Entry<String, Integer> counter : StreamHelper.AsStream(item.Clairs)._items)
								this.add(new LinkedHashMap<String, Object>(){{
									this.put("Name", transSymbol.apply(counter.getKey()));
									this.put("Value", counter.getValue()); }});
						}};
						return flatMap;
					}
				})
				.ToArray(new IntFunction<ArrayList<Object>[]>() { public ArrayList<Object>[] apply(int value) { return new ArrayList[value]; } });

		// Serialized as a JSON array of arrays of {"Name","Value"} objects.
		return (new ObjectMapper()).writeValueAsString(result);
	}
}
