/*
 * Base class for controllers that supplies a shared logger, UTF-8 URL encoding and decoding that
 * turn null or empty input into an empty string, and reading of the request body as text or as a
 * JSON map. It also writes error responses.
 */
package bdna.ux.controller;

import bdna.ux.common.JsonUtils;

import java.io.BufferedReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class BaseController
{
	protected static Logger logger = Logger.getLogger("UX");
	
	protected String encodeParameter(String value) throws UnsupportedEncodingException
	{
		return null  == value  || value.length() == 0 ? "" : URLEncoder.encode(value, "UTF-8");
	}
	
	protected String decodeParameter(String value) throws UnsupportedEncodingException
	{
		return null == value || value.length() == 0 ? "" : URLDecoder.decode(value, "UTF-8");
	}
	
	/**
	 * Reads the body line by line and drops the line breaks. This keeps JSON valid, since breaks
	 * only separate tokens. The body is consumed, so a second read on the same request does not
	 * get it again.
	 */
	protected Map getRequestMap(HttpServletRequest req) throws Exception
	{
		BufferedReader reader = req.getReader(); 
		StringBuffer sb = new StringBuffer();  
	    String line = null;  
	    while ((line = reader.readLine()) != null)  
	        sb.append(line);  
	    reader.close();
	    
	    return JsonUtils.deserialize(sb.toString(), Map.class);
	}	
	
	/**
	 * Joins the lines without their breaks, so a body of "a", a newline and "b" comes back as
	 * "ab".
	 */
	protected String getRequestBody(HttpServletRequest req) throws Exception
	{
		BufferedReader reader = req.getReader(); 
		StringBuffer sb = new StringBuffer();  
	    String line = null;  
	    while ((line = reader.readLine()) != null)  
	        sb.append(line);  
	    reader.close();
	    
	    return sb.toString();
	}
	
	protected String getMapValue(Map map, String key) throws UnsupportedEncodingException
	{
		// A missing or null entry gives an empty string. Other values are trimmed and then
		// URL-encoded, so " a b " becomes "a+b".
		String value = map.get(key)!=null?map.get(key).toString().trim():"";
		return null  == value  || value.length() == 0 ? "" : URLEncoder.encode(value, "UTF-8");
	}
	
	protected void handlerError(String title, Exception e, HttpServletResponse resp) throws Exception
	{
		// Always answers 500 with the title and the exception message as JSON in the body.
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		// A null exception message is kept as a null value under the title key.
		resp.getWriter().print(JsonUtils.serialize(Collections.singletonMap(title, e.getMessage())));
	}
}
