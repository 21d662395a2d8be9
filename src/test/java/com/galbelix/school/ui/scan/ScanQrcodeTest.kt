/*
 * Tests the QR scanner screen against Robolectric's camera and the MediaStoreRows provider. Each
 * scanner is opened through ScanResultContract's intent, with or without the camera permission.
 * Its outcome is read back with the contract's parseResult, which gives null when nothing was
 * scanned. Codes reach the screen three ways: straight into the BarcodeView's callback, from an
 * image chosen in the photo picker and served by MediaStoreRows, and from a picker answer
 * delivered to a scanner rebuilt from saved state.
 */
package com.galbelix.school.ui.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import com.galbelix.school.R
import com.galbelix.school.runner.DartSide
import com.galbelix.school.ui.MediaStoreRows
import com.galbelix.school.ui.answerRationale
import com.galbelix.school.ui.idleUntil
import com.galbelix.school.ui.png
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScanQrcodeTest {

    private val media = MediaStoreRows.install()

    init {
        // Gives the shadow camera a camera 0 for the BarcodeView to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
    }

    private fun open(grantCamera: Boolean = true): ScanQrcodeActivity {
        if (grantCamera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(ScanQrcodeActivity::class.java, ScanQrcodeActivity.ScanResultContract()
            .createIntent(RuntimeEnvironment.getApplication(), null)).setup().get()
    }

    /**
     * The BarcodeView holds a camera instance only while its camera runs, so this reads whether
     * scanning is live.
     */
    private val ScanQrcodeActivity.cameraOn get() = findViewById<BarcodeView>(R.id.barcode_view).cameraInstance != null

    private val ScanQrcodeActivity.scanResult
        get() = ScanQrcodeActivity.ScanResultContract().parseResult(shadowOf(this).resultCode, shadowOf(this).resultIntent)

    @Test
    fun withoutCameraPermissionTheRationaleAsksCancelClosesAndOkRequestsThenTheCameraResumes() {
        val cancelled = open(grantCamera = false)
        // Without the permission, the camera stays off while the rationale is up.
        assertFalse(cancelled.cameraOn)
        answerRationale(false)
        assertTrue(cancelled.isFinishing)
        // Cancelling the rationale closes the scanner with no scanned text.
        assertNull(cancelled.scanResult)

        val asked = open(grantCamera = false)
        answerRationale(true)
        DartSide.answerPermission(asked, true)
        // Once the permission answer is yes, the camera starts without the screen being reopened.
        assertTrue(asked.cameraOn)
    }

    @Test
    fun aDecodedBarcodeReturnsItsTextAndOneWithoutTextKeepsScanning() {
        val scan = open()
        assertTrue(scan.cameraOn)
        // Takes the callback the screen registered on its BarcodeView, so results can be fed in
        // without camera frames.
        val callback = ReflectionHelpers.getField<BarcodeCallback>(scan.findViewById(R.id.barcode_view), "callback")
        // A result whose text is null is ignored, and the scanner keeps going.
        callback.barcodeResult(BarcodeResult(Result(null, null, null, BarcodeFormat.QR_CODE), null))
        assertFalse(scan.isFinishing)

        val image = ImageIO.read(png("door 12", 300))
        val pixels = image.getRGB(0, 0, 300, 300, null, 0, 300)
        // ZXing decodes the generated 300 px code, so the callback receives a real Result carrying
        // the text.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(300, 300, pixels))))
        callback.barcodeResult(BarcodeResult(decoded, null))
        assertTrue(scan.isFinishing)
        assertEquals("door 12", scan.scanResult)
    }

    /** Picks [file] (or cancels with null) in the picker the gallery button opened, and waits for the decode. */
    private fun ScanQrcodeActivity.pick(file: File?) {
        findViewById<View>(R.id.btn_gallery).performClick()
        // Opening the picker stops the camera while the user chooses.
        assertFalse(cameraOn)
        val picker = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        // The picked image is served from MediaStoreRows, which opens the file behind the returned
        // uri.
        val picked = file?.let { Intent().setData(media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png", it.length(), 1, it)) }
        shadowOf(this).receiveResult(picker, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, picked)
        // A cancel is handled at once. Otherwise the wait ends when the scanner either finishes
        // with a code or turns the camera back on after failing.
        idleUntil { file == null || isFinishing || cameraOn }
    }

    @Test
    fun aPickedImageIsDecodedForItsCodeAndOtherwiseTheCameraResumes() {
        val scan = open()
        scan.pick(null)
        assertTrue(scan.cameraOn)
        scan.pick(png(null, 400))
        // A readable image with no code shows the open-failed toast and resumes the camera.
        assertEquals("打开文件失败", ShadowToast.getTextOfLatestToast())
        assertTrue(scan.cameraOn)
        // A code that is found but whose data is damaged, and a file that cannot be opened, fail the same way.
        val damaged = png("room 400", 400).also { file ->
            val image = ImageIO.read(file)
            // Inverts every pixel from 190 to 329 on both axes, a block across the centre of the
            // 400 px code.
            for (x in 190 until 330) for (y in 190 until 330) image.setRGB(x, y, image.getRGB(x, y) xor 0xFFFFFF)
            ImageIO.write(image, "png", file)
        }
        // missing.png does not exist, so its row gets size 0 and openFile's open throws
        // FileNotFoundException.
        for (unreadable in listOf(damaged, File("missing.png"))) {
            // Clearing the toasts keeps each pass's assertion on its own toast.
            ShadowToast.reset()
            scan.pick(unreadable)
            assertEquals("打开文件失败", ShadowToast.getTextOfLatestToast())
            assertTrue(scan.cameraOn)
        }
        // Robolectric's decoder samples a large image by cropping it, so the code sits in the top-left quarter,
        // which a real decoder's halving keeps too.
        scan.pick(png("room 2400", 2400, 1200))
        assertEquals("room 2400", scan.scanResult)

        val small = open()
        // A fresh scanner decodes a 400 px code straight away.
        small.pick(png("room 400", 400))
        assertEquals("room 400", small.scanResult)
    }

    @Test
    fun anImagePickedWhileTheAppWasGoneIsDecodedByTheScannerItCameBackAs() {
        val intent = ScanQrcodeActivity.ScanResultContract().createIntent(RuntimeEnvironment.getApplication(), null)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val first = Robolectric.buildActivity(ScanQrcodeActivity::class.java, intent).setup()
        first.get().findViewById<View>(R.id.btn_gallery).performClick()
        // The picker request is recorded before the activity goes away, which keeps its request
        // code.
        val picker = shadowOf(first.get()).nextStartedActivityForResult
        // Pause, save and stop, as the system does when the picker covers the app. The saved
        // bundle carries the activity result registry's request codes.
        val state = Bundle().also { first.pause().saveInstanceState(it).stop() }
        // The system brings the scanner back from its saved state and hands it the picker's answer.
        val scan = Robolectric.buildActivity(ScanQrcodeActivity::class.java, intent).setup(state).get()
        val file = png("room 9", 400)
        val picked = media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png", file.length(), 1, file)
        // The rebuilt scanner's registry restored the first activity's request code from the
        // bundle, so dispatching under that code reaches its launcher. The image is then decoded
        // and the scanner finishes with the text.
        scan.activityResultRegistry.dispatchResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(picked))
        idleUntil { scan.isFinishing }
        assertEquals("room 9", scan.scanResult)
    }
}
