/*
 * Drives the lock method channel and the scan event channel of a real MainActivity through
 * DartSide, checking each reply's text and the StandInLock state each call leaves. scanning()
 * performs the permission and listen steps a scan needs, and initialized() yields the lockData and
 * lockMac map later lock calls take.
 */
package com.galbelix.school.ui

import com.galbelix.school.runner.DartSide
import com.ttlock.bl.sdk.api.StandInLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothChannelTest {

    private val channel = "com.galbelix.school/bluetoothLock"
    private val scanChannel = "com.galbelix.school/scanLock"

    /** Manufacturer data: company id 0000, protocolType 5, protocolVersion 3, scene 2, then the flags byte. */
    private fun advertisement(settingMode: Boolean) =
        byteArrayOf(7, 0xFF.toByte(), 0, 0, 5, 3, 2, if (settingMode) 1 else 0)

    private fun DartSide.lock(method: String, arguments: Map<String, Any?>? = null) = call(channel, method, arguments)

    private fun DartSide.enableBluetooth() = shadowOf(adapter).setEnabled(true)

    /** Prepares the client and starts a scan with every permission granted, listening on the scan channel. */
    private fun DartSide.scanning(): DartSide {
        enableBluetooth()
        lock("prepareBTService")
        answerPermission(true)
        listen(scanChannel)
        lock("startScanLock")
        answerPermission(true)
        return this
    }

    /**
     * Same keys as a scan event but with Int values where the event holds Bytes; settingMode
     * defaults to true so initLock succeeds.
     */
    private fun initLockArguments(mac: String, settingMode: Boolean = true) = mapOf(
        "mac" to mac, "protocolType" to 5, "protocolVersion" to 3, "scene" to 2, "isSettingMode" to settingMode
    )

    /** lockData and lockMac of the lock at [mac], initialized through initLock. */
    private fun DartSide.initialized(mac: String) =
        mapOf("lockData" to lock("initLock", initLockArguments(mac)).value, "lockMac" to mac)

    @Test
    fun supportBLENeedsTheBleFeature() {
        val dart = DartSide()
        // The answer follows the BLE feature flag on each call, changing on the same activity.
        dart.setBle(false)
        assertEquals("success false", dart.lock("supportBLE").toString())
        dart.setBle(true)
        assertEquals("success true", dart.lock("supportBLE").toString())
    }

    @Test
    fun isBLEEnabledAnswersTheAdapterState() {
        val dart = DartSide()
        // A fresh DartSide starts with the adapter off, so the first answer is false.
        assertEquals("success false", dart.lock("isBLEEnabled").toString())
        dart.enableBluetooth()
        assertEquals("success true", dart.lock("isBLEEnabled").toString())
    }

    @Test
    fun requestBLeEnableAsksForConnectThenForBluetooth() {
        val dart = DartSide()
        // Denying the connect permission answers false with no Bluetooth prompt.
        val denied = dart.lock("requestBLeEnable")
        dart.answerPermission(false)
        assertEquals("success false", denied.toString())

        val cancelled = dart.lock("requestBLeEnable")
        // After a grant the call waits on the enable prompt; a second call meanwhile gets no
        // answer right away, and cancelling the prompt answers the first with false.
        dart.answerPermission(true)
        assertEquals("no answer", cancelled.toString())
        assertEquals("no answer", dart.lock("requestBLeEnable").toString())
        dart.answerBluetooth(false)
        assertEquals("success false", cancelled.toString())

        // The grant was kept, so the enable prompt comes next; OK answers true and leaves the
        // adapter on.
        val enabled = dart.lock("requestBLeEnable")
        dart.answerBluetooth(true)
        assertEquals("success true", enabled.toString())
        assertEquals("success true", dart.lock("isBLEEnabled").toString())
    }

    @Test
    fun prepareBTServiceNeedsConnectAndStopBTServiceAnswersNull() {
        val dart = DartSide()
        // Each reply waits for the permission answer: false on denial, true on grant;
        // stopBTService answers null with no prompt.
        val denied = dart.lock("prepareBTService")
        dart.answerPermission(false)
        assertEquals("success false", denied.toString())
        val granted = dart.lock("prepareBTService")
        dart.answerPermission(true)
        assertEquals("success true", granted.toString())
        assertEquals("success null", dart.lock("stopBTService").toString())
    }

    @Test
    fun startScanLockStreamsEachFoundLockUntilCancelOrStop() {
        val dart = DartSide()
        dart.enableBluetooth()
        dart.lock("prepareBTService")
        dart.answerPermission(true)
        // Denying the scan's own permission makes startScanLock answer false.
        val denied = dart.lock("startScanLock")
        dart.answerPermission(false)
        assertEquals("success false", denied.toString())

        // scanning() repeats the preparation, so replies.last() is the successful start's reply.
        dart.scanning()
        assertEquals("success true", dart.replies.last().toString())
        dart.advertise("AA:BB:CC:00:00:01", "Lock01", advertisement(true), -58)
        // The Speaker record, a lone flags field 2, 1, 6, yields no event; protocol fields come
        // back as Bytes and rssi as an Int.
        dart.advertise("AA:BB:CC:00:00:09", "Speaker", byteArrayOf(2, 1, 6), -40)
        assertEquals(
            listOf(mapOf("name" to "Lock01", "mac" to "AA:BB:CC:00:00:01", "protocolType" to 5.toByte(),
                "protocolVersion" to 3.toByte(), "scene" to 2.toByte(), "isSettingMode" to true, "rssi" to -58)),
            dart.events
        )
        // Scan error code 2 arrives as an error event whose code is the string "2".
        dart.failScan(2)
        assertEquals(DartSide.EventError("2", "scan failed", "the Bluetooth LE scanner reported an error"), dart.events.last())

        // Once cancelled, a later advertisement adds nothing: the count stays at the lock plus the
        // error.
        dart.cancel(scanChannel)
        dart.advertise("AA:BB:CC:00:00:02", "Lock02", advertisement(true), -60)
        assertEquals(2, dart.events.size)

        // With a listener back, stopScanLock still ends events: the next advertisement adds
        // nothing.
        dart.listen(scanChannel)
        assertEquals("success null", dart.lock("stopScanLock").toString())
        dart.advertise("AA:BB:CC:00:00:02", "Lock02", advertisement(true), -60)
        assertEquals(2, dart.events.size)
    }

    @Test
    fun initLockAnswersLockDataOnlyForALockInSettingMode() {
        val dart = DartSide().scanning()
        // A lock advertising flag 0 is refused with code 3; the scan event map itself serves as
        // the arguments.
        dart.advertise("AA:BB:CC:00:01:01", "Lock11", advertisement(false), -50)
        assertEquals(
            "error [\"3\",\"lock is not in setting mode\",\"the lock is initialized: reset it before initLock\"]",
            dart.lock("initLock", dart.events.last() as Map<String, Any?>).toString()
        )
        dart.advertise("AA:BB:CC:00:01:02", "Lock12", advertisement(true), -50)
        // A lock in setting mode answers a lockData string holding its MAC and leaves setting
        // mode, so a second initLock on it fails.
        val lockData = dart.lock("initLock", dart.events.last() as Map<String, Any?>)
        assertEquals("success", lockData.outcome)
        assertTrue((lockData.value as String).contains("AA:BB:CC:00:01:02"))
        assertFalse(StandInLock.of("AA:BB:CC:00:01:02").settingMode)
        assertEquals("error", dart.lock("initLock", initLockArguments("AA:BB:CC:00:01:02")).outcome)

        // An unparsable MAC fails with the code "error" rather than a numbered code.
        val malformed = dart.lock("initLock", initLockArguments("not a mac"))
        assertEquals("error", malformed.outcome)
        assertEquals("error", (malformed.value as List<*>)[0])
    }

    @Test
    fun resetLockRestoresSettingModeAndRefusesTheOldLockData() {
        val dart = DartSide()
        val lock = dart.initialized("AA:BB:CC:00:02:01")
        // The old lockData is refused after the reset while a fresh initLock succeeds.
        assertEquals("success null", dart.lock("resetLock", lock).toString())
        assertTrue(StandInLock.of("AA:BB:CC:00:02:01").settingMode)
        assertEquals("error", dart.lock("unlock", lock).outcome)
        assertEquals("success", dart.lock("initLock", initLockArguments("AA:BB:CC:00:02:01")).outcome)
    }

    @Test
    fun unlockLockBatteryAndTimeActOnTheLock() {
        val dart = DartSide()
        val lock = dart.initialized("AA:BB:CC:00:03:01")
        // state is the live StandInLock, so its fields show each call's effect at once.
        val state = StandInLock.of("AA:BB:CC:00:03:01")
        assertEquals("success null", dart.lock("unlock", lock).toString())
        assertFalse(state.locked)
        assertEquals("success null", dart.lock("lock", lock).toString())
        assertTrue(state.locked)
        assertEquals("success ${state.battery}", dart.lock("getBatteryLevel", lock).toString())
        // The time key takes milliseconds, stored unchanged.
        assertEquals("success null", dart.lock("setLockTime", lock + ("time" to 1765843200000L)).toString())
        assertEquals(1765843200000L, state.time)
    }

    @Test
    fun passcodesAreResetSetCreatedAndDeleted() {
        val dart = DartSide()
        val lock = dart.initialized("AA:BB:CC:00:04:01")
        val state = StandInLock.of("AA:BB:CC:00:04:01")
        // Periods are startDate and endDate milliseconds; passcodes are keyed by their text.
        val custom = lock + mapOf("password" to "2580", "startDate" to 1765843200000L, "endDate" to 1768521600000L)
        assertEquals("success null", dart.lock("createCustomPasscode", custom).toString())
        assertEquals(setOf("2580"), state.passcodes.keys)

        val oldInfo = state.passcodeInfo
        // resetPasscode answers the new passcodeInfo, differing from before, and drops every
        // passcode.
        val reset = dart.lock("resetPasscode", lock)
        assertEquals("success", reset.outcome)
        assertEquals(state.passcodeInfo, reset.value)
        assertNotEquals(oldInfo, reset.value)
        assertTrue(state.passcodes.isEmpty())

        assertEquals("success null", dart.lock("modifyAdminPasscode", lock + ("password" to "135790")).toString())
        assertEquals("135790", state.adminPasscode)

        dart.lock("createCustomPasscode", custom)
        assertEquals("success null", dart.lock("deletePasscode", lock + ("password" to "2580")).toString())
        assertTrue(state.passcodes.isEmpty())
        // Deleting the same passcode twice fails the second time with code 6.
        assertEquals(
            "error [\"6\",\"passcode does not exist\",\"the lock holds no such passcode\"]",
            dart.lock("deletePasscode", lock + ("password" to "2580")).toString()
        )
    }

    @Test
    fun icCardsAreAddedWhenHeldDeletedAndCleared() {
        val dart = DartSide()
        val mac = "AA:BB:CC:00:05:01"
        val lock = dart.initialized(mac)
        val period = lock + mapOf("startDate" to 1765843200000L, "endDate" to 1768521600000L)
        // addICCard stays unanswered until a card is held to that lock, then answers the card
        // number.
        val added = dart.lock("addICCard", period)
        assertEquals("no answer", added.toString())
        dart.holdCard(mac, 3054812701L)
        assertEquals("success 3054812701", added.toString())

        // cardNum is passed as a string and cards are keyed by the number's text; a second delete
        // fails.
        assertEquals("success null", dart.lock("deleteICCard", lock + ("cardNum" to "3054812701")).toString())
        assertEquals("error", dart.lock("deleteICCard", lock + ("cardNum" to "3054812701")).outcome)

        // Each pending addICCard takes the next held card, so two rounds add 1 and 2.
        dart.lock("addICCard", period)
        dart.holdCard(mac, 1L)
        dart.lock("addICCard", period)
        dart.holdCard(mac, 2L)
        assertEquals(setOf("1", "2"), StandInLock.of(mac).cards.keys)
        assertEquals("success null", dart.lock("clearAllICCard", lock).toString())
        assertTrue(StandInLock.of(mac).cards.isEmpty())
    }

    @Test
    fun passageModeIsSetWeeklyOnEveryDayAndCleared() {
        val dart = DartSide()
        val lock = dart.initialized("AA:BB:CC:00:06:01")
        val state = StandInLock.of("AA:BB:CC:00:06:01")
        // setPassageMode needs only the lock map and sets a weekly mode covering days 1 to 7.
        assertEquals("success null", dart.lock("setPassageMode", lock).toString())
        assertEquals("Weekly [1,2,3,4,5,6,7]", "${state.passageMode.modeType} ${state.passageMode.repeatWeekOrDays}")
        assertEquals("success null", dart.lock("clearPassageMode", lock).toString())
        assertNull(state.passageMode)
    }

    @Test
    fun lockCallsWithAnotherLocksDataOrNoneFailAndLeaveTheLockUnchanged() {
        val dart = DartSide()
        val mine = dart.initialized("AA:BB:CC:00:07:01")
        val other = dart.initialized("AA:BB:CC:00:07:02")
        val state = StandInLock.of("AA:BB:CC:00:07:01")
        // Code 4 covers another lock's lockData, a missing lockData and a null lockMac alike, and
        // none of these calls changes the lock.
        val invalid = "error [\"4\",\"invalid lockData\",\"lockData is missing, belongs to another lock, or the lock was reset\"]"
        assertEquals(invalid, dart.lock("unlock", mine + ("lockData" to other["lockData"])).toString())
        assertEquals(invalid, dart.lock("resetLock", mapOf("lockMac" to "AA:BB:CC:00:07:01")).toString())
        assertEquals(invalid, dart.lock("clearPassageMode", mine + ("lockMac" to null)).toString())
        assertTrue(state.locked)
        assertFalse(state.settingMode)
    }

    @Test
    fun anyOtherMethodGetsNoAnswer() {
        // Unknown methods on the lock channel are left unanswered, unlike the launcher channel's
        // notImplemented.
        assertEquals("no answer", DartSide().lock("openDoor").toString())
    }
}
