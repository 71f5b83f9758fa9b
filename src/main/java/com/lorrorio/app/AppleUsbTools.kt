/*
 * Sorts USB devices that carry Apple's vendor ID into recovery, DFU, normal or unknown mode by
 * product ID. It also pulls CPID, BDID, ECID and an iBoot version out of the USB serial string and
 * maps the CPID to a chip name. exitRecoveryMode checks the device's IDs and permission, opens a
 * connection and passes it to sendExitRecoveryCommands, which sends three zero-terminated text
 * commands as vendor control transfers. exitRecoveryMode alone owns and closes that connection.
 * Results come back as a UsbActionResult holding a success flag and the same message in two
 * languages, and the top-level functions at the end forward to the object.
 */
package com.lorrorio.app

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import java.util.Locale

object AppleUsbTools {
    const val APPLE_VENDOR_ID = 0x05AC
    /**
     * Inclusive range of product IDs that detectDevice treats as NORMAL, so both 0x1290 and 0x12AF
     * count.
     */
    private val NORMAL_PID_RANGE = 0x1290..0x12AF
    const val PID_RECOVERY = 0x1281
    const val PID_DFU = 0x1227
    const val PID_IPHONE_NORMAL = 0x12A8
    const val PID_IPAD_NORMAL = 0x12AB

    // ====================================================================
    //  iBoot serial string regex helpers
    // ====================================================================
    private val IBOOT_KV_REGEX = Regex("\\b([A-Za-z0-9_]+):(\\[[^\\]]*\\]|\\S+)")
    /**
     * Matches the first token that starts with "iBoot-" and runs up to whitespace or a closing
     * bracket. It is used only when no SRTG value was parsed from the serial.
     */
    private val IBOOT_VER_FALLBACK_REGEX = Regex("iBoot-[^\\s\\]]+")

    // ====================================================================
    //  CPID -> chip name map
    // ====================================================================
    private val CPID_CHIP_MAP = mapOf(
        "8960" to "A7",
        "7000" to "A8",
        "7001" to "A8X",
        "8000" to "A9",
        "8001" to "A9X",
        "8003" to "A9",
        "8010" to "A10 Fusion",
        "8011" to "A10X Fusion",
        "8012" to "Apple T2",
        "8015" to "A11 Bionic",
        "8020" to "A12 Bionic",
        "8027" to "A12X / A12Z Bionic",
        "8030" to "A13 Bionic",
        "8101" to "A14 Bionic",
        "8103" to "Apple M1",
        "8110" to "A15 Bionic",
        "8112" to "Apple M2",
        "8120" to "A16 Bionic",
        "8122" to "Apple M3",
        "8130" to "A17 Pro",
        "8132" to "Apple M4",
        "8140" to "A18 / A18 Pro",
        "8141" to "A18 Pro",
        "8142" to "Apple M5",
        "8150" to "A19",
        "8151" to "A19 Pro",
    )

    /**
     * Trims, uppercases in the US locale and drops a leading 0X, so " 0x8020" looks up "8020" and
     * returns "A12 Bionic". An unknown key such as "9999" gives "Apple CPID 9999", and a value
     * with extra leading zeros such as "08020" also falls through to that generic form.
     */
    fun mapCpidToChipName(cpid: String): String {
        val key = cpid.trim().uppercase(Locale.US).removePrefix("0X")
        // Runs after the prefix is removed, so a bare "0x" also returns an empty string rather
        // than "Apple CPID ".
        if (key.isEmpty()) return ""
        return CPID_CHIP_MAP[key] ?: ("Apple CPID $key")
    }

    // ====================================================================
    //  USB event API
    // ====================================================================

