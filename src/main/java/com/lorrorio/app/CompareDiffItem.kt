/*
 * One compared field, with bilingual labels, old and new values, and a severity.
 */
package com.lorrorio.app

data class CompareDiffItem(
    val labelVi: String,
    val labelEn: String,
    val oldVal: String,
    val newVal: String,
    val changed: Boolean,
    val severity: String
)
