/*
 * Holds app-wide constants and derives a stable, hashed identifier for this install, and also maps
 * iPhone product-type codes to display names. getDeviceId computes the identifier once and then
 * serves it from a volatile in-memory cache. When ANDROID_ID is unavailable, it instead hashes a
 * random UUID kept in private shared preferences, so the seed stays the same across restarts.
 * mapModelDisplay looks the code up in a fixed table and returns the raw code when there is no
 * match.
 */
package com.lorrorio.app

import android.content.Context
import android.provider.Settings

object PhoneIdConfig {
    const val SERVER_URL = "https://server.example"

    const val CABLE_SCHEMA_VERSION = 2
    const val APP_VERSION = "1.3.0"
    const val LOG_TAG = "PhoneID"
    const val VERSION_CODE = 11

    const val TARGET_PLATFORM_ANDROID = "android"
    const val TARGET_PLATFORM_IOS = "ios"

    const val SHOW_BACKEND_UI: Boolean = false

    private const val PREF_DEVICE = "phoneid_device"
    private const val KEY_FALLBACK_ID = "fallback_android_id"

    /**
     * Process-wide cache that lets later calls skip the settings lookup and hashing; being
     * volatile, a value written on one thread is visible to readers on other threads.
     */
    @Volatile
    private var cachedDeviceId: String? = null

    /** SHA-256 hex of ANDROID_ID, or of a stored random UUID when ANDROID_ID is unavailable. */
    fun getDeviceId(context: Context): String {
        cachedDeviceId?.let { return it }
        // Prefers the application context and falls back to the given context only if
        // applicationContext returns null.
        val ctx = context.applicationContext ?: context
        // runCatching turns any exception into "", orEmpty turns a null result into "", and trim
        // makes a whitespace-only value count as missing, so all three cases take the fallback
        // path below.
        val raw = runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        }.getOrDefault("").trim()
        val seed = raw.ifEmpty {
            val prefs = ctx.getSharedPreferences(PREF_DEVICE, Context.MODE_PRIVATE)
            // Reuses a stored UUID when there is one, so only the first call without an ANDROID_ID
            // generates and writes a new seed; apply() saves it asynchronously.
            prefs.getString(KEY_FALLBACK_ID, null) ?: run {
                val id = java.util.UUID.randomUUID().toString()
                prefs.edit().putString(KEY_FALLBACK_ID, id).apply()
                id
            }
        }
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(seed.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, so the result is
        // always 64 characters; for example, byte -1 becomes 255, which prints as "ff".
        val id = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        cachedDeviceId = id
        return id
    }

    fun mapModelDisplay(productType: String?): String {
        val code = productType?.trim().orEmpty()
        // Null or blank input gives the generic "iPhone"; unknown codes pass through unchanged, so
        // "iPhone99,1" returns "iPhone99,1" while "iPhone14,5" returns "iPhone 13".
        if (code.isEmpty()) return "iPhone"
        return MODEL_NAMES[code] ?: code
    }

    /**
     * Lookup is an exact, case-sensitive key match, and several codes share one name, for example
     * "iPhone10,1" and "iPhone10,4" both give "iPhone 8".
     */
    private val MODEL_NAMES = mapOf(
        "iPhone10,1" to "iPhone 8",
        "iPhone10,4" to "iPhone 8",
        "iPhone10,2" to "iPhone 8 Plus",
        "iPhone10,5" to "iPhone 8 Plus",
        "iPhone10,3" to "iPhone X",
        "iPhone10,6" to "iPhone X",
        "iPhone11,2" to "iPhone XS",
        "iPhone11,4" to "iPhone XS Max",
        "iPhone11,6" to "iPhone XS Max",
        "iPhone11,8" to "iPhone XR",
        "iPhone12,1" to "iPhone 11",
        "iPhone12,3" to "iPhone 11 Pro",
        "iPhone12,5" to "iPhone 11 Pro Max",
        "iPhone12,8" to "iPhone SE (2nd gen)",
        "iPhone13,1" to "iPhone 12 mini",
        "iPhone13,2" to "iPhone 12",
        "iPhone13,3" to "iPhone 12 Pro",
        "iPhone13,4" to "iPhone 12 Pro Max",
        "iPhone14,2" to "iPhone 13 Pro",
        "iPhone14,3" to "iPhone 13 Pro Max",
        "iPhone14,4" to "iPhone 13 mini",
        "iPhone14,5" to "iPhone 13",
        "iPhone14,6" to "iPhone SE (3rd gen)",
        "iPhone14,7" to "iPhone 14",
        "iPhone14,8" to "iPhone 14 Plus",
        "iPhone15,2" to "iPhone 14 Pro",
        "iPhone15,3" to "iPhone 14 Pro Max",
        "iPhone15,4" to "iPhone 15",
        "iPhone15,5" to "iPhone 15 Plus",
        "iPhone16,1" to "iPhone 15 Pro",
        "iPhone16,2" to "iPhone 15 Pro Max",
        "iPhone17,1" to "iPhone 16 Pro",
        "iPhone17,2" to "iPhone 16 Pro Max",
        "iPhone17,3" to "iPhone 16",
        "iPhone17,4" to "iPhone 16 Plus",
        "iPhone17,5" to "iPhone 16e",
        "iPhone18,1" to "iPhone 17 Pro",
        "iPhone18,2" to "iPhone 17 Pro Max",
        "iPhone18,3" to "iPhone 17",
        "iPhone18,4" to "iPhone 17 Air",
        "iPhone18,5" to "iPhone 17e"
    )
}
