/*
 * Collects iPhone readings into a JSON cable log and sends a restart or shutdown to an iPhone
 * attached over USB OTG. buildLinhKien pulls serial numbers from the gas gauge and screen maps and
 * from plist XML blobs into one flat map, which becomes one section of buildCableLogPayload's
 * output. buildCableLogPayload converts every section through the recursive toJsonValue and
 * rebuilds the payload with shorter lists when it is too large. runDevicePowerAction checks its
 * input, then prepares the environment and usbmuxd, waits for a device UDID, checks pairing and
 * runs idevicediagnostics, turning each failure point into a bilingual outcome.
 */
package com.lorrorio.app

import android.util.Base64
import android.util.Log
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Builds the hardware component map and the cable log JSON payload, converts values to JSON,
// and runs a power action on the attached iPhone.
class NativeIdeviceRunner {

    /**
     * Each key is written only when asString (or asInt) yields a non-null value, so missing
     * sources leave no key at all rather than a null entry. Insertion order is kept by
     * linkedMapOf, and some serials are stored under two keys.
     */
    private fun buildLinhKien(
        gg: Map<String, Any?>,
        scr: Map<String, Any?>,
        comp: ComponentXmls,
    ): Map<String, Any?> {
        val out = linkedMapOf<String, Any?>()

        asString(gg["Serial"])?.let {
            out["pin"] = it
            out["pinSerial"] = it
        }
        // Panel_ID wins; raw-panel-serial-number is used only when Panel_ID gives no string.
        val manHinh =
            asString(scr["Panel_ID"])
                ?: asString(scr["raw-panel-serial-number"])
        if (manHinh != null) {
            out["manHinh"] = manHinh
            // For "A+B+C+D", serialPanel is "A" and coverCode is "C+D". For "A+B+C", only
            // serialPanel is set. A value with no "+" becomes serialPanel as a whole.
            val parts = manHinh.split("+")
            if (parts.isNotEmpty() && parts[0].isNotBlank()) {
                out["serialPanel"] = parts[0]
                out["manHinhSerial"] = parts[0]
            }
            if (parts.size >= 4) out["coverCode"] = "${parts[2]}+${parts[3]}"
        }
        // A blank dcpsec blob is not parsed. The screen map's MultiTouchSerialNumber takes
        // priority over the dcpsec one.
        val dcpsecDict = if (comp.dcpsecXml.isNotBlank()) parsePlistXml(comp.dcpsecXml) else emptyMap()
        (asString(scr["MultiTouchSerialNumber"])
            ?: asString(dcpsecDict["MultiTouchSerialNumber"]))
            ?.let {
                out["camUngSerial"] = it
            }
        // Every XML blob is parsed only when non-blank, so a blank blob adds no keys.
        if (comp.cameraXml.isNotBlank()) {
            val cm = parsePlistXml(comp.cameraXml)
            asString(cm["BackCameraModuleSerialNumString"])?.let {
                out["cameraSau"] = it
                out["cameraSauSerial"] = it
            }
            asString(cm["BackSuperWideCameraModuleSerialNumString"])?.let {
                out["cameraGocRong"] = it
            }
            asString(cm["BackTeleCameraModuleSerialNumString"])?.let {
                out["cameraTele"] = it
            }
            asString(cm["FrontCameraModuleSerialNumString"])?.let {
                out["cameraTruoc"] = it
                out["cameraTruocSerial"] = it
            }
            asString(cm["FrontIRCameraModuleSerialNumString"])?.let {
                out["cameraIR"] = it
            }
            asString(cm["FrontIRStructuredLightProjectorSerialNumString"])?.let {
                out["dotProjector"] = it
            }
            asString(cm["JasperSNUM"])?.let { out["lidar"] = it }
        }
        if (comp.proxXml.isNotBlank()) {
            asString(parsePlistXml(comp.proxXml)["SerialNumber"])?.let { out["tiemCan"] = it }
        }
        if (comp.nandXml.isNotBlank()) {
            val nm = parsePlistXml(comp.nandXml)
            asString(nm["vendor-name"])?.let { out["nandVendor"] = it }
            asString(nm["Model Number"])?.let { out["nandModel"] = it }
            // Stored only when asInt can turn the value into an Int.
            asInt(nm["default-bits-per-cell"])?.let { out["nandBits"] = it }
        }

        return out
    }

