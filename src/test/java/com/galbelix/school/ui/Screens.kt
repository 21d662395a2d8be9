/*
 * Helpers the screen tests share: they drive Robolectric's paused main looper and make QR code
 * images to scan.
 */
package com.galbelix.school.ui

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Answers the permission rationale dialog on screen: OK or cancel. */
fun answerRationale(ok: Boolean) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(if (ok) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
    // Runs the click's queued work so the activity has reacted before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper, letting background work go on, until [done] or about five seconds have passed. */
fun idleUntil(done: () -> Boolean) {
    // 500 rounds with a 10 ms sleep each give roughly five seconds. On timeout it returns quietly
    // and leaves the caller's next assertion to fail.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
}

/** Lets [millis] of animation time pass on the main looper. */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** A white PNG file of [size] px, with [text]'s QR code in its top-left [codeSize] px when there is a text. */
fun png(text: String?, size: Int, codeSize: Int = size): File {
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    val code = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, codeSize, codeSize) }
    for (x in 0 until size) for (y in 0 until size) {
        // A set module of the matrix paints black. Everything else stays white, including the
        // whole image beyond codeSize, so png("x", 2400, 1200) fills only the top-left quarter.
        image.setRGB(x, y, if (x < codeSize && y < codeSize && code?.get(x, y) == true) 0 else 0xFFFFFF)
    }
    // The file is deleted when the JVM exits.
    return File.createTempFile("qrcode", ".png").also { it.deleteOnExit(); ImageIO.write(image, "png", it) }
}
