/*
 * Streams each lock found by a Bluetooth scan to Flutter through the event sink held by
 * TtLockPlugin. Each lock is sent as a map of name, MAC address, protocol type and version, scene,
 * setting-mode flag and RSSI. It holds no Result of its own; when no sink is set, found devices
 * and errors are dropped.
 */
package unnamed;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.callback.ScanLockCallback;
import com.ttlock.bl.sdk.entity.LockError;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import io.flutter.plugin.common.EventChannel.EventSink;

public final class ScanLockListener implements ScanLockCallback {
    @Override
    public void onScanLockSuccess(ExtendedBluetoothDevice device) {
        if (device != null) {
            // The sink is read on every callback, so a sink that is set or cleared after the scan
            // began takes effect at once.
            EventSink sink = TtLockPlugin.INSTANCE.getResultSink();
            if (sink != null) {
                Map deviceInfo = MapsKt.mapOf(
                    TuplesKt.to("name", device.getName()),
                    TuplesKt.to("mac", device.getAddress()),
                    TuplesKt.to("protocolType", device.getProtocolType()),
                    TuplesKt.to("protocolVersion", device.getProtocolVersion()),
                    TuplesKt.to("scene", device.getScene()),
                    TuplesKt.to("isSettingMode", device.isSettingMode()),
                    TuplesKt.to("rssi", device.getRssi())
                );
                sink.success(deviceInfo);
            }
        }
    }

    @Override
    public void onFail(LockError error) {
        // Scan failures go to the same sink as errors instead of ending a method call.
        EventSink sink = TtLockPlugin.INSTANCE.getResultSink();
        if (sink != null) {
            sink.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
        }
    }

}
