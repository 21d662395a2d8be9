package unnamed;

import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.callback.ScanLockCallback;
import com.ttlock.bl.sdk.entity.LockError;

import java.util.Map;

import unnamed.EventChannelApi.ResultSink;

/**
 * Streams each found lock as a map to the event sink. Null devices, and events arriving while the
 * sink is null, are dropped. The keys match the arguments initLock reads.
 */
public final class ScanLockListener implements ScanLockCallback {
    @Override
    public void onScanLockSuccess(ExtendedBluetoothDevice device) {
        if (device != null) {
            ResultSink sink = TtLockPlugin.INSTANCE.getResultSink();
            if (sink != null) {
                Map deviceInfo = MapUtils.mapOf(
                    PairUtils.pair("name", device.getName()),
                    PairUtils.pair("mac", device.getAddress()),
                    PairUtils.pair("protocolType", device.getProtocolType()),
                    PairUtils.pair("protocolVersion", device.getProtocolVersion()),
                    PairUtils.pair("scene", device.getScene()),
                    PairUtils.pair("isSettingMode", device.isSettingMode()),
                    PairUtils.pair("rssi", device.getRssi())
                );
                sink.success(deviceInfo);
            }
        }
    }

    /**
     * Scan errors go to the event sink as error events and are dropped when no sink is set.
     */
    @Override
    public void onFail(LockError error) {
        ResultSink sink = TtLockPlugin.INSTANCE.getResultSink();
        if (sink != null) {
            sink.error(error.getErrorCode(), error.getErrorMsg(), error.getDescription());
        }
    }

}
