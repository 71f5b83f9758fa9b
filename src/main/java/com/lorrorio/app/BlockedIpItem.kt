/*
 * One blocked IP entry, with its timestamp text and lockout count.
 */
package com.lorrorio.app

data class BlockedIpItem(
    val ip: String,
    val at: String,
    val lockouts: Int
)
