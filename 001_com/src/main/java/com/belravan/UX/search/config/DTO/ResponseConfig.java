/*
 * Holds response lookup tables: a string translation map, four maps from a key to a list of
 * strings, one two-level map of such lists, and an array of output item names. The constructor
 * replaces every field with an empty HashMap or an empty array, so a fresh instance has no null
 * fields until a caller assigns one.
 */
package com.belravan.UX.search.config.DTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponseConfig
{

    public Map<String, String> InterfaceSymbolTranslates;

    public Map<String, List<String>> DomainSetMapForFilter;

    public Map<String, List<String>> InterfaceOutputDomainMap;

    public Map<String, List<String>> OutputCounterMap;

    public Map<String, List<String>> ViewReduceKeySetByParallelViewMap;

    public Map<String, Map<String, List<String>>> ViewReduceKeySetWithSerialViewMap;

    public String[] InterfaceOutputItems;

    public ResponseConfig()
    {
        InterfaceSymbolTranslates = new HashMap<>();
        DomainSetMapForFilter = new HashMap<>();
        InterfaceOutputDomainMap = new HashMap<>();
        OutputCounterMap = new HashMap<>();
        ViewReduceKeySetByParallelViewMap = new HashMap<>();
        ViewReduceKeySetWithSerialViewMap = new HashMap<>();
        InterfaceOutputItems = new String[] {};
    }

}
