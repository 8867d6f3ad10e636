/*
 * Holds a service's source settings in mutable maps that start empty. Serialize splits
 * ConfigItemKeyMap into script keys and the rest, looks up Instructions to find script resource
 * paths, and writes per-key PartialSwitchSetMap levels and PartialMixtureSetMap sets.
 */
package com.belravan.UX.elastic.config.DTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceConfig {
	
	public List<String> Clusters = new ArrayList<String>();

	public Map<String, String> Instructions = new HashMap<>();

	public Map<String, Object> InstructionObjects = new HashMap<>();

	public Map<String, String> ConfigItemKeyMap = new HashMap<>();

	public Map<String, Integer[]> ConfigItemOptionMap = new HashMap<>();

	public Map<String, String[]> PartialSwitchSetMap = new HashMap<>();

	public Map<String, SourcePartialLvlMixture[]> PartialMixtureSetMap = new HashMap<>();

	public Map<String, List<String>> TrinityBranchsRootMap = new HashMap<>();

	public Map<String, List<String>> TrinityBranchsLoadMap = new HashMap<>();
}
