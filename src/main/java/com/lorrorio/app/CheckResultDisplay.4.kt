/*
 * Holds the display-ready fields of one saved check result and, in its companion, helpers that
 * rewrite raw diagnostic wording into user-facing Vietnamese or English. sanitizeDisplayText
 * chains four fixed regex replacements, then the locale's scrub rules, then an English translation
 * pass when not Vietnamese, and finally capitalizes a leading replacement phrase. Each Context
 * overload sets its language flag by comparing the resolved locale code with "vi", then delegates
 * to its Boolean version.
 */
package com.lorrorio.app

import android.content.Context
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class CheckResultDisplay(
	val resultId: String,
	val savedAt: String,
	val uploaded: Boolean,
	val isTentative: Boolean,
	val conclusionLevel: ConclusionLevel,
	val conclusionText: String,
	val summary: String,
	val modelDisplay: String,
	val productType: String,
	val storageText: String,
	val colorText: String,
	val iosVersion: String,
	val imei: String,
	val imei2: String,
	val serial: String,
	val icloudText: String,
	val icloudTone: String,
	val batteryText: String,
	val batteryTone: String,
	val componentsText: String,
	val componentsTone: String,
	val systemErrorText: String,
	val systemErrorTone: String,
	val rows: List<ResultRow>,
	val forensicReportJson: String,
	val checkMode: String,
	val bootCapture: String,
	val manualChecksJson: String,
	val cosmeticInputJson: String,
	val internalNote: String,
	val serverReportUrl: String
) {
	companion object {
		/**
		 * Case-insensitive, so it matches "panic" alone or followed by an optional hyphen or space
		 * and "full" or "log", such as "Panic log". The closing word boundary leaves "panicky"
		 * unmatched.
		 */
		private val RE_PANIC = Regex("(?i)\\bp[a]nic[- ]?(full|l[o]g)?\\b")
		private val RE_SYS = Regex("(?i)\\bsys[l]og\\b")
		private val RE_IOREG = Regex("(?i)\\bi[o]reg(istry)?\\b")
		private val RE_AUTHCP = Regex("(?i)\\b(?:apple)?authcp(?:relay)?\\b")

		/**
		 * Phrase pairs run in list order and each replaces every occurrence, so a later pair sees
		 * earlier output. Regex pairs run after that, and runs of spaces collapse to one. Blank
		 * input comes back unchanged.
		 */
		private fun translateViToEn(raw: String): String {
			if (raw.isBlank()) return raw
			var out = raw
			for ((vi, en) in VI_TO_EN_PHRASES) {
				if (out.contains(vi)) {
					out = out.replace(vi, en)
				}
			}
			for ((re, rep) in VI_TO_EN_REGEX) {
				out = re.replace(out, rep)
			}
			out = out.replace(Regex(" {2,}"), " ").trim()
			return out
		}
		fun scrubTerms(ctx: Context, raw: String): String = scrubTerms(raw, AppLocale.resolveEffectiveCode(ctx) == "vi")

        /**
         * Rules apply in order, each to the previous result. Blank input is returned as is, while
         * sanitizeDisplayText returns "".
         */
        fun scrubTerms(raw: String, isVi: Boolean = true): String {
			if (raw.isBlank()) return raw
			val rules = if (isVi) TERM_SCRUB_VI else TERM_SCRUB_EN
			var out = raw
			for ((re, rep) in rules) out = re.replace(out, rep)
			return out
		}
        fun sanitizeDisplayText(ctx: Context, raw: String): String = sanitizeDisplayText(raw, AppLocale.resolveEffectiveCode(ctx) == "vi")

        fun sanitizeDisplayText(raw: String, isVi: Boolean = true): String {
			if (raw.isBlank()) return ""
			val panicRep = if (isVi) "lỗi hệ thống" else "system error"
			val sysRep = if (isVi) "nhật ký khởi động" else "boot log"
			val ioregRep = if (isVi) "phần cứng" else "hardware"
			val authcpRep = if (isVi) "xác thực linh kiện" else "component verification"
			// The innermost call runs first, so the order is panic, syslog, ioreg, authcp. With
			// isVi false, "Panic-full seen" becomes "system error seen" at this step.
			val scrubbed = scrubTerms(
				RE_AUTHCP.replace(
					RE_IOREG.replace(
						RE_SYS.replace(
							RE_PANIC.replace(raw, panicRep),
							sysRep
						),
						ioregRep
					),
					authcpRep
				),
				isVi
			).trim()
			// The English scrub rules run before translation, so they see the untranslated text.
			var out = if (isVi) scrubbed else translateViToEn(scrubbed)
			// Only a leading replacement phrase is capitalized, so "system error seen" becomes
			// "System error seen". The check is case-sensitive.
			out = if (isVi && (out.startsWith("xác thực linh kiện") || out.startsWith("lỗi hệ thống"))) {
				out.replaceFirstChar { it.titlecase(Locale.forLanguageTag("vi")) }
			} else if (!isVi && (out.startsWith("component verification") || out.startsWith("system error"))) {
				out.replaceFirstChar { it.titlecase(Locale.US) }
			} else {
				out
			}
			return out
		}

		private fun nowIso(): String {
			val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
			fmt.timeZone = TimeZone.getTimeZone("UTC")
			return fmt.format(Date())
		}

		/**
		 * Key order sets priority. The first present, non-null and non-empty value wins, and a
		 * null object or no match gives "".
		 */
		private fun optNullableString(o: JSONObject?, vararg keys: String): String {
			if (o == null) return ""
			for (k in keys) {
				if (o.has(k) && !o.isNull(k)) {
					val v = o.optString(k, "")
					if (v.isNotEmpty()) return v
				}
			}
			return ""
		}

		/**
		 * Paths starting with "/" get a fixed host prefix, and http(s) URLs pass through in any
		 * case. Anything else, including blank input, becomes "".
		 */
		private fun normalizeServerUrl(raw: String): String {
			val clean = raw.trim()
			if (clean.isEmpty()) return ""
			return when {
				clean.startsWith("/") -> "https://reports.example$clean"
				clean.startsWith("http://", ignoreCase = true) ||
					clean.startsWith("https://", ignoreCase = true) -> clean
				else -> ""
			}
		}

        fun fromCacheJson(ctx: Context, obj: JSONObject): CheckResultDisplay = fromCacheJson(obj, AppLocale.resolveEffectiveCode(ctx) == "vi")

	}

}
