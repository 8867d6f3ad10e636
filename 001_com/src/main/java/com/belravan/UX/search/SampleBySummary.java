/*
 * Holder pairing a string-to-integer SummaryMap with TagUnionExternal samples.
 */
package com.belravan.UX.search;

import java.util.Map;

public class SampleBySummary {

    public Map<String, Integer> SummaryMap;
    public Iterable<TagUnionExternal<Map<String, Object>>> Samples;
}
