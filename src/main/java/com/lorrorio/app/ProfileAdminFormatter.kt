/*
 * Turns server-supplied activity types, ledger reasons, roles and ISO UTC timestamps into
 * Vietnamese or English display text. Each Context overload picks Vietnamese only when AppLocale's
 * effective code is "vi" and passes that choice to a Boolean overload, which defaults to
 * Vietnamese. The label functions return the text paired with a one-letter color code, and any
 * unrecognized input falls to a neutral "n" entry. The time functions parse only the whole-seconds
 * part of a timestamp; on failure they fall back to truncated raw text or an empty string.
 */
package com.lorrorio.app

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Localized labels (text to color code) and time formatting for profile/admin screens. */
object ProfileAdminFormatter {

    fun translateActivityType(ctx: Context, type: String): Pair<String, String> =
        translateActivityType(type, AppLocale.resolveEffectiveCode(ctx) == "vi")

    /**
     * The second element of each pair is the same in both languages, so the color code never
     * depends on the locale; the match is exact, so case or spacing differences land in the else
     * branch.
     */
    fun translateActivityType(type: String, isVi: Boolean = true): Pair<String, String> = when (type) {
        "app_open" -> if (isVi) "Mở app" to "i" else "App Opened" to "i"
        "check_start" -> if (isVi) "Bắt đầu kiểm" to "i" else "Inspection Started" to "i"
        "check_done" -> if (isVi) "Kiểm xong" to "g" else "Inspection Completed" to "g"
        "check_fail" -> if (isVi) "Kiểm lỗi" to "e" else "Inspection Failed" to "e"
        "login" -> if (isVi) "Đăng nhập" to "g" else "Signed In" to "g"
        "logout" -> if (isVi) "Đăng xuất" to "n" else "Signed Out" to "n"
        "login_fail" -> if (isVi) "Đăng nhập sai" to "e" else "Failed Sign-In" to "e"
        "login_lockout" -> if (isVi) "Bị khoá tạm" to "w" else "Temporarily Locked" to "w"
        "quota_grant" -> if (isVi) "Được cấp lượt" to "g" else "Credits Added" to "g"
        "quota_set" -> if (isVi) "Đặt lại lượt" to "w" else "Credits Updated" to "w"
        "upload_retry" -> if (isVi) "Gửi lại kết quả" to "w" else "Report Resent" to "w"
        "nick_unlocked" -> if (isVi) "Được mở khoá tạm" to "g" else "Temp Lock Cleared" to "g"
        "ip_blocked" -> if (isVi) "IP bị chặn" to "e" else "IP Blocked" to "e"
        "ip_unblocked" -> if (isVi) "Mở chặn IP" to "g" else "IP Unblocked" to "g"
        else -> if (isVi) "Hoạt động khác" to "n" else "Other Activity" to "n"
    }

    fun translateLedgerReason(ctx: Context, reason: String): Pair<String, String> =
        translateLedgerReason(reason, AppLocale.resolveEffectiveCode(ctx) == "vi")

    /**
     * Reasons are matched exactly, and "check-lock" uses a hyphen, unlike the underscored activity
     * types.
     */
    fun translateLedgerReason(reason: String, isVi: Boolean = true): Pair<String, String> = when (reason) {
        "grant" -> if (isVi) "Cấp thêm" to "g" else "Added" to "g"
        "set" -> if (isVi) "Đặt số lượt" to "w" else "Balance Set" to "w"
        "refund" -> if (isVi) "Hoàn lượt" to "g" else "Refunded" to "g"
        "check-lock" -> if (isVi) "Tra khoá máy" to "i" else "Online Check" to "i"
        else -> if (isVi) "Khác" to "n" else "Other" to "n"
    }

    fun roleDisplay(ctx: Context, role: String): String =
        roleDisplay(role, AppLocale.resolveEffectiveCode(ctx) == "vi")

    /**
     * Any role other than exactly "admin", including an empty string, is shown as the technician
     * role.
     */
    fun roleDisplay(role: String, isVi: Boolean = true): String = when (role) {
        "admin" -> if (isVi) "Quản trị" else "Administrator"
        else -> if (isVi) "Nhân viên kiểm máy" else "Technician"
    }

    fun formatTime(ctx: Context, iso: String): String =
        formatTime(iso, AppLocale.resolveEffectiveCode(ctx) == "vi")

    fun formatTime(iso: String, isVi: Boolean = true): String {
        if (iso.isBlank()) return if (isVi) "Chưa có" else "N/A"
        return try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe;
            // its UTC zone makes the input be read as UTC.
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            parser.timeZone = TimeZone.getTimeZone("UTC")
            // Drops fractional seconds and a trailing Z, so "T10:05:30.123Z" and "T10:05:30Z" both
            // parse as "T10:05:30".
            val normalized = iso.substringBefore(".").substringBefore("Z")
            val parsed = parser.parse(normalized) ?: return iso.take(16)
            // The output formatter's zone is left unset, so the time is shown in the device's
            // default zone; Vietnamese uses day-first order with the default locale, and English
            // uses year-first order with the US locale.
            SimpleDateFormat(if (isVi) "dd/MM/yyyy HH:mm" else "yyyy-MM-dd HH:mm",
                if (isVi) Locale.getDefault() else Locale.US).format(parsed)
        } catch (_: Throwable) {
            // On any failure, returns the first 16 characters of the raw input, which for ISO text
            // is the date plus hours and minutes.
            iso.take(16)
        }
    }

    /** ISO UTC time → “còn 12p” / “12m left”, or "" if past/invalid. */
    fun formatMinutesLeft(ctx: Context, iso: String): String =
        formatMinutesLeft(iso, AppLocale.resolveEffectiveCode(ctx) == "vi")

    /**
     * Uses the same UTC parsing and trimming as formatTime, but every failure, blank input or past
     * time yields "".
     */
    fun formatMinutesLeft(iso: String, isVi: Boolean = true): String {
        if (iso.isBlank()) return ""
        return try {
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            parser.timeZone = TimeZone.getTimeZone("UTC")
            val parsed = parser.parse(iso.substringBefore(".").substringBefore("Z")) ?: return ""
            val diffMs = parsed.time - System.currentTimeMillis()
            // A time that is exactly now or already past gives "" rather than a zero count.
            if (diffMs <= 0) return ""
            // Partial minutes round up: 61 s left gives ceil(1.017) = 2, shown as "2m left", and
            // 30 s left gives 1.
            val mins = Math.ceil(diffMs / 60_000.0).toInt().coerceAtLeast(1)
            if (isVi) "còn ${mins}p" else "${mins}m left"
        } catch (_: Throwable) {
            ""
        }
    }
}
