/*
 * Public-field holder of MajorFormats strings and a string-to-integer SummaryMap.
 */
package com.belravan.UX.search;

import java.util.Map;

public class FormatedByMajored {

    public String[] MajorFormats;
    public Map<String, Integer> SummaryMap;
}
