/*
 * Pairs an array of ordered string-keyed search filter maps with an array of TagUnion2 filters.
 * The constructor stores both array references as given.
 */
package com.belravan.UX.search.config.DTO;

import com.belravan.UX.search.TagUnion2;

import java.util.LinkedHashMap;

public class FilterConfig
{
    public FilterConfig(LinkedHashMap<String, Object>[] inputFilters, TagUnion2[] tagFilters)
    {
        SearchFilters = inputFilters;
        TagFilters = tagFilters;
    }

    public LinkedHashMap<String, Object>[] SearchFilters;

    public TagUnion2[] TagFilters;

}
