/*
 * Builds the JSON request bodies this search layer sends to Elasticsearch, as nested maps and Map
 * arrays, and runs configured SQL command groups. The reduce-filter path runs
 * factorReduceFilterExpr0, then factorReduceFilterExpr2, then factorReduceFilterDefinition0 and
 * factorReduceFilterDefinition1, which produce OR and range clauses per domain, counter and tag
 * key. GetSerialExpression then appends those clauses under an and or or key, changing the root
 * map in place. Extra raw filters gathered by RefAPIAddiFilterGateway are merged in under
 * _ROOT_AND_MASHUP_. The query path wraps a question or a given query in a filtered query and adds
 * a sort or script scoring, and GetQueryDefinitionWithBalanceSort first runs two one-hit searches
 * to find score maxima. The SQL helpers pick commands from the configured instructions by prefix
 * and database type key, substitute placeholders and run them one by one, while the formatting
 * helpers switch between Oracle and a bracket-quoting dialect on the same key.
 */
package com.belravan.UX.elastic.BDNA.PUBLISH;

import MiriRio.TextResources;

import com.belravan.UX.elastic.config.DTO.QueriesCache4Index;
import com.belravan.UX.elastic.config.DTO.ServiceConfig;
import com.belravan.UX.inter.RequestItem;
import com.belravan.UX.inter.RequestParms;
import com.belravan.UX.search.ElasticSearchSplitter;
import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.UX.search.config.DTO.ElasticAPIUrls;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.Net.WebClient;
import com.belravan.sys.tools.StringHelper;
import com.belravan.sys.tools.Web.Helpers.Json;
import com.belravan.utils.LogUtil;
import com.belravan.utils.ObjectAccessor;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

public class ExpressionBuilder {
    public static String[] DefaultFilterPrefixByCtrGroup1 = new String[]{"T:A[ISNEGATIVEID]", "C:D[@G]:"};

    public static String DefaultQueryGrpWithGrpOperator = "and";

    public static String[] ReduceNameSetAsSerialView = new String[]
            {"MANUFACTURER", "SOFTWARE", "TAXONOMY", "USER", "REPORT", "HARDWARE", "CPU", "SYSTEM"};

    public static String[] NormalizeViewKeys = new String[]
            {"USED", "INSTALLED", "DEPLOYED", "PURCHASED"};

    /**
     * Replaces every occurrence of the three-character marker AAA with a single backslash, so
     * aAAAb becomes a\b. A null question throws NullPointerException.
     */
    public static String EscapeQuestion(String question) {
        return question.replace("AAA", "\\");
    }

    /**
     * A missing key gives an empty array. A key that is present with a null value also gives an
     * empty array, through the overload below.
     */
    public static String[] CompileAPIParamValueGroup(Map<String, Object> parmsObj, String key) throws Exception {
        return parmsObj.containsKey(key) ? CompileAPIParamValueGroup(parmsObj.get(key)) : new String[0];
    }

    /**
     * Normalizes a request parameter to a String array by its exact runtime class. Null gives an
     * empty array, a String gives a one-element array, and an ArrayList gives its items, each cast
     * to String. Anything else, including other List classes or ArrayList subclasses, is cast
     * straight to String[] and throws ClassCastException if it is not one. A non-String item
     * inside the ArrayList also throws at its cast.
     */
    public static String[] CompileAPIParamValueGroup(Object value) throws Exception {
        return value == null ? new String[0]
                : value.getClass() == String.class ? new String[]{(String) value}
                : value.getClass() == ArrayList.class ?
                StreamHelper.AsStream(((ArrayList<Object>) value).toArray()).
                        Select(new Delegate.Func1<Object, String>() {
                            @Override
                            public String apply(Object item) throws Exception {
                                return (String) item;
                            }
                        }).ToArray(new IntFunction<String[]>() {
                    @Override
                    public String[] apply(int value) {
                        return new String[value];
                    }
                })
                : (String[]) value;
    }

    /**
     * Narrows the requested TPVertical values to those the index status reports as subscribed and
     * adds four fixed values. It then writes the list back into parmsObj and turns each value into
     * a VC_ATTR_ key, which GenAPIAddiFilterRootGroups appends as one OR group under
     * _ROOT_AND_MASHUP_. Example: requested [A, Z] with subscribed [A, B] keeps [A]. Requested [Z]
     * alone keeps nothing, so the whole subscribed list [A, B] is used instead. The returned map
     * is additionRawFilter itself, or a new map when it was null.
     */
    public static Map<String, Object> RefAPIAddiFilterGateway(Map<String, Object> parmsObj,
                                                              Map<String, Object> additionRawFilter,
                                                              ServiceConfig serviceConfig) throws Exception {
        // A request without TPVertical starts from an empty list, which always leads to the
        // subscribed-list fallback below.
        List<String> TPVertical = parmsObj.containsKey("TPVertical") ? (ArrayList<String>) parmsObj.get("TPVertical") : new ArrayList<String>();

        Map<String, Object> indexStatusMap = BDNAPUBLISHSplitter.RetrieveSystemStatus(serviceConfig);
        // When the status map lacks the subscribed key, the allow-list is empty. Every requested
        // value is then dropped and the fallback list is empty too, so only the four fixed values
        // remain.
        final List<String> TPVertical_limits = indexStatusMap.containsKey("BDNA_N_ES_TPVertialSUBSCRIBED") ? (ArrayList<String>) indexStatusMap.get("BDNA_N_ES_TPVertialSUBSCRIBED") : new ArrayList<String>();
        TPVertical = StreamHelper.AsStream(TPVertical).Where(new Delegate.Func1<String, Boolean>() {
            @Override
            public Boolean apply(String item) throws Exception {
                return TPVertical_limits.contains(item);
            }
        }).ToList();
        TPVertical = TPVertical.size() == 0 ? TPVertical_limits : TPVertical;
        //各领域必须可以有
        TPVertical.add("MCSYS");
        TPVertical.add("MCUSER");
        TPVertical.add("MCRPO");
        TPVertical.add("MCCPU");
        parmsObj.put("TPVertical", TPVertical);

        // The group name becomes part of each generated key, so value A in group TPVertical gives
        // the key VC_ATTR_TPVertical_A.
        String[] groups = new String[]{"TPVertical"};
        for (String grp : groups) {
            if (parmsObj.containsKey(grp)) {
                Map<String, Object> identification = null;
                Object parms = parmsObj.get(grp);
                // A map value keeps its entries' values under prefixed keys. The ArrayList branch
                // below maps each prefixed item to 1, and a value of any other class throws.
                if (parms.getClass() == Map.class) {
                    identification = StreamHelper.AsStream((Map<String, Object>) parms).ToDictionary(new Delegate.Func1<Map.Entry<String, Object>, String>() {
                        @Override
                        public String apply(Map.Entry<String, Object> item) throws Exception {
                            return "VC_ATTR_" + grp + "_" + item.getKey(); //前缀加到key之前
                        }
                    }, new Delegate.Func1<Map.Entry<String, Object>, Object>() {
                        @Override
                        public Object apply(Map.Entry<String, Object> item) throws Exception {
                            return item.getValue();
                        }
                    });
                } else if (parms.getClass() == ArrayList.class) {
                    // Each list item becomes a key with the value 1, so MCSYS gives
                    // VC_ATTR_TPVertical_MCSYS mapped to 1.
                    identification = StreamHelper.AsStream((ArrayList<String>) parms).ToDictionary(new Delegate.Func1<String, String>() {
                        @Override
                        public String apply(String item) throws Exception {
                            return "VC_ATTR_" + grp + "_" + item;
                        }
                    }, new Delegate.Func1<String, Object>() {
                        @Override
                        public Object apply(String item) throws Exception {
                            return 1;
                        }
                    });
                } else {
                    throw new Exception("Parameter group parse failed.");
                }
                // The same additionRawFilter map is passed back in, so each group adds to what
                // earlier groups built.
                additionRawFilter = GenAPIAddiFilterRootGroups(identification, additionRawFilter);
            }
        }
        return additionRawFilter;
    }

