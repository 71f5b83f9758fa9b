package com.lorrorio.app

/** 配额明细项 */
data class QuotaLedgerItem(
    val at: String,
    val nick: String,
    val delta: Int,
    val balanceAfter: Int,
    val by: String,
    val reason: String,
    val imei: String,
    val note: String
)
