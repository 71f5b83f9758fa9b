/*
 * Holds a nick with its lock-until text, its failure count and its retry delay in seconds.
 */
package com.lorrorio.app

data class LockedNickItem(
    val nick: String,
    val until: String,
    val failCount: Int,
    val retryAfterSec: Int
)
