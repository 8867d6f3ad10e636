/*
 * Checks every request once: isTrustedHost rejects hosts outside the TrustedHosts context
 * parameter with 403, paths with a login, 401 or UX segment pass unchecked, and all other paths
 * need a session Role that grants console access. getRole fetches the user's role list from the
 * admin console service, the text is cached in the session as Role, and hasUserConsolePermission
 * tests it. In WA mode the user comes from getRemoteUser; otherwise it comes from the session
 * attribute LoginUser, which the session-flushed cookie guards.
 */
package bdna.ux.controller;

import bdna.ux.config.UXConfig;
import bdna.ux.model.HttpDataModel;
import bdna.ux.service.AdminConsoleService;
import bdna.ux.service.IAdminConsoleService;
import bdna.ux.service.UserTrackService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.filter.OncePerRequestFilter;

public class UXSessionFilter extends OncePerRequestFilter {
	
private static Logger logger = Logger.getLogger("UX");
	
	@Override
	protected void doFilterInternal(HttpServletRequest req, HttpServletResponse resp, FilterChain filterChain)
			throws ServletException, IOException {
		// These words are compared with whole path segments, case-sensitively, so /login is
		// skipped but /loginpage and /ux are checked.
		String[] notFilter = new String[] {"login","401", "UX"};
		String uri = req.getRequestURI();
        logger.debug("Servlet request URI: " + uri);
        
        // Any exception in the host check is only logged, and the request then goes on to the path
        // checks.
        try {
			String trustedHosts = req.getServletContext().getInitParameter("TrustedHosts");
			logger.debug("TrustedHosts:" + trustedHosts);
			String reqHost = req.getHeader("Host");
            boolean isTrustedHost = isTrustedHost(reqHost, trustedHosts);
            if (!isTrustedHost) {
            	logger.info(reqHost + " is not in White List:" + trustedHosts);
            	resp.sendError(HttpServletResponse.SC_FORBIDDEN, "host not in White List");
            	return;
            }
		} catch (Exception e) {
            logger.error(e);
		}

        // the words are whole segments of the path inside the context, without path parameters
        List<String> segments = Arrays.asList((req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo())).split("/"));
        // Example: servlet path /app and path info /login join to /app/login, which splits into
        // "", "app" and "login", so doFilter turns false.
        boolean doFilter = true;
		for (String s : notFilter){
			if (segments.contains(s)) {
                doFilter = false;
                break;
			}
		}
		logger.debug("doFilter: " + doFilter);
		
