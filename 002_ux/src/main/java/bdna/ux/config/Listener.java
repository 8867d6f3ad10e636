/*
 * Servlet listener that records the web application's real root directory in the system property
 * web.dir at startup and then calls UXHttpRequestor.initTapi. It reports logins and logouts to
 * UserTrackService from the LoginUser session attribute. UXConfig builds its file path from
 * web.dir, so contextInitialized must run before UXConfig.getInstance is first called.
 */
package bdna.ux.config;

import bdna.ux.service.UXHttpRequestor;
import bdna.ux.service.UserTrackService;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class Listener implements ServletContextListener,
		HttpSessionAttributeListener, HttpSessionListener
{
	protected static Logger logger = Logger.getLogger("UX");
	
	public void contextInitialized(ServletContextEvent event)
	{
		// A separator is appended to the real path so that later code can build file paths on it
		// by concatenation.
		String webDirectory = event.getServletContext().getRealPath(
				File.separator) + File.separator;
		System.setProperty("web.dir", webDirectory);
		
		UXHttpRequestor.initTapi();
	}

	public void contextDestroyed(ServletContextEvent event)
	{
	}
	
	public void attributeAdded(HttpSessionBindingEvent event)
	{
		String attrName = event.getName();
		// A login is tracked only when LoginUser is bound while the session is still new, so
		// binding it on an older session records nothing.
		if (attrName.equals("LoginUser")
				&& event.getSession().isNew()) {
			try {
				String loginName = event.getSession().getAttribute("LoginUser").toString();
				UserTrackService.addLoginTrack(loginName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void attributeRemoved(HttpSessionBindingEvent event)
	{
	}

	public void attributeReplaced(HttpSessionBindingEvent event)
	{
	}

	public void sessionCreated(HttpSessionEvent event)
	{
	}

	/**
	 * Runs on invalidation or timeout, and sessions that never got LoginUser are skipped.
	 */
	public void sessionDestroyed(HttpSessionEvent event)
	{
		Object loginUser = event.getSession().getAttribute("LoginUser");
		if(loginUser != null){
			String logoutName = loginUser.toString();
			try {
				UserTrackService.addLogoutTrack(logoutName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
