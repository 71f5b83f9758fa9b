/*
 * Holds one shared runner bound to an Android Context, plus private helpers for parsing command
 * output and maps. Raw text is screened for failure keywords, nested maps are searched for a key,
 * and current values given as numbers or text become signed milliamps. Value holders carry
 * component XML, crash scan counts and syslog capture results.
 */
package com.lorrorio.app

import android.content.Context
import java.math.BigInteger
import java.util.Locale

class NativeIdeviceRunner private constructor(private val context: Context) {

    companion object {
        /**
         * Volatile plus the second null check inside synchronized means at most one instance is
         * built, and later calls skip the lock.
         */
        @Volatile
        private var instance: NativeIdeviceRunner? = null

        fun getInstance(context: Context): NativeIdeviceRunner {
            return instance ?: synchronized(this) {
                // Only the Context from the first call is kept; contexts passed later are ignored.
                instance ?: NativeIdeviceRunner(context).also { instance = it }
            }
        }
    }

    private fun looksLikeCommandFailure(raw: String): Boolean {
        if (raw.isBlank()) return false
        // Locale.US keeps lowercasing independent of the device language, and matching is by
        // substring, so any text containing "not found" counts as a failure.
        val lower = raw.lowercase(Locale.US)
        return lower.contains("error") ||
            lower.contains("unable") ||
            lower.contains("failed") ||
            lower.contains("no device found") ||
            lower.contains("could not connect") ||
            lower.contains("not found")
    }

    private fun findNestedMap(source: Map<*, *>, targetKey: String): Map<*, *>? {
        // A non-map value under targetKey is skipped and the search continues depth-first into
        // children in iteration order, returning the first match.
        val direct = source[targetKey] as? Map<*, *>
        if (direct != null) return direct
        for (v in source.values) {
            val nested = (v as? Map<*, *>)?.let { findNestedMap(it, targetKey) }
            if (nested != null) return nested
        }
        return null
    }

    /**
     * Parsing de l’ampérage signé (entier ou texte).
     */
    private fun parseSignedAmperageMa(value: Any?): Int? {
        // Numbers are truncated to Long then Int, so 12.7 gives 12 and 4294967295 wraps to -1.
        return when (value) {
            null -> null
            is Number -> value.toLong().toInt()
            is String -> {
                val s = value.trim()
                if (s.isEmpty()) {
                    null
                } else {
                    // Text beyond the Long range goes to BigInteger, whose toLong then toInt keep
                    // only the low bits, so "18446744073709551615" becomes -1; non-numeric text
                    // such as "12mA" throws and yields null.
                    val longVal = s.toLongOrNull()
                    when {
                        longVal != null -> longVal.toInt()
                        else -> try {
                            BigInteger(s).toLong().toInt()
                        } catch (_: Throwable) {
                            null
                        }
                    }
                }
            }
            else -> null
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // XML FETCH
    // ══════════════════════════════════════════════════════════════════════

    private data class ComponentXmls(
        val cameraXml: String,
        val proxXml: String,
        val nandXml: String,
        val syscfgXml: String      = "",
        val authCpXml: String      = "",
        val dcpsecXml: String      = ""
    ) {
        /**
         * Only non-blank payloads are added, each cut to its cap; nandXml is stored as
         * aspStorageXml, and cameraXml and proxXml are left out.
         */
        fun toRawForensicMap(): Map<String, String> {
            val m = mutableMapOf<String, String>()
            if (syscfgXml.isNotBlank())  m["syscfgXml"]      = syscfgXml.take(180_000)
            if (authCpXml.isNotBlank())  m["authCpXml"]      = authCpXml.take(80_000)
            if (dcpsecXml.isNotBlank())  m["dcpsecXml"]      = dcpsecXml.take(80_000)
            if (nandXml.isNotBlank())    m["aspStorageXml"]  = nandXml.take(80_000)
            return m
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // CRASH SCAN
    // ══════════════════════════════════════════════════════════════════════

    internal data class CrashScanResult(
        val panicCount: Int,
        val resetCount: Int,
        val panicSample: String,
        val crashFiles: List<Map<String, Any>>,
        val maxCapFromAnalytics: Int?
    )

    // ══════════════════════════════════════════════════════════════════════
    // SYSLOG
    // ══════════════════════════════════════════════════════════════════════

    private data class SyslogCaptureResult(
        val fdrInfo: Map<String, Any?>,
        val syslogHw: Map<String, List<String>>,
        val syslogEntries: List<Map<String, Any?>>,
        val authCpList: List<Map<String, Any?>>,
        val rawLength: Int,
        val maxCapFromSyslog: Int?
    )
}
