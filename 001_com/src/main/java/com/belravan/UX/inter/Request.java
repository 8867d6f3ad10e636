/*
 * Keeps an ordered queue of requests keyed by position, merges each new request into it by
 * comparing scopes, and runs the head of the queue on a daemon worker thread that polls every
 * checkTimeSpanMS milliseconds. putRequest walks the queue from newest to oldest and asks
 * getIncludeHint how the new request relates to each queued one. Covered entries are dropped or
 * flagged and handed to itemStopAction, and the walk decides whether the new request is appended.
 * The worker starts the head when it is pending, pops it once it reaches finish or error, and
 * writes a status row whenever the head or its status changes. Every access to the queue locks the
 * orderedPendExecute map itself; static helpers turn operate strings and scope words into level
 * numbers and id lists into placeholder maps.
 */
package com.belravan.UX.inter;

import MiriRio.TextResources;

import com.belravan.UX.elastic.BDNA.PUBLISH.ExpressionBuilder;
import com.belravan.UX.elastic.config.DTO.ServiceConfig;
import com.belravan.UX.search.EntityTerm.TermDbContext;
import com.belravan.sys.tools.Delegate.Action;
import com.belravan.sys.tools.Delegate.Action1;
import com.belravan.sys.tools.Delegate.Action3;
import com.belravan.sys.tools.Delegate.Func;
import com.belravan.sys.tools.Delegate.Func1;
import com.belravan.sys.tools.Delegate.Func2;
import java.util.function.IntFunction;
import com.belravan.sys.tools.JREHelper.Changeable;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.sys.tools.StringHelper;
import com.belravan.utils.FuncEqualityComparer;
import com.belravan.utils.LogUtil;
import com.belravan.utils.ObjectAccessor;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Queues requests by order, runs them one at a time on a background thread
 * and stores their status snapshots in the database.
 */
public class Request
{
    /**
     * When true, a covered request that is already running (status 1) is removed from the queue
     * the same way as a pending one, instead of being kept and flagged with SharedStatus -3.
     */
    private boolean isRemoveUnfinishedThread=false;

    /**
     * Receives each request that is removed from the queue or superseded in it: entries returned
     * by putRequestAction, entries kept but marked -3, and the head dropped by clearAll. The
     * two-argument constructor supplies one that calls signalStop.
     */
    private Action1<RequestItem> itemStopAction;

    /**
     * Worker created by startLoopRequest; both of its loops are endless, so it runs for the life
     * of the JVM, and being a daemon it does not keep the JVM alive.
     */
    private Thread OperateThread;
    private ServiceConfig serviceConfig;

    /**
     * Supplies the database context for status rows; when this or serviceConfig is null,
     * saveSnapshot2DB only prints the combined status and writes nothing.
     */
    private Func<TermDbContext> factorTermDbContext;

    /**
     * Pause in milliseconds between two passes of the worker; it is read again at every sleep, so
     * a new value applies from the next pass.
     */
    public int checkTimeSpanMS=500;

    /**
     * Key 0 is the head the worker runs and higher keys follow in arrival order. The code keeps
     * keys contiguous from 0 to size-1, because popoutFinished and putRequestAction rebuild the
     * map instead of leaving gaps, and the loops here index it by that range. The map is also the
     * lock object for every method that reads or changes it.
     */
    public Map<Integer,RequestItem> orderedPendExecute=new HashMap<>();

    /**
     * Builds a detached copy from the same APIRawParam with RequestID, both status codes and the
     * exception, so a row can be written from fixed values while the live item keeps changing.
     * SharedOrder is not copied; getSnapshotToken sets it on the copy when a position is needed.
     */
    private RequestItem getSnapshotRequest(final RequestItem requestItem)
            throws Exception
    {
        return new RequestItem(requestItem.APIRawParam,null)
        {{
            RequestID=requestItem.RequestID;
            OperateStatus=requestItem.OperateStatus;
            SharedStatus=requestItem.SharedStatus;
            Exception=requestItem.Exception;
        }};
    }

    /**
     * Maps each queued item's RequestID to a copy whose SharedOrder is the item's queue key. It is
     * taken under the queue lock, so all positions and statuses come from one moment; the lock is
     * reentrant, so callers already holding it (clearAll) can call this.
     */
    private Map<UUID,RequestItem> getSnapshotToken()
            throws Exception
    {
        synchronized (orderedPendExecute)
        {
            return StreamHelper.AsStream(orderedPendExecute)
                    .ToDictionary(
                            new Func1<Map.Entry<Integer, RequestItem>, UUID>() {
                                @Override
                                public UUID apply(Map.Entry<Integer, RequestItem> item) throws Exception {
                                    return item.getValue().RequestID;
                                }
                            },
                            new Func1<Map.Entry<Integer, RequestItem>, RequestItem>() {
                                @Override
                                public RequestItem apply(Map.Entry<Integer, RequestItem> item) throws Exception {
                                    RequestItem requestItem = getSnapshotRequest(item.getValue());
                                    requestItem.SharedOrder= item.getKey();
                                    return requestItem;
                                }
                            }
                    );
        }
    }

