/*
 * Sets security headers on every request, rejects method-override attempts, and for selected URLs
 * buffers the response so error output can be rewritten or turned into an HTTP error. doFilter
 * runs these steps in order: it sets headers, checks for method tunneling (returning early),
 * applies the sandbox policy unless the URL is excluded, and rejects "..;" URLs with 404. It then
 * either buffers the response or passes it straight through. The sandbox switch, exclusion list
 * and verbose-error URL come from init parameters, and the field defaults apply when a parameter
 * is absent or empty.
 */
package bdna.ux.controller;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StaticHeaderFilter  implements Filter {
	protected static Logger logger = Logger.getLogger("UX");
	
	/**
	 * Comma-separated URL fragments. A request URL containing any of them gets no sandbox
	 * directive.
	 */
	String unSetSandboxURL="UserConsoleHelp,prpt";
	String setSandbox="true";
	/**
	 * Stays null unless configured, and is acted on only when it contains "/service/" after its
	 * first character.
	 */
	String handleVerboseErrorURL;
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException{
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		setHeaders(request, response);
		
		// A blocked request already has status 405 on a reset response, so the chain is never
		// called.
		if(setNotAllowedMethod(request, response)){
			return;
		}
		boolean setSandboxURL=true;
		if("true".equals(setSandbox)){
			for(String s : unSetSandboxURL.split(",")){
				if(request.getRequestURL().indexOf(s)>0){	
					setSandboxURL=false;
					break;
				}
			}
			
			// setSandbox overwrites the policy header from setHeaders with one that adds a sandbox
			// directive.
			if(setSandboxURL)
				setSandbox(request, response);
			else
				logger.info("unset sandbox for "+request.getRequestURL());	  	
		}
		// URLs containing "..;" get a 404 and never reach the chain.
		if(request.getRequestURL().toString().contains("..;")){
			logger.error("No found:"+request.getRequestURL());
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		boolean isResponseWrapper=false;
		//handle exception during request, data verification page and error page
		if(handleVerboseErrorURL!=null && ! handleVerboseErrorURL.isEmpty() && handleVerboseErrorURL.indexOf("/service/")>0 && request.getRequestURL().indexOf(handleVerboseErrorURL)>0){
				isResponseWrapper=true;
		}
			//no error page
		if(request.getRequestURL().toString().endsWith("/") && ! request.getRequestURL().toString().matches(".*(/bdna/ux|/bdna/UX|/bdna/Home).*")){			
				isResponseWrapper=true;
		}
		//html, js, css
		if(! request.getRequestURL().toString().matches(".*(/bdna/ux|/bdna/UX).*") && request.getRequestURL().toString().matches(".*/([^/]*\\.)(js|css|htm|html)([^/]*)")){
			isResponseWrapper=true;
			logger.info("Request File URL:"+request.getRequestURL().toString());
		} 
				
		if(isResponseWrapper){

			ResponseWrapper wrappedResponse = new ResponseWrapper(response);

			chain.doFilter(request,wrappedResponse);
			// The captured bytes are decoded as UTF-8, checked, and written back to the real
			// response below.
			byte[] content = wrappedResponse.getBytes();
			String str = new String(content , "UTF-8");
			String exceptionStr = str;
			// Line breaks are removed first so that ".+" after "details=" runs to the end of the
			// whole body. Everything from there on is replaced with a fixed message.
			if (exceptionStr.contains("class='errorBox'") && handleVerboseErrorURL!=null && request.getRequestURL().indexOf(handleVerboseErrorURL)>0) { 
				logger.error("handle request Excpetion details:"+request.getRequestURL()+" Excpetion:"+str);
				exceptionStr = str.replaceAll("\n", "").replaceAll("\r", "").replaceAll("details=.+", "details=\"&lt;pre class='errorBox'&gt;Excpetion,please see UI.log&lt;/pre&gt;\" type=\"exception\" xmlns=\"http://www.pentaho.com\"/>");
			}
			else if (exceptionStr.contains("MessageFormatter.ERROR_PAGE_TITLE") ) {
				logger.error("Bad Request:"+request.getRequestURL());
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
			}
			else if(exceptionStr.isEmpty() && request.getRequestURL().toString().endsWith("/")){
				logger.error("No found:"+request.getRequestURL());
				response.sendError(HttpServletResponse.SC_NOT_FOUND);

			}	
			else if(exceptionStr.startsWith("java.") && exceptionStr.contains("Exception:")){
				logger.error("Internal server error for request:"+request.getRequestURL()+" Excpetion:"+str);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); 
			}

			// Cookies are adjusted before any body bytes are written.
			setCookie(request, response,"setSecurity");

			ServletOutputStream out = response.getOutputStream();
			out.write(exceptionStr.getBytes("UTF-8"));
			out.flush();
			logger.debug("after handle for request "+request.getRequestURL()+": " + exceptionStr);

		} 
		else{
			setCookie(request, response,"setSecurity");
			chain.doFilter(request, response);
		}		

	}

	/**
	 * On HTTPS, the cache headers are always set. On HTTP, they are set only when the User-Agent
	 * contains Firefox or Chrome. The policy header without the sandbox directive is set on every
	 * request.
	 */
	public void setHeaders(HttpServletRequest req, HttpServletResponse resp){
		try{
 			String ua=req.getHeader("User-Agent");
			boolean isSetCacheHeader=false;
			if(req.getScheme().toLowerCase().equals("https")){
				isSetCacheHeader=true;
			}
			else if(ua == null || ua.isEmpty() || !(ua.contains("Firefox") || ua.contains("Chrome"))){
				isSetCacheHeader=false;
			}
			else{
				isSetCacheHeader=true;
			}
			resp.setHeader("Content-Security-Policy"	,"default-src 'unsafe-eval' 'unsafe-inline' 'self'; img-src * data:; script-src 'unsafe-eval' 'unsafe-inline' 'self' https://sadmin.brightcove.com; frame-ancestors 'self'; form-Action 'unsafe-eval' 'unsafe-inline' 'self'; plugin-types application/x-www-form-urlencoded application/pdf; base-uri 'unsafe-inline' 'unsafe-eval' 'self';");
			if(isSetCacheHeader){
				resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate"); // HTTP 1.1.
				resp.setHeader("Pragma", "no-cache"); // HTTP 1.0.
			}
		}
		catch(Exception e){
			logger.error("Login error: " + e.getMessage());
		}
	}
	public void setSandbox(HttpServletRequest req, HttpServletResponse resp){
			resp.setHeader("Content-Security-Policy"	,"default-src 'unsafe-eval' 'unsafe-inline' 'self'; img-src * data:; script-src 'unsafe-eval' 'unsafe-inline' 'self' https://sadmin.brightcove.com; sandbox allow-forms allow-same-origin allow-scripts allow-popups allow-modals allow-downloads allow-presentation allow-popups-to-escape-sandbox allow-top-navigation; frame-ancestors 'self'; form-Action 'unsafe-eval' 'unsafe-inline' 'self'; plugin-types application/x-www-form-urlencoded application/pdf; base-uri 'unsafe-inline' 'unsafe-eval' 'self';");
	}
	/**
	 * Every cookie except JSESSIONID is marked HttpOnly, and also Secure on HTTPS. Only
	 * "session-flushed" with the value exactly "true" or "false" is sent back, with path /bdna.
	 * Changes to the other cookies stay on the request's Cookie objects and are never added to the
	 * response.
	 */
	public void setCookie(HttpServletRequest req, HttpServletResponse resp,String callingMethod){
		try{
			
			Cookie[] cookies = req.getCookies();  
			if(cookies !=null && cookies.length >0 ){   
				for(int i=0;i<cookies.length;i++) {  
					Cookie cookie = cookies[i];  
					if(!cookie.getName().equals("JSESSIONID"))
					{	cookie.setHttpOnly(true);
						if(req.getScheme().toLowerCase().equals("https")){
							cookie.setSecure(true);
							logger.debug("Set Secure for Cookie:"+cookie.getName()+"for request:"+req.getRequestURI());
						}
						if(cookie.getName().equals("session-flushed") && cookie.getValue().matches("true|false")){
							cookie.setPath("/bdna");
							resp.addCookie(cookie);
						}
					}
				}
			}
		}catch(Exception e){
			logger.error(e);
		}
	}
	/**
	 * Blocks the request when a "_method" parameter or any of the three override headers is
	 * present. reset clears the headers setHeaders already set, so a blocked response carries only
	 * the 405 status.
	 */
	public Boolean setNotAllowedMethod(HttpServletRequest req, HttpServletResponse resp){
		boolean isBlock=false;
		if(req.getParameter("_method")!=null){
			logger.error("Request:"+req.getRequestURL());
			logger.error("Bad actor is attempting to use HTTP Method Tunneling. \n"); 
			resp.reset();
			resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			isBlock=true;
		}
		//Make sure that the request doesn't have method tunneling headers. 
		String xhmHeader = req.getHeader("x-http-method");
		String xhmoHeader = req.getHeader("x-http-method-override");
		String xmoHeader = req.getHeader("x-method-override");
		
		if((xhmHeader != null) || (xhmoHeader != null) || (xmoHeader != null)){
			logger.error("Request:"+req.getRequestURL());
			logger.error("Bad actor is attempting to use HTTP Method Tunneling. \n"); 
			resp.reset();
			resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			isBlock=true;
		}
		return isBlock;
	}

	/**
	 * Each parameter replaces its default only when it is present and non-empty.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if(filterConfig.getInitParameter("setSandbox")!=null && !filterConfig.getInitParameter("setSandbox").isEmpty()){
			setSandbox=filterConfig.getInitParameter("setSandbox");		
		}		
		if(filterConfig.getInitParameter("unSetSandboxURL")!=null && !filterConfig.getInitParameter("unSetSandboxURL").isEmpty())
			unSetSandboxURL=filterConfig.getInitParameter("unSetSandboxURL");
			
		if(filterConfig.getInitParameter("handleVerboseErrorURL")!=null && !filterConfig.getInitParameter("handleVerboseErrorURL").isEmpty())
			handleVerboseErrorURL=filterConfig.getInitParameter("handleVerboseErrorURL");
	}

	@Override
	public void destroy() {
		
	}
}
