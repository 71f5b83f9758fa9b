/*
 * Turns loosely typed iDevice lookup dictionaries into flat maps with fixed key names. One map
 * holds device specifications, one holds management and lock status, and one holds battery
 * readings. Each builder reads a primary dictionary first. When a value is missing it falls back
 * to secondary sources (an NVRAM dictionary, a chaperone dictionary, or nested battery sub-maps)
 * and takes the first value the converters return as non-null. The device and management builders
 * repeat the same activation-lock and obliteration fallback, so change the two together.
 */
package com.lorrorio.app

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Builds the device-information, management-status and battery-information maps from raw
 * iDevice lookup dictionaries.
 */
class NativeIdeviceRunner {

    /** Build thongSo map với struct ánh xạ thành field UI. */
    private fun buildThongSo(
        basic: Map<String, Any?>,
        disk: Map<String, Any?>,
        nvramFallback: Map<String, Any?>,
    ): Map<String, Any?> {
        val modelNumber = asString(basic["ModelNumber"])
        val region = asString(basic["RegionInfo"])
        // Joins model number and region with no separator, so "MQ8N3" and "VN/A" give "MQ8N3VN/A".
        // If only one is present it is used alone, and if both are null the empty result becomes
        // null.
        val partNumber = listOfNotNull(modelNumber, region).joinToString("").ifEmpty { null }

        // Total disk bytes → map to marketing storage tier (16/32/64/128/256/512 GB ...).
        val dungLuongGb: Int? = asLong(disk["TotalDiskCapacity"])?.let { total ->
            if (total <= 0) return@let null
            // Divides by 10^9, so these are decimal gigabytes rather than binary ones;
            // non-positive totals have already become null above.
            val gb = total / 1_000_000_000.0
            // First standard tier (16, 32, 64, 128, 256, 512, 1024, 2048) within 15% tolerance.
            val tiers = listOf(16, 32, 64, 128, 256, 512, 1024, 2048)
            // Tests tiers in ascending order by relative error. For example, 127,968,497,664 bytes
            // is about 127.97 GB, which misses 16 through 64 and matches 128 with an error near
            // 0.0002. The 15% bands around neighbouring tiers do not overlap, so at most one tier
            // can match. A value such as 45 GB falls between bands and yields null.
            tiers.firstOrNull { abs(gb - it) / it < 0.15 }
        }

        // NVRAM fallback khi basic thiếu fm-account-masked, fm-activation-locked, obliteration.
        val appleIdChe = asString(basic["fm-account-masked"])
            ?: asString(nvramFallback["fm-account-masked"])
        // The basic entry wins whenever it converts to a non-null string, even if that string is
        // not YES or NO; NVRAM is consulted only when it is null.
        val khoaKichHoat: String? = asString(basic["fm-activation-locked"])
            ?: asString(nvramFallback["fm-activation-locked"])
        // Upper-casing with Locale.US makes the match case-insensitive regardless of the device
        // locale, so "yes" becomes true. Any other text maps to null, not false.
        val khoaKichHoatBool: Boolean? = khoaKichHoat?.uppercase(Locale.US)?.let {
            when (it) { "YES" -> true; "NO" -> false; else -> null }
        }
        val nvramXoa = asString(basic["obliteration"])
            ?: asString(nvramFallback["obliteration"])

        // DeviceColor, fallback EnclosureColor.
        val deviceColor = asString(basic["DeviceColor"])
            ?: asString(basic["EnclosureColor"])

        // Every key is written even when its value is null, so consumers always see the same key
        // set; "ok" is unconditionally true.
        return buildMap {
            put("ok", true)
            put("productType", asString(basic["ProductType"]))
            put("modelNumber", modelNumber)
            put("region", region)
            put("partNumber", partNumber)
            put("deviceColor", deviceColor)
            put("iosVersion", asString(basic["ProductVersion"]))
            put("imei", asString(basic["InternationalMobileEquipmentIdentity"]))
            put("imei2", asString(basic["InternationalMobileEquipmentIdentity2"]))
            put("iccid", asString(basic["IntegratedCircuitCardIdentity"]))
            put("iccid2", asString(basic["IntegratedCircuitCardIdentity2"]))
            put("simStatus", asString(basic["SIMStatus"]))
            put("simTrayStatus", asString(basic["SIMTrayStatus"]))
            // Modem firmware (baseband).
            put("basebandVersion", asString(basic["BasebandVersion"]))
            put("basebandStatus", asString(basic["BasebandStatus"]))
            put("basebandCertId", asString(basic["BasebandCertId"]))
            put("basebandMasterKeyHash", asString(basic["BasebandMasterKeyHash"]))
            // SIMGID1, fallback `kCTSIMSupportSIMGID1`.
            put(
                "simGid1",
                asString(basic["SIMGID1"])
                    ?: asString(basic["kCTSIMSupportSIMGID1"]),
            )
            // CarrierBundleInfoArray rút gọn; null nếu rỗng.
            put("carrierBundleInfoArray", compactCarrierBundleList(basic["CarrierBundleInfoArray"]).takeIf { it.isNotEmpty() })
            put("serial", asString(basic["SerialNumber"]))
            put("mlbSerial", asString(basic["MLBSerialNumber"]))
            put("wifiSerial", asString(basic["WirelessBoardSerialNumber"]))
            put("wifiMac", asString(basic["WiFiAddress"]))
            put("bluetoothMac", asString(basic["BluetoothAddress"]))
            put("udid", asString(basic["UniqueDeviceID"]))
            put("ecid", asString(basic["UniqueChipID"]))
            put("activationState", asString(basic["ActivationState"]))
            put("coMatKhau", asBool(basic["PasswordProtected"]))
            // Null when the disk total is missing or non-positive, or when it lies outside every
            // tier band.
            put("dungLuongGb", dungLuongGb)
            // Apple ID che — fm-account-masked, NVRAM fallback.
            put("appleIdChe", appleIdChe)
            // iCloud activation lock — YES/NO → Boolean.
            put("khoaKichHoat", khoaKichHoatBool)
            // nvramXoa = obliteration marker — giữ String.
            put("nvramXoa", nvramXoa)
        }
    }

