<#-- a text of the platform (source, cell) in the user's language, else its global text -->
<#macro text t><#if user.locale??>${(t.getLocalText(user.locale)!t.globalText!"")?html}<#else>${(t.globalText!"")?html}</#if></#macro>
<#-- the value of one data cell, by its type -->
<#macro value d><#if d.isNull() || !d.value??><#elseif isTextType(d)>${nl2br(d.value?html)}<#elseif isBooleanType(d)>${d.value?c}<#elseif isDateType(d)>${d.value?date}<#elseif isDateTimeType(d)>${d.value?datetime}<#elseif isTimeType(d)>${d.value?number_to_time?string("HH:mm:ss")}<#elseif isBinaryType(d)>${(d.fileName!"")?html}<#elseif d.value?is_number>${d.value}<#elseif d.value?is_string>${d.value?html}</#if></#macro>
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
<title><@text page.masterSource/></title>
</head>
<body>
<nav>
<a href="${uriDashboard()}">${udict(dictionary.nav, "dashboard")?html}</a>
<a href="${uriSignOff()}">${udict(dictionary.nav, "signOff")?html}</a>
<span class="user">${udict(dictionary.nav, "signedOnAs", user.commonName!user.principal)?html}</span>
</nav>
<h1><@text page.masterSource/></h1>
<#attempt><#assign item = page.masterItem!><#recover><#assign item = ""></#attempt>
<#if item?has_content>
<table>
<#list item.data as d><#if d.visible>
<tr><th><@text d.cell/></th><td><@value d/></td></tr>
</#if></#list>
</table>
<#else>
<p>${udict(dictionary.detail, "none")?html}</p>
</#if>
<footer>${vendor.productName?html} ${vendor.productVersion?html}, ${vendor.productVendor?html}</footer>
</body>
</html>