    /**
     * @param parmsObj            each pair will relate to:  and:[ or:[[ATTR1]] ]
     * @param additionRawFilter
     * @return each pair will relate to:  _ROOT_AND_MASHUP_:[[ATTR1]]
     * @throws Exception
     */
    private static Map<String, Object> GenAPIAddiFilterRootGroups(Map<String, Object> parmsObj, Map<String, Object> additionRawFilter) throws Exception {
        additionRawFilter = additionRawFilter == null ? new HashMap<String, Object>() : additionRawFilter;
        // The mashup array starts empty so that the concatenation below always has a Map array to
        // read.
        if (!additionRawFilter.containsKey("_ROOT_AND_MASHUP_"))
            additionRawFilter.put("_ROOT_AND_MASHUP_", new Map[0]);

        // Keys that start with VC_ATTR but have no following underscore, such as VC_ATTR1, each
        // become a separate AND term on the field T:A[@SWC]:VC_ATTR1. Keys produced by
        // RefAPIAddiFilterGateway all carry the underscore, so they go to the OR group below
        // instead. Keys without the VC_ATTR start are ignored by both streams.
        Stream<Map<String, Object>> additionRawFilterANDTerm = StreamHelper.AsStream(parmsObj.keySet()).
                Where(new Delegate.Func1<String, Boolean>() {
                    @Override
                    public Boolean apply(String key) throws Exception {
                        return key.startsWith("VC_ATTR") && !key.startsWith("VC_ATTR_");

                    }
                }).Select(new Delegate.Func1<String, Map<String, Object>>() {
            @Override
            public Map<String, Object> apply(final String key) throws Exception {
                return new HashMap<String, Object>() {{
                    put("T:A[@SWC]:" + key, parmsObj.get(key));
                }};
            }
        });

        // Every VC_ATTR_ key gives one clause under the same prefixed field name. These clauses
        // are ORed together later, so a document matching any one of them passes.
        final Stream<Map<String, Object>> additionRawFilterOrGroup = StreamHelper.AsStream(parmsObj.keySet()).
                Where(new Delegate.Func1<String, Boolean>() {
                    @Override
                    public Boolean apply(String key) throws Exception {
                        return key.startsWith("VC_ATTR_");
                    }
                }).Select(new Delegate.Func1<String, Map<String, Object>>() {
            @Override
            public Map<String, Object> apply(final String key) throws Exception {
                return new HashMap<String, Object>() {{
                    put("T:A[@SWC]:" + key, parmsObj.get(key));
                }};
            }
        });
        //[ @AND ][[ATTR1], [[ATTR-OR1],[ATTR-OR2]]]
        additionRawFilter.put("_ROOT_AND_MASHUP_", StreamHelper.AsStream((Map<String, Object>[]) additionRawFilter.get("_ROOT_AND_MASHUP_"))
                .Concat(additionRawFilterANDTerm)
                .Select(new Delegate.Func1<Map<String, Object>, Map<String, Object>>() {
                    public Map<String, Object> apply(final Map<String, Object> item) throws Exception {
                        return new HashMap<String, Object>() {{
                            if (item.containsKey("or") || item.containsKey("and")) putAll(item);
                            else put("term", item);
                        }     };
                    }
                })
                .Concat(StreamHelper.AsStream(new ArrayList<Map<String, Object>>() {{
                    // A null root makes GetORExpression build a fresh {or:[...]} map. Each clause
                    // inside it is wrapped as {term: clause}.
                    Map<String, Object> orGroupExpression = ExpressionBuilder.GetORExpression(null, additionRawFilterOrGroup.Select(new Delegate.Func1<Map<String, Object>, Map<String, Object>>() {
                        @Override
                        public Map<String, Object> apply(final Map<String, Object> item) throws Exception {
                            return new HashMap<String, Object>() {{
                                put("term", item);
                            }};
                        }
                    }).ToArray(new IntFunction<Map<String, Object>[]>() {
                        public Map<String, Object>[] apply(int value) {
                            return new Map[value];
                        }
                    }));
                    if (orGroupExpression != null) add(orGroupExpression);
                }})).ToArray(new IntFunction<Map<String, Object>[]>() {
                    public Map<String, Object>[] apply(int value) {
                        return new Map[value];
                    }
                }));

        return additionRawFilter;
    }

    /**
     * True only when the array holds the exact, case-sensitive value MY_ENVIRONMENT. A null array
     * gives false.
     */
    public static boolean CompileIsReduceByNormalize(final String[] reduceNameForCounterView) throws Exception {
        return reduceNameForCounterView == null ? false
                : StreamHelper.AsStream(reduceNameForCounterView).Any(new Delegate.Func1<String, Boolean>() {
            public Boolean apply(String item) {
                return item.compareTo("MY_ENVIRONMENT") == 0;
            }
        });
    }

    /**
     * Indexes one document through the DefaultPutRule URL, with zero counts and N/A text under the
     * COUNT, SCORE and SORT field names, and returns the response's created flag. If that flag is
     * absent, the cast to boolean throws NullPointerException on unboxing.
     */
    public static boolean InitMappingViaShadowData(ElasticAPIUrls elasticAPIUrls) throws Exception {
        WebClient wc = ElasticSearchSplitter.FactorElasticWebClient();
        Map<String, Object> response = Json.Decode(
                wc.UploadString(elasticAPIUrls.DefaultPutRule,
                        "{\n" +
                                "   \"TERM\": \"N/A\",\n" +
                                "   \"COUNT:DOMAIN[@@@GLOBAL]:USED\":      0,\n" +
                                "   \"COUNT:DOMAIN[@@@GLOBAL]:INSTALLED\": 0,\n" +
                                "   \"COUNT:DOMAIN[@@@GLOBAL]:PURCHASED\": 0,\n" +
                                "   \"SCORE:DOMAIN[@@@GLOBAL]:WORDHOT\":  0,\n" +
                                "   \"SORT:DOMAIN:SCORE:WORDHOT\":  \"N/A\",\n" +
                                "   \"SORT:DOMAIN:COUNT:TERMSRC\":  \"N/A\",\n" +
                                "   \"COUNT:DOMAIN[@@@GLOBAL]:TERMSRC\":   0\n" +
                                "}"));
        return (boolean) response.get("created");
    }

    public static boolean InitMappingWithExactMatch(ElasticAPIUrls elasticAPIUrls) throws Exception {
        WebClient wc = ElasticSearchSplitter.FactorElasticWebClient();
        Map<String, Object> response = Json.Decode(
                wc.UploadString(elasticAPIUrls.DefaultPutRule + "_mapping",
                        "{\n" +
                                "        \"" + elasticAPIUrls.IndexTypeSymbol + "\" : {\n" +
                                "            \"properties\" : {\n" +
                                "                \"T:A[REPORT_ID]\" : { \"type\": \"string\", \"index\" : \"not_analyzed\" },\n" +
                                "                \"Prefix_1\" :       { \"type\": \"string\", \"index\" : \"not_analyzed\" },\n" +
                                "                \"Prefix_2\" :       { \"type\": \"string\", \"index\" : \"not_analyzed\" },\n" +
                                "                \"Prefix_3\" :       { \"type\": \"string\", \"index\" : \"not_analyzed\" },\n" +
                                "                \"Prefix_4\" :       { \"type\": \"string\", \"index\" : \"not_analyzed\" },\n" +
                                "                \"Prefix_5\" :       { \"type\": \"string\", \"index\" : \"not_analyzed\" }, \n" +
                                "                \"T:A[@SWC]:VC_ATTR1\" :       { \"type\": \"string\", \"index\" : \"not_analyzed\" }, \n" +
                                "                \"T:A[@SWC]:VC_ATTR_E1\" :       { \"type\": \"string\", \"index\" : \"not_analyzed\" } \n" +
                                "            }\n" +
                                "        }\n" +
                                "}"));
        return (boolean) response.get("acknowledged");
    }

