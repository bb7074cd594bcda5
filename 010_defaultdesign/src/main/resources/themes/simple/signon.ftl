<#assign fail = (IHttpServiceCall.getParameter("fail"))!"">
<!DOCTYPE html>
<html>
<head>
<meta http-equiv="Content-Type" content="${contentType!"text/html; charset=UTF-8"}">
<#list styleSheet as s>
<link rel="stylesheet" href="${contextUri}theme/${s.package.templatePackage.packageName}/style/${s.package.packageName}/${s.name}" media="${page.getStyleMedia(s)!"all"}">
</#list>
<#list asset as a>
<link rel="${a.relation!}" type="${a.mediaType!}" href="${a.address}">
</#list>
<title>${udict(dictionary.signon, "title")?html}</title>
</head>
<body>
<h1>${udict(dictionary.signon, "title")?html}</h1>
<#if fail?has_content>
<p class="error">${udict(dictionary.signon, "fail." + fail)?html}</p>
</#if>
<form method="post" action="${sid(actionUri)}">
<label for="principal">${udict(dictionary.signon, "principal")?html}</label>
<input type="text" id="principal" name="${params.username}" maxlength="${page.maxPrincipalLength?c}">
<label for="credentials">${udict(dictionary.signon, "credentials")?html}</label>
<input type="password" id="credentials" name="${params.password}" maxlength="${page.maxCredentialsLength?c}">
<br><input type="submit" value="${udict(dictionary.signon, "submit")?html}">
</form>
<footer>${vendor.productName?html} ${vendor.productVersion?html}, ${vendor.productVendor?html}</footer>
</body>
</html>
