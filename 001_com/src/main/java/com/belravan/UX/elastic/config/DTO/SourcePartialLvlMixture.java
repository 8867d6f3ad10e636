/*
 * Serialize reads only SrcPartialSwitchSet, and writes a null or empty set as one empty string.
 */
package com.belravan.UX.elastic.config.DTO;

import java.util.HashMap;
import java.util.Map;

public class SourcePartialLvlMixture {

	public String[] SrcPartialSwitchSet = new String[0];

	public Map<String, Object> AdditionStorageMap = new HashMap<>();
}
