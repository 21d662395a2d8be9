/*
 * Lets the user scan a QR code with the camera or decode one from a picked image, then returns the
 * decoded text to the caller and closes. The camera view decodes continuously and hands each hit
 * to finishWithResult, while the gallery path pauses the camera and decodes the image off the main
 * thread in decodeImage. Both paths put the text in the "SCAN_RESULT" extra with RESULT_OK, which
 * the nested ScanResultContract reads back. A scan line animates across the scan area once its
 * layout is known.
 */
package com.galbelix.school.ui.scan

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.galbelix.school.databinding.ActivityScanQrcodeBinding
import com.galbelix.school.ui.gallery.GalleryActivity
import com.galbelix.school.util.DialogUtils
import com.galbelix.school.util.ToastUtils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 二维码扫描页面。
 */
class ScanQrcodeActivity : AppCompatActivity() {
    
    /**
     * Inflated in onCreate; every other member reads it, so nothing may touch it earlier.
     */
    private lateinit var mBinding: ActivityScanQrcodeBinding

    /**
     * Kept so onDestroy can cancel it; stays null until the line has been laid out.
     */
    private var mScanLineAnimator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        mBinding = ActivityScanQrcodeBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        
        mBinding.btnBack.setOnClickListener(this::onBackClick)
        mBinding.btnGallery.setOnClickListener(this::onGalleryClick)

