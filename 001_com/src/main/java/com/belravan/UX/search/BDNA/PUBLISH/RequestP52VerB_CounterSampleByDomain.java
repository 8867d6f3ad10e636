/*
 * One regrouped sample: inherited AntiClair and integer counters, plus router maps.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.search.SampleByDomain2;

import java.util.Map;

public class RequestP52VerB_CounterSampleByDomain extends SampleByDomain2<String, Integer> {
    public Map<String, Object>[] Routers;
}
