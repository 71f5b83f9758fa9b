/*
 * Carries one battery reading, or a failure described by two error texts when ok is false.
 */
package com.lorrorio.app

/**
 * Defaults mark values that were not read: -1 for most numbers and -1.0 for temperature. Amperage
 * and power default to 0, so an unread value looks the same as a real zero.
 */
data class LiveBatterySnapshot(
    val ok: Boolean,
    val errorVi: String = "",
    val errorEn: String = "",
    val currentPct: Int = -1,
    val voltageMv: Int = -1,
    val instantAmperageMa: Int = 0,
    val powerWatts: Double = 0.0,
    val tempCelsius: Double = -1.0,
    val cycleCount: Int = -1,
    val isCharging: Boolean = false,
    val externalConnected: Boolean = false,
    val adapterWatts: Int = -1,
    val adapterVoltageMv: Int = -1,
    val adapterCurrentMa: Int = -1,
    val designCapMah: Int = -1,
    val nominalCapMah: Int = -1,
    val measuredAt: String = ""
)
