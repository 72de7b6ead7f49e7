<?xml version="1.0" encoding="UTF-8"?>
<!--
  Jive2ch の既定スキンです。<thread> からスレッドの基本ページを、<response> から追加分のレスを HTML にします。
  パラメータ: font-size (文字サイズ), popup (ポップアップ表示), thumb (画像のサムネイル), export (HTML保存)
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="no"/>

	<xsl:param name="font-size" select="'12px'"/>
	<xsl:param name="popup" select="''"/>
	<xsl:param name="thumb" select="''"/>
	<xsl:param name="export" select="''"/>

	<xsl:template match="/thread">
		<html>
			<head>
				<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
				<xsl:if test="string-length(@title) &gt; 0">
					<title><xsl:value-of select="@title"/></title>
				</xsl:if>
				<style type="text/css">
					body { font-size: <xsl:value-of select="$font-size"/>; margin: 4px; background: #efefef; }
					body.popup { margin: 0; background: #ffffe6; }
					body.popup #content { display: inline-block; padding: 2px 6px; }
					h1 { font-size: 130%; color: #c00; }
					.res { margin-bottom: 1em; }
					.head { margin: 0; }
					.number { color: #00f; text-decoration: underline; cursor: pointer; }
					.name { color: #228b22; font-weight: bold; }
					.fusianasan { color: #00f; }
					.mail { color: #666; }
					.id, .pointer { color: #00f; text-decoration: underline; cursor: pointer; }
					.new { color: #f00; font-weight: bold; }
					.body { margin: 0.3em 0 0 2em; }
					.aa { font-family: "IPAMonaPGothic", "Mona", "IPAPGothic", "MS PGothic", sans-serif; font-size: 16px; line-height: 18px; white-space: nowrap; }
					.abone { color: #999; }
					.thumb { max-width: 100px; max-height: 100px; display: block; }
				</style>
			</head>
			<body>
				<xsl:if test="$popup = 'popup'">
					<xsl:attribute name="class">popup</xsl:attribute>
				</xsl:if>
				<xsl:if test="$export = 'export'">
					<h1><xsl:value-of select="@title"/></h1>
				</xsl:if>
				<div id="content"><xsl:apply-templates select="response"/></div>
			</body>
		</html>
	</xsl:template>

	<!-- 透明あぼーんは何も表示しない -->
	<xsl:template match="response[@ng = 'transparent']"/>

	<xsl:template match="response">
		<div class="res" id="num{number}">
			<div class="head">
				<span class="number" data-target="num:{number}"><xsl:value-of select="number"/></span>
				<xsl:text> 名前：</xsl:text>
				<xsl:choose>
					<xsl:when test="@ng = 'abone'"><span class="abone">あぼ〜ん</span></xsl:when>
					<xsl:otherwise>
						<span class="name"><xsl:apply-templates select="name"/></span>
						<xsl:if test="string-length(mail) &gt; 0">
							<span class="mail"> [<xsl:value-of select="mail"/>]</span>
						</xsl:if>
						<xsl:text> 投稿日：</xsl:text>
						<xsl:apply-templates select="misc"/>
					</xsl:otherwise>
				</xsl:choose>
				<xsl:if test="@new"><xsl:text> </xsl:text><span class="new"><xsl:value-of select="@new"/></span></xsl:if>
			</div>
			<div class="body">
				<xsl:choose>
					<xsl:when test="@ng = 'abone'"><span class="abone">あぼ〜ん</span></xsl:when>
					<xsl:otherwise>
						<xsl:if test="content/@aa = 'aa'"><xsl:attribute name="class">body aa</xsl:attribute></xsl:if>
						<xsl:apply-templates select="content/node()"/>
					</xsl:otherwise>
				</xsl:choose>
			</div>
		</div>
	</xsl:template>

	<xsl:template match="fusianasan">
		<span class="fusianasan"><xsl:value-of select="."/></span>
	</xsl:template>

	<xsl:template match="id">
		<span class="id" data-target="{.}"><xsl:value-of select="."/></span>
	</xsl:template>

	<xsl:template match="be">
		<span class="be"><xsl:value-of select="."/></span>
	</xsl:template>

	<xsl:template match="pointer">
		<a class="pointer" href="#num{substring-before(concat(translate(@href, ',', '-'), '-'), '-')}" data-target="&gt;&gt;{@href}"><xsl:value-of select="."/></a>
	</xsl:template>

	<xsl:template match="a">
		<a href="{@href}"><xsl:value-of select="."/></a>
		<xsl:if test="$thumb = 'thumb' and contains('|.jpg|jpeg|.gif|.png|', concat('|', translate(substring(@href, string-length(@href) - 3), 'JPEGIFN', 'jpegifn'), '|'))">
			<img class="thumb" src="{@href}"/>
		</xsl:if>
	</xsl:template>

	<xsl:template match="br">
		<br/>
	</xsl:template>

	<xsl:template match="img">
		<img src="{@src}"/>
	</xsl:template>

	<xsl:template match="span">
		<span><xsl:apply-templates/></span>
	</xsl:template>

	<xsl:template match="*">
		<xsl:apply-templates/>
	</xsl:template>
</xsl:stylesheet>
