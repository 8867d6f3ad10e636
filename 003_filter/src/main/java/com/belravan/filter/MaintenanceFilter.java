/*
 * Servlet filter that runs a maintenance mode held in the static ENABLED flag, which every
 * instance loaded by the same class loader shares. A request whose URL fully matches the
 * config-url regex, from a user in the config role, sets the flag from its "flag" parameter and
 * gets the new state written back. While the flag is on, other requests that do not match
 * except-url are forwarded to the banner URL, and the rest pass down the chain. init fills the
 * four fields from init parameters.
 */
package com.belravan.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet Filter implementation class MaintenanceFilter
 */
public class MaintenanceFilter implements Filter {

    /**
     * MAINTENANCE MODE SWITCH
     */
    public static volatile boolean ENABLED = false;
    public String configURL = "";
    public String besideURL = "";
    public String  url = "";
    public String configRole = "";
    /**
     * Default constructor. 
     */
    public MaintenanceFilter() {
    }

    /**
     * @see Filter#destroy()
     */
    public void destroy() {
    }

    /**
     * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

        //the config URL switches maintenance mode on or off, for users in the config role
        String originRequest = ((HttpServletRequest) request).getRequestURL().toString();
        if(originRequest.matches(this.configURL) && ((HttpServletRequest) request).isUserInRole(this.configRole)) {
            // Only "on" enables maintenance mode, and any other value or a missing parameter turns
            // it off.
            ENABLED = "on".equals(request.getParameter("flag"));
            // The response ends here without calling the chain, for example printing
            // "MaintenanceMode=true".
            response.getWriter().println("MaintenanceMode="+ENABLED);
        }
        else if(ENABLED && !originRequest.matches(this.besideURL)){
            RequestDispatcher dispatcher = request.getRequestDispatcher(this.url);
            dispatcher.forward(request, response);
        }else {
            filterChain.doFilter(request, response);
        }
    }

    /**
     * @see Filter#init(FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.url = filterConfig.getInitParameter("banner-url");
        this.configURL = filterConfig.getInitParameter("config-url");
        this.besideURL = filterConfig.getInitParameter("except-url");
        this.configRole = filterConfig.getInitParameter("config-role");
    }


}
