/*
 * Builds a match-query body for the question in which all terms must match (operator and), and a
 * question left with no terms after analysis matches all documents.
 */
package com.belravan.UX.elastic.BDNA.PUBLISH;

import java.util.HashMap;

final class ExpressionBuilderMatchQuery extends HashMap<String, Object>{
final String question;

    ExpressionBuilderMatchQuery(String questionText) {
        super();
        question = questionText;
        {{
            put("query", question);
            put("operator", "and");
            put("zero_terms_query", "all");
        }};
    }
}
