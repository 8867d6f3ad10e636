/*
 * Parses a request's JSON parameters into operation, type and ID fields, plus combined task and
 * inventory ID lists. It can also resolve inventory IDs to task IDs. The parsing constructor reads
 * the keys OPT, TYPE, ID, TASKIDARRAY, INVENTORYIDARRAY and OPTID. The second constructor runs it,
 * then calls getTaskIdArray when inventory IDs are present; getTaskIdArray flattens getTaskIdMap.
 * getTaskIdMap merges task lists stored in the system status with the rows from the first init
 * command of the Instructions_CONVERT_INVENTORY_TASK group, then removes duplicates per inventory.
 */
package com.belravan.UX.inter;

import com.belravan.UX.elastic.BDNA.PUBLISH.BDNAPUBLISHSplitter;
import com.belravan.UX.elastic.BDNA.PUBLISH.ExpressionBuilder;
import com.belravan.UX.elastic.config.DTO.ServiceConfig;
import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.sys.tools.Delegate;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JRE8.Interface.java.util.stream.Stream;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.StringHelper;
import com.belravan.utils.FuncEqualityComparer;
import com.belravan.utils.LogUtil;
import com.belravan.utils.ObjectAccessor;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class RequestParms {
	/**
	 * When LOGSqlCommandText is "ON", each command text is logged at debug level. Any other value
	 * prints it to standard output without a line break.
	 */
	public static Delegate.Action1<String> factorActionOutputCommand(final ServiceConfig serviceConfig) {
		if (serviceConfig.SourceConfig.Instructions.get("LOGSqlCommandText").compareTo("ON") == 0) {
			return new Delegate.Action1<String>() {
				@Override
				public void apply(String commandText) throws Exception {
					LogUtil.getLogger().debug(commandText);
				}
			};
		}
		else {
			return new Delegate.Action1<String>() {
				@Override
				public void apply(String commandText) throws Exception {
					System.out.print(commandText);
				}
			};
		}
	}

	public boolean isIncludeTaskID = false;
    public int taskId;
    
    public boolean isIncludeTaskIdArray = false;
    public Integer[] taskIdArray = new Integer[]{};
    
    public boolean isIncludeCatalogOpt = false;
    public List<Integer> taskIdListCombine = new ArrayList<Integer>();
    
    public int inventoryId;
    public boolean isIncludeInventoryID = false;
    
    public Integer[] inventoryIdArray = new Integer[]{};
    public boolean isIncludeInventoryIdArray = false;
    
    public List<Integer> inventoryIdListCombine = new ArrayList<Integer>(); 
    
    public int catalogOpt;
    
    public String operate;
    public String operateType;
    public String operateID;

	/**
	 * Null or empty input leaves the map empty, and so does text that is not valid JSON (the parse
	 * error is only logged). Every field then keeps its default and operateID is null.
	 */
	public RequestParms(String parms) throws Exception {
    	Map<String, Object> parmsObj = new HashMap<>();
    	if(parms != null && parms.length() != 0) {
    		try {
				parmsObj = new ObjectMapper().readValue(parms,Map.class);
			} catch (Exception ex) {
				LogUtil.getLogger().warning("can not load parms" + parms, ex);
			}
    	}
        // Without OPT, only OPTID is read.
        this.operate = (String) parmsObj.get("OPT");
        if(this.operate != null) {
            if(parmsObj.containsKey("TYPE")) {
                this.operateType = (String) parmsObj.get("TYPE");
            }
            //设置LOAD.CATALOG参数
            if(this.operate.compareTo("LOAD.CATALOG") == 0 && parmsObj.containsKey("ID")) {
                // Depending on OPT, ID is a catalog, a task or an inventory. The three OPT tests
                // cannot overlap, because LOAD.CATALOG starts with neither the task nor the
                // inventory prefix.
                isIncludeCatalogOpt = true;
                this.catalogOpt = (Integer)parmsObj.get("ID");
            }
            // These are prefix tests, so any OPT beginning with LOAD.TASK or PURGE.TASK qualifies.
            if(this.operate.startsWith("LOAD.TASK") || this.operate.startsWith("PURGE.TASK")) {

                if(parmsObj.containsKey("ID")) {
                    isIncludeTaskID = true;
                    this.taskId = (Integer)parmsObj.get("ID");

                    // The single ID and the array both go into the combined list, so
                    // {"ID":3,"TASKIDARRAY":[3,4]} gives [3, 3, 4] with the duplicate kept.
                    taskIdListCombine.add(Integer.valueOf(this.taskId));
                }

                if(parmsObj.containsKey("TASKIDARRAY")){
                    isIncludeTaskIdArray = true;
                    // The JSON array arrives as a list. It is copied into taskIdArray and also
                    // appended to the combined list.
                    this.taskIdArray = StreamHelper.AsStream((ArrayList<Integer>) parmsObj.get("TASKIDARRAY")).ToArray(new IntFunction<Integer[]>() {
						@Override
						public Integer[] apply(int value) {
							return new Integer[value];
						}
					});

                    taskIdListCombine.addAll((ArrayList<Integer>)parmsObj.get("TASKIDARRAY"));
                }

            }

            if(this.operate.startsWith("LOAD.INVENTORY") || this.operate.startsWith("PURGE.INVENTORY")) {

                if(parmsObj.containsKey("ID")) {
                    isIncludeInventoryID = true;
                    this.inventoryId = (Integer)parmsObj.get("ID");

                    // Inventories are combined the same way: the single ID first, then the array.
                    inventoryIdListCombine.add(Integer.valueOf(this.inventoryId));
                }

                if(parmsObj.containsKey("INVENTORYIDARRAY")){
                    isIncludeInventoryIdArray = true;
                    this.inventoryIdArray = StreamHelper.AsStream((ArrayList<Integer>) parmsObj.get("INVENTORYIDARRAY")).ToArray(new IntFunction<Integer[]>() {
						@Override
						public Integer[] apply(int value) {
							return new Integer[value];
						}
					});

                    inventoryIdListCombine.addAll((ArrayList<Integer>)parmsObj.get("INVENTORYIDARRAY"));
                }

            }


        }
        // OPTID is read whatever OPT is, and RequestItem turns it into the request ID.
        this.operateID = (String) parmsObj.get("OPTID");
    }

    public static Map<String, List<Integer>> getTaskIdMap(ServiceConfig serviceConfig, final Delegate.Func<TermDbContext> factorTermDbContext, final List<Integer> inventoryIdList) throws Exception {
        // Starts from the task lists already recorded in the system status, keyed by
        // BDNA_N_ES_HISTORY_INVENTORY_TASK_ plus the inventory ID. A null status counts as empty.
        Map<String, Object> systemStatus = BDNAPUBLISHSplitter.RetrieveSystemStatus(serviceConfig);
        systemStatus = systemStatus == null ? new HashMap<String, Object>() : systemStatus;

        final Map<String, List<Integer>> taskIdMap = new HashMap<>();
        for(int inventoryId: inventoryIdList) {
            if(systemStatus.containsKey("BDNA_N_ES_HISTORY_INVENTORY_TASK_" + inventoryId)) {
                taskIdMap.put("BDNA_N_ES_HISTORY_INVENTORY_TASK_" + inventoryId, (List<Integer>) systemStatus.get("BDNA_N_ES_HISTORY_INVENTORY_TASK_" + inventoryId));
            }
        }

        BDNAPUBLISHSplitter.SetupBareSystem(new RequestItem("",null), serviceConfig, factorTermDbContext, null);
        Object[] combinedCommandGroup = ExpressionBuilder.FindSqlCommandGroup2D(serviceConfig, "Instructions_CONVERT_INVENTORY_TASK");
        // Element 1 of the command group holds the init commands, and only the first of them is
        // run.
        List<String> initCommandGroup = (List<String>) combinedCommandGroup[1];
        factorTermDbContext.apply().getObjectContext().ExecuteStoreQueryAsResultSet(new RequestItem("",null), ObjectAccessor.EscapeFromDictionary(initCommandGroup.get(0), new HashMap<String, String>(){
            {
                // With inventory IDs, the "--" marker that comments out the filter line is
                // replaced by nothing. The value placeholder becomes the joined list, such as
                // "5,7" for [5, 7]. With an empty list, no replacements are given.
                if(0 < inventoryIdList.size()) {
                    this.put("--{$NORMALIZE_INVENTORY_ID_ARRAY_FILTER_ON}", "");
                    this.put("{$NORMALIZE_INVENTORY_ID_ARRAY_VALUE}", StringHelper.Join(",", StreamHelper.AsStream(inventoryIdList).Select(new Delegate.Func1<Integer, String>() {
						@Override
						public String apply(Integer item) throws Exception {
							return item.toString();
						}
					})._items));
                }
            }
        }), null, null, factorActionOutputCommand(serviceConfig), new Delegate.Action1<ResultSet>() {
            @Override
            public void apply(ResultSet rs) throws Exception {
                // Each row adds its TASK_ID under the key for its INVENTORY_ID and creates the
                // list the first time that key is seen. Rows can therefore add inventories that
                // had no status entry.
                String key = "BDNA_N_ES_HISTORY_INVENTORY_TASK_" + rs.getInt("INVENTORY_ID");
                if(!taskIdMap.containsKey(key)) {
                    taskIdMap.put(key, new ArrayList<Integer>());
                }
                taskIdMap.get(key).add(rs.getInt("TASK_ID"));
            }
        }, new Delegate.Action() {
            @Override
            public void apply() throws Exception {

            }
        });

        // Putting new values for existing keys does not change the map's structure, so doing it
        // while iterating keySet is allowed. For example, status [10, 11] plus rows 11 and 12 for
        // inventory 5 give [10, 11, 11, 12], which reduces to [10, 11, 12].
        for(String key: taskIdMap.keySet()) {
            taskIdMap.put(key, StreamHelper.AsStream(taskIdMap.get(key)).Distinct(new FuncEqualityComparer<Integer>(new Delegate.Func2<Integer, Integer, Boolean>() {
				@Override
				public Boolean apply(Integer a, Integer b) {
					return a.intValue() == b.intValue();
				}
			})).ToList());
        }
        return taskIdMap;
    }

    public static Integer[] getTaskIdArray(ServiceConfig serviceConfig, final Delegate.Func<TermDbContext> factorTermDbContext, final List<Integer> inventoryIdList) throws Exception {
        // Flattens the lists of all inventories and removes duplicates across them, so a task
        // shared by two inventories appears once.
        return StreamHelper.AsStream(getTaskIdMap(serviceConfig, factorTermDbContext, inventoryIdList).values()).SelectMany(new Delegate.Func1<List<Integer>, Stream<Integer>>() {
			@Override
			public Stream<Integer> apply(List<Integer> items) throws Exception {
				return StreamHelper.AsStream(items);
			}
		}).Distinct(new FuncEqualityComparer<Integer>(new Delegate.Func2<Integer, Integer, Boolean>() {
			@Override
			public Boolean apply(Integer a, Integer b) {
				return a.intValue() == b.intValue();
			}
		})).ToArray(new IntFunction<Integer[]>() {
			@Override
			public Integer[] apply(int value) {
				return new Integer[value];
			}
		});
    }

	public RequestParms(String parms, ServiceConfig serviceConfig, final Delegate.Func<TermDbContext> factorTermDbContext) throws Exception {
    	this(parms);
        // Found task IDs are appended only to taskIdListCombine, and taskIdArray keeps what the
        // JSON supplied. isIncludeTaskIdArray is set even when no task is found.
        if(0 < this.inventoryIdListCombine.size()) {
            this.isIncludeTaskIdArray = true;
            this.taskIdListCombine.addAll(StreamHelper.AsStream(getTaskIdArray(serviceConfig, factorTermDbContext, this.inventoryIdListCombine))._items);
        }
    }
}