    /**
     * Sends an index body to ElasticIndexRule whose mappings section declares only the field T, as
     * a not_analyzed string under the IndexTypeSymbol type. The acknowledged flag is returned the
     * same way as above.
     */
    public static boolean InitMappingWithWildcard(ElasticAPIUrls elasticAPIUrls) throws Exception {
        WebClient wc = ElasticSearchSplitter.FactorElasticWebClient();
        Map<String, Object> response = Json.Decode(
                wc.UploadString(elasticAPIUrls.ElasticIndexRule,
                        "{\n" +
                                "    \"mappings\" : {\n" +
                                "        \"" + elasticAPIUrls.IndexTypeSymbol + "\" : {\n" +
                                "            \"properties\" : {\n" +
                                "                \"T\" : { \"type\": \"string\", \"index\" : \"not_analyzed\" }\n" +
                                "            }\n" +
                                "        }\n" +
                                "    }\n" +
                                "}"));
        return (boolean) response.get("acknowledged");
    }

    /**
     * @param reduceKeyForDomainAND     NULL     <DOMAIN or ALL>
     * @param reduceKeySetForCountersAND
     * @param reduceKeySetForAddiTagsAND
     * @param additionRawFilter
     * @return
     * @throws Exception
     */
    public static Map<String, Object> factorReduceFilterExpr2(
            final ServiceConfig serviceConfig,
            boolean isALLDomainSet,
            Map<String, Object> rootFilter,
            final String reduceKeyForDomainAND,   //   NULL     <DOMAIN or ALL>
            final String[] reduceKeySetForCountersAND,    //   0d[...]  { *}
            final String[] reduceKeySetForAddiTagsAND,    //   0d[...]  { *}
            final String[] reduceNameForDomainSetForALL,
            final Map<String, String[]> reduceKeySetMapForCountersByName,    //   0d[...]  { *}
            final Map<String, String[]> reduceKeySetMapForAddiTagsByName,    //   0d[...]  { *}
            Map<String, Object> additionRawFilter )
            throws Exception {

        // The reduce clauses come first. For ALL there is one AND group per domain name; otherwise
        // there are the flat domain, counter and tag OR clauses of the single domain.
        Map<String, Object>[] reduceFilterDefinition = factorReduceFilterDefinition0(
                serviceConfig,
                isALLDomainSet,
                reduceKeyForDomainAND,
                reduceKeySetForCountersAND,
                reduceKeySetForAddiTagsAND,
                reduceNameForDomainSetForALL,
                reduceKeySetMapForCountersByName,
                reduceKeySetMapForAddiTagsByName);

        // Both mashup arrays are read out before the copy below removes their keys, so they can be
        // placed separately. The _ARRAY_MASHUP_ items sit beside the reduce clauses, while
        // _ROOT_AND_MASHUP_ is attached after the top-level expression is built.
        Map<String, Object>[] _ARRAY_MASHUP_ = null;
        Map<String, Object>[] _ROOT_AND_MASHUP_ = null;
        if (!(additionRawFilter == null)) {
            if (additionRawFilter.containsKey("_ARRAY_MASHUP_")) {
                _ARRAY_MASHUP_ = (Map<String, Object>[]) additionRawFilter.get("_ARRAY_MASHUP_");
            }
            if (additionRawFilter.containsKey("_ROOT_AND_MASHUP_")) {
                _ROOT_AND_MASHUP_ = (Map<String, Object>[]) additionRawFilter.get("_ROOT_AND_MASHUP_");
            }
        }
        final Map<String, Object>[] final_ARRAY_MASHUP_ = _ARRAY_MASHUP_;
        final Map<String, Object>[] final__ROOT_AND_MASHUP__ = _ROOT_AND_MASHUP_;
        Map<String, Object>[] combinedFilterDefinition =

                StreamHelper.AsStream(reduceFilterDefinition)
                        .Concat(StreamHelper.AsStream(new ArrayList<Map<String, Object>>() {{
                            if (additionRawFilter != null) {
                                // A copy is used so the caller's additionRawFilter keeps its
                                // mashup keys. The copy, with both mashup keys removed, becomes
                                // one more clause after the _ARRAY_MASHUP_ items.
                                Map<String, Object> finalAdditionRawFilter = new HashMap<String, Object>();
                                finalAdditionRawFilter.putAll(additionRawFilter);
                                if (!(final_ARRAY_MASHUP_ == null))
                                    addAll(StreamHelper.AsStream(final_ARRAY_MASHUP_)._items);

                                finalAdditionRawFilter.remove("_ARRAY_MASHUP_");
                                finalAdditionRawFilter.remove("_ROOT_AND_MASHUP_");
                                add(finalAdditionRawFilter);
                            }
                        }}))
                        .ToArray(new IntFunction<Map<String, Object>[]>() {
                            public Map<String, Object>[] apply(int value) {
                                return new Map[value];
                            }
                        })
        ;
        // For ALL the clauses are ORed, otherwise they are ANDed. Both paths write into rootFilter
        // itself when it is not null, so the caller's map is filled in place. With no clauses at
        // all, rootFilter is returned unchanged.
        Map<String, Object> filter = null;
        if (isALLDomainSet) {
            filter = GetORExpression(rootFilter, combinedFilterDefinition);
        } else {
            filter = GetANDExpression(rootFilter, combinedFilterDefinition);
        }

        // Root-AND items must hold for every alternative. Under ALL they are appended to each
        // inner group of the OR; in the AND case they join the same and array. Example for ALL:
        // {or:[{and:[d1]},{and:[d2]}]} with root item r becomes {or:[{and:[d1,r]},{and:[d2,r]}]}.
        if (!(final__ROOT_AND_MASHUP__ == null)) {
            if (isALLDomainSet) {
                filter = InjectInnerExpression(filter, final__ROOT_AND_MASHUP__);
            } else {
                filter = GetANDExpression(filter, final__ROOT_AND_MASHUP__);
            }
        }

        return filter;
    }

    /**
     * Returns null for the ALL case (null, empty or ALL), so callers get no single domain key. Any
     * other name is mapped through InterfaceSymbolTranslates, or passed through unchanged when the
     * map has no entry. Example: with a translation a to b, a gives b and c gives c.
     */
    public static String TranslateReduceKeyForDomainByName(ServiceConfig serviceConfig, String reduceNameAsSerialView) throws Exception {
        final Map<String, String> symbolTranslates = serviceConfig.ResponseConfig.InterfaceSymbolTranslates;
        Delegate.Func1<String, String> transSymbol = new Delegate.Func1<String, String>() {
            public String apply(String input) {
                return symbolTranslates.containsKey(input) ? symbolTranslates.get(input) : input;
            }
        };

        boolean isALLDomainSet = GetIsALLDomainSet(reduceNameAsSerialView);
        //仅处理非DomainSet的单项目
        return isALLDomainSet ? null : transSymbol.apply(reduceNameAsSerialView);
    }

    /**
     * Translates element by element in order, keeping the array length. ALL, empty and null
     * entries become null elements of the result.
     */
    public static String[] TranslateReduceKeySetForDomainByName(final ServiceConfig serviceConfig, String[] reduceNameSetForDomain) throws Exception {
        return StreamHelper.AsStream(reduceNameSetForDomain)
                .Select(new Delegate.Func1<String, String>() {
                    @Override
                    public String apply(String item) throws Exception {
                        return TranslateReduceKeyForDomainByName(serviceConfig, item);
                    }
                })
                .ToArray(new IntFunction<String[]>() {
                    @Override
                    public String[] apply(int value) {
                        return new String[value];
                    }
                });
    }