    /**
     * Compares two snapshots from getSnapshotToken by RequestID. Added items are ids only in the
     * after map, removed items are ids only in the before map, and changed items are ids in both
     * whose OperateStatus or SharedOrder differs; a change of SharedStatus alone is not counted.
     * Example: before {A at 0 pending, B at 1 pending}, after {B at 0 pending} gives A as removed
     * and B as changed, since its SharedOrder went from 1 to 0.
     */
    private RequestItem[] getSnapshotDelta(final Map<UUID,RequestItem> snapshotBefore,final Map<UUID,RequestItem> snapshotAfter)
            throws Exception
    {
        final List<UUID> snapshotIDsBefore =StreamHelper.AsStream(snapshotBefore.keySet())
                .ToList();
        final List<UUID> snapshotIDsAfter =StreamHelper.AsStream(snapshotAfter.keySet())
                .ToList();

        final List<RequestItem> addedItems= StreamHelper.AsStream(snapshotAfter.values())
                .Where(new Func1<RequestItem, Boolean>()
                {
                    @Override
                    public Boolean apply(RequestItem item) throws Exception
                    {
                        return !snapshotIDsBefore.contains(item.RequestID);
                    }
                })
                .ToList();

        final List<RequestItem> removedItems= StreamHelper.AsStream(snapshotBefore.values())
                .Where(new Func1<RequestItem, Boolean>()
                {
                    @Override
                    public Boolean apply(RequestItem item) throws Exception
                    {
                        return !snapshotIDsAfter.contains(item.RequestID);
                    }
                })
                .ToList();

        final List<RequestItem> changedItems= StreamHelper.AsStream(snapshotAfter.values())
                .Where(new Func1<RequestItem, Boolean>()
                {
                    @Override
                    public Boolean apply(RequestItem itemAfter) throws Exception
                    {
                        // Items that are new in the after map are already in the added list, and
                        // skipping them here also keeps snapshotBefore.get from returning null
                        // below.
                        if (!snapshotIDsBefore.contains(itemAfter.RequestID))
                        {
                            return false;
                        }
                        RequestItem itemBefore = snapshotBefore.get(itemAfter.RequestID);
                        return itemAfter.OperateStatus != itemBefore.OperateStatus||itemAfter.SharedOrder != itemBefore.SharedOrder;
                    }
                })
                .ToList();

        // The empty array only gives the stream its element type; the three lists are then joined
        // in the order added, removed, changed before Distinct is applied.
        return StreamHelper.AsStream(new RequestItem[0]).Concat(StreamHelper.AsStream(addedItems)).Concat(StreamHelper.AsStream(removedItems)).Concat(StreamHelper.AsStream(changedItems))
                .Distinct(
                        new FuncEqualityComparer(
                                new Func2<RequestItem, RequestItem, Boolean>()
                                {
                                    @Override
                                    public Boolean apply(RequestItem a, RequestItem b)
                                    {
                                        return a.RequestID==b.RequestID ;
                                    }
                                })
                )
                .ToArray(new IntFunction<RequestItem[]>()
                {
                    @Override
                    public RequestItem[] apply(int value)
                    {
                        return new RequestItem[value];
                    }
                });
    }

    /**
     * Writes the items one at a time and logs a failure for any of them, so one failing row does
     * not keep the remaining items from being written.
     */
    private void saveSnapshot2DB(final RequestItem[] requestItems)
            throws Exception
    {
        for(RequestItem item:requestItems)
        {
            try{
                saveSnapshot2DB(item);
            }
            catch(Exception ex)
            {
                LogUtil.getLogger().error(ex);
            }
        }
    }

