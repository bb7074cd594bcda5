<#-- a text of the platform (source, cell) in the user's language, else its global text -->
<#macro text t><#if user.locale??>${(t.getLocalText(user.locale)!t.globalText!"")?html}<#else>${(t.globalText!"")?html}</#if></#macro>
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
<title>${udict(dictionary.dashboard, "title")?html}</title>
</head>
<body>
<nav>
<a href="${uriDashboard()}">${udict(dictionary.nav, "dashboard")?html}</a>
<a href="${uriSignOff()}">${udict(dictionary.nav, "signOff")?html}</a>
<span class="user">${udict(dictionary.nav, "signedOnAs", user.commonName!user.principal)?html}</span>
</nav>
<h1>${udict(dictionary.dashboard, "title")?html}</h1>
<h2>${udict(dictionary.dashboard, "lists")?html}</h2>
<ul>
<#list page.pages as p>
<li><a href="${uriList(p)}"><@text p.masterSource/></a> (${(p.masterListView.viewName!"")?html})</li>
<#else>
<li>${udict(dictionary.dashboard, "none")?html}</li>
</#list>
</ul>
<footer>${vendor.productName?html} ${vendor.productVersion?html}, ${vendor.productVendor?html}</footer>
</body>
</html>
