package com.lorrorio.app

/** Result of a USB action. */
data class UsbActionResult(val ok: Boolean, val messageVi: String, val messageEn: String)
