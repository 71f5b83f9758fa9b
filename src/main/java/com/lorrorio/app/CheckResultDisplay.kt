/*
 * Holds the text patterns used to present check results. Four case-insensitive, whole-word regexes
 * recognise log and registry terms. Two ordered lists of pattern-to-replacement pairs rewrite raw
 * result text into Vietnamese or English display wording. Each list turns scanner jargon into
 * neutral assessment wording and replaces a trailing advisory clause with a single period. Each
 * also removes the service domain and swaps internal identifiers, diagnostic keys and hardware tag
 * names for generic labels. All of this is immutable and lives in the companion object, so it is
 * built once when the class initialises and shared by every use.
 */
package com.lorrorio.app

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The class has no state or methods of its own; everything is in private companion fields, which
 * only code inside this class can reach. When run top to bottom, the scrub lists depend on their
 * order. If 'kháng thể' came first, 'máy quét kháng thể' would turn into 'máy quét an toàn', and
 * both longer rules would never match. The (?iu) pair makes case folding cover Vietnamese letters
 * such as Đ. The English list folds the lô and zin phrases into two shared labels and adds rules
 * for 'máy dựng' and an English sign-out clause. It lacks the Vietnamese list's 'nên cân nhắc' and
 * battery-capacity rules.
 */
/**
 * Carries display-ready strings, with each text paired with a tone string. The seven trailing
 * fields default to empty strings, so callers may omit them, and toCacheJson then leaves them out.
 */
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
    val forensicReportJson: String = "",
    val checkMode: String = "",
    val bootCapture: String = "",
    val manualChecksJson: String = "",
    val cosmeticInputJson: String = "",
    val internalNote: String = "",
    val serverReportUrl: String = "",
) {
    /**
     * Builds a new JSONObject on each call. Its keys match the property names, except inside rows.
     */
    fun toCacheJson(): JSONObject {
        val rowArray = JSONArray()
        // Rows are written in list order as objects with the short keys k, v and tone. An empty
        // list still yields an empty rows array.
        rows.forEach { row ->
            rowArray.put(JSONObject().apply {
                put("k", row.k)
                put("v", row.v)
                put("tone", row.tone)
            })
        }
        return JSONObject().apply {
            put("resultId", resultId)
            put("savedAt", savedAt)
            put("uploaded", uploaded)
            put("isTentative", isTentative)
            // The enum is stored by its name, so renaming a ConclusionLevel constant changes the
            // value that gets cached.
            put("conclusionLevel", conclusionLevel.name)
            put("conclusionText", conclusionText)
            put("summary", summary)
            put("modelDisplay", modelDisplay)
            put("productType", productType)
            put("storageText", storageText)
            put("colorText", colorText)
            put("iosVersion", iosVersion)
            put("imei", imei)
            put("imei2", imei2)
            put("serial", serial)
            put("icloudText", icloudText)
            put("icloudTone", icloudTone)
            put("batteryText", batteryText)
            put("batteryTone", batteryTone)
            put("componentsText", componentsText)
            put("componentsTone", componentsTone)
            put("systemErrorText", systemErrorText)
            put("systemErrorTone", systemErrorTone)
            put("rows", rowArray)
            // Optional fields are only written when they carry content
            if (forensicReportJson.isNotBlank()) put("forensicReportJson", forensicReportJson)
            // isNotBlank also drops whitespace-only values, so a missing key stands for any empty
            // or blank field, not just an unset one.
            if (checkMode.isNotBlank()) put("checkMode", checkMode)
            if (bootCapture.isNotBlank()) put("bootCapture", bootCapture)
            if (manualChecksJson.isNotBlank()) put("manualChecksJson", manualChecksJson)
            if (cosmeticInputJson.isNotBlank()) put("cosmeticInputJson", cosmeticInputJson)
            if (internalNote.isNotBlank()) put("internalNote", internalNote)
            if (serverReportUrl.isNotBlank()) put("serverReportUrl", serverReportUrl)
        }
    }

    /**
     * Each advisory rule consumes the leading space, the dash and the clause's own period. So 'A.
     * — nên tháo khay SIM kiểm tra thực tế.' becomes 'A..', which the later \.{2,} rule turns into
     * 'A.'; if that rule ran earlier, the double period would stay. The parenthetical rule allows
     * one nested pair, so ' (wdog reset (code 3))' is removed whole, before the tag renames run.
     * The Battery, Display and Pearl rules fire only inside lists, turning '(Battery, Display)'
     * into '(Pin, Màn hình)' while leaving 'Battery health' untouched. Rules without (?iu), such
     * as the tag names, are case-sensitive, so 'touchcontroller' is kept.
     */
    companion object {

        // Panic log references: "panic", "panic-full", "panic-log", "paniclog".
        private val RE_PANIC = Regex("""(?i)\bp[a]nic[- ]?(full|l[o]g)?\b""")

        // syslog references, matched on word boundaries.
        private val RE_SYS = Regex("""(?i)\bsys[l]og\b""")

        // ioreg / ioregistry references, matched case-insensitively on word boundaries.
        private val RE_IOREG = Regex("""(?i)\bi[o]reg(istry)?\b""")

        // authcp references in any casing, with optional "apple" prefix and "relay" suffix.
        private val RE_AUTHCP = Regex("""(?i)\b(?:apple)?authcp(?:relay)?\b""")

        // Scrub rules — pattern → replacement (empty = delete).
        private val TERM_SCRUB_VI = listOf(
            Regex("""(?iu)máy quét kháng thể""") to "Đánh giá an toàn",
            Regex("""(?iu)quét kháng thể""") to "Kiểm tra an toàn",
            Regex("""(?iu)kháng thể""") to "an toàn",
            Regex("""(?iu)rủi ro thu mua""") to "mức đánh giá",
            // Trailing advisory clauses are dropped and replaced by a single period;
            // leftover runs of periods are collapsed afterwards.
            Regex("""(?iu)\s*[—–-]\s*cần nhắc (?:thoát|đăng xuất) iCloud trước khi thu mua hoặc đặt lại(?: máy)?\.?""") to ".",
            Regex("""(?iu)\s*[—–-]\s*cần kiểm tra kỹ nguy cơ (?:bị )?kho[aá] cấu hình doanh nghiệp(?: khi đặt lại)?\.?""") to ".",
            Regex("""(?iu)\s*[—–-]\s*cần kiểm tra đã đăng xuất hoàn toàn(?: trong Cài đặt)? chưa\.?""") to ".",
            Regex("""(?iu)\s*[—–-]\s*cần kiểm tra và gỡ thử trước khi nhận máy\.?""") to ".",
            Regex("""(?iu)\s*[—–-]\s*nên tháo khay SIM kiểm tra thực tế\.?""") to ".",
            Regex("""(?iu),?\s*anh/chị nên xem kỹ các mục bên dưới\.?""") to ".",
            Regex("""(?iu),?\s*nên cân nhắc kỹ trước khi mua\.?""") to ".",
            Regex("""\.{2,}""") to ".",
            Regex("""(?iu)\s*\(đối chiếu thêm với % Dung lượng tối đa trong Cài đặt > Pin\)""") to "",
            Regex("""(?iu)máy chủ report-host\.example""") to "hệ thống",
            // The service domain, with or without a /c/<code> path, is removed.
            Regex("""(?iu)report-host\.example(/c/[A-Za-z0-9-]+)?""") to "",
            Regex("""(?iu)\bVPS\b""") to "hệ thống",
            Regex("""(?iu)\b(?:AppleAuthCPRelay|AuthCPRelay|AppleCLCD2|AppleFDR|ASPStorage|CarrierBundleInfoArray|BasebandMasterKeyHash|BasebandCertId|SIMGID1|SIMTrayStatus|SIMStatus|IntegratedCircuitCardIdentity2?|CloudConfigurationDetails\.plist|mobilerepaird|thermalmonitord)\b""") to "dữ liệu hệ thống",
            Regex("""(?iu)\b(?:LCM#?|AlsH|DCPSEC|SysCfg|TG0B|TG0V|prs0|mic1|mic2|AOP\s+PANIC|boot-args|com\.apple\.System\.boot-nonce|boot-nonce|oblit-inprogress)\b""") to "thông số nội bộ",
            Regex("""(?iu)\b(?:màn\s+hình\s+lô|màn\s+lô)\b""") to "màn hình không chính hãng",
            Regex("""(?iu)\bpin\s+lô\b""") to "pin không chính hãng",
            Regex("""(?iu)\b(?:linh\s+kiện\s+lô|hàng\s+lô)\b""") to "linh kiện không chính hãng",
            Regex("""(?iu)\bmàn\s+zin\b""") to "màn hình chính hãng",
            Regex("""(?iu)\bpin\s+zin\b""") to "pin chính hãng",
            Regex("""(?iu)\blinh\s+kiện\s+zin\b""") to "linh kiện chính hãng",
            Regex("""(?iu)\bchống\s+thợ\b""") to "kiểm tra máy dựng",
            Regex("""(?iu)NVRAM""") to "bộ nhớ cấu hình",
            Regex("""(?iu)lockdownd""") to "dịch vụ hệ thống",
            Regex("""(?iu)purplebuddy""") to "hồ sơ kích hoạt",
            Regex("""(?iu)disabled\.plist""") to "cờ chặn cập nhật",
            Regex("""(?iu)\buchg\b""") to "cờ khóa tệp",
            Regex("""(?iu)FairPlay""") to "chứng chỉ gốc",
            Regex("""(?iu)IC-Info\.\w+""") to "chứng chỉ gốc",
            Regex("""(?iu)OTATaskingAgent""") to "dịch vụ cập nhật",
            Regex("""(?iu)ResetCounter""") to "khởi động lại bất thường",
            Regex("""(?iu)\.ips\b""") to "",
            // Strip technical parentheticals (one level of nesting allowed).
            Regex("""(?iu)\s*\((?:[^()]|\([^()]*\))*(?:BootFault|wdog|reset_in|dblclick)(?:[^()]|\([^()]*\))*\)""") to "",
            Regex("""(?iu)\s*\((SrNm|MLB#?|WMac|BMac|Mtsn)\)""") to "",
            Regex("""(?iu)\bLỗi boot\b""") to "Lỗi khởi động",
            // Hardware tag names → display names.
            Regex("""\bTouchController\b""") to "Cảm ứng",
            Regex("""\bRearCamera\b""") to "Camera sau",
            Regex("""\bFrontCamera\b""") to "Camera trước",
            Regex("""(?<=\(|,\s)Battery(?=\)|,)""") to "Pin",
            Regex("""(?<=\(|,\s)Display(?=\)|,)""") to "Màn hình",
            Regex("""(?<=\(|,\s)Pearl(?=\)|,)""") to "Face ID",
        )

        // Counterpart of TERM_SCRUB_VI with English replacements.
        private val TERM_SCRUB_EN = listOf(
            Regex("""(?iu)máy quét kháng thể""") to "Security Assessment",
            Regex("""(?iu)quét kháng thể""") to "Security Check",
            Regex("""(?iu)kháng thể""") to "security",
            Regex("""(?iu)rủi ro thu mua""") to "assessment status",
            Regex("""(?iu)\s*[—–-]\s*cần nhắc (?:thoát|đăng xuất) iCloud trước khi thu mua hoặc đặt lại(?: máy)?\.?""") to ".",
            Regex("""(?iu)\s*[—–-]\s*cần kiểm tra kỹ nguy cơ (?:bị )?kho[aá] cấu hình doanh nghiệp(?: khi đặt lại)?\.?""") to ".",
            Regex("""(?iu)\s*[—–-]\s*cần kiểm tra đã đăng xuất hoàn toàn(?: trong Cài đặt)? chưa\.?""") to ".",
            Regex("""(?iu)\s*[—–-]\s*cần kiểm tra và gỡ thử trước khi nhận máy\.?""") to ".",
            Regex("""(?iu)\s*[—–-]\s*nên tháo khay SIM kiểm tra thực tế\.?""") to ".",
            Regex("""(?iu)\s*[—–-]\s*sign out before trade-in or reset\.?""") to ".",
            Regex("""(?iu),?\s*anh/chị nên xem kỹ các mục bên dưới\.?""") to ".",
            Regex("""\.{2,}""") to ".",
            Regex("""(?iu)máy chủ report-host\.example""") to "system",
            // The service domain, with or without a /c/<code> path, is removed.
            Regex("""(?iu)report-host\.example(/c/[A-Za-z0-9-]+)?""") to "",
            Regex("""(?iu)\bVPS\b""") to "system",
            Regex("""(?iu)\b(?:AppleAuthCPRelay|AuthCPRelay|AppleCLCD2|AppleFDR|ASPStorage|CarrierBundleInfoArray|BasebandMasterKeyHash|BasebandCertId|SIMGID1|SIMTrayStatus|SIMStatus|IntegratedCircuitCardIdentity2?|CloudConfigurationDetails\.plist|mobilerepaird|thermalmonitord)\b""") to "system data",
            Regex("""(?iu)\b(?:LCM#?|AlsH|DCPSEC|SysCfg|TG0B|TG0V|prs0|mic1|mic2|AOP\s+PANIC|boot-args|com\.apple\.System\.boot-nonce|boot-nonce|oblit-inprogress)\b""") to "internal parameters",
            Regex("""(?iu)\b(?:màn\s+hình\s+lô|màn\s+lô|pin\s+lô|linh\s+kiện\s+lô|hàng\s+lô)\b""") to "non-genuine part",
            Regex("""(?iu)\b(?:màn\s+zin|pin\s+zin|linh\s+kiện\s+zin)\b""") to "genuine part",
            Regex("""(?iu)\bchống\s+thợ\b""") to "refurbished/tampered device check",
            Regex("""(?iu)\bmáy\s+dựng\b""") to "refurbished/tampered device",
            Regex("""(?iu)NVRAM""") to "configuration memory",
            Regex("""(?iu)lockdownd""") to "system service",
            Regex("""(?iu)purplebuddy""") to "activation profile",
            Regex("""(?iu)disabled\.plist""") to "update block flag",
            Regex("""(?iu)\buchg\b""") to "file lock flag",
            Regex("""(?iu)FairPlay""") to "device certificate",
            Regex("""(?iu)IC-Info\.\w+""") to "device certificate",
            Regex("""(?iu)OTATaskingAgent""") to "update service",
            Regex("""(?iu)ResetCounter""") to "abnormal restart",
            Regex("""(?iu)\.ips\b""") to "",
            // Strip technical parentheticals, same as the VI list.
            Regex("""(?iu)\s*\((?:[^()]|\([^()]*\))*(?:BootFault|wdog|reset_in|dblclick)(?:[^()]|\([^()]*\))*\)""") to "",
            Regex("""(?iu)\s*\((SrNm|MLB#?|WMac|BMac|Mtsn)\)""") to "",
            Regex("""(?iu)\bLỗi boot\b""") to "Boot error",
            // Hardware tag names → display names.
            Regex("""\bTouchController\b""") to "Touch",
            Regex("""\bRearCamera\b""") to "Rear Camera",
            Regex("""\bFrontCamera\b""") to "Front Camera",
            Regex("""(?<=\(|,\s)Pearl(?=\)|,)""") to "Face ID",
        )

        /**
         * Entries run roughly from longest to shortest, and a phrase that contains another listed
         * phrase sits above it. The battery title with the cycle-count suffix comes before the bare
         * battery title, and the logic-board title with the date part comes before the one without.
         * Keep new entries in that order. A pass that replaces pairs in list order would otherwise
         * rewrite the shorter phrase first, leaving "Real Battery vs iOS Settings" followed by the
         * untranslated suffix, and the longer pair would never match. Keys are case-sensitive; the
         * lowercase ones pair with lowercase English text.
         */
        // Vietnamese display phrases paired with their English equivalents.
        private val VI_TO_EN_PHRASES: List<Pair<String, String>> = listOf(
            "M\u1ea1ch s\u00f3ng di \u0111\u1ed9ng (Baseband) b\u00e1o b\u1ea5t th\u01b0\u1eddng ho\u1eb7c thi\u1ebfu phi\u00ean b\u1ea3n modem \u2014 nguy c\u01a1 l\u1ed7i chip s\u00f3ng, h\u1edf m\u1ea1ch t\u1ea7ng main ho\u1eb7c m\u00e1y \u0111\u00e3 s\u1eeda bo m\u1ea1ch" to
                "Cellular baseband abnormal or missing modem version \u2014 possible baseband IC or logic board fault",
            "B\u1ea3n M\u1ef9 (LL/A) t\u1eeb iPhone 14 tr\u1edf l\u00ean nguy\u00ean b\u1ea3n ch\u1ec9 d\u00f9ng eSIM nh\u01b0ng ph\u00e1t hi\u1ec7n khay SIM v\u1eadt l\u00fd \u2014 nghi m\u00e1y \u0111\u00e3 phay CNC \u0111\u1ed9 \u1ed5 SIM (m\u1ea5t kh\u00e1ng n\u01b0\u1edbc g\u1ed1c)" to
                "US model (LL/A) iPhone 14+ is originally eSIM-only, but a physical SIM tray was detected \u2014 likely SIM-slot modification",
            "S\u1ed1 ICCID tr\u00f9ng d\u1ea3i hay g\u1eb7p tr\u00ean SIM gh\u00e9p / k\u00edch ho\u1ea1t m\u00e1y kh\u00f3a m\u1ea1ng \u2014 n\u00ean th\u00e1o khay SIM ki\u1ec3m tra th\u1ef1c t\u1ebf" to
                "ICCID matches range commonly used by unlock SIM interposers \u2014 inspect SIM tray physically",
            "Ch\u01b0a \u0111\u1ecdc \u0111\u01b0\u1ee3c d\u1eef li\u1ec7u xu\u1ea5t x\u01b0\u1edfng (iOS h\u1ea1n ch\u1ebf qua c\u00e1p th\u01b0\u1eddng) \u2014 ch\u01b0a \u0111\u1ee7 d\u1eef li\u1ec7u k\u1ebft lu\u1eadn m\u00e0n h\u00ecnh" to
                "Factory display data restricted over standard USB on modern iOS \u2014 inconclusive",
            "Kh\u00f4ng \u0111\u1ea1t (Ph\u00e1t hi\u1ec7n kh\u00f3a / bypass / l\u1ec7ch m\u00e3 / l\u1ed7i n\u1eb7ng)" to
                "Failed (Lock / bypass / mismatch / critical hardware fault)",
            "C\u1ea7n xem l\u1ea1i (C\u00f3 c\u1ea3nh b\u00e1o ho\u1eb7c thi\u1ebfu tr\u01b0\u1eddng quan tr\u1ecdng)" to
                "Review Needed (Warnings or missing key fields)",
            "\u0110\u1ea1t ki\u1ec3m \u0111\u1ecbnh (M\u00e1y s\u1ea1ch, th\u00f4ng s\u1ed1 kh\u1edbp)" to
                "Passed (Clean device, specs matched)",
            "C\u1ea3nh b\u00e1o r\u1ee7i ro cao (L\u1ed7i m\u1ea1ch s\u00f3ng di \u0111\u1ed9ng / Can thi\u1ec7p ph\u1ea7n c\u1ee9ng)" to
                "High Risk Warning (Baseband fault / hardware tampering)",
            "C\u1ea3nh b\u00e1o r\u1ee7i ro cao (Bypass / Linh ki\u1ec7n can thi\u1ec7p)" to
                "High Risk Warning (Bypass / component tampering)",
            "Ph\u1ea7n c\u1ee9ng, m\u00e3 Serial linh ki\u1ec7n v\u00e0 nh\u1eadt k\u00fd h\u1ec7 th\u1ed1ng \u0111\u1ec1u s\u1ea1ch" to
                "Hardware, component serials, and system logs are clean",
            "Ph\u1ea7n c\u1ee9ng v\u00e0 linh ki\u1ec7n c\u01a1 b\u1ea3n \u1ed5n" to
                "Core hardware and components look healthy",
            "c\u1ea7n th\u00e1o khay SIM ki\u1ec3m tra kh\u1ea3 n\u0103ng d\u00f9ng SIM gh\u00e9p ho\u1eb7c k\u00edch ho\u1ea1t t\u1ea1m" to
                "inspect SIM tray for SIM interposer or temporary activation",
            "Tra Online ph\u00e1t hi\u1ec7n m\u00e1y c\u00f3 kh\u00f3a qu\u1ea3n l\u00fd doanh nghi\u1ec7p (MDM)" to
                "Online check detected Enterprise MDM lock",
            "Tra Online b\u00e1o m\u00e1y n\u1eb1m trong danh s\u00e1ch \u0111en Blacklist GSMA" to
                "Online check reports IMEI is GSMA Blacklisted",
            "Tra Online b\u00e1o m\u00e1y \u0111ang B\u1eacT iCloud (Find My)" to
                "Online check reports iCloud (Find My) is ON",
            "Tra Online b\u00e1o m\u00e1y b\u1ecb kh\u00f3a m\u1ea1ng (SIM Lock)" to
                "Online check reports Carrier SIM Lock",
            "IMEI / Serial \u0111\u1ecdc t\u1eeb m\u00e1y kh\u1edbp v\u1edbi d\u1eef li\u1ec7u tra online" to
                "Device IMEI / Serial matches online records",
            "Ph\u00e1t hi\u1ec7n tham s\u1ed1 kh\u1edfi \u0111\u1ed9ng h\u1ec7 th\u1ed1ng b\u1ecb can thi\u1ec7p s\u00e2u" to
                "Deep system boot parameter tampering detected",
            "C\u00f3 d\u1ea5u v\u1ebft c\u1ea5u h\u00ecnh can thi\u1ec7p ph\u1ea7n m\u1ec1m h\u1ec7 th\u1ed1ng tr\u01b0\u1edbc \u0111\u00e2y" to
                "Signs of prior system software modification",
            "Qu\u00e1 tr\u00ecnh \u0111\u1eb7t l\u1ea1i d\u1eef li\u1ec7u tr\u01b0\u1edbc \u0111\u00f3 c\u00f3 d\u1ea5u hi\u1ec7u b\u1ecb gi\u00e1n \u0111o\u1ea1n" to
                "Prior factory reset appears interrupted",
            "Ch\u01b0a c\u00f3 d\u1ea5u hi\u1ec7u MDM/Bypass trong d\u1eef li\u1ec7u \u0111\u00e3 \u0111\u1ecdc" to
                "No MDM/Bypass signs detected",
            "Tra online \u0111ang \u1edf ch\u1ebf \u0111\u1ed9 gi\u1ea3 l\u1eadp" to
                "Online check is in simulated mode",
            "M\u00e1y \u0111ang c\u00f3 kh\u00f3a qu\u1ea3n l\u00fd doanh nghi\u1ec7p (MDM)" to
                "Enterprise MDM Lock Detected",
            "M\u00e1y \u0111\u1ed5i tr\u1ea3 / t\u00e2n trang n\u1ed9i b\u1ed9 \u0111\u1eb7c bi\u1ec7t (\u0111\u1ea7u 5)" to
                "Special Replacement Unit (Prefix 5)",
            "M\u00e1y tr\u01b0ng b\u00e0y c\u1eeda h\u00e0ng \u2014 Demo Unit (\u0111\u1ea7u 3)" to
                "Store Demo Unit (Prefix 3)",
            "M\u00e1y t\u00e2n trang ch\u00ednh h\u00e3ng Apple (\u0111\u1ea7u F)" to
                "Apple Refurbished Unit (Prefix F)",
            "M\u00e1y kh\u1eafc t\u00ean c\u00e1 nh\u00e2n h\u00f3a (\u0111\u1ea7u P)" to
                "Personalized Unit (Prefix P)",
            "M\u00e1y \u0111\u1ed5i tr\u1ea3 b\u1ea3o h\u00e0nh (\u0111\u1ea7u N)" to
                "Apple Replacement Unit (Prefix N)",
            "M\u00e1y th\u01b0\u01a1ng m\u1ea1i m\u1edbi (\u0111\u1ea7u M)" to "Retail New Unit (Prefix M)",
            "iCloud (Find My) \u0111ang B\u1eacT ho\u1eb7c b\u00e1o m\u1ea5t" to
                "iCloud (Find My) is ON or Lost Mode",
            "Ch\u01b0a x\u00e1c \u0111\u1ecbnh \u0111\u01b0\u1ee3c tr\u1ea1ng th\u00e1i iCloud (Find My)" to
                "iCloud (Find My) status unknown",
            "Ch\u01b0a x\u00e1c \u0111\u1ecbnh \u0111\u01b0\u1ee3c tr\u1ea1ng th\u00e1i Blacklist GSMA" to
                "GSMA Blacklist status unknown",
            "IMEI b\u1ecb b\u00e1o m\u1ea5t / Blacklist GSMA" to "IMEI Reported Lost / GSMA Blacklisted",
            "Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c phi\u00ean b\u1ea3n modem di \u0111\u1ed9ng" to
                "Unable to read cellular modem version",
            "M\u00e1y kh\u00f3a m\u1ea1ng nh\u01b0ng \u0111ang c\u00f3 s\u1ed1 ICCID" to
                "Carrier-locked device has active ICCID",
            "G\u00f3i c\u1ea5u h\u00ecnh nh\u00e0 m\u1ea1ng ch\u1ee9a m\u00e3 nh\u00e0 m\u1ea1ng kh\u00f3a" to
                "Carrier configuration contains locked carrier profile",
            "C\u1ea7n ki\u1ec3m tra th\u00eam linh ki\u1ec7n / c\u1ea5u h\u00ecnh" to
                "Further component / configuration review needed",
            "Nguy\u00ean b\u1ea3n \u00b7 Kh\u1edbp th\u00f4ng s\u1ed1 xu\u1ea5t x\u01b0\u1edfng" to
                "Original \u00b7 Factory specs matched",
            "Pin th\u1ef1c t\u1ebf vs C\u00e0i \u0111\u1eb7t iOS \u00b7 Chu k\u1ef3 s\u1ea1c" to
                "Real Battery vs iOS Settings \u00b7 Cycle Count",
            "Tra Online (iCloud \u00b7 MDM \u00b7 Blacklist \u00b7 SIM Lock)" to
                "Online Check (iCloud \u00b7 MDM \u00b7 Blacklist \u00b7 SIM Lock)",
            "iCloud \u00b7 Find My & Qu\u1ea3n l\u00fd t\u1eeb xa (MDM)" to
                "iCloud \u00b7 Find My & Remote Management (MDM)",
            "L\u1ed7i h\u1ec7 th\u1ed1ng (s\u1eadp ngu\u1ed3n / kh\u1edfi \u0111\u1ed9ng l\u1ea1i)" to
                "System Logs (Crashes / Restarts)",
            "Ch\u01b0a \u0111\u1ee7 d\u1eef li\u1ec7u \u0111\u1ec3 k\u1ebft lu\u1eadn \u0111\u1ea7y \u0111\u1ee7" to
                "Incomplete Data (More checks required)",
            "nghi gi\u1ea3 l\u1eadp SIM gh\u00e9p / QPE" to "suspected SIM interposer / QPE spoofing",
            "M\u00e1y \u0111ang kh\u00f3a m\u1ea1ng (SIM Lock)" to "Carrier SIM Locked",
            "SIM Lock \u0111\u00e3 m\u1edf (Qu\u1ed1c t\u1ebf)" to "SIM Unlocked (Factory Unlocked)",
            "iOS & Bo m\u1ea1ch ch\u1ee7 (MLB / Ng\u00e0y SX)" to "iOS & Logic Board (MLB / Mfg Date)",
            "\u0110\u1ecbnh danh c\u00e1p (IMEI / Serial)" to "Cable Identity (IMEI / Serial)",
            "Qu\u00e9t Bypass / \u1ea8n iCloud / MDM" to "Bypass / Hidden iCloud / MDM Check",
            "C\u1ee5m Face ID \u00b7 LiDAR \u00b7 Ti\u1ec7m c\u1eadn" to
                "Biometric \u00b7 LiDAR \u00b7 Proximity",
            "SN Face ID \u00b7 LiDAR \u00b7 Ti\u1ec7m c\u1eadn" to
                "Face ID \u00b7 LiDAR \u00b7 Proximity Serials",
            "Ph\u00e2n lo\u1ea1i xu\u1ea5t x\u1ee9 s\u1ed1 m\u00e1y" to "Model Number Origin",
            "C\u1ea5u h\u00ecnh kh\u1edfi \u0111\u1ed9ng h\u1ec7 th\u1ed1ng" to "System Boot Configuration",
            "M\u1ea1ch s\u00f3ng di \u0111\u1ed9ng (Baseband)" to "Cellular Baseband",
            "Ch\u01b0a \u0111\u1ecdc \u0111\u01b0\u1ee3c th\u00f4ng tin linh ki\u1ec7n" to
                "Component details unavailable",
            "\u0110\u00e3 \u0111\u1ecdc m\u00e3 Serial linh ki\u1ec7n" to "Component serials read",
            "Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c m\u1ea1ch s\u00f3ng di \u0111\u1ed9ng" to
                "Unable to read cellular baseband",
            "M\u1ea1ch s\u00f3ng di \u0111\u1ed9ng s\u1eb5n s\u00e0ng" to "Cellular baseband ready",
            "X\u00e1c th\u1ef1c linh ki\u1ec7n kh\u1edfi \u0111\u1ed9ng" to "Component Boot Verification",
            "\u0110ang b\u1eadt Find My (Kho\u00e1 k\u00edch ho\u1ea1t)" to "Find My ON (Activation Lock)",
            "\u0110\u00e3 tho\u00e1t s\u1ea1ch (Find My t\u1eaft)" to "Signed out (Find My OFF)",
            "Ch\u01b0a ph\u00e1t hi\u1ec7n b\u1ea5t th\u01b0\u1eddng" to "No anomalies detected",
            "iCloud (Find My) \u0111\u00e3 T\u1eaeT" to "iCloud (Find My) is OFF",
            "SIM b\u1ecb kh\u00f3a nh\u00e0 m\u1ea1ng" to "SIM Carrier Locked",
            "ho\u1ea1t \u0111\u1ed9ng b\u00ecnh th\u01b0\u1eddng" to "operating normally",
            "tr\u1ea1ng th\u00e1i b\u1ea5t th\u01b0\u1eddng" to "abnormal status",
            "Pin th\u1ef1c t\u1ebf vs C\u00e0i \u0111\u1eb7t iOS" to "Real Battery vs iOS Settings",
            "iOS & Bo m\u1ea1ch ch\u1ee7 (MLB)" to "iOS & Logic Board (MLB)",
            "H\u0110H & Bo m\u1ea1ch ch\u1ee7 (MLB)" to "OS & Logic Board (MLB)",
            "Ch\u01b0a \u0111\u1ecdc log kh\u1edfi \u0111\u1ed9ng" to "Boot log not captured",
            "Ch\u01b0a \u0111\u1ecdc m\u00e1y qua c\u00e1p" to "Cable diagnostics not yet run",
            "\u0110\u00e3 \u0111\u1ecdc th\u00f4ng s\u1ed1 c\u00e1p" to "Cable diagnostics completed",
            "Th\u1ecb tr\u01b0\u1eddng / M\u00e3 v\u00f9ng" to "Region / Market Code",
            "\u0110\u1ecbnh danh ph\u1ea7n c\u1ee9ng" to "Hardware Identifiers",
            "X\u00e1c th\u1ef1c linh ki\u1ec7n" to "Component Verification",
            "M\u1ea1ch s\u00f3ng di \u0111\u1ed9ng" to "Cellular Baseband",
            "\u0110\u1ed9 \u1ed5n \u0111\u1ecbnh h\u1ec7 th\u1ed1ng" to "System Stability",
            "Xem chi ti\u1ebft b\u00ean d\u01b0\u1edbi" to "See details below",
            "Blacklist: B\u00c1O M\u1ea4T / CH\u1eb6N" to "Blacklist: Blacklisted",
            "MDM: C\u00d3 KH\u00d3A DOANH NGHI\u1ec6P" to "MDM: LOCKED",
            "Ch\u01b0a tra online" to "Online check not yet run",
            "Blacklist GSMA s\u1ea1ch" to "GSMA Blacklist Clean",
            "Kh\u00f4ng c\u00f3 kh\u00f3a MDM" to "No MDM Lock",
            "Ki\u1ec3m tra an to\u00e0n" to "Security Check",
            "\u0110\u00e1nh gi\u00e1 an to\u00e0n" to "Security Assessment",
            "SN C\u1ee5m Camera" to "Camera Module Serials",
            "SIM & S\u1ed1 ICCID" to "SIM & ICCID",
            "M\u00e0n h\u00ecnh 3 l\u1edbp" to "3-Layer Display Check",
            "Chip nh\u1edb NAND" to "NAND Flash Storage",
            "Gi\u1ea3i m\u00e3 Serial" to "Serial Decode",
            "iCloud: \u0110ANG B\u1eacT" to "iCloud: ON",
            "Blacklist: S\u1ea1ch" to "Blacklist: Clean",
            "SIM: Kh\u00f3a m\u1ea1ng" to "SIM: Locked",
            "Ch\u01b0a r\u00f5 qu\u1ed1c gia" to "Unknown country",
            "Ch\u01b0a r\u00f5 nh\u00e0 m\u1ea1ng" to "Unknown carrier",
            "Ch\u01b0a x\u00e1c \u0111\u1ecbnh" to "Unknown",
            "Kh\u00f4ng l\u1eafp SIM" to "No SIM Inserted",
            "SIM s\u1eb5n s\u00e0ng" to "SIM Ready", "SIM: Qu\u1ed1c t\u1ebf" to "SIM: Unlocked",
            "iCloud: T\u1eaft" to "iCloud: OFF", "SN M\u00e0n h\u00ecnh" to "Display Serial",
            "SN Qu\u1ea3 Pin" to "Battery Serial",
            "L\u1ed7i h\u1ec7 th\u1ed1ng" to "System Errors",
            "\u0110\u00e3 ki\u1ec3m tra" to "Inspected", "MDM: Kh\u00f4ng" to "MDM: OFF",
            "H\u1ed3ng K\u00f4ng" to "Hong Kong", "Trung Qu\u1ed1c" to "China",
            "H\u00e0n Qu\u1ed1c" to "South Korea", "Nh\u1eadt B\u1ea3n" to "Japan",
            "Vi\u1ec7t Nam" to "Vietnam", "\u0110\u00e0i Loan" to "Taiwan",
            "Hoa K\u1ef3" to "United States", "M\u1eabu m\u00e1y" to "Device Model",
            "C\u1ea3nh b\u00e1o" to "Warning", "Kh\u00f4ng c\u00f3" to "None",
            "L\u01b0u \u00fd" to "Note",
        )
    

        /**
         * Each pair is a pattern with (?iu) for case-insensitive, Unicode-aware matching, plus a
         * template where \$ keeps a literal $1 group reference instead of Kotlin string
         * interpolation. For example, "Khớp (3/4 linh kiện đạt)" becomes "Matched (3/4 verified)"
         * with $1=3 and $2=4. Order matters because patterns overlap: the plain iCloud pattern
         * would also match the Find My text, since its group only excludes parentheses. The
         * trailing \b in the zero-errors pattern stops "0" from matching the start of a longer
         * number such as "05".
         */
        private val VI_TO_EN_REGEX: List<Pair<Regex, String>> = listOf(
            // ── Longer, context-specific patterns come first ──
            Regex("(?iu)Đang đăng nhập iCloud \\(([^()]+?) · Find My bật\\)")
                to "Signed in to iCloud (\$1 · Find My ON)",
            Regex("(?iu)Đang đăng nhập iCloud \\(([^()]+?)\\)")
                to "Signed in to iCloud (\$1)",
            Regex("(?iu)\\s*·\\s*Có MDM/Supervised")
                to " · MDM/Supervised",
            Regex("(?iu)Khớp \\((\\d+)/(\\d+) linh kiện đạt\\)")
                to "Matched (\$1/\$2 verified)",
            Regex("(?iu)Không khớp \\((\\d+) linh kiện chưa đạt xác thực\\)")
                to "Mismatch (\$1 unverified parts)",
            Regex("(?iu)Có (\\d+) bản ghi lỗi sập nguồn hệ thống")
                to "Detected \$1 system crash logs",
            Regex("(?iu)Có (\\d+) bản ghi sập nguồn")
                to "\$1 system crash records",
            Regex("(?iu)Có (\\d+) linh kiện không qua xác thực")
                to "\$1 components failed verification",
            Regex("(?iu)Không sập nguồn \\(khởi động lại (\\d+) lần\\)")
                to "No crash logs (\$1 unexpected restarts)",
            Regex("(?iu)Sạch \\(sập nguồn: 0 · khởi động lại: (\\d+)\\)")
                to "Clean (crashes: 0 · restarts: \$1)",
            Regex("(?iu)Có (\\d+) lần khởi động lại bất thường")
                to "Detected \$1 abnormal restarts",
            Regex("(?iu)Modem ([^·]+) · bất thường mạch sóng")
                to "Modem \$1 · baseband anomaly",
            Regex("(?iu)Modem ([^·]+) · bình thường")
                to "Modem \$1 · normal",
            // ── Shorter, generic patterns ──
            Regex("(?iu)Thực tế (\\d+)%") to "Real \$1%",
            Regex("(?iu)Cài đặt iOS (\\d+)%") to "iOS Settings \$1%",
            Regex("(?iu)\\(lệch (\\d+)%\\)") to "(\$1% delta)",
            Regex("(?iu)(\\d+) lần sạc") to "\$1 cycles",
            Regex("(?iu)Lỗi hệ thống ×(\\d+)") to "System errors ×\$1",
            Regex("(?iu)Lỗi hệ thống 0\\b") to "System errors 0",
            Regex("(?iu)\\bPin (\\d+)%") to "Battery \$1%",
            Regex("(?iu)\\bTuần (\\d+/\\d+)") to "Week \$1",
            Regex("(?iu)\\bSX:\\s*") to "Mfg: ",
            Regex("(?iu)\\bSau:\\s*") to "Rear: ",
            Regex("(?iu)\\bRộng:\\s*") to "Ultra-Wide: ",
            Regex("(?iu)\\bTrước:\\s*") to "Front: ",
            Regex("(?iu)\\bTiệm cận:\\s*") to "Proximity: ",
            Regex("(?iu)\\bKhớp năm MLB\\b") to "Matches MLB year",
            Regex("(?iu)\\bCáp:\\s*") to "Cable: ",
            Regex("(?iu)\\s*\\(tạm\\)") to " (tentative)",
        )
    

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

    

        /**
         * Both factories take a language flag (or derive one), because fallback strings are picked per
         * language at build time rather than at render time.
         */
        /**
         * Cache keys match the field names. Texts that pass through sanitizeDisplayText are
         * checked again with ifBlank. A stored value that ends up blank is therefore replaced too,
         * not only a missing key. For example, an empty componentsText becomes "Unknown" in
         * English. imei and serial fall back to "—" only when their keys are absent.
         */
        fun fromCacheJson(obj: JSONObject, isVi: Boolean): CheckResultDisplay = CheckResultDisplay(
            resultId = obj.optString("resultId", ""),
            savedAt = obj.optString("savedAt", ""),
            uploaded = obj.optBoolean("uploaded", false),
            isTentative = obj.optBoolean("isTentative", false),
            conclusionLevel = runCatching {
                // valueOf is case-sensitive and throws on unknown names, so a stored "warn" or an
                // unrecognised level becomes WARN instead of failing the whole parse.
                ConclusionLevel.valueOf(obj.optString("conclusionLevel", "WARN"))
            }.getOrDefault(ConclusionLevel.WARN),
            conclusionText = sanitizeDisplayText(obj.optString("conclusionText", ""), isVi),
            summary = sanitizeDisplayText(obj.optString("summary", ""), isVi),
            modelDisplay = obj.optString("modelDisplay", "iPhone"),
            productType = obj.optString("productType", ""),
            storageText = obj.optString("storageText", ""),
            colorText = obj.optString("colorText", ""),
            iosVersion = obj.optString("iosVersion", ""),
            imei = obj.optString("imei", "—"),
            imei2 = obj.optString("imei2", ""),
            serial = obj.optString("serial", "—"),
            icloudText = sanitizeDisplayText(obj.optString("icloudText", if (isVi) "Chưa xác định" else "Unknown"), isVi)
                .ifBlank { if (isVi) "Chưa xác định" else "Unknown" },
            icloudTone = obj.optString("icloudTone", "n"),
            batteryText = obj.optString("batteryText", "—")
                .let { sanitizeDisplayText(it, isVi) }
                .ifBlank { "—" },
            batteryTone = obj.optString("batteryTone", "n"),
            componentsText = sanitizeDisplayText(obj.optString("componentsText", if (isVi) "Chưa xác định" else "Unknown"), isVi)
                .ifBlank { if (isVi) "Chưa xác định" else "Unknown" },
            componentsTone = obj.optString("componentsTone", "n"),
            systemErrorText = sanitizeDisplayText(obj.optString("systemErrorText", if (isVi) "Không có" else "None"), isVi)
                .ifBlank { if (isVi) "Không có" else "None" },
            systemErrorTone = obj.optString("systemErrorTone", "g"),
            rows = parseRows(obj.optJSONArray("rows"), isVi),
            forensicReportJson = obj.optString("forensicReportJson", ""),
            checkMode = obj.optString("checkMode", ""),
            bootCapture = obj.optString("bootCapture", ""),
            manualChecksJson = obj.optString("manualChecksJson", ""),
            cosmeticInputJson = obj.optString("cosmeticInputJson", ""),
            internalNote = optNullableString(obj, "internalNote"),
            serverReportUrl = normalizeServerUrl(
                optNullableString(obj, "serverReportUrl", "reportUrl", "shareUrl")
            ),
        )

        /**
         * Computes a tentative result, using Vietnamese text when the effective locale is "vi".
         */
        fun computeLocalTentative(ctx: Context, payload: JSONObject, resultId: String): CheckResultDisplay {
            // Only the exact code "vi" selects Vietnamese. Any other resolved code, such as "en",
            // gives English text.
            val isVi = AppLocale.resolveEffectiveCode(ctx) == "vi"
            // The Context is used only to pick the language; all result building happens in the
            // three-argument overload.
            return computeLocalTentative(payload, resultId, isVi)
        }
    

        /**
         * Holds only the stateless builder, so a result can be produced without an existing instance.
         */
        // Turns a device payload into a tentative local result: model, storage, iCloud,
        // battery, component and system lines plus the diagnostic rows.
        fun computeLocalTentative(
            payload: JSONObject,
            resultId: String,
            isVi: Boolean,
        ): CheckResultDisplay {
            // Each section falls back to an empty JSONObject or JSONArray when it is missing or of
            // the wrong type, so later opt calls return their defaults instead of failing. An
            // empty payload therefore yields PASS, an unknown iCloud state and "—" placeholders.
            val ts = payload.optJSONObject("thongSo") ?: JSONObject()
            val ql = payload.optJSONObject("quanLy") ?: JSONObject()
            val pin = payload.optJSONObject("pin") ?: JSONObject()
            val lk = payload.optJSONObject("linhKien") ?: JSONObject()
            val authCp = payload.optJSONArray("authCp") ?: JSONArray()

            val rawProductType = ts.optString("productType", "")
            // modelName is only used for display text; the raw productType is what later goes into
            // productType.
            val modelName = PhoneIdConfig.mapModelDisplay(rawProductType)
            val modelNum = ts.optString("modelNumber", "")
            val reg = ts.optString("region", "")
            // Number and region are concatenated with no separator, e.g. "AB123" and "X/A" give
            // "AB123X/A" and a display of "Name (AB123X/A)". When both are empty the display is
            // the model name alone.
            val modelCodeStr = "${modelNum}${reg}".trim()
            val deviceDisplay = if (modelCodeStr.isNotEmpty()) "$modelName ($modelCodeStr)" else modelName

            val gb = ts.optInt("dungLuongGb", 0)
            // Zero, negative or missing capacity shows "—", which the Device Model row later
            // leaves out.
            val storageText = if (gb > 0) "$gb GB" else "—"
            val colorText = ts.optString("deviceColor", "").trim()
            val iosText = ts.optString("iosVersion", "").trim()
            // IMEI and serial fall back to "—" when blank, but imei2 stays raw so the IMEI row
            // adds its IMEI2 part only when it is non-blank.
            val imeiText = ts.optString("imei", "").ifBlank { "—" }
            val imei2Text = ts.optString("imei2", "")
            val serialText = ts.optString("serial", "").ifBlank { "—" }

            // iCloud
            val rawLock: Boolean? = when {
                // has() is also true for an explicit JSON null, so isNull is checked too. ts is
                // read before ql, and the lock stays null (unknown) when neither holds a real
                // value.
                ts.has("khoaKichHoat") && !ts.isNull("khoaKichHoat") -> ts.optBoolean("khoaKichHoat")
                ql.has("khoaKichHoat") && !ql.isNull("khoaKichHoat")  -> ql.optBoolean("khoaKichHoat")
                else -> null
            }
            // The ts value is used unless it is blank, in which case ql is tried.
            val maskedAppleId = ts.optString("appleIdChe", "").ifBlank { ql.optString("appleIdChe", "") }
            val supervised = ql.optBoolean("supervised", false)
            val toChucGiamSat = ql.optString("toChucGiamSat", "").trim()

            // Branch order matters. An account together with a true lock gets the combined text,
            // and an account alone still gets "w". Only an explicit false lock with no account
            // gives "g", and a null lock with no account gives "n".
            val (baseIcloudStatus, baseIcloudTone) = if (isVi) {
                when {
                    maskedAppleId.isNotEmpty() && rawLock == true -> "Đang đăng nhập iCloud ($maskedAppleId · Find My bật)" to "w"
                    maskedAppleId.isNotEmpty() -> "Đang đăng nhập iCloud ($maskedAppleId)" to "w"
                    rawLock == true -> "Đang bật Find My (Khoá kích hoạt)" to "w"
                    rawLock == false -> "Đã thoát sạch (Find My tắt)" to "g"
                    else -> "Chưa xác định" to "n"
                }
            } else {
                when {
                    maskedAppleId.isNotEmpty() && rawLock == true -> "Signed in to iCloud ($maskedAppleId · Find My ON)" to "w"
                    maskedAppleId.isNotEmpty() -> "Signed in to iCloud ($maskedAppleId)" to "w"
                    rawLock == true -> "Find My ON (Activation Lock)" to "w"
                    rawLock == false -> "Signed out (Find My OFF)" to "g"
                    else -> "Unknown" to "n"
                }
            }

            // Supervision appends a tag and an optional organisation to the base text, e.g. base +
            // " · MDM/Supervised (Org)".
            val icloudStatus = if (supervised) {
                val tag = if (isVi) "Có MDM/Supervised" else "MDM/Supervised"
                val orgSuffix = if (toChucGiamSat.isNotEmpty()) " ($toChucGiamSat)" else ""
                "$baseIcloudStatus · $tag$orgSuffix"
            } else {
                baseIcloudStatus
            }
            // Supervision turns only "g" into "w"; "n" stays "n", so an unknown lock is not
            // promoted to a warning.
            val icloudTone = if (supervised && baseIcloudTone == "g") "w" else baseIcloudTone

            // Battery: measured capacity compared with the iOS Settings maximum capacity
            val design = pin.optInt("designCapacity", 0)
            val nominal = pin.optInt("nominalCapacity", 0)
            // healthPct from the payload takes precedence. Otherwise nominal/design is rounded,
            // e.g. 2550/3000 gives 85. -1 means unknown, and a reported 0 behaves like unknown in
            // every later > 0 check.
            val realHealthPct = when {
                pin.has("healthPct") && !pin.isNull("healthPct") -> pin.optInt("healthPct")
                design > 0 && nominal > 0 -> ((nominal.toDouble() / design) * 100).roundToInt()
                else -> -1
            }
            // -1 marks an absent or null iOS figure.
            val iosReportedPct = if (pin.has("maxCapacityPctIos") && !pin.isNull("maxCapacityPctIos")) {
                pin.optInt("maxCapacityPctIos")
            } else {
                -1
            }
            // A count of 0 is valid and shown; only absence or null gives -1.
            val cycleCount = if (pin.has("cycleCount") && !pin.isNull("cycleCount")) pin.optInt("cycleCount") else -1
            // The delta is absolute, so iOS above or below the measured figure counts the same,
            // e.g. iOS 92 vs real 85 gives 7. It stays -1 unless both figures are positive.
            val pctDeltaVsIos = if (realHealthPct > 0 && iosReportedPct > 0) {
                abs(iosReportedPct - realHealthPct)
            } else {
                -1
            }

            // Parts keep the fixed order real, iOS, cycles, mAh, e.g. "Real 85% · iOS Settings 92%
            // (7% delta) · 412 cycles · 2550/3000 mAh".
            val batParts = mutableListOf<String>()
            if (realHealthPct > 0) {
                batParts.add(if (isVi) "Thực tế ${realHealthPct}%" else "Real ${realHealthPct}%")
            }
            if (iosReportedPct > 0) {
                batParts.add(
                    if (isVi) {
                        val deltaNote = if (pctDeltaVsIos >= 0) " (lệch ${pctDeltaVsIos}%)" else ""
                        "Cài đặt iOS ${iosReportedPct}%$deltaNote"
                    } else {
                        "iOS Settings ${iosReportedPct}%${if (pctDeltaVsIos >= 0) " (${pctDeltaVsIos}% delta)" else ""}"
                    },
                )
            }
            if (cycleCount >= 0) {
                // English uses singular "cycle" only for exactly 1.
                batParts.add(if (isVi) "$cycleCount lần sạc" else "$cycleCount ${if (cycleCount == 1) "cycle" else "cycles"}")
            }
            if (nominal > 0 && design > 0) {
                batParts.add("$nominal/$design" + " mAh")
            }
            // With no battery data at all the row shows "—", and the tone below becomes "n".
            val batteryStatus = if (batParts.isNotEmpty()) batParts.joinToString(" · ") else "—"
            // The first matching rule wins. A delta of 8 or more, or real health 1–79, gives "w";
            // any other battery data gives "g". With delta 7 and real 85 the tone is "g".
            val batteryTone = when {
                pctDeltaVsIos >= 8 -> "w"
                realHealthPct in 1..79 -> "w"
                batParts.isNotEmpty() -> "g"
                else -> "n"
            }

            // Components (a missing qua / tinCay flag counts as passed)
            var mismatchCount = 0
            // verifiedCount counts every object entry in authCp, whether it passed or not;
            // non-object entries are skipped by the continue.
            var verifiedCount = 0
            for (i in 0 until authCp.length()) {
                val r = authCp.optJSONObject(i) ?: continue
                verifiedCount++
                val qua = if (r.has("qua") && !r.isNull("qua")) r.optBoolean("qua") else true
                val tinCay = if (r.has("tinCay") && !r.isNull("tinCay")) r.optBoolean("tinCay") else true
                if (!qua || !tinCay) mismatchCount += 1
            }
            // lk is only checked for having any keys, as the last fallback when authCp produced no
            // object entries.
            val hasSerials = lk.length() > 0
            // Mismatches outrank verification. "Matched" is reached only with zero mismatches, so
            // its count reads n/n, e.g. three passing entries give "Matched (3/3 verified)".
            val (componentStatus, componentTone) = if (isVi) {
                when {
                    mismatchCount > 0 -> "Không khớp ($mismatchCount linh kiện chưa đạt xác thực)" to "e"
                    verifiedCount > 0 -> "Khớp ($verifiedCount/$verifiedCount linh kiện đạt)" to "g"
                    hasSerials -> "Đã đọc mã Serial linh kiện" to "g"
                    else -> "Chưa đọc được thông tin linh kiện" to "n"
                }
            } else {
                when {
                    mismatchCount > 0 -> "Mismatch ($mismatchCount unverified ${if (mismatchCount == 1) "part" else "parts"})" to "e"
                    verifiedCount > 0 -> "Matched ($verifiedCount/$verifiedCount verified)" to "g"
                    hasSerials -> "Component serials read" to "g"
                    else -> "Component details unavailable" to "n"
                }
            }

            // Both counts default to 0 when absent.
            val panicCount = payload.optInt("panicCount", 0)
            val resetCount = payload.optInt("resetCount", 0)
            // Any panic record gives "e" regardless of restarts. Three or more restarts with no
            // panics give "w"; otherwise the tone is "g", so 2 restarts still read as clean.
            val (systemErrorsText, systemErrorTone) = if (isVi) {
                when {
                    panicCount > 0 -> "Có $panicCount bản ghi sập nguồn" to "e"
                    resetCount >= 3 -> "Không sập nguồn (khởi động lại $resetCount lần)" to "w"
                    else -> "Sạch (sập nguồn: 0 · khởi động lại: $resetCount)" to "g"
                }
            } else {
                when {
                    panicCount > 0 -> "$panicCount system crash ${if (panicCount == 1) "record" else "records"}" to "e"
                    resetCount >= 3 -> "No crash logs ($resetCount unexpected ${if (resetCount == 1) "restart" else "restarts"})" to "w"
                    else -> "Clean (crashes: 0 · restarts: $resetCount)" to "g"
                }
            }

            // Conclusion
            val concFail = mutableListOf<String>()
            // The three lists keep sentences in the order they are added below. Which lists are
            // non-empty picks the level, and their contents become the detail text.
            val concWarn = mutableListOf<String>()
            val concInfo = mutableListOf<String>()
            // Crash logs and component mismatches are the only sources of fail sentences.
            if (panicCount > 0) {
                concFail.add(if (isVi) "Có $panicCount bản ghi lỗi sập nguồn hệ thống" else "Detected $panicCount system crash ${if (panicCount == 1) "log" else "logs"}")
            }
            if (mismatchCount > 0) {
                concFail.add(
                    if (isVi) "Có $mismatchCount linh kiện không qua xác thực"
                    else "$mismatchCount ${if (mismatchCount == 1) "component" else "components"} failed verification",
                )
            }
            // Mirrors the iCloud status precedence, so at most one iCloud warning is added. An
            // explicit false lock with no account adds nothing.
            if (maskedAppleId.isNotEmpty() && rawLock == true) {
                concWarn.add(
                    if (isVi) "iCloud: Đang đăng nhập ($maskedAppleId, Find My bật)"
                    else "iCloud: Signed in ($maskedAppleId, Find My ON)",
                )
            } else if (maskedAppleId.isNotEmpty()) {
                concWarn.add(
                    if (isVi) "iCloud: Ghi nhận tài khoản ($maskedAppleId)"
                    else "iCloud: Account ($maskedAppleId) present",
                )
            } else if (rawLock == true) {
                concWarn.add(
                    if (isVi) "iCloud: Find My (Khoá kích hoạt) đang bật"
                    else "iCloud: Find My (Activation Lock) is ON",
                )
            }
            // Supervision adds its own warning, independent of the iCloud branch above.
            if (supervised) {
                val orgPart = if (toChucGiamSat.isNotEmpty()) " - $toChucGiamSat" else ""
                concWarn.add(
                    if (isVi) "MDM: Có cấu hình quản lý từ xa (MDM / Supervised$orgPart)"
                    else "MDM: Remote management profile present (MDM / Supervised$orgPart)",
                )
            }

            // mahPart and cyclePart repeat the battery row formatting so that conclusion sentences
            // carry the same metadata.
            val mahPart = if (nominal > 0 && design > 0) {
                "$nominal/$design" + " mAh"
            } else {
                null
            }
            val cyclePart = if (cycleCount >= 0) {
                if (isVi) "$cycleCount lần sạc" else "$cycleCount ${if (cycleCount == 1) "cycle" else "cycles"}"
            } else {
                null
            }
            // Absent parts are dropped; e.g. both present give " (2550/3000 mAh, 412 cycles)", and
            // neither gives "".
            val batMetaSuffix = listOfNotNull(mahPart, cyclePart).joinToString(", ").let { meta ->
                if (meta.isNotEmpty()) " ($meta)" else ""
            }

            // With both figures present, the delta rule is tried first. Real 84 vs iOS 92 (delta
            // 8, iOS at least 90) warns about inflated readings. Real 82 vs iOS 88 (delta 6)
            // matches none of the first three rules and lands in the final info branch.
            if (realHealthPct > 0 && iosReportedPct > 0) {
                when {
                    // A delta of 8–9 with iOS below 90 does not match here, even though the
                    // battery row tone is already "w" for any delta of 8 or more.
                    pctDeltaVsIos >= 10 || (pctDeltaVsIos >= 8 && iosReportedPct >= 90) -> {
                        concWarn.add(
                            if (isVi) {
                                "Lưu ý pin: Dung lượng thực tế đo được ${realHealthPct}%$batMetaSuffix, " +
                                    "lệch $pctDeltaVsIos% so với mức tối đa trên Cài đặt iOS ($iosReportedPct%) " +
                                    "— bản thân iOS dưới 85% chỉ hiển thị tương đối cho tới khi báo Bảo trì pin, nhưng lệch tới " +
                                    "$pctDeltaVsIos% cần lưu ý khả năng pin báo ảo / kích phần trăm"
                            } else {
                                "Battery Note: Measured capacity is ${realHealthPct}%$batMetaSuffix " +
                                    "($pctDeltaVsIos% delta vs iOS Settings ${iosReportedPct}%) " +
                                    "— below 85% iOS shows an estimate until Service is triggered, and a " +
                                    "$pctDeltaVsIos% gap may indicate inflated battery readings"
                            },
                        )
                    }
                    // Reached only when the delta rule missed, so a degraded battery with a large
                    // delta gets the delta warning instead of this one.
                    realHealthPct < 80 -> {
                        concWarn.add(
                            if (isVi) {
                                "Lưu ý pin: Dung lượng thực tế đo được ${realHealthPct}%$batMetaSuffix, " +
                                    "lệch $pctDeltaVsIos% so với Cài đặt iOS ($iosReportedPct%) — pin đã chai dưới 80% (ngưỡng báo Bảo trì pin)"
                            } else {
                                "Battery Note: Measured capacity is ${realHealthPct}%$batMetaSuffix " +
                                    "($pctDeltaVsIos% delta vs iOS Settings ${iosReportedPct}%) — degraded below 80% (Service threshold)"
                            },
                        )
                    }
                    // Both figures at 85 or above and at most 3 points apart give a plain info
                    // sentence, e.g. real 90 vs iOS 92.
                    realHealthPct >= 85 && iosReportedPct >= 85 && pctDeltaVsIos < 4 -> {
                        concInfo.add(
                            if (isVi) {
                                "Pin thực tế đo được ${realHealthPct}%$batMetaSuffix, lệch $pctDeltaVsIos% so với mức tối đa trên Cài đặt iOS ($iosReportedPct%)"
                            } else {
                                "Measured battery capacity is ${realHealthPct}%$batMetaSuffix ($pctDeltaVsIos% delta vs iOS Settings $iosReportedPct%)"
                            },
                        )
                    }
                    else -> {
                        concInfo.add(
                            if (isVi) {
                                "Pin thực tế đo được ${realHealthPct}%$batMetaSuffix, " +
                                    "lệch $pctDeltaVsIos% so với mức tối đa trên Cài đặt iOS ($iosReportedPct%) " +
                                    "— dưới 85% số hiển thị trên Cài đặt iOS chỉ mang tính tương đối cho đến khi máy báo Bảo trì pin"
                            } else {
                                "Measured battery capacity is ${realHealthPct}%$batMetaSuffix ($pctDeltaVsIos% delta vs iOS Settings $iosReportedPct%) " +
                                    "— below 85%, iOS Settings displays an approximate estimate until Service status appears"
                            },
                        )
                    }
                }
            } else if (realHealthPct > 0) {
                // Without an iOS figure only the measured value decides. Below 80 warns, 80–84
                // adds an info note about the iOS estimate, and 85 or more adds an info prompt to
                // compare with Settings.
                when {
                    realHealthPct < 80 -> {
                        concWarn.add(
                            if (isVi) {
                                "Lưu ý pin: Dung lượng thực tế đo từ mạch pin còn ${realHealthPct}%$batMetaSuffix " +
                                    "— đã dưới ngưỡng 80% (mức báo Bảo trì pin trên Cài đặt iOS)"
                            } else {
                                "Battery Note: Measured capacity is ${realHealthPct}%$batMetaSuffix " +
                                    "— below the 80% threshold (iOS Battery Service level)"
                            },
                        )
                    }
                    realHealthPct < 85 -> {
                        concInfo.add(
                            if (isVi) {
                                "Pin thực tế đo từ mạch pin đạt ${realHealthPct}%$batMetaSuffix — " +
                                    "lưu ý dưới 85% mức hiển thị trong Cài đặt iOS chỉ mang tính tương đối cho đến khi máy báo Bảo trì pin"
                            } else {
                                "Measured battery capacity is ${realHealthPct}%$batMetaSuffix — below 85%, " +
                                    "iOS Settings displays an approximate estimate until Service status appears"
                            },
                        )
                    }
                    else -> {
                        concInfo.add(
                            if (isVi) {
                                "Pin thực tế đo từ mạch pin đạt ${realHealthPct}%$batMetaSuffix " +
                                    "(đối chiếu thêm với % Dung lượng tối đa trong Cài đặt > Pin)"
                            } else {
                                "Measured battery capacity is ${realHealthPct}%$batMetaSuffix " +
                                    "(compare with Maximum Capacity in Settings > Battery)"
                            },
                        )
                    }
                }
            }

            // Three or more restarts add a warning here as well, matching the "w" tone of the
            // system row.
            if (resetCount >= 3) {
                concWarn.add(if (isVi) "Có $resetCount lần khởi động lại bất thường" else "Detected $resetCount abnormal restarts")
            }

            // Any fail sentence forces FAIL even when warnings exist. Info sentences alone keep
            // PASS.
            val level = when {
                concFail.isNotEmpty() -> ConclusionLevel.FAIL
                concWarn.isNotEmpty() -> ConclusionLevel.WARN
                else -> ConclusionLevel.PASS
            }
            // Sentences are joined with ". " and end with a period; e.g. fail ["A"] and warn ["B"]
            // give "A. B.". Warn-only and info-only results start with a fixed reassurance
            // sentence, and an empty set gives the clean sentence alone.
            val detail = when {
                concFail.isNotEmpty() -> (concFail + concWarn + concInfo).joinToString(". ") + "."
                concWarn.isNotEmpty() -> (listOf(if (isVi) "Phần cứng và linh kiện cơ bản ổn" else "Core hardware and components look healthy") + concWarn + concInfo).joinToString(". ") + "."
                concInfo.isNotEmpty() -> (listOf(if (isVi) "Phần cứng, mã Serial linh kiện và nhật ký hệ thống đều sạch" else "Hardware, component serials, and system logs are clean") + concInfo).joinToString(". ") + "."
                else -> if (isVi) "Phần cứng, mã Serial linh kiện và nhật ký hệ thống đều sạch." else "Hardware, component serials, and system logs are clean."
            }

            // The first four rows are always present in this order. Optional rows follow only when
            // their source fields are non-empty, and the component and system rows always close
            // the list.
            val rows = mutableListOf<ResultRow>(
                ResultRow(if (isVi) "Mẫu máy" else "Device Model", listOfNotNull(deviceDisplay, storageText.takeIf { it != "—" }, colorText.takeIf { it.isNotEmpty() }).joinToString(" · "), "g"),
                ResultRow("IMEI / Serial", "$imeiText${if (imei2Text.isNotBlank()) " · IMEI2: $imei2Text" else ""} / $serialText", "n"),
                ResultRow("iCloud · Find My & MDM", icloudStatus, icloudTone),
                ResultRow(if (isVi) "Pin thực tế vs Cài đặt iOS" else "Real Battery vs iOS Settings", batteryStatus, batteryTone),
            )
            val iccidV = ts.optString("iccid", "").trim()
            val iccid2V = ts.optString("iccid2", "").trim()
            // Either ICCID alone is enough for the row; a missing one is left out rather than
            // shown blank.
            if (iccidV.isNotEmpty() || iccid2V.isNotEmpty()) {
                val parts = listOfNotNull(
                    if (iccidV.isNotEmpty()) "ICCID: $iccidV" else null,
                    if (iccid2V.isNotEmpty()) "ICCID2: $iccid2V" else null,
                )
                rows.add(ResultRow(if (isVi) "SIM & Số ICCID" else "SIM & ICCID", parts.joinToString(" · "), "n"))
            }

            val bbVerV = ts.optString("basebandVersion", "").trim()
            val bbStatusV = ts.optString("basebandStatus", "").trim()
            if (bbVerV.isNotEmpty() || bbStatusV.isNotEmpty()) {
                // Any non-empty status lacking "BBInfoAvailable" (compared case-insensitively)
                // counts as abnormal. An empty status is never abnormal, even when only a version
                // is present.
                val bbAbnormal = bbStatusV.isNotEmpty() && !bbStatusV.contains("BBInfoAvailable", ignoreCase = true)
                // The final "ready" text is reached only when no version is set and the status
                // contains the marker.
                val bbText = when {
                    bbAbnormal && bbVerV.isNotEmpty() ->
                        if (isVi) "Modem $bbVerV · bất thường mạch sóng" else "Modem $bbVerV · baseband anomaly"
                    bbAbnormal -> if (isVi) "Không đọc được mạch sóng di động" else "Unable to read cellular baseband"
                    bbVerV.isNotEmpty() ->
                        if (isVi) "Modem $bbVerV · bình thường" else "Modem $bbVerV · normal"
                    else -> if (isVi) "Mạch sóng di động sẵn sàng" else "Cellular baseband ready"
                }
                rows.add(
                    ResultRow(
                        if (isVi) "Mạch sóng di động" else "Cellular Baseband",
                        bbText,
                        when {
                            // Only an abnormal status gives the row "e"; every other case gives
                            // "g".
                            bbAbnormal -> "e"
                            else -> "g"
                        },
                    ),
                )
            }

            // The lk "mlb" value is used only when ts has no mlbSerial key at all; an empty
            // mlbSerial in ts is kept as empty.
            val mlbSerial = ts.optString("mlbSerial", lk.optString("mlb", "")).trim()
            val wifiSerial = ts.optString("wifiSerial", "").trim()
            // An iOS version alone is enough to add this row.
            if (mlbSerial.isNotEmpty() || iosText.isNotEmpty() || wifiSerial.isNotEmpty()) {
                rows.add(
                    ResultRow(
                        k = if (isVi) "iOS & Bo mạch chủ (MLB)" else "iOS & Logic Board (MLB)",
                        v = listOfNotNull(
                            if (iosText.isNotEmpty()) "iOS $iosText" else null,
                            if (mlbSerial.isNotEmpty()) "MLB: $mlbSerial" else null,
                            if (wifiSerial.isNotEmpty()) "WiFi SN: $wifiSerial" else null,
                        ).joinToString(" · "),
                        "n",
                    ),
                )
            }

            // Same precedence: serialPanel is read only when lk has no manHinh key.
            val displaySerial = lk.optString("manHinh", lk.optString("serialPanel", "")).trim()
            if (displaySerial.isNotEmpty()) {
                rows.add(ResultRow(if (isVi) "SN Màn hình" else "Display Serial", displaySerial, "g"))
            }

            val batterySerial = lk.optString("pin", "").trim()
            if (batterySerial.isNotEmpty()) {
                rows.add(ResultRow(if (isVi) "SN Quả Pin" else "Battery Serial", batterySerial, "g"))
            }

            val camSau = lk.optString("cameraSau", "").trim()
            val camGocRong = lk.optString("cameraGocRong", "").trim()
            val camTele = lk.optString("cameraTele", "").trim()
            val camTruoc = lk.optString("cameraTruoc", "").trim()
            // Each camera serial gets its own label, and only non-empty ones are kept. If all four
            // are empty the row is skipped.
            val cameraSerials = listOfNotNull(
                if (camSau.isNotEmpty()) "${if (isVi) "Sau: " else "Rear: "}$camSau" else null,
                if (camGocRong.isNotEmpty()) "${if (isVi) "Rộng: " else "Ultra-Wide: "}$camGocRong" else null,
                if (camTele.isNotEmpty()) "Tele: $camTele" else null,
                if (camTruoc.isNotEmpty()) "${if (isVi) "Trước: " else "Front: "}$camTruoc" else null,
            )
            if (cameraSerials.isNotEmpty()) {
                rows.add(
                    ResultRow(
                        k = if (isVi) "SN Cụm Camera" else "Camera Module Serials",
                        v = cameraSerials.joinToString(" · "),
                        tone = "g",
                    ),
                )
            }

            val irCamera = lk.optString("cameraIR", "").trim()
            val dotProjector = lk.optString("dotProjector", "").trim()
            val lidar = lk.optString("lidar", "").trim()
            val proximity = lk.optString("tiemCan", "").trim()
            // Same pattern for the IR, dot, LiDAR and proximity serials, all shown with tone "g".
            val faceIdLidarSerials = listOfNotNull(
                if (irCamera.isNotEmpty()) "IR: $irCamera" else null,
                if (dotProjector.isNotEmpty()) "Dot: $dotProjector" else null,
                if (lidar.isNotEmpty()) "LiDAR: $lidar" else null,
                if (proximity.isNotEmpty()) "${if (isVi) "Tiệm cận: " else "Proximity: "}$proximity" else null,
            )
            if (faceIdLidarSerials.isNotEmpty()) {
                rows.add(
                    ResultRow(
                        k = if (isVi) "SN Face ID · LiDAR · Tiệm cận" else "Face ID · LiDAR · Proximity Serials",
                        v = faceIdLidarSerials.joinToString(" · "),
                        tone = "g",
                    ),
                )
            }

            // These two rows are appended unconditionally and reuse the status and tone computed
            // earlier.
            rows.add(ResultRow(if (isVi) "Xác thực linh kiện" else "Component Verification", componentStatus, componentTone))
            rows.add(ResultRow(if (isVi) "Lỗi hệ thống (sập nguồn / khởi động lại)" else "System Logs (Crashes / Restarts)", systemErrorsText, systemErrorTone))

            // The system-error part is always present, even at zero, while the battery part
            // appears only with a positive measured health, e.g. "Battery 85% · System errors 0".
            val summary = if (isVi) {
                listOfNotNull(
                    if (realHealthPct > 0) "Pin ${realHealthPct}%" else null,
                    if (panicCount > 0) "Lỗi hệ thống ×$panicCount" else "Lỗi hệ thống 0",
                ).joinToString(" · ")
            } else {
                listOfNotNull(
                    if (realHealthPct > 0) "Battery ${realHealthPct}%" else null,
                    if (panicCount > 0) "System errors ×$panicCount" else "System errors 0",
                ).joinToString(" · ")
            }

            // Every result built here is marked uploaded = false and isTentative = true. productType
            // gets the raw productType rather than modelCodeStr. serverReportUrl is normalizeServerUrl
            // applied to optNullableString over the serverReportUrl, reportUrl and shareUrl keys.
            return CheckResultDisplay(
                resultId = resultId,
                savedAt = nowIso(),
                uploaded = false,
                isTentative = true,
                conclusionLevel = level,
                conclusionText = detail,
                summary = summary,
                modelDisplay = deviceDisplay,
                productType = rawProductType,
                storageText = storageText,
                colorText = colorText,
                iosVersion = iosText,
                imei = imeiText,
                imei2 = imei2Text,
                serial = serialText,
                icloudText = icloudStatus,
                icloudTone = icloudTone,
                batteryText = batteryStatus,
                batteryTone = batteryTone,
                componentsText = componentStatus,
                componentsTone = componentTone,
                systemErrorText = systemErrorsText,
                systemErrorTone = systemErrorTone,
                rows = rows,
                checkMode = modeFromPayload(payload),
                bootCapture = payload.optString("bootCapture", ""),
                internalNote = optNullableString(payload, "internalNote"),
                serverReportUrl = normalizeServerUrl(optNullableString(payload, "serverReportUrl", "reportUrl", "shareUrl")),
            )
        }
    

        // Mode lấy từ payload.mode; thiếu thì syslogEntries > 0 = full, còn lại quick.
        private fun modeFromPayload(payload: JSONObject): String {
            // Lowercasing lets "Full" or "QUICK" match. Any other value, or none, falls through to
            // inference; for example, mode "deep" with 3 syslogEntries gives "full".
            val m = payload.optString("mode", "").lowercase()
            if (m == "quick" || m == "full") return m
            val syslog = payload.optJSONArray("syslogEntries")
            // A missing syslogEntries array and an empty one both count as zero, which gives
            // "quick".
            return if ((syslog?.length() ?: 0) > 0) "full" else "quick"
        }

        // Mode lấy từ item.mode; thiếu thì suy ra từ cấu trúc:
        // bootReport có soDoanBoot > 0 HOẶC doanMoiNhat, hoặc forensicReport.bootFindings tồn tại = full.
        private fun modeFromHistoryItem(item: JSONObject): String {
            val m = item.optString("mode", "").lowercase()
            if (m == "quick" || m == "full") return m
            val boot = item.optJSONObject("bootReport")
            // A JSON null doanMoiNhat counts as absent. So {soDoanBoot: 0, doanMoiNhat: null}
            // gives no boot evidence, while soDoanBoot 2 alone is enough.
            val hasBoot = boot != null && (
                boot.optInt("soDoanBoot", 0) > 0 ||
                (boot.has("doanMoiNhat") && !boot.isNull("doanMoiNhat"))
            )
            val forensic = item.optJSONObject("forensicReport")
            val hasBootFindings = forensic != null && forensic.has("bootFindings") && !forensic.isNull("bootFindings")
            // Either boot evidence or a non-null bootFindings switches the result to "full"; both
            // missing means "quick".
            return if (hasBoot || hasBootFindings) "full" else "quick"
        }

        /**
         * Xây dựng CheckResultDisplay từ serverResp của server.
         */
        fun fromServerResponse(
            ctx: Context,
            payload: JSONObject,
            serverResp: JSONObject,
            resultId: String
        ): CheckResultDisplay {
            // Only the exact code "vi" selects Vietnamese text; every other locale code gets
            // English.
            return fromServerResponse(payload, serverResp, resultId, AppLocale.resolveEffectiveCode(ctx) == "vi")
        }

        fun fromServerResponse(
            payload: JSONObject,
            serverResp: JSONObject,
            resultId: String,
            isVi: Boolean = true
        ): CheckResultDisplay {
            // The local result is built first because it is the base for every field the server
            // leaves out, including identity fields such as model, IMEI, storage and checkMode.
            val localBase = computeLocalTentative(payload, resultId, isVi)
            
            val serverRows = parseRows(serverResp.optJSONArray("rows"), isVi)
            val serverConclusion = serverResp.optString("conclusion", "").trim()
            val serverSummary = serverResp.optString("summary", "").trim()
            // The blank checks below use the sanitized texts, so a server conclusion that
            // sanitizes to blank falls back to the local text.
            val cleanServerConclusion = sanitizeDisplayText(serverConclusion, isVi)
            val cleanServerSummary = sanitizeDisplayText(serverSummary, isVi)

            // deriveConclusionLevel receives the local level as its third argument, and its result
            // then goes through softenPanicOnlyFail together with the server's forensicReport
            // (null when that key is missing).
            val finalConclusionLevel = softenPanicOnlyFail(
                deriveConclusionLevel(cleanServerConclusion, serverRows, localBase.conclusionLevel),
                cleanServerConclusion,
                serverRows,
                serverResp.optJSONObject("forensicReport")
            )
            val finalConclusionText = if (cleanServerConclusion.isNotBlank()) cleanServerConclusion
                else localBase.conclusionText.replace(" (tạm)", "").replace(" (tentative)", "")
            val finalSummary = if (cleanServerSummary.isNotBlank()) cleanServerSummary else localBase.summary

            // Rows are replaced as a whole, never merged. An empty or missing server array keeps
            // every local row.
            val finalRows = if (serverRows.isNotEmpty()) serverRows else localBase.rows
            // Matching ignores case and takes the first hit in row order, so the row order decides
            // which row is used when several match.
            val serverComp = finalRows.firstOrNull { it.k.contains("Xác thực", true) || it.k.contains("Linh kiện", true) || it.k.contains("Component", true) || it.k.contains("Verification", true) }
            val finalCompText = serverComp?.v ?: localBase.componentsText
            val finalCompTone = serverComp?.tone ?: localBase.componentsTone

            val serverOnline = finalRows.firstOrNull { it.k.contains("Tra Online", true) || it.k.contains("Online Check", true) }
            // Online-check rows are excluded here so that a key such as "iCloud Online Check" is
            // not taken as the iCloud row itself.
            val serverIcloud = finalRows.firstOrNull { 
                (it.k.contains("iCloud", true) || it.k.contains("Account", true)) && 
                !(it.k.contains("Tra Online", true) || it.k.contains("Online Check", true))
            }
            val finalIcloudText = serverIcloud?.v ?: localBase.icloudText
            // The tone merges both rows by severity. For example, online "w" with iCloud "g" gives
            // "w", and "e" on either row wins over everything. If neither row has "e" or "w", the
            // iCloud row's tone is used before the online row's.
            val finalIcloudTone = when {
                serverOnline?.tone == "e" || serverIcloud?.tone == "e" -> "e" // Ưu tiên Đỏ
                serverOnline?.tone == "w" || serverIcloud?.tone == "w" -> "w" // Rồi đến Vàng
                serverIcloud != null -> serverIcloud.tone
                serverOnline != null -> serverOnline.tone
                else -> localBase.icloudTone
            }

            // The forensic JSON comes only from the server. When the server sends none, the field
            // becomes empty instead of keeping the local value.
            val srvForensic = serverResp.optJSONObject("forensicReport")
            // Lookup order is server, then payload, then (in the copy below) the local JSON.
            val srvManualChecks = serverResp.optJSONObject("manualChecks") ?: payload.optJSONObject("manualChecks")
            val srvCosmeticInput = serverResp.optJSONObject("cosmeticInput") ?: payload.optJSONObject("cosmeticInput")
            // The internal note falls back from the server to the payload to the local value, and
            // a blank value counts as missing at each step.
            val srvInternalNote = optNullableString(serverResp, "internalNote")
                .ifBlank { optNullableString(payload, "internalNote") }
                .ifBlank { localBase.internalNote }
            // Server keys are tried in the listed order before the shorter payload key list.
            // Whichever value wins is passed through normalizeServerUrl.
            val srvReportUrl = normalizeServerUrl(
                optNullableString(serverResp, "serverReportUrl", "reportUrl", "shareUrl", "publicUrl", "url")
                    .ifBlank { optNullableString(payload, "serverReportUrl", "reportUrl", "shareUrl") }
                    .ifBlank { localBase.serverReportUrl }
            )

            // uploaded is set to true here, while isTentative keeps the local value.
            return localBase.copy(
                uploaded = true,
                conclusionLevel = finalConclusionLevel,
                conclusionText = finalConclusionText,
                summary = finalSummary,
                icloudText = finalIcloudText,
                icloudTone = finalIcloudTone,
                componentsText = finalCompText,
                componentsTone = finalCompTone,
                forensicReportJson = srvForensic?.toString() ?: "",
                manualChecksJson = srvManualChecks?.toString() ?: localBase.manualChecksJson,
                cosmeticInputJson = srvCosmeticInput?.toString() ?: localBase.cosmeticInputJson,
                internalNote = srvInternalNote,
                serverReportUrl = srvReportUrl,
                rows = finalRows
            )
        }

        /**
         * Adapter cho HistoryScreen - chuyển từ history item JSON sang CheckResultDisplay
         */
        fun fromHistoryItem(ctx: Context, item: JSONObject): CheckResultDisplay =
            fromHistoryItem(item, AppLocale.resolveEffectiveCode(ctx) == "vi")

        fun fromHistoryItem(item: JSONObject, isVi: Boolean = true): CheckResultDisplay {
            // Each value tries a second key when the first is absent, for example "id" when there
            // is no "resultId", and "savedAt" when there is no "at".
            val resultId = item.optString("resultId", item.optString("id", ""))
            val checkedAt = item.optString("at", item.optString("savedAt", ""))
            val rawModel = item.optString("model", "")
            // The mapped name is used for display, while the raw value is kept unchanged as
            // productType.
            val modelStr = PhoneIdConfig.mapModelDisplay(rawModel)
            // Blank or missing identifiers are shown as an em dash.
            val imei = item.optString("imei", "").ifBlank { "—" }
            val serial = item.optString("serial", "").ifBlank { "—" }
            
            val conclusion = item.optString("conclusion", "").trim()
            val summary = item.optString("summary", "").trim()
            val cleanConclusion = sanitizeDisplayText(conclusion, isVi)
            val cleanSummary = sanitizeDisplayText(summary, isVi)
            
            val rows = parseRows(item.optJSONArray("rows"), isVi)
            
            // History items have no local base, so PASS is the fallback level passed to
            // deriveConclusionLevel.
            val conclusionLevel = softenPanicOnlyFail(
                deriveConclusionLevel(cleanConclusion, rows, ConclusionLevel.PASS),
                cleanConclusion,
                rows,
                item.optJSONObject("forensicReport")
            )

            // Returns the first row whose k contains any of the keywords, ignoring case. The order
            // of the keywords gives no priority; only the row order does.
            fun find(kws: List<String>): ResultRow? = rows.firstOrNull { r -> kws.any { kw -> r.k.contains(kw, true) } }
            val icloudRow = find(listOf("iCloud", "Kích hoạt", "Activation", "Account"))
            val battRow = find(listOf("Pin", "Battery"))
            val compRow = find(listOf("Xác thực", "Màn hình", "Linh kiện", "Component", "Display", "Verification"))
            val systemErrorRow = find(listOf("Lỗi hệ thống", "ResetCounter", "System", "Stability", "Crash"))
            val modelRow = find(listOf("Mẫu máy", "Device Model"))

            val pending = if (isVi) "Xem chi tiết bên dưới" else "See details below"
            val checked = if (isVi) "Đã kiểm tra" else "Inspected"
            val none = if (isVi) "Không có" else "None"

            // The conclusion falls back to the summary, then to the localized "Inspected" text.
            val finalConclusion = cleanConclusion.ifBlank { cleanSummary.ifBlank { checked } }
            // Dung lượng: từ dòng Mẫu máy, rồi dòng Serial, rồi nandInfo.capacityGb, không có thì "—".
            val rawModelVal = modelRow?.v
            val extractedCapacity = (if (rawModelVal != null) {
                // Matches 2–4 digits, at most one whitespace character, then GB or TB. For
                // example, "Pro Max 256 GB" gives "256 GB" and "1TB" gives no match because it has
                // only one digit. Here the single whitespace is normalized to a plain space; the
                // Serial fallback does not do this.
                Regex("(\\d{2,4})\\s?(GB|TB)", RegexOption.IGNORE_CASE).find(rawModelVal)?.value?.replace(Regex("\\s+"), " ")
            } else null)
                ?: rows.firstNotNullOfOrNull { r -> if (r.k.contains("Serial", true)) Regex("(\\d{2,4})\\s?(GB|TB)", RegexOption.IGNORE_CASE).find(r.v)?.value else null }
                ?: run {
                    val nandInfo = item.optJSONObject("forensicReport")?.optJSONObject("verification")?.optJSONObject("nandInfo")
                    val cap = nandInfo?.optInt("capacityGb", 0) ?: 0
                    // A capacity of 2048 gives "2 TB", 1536 gives "1536 GB", and 0 or a missing
                    // nandInfo gives "—".
                    if (nandInfo != null && cap > 0) if (cap >= 1024 && cap % 1024 == 0) "${cap/1024} TB" else "$cap GB" else "—"
                }

            // History results use fixed defaults. colorText, iosVersion and imei2 are empty, a missing
            // row shows the pending text with tone "n", and missing errors show "None"/"Không có"
            // with tone "g".
            return CheckResultDisplay(
                resultId = resultId,
                savedAt = checkedAt,
                uploaded = true,
                isTentative = false,
                conclusionLevel = conclusionLevel,
                conclusionText = finalConclusion,
                summary = cleanSummary,
                modelDisplay = modelStr,
                productType = rawModel,
                storageText = extractedCapacity,
                colorText = "",
                iosVersion = "",
                imei = imei,
                imei2 = "",
                serial = serial,
                icloudText = icloudRow?.v ?: pending,
                icloudTone = icloudRow?.tone ?: "n",
                batteryText = battRow?.v ?: pending,
                batteryTone = battRow?.tone ?: "n",
                componentsText = compRow?.v ?: pending,
                componentsTone = compRow?.tone ?: "n",
                systemErrorText = systemErrorRow?.v ?: none,
                systemErrorTone = systemErrorRow?.tone ?: "g",
                rows = rows,
                forensicReportJson = item.optJSONObject("forensicReport")?.toString() ?: "",
                checkMode = modeFromHistoryItem(item),
                manualChecksJson = item.optJSONObject("manualChecks")?.toString()
                    ?: item.optJSONObject("raw")?.optJSONObject("manualChecks")?.toString() ?: "",
                cosmeticInputJson = item.optJSONObject("cosmeticInput")?.toString()
                    ?: item.optJSONObject("raw")?.optJSONObject("cosmeticInput")?.toString() ?: "",
                internalNote = optNullableString(item, "internalNote")
                    .ifBlank { optNullableString(item.optJSONObject("raw"), "internalNote") },
                serverReportUrl = normalizeServerUrl(
                    optNullableString(item, "serverReportUrl", "reportUrl", "shareUrl", "publicUrl", "url")
                        .ifBlank { optNullableString(item.optJSONObject("raw"), "serverReportUrl", "reportUrl", "shareUrl") }
                )
            )
        }

        /**
         * Context convenience overload that turns the app locale into isVi with the same "vi"
         * test.
         */
        fun parseRows(ctx: Context, arr: JSONArray?): List<ResultRow> =
            parseRows(arr, AppLocale.resolveEffectiveCode(ctx) == "vi")
    

        /**
         * Each helper here is a pure function of its arguments. Apart from nowIso() in the demo
         * builder, none of them reads or writes shared state.
         */
        // ---------------------------------------------------------------------
        // parseRows — chuyển JSONArray thành List<ResultRow>, bỏ qua dòng rỗng.
        // ---------------------------------------------------------------------
        fun parseRows(arr: JSONArray?, isVi: Boolean = true): List<ResultRow> {
            // A null array gives an empty list, so callers never need a null check on rows.
            if (arr == null) return emptyList()
            val out = ArrayList<ResultRow>()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects, such as numbers, strings or JSON null, are
                // skipped without stopping the loop. The output can therefore be shorter than
                // arr.length().
                val o = arr.optJSONObject(i) ?: continue
                // Key and value both go through sanitizeDisplayText with the same language flag
                // before the emptiness check. Text that sanitizes to nothing is therefore treated
                // as missing.
                val k = sanitizeDisplayText(o.optString("k", ""), isVi)
                val v = sanitizeDisplayText(o.optString("v", ""), isVi)
                // A missing tone defaults to "n". The rest of this class reads "e" as an error row
                // and "w" as a warning row. Any other value, including "g" and "n", counts as
                // neither.
                val t = o.optString("tone", "n")
                // A row is dropped only when both sides are empty. A row with a key but no value,
                // or a value but no key, is kept.
                if (k.isEmpty() && v.isEmpty()) continue
                out.add(ResultRow(k, v, t))
            }
            return out
        }

        /**
         * Hạ một kết luận FAIL xuống WARN khi mọi dòng lỗi chỉ là chỉ báo panic / khởi động lại /
         * ổn định hệ thống, forensic không có bản ghi panic khớp và câu kết luận không nêu lỗi nào khác.
         * Các trường hợp còn lại giữ nguyên cấp gốc.
         */
        fun softenPanicOnlyFail(
            level: ConclusionLevel,
            conclusion: String,
            rows: List<ResultRow>,
            forensic: JSONObject?
        ): ConclusionLevel {
            // Only FAIL can be changed. PASS, WARN and any other level come back as they were.
            if (level != ConclusionLevel.FAIL) return level

            // Only error-tone rows decide this case. Warning and neutral rows never stop the
            // downgrade.
            val errRows = rows.filter { it.tone == "e" }
            // Only the key text k is matched, case-insensitively, in Vietnamese or English. The
            // value text is never checked. With no error rows this is false, so a FAIL that came
            // from conclusion keywords alone is never softened.
            val onlyPanicOrRestart = errRows.isNotEmpty() && errRows.all { row ->
                row.k.contains("Panic", ignoreCase = true) ||
                row.k.contains("sập", ignoreCase = true) ||
                row.k.contains("Reset", ignoreCase = true) ||
                row.k.contains("lỗi hệ thống", ignoreCase = true) ||
                row.k.contains("khởi động lại", ignoreCase = true) ||
                row.k.contains("system error", ignoreCase = true) ||
                row.k.contains("system logs", ignoreCase = true) ||
                row.k.contains("system stability", ignoreCase = true) ||
                row.k.contains("crash", ignoreCase = true) ||
                row.k.contains("abnormal restart", ignoreCase = true)
            }

            // A single error row whose key matches none of the keywords, for example a battery or
            // account error, keeps the FAIL.
            if (!onlyPanicOrRestart) return level

            // A null forensic object, a missing panicReport or a missing matches array all give a
            // count of 0. In each case the downgrade can still go ahead.
            val panicReport = forensic?.optJSONObject("panicReport")
            val panicMatchCount = panicReport?.optJSONArray("matches")?.length() ?: 0
            if (panicMatchCount > 0) return level // có bản ghi panic thực tế thì giữ nguyên mức

            // Lowercasing lets the listed lowercase phrases match whatever casing the conclusion
            // uses, such as "Failed Verification".
            val lowerText = conclusion.lowercase()
            val otherErrors = listOf(
                "không đạt", "không qua xác thực", "hardware alert", "integrity anomaly",
                "failed (", "failed verification", "critical hardware fault", "tampering"
            )
            // These phrases point to failures other than a panic. If any one appears, the FAIL
            // stands even when every error row is panic-related.
            if (otherErrors.any { lowerText.contains(it) }) {
                return level
            }

            // Example: one row ("Kernel Panic", "…", "e"), forensic panicReport.matches = [] and
            // the conclusion "Review needed: restarts seen". The error row matches "Panic", there
            // are 0 matches and none of the phrases above appear, so the result is WARN.
            return ConclusionLevel.WARN
        }

        /**
         * Suy ra mức kết luận từ tone các dòng và từ khóa (VI + EN) trong câu kết luận.
         */
        fun deriveConclusionLevel(
            conclusionText: String,
            rows: List<ResultRow>,
            fallback: ConclusionLevel
        ): ConclusionLevel {
            // Every keyword below is lowercase, so matching against the lowercased text ignores
            // the case of the input.
            val stat = conclusionText.lowercase()

            // 1. Kiểm tra các dòng dữ liệu trước
            if (rows.any { it.tone == "e" }) return ConclusionLevel.FAIL

            // 2. Xử lý logic kết luận
            val isFail = stat.contains("không đạt") || stat.contains("hardware alert") || 
                         stat.contains("bản ghi sập nguồn") || stat.contains("bản ghi lỗi") || 
                         stat.contains("không qua xác thực") || stat.contains("integrity anomaly") || 
                         stat.contains("failed (") || stat.contains("failed verification") || 
                         stat.contains("system crash log") || stat.contains("system crash record") || 
                         stat.contains("critical hardware fault") || stat.contains("high risk warning")

            // Fail keywords are checked before the pass keywords on purpose. "không đạt" contains
            // the pass keyword "đạt", so checking PASS first would turn an explicit fail sentence
            // into PASS.
            if (isFail) return ConclusionLevel.FAIL

            // A single "w"-tone row is enough for WARN, whatever the conclusion says. Some
            // keywords are partial: "nghi " needs its trailing space, and "mdm" also matches
            // inside longer words.
            val isWarn = rows.any { it.tone == "w" } || 
                         stat.contains("lưu ý") || stat.contains("cần xem") || stat.contains("cảnh báo") || 
                         stat.contains("note:") || stat.contains("reminder") || stat.contains("review needed") || 
                         stat.contains("review note") || stat.contains("warning") || stat.contains("nghi ") || 
                         stat.contains("kích phần trăm") || stat.contains("đang còn đăng nhập icloud") || 
                         stat.contains("quản lý từ xa") || stat.contains("bất thường") || stat.contains("cân nhắc") || 
                         stat.contains("không khớp") || stat.contains("abnormal") || stat.contains("mismatch") || 
                         stat.contains("signed in") || stat.contains("find my on") || stat.contains("mdm")

            // Warning is checked before pass because sentences often hold both kinds of keyword.
            // The Vietnamese demo text contains "ổn" but also "lưu ý", and the English demo text
            // contains "healthy" but also "reminder". Both therefore come out as WARN, which
            // agrees with their stored conclusionLevel.
            if (isWarn) return ConclusionLevel.WARN

            // These are plain substring checks, so any sentence that contains "đạt" counts as a
            // pass. That includes "Pin đo thực tế đạt 83%", once no fail or warn keyword has
            // matched first.
            val isPass = stat.contains("đạt") || stat.contains("sạch") || stat.contains("ổn") || 
                         stat.contains("passed") || stat.contains("clean") || stat.contains("healthy")

            // If no tone or keyword matches, as with an empty conclusion and no "e" or "w" rows,
            // the caller's fallback is returned unchanged.
            if (isPass) return ConclusionLevel.PASS

            // 3. Fallback nếu không nhận diện được từ khóa nào
            return fallback
        }

        /** Tạo Báo cáo MẪU. */
        fun createDemoSampleReport(langCode: String): CheckResultDisplay {
            // The comparison is exact and case-sensitive. Only "vi" picks Vietnamese; "VI",
            // "vi-VN" and every other code fall through to English.
            return if (langCode == "vi") {
                // Every field is a constant except savedAt, which nowIso() fills at each
                // call. Two samples built at different moments can therefore differ in their
                // timestamp. icloudTone and the iCloud row are "w", which matches the WARN
                // conclusion level; the other summary tones are "g".
                CheckResultDisplay(
                    resultId = "demo-sample-001", savedAt = nowIso(), uploaded = true, isTentative = false,
                    conclusionLevel = ConclusionLevel.WARN,
                    conclusionText = "Phần cứng, mã Serial linh kiện và nhật ký hệ thống ổn định. Lưu ý iCloud: Máy mẫu đang còn đăng nhập iCloud (d•••••@example.com, Find My đang bật). Pin đo thực tế đạt 83% (3588/4323 mAh, 512 lần sạc), lệch 3% so với Cài đặt iOS (86%).",
                    summary = "Pin 83% thực / 86% iOS · 512 lần sạc · Ổn định hệ thống: Sạch",
                    modelDisplay = "iPhone 14 Pro Max (MQ9U3LL/A)", productType = "iPhone15,3", storageText = "256 GB", colorText = "Space Black", iosVersion = "18.1", imei = "350000001234567", imei2 = "350000007654321",
                    serial = "DEMO4X9Q2M", icloudText = "Đang đăng nhập iCloud (d•••••@example.com · Find My bật)", icloudTone = "w",
                    batteryText = "Thực tế 83% · Cài đặt iOS 86% (lệch 3%) · 512 lần sạc · 3588/4323 mAh", batteryTone = "g",
                    componentsText = "Khớp (4/4 linh kiện đạt xác thực khởi động)", componentsTone = "g",
                    systemErrorText = "Sạch (0 sự cố khởi động lại bất thường)", systemErrorTone = "g",
                    rows = listOf(
                        ResultRow("Định danh phần cứng", "IMEI: 350000001234567 · IMEI2: 350000007654321 · Serial: DEMO4X9Q2M", "g"),
                        ResultRow("HĐH & Bo mạch chủ (MLB)", "iOS 18.1 · MLB: F3X241011AB0G9FD (SX: 2023-03-08 · Tuần 10/2023)", "n"),
                        ResultRow("iCloud · Find My & MDM", "Đang đăng nhập iCloud (d•••••@example.com · Find My bật) · MDM: Không", "w"),
                        ResultRow("Pin thực tế vs Cài đặt iOS", "Thực tế 83% · Cài đặt iOS 86% (lệch 3%) · 512 lần sạc · 3588/4323 mAh · 31.2°C · 4120 mV", "g"),
                        ResultRow("SN Màn hình", "G9N3094QGPMPQCLA8 (SX: 2023-03-01) · Khớp năm MLB", "g"),
                        ResultRow("SN Quả Pin", "F8Y30821BR713X886 (SX: 2023-02-22) · Khớp năm MLB", "g"),
                        ResultRow("SN Cụm Camera", "Sau: DN83091CNBDQ1NMDG · Rộng: GCF3085BDKJ02J04H · Tele: GCF3092A4P1KGRP56 · Trước: DNM308798UNQ7H52R", "g"),
                        ResultRow("Cụm Face ID · LiDAR · Tiệm cận", "IR: DN8309503GPQ1QC7V · LiDAR: DN830843CNBQ7PWKP · Tiệm cận: FWP30781ASAQ948AV", "g"),
                        ResultRow("Xác thực linh kiện khởi động", "Đạt 4/4 (Display, Battery, Camera, Biometric)", "g"),
                        ResultRow("Độ ổn định hệ thống", "0 sự cố hệ thống · 0 lần khởi động lại bất thường", "g")
                    )
                )
            } else {
                // The English sample uses the same resultId, identifiers and tones as the Vietnamese
                // one. It has the same ten rows in the same order, with only the labels and text
                // translated, so both languages classify the same way.
                CheckResultDisplay(
                    resultId = "demo-sample-001", savedAt = nowIso(), uploaded = true, isTentative = false,
                    conclusionLevel = ConclusionLevel.WARN,
                    conclusionText = "Hardware serials, component verification, and system stability logs look healthy. Reminder: Account sign-in is still active (d•••••@example.com, Find My enabled) — remind the owner to sign out before trade-in or reset. Measured battery capacity is 83% (3588/4323 mAh, 512 cycles), a 3% delta vs iOS Settings (86%) — below 85%, iOS Settings displays an approximate estimate until Service status is triggered.",
                    summary = "Battery 83% real / 86% iOS · 512 cycles · Stability: Clean",
                    modelDisplay = "iPhone 14 Pro Max (MQ9U3LL/A)", productType = "iPhone15,3", storageText = "256 GB", colorText = "Space Black", iosVersion = "18.1", imei = "350000001234567", imei2 = "350000007654321",
                    serial = "DEMO4X9Q2M", icloudText = "Signed in (d•••••@example.com · Find My ON) · MDM: None", icloudTone = "w",
                    batteryText = "Real 83% · iOS Settings 86% (3% delta) · 512 cycles · 3588/4323 mAh", batteryTone = "g",
                    componentsText = "Matched (4/4 verified components)", componentsTone = "g",
                    systemErrorText = "Clean (0 unexpected restart events)", systemErrorTone = "g",
                    rows = listOf(
                        ResultRow("Hardware Identifiers", "IMEI: 350000001234567 · IMEI2: 350000007654321 · Serial: DEMO4X9Q2M", "g"),
                        ResultRow("OS & Logic Board (MLB)", "iOS 18.1 · MLB: F3X241011AB0G9FD (Mfg: 2023-03-08 · Week 10/2023)", "n"),
                        ResultRow("Account & Device Management", "Signed in: d•••••@example.com (Find My ON) · Enterprise MDM: None", "w"),
                        ResultRow("Battery Health Telemetry", "Real 83% · iOS Settings 86% (3% delta) · 512 cycles · 3588/4323 mAh · 31.2°C · 4120 mV", "g"),
                        ResultRow("Display Serial", "G9N3094QGPMPQCLA8 (Mfg: 2023-03-01) · Matches MLB year", "g"),
                        ResultRow("Battery Serial", "F8Y30821BR713X886 (Mfg: 2023-02-22) · Matches MLB year", "g"),
                        ResultRow("Camera Module Serials", "Wide: DN83091CNBDQ1NMDG · Ultra-Wide: GCF3085BDKJ02J04H · Tele: GCF3092A4P1KGRP56 · Front: DNM308798UNQ7H52R", "g"),
                        ResultRow("Biometric · LiDAR · Proximity", "IR: DN8309503GPQ1QC7V · LiDAR: DN830843CNBQ7PWKP · Proximity: FWP30781ASAQ948AV", "g"),
                        ResultRow("Component Boot Verification", "Passed 4/4 (Display, Battery, Camera, Biometric)", "g"),
                        ResultRow("System Stability Logs", "0 critical crash logs · 0 abnormal resets", "g")
                    )
                )
            }
        }
    
    }
}
