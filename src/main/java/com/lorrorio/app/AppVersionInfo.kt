/*
 * Holds the result of an app version check from the server: a download URL that may be relative,
 * and release notes in Vietnamese and English.
 */
package com.lorrorio.app

/**
 * Kết quả kiểm tra phiên bản app từ server.
 */
data class AppVersionInfo(
    val ok: Boolean,
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String = "",
    val apkBytes: Long = 0,
    val notesVi: String = "",
    val notesEn: String = "",
    /** Lý do báo lỗi nếu ok=false. */
    val error: String = "",
) {
    /**
     * Resolve URL tải: URL relative (bắt đầu bằng `/`) được ghép với domain server.
     */
    fun resolvedDownloadUrl(): String {
        val raw = downloadUrl.trim()
        if (raw.isEmpty()) return ""
        // Relative paths get the fixed update host prepended. Other values come back trimmed but
        // otherwise unchanged.
        return if (raw.startsWith("/")) "https://updates.example" + raw else raw
    }

    /**
     * Uses the other language's notes when the requested ones are blank.
     */
    fun notesFor(isVi: Boolean): String = if (isVi) notesVi.ifBlank { notesEn } else notesEn.ifBlank { notesVi }
}