    /**
     * Classify a USB device. VID_05AC = Apple.
     * Mode is decided by PID:
     *   - PID 0x1281  => RECOVERY (iBoot Recovery Mode)
     *   - PID 0x1227  => DFU (Device Firmware Update)
     *   - PID 0x12A8, 0x12AB or 0x1290..0x12AF => NORMAL (iOS running)
     */
    fun detectDevice(device: UsbDevice): AppleUsbDeviceInfo {
        val pid = device.productId
        val vid = device.vendorId

        // Vendor is checked first, so a non-Apple device whose product ID equals 0x1281 or 0x1227
        // is still UNKNOWN.
        val mode = when {
            vid != APPLE_VENDOR_ID -> AppleUsbMode.UNKNOWN
            pid == PID_RECOVERY -> AppleUsbMode.RECOVERY
            pid == PID_DFU -> AppleUsbMode.DFU
            pid == PID_IPHONE_NORMAL || pid == PID_IPAD_NORMAL -> AppleUsbMode.NORMAL
            pid in NORMAL_PID_RANGE -> AppleUsbMode.NORMAL
            else -> AppleUsbMode.UNKNOWN
        }

        // runCatching turns any exception from reading the name into an empty string, which then
        // gets a mode-based label. For UNKNOWN devices that label is the system device path from
        // deviceName.
        val productName = runCatching { device.productName?.trim().orEmpty() }.getOrDefault("")
            .ifEmpty {
                when (mode) {
                    AppleUsbMode.RECOVERY -> "Apple Mobile Device (Recovery)"
                    AppleUsbMode.DFU -> "Apple Mobile Device (DFU)"
                    AppleUsbMode.NORMAL -> "Apple iOS Device"
                    AppleUsbMode.UNKNOWN -> device.deviceName
                }
            }
        // A failed or missing serial becomes an empty string, which skips the iBoot parsing below
        // and leaves cpid, bdid, ecid and ibootVersion empty.
        val rawSerial = runCatching { device.serialNumber?.trim().orEmpty() }.getOrDefault("")

        var cpid = ""
        var bdid = ""
        var ecid = ""
        var ibootVersion = ""

        // iBoot key/value strings are parsed from the serial in Recovery/DFU mode, or
        // whenever the serial itself contains CPID/ECID keys.
        val shouldParseIboot = mode == AppleUsbMode.RECOVERY ||
            mode == AppleUsbMode.DFU ||
            rawSerial.contains("CPID:", ignoreCase = true) ||
            rawSerial.contains("ECID:", ignoreCase = true)

        if (shouldParseIboot && rawSerial.isNotEmpty()) {
            // Keys are uppercased, so "cpid:" and "CPID:" land in the same slot, and a key that
            // appears twice keeps its last value.
            val kv = linkedMapOf<String, String>()
            // Each match is a key of letters, digits or underscores at a word boundary, then a
            // colon, then either a bracketed value or a run of non-space characters. For example,
            // "CPID:8020 ECID:001A SRTG:[iBoot-x]" yields CPID=8020, ECID=001A and SRTG=iBoot-x.
            IBOOT_KV_REGEX.findAll(rawSerial).forEach { m ->
                val key = m.groupValues[1].uppercase(Locale.US)
                // Outer whitespace is trimmed first, then any leading or trailing bracket
                // characters, so "[iBoot-x]" becomes "iBoot-x"; spaces inside the brackets stay.
                kv[key] = m.groupValues[2].trim().trim('[', ']')
            }
            // Normalized the same way as in mapCpidToChipName, so "0x8020" becomes "8020" and
            // matches a map key; a missing key gives an empty string.
            cpid = kv["CPID"].orEmpty().uppercase(Locale.US).removePrefix("0X")
            bdid = kv["BDID"].orEmpty().uppercase(Locale.US).removePrefix("0X")
            ecid = kv["ECID"].orEmpty().uppercase(Locale.US).removePrefix("0X")
            // A non-empty SRTG value wins; only when it is absent or empty is the whole serial
            // scanned for an iBoot- token.
            ibootVersion = kv["SRTG"].orEmpty().ifEmpty {
                IBOOT_VER_FALLBACK_REGEX.find(rawSerial)?.value.orEmpty()
            }
        }

        // An empty cpid, as in normal mode without CPID keys in the serial, yields an empty chip
        // name.
        val chipName = mapCpidToChipName(cpid)

        return AppleUsbDeviceInfo(
            mode = mode,
            productId = pid,
            productName = productName,
            rawSerial = rawSerial,
            cpid = cpid,
            bdid = bdid,
            ecid = ecid,
            chipName = chipName,
            ibootVersion = ibootVersion,
        )
    }

