/*
 * Runs one request's action on its own thread and tracks its progress in public status fields.
 * OperateStatus is 0 before the first start, 1 while running, 2 after a normal finish and -1 after
 * an exception. SharedStatus carries stop (-2) and error (-1) signals, which matter only if the
 * running action reads them. The request ID is random unless the parsed parameters carry an OPTID.
 */
package com.belravan.UX.inter;

import com.belravan.sys.tools.Delegate;
import com.belravan.utils.LogUtil;

import java.util.UUID;

public class RequestItem {
	private Delegate.Action OperateAction;
    
	public void LateBindAction(Delegate.Action operateAction) {
		this.OperateAction = operateAction;
	}
	
    public Delegate.Action DisposeAction;
    
    private Thread OperateThread;
    private Runnable OperateRunnable;
    
    public int OperateStatus = 0;
    public int SharedStatus = 0;
    public int SharedOrder = 0;
    
    public String APIRawParam;
    public RequestParms RequestParms;
    
    public UUID RequestID;
    public Exception Exception;

	public RequestItem(String APIRawParam, Delegate.Action OperateAction) throws Exception {
		this.RequestID = UUID.randomUUID();
		this.InitAPIRawParam(APIRawParam);
		
		this.OperateAction = OperateAction;
	}
	
	private void InitAPIRawParam(String APIRawParam) throws Exception {
		this.APIRawParam = APIRawParam;
		
		this.RequestParms = new RequestParms(APIRawParam);
		// A non-empty OPTID must be a valid UUID string, or UUID.fromString throws and
		// construction fails.
		if (this.RequestParms.operateID != null && !this.RequestParms.operateID.isEmpty()) this.RequestID = UUID.fromString(this.RequestParms.operateID);
	}
	
	public RequestItem(String APIRawParam, final Delegate.Action1<RequestItem> OperateAction, final RequestItem host) throws Exception {
		this.RequestID = UUID.randomUUID();
		this.InitAPIRawParam(APIRawParam);
		
		// Without a host, the action receives this item itself.
		final RequestItem _host = host == null ? this : host;
		this.OperateAction = new Delegate.Action() {
			@Override
			public void apply() throws Exception {
				OperateAction.apply(_host);
			}
		};

	}
	
	public synchronized void start() {
		// Only a running item is skipped. A finished or failed item can be started again. The
		// status is set here, so a second call cannot pass before the worker thread runs.
		if (this.OperateStatus == 1) return; // avoid duplicate run
		this.OperateStatus = 1;
	
		OperateRunnable = new Runnable() {
			@Override
			public void run() {
				try {				
					synchronized(this) {
						OperateStatus = 1;
					}
					
		        	OperateAction.apply();
					
		    		// The status becomes 2 only if it is still 1, so a value the action set while
		    		// running is kept.
		    		if (OperateStatus == 1) {
						synchronized(this) {
							OperateStatus = 2;
						}
					}			
				
		    	} catch (Exception ex) {
		    		
		    		// signalError runs before the status becomes -1, because it records the error
		    		// only while the status is 1.
		    		signalError(ex);
		    		OperateStatus = -1;
		    		
		    		// A failure while logging is swallowed so it cannot escape the worker thread.
		    		try {
						LogUtil.getLogger().error(ex);
					} catch (Exception e) { }
		    		
		    	}
			}
		};
		OperateThread = new Thread(OperateRunnable);
		OperateThread.start();
	}
	
	/**
	 * Only sets a flag; the action must poll SharedStatus to stop.
	 */
	public void signalStop() {
		if (OperateStatus != 1) return;
		
		SharedStatus = -2;
	}
	
	public void signalError(Exception ex) {
		if (OperateStatus != 1) return;
		Exception = ex;
		SharedStatus = -1;
	}
	/**
	 * Unlike signalError, this records the error whatever the status.
	 */
	public void attachError(Exception ex) {
		Exception = ex;
	}
	
	/**
	 * Does nothing before the first start, since no thread exists yet.
	 */
	public void threadInterrupt() {
		if (this.OperateThread != null) {
			this.OperateThread.interrupt();
		}
	}
	
	public void threadStop() {
		if (this.OperateThread != null) {
			@SuppressWarnings("deprecation")
			Thread thread = this.OperateThread;
			thread.stop();
		}
		
	}
}
