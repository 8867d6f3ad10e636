/*
 * Holds a shared map from message keys to English status and error texts, filled once by an
 * instance initializer when the class loads. The texts cover JSON template generation, document
 * PUTs to Elasticsearch, index status and version checks, cache clearing, and the choices made
 * when adding, keeping or removing scopes inside or outside a pending list. Callers look up a text
 * by its key.
 */
package MiriRio;

import java.util.HashMap;
import java.util.Map;

public class TextResources
{
	/**
	 * The field is public, static and not final, so any code can replace the map or change its
	 * entries. The double-brace form builds an anonymous HashMap subclass. A get with an unknown
	 * key returns null.
	 */
	public static Map<String, String> DEFAULT = new HashMap<String, String>()
	{{
		put("READING_JSON_FORMAT_FAILED", "Read JSON template Generate document failed.");
		put("REPLACE_JSON_FORMAT_FAILED", "Generate document with JSON template failed.");
		
		put("START_PUT_STORAGE", "PUT document to Elastic Search server  started.");
		put("ENDOF_PUT_STORAGE", "PUT document to Elastic Search server finished.");
		// This key contains a hyphen, unlike the others, so lookups must spell it exactly this
		// way.
		put("LEVEL_PRE-SPLITTING_FAILED", "Start Indexing splits into levels  failed.");
		put("READ_STORAGE_STATUS_FAILED", "Index Status is not found from ES storage.");
		put("SKIPED_INDEXING_AS_VERSION", "Skiped Indexing as catalog version checked.");
		
		put("START_CLEAR_CACHE_TAXONOMY_LIST", "Start clear cache of TAXONOMY list.");
		
		put("PEND_ADDING_FIRST_SCOPES_OUTSIDE_LIST", "pend adding first scopes outside list.");
		
		// Scope decisions come in sets of three texts: remove because the scope is not started,
		// remove although it is started, or keep it and finalize.
		put("REMOVING_SMALLER_SCOPES_INSIDE_LIST_AS_NOT_STARTED", "removing smaller scopes inside list as it is not started.");
		put("REMOVING_SMALLER_SCOPES_INSIDE_LIST_ALTHOUGH_STARTED", "removing smaller scopes inside list although it is started.");
		put("KEEP_SMALLER_SCOPES_INSIDE_LIST_AND_FINALIZE", "keep smaller scopes inside list and/for finalize.");
		
		put("PEND_ADDING_LARGER_SCOPES_OUTSIDE_LIST", "pend adding larger scopes outside list.");
		
		put("REMOVING_SAME_OLD_SCOPES_INSIDE_LIST_AS_NOT_STARTED", "removing same old scopes inside list as it is not started.");
		put("REMOVING_SAME_OLD_SCOPES_INSIDE_LIST_ALTHOUGH_STARTED", "removing same old scopes inside list although it is started.");
		put("KEEP_SAME_OLD_SCOPES_INSIDE_LIST_AND_FINALIZE", "keep same old scopes inside list and/for finalize.");
		
		put("PEND_ADDING_SAME_SCOPES_OUTSIDE_LIST_AS_NEWER", "pend adding same scopes outside list as newer.");
		
		put("SKIP_ADDING_SMALLER_SCOPES_OUTSIDE_LIST_AS_LARGER_SCOPES_INSIDE_IS_TOBERUN", 
				"skip adding smaller scopes outside list as larger scopes inside list is to be run.");
		put("ADDING_SMALLER_SCOPES_OUTSIDE_LIST_AS_LARGER_SCOPES_INSIDE_LIST_IS_RUNNING", 
				"adding smaller scopes outside list as larger scopes inside list is still running.");
		
		put("PEND_ADDING_DIFFER_SCOPES_OUTSIDE_LIST", "pend adding differ scopes outside list.");
		
		put("ADDING_SCOPES_OUTSIDE_LIST_THAT_PENDING", "adding scopes outside list that are pending.");
	}};
}