    /**
     * The local assemble function reads cf and sl at call time. Reassigning them and calling
     * assemble again therefore rebuilds the whole object with the shorter lists.
     */
    private fun buildCableLogPayload(
        phase: String,
        basic: Map<String, Any?>,
        gasGauge: Map<String, Any?>,
        charger: Map<String, Any?>,
        screen: Map<String, Any?>,
        panicCount: Int,
        resetCount: Int,
        panicSample: String,
        fdrInfo: Map<String, Any?>,
        syslogHw: Map<String, List<String>>,
        rawLength: Int,
        thongSo: Map<String, Any?>,
        pin: Map<String, Any?>,
        linhKien: Map<String, Any?>,
        quanLy: Map<String, Any?>,
        crashFiles: List<Map<String, Any?>>,
        syslogEntries: List<Map<String, Any?>>,
        authCp: List<Map<String, Any?>>,
        rawForensic: Map<String, Any?> = emptyMap(),
    ): JSONObject {
        var cf = crashFiles
        var sl = syslogEntries
        // The last four sections are left out entirely when empty. The earlier ones are always
        // present, even if their maps are empty.
        fun assemble(): JSONObject = JSONObject().apply {
            put("platform", "ios")
            put("schemaVersion", 2)
            put("phase", phase)
            put("basic", toJsonValue(basic))
            put("gasGauge", toJsonValue(gasGauge))
            put("charger", toJsonValue(charger))
            put("screen", toJsonValue(screen))
            put("panicCount", panicCount)
            put("resetCount", resetCount)
            put("panicSample", panicSample)
            put("fdrInfo", toJsonValue(fdrInfo))
            put("syslogHw", toJsonValue(syslogHw))
            put("rawLength", rawLength)
            put("thongSo", toJsonValue(thongSo))
            put("pin", toJsonValue(pin))
            put("linhKien", toJsonValue(linhKien))
            put("quanLy", toJsonValue(quanLy))
            if (cf.isNotEmpty()) put("crashFiles", toJsonValue(cf))
            if (sl.isNotEmpty()) put("syslogEntries", toJsonValue(sl))
            if (authCp.isNotEmpty()) put("authCp", toJsonValue(authCp))
            if (rawForensic.isNotEmpty()) put("rawForensic", toJsonValue(rawForensic))
        }
        var payload = assemble()
        // Shrink the payload when it grows too large: first trim syslog entries, then crash files.
        val soft = 460_000
        // Size is measured in UTF-8 bytes of the serialized text. Example: a 500,000-byte payload
        // with 400 syslog entries keeps the first 150 and is rebuilt. If it is still over 460,000
        // bytes and has 10 crash files, those drop to the first 3. These are the only two
        // reductions, and the final size is not checked again.
        if (payload.toString().toByteArray(Charsets.UTF_8).size > soft && sl.size > 150) {
            sl = sl.take(150)
            payload = assemble()
        }
        if (payload.toString().toByteArray(Charsets.UTF_8).size > soft && cf.size > 3) {
            cf = cf.take(3)
            payload = assemble()
        }
        return payload
    }

    /**
     * Recurses through nested maps, iterables and arrays. Entries with null keys are dropped, and
     * other keys become their toString form; when two keys share a string form, the later put
     * overwrites the earlier one. Byte arrays become single-line Base64, and any other type falls
     * back to toString.
     */
    private fun toJsonValue(value: Any?): Any {
        return when (value) {
            null -> JSONObject.NULL
            is JSONObject, is JSONArray, is Boolean, is Number, is String -> value
            is Map<*, *> -> JSONObject().apply {
                value.forEach { (k, v) ->
                    if (k != null) put(k.toString(), toJsonValue(v))
                }
            }
            is Iterable<*> -> JSONArray().apply {
                value.forEach { put(toJsonValue(it)) }
            }
            is Array<*> -> JSONArray().apply {
                value.forEach { put(toJsonValue(it)) }
            }
            is ByteArray -> Base64.encodeToString(value, Base64.NO_WRAP)
            else -> value.toString()
        }
    }

