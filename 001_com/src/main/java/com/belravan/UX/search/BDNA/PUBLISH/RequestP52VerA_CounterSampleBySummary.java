/*
 * Holds one category's ordered domain samples and its summary counts.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import java.util.Map;

public class RequestP52VerA_CounterSampleBySummary {
	public RequestP52VerA_CounterSampleByDomain[] Samples;
	public Map<String,Integer> SummaryMap;
}
