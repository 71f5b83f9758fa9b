/*
 * Checks that resource ids resolve to the packaged colour, string, drawable and mipmap, and that
 * the USB device filter XML declares the expected vendor id.
 */
package com.lorrorio.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val res = RuntimeEnvironment.getApplication().resources

    @Test
    fun idsInRJavaResolveToThePackagedResources() {
        assertEquals(0xFF16A34A.toInt(), res.getColor(R.color.phoneid_ok, null))
        assertEquals("Lorrorio", res.getString(R.string.app_name))
        assertEquals("ic_usb_plug", res.getResourceEntryName(R.drawable.ic_usb_plug))
        assertEquals("ic_launcher_round", res.getResourceEntryName(R.mipmap.ic_launcher_round))
    }

    @Test
    fun deviceFilterMatchesAppleVendor() {
        // Scans the XML events until the first usb-device start tag, checks only its vendor-id,
        // and fails if none is found.
        val parser = res.getXml(R.xml.device_filter)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "usb-device") {
                assertEquals("1452", parser.getAttributeValue(null, "vendor-id"))
                return
            }
        }
        throw AssertionError("no usb-device in device_filter")
    }
}
