/*
 * Comparison of two saved records for one IMEI, with change counts and per-field diffs.
 */
package com.lorrorio.app

data class CompareSummary(
    val imei: String,
    val modelDisplay: String,
    val olderSavedAt: String,
    val newerSavedAt: String,
    val changedCount: Int,
    val criticalChangedCount: Int,
    val items: List<CompareDiffItem>
)
