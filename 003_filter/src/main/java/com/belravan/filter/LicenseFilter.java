/*
 * Servlet filter that, when enabled through init parameters, forwards requests whose session lacks
 * the "bdna-license-accepted" attribute to a configured license URL, unless the request URL fully
 * matches the beside-url regex. Before forwarding, it stores the original request URL in the
 * session as "originRequest". init sets all three fields, so it must run before doFilter.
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
import javax.servlet.http.HttpSession;

public class LicenseFilter implements Filter{
    private String url = "";
    private boolean enabled = false;
    public String besideURL = "";
    /**
     * Default constructor. 
     */
    public LicenseFilter() {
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
        System.out.println("license filter");
        HttpSession session = ((HttpServletRequest) request).getSession();
        String originRequest = ((HttpServletRequest) request).getRequestURL().toString();
        if(this.enabled && session.getAttribute("bdna-license-accepted") == null && !originRequest.matches(besideURL)) {
            // Saving is skipped when the URL already contains the license URL, so a request to the
            // license page does not overwrite the remembered origin.
            if(originRequest.indexOf(this.url) == -1 && !originRequest.isEmpty()) {
                session.setAttribute("originRequest", originRequest);
            }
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
        this.url = filterConfig.getInitParameter("license-url");
        // Any value other than exactly "true", including a missing parameter, leaves the filter
        // disabled.
        this.enabled = "true".equals(filterConfig.getInitParameter("filter-enabled"));
        this.besideURL = filterConfig.getInitParameter("beside-url");
    }

}
