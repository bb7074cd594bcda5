<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${udict(dict, "setupTitle")?html}</title>
</head>
<body>
<h1>${udict(dict, "setupTitle")?html}</h1>
<#if setupError?has_content>
<p><strong>${setupError?html}</strong></p>
</#if>
<form method="post" action="${actionUri}" enctype="multipart/form-data">
<p><label for="connector-endpoint">${udict(dict, "endpointLabel")?html}</label><br>
<input type="text" id="connector-endpoint" name="connector-endpoint" value="${setupEndpoint?html}" size="60"></p>
<p><label for="connector-import">${udict(dict, "importLabel")?html}</label><br>
<input type="file" id="connector-import" name="connector-import" accept=".scd"></p>
<p><input type="submit" value="${udict(dict, "submit")?html}"></p>
</form>
<p>${udict(dict, "hostVersion", hostVersion!"")?html}</p>
</body>
</html>