    /**
     * Writes one status row. It merges OperateStatus and SharedStatus into a single status text
     * and prints it. When both serviceConfig and the context factory are set, it checks whether a
     * row with this RequestID exists, then updates that row or inserts a new one.
     */
    public void saveSnapshot2DB(final RequestItem requestItem)
            throws Exception
    {
        Map<Integer,String> combinedStatusTextMap=new HashMap<Integer,String>()
                                            {{
                                                put(0,"PENDING");
                                                put(1,"RUNNING");
                                                put(2,"FINISH");
                                                put(3,"INTERNAL");
                                                put(-1,"ERROR");
                                                put(-2,"STOP");
                                                put(-3,"REMOVE");
                                            }};
        // Rank used to choose between the two codes: the code with the higher rank wins, from
        // PENDING lowest through INTERNAL, RUNNING, STOP, REMOVE, FINISH to ERROR highest.
        Map<Integer,Integer> combinedStatusOrderMap=new HashMap<Integer,Integer>()
                                        {{
                                            put(0,0);
                                            put(1,2);
                                            put(2,5);
                                            put(3,1);
                                            put(-1,6);
                                            put(-2,3);
                                            put(-3,4);
                                        }};

        // Example: OperateStatus 1 (rank 2) with SharedStatus -3 (rank 4) gives "REMOVE";
        // OperateStatus 2 (rank 5) with SharedStatus -2 (rank 3) gives "FINISH". Both codes must
        // be among the seven keys, because a missing key makes get return null and unboxing it for
        // the comparison throws NullPointerException.
        String operateStatus =combinedStatusTextMap.get(combinedStatusOrderMap.get(requestItem.OperateStatus)<combinedStatusOrderMap.get(requestItem.SharedStatus) ? requestItem.SharedStatus : requestItem.OperateStatus);
        System.out.printf("ID:::"+requestItem.RequestID +":::OperateStatus:::"+operateStatus+"\n\r");

        if(serviceConfig!=null&&this.factorTermDbContext!=null)
        {
            // The request table name comes from the source instruction KEYTableNameREQUEST and is
            // formatted as a SQL object name before being placed in the statements.
            String tableNameREQUEST=ExpressionBuilder.FormatSqlObjectName(serviceConfig.SourceConfig.Instructions.get("KEYTableNameREQUEST"));

            // Empty item passed as the context argument to the query, time and update helpers
            // below.
            RequestItem requestItemDB=new RequestItem("",null);

            // The flag sits in a Changeable because the anonymous row callback cannot assign a
            // local variable of this method; it is read once the query returns.
            final Changeable optIDExists = new Changeable();
            optIDExists.Value=false;
            this.factorTermDbContext.apply().getObjectContext().ExecuteStoreQueryAsResultSet(
                    requestItemDB
                    ,ObjectAccessor.EscapeFromDictionary("select ID from "+tableNameREQUEST+" where id='"+requestItem.RequestID+"'",new HashMap<String,Object>())
                    ,null,null,RequestParms.factorActionOutputCommand(serviceConfig)
                    ,new Action1<ResultSet>()
                    {
                        @Override
                        public void apply(ResultSet rs) throws Exception
                        {
                                // Only the arrival of a row matters here; its columns are not
                                // read.
                                optIDExists.Value=true;
                        }
                    }
                    ,new Action()
                    {
                        @Override
                        public void apply() throws Exception
                        {

                        }
                    }
            );

            // An existing row for this RequestID is updated in place; otherwise a new row is
            // inserted, so each request keeps one row whose STATUS is overwritten as it moves on.
            if((boolean)optIDExists.Value)
            {
                // Single quotes in COMMAND are doubled to stay inside the SQL literal. The
                // exception detail has its quotes replaced with &apos; and is cut by
                // StringHelper.SubString from 0 to 252, and a missing exception writes an empty
                // MESSAGE. STATUS_TIME is the source's own clock, read through the
                // Instructions_GetCurrentTime instruction.
                String sql="update "+tableNameREQUEST+" set "
                        + ExpressionBuilder.FormatSqlObjectName("ID")+" = '"+requestItem.RequestID+"'"
                        + "              ," + ExpressionBuilder.FormatSqlObjectName("COMMAND")+" = '"+String.valueOf(requestItem.APIRawParam).replace("'","''")+"'"
                        + "            ," + ExpressionBuilder.FormatSqlObjectName("COMMAND_ORDER")+" = '"+requestItem.SharedOrder+"'"
                        + "     ," + ExpressionBuilder.FormatSqlObjectName("MESSAGE")+" = '"+(requestItem.Exception==null?"": StringHelper.SubString(LogUtil.formatExceptionDetail(requestItem.Exception).replace("'","&apos;"),0,252))+"'"
                        + "     ," + ExpressionBuilder.FormatSqlObjectName("STATUS")+" = '"+operateStatus+"'"
                        + "                      ," + ExpressionBuilder.FormatSqlObjectName("STATUS_TIME")+" = "+ExpressionBuilder.FormatSqlDatetimeValue(ExpressionBuilder.GetCurrentTimeOfSource(requestItemDB,this.serviceConfig,this.factorTermDbContext,null,"Instructions_GetCurrentTime"))
                        + " where id='"+requestItem.RequestID+"'";

                ExpressionBuilder.ExecSqlUpdateBlockList(requestItemDB,this.serviceConfig, new ArrayList<String>(){{ add(sql);}},this.factorTermDbContext,null);
                LogUtil.getLogger().debug("[DB Operation], SQL:\r\n" + sql);
            }
            else
            {
                // The insert selects literal values aliased to the column names, adds the source's
                // select postfix, and wraps the result in a derived table T. COMMAND_ORDER goes in
                // as a bare number here, while the update writes it quoted.
                String sql = "insert into "+tableNameREQUEST+" "
                        +"select * from       (select '"+requestItem.RequestID+"'                           as "+ExpressionBuilder.FormatSqlObjectName("ID")
                        +",'"+String.valueOf(requestItem.APIRawParam).replace("'","''")+"'                         as "+ExpressionBuilder.FormatSqlObjectName("COMMAND")+", "
                        +requestItem.SharedOrder+"                          as "+ExpressionBuilder.FormatSqlObjectName("COMMAND_ORDER")+",'"+(requestItem.Exception==null?"": StringHelper.SubString(LogUtil.formatExceptionDetail(requestItem.Exception).replace("'","&apos;"),0,252))+"' as "+ExpressionBuilder.FormatSqlObjectName("MESSAGE")
                        +",'"+operateStatus+"' as "+ExpressionBuilder.FormatSqlObjectName("STATUS")+","
                        +ExpressionBuilder.FormatSqlDatetimeValue(ExpressionBuilder.GetCurrentTimeOfSource(requestItemDB,this.serviceConfig,this.factorTermDbContext,null,"Instructions_GetCurrentTime"))+" as "+ExpressionBuilder.FormatSqlObjectName("STATUS_TIME")+" "+ExpressionBuilder.GetSqlSelectPostfix()+") T";
                ExpressionBuilder.ExecSqlUpdateBlockList(requestItemDB,this.serviceConfig, new ArrayList<String>(){{ add(sql);}},this.factorTermDbContext,null);
                LogUtil.getLogger().debug("[DB Operation], SQL:\r\n" + sql);
            }
        }
    }

