<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html lang="cs">
<head>
<meta charset="UTF-8">
<title>Chráněná stránka</title>
</head>
<body>
<h1>Chráněná stránka</h1>
<p>Uživatel: <%= request.getRemoteUser() %></p>
<p>Způsob přihlášení: <%= request.getAuthType() %></p>
<p>Role admin: <%= request.isUserInRole("admin") %></p>
</body>
</html>
