/*
 * Serves the home page view and a set of AJAX endpoints that pass request data to the injected
 * IJobService and write its result straight to the response. Most handlers first call
 * updateSessionTimeout, which re-issues the JSESSIONID cookie and sets the session's inactivity
 * interval from the TimeoutSetting context parameter. They then read either form parameters
 * through getRequestMap and getMapValue, or the raw body through getRequestBody, and call the
 * service. Most print the returned JSON or number; failures inside the try blocks are logged and
 * handed to handlerError. The indexView and jobService fields are filled through their setters and
 * must be set before requests arrive.
 */
package bdna.ux.controller;

import bdna.ux.common.JsonUtils;
import bdna.ux.config.UXConfig;
import bdna.ux.model.SearchPara;
import bdna.ux.model.UserTrack;
import bdna.ux.service.AdminConsoleService;
import bdna.ux.service.IAdminConsoleService;
import bdna.ux.service.IJobService;
import bdna.ux.service.UserTrackService;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class HomeController extends BaseController
{      
    /**
     * Name of the view that homeRequest renders; it has no default, so the view name stays null
     * until setIndexView is called.
     */
    private String indexView;

    public String getIndexView() {
		return this.indexView;
	}

	public void setIndexView(String value) {
		this.indexView = value;
	}
	
	/**
	 * Service that nearly every handler reaches through getJobService; if it is left unset,
	 * handlers fail with a NullPointerException, which the try blocks route to handlerError and
	 * homeRequest lets escape.
	 */
	private IJobService jobService;
	public IJobService getJobService() {
		return this.jobService;
	}

	public void setJobService(IJobService value) {
		this.jobService = value;
	}
   
    @RequestMapping(value = "/index")    
    public ModelAndView homeRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	// The session cookie is refreshed before the model is built; updateSessionTimeout catches
    	// its own exceptions, so a failure there never stops the page.
    	updateSessionTimeout(req, resp, "index");
        ModelAndView mv =new ModelAndView();
        
        // Login name, role and last login time all come from the HTTP session (or the container's
        // remote user), with empty strings where nothing is stored.
        mv.addObject("LoginName", getLoginUser(req));
        mv.addObject("UserRole", getRole(req));        
        mv.addObject("LastLoginTime",  getLastLoginTime(req));     
        String AnalyzeLicenseInfo = getAnalyzeLicenseInfo();
        // AnalyzeSeparation is the inverse of the license flag: "true" in any letter case gives
        // "false", and every other value gives "true".
        mv.addObject("AnalyzeSeparation", AnalyzeLicenseInfo.equalsIgnoreCase("true") ? "false" : "true");
        // Authentication mode is read from the global UXConfig singleton, not from the request.
        mv.addObject("Authentication", UXConfig.getInstance().getUxApp().getBdnaAdmin().getAuthentication());
        mv.addObject("UserConsoleVersion",this.getJobService().getUserConsoleVersion());
        mv.setViewName(this.getIndexView());
        return mv;
    }
    
    /**
     * Builds a fresh AdminConsoleService on every home page request rather than using an injected
     * instance.
     */
    private String getAnalyzeLicenseInfo() throws Exception{
    	IAdminConsoleService adminConsoleService  =new AdminConsoleService();
        return adminConsoleService.getAnalyzeLicenseInfo();
    }
        
    /**
     * Resolves the login name in priority order: the container's remote user if present, else the
     * session's LoginUser attribute, else an empty string. When the session has no LoginUser and
     * the admin config reports isWA, the remote user is first copied into the session.
     */
    private String getLoginUser(HttpServletRequest req){
        if((req.getSession().getAttribute("LoginUser")==null)  &&  UXConfig.getInstance().getUxApp().getBdnaAdmin().isWA()){
            req.getSession().setAttribute("LoginUser", req.getRemoteUser().toString()); 
        }
        if (req.getRemoteUser() != null){
        	return req.getRemoteUser().toString();
        }
        
        return ((req.getSession().getAttribute("LoginUser")==null) ? "":req.getSession().getAttribute("LoginUser").toString()); 
    }
    
    /**
     * Returns the session's Role attribute as text, or an empty string when the session holds
     * none.
     */
    private String getRole(HttpServletRequest req){
        return ((req.getSession().getAttribute("Role")==null)?"":req.getSession().getAttribute("Role").toString());
    }
    
    /**
     * The first call in a session stores the current time, so every later page view in that
     * session shows the same value. The pattern gives an unpadded month and day and a 12-hour
     * clock with an AM/PM marker, such as a time printed as 3:05 PM.
     */
    private String getLastLoginTime(HttpServletRequest req){
        SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy h:mm a");
        if(req.getSession().getAttribute("LastLoginTime")==null){
             req.getSession().setAttribute("LastLoginTime", new Date());
        }
        return df.format(req.getSession().getAttribute("LastLoginTime"));
    }

    @RequestMapping(value = "/search",method = RequestMethod.POST)     
    public void searchRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception { 
    	resp.setCharacterEncoding("UTF-8");   
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);
    	PrintWriter out = resp.getWriter();    	
    	try{   
    		updateSessionTimeout(req, resp, "search");
    		Map map = this.getRequestMap(req);    		
    		String keyword = this.getMapValue(map, "key");
    		String category = this.getMapValue(map, "cate");
    		String order = this.getMapValue(map, "order");
    		String group = this.getMapValue(map, "group"); 
    		String currPage=getMapValue(map, "currpage");
    		// An empty currpage falls back to page "1" and an empty pagesize to "20". A
    		// non-numeric value makes Integer.parseInt throw below; the catch block then routes
    		// the error to handlerError.
    		currPage=(currPage.length()>0 && currPage!=null)?getMapValue(map, "currpage"):"1";    		
    		String pageSize=getMapValue(map, "pagesize");
    		pageSize=(pageSize.length()>0 && pageSize!=null)?getMapValue(map, "pagesize"):"20";    		

    		// An empty category becomes "ALL"; otherwise it is trimmed and upper-cased before
    		// decoding, so "  software " becomes "SOFTWARE".
    		category=(category.length()<=0)?decodeParameter("ALL"):decodeParameter(category.trim().toUpperCase());
    		order = decodeParameter(order);
    		// Order must be exactly "key type". For example, "name asc" splits into sortKey "name"
    		// and sortType "asc". A single word, an empty string, a leading space (" name asc"
    		// splits into three parts) or a doubled space ("name  asc" also gives three) leaves
    		// both sort fields empty.
    		String[] sort = order.split(" ");
    		String sortKey = "";
    		String sortType = "";
    		if (sort.length == 2){
    			sortKey = sort[0];
    			sortType = sort[1];
			}
			
			SearchPara para = new SearchPara(
					decodeParameter(keyword), //KeyWords 
					category, //Category
					sortKey, //SortKey
					sortType, //SortType
					decodeParameter(group), //Group
					Integer.parseInt(currPage), //CurrentPage
					Integer.parseInt(pageSize) //PageSize
					);

			IJobService jobService = this.getJobService();     
			String json = jobService.search(para);    
			// The service's JSON string is printed as is, with no further serialization.
			out.print(json);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Search Error", e, resp);
		}
		
	}
    
	@RequestMapping(value = "/getToolbarSettings", method = RequestMethod.GET)
	public void getToolbarSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception { 		
		// The writer is obtained outside the try, so a failure in getWriter propagates to Spring
		// instead of reaching handlerError.
		PrintWriter out = resp.getWriter();    	
		try{ 			
			updateSessionTimeout(req, resp, "getToolbarSettings");
			String json = this.getJobService().readToolbarSettings();    
			out.print(json);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Error", e, resp);
		}		
	}
	
	@RequestMapping(value = "/updateToolbarSettings", method = RequestMethod.POST)
    public void updateToolbarSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	PrintWriter out = resp.getWriter();    	
    	try{   
    		updateSessionTimeout(req, resp, "updateToolbarSettings");
    		Map map = this.getRequestMap(req);    		
    		String json = this.getMapValue(map, "json");    		
    		// The service receives the decoded json parameter, but the response echoes the raw
    		// value as it arrived in the request map.
    		this.getJobService().updateToolbarSettings(decodeParameter(json));    
    		out.print(json);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Error", e, resp);
		}
		
	}
    
    @RequestMapping(value = "/countCategory",method = RequestMethod.POST)
    public void countCategory(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	PrintWriter out = resp.getWriter();    	
    	try{ 
    		updateSessionTimeout(req, resp, "countCategory");
    		Map map = this.getRequestMap(req);    		
    		String keyword = this.getMapValue(map, "key");
    		String group = this.getMapValue(map, "group"); 
    		
			// Only keyword and group carry request data here; category and sort are empty and both
			// paging values are zero.
			SearchPara para = new SearchPara(
					decodeParameter(keyword), //KeyWords 
					"", //Category
					"", //SortKey
					"", //SortType
					decodeParameter(group), //Group
					0, //CurrentPage
					0 //PageSize
					);

			String json = this.getJobService().countCategory(para);    
			out.print(json);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Error", e, resp);
		}
		
	}
    
    @RequestMapping(value = "/countOverview",method = RequestMethod.GET)
    public void countOverview(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	PrintWriter out = resp.getWriter();    	
    	try{   
    		updateSessionTimeout(req, resp, "countOverview");
			// Takes no input; the counts come entirely from the job service.
			String json = this.getJobService().countOverview();    
			out.print(json);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Error", e, resp);
		}
		
	}
    
	@RequestMapping(value="/addUserTrack",method=RequestMethod.POST)
	public void addUserTrack(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		resp.getWriter();
		try {
			updateSessionTimeout(req, resp, "addUserTrack");
			// The body is read raw and deserialized into a UserTrack. Nothing is printed on
			// success, so the client gets an empty response body.
			String jsonUserTrack = this.getRequestBody(req);			
			UserTrack userTrack = JsonUtils.deserialize(jsonUserTrack, UserTrack.class);			
			// addUserTrack is called statically on UserTrackService, not through the injected job
			// service.
			UserTrackService.addUserTrack(userTrack);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			handlerError("Add user track error", e, resp);
		}

	}
	    
    @RequestMapping(value = "/getManuList",method = RequestMethod.POST)
    public void getManuList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	// The list endpoints set UTF-8 before calling getWriter, because the servlet API ignores
    	// setCharacterEncoding once the writer has been obtained.
    	resp.setCharacterEncoding("UTF-8");   

    	PrintWriter out = resp.getWriter();    	
    	try{
    		updateSessionTimeout(req, resp, "getManuList");
    		// The JSON body is forwarded unchanged; unlike the form-based handlers, no
    		// decodeParameter step is applied.
    		String json = this.getRequestBody(req);
    		String result = this.getJobService().GetManuList(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Manufacturer List Error", e, resp);
		}		
	}    
    
    @RequestMapping(value = "/getTaxoList",method = RequestMethod.POST)
    public void getTaxoList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	resp.setCharacterEncoding("UTF-8");   

    	PrintWriter out = resp.getWriter();    	
    	try{ 
    		updateSessionTimeout(req, resp, "getTaxoList");
    		String json = this.getRequestBody(req);   	
    		String result = this.getJobService().GetTaxoList(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Taxonomy List Error", e, resp);
		}
		
	}
    
    @RequestMapping(value = "/getProdList",method = RequestMethod.POST)
    public void getProdList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	resp.setCharacterEncoding("UTF-8");   

    	PrintWriter out = resp.getWriter();    	
    	try{
    		updateSessionTimeout(req, resp, "getProdList");
    		String json = this.getRequestBody(req);
    		String result = this.getJobService().GetProdList(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Product List Error", e, resp);
		}		
	}
    
    @RequestMapping(value = "/getEditionList",method = RequestMethod.POST)
    public void getEditionList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	resp.setCharacterEncoding("UTF-8");   

    	PrintWriter out = resp.getWriter();    	
    	try{ 
    		// An empty caller name is passed here, so the debug log line shows empty brackets for
    		// this endpoint.
    		updateSessionTimeout(req, resp, "");
    		String json = this.getRequestBody(req);   	
    		String result = this.getJobService().GetEditionList(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Edition List Error", e, resp);
		}		
	}    
    
    @RequestMapping(value = "/getVersionList",method = RequestMethod.POST)
    public void getVersionList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	resp.setCharacterEncoding("UTF-8");   

    	PrintWriter out = resp.getWriter();    	
    	try{   
    		updateSessionTimeout(req, resp, "getVersionList");
    		String json = this.getRequestBody(req);    		
    		String result = this.getJobService().GetVersionList(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Version List Error", e, resp);
		}		
	}
    
    @RequestMapping(value = "/getReleaseList",method = RequestMethod.POST)
    public void getReleaseList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	resp.setCharacterEncoding("UTF-8");   

    	PrintWriter out = resp.getWriter();    	
    	try{
    		updateSessionTimeout(req, resp, "getReleaseList");
    		String json = this.getRequestBody(req);    		
    		String result = this.getJobService().GetReleaseList(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Release List Error", e, resp);
		}		
	}
    
    @RequestMapping(value = "/getHwModelList",method = RequestMethod.POST)
    public void getHwModelList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	resp.setCharacterEncoding("UTF-8");   

    	PrintWriter out = resp.getWriter();    	
    	try{ 
    		updateSessionTimeout(req, resp, "getHwModelList");
    		String json = this.getRequestBody(req);    	
    		String result = this.getJobService().GetHwModelList(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Hardware Model List Error", e, resp);
		}		
	}   
    
    @RequestMapping(value = "/getCPUModelList",method = RequestMethod.POST)
    public void getCPUModelList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	resp.setCharacterEncoding("UTF-8");   

    	PrintWriter out = resp.getWriter();    	
    	try{ 
    		updateSessionTimeout(req, resp, "getCPUModelList");
    		String json = this.getRequestBody(req);   		
    		String result = this.getJobService().GetCPUModelList(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get CPU Model List Error", e, resp);
		}
		
	}
    
    @RequestMapping(value = "/getManuCount",method = RequestMethod.POST)
    public void getManuCount(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	// The count endpoints print a long as plain text, for example 42 is written as "42", and
    	// they do not set a character encoding first.
    	PrintWriter out = resp.getWriter();    	
    	try{
    		updateSessionTimeout(req, resp, "getManuCount");
    		String json = this.getRequestBody(req);  
    		// The job service receives the raw request body as its query JSON.
    		long result = this.getJobService().GetManuCount(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Manufacturer Count Error", e, resp);
		}
		
	}
    
    @RequestMapping(value = "/getTaxoCount",method = RequestMethod.POST)
    public void getTaxoCount(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	PrintWriter out = resp.getWriter();    	
    	try{
    		updateSessionTimeout(req, resp, "getTaxoCount");
    		String json = this.getRequestBody(req);    		
    		long result = this.getJobService().GetTaxoCount(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Taxonomy Count Error", e, resp);
		}
		
	}
    
    @RequestMapping(value = "/getProdCount",method = RequestMethod.POST)
    public void getProdCount(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	PrintWriter out = resp.getWriter();    	
    	try{
    		updateSessionTimeout(req, resp, "getProdCount");
    		String json = this.getRequestBody(req);    		
    		long result = this.getJobService().GetProdCount(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Product Count Error", e, resp);
		}
		
	}    
    
    @RequestMapping(value = "/getEditionCount",method = RequestMethod.POST)
    public void getEditionCount(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	PrintWriter out = resp.getWriter();    	
    	try{
    		updateSessionTimeout(req, resp, "getEditionCount");
    		String json = this.getRequestBody(req);    		
    		long result = this.getJobService().GetEditionCount(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Edition Count Error", e, resp);
		}
		
	}

	@RequestMapping(value = "/getVersionCount", method = RequestMethod.POST)
	public void getVersionCount(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		PrintWriter out = resp.getWriter();
		try {
			updateSessionTimeout(req, resp, "getVersionCount");
			String json = this.getRequestBody(req);
			long result = this.getJobService().GetVersionCount(json);
			out.print(result);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			handlerError("Get Version Count Error", e, resp);
		}

	}
    
    @RequestMapping(value = "/getReleaseCount",method = RequestMethod.POST)
    public void getReleaseCount(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	PrintWriter out = resp.getWriter();    	
    	try{
    		updateSessionTimeout(req, resp, "getReleaseCount");
    		String json = this.getRequestBody(req);    		
    		long result = this.getJobService().GetReleaseCount(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Release Count Error", e, resp);
		}
		
	}
    
    @RequestMapping(value = "/getHwModelCount",method = RequestMethod.POST)
    public void getHwModelCount(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	PrintWriter out = resp.getWriter();    	
    	try{
    		updateSessionTimeout(req, resp, "getHwModelCount");
    		String json = this.getRequestBody(req);    		
    		long result = this.getJobService().GetHwModelCount(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Hardware Model Count Error", e, resp);
		}
		
	}
    
    @RequestMapping(value = "/getCPUModelCount",method = RequestMethod.POST)
    public void getCPUModelCount(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	PrintWriter out = resp.getWriter();    	
    	try{
    		updateSessionTimeout(req, resp, "getCPUModelCount");
    		String json = this.getRequestBody(req);    		
    		long result = this.getJobService().GetCPUModelCount(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get CPU Model Count Error", e, resp);
		}
		
	}
    
    @RequestMapping(value = "/getNormInfo",method = RequestMethod.POST)
    public void getNormInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	PrintWriter out = resp.getWriter();    	
    	try{    
    		updateSessionTimeout(req, resp, "getNormInfo");
    		String json = this.getRequestBody(req);    		
    		// Normalization details are returned as whatever string the job service produces,
    		// printed unchanged.
    		String result = this.getJobService().GetNormInfo(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Get Normalize Info Error", e, resp);
		}
		
	}
    
    @RequestMapping(value = "/updateIndex4TPC",method = RequestMethod.POST)
    public void updateIndex4TPC(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	PrintWriter out = resp.getWriter();    	
    	try{  
    		updateSessionTimeout(req, resp, "updateIndex4TPC");
    		String json = this.getRequestBody(req);    		
    		// The body is passed as is to UpdateIndex4TPC, and the service's returned string is
    		// echoed to the client.
    		String result = this.getJobService().UpdateIndex4TPC(json);
    		out.print(result);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Update Index For TPC Error", e, resp);
		}
		
	}
    
    @RequestMapping(value = "/getSearchEngineStatus", method = RequestMethod.GET)
    public void getSearchEngineStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	// This handler does not call updateSessionTimeout, so polling the status leaves the
    	// session cookie and timeout unchanged.
    	try{    
    		PrintWriter out = resp.getWriter();     		
    		String status = this.getJobService().getSearchEngineStatus();    		
    		Map<String,String> map = new HashMap<String,String>();
    		// The status is wrapped as {"status": value}; String.valueOf turns a null status into
    		// the text "null".
    		map.put("status", String.valueOf(status));
    		
    		out.print(JsonUtils.serialize(map)); 
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);    
			handlerError("Update Index For TPC Error", e, resp);
		}
		
	}
    
    @RequestMapping(value = "/updateSearchIndex",method = RequestMethod.POST)
	public void updateSearchIndex(HttpServletRequest req,HttpServletResponse resp) throws Exception{
		// There is no try block here, so any exception from reading the body or updating the index
		// propagates to Spring. Nothing is written on success.
		updateSessionTimeout(req, resp, "updateSearchIndex");
		String json = this.getRequestBody(req);  
		this.getJobService().updateSearchIndex(json);
	}
    
    @RequestMapping(value = "/setVideoPanelState", method = RequestMethod.GET)
    public void setVideoPanelState(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	updateSessionTimeout(req, resp, "setVideoPanelState");
    	// Only the exact, case-sensitive text "true" enables the panel; any other value disables
    	// it. A missing state parameter makes getParameter return null, and the equals call then
    	// throws.
    	Boolean value = req.getParameter("state").equals("true");    	

    	// The flag lives in the shared UXConfig singleton, so it applies to every user, not just
    	// this session. save persists the change.
    	UXConfig.getInstance().getUxApp().setVideoPanelState(value);
    	UXConfig.getInstance().save();   
	}
    
    @RequestMapping(value = "/getVideoPanelState", method = RequestMethod.GET)
    public void getVideoPanelState(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	updateSessionTimeout(req, resp, "getVideoPanelState");
    	Boolean value = UXConfig.getInstance().getUxApp().getVideoPanelState();    	
    	PrintWriter out = resp.getWriter(); 
    	// Prints the Boolean as "true" or "false", or "null" if the config holds no value.
    	out.print(value );    	
	}
    
    @RequestMapping(value = "/getUserConsoleVersion", method = RequestMethod.GET)
    public void getUserConsoleVersion(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	updateSessionTimeout(req, resp, "getUserConsoleVersion");
    	String version = this.getJobService().getUserConsoleVersion();    	
    	PrintWriter out = resp.getWriter(); 
    	out.print(version);    	
	}
    
	/**
	 * The client requests this image path only to extend the session; the response carries nothing
	 * beyond the refreshed cookie.
	 */
	@RequestMapping(value = "/images/keepalive.png*", method = RequestMethod.GET)
	public void refreshSession(HttpServletRequest req, HttpServletResponse resp) throws Exception { 		
		updateSessionTimeout(req, resp, "refreshSession");
	}
    
	/**
	 * Re-issues each JSESSIONID cookie from the request with a fixed path, HttpOnly,
	 * SameSite=Strict and an optional Max-Age. It also sets the server session's inactivity
	 * interval to match. The callingMethod argument is used only in debug logs.
	 */
	public void updateSessionTimeout(HttpServletRequest req, HttpServletResponse resp, String callingMethod) {
		try {
			logger.debug("Refresh cookie. Triggered by method: ["+ callingMethod +"]");

			// TimeoutSetting is in minutes and is converted to seconds below; for example, 30
			// gives Max-Age=1800. A missing or non-numeric value throws here and skips the whole
			// refresh.
			int timeoutSetting = Integer.parseInt(req.getServletContext().getInitParameter("TimeoutSetting"));
			
			Cookie[] cookies = req.getCookies();
			if (cookies != null && cookies.length > 0) {
				for (int i = 0; i < cookies.length; i++) {
					// The cookie is cloned so that the null value and zero max-age set below do
					// not alter the request's own cookie objects.
					Cookie cookie = (Cookie) cookies[i].clone();
					if (cookie.getName().equals("JSESSIONID")) {
						
						logger.debug("Refresh MaxAge for session by method: ["+ callingMethod +"]");
						String cookiePrefix = cookie.getName() + "=" + cookie.getValue();
						// The header is built by hand because the javax Cookie class has no
						// SameSite setter.
						String cookieStr = cookiePrefix 
								+ "; Path=/bdna" 
								+ "; HttpOnly" 
								+ "; SameSite=Strict";
						// A timeout of zero or less adds no Max-Age, so the browser keeps the
						// cookie only for its own session.
						if(timeoutSetting > 0) {
							cookieStr = cookieStr + "; Max-Age=" + String.valueOf(timeoutSetting * 60);
						}
						// log only the cookie attributes, never the session id
						logger.debug("Updated cookie string by ["+callingMethod+"]: " + cookieStr.substring(cookiePrefix.length()))	;
						// Secure is appended only for https and only after the debug log line, so
						// the logged attributes never include it.
						if (req.getScheme().toLowerCase().equals("https")) {
							cookieStr += "; Secure";
						}
						
						// addCookie first adds an expiring copy of the cookie. setHeader then
						// replaces every Set-Cookie value already on the response, including that
						// copy, so the client receives only the hand-built string. The two calls
						// must stay in this order.
						cookie.setValue(null);  
			        	cookie.setMaxAge(0);  
			        	resp.addCookie(cookie);
						
						resp.setHeader("Set-Cookie", cookieStr);	
						// Keeps the server-side session lifetime equal to the cookie's Max-Age.
						// Under the servlet API, a value of zero or less means the session does
						// not time out.
						req.getSession().setMaxInactiveInterval(timeoutSetting*60);
					}
				}
			}

		} 
		catch (Exception e) {
			// Every failure is only logged, so callers always carry on as though the refresh had
			// succeeded.
			logger.error(e);
		}
	}
}
