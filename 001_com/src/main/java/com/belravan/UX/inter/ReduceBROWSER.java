/*
 * Turns JSON request strings into catalog search requests, runs them through an injected Reduce
 * service and returns its results; it also deletes or re-indexes catalog entries. Each list method
 * parses the JSON into a map and usually passes the keyword through the service's
 * RedirectQuestion. It then builds four things for jsonAPIRequest: a request map with LIMITKEY,
 * QUESTION, GROUP and paging, a filter map whose _ARRAY_MASHUP_ entry holds term clauses, and a
 * field-to-direction map. The normalization info methods build on each other:
 * GetNormInfoRAW_Standalone runs one query, GetNormInfoSet_Standalone runs it for three view sets,
 * and GetNormInfoRoot_Standalone keeps the first row of each. GetNormInfo_Aggregation relies on
 * GetNormInfo_AggregationGetCombinedTags to choose which tags to count.
 */
package com.belravan.UX.inter;

import com.belravan.UX.elastic.BDNA.PUBLISH.BDNAPUBLISHSplitter;
import com.belravan.UX.elastic.BDNA.PUBLISH.ExpressionBuilder;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.coll.generic.IComparer;
import com.belravan.utils.FuncEqualityComparer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class ReduceBROWSER {
	/**
	 * The only state held. Every query, count, update and delete goes through this service or its
	 * interReduce member.
	 */
	private Reduce reduceService;
	public ReduceBROWSER(Reduce reduceService) {
		this.reduceService =reduceService;
	}

    
	 /**
	  * Copies TPVertical from the caller's parsed parameters into the map being built whenever the
	  * key exists, even with a null value. It mutates and returns the same map, so it can wrap an
	  * inline double-brace literal. The builders never set TPVertical themselves, so the value
	  * sent is always the caller's.
	  */
	 private Map<String, Object> RedirectParmsObj (Map<String, Object> parmsObj, Map<String, Object> parmsObjRaw)
	 {
			if (parmsObjRaw.containsKey("TPVertical")) {
				 parmsObj.put("TPVertical", parmsObjRaw.get("TPVertical"));
			}
			
			return parmsObj;
	 }
	
	@SuppressWarnings("unchecked")
	 public Object[] GetProdListRAW (String json) throws Exception
	 {
		 
	        // Jackson parses the body into a generic map. Numbers and nested objects keep the
	        // types Jackson chose, and they are passed on unchanged as paging and term values.
	        Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue (json,Map.class);
			
			// No match fields for the product search; the same null goes to both RedirectQuestion
			// and jsonAPIRequest.
			String[] matchFields = null;
			// RedirectQuestion returns a pair. Index 0 is the question text to send; a null there
			// is replaced by "*" below. Index 1 is a map handed to jsonAPIRequest as it is. A
			// missing or null keyword is passed as null.
			Object[] questionTokens = reduceService.RedirectQuestion (parmsObj.containsKey("keyword") && parmsObj.get("keyword") != null && parmsObj.get("keyword") != "" ? (String)parmsObj.get("keyword") : null,
					"Prefix_1", 
					matchFields,
					true);
			
			// The request map is filled in a double-brace initializer, so its entries exist before
			// RedirectParmsObj and the serializer see it. parmsObj and questionTokens are read
			// inside these anonymous classes, so they must stay effectively final.
			return reduceService.jsonAPIRequest(new ObjectMapper().writeValueAsString(RedirectParmsObj(new HashMap<String, Object>(){ {
			            // prodType chooses LIMITKEY, falling back to ALL. Example:
			            // {"prodType":"HARDWARE"} sends LIMITKEY HARDWARE.
			            if (parmsObj.containsKey("prodType") && parmsObj.get("prodType")!=null && parmsObj.get("prodType")!="")
							put("LIMITKEY", parmsObj.get("prodType"));
			            else
							put("LIMITKEY", "ALL");
			            
			            if (questionTokens[0]!=null)
						   put("QUESTION", questionTokens[0]);
						else
						    put("QUESTION", "*");
			            
			            // The caller's filter is sent as GROUP; without one the group is
			            // EVERYTHING.
			            if (parmsObj.containsKey("filter") && parmsObj.get("filter") !=null && parmsObj.get("filter")!="")
							put("GROUP", parmsObj.get("filter"));
			            else
							put("GROUP", "EVERYTHING");
						
			            // Paging values are copied as parsed, so a page number sent as a string
			            // stays a string. Absent values become page 0 and size 0.
			            if (parmsObj.containsKey("currPage") && parmsObj.get("currPage")!=null)
							put("PAGEINDEX", parmsObj.get("currPage"));
			            else
							put("PAGEINDEX", 0);
			            
			            if (parmsObj.containsKey("lengPage") && parmsObj.get("lengPage")!=null)
							put("PAGESIZE", parmsObj.get("lengPage"));
			            else
							put("PAGESIZE", 0);
			            
		            }} ,parmsObj))
					, false
					, matchFields
					,(Map<String, Object>) questionTokens[1]
					, new HashMap<String, Object>(){
						{
		            	// Term clauses are collected in an ArrayList and stored as an array under
		            	// _ARRAY_MASHUP_. The IntFunction allocates a raw Map[] because Java
		            	// cannot create arrays of a generic type.
		            	put("_ARRAY_MASHUP_", StreamHelper.<Map<String, Object>>AsStream(new ArrayList<Map<String, Object>>() {{

		            		
		            		// The inventory release level clause is always present, so a request
		            		// with no ids still yields a one-element array. manuId and taxoId each
		            		// add one more clause.
		            		add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[ViewLvlINVENTORY_RELEASE]", 1);	}}		);	}});	
		            		if (parmsObj.containsKey("manuId") && parmsObj.get("manuId")!=null)
		            			add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[CAT_MANUFACTURER_ID]", parmsObj.get("manuId"));	}}		);	}});		
							if (parmsObj.containsKey("taxoId") && parmsObj.get("taxoId")!=null)
								 add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{put("T:A[CAT_TAXONOMY2012_LISTBYGROUP]", parmsObj.get("taxoId")	);	}});		}});

							
		            	
		            }}).ToArray(new IntFunction<Map<String, Object>[]>() { @Override public Map<String, Object>[] apply(int value) { return new Map[value];}}	)	     );
		            

	            	
	            }}
					, new HashMap<String, Object>(){{
						// Ordering uses Prefix_1 ascending, the same field name passed to
						// RedirectQuestion above.
						put("Prefix_1", "asc");
					}});
			
	 	 }

	 /**
	  * Lists software editions. LIMITKEY is fixed to SOFTWARE, the keyword is matched against
	  * T_EDIT under Prefix_2, and the term clauses depend on which of prodId, versId and vergId
	  * are present.
	  */
	 @SuppressWarnings("unchecked")
	 public Object[] GetEditionListRAW (String json) throws Exception
	 {
	        Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue (json,Map.class);
			
			String[] matchFields = { "T_EDIT" };
			Object[] questionTokens = reduceService.RedirectQuestion (parmsObj.containsKey("keyword") && parmsObj.get("keyword") != null && parmsObj.get("keyword") != "" ? (String)parmsObj.get("keyword") : null,
					"Prefix_2", 
					matchFields,
					true);
			
			return reduceService.jsonAPIRequest(new ObjectMapper().writeValueAsString(RedirectParmsObj(new HashMap<String, Object>(){ {
	 
			           // Asking for a version or a version group switches VIEW02 to the reset
			           // listing view. With neither, no VIEW02 entry is sent.
			           if ((parmsObj.containsKey("versId") && parmsObj.get("versId") !=null) 
			        		|| (parmsObj.containsKey("vergId") && parmsObj.get("vergId") !=null))
			            		put("VIEW02", "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGBROWSER_RESET");
			           
			            put("LIMITKEY", "SOFTWARE");
			            
			            if (questionTokens[0]!=null)
						   put("QUESTION", questionTokens[0]);
						else
						    put("QUESTION", "*");
			            
			            if (parmsObj.containsKey("filter") && parmsObj.get("filter") !=null && parmsObj.get("filter")!="")
							put("GROUP", parmsObj.get("filter"));
			            else
							put("GROUP", "EVERYTHING");
						
			            if (parmsObj.containsKey("currPage") && parmsObj.get("currPage")!=null)
							put("PAGEINDEX", parmsObj.get("currPage"));
			            else
							put("PAGEINDEX", 0);
			            
			            if (parmsObj.containsKey("lengPage") && parmsObj.get("lengPage")!=null)
							put("PAGESIZE", parmsObj.get("lengPage"));
			            else
							put("PAGESIZE", 0);
			            
		            }} ,parmsObj))
					, false
					, matchFields
					,(Map<String, Object>) questionTokens[1]
					, new HashMap<String, Object>(){
						{
		            	put("_ARRAY_MASHUP_", StreamHelper.<Map<String, Object>>AsStream(new ArrayList<Map<String, Object>>() {{
 
						// Each id becomes a term only when its key is present with a non-null
						// value.
						if (parmsObj.containsKey("prodId") && parmsObj.get("prodId")!=null)
							 add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[CAT_SW_PRODUCT_ID]", parmsObj.get("prodId"));	}}		);	}});

						 
		            	 
		            	 if (parmsObj.containsKey("versId") && parmsObj.get("versId") !=null)         
		            			add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[CAT_SW_VERSION_ID]", parmsObj.get("versId"));	}}		);	}});
		            	
		            	 if (parmsObj.containsKey("vergId") && parmsObj.get("vergId") !=null)
		            			add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[CAT_SW_VERSION_GROUP_ID]", parmsObj.get("vergId"));	}}		);	}});
						
		            	 // When a version or version group is selected, level flags and an edition
		            	 // id range are added; otherwise only the SWEDED level flag is added.
		            	 // Example: {"vergId":7} gives clauses for CAT_SW_VERSION_GROUP_ID 7,
		            	 // GROUP01 1, SWEDVR 1 and the range or-clause.
		            	 if ((parmsObj.containsKey("versId") && parmsObj.get("versId") !=null) 
				        		|| (parmsObj.containsKey("vergId") && parmsObj.get("vergId") !=null))
				         {
				        	 if (parmsObj.containsKey("vergId") && parmsObj.get("vergId") !=null)
				             {
				        		 add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[ViewLvlMODELTORY_GROUP01]", 1);	}}		);	}});
					        	 add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[ViewLvlMODELTORY_SWEDVR]", 1);	}}		);	}});
				             }
				        	 
				        	 if (parmsObj.containsKey("versId") && parmsObj.get("versId") !=null)
				        	 {
				        		 add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[ViewLvlMODELTORY_GROUP01]", 0);	}}		);	}});
				        		 add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[ViewLvlMODELTORY_SWEDVG+VERS]", 1);	}}		);	}});
				        	 }
				        	 
				              // The or-clause keeps edition ids greater than 0 or less than -1, so
				              // ids 0 and -1 are excluded. For example, 12 and -5 pass and 0 does
				              // not.
				              add(new HashMap<String, Object>() {{ put("or", 
				            		  
				              
				                      new ArrayList<Map<String, Object>>() {{
				                      add(new HashMap<String, Object>() {{ put("range", new HashMap<String, Object>() {{ 
				                      put("T:A[CAT_SW_EDITION_ID]", new HashMap<String, Object>() {{put("gt", 0);	}});
				                      }}		);	}});
				                      
				                      add(new HashMap<String, Object>() {{ put("range", new HashMap<String, Object>() {{ 
					                      put("T:A[CAT_SW_EDITION_ID]", new HashMap<String, Object>() {{put("lt", -1);	}});
				                      }}		);	}});
		            	 }}
		
				              );	}});
				         }
		            	 else
		            	 {
		            		 add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{	put("T:A[ViewLvlMODELTORY_SWEDED]", 1);	}}		);	}});
		            	 }
						 

		            	
		            }}).ToArray(new IntFunction<Map<String, Object>[]>() { @Override public Map<String, Object>[] apply(int value) { return new Map[value];}}	)	     );
		            

	            	
	            }}
					, new HashMap<String, Object>(){{
						put("Prefix_2", "asc");
					}});
			
	 	 }
	
	 
	 
	 
	 @SuppressWarnings("unchecked")
	 public Object[] GetVersionListRAW (String json) throws Exception
	 {
	        Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue (json,Map.class);
			
			String[] matchFields = { "T_VERS" , "T_VRGP" };
			
			Object[] questionTokens = reduceService.RedirectQuestion (parmsObj.containsKey("keyword") && parmsObj.get("keyword") != null && parmsObj.get("keyword") != "" ? (String)parmsObj.get("keyword") : null,
					"Prefix_3", 
					matchFields,
					true);
			
			return reduceService.jsonAPIRequest(new ObjectMapper().writeValueAsString(RedirectParmsObj(new HashMap<String, Object>(){ {
	 
			            put("VIEW02", "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGBROWSER_RESET");
			           
			            put("LIMITKEY", "SOFTWARE");
			            
			            if (questionTokens[0]!=null)
						   put("QUESTION", questionTokens[0]);
						else
						    put("QUESTION", "*");
			            
			            if (parmsObj.containsKey("filter") && parmsObj.get("filter") !=null && parmsObj.get("filter")!="")
							put("GROUP", parmsObj.get("filter"));
			            else
							put("GROUP", "EVERYTHING");
						
			            if (parmsObj.containsKey("currPage") && parmsObj.get("currPage")!=null)
							put("PAGEINDEX", parmsObj.get("currPage"));
			            else
							put("PAGEINDEX", 0);
			            
			            if (parmsObj.containsKey("lengPage") && parmsObj.get("lengPage")!=null)
							put("PAGESIZE", parmsObj.get("lengPage"));
			            else
							put("PAGESIZE", 0);
			            
		            }} ,parmsObj))
					, false
					, matchFields
					,(Map<String, Object>) questionTokens[1]
					, new HashMap<String, Object>(){
						{
		            	put("_ARRAY_MASHUP_", StreamHelper.<Map<String, Object>>AsStream(new ArrayList<Map<String, Object>>() {{
   
							if (parmsObj.containsKey("prodId") && parmsObj.get("prodId")!=null)
								 add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[CAT_SW_PRODUCT_ID]", parmsObj.get("prodId"));	}}		);	}});

							 
			            	 
			            	
							if (parmsObj.containsKey("edtnId") && parmsObj.get("edtnId")!=null)
								add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[CAT_SW_EDITION_ID]", parmsObj.get("edtnId"));	}}		);	}});
						
							
		            		// GROUP01 is always 0 here. The second level flag depends on edtnId:
		            		// with an edition it is SWEDVG+VERS, without one it is +VERS.
		            		add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[ViewLvlMODELTORY_GROUP01]", 0);	}}		);	}});	
		            	 
		            	     
				        	 if (parmsObj.containsKey("edtnId") && parmsObj.get("edtnId") !=null)
				        		 add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[ViewLvlMODELTORY_SWEDVG+VERS]", 1);	}}		);	}});
				        	 else
				        		 add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[ViewLvlMODELTORY+VERS]", 1);	}}		);	}});
		            	 

		            	
		            }}).ToArray(new IntFunction<Map<String, Object>[]>() { @Override public Map<String, Object>[] apply(int value) { return new Map[value];}}	)	     );
		            

	            	
	            }}
					, new HashMap<String, Object>(){{
						put("T:A[@SWC]:INT_ATTR1", "desc");
						
					}});
			
	 	 }
	 
	 
	 
	 
	 
	 
	 /**
	  * Lists software releases. Unlike the other list methods, it passes an array of all three
	  * prefix fields to the RedirectQuestion overload while matching T_REAL.
	  */
	 @SuppressWarnings("unchecked")
	 public Object[] GetReleaseListRAW (String json) throws Exception
	 {
	        Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue (json,Map.class);
			
			String[] matchFields = { "T_REAL" };
			

			Object[] questionTokens = reduceService.RedirectQuestion (parmsObj.containsKey("keyword") && parmsObj.get("keyword") != null && parmsObj.get("keyword") != "" ? (String)parmsObj.get("keyword") : null,
					new String[]{ "Prefix_1", "Prefix_2", "Prefix_3" }, 
					matchFields,
					true);
			
			return reduceService.jsonAPIRequest(new ObjectMapper().writeValueAsString(RedirectParmsObj(new HashMap<String, Object>(){ {
	 
			            put("VIEW02", "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGBROWSER_RESET");
			           
			            put("LIMITKEY", "SOFTWARE");
			            
			            if (questionTokens[0]!=null)
						   put("QUESTION", questionTokens[0]);
						else
						    put("QUESTION", "*");
			            
			            if (parmsObj.containsKey("filter") && parmsObj.get("filter") !=null && parmsObj.get("filter")!="")
							put("GROUP", parmsObj.get("filter"));
			            else
							put("GROUP", "EVERYTHING");
						
			            if (parmsObj.containsKey("currPage") && parmsObj.get("currPage")!=null)
							put("PAGEINDEX", parmsObj.get("currPage"));
			            else
							put("PAGEINDEX", 0);
			            
			            if (parmsObj.containsKey("lengPage") && parmsObj.get("lengPage")!=null)
							put("PAGESIZE", parmsObj.get("lengPage"));
			            else
							put("PAGESIZE", 0);
			            
		            }} ,parmsObj))
					, false
					, matchFields
					,(Map<String, Object>) questionTokens[1]
					, new HashMap<String, Object>(){
						{
		            	put("_ARRAY_MASHUP_", StreamHelper.<Map<String, Object>>AsStream(new ArrayList<Map<String, Object>>() {{


		
							
						                                                              
							 // Any subset of prodId, edtnId, versId and vergId narrows the list.
							 // The two level flags after them are always added, so an empty
							 // request still sends two clauses.
							 if (parmsObj.containsKey("prodId") && parmsObj.get("prodId")!=null)
								 add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[CAT_SW_PRODUCT_ID]", parmsObj.get("prodId"));	}}		);	}});
							
	

							 if (parmsObj.containsKey("edtnId") && parmsObj.get("edtnId")!=null)
								add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[CAT_SW_EDITION_ID]", parmsObj.get("edtnId"));	}}		);	}});
							
	  

							if (parmsObj.containsKey("versId") && parmsObj.get("versId")!=null)
									add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[CAT_SW_VERSION_ID]", parmsObj.get("versId"));	}}		);	}});
								
	 

							if (parmsObj.containsKey("vergId") && parmsObj.get("vergId")!=null)
									add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[CAT_SW_VERSION_GROUP_ID]", parmsObj.get("vergId"));	}}		);	}});
								

	
							add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[ViewLvlMODELTORY_GROUP01]", 0);	}}		);	}});
						

								add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[ViewLvlMODELTORY_SWEDVG+VERS]", 1);	}}		);	}});

 

	
			

						 

		            	
		            }}).ToArray(new IntFunction<Map<String, Object>[]>() { @Override public Map<String, Object>[] apply(int value) { return new Map[value];}}	)	     );
		            

	            	
	            }}
					, new HashMap<String, Object>(){{
					
						put("T:A[@SWC]:INT_ATTR1", "desc");

						
					}});
			
	 	 }
	 
	 
	 /**
	  * Lists hardware models under LIMITKEY HARDWARE, matching T_MODE under Prefix_2 and ordering
	  * by Prefix_2 ascending.
	  */
	 @SuppressWarnings("unchecked")
	 public Object[] GetHwModelListRAW (String json) throws Exception
	 {
	        Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue (json,Map.class);
			
			String[] matchFields = { "T_MODE" };
			Object[] questionTokens = reduceService.RedirectQuestion (parmsObj.containsKey("keyword") && parmsObj.get("keyword") != null && parmsObj.get("keyword") != "" ? (String)parmsObj.get("keyword") : null,
					"Prefix_2", 
					matchFields,
					true);
			
			return reduceService.jsonAPIRequest(new ObjectMapper().writeValueAsString(RedirectParmsObj(new HashMap<String, Object>(){ {
	 
	        
			           
			            put("LIMITKEY", "HARDWARE");

			            if (questionTokens[0]!=null)
							   put("QUESTION", questionTokens[0]);
							else
							    put("QUESTION", "*");
			            

			            if (parmsObj.containsKey("filter") && parmsObj.get("filter") !=null && parmsObj.get("filter")!="")
							put("GROUP", parmsObj.get("filter"));
			            else
							put("GROUP", "EVERYTHING");
						
			            if (parmsObj.containsKey("currPage") && parmsObj.get("currPage")!=null)
							put("PAGEINDEX", parmsObj.get("currPage"));
			            else
							put("PAGEINDEX", 0);
			            
			            // The only list method with a non-zero default page size: without
			            // lengPage, 20 rows are requested.
			            if (parmsObj.containsKey("lengPage") && parmsObj.get("lengPage")!=null)
							put("PAGESIZE", parmsObj.get("lengPage"));
			            else
							put("PAGESIZE", 20);
			            
		            }} ,parmsObj))
					, false
					, matchFields
					,(Map<String, Object>) questionTokens[1]
					, new HashMap<String, Object>(){
						{
		            	put("_ARRAY_MASHUP_", StreamHelper.<Map<String, Object>>AsStream(new ArrayList<Map<String, Object>>() {{
		            	 
							// prodId filters on the hardware product id field here, not on the
							// software one used by the edition, version and release lists.
							if (parmsObj.containsKey("prodId") && parmsObj.get("prodId")!=null)
                               add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[CAT_HW_PRODUCT_ID]", parmsObj.get("prodId"));    }}     );        }});

						    add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[ViewLvlMODELTORY_HWMODE]", 1);	}}		);	}});	

		            	
		            }}).ToArray(new IntFunction<Map<String, Object>[]>() { @Override public Map<String, Object>[] apply(int value) { return new Map[value];}}	)	     );
		            

	            	
	            }}
					, new HashMap<String, Object>(){{
						put("Prefix_2", "asc");
						
					}});
			

	 }
	 
	 

	 /**
	  * Lists manufacturers under LIMITKEY MANUFACTURER with no match fields, ordered by Prefix_1
	  * ascending.
	  */
	 @SuppressWarnings("unchecked")
	 public Object[] GetManuListRAW (String json) throws Exception
	 {
	        Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue (json,Map.class);
	        			
			String[] matchFields = null;
			Object[] questionTokens = reduceService.RedirectQuestion (parmsObj.containsKey("keyword") && parmsObj.get("keyword") != null && parmsObj.get("keyword") != "" ? (String)parmsObj.get("keyword") : null,
					"Prefix_1", 
					matchFields,
					true);
			
			return reduceService.jsonAPIRequest(new ObjectMapper().writeValueAsString(RedirectParmsObj(new HashMap<String, Object>(){ {
	 
	        
			           
			            put("LIMITKEY", "MANUFACTURER");
			            

			            if (questionTokens[0]!=null)
							   put("QUESTION", questionTokens[0]);
							else
							    put("QUESTION", "*");
			            
			            if (parmsObj.containsKey("filter") && parmsObj.get("filter") !=null && parmsObj.get("filter")!="")
							put("GROUP", parmsObj.get("filter"));
			            else
							put("GROUP", "EVERYTHING");
						
			            if (parmsObj.containsKey("currPage") && parmsObj.get("currPage")!=null)
							put("PAGEINDEX", parmsObj.get("currPage"));
			            else
							put("PAGEINDEX", 0);
			            
			            if (parmsObj.containsKey("lengPage") && parmsObj.get("lengPage")!=null)
							put("PAGESIZE", parmsObj.get("lengPage"));
			            else
							put("PAGESIZE", 0);
			            
		            }} ,parmsObj))
					, false
					, matchFields
					,(Map<String, Object>) questionTokens[1]
					, new HashMap<String, Object>(){
						{
							    // Unlike the other lists, this filter map holds a single term
							    // entry directly instead of an _ARRAY_MASHUP_ array. The map stays
							    // empty when taxoId is absent.
							    if (parmsObj.containsKey("taxoId") && parmsObj.get("taxoId")!=null)
				        	              put("term", new HashMap<String, Object>() {{ put("T:A[CAT_TAXONOMY2012_LISTBYGROUP]", parmsObj.get("taxoId")); }}    );
						    
		            	
	            }}
					, new HashMap<String, Object>(){{
							put("Prefix_1", "asc");	
					}});
			

	 }
	 
	 /**
	  * Runs the same update as UpdateIndex4TPC with one extra placeholder,
	  * --{$RESET_CATALOG_FITER_ON}, mapped to an empty string alongside the per-id placeholders
	  * added later.
	  */
	 @SuppressWarnings("unchecked")
	 public Integer ResetIndex4TPC (String json, String sourceConn) throws Exception
	 {
		 
		    return this.UpdateIndex4TPC(json, sourceConn, new HashMap<String, String>(){{
	        	put("--{$RESET_CATALOG_FITER_ON}", "");		
		 }});
		

		 
	 }
	 
	 /**
	  * Two-argument form. It passes a null placeholder map, which the three-argument form replaces
	  * with a new empty one.
	  */
	 @SuppressWarnings("unchecked")
	 public Integer UpdateIndex4TPC (String json, String sourceConn) throws Exception
	 {
		 
		     return this.UpdateIndex4TPC(json, sourceConn, null);
		 
	 }
	 
	 /**
	  * Deletes or re-indexes the catalog rows selected by the request's _ID keys, then marks the
	  * stored system status OutOfSync. actionType "delete" takes the delete path and any other
	  * string takes the update path. When a placeholder map is passed, it is filled in place.
	  * Returns 0 whenever it does not throw.
	  */
	 @SuppressWarnings("unchecked")
	 public Integer UpdateIndex4TPC (String json, String sourceConn, Map<String, String> additionSrcPlaceholderMap) throws Exception
	 {
	        Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue (json,Map.class);
			
			additionSrcPlaceholderMap = additionSrcPlaceholderMap == null ? new HashMap<String, String>() : additionSrcPlaceholderMap;

		    // For each catalog type, the id fields whose values are passed, in this order, to the
		    // update as sourceHubs. Example: HARDWARE reads CAT_MANUFACTURER_ID, CAT_HW_PRODUCT_ID
		    // and CAT_HW_MODEL_ID.
		    Map<String, String[]> keyAlignMap = new HashMap<String, String[]>(){{ 
				    put("MANUFACTURER", new String[]{"CAT_MANUFACTURER_ID"});
				    put("TAXONOMY", new String[]{"CAT_TAXONOMY2012_ID"});
				    put("SOFTWARE", new String[]{"CAT_MANUFACTURER_ID", "CAT_SW_PRODUCT_ID", "CAT_SW_EDITION_ID", "CAT_SW_VERSION_ID", "CAT_SW_VERSION_GROUP_ID", 
			    		"CAT_SW_RELEASE_ID", "CAT_SW_RELEASE_GROUP_ID"}         
			    		);
				    put("HARDWARE", new String[]{"CAT_MANUFACTURER_ID", "CAT_HW_PRODUCT_ID", "CAT_HW_MODEL_ID"});
				    put("CPU", new String[]{"CAT_MANUFACTURER_ID", "CAT_CPU_MODEL_ID"});
					
	          }};
	          
	          // None of the five type names is a prefix of another, so a config key lands in at
	          // most one group. A key that starts with no type name is never updated by this
	          // method.
	          Map<String, String> configItemKeyMap = reduceService.interReduce.persist_ServiceConfig.SourceConfig.ConfigItemKeyMap;

	          // for each type, the config keys that start with the type name
	          Map<String, List<String>> typeGroupMap = StreamHelper.AsStream(keyAlignMap).ToDictionary(new Delegate.Func1<Map.Entry<String, String[]>, String>() {
	        	  @Override
	        	  public String apply(Map.Entry<String, String[]> item) throws Exception {
	        		  return item.getKey();
	        	  }
	          }, new Delegate.Func1<Map.Entry<String, String[]>, List<String>>() {
	        	  @Override
	        	  public List<String> apply(final Map.Entry<String, String[]> item) throws Exception {
	        		  return StreamHelper.AsStream(configItemKeyMap.keySet()).Where(new Delegate.Func1<String, Boolean>() {
	        			  @Override
	        			  public Boolean apply(String m) throws Exception {
	        				  String group = item.getKey();
	        				  return m.startsWith(group);
	        			  }
	        		  }).ToList();
	        	  }
	          });
			  
	        
	          // Every parameter whose name ends in _ID is treated as a catalog id; keys such as
	          // actionType and type are ignored here.
	          List<String> keysForID = StreamHelper.<String>AsStream(parmsObj.keySet()).Where(new Delegate.Func1<String, Boolean>() {
	        	  @Override
	        	  public Boolean apply(String k) throws Exception {
	        		  return k.endsWith("_ID");
	        	  }
	          }).ToList();

			  
			  // Builds filtered.filter.term with one T:A[key] entry per id key. For
			  // {"CAT_SW_PRODUCT_ID":42}, the term holds T:A[CAT_SW_PRODUCT_ID] = 42. Only the
			  // delete path uses it.
			  Map<String, Object> elasticQuery = new HashMap<String, Object>() {{ 
				      put("filtered", new HashMap<String, Object> (){{ 
					      put("filter", new HashMap<String, Object> (){{ 
						      put("term", new HashMap<String, Object> (){{ 
							     for(String key : keysForID)
							        put("T:A[" + key + "]", parmsObj.get(key));
						      }});
					      }}); 
				      }}); 
			  }};
			    
			  // actionType must be present as a String. Without it, this comparison fails before
			  // anything is deleted or updated.
			  if(((String)parmsObj.get("actionType")).compareTo("delete")==0)
			  {
				  Changeable totalCount = new Changeable();
				  reduceService.interReduce.jsonDeleteByQuery(elasticQuery, totalCount);
				
			  }
			  else
			  {
		            // Each id adds {$KEY_VALUE} mapped to the value's toString. For example,
		            // {"CAT_SW_PRODUCT_ID":42} yields {$CAT_SW_PRODUCT_ID_VALUE} = "42". An id key
		            // with a null value fails on toString.
		            additionSrcPlaceholderMap.putAll(StreamHelper.<String>AsStream(keysForID).ToDictionary(new Delegate.Func1<String, String>() {
		            	@Override
		            	public String apply(String item) throws Exception {
		            		return "{$" + item + "_VALUE}";
		            	}
		            }, new Delegate.Func1<String, String>() {
		            	@Override
		            	public String apply(String item) throws Exception {
		            		return parmsObj.get(item).toString();
		            	}
		            }));
		            
		            // Each id also maps --{$KEY_FILTER_ON} to an empty string. These entries join
		            // whatever the caller's map already held, such as the reset entry.
		            additionSrcPlaceholderMap.putAll(StreamHelper.<String>AsStream(keysForID).ToDictionary(new Delegate.Func1<String, String>() {
		            	@Override
		            	public String apply(String item) throws Exception {
		            		return "--{$" + item + "_FILTER_ON}";
		            	}
		            }, new Delegate.Func1<String, String>() {
		            	@Override
		            	public String apply(String item) throws Exception {
		            		return "";
		            	}
		            }));
		        	

		            
			        // A given type limits the update to that one keyAlignMap entry; without it,
			        // all five types are processed. The type must be one of the five keys, since
			        // its field list and config group are looked up by it.
			        for(String type : parmsObj.containsKey("type") ? new HashSet<String>(){{ add((String)parmsObj.get("type")); }} : keyAlignMap.keySet())
			        {
			           // Ids the request lacks become "0", so there is one slot per field in
			           // keyAlignMap order.
			           String[] sourceHubs = StreamHelper.<String>AsStream(keyAlignMap.get(type)).Select(new Delegate.Func1<String, String>() {
			        	   @Override
			        	   public String apply(String key) throws Exception {
			        		   return parmsObj.containsKey(key) ? parmsObj.get(key).toString() : "0";
			        	   }
			           }).ToArray(new IntFunction<String[]>(){ @Override public String[] apply(int value){return new String[value];}});
			           
			           // Updates run only when at least one slot is not "0". Example: HARDWARE
			           // with only CAT_HW_MODEL_ID 9 gives ["0","0","9"], so each HARDWARE config
			           // key is updated. With no hardware ids, all three slots are "0" and the
			           // type is skipped. A non-null sourceConn selects the connection variant.
			           if(StreamHelper.<String>AsStream(sourceHubs).Where(new Delegate.Func1<String, Boolean>() {
			        	   @Override
			        	   public Boolean apply(String m) throws Exception {
			        		   return m.compareTo("0")==0;
			        	   }
			           })._items.size() < sourceHubs.length)			            
				           for(String rawType : typeGroupMap.get(type))
					             if (sourceConn == null)
						             reduceService.jsonUpdateID(rawType, sourceHubs, additionSrcPlaceholderMap, null);
				              else
					               reduceService.jsonUpdateIDWithConnection(rawType, sourceHubs, additionSrcPlaceholderMap, null, sourceConn);
			        	        }		    
			  }
			  
	          // After either path, the stored system status is read, OutOfSync is set to 1 and the
	          // status is written back. The flag is therefore raised even when no type was
	          // updated.
	          Map<String, Object> indexStatusMap = BDNAPUBLISHSplitter.RetrieveSystemStatus(reduceService.interReduce.persist_ServiceConfig);
	          indexStatusMap.put("OutOfSync", 1);
	          BDNAPUBLISHSplitter.PersistSystemStatus(reduceService.interReduce.persist_ServiceConfig, indexStatusMap);
	          

	          
			  return 0;
	 	 }
	 
	 
	 /**
	  * Lists CPU models. Unlike the other lists, the keyword is sent as QUESTION unchanged,
	  * without RedirectQuestion. No match fields, token map or ordering are passed, and manuId is
	  * the only optional filter.
	  */
	 @SuppressWarnings({ "unchecked", "unused" })
	 public Object[] GetCPUModelListRAW (String json) throws Exception
	 {
	        Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue (json,Map.class);
	        			
			return reduceService.jsonAPIRequest(new ObjectMapper().writeValueAsString(RedirectParmsObj(new HashMap<String, Object>(){ {
	 
	        
			           
			            put("LIMITKEY", "CPU");
			            
			            if (parmsObj.containsKey("keyword") && parmsObj.get("keyword")!=null && parmsObj.get("keyword")!="")
							put("QUESTION", parmsObj.get("keyword"));
			            else
							put("QUESTION", "*");
			            
			            if (parmsObj.containsKey("filter") && parmsObj.get("filter") !=null && parmsObj.get("filter")!="")
							put("GROUP", parmsObj.get("filter"));
			            else
							put("GROUP", "EVERYTHING");
						
			            if (parmsObj.containsKey("currPage") && parmsObj.get("currPage")!=null)
							put("PAGEINDEX", parmsObj.get("currPage"));
			            else
							put("PAGEINDEX", 0);
			            
			            if (parmsObj.containsKey("lengPage") && parmsObj.get("lengPage")!=null)
							put("PAGESIZE", parmsObj.get("lengPage"));
			            else
							put("PAGESIZE", 0);
			            
		            }} ,parmsObj))
					, false
					, null
					,null
					, new HashMap<String, Object>(){
						{
		            	put("_ARRAY_MASHUP_", StreamHelper.<Map<String, Object>>AsStream(new ArrayList<Map<String, Object>>() {{

              			    if (parmsObj.containsKey("manuId") && parmsObj.get("manuId")!=null)
		            			add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put("T:A[CAT_MANUFACTURER_ID]", parmsObj.get("manuId"));	}}		);	}});

		            	
		            }}).ToArray(new IntFunction<Map<String, Object>[]>() { @Override public Map<String, Object>[] apply(int value) { return new Map[value];}}	)	     );
		            

	            	
	            }}
					, null);
			

	 }
	 
	   /**
	    * Runs one query for a single catalog entry under the view the caller names and returns the
	    * service result. When overwriteSource is set, each returned row gets overwriteTarget
	    * copied from overwriteSource.
	    */
	   @SuppressWarnings("unchecked")
	   public Object[] GetNormInfoRAW_Standalone (String json, final String viewKeyForSerialView, final String overwriteSource, final String overwriteTarget) throws Exception
	   { 
	        Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue (json,Map.class);
			Object[] result = reduceService.jsonAPIRequest(new ObjectMapper().writeValueAsString(RedirectParmsObj(new HashMap<String, Object>(){ {

	            // VIEW02 comes from the caller, so the same query shape runs under different
	            // views.
	            put("VIEW02", viewKeyForSerialView);         
	         
	            // type doubles as the LIMITKEY, defaulting to ALL.
	            if (parmsObj.containsKey("type") && parmsObj.get("type")!=null && parmsObj.get("type")!="")
					put("LIMITKEY", parmsObj.get("type"));
	            else
					put("LIMITKEY", "ALL");
				
	            if (parmsObj.containsKey("keyword") && parmsObj.get("keyword")!=null && parmsObj.get("keyword")!="")
					put("QUESTION", parmsObj.get("keyword"));
	            else
					put("QUESTION", "*");
	            
	            if (parmsObj.containsKey("filter") && parmsObj.get("filter") !=null && parmsObj.get("filter")!="")
					put("GROUP", parmsObj.get("filter"));
	            else
					put("GROUP", "EVERYTHING");
				
                // Paging is fixed and ignores currPage and lengPage. GetNormInfoRoot_Standalone
                // later keeps only the first row.
                put("PAGEINDEX", 1);
	            
			    put("PAGESIZE", 2);
	         
	            }} ,parmsObj))
				, false
				, null
				,null
				, new HashMap<String, Object>(){
					{
						put("_ARRAY_MASHUP_", StreamHelper.<Map<String, Object>>AsStream(new ArrayList<Map<String, Object>>() {{
						                          
							// Exactly one map is always added to the array. It stays empty when no
							// id is given, since neither branch below writes a term.
							add(new HashMap<String, Object>() {{

							 // Without a type, id filters on T:A[LEVEL1JOINID1]. With a type, the
							 // lookup table maps every listed type to that same field, so both
							 // cases send the same term. Example: {"type":"EDITION","id":3} sends
							 // T:A[LEVEL1JOINID1] = 3.
							 if ((parmsObj.containsKey("type") && parmsObj.get("type")!=null) == false && parmsObj.containsKey("id") && parmsObj.get("id")!=null)	 
					        	 put("term", new HashMap<String, Object>() {{ put("T:A[LEVEL1JOINID1]",  parmsObj.get("id"));	}}		);	

								
							 if (parmsObj.containsKey("type") && parmsObj.get("type")!=null && parmsObj.containsKey("id") && parmsObj.get("id")!=null)
							 put("term", new HashMap<String, Object>() {{ put(new HashMap<String, String>(){{
								 
								   put("MANUFACTURER", "T:A[LEVEL1JOINID1]");
								   put("TAXONOMY", "T:A[LEVEL1JOINID1]");
								   
								   put("SOFTWARE", "T:A[LEVEL1JOINID1]");
								   put("HARDWARE", "T:A[LEVEL1JOINID1]");
								   
								   put("EDITION", "T:A[LEVEL1JOINID1]");
								   put("VERSION", "T:A[LEVEL1JOINID1]");
								   put("VERSION_GROUP", "T:A[LEVEL1JOINID1]");
								   put("RELEASE_GROUP", "T:A[LEVEL1JOINID1]");
								   put("RELEASE", "T:A[LEVEL1JOINID1]");
								   
								   put("HWMODEL", "T:A[LEVEL1JOINID1]");
								   put("CPUMODEL", "T:A[LEVEL1JOINID1]");
							 }}.get(parmsObj.get("type"))
							, parmsObj.get("id"));	}});
							    
							}});

						}}).ToArray(new IntFunction<Map<String, Object>[]>() { @Override public Map<String, Object>[] apply(int value) { return new Map[value];}}	)	     );
		            
	            	
	            }}
				

				, null);
			
			 // result[1] must be a JSON array string of row objects. It is parsed, each row's
			 // overwriteTarget is set from overwriteSource (null when that field is absent), and
			 // it is serialized back. result[0] is kept as it was.
			 if (overwriteSource != null)
            {

            	ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) new ObjectMapper().readValue((String)result[1], ArrayList.class);
            	
            	for(Map<String, Object> item : items)
            		     item.put(overwriteTarget, item.get(overwriteSource));
            	
                 result = new Object[] { result[0], new ObjectMapper().writeValueAsString(items) };
                 				 
            }				

			return result;
	   
	   }
	   
	   /**
	    * Queries the same entry three times, once per view set, and returns the parsed rows under
	    * DEFAULT, SOFTWARE and HARDWARE.
	    */
	   @SuppressWarnings("unchecked")
	   public Map<String, Object> GetNormInfoSet_Standalone (String json) throws Exception
	   {
	             // The outer key is the view set and the inner key is the request type; the value
	             // is the VIEW02 sent. Example: type EDITION uses the LISTINGBROWSER_EDITION view
	             // for DEFAULT and the FAKE view for SOFTWARE and HARDWARE.
	             final Map<String, Map<String, String>> viewKeyForSerialViewMap = new HashMap<String, Map<String, String>>(){{
	            	  
	            	  put("DEFAULT", 
	            			  new HashMap<String, String>(){{
	      
			            	        put("MANUFACTURER", "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGBROWSER");
			            	        put("TAXONOMY", "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGBROWSER");
			            	   
			            	        put("SOFTWARE", "VIEW4COUNTER_LEVELER01_MASHUP_INVENTORY");
			            	        put("HARDWARE", "VIEW4COUNTER_LEVELER01_MASHUP_INVENTORY");
			            	   
			            	        put("EDITION", "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGBROWSER_EDITION");
			            	        put("VERSION", "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGBROWSER_VERSION");
			            	        put("VERSION_GROUP", "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGBROWSER_VERSION_GROUP");
			            	        put("RELEASE_GROUP", "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGBROWSER_RELEASE_GROUP");
			            	        put("RELEASE", "VIEW4COUNTER_LEVELER01_MASHUP_LISTINGBROWSER_RELEASE");
			            	   
			            	        put("HWMODEL", "VIEW4COUNTER_LEVELER01_MASHUP_INVENTORY");
			            	        put("CPUMODEL", "VIEW4COUNTER_LEVELER01_MASHUP_INVENTORY");
  
	            	  }});

	            	  put("SOFTWARE", 
	            			  new HashMap<String, String>(){{
			            	  
				    	        put("MANUFACTURER", "VIEW4COUNTER_LEVELER01_MASHUP_COUNTSUBMODEL_SWSW");
				    	        put("TAXONOMY", "VIEW4COUNTER_LEVELER01_MASHUP_COUNTSUBMODEL_SWSW");
				    	   
				    	        put("SOFTWARE", "VIEW4COUNTER_LEVELER01_MASHUP_INVENTORY");
				    	        put("HARDWARE", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
				    	   
				    	        put("EDITION", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
				    	        put("VERSION", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
				    	        put("VERSION_GROUP", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
				    	        put("RELEASE_GROUP", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
				    	        put("RELEASE", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
				    	   
				    	        put("HWMODEL", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
				    	        put("CPUMODEL", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");

			    	  }});
	            	  
			            	  put("HARDWARE", 
			            			  new HashMap<String, String>(){{
	      
					    	        put("MANUFACTURER", "VIEW4COUNTER_LEVELER01_MASHUP_COUNTSUBMODEL_HWHW");
					    	        put("TAXONOMY", "VIEW4COUNTER_LEVELER01_MASHUP_COUNTSUBMODEL_HWHW");
					    	   
					    	        put("SOFTWARE", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
					    	        put("HARDWARE", "VIEW4COUNTER_LEVELER01_MASHUP_INVENTORY");
					    	   
					    	        put("EDITION", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
					    	        put("VERSION", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
					    	        put("VERSION_GROUP", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
					    	        put("RELEASE_GROUP", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
					    	        put("RELEASE", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
					    	   
					    	        put("HWMODEL", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");
					    	        put("CPUMODEL", "VIEW4COUNTER_LEVELER01_MASHUP_FAKE");

				    	  }});
	            	  
	            	  
	             }};
	             	        
		         // The JSON is parsed here only to read type; each GetNormInfoRAW_Standalone call
		         // parses it again.
		         Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue (json,Map.class);

		         return new HashMap<String, Object>(){{
	            	  
	            	  // Element 1 of each raw result is read as a JSON array of rows.
	            	  put("DEFAULT", new ObjectMapper().readValue((String)GetNormInfoRAW_Standalone(json,  viewKeyForSerialViewMap.get("DEFAULT").get(parmsObj.get("type")), null, null)[1], Object[].class));
	            	   
	            	  // The SOFTWARE and HARDWARE sets copy SW_PURCHASED or HW_PURCHASED into
	            	  // PURCHASED, so both expose the purchase value under one name. DEFAULT rows
	            	  // are left as returned.
	            	  put("SOFTWARE", new ObjectMapper().readValue((String)GetNormInfoRAW_Standalone(json, viewKeyForSerialViewMap.get("SOFTWARE").get(parmsObj.get("type")), "SW_PURCHASED", "PURCHASED")[1], Object[].class));
	            	  put("HARDWARE", new ObjectMapper().readValue((String)GetNormInfoRAW_Standalone(json, viewKeyForSerialViewMap.get("HARDWARE").get(parmsObj.get("type")), "HW_PURCHASED", "PURCHASED")[1], Object[].class));

	             }};
	   
	   }
	   
	   /**
	    * Reduces each of the three sets to its first row, using FirstOrDefault, and serializes the
	    * three results as one JSON object.
	    */
	   public String GetNormInfoRoot_Standalone (String json) throws Exception
	   {
	    
		   
		     final Map<String, Object> set = GetNormInfoSet_Standalone(json);
	             
		     return  (new ObjectMapper().writeValueAsString(new HashMap<String, Object>(){{ 
		    	  
		    	  
		    		 put("DEFAULT", StreamHelper.AsStream((Object[])set.get("DEFAULT")).FirstOrDefault());
		    		 put("SOFTWARE", StreamHelper.AsStream((Object[])set.get("SOFTWARE")).FirstOrDefault());
		    		 put("HARDWARE", StreamHelper.AsStream((Object[])set.get("HARDWARE")).FirstOrDefault());

		     }}));
		    
		     
	   }
	   
	    /**
	     * Public entry point; delegates to GetNormInfoRoot_Standalone with the same JSON.
	     */
	    public String GetNormInfo_Standalone (String json) throws Exception
	    {
	    
			     return this.GetNormInfoRoot_Standalone(json);
	    
	    }
	    
		    /**
		     * Counts matching records for each chosen tag and each normalize view key, then
		     * returns the counts as JSON grouped by title. The tags come from
		     * GetNormInfo_AggregationGetCombinedTags. Each count filters on the tag flag set to 1
		     * plus every _ID parameter.
		     */
		    @SuppressWarnings("unchecked")
		    public String GetNormInfo_Aggregation (String json) throws Exception
		    {
		    	
		        Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue(json, Map.class);        
		        List<String> aggIdList = StreamHelper.<String>AsStream(parmsObj.keySet()).Where(new Delegate.Func1<String, Boolean>() {
		        	@Override
		        	public Boolean apply(String k) throws Exception {
		        		return k.endsWith("_ID");
		        	}
		        }).ToList();

		        
		        String[] combinedAggTags = this.GetNormInfo_AggregationGetCombinedTags(json);
		        
		        // The counter keys come from ExpressionBuilder.NormalizeViewKeys. The same stream
		        // is read once per tag, and each key becomes an aggregation definition through
		        // FactorCounterAggsRawQueryDefinition.
		        Stream<String> combinedCounterKeyStream = StreamHelper.<String>AsStream (ExpressionBuilder.NormalizeViewKeys);
		    
		        // Maps a tag to the title its counts are filed under. Tags not listed fall back to
		        // DEFAULT when grouping, and they are also the ones that skip the taxonomy
		        // redirect below.
		        final Map<String, String> tagAndTitleMap = new HashMap<String, String>(){
		        	           
		        	{ 
		        	               put("T:A[ViewLvlMODELTORY_SWEDVG+VERS]", "SOFTWARE"); 
		        	               put("T:A[ViewLvlINVENTORY_SWPROD]", "SOFTWARE"); 
		        	   
		        	               put("T:A[ViewLvlMODELTORY_HWMODE]", "HARDWARE"); 
		        	               put("T:A[ViewLvlMODELTORY_HWPROD]", "HARDWARE"); 


			   
		        	               put("A-S:D:C:T[CAT_MANUFACTURER]", "DEFAULT"); 
		        	               put("A-S:D:C:T[CAT_CPU_MODEL]", "DEFAULT");         		
		               
		               }};

		        
		        //at the stage, it only contains "CAT_TAXONOMY2012_ID" as a piece of different lvl;
		        Map<String, Map<String, String>> propRedirectMapWithLvlTitle = new HashMap<String, Map<String, String>>(){{
		               
		        	   // For CAT_TAXONOMY2012_ID, the filter field is chosen by the tag's title;
		        	   // all three titles currently lead to CAT_TAXONOMY2012_LISTBYGROUP.
		        	   put("CAT_TAXONOMY2012_ID", new HashMap<String, String>(){{
		        		   
		        		        put("SOFTWARE", "CAT_TAXONOMY2012_LISTBYGROUP");
		        		        put("HARDWARE", "CAT_TAXONOMY2012_LISTBYGROUP");
		        		        put("DEFAULT", "CAT_TAXONOMY2012_LISTBYGROUP");
		        	   
		        	   }});
		               
		        }};
		        
		       Map<String, Map<String, Integer>> tagAndCounterValMap = StreamHelper.<String>AsStream(combinedAggTags).ToDictionary(new Delegate.Func1<String, String>() {
		    	   @Override
		    	   public String apply(String tag) throws Exception {
		    		   return tag;
		    	   }
		       }, new Delegate.Func1<String, Map<String, Integer>>() {
		    	   @Override
		    	   public Map<String, Integer> apply(final String tag) throws Exception {
		    		   return combinedCounterKeyStream.ToDictionary(new Delegate.Func1<String, String>() {
		    			   @Override
		    			   public String apply(String key) throws Exception {
		    				   return key;
		    			   }
		    		   }, new Delegate.Func1<String, Integer>() {
		    			   @Override
		    			   public Integer apply(String key) throws Exception {
		       
		                                     // Each count calls jsonAggsCounts with "*", the
		                                     // TAGTAG and MY_ENVIRONMENT name arrays, the key's
		                                     // aggregation definition and the filter map. It reads
		                                     // the TAGTAG entry as a long and then casts it to
		                                     // int.
		                                     return (int) (reduceService.jsonAggsCounts("*", null, new String[]{"TAGTAG"}, new String[]{"MY_ENVIRONMENT"}, null, reduceService.FactorCounterAggsRawQueryDefinition(key), new HashMap<String, Object>(){{
		    

		        	        		put("_ARRAY_MASHUP_", StreamHelper.<Map<String, Object>>AsStream(new ArrayList<Map<String, Object>>() {{


		        	   		
		         		add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ put(tag, 1);	}}		);	}});	

			    	   		
		            	for(final String keyId : aggIdList)
					       add(new HashMap<String, Object>() {{ put("term", new HashMap<String, Object>() {{ String prop = keyId; 
					              // Redirect example: tag T:A[ViewLvlINVENTORY_SWPROD] has the
					              // title SOFTWARE, so CAT_TAXONOMY2012_ID = 5 is sent as
					              // T:A[CAT_TAXONOMY2012_LISTBYGROUP] = 5. With tag
					              // A-S:D:C:T[DISC_HOSTS_USERLOGON+SYSTEM], which has no title,
					              // the field stays T:A[CAT_TAXONOMY2012_ID].
					              if(tagAndTitleMap.containsKey(tag) && propRedirectMapWithLvlTitle.containsKey(keyId))
					    	                   prop = propRedirectMapWithLvlTitle.get(keyId).get(tagAndTitleMap.get(tag));
					              put("T:A[" + prop + "]", parmsObj.get(keyId)	);	}});	
					          		        			   		
					    	}});

		        	   		
			        		
		         		      }}).ToArray(new IntFunction<Map<String, Object>[]>() { @Override public Map<String, Object>[] apply(int value) { return new Map[value];}}	)	     );

		           
		        	        	}}).get("TAGTAG")).longValue();
		    			   }
		    		   });
		    	   }
		       });
		        
		       
		       // Re-keys the per-tag counts by title. A-S:D:C:T[CAT_CPU_MODEL] and any unlisted
		       // tag both land under DEFAULT.
		       Map<String, Map<String, Integer>> titleAndCounterValMap = StreamHelper.AsStream(tagAndCounterValMap).ToDictionary(new Delegate.Func1<Map.Entry<String, Map<String, Integer>>, String>() {
		    	   @Override
		    	   public String apply(Map.Entry<String, Map<String, Integer>> item) throws Exception {
		    		   return tagAndTitleMap.containsKey(item.getKey()) ? tagAndTitleMap.get(item.getKey()) : "DEFAULT";
		    	   }
		       }, new Delegate.Func1<Map.Entry<String, Map<String, Integer>>, Map<String, Integer>>() {
		    	   @Override
		    	   public Map<String, Integer> apply(Map.Entry<String, Map<String, Integer>> item) throws Exception {
		    		   return item.getValue();
		    	   }
		       });
		       
				return new ObjectMapper().writeValueAsString(titleAndCounterValMap);

		    }
		    
		    
		    
		    /**
		     * Chooses which level tags to aggregate for the request's _ID keys in three passes. It
		     * collects every tag the keys map to at the chosen level, drops an upper tag when its
		     * lower tag is also collected, then drops the tags of any group that does not hold
		     * every requested key.
		     */
		    @SuppressWarnings("unchecked")
			public String[] GetNormInfo_AggregationGetCombinedTags (String json) throws Exception
		    {
		        Map<String, Object> parmsObj = (Map<String, Object>) new ObjectMapper().readValue(json, Map.class);        
		    	   
		    	    // Each map links id parameters to the tag that counts them within one catalog
		    	    // group. A group's values are also what the final pass removes.
		    	    Map<String, String> baseLvlTagMap_MANUFACTURER = new HashMap<String, String> (){{  
		    	    	
		    	           put("CAT_MANUFACTURER_ID", "A-S:D:C:T[CAT_MANUFACTURER]");
		    	           
	     	    }};
		    	    
				    Map<String, String> baseLvlTagMap_TAXONOMY = new HashMap<String, String> (){{  	    	     	
						
					     	put("CAT_TAXONOMY2012_ID",  "A-S:D:C:T[CAT_TAXONOMY2012]");
					     	put("CAT_TAXONOMY2012_PARENT_ID",  "A-S:D:C:T[CAT_TAXONOMY2012]");
	
	
					}};
				    
				    Map<String, String> baseLvlTagMap_SOFTWARE = new HashMap<String, String> (){{  
				    	    		      	
					     	put("CAT_MANUFACTURER_ID", "T:A[ViewLvlINVENTORY_SWPROD]");
					     	put("CAT_TAXONOMY2012_ID",  "T:A[ViewLvlINVENTORY_SWPROD]");
					     	put("CAT_SW_PRODUCT_ID",  "T:A[ViewLvlINVENTORY_SWPROD]");
					     			       
					     	put("CAT_SW_EDITION_ID",  "T:A[ViewLvlMODELTORY_SWEDVG+VERS]");
					     	put("CAT_SW_VERSION_ID",  "T:A[ViewLvlMODELTORY_SWEDVG+VERS]");
					     	put("CAT_SW_VERSION_GROUP_ID",  "T:A[ViewLvlMODELTORY_SWEDVG+VERS]");
					    	

					     	
					     	put("CAT_SW_RELEASE_GROUP_ID",  "T:A[ViewLvlMODELTORY_SWEDVG+VERS]");
					     	put("CAT_SW_RELEASE_ID",  "T:A[ViewLvlMODELTORY_SWEDVG+VERS]");



					}};
				    
				    Map<String, String> baseLvlTagMap_HARDWARE = new HashMap<String, String> (){{  
				    	    		      	
					     	put("CAT_MANUFACTURER_ID", "T:A[ViewLvlMODELTORY_HWPROD]");
					     	put("CAT_TAXONOMY2012_ID",  "T:A[ViewLvlMODELTORY_HWPROD]");

					     	put("CAT_HW_PRODUCT_ID",  "T:A[ViewLvlMODELTORY_HWPROD]");
					     	put("CAT_HW_MODEL_ID",  "T:A[ViewLvlMODELTORY_HWMODE]");
					     	
	
	
					}};

					Map<String, String> baseLvlTagMap_CPU = new HashMap<String, String> (){{  
				    	    		      	
					     	put("CAT_CPU_MODEL_ID", "A-S:D:C:T[CAT_CPU_MODEL]");

	
					}};
					

					Map<String, String> baseLvlTagMap_SYSTEM = new HashMap<String, String> (){{  
				    	    		      	
					     	put("HOST_ID", "A-S:D:C:T[DISC_HOSTS_USERLOGON+SYSTEM]");

	
					}};
					
					Map<String, String> baseLvlTagMap_USERS = new HashMap<String, String> (){{  
				    	    		      	
					     	put("USER_ID", "A-S:D:C:T[DISC_HOSTS_USERLOGON+USER]");

	
					}};
					

					// Groups by aggregation level. Only level 1 exists, holding the SOFTWARE,
					// HARDWARE, CPU, SYSTEM and USERS groups. The MANUFACTURER and TAXONOMY groups
					// are not in it, so their tags are never collected and take part only in the
					// removal pass.
					Map<Integer, Map<String, String>[]> baseLvlTagMap_AggLvlMap = new HashMap<Integer, Map<String, String>[]>() {{
						
						
							put(1, new Map[] {baseLvlTagMap_SOFTWARE, baseLvlTagMap_HARDWARE, baseLvlTagMap_CPU, baseLvlTagMap_SYSTEM, baseLvlTagMap_USERS});
					}};
					
					
					
					// Rebuilds the level map as level to stream of group maps, so the search below
					// can filter the groups of each level.
					Stream<Map.Entry<Integer, Stream<Map<String, String>>>> baseLvlTagMap_AggLvlMap_Stream = StreamHelper.AsStream(StreamHelper.AsStream(baseLvlTagMap_AggLvlMap).ToDictionary(new Delegate.Func1<Map.Entry<Integer, Map<String, String>[]>, Integer>() {
						@Override
						public Integer apply(Map.Entry<Integer, Map<String, String>[]> item) throws Exception {
							return item.getKey();
						}
					}, new Delegate.Func1<Map.Entry<Integer, Map<String, String>[]>, Stream<Map<String, String>>>() {
						@Override
						public Stream<Map<String, String>> apply(Map.Entry<Integer, Map<String, String>[]> item) throws Exception {
							return StreamHelper.AsStream(item.getValue());
						}
					}));
		    	  
					// Ends as the highest of the per-key levels. With only level 1 defined, it
					// becomes 1 once any key is found there.
					int mostSmallAggLevel_IdAgg = 0;
					
					List<String> aggIdList = StreamHelper.<String>AsStream(parmsObj.keySet()).Where(new Delegate.Func1<String, Boolean>() {
						@Override
						public Boolean apply(String m) throws Exception {
							return m.endsWith("_ID");
						}
					}).ToList();
					
					for (final String key : aggIdList)
					{
					 	// For one id key, keeps the levels that have a group containing the key,
					 	// then takes the smallest level number. Example: CAT_SW_EDITION_ID is in
					 	// the level 1 SOFTWARE group, so its level is 1.
					 	int mostLargeAggLevel_IdItem = (Integer) ((Map.Entry) baseLvlTagMap_AggLvlMap_Stream
					    	        //if this agg lvl item contains the "key"
					    			.Where(new Delegate.Func1<Map.Entry<Integer, Stream<Map<String, String>>>, Boolean>() {
					    				@Override
					    				public Boolean apply(Map.Entry<Integer, Stream<Map<String, String>>> m) throws Exception {
					    					return 0 < m.getValue().Where(new Delegate.Func1<Map<String, String>, Boolean>() {
					    						@Override
					    						public Boolean apply(Map<String, String> n) throws Exception {
					    							return n.containsKey(key);
					    						}
					    					})._items.size();
					    				}
					    			})
					    			.Min(new Delegate.Func1<Map.Entry<Integer, Stream<Map<String, String>>>, Integer>() {
					    				@Override
					    				public Integer apply(Map.Entry<Integer, Stream<Map<String, String>>> m) throws Exception {
					    					return m.getKey();
					    				}
					    			}, 							
							        		new IComparer<Integer>() { @Override public int Compare(Integer x, Integer y) throws Exception	{ return x - y; } }, 
							        		
					  			 new IntFunction<Map.Entry<Integer, Stream<Map<String, String>>>[]>(){ @Override public Map.Entry<Integer, Stream<Map<String, String>>>[] apply(int value){return new Map.Entry[value];}})).getKey();
					    
					    
					    // Keeps the largest of the per-key minima, so the chosen level reaches the
					    // deepest requested key.
					    if (mostSmallAggLevel_IdAgg < mostLargeAggLevel_IdItem)
					    	         mostSmallAggLevel_IdAgg = mostLargeAggLevel_IdItem;
        
					}
							
					// Flattens every group at the chosen level into key-to-tag entries, keeps
					// those whose key was requested and takes the distinct tags. Example:
					// CAT_MANUFACTURER_ID with CAT_SW_EDITION_ID gives
					// T:A[ViewLvlINVENTORY_SWPROD], T:A[ViewLvlMODELTORY_HWPROD] and
					// T:A[ViewLvlMODELTORY_SWEDVG+VERS].
					String[] combinedAggTags_DrawUpper = StreamHelper.AsStream(baseLvlTagMap_AggLvlMap.get(mostSmallAggLevel_IdAgg)).SelectMany(new Delegate.Func1<Map<String, String>, Stream<Map.Entry<String, String>>>() {
						@Override
						public Stream<Map.Entry<String, String>> apply(Map<String, String> items) throws Exception {
							return StreamHelper.AsStream(items);
						}
					}).Where(new Delegate.Func1<Map.Entry<String, String>, Boolean>() {
						@Override
						public Boolean apply(Map.Entry<String, String> item) throws Exception {
							return aggIdList.contains(item.getKey());
						}
					}).Select(new Delegate.Func1<Map.Entry<String, String>, String>() {
						@Override
						public String apply(Map.Entry<String, String> item) throws Exception {
							return item.getValue();
						}
					}).Distinct(new FuncEqualityComparer(new Delegate.Func2<String, String, Boolean>(){ @Override public Boolean apply(String a, String b){ return (a.compareTo(b)==0);}}))
					.ToArray(new IntFunction<String[]>(){ @Override public String[] apply(int value){return new String[value];}});
					
					
					
					
					
					
				      // Each entry pairs a lower tag with its upper tag; the upper one is dropped
				      // when both were collected.
				      List<Map<String, String>> baseLvlTagMap_AggLvlMapMinLarge = new ArrayList<Map<String, String>>(){{
		    		       
					    //upper source
					    add(new HashMap<String, String>(){{
		    		       
				        	 put("T:A[ViewLvlMODELTORY_SWEDVG+VERS]", "T:A[ViewLvlINVENTORY_SWPROD]"); 
				        	 put("T:A[ViewLvlMODELTORY_HWMODE]", "T:A[ViewLvlMODELTORY_HWPROD]"); 
			   

		    		       }});

				      }};
	    
				     
				     
					//descend to get a lower version of the above
		             List<String> combinedAggTags_AggLvlMapMinLarge =  StreamHelper.<String>AsStream(combinedAggTags_DrawUpper).ToList();

					 // Walks the pair lists from last to first. In the example above, SWEDVG+VERS
					 // and SWPROD are both present, so SWPROD is removed, leaving HWPROD and
					 // SWEDVG+VERS.
					 for(int i = baseLvlTagMap_AggLvlMapMinLarge.size() - 1; 0 <= i; i--)
					 {
						  for(Map.Entry<String, String> drawdown : baseLvlTagMap_AggLvlMapMinLarge.get(i).entrySet())
							  if (combinedAggTags_AggLvlMapMinLarge.contains(drawdown.getKey()) && combinedAggTags_AggLvlMapMinLarge.contains(drawdown.getValue()))
							        combinedAggTags_AggLvlMapMinLarge.remove(drawdown.getValue());
					 }
					 
					
        
					String[] combinedAggTags_DrawLower = StreamHelper.<String>AsStream(combinedAggTags_AggLvlMapMinLarge).Distinct(new FuncEqualityComparer(new Delegate.Func2<String, String, Boolean>(){ @Override public Boolean apply(String a, String b){ return (a.compareTo(b)==0);}})).ToArray(new IntFunction<String[]>(){ @Override public String[] apply(int value){return new String[value];}});

	   	     

			     Map<String, String>[] compatibleGroup = new Map[]{ baseLvlTagMap_MANUFACTURER, baseLvlTagMap_TAXONOMY, baseLvlTagMap_SOFTWARE, baseLvlTagMap_HARDWARE, baseLvlTagMap_CPU, baseLvlTagMap_SYSTEM, baseLvlTagMap_USERS}; 

				 List<String> compatiblesList = StreamHelper.<String>AsStream(combinedAggTags_DrawLower).ToList();
	    	   
				 // A group keeps its tags only if it holds every requested key; otherwise all its
				 // tags are removed from the result. Continuing the example: HARDWARE holds
				 // CAT_MANUFACTURER_ID but not CAT_SW_EDITION_ID, so HWPROD is removed. SOFTWARE
				 // holds both keys and keeps SWEDVG+VERS, which becomes the single tag returned.
				 for (Map<String, String> group : compatibleGroup)
				 {	
				         int containCount = StreamHelper.<String>AsStream(group.keySet()).Where(new Delegate.Func1<String, Boolean>() {
				        	 @Override
				        	 public Boolean apply(String item) throws Exception {
				        		 return aggIdList.contains(item);
				        	 }
				         })._items.size();
  	         
	    
				         // Comparing counts works because a group's keys are distinct. Equality
				         // means every requested key is in the group; a group holding only some of
				         // them, or none, loses all of its tags.
				         if (containCount != aggIdList.size()) 
		                        for (String item : group.values())
		                             compatiblesList.remove(item);
				 }
				 
				 return StreamHelper.<String>AsStream(compatiblesList).ToArray(new IntFunction<String[]>(){ @Override public String[] apply(int value){return new String[value];}});
				 
				 
		    	
		    }
	   
	   

}
