/*
 * Lists the four USB modes a detected Apple device can be classified into.
 */
package com.lorrorio.app

/**
 * USB mode an Apple device was detected in.
 */
enum class AppleUsbMode {
    NORMAL,
    RECOVERY,
    DFU,
    UNKNOWN,
}
