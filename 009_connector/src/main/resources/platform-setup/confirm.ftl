<#-- the confirm page gets no "dict" variable, so the dictionary is named -->
<#assign d = "platform-setup">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${udict(d, "confirmTitle")?html}</title>
</head>
<body>
<h1>${udict(d, "confirmTitle")?html}</h1>
<p>${infoPing?html}</p>
<#if infoMinCompat??>
<p>${infoMinCompat?html}</p>
</#if>
<#if usingPreferred>
<p>${udict(d, "notePreferred")?html}</p>
</#if>
<#if conditional>
<p><strong>${udict(d, "warnConditional")?html}</strong></p>
</#if>
<form method="post" action="${actionUri}">
<input type="hidden" name="confirm" value="1">
<input type="hidden" name="connector-endpoint" value="${(setupEndpoint?string)!""}">
<input type="hidden" name="connector-import" value="${setupDescriptor}">
<p>${udict(d, "endpointLabel")?html}: ${(setupEndpoint?string?html)!""}</p>
<p><input type="submit" value="${udict(d, "confirm")?html}"></p>
</form>
<p><a href="${cancelUri}">${udict(d, "cancel")?html}</a></p>
<p>${udict(d, "hostVersion", hostVersion!"")?html}</p>
</body>
</html>
