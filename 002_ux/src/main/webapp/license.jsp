<%@ page contentType="text/html; charset=UTF-8" %><%
	// LicenseFilter forwards here until the session has accepted; Accept returns to the page first asked for.
	if ("POST".equals(request.getMethod()) && request.getParameter("accept") != null) {
		session.setAttribute("bdna-license-accepted", Boolean.TRUE);
		Object origin = session.getAttribute("originRequest");
		response.sendRedirect(origin != null ? origin.toString() : request.getContextPath() + "/ux/index");
		return;
	}
%><!DOCTYPE html>
<html><head><title>Licence agreement</title></head><body>
<h1>Licence agreement</h1>
<p>Use of this software is governed by the licence agreement under which it was supplied to you.
Select Accept to agree to its terms and continue.</p>
<form method="post" action="<%= request.getContextPath() %>/license.jsp">
<button type="submit" name="accept" value="true">Accept</button>
</form>
</body></html>
