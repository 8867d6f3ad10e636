/*
 * Holds a single SymbolTranslates string map, created empty so callers can add entries without a
 * null check.
 */
package com.belravan.UX.search.config.DTO;

import java.util.HashMap;
import java.util.Map;

public class RequestConfig
{
    public Map<String, String> SymbolTranslates;

    public RequestConfig()
    {
        SymbolTranslates = new HashMap<>();
    }

}
