/*
 * Every action ends by idling the main looper, so whatever the activity posts has run before the
 * caller reads replies or events. Calls carry a Reply that records its outcome and forwards it to
 * onReply; listened streams append to events and forward to onEvent. Prompts are the activities
 * started for a result, matched by action and answered with receiveResult.
 */
package com.galbelix.school.runner

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import com.galbelix.school.ui.MainActivity
import com.ttlock.bl.sdk.api.StandInLock
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays what surrounds the real MainActivity under Robolectric: the Dart side (method calls and the scan
 * event stream through the stand-in Flutter messenger), the user (permission and enable-Bluetooth prompts)
 * and the phone (BLE feature, lock advertisements reaching the scan, a card held to a stand-in lock).
 * Launching through [component] starts the activity as that launcher entry (an alias of MainActivity).
 */
class DartSide(component: String = MainActivity::class.java.name) {

    /**
     * setup() takes the activity through create, start and resume before any call; the Intent's
     * class name picks the entry, so an alias can be the one that started it.
     */
    val activity: MainActivity = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).setClassName("com.galbelix.school", component)
    ).setup().get()

    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter

    val replies = mutableListOf<Reply>()

    /** Each event that arrived: a found lock's map, or an [EventError]. */
    val events = mutableListOf<Any?>()

    var onReply: (Reply) -> Unit = {}

    var onEvent: (Any?) -> Unit = {}

    /** A method call's answer; [outcome] stays null while there is none. */
    inner class Reply(val method: String) : MethodChannel.Result {
        var outcome: String? = null
        var value: Any? = null

        override fun success(result: Any?) = answer("success", result)

        /**
         * The three error parts become a list, printed as a JSON array, e.g. error ["3","lock is
         * not in setting mode",...].
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer("error", listOf(errorCode, errorMessage, errorDetails))

        override fun notImplemented() = answer("notImplemented", null)

        private fun answer(outcome: String, value: Any?) {
            this.outcome = outcome
            this.value = value
            onReply(this)
        }

        /**
         * Tests compare this text: success with 5 gives success 5, with null success null, with
         * "x" success "x" quoted by json.
         */
        override fun toString() = when (outcome) {
            null -> "no answer"
            "notImplemented" -> "notImplemented"
            else -> "$outcome ${json(value)}"
        }
    }

    data class EventError(val code: String, val message: String?, val details: Any?)

    /**
     * The Reply is recorded before sending, so a call never answered still shows as no answer;
     * idle() lets replies posted to the main looper land first.
     */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply(method)
        replies.add(reply)
        messenger.invokeMethod(channel, method, arguments, reply)
        idle()
        return reply
    }

    fun listen(channel: String) {
        // Error events are kept as EventError values so tests can compare them with equals;
        // endOfStream is ignored.
        messenger.listen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) = event(event)

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                event(EventError(errorCode, errorMessage, errorDetails))

            override fun endOfStream() {}
        })
        idle()
    }

    private fun event(event: Any?) {
        events.add(event)
        onEvent(event)
    }

    fun cancel(channel: String) {
        messenger.cancel(channel, null)
        idle()
    }

    fun answerPermission(grant: Boolean) = answerPermission(activity, grant)

    /** Answers the enable-Bluetooth prompt; OK turns the adapter on. */
    fun answerBluetooth(ok: Boolean) {
        // Returns without idling when the next started activity is not the enable prompt; on OK
        // the adapter is enabled before the result arrives, so code checking it then sees it on.
        val prompt = nextPrompt(activity, BluetoothAdapter.ACTION_REQUEST_ENABLE) ?: return
        if (ok) shadowOf(adapter).setEnabled(true)
        shadowOf(activity).receiveResult(prompt, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        idle()
    }

    fun setBle(hasBle: Boolean) {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, hasBle)
    }

    /** A lock's advertisement, its name as the complete local name before [bytes], reaching each running scan. */
    fun advertise(mac: String, name: String, bytes: ByteArray, rssi: Int) {
        // For Lock01 the field is 7, 9, then the six name bytes: the length counts the type byte
        // plus the name.
        val nameField = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        val result = ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(nameField + bytes), rssi, SystemClock.elapsedRealtimeNanos())
        // Results go synchronously to a copy of the registered callbacks, so a callback that stops
        // the scan cannot disturb the loop.
        scanCallbacks().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        idle()
    }

    fun failScan(errorCode: Int) {
        scanCallbacks().forEach { it.onScanFailed(errorCode) }
        idle()
    }

    /**
     * With the adapter off there is no scanner, so advertise and failScan reach nothing.
     */
    private fun scanCallbacks(): List<ScanCallback> =
        adapter.bluetoothLeScanner?.let { shadowOf(it).scanCallbacks.toList() } ?: emptyList()

    fun holdCard(mac: String, cardNum: Long) {
        // The card goes straight to the StandInLock for mac; idling then lets a pending call such
        // as addICCard be answered.
        StandInLock.of(mac).holdCard(cardNum)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        /** The next prompt [activity] showed for a result, when it is one with [action]. */
        fun nextPrompt(activity: Activity, action: String): Intent? {
            // Peeks first so a prompt of another kind stays queued for its own answer; only a
            // match is consumed through nextStartedActivityForResult.
            val prompt = shadowOf(activity).peekNextStartedActivityForResult()?.intent
            if (prompt?.action != action) return null
            shadowOf(activity).nextStartedActivityForResult
            return prompt
        }

        /** Answers the permission prompt of [activity]; a grant is kept, as the system keeps it. */
        fun answerPermission(activity: Activity, grant: Boolean) {
            val prompt = nextPrompt(activity, PackageManager.ACTION_REQUEST_PERMISSIONS) ?: return
            val permissions = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            // Only a grant is written to the shadow application, so later permission checks see
            // it; a denial stores nothing.
            if (grant) shadowOf(activity.application).grantPermissions(*permissions)
            val state = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { state })
            // The result code is RESULT_OK even for a denial; the per-permission states carry the
            // answer.
            shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer)
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** A value as JSON text: strings quoted, maps and lists as objects and arrays. */
        fun json(value: Any?): String = when (value) {
            // A string x becomes "x" with quotes and escapes; numbers and booleans use toString,
            // so 5 gives 5.
            null -> "null"
            is String -> JSONObject.quote(value)
            is Map<*, *> -> JSONObject(value).toString()
            is List<*> -> JSONArray(value).toString()
            else -> value.toString()
        }

        /** JSON object text as the map a Dart call's arguments arrive as. */
        fun arguments(text: String): Map<String, Any?> {
            val json = JSONObject(text)
            // JSONObject.NULL turns into Kotlin null, so {"a": null} gives a -> null; nested
            // objects stay JSONObject, 5 arrives as an Int and a number too big for Int as a Long.
            return json.keys().asSequence().associateWith { key -> json.get(key).takeIf { it != JSONObject.NULL } }
        }
    }
}
