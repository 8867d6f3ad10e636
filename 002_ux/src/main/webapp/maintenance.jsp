<%@ page contentType="text/html; charset=UTF-8" %><% response.setStatus(503); %><!DOCTYPE html>
<html><head><title>Maintenance</title></head><body>
<p>The User Console is down for maintenance. Please try again later.</p>
</body></html>
