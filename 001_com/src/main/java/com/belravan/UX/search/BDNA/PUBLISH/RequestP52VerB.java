/*
 * Turns the grouped search hits behind a question into a flat JSON list of software entries with
 * their counters. GetMajorFormattedByGroupedWithSummary starts from
 * BDNAPUBLISHSplitter.GetClausedByGrouped. It regroups each category's tagged hits by AntiClair
 * and gives each group routing terms and a counter map built by BDNAPUBLISHSplitter.GetSummaryMap.
 * The groups are then sorted by usage counters. ResponseWithJson first gets a key and the grouped
 * hits from RequestP52.RequestMeta and passes them through that formatter. It then turns every
 * sample into an ordered map of fixed name attributes and counter sub-attributes, and serializes
 * the array with Jackson.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.search.SampleByDomain;
import com.belravan.UX.search.SampleBySummary;
import com.belravan.UX.search.SummaryByMapping;
import com.belravan.UX.search.TagUnion2;
import com.belravan.UX.search.config.DTO.ServiceConfig;
import com.belravan.sys.tools.Delegate.Func;
import com.belravan.sys.tools.Delegate.Func1;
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

/**
 * Has only static methods and no fields; all intermediate state lives in locals of each call.
 */
public class RequestP52VerB
{

    /**
     * For every category key returned by GetClausedByGrouped, builds a summary whose Samples are
     * that category's MappedTags regrouped by AntiClair, and whose SummaryMap is copied from the
     * splitter result. The returned map keeps the splitter's keys, so callers look samples up by
     * the same category key they started with. Any exception thrown by the splitter or inside a
     * lambda propagates, as the method declares throws Exception.
     */
    public static Map<String, RequestP52VerB_CounterSampleBySummary> GetMajorFormattedByGroupedWithSummary(ServiceConfig serviceConfig, String key, Map<String, SampleBySummary> grouped) throws Exception
    {
        // The splitter does the selection work from the caller's key and grouped hits; everything
        // below only reshapes its output.
        Map<String, SummaryByMapping> clausedByGrouped = BDNAPUBLISHSplitter.GetClausedByGrouped(serviceConfig, key, grouped);
        // ToDictionary keeps each entry's key as is and builds the value with the anonymous
        // summary below, whose double-brace initializer fills the public fields during
        // construction.
        return StreamHelper.AsStream(clausedByGrouped).ToDictionary(new Func1<Map.Entry<String, SummaryByMapping>, String>()
        {
            @Override
            public String apply(Map.Entry<String, SummaryByMapping> g)
            {
                return g.getKey();
            }
        }, new Func1<Map.Entry<String, SummaryByMapping>, RequestP52VerB_CounterSampleBySummary>()
        {
            @Override
            public RequestP52VerB_CounterSampleBySummary apply(Map.Entry<String, SummaryByMapping> g) throws Exception
            {
                return new RequestP52VerB_CounterSampleBySummary()
                {
                    {
                        // Two tags fall into the same sample when the first element of their
                        // JointTag arrays has the same AntiClair; later JointTag elements play no
                        // part in grouping.
                        Samples = StreamHelper.AsStream(g.getValue().MappedTags)
                                .GroupBy(new Func1<TagUnion2<SampleByDomain[], Map<String, Object>>, String>()
                                {
                                    @Override
                                    public String apply(TagUnion2<SampleByDomain[], Map<String, Object>> claused)
                                    {
                                        return StreamHelper.AsStream(claused.JointTag).First().AntiClair;
                                    }
                                }).Select(new Func1<IGrouping<String, TagUnion2<SampleByDomain[], Map<String, Object>>>, RequestP52VerB_CounterSampleByDomain>()
                                {
                                    @Override
                                    public RequestP52VerB_CounterSampleByDomain apply(IGrouping<String, TagUnion2<SampleByDomain[], Map<String, Object>>> gg) throws Exception
                                    {
                                        return new RequestP52VerB_CounterSampleByDomain()
                                        {
                                            {
                                                AntiClair = gg.Key();
                                                // Routers come only from the first tag of the group
                                                // and the first SampleByDomain in its JointTag: the
                                                // values of that entry's Clairs map become the
                                                // array, so other tags of the same group add no
                                                // routers.
                                                Routers = StreamHelper.AsStream(StreamHelper.AsStream(StreamHelper.AsStream(gg).First().JointTag).First().Clairs)
                                                        .Select(new Func1<Map.Entry<String, Map<String, Object>>, Map<String, Object>>() {
                                                            @Override
                                                            public Map<String, Object> apply(Map.Entry<String, Map<String, Object>> clair) throws Exception {
                                                                return clair.getValue();
                                                            }
                                                        })
                                                        .Select(new Func1<Map<String, Object>, Map<String, Object>>() {
                                                            @Override
                                                            public Map<String, Object> apply(Map<String, Object> joinUnion) throws Exception {
                                                                return joinUnion;
                                                            }
                                                        })
                                                        .ToArray(new IntFunction<Map<String, Object>[]>()
                                                        {
                                                            @Override
                                                            public Map<String, Object>[] apply(int value) {
                                                                // Java cannot create a generic array directly, so a
                                                                // raw Map array is allocated and used as Map<String,
                                                                // Object>[].
                                                                return new Map[value];
                                                            }
                                                        });
                                                // Unlike Routers, Clairs draws on every tag in the
                                                // group: each tag's UserToken "_source" map is
                                                // collected and passed to GetSummaryMap, whose
                                                // Map<String, Integer> result is the counter map
                                                // used for sorting and output.
                                                Clairs = BDNAPUBLISHSplitter.GetSummaryMap(StreamHelper.AsStream(gg)
                                                        .Select(new Func1<TagUnion2<SampleByDomain[], Map<String, Object>>, Map<String, Object>>() {
                                                            @Override
                                                            public Map<String, Object> apply(TagUnion2<SampleByDomain[], Map<String, Object>> claused) throws Exception {
                                                                // The cast only checks for a Map: a non-map
                                                                // "_source" raises ClassCastException here, while a
                                                                // missing one passes through as null.
                                                                return (Map<String, Object>) claused.UserToken.get("_source");
                                                            }
                                                        })
                                                        .ToArray(new IntFunction<Map<String, Object>[]>()
                                                        {
                                                            @Override
                                                            public Map<String, Object>[] apply(int value) {
                                                                return new Map[value];
                                                            }
                                                        }));
                                            }
                                        };
                                    }
                                })
                                // order by the used/installed/purchased counters, highest first
                                .OrderBy(new Func1<RequestP52VerB_CounterSampleByDomain, Map<String, Integer>>()
                                {
                                    // The comparer receives each sample's Clairs map together with
                                    // the three global counter names; the array this OrderBy
                                    // returns is then flipped by Reverse.
                                    @Override
                                    public Map<String, Integer> apply(RequestP52VerB_CounterSampleByDomain summarized)
                                    {
                                        return summarized.Clairs;
                                    }
                                }, BDNAPUBLISHSplitter.FactorCounterGroupComparer(new String[]{
                                                "COUNT:DOMAIN[@@@GLOBAL]:USED",
                                                "COUNT:DOMAIN[@@@GLOBAL]:INSTALLED",
                                                "COUNT:DOMAIN[@@@GLOBAL]:PURCHASED"
                                        }),
                                        new IntFunction<RequestP52VerB_CounterSampleByDomain[]>()
                                        {
                                            @Override
                                            public RequestP52VerB_CounterSampleByDomain[] apply(int value) {
                                                return new RequestP52VerB_CounterSampleByDomain[value];
                                            }
                                        })
                                .Reverse()
                                .ToArray(new IntFunction<RequestP52VerB_CounterSampleByDomain[]>() {
                                    @Override
                                    public RequestP52VerB_CounterSampleByDomain[] apply(int value) {
                                        return new RequestP52VerB_CounterSampleByDomain[value];
                                    }
                                });
                        // SummaryMap belongs to the whole category, so every sample of that
                        // category shares the same summary object.
                        SummaryMap = g.getValue().SummaryMap;
                    }
                };
            }
        });
    }

