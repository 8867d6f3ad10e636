/*
 * Builds an Elasticsearch bool query body as this map itself. The first match field must match
 * matchQuery, and baseQuery must match too. Matches on the other fields and a match_phrase_prefix
 * of the question on every field are should clauses that only add score. Example with fields S and
 * T: must holds a match on S plus baseQuery, and should holds a match on T and constant_score
 * prefix clauses on S and T.
 */
package com.belravan.UX.elastic.BDNA.PUBLISH;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class ExpressionBuilderBoolQuery extends HashMap<String, Object>{
    final String[] finalMatchFields;
    final Map matchQuery;
    final Map baseQuery;
    final String question;

    ExpressionBuilderBoolQuery(String[] matchFields, Map matchQueryBody, Map baseQueryBody, String questionText) {
        super();
        finalMatchFields = matchFields;
        matchQuery = matchQueryBody;
        baseQuery = baseQueryBody;
        question = questionText;
        {{
            put("bool", new HashMap<String, Object>()
            {{
                put("must", new ArrayList<Object>()
                {{
                    add(new HashMap<String, Object>(){{
                        put("match", new HashMap<String, Object>(){{
                            put(finalMatchFields[0], matchQuery);

                        }});
                    }});
                    add(baseQuery);
                }});
                put("should", new ArrayList<Object>()
                {{
                    for(int i = 1; i< finalMatchFields.length; i++) {
                        final int fieldIndex = i;
                        add(new HashMap<String, Object>(){{
                            put("match", new HashMap<String, Object>(){{
                                put(finalMatchFields[fieldIndex], matchQuery);

                            }});
                        }});
                    }
                    for(int i = 0; i< finalMatchFields.length; i++) {
                        final int fieldIndex = i;
                        add(new HashMap<String, Object>(){{
                            put("constant_score", new HashMap<String, Object>(){{
                                put("query", new HashMap<String, Object>(){{
                                    put("match_phrase_prefix", new HashMap<String, Object>()
                                    {{
                                        put(finalMatchFields[fieldIndex], new HashMap<String, Object>()
                                        {{
                                            put("query", question);
                                        }});
                                    }});
                                }});
                            }});
                        }});
                    }
                }});
            }});
        }};
    }
}
