/*
 * Builds word statistics for "spell" strings. It pages every T value out of an Elasticsearch index
 * and splits each one into words. It then inverts that into a map from each word to the spells
 * that contain it, and counts for each spell how many spells hold all of its words (AND) along
 * with a partial per-word tally (OR). The counters can be written to a padded text file, and read
 * back from that file or from a database table. Changeable objects serve as out parameters. The
 * expected order is mapWordSpliting, then mapWordGrouping, then mapSpellCounters, then
 * writeCounters2File.
 */
package com.belravan.UX.elastic;

import com.belravan.UX.elastic.config.DTO.ServiceConfig;
import com.belravan.UX.inter.RequestItem;
import com.belravan.UX.search.ElasticSearchSplitter;
import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.StringHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Customize
{
	// <editor-fold desc="// Method ES related ...">
	public static Map<String, String[]> mapWordSpliting(ServiceConfig serviceConfig) throws Exception
	{
		// A positive maxFetchSize caps how many hits are processed; zero disables the cap, so the
		// loop then ends only on an empty page.
		long maxFetchSize = 0L;
		long theFetchSize = 0L;
		
		int pageIndex = 0;
		// Each request asks for a page of 10,000 hits. pageIndex goes up by one after each page.
		int pageSize = 10000;
		
		Map<String, String[]> map = new HashMap<String, String[]>(); 
		
		while (true)
		{
			if (maxFetchSize > 0L && maxFetchSize < theFetchSize) break;
			
			Changeable totalCountOut = new Changeable();
			// The request body is a query_string of "*" over field T, so it matches the documents
			// in the index that have T.
			Map<String, Object> response = ElasticSearchSplitter.ElasticGetIndexResponse(serviceConfig.ElasticAPIUrls,
					new Delegate.Func<String>(){public String apply() throws Exception
					{return "{\n" +
    "    \"query\": {\n" +
    "        \"filtered\": {\n" +
    "            \"query\": {\n" +
    "                \"query_string\": {\n" +
    "                    \"query\": \"*\",\n" +
    "                    \"fields\": [\n" +
    "                        \"T\"\n" +
    "                    ]\n" +
    "                }\n" +
    "            }\n" +
    "        }\n" +
    "    }\n" +
"}";}},
					pageIndex, pageSize, 0L, totalCountOut);
			@SuppressWarnings("unchecked")
			ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) ((Map<String, Object>)response.get("hits")).get("hits");
			
			if (items.size() == 0) break;
			
			for (Map<String, Object> item : items)
			{
				if (maxFetchSize > 0L && maxFetchSize < theFetchSize) break;
				
				String spell = (String)((Map<String, Object>)item.get("_source")).get("T");
				
				// The same spell may come back many times, but it is split only once. theFetchSize
				// still counts every hit.
				mapWordSpliting(map, spell);
				
				theFetchSize ++;
			}
			
			pageIndex ++;
		}
		return map;
	}
	
	public static void mapWordSpliting(Map<String, String[]> map, String[] spells) throws Exception
	{
		for (String spell : spells)
		{
			mapWordSpliting(map, spell);
		}
	}
	
	public static void mapWordSpliting(Map<String, String[]> map, String spell) throws Exception
	{
		// The first split stored for a spell is kept. Later calls with the same spell change
		// nothing.
		if (!map.containsKey(spell))
		{
			map.put(spell, StringHelper.Split(spell));
		}
	}

	/**
	 * Inverts the split map. Example: {"a b":[a,b], "b c":[b,c]} gives a:["a b"], b:["a b","b c"],
	 * c:["b c"]. A word repeated inside one spell adds that spell to the word's list twice.
	 */
	public static Map<String, List<String>> mapWordGrouping(Map<String, String[]> wordSplitingMap) throws Exception
	{
		Map<String, List<String>> map = new HashMap<String, List<String>>(); 
		
		for (String spell : wordSplitingMap.keySet())
		{
			for (String word : wordSplitingMap.get(spell))
			{
				if (!map.containsKey(word))
				{
					map.put(word, new ArrayList<String>());
				}
				map.get(word).add(spell);
			}
		}
		return map;
	}
	
	/**
	 * Every word of spell must be a key in wordGroupingMap, and every spell listed there must be
	 * in wordSplitingMap; otherwise a NullPointerException is thrown. Counters start at 0 the
	 * first time a spell is seen and are only incremented after that.
	 */
	public static void mapSpellCounters(
			Map<String, String[]> wordSplitingMap, 
			Map<String, List<String>> wordGroupingMap,
			Map<String, Long> spellANDCounterMap, 
			Map<String, Long> spellORCounterMap,
			String spell) throws Exception
	{
		if (!spellANDCounterMap.containsKey(spell))
		{
			spellANDCounterMap.put(spell, 0L);
		}
		if (!spellORCounterMap.containsKey(spell))
		{
			spellORCounterMap.put(spell, 0L);
		}
		
		String[] wordSet = wordSplitingMap.get(spell); // Split All Words in One Spell.

		for (String word : wordSet)
		{
			for (String spellWithWord : wordGroupingMap.get(word))
			{
				// Tests whether the candidate spellWithWord contains every word of spell. The
				// candidate is reached once for each word of spell that it shares.
				boolean isContainsWordAll = true;
				
				for (String wordWithWord : wordSet)
				{
					boolean isContainsWordOne = false;
					
					for (String wordWithSpellWithWord: wordSplitingMap.get(spellWithWord))
					{
						if (wordWithSpellWithWord.compareTo(wordWithWord) == 0)
						{
							isContainsWordOne = true;
							break;
						}
					}
					
					if (!isContainsWordOne)
					{
						isContainsWordAll = false;
						break;
					}
					
					// OR grows once for each word of spell matched before the first missing word,
					// so it counts a matched prefix. Example: for spell "a b" with candidates "a
					// b" (reached twice) and "b c", OR is 2+2+0 = 4 and AND is 2.
					spellORCounterMap.put(spell, spellORCounterMap.get(spell)+1);
				}
				
				if (isContainsWordAll)
				{
					// A candidate that holds all the words is reached once per word of spell, so
					// AND is inflated by the word count. fixSpellCounters divides that back out.
					spellANDCounterMap.put(spell, spellANDCounterMap.get(spell)+1);
				}
			}
		}
	}
	
	/**
	 * Uses integer division by the spell's word count, so AND 2 for a two-word spell becomes 1. OR
	 * is left as counted. A spell that splits into zero words makes this line throw an
	 * ArithmeticException.
	 */
	public static void fixSpellCounters(
			Map<String, String[]> wordSplitingMap, 
			Map<String, List<String>> wordGroupingMap,
			Map<String, Long> spellANDCounterMap, 
			Map<String, Long> spellORCounterMap) throws Exception
	{
		for (String spell : spellANDCounterMap.keySet())
		{
			spellANDCounterMap.put(spell, spellANDCounterMap.get(spell)/wordSplitingMap.get(spell).length);
		}
	}
	
	/**
	 * Runs the per-spell count for every distinct spell, then corrects AND. Both out values are
	 * Map<String, Long>.
	 */
	public static void mapSpellCounters(Map<String, String[]> wordSplitingMap, Map<String, List<String>> wordGroupingMap, 
			Changeable spellANDCounterMapOut, Changeable spellORCounterMapOut) throws Exception
	{
		Map<String, Long> spellANDCounterMap = new HashMap<String, Long>();
		Map<String, Long> spellORCounterMap = new HashMap<String, Long>();

		for (String spell : wordSplitingMap.keySet())
		{
			mapSpellCounters(wordSplitingMap, wordGroupingMap, spellANDCounterMap, spellORCounterMap, spell);
		}

		// AND counters are counted once per word of the spell, so divide them back
		fixSpellCounters(wordSplitingMap, wordGroupingMap, spellANDCounterMap, spellORCounterMap); 
		
		spellANDCounterMapOut.Value = spellANDCounterMap;
		spellORCounterMapOut.Value = spellORCounterMap;
	}

	/**
	 * Writes three lines per spell: a "1>>>>>" name line, a "1.1.1>>>>>" AND line and a
	 * "1.1.2>>>>>" OR line. The markers go through PadLeft to width 15, and readCountersFile trims
	 * each line, so any padding is tolerated. Every AND key must also be in the OR map.
	 */
	public static void writeCounters2File(Map<String, Long> spellANDCounterMap, Map<String, Long> spellORCounterMap, 
			String filePath) throws Exception
	{
		File file = new File(filePath);
		// Deletes any existing file before opening it in append mode, so the output starts empty.
		if(file.exists()) file.delete();
        FileWriter fstream = new FileWriter(filePath, true);
		
		BufferedWriter out = new BufferedWriter(fstream);
		
		Set<String> spellSet = spellANDCounterMap.keySet();
		
		for(String spell : spellSet)
		{
			out.write(StringHelper.PadLeft("1>>>>>", 15));
			out.write(spell);
			out.newLine();
			
			out.write(StringHelper.PadLeft("1.1.1>>>>>", 15));
			out.write(spellANDCounterMap.get(spell).toString());
			out.newLine();

			out.write(StringHelper.PadLeft("1.1.2>>>>>", 15));
			out.write(spellORCounterMap.get(spell).toString());
			out.newLine();
		}
		
		out.close();
	}
	
	/**
	 * Merges counters from the file and then from the table. Table values overwrite file values
	 * for the same spell. A failure in either source is swallowed, so the result can be empty
	 * maps. The values are Double, not the Long used when counting.
	 */
	public static void readCountersAll(ServiceConfig serviceConfig, 
			Delegate.Func<TermDbContext> factorTermDbContext,
			Changeable spellANDCounterMapOut, Changeable spellORCounterMapOut) throws Exception
	{
		Map<String, Double> spellANDCounterMap = new HashMap<String, Double>(); 
		Map<String, Double> spellORCounterMap = new HashMap<String, Double>();
		
		try
		{
			Changeable spellANDCounterMapOutLocal = new Changeable();
			Changeable spellORCounterMapOutLocal = new Changeable();
			
			readCountersFile(serviceConfig, spellANDCounterMapOutLocal, spellORCounterMapOutLocal);
			
			spellANDCounterMap.putAll((Map<String, Double>)spellANDCounterMapOutLocal.Value);
			spellORCounterMap.putAll((Map<String, Double>)spellORCounterMapOutLocal.Value);
		}
		catch(Exception ex)
		{
			// A missing counters file is ignored.
		}
		
		try
		{
			Changeable spellANDCounterMapOutLocal = new Changeable();
			Changeable spellORCounterMapOutLocal = new Changeable();
			
			readCountersTable(serviceConfig, factorTermDbContext, spellANDCounterMapOutLocal, spellORCounterMapOutLocal);
			
			spellANDCounterMap.putAll((Map<String, Double>)spellANDCounterMapOutLocal.Value);
			spellORCounterMap.putAll((Map<String, Double>)spellORCounterMapOutLocal.Value);
		}
		catch(Exception ex)
		{
			// A missing counters table is ignored.
		}
		spellANDCounterMapOut.Value = spellANDCounterMap;
		spellORCounterMapOut.Value = spellORCounterMap;
	}
	
	/**
	 * Runs the SQL stored under instruction "CountersDictSqlc". The row callback maps TITLE_ID to
	 * TITLE_SCORE in the AND map only, so the OR map from the table is always empty.
	 */
	public static void readCountersTable(ServiceConfig serviceConfig, 
			Delegate.Func<TermDbContext> factorTermDbContext,
			Changeable spellANDCounterMapOut, Changeable spellORCounterMapOut) throws Exception
	{
		Map<String, Double> spellANDCounterMap = new HashMap<String, Double>(); 
		Map<String, Double> spellORCounterMap = new HashMap<String, Double>();
		
		Delegate.Action1<ResultSet> method = new Delegate.Action1<ResultSet>() 
		{
			public void apply(ResultSet resultSet) throws Exception
			{
				spellANDCounterMap.put(resultSet.getString("TITLE_ID"), resultSet.getDouble("TITLE_SCORE") + 0.0);
			}
		};
		
        factorTermDbContext.apply().getObjectContext().ExecuteStoreQueryAsResultSet
        (
	        new RequestItem("", null),
			serviceConfig.SourceConfig.Instructions.get("CountersDictSqlc"),
	        null, null, null, method, null
	    );

		spellANDCounterMapOut.Value = spellANDCounterMap;
		spellORCounterMapOut.Value = spellORCounterMap;
	}
	
	public static void readCountersFile(ServiceConfig serviceConfig, 
			Changeable spellANDCounterMapOut, Changeable spellORCounterMapOut) throws Exception
	{
		readCountersFile(serviceConfig.SourceConfig.Instructions.get("CountersDictFile"), spellANDCounterMapOut, spellORCounterMapOut);
	}

	/**
	 * Parses the layout written by writeCounters2File. Marker lines give the AND or OR value for
	 * the current spell, and any other line is name text.
	 */
	public static void readCountersFile(String filePath, 
			Changeable spellANDCounterMapOut, Changeable spellORCounterMapOut) throws Exception
	{
		Map<String, Double> spellANDCounterMap = new HashMap<String, Double>(); 
		Map<String, Double> spellORCounterMap = new HashMap<String, Double>();
		
		BufferedReader br = new BufferedReader(new FileReader(filePath));
		
		String spell = "";
		boolean isValueChecked = false;
		String line;
	    try
	    {
		    while ((line = br.readLine()) != null) 
		    {
		    	String trimmed = line.trim();
	    	
		    	if(trimmed.startsWith("1.1.1>>>>>"))
		    	{
		    		// A written Long such as "2" parses as 2.0. A malformed number throws a
		    		// NumberFormatException, and readCountersAll then drops all file results.
		    		spellANDCounterMap.put(spell, Double.parseDouble(trimmed.substring("1.1.1>>>>>".length())));
		    		isValueChecked = true;
		    		continue;
		    	}
		    	if(trimmed.startsWith("1.1.2>>>>>"))
		    	{
		    		spellORCounterMap.put(spell, Double.parseDouble(trimmed.substring("1.1.2>>>>>".length())));
		    		isValueChecked = true;
		    		continue;
		    	}
	    	
		    	// The text after a "1>>>>>" marker is taken trimmed. A line without a marker is
		    	// taken as-is, surrounding whitespace included.
		    	String key = trimmed.startsWith("1>>>>>") ? trimmed.substring("1>>>>>".length()) : line;
	    	
		        // isValueChecked is never reset once set. Before the first value line, name lines
		        // are joined with no separator ("foo" then "bar" gives "foobar"). After it, each
		        // name line replaces spell.
		        if(isValueChecked)
		        {
		        	spell = key;
		        }
		        else
		        {
		        	spell = spell + key;
		        }
		    }
	    }
	    finally
	    {
	    	br.close();
	    }
	    spellANDCounterMapOut.Value = spellANDCounterMap;
	    spellORCounterMapOut.Value = spellORCounterMap;
	}

	
	/**
	 * Groups keys by their value into mapOut (value to keys) and returns the distinct values in
	 * ascending order. Example: {x:3, y:1, z:3} gives mapOut {1:[y], 3:[x,z]} and returns [1, 3].
	 */
	public static Long[] sortByValue(Map<String, Long> mapIn, Changeable mapOutOut) throws Exception
	{
		Map<Long, List<String>> mapOut = new HashMap<Long, List<String>>();
		
		for (String key : mapIn.keySet())
		{
			Long value = mapIn.get(key);
			if (!mapOut.containsKey(value))
			{
				mapOut.put(value, new ArrayList<String>());
			}
			mapOut.get(value).add(key);
		}
		mapOutOut.Value = mapOut;
		
		// Copies the value set into a Long[] through StreamHelper, with an array factory sized by
		// the count it is given.
		Long[] sorted = StreamHelper.AsStream(mapOut.keySet()).ToArray(new IntFunction<Long[]>() {public Long[] apply(int value){return new Long[value];}});
		Arrays.sort(sorted);
		return sorted;
	}
	
	// </editor-fold>
}
