package com.lorrorio.app

/**
 * 快速 IMEI 验机 结果项。
 */
data class QuickImeiCheckResult(
    val ok: Boolean,
    val imei: String = "",
    val model: String = "",
    val icloud: String = "",
    val mdm: String = "",
    val blacklist: String = "",
    val simLock: String = "",
    val rawSummary: String = "",
    val cached: Boolean = false,
    val remainingQuota: Int? = null,
    val error: String = "",
    val httpCode: Int = 0
)