    /**
     * Never throws: every path returns a PowerActionOutcome with ok set and matching Vietnamese
     * and English messages. devPath is used only in log lines.
     */
    fun runDevicePowerAction(
        usbFd: Int,
        devPath: String = "",
        action: String,
    ): PowerActionOutcome {
        // Input is trimmed and lowercased, so " Restart " is accepted as "restart".
        val cmd = action.trim().lowercase(Locale.US)
        if (cmd != "restart" && cmd != "shutdown") {
            return PowerActionOutcome(
                ok = false,
                messageVi = "Lệnh nguồn không hợp lệ: \"$action\" (chỉ hỗ trợ restart hoặc shutdown).",
                messageEn = "Invalid power action: \"$action\" (only restart or shutdown supported).",
            )
        }
        if (usbFd < 0) {
            return PowerActionOutcome(
                ok = false,
                messageVi = "Chưa có kết nối USB OTG hợp lệ tới iPhone.",
                messageEn = "No valid USB OTG connection to iPhone.",
            )
        }
        return try {
            // The returns inside try exit the whole function, so later steps run only after every
            // earlier check passes.
            if (!ensureEnvironment() || !ensureUsbmuxd(usbFd)) {
                Log.e("PhoneID", "runDevicePowerAction($cmd) usbmuxd failed fd=$usbFd devPath=$devPath")
                return PowerActionOutcome(
                    ok = false,
                    messageVi = "Không khởi động được dịch vụ USB (usbmuxd). Hãy rút và cắm lại cáp OTG.",
                    messageEn = "Failed to start USB service (usbmuxd). Please replug the OTG cable.",
                )
            }
            val diagExe = File(nativeLibDir(), "libbin_idevicediagnostics.so")
            if (!diagExe.exists()) {
                return PowerActionOutcome(
                    ok = false,
                    messageVi = "Thiếu công cụ chẩn đoán hệ thống (libbin_idevicediagnostics.so) trong ứng dụng.",
                    messageEn = "Missing system diagnostics binary (libbin_idevicediagnostics.so).",
                )
            }
            // An empty UDID is treated as no device in normal mode.
            val udid = waitForDeviceUdid(usbFd, 4_000)
            if (udid.isEmpty()) {
                return PowerActionOutcome(
                    ok = false,
                    messageVi = "Không tìm thấy iPhone ở chế độ bình thường qua cáp OTG. Kiểm tra cáp hoặc xem máy có đang ở Recovery/DFU không.",
                    messageEn = "No iPhone detected in normal mode over OTG. Check the cable or whether the device is in Recovery/DFU mode.",
                )
            }
            // A null result means pairing is fine. Otherwise the pair carries the Vietnamese
            // message first and the English one second.
            val pairFail = ensurePairedQuick()
            if (pairFail != null) {
                return PowerActionOutcome(ok = false, messageVi = pairFail.first, messageEn = pairFail.second)
            }
            val out = runTool("idevicediagnostics", listOf(cmd), timeoutMs = 12_000).trim()
            Log.i("PhoneID", "runDevicePowerAction($cmd) devPath=$devPath out=$out")
            // The trust check runs before the generic failure check, so a trust-related output
            // gets the specific unlock-and-trust message instead of a raw snippet.
            if (looksLikePairOrTrustError(out)) {
                return PowerActionOutcome(
                    ok = false,
                    messageVi = "iPhone chưa mở khóa hoặc chưa bấm \"Tin cậy\" (Trust) máy tính này. Hãy mở khóa iPhone, bấm Tin cậy rồi thử lại.",
                    messageEn = "iPhone is locked or not trusted yet. Unlock your iPhone, tap Trust, and try again.",
                )
            }
            if (looksLikeCommandFailure(out)) {
                // The snippet is the first non-blank output line, capped at 160 characters. If
                // every line is blank, it falls back to the first 160 characters of the whole
                // output.
                val snippet = out.lineSequence().firstOrNull { it.isNotBlank() }?.take(160) ?: out.take(160)
                return PowerActionOutcome(
                    ok = false,
                    messageVi = "Không thực hiện được lệnh $cmd: $snippet",
                    messageEn = "Failed to execute $cmd command: $snippet",
                )
            }
            // Runs only after output passed both checks, just before the success outcome is
            // returned.
            resetUsbmuxd()
            when (cmd) {
                "restart" -> PowerActionOutcome(
                    ok = true,
                    messageVi = "Đã gửi lệnh khởi động lại tới iPhone. Máy sẽ tự tắt màn hình và khởi động lại sau vài giây.",
                    messageEn = "Restart command sent to iPhone. The device will reboot shortly.",
                )
                else -> PowerActionOutcome(
                    ok = true,
                    messageVi = "Đã gửi lệnh tắt nguồn tới iPhone. Máy sẽ tắt hoàn toàn sau vài giây.",
                    messageEn = "Shutdown command sent to iPhone. The device will power off shortly.",
                )
            }
        } catch (t: Throwable) {
            // The error text uses the exception message, or the class's simple name when the
            // message is null.
            Log.e("PhoneID", "runDevicePowerAction($cmd) exception", t)
            PowerActionOutcome(
                ok = false,
                messageVi = "Lỗi khi gửi lệnh $cmd: ${t.message ?: t.javaClass.simpleName}",
                messageEn = "Error running $cmd: ${t.message ?: t.javaClass.simpleName}",
            )
        }
    }
}
