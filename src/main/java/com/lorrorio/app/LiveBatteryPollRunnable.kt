/*
 * Polls live battery metrics from a USB OTG-connected device and shows them in Vietnamese or
 * English in one TextView. Each run checks the shared active flag and reads the current USB file
 * descriptor from UsbOtgForegroundService. It then does the native read on netExecutor and goes
 * back to the UI thread to render. After rendering it posts itself again on mainHandler. The
 * caller stops the loop by clearing the shared BooleanRef. A missing descriptor also ends the
 * loop, because that path returns without posting again.
 */
package com.lorrorio.app

import android.widget.TextView
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * active is a mutable flag shared with the code that starts the loop, so clearing it from outside
 * stops further polling.
 */
internal class LiveBatteryPollRunnable(
    private val active: Ref.BooleanRef,
    private val statusTv: TextView,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        if (!active.element) return
        val fd = UsbOtgForegroundService.currentUsbFd
        // A descriptor of zero or less counts as disconnected. This path does not reschedule, so
        // polling stays stopped until something posts this runnable again.
        if (fd <= 0) {
            statusTv.text = activity.bi("Mất kết nối cáp USB OTG.", "USB OTG cable disconnected.")
            return
        }
        // The native read may block, so it runs off the UI thread. All TextView updates stay
        // inside runOnUiThread.
        activity.netExecutor.execute {
            val snap = NativeIdeviceRunner.getInstance(activity.applicationContext)
                .readLiveBatterySnapshot(fd, UsbOtgForegroundService.currentDevPath)
            activity.runOnUiThread {
                // The flag is checked again here because it may have been cleared while the
                // background read was running. In that case a late result is dropped and not
                // shown.
                if (!active.element) return@runOnUiThread
                // If the snapshot's error text is blank, a generic hint to unlock the iPhone and
                // tap Trust is shown instead.
                if (!snap.ok) {
                    statusTv.text = activity.bi(
                        snap.errorVi.ifBlank { "Không đọc được dòng sạc (hãy mở khóa & bấm Tin cậy trên iPhone)." },
                        snap.errorEn.ifBlank { "Could not read battery metrics (unlock & Trust on iPhone)." }
                    )
                } else {
                    val sb = StringBuilder()
                    // A negative value means the level is unknown and the line is skipped. A level
                    // of 0% is still shown.
                    if (snap.currentPct >= 0) {
                        sb.append(activity.bi("Mức pin hiện tại: ${snap.currentPct}%", "Current Level: ${snap.currentPct}%")).append('\n')
                    }
                    if (snap.voltageMv > 0) {
                        // Locale.US forces a dot as the decimal mark. For example, 4200 mV renders
                        // as "4200 mV (4.20 V)".
                        sb.append(activity.bi("Điện áp pin: ${snap.voltageMv} mV (${String.format(Locale.US, "%.2f", snap.voltageMv / 1000.0)} V)", "Voltage: ${snap.voltageMv} mV (${String.format(Locale.US, "%.2f", snap.voltageMv / 1000.0)} V)")).append('\n')
                    }
                    // Current and power are always shown, even when they are zero.
                    sb.append(activity.bi("Dòng tức thời: ${snap.instantAmperageMa} mA", "Instant Current: ${snap.instantAmperageMa} mA")).append('\n')
                    sb.append(activity.bi("Công suất: ${String.format(Locale.US, "%.2f", snap.powerWatts)} W", "Power: ${String.format(Locale.US, "%.2f", snap.powerWatts)} W")).append('\n')
                    if (snap.tempCelsius > 0.0) {
                        sb.append(activity.bi("Nhiệt độ pin: ${String.format(Locale.US, "%.1f", snap.tempCelsius)} °C", "Temperature: ${String.format(Locale.US, "%.1f", snap.tempCelsius)} °C")).append('\n')
                    }
                    if (snap.cycleCount >= 0) {
                        sb.append(activity.bi("Số chu kỳ sạc: ${snap.cycleCount} lần", "Cycle Count: ${snap.cycleCount}")).append('\n')
                    }
                    // isCharging takes precedence over externalConnected. The third label is used
                    // only when both are false.
                    sb.append(
                        activity.bi(
                            "Trạng thái sạc: ${if (snap.isCharging) "Đang sạc" else if (snap.externalConnected) "Đã cắm nguồn" else "Đang xả pin"}",
                            "Charging: ${if (snap.isCharging) "Charging" else if (snap.externalConnected) "Connected" else "Discharging"}"
                        )
                    ).append('\n')
                    // The adapter line appears if either watts or voltage is positive.
                    // adapterCurrentMa is printed as it is, without its own check.
                    if (snap.adapterWatts > 0 || snap.adapterVoltageMv > 0) {
                        sb.append(activity.bi("Củ sạc: ${snap.adapterWatts}W (${snap.adapterVoltageMv} mV / ${snap.adapterCurrentMa} mA)", "Adapter: ${snap.adapterWatts}W (${snap.adapterVoltageMv} mV / ${snap.adapterCurrentMa} mA)")).append('\n')
                    }
                    if (snap.measuredAt.isNotBlank()) {
                        sb.append(activity.bi("Cập nhật: ${snap.measuredAt}", "Updated: ${snap.measuredAt}"))
                    }
                    // trim removes the trailing newline that is left over when measuredAt is
                    // blank.
                    statusTv.text = sb.toString().trim()
                }
                // The runnable reschedules after both successful and failed reads. The 2500 ms
                // delay starts after rendering, so the real period is the read time plus 2.5 s.
                if (active.element) {
                    activity.mainHandler.postDelayed(this, 2500L)
                }
            }
        }
    }
}
