<%@ page contentType="text/html; charset=UTF-8" %><% response.setStatus(401); %><!DOCTYPE html>
<html><head><title>Unauthorized</title></head><body>
<p>Access requires authorization.</p>
</body></html>
