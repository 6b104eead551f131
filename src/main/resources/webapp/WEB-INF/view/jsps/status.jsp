<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>${brandTitle} - Status</title><link rel="stylesheet" href="c/saws.css"></head>
<body>
<header><h1>${brandTitle}</h1><p><a href="home">Dashboard</a> | <a href="logout">Sign out</a></p></header>
<p>Started: ${startTime}</p>
<p>Version: ${version}</p>
<p>Memory: <span id="memory"></span></p>
<p>Jobs: <span id="jobs"></span></p>
<p>Database connections: <span id="connections"></span></p>
<p><button id="restart">Restart SAWS</button></p>
<script>
function latest(series) { return series.data.length ? series.data[series.data.length - 1] : {}; }
function refresh() {
	fetch('statusDetails').then(function (response) { return response.json(); }).then(function (status) {
		document.getElementById('memory').textContent = status.memory.memoryUsage + ' of ' + status.memory.memoryLimit + ' MB';
		document.getElementById('jobs').textContent = latest(status.jobs).used + ' of ' + status.jobs.jobLimit;
		document.getElementById('connections').textContent = latest(status.dbConnections).used + ' of ' + status.dbConnections.connectionLimit;
	});
}
refresh();
setInterval(refresh, 5000);
document.getElementById('restart').onclick = function () {
	if (confirm('Restart SAWS?')) { fetch('restart', { method: 'POST' }); }
};
</script>
</body>
</html>