    /**
     * Send the iBoot "exit Recovery" plaintext command sequence to a PID 0x1281
     * (Recovery Mode) device via USB control transfers:
     *
     *   bmRequestType = 0x40, bRequest = 0, wValue = 0, wIndex = 0
     *
     * Payload sequence (each string is NUL-terminated ASCII):
     *   1. "setenv auto-boot true"   - Sets the auto-boot flag.
     *   2. "saveenv"                 - Saves the environment.
     *   3. "reset"                   - Reboots the device. A negative result here is
     *                                  treated as success, since the USB session is
     *                                  torn down by the reboot.
     */
    fun exitRecoveryMode(usbManager: UsbManager, device: UsbDevice): UsbActionResult {
        // Checks run in a fixed order: vendor, DFU, recovery PID, permission, then opening the
        // device. The first failing check decides the message, and no transfer reaches a device
        // that isn't at PID 0x1281. IDs are shown as uppercase hex padded to four digits, so
        // vendor 0x5AC prints as 0x05AC.
        if (device.vendorId != APPLE_VENDOR_ID) {
            return UsbActionResult(
                false,
                "Thiết bị USB không phải thiết bị Apple (VID 0x${Integer.toHexString(device.vendorId).uppercase(Locale.US).padStart(4, '0')}).",
                "USB device is not an Apple device (VID 0x${Integer.toHexString(device.vendorId).uppercase(Locale.US).padStart(4, '0')}).",
            )
        }
        // Tested before the general non-recovery check so DFU devices get their own message
        // instead of the generic PID one.
        if (device.productId == PID_DFU) {
            return UsbActionResult(
                false,
                "iPhone đang ở chế độ DFU (màn hình đen). Chế độ DFU không hỗ trợ lệnh thoát Recovery qua cáp USB — hãy giữ tổ hợp phím cứng để khởi động lại hoặc chạy lại iOS trên Laptop.",
                "iPhone is in DFU mode (black screen). DFU mode does not support USB Exit Recovery commands — force restart using hardware buttons or restore iOS on a computer.",
            )
        }
        if (device.productId != PID_RECOVERY) {
            val pidHex = "0x" + Integer.toHexString(device.productId).uppercase(Locale.US).padStart(4, '0')
            return UsbActionResult(
                false,
                "Thiết bị hiện không ở Recovery Mode (PID $pidHex). Lệnh thoát Recovery chỉ dùng khi iPhone đang ở Recovery Mode (0x1281).",
                "Device is not in Recovery Mode (PID $pidHex). Exit Recovery only works when iPhone is in Recovery Mode (0x1281).",
            )
        }
        // This method does not request permission itself; without it, it returns before trying to
        // open the device.
        if (!usbManager.hasPermission(device)) {
            return UsbActionResult(
                false,
                "Chưa có quyền truy cập USB OTG cho iPhone này. Hãy rút cắm lại cáp và bấm Cho phép.",
                "Missing USB OTG permission for this iPhone. Replug the cable and grant permission.",
            )
        }
        // Both a null return and an exception from openDevice become the same failure result.
        val conn = runCatching { usbManager.openDevice(device) }.getOrNull()
            ?: return UsbActionResult(
                false,
                "Không mở được kết nối USB tới iPhone ở Recovery Mode. Hãy thử rút và cắm lại cáp OTG.",
                "Failed to open USB connection to iPhone in Recovery Mode. Please replug the OTG cable.",
            )

        // Any Throwable from the transfers becomes a failure carrying the exception message, or
        // the class's simple name if there is none. The finally block closes the connection on
        // every path after opening and swallows any error from close.
        return try {
            sendExitRecoveryCommands(conn)
        } catch (t: Throwable) {
            UsbActionResult(
                false,
                "Lỗi khi gửi lệnh thoát Recovery: ${t.message ?: t.javaClass.simpleName}",
                "Error sending Exit Recovery commands: ${t.message ?: t.javaClass.simpleName}",
            )
        } finally {
            runCatching { conn.close() }
        }
    }

