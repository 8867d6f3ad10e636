/*
 * Holder pairing SummaryMap with MappedTags whose joint tags are SampleByDomain arrays.
 */
package com.belravan.UX.search;

import java.util.Map;

public class SummaryByMapping {

    public Map<String, Integer> SummaryMap;
    public TagUnion2<SampleByDomain[], Map<String, Object>>[] MappedTags;
}
