/*
 * Sealed set of upload results: success carries display data, each failure kind carries a message,
 * and Unauthorized carries none.
 */
package com.lorrorio.app

/** Result of an upload. */
sealed class UploadOutcome {
    data class Success(val display: CheckResultDisplay) : UploadOutcome()
    data class Failed(val message: String) : UploadOutcome()
    object Unauthorized : UploadOutcome()
    data class Locked(val message: String) : UploadOutcome()
    data class RateLimited(val message: String) : UploadOutcome()
}
