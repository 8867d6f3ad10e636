/*
 * Fixes SampleByDomain2 to a String AntiClair and map-valued Clairs entries.
 */
package com.belravan.UX.search;

import java.util.Map;

public class SampleByDomain extends SampleByDomain2<String, Map<String, Object>> {

}
