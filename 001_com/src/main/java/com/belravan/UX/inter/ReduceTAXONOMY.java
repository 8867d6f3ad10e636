/*
 * Builds taxonomy listings from a search service and pages them with their group headers.
 * GetTaxoListRAW turns a JSON parameter object into a taxonomy request through Reduce. When a
 * manufacturer id is given, it adds per-taxonomy view sums that GetTaxoNormList reads from an
 * aggregation query. getCacheJsonListTaxoList is the cached entry point: it fetches the full,
 * unpaged result for a query once, groups it under parent headers, and splits it into pages of the
 * requested size, repeating a header where its group continues onto a new page. All cache maps are
 * shared state guarded by monitorJsonTaxoList, and clearCacheTaxoList empties them so the next
 * call rebuilds from the service.
 */
package com.belravan.UX.inter;

import com.belravan.UX.elastic.BDNA.PUBLISH.ExpressionBuilder;
import com.belravan.sys.tools.Delegate.Func1;
import com.belravan.sys.tools.Delegate.Func2;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.codehaus.jackson.map.ObjectMapper;

public class ReduceTAXONOMY {
/**
 * Runs every taxonomy request; its interReduce.persist_ServiceConfig also supplies the
 * configuration for the aggregation query in GetTaxoNormList.
 */
private Reduce reduceService;
public ReduceTAXONOMY(final Reduce reduceService) {
	this.reduceService= reduceService;
}

/**
 * Returns the service's result array unchanged, with index 1 a JSON array of taxonomy items and
 * index 0 passed through; with a manuId the array is rebuilt with the enriched list at index 1. A
 * non-null query replaces the manuId/taxoId term built below, which is how the header refetch
 * sends its own ids query.
 */
public Object[] GetTaxoListRAW(final String json, Map<String, Object> query) throws Exception {

	String[] AnalyzeFields = new String[] { "TC", "T" };
	@SuppressWarnings("unchecked")
	Map<String, Object> parmsObj = new ObjectMapper().readValue(json, Map.class);
	// filterResult[1] is handed to jsonAPIRequest below as a map; a missing or null keyword passes
	// null here instead of a keyword.
	Object[] filterResult = Reduce.RedirectQuestion((parmsObj.containsKey("keyword") &&  parmsObj.get("keyword") != null && parmsObj.get("keyword") != "")? (String)parmsObj.get("keyword"):null, "Prefix_1", AnalyzeFields, false);

	// Defaults when a parameter is absent: QUESTION "*", GROUP EVERYTHING, and PAGEINDEX and
	// PAGESIZE both 0.
	Object[] result = reduceService.jsonAPIRequest(new ObjectMapper().writeValueAsString(new HashMap<String, Object>() {
		{
			put("LIMITKEY", "TAXONOMY");
			if (parmsObj.containsKey("keyword") && parmsObj.get("keyword") != null && parmsObj.get("keyword") != "")
				put("QUESTION", parmsObj.get("keyword"));
			else
				put("QUESTION", "*");
			if (parmsObj.containsKey("filter") && parmsObj.get("filter") != null && parmsObj.get("filter") != "")
				put("GROUP", parmsObj.get("filter"));
			else
				put("GROUP", "EVERYTHING");
			if (parmsObj.containsKey("currPage") && parmsObj.get("currPage") != null)
				put("PAGEINDEX", parmsObj.get("currPage"));
			else
				put("PAGEINDEX", 0);
			if (parmsObj.containsKey("lengPage") && parmsObj.get("lengPage") != null)
				put("PAGESIZE", parmsObj.get("lengPage"));
			else
				put("PAGESIZE", 0);
		}
	}), false, AnalyzeFields, (Map<String, Object>) filterResult[1], (query == null) ? new HashMap<String, Object>() {
		{
			// Both branches write the same "term" key, so when manuId and taxoId are both present
			// only the taxoId term is sent.
			if (parmsObj.containsKey("manuId") && parmsObj.get("manuId") != null)
				put("term", new HashMap<String, Object>(){{put("T:A[CAT_MANUFACTURER_LISTBYGROUP]", parmsObj.get("manuId"));}});
			if (parmsObj.containsKey("taxoId") && parmsObj.get("taxoId") != null)
				put("term", new HashMap<String, Object>(){{put("T:A[CAT_TAXONOMY2012_ID]", parmsObj.get("taxoId"));}});
		}
	} : query, new HashMap<String, Object>() {
		{
			put("Prefix_1", "asc");
		}
	});

	// Without a manufacturer there are no counts to attach, so the search result is returned as it
	// came.
	if (!(parmsObj.containsKey("manuId") && parmsObj.get("manuId") != null))
		return result;
	// Enrich each taxonomy with the normalized view counts of the requested manufacturer
	Object manuIdObj = parmsObj.get("manuId");
	@SuppressWarnings({ "unchecked", "rawtypes" })
	ArrayList<Map<String, Object>> taxoObjectList = new ObjectMapper().readValue((String)result[1], ArrayList.class);
	// Only items whose TAXONOMY_ID parses to a positive number reach the aggregation; ids "12",
	// "0" and "-1" send only 12.
	Map<Integer, Map<String, Integer>> taxoNormList = GetTaxoNormList(
		StreamHelper.AsStream(taxoObjectList)
		.Where(new Func1<Map<String, Object>, Boolean>() {
			public Boolean apply(Map<String, Object> item)
					throws Exception {
				return item.containsKey("TAXONOMY_ID");
			}
		})
		.Select(new Func1<Map<String, Object>, Integer>() {
			public Integer apply(Map<String, Object> item)
					throws Exception {
				return Integer.parseInt((String)item.get("TAXONOMY_ID"));
			}
		})
		.Where(new Func1<Integer, Boolean>() {
			public Boolean apply(Integer item)
					throws Exception {
				return 0 < item;
			}
		})
		.ToArray(new IntFunction<Integer[]>() {
			public Integer[] apply(int value) {
				return new Integer[value];
			}
		})
	, new Integer[] { Integer.parseInt(manuIdObj.toString()) });
	// Every view key is first set to 0, so a taxonomy with no matching bucket still carries all
	// keys; a found bucket then overwrites those zeros.
	for(Map<String, Object> item: taxoObjectList) {
		for(String key:  ExpressionBuilder.NormalizeViewKeys)
			item.put(key, 0);
		Integer taxoId = Integer.parseInt((String)item.get("TAXONOMY_ID"));
		if(!taxoNormList.containsKey(taxoId)) continue;
		Map<String, Integer> normInfo = taxoNormList.get(taxoId);
		for(String key: ExpressionBuilder.NormalizeViewKeys)
			item.put(key,normInfo.get(key));
	}
	return new Object[] {result[0], new ObjectMapper().writeValueAsString(taxoObjectList) };

}
    /**
     * Returns, for each taxonomy id that has matching documents, a map from each NormalizeViewKeys
     * entry to its summed view field. Documents must match one of the taxonomy ids, one of the
     * manufacturer ids, and have ViewLvlINVENTORY_RELEASE equal to 1. A taxonomy without matching
     * documents gets no entry, which GetTaxoListRAW treats as zero counts.
     */
    public Map<Integer, Map<String, Integer>> GetTaxoNormList(Integer[] taxonomyIds, Integer[] manufacturerIds) throws Exception {
    	Map<String, Object> searchDefinition=new HashMap<String, Object>(){{
    		put("query" , new HashMap<String, Object>(){{
    			put("filtered" , new HashMap<String, Object>(){{
    				put("query" , new HashMap<String, Object>(){{
    					put("query_string" , new HashMap<String, Object>(){{ 
    						put("query" ,"*");
    						put("fields",new ArrayList<String>(){{
    							add("S");
    							add("T");
    						}});
    					}});
    				}});
    				put("filter" , new HashMap<String, Object>(){{
    					put("and" , new ArrayList<Object>(){{
    						add(new HashMap<String, Object>(){{
    							put("terms" ,new HashMap<String, Object>(){{
    								put("T:A[CAT_TAXONOMY2012_ID]" ,new ArrayList<Integer>(){{
    									addAll(StreamHelper.AsStream(taxonomyIds).ToList());
    								}});
    							}});
    						}});
    						add(new HashMap<String, Object>(){{
    							put("terms" ,new HashMap<String, Object>(){{
    								put("T:A[CAT_MANUFACTURER_ID]" ,new ArrayList<Integer>(){{
    									addAll(StreamHelper.AsStream(manufacturerIds).ToList());
    								}});
    							}});
    						}});
    						add(new HashMap<String, Object>(){{
    							put("term" ,new HashMap<String, Object>(){{
    							    put("T:A[ViewLvlINVENTORY_RELEASE]", 1);
    							}});
    						}});
    						
    					}});
    				}});
    			}});
    		}});
    		// size 0 asks for no hits, so only the aggregations carry data.
    		put("size" ,0);
    		put("aggs",new HashMap<String, Object>(){{
        		put("buckets_size" , new HashMap<String, Object>(){{
        			put("cardinality" , new HashMap<String, Object>(){{
        				put("field","T:A[CAT_TAXONOMY2012_ID]");
        			}});
        		}});
        		// One terms bucket per taxonomy id, each with one sum sub-aggregation per view key
        		// over the field "C:D[@G]:" followed by that key.
        		put("buckets_list" , new HashMap<String, Object>(){{
        			put("terms" , new HashMap<String, Object>(){{
        				put("field","T:A[CAT_TAXONOMY2012_ID]");
        				put("size",0);
        			}});
        			put("aggs" ,new HashMap<String, Object>(){{
        				for(String key : ExpressionBuilder.NormalizeViewKeys)
        				put(key,new HashMap<String, Object>(){{
        					put("sum", new HashMap<String, Object>(){{
        						put("field","C:D[@G]:" + key );
        					}});
        				}});
        			}});
        		}});
    		}});
    	}};
    	Changeable totalCountOut = new Changeable();
        Map<String, Object> response = ExpressionBuilder.ElasticGetIndexResponse(reduceService.interReduce.persist_ServiceConfig, searchDefinition, 0L, 0L, (long) Integer.MAX_VALUE, totalCountOut);
        // Path read: aggregations, then buckets_list, then its buckets array; each bucket's key is
        // the taxonomy id used as the result key.
        Stream<Map<String, Object>> buckets = StreamHelper.AsStream((ArrayList<Map<String, Object>>)((Map<String, Object>)((Map<String, Object>)response.get("aggregations")).get("buckets_list")).get("buckets")); 
        return buckets.ToDictionary(new Func1<Map<String, Object>, Integer>() {
			public Integer apply(Map<String, Object> item)
					throws Exception {
				return (Integer)item.get("key");
			}
		}, new Func1<Map<String, Object>, Map<String, Integer>>() {
			public Map<String, Integer> apply(
					final Map<String, Object> item) throws Exception {
				return StreamHelper.AsStream(ExpressionBuilder.NormalizeViewKeys)
							.ToDictionary(new Func1<String, String>() {
									public String apply(String key)
											throws Exception {
										return key;
									}
								}, new Func1<String, Integer>() {
									public Integer apply(String key)
											throws Exception {
										// Sums arrive as Double and are truncated, so a sum of
										// 12.7 is stored as 12.
										return ((Double)((Map<String, Object>)item.get(key)).get("value")).intValue();
									}
								});
			}
		});
    }
    
