<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>Sign in</title></head><body>
<% if (request.getParameter("error") != null) { %><p>Sign-in failed.</p><% } %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
<p><label>User <input name="j_username"></label></p>
<p><label>Password <input type="password" name="j_password"></label></p>
<p><button type="submit">Sign in</button></p>
</form>
</body></html>
