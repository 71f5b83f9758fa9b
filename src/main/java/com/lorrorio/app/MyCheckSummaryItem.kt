/*
 * One recent check entry. MeSummaryData.fromJson fills missing fields with empty strings.
 */
package com.lorrorio.app

data class MyCheckSummaryItem(
    val resultId: String,
    val at: String,
    val model: String,
    val imei: String,
    val conclusion: String
)
