package com.lorrorio.app

/**
 * Snapshot of an Apple device detected over USB and identified via its
 * USB serial-number string.
 *
 * @property mode             where the device was found.
 * @property productId        the USB PID.
 * @property productName      product name of the device.
 * @property rawSerial        full raw serial string.
 * @property cpid             chip ID.
 * @property bdid             board ID.
 * @property ecid             unique chip ID.
 * @property chipName         human chip name.
 * @property ibootVersion     iBoot version.
 */
data class AppleUsbDeviceInfo(
    val mode: AppleUsbMode,
    val productId: Int,
    val productName: String,
    val rawSerial: String,
    val cpid: String,
    val bdid: String,
    val ecid: String,
    val chipName: String,
    val ibootVersion: String,
)
