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

/**
 * The class has no state or methods of its own; everything is in private companion fields, which
 * only code inside this class can reach. When run top to bottom, the scrub lists depend on their
 * order. If 'kháng thể' came first, 'máy quét kháng thể' would turn into 'máy quét an toàn', and
 * both longer rules would never match. The (?iu) pair makes case folding cover Vietnamese letters
 * such as Đ. The English list folds the lô and zin phrases into two shared labels and adds rules
 * for 'máy dựng' and an English sign-out clause. It lacks the Vietnamese list's 'nên cân nhắc' and
 * battery-capacity rules.
 */
class CheckResultDisplay {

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
    }
}