	/**
	 * Limit on distinct full-query keys; adding the 101st key evicts the oldest one.
	 */
	private int maxCountCacheFullListTaxoListRAW = 100;
	/**
	 * Full-query keys in insertion order; index 0 is the next to evict.
	 */
	private List<String> keysCacheFullListTaxoListRAW = new ArrayList<String>();
	/**
	 * Full-query key to {result index 0, all items regrouped so each parent's children sit
	 * together}.
	 */
	private Map<String, Object[]> cacheFullGroupListTaxoListRAW = new HashMap<String, Object[]>();
	/**
	 * Full-query key to the items in the order the service returned them, used to order children
	 * and to collect header ids.
	 */
	private Map<String, Object[]> cacheFullRawListTaxoListRAW = new HashMap<String, Object[]>();
	/**
	 * Full-query key to a map from page key (lengPage kept) to {grouped entry, page index to page
	 * list}.
	 */
	private Map<String, Map<String, Object[]>> cachePageSizeListTaxoListRAW = new HashMap<String, Map<String, Object[]>>();
	/**
	 * Original parms JSON to the full-query key it was built under, so eviction can find the
	 * per-parms entries derived from it.
	 */
	private Map<String, String> cacheJsonParmAndKeyMap = new HashMap<String, String>();
	/**
	 * Original parms JSON to {result index 0, one page as JSON}, the value handed to callers.
	 */
	private Map<String, Object[]> cacheJsonListTaxoList = new HashMap<String, Object[]>();
	/**
	 * Page key to {result index 0, page index to page JSON}.
	 */
	private Map<String, Object[]> cacheJsonListTaxoListRAW = new HashMap<String, Object[]>();
	/**
	 * Every taxonomy from an EVERYTHING fetch keyed by TAXONOMY_ID, used to find parent headers
	 * missing from a filtered result; null until first use.
	 */
	private Map<String, Object> fullTaxoListRAW = null;
	/**
	 * Guards all the cache fields above; each path into the private cache methods in this class
	 * holds it.
	 */
	private Object monitorJsonTaxoList = new Object();
	/**
	 * Resets all caches together under the monitor, so the next getCacheJsonListTaxoList refetches
	 * everything, including the full taxonomy lookup.
	 */
	public void clearCacheTaxoList() {
		synchronized(monitorJsonTaxoList) {
			keysCacheFullListTaxoListRAW.clear();
			cacheFullGroupListTaxoListRAW.clear();
			cacheFullRawListTaxoListRAW.clear();
			cachePageSizeListTaxoListRAW.clear();
			cacheJsonParmAndKeyMap.clear();
			cacheJsonListTaxoList.clear();
			cacheJsonListTaxoListRAW.clear();
			if(fullTaxoListRAW != null)
			fullTaxoListRAW = null;
		}
	}
    /**
     * Drops paging from parms so every page and page size of one query maps to one key;
     * {"keyword":"a","currPage":3,"lengPage":20} becomes the same JSON with currPage 0 and
     * lengPage 2147483647.
     */
    private String getKeyCacheFullGroupListTaxoList(String parms) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, Object> parmsObj = new ObjectMapper().readValue(parms, Map.class);
	    parmsObj.put("currPage", 0);
	    parmsObj.put("lengPage", Integer.MAX_VALUE);
	    return new ObjectMapper().writeValueAsString(parmsObj);
    }
    
    /**
     * Only currPage is overwritten here. lengPage stays part of this key, so every page of a query
     * shares one entry per page size.
     */
    private String getKeyCachePageGroupListTaxoList(String parms) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, Object> parmsObj = new ObjectMapper().readValue(parms, Map.class);
	    parmsObj.put("currPage", 0);
	    return new ObjectMapper().writeValueAsString(parmsObj);
    }
	/**
	 * Builds the grouped entry on the first request for a full-query key. Only the call that
	 * builds the entry records the parms-to-key link, and eviction relies on these links to drop
	 * per-parms entries.
	 */
	private Object[] getCacheFullGroupListTaxoListRAW(String parms) throws Exception {
		String key = getKeyCacheFullGroupListTaxoList(parms);
		if(!cacheFullGroupListTaxoListRAW.containsKey(key)) {
			putCacheFullGroupListTaxoListRAW(key);
			cacheJsonParmAndKeyMap.put(parms, key);
		}
		return cacheFullGroupListTaxoListRAW.get(key);
	}
	/**
	 * Fetches every item for the key in one request, since the key carries currPage 0 and lengPage
	 * Integer.MAX_VALUE, and stores both the raw order and a grouped order.
	 */
	private void putCacheFullGroupListTaxoListRAW(String key) throws Exception {
		Object[] results = GetTaxoListRAW(key, null);
		Map<String, Object> group = new HashMap<String, Object>();
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> listRAW = new ObjectMapper().readValue((String)results[1], ArrayList.class);
		cacheFullRawListTaxoListRAW.put(key ,StreamHelper.AsStream(listRAW).Select(new Func1<Map<String, Object>, Object>() {
			public Object apply(Map<String, Object> item)
					throws Exception {
				return item;
			}
		}).ToArray(new IntFunction<Object[]>() {
			public Object[] apply(int value) {
				return new Object[value];
			}
		}));
		// Groups by TAXONOMY_PARENT_ID; a top-level item (parent missing, empty or "-1") keys its
		// group by its own TAXONOMY_ID, so it lands with its children.
		for (Map<String, Object> item : listRAW) {
			String groupKey = (String)item.get("TAXONOMY_PARENT_ID");
			if(groupKey == null || groupKey.length() == 0 || groupKey.compareTo("-1") == 0)
				groupKey = (String)item.get("TAXONOMY_ID");
			if (!group.containsKey(groupKey))
				group.put(groupKey, new ArrayList<Map<String, Object>>());
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> list = (ArrayList<Map<String, Object>>)group.get(groupKey);
			list.add(item);
		}
		// Groups are appended in HashMap key order, so group order is unspecified, while items
		// inside a group keep the service order.
		List<Object> listWithHeader = new ArrayList<Object>();
		for (Object groupKeyObj : group.keySet()) {
			String groupKey = (String)groupKeyObj;
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> list = (List<Map<String, Object>>)group.get(groupKey);
			@SuppressWarnings("unused")
			Map<String, Object> parent = StreamHelper.AsStream(list).Where(new Func1<Map<String,Object>, Boolean>() {
				@Override
				public Boolean apply(Map<String,Object> item) throws Exception {
					String groupKey = (String)item.get("TAXONOMY_PARENT_ID");
					return groupKey == null || groupKey.length() == 0;
				}
			}).SingleOrDefault();
			listWithHeader.addAll(list);
		}
		// results[0] is carried along so each page can later be returned with it.
		cacheFullGroupListTaxoListRAW.put(key, new Object[] { results[0], listWithHeader } );
		keysCacheFullListTaxoListRAW.add(key);
		// Evict the oldest entry once the cache exceeds its limit
		if(maxCountCacheFullListTaxoListRAW < keysCacheFullListTaxoListRAW.size()) {
			String removeKey = keysCacheFullListTaxoListRAW.get(0);
			keysCacheFullListTaxoListRAW.remove(removeKey);
			cacheFullGroupListTaxoListRAW.remove(removeKey);
			cacheFullRawListTaxoListRAW.remove(removeKey);
			cachePageSizeListTaxoListRAW.remove(removeKey);
			// Matching parms are collected into an array before any removal, so the map is not
			// changed while it is being walked. Page entries are keyed by the page key, so that
			// key is recomputed from each parms.
			for(String jsonParm : StreamHelper.AsStream(cacheJsonParmAndKeyMap)
					.Where(new Func1<Entry<String,String>, Boolean>() {
						public Boolean apply(Entry<String, String> item)
								throws Exception {
							return item.getValue().compareTo(removeKey) == 0;
						}
					}).Select(new Func1<Entry<String,String>, String>() {
						public String apply(Entry<String, String> item)
								throws Exception {
							return item.getKey();
						}
					}).ToArray(new IntFunction<String[]>() {
						public String[] apply(int value) {
							return new String[value];
						}
					})) {
				cacheJsonParmAndKeyMap.remove(jsonParm);
				cacheJsonListTaxoList.remove(jsonParm);
				cacheJsonListTaxoListRAW.remove(getKeyCachePageGroupListTaxoList(jsonParm));
			}
		}
	}

