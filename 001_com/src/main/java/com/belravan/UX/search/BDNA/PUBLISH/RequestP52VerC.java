/*
 * Produces a flat JSON list of software entries whose fields are chosen per category by
 * configuration. The key and grouped hits come from RequestP52.RequestMeta or, when a limit key is
 * given, from BDNAPUBLISHSplitter.ReduceDefinition followed by FilterByKey for that key.
 * RequestP52VerB.GetMajorFormattedByGroupedWithSummary then regroups and sorts the hits. Each
 * sample becomes one LinkedHashMap with its translated category plus only the name terms and
 * counters that InterfaceOutputDomainMap lists for that category. The array is serialized with
 * Jackson.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.search.SampleBySummary;
import com.belravan.UX.search.config.DTO.DomainConfig;
import com.belravan.UX.search.config.DTO.ServiceConfig;
import com.belravan.sys.tools.Delegate.Func;
import com.belravan.sys.tools.Delegate.Func1;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.StringHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class RequestP52VerC
{
    /**
     * Without a limit key, the category key is looked up from the question.
     */
    public static String ResponseWithJson(ServiceConfig serviceConfig, String question) throws Exception {
        return ResponseWithJson(serviceConfig, question, null);
    }

    /**
     * A non-null limitKey skips RequestMeta and is used directly as the key; an empty limitKey
     * returns "{}" before any search work.
     */
    public static String ResponseWithJson(ServiceConfig serviceConfig, String question, String limitKey) throws Exception {
        Changeable grouped = new Changeable();
        String key;
        {
            key = (limitKey == null)
                    ? RequestP52.RequestMeta(serviceConfig, question, grouped)
                    : limitKey;
            if (StringHelper.IsNullOrEmpty(key))
                return "{}";
        }

        // With a limit key, grouped has not been filled yet, so the hits are fetched here:
        // ReduceDefinition fills reduced from the question, and FilterByKey then uses reduced and
        // the key to fill grouped.
        if(limitKey != null){
            Func<String> factorQuestion = RequestP52.FactorQuestion(question);
            Changeable reduced = new Changeable();
            BDNAPUBLISHSplitter.ReduceDefinition(serviceConfig, factorQuestion, reduced);
            BDNAPUBLISHSplitter.FilterByKey(serviceConfig, RequestP52.FactorQuestion(question), limitKey, reduced, grouped);
        }

        Map<String, RequestP52VerB_CounterSampleBySummary> formatted = RequestP52VerB.GetMajorFormattedByGroupedWithSummary(serviceConfig, key, (Map<String, SampleBySummary>) grouped.Value);

        if (StringHelper.IsNullOrEmpty(key))
            return "{}";

        // Symbols with no entry in InterfaceSymbolTranslates pass through untranslated.
        final Map<String, String> symbolTranslates = serviceConfig.ResponseConfig.InterfaceSymbolTranslates;
        Func1<String, String> transSymbol = new Func1<String, String>()
        {
            @Override
            public String apply(String input) {
                return symbolTranslates.containsKey(input) ? symbolTranslates.get(input) : input;
            }
        };


        // outputAdditionMap lists, per category, which name domains and counters may appear in
        // that category's output objects.
        Map<String, DomainConfig> outputCategoryMap = serviceConfig.SymbolConfig.DomainClusterOutputDefineMap.get(key);
        Map<String, List<String>> outputAdditionMap = serviceConfig.ResponseConfig.InterfaceOutputDomainMap;
        LinkedHashMap<String, Object>[] result = StreamHelper.AsStream(formatted.keySet())
                .SelectMany(new Func1<String, Stream<Object[]>>() {
                    @Override
                    public Stream<Object[]> apply(final String defined) throws Exception {
                        // Each sample is paired with its category key in an Object[], so the next
                        // step knows the category without shared state.
                        return StreamHelper.AsStream(formatted.get(defined).Samples)
                                .Select(new Func1<RequestP52VerB_CounterSampleByDomain, Object[]>(){
                                    @Override
                                    public Object[] apply(RequestP52VerB_CounterSampleByDomain r) throws Exception{
                                        return new Object[]{ defined, r };
                                    }
                                });
                    }
                }).Select(new Func1<Object[], LinkedHashMap<String, Object>>() {
                    @Override
                    public LinkedHashMap<String, Object> apply(Object[] values) throws Exception
                    {
                        final String definedLoc = (String) values[0];
                        final RequestP52VerB_CounterSampleByDomain item = (RequestP52VerB_CounterSampleByDomain) values[1];

                        DomainConfig _outputDomainConfig = outputCategoryMap.get(definedLoc);
                        List<String> _outputAdditionConfig = outputAdditionMap.get(definedLoc);

                        final DomainConfig outputDomainConfig = (_outputDomainConfig == null) ? new DomainConfig(null, new String[0]) : _outputDomainConfig;
                        // A category missing from InterfaceOutputDomainMap gets an empty list, so
                        // its objects carry only CATEGORY.
                        final List<String> outputAdditionConfig = (_outputAdditionConfig == null) ? new ArrayList<String>() : _outputAdditionConfig;

                        LinkedHashMap<String, Object> flatMap = new LinkedHashMap<String, Object>()
                        {
                            {
                                // CATEGORY is put first, so it leads every JSON object.
                                put("CATEGORY", transSymbol.apply(definedLoc));

                                // Same DOMAIN-to-TERM lookup as in the name attributes: a router
                                // without DOMAIN throws NullPointerException.
                                final Map<String, Object> namedBag = StreamHelper.AsStream(item.Routers)
                                        .ToDictionary(new Func1<Map<String, Object>, String>() {
                                            @Override
                                            public String apply(Map<String, Object> p) {
                                                return p.get("DOMAIN").toString();
                                            }
                                        }, new Func1<Map<String, Object>, Object>() {
                                            @Override
                                            public Object apply(Map<String, Object> p) {
                                                return p.get("TERM");
                                            }
                                        });
                                // Name fields follow the order of InterfaceOutputItems, but each
                                // is written only when the category's list also names it; its
                                // value is the router TERM, or null when no router has that
                                // DOMAIN.
                                for(final String key: serviceConfig.ResponseConfig.InterfaceOutputItems)
                                {
                                    // Counting matches with Where and testing for a size above 0
                                    // means one exact compareTo match is enough; duplicate list
                                    // entries change nothing.
                                    if(0 < StreamHelper.AsStream(outputAdditionConfig)
                                            .Where(new Func1<String, Boolean>(){
                                                @Override
                                                public Boolean apply(String dd)throws Exception{
                                                    return dd.compareTo(key) == 0;
                                                }
                                            })._items.size())
                                        put(transSymbol.apply(key), namedBag.containsKey(key) ? namedBag.get(key) : null);
                                }
                                // Counters come after the name fields, in Clairs iteration order,
                                // and are filtered by the same list. Example: the list
                                // ["[CAT_SW_PRODUCT]", "COUNT:DOMAIN[@@@GLOBAL]:USED"], with
                                // product also in InterfaceOutputItems, a router TERM "office" and
                                // USED 12, gives {CATEGORY, "[CAT_SW_PRODUCT]":"office",
                                // "COUNT:DOMAIN[@@@GLOBAL]:USED":12} when no names are translated.
                                // If two names translate to the same key, put replaces the earlier
                                // value but keeps its position.
                                for(final Map.Entry<String, Integer> counter: StreamHelper.AsStream(item.Clairs)._items)
                                {
                                    final String key = counter.getKey();
                                    if(0 < StreamHelper.AsStream(outputAdditionConfig)
                                            .Where(new Func1<String, Boolean>(){
                                                @Override
                                                public Boolean apply(String dd)throws Exception{
                                                    return dd.compareTo(key) == 0;
                                                }
                                            })._items.size())
                                        put(transSymbol.apply(key), counter.getValue());
                                }
                            };
                        };
                        return flatMap;
                    }
                }).ToArray(new IntFunction<LinkedHashMap<String, Object>[]>() {
                    @Override
                    public LinkedHashMap<String, Object>[] apply(int value) {
                        return new LinkedHashMap[value];
                    }
                });

        // Jackson keeps each map's insertion order, so the JSON fields appear as built above.
        return new ObjectMapper().writeValueAsString(result);
    }
}
