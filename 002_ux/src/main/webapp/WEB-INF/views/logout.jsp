<%@ page session="false" %><%
	javax.servlet.http.HttpSession s = request.getSession(false);
	if (s != null) {
		s.invalidate();
	}
	response.sendRedirect(request.getContextPath() + "/ux/index");
%>
