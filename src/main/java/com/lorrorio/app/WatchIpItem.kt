package com.lorrorio.app

/** One watched IP with its lockout count and last time. */
data class WatchIpItem(val ip: String, val lockouts: Int, val lastAt: String)
