/*
 * Per-category result: sorted samples plus the category-wide counter summary.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import java.util.Map;

public class RequestP52VerB_CounterSampleBySummary {
    public RequestP52VerB_CounterSampleByDomain[] Samples;
    public Map<String, Integer> SummaryMap;
}