        // Heights are zero before layout, so the animation starts now only if the line is laid out
        // with no layout pending; otherwise it waits for the next layout pass.
        if (ViewCompat.isLaidOut(mBinding.imageviewLine) && !mBinding.imageviewLine.isLayoutRequested) {
            startScanLineAnimation()
        } else {
            mBinding.imageviewLine.addOnLayoutChangeListener(object : android.view.View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: android.view.View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed first so the animation starts once, not on every later layout
                    // change.
                    v.removeOnLayoutChangeListener(this)
                    startScanLineAnimation()
                }
            })
        }
        
        mBinding.barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        // Called for each decoded frame; the first result with text ends the page.
        mBinding.barcodeView.decodeContinuous { result -> finishWithResult(result) }

        // Both launchers are registered here because the Activity Result API requires registration
        // before the activity is started.
        mActivityResultLauncherRequestPermission =
            registerForActivityResult(ActivityResultContracts.RequestPermission(), this::onPermissionResult)
        mActivityResultLauncherSelectImage = registerForActivityResult(
            GalleryActivity.SelectContract(),
            this::onImagePicked
        )
    }

    private fun startScanLineAnimation() {
        // The line moves down by the scan area height minus its own height, e.g. 600 and 20 px
        // give a travel of 0 to 580 px.
        val scanAreaHeight = mBinding.scanArea.height
        val imageHeight = mBinding.imageviewLine.height

        val animator = ObjectAnimator.ofFloat(
            mBinding.imageviewLine,
            "translationY",
            0f,
            (scanAreaHeight - imageHeight).toFloat()
        ).apply {
            // Repeats with the default restart mode, so each 5 s pass jumps back to 0.
            repeatCount = ObjectAnimator.INFINITE
            duration = 5000L
        }

        mScanLineAnimator = animator
        animator.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The animation repeats forever, so it is stopped with the page.
        mScanLineAnimator?.cancel()
    }

    override fun onPause() {
        super.onPause()
        // The camera is paused while the page is in the background; onPermissionResult and
        // onImagePicked resume it.
        mBinding.barcodeView.pause()
    }

    override fun onResume() {
        super.onResume()
        // 先检查权限状态
        val hasPermission = mActivityResultLauncherRequestPermission.contract.getSynchronousResult(
            this,
            Manifest.permission.CAMERA
        ) != null

        // Without permission, a rationale dialog is shown first: cancelling closes the page,
        // accepting starts the system request.
        if (!hasPermission) {
            // 显示权限说明对话框
            DialogUtils.showPermissionRationale(
                this,
                "需要相机权限用于扫描二维码"
            ) { isOk ->
                if (!isOk) {
                    // 用户取消，关闭页面
                    finish()
                } else {
                    // 用户同意，申请相机权限
                    mActivityResultLauncherRequestPermission.launch(
                        Manifest.permission.CAMERA
                    )
                }
            }
        } else {
            // 已有权限，申请
            mActivityResultLauncherRequestPermission.launch(Manifest.permission.CAMERA)
        }
    }

    fun onBackClick(view: android.view.View) {
        finish()
    }

    fun onGalleryClick(view: android.view.View) {
        // Paused so the camera does not decode while the picker is open; onImagePicked resumes it
        // on cancel or failure.
        mBinding.barcodeView.pause()
        mActivityResultLauncherSelectImage.launch(GalleryActivity.SelectParameter(GalleryActivity.MediaType.IMAGE))
    }

    private lateinit var mActivityResultLauncherRequestPermission: ActivityResultLauncher<String>

    /**
     * Resumes the preview once the permission request returns.
     */
    private fun onPermissionResult(granted: Boolean) {
        mBinding.barcodeView.resume()
    }

    /**
     * A null result or null text is ignored, so scanning goes on; otherwise the text is stored on
     * this activity's own intent and returned.
     */
    fun finishWithResult(result: BarcodeResult?) {
        result?.text?.let {
            intent.putExtra("SCAN_RESULT", it)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private lateinit var mActivityResultLauncherSelectImage: ActivityResultLauncher<GalleryActivity.SelectParameter>

    private fun onImagePicked(result: GalleryActivity.SelectResult?) {
        // A null result means the picker was closed without a choice.
        if (result == null) {
            mBinding.barcodeView.resume()
        } else {
            // Shown during decoding and dismissed before either outcome is handled.
            val dialog = DialogUtils.showLoading(this)

            // Runs in the activity's lifecycle scope, so it is cancelled if the page is destroyed.
            lifecycleScope.launch {
                // A file that cannot be opened fails like one without a code.
                val text = try { decodeImage(result.uri) } catch (e: IOException) { null }
                dialog.dismiss()

                if (text == null) {
                    ToastUtils.show("打开文件失败")
                    mBinding.barcodeView.resume()
                } else {
                    intent.putExtra("SCAN_RESULT", text)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, the second the pixels,
     * possibly downsampled. Returns null on a missing stream, an unreadable image or no QR code.
     */
    private suspend fun decodeImage(imageUri: Uri): String? = withContext(Dispatchers.IO) {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // openInputStream can return null, which ends decoding with null.
        contentResolver.openInputStream(imageUri).use { stream ->
            if (stream == null) {
                return@withContext null
            }
            BitmapFactory.decodeStream(stream, null, options)
        }

        // Non-positive bounds mean the stream is not a decodable image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return@withContext null
        }
        // 大图降采样
        if (options.outWidth > 1920 || options.outHeight > 1920) {
            // Any side over 1920 halves both sides once, e.g. 4000x3000 decodes to about
            // 2000x1500.
            options.inSampleSize = 2
        }
        options.inJustDecodeBounds = false

        // The stream is reopened because the bounds pass has already consumed the first one.
        val bitmap = contentResolver.openInputStream(imageUri).use { stream ->
            if (stream == null) {
                return@withContext null
            }

            return@use BitmapFactory.decodeStream(stream, null, options)
        }
        if (bitmap == null) {
            return@withContext null
        }

        // Packed ARGB ints, one per pixel, row by row, as RGBLuminanceSource expects.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, options.outWidth, 0, 0, options.outWidth, options.outHeight)

        try {
            // HybridBinarizer turns luminance into black and white, and QRCodeReader then looks
            // for a single QR code.
            QRCodeReader()
                .decode(
                    BinaryBitmap(
                        HybridBinarizer(
                            RGBLuminanceSource(
                                options.outWidth,
                                options.outHeight,
                                pixels
                            )
                        )
                    )
                ).text
        } catch (e: ReaderException) {
            // Returns null when no QR code is found in the image, or its data cannot be read.
            null
        }
    }

    /**
     * 扫码结果协约
     */
    class ScanResultContract : ActivityResultContract<Void?, String?>() {
        /**
         * Takes no input and simply opens the scan page.
         */
        override fun createIntent(
            context: android.content.Context,
            input: Void?
        ): android.content.Intent {
            return android.content.Intent(
                context,
                ScanQrcodeActivity::class.java
            )
        }

        override fun parseResult(resultCode: Int, intent: android.content.Intent?): String? {
            // Any code other than RESULT_OK, such as a cancel, gives null; RESULT_OK with no extra
            // also gives null.
            return when (resultCode) {
                Activity.RESULT_OK -> intent?.getStringExtra("SCAN_RESULT")
                else -> null
            }
        }
    }
}
