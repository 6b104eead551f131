<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>${brandTitle} - Dashboard</title><link rel="stylesheet" href="c/saws.css"></head>
<body>
<header><h1>${brandTitle}</h1><p>Version ${version}</p></header>
<ul>
	<li><a href="status">Status</a></li>
	<li><a href="configuration">Configuration</a></li>
	<li><a href="logout">Sign out</a></li>
</ul>
</body>
</html>
