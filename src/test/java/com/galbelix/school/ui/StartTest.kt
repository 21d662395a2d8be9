/*
 * Checks through DartSide that starting the app answers on both method channels and replies
 * notImplemented on an unknown channel. It also checks that listening on the scan event channel
 * yields no events.
 */
package com.galbelix.school.ui

import com.galbelix.school.runner.DartSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startRegistersBothMethodChannelsAndTheScanEventChannel() {
        val dart = DartSide()
        assertEquals("success \"\"", dart.call("com.galbelix.school", "getLogoName").toString())
        assertEquals("success null", dart.call("com.galbelix.school/bluetoothLock", "stopBTService").toString())
        assertEquals("notImplemented", dart.call("com.galbelix.school/other", "getLogoName").toString())
        dart.listen("com.galbelix.school/scanLock")
        assertEquals(dart.events, emptyList<Any>())
    }
}
