package com.lorrorio.app

import android.util.Base64
import android.util.Log
import android.util.Xml
import java.io.StringReader
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

object NativeIdeviceRunner {
    private const val TAG = "PhoneID"

    /**
     * Merges the auth entries and the FDR lines into a summary of FDR classes and flags.
     */
    private fun parseFdrInfo(authBlocks: List<String>, fdrLines: List<String>): Map<String, Any> {
        val authEntries = parseAuthCpEntries(authBlocks)
        val verifiedClasses = linkedSetOf<String>()

        for (entry in authEntries) {
            val className = entry[""] as? String ?: continue
            val ok = entry[""] as? Boolean
            if (ok != false) verifiedClasses.add(className)
        }

        var ssrpFlag = false
        var subCc: Any = ""
        var prCl: Any = ""
        var sslCert: Any = ""
        var explicitFdrCount = 0

        for (block in authBlocks + fdrLines) {
            if (block.contains("", ignoreCase = true)) ssrpFlag = true

            Regex("")
                .find(block)?.let { subCc = it.groupValues[1].trim() }

            Regex("")
                .find(block)?.let { prCl = it.groupValues[1].trim() }

            Regex("")
                .find(block)?.let { sslCert = it.groupValues[1].trim() }

            Regex("")
                .find(block)?.let { m ->
                    val raw = m.groupValues[1].trim(*charArrayOf())
                    val parts = raw.split(',', ' ', ';')
                        .map { it.trim().trim(*charArrayOf()) }
                        .filter { it.isNotEmpty() }
                    if (parts.isNotEmpty()) {
                        verifiedClasses.addAll(parts)
                        explicitFdrCount = maxOf(explicitFdrCount, parts.size)
                    }
                }
        }

        val fdrClassesCount = maxOf(
            explicitFdrCount,
            maxOf(verifiedClasses.size, authEntries.size)
        )

        return mapOf(
            "fdrClassesCount" to fdrClassesCount,
            "" to ssrpFlag,
            "subCC" to subCc,
            "" to prCl,
            "fdrSslCert" to sslCert,
            "verifiedClasses" to verifiedClasses.toList()
        )
    }

    // ===== Pure-Kotlin plist parser =====

