/*
 * Connects the scanLock event stream to TtLockPlugin: listening hands the plugin the sink, and
 * cancelling clears it with null.
 */
package com.galbelix.school.ui

import io.flutter.plugin.common.EventChannel
import unnamed.TtLockPlugin

class ScanLockStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // 将获取的结果发送给Flutter
        TtLockPlugin.INSTANCE.setResultSink(events)
    }

    // 停止监听
    override fun onCancel(arguments: Any?) {
        TtLockPlugin.INSTANCE.setResultSink(null)
    }
}
