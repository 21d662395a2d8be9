/*
 * Feeds the script through one DartSide, remembering each method's last successful value and the
 * last found lock so later lines can refer to them; each line is expanded, echoed, dispatched by
 * its first word, then checked for a new toast, and replies still unanswered are reported after
 * the last line.
 */
package com.galbelix.school.runner

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The start: launches the real MainActivity under Robolectric and plays the calls file named by the
 * system property "calls" (default src/runner/sample.calls), printing each line it sends (">"), each
 * reply ("<"), each event on the scan channel ("~") and each toast ("!"). Lines, "#" starts a comment:
 *   CHANNEL METHOD [JSON arguments]     a method call
 *   listen CHANNEL | cancel CHANNEL     the Dart side listens to / cancels an event channel
 *   permission grant|deny               the user answers the last permission prompt
 *   bluetooth ok|cancel                 the user answers the enable-Bluetooth prompt
 *   ble yes|no                          whether the phone has the BLE feature
 *   advertise MAC NAME HEXBYTES RSSI    a lock's advertisement reaches the running scan
 *   card MAC NUMBER                     a card is held to the stand-in lock of MAC
 * $METHOD stands for the value of that method's last successful reply, $scan for the last found lock and
 * $scan.KEY for one of its values, each written as JSON text.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {

    @Test
    fun run() {
        val dart = DartSide()
        val values = mutableMapOf<String, Any?>()
        // Only successes store a value, so an error leaves the method's earlier value for later
        // $METHOD uses.
        dart.onReply = { reply ->
            if (reply.outcome == "success") values[reply.method] = reply.value
            println("< ${reply.method}: $reply")
        }
        // Every map event replaces $scan; an error event is printed but keeps the previous lock.
        dart.onEvent = { event ->
            if (event is Map<*, *>) values["scan"] = event
            println("~ scanLock: ${if (event is Map<*, *>) DartSide.json(event) else event}")
        }
        val lines = File(System.getProperty("calls") ?: "src/runner/sample.calls").readLines()
        for (raw in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            // With initLock's last value abc, $initLock becomes "abc" with quotes via json;
            // $scan.mac reads key mac from the last lock's map; an unknown name becomes null.
            val line = Regex("""\$(\w+)(?:\.(\w+))?""").replace(raw) { match ->
                val value = values[match.groupValues[1]]
                val key = match.groupValues[2]
                DartSide.json(if (key.isEmpty()) value else (value as Map<*, *>)[key])
            }
            println("> $line")
            // Counted before dispatch so only toasts raised by this line are reported.
            val toasts = ShadowToast.shownToastCount()
            // limit = 3 keeps the JSON arguments whole even when they hold spaces: ch m {"a": 1}
            // gives ch, m and the JSON text.
            val words = line.split(Regex("\\s+"), limit = 3)
            when (words[0]) {
                "listen" -> dart.listen(words[1])
                "cancel" -> dart.cancel(words[1])
                "permission" -> dart.answerPermission(words[1] == "grant")
                "bluetooth" -> dart.answerBluetooth(words[1] == "ok")
                "ble" -> dart.setBle(words[1] == "yes")
                "card" -> dart.holdCard(words[1], words[2].toLong())
                "advertise" -> {
                    // advertise splits again without a limit; the hex is read two digits per byte,
                    // so 0AFF gives bytes 10 and -1.
                    val (mac, name, hex, rssi) = line.split(Regex("\\s+")).drop(1)
                    dart.advertise(mac, name, hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), rssi.toInt())
                }
                else -> dart.call(words[0], words[1], words.getOrNull(2)?.let { DartSide.arguments(it) })
            }
            if (ShadowToast.shownToastCount() > toasts) println("! toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        dart.replies.filter { it.outcome == null }.forEach { println("< ${it.method}: no answer") }
    }
}
