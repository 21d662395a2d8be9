/*
 * Hosts the Flutter UI and bridges it to native code. configureFlutterEngine opens one event
 * channel and two method channels named after the package: app calls go to the private helpers
 * here, while Bluetooth lock calls and scan events go to TtLockPlugin. changeLogo and getLogoName
 * switch and report which component is enabled, either the activity itself or a component named
 * after it with a suffix. onCreate also starts a background sweep of cache folders and temporary
 * files. A single pending Result slot lets outside code park a reply and take it later.
 */
package com.galbelix.school.ui

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.galbelix.school.util.ToastUtils
import unnamed.CacheFiles
import unnamed.TtLockPlugin

class MainActivity : FlutterActivity() {

    companion object {

        /**
         * Dispatches app channel calls by method name; each handled branch returns early, and any
         * other name falls through to result.notImplemented().
         */
        fun handleAppCall(activity: MainActivity, call: MethodCall, result: Result) {
            when (call.method) {
                "changeLogo" -> {
                    activity.changeLogo(call)
                    return
                }

                "showToast" -> {
                    activity.showToast(call)
                    return
                }

                "getLogoName" -> {
                    activity.getLogoName(result)
                    return
                }
            }
            result.notImplemented()
        }

        /**
         * Forwards every bluetoothLock call unchanged to TtLockPlugin, together with this
         * activity.
         */
        fun handleBluetoothCall(activity: MainActivity, call: MethodCall, result: Result) {
            TtLockPlugin.INSTANCE.handleMethodCall(activity, call, result)
        }

        /**
         * Matches only lowercase, hyphenated 36-character UUIDs such as
         * 123e4567-e89b-12d3-a456-426614174000; uppercase hex letters do not match.
         */
        val uuidRegex = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
        )

        // 缓存根目录下需清理的条目：UUID 命名的目录、scaled_ 前缀文件、CAP*.jpg 和 REC*.mp4 文件
        private fun File.isCacheEntry(): Boolean {
            val name = this.name
            // Only directories are tested against the UUID pattern and only files against the
            // prefixes, so a directory named scaled_1 is kept.
            if (this.isDirectory && name.matches(uuidRegex)) return true
            if (this.isFile) {
                if (name.startsWith("scaled_")) return true
                // The suffix checks are case-sensitive: CAP_01.jpg matches, but CAP_01.JPG does
                // not.
                if (name.startsWith("CAP") && name.endsWith(".jpg")) return true
                if (name.startsWith("REC") && name.endsWith(".mp4")) return true
            }
            return false
        }
    }

    private fun changeLogo(call: MethodCall) {
        val activityClassName = MainActivity::class.java.name
        val alias = call.argument<String>("name")
        // A missing or empty "name" selects the activity itself; "Red" gives
        // "com.galbelix.school.ui.MainActivity.Red".
        val targetName = if (alias.isNullOrEmpty()) activityClassName
        else "${activityClassName}.${alias}"
        // Returns early when the requested component is the one this activity was started as, so
        // nothing is toggled.
        if (targetName == componentName.className) {
            return
        }
        // 禁用原来的 logo
        packageManager.setComponentEnabledSetting(
            componentName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // The current component is disabled first and the target enabled second; DONT_KILL_APP on
        // both calls keeps the running process alive.
        packageManager.setComponentEnabledSetting(
            ComponentName(this, targetName),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        ) // 启动新的 logo
    }

    /**
     * Holds at most one parked reply; inside this class it is written only by trySetPendingResult
     * and takePendingResult.
     */
    private var pendingResult: Result? = null

    /**
     * Channel names come from packageName: the plain name carries app calls, while the /scanLock
     * and /bluetoothLock suffixes carry scan events and lock calls. All three channels share one
     * binary messenger.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)


        // 1. 创建 EventChannel，事件由 TtLockPlugin 发送
        val eventChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "${packageName}/scanLock"
        )
        eventChannel.setStreamHandler(
            ScanLockStreamHandler()
        )

        // 2. 创建 MethodChannel 用于接收 Flutter 调用
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            packageName
        ).setMethodCallHandler { call, result ->
            handleAppCall(this, call, result)
        }
        // Both handlers capture this activity, so every call acts on the current instance.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "${packageName}/bluetoothLock"
        ).setMethodCallHandler { call, result ->
            handleBluetoothCall(this, call, result)
        }
    }

    private fun showToast(call: MethodCall) {
        val msg = call.argument<String>("msg")
        // A missing, empty or whitespace-only message is dropped without showing anything.
        if (msg.isNullOrBlank()) return
        ToastUtils.show(msg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, including recreation, and receives the new activity instance
        // each time.
        TtLockPlugin.INSTANCE.registerActivityLaunchers(this)
        clearCache()
    }

    private fun clearCache() {
        // The coroutine is tied to this activity's lifecycle, and the deletions run on
        // Dispatchers.IO rather than the main thread.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // 1. 固定缓存目录，直接按名字删除整个目录（含子目录）
                for (folderName in arrayOf(
                    "luban_disk_cache",
                    "compress",
                    "image",
                    "video",
                    "share"
                )) {
                    // CacheFiles.resolve picks the location for each of these five names; only
                    // existing directories are removed.
                    val file = CacheFiles.resolve(this@MainActivity, folderName)
                    if (file.isDirectory) {
                        file.deleteRecursively()
                    }
                }
                // 2. compressor、file_picker 缓存目录
                for (folderName in arrayOf("compressor", "file_picker")) {
                    // These two folders sit directly under cacheDir.
                    val folderFile = File(cacheDir, folderName)
                    if (folderFile.isDirectory) {
                        folderFile.deleteRecursively()
                    }
                }

                // 3. 缓存根目录下的条目：目录递归删除，其余直接删除
                val files = cacheDir.listFiles { file -> file.isCacheEntry() }
                // Matching UUID directories go through deleteRecursively and matching files
                // through delete; a false return from either is ignored.
                files.forEach { file ->
                    if (file.isDirectory) {
                        file.deleteRecursively()
                    } else {
                        file.delete()
                    }
                }
            }
        }
    }

    /**
     * Strips the activity class name and one optional dot after it. A component ending in
     * MainActivity.Red reports Red, and the activity itself reports an empty string, which
     * changeLogo maps back to the same component.
     */
    private fun getLogoName(result: Result) {
        result.success(
            componentName.className.replace(
                Regex("${MainActivity::class.java.name}\\.?"), ""
            )
        )
    }

    /**
     * 取出 pendingResult 并清空引用。
     *
     * 注意：它**不会**调用 [Result.success]——由调用方负责。
     */
    fun takePendingResult(): Result? {
        val result = pendingResult ?: return null
        pendingResult = null
        return result
    }

    /**
     * 尝试记录一个新的 pendingResult。
     *
     * 如果上一个 pendingResult 还没被取出，返回 false。
     */
    fun trySetPendingResult(result: Result): Boolean {
        // Example: trySetPendingResult(a) returns true, then trySetPendingResult(b) returns false
        // until takePendingResult() hands back a.
        if (pendingResult != null) return false
        pendingResult = result
        return true
    }

}