    /**
     * Sends the commands in order on an already open connection and returns the first decisive
     * outcome. It never closes conn, because exitRecoveryMode does that.
     */
    private fun sendExitRecoveryCommands(conn: UsbDeviceConnection): UsbActionResult {
        // 0x40 is a host-to-device, vendor-type request addressed to the device. The 2500 ms
        // timeout applies to each transfer separately, so three sends plus two 150 ms pauses take
        // at most about 7.8 seconds.
        val CONTROL_OUT = 0x40
        val iBEC_SEND_COMMAND = 0
        val WVALUE = 0
        val WINDEX = 0
        val TIMEOUT_MS = 2500

        val commands = listOf(
            "setenv auto-boot true",
            "saveenv",
            "reset",
        )

        for ((idx, cmd) in commands.withIndex()) {
            // Each command is US-ASCII plus one trailing zero byte, so "saveenv" goes out as 8
            // bytes; passing payload.size as the length includes that terminator.
            val payload = cmd.toByteArray(Charsets.US_ASCII) + byteArrayOf(0x00)
            val result = conn.controlTransfer(
                CONTROL_OUT,
                iBEC_SEND_COMMAND,
                WVALUE,
                WINDEX,
                payload,
                payload.size,
                TIMEOUT_MS,
            )
            // A failed transfer on the final "reset" is expected, since the reboot tears
            // the USB session down; a failure on any earlier command aborts the sequence.
            if (result < 0 && idx == commands.lastIndex) {
                return UsbActionResult(
                    true,
                    "Đã bật auto-boot, lưu cấu hình và gửi lệnh reset (USB ngắt khi iPhone khởi động lại). Chờ 15–30 giây để máy vào iOS.",
                    "Set auto-boot true, saved NVRAM, and sent reset (USB disconnected during reboot). Wait 15-30 seconds for iOS to boot.",
                )
            }
            // Reached only for the first two commands, because a negative result on the last one
            // has already returned above. The negative code is put into the message.
            if (result < 0) {
                return UsbActionResult(
                    false,
                    "Gửi lệnh iBoot \"$cmd\" thất bại (mã $result). Kiểm tra lại cáp OTG và thử lại.",
                    "Failed to send iBoot command \"$cmd\" (code $result). Check the OTG cable and retry.",
                )
            }
            // Pauses between commands but not after reset: with three commands, sleeps happen only
            // after indices 0 and 1.
            if (idx < commands.lastIndex) {
                try {
                    Thread.sleep(150L)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag so callers can still see it, and reports the
                    // commands that were not sent.
                    Thread.currentThread().interrupt()
                    return UsbActionResult(
                        false,
                        "Đã dừng trước khi gửi lệnh iBoot \"${commands[idx + 1]}\". iPhone vẫn ở chế độ Recovery.",
                        "Stopped before sending iBoot command \"${commands[idx + 1]}\". iPhone is still in Recovery mode.",
                    )
                }
            }
        }

        // Returned when the reset transfer itself completes with a non-negative result, meaning
        // the device took the command before the reboot disconnected it.
        return UsbActionResult(
            true,
            "Đã gửi lệnh thoát Recovery thành công (auto-boot=true, saveenv, reset). iPhone đang khởi động lại vào iOS.",
            "Exit Recovery commands sent successfully (auto-boot=true, saveenv, reset). iPhone is rebooting into iOS.",
        )
    }

