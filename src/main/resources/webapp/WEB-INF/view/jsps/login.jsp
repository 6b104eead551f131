<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>${brandTitle} - Sign in</title><link rel="stylesheet" href="c/saws.css"></head>
<body>
<header><h1>${brandTitle}</h1><p>Version ${version}</p></header>
<form id="login">
	<label>E-mail address <input name="emailAddress" type="email" value="<c:out value='${emailAddress}'/>" required></label>
	<label>Password <input name="password" type="password" required></label>
	<p><button type="submit">Sign in</button></p>
	<p id="message" class="error"></p>
</form>
<script>
document.getElementById('login').onsubmit = function (event) {
	event.preventDefault();
	fetch('login.do', { method: 'POST', body: new URLSearchParams(new FormData(this)) })
		.then(function (response) { return response.text(); })
		.then(function (answer) {
			if (answer.trim() === 'SUCCESS') { window.location = 'home'; }
			else { document.getElementById('message').textContent = 'Sign-in failed: check your e-mail address and password.'; }
		});
};
</script>
</body>
</html>