    /**
     * Uses the same lookup-or-pass-through as above, but against SourceConfig.ConfigItemKeyMap.
     * There is no ALL check, so ALL is looked up like any other name.
     */
    public static String TranslateSourceKeyForDomainByName(ServiceConfig serviceConfig, String reduceNameAsSerialView) throws Exception {
        final Map<String, String> symbolTranslates = serviceConfig.SourceConfig.ConfigItemKeyMap;
        Delegate.Func1<String, String> transSymbol = new Delegate.Func1<String, String>() {
            public String apply(String input) {
                return symbolTranslates.containsKey(input) ?  symbolTranslates.get(input) : input ;
            }
        };

        return transSymbol.apply(reduceNameAsSerialView);
    }

    //处理所有DCT查询的特例
    public static boolean GetIsALLDomainSet(String reduceKeyForDomain){
        // Case-sensitive: null, empty and exactly ALL count as the all-domains case, so all or All
        // do not.
        return reduceKeyForDomain == null || reduceKeyForDomain.compareTo("") == 0 ? true : reduceKeyForDomain.compareTo("ALL") == 0;
    }

    /**
     *
     * @param serviceConfig
     * @param reduceKeyForDomainAND   NULL <DOMAIN or ALL>   DomainTypeName
     * @param reduceKeySetForCountersAND
     * @param reduceKeySetForAddiTagsAND
     * @param reduceNameForDomainSetForALL    ALL (1st Level of OR) -> DOMAIN type name set
     * @param reduceKeySetMapForCountersByName
     * @param reduceKeySetMapForAddiTagsByName
     * @param additionRawFilter
     * @return
     * @throws Exception
     */
    public static Map<String, Object> factorReduceFilterExpr0(
            final ServiceConfig serviceConfig,
            final String reduceKeyForDomainAND,          //   NULL     <DOMAIN or ALL>  DomainTypeName
            final String[] reduceKeySetForCountersAND,    //   0d[...]  { *}
            final String[] reduceKeySetForAddiTagsAND,

            final String[] reduceNameForDomainSetForALL,
            final Map<String, String[]> reduceKeySetMapForCountersByName,    //   0d[...]  { *}
            final Map<String, String[]> reduceKeySetMapForAddiTagsByName,    //   0d[...]  { *}

            Map<String, Object> additionRawFilter)
            throws Exception {
        // isALLDomainSet decides both how the clauses are built (per-name groups or one domain)
        // and whether they are ORed or ANDed.
        boolean isALLDomainSet = GetIsALLDomainSet(reduceKeyForDomainAND/*DomainTypeName*/);
        additionRawFilter = additionRawFilter == null ? new HashMap<String, Object>() : additionRawFilter;
        // rootFilter is filled in place by factorReduceFilterExpr2, through GetSerialExpression
        // and InjectInnerExpression. That is why the call's return value is not used and
        // rootFilter itself is returned. Being a LinkedHashMap, it keeps insertion order when
        // serialized.
        Map<String, Object> rootFilter = new LinkedHashMap<String, Object>();
        factorReduceFilterExpr2(
                serviceConfig,
                isALLDomainSet,
                rootFilter,
                reduceKeyForDomainAND,
                reduceKeySetForCountersAND,
                reduceKeySetForAddiTagsAND,
                reduceNameForDomainSetForALL,
                reduceKeySetMapForCountersByName,
                reduceKeySetMapForAddiTagsByName,
                additionRawFilter);

        return rootFilter;
    }

    /**
     *
     * @param serviceConfig
     * @param isALLDomainSet
     * @param reduceKeyForDomainAND (reduceKeyForDomainAND if !isALLDomainSet)
     * @param reduceKeySetForCountersAND
     * @param reduceKeySetForAddiTagsAND
     * @param reduceNameForDomainSetForALL
     * @param reduceKeySetMapForCountersByName
     * @param reduceKeySetMapForAddiTagsByName
     * @return
     * @throws Exception
     */
    public static Map<String, Object>[] factorReduceFilterDefinition0(
            final ServiceConfig serviceConfig,
            boolean isALLDomainSet,
            final String reduceKeyForDomainAND,          //   NULL     <DOMAIN or ALL>  DomainTypeName
            final String[] reduceKeySetForCountersAND,    //   0d[...]  { *}
            final String[] reduceKeySetForAddiTagsAND,

            final String[] reduceNameForDomainSetForALL,
            final Map<String, String[]> reduceKeySetMapForCountersByName,    //   0d[...]  { *}
            final Map<String, String[]> reduceKeySetMapForAddiTagsByName) //   0d[...]  { *}
            throws Exception {
        // Builds one AND group per name, holding that name's domain-existence OR plus its counter
        // and tag OR clauses from the by-name maps. False is passed so the domain clause is built
        // even though the request as a whole is ALL. A name that yields no clause gives no group
        // (GetANDExpression with a null root and no filters returns null, which is left out).
        if (isALLDomainSet) {
            return StreamHelper.AsStream(reduceNameForDomainSetForALL)
                    .Select(new Delegate.Func1<String, Map<String, Object>>() {
                        public Map<String, Object> apply(final String reduceNameForDomainItemForALL) throws Exception {
                            return ExpressionBuilder.GetANDExpression(null,
                                    factorReduceFilterDefinition1(serviceConfig, false, TranslateReduceKeyForDomainByName(serviceConfig, reduceNameForDomainItemForALL),
                                            new String[][]{
                                                    reduceKeySetMapForCountersByName == null ? null : reduceKeySetMapForCountersByName.get(reduceNameForDomainItemForALL)
                                                    , reduceKeySetMapForAddiTagsByName == null ? null : reduceKeySetMapForAddiTagsByName.get(reduceNameForDomainItemForALL)
                                            }));
                        }
                    })
                    .Where(new Delegate.Func1<Map<String, Object>, Boolean>() {
                        public Boolean apply(Map<String, Object> group) throws Exception {
                            return group != null;
                        }
                    })
                    .ToArray(new IntFunction<Map<String, Object>[]>() {
                        public Map<String, Object>[] apply(int value) {
                            return new Map[value];
                        }
                    });
        } else {
            // In the non-ALL case the single domain's clauses are returned flat, for the caller to
            // combine with one operator.
            return factorReduceFilterDefinition1(serviceConfig, isALLDomainSet, reduceKeyForDomainAND, new String[][]{reduceKeySetForCountersAND, reduceKeySetForAddiTagsAND});

        }


    }

    public static Map<String, Object>[] factorReduceFilterDefinition1(
            final ServiceConfig serviceConfig,
            boolean isALLDomainSet,
            final String reduceKeyForDomainAND,   //   NULL     <DOMAIN or ALL>  DomainTypeName
            final String[][] reduceKeySetForANDSet)  //   0d[...]  { *}
            throws Exception {
        final List<Map<String, Object>> filtersONEDomainAND = new ArrayList<Map<String, Object>>();
        // A domain clause is built only for a single domain. Its domain list comes from
        // DomainSetMapForFilter, and a key with no entry, or with an empty list, adds no domain
        // clause.
        if (!isALLDomainSet) {
            Map<String, List<String>> domainSetMapForFilter = serviceConfig.ResponseConfig.DomainSetMapForFilter;
            List<String> domainList = domainSetMapForFilter.get(reduceKeyForDomainAND);
            String[] domainSetOR =
                    StreamHelper.AsStream(domainList == null ? new ArrayList<String>(): domainList)
                            .ToArray(new IntFunction<String[]>() {
                                public String[] apply(int value) {
                                    return new String[value];
                                }
                            });
            if (0 < domainSetOR.length) filtersONEDomainAND.add(GetExistingOrExpressionASDCT(domainSetOR));

        }
        // Each non-null, non-empty key set adds one OR clause in array order, so counters come
        // before tags. Null or empty sets are skipped and never reach the N/A branch of
        // GetOrExpressionExistingNumKey. Example: counters [C1, !1!3!C2] give
        // {or:[{range:{C1:{gt:0}}},{range:{C2:{gte:3,lte:3}}}]}. The result can be an empty array.
        if (reduceKeySetForANDSet != null && 0 != reduceKeySetForANDSet.length) for (String[] reduceKeySetForAND : reduceKeySetForANDSet)
            if (reduceKeySetForAND != null && 0 != reduceKeySetForAND.length)
                filtersONEDomainAND.add(GetOrExpressionExistingNumKey(reduceKeySetForAND));
        return StreamHelper.AsStream(filtersONEDomainAND).ToArray(new IntFunction<Map<String, Object>[]>() {
            public Map<String, Object>[] apply(int value) {
                return new Map[value];
            }
        });
    }