		if (doFilter) {
			if (UXConfig.getInstance().getUxApp().getBdnaAdmin().isWA()) {				
				// The lookup runs only while Role is absent, so a found role is reused for the
				// rest of the session; an empty result is not stored and is asked for again on the
				// next request.
				if (req.getSession().getAttribute("Role") == null) {					
					String tempRole = req.getRemoteUser() == null ? "" : getRole(req.getRemoteUser());
					logger.debug("Temp role: " + tempRole);
					if (!tempRole.isEmpty() && tempRole.length() > 0)
						req.getSession().setAttribute("Role", tempRole);
				}
				
				String role = (String) req.getSession().getAttribute("Role");
				logger.debug("WA role: " + role);
				// No role, or one naming none of the three console roles, writes a LOGIN track
				// entry and redirects to /bdna/ux/401; a tracking error is logged and the redirect
				// still happens.
				if (role == null || role.isEmpty() || role.length() <= 0 || !hasUserConsolePermission(role)) {
					try {
		    			UserTrackService.addUserTrack("LOGIN", "Access requires authorization.", "");
		    		} catch (Exception e) {
		    			logger.error(e.getMessage(), e);
		    		}
		    		resp.sendRedirect("/bdna/ux/401");			 
		            return;
                }
				
				filterChain.doFilter(req, resp);
			}else{
				//save login user account
                if ((req.getRemoteUser() != null && req.getSession() != null)
						&& (!req.getRemoteUser().isEmpty() && req.getSession().getAttribute("LoginUser") == null)){
                    req.getSession().setAttribute("LoginUser", req.getRemoteUser());
					logger.debug("LDAP/AD user account: " + req.getRemoteUser());
                }
				//check logout cookie
				Cookie [] cookies = req.getCookies();
				if(cookies != null && cookies.length > 0){
					Boolean session_flushed = null;
					for(int i=0; i < cookies.length;i++){
						if(cookies[i].getName().equals("session-flushed")){
							session_flushed = true;
							logger.debug("session-flushed:" + cookies[i].getValue());
							break;
						}
					}
					// With LoginUser set but no session-flushed cookie, LoginUser is removed and
					// the cookie is sent (path /bdna, HttpOnly, Secure over https); the null check
					// below then redirects this request to logout. When the request has no cookies
					// at all, this block is skipped.
					if((session_flushed == null) && (req.getSession().getAttribute("LoginUser") != null)){
						req.getSession().removeAttribute("LoginUser");
						logger.debug("Please login first.");
						Cookie flushedCookie = new Cookie("session-flushed", "true");
						flushedCookie.setPath("/bdna");
						flushedCookie.setHttpOnly(true);
						if(req.getScheme().toLowerCase().equals("https")){
							flushedCookie.setSecure(true);
						}
						if(flushedCookie.getValue().equals("true")){
							resp.addCookie(flushedCookie);
						}						
					}
				}
					//redirect to logout if "LoginUser" object is null
                	Object userObj = req.getSession().getAttribute("LoginUser");
					if (null == userObj){
						resp.sendRedirect("/bdna/ux/logout");
						return;
					}else {//check user's role by LoginUser account
                    // Same session-cached lookup as in the WA branch, keyed by the stored
                    // LoginUser.
                    if (req.getSession().getAttribute("Role") == null) {											
                        String tempRole = getRole(req.getSession().getAttribute("LoginUser").toString());
						logger.debug("Temp role: " + tempRole);
						if (!tempRole.isEmpty() && tempRole.length() > 0)
							req.getSession().setAttribute("Role", tempRole);
                    }
                    
                    String role = (String) req.getSession().getAttribute("Role");
                    logger.debug("LDAP/AD role: " + role);
                    if (role == null || role.isEmpty() || role.length() <= 0 || !hasUserConsolePermission(role)) {
                    	try {
		        			UserTrackService.addUserTrack("LOGIN", "Access requires authorization.", "");
		        		} catch (Exception e) {
		        			logger.error(e.getMessage(), e);
		        		}
		        		resp.sendRedirect("/bdna/ux/401");			 
		                return;
                    }                	
                }		
				
				filterChain.doFilter(req, resp);
			}			
		}else{
			filterChain.doFilter(req, resp);
		}					
		
	}
	
	/**
	 * Returns the response body from its first [ through its last ], so {"roles":["A","B"]} gives
	 * ["A","B"]; a null body or a body without [ is logged and gives an empty string.
	 */
	private String getRole(String username) {		
		IAdminConsoleService adminConsoleService = new AdminConsoleService();
		HttpDataModel httpDataModel = new HttpDataModel();
		String url = "Services/AdminConsoleService.asmx/GetRoles?username=" + URLEncoder.encode(username);
		httpDataModel.setUrl(url);
		httpDataModel.setAction("GET_ROLES");
		httpDataModel.setComment("Get roles");

		String code = "";
		String body = "";
		String role = "";
		try {
			Map<String, String> map = adminConsoleService.getDataFromConsole(httpDataModel);
			body = map.get("body");
			logger.debug("GetRoles body: " + body);
			role = body.substring(body.indexOf("["), body.lastIndexOf("]") + 1);
			logger.debug("Role node: " + role);
		} catch (Exception e) {
			logger.error(String.format("Error occurred while getting user's role: [Url: %s] [Code: %s] [Body: %s]", url, code, body), e);
		}
		return role;
	}

	/**
	 * True when the role text contains the toString of TECHNOPEDIA_ADMIN, TECHNOPEDIA_EDITOR or
	 * TECHNOPEDIA_VIEWER as a substring; null gives false.
	 */
	private Boolean hasUserConsolePermission(String roles) {
		Boolean hasPermission = false;
		if(roles != null){	
			if(roles.indexOf(UXConfig.TechnopediaRole.TECHNOPEDIA_ADMIN.toString()) > -1){
				hasPermission = true;
			}else if(roles.indexOf(UXConfig.TechnopediaRole.TECHNOPEDIA_EDITOR.toString()) > -1){
				hasPermission = true;
			}else if(roles.indexOf(UXConfig.TechnopediaRole.TECHNOPEDIA_VIEWER.toString()) > -1){
				hasPermission = true;
			}
		}
		logger.debug("User has permission: " + hasPermission);
		return hasPermission;		
	}
	
	private Boolean isTrustedHost(String reqHost, String trustedHosts) {		
		if (trustedHosts == null) {
			return true;
		}
		String[] whiteList = trustedHosts.split(",");
		boolean isTrustedHost = true;
        if (!trustedHosts.equalsIgnoreCase("localhost") && !trustedHosts.equalsIgnoreCase("127.0.0.1")) {
            if(!trustedHosts.isEmpty()){
            	for (String w : whiteList) {
            		if (w.equalsIgnoreCase(reqHost) || "localhost".equalsIgnoreCase(reqHost) || "127.0.0.1".equalsIgnoreCase(reqHost)) {
            			isTrustedHost = true;
			            break;
            		} else {
			            isTrustedHost = false;
		            }
                }
            }
        }
		return isTrustedHost;
	}
}