    /**
     * Parse plist XML start tag (dict/array). Uses pull parser on first dict/array so
     * extra text/comments/plist version do not break parsing.
     */
    internal fun parsePlistXml(xmlText: String): Map<String, Any?> {
        if (xmlText.isBlank()) {
            return emptyMap()
        }
        val xmlStart = xmlText.indexOf("<?xml").takeIf { it >= 0 }
            ?: xmlText.indexOf("<plist")
        if (xmlStart < 0) {
            return emptyMap()
        }
        val cleanXml = xmlText.substring(xmlStart).replace(Regex("<!DOCTYPE[^>]*>"), "")
        return try {
            val parser = Xml.newPullParser()
            parser.setFeature("", false)
            parser.setInput(StringReader(cleanXml))
            var root: Any? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "dict", "array" -> {
                            root = readPlistElement(parser, parser.name)
                            break
                        }
                    }
                }
                event = parser.next()
            }
            @Suppress("UNCHECKED_CAST")
            val map = (root as? Map<String, Any?>)?.toMutableMap() ?: linkedMapOf()
            flattenDictInto(map.toMap(), map)
            map
        } catch (t: Throwable) {
            Log.e(TAG, "parsePlistXml error: ${t.javaClass.simpleName}: ${t.message}")
            emptyMap()
        }
    }

    private fun readPlistElement(parser: XmlPullParser, tagName: String): Any? =
        when (tagName) {
            "dict" -> readPlistDict(parser)
            "array" -> readPlistArray(parser)
            "string" -> readTagText(parser, tagName)
            "integer" -> {
                val raw = readTagText(parser, tagName).trim()
                val asLong = raw.toLongOrNull()
                if (asLong != null) {
                    asLong
                } else {
                    val asBig = raw.toBigIntegerOrNull()
                    asBig?.toString() ?: raw
                }
            }
            "real" -> {
                val raw = readTagText(parser, tagName).trim()
                raw.toDoubleOrNull() ?: raw
            }
            "true" -> {
                consumeToEndTag(parser, tagName)
                true
            }
            "false" -> {
                consumeToEndTag(parser, tagName)
                false
            }
            "data" -> {
                val b64 = readTagText(parser, tagName).replace(Regex(""), "")
                decodePlistData(b64)
            }
            "date" -> readTagText(parser, tagName)
            else -> {
                consumeToEndTag(parser, tagName)
                null
            }
        }

    private fun readPlistDict(parser: XmlPullParser): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        var currentKey: String? = null
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    if (name == "key") {
                        currentKey = readTagText(parser, "key")
                    } else {
                        val value = readPlistElement(parser, name)
                        if (currentKey != null) {
                            map[currentKey] = value
                            currentKey = null
                        }
                    }
                }
                XmlPullParser.END_TAG -> if (parser.name == "dict") break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        return map
    }

    private fun readPlistArray(parser: XmlPullParser): List<Any?> {
        val list = mutableListOf<Any?>()
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> list.add(readPlistElement(parser, parser.name))
                XmlPullParser.END_TAG -> if (parser.name == "array") break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        return list
    }

    private fun readTagText(parser: XmlPullParser, expectedTag: String): String {
        val sb = StringBuilder()
        while (true) {
            when (parser.next()) {
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> sb.append(parser.text ?: "")
                XmlPullParser.START_TAG -> consumeToEndTag(parser, parser.name)
                XmlPullParser.END_TAG -> if (parser.name == expectedTag) break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        return sb.toString()
    }

    private fun consumeToEndTag(parser: XmlPullParser, tagName: String) {
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> break
            }
        }
    }

    private fun decodePlistData(b64: String): String {
        if (b64.isEmpty()) return ""
        return try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            val trimmed = bytes.dropLastWhile { it == 0.toByte() }.toByteArray()
            val text = String(trimmed, StandardCharsets.UTF_8)
            // Return decoded text only when every char is printable; otherwise keep the base64.
            if (text.isNotEmpty() && text.all {
                    it == '\n' || it == '\r' || it == '\t' || it.code in 32..126 || it.code >= 160
                }) {
                text.trim()
            } else {
                b64.take(512)
            }
        } catch (e: Throwable) {
            b64.take(512)
        }
    }

    // Nested dicts are merged into the top level; lists are kept only for important keys.
    private fun flattenDictInto(source: Map<*, *>, target: MutableMap<String, Any?>) {
        for ((kRaw, v) in source.entries.toList()) {
            val k = kRaw as? String ?: continue
            when (v) {
                is Map<*, *> -> flattenDictInto(v, target)
                is List<*> -> if (k in IMPORTANT_FLATTEN_KEYS) target.putIfAbsent(k, v)
                else -> {
                    target.putIfAbsent(k, v)
                }
            }
        }
    }

    private fun compactMapForJson(source: Map<String, Any?>): Map<String, Any?> {
        val out = linkedMapOf<String, Any?>()
        for ((k, v) in source) {
            when (v) {
                null -> out[k] = null
                is String -> out[k] = if (v.length > 1024) v.take(1024) else v
                is Number, is Boolean -> out[k] = v
                is Map<*, *> -> {
                    if (k in setOf("GasGauge", "LifetimeData", "BatteryData", "NonVolatileRAM")) {
                        out[k] = v.mapNotNull { (kk, vv) ->
                            if (kk !is String) return@mapNotNull null
                            when (vv) {
                                null, is Boolean, is Number, is String -> kk to (if (vv is String && vv.length > 512) vv.take(512) else vv)
                                else -> null
                            }
                        }.toMap()
                    }
                }
                is List<*> -> {
                    if (k == "CarrierBundleInfoArray") {
                        val compact = compactCarrierBundleList(v)
                        if (compact.isNotEmpty()) out[k] = compact
                    }
                }
                else -> {}
            }
        }
        return out
    }

    private fun compactCarrierBundleList(raw: Any?): List<Map<String, Any?>> {
        val list = raw as? List<*> ?: return emptyList()
        val out = ArrayList<Map<String, Any?>>()
        for (item in list.take(6)) {
            val map = item as? Map<*, *> ?: continue
            val compact = map.mapNotNull { (k, v) ->
                if (k !is String) return@mapNotNull null
                when (v) {
                    is String, is Number, is Boolean ->
                        k to (if (v is String && v.length > 256) v.take(256) else v)
                    else -> null
                }
            }.toMap()
            if (compact.isNotEmpty()) out.add(compact)
        }
        return out
    }

    private fun asString(v: Any?): String? {
        if (v == null) return null
        return when (v) {
            is String -> v.trim().takeIf { it.isNotEmpty() }
            is Number, is Boolean -> v.toString()
            else -> null
        }
    }

    private fun asInt(v: Any?): Int? {
        return when (v) {
            is Number -> v.toInt()
            is String -> v.trim().toIntOrNull()
            else -> null
        }
    }

    private fun asLong(v: Any?): Long? {
        return when (v) {
            is Number -> v.toLong()
            is String -> v.trim().toLongOrNull()
            else -> null
        }
    }

    private fun asBool(v: Any?): Boolean? {
        return when (v) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> when (v.trim().uppercase(Locale.US)) {
                "1", "YES", "TRUE" -> true
                "0", "NO", "FALSE" -> false
                else -> null
            }
            else -> null
        }
    }
}
