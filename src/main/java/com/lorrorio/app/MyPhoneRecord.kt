/*
 * Holds one saved phone record (identifiers, grade, check counts, photo paths) and converts it to
 * and from org.json objects. toJson and fromJson round-trip the local stored form. fromServerJson
 * reads the server's shape, which may use other key names and nested objects. Both readers share
 * parsePhotoPaths, so blank photo entries are dropped when writing and when reading.
 */
package com.lorrorio.app

import org.json.JSONArray
import org.json.JSONObject

data class MyPhoneRecord(
  val recordId: String,
  val linkedResultId: String,
  val imei: String,
  val serial: String,
  val modelDisplay: String,
  val savedAt: String,
  val cosmeticGrade: String,
  val cosmeticInputJson: String,
  val manualChecksJson: String,
  val passedCount: Int,
  val failedCount: Int,
  val totalChecked: Int,
  val synced: Boolean,
  val internalNote: String = "",
  val photoPaths: List<String> = emptyList(),
) {
  /**
   * Check data is written as the raw strings it already holds, not as nested JSON. So a later
   * fromJson reads it back unchanged.
   */
  fun toJson(): JSONObject = JSONObject().apply {
    put("recordId", recordId)
    put("linkedResultId", linkedResultId)
    put("imei", imei)
    put("serial", serial)
    put("modelDisplay", modelDisplay)
    put("savedAt", savedAt)
    put("cosmeticGrade", cosmeticGrade)
    put("cosmeticInputJson", cosmeticInputJson)
    put("manualChecksJson", manualChecksJson)
    put("passedCount", passedCount)
    put("failedCount", failedCount)
    put("totalChecked", totalChecked)
    put("synced", synced)
    put("internalNote", internalNote)
    put("photoPaths", JSONArray().apply {
      // Blank paths are skipped but kept paths are not trimmed. So [" a.jpg ", " "] is written as
      // [" a.jpg "], and parsePhotoPaths later reads it as ["a.jpg"].
      photoPaths.forEach { path ->
        if (path.isNotBlank()) put(path)
      }
    })
  }

  companion object {
    /**
     * A missing or empty array yields an empty list. Otherwise each entry is trimmed and kept only
     * if something remains.
     */
    private fun parsePhotoPaths(arr: JSONArray?): List<String> {
      if (arr == null || arr.length() == 0) return emptyList()
      return buildList {
        for (i in 0 until arr.length()) {
          val p = arr.optString(i, "").trim()
          if (p.isNotEmpty()) add(p)
        }
      }
    }

    /**
     * Missing keys fall back to "—" for imei and serial, "iPhone" for the model, 0 for counts and
     * false for synced. A present but empty value is kept as empty, unlike in fromServerJson.
     */
    fun fromJson(obj: JSONObject): MyPhoneRecord = MyPhoneRecord(
      recordId = obj.optString("recordId", ""),
      linkedResultId = obj.optString("linkedResultId", ""),
      imei = obj.optString("imei", "—"),
      serial = obj.optString("serial", "—"),
      modelDisplay = obj.optString("modelDisplay", "iPhone"),
      savedAt = obj.optString("savedAt", ""),
      cosmeticGrade = obj.optString("cosmeticGrade", ""),
      cosmeticInputJson = obj.optString("cosmeticInputJson", ""),
      manualChecksJson = obj.optString("manualChecksJson", ""),
      passedCount = obj.optInt("passedCount", 0),
      failedCount = obj.optInt("failedCount", 0),
      totalChecked = obj.optInt("totalChecked", 0),
      synced = obj.optBoolean("synced", false),
      internalNote = obj.optString("internalNote", ""),
      photoPaths = parsePhotoPaths(obj.optJSONArray("photoPaths")),
    )

    // Records coming from the server are always marked as synced.
    fun fromServerJson(obj: JSONObject): MyPhoneRecord {
      // A nested object takes priority and is re-serialized to a string. The flat string field is
      // read only when no object is present.
      val manualObj = obj.optJSONObject("manualChecks")
      val cosmeticObj = obj.optJSONObject("cosmeticInput")
      // Alternate keys cover other server shapes: resultId stands in for linkedResultId and
      // updatedAt for savedAt. ifBlank also replaces values that are present but blank, so
      // "imei":"" becomes "—".
      return MyPhoneRecord(
        recordId = obj.optString("recordId", ""),
        linkedResultId = obj.optString("linkedResultId", obj.optString("resultId", "")),
        imei = obj.optString("imei", "—").ifBlank { "—" },
        serial = obj.optString("serial", "—").ifBlank { "—" },
        modelDisplay = obj.optString("modelDisplay", "iPhone").ifBlank { "iPhone" },
        savedAt = obj.optString("savedAt", obj.optString("updatedAt", "")),
        cosmeticGrade = obj.optString("cosmeticGrade", ""),
        cosmeticInputJson = cosmeticObj?.toString() ?: obj.optString("cosmeticInputJson", ""),
        manualChecksJson = manualObj?.toString() ?: obj.optString("manualChecksJson", ""),
        passedCount = obj.optInt("passedCount", 0),
        failedCount = obj.optInt("failedCount", 0),
        totalChecked = obj.optInt("totalChecked", 0),
        synced = true,
        internalNote = obj.optString("internalNote", ""),
        photoPaths = parsePhotoPaths(obj.optJSONArray("photoPaths")),
      )
    }
  }
}
