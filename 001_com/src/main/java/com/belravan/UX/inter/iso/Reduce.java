/*
 * Wraps a class named com.belravan.UX.inter.Reduce that lives in its own jar, and forwards each
 * public call to it by reflection. The jar is found through an XML config file and the
 * NORMALIZE_BI_HOME environment variable. Each constructor resolves the jar path eagerly. The
 * target object is created lazily on the first forwarded call by getInterReduce, which calls
 * factorInterReduce and caches the result in interReduce. The constructor used decides which
 * constructor of the loaded class runs (flag, host-and-port or no-argument), and every method logs
 * any exception and rethrows it unchanged.
 */
package com.belravan.UX.inter.iso;

import com.belravan.sys.tools.Delegate;
import com.belravan.sys.tools.JREHelper.StreamHelper;
import com.belravan.utils.EnvironmentUtil;
import com.belravan.utils.LogUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xeustechnologies.jcl.JarClassLoader;
import org.xeustechnologies.jcl.JclObjectFactory;

// Loads com.belravan.UX.inter.Reduce from its own jar and forwards calls to it by reflection.
public class Reduce {
	/**
	 * Shared instance built by getInstance with the no-argument constructor, so flag stays -1 and
	 * elasticHost stays null, and its target is made with the loaded class's no-argument
	 * constructor.
	 */
	private static Reduce _instance = null;
	
