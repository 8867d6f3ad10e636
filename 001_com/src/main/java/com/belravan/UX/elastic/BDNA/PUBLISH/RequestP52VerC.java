/*
 * Builds JSON answers for search requests on top of BDNAPUBLISHSplitter's index calls. The count
 * and aggregation methods both go through GetCountResultMapByKeyWithJson, which runs each named
 * query once and keeps, per key, the response holder, the returned records and the total count.
 * Each of those two methods then reduces that triple to one number per key. ResponseWithJson
 * fetches records, reshapes each into a flat map of translated fields for the configured domain,
 * and on page index 0 ranks the results so the best match can be moved to the front. The update
 * and delete methods pass their work to the splitter and return a fixed empty JSON object.
 */
package com.belravan.UX.elastic.BDNA.PUBLISH;

import com.belravan.UX.elastic.config.DTO.ServiceConfig;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.StringHelper;
import com.belravan.sys.tools.StringSplitOptions;
import com.belravan.sys.tools.coll.generic.IComparer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class RequestP52VerC
{
	/**
	 * Takes the third slot of each triple, the total count, so the JSON maps every query key to
	 * its hit count.
	 */
	public static String GetCountMapByKeyWithJson(final ServiceConfig serviceConfig_in, final Map<String, Map<String, Object>> queryDefinitionMap) throws Exception
	{
		Map<String, Long> result = StreamHelper.AsStream(
				GetCountResultMapByKeyWithJson(serviceConfig_in, queryDefinitionMap))
				.ToDictionary(
					new Delegate.Func1<Map.Entry<String, Object[]>, String>()
					{
						public String apply(final Map.Entry<String, Object[]> item) throws Exception
						{
							return item.getKey();
						}
					}
					, new Delegate.Func1<Map.Entry<String, Object[]>, Long>()
					{
						public Long apply(final Map.Entry<String, Object[]> item) throws Exception
						{
							return (long)(Long)item.getValue()[2];
						}
					}
				);
		return (new ObjectMapper()).writeValueAsString(result);
	}
	public static Map<String, Long> GetAggsMapByKeyWithJson(final ServiceConfig serviceConfig_in, final Map<String, Map<String, Object>> queryDefinitionMap, final Map<String, Object> aggsQueryDefinitions) throws Exception
	{
		return StreamHelper.AsStream(
				GetCountResultMapByKeyWithJson(serviceConfig_in, queryDefinitionMap))
				.ToDictionary(
					new Delegate.Func1<Map.Entry<String, Object[]>, String>()
					{
						public String apply(final Map.Entry<String, Object[]> item) throws Exception
						{
							return item.getKey();
						}
					}
					, new Delegate.Func1<Map.Entry<String, Object[]>, Long>()
					{
						public Long apply(final Map.Entry<String, Object[]> item) throws Exception
						{
							// Only the first entry of aggsQueryDefinitions is used, in its map's
							// iteration order, so an empty map makes toArray()[0] throw. Its key
							// names the outer level and the first key of its value names the inner
							// level.
							Map.Entry<String, Map<String, Object>> aggsDefinition = (Map.Entry<String, Map<String, Object>>)aggsQueryDefinitions.entrySet().toArray()[0];
							// Walks the response held in slot 0:
							// response.get(outer).get(inner).get("value"), read as a Double and
							// truncated to long. For example, a value of 12.9 yields 12.
							return (long)(double)(Double)((Map<String, Object>)((Map<String, Object>)((Map<String, Object>)((Changeable)item.getValue()[0]).Value).get(aggsDefinition.getKey())).get(((Map.Entry<String, Map<String, Object>>)aggsDefinition.getValue().entrySet().toArray()[0]).getKey())).get("value");
						}
					}
				);
	}
	public static Map<String, Object[]> GetCountResultMapByKeyWithJson(final ServiceConfig serviceConfig_in, final Map<String, Map<String, Object>> queryDefinitionMap) throws Exception
	{
		return StreamHelper.AsStream(queryDefinitionMap).ToDictionary(new Delegate.Func1<Map.Entry<String, Map<String, Object>>, String>()
		{
			public String apply(final Map.Entry<String, Map<String, Object>> item) throws Exception
			{
				return item.getKey();
			}
		}, new Delegate.Func1<Map.Entry<String, Map<String, Object>>, Object[]>()
		{
			public Object[] apply(final Map.Entry<String, Map<String, Object>> item) throws Exception
			{
				Changeable totalCountOut = new Changeable();
				Changeable responseOut = new Changeable();
				// Passes 0L, 1L, 0L where ResponseWithJson passes page index, page size and fetch
				// count. The (long)(Long) unboxing requires the splitter to have set
				// totalCountOut.Value, and responseOut is kept so GetAggsMapByKeyWithJson can read
				// the raw response later.
				return new Object[] { responseOut, BDNAPUBLISHSplitter.ElasticGetIndex(serviceConfig_in, item.getValue(), 0L, 1L, 0L, totalCountOut, responseOut), (long)(Long)totalCountOut.Value };
			}
		});
	}
	public static String ResponseWithJson(final ServiceConfig serviceConfig_in, final Map<String, Object> queryDefinition, final String question, final boolean isFixExactlyMatch, final long pageIndex, final long pageSize, final long fetchCount, final Changeable totalCount) throws Exception
	{
		Collection<Map<String, Object>> recordSet = BDNAPUBLISHSplitter.ElasticGetIndex(serviceConfig_in, queryDefinition, pageIndex, pageSize, fetchCount, totalCount);
		final Map<String, String> symbolTranslates = serviceConfig_in.ResponseConfig.InterfaceSymbolTranslates;
		final Delegate.Func1<Object, String> translateForInterface = new Delegate.Func1<Object, String>()
		{
			public String apply(final Object input)
			{
				// A null input stays null. Any other input is looked up by its string form in the
				// symbol table and kept as-is when absent, and a result of "N/A" becomes an empty
				// string.
				String fix = null;
				if(input != null)
				{
					String prefix = input.toString();
					fix = symbolTranslates.containsKey(prefix) ? symbolTranslates.get(prefix) : prefix;
				}
				fix = fix != null && fix.compareTo("N/A") == 0 ? "" : fix;
				return fix;
			}
		};
		final Delegate.Action3<Map<String, Object>, Object, Object> putToInterface = new Delegate.Action3<Map<String, Object>, Object, Object>()
		{
			public void apply(final Map<String, Object> interfaceStorage, final Object name, final Object value) throws Exception
			{
				// Both key and value pass through the translation, so a null value is stored as
				// null and a "N/A" value as "".
				String fixKey = translateForInterface.apply(name);
				String fixValue = translateForInterface.apply(value);
				interfaceStorage.put(fixKey, fixValue);
				String prefixKey = name == null ? null : name.toString();
				String prefixValue = value == null ? null : value.toString();
				boolean putDebugMsg = false;
				if(putDebugMsg && fixValue.compareTo(prefixValue) != 0)
				{
					interfaceStorage.put(fixKey + "_" + prefixKey, prefixValue);
				}
			}
		};
		Map<String, List<String>> interfaceOutputDomainMap = serviceConfig_in.ResponseConfig.InterfaceOutputDomainMap;
		Collection<String> interfaceOutputItems = StreamHelper.AsStream(serviceConfig_in.ResponseConfig.InterfaceOutputItems)._items;
		ArrayList<Map<String, Object>> resultSet = new ArrayList<Map<String, Object>>();
		for(Map<String, Object> recordItem : recordSet)
		{
			// The record's domain selects both the allowed field list, under "X" + domain, and the
			// CATEGORY value, "+" + domain. Records whose domain is "N/A" are left out of the
			// result.
			String domain = (String)recordItem.get("S:D:C:T");
			if(domain.compareTo("N/A") == 0)
			{
				continue;
			}
			String keyForValue = "X" + domain, keyForName = "+" + domain;
			List<String> interfaceOutputDomainList = interfaceOutputDomainMap.get(keyForValue);
			// A domain with no configured list gets an empty set, so only CATEGORY and the special
			// fields below reach its result item.
			Collection<String> interfaceOutputDomainSet = StreamHelper.AsStream(interfaceOutputDomainList == null ? new ArrayList<String>() : interfaceOutputDomainList)._items;
			Map<String, Object> resultItem = new LinkedHashMap<String, Object>();
			putToInterface.apply(resultItem, "CATEGORY", keyForName);
			for(Map.Entry<String, Object> dataItem : recordItem.entrySet()){
				if(interfaceOutputDomainSet.contains(dataItem.getKey())){
					putToInterface.apply(resultItem, dataItem.getKey(), dataItem.getValue());
				}
			}
			// Joined data sits under "J:D" + domain + ":C" as groups of entries. In each entry,
			// "D" names the field, "T" holds its text and "J" holds its identifier.
			LinkedHashMap<String, Object> jointMap = (LinkedHashMap<String, Object>)recordItem.get("J:D" + domain + ":C");
			if(jointMap != null)
			{
				@SuppressWarnings("unchecked")
				ArrayList<ArrayList<LinkedHashMap<String, Object>>> clairsGroup = (ArrayList<ArrayList<LinkedHashMap<String, Object>>>)jointMap.get("C:D:J:S");
				for(ArrayList<LinkedHashMap<String, Object>> clairs : clairsGroup)
				{
					for(LinkedHashMap<String, Object> clair : clairs)
					{
						String clairDomain = (String)clair.get("D");
						if(interfaceOutputItems.contains(clairDomain) && interfaceOutputDomainSet.contains(clairDomain))
						{
							putToInterface.apply(resultItem, clairDomain, clair.get("T"));
						}
						String clairIdDomain = (String)clair.get("D");
						// Drops the last character and appends "_ID]" to form the identifier
						// field. For example, "A[CITY]" becomes "A[CITY_ID]", which receives the
						// "J" value when it is configured in both places.
						clairIdDomain = clairIdDomain.substring(0, clairIdDomain.length() - "]".length()) + "_ID]";
						if(interfaceOutputItems.contains(clairIdDomain) && interfaceOutputDomainSet.contains(clairIdDomain))
						{
							putToInterface.apply(resultItem, clairIdDomain, clair.get("J"));
						}
					}
				}
			}
			// These special fields are copied without translation. The underscore-prefixed ones
			// feed the ranking and are removed again on the first page.
			if(recordItem.containsKey("T:A[HIGHLIGHTS]"))
			{
				resultItem.put("HIGHLIGHTS", recordItem.get("T:A[HIGHLIGHTS]"));
			}
			if(recordItem.containsKey("T:A[SCORE]"))
			{
				resultItem.put("_SCORE", recordItem.get("T:A[SCORE]"));
			}
			if(recordItem.containsKey("S"))
			{
				resultItem.put("_SIMILARITYFIELD", recordItem.get("S"));
			}
			if(recordItem.containsKey("T:A[ISNEGATIVEID]"))
			{
				resultItem.put("IS_TPC", recordItem.get("T:A[ISNEGATIVEID]"));
			}
			// Order matters: the "VC_ATTR_" prefix runs first, so its keys are copied with the
			// prefix stripped before the broader "VC_ATTR" prefix removes whatever is left. For
			// example, "T:A[@SWC]:VC_ATTR_COLOR" becomes "COLOR". Only the source record loses
			// these keys; INT_ATTR keys are removed but never copied.
			for(String keyHidden : new String[] { "T:A[@SWC]:VC_ATTR_", "T:A[@SWC]:VC_ATTR","T:A[@SWC]:INT_ATTR" })
			{
				final int keyHiddenLength = keyHidden.length();
				for(String key : StreamHelper.AsStream(recordItem.keySet()).Where(new Delegate.Func1<String, Boolean>()
				{
					public Boolean apply(final String key) throws Exception
					{
						return key.startsWith(keyHidden);
					}
				})._items)
				{
					if(keyHidden.endsWith("_"))
					{
						resultItem.put(key.substring(keyHiddenLength), recordItem.get(key));
					}
					recordItem.remove(key);
				}
			}
			resultSet.add(resultItem);
		}
		// Later pages are returned in fetch order without ranking, and _SCORE and _SIMILARITYFIELD
		// stay in their output.
		if(0 < pageIndex)
		{
			return (new ObjectMapper()).writeValueAsString(resultSet);
		}
		final int max_text_length_compare = 1000;
		String questionNorm = question == null ? null : question.toLowerCase();
		// The question is lowercased and split on spaces and hyphens with empty pieces dropped, so
		// "Red-Car" gives [red, car].
		final List<String> questionTerms = (questionNorm == null ? new ArrayList<String>() : StreamHelper.AsStream(StringHelper.Split(questionNorm, new String[] { " ", "-" }, StringSplitOptions.RemoveEmptyEntries)).ToList());
		Map<String, Object> resultSetSimilarityTOP = StreamHelper.AsStream(resultSet).OrderBy(
			new Delegate.Func1<Map<String, Object>, Integer>()
			{
				public Integer apply(final Map<String, Object> item) throws Exception
				{
					String stringSIMILARITY = item.containsKey("_SIMILARITYFIELD") ? (String)item.get("_SIMILARITYFIELD") : "";
					double scoreSIMILARITY = (item.containsKey("_SCORE") ? (Double)item.get("_SCORE") : 0.0);
					// Counts the highlights that equal a whole question term after lowercasing.
					// When there are no terms, every highlight counts.
					int HIGHLIGHTS_COUNT = (item.containsKey("HIGHLIGHTS") ? StreamHelper.AsStream((String[])item.get("HIGHLIGHTS")).Where(new Delegate.Func1<String, Boolean>()
					{
						public Boolean apply(final String item) throws Exception
						{
							if(questionTerms == null || questionTerms.size() == 0)
							{
								return true;
							}
							return questionTerms.contains(item.toLowerCase());
						}
					})._items.size() : 0);
					int TEXTSORT_LENGTH = stringSIMILARITY.length();
					int TEXTSORT_COUNT = StringHelper.Split(stringSIMILARITY, new String[] { " ", "-" }, StringSplitOptions.RemoveEmptyEntries).length
							- HIGHLIGHTS_COUNT;
					// Rewards matched highlights and penalises unmatched words and longer text.
					// For example, with text "red car", highlights [red], question "red car" and
					// score 16: H=1, T=2-1=1, so (1-1)*1000 - 7 + 4 = -3.
					return (HIGHLIGHTS_COUNT - TEXTSORT_COUNT) * max_text_length_compare - TEXTSORT_LENGTH + (int)Math.sqrt(scoreSIMILARITY);
				}
			}
			, new IComparer<Integer>()
			{
				public int Compare(Integer x, Integer y) throws Exception
				{
					// Negating the difference sorts in descending order, so FirstOrDefault yields
					// the highest-ranked item, or null when resultSet is empty.
					return -(x - y);
				}
			}, new IntFunction<Map<String, Object>[]>(){

				@Override
				public Map<String, Object>[] apply(int value)
				{
					return new Map[value];
				}
			}).FirstOrDefault();
		Stream<Map<String, Object>> resultSetSimilarityFix = StreamHelper.AsStream(resultSet).Where(new Delegate.Func1<Map<String, Object>, Boolean>()
		{
			public Boolean apply(final Map<String, Object> item) throws Exception
			{
				// Compares references, so only that exact map is excluded even if another item has
				// equal contents.
				return item != resultSetSimilarityTOP;
			}
		});
		if(resultSetSimilarityTOP != null)
		{
			resultSetSimilarityFix = StreamHelper.<Map<String, Object>>AsStream(new Map[] { resultSetSimilarityTOP }).Concat(resultSetSimilarityFix);
		}
		// With isFixExactlyMatch, the top-ranked item comes first and the rest keep fetch order.
		// Otherwise the fetch order is kept unchanged.
		List<Map<String, Object>> resultSetFix = isFixExactlyMatch ? resultSetSimilarityFix.ToList() : StreamHelper.AsStream(resultSet).ToList();
		for(Map<String, Object> item : resultSetFix)
		{
			for(String key : StreamHelper.AsStream(item.keySet()).ToList())
			{
				// Strips _SCORE and _SIMILARITYFIELD after ranking has used them, while
				// HIGHLIGHTS, IS_TPC and CATEGORY remain.
				if(key.startsWith("_"))
				{
					item.remove(key);
				}
			}
		}
		return (new ObjectMapper()).writeValueAsString(resultSetFix);
	}
	public static String UpdateByQueryWithJson(final ServiceConfig serviceConfig_in, final Map<String, Object> searchDefinition, final Delegate.Func2<Map<String, Object>, Map<String, Object>, Map<String, Object>> transform, final Changeable totalCount) throws Exception
	{
		// The splitter receives the transform and the totalCount holder, and the JSON returned
		// here is always the empty object.
		BDNAPUBLISHSplitter.ElasticUpdateByQuery(serviceConfig_in, searchDefinition, transform, totalCount);
		return "{}";
	}
	public static String DeleteByQueryWithJson(final ServiceConfig serviceConfig_in, final Map<String, Object> searchDefinition, final Changeable totalCount) throws Exception
	{
		// Like the update, all work is done by the splitter, and the caller gets "{}" whenever no
		// exception is thrown.
		BDNAPUBLISHSplitter.ElasticDeleteByQuery(serviceConfig_in, searchDefinition, totalCount);
		return "{}";
	}
}
