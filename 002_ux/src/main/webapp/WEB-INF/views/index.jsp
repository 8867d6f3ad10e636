<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>User Console</title></head><body>
<p>User: ${LoginName} (${UserRole}), since ${LastLoginTime}</p>
<p>AnalyzeSeparation: ${AnalyzeSeparation}; Authentication: ${Authentication}; Version: ${UserConsoleVersion}</p>
<p><a href="${pageContext.request.contextPath}/ux/logout">Log out</a></p>
</body></html>
