<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>${brandTitle} - Configuration</title><link rel="stylesheet" href="c/saws.css"></head>
<body>
<header><h1>${brandTitle}</h1><p><a href="home">Dashboard</a> | <a href="logout">Sign out</a></p></header>
<form id="configuration">
	<label>Maximum jobs <input name="maxJobs" type="number" value="${sawsConfiguration.poolSize}"></label>
	<label>Maximum database connections <input name="maxDatabases" type="number" value="${sawsConfiguration.maxDatabaseConnAllowed}" required></label>
	<label>API key <input name="sawsKey" value="<c:out value='${sawsConfiguration.apiKey}'/>"></label>
	<label>Log file <input name="logFilePath" value="<c:out value='${sawsConfiguration.logFilePath}'/>"></label>
	<label>Log level <select name="logLevel">
		<c:forEach var="level" items="ERROR,WARN,INFO,DEBUG">
			<option ${level == sawsConfiguration.logLevel ? 'selected' : ''}>${level}</option>
		</c:forEach>
	</select></label>
	<label>Log sync <select name="enableLogSync">
		<option ${sawsConfiguration['enable.log.sync'] == 'true' ? 'selected' : ''}>true</option>
		<option ${sawsConfiguration['enable.log.sync'] != 'true' ? 'selected' : ''}>false</option>
	</select></label>
	<p><button type="submit">Save</button> <span id="message"></span></p>
</form>
<script>
document.getElementById('configuration').onsubmit = function (event) {
	event.preventDefault();
	fetch('updateSAWSConfiguration', { method: 'POST', body: new URLSearchParams(new FormData(this)) })
		.then(function (response) { return response.text(); })
		.then(function (answer) { document.getElementById('message').textContent = answer === 'SUCCESS' ? 'Saved.' : answer; });
};
</script>
</body>
</html>
