/*
 * Result of a power action: a success flag plus Vietnamese and English messages.
 */
package com.lorrorio.app

data class PowerActionOutcome(
    val ok: Boolean,
    val messageVi: String,
    val messageEn: String
)