    /** Build quanLy map — activation lock, supervision, MDM và jailbroken (hai field cuối luôn false). */
    private fun buildQuanLy(
        basic: Map<String, Any?>,
        chaperone: Map<String, Any?>,
        nvramFallback: Map<String, Any?>,
    ): Map<String, Any?> {
        // NVRAM fallback khi basic thiếu field.
        val appleIdChe = asString(basic["fm-account-masked"])
            ?: asString(nvramFallback["fm-account-masked"])
        // Mirrors the fallback in buildThongSo; both copies must stay identical or the two maps
        // can report different lock states.
        val khoaKichHoat = asString(basic["fm-activation-locked"])
            ?: asString(nvramFallback["fm-activation-locked"])
        val khoaBool: Boolean? = khoaKichHoat?.uppercase(Locale.US)?.let {
            when (it) { "YES" -> true; "NO" -> false; else -> null }
        }
        val nvramXoa = asString(basic["obliteration"])
            ?: asString(nvramFallback["obliteration"])
        // Supervised: chaperone DeviceIsSupervised → chaperone DeviceIsChaperoned →
        // basic IsSupervised → basic DeviceIsChaperoned. Mặc định false.
        val supervised = asBool(chaperone["DeviceIsSupervised"])
            ?: asBool(chaperone["DeviceIsChaperoned"])
            ?: asBool(basic["IsSupervised"])
            ?: asBool(basic["DeviceIsChaperoned"])
            ?: false
        // Organization name: chaperone preferred, basic fallback.
        val toChucGiamSat = asString(chaperone["OrganizationName"])
            ?: asString(basic["OrganizationName"])

        // supervised is never null because its chain ends in false; the lock fields and the
        // organization name can still be null.
        return mapOf(
            "appleIdChe" to appleIdChe,
            "khoaKichHoat" to khoaBool,
            "nvramXoa" to nvramXoa,
            "supervised" to supervised,
            "toChucGiamSat" to toChucGiamSat,
            // Luôn false.
            "mdmInstalled" to false,
            // Luôn false.
            "jailbroken" to false,
        )
    }