    /**
     * Builds {or:[...]} with one range clause per domain. Each clause is on the field A-S:D:C:T
     * followed by the domain name and requires a value greater than 0, so any domain with a
     * positive value matches. Example: domains [X, Y] give ranges on A-S:D:C:TX and A-S:D:C:TY. An
     * empty array gives a single term clause instead; the caller above checks the length first and
     * never passes one.
     */
    public static Map<String, Object> GetExistingOrExpressionASDCT(final String[] domains) {
        if (domains.length == 0)
            return new HashMap<String, Object>() {
                {
                    put("or", new ArrayList<Object>() {
                        {
                            add(new HashMap<String, Object>() {
                                {
                                    put("term", new HashMap<String, Object>() {
                                        {
                                            put("A-S:D:C:TN/A", 1);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            };


        return new HashMap<String, Object>() {
            {
                put("or", new ArrayList<Object>() {
                    {
                        for (final String domain : domains)
                            add(new HashMap<String, Object>() {
                                {
                                    put("range", new HashMap<String, Object>() {
                                        {
                                            put(
                                                    "A-S:D:C:T" + domain,
                                                    new HashMap<String, Object>() {
                                                        {
                                                            put("gt", 0);
                                                        }
                                                    }
                                            );
                                        }
                                    });
                                }
                            });
                    }
                });
            }
        };
    }

    // Plain key: range gt 0.
    // Key in the form "!1!<val>!<key>": <key> must equal <val> (range gte/lte <val>).
    public static Map<String, Object> GetOrExpressionExistingNumKey(final String[] keys) {
        // An empty key array gives an OR holding a single {T: N/A} entry. Callers in this class
        // skip empty sets before calling.
        if (keys.length == 0)
            return new HashMap<String, Object>() {
                {
                    put("or", new ArrayList<Object>() {
                        {
                            add(new HashMap<String, Object>() {
                                {
                                    put("T", "N/A");
                                }
                            });
                        }
                    });
                }
            };


        return new HashMap<String, Object>() {
            {
                put("or", new ArrayList<Object>() {
                    {
                        for (final String key : keys)
                            add(new HashMap<String, Object>() {
                                {
                                    put("range", new HashMap<String, Object>() {
                                        {
                                            String afterKey = key;
                                            Object afterValue = 0;

                                            // Example: !1!5!CNT splits on ! into an empty first
                                            // piece, 1, 5 and CNT, so the field is CNT and the
                                            // value is 5. Only the fourth piece is kept as the
                                            // field name. A non-integer value throws
                                            // NumberFormatException.
                                            final boolean isReplacingValue = key.startsWith("!1!");
                                            if(isReplacingValue) {
                                                String[] items = key.split("!");
                                                afterKey = items[3];
                                                afterValue = Integer.parseInt(items[2]);
                                            }
                                            final String finalKey = afterKey;
                                            final Object finalValue = afterValue;

                                            put(finalKey, new HashMap<String, Object>() {
                                                {
                                                    if(isReplacingValue) {
                                                        put("gte", finalValue);
                                                        put("lte", finalValue);
                                                    }
                                                    else
                                                        put("gt", finalValue);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                    }
                });
            }
        };
    }

    /**
     * Appends filters to the Map array stored under operator in root, creating root and the array
     * when missing, and returns the same root. A non-null root is therefore changed in place.
     * Empty filters return root untouched, even when it is null, and callers test for that null to
     * mean no expression. An existing value under operator must be a Map array, or the cast fails.
     * Example: root {and:[a]} with filters [b, c] becomes {and:[a, b, c]}.
     */
    public static Map<String, Object> GetSerialExpression(Map<String, Object> root, String operator, Map<String, Object>[] filters) throws Exception {
        if (filters.length == 0) return root;
        root = root == null ? new HashMap<String, Object>() : root;
        if (!root.containsKey(operator)) root.put(operator, new Map[0]);
        root.put(operator, StreamHelper.AsStream((Map<String, Object>[]) root.get(operator)).Concat(StreamHelper.AsStream(filters)).ToArray(new IntFunction<Map<String, Object>[]>() {
            public Map<String, Object>[] apply(int value) {
                return new Map[value];
            }
        }));

        return root;

    }

    /**
     * Walks two levels, and each level's values must be Map arrays or a ClassCastException is
     * thrown. Every top-level value, such as the or array, must be a Map array, and so must every
     * value of each map inside it. Each of those inner arrays gets the filters appended, with the
     * same filter maps shared rather than copied. Replacing values of keys that already exist does
     * not change the key set being iterated.
     */
    public static Map<String, Object> InjectInnerExpression(Map<String, Object> root, final Map[] filters) throws Exception {
        for (String key_lvl1 : root.keySet()) {
            Map[] lvl1 = (Map[]) root.get(key_lvl1);
            for (Map lvl2 : lvl1) {
                for (Object key_inner : lvl2.keySet()) {
                    Map[] lvl_inner = (Map[]) lvl2.get(key_inner);
                    lvl2.put(key_inner, StreamHelper.AsStream(lvl_inner).Concat(StreamHelper.AsStream(filters))
                            .ToArray(new IntFunction<Map[]>() {
                                public Map[] apply(int value) {
                                    return new Map[value];
                                }
                            }));
                }
            }
        }

        return root;

    }

    public static Map<String, Object> GetANDExpression(Map<String, Object> root, Map<String, Object>[] filters) throws Exception {
        return GetSerialExpression(root, "and", filters);
    }

    public static Map<String, Object> GetORExpression(Map<String, Object> root, Map<String, Object>[] filters) throws Exception {
        return GetSerialExpression(root, "or", filters);
    }

    /**
     * The definition is passed as a delegate that serializes it with Jackson when invoked, so it
     * becomes JSON only when ElasticSearchSplitter calls it. The paging values and totalCountOut
     * are passed through unchanged.
     */
    public static Map<String, Object> ElasticGetIndexResponse(
            ServiceConfig serviceConfig,
            final Map<String, Object> searchDefinition,
            long pageIndex,
            long pageSize,
            long fetchCount,
            Changeable totalCountOut) throws Exception {
        return ElasticSearchSplitter.ElasticGetIndexResponse(serviceConfig.ElasticAPIUrls, new Delegate.Func<String>() {
            @Override
            public String apply() throws Exception {
                return new ObjectMapper().writeValueAsString(searchDefinition);
            }
        }, pageIndex, pageSize, fetchCount, totalCountOut);
    }

    public static String[] RefineMatchFields(String[] matchFields) {
        // A null field list defaults to S and T. A given array is returned as is, even when it is
        // empty.
        return matchFields == null ? new String[]{"S", "T"} : matchFields;
    }

    /**
     * @param question
     * @param matchFields
     * @param query
     * @param filters
     * @param isSimilarityOn
     * @return
     * @throws Exception
     */
    public static Map<String, Object> GetFilterDefinitionBalancedQuery(
            final String question, final String[] matchFields, Map<String, Object> query, Map<String, Object> filters, Changeable isSimilarityOn)
            throws Exception {
        final String[] finalMatchFields = RefineMatchFields(matchFields);
        // The plain filtered query is built first and its filter is reused below. It is also the
        // result whenever its query part has no fuzzy key, or when the structure cannot be read.
        final Map<String, Object> originQuery = GetFilterDefinitionSimpleQuery(question, matchFields, query, filters);
        try {
            Map fuzzyParam = (Map) ((Map) ((Map) originQuery.get("filtered")).get("query")).get("fuzzy");
            // Without a fuzzy entry, isSimilarityOn is set to 1 and the plain query is returned. A
            // fuzzy value that is not a Map makes the cast throw and lands in the catch, which
            // returns the plain query without touching isSimilarityOn.
            if(fuzzyParam == null) {isSimilarityOn.Value = 1; return originQuery;}

            // For a fuzzy query, a query_string search of the raw question is built over the same
            // fields and filter, to sit beside the fuzzy query.
            final Map stringQuery = new HashMap<String, Object>(){{

                put("filtered", new HashMap<String, Object>(){{
                    put("query", new HashMap<String, Object>(){{
                        put("query_string", new HashMap<String, Object>(){{
                            put("query", question);
                            put("fields", finalMatchFields);
                        }});
                    }});
                    put("filter", ((Map) originQuery.get("filtered")).get("filter"));
                }});
            }};

            Map completionQuery = new HashMap<String, Object>(){{

                put("filtered", new HashMap<String, Object>(){{
                    put("query", new HashMap<String, Object>(){{
                        put("query_string", new HashMap<String, Object>(){{
                            put("query",
                                    StringHelper.Join(" ",
                                            StreamHelper.AsStream(question.trim().split(" "))
                                                            .Where(new Delegate.Func1<String, Boolean>() {
                                                                @Override
                                                                public Boolean apply(String item) throws Exception {
                                                                    return item != null && 0 < item.length();
                                                                }
                                                            })
                                                            .Select(new Delegate.Func1<String, String>() {
                                                                @Override
                                                                public String apply(String item) throws Exception {
                                                                    return item+ (item.length() < 7 ? "~" : "") ;
                                                                }
                                                            })._items
                                    )
                            );
                            put("fields", finalMatchFields);
                        }});
                    }});
                    put("filter", ((Map) originQuery.get("filtered")).get("filter"));
                }});
            }};
            final Map prefixQuery = new HashMap<String, Object>(){{

                put("filtered", new HashMap<String, Object>(){{
                    put("query", new HashMap<String, Object>(){{
                        put("query_string", new HashMap<String, Object>(){{
                            put("query",
                                    StringHelper.Join(" ",
                                            StreamHelper.AsStream(question.trim().split(" "))
                                                    .Where(new Delegate.Func1<String, Boolean>() {
                                                        @Override
                                                        public Boolean apply(String item) throws Exception {
                                                            return item != null && 0 < item.length();
                                                        }
                                                    })
                                                    .Select(new Delegate.Func1<String, String>() {
                                                        @Override
                                                        public String apply(String item) throws Exception {
                                                            return item+ (item.length() < 7 ? "*" : "") ;
                                                        }
                                                    })._items
                                    )
                            );
                            put("fields", finalMatchFields);
                        }});
                    }});
                    put("filter", ((Map) originQuery.get("filtered")).get("filter"));
                }});
            }};
            // The fuzzy case sets isSimilarityOn to 0. It returns a bool query whose should list
            // holds the query_string and the original fuzzy query, so a document matching either
            // one is returned.
            isSimilarityOn.Value = 0;
            return new HashMap<String, Object>()
                    {{put("bool", new HashMap<String, Object>()
                {{put("should", new Object[]{stringQuery, originQuery});}});
                    }};
        }
        catch(Exception ex){
            //the query does not have the expected structure; fall back to the plain query
            return originQuery;
        }



    }

    /**
     * @param question
     * @param matchFields
     * @param query
     * @param filters
     * @return
     * @throws Exception
     */
    public static Map<String, Object> GetFilterDefinitionSimpleQuery(
            final String question, final String[] matchFields, Map<String, Object> query, Map<String, Object> filters)
            throws Exception {
        // Builds {filtered:{query, filter}}. With no query, the query part is a query_string
        // search of the question over the refined fields; otherwise it is a shallow copy of
        // query's entries. The filter key is present only when filters is not null.
        final String[] finalMatchFields = RefineMatchFields(matchFields);
        return new HashMap<String, Object>(){{
            put("filtered", new HashMap<String, Object>(){{
                put("query", new HashMap<String, Object>(){{
                    if(query == null)
                    {
                        put("query_string", new HashMap<String, Object>(){{
                            put("query", question);
                            put("fields", finalMatchFields);
                        }});
                    }
                    else putAll(query);
                }});
                if(filters != null) put("filter", filters);
            }});
        }};
    }

    /**
     * Sorts by _score only and uses the plain query, so no fuzzy handling and no isSimilarityOn
     * update happen here.
     */
    public static Map<String, Object> GetQueryDefinitionWithDefaultSort(
            final String question, final String[] matchFields, Map<String, Object> query, Map<String, Object> filters)
            throws Exception {
        return new HashMap<String, Object>(){{
            put("sort", new ArrayList<Object>(){{add("_score");}});
            put("query", GetFilterDefinitionSimpleQuery(question, matchFields, query, filters));
        }};
    }

    /**
     * sorts takes priority and becomes the single sort entry. Otherwise score becomes a
     * function_score script_score around the balanced query, with field T highlighted. When both
     * are null the result is null. additions are copied last, so their keys replace sort, query or
     * highlight.
     */
    public static Map<String, Object> GetQueryDefinitionWithGivenSort(
            final String question, final String[] matchFields, Map<String, Object> query, Map<String, Object> filters, final Map<String, Object> sorts, final Map<String, Object> score, final Map<String, Object> additions, Changeable isSimilarityOn)
            throws Exception {
        Map<String,Object> balancedQuery = GetFilterDefinitionBalancedQuery(question, matchFields, query, filters, isSimilarityOn);
        if(sorts!= null) {
            return new HashMap<String, Object>() {{
                put("sort", new ArrayList<Object>() {{
                    add(sorts);
                }});
                put("query", balancedQuery);
                if (additions != null) putAll(additions);
            }};
        }
        else if(score != null) {
            return new HashMap<String, Object>() {{
                put("query", new HashMap<String, Object>(){{
                    put("function_score", new HashMap<String, Object>(){{
                        put("query", balancedQuery);
                        put("script_score", score);
                    }});
                }});
                put("highlight", new HashMap<String, Object>(){{
                    put("fields", new HashMap<String, Object>(){{
                        put("T", new HashMap<String, Object>(){});
                    }});
                }});
                if (additions != null) putAll(additions);
            }};
        }


        return null;
    }

    /**
     * Runs two one-hit searches to measure top scores, then returns a definition whose
     * script_score runs the QuerySortExpression instruction. The script receives those maxima and
     * the given weights as params, so it can normalize against them. The first search scores by
     * _score to give maxSimilarity; the second scores by the ControlityValue instruction to give
     * maxControlity.
     */
    public static Map<String, Object> GetQueryDefinitionWithBalanceSort(
            final ServiceConfig serviceConfig, final String question, final String[] matchFields, Map<String, Object> query, Map<String, Object> filters, final Map<String, Object> addition, double similarityWeight, double controlityWeight, double absoluteBlockWeight)
            throws Exception {
        final Map<String, String> instructions = serviceConfig.SourceConfig.Instructions;

        // All four instructions must be present. A missing one is null, and the replace below then
        // throws NullPointerException.
        final Map<String, String> weightExpressions = new HashMap<String, String>() {{
            put("RuntimeWeight", instructions.get("RuntimeWeight"));
            put("DesigneWeight", instructions.get("DesigneWeight"));
            put("ControlityValue", instructions.get("ControlityValue"));
            put("QuerySortExpression", instructions.get("QuerySortExpression"));
        }};

        Map<Integer, String> weightOrder = new HashMap<Integer, String>(){{
            put(0,"RuntimeWeight");
            put(1,"DesigneWeight");
            put(2,"ControlityValue");
            put(3,"QuerySortExpression");
        }};

        // resolve "[name]" references between the weight expressions, in the order above
        for(Integer orderIndex = 0; orderIndex < weightOrder.size(); orderIndex++) {
            String targetKey = weightOrder.get(orderIndex);
            // Each pass replaces every [name] in the target with the current text of that entry,
            // so an entry resolved in an earlier pass is substituted fully resolved. References to
            // later entries are substituted before those entries are resolved. Example:
            // RuntimeWeight r, DesigneWeight [RuntimeWeight]*2 and QuerySortExpression
            // [DesigneWeight]+1 end as r*2 and r*2+1.
            for (String referencedKey : weightExpressions.keySet())
                weightExpressions.put(targetKey, weightExpressions.get(targetKey).replace("[" + referencedKey + "]", weightExpressions.get(referencedKey)));
        }
        Changeable isSimilarityOn = new Changeable();
        final double maxSimilarity, maxControlity, maxAbsoluteBlock;
        // maxAbsoluteBlock stays 0 unless the first search fails. In that case both it and
        // maxSimilarity fall back to 1.
        double maxSimilarityVal = 0, maxAbsoluteBlockVal = 0;
        // the top hit's score is used as the maximum similarity
        Map<String, Object> queryDefinition = GetQueryDefinitionWithGivenSort(question, matchFields, query, filters,null,
                new HashMap<String, Object>() {{
                    put("script", "_score");
                    put("lang", "groovy");
                }}, addition, isSimilarityOn);


        // Page 0 with size 1 and fetch count 1 is enough, because only the top hit's score is
        // read. With no hits, a missing _score or a score that is not a Double, the index or cast
        // throws and the fallback applies.
        Map<String, Object> response = ElasticGetIndexResponse(serviceConfig, queryDefinition, 0, 1, 1, null);

        try {
            Map<String, Object> sample = (Map<String, Object>) ((ArrayList<Object>) ((Map<String, Object>) response.get("hits")).get("hits")).get(0);
            maxSimilarityVal = (double) sample.get("_score");
        }catch (Exception ex){ maxSimilarityVal = 1; maxAbsoluteBlockVal = 1;}



        double maxControlityVal = 0;
        // The second search reuses the same question, filters and additions but scores by the
        // resolved ControlityValue script. Its top score is therefore the largest such value among
        // the matches, and a failure gives 1.
        queryDefinition = GetQueryDefinitionWithGivenSort(question, matchFields, query, filters,null,
                new HashMap<String, Object>() {{
                    put("script", weightExpressions.get("ControlityValue"));
                    put("lang", "groovy");
                }}, addition, isSimilarityOn);
        response = ElasticGetIndexResponse(serviceConfig, queryDefinition, 0, 1, 1, null);
        try {
            Map<String, Object> sample = (Map<String, Object>) ((ArrayList<Object>) ((Map<String, Object>) response.get("hits")).get("hits")).get(0);
            maxControlityVal = (double) sample.get("_score");
        }catch (Exception ex){ maxControlityVal = 1; }
        maxSimilarity = maxSimilarityVal;
        maxControlity = maxControlityVal;
        maxAbsoluteBlock = maxAbsoluteBlockVal;
        // The final definition carries the resolved QuerySortExpression script. Its params are the
        // three maxima, the caller's weights, and isSimilarityOn and isControlityOn both fixed at
        // 1.
        return GetQueryDefinitionWithGivenSort(question, matchFields, query, filters, null,
                new HashMap<String, Object>() {{
                    put("script", weightExpressions.get("QuerySortExpression"));
                    put("params", new HashMap<String, Object>() {
                        {
                            put("isSimilarityOn", 1);
                            put("isControlityOn", 1);
                            put("maxSimilarity", maxSimilarity);
                            put("maxControlity", maxControlity);
                            put("maxAbsoluteBlock", maxAbsoluteBlock);
                            put("similarityWeight", similarityWeight);
                            put("controlityWeight", controlityWeight);
                            put("absoluteBlockWeight", absoluteBlockWeight);
                        }
                    });
                    put("lang", "groovy");
                }}, addition, isSimilarityOn);
    }

    /**
     * Selects the Instructions entries whose key starts with keyPrefix and contains an underscore
     * followed by the current database type key. Their values go into three lists returned as an
     * Object array: _INIT keys at index 0, _FINAL keys at index 2, and all others at index 1 as
     * row commands. Example with prefix SRC and key Oracle: SRC_Oracle_INIT is an init command,
     * SRC_Oracle_FINAL a final one and SRC_Oracle_TIME a row command. A null prefix gives three
     * empty lists.
     */
    public static Object[] FindSqlCommandGroup2D(
            ServiceConfig serviceConfig, final String keyPrefix) throws Exception {
        List<String> initCommand = new ArrayList<String>();
        List<String> rowsCommand = new ArrayList<String>();
        List<String> finalCommand = new ArrayList<String>();
        final String databaseTypeKey = QueriesCache4Index.getInstance().getDatabaseTypeKey();
        if(keyPrefix != null)
        {   Stream<Map.Entry<String, String>> instructions =
                    StreamHelper.AsStream(serviceConfig
                            .SourceConfig
                            .Instructions)
                            .Where(new Delegate.Func1<Map.Entry<String, String>, Boolean>() {
                                @Override
                                public Boolean apply(Map.Entry<String, String> item) throws Exception {
                                    return item.getKey().startsWith(keyPrefix) && item.getKey().contains("_" + databaseTypeKey);
                                }
                            });

            initCommand.addAll(instructions
                    .Where(new Delegate.Func1<Map.Entry<String, String>, Boolean>() {
                        @Override
                        public Boolean apply(Map.Entry<String, String> item) throws Exception {
                            return item.getKey().endsWith("_INIT");
                        }
                    })
                    .Select(new Delegate.Func1<Map.Entry<String, String>, String>() {
                        @Override
                        public String apply(Map.Entry<String, String> item) throws Exception {
                            return item.getValue();
                        }
                    })
                    ._items);

            rowsCommand.addAll(instructions
                    .Where(new Delegate.Func1<Map.Entry<String, String>, Boolean>() {
                        @Override
                        public Boolean apply(Map.Entry<String, String> item) throws Exception {
                            return !item.getKey().endsWith("_INIT") && !item.getKey().endsWith("_FINAL");
                        }
                    })
                    .Select(new Delegate.Func1<Map.Entry<String, String>, String>() {
                        @Override
                        public String apply(Map.Entry<String, String> item) throws Exception {
                            return item.getValue();
                        }
                    })
                    ._items);

            finalCommand.addAll(instructions
                    .Where(new Delegate.Func1<Map.Entry<String, String>, Boolean>() {
                        @Override
                        public Boolean apply(Map.Entry<String, String> item) throws Exception {
                            return item.getKey().endsWith("_FINAL");
                        }
                    })
                    .Select(new Delegate.Func1<Map.Entry<String, String>, String>() {
                        @Override
                        public String apply(Map.Entry<String, String> item) throws Exception {
                            return item.getValue();
                        }
                    })
                    ._items);

        }
        return new Object[]{initCommand,rowsCommand,finalCommand};
    }


    /**
     * Runs each block in list order on a context obtained from the factory for that block, after
     * substituting placeholders from additionSrcPlaceholderMap. The result set and completion
     * callbacks do nothing, so only the commands' side effects matter.
     */
    public static void ExecSqlCommandBlockList(
            final RequestItem requestItem, final ServiceConfig serviceConfig, List<String> blocks, Delegate.Func<TermDbContext> factorTermDbContext, final Map<String, String> additionSrcPlaceholderMap)
            throws Exception {
        for (final String command : blocks) {
            factorTermDbContext.apply()
                    .getObjectContext()
                    .ExecuteStoreQueryAsResultSet(
                            requestItem,
                            null,
                            ObjectAccessor.EscapeFromDictionary(command, additionSrcPlaceholderMap),
                            null,
                            RequestParms.factorActionOutputCommand(serviceConfig)
                            , new Delegate.Action1<ResultSet>() {
                        @Override
                        public void apply(ResultSet rs) throws Exception {

                        }
                    }, new Delegate.Action() {
                        @Override
                        public void apply() throws Exception {

                        }
                    });
        }
    }

    /**
     * Works like ExecSqlCommandBlockList but goes through the update call, and the update count
     * passed to its callback is ignored.
     */
    public static void ExecSqlUpdateBlockList(
            final RequestItem requestItem, final ServiceConfig serviceConfig, List<String> blocks, Delegate.Func<TermDbContext> factorTermDbContext, final Map<String, String> additionSrcPlaceholderMap)
            throws Exception {
        for (final String command : blocks) {
            factorTermDbContext.apply()
                    .getObjectContext()
                    .ExecuteStoreUpdateAsResultSet(
                            requestItem,
                            ObjectAccessor.EscapeFromDictionary(command, additionSrcPlaceholderMap),
                            null,
                            null,
                            RequestParms.factorActionOutputCommand(serviceConfig)
                            , new Delegate.Action1<Integer>() {
                        @Override
                        public void apply(Integer updateCount) throws Exception {

                        }
                    }, new Delegate.Action() {
                        @Override
                        public void apply() throws Exception {

                        }
                    });
        }
    }

    public static Object ExecScalarSqlCommandBlockList(
            final RequestItem requestItem, final ServiceConfig serviceConfig, List<String> blocks, Delegate.Func<TermDbContext> factorTermDbContext, final Map<String, String> additionSrcPlaceholderMap)
            throws Exception {
        // Each time the result callback runs, column 1 of its result set overwrites the held
        // value. The last result over all blocks is returned, or null when no callback runs.
        Changeable value = new Changeable();

        for (final String command : blocks) {
            factorTermDbContext.apply()
                    .getObjectContext()
                    .ExecuteStoreQueryAsResultSet(
                            requestItem,
                            ObjectAccessor.EscapeFromDictionary(command, additionSrcPlaceholderMap),
                            null,
                            null,
                            RequestParms.factorActionOutputCommand(serviceConfig)
                            , new Delegate.Action1<ResultSet>() {
                        @Override
                        public void apply(ResultSet rs) throws Exception {value.Value = rs.getObject(1);}
                    }, new Delegate.Action() {
                        @Override
                        public void apply() throws Exception {
                        }
                    });
        }

        return value.Value;

    }

    public static Object[] ExecDefaultRowsSqlCommandBlockList(
            final RequestItem requestItem, final ServiceConfig serviceConfig, List<String> blocks, Delegate.Func<TermDbContext> factorTermDbContext, final Map<String, String> additionSrcPlaceholderMap)
            throws Exception {
        // Collects column 1 from each result callback across all blocks, in order, into one Object
        // array. The array is empty when no callback runs.
        final List<Object> list = new ArrayList<>();

        for (final String command : blocks) {
            factorTermDbContext.apply()
                    .getObjectContext()
                    .ExecuteStoreQueryAsResultSet(
                            requestItem,
                            ObjectAccessor.EscapeFromDictionary(command, additionSrcPlaceholderMap),
                            null,
                            null,
                            RequestParms.factorActionOutputCommand(serviceConfig)
                            , new Delegate.Action1<ResultSet>() {
                        @Override
                        public void apply(ResultSet rs) throws Exception {list.add(rs.getObject(1));}
                    }, new Delegate.Action() {
                        @Override
                        public void apply() throws Exception {
                        }
                    });
        }

        return list.toArray();

    }


    public static String GetCurrentTimeOfSource(
            RequestItem requestItem, ServiceConfig serviceConfig, Delegate.Func<TermDbContext> factorTermDbContext, Map<String, String> additionSrcPlaceholderMap, String srcConfigKey)
            throws Exception {
        // Uses only the row commands found for srcConfigKey, at index 1, and init and final
        // commands are not run. The scalar they produce is cast to String, so the command must
        // yield a string value or the cast throws.
        Object[] group2D = ExpressionBuilder.FindSqlCommandGroup2D(
                serviceConfig, srcConfigKey);
        List<String> rowCommandGroup = (List<String>) group2D[1];
        return (String) ExecScalarSqlCommandBlockList(requestItem,
                        serviceConfig,
                        rowCommandGroup,
                        factorTermDbContext,
                        additionSrcPlaceholderMap);
    }

    public static String GetSqlSelectPostfix() {
        // On Oracle a SELECT without a table needs from dual; any other key gets no postfix. The
        // key comparison is exact and case-sensitive.
        return QueriesCache4Index.getInstance().getDatabaseTypeKey().compareTo("Oracle") == 0
                ? " from dual" : "";
    }

    public static String FormatSqlObjectName(String name) {
        // Quotes an identifier: with name ITEM, Oracle gives ITEM in double quotes and any other
        // key gives [ITEM].
        return QueriesCache4Index.getInstance().getDatabaseTypeKey().compareTo("Oracle") == 0
                ? "\"" + name + "\"" : "[" + name + "]";
    }

    public static String FormatSqlDatetimeValue(String value) {
        // Oracle parses the text with TO_DATE in the yyyy-mm-dd hh24:mi:ss pattern, and any other
        // key uses try_parse as datetime with the en-us culture. The value is placed inside single
        // quotes exactly as given.
        return QueriesCache4Index.getInstance().getDatabaseTypeKey().compareTo("Oracle") == 0
                ? "TO_DATE('" + value + "','yyyy-mm-dd hh24:mi:ss')"
                : "try_parse('" + value + "' as datetime using 'en-us')";
    }


    /**
     * Matches ${name} placeholders, where the name runs up to the first closing brace.
     */
    private static Pattern columnPattern = Pattern.compile("\\$\\{([^}]+)\\}");
    private static ObjectMapper jsonObjectMapper = new ObjectMapper();

    /**
     * Fills a JSON template from the current row by replacing each ${col} with that column's text.
     * A 1_ prefix turns the value N/A into empty text, and a 2_ prefix lowercases the value;
     * either prefix is removed before the column lookup. A column that cannot be read, or is SQL
     * NULL, gives empty text.
     */
    public static String replaceRsToJson(ResultSet rs, String jsonTemplate) throws Exception {
        StringBuffer sb = new StringBuffer();

        Matcher m = columnPattern.matcher(jsonTemplate);
        while (m.find()) {
            String matchColumn = m.group(1);
            String value = "";
            boolean isNull2Empty = matchColumn.startsWith("1_");
            boolean is2LowerCase = matchColumn.startsWith("2_");
            if(isNull2Empty || is2LowerCase) {matchColumn = matchColumn.substring(2);}
            try {
                try {
                    value = rs.getString(matchColumn);
                } catch (Exception e) {

                }
                value = value == null ? "" : value;
                if(isNull2Empty && value.compareTo("N/A") == 0 ) {value = "";}
                if(is2LowerCase) value = value.toLowerCase();
            } catch (Exception ex) {
                LogUtil.getLogger().error(TextResources.DEFAULT.get("REPLACE_JSON_FORMAT_FAILED") +matchColumn, ex);
            }
            // A value starting with @@@ is inserted raw without those three characters, so a
            // column can supply JSON such as a number or an object. Any other value is
            // JSON-escaped by Jackson and then loses its surrounding quotes, so the template must
            // supply the quotes. Example: Ab"c under ${2_NAME} becomes ab\"c.
            if (value.startsWith("@@@")) {
                value = value.substring(3);
            } else {
                value = jsonObjectMapper.writeValueAsString(value);
                value = value.substring(1, value.length() - 1);
            }
            // quoteReplacement keeps dollar signs and backslashes in the value literal. Without
            // it, appendReplacement would read them as group references and escapes.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));


        }
        m.appendTail(sb);
        return sb.toString().trim();
    }
}