	/**
	 * Creates the shared instance under the class lock; if construction throws, _instance stays
	 * null and the next call tries again.
	 */
	public static synchronized Reduce getInstance() throws Exception{			
		try{
			if(_instance == null){
				_instance = new Reduce();				
			}
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
		
		return _instance;
	}
		
	/**
	 * Stays -1 unless Reduce(int) sets it; factorInterReduce treats any negative value as unset,
	 * so new Reduce(-5) behaves like new Reduce().
	 */
	private int flag = -1;
	/**
	 * Read only when elasticHost is non-null; both are set together by Reduce(String, int).
	 */
	private int elasticPort;
	private String elasticHost;
	/**
	 * Instance of the loaded class, created by factorInterReduce; null until the first forwarded
	 * call.
	 */
	private Object interReduce;
	/**
	 * Absolute jar path, set by the no-argument constructor that the other two constructors chain
	 * to.
	 */
	private String interReduceJarPath;
	
	/**
	 * The jar path comes from the config file and NORMALIZE_BI_HOME, as for the no-argument
	 * constructor.
	 */
	public Reduce(int flag)throws Exception {
		// Runs the config and environment lookup first, so a failure there is thrown before flag
		// is assigned.
		this();
		try{
			this.flag = flag;
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
		
	}
	
	public Reduce()throws Exception {		
		try{
			// The config path is the web.dir system property joined directly to the
			// UXConfigFilePath constant by string concatenation, with no separator added between
			// them.
			File fXmlFile = new File(Paths.get(System.getProperty("web.dir") + com.belravan.UX.inter.Reduce.UXConfigFilePath).toAbsolutePath().toString());
		    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		    // With external entities and external DTD loading switched off, parsing the config
		    // does not fetch files or URLs that entities or a DTD name.
		    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    dbFactory.setExpandEntityReferences(false);
		    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		    Document doc = dBuilder.parse(fXmlFile);		
		    // Only the first SearchEngine element in the config is used; any later ones are
		    // ignored.
		    Node rootNode = StreamHelper.AsStream(doc.getElementsByTagName("SearchEngine")).First();
		    
		    // Child names are compared in upper case, so InterJarPath, interjarpath and
		    // INTERJARPATH all match; the text of the one matching child is the jar path relative
		    // to the home directory.
		    String interReduceJarPathElement = StreamHelper.AsStream(rootNode.getChildNodes()).Where(new Delegate.Func1<Node, Boolean>() {
				@Override
				public Boolean apply(Node x) throws Exception {
					return x.getNodeName().toUpperCase().compareTo("InterJarPath".toUpperCase())==0;
				}
			}).Single().getTextContent();
		    
			// The environment variable name is also matched case-insensitively, and its value
			// becomes the root the jar path is joined to.
			String pathRoot = StreamHelper.AsStream(EnvironmentUtil.getWindowsEnvs()).Where(new Delegate.Func1<Map.Entry<String, String>, Boolean>() {
				@Override
				public Boolean apply(Map.Entry x) throws Exception {
					return x.getKey().toString().toUpperCase().compareTo("NORMALIZE_BI_HOME") == 0;
				}
			}).Single().getValue();
		    
		    // For example, root /opt/nb and InterJarPath lib/inter.jar give /opt/nb/lib/inter.jar.
		    interReduceJarPath	= Paths.get(pathRoot, interReduceJarPathElement).toAbsolutePath().toString();	    		    
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public Reduce(String elasticHost, int elasticPort)throws Exception {		
		// Chains to the no-argument constructor for the jar path; flag stays -1, so
		// factorInterReduce takes the host-and-port branch whenever elasticHost is non-null.
		this();
		try{
			this.elasticHost = elasticHost;
			this.elasticPort = elasticPort;			
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}	
	
	/**
	 * Builds a new class loader over the jar and a new target object on each run, replacing
	 * whatever interReduce held; getInterReduce calls it only while interReduce is null.
	 */
	public Object factorInterReduce() throws Exception{		
        JarClassLoader jcl = null;
		JclObjectFactory factory = null;
		try{
	        jcl = new JarClassLoader();
	        jcl.add(interReduceJarPath);			
	        factory = JclObjectFactory.getInstance();
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
		
		try{
	        // A non-negative flag takes precedence over host and port. Flag 0 creates the target
	        // with (0); flag -1 with host es1 and port 9200 creates it with (es1, 9200); flag -1
	        // with a null host uses the no-argument constructor.
	        if(this.flag<0){
	        	if(elasticHost!=null){
	        		// elasticPort is boxed to Integer inside the argument array.
	        		interReduce = factory.create(jcl, "com.belravan.UX.inter.Reduce", new Object[]{this.elasticHost, this.elasticPort});	
	        	}
	        	else{
	        		interReduce = factory.create(jcl, "com.belravan.UX.inter.Reduce");	
	        	}
	        }
	        else{
	        	interReduce = factory.create(jcl, "com.belravan.UX.inter.Reduce", new Object[]{this.flag});
	        }
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
		
        // The new object is both returned and cached, so later forwarded calls reuse it.
        return this.interReduce;
	}
	
	/**
	 * Synchronized on this instance, so concurrent first calls create the target once; after that
	 * the cached object is returned.
	 */
	private synchronized Object getInterReduce()throws Exception{
		try{
			if(this.interReduce!=null){
				return this.interReduce;
			}
			return factorInterReduce();			
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String jsonReqSuggest(String question)throws Exception{
		try{
			// getInterReduce runs twice, once for the class and once for the receiver, and both
			// calls yield the same cached object. getDeclaredMethod finds only methods declared
			// directly on the loaded class with exactly these parameter types, and invoke wraps
			// anything the target throws in InvocationTargetException.
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonRegularRequestEscapeSuggestion", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{question});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}		
	}	

	public Integer jsonStorageStatus()throws Exception{		
		try{
			// The cast throws ClassCastException if the target returns anything other than an
			// Integer or null.
			return (Integer) getInterReduce().getClass().getDeclaredMethod("GetStorageSyncStatusFlag1", new Class[]{}).invoke(getInterReduce(), new Object[]{});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}

	public String jsonStorageOperateMonitor()throws Exception{		
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonStorageOperateMonitor", new Class[]{}).invoke(getInterReduce(), new Object[]{});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String jsonStorageOperate(String parms)throws Exception{		
		try{
			// parms is passed through as is; no parsing or checking happens on this side.
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonStorageOperate", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{parms});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String jsonStorageOperateSync(String parms)throws Exception{		
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonStorageOperateSync", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{parms});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	/**
	 * Both arguments are Strings, so the lookup matches whatever order type and full arrive in;
	 * callers must keep this order.
	 */
	public String jsonStorageTypeFullOrNot(String type, String full)throws Exception{		
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonStorageTypeFullOrNot", new Class[]{String.class, String.class}).invoke(getInterReduce(), new Object[]{type, full});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String jsonStorage()throws Exception{		
		try{
			// The no-argument and Integer forms reach different target methods, chosen by the
			// Class array passed to getDeclaredMethod rather than by Java overload resolution.
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonStorage", new Class[]{}).invoke(getInterReduce(), new Object[]{});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}

	public String jsonStorage(int leveling)throws Exception{		
		try{
			// The lookup asks for an Integer parameter, so the target method must declare Integer
			// rather than int; leveling is boxed to match.
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonStorage", new Class[]{Integer.class}).invoke(getInterReduce(), new Object[]{leveling});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String jsonStorageSync()throws Exception{		
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonStorageSync", new Class[]{}).invoke(getInterReduce(), new Object[]{});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}

	public String jsonStorageSync(int leveling)throws Exception{		
		try{
			// As in jsonStorage(int), the target overload must take Integer, not int.
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonStorageSync", new Class[]{Integer.class}).invoke(getInterReduce(), new Object[]{leveling});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}		
	}
	
	public String jsonStorageSync(String sourceConn)throws Exception{		
		try{
			// Selects the target's single-String overload of jsonStorageSync.
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonStorageSync", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{sourceConn});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String jsonStorageSync(String sourceConn, int leveling)throws Exception{		
		try{
			// The lookup order (String, Integer) must match the target's declared parameter order
			// exactly.
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonStorageSync", new Class[]{String.class, Integer.class}).invoke(getInterReduce(), new Object[]{sourceConn, leveling});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String jsonRequest(String question)throws Exception{		
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonRequest", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{question});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String jsonRequest(String question, String limitKey)throws Exception{		
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonRequest", new Class[]{String.class, String.class}).invoke(getInterReduce(), new Object[]{question, limitKey});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}

	public Object[] jsonRequest(String question, String limitKey, long pageIndex, long pageSize)throws Exception{		
		try{
			// pageIndex and pageSize are boxed to Long to match the Long.class lookup, and the
			// target's array is returned without being copied here.
			return (Object[]) getInterReduce().getClass().getDeclaredMethod("jsonRequest", new Class[]{String.class, String.class, Long.class, Long.class}).invoke(getInterReduce(), new Object[]{question, limitKey, pageIndex, pageSize});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public Object[] jsonRequest(String question, String limitKey, String sorting, long pageIndex, long pageSize)throws Exception{		
		try{
			// The four- and five-parameter forms are separate target methods; sorting goes third
			// in both the lookup and the argument array.
			return (Object[]) getInterReduce().getClass().getDeclaredMethod("jsonRequest", new Class[]{String.class, String.class, String.class, Long.class, Long.class}).invoke(getInterReduce(), new Object[]{question, limitKey, sorting, pageIndex, pageSize});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}

	public Object[] jsonAPIRequest(String parms)throws Exception{
		// Logs the raw parms at info level before forwarding, so the request is logged even when
		// the call then fails.
		LogUtil.getLogger().info("[ISO] jsonAPIRequest. " + parms);
		
		try{
			return (Object[]) getInterReduce().getClass().getDeclaredMethod("jsonAPIRequest", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{parms});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}

	public String jsonCounts(String question)throws Exception{
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonCounts", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{question});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}	

	public String jsonAPICounts(String parms)throws Exception{
		try{
			// The string from the target is returned without conversion.
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonAPICounts", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{parms});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}

	public String jsonCountsView01()throws Exception{
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonCountsView01", new Class[]{}).invoke(getInterReduce(), new Object[]{});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String jsonDeleteID(String id)throws Exception{		
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonDeleteID", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{id});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String jsonInsertID(String id, String textual)throws Exception{
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonInsertID", new Class[]{String.class, String.class}).invoke(getInterReduce(), new Object[]{id, textual});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String jsonUpdateID(String reduceNameAsSerialView, String[] additionSourceHUBs)throws Exception{
		try{
			// The String[] is one element of the argument array, so invoke passes it as the single
			// array parameter rather than spreading its items.
			return (String) getInterReduce().getClass().getDeclaredMethod("jsonUpdateID", new Class[]{String.class, String[].class}).invoke(getInterReduce(), new Object[]{reduceNameAsSerialView, additionSourceHUBs});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String GetManuList(String json)throws Exception{		
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("GetManuList", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}	
	
	public Long GetManuCount(String json)throws Exception{
		try{
			// The count methods cast to Long, so the target must return a boxed Long; a null
			// result passes through as null.
			return (Long)getInterReduce().getClass().getDeclaredMethod("GetManuCount", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String GetTaxoList(String json)throws Exception{
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("GetTaxoList", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public Long GetTaxoCount(String json)throws Exception{
		try{
			// Like the other count methods, this throws ClassCastException if the target returns a
			// type other than Long.
			return (Long)getInterReduce().getClass().getDeclaredMethod("GetTaxoCount", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String GetProdList(String json)throws Exception{
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("GetProdList", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public Long GetProdCount(String json)throws Exception{
		try{
			return (Long)getInterReduce().getClass().getDeclaredMethod("GetProdCount", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}

	public String GetEditionList(String json)throws Exception{
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("GetEditionList", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public Long GetEditionCount(String json)throws Exception{
		try{
			return (Long)getInterReduce().getClass().getDeclaredMethod("GetEditionCount", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String GetVersionList(String json)throws Exception{
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("GetVersionList", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public Long GetVersionCount(String json)throws Exception{
		try{
			return (Long)getInterReduce().getClass().getDeclaredMethod("GetVersionCount", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String GetReleaseList(String json)throws Exception{
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("GetReleaseList", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public Long GetReleaseCount(String json)throws Exception{
		try{
			return (Long)getInterReduce().getClass().getDeclaredMethod("GetReleaseCount", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String GetHwModelList(String json)throws Exception{
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("GetHwModelList", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public Long GetHwModelCount(String json)throws Exception{
		try{
			return (Long)getInterReduce().getClass().getDeclaredMethod("GetHwModelCount", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public Integer UpdateIndex4TPCData(String actionType, String jsonData)throws Exception{
		try{
			// The Integer result is returned as the target produced it; its meaning is set by the
			// loaded class.
			return (Integer)getInterReduce().getClass().getDeclaredMethod("UpdateIndex4TPCData", new Class[]{String.class, String.class}).invoke(getInterReduce(), new Object[]{actionType, jsonData});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public Integer UpdateIndex4TPC(String json)throws Exception{
		try{
			// The single-argument form looks up a separate target method from UpdateIndex4TPCData,
			// which takes an action type and data.
			return (Integer)getInterReduce().getClass().getDeclaredMethod("UpdateIndex4TPC", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}
	
	public String GetCPUModelList(String json)throws Exception{
		try{
			return (String) getInterReduce().getClass().getDeclaredMethod("GetCPUModelList", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}	
	
	public Long GetCPUModelCount(String json)throws Exception{
		try{
			// The lookup requires the target method to take exactly one String parameter.
			return (Long)getInterReduce().getClass().getDeclaredMethod("GetCPUModelCount", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}	
	
	public String GetNormInfo(String json)throws Exception{
		try{
			// The JSON string is forwarded without parsing, and the target's String result is
			// returned as it comes.
			return (String) getInterReduce().getClass().getDeclaredMethod("GetNormInfo", new Class[]{String.class}).invoke(getInterReduce(), new Object[]{json});
		}
		catch(Exception ex){
			LogUtil.getLogger().error(ex);
			throw ex;
		}
	}	
}