/**
 * Returns {result index 0, JSON array of one page} for a parms JSON with keyword, filter, currPage
 * (1-based) and lengPage. The monitor serializes all cache reads and writes, including the service
 * calls made on a miss.
 */
public Object[] getCacheJsonListTaxoList(String parms) throws Exception {
	synchronized(monitorJsonTaxoList) {
		return getCacheJsonListTaxoListAction(parms);
	}
}
	private Object[] getCacheJsonListTaxoListAction(String parms) throws Exception {
		// Loaded once per cache lifetime: all taxonomies under group EVERYTHING, mapped by
		// TAXONOMY_ID, so a header can be found even when the current filter leaves it out.
		if(fullTaxoListRAW == null)
			fullTaxoListRAW = StreamHelper.AsStream((ArrayList<Map<String, Object>>)new ObjectMapper().readValue((String) this.GetTaxoListRAW("{\"filter\":\"EVERYTHING\",\"keyword\":\"\",\"lengPage\":9999999}", null)[1], ArrayList.class)).ToDictionary(new Func1<Map<String, Object>, String>() {
				public String apply(Map<String, Object> item)
						throws Exception {
					return (String)item.get("TAXONOMY_ID");
				}
			}, new Func1<Map<String, Object>, Object>() {
				public Object apply(Map<String, Object> item)
						throws Exception {
					return item;
				}
			});
		if (!cacheJsonListTaxoList.containsKey(parms)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> parmsObj = new ObjectMapper().readValue(parms, Map.class);
			// currPage is 1-based, so currPage 3 gives page index 2. If currPage is missing or not
			// an Integer, the cast throws and index 0 is kept.
			int pageIndex = 0;
	    	try {
				pageIndex = (int)parmsObj.get("currPage") - 1;
			} catch (Exception e) {}
			// All pages of one query and page size share this key, so their pages are serialized
			// once and later pages are read from the stored map.
			String key = getKeyCachePageGroupListTaxoList(parms);
			if (!cacheJsonListTaxoListRAW.containsKey(key)) {
				Object[] localPageSizeObjects = getCachePageSizeGroupListTaxoListRAW(parms);

				// Index 0 of the page-size entry is the grouped entry {result index 0, list}, so
				// [0][0] is the full fetch's result index 0.
				cacheJsonListTaxoListRAW.put(key, new Object[] { 
						((Object[])localPageSizeObjects[0])[0],
						StreamHelper.AsStream((Map<Integer, List<Object>>)localPageSizeObjects[1]).ToDictionary(new Func1<Entry<Integer, List<Object>>, Integer>() {
							public Integer apply(Entry<Integer, List<Object>> item)
									throws Exception {
								return item.getKey();
							}
						}, new Func1<Entry<Integer, List<Object>>, String>() {
							public String apply(Entry<Integer, List<Object>> item)
									throws Exception {
								return new ObjectMapper().writeValueAsString(item.getValue());
							}
						})
					});
				}
				Object[] jsonListTaxoListRAW = cacheJsonListTaxoListRAW.get(key);
				// A page index past the last page, or currPage 0 giving index -1, finds no page
				// and yields an empty JSON array.
				String list = ((Map<Integer, String>)jsonListTaxoListRAW[1]).get(pageIndex);
				cacheJsonListTaxoList.put(parms, new Object[] { jsonListTaxoListRAW[0], list == null?"[]": list });
			}
		return cacheJsonListTaxoList.get(parms);
	}
	
	/**
	 * Returns {grouped entry, page index to item list} for the query and page size in parms,
	 * building it on the first request. Two paging passes run over the same data, and the flags at
	 * the end decide which map is stored.
	 */
	private Object[] getCachePageSizeGroupListTaxoListRAW(String parms) throws Exception {
		String keyFull = getKeyCacheFullGroupListTaxoList(parms);
		String keySize = getKeyCachePageGroupListTaxoList(parms);
		if(!cachePageSizeListTaxoListRAW.containsKey(keyFull))
			cachePageSizeListTaxoListRAW.put(keyFull, new HashMap<String, Object[]>());
		Map<String, Object[]> localPageSizeObjects = cachePageSizeListTaxoListRAW.get(keyFull);
		if (!localPageSizeObjects.containsKey(keySize)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> parmsObj = new ObjectMapper().readValue(parms, Map.class);
        	// A missing or non-Integer lengPage keeps Integer.MAX_VALUE, which puts everything on
        	// page 0.
        	int pageSize = Integer.MAX_VALUE;
        	try {
				pageSize = (int)parmsObj.get("lengPage");
			} catch (Exception e) {}
			Object[] fullGroupListTaxoListRAW = getCacheFullGroupListTaxoListRAW(parms);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> fullGroupListTaxoList = (List<Map<String, Object>>)fullGroupListTaxoListRAW[1];
			// Top-level items, meaning the parent is missing, empty or "-1".
			Stream<Map<String, Object>> headerStream = StreamHelper.AsStream(fullGroupListTaxoList)
				.Where(new Func1<Map<String,Object>, Boolean>() {
					@Override
					public Boolean apply(Map<String, Object> item)
							throws Exception {
						String groupKey = (String)item.get("TAXONOMY_PARENT_ID");
						return groupKey == null || groupKey.length() == 0 || groupKey.compareTo("-1") == 0;
					}
				});
		    List<Map<String, Object>> fullGroupListTaxoListFlat = new ArrayList<Map<String, Object>>();

		    fullGroupListTaxoListFlat.addAll(fullGroupListTaxoList);
			// Top-level items by TAXONOMY_ID, the first place a group's header is looked up.
			Map<String, Object> groupHeaderMap = headerStream.ToDictionary(new Func1<Map<String, Object>, String>() {
				@Override
				public String apply(Map<String, Object> item)
						throws Exception {
					return (String)item.get("TAXONOMY_ID");
				}
			}, new Func1<Map<String, Object>, Object>() {
				@Override
				public Object apply(Map<String, Object> item)
						throws Exception {
					return item;
				}
			});
				
	        // Get-or-create for a page list, so a page exists before anything is added to it.
	        Func2<Map<Integer, List<Object>>, Integer, List<Object>> getCurrentPage = new Func2<Map<Integer, List<Object>>, Integer, List<Object>>() {
				@Override
				public List<Object> apply(
						Map<Integer, List<Object>> pageListMap,
						Integer currentPageIndex) throws Exception {
					if (!pageListMap.containsKey(currentPageIndex))
						pageListMap.put(currentPageIndex, new ArrayList<Object>());
					return pageListMap.get(currentPageIndex);
				}
			};
	        ArrayList<Map<String, Object>> headerInOrder = new ArrayList<Map<String, Object>>();
	        Map<String, ArrayList<Map<String, Object>>> itemsInHeader = new HashMap<String, ArrayList<Map<String, Object>>>();
	        // Paging in item order: each group's header is repeated at the start of a page
	        int currentPageIndex = 0;
	        int currentItemIndexInPage = 0;
	        Map<Integer, List<Object>> pageListMap = new HashMap<Integer, List<Object>>();
	        Map<String, Boolean> groupEnterMapForPage = new HashMap<String, Boolean>();
	        for(Map<String, Object> item: fullGroupListTaxoListFlat) {
	            if (!pageListMap.containsKey(currentPageIndex))
	            	pageListMap.put(currentPageIndex, new ArrayList<Object>());
	            List<Object> currentPage = getCurrentPage.apply(pageListMap, currentPageIndex);
	             // Only a "-1" parent is replaced by the item's own id here; an empty or null
	             // parent stays as the group key.
	             String groupKey = (String)item.get("TAXONOMY_PARENT_ID");
	            if (groupKey != null &&  groupKey.compareTo("-1") == 0)
	                groupKey = (String)item.get("TAXONOMY_ID");
	            if (!groupEnterMapForPage.containsKey(groupKey))
	            	groupEnterMapForPage.put(groupKey, false);
	            Object header = null;
	            if (!groupEnterMapForPage.get(groupKey)) {
	                header = groupHeaderMap.get(groupKey);
	                if (header == null && groupKey != null && groupKey.compareTo("-1") != 0)
	                	header = fullTaxoListRAW.get(groupKey);
	                // A header already on this page is removed and re-added, moving it to the end
	                // ahead of the items that follow.
	                if (header != null) {
						if (currentPage.contains(header))
	                    	currentPage.remove(header);
	                    currentPage.add(header);
	                    currentItemIndexInPage++;
	                }
	                groupEnterMapForPage.put(groupKey, true);
	                if (currentItemIndexInPage == pageSize) {
	                    currentItemIndexInPage = 0;
	                    groupEnterMapForPage.put(groupKey, false);
	                    currentPageIndex++;
	                }
	            }
                // The header item itself was added above, and the contains check keeps any item
                // from appearing twice on one page.
                if (item != header && !currentPage.contains(item)) {
                    currentPage.add(item);
                    currentItemIndexInPage++;
                }
	            // A full page resets the group flag, so the group's next item re-adds its header.
	            // With pageSize 3 and group H, a1, a2, a3, page 0 is [H, a1, a2] and page 1 is [H,
	            // a3].
	            if (currentItemIndexInPage == pageSize) {
                    currentItemIndexInPage = 0;
                    groupEnterMapForPage.put(groupKey, false);
                    currentPageIndex++;
	            }
	        }
	        Map<Integer, List<Object>> pageListMap_orderByItems = pageListMap;
	        Object[] listRAW = cacheFullRawListTaxoListRAW.get(getKeyCacheFullGroupListTaxoList(parms));
	        List<String> headerNoOrder = new ArrayList<String>();
	        // Collects distinct header ids in raw order: the parent's top-level item, else the
	        // parent from fullTaxoListRAW, else, for a "-1" parent, the item itself.
	        for(Object itemObj : listRAW) {
				@SuppressWarnings("unchecked")
	             Map<String, Object> item = (Map<String, Object>)itemObj;
	             String groupKey = (String)item.get("TAXONOMY_PARENT_ID");
	            Object header = null;
                header = groupHeaderMap.get(groupKey);
                if (header == null && groupKey != null &&  groupKey.compareTo("-1") != 0)
                	header = fullTaxoListRAW.get(groupKey);
                if (header == null && groupKey != null &&  groupKey.compareTo("-1") == 0)
                	header = item;
                if (header == null) {

                }
                else {
                	String key = (String)((Map<String, Object>)header).get("TAXONOMY_ID");
                	if(!headerNoOrder.contains(key))
                	headerNoOrder.add(key);
                }
	        }
	        // Fetch the headers again, sorted by the search service
	        @SuppressWarnings("unchecked")
			Map<String, Object> parmsObjRedirect = new ObjectMapper().readValue(parms, Map.class);
			// Same query and filter, but keyword "*", page 1 and no size limit, so the keyword
			// does not narrow the headers the ids query asks for.
			parmsObjRedirect.put("keyword", "*");
			parmsObjRedirect.put("currPage", 1);
			parmsObjRedirect.put("lengPage", Integer.MAX_VALUE);
			headerInOrder = (ArrayList<Map<String, Object>>)(Object)new ObjectMapper().readValue(
	        		(String)GetTaxoListRAW(new ObjectMapper().writeValueAsString(parmsObjRedirect),
	        				new HashMap<String, Object>(){{
	        					// Each header id is requested under two document id forms, with
	        					// the "CAT_TAXO_+" and "CAT_TX" prefixes; this map replaces the
	        					// manuId/taxoId term in GetTaxoListRAW.
	        					put("ids",new HashMap<String, Object>() {{
	        						Stream<String> headerNoOrderStream = StreamHelper.AsStream(headerNoOrder);
	        						put("values", headerNoOrderStream.Select(new Func1<String, String>() {
	        							@Override
	        							public String apply(String item)
	        									throws Exception {
	        								return "CAT_TAXO_+" + item;
	        							}
	        	        			}).Concat(headerNoOrderStream.Select(new Func1<String, String>() {
	        	        				@Override
	        	        				public String apply(String item)
	        	        						throws Exception {
	        	        					return "CAT_TX" + item;
	        	        				}
	        	        			}))._items);
	        					}});
	        				}
	        	})[1], ArrayList.class);
	        // Files each raw item under its parent's id in raw order; a top-level item with parent
	        // "-1" gets an entry even when it has no children.
	        for(Object itemObj : listRAW) {
				@SuppressWarnings("unchecked")
	            Map<String, Object> item = (Map<String, Object>)itemObj;
	            String groupKey = (String)item.get("TAXONOMY_PARENT_ID");
	            if (groupKey != null &&  groupKey.compareTo("-1") != 0) {
	            	@SuppressWarnings("unchecked")
					Map<String, Object> itemAsHeader = (Map<String, Object>)fullTaxoListRAW.get(groupKey);
	            	String key = null;
	            	if(itemAsHeader != null)
	            	 key = (String)itemAsHeader.get("TAXONOMY_ID");
	                if(itemAsHeader != null && groupKey.compareTo(key) == 0) {
	                    if (!itemsInHeader.containsKey(key))
	                    	itemsInHeader.put(key, new ArrayList<Map<String, Object>>());
	                    itemsInHeader.get(key).add(item);
	                }
	            }
	            if (groupKey != null && groupKey.compareTo("-1") == 0) {
	            	@SuppressWarnings("unchecked")
					Map<String, Object> itemAsHeader = (Map<String, Object>)fullTaxoListRAW.get((String)item.get("TAXONOMY_ID"));
	            	String key = (String)itemAsHeader.get("TAXONOMY_ID");
	                if (!itemsInHeader.containsKey(key))
	                	itemsInHeader.put(key, new ArrayList<Map<String, Object>>());
	            }
	        }
	        // Paging in header order: each header is followed by its items
	        int currentPageIndexByHeaders = 0;
            int currentItemIndexInPageByHeaders = 0;
            Map<Integer, List<Object>> pageListMapByHeaders = new HashMap<Integer, List<Object>>();
            Map<String, Boolean> groupEnterMapForPageByHeaders = new HashMap<String, Boolean>();
	        // Headers come in search order; a header the ids query did not return is absent here,
	        // and so are its children.
	        for (Map<String, Object> header: headerInOrder) {
	            String groupKey = (String)header.get("TAXONOMY_ID");
	            if (!groupEnterMapForPageByHeaders.containsKey(groupKey))
	            	groupEnterMapForPageByHeaders.put(groupKey, false);
	            List<Object> currentPage = getCurrentPage.apply(pageListMapByHeaders, currentPageIndexByHeaders);
	            if (!groupEnterMapForPageByHeaders.get(groupKey)) {
	                currentPage.add(header);
	                groupEnterMapForPageByHeaders.put(groupKey, true);
	                currentItemIndexInPageByHeaders++;
	            }
                // With pageSize 3, header H1 with children c1, c2, c3 and then H2 with none: page
                // 0 is [H1, c1, c2], then c3 re-adds H1, giving page 1 [H1, c3, H2].
                if (currentItemIndexInPageByHeaders == pageSize) {
                    currentItemIndexInPageByHeaders = 0;
                    groupEnterMapForPageByHeaders.put(groupKey, false);
                    currentPageIndexByHeaders++;
                }
                String key = groupKey;
                // A header with no filed children iterates an empty list and takes only its own
                // slot.
                for(Map<String, Object> item:itemsInHeader.containsKey(groupKey)? itemsInHeader.get(key):new ArrayList<Map<String, Object>>(){}) {
                    String itemGroupKey = (String)item.get("TAXONOMY_PARENT_ID");
                    // itemGroupKey is the child's TAXONOMY_PARENT_ID. It equals the header's id
                    // because itemsInHeader only files children under a matching id, so this reads
                    // the flag set for the header above.
                    if (!groupEnterMapForPageByHeaders.get(itemGroupKey)) {
                    	// The page is fetched again because the page index may have moved on since
                    	// currentPage was last taken.
                    	currentPage = getCurrentPage.apply(pageListMapByHeaders, currentPageIndexByHeaders);
                        currentPage.add(header);
                        currentItemIndexInPageByHeaders++;
                        groupEnterMapForPageByHeaders.put(itemGroupKey, true);
                        if (currentItemIndexInPageByHeaders == pageSize) {
                            currentItemIndexInPageByHeaders = 0;
                            groupEnterMapForPageByHeaders.put(itemGroupKey, false);
                            currentPageIndexByHeaders++;
                        }
                    }
                    currentPage = getCurrentPage.apply(pageListMapByHeaders, currentPageIndexByHeaders);
                    currentPage.add(item);
                    currentItemIndexInPageByHeaders++;
                    if (currentItemIndexInPageByHeaders == pageSize) {
                        currentItemIndexInPageByHeaders = 0;
                        groupEnterMapForPageByHeaders.put(itemGroupKey, false);
                        currentPageIndexByHeaders++;
                    }
                }
	        }
	        Map<Integer, List<Object>> pageListMap_orderByHeaders = pageListMapByHeaders;
			// isOrderByHeaders is the negation of isOrderByItems, so exactly one map is stored
			// under keySize; with isOrderByItems false it is the header-ordered map.
			boolean isOrderByItems = false;
			boolean isOrderByHeaders = !isOrderByItems;
	        if (isOrderByItems)
	        	localPageSizeObjects.put(keySize, new Object[] { fullGroupListTaxoListRAW, pageListMap_orderByItems });
	        if (isOrderByHeaders)
	        	localPageSizeObjects.put(keySize, new Object[] { fullGroupListTaxoListRAW, pageListMap_orderByHeaders });
		}

		// On a hit this returns the stored entry without any service call.
		return cachePageSizeListTaxoListRAW.get(keyFull).get(keySize);
	}
}