    private void startLoopRequest(final ServiceConfig serviceConfig, final Func<TermDbContext> factorTermDbContext)
    {
        // Drops the head by moving every other entry down one key: {0:A, 1:B, 2:C} becomes {0:B,
        // 1:C}. It relies on keys running contiguously from 0, and it is called only from the
        // worker while the worker holds the queue lock.
        final Action popoutFinished=new Action()
        {
            @Override
            public void apply() throws Exception
            {
                Map<Integer,RequestItem> orderedPendNewGen=new HashMap<>();
                int maxOrder = orderedPendExecute.size();

                // Starting at 1 leaves key 0 out; with a single entry the loop does not run and
                // the queue ends empty.
                for(int order=1;order<maxOrder;order++)
                {
                    RequestItem anotherRequestItem =orderedPendExecute.get(order);
                    orderedPendNewGen.put(order-1,anotherRequestItem);
                }
                orderedPendExecute.clear();
                orderedPendExecute.putAll(orderedPendNewGen);
            }
        };



        // Worker pass: under the queue lock, write rows for head changes, then start, wait on or
        // pop the head; outside the lock, start the chosen item; then sleep.
        Runnable  runnable = new Runnable() {
            public void run() {
                // These values outlive each pass and each caught exception: the head last seen and
                // the status pair last written for it. -10 matches no real code, so the first head
                // seen always gets a row.
                RequestItem currentRequestItem= null;
                int currentItemOperateStatus=-10;
                int currentItemSharedStatus=-10;

                for(;;)
                {
                    try
                    {
                        for(;;)
                        {
                            RequestItem requestItemInvoke = null;
                            // The whole inspection, including the database writes below, runs
                            // while the queue lock is held, so putRequest and clearAll wait for
                            // those writes to finish.
                            synchronized (orderedPendExecute)
                            {
                                if(orderedPendExecute.containsKey(0))
                                {
                                    RequestItem requestItemStart = orderedPendExecute.get(0);

                                    // The head changed without going through the pop branch, for
                                    // example because putRequestAction or clearAll removed it, so
                                    // a last row is written for the previous head from its current
                                    // state.
                                    if(currentRequestItem!=requestItemStart)
                                    {
                                        if(currentRequestItem!=null)
                                        {
                                            saveSnapshot2DB(new RequestItem[]{getSnapshotRequest(currentRequestItem)});
                                        }
                                        currentRequestItem=requestItemStart;
                                    }

                                    // A row is written at each pass that sees a new status pair
                                    // for the head. A status that is set and changed again between
                                    // two passes is never seen.
                                    if(currentItemOperateStatus!=requestItemStart.OperateStatus
                                            ||currentItemSharedStatus!=requestItemStart.SharedStatus)
                                    {
                                        if(requestItemStart!=null)
                                        {
                                            saveSnapshot2DB(new RequestItem[]{getSnapshotRequest(requestItemStart)});
                                        }
                                        currentItemOperateStatus=requestItemStart.OperateStatus;
                                        currentItemSharedStatus=requestItemStart.SharedStatus;
                                    }

                                    // Branches on the head's status: 0 selects it for starting, 1
                                    // and 3 wait, 2 and -1 pop it, and any other code, such as -2
                                    // or -3, throws.
                                    synchronized (requestItemStart)
                                    {
                                        if (requestItemStart.OperateStatus == 0)
                                        {
                                            requestItemInvoke = requestItemStart;
                                        }
                                        else if (requestItemStart.OperateStatus == 1)
                                        {
                                        }
                                        else if (requestItemStart.OperateStatus == 2 || requestItemStart.OperateStatus == -1)
                                        {
                                            LogUtil.getLogger().debug("end call "+ requestItemStart.APIRawParam);
                                            // The FINISH or ERROR row was already written by the
                                            // status check earlier in this pass. Clearing
                                            // currentRequestItem keeps the next head's arrival
                                            // from writing this item a second time.
                                            popoutFinished.apply();
                                            if(currentRequestItem==requestItemStart){currentRequestItem=null;}
                                         }
                                        else if (requestItemStart.OperateStatus == 3)
                                        {
                                        }
                                        else
                                        {
                                            // The exception leaves the inner loop; the outer catch
                                            // logs it and the loop starts over with its tracked
                                            // state unchanged.
                                            throw new Exception("not supported OperateStatus:"+ requestItemStart.OperateStatus);
                                        }
                                    }
                                }
                            }

                            if (requestItemInvoke!=null)
                            {
                                LogUtil.getLogger().debug("start call "+ requestItemInvoke.APIRawParam);
                                // Marking the item 3 before start means the next pass finds it in
                                // the waiting branch and does not start it again. The queue moves
                                // on only when the item itself reaches 2 or -1.
                                requestItemInvoke.OperateStatus=3;
                                requestItemInvoke.start();
                            }
                            Thread.sleep(checkTimeSpanMS);
                        }
                    } catch (Exception ex)
                    {
                        // Errors from logging are swallowed as well, so an exception thrown while
                        // logging does not end the thread.
                        try{  LogUtil.getLogger().error(ex);  }catch(Exception expLog){}
                    }
                }
            }
        };
        // One thread per Request instance, started at construction.
        OperateThread = new Thread(runnable);
        OperateThread.setDaemon(true);
        OperateThread.start();
    }

    /**
     * Empties the queue and records every entry it held as stopped. The snapshot is taken before
     * any removal, so the rows reflect the entries and statuses as they were.
     */
    public void clearAll()
            throws Exception
    {
        synchronized (orderedPendExecute)
        {
            int maxOrder = orderedPendExecute.size()-1;
            Map<UUID,RequestItem> snapshotBeforeClear=getSnapshotToken();

            // Removes keys from the top down to 1 and handles key 0 separately, so itemStopAction
            // is applied only to the head; the other entries are simply dropped. Example: with
            // size 3 it removes keys 2 and 1, then the head.
            for(int order=maxOrder;0<=order;order--)
            {
                if(order==0){continue;}
                orderedPendExecute.remove(order);
            }

            if(orderedPendExecute.containsKey(0))
            {
                RequestItem requestItemInvoke = orderedPendExecute.get(0);
                orderedPendExecute.remove(0);

                LogUtil.getLogger().debug("stop call "+ requestItemInvoke.APIRawParam);

                // itemStopAction must not be null here; the two-argument constructor supplies one.
                itemStopAction.apply(requestItemInvoke);
            }

            // The copies are marked -2, which outranks pending, internal and running but not
            // finish or error. So a running entry is written as STOP, while one that had already
            // finished is still written as FINISH.
            RequestItem[] requestItemStopList=StreamHelper.AsStream(snapshotBeforeClear.values())
                    .Select(new Func1<RequestItem, RequestItem>()
                    {
                        @Override
                        public RequestItem apply(RequestItem item) throws Exception {
                            return getSnapshotRequest(item);
                        }
                    })
                    .ToArray(new IntFunction<RequestItem []>(){
                        @Override
                        public RequestItem [] apply(int value) {
                            return new RequestItem [value];
                        }
                    });

            for(RequestItem item:requestItemStopList)
            {
                item.SharedStatus=-2;
            }

            saveSnapshot2DB(requestItemStopList);
        }
    }

    /**
     * Defaults: covered running requests are kept rather than removed, and the stop action calls
     * signalStop on the item.
     */
    public  Request(ServiceConfig serviceConfig,Func<TermDbContext> factorTermDbContext)
    {
        this(serviceConfig, factorTermDbContext, false, new Action1<RequestItem>()   {
            @Override
            public void apply(RequestItem requestItem) throws Exception {

                requestItem.signalStop();
            }
        });
    }

    /**
     * The fields are assigned before startLoopRequest, because the worker it starts reads them.
     * Constructing a Request therefore also starts its worker thread.
     */
    public  Request(ServiceConfig serviceConfig,Func<TermDbContext> factorTermDbContext,boolean isRemoveUnfinishedThread,Action1<RequestItem> itemStopAction)
    {
        this.serviceConfig=serviceConfig;
        this.factorTermDbContext=factorTermDbContext;

        this.isRemoveUnfinishedThread=isRemoveUnfinishedThread;
        this.itemStopAction=itemStopAction;
        startLoopRequest(serviceConfig,factorTermDbContext);
    }