    /** Build pinInfo map từ gg (IORegistry subtree cho nhiệt độ/điện áp nếu có). */
    private fun buildPinInfo(gg: Map<String, Any?>, maxCapAnalytics: Int?): Map<String, Any?> {
        // gg trước, fallback BatteryData khi gg thiếu field.
        val batData = gg["BatteryData"] as? Map<String, Any?>
        // Prefers the top-level count over BatteryData. The BatteryData value is also reported on
        // its own as batDataCycleCount.
        val cycleCount = asInt(gg["CycleCount"]) ?: asInt(batData?.get("CycleCount"))
        // The >200 filter runs after a source is chosen, so a top-level value of 150 hides a valid
        // BatteryData value and yields 0. Zero stands for "rejected" here so the health math can
        // test > 0, and it is turned back into null in the output.
        val designCap = (asInt(gg["DesignCapacity"])
            ?: asInt(batData?.get("DesignCapacity")))
            ?.takeIf { it > 200 } ?: 0 // phone battery ≤ 200 mAh = reject noise.
        // NominalChargeCapacity hoặc FullChargeCapacity = mAh hiện tại. Thứ tự:
        //   1) gg[NominalChargeCapacity]
        //   2) batData[NominalChargeCapacity]
        //   3) gg[AppleRawMaxCapacity]
        //   4) gg[FullChargeCapacity]
        // Lấy giá trị đầu tiên > 200 mAh.
        val nomCandidates = listOfNotNull(
            asInt(gg["NominalChargeCapacity"]),
            asInt(batData?.get("NominalChargeCapacity")),
            asInt(gg["AppleRawMaxCapacity"]),
            asInt(gg["FullChargeCapacity"]),
        )
        // The threshold skips percent-like or noisy candidates, so [95, 2850] gives 2850, and 0 if
        // none exceed 200. The same list feeds the percent fallback below, where 95 would qualify.
        val nominalCap = nomCandidates.firstOrNull { it > 200 } ?: 0
        // MaximumCapacityPercent → maxCapAnalytics → ứng viên đầu tiên trong 50..105;
        // chỉ nhận 1..110.
        val maxCapIos = (asInt(gg["MaximumCapacityPercent"])
            ?: asInt(batData?.get("MaximumCapacityPercent"))
            ?: maxCapAnalytics
            ?: nomCandidates.firstOrNull { it in 50..105 })?.takeIf { it in 1..110 }
        // IORegistry-subtree fields: Temperature / Voltage / AppleRawBatteryVoltage.
        val ioRegTop = (gg["IORegistry"] as? Map<String, Any?>) ?: gg
        // Uses the IORegistry sub-map when present, otherwise gg itself; in the second case the gg
        // fallback repeats the same lookup.
        val temperatureRaw = asInt(ioRegTop["Temperature"])
            ?: asInt(gg["Temperature"])
        // Dividing by 100 treats the raw value as hundredths of a degree, rounded to one decimal.
        // For example, 3050 gives 305.0, rounds to 305, and ends as 30.5 °C. Raw values of 100 or
        // below become null.
        val nhietDoC = temperatureRaw?.takeIf { it > 100 }?.let {
            (it / 100.0 * 10).roundToInt().toDouble() / 10.0
        }
        // The first non-null voltage is chosen before the positivity check. A zero or negative
        // value therefore yields null without trying the later sources.
        val dienApMv = (asInt(ioRegTop["Voltage"])
            ?: asInt(ioRegTop["AppleRawBatteryVoltage"])
            ?: asInt(gg["AppleRawBatteryVoltage"])
            ?: asInt(gg["Voltage"]))
            ?.takeIf { it > 0 }
        // Health is nominal over design capacity, rounded to a whole percent: 2850 / 3227 ≈ 88.3%
        // gives 88. It can exceed 100, and it is null when either capacity was rejected.
        val healthPct = if (designCap > 0 && nominalCap > 0) {
            ((nominalCap.toDouble() / designCap) * 100).roundToInt()
        } else null
        // LifetimeData: gg trước, fallback batData.
        val lifetime = (gg["LifetimeData"] as? Map<String, Any?>)
            ?: (batData?.get("LifetimeData") as? Map<String, Any?>)
        // As in the device map, every key is present; internal zeros for the rejected capacities
        // are written as null.
        return buildMap {
            put("cycleCount", cycleCount)
            put("designCapacity", designCap.takeIf { it > 0 })
            put("nominalCapacity", nominalCap.takeIf { it > 0 })
            put("healthPct", healthPct)
            put("maxCapacityPctIos", maxCapIos)
            // nhietDoC: độ C; dienApMv: millivolt.
            put("nhietDoC", nhietDoC)
            put("dienApMv", dienApMv)
            // Field thô: gg trước, fallback LifetimeData/BatteryData.
            put("rawMaxCapacity",
                (asInt(gg["AppleRawMaxCapacity"])
                    ?: asInt(batData?.get("AppleRawMaxCapacity")))?.takeIf { it > 200 })
            // Reads BatteryData only, so it can differ from cycleCount when a top-level count
            // exists.
            put("batDataCycleCount",
                asInt(batData?.get("CycleCount")))
            put("chemId",
                asInt(gg["ChemID"])
                    ?: asInt(batData?.get("ChemID")))
            put("algoChemId",
                asInt(gg["AlgoChemID"])
                    ?: asInt(batData?.get("AlgoChemID")))
            // Tries the top level, then LifetimeData under both key names, then BatteryData under
            // both. LifetimeData itself comes from the top level before BatteryData.
            put("weightedRa",
                asInt(gg["WeightedRa"])
                    ?: asInt(lifetime?.get("WeightedRa"))
                    ?: asInt(lifetime?.get("ChemicalWeightedRa"))
                    ?: asInt(batData?.get("WeightedRa"))
                    ?: asInt(batData?.get("ChemicalWeightedRa")))
            put("flashWriteCount",
                asInt(gg["FlashWriteCount"])
                    ?: asInt(lifetime?.get("FlashWriteCount"))
                    ?: asInt(batData?.get("FlashWriteCount")))
            put("totalOperatingTime",
                asInt(gg["TotalOperatingTime"])
                    ?: asInt(lifetime?.get("TotalOperatingTime"))
                    ?: asInt(batData?.get("TotalOperatingTime")))
            put("maximumQmax", asInt(gg["MaximumQmax"])
                ?: asInt(lifetime?.get("MaximumQmax"))
                ?: asInt(batData?.get("MaximumQmax")))
            // InstantAmperage and VirtualTemperature skip LifetimeData and pass the converted
            // integers through with no range check, so negative amperage is kept as is.
            put("instantAmperage", asInt(gg["InstantAmperage"])
                ?: asInt(batData?.get("InstantAmperage")))
            put("virtualTemperature", asInt(gg["VirtualTemperature"])
                ?: asInt(batData?.get("VirtualTemperature")))
        }
    }

}
