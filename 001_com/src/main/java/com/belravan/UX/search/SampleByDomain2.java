/*
 * Plain holder pairing one AntiClair value with string-keyed Clairs.
 */
package com.belravan.UX.search;

import java.util.Map;

public class SampleByDomain2<TAntiClair, TClair> {

    public TAntiClair AntiClair;
        public Map<String, TClair> Clairs;
}
