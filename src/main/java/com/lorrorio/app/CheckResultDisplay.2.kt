/*
 * Holds a fixed table that pairs Vietnamese check-result phrases with their English equivalents.
 * It covers verdict headlines, section titles, status labels for iCloud, MDM, blacklist and SIM
 * lock, serial-prefix unit types, and country names. The table is one private, read-only list in
 * the companion object. It is built once, every CheckResultDisplay instance shares it, and only
 * code inside this class can read it. Entries are ordered pairs rather than map keys, so list
 * order is kept and two Vietnamese phrases can map to the same English text, as both baseband
 * titles do.
 */
package com.lorrorio.app

/**
 * Has no constructor parameters and no instance fields; its only state is the companion's table,
 * which does not change after it is built.
 */
class CheckResultDisplay {
    /**
     * Entries run roughly from longest to shortest, and a phrase that contains another listed
     * phrase sits above it. The battery title with the cycle-count suffix comes before the bare
     * battery title, and the logic-board title with the date part comes before the one without.
     * Keep new entries in that order. A pass that replaces pairs in list order would otherwise
     * rewrite the shorter phrase first, leaving "Real Battery vs iOS Settings" followed by the
     * untranslated suffix, and the longer pair would never match. Keys are case-sensitive; the
     * lowercase ones pair with lowercase English text.
     */
    companion object {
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
    }
}
