/*
 * One entry of an account's activity log, as parseActivityList reads it from the server: when,
 * who, what kind of event, the device it concerned and the result it produced.
 */
package com.lorrorio.app

data class ActivityLogItem(
    val at: String,
    val nick: String,
    val type: String,
    val imei: String,
    val serial: String,
    val model: String,
    val resultId: String,
    val detail: String,
    val appVersion: String,
    val ip: String
)
