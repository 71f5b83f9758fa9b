package com.lorrorio.app

/**
 * 快速 IMEI 验机 结果项。
 */
data class QuickImeiCheckResult(
    val ok: Boolean,
    val imei: String = "",
    val modelDisplay: String? = null,
    val icloudStatus: String? = null,
    val mdmStatus: String? = null,
    val blacklistStatus: String? = null,
    val simLockStatus: String? = null,
    val rawSummary: String? = null,
    val cached: Boolean = false,
    val remainingQuota: Int? = null,
    val errorMessage: String = "",
    val httpCode: Int = 0
)