    /**
     * Takes the queue lock around the whole merge; putRequestActionExecute and putRequestAction
     * lock the same map again, which Java monitors allow for the thread that already holds it.
     */
    public void putRequest(RequestItem requestItem)
            throws Exception
    {
        synchronized (orderedPendExecute)
        {
            putRequestActionExecute(requestItem);
        }
    }

    /**
     * Entries that putRequestAction removed are marked -3 and passed to itemStopAction. By then
     * they have left the queue, so the worker writes a row for one of them only if it was the head
     * the worker was tracking.
     */
    public void putRequestActionExecute(RequestItem requestItem)
            throws Exception
    {
        synchronized (orderedPendExecute)
        {
            for(RequestItem item:putRequestAction(orderedPendExecute,requestItem))
            {
                item.SharedStatus=-3;
                itemStopAction.apply(item);
            }
        }
    }

    /**
     * Merges requestItem into the container and returns the entries it removed. It walks positions
     * from the highest (newest) down to 0 and compares the new item with each through
     * getIncludeHint. Kept entries are gathered in reverse through confirmGeneration, then the
     * container is rebuilt in the original order with the gaps closed, and the new item is
     * appended at the end unless a comparison set skipAddingOutside.
     */
    public List<RequestItem> putRequestAction(Map<Integer,RequestItem> orderedPendContainer,RequestItem requestItem)
            throws Exception
    {
        // Formatting helpers used only for the debug log lines that describe each decision.
        Func1<Collection<RequestItem>,String> formatRequestItems=new Func1<Collection<RequestItem>,String>()
        {
            @Override
            public String apply(Collection<RequestItem> items)
                    throws Exception
            {
                return StringHelper.Join("," , StreamHelper.AsStream(items).Select(new Func1<RequestItem, String>()
                        {
                            @Override
                            public String apply(RequestItem item)
                                    throws Exception
                            {
                                return "param:"+item.APIRawParam+",status:" +item.OperateStatus;
                            }
                        })._items);
            }
        };
        final Action3<String, Collection<RequestItem>,Collection<RequestItem> > printRequestItems = new Action3<String, Collection<RequestItem>,Collection<RequestItem> >() {
             @Override
             public void apply(String title, Collection<RequestItem> removeItems,Collection<RequestItem> againstItems) throws Exception {
                LogUtil.getLogger().debug(
                        title+":::"+formatRequestItems.apply(removeItems) +":::against:::"+formatRequestItems.apply(againstItems) +"" + "\n" + "\r");
            }
        };

        List<RequestItem> requestItemRemoveList=new ArrayList<>();
        boolean skipAddingOutside=false;
        // A Changeable holds the next reverse index, because confirmGeneration is an anonymous
        // class and cannot assign a local variable.
        Changeable reverseIndexNewGen=new Changeable();
        reverseIndexNewGen.Value=0;
        final Map<Integer,RequestItem> reverseOrderedPendNewGen=new HashMap<>();

        // Keeps an entry; the first one kept, which is the newest, gets index 0, and the next one
        // gets 1.
        final Action1<RequestItem> confirmGeneration=new Action1<RequestItem>()
        {
            @Override
            public void apply(RequestItem item)
                    throws Exception
            {
                reverseOrderedPendNewGen.put((int)reverseIndexNewGen.Value,item);
                reverseIndexNewGen.Value=(int)reverseIndexNewGen.Value+1;
            }
        };

        int maxOrder = orderedPendContainer.size()-1;

        synchronized (orderedPendContainer)
        {
            // Empty container: only a log line is written; the loop does not run and the new item
            // ends at key 0.
            if(maxOrder<0)
            {
                printRequestItems.apply(TextResources.DEFAULT.get("PEND_ADDING_FIRST_SCOPES_OUTSIDE_LIST"),new ArrayList<RequestItem>(){{add(requestItem);}},new ArrayList<RequestItem>(){{}});
            }

            for(int order=maxOrder;0<=order;order--)
            {
                RequestItem anotherRequestItem =orderedPendContainer.get(order);

                // Once the new request has been dropped, the older entries are kept without
                // comparing them, so this request removes or stops nothing below that point.
                if(skipAddingOutside)
                {
                    confirmGeneration.apply(anotherRequestItem);
                    continue;
                }

                int includeHint = getIncludeHint(requestItem,anotherRequestItem);

                // The new request covers this queued one.
                if(includeHint==2)
                {
                    // A pending entry, or a running one when isRemoveUnfinishedThread is set, is
                    // left out of the rebuilt queue and returned to the caller. Any other entry
                    // (running with the flag off, started, finished or errored) stays in place,
                    // but is marked -3 and stopped at once.
                    if((isRemoveUnfinishedThread && anotherRequestItem.OperateStatus == 1)||anotherRequestItem.OperateStatus == 0)
                    {
                        printRequestItems.apply(
                                            (anotherRequestItem.OperateStatus == 0?TextResources.DEFAULT.get("REMOVING_SMALLER_SCOPES_INSIDE_LIST_AS_NOT_STARTED"):TextResources.DEFAULT.get("REMOVING_SMALLER_SCOPES_INSIDE_LIST_ALTHOUGH_STARTED"))
                                            ,new ArrayList<RequestItem>(){{add(anotherRequestItem);}},new ArrayList<RequestItem>(){{add(requestItem);}});
                        requestItemRemoveList.add(anotherRequestItem);
                    }else
                    {
                        printRequestItems.apply(TextResources.DEFAULT.get("KEEP_SMALLER_SCOPES_INSIDE_LIST_AND_FINALIZE"),new ArrayList<RequestItem>(){{add(anotherRequestItem);}},new ArrayList<RequestItem>(){{add(requestItem);}});
                        anotherRequestItem.SharedStatus=-3;
                        itemStopAction.apply(anotherRequestItem);
                        confirmGeneration.apply(anotherRequestItem);
                    }
                    printRequestItems.apply(TextResources.DEFAULT.get("PEND_ADDING_LARGER_SCOPES_OUTSIDE_LIST"),new ArrayList<RequestItem>(){{add(requestItem);}},new ArrayList<RequestItem>(){{add(anotherRequestItem);}});

                }else if(includeHint==0)
                {
                    boolean isLatestOnly=false;

                    boolean is1stAndLast = !isLatestOnly;

                    if(isLatestOnly)
                    {
                        if((isRemoveUnfinishedThread && anotherRequestItem.OperateStatus == 1)||anotherRequestItem.OperateStatus == 0)
                        {
                            printRequestItems.apply(
                                                (anotherRequestItem.OperateStatus == 0? TextResources.DEFAULT.get("REMOVING_SAME_OLD_SCOPES_INSIDE_LIST_AS_NOT_STARTED"):TextResources.DEFAULT.get("REMOVING_SAME_OLD_SCOPES_INSIDE_LIST_ALTHOUGH_STARTED"))
                                                ,new ArrayList<RequestItem>(){{add(anotherRequestItem);}},new ArrayList<RequestItem>(){{add(requestItem);}});
                            requestItemRemoveList.add(anotherRequestItem);
                        }else
                        {
                            printRequestItems.apply(TextResources.DEFAULT.get("KEEP_SAME_OLD_SCOPES_INSIDE_LIST_AND_FINALIZE"),new ArrayList<RequestItem>(){{add(anotherRequestItem);}},new ArrayList<RequestItem>(){{add(requestItem);}});
                            anotherRequestItem.SharedStatus=-3;
                            itemStopAction.apply(anotherRequestItem);
                            confirmGeneration.apply(anotherRequestItem);
                        }
                        printRequestItems.apply(TextResources.DEFAULT.get("PEND_ADDING_SAME_SCOPES_OUTSIDE_LIST_AS_NEWER"),new ArrayList<RequestItem>(){{add(requestItem);}},new ArrayList<RequestItem>(){{add(anotherRequestItem);}});

                    }
                    // Identical request: it may join only if the copies with this APIRawParam
                    // across the whole container, plus the new one, stay within the limit. The
                    // limit is 2 when this queued copy is running, allowing one waiting copy
                    // behind it, and 1 otherwise. Example: running A alone gives 1+1 <= 2, so the
                    // new A is added; running A plus a pending A meets the pending one first, with
                    // 2+1 > 1, so the new A is dropped. The queued copy is kept either way.
                    if(is1stAndLast)
                    {
                        int maxRequestCount=0;
                        if(anotherRequestItem.OperateStatus==1)
                        {
                            maxRequestCount=2;
                        }else
                        {
                            maxRequestCount=1;
                        }

                        int currRequestCount =StreamHelper.AsStream(orderedPendContainer.values())
                                .Where(new Func1<RequestItem, Boolean>()
                                {
                                    @Override
                                    public Boolean apply(RequestItem item) throws Exception
                                    {
                                        return item.APIRawParam.compareTo(anotherRequestItem.APIRawParam)==0;
                                    }
                                })
                                ._items.size()
                                ;

                        if(currRequestCount+1<=maxRequestCount)
                        {
                            printRequestItems.apply("adding outter same request as the first or last",new ArrayList<RequestItem>(){{add(requestItem);}},new ArrayList<RequestItem>(){{add(anotherRequestItem);}});
                        }else
                        {
                            skipAddingOutside=true;
                            printRequestItems.apply("removing outter same request as not first or last",new ArrayList<RequestItem>(){{add(requestItem);}},new ArrayList<RequestItem>(){{add(anotherRequestItem);}});
                        }
                        confirmGeneration.apply(anotherRequestItem);
                    }
                }else if(includeHint==-2)
                {
                    // The queued entry covers the new request. If the queued entry has not
                    // started, the new one is dropped because the larger one will run; if it has
                    // started or ended, the new request is still appended. The queued entry is
                    // kept in both cases.
                    if(anotherRequestItem.OperateStatus == 0)
                    {
                        printRequestItems.apply(TextResources.DEFAULT.get("SKIP_ADDING_SMALLER_SCOPES_OUTSIDE_LIST_AS_LARGER_SCOPES_INSIDE_IS_TOBERUN"),new ArrayList<RequestItem>(){{add(requestItem);}},new ArrayList<RequestItem>(){{add(anotherRequestItem);}});
                        skipAddingOutside=true;
                    }else
                    {
                        printRequestItems.apply(TextResources.DEFAULT.get("ADDING_SMALLER_SCOPES_OUTSIDE_LIST_AS_LARGER_SCOPES_INSIDE_LIST_IS_RUNNING"),new ArrayList<RequestItem>(){{add(requestItem);}},new ArrayList<RequestItem>(){{add(anotherRequestItem);}});
                    }
                    confirmGeneration.apply(anotherRequestItem);
                }else if(includeHint==-1)
                {
                    // Unrelated scopes: the queued entry is kept and the new request is not
                    // affected.
                    printRequestItems.apply(TextResources.DEFAULT.get("PEND_ADDING_DIFFER_SCOPES_OUTSIDE_LIST"),new ArrayList<RequestItem>(){{add(requestItem);}},new ArrayList<RequestItem>(){{add(anotherRequestItem);}});
                    confirmGeneration.apply(anotherRequestItem);
                }
                else
                {
                    // The container is cleared only after the loop, so this exception leaves it
                    // unchanged; marks and stop actions already applied to newer entries are not
                    // undone.
                    throw new Exception("not supported includeHint:" + includeHint);
                }
            }

            // Reverse index k becomes key size-k-1. Example: {0:A, 1:B, 2:C} with B removed gives
            // reverse {0:C, 1:A}, rebuilt as {0:A, 1:C}, and a new D then goes to key 2.
            orderedPendContainer.clear();

            int sizePendNewGen=reverseOrderedPendNewGen.size();
            for(Map.Entry<Integer,RequestItem> item:reverseOrderedPendNewGen.entrySet())
            {
                orderedPendContainer.put(sizePendNewGen-item.getKey()-1,item.getValue());
            }
            if(!skipAddingOutside)
            {
                printRequestItems.apply(TextResources.DEFAULT.get("ADDING_SCOPES_OUTSIDE_LIST_THAT_PENDING"), new ArrayList<RequestItem>() {{add(requestItem); }}, new ArrayList<RequestItem>() {{ }});
                // Using the current size as the key appends the new request after the surviving
                // entries and keeps the keys contiguous.
                orderedPendContainer.put(orderedPendContainer.size(), requestItem);
            }
        }

        // The returned entries are already out of the container; the caller is expected to stop
        // them, as putRequestActionExecute does.
        return requestItemRemoveList;
    }
    /**
    * Describe method <code>getIncludeHint()</code> return the covering relationship
    * @param _this request object to evaluate
    * @param another request object to evaluate
    * @return 0 same request, 2 this request covers the other, -2 the other request covers this one, -1 different scopes
     */
    public int getIncludeHint(RequestItem _this,RequestItem another)
            throws Exception
    {
        // An exact APIRawParam match is tested first, so identical requests return 0 even when
        // they are full catalog loads. A new full catalog load is tested before the queued one, so
        // between two different full loads the new one covers the other (2).
        if(_this.APIRawParam.compareTo(another.APIRawParam)==0) { return 0; };

        if(_this.RequestParms.operate.startsWith("LOAD.CATALOG.FULL")) { return 2; };
        if(another.RequestParms.operate.startsWith("LOAD.CATALOG.FULL")) { return -2; };

        // Splits operate at the first dot: "PURGE.TASK.PO" gives verb "PURGE" and target
        // "TASK.PO", while "PURGETASK" has no dot and gives verb "PURGETASK" and target "".
        Func1<String,String> getOperateVerb = new Func1<String,String>()
        {
            public String apply(String opt) throws Exception
            {
                int indexTitle =opt.indexOf(".");
                return indexTitle<0 ? opt : (opt).substring(0,indexTitle);
            }
        };
        Func1<String,String> getOperateTarget = new Func1<String,String>()
        {
            public String apply(String opt) throws Exception
            {
                int indexTitle =opt.indexOf(".");
                return indexTitle<0 ? "" : (opt).substring(indexTitle+1);
            }
        };
        String _this_verb =getOperateVerb.apply(_this.RequestParms.operate);
        String another_verb =getOperateVerb.apply(another.RequestParms.operate);
        String _this_target =getOperateTarget.apply(_this.RequestParms.operate);
        String another_target =getOperateTarget.apply(another.RequestParms.operate);

        // A PURGE covers any request with the same target when both carry an inventory id and the
        // ids are equal. Example: new "PURGE.TASK" against queued "LOAD.TASK" with the same
        // inventory id returns 2, and the swapped order returns -2. Inventory ids are checked
        // before task ids.
        if(_this_verb.compareTo("PURGE")==0&&_this_target.compareTo(another_target)==0
                &&_this.RequestParms.isIncludeInventoryID &&another.RequestParms.isIncludeInventoryID
                &&_this.RequestParms.inventoryId==another.RequestParms.inventoryId ) { return 2;}
        if(another_verb.compareTo("PURGE")==0&&another_target.compareTo(_this_target)==0
                &&another.RequestParms.isIncludeInventoryID &&_this.RequestParms.isIncludeInventoryID
                &&another.RequestParms.inventoryId==_this.RequestParms.inventoryId ) { return -2;}

        // Same covering rule, applied to task ids.
        if(_this_verb.compareTo("PURGE")==0&&_this_target.compareTo(another_target)==0
                &&_this.RequestParms.isIncludeTaskID &&another.RequestParms.isIncludeTaskID
                &&_this.RequestParms.taskId==another.RequestParms.taskId ) { return 2;}
        if(another_verb.compareTo("PURGE")==0&&another_target.compareTo(_this_target)==0
                &&another.RequestParms.isIncludeTaskID&&_this.RequestParms.isIncludeTaskID
                &&another.RequestParms.taskId==_this.RequestParms.taskId ) { return -2;}

        // Every other pair, including two PURGE requests whose ids differ, counts as a different
        // scope.
        return -1;
    }

