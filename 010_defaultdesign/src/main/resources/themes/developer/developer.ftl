<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Developer</title>
</head>
<body>
<h1>Developer</h1>
<p>Connector: ${connector?string?html}<#if connector.platformVersion??> (platform version ${connector.platformVersion?string?html})</#if></p>
<p><a href="${serviceUri}tree">tree (JSON)</a> | <a href="${contextUri}developer/uuid">new UUID</a> | <a href="${contextUri}setup/defaultdesign">edit default design</a></p>
<h2>Sources</h2>
<ul>
<#list connector.sources as s>
<li><a href="${serviceUri}${s.attachId}">${s.sourceName?html}</a></li>
</#list>
</ul>
</body>
</html>
