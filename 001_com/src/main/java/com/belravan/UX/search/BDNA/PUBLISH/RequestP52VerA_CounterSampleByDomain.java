/*
 * A per-domain sample with String keys and Integer counters.
 */
package com.belravan.UX.search.BDNA.PUBLISH;

import com.belravan.UX.search.SampleByDomain2;

public class RequestP52VerA_CounterSampleByDomain extends SampleByDomain2<String,Integer>
{
}