    /**
     * Describe method <code>getLeveling()</code> return the leveling of request according its instructions
     * @param requestParms request object to evaluate
     * @return the value of leveling 0-9 highest level,10-19,20-29... until 50-59
     */
    public static int GetLeveling(RequestParms requestParms)
            throws Exception
    {
        // The tests run in order with no else and each matches one exact operate value (and, for
        // "LOAD.CATALOG", one catalogOpt), so at most one assignment applies. Example:
        // "LOAD.CATALOG" with catalogOpt 1 gives 10. "LOAD.CATALOG" without isIncludeCatalogOpt,
        // or any unlisted operate, keeps 0, the same band as full catalog loads; the lines that
        // assign 0 and then 1 end at 1.
        int leveling=0;//0-9

        if(requestParms.operate.compareTo("CATALOG_FULLYES")==0 ) { leveling=0;leveling=1;};
        if(requestParms.operate.compareTo("LOAD.CATALOG")==0 &&requestParms.isIncludeCatalogOpt&& requestParms.catalogOpt==0 ) { leveling=0;leveling=1;};
        if(requestParms.operate.compareTo("LOAD.CATALOG.FULL")==0 ) { leveling=0;leveling=1;};
        if(requestParms.operate.compareTo("LOAD.CATALOG")==0 &&requestParms.isIncludeCatalogOpt&& requestParms.catalogOpt==2 ) { leveling=1;};
        if(requestParms.operate.compareTo("LOAD.CATALOG.FULL.FORCE")==0 ) { leveling=1;};

        if(requestParms.operate.compareTo("LOAD.CATALOG.FULL.UPDATE")==0 ) { leveling=2;};

        if(requestParms.operate.compareTo("LOAD.CATALOG.DELTA")==0 ) { leveling=10;};
        if(requestParms.operate.compareTo("LOAD.CATALOG")==0 &&requestParms.isIncludeCatalogOpt&& requestParms.catalogOpt==1 ) { leveling=10;};

        if(requestParms.operate.compareTo("CATALOG_FULLNO")==0 ) { leveling=10;};
        if(requestParms.operate.compareTo("LOAD.CATALOG.DELTA.FORCE")==0 ) { leveling=11;};

        if(requestParms.operate.compareTo("LOAD.GLOBAL.DELTA")==0 ) { leveling=12;};
        if(requestParms.operate.compareTo("LOAD.TASK")==0 ) { leveling=20;};
        if(requestParms.operate.compareTo("TASK")==0 ) { leveling=20;};
        if(requestParms.operate.compareTo("LOAD.INVENTORY")==0 ) { leveling=20;};
        if(requestParms.operate.compareTo("INVENTORY")==0 ) { leveling=20;};

        if(requestParms.operate.compareTo("PURGE.TASK")==0 ) { leveling=30;};
        if(requestParms.operate.compareTo("PURGETASK")==0 ) { leveling=30;};
        if(requestParms.operate.compareTo("PURGE.INVENTORY")==0 ) { leveling=30;};
        if(requestParms.operate.compareTo("PURGEINVENTORY")==0 ) { leveling=30;};

        if(requestParms.operate.compareTo("LOAD.TASK.PO")==0 ) { leveling=40;};
        if(requestParms.operate.compareTo("TASK_PO")==0 ) { leveling=40;};
        if(requestParms.operate.compareTo("LOAD.INVENTORY.PO")==0 ) { leveling=40;};
        if(requestParms.operate.compareTo("INVENTORY_PO")==0 ) { leveling=40;};

        if(requestParms.operate.compareTo("PURGE.TASK.PO")==0 ) { leveling=50;};
        if(requestParms.operate.compareTo("PURGETASK_PO")==0 ) { leveling=50;};
        if(requestParms.operate.compareTo("PURGE.INVENTORY.PO")==0 ) { leveling=50;};
        if(requestParms.operate.compareTo("PURGEINVENTORY_PO")==0 ) { leveling=50;};

        return leveling;
    }

