/*
 * One staff account as the admin console lists it: role, credit balance and use, and lock state.
 */
package com.lorrorio.app

data class AdminAccountItem(
    val nick: String,
    val role: String,
    val quota: Int,
    val usedQuota: Int,
    val locked: Boolean,
    val tempLockedUntil: String,
    val lastSeenAt: String
)