    /**
     * Returns "{}" when RequestMeta yields no key. Otherwise it returns a JSON array, possibly
     * empty, with one object per sample across all categories, and each category's samples stay in
     * their sorted order.
     */
    public static String ResponseWithJson(ServiceConfig serviceConfig, String question) throws Exception {
        // RequestMeta fills grouped as an out-parameter; its Value is read back below as the
        // category-to-SampleBySummary map.
        Changeable grouped = new Changeable();
        String key;
        {
            key = RequestP52.RequestMeta(serviceConfig, question, grouped);
            // A null or empty key means nothing matched the question, so the method stops before
            // any formatting.
            if (StringHelper.IsNullOrEmpty(key))
                return "{}";
        }

        Map<String, RequestP52VerB_CounterSampleBySummary> formatted = RequestP52VerB.GetMajorFormattedByGroupedWithSummary(serviceConfig, key, (Map<String, SampleBySummary>) grouped.Value);

        if (StringHelper.IsNullOrEmpty(key))
            return "{}";

        // Symbols missing from InterfaceSymbolTranslates are emitted unchanged; for example, with
        // an empty table, "[CAT_SW_PRODUCT]" appears literally as an attribute name.
        final Map<String, String> symbolTranslates = serviceConfig.ResponseConfig.InterfaceSymbolTranslates;
        Func1<String, String> transSymbol = new Func1<String, String>()
                {
                    @Override
                    public String apply(String input) {
                        return symbolTranslates.containsKey(input) ? symbolTranslates.get(input) : input;
                    }
                };

        // Fixed set and order of name attributes: every output object gets exactly these five
        // NameAttributes entries, whether or not the sample has a router for them.
        String[] nameDomainKeys = new String[]{
                "[CAT_MANUFACTURER]",
                "[CAT_SW_PRODUCT]",
                "[CAT_SW_VERSION]",
                "[CAT_SW_VERSION_GROUP]",
                "[CAT_SW_EDITION]" };

        // Carries the category key from the SelectMany step to the following Select, where it is
        // read as CatagoryName.
        Changeable definedLoc = new Changeable();
        LinkedHashMap<String, Object>[] result = StreamHelper.AsStream(formatted.keySet())
                .SelectMany(new Func1<String, Stream<RequestP52VerB_CounterSampleByDomain>>() {
                    @Override
                    public Stream<RequestP52VerB_CounterSampleByDomain> apply(String defined) throws Exception {
                        definedLoc.Value = defined;
                        return StreamHelper.AsStream(formatted.get(defined).Samples);
                    }
                }).Select(new Func1<RequestP52VerB_CounterSampleByDomain, LinkedHashMap<String, Object>>() {
                    @Override
                    public LinkedHashMap<String, Object> apply(final RequestP52VerB_CounterSampleByDomain item) throws Exception {
                        return new LinkedHashMap<String, Object>() {
                            {
                                // Id and CatagoryId are always 0, and Description and every Link
                                // are always empty; only names, values and counters vary between
                                // objects.
                                put("Id", 0);
                                put("CatagoryId", 0);
                                put("CatagoryName", transSymbol.apply((String) definedLoc.Value));
                                put("Name", item.AntiClair);
                                put("Description", "");
                                // The anonymous Func is invoked immediately, so NameAttributes
                                // holds the finished array, not a function.
                                put("NameAttributes", new Func<LinkedHashMap<String, Object>[]>() {
                                    @Override
                                    public LinkedHashMap<String, Object>[] apply() throws Exception{
                                        // Each router contributes one DOMAIN-to-TERM pair; DOMAIN
                                        // is read with toString(), so a router without a DOMAIN
                                        // value throws NullPointerException.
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
                                        return StreamHelper.AsStream(nameDomainKeys)
                                                    .Select(new Func1<String, LinkedHashMap<String, Object>>() {
                                                        @Override
                                                        public LinkedHashMap<String, Object> apply(final String d) throws Exception {
                                                            return new LinkedHashMap<String, Object>() {
                                                                {
                                                                    put("Name", transSymbol.apply(d));
                                                                    // Example: routers [{DOMAIN:"[CAT_SW_PRODUCT]",
                                                                    // TERM:"office"}] produce five entries, where only
                                                                    // the product entry has Value "office" and the other
                                                                    // four have Value null.
                                                                    put("Value", namedBag.containsKey(d) ? namedBag.get(d) : null);
                                                                    put("Link", "");
                                                                }
                                                            };
                                                        }
                                                    })
                                                    .ToArray(new IntFunction<LinkedHashMap<String, Object>[]>() {
                                                        @Override
                                                        public LinkedHashMap<String, Object>[] apply(int value) {
                                                            return new LinkedHashMap[value];
                                                        }
                                                    });

                                    }
                                }.apply());

                                // Each Clairs entry becomes a {Name, Value} pair holding the
                                // translated counter name and its integer count. The array is
                                // wrapped in a stream only to reach its _items collection, which
                                // is copied into an ArrayList for serialization.
                                put("SubAttributes", new ArrayList(StreamHelper.AsStream(StreamHelper.AsStream(item.Clairs)
                                        .Select(new Func1<Map.Entry<String, Integer>, LinkedHashMap<String, Object>>() {
                                            @Override
                                            public LinkedHashMap<String, Object> apply(final Map.Entry<String, Integer> counter) throws Exception {
                                                return new LinkedHashMap<String, Object>() {
                                                    {
                                                        put("Name", transSymbol.apply(counter.getKey()));
                                                        put("Value", counter.getValue());
                                                    }
                                                };
                                            }
                                        })
                                        .ToArray(new IntFunction<LinkedHashMap<String, Object>[]>() {
                                            @Override
                                            public LinkedHashMap<String, Object>[] apply(int value) {
                                                return new LinkedHashMap[value];
                                            }
                                        }))._items));
                            }
                        };
                    }
                }).ToArray(new IntFunction<LinkedHashMap<String, Object>[]>() {
                    @Override
                    public LinkedHashMap<String, Object>[] apply(int value) {
                        return new LinkedHashMap[value];
                    }
                });
        // Jackson writes each LinkedHashMap in insertion order, so the JSON keys appear in the
        // order they were put above.
        return new ObjectMapper().writeValueAsString(result);
    }

}