    /**
     * Returns null when both id lists are empty. A non-empty list adds its filter-on key mapped to
     * "" and its value key mapped to the comma-joined ids. An empty list logs a warning and gets
     * the value "0" but no filter-on key. Example: task ids [5, 7] with no inventory ids gives the
     * task filter key to "", the task value key to "5,7" and the inventory value key to "0".
     */
    public static Map<String,String> FactorSrcPlaceholderMap(final RequestParms requestParms)
            throws Exception
    {
        if(requestParms.taskIdListCombine.size()==0&&requestParms.inventoryIdListCombine.size()==0) {return null;}
        return new HashMap<String,String>(){
            {
                if(requestParms.taskIdListCombine.size()!=0)
                {
                    put("--{$NORMALIZE_TASK_ID_ARRAY_FILTER_ON}", "");
                    put("{$NORMALIZE_TASK_ID_ARRAY_VALUE}", StringHelper.Join(",", StreamHelper.AsStream(requestParms.taskIdListCombine).Select(new Func1<Integer, String>() {public String apply(Integer item) throws Exception {  return item.toString();  }})._items));
                }
                if(requestParms.inventoryIdListCombine.size()!=0)
                {
                    put("--{$NORMALIZE_INVENTORY_ID_ARRAY_FILTER_ON}", "");
                    put("{$NORMALIZE_INVENTORY_ID_ARRAY_VALUE}", StringHelper.Join(",", StreamHelper.AsStream(requestParms.inventoryIdListCombine).Select(new Func1<Integer, String>() {public String apply(Integer item) throws Exception {  return item.toString();  }})._items));
                }
                if(requestParms.taskIdListCombine.size()==0)
                {
                    LogUtil.getLogger().warning("TASK ID ARRAY retrieved is 0 length ", null);
                    put("{$NORMALIZE_TASK_ID_ARRAY_VALUE}", StringHelper.Join(",", StreamHelper.AsStream(new Integer[]{0}).Select(new Func1<Integer, String>() {public String apply(Integer item) throws Exception {  return item.toString();  }})._items));
                }
                if(requestParms.inventoryIdListCombine.size()==0)
                {
                    LogUtil.getLogger().warning("INVENTORY ID ARRAY retrieved is 0 length ", null);
                    put("{$NORMALIZE_INVENTORY_ID_ARRAY_VALUE}", StringHelper.Join(",", StreamHelper.AsStream(new Integer[]{0}).Select(new Func1<Integer, String>() {public String apply(Integer item) throws Exception {  return item.toString();  }})._items));
                }
            }
        };
    }

