<#-- a text of the platform (source, cell) in the user's language, else its global text -->
<#macro text t><#if user.locale??>${(t.getLocalText(user.locale)!t.globalText!"")?html}<#else>${(t.globalText!"")?html}</#if></#macro>
<#-- the value of one data cell, by its type -->
<#macro value d><#if d.isNull() || !d.value??><#elseif isTextType(d)>${nl2br(d.value?html)}<#elseif isBooleanType(d)>${d.value?c}<#elseif isDateType(d)>${d.value?date}<#elseif isDateTimeType(d)>${d.value?datetime}<#elseif isTimeType(d)>${d.value?number_to_time?string("HH:mm:ss")}<#elseif isBinaryType(d)>${(d.fileName!"")?html}<#elseif d.value?is_number>${d.value}<#elseif d.value?is_string>${d.value?html}</#if></#macro>
<#assign cells = page.masterListView.displayableCells>
<#-- the items, or none when the source cannot fetch them -->
<#attempt><#assign items = page.fetch().fetchItems()><#recover><#assign items = []><#assign unavailable = true></#attempt>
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
<table>
<thead>
<tr><#list cells as c><th><@text c/></th></#list></tr>
</thead>
<tbody>
<#list items as i>
<tr><#list cells as c><td><#if c?is_first><a href="${uriForm(i)}"></#if><#if i.getDataFor(c)??><@value i.getDataFor(c)/></#if><#if c?is_first></a></#if></td></#list></tr>
<#else>
<tr><td colspan="${cells?size?c}">${udict(dictionary.master, unavailable???then("unavailable", "empty"))?html}</td></tr>
</#list>
</tbody>
</table>
<p class="pager">
<#if (page.pageNumber > 1)><a href="${uriList(page, (page.pageNumber - 1)?int)}">${udict(dictionary.master, "previous")?html}</a></#if>
<#if (items?size >= page.pageItemCount)><a href="${uriList(page, (page.pageNumber + 1)?int)}">${udict(dictionary.master, "next")?html}</a></#if>
</p>
<footer>${vendor.productName?html} ${vendor.productVersion?html}, ${vendor.productVendor?html}</footer>
</body>
</html>