    /**
     * Step-by-step Recovery / DFU entry guide, with the OTG cable kept plugged in.
     */
    fun recoveryGuideText(isVi: Boolean): String {
        // Both branches end in trimEnd, so the result has no trailing newline whether the last
        // line used append or appendLine.
        return if (isVi) {
            buildString {
                appendLine("HƯỚNG DẪN VÀO RECOVERY / DFU (CẮM SẴN CÁP OTG)")
                appendLine()
                appendLine("1. iPhone 8 đến iPhone 17 Series (và SE 2 / SE 3):")
                appendLine("   • Recovery Mode: Bấm thả nhanh Tăng âm lượng → bấm thả nhanh Giảm âm lượng → giữ chặt nút Nguồn (kể cả khi hiện táo) tới khi hiện màn hình cáp/máy tính.")
                appendLine("   • DFU Mode: Bấm thả nhanh Tăng → bấm thả nhanh Giảm → giữ nút Nguồn 10 giây tới khi màn hình đen → giữ thêm nút Giảm âm lượng cùng nút Nguồn 5 giây → thả nút Nguồn nhưng vẫn giữ nút Giảm âm lượng thêm 10 giây (màn hình vẫn đen).")
                appendLine()
                appendLine("2. iPhone 7 / 7 Plus:")
                appendLine("   • Recovery Mode: Giữ đồng thời nút Nguồn + Giảm âm lượng (kể cả khi hiện táo) tới khi hiện màn hình cáp/máy tính.")
                appendLine("   • DFU Mode: Giữ Nguồn + Giảm âm lượng 8–10 giây → thả nút Nguồn, tiếp tục giữ Giảm âm lượng thêm 10 giây (màn hình đen hoàn toàn).")
                appendLine()
                appendLine("3. iPhone 6s / SE (thế hệ 1) trở xuống:")
                appendLine("   • Recovery Mode: Giữ đồng thời nút Nguồn + nút Home tới khi hiện màn hình cáp/máy tính.")
                appendLine("   • DFU Mode: Giữ Nguồn + Home 8–10 giây → thả nút Nguồn, tiếp tục giữ nút Home thêm 10 giây (màn hình đen hoàn toàn).")
            }.trimEnd()
        } else {
            buildString {
                appendLine("HOW TO ENTER RECOVERY / DFU MODE (KEEP OTG CABLE PLUGGED IN)")
                appendLine()
                appendLine("1. iPhone 8 through iPhone 17 Series (and SE 2nd / 3rd gen):")
                appendLine("   • Recovery Mode: Quickly press and release Volume Up -> quickly press and release Volume Down -> press and hold the Side button (keep holding past the Apple logo) until the Recovery screen appears.")
                appendLine("   • DFU Mode: Press/release Volume Up -> press/release Volume Down -> hold Side button 10s until the screen goes black -> hold Side + Volume Down together for 5s -> release Side button while holding Volume Down for 10s (screen stays black).")
                appendLine()
                appendLine("2. iPhone 7 / 7 Plus:")
                appendLine("   • Recovery Mode: Press and hold Side + Volume Down together (keep holding past the Apple logo) until the Recovery screen appears.")
                appendLine("   • DFU Mode: Hold Side + Volume Down for 8-10s -> release Side button and keep holding Volume Down for 10s (screen stays black).")
                appendLine()
                appendLine("3. iPhone 6s / SE (1st gen) and earlier:")
                appendLine("   • Recovery Mode: Press and hold Power + Home together until the Recovery screen appears.")
                append("   • DFU Mode: Hold Power + Home for 8-10s -> release Power and keep holding Home for 10s (screen stays black).")
            }.trimEnd()
        }
    }
}

fun detectDevice(device: UsbDevice): AppleUsbDeviceInfo = AppleUsbTools.detectDevice(device)

fun exitRecoveryMode(usbManager: UsbManager, device: UsbDevice): UsbActionResult =
    AppleUsbTools.exitRecoveryMode(usbManager, device)

fun recoveryGuideText(isVi: Boolean): String = AppleUsbTools.recoveryGuideText(isVi)