    /**
     * Always returns null.
     */
    public static String[] FactorSrcPartialSwitchs(final RequestParms requestParms)
            throws Exception
    {
        return null;
    }

    /**
     * Exact, case-sensitive lookup among five words; any other word, including lower-case forms,
     * returns null.
     */
    public static String GetSpelling(String word)
    {
        Map<String,String> wordTranslateMap=new HashMap<String,String>(){{put("ALL","ZERO");put("CATALOG","PRIMARY");put("TASK","PRIVATE");put("YES","ALPHA");put("NO","DELTA");}};
        return wordTranslateMap.get(word);
    }

    /**
     * The explicit pairs come first. When the result is still 0, including for ZERO with ALPHA, it
     * becomes the sum of the scope and level weights: PRIVATE with ALPHA gives 1+0 = 1 and PRIMARY
     * with ALPHA gives 0+0 = 0. A scope or level outside the six weighted words makes get return
     * null, and unboxing it throws NullPointerException.
     */
    public static int GetLeveling(String scope,String level)
    {
        int leveling=0;

        if (scope.compareTo("ZERO")==0 &&level.compareTo("ALPHA")==0) { leveling=0; };
        if (scope.compareTo("PRIMARY")==0 &&level.compareTo("DELTA")==0) { leveling=1; };
        if (scope.compareTo("PRIVATE")==0 &&level.compareTo("DELTA")==0) { leveling=2; };
        if (scope.compareTo("MAPPING")==0 &&level.compareTo("DELTA")==0) { leveling=2; };

        if (leveling==0) { Map<String,Integer> quantumTranslateMap=new HashMap<String,Integer>(){{put("ZERO",0);put("PRIMARY",0);put("PRIVATE",1);put("MAPPING",1);put("ALPHA",0);put("DELTA",1);}};
            leveling=quantumTranslateMap.get(scope)+quantumTranslateMap.get(level);
        }
        return leveling;
    }


}
