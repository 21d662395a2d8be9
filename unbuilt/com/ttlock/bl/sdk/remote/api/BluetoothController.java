/*
 * Thin front for the remote-control Bluetooth flow. It checks and requests adapter state and hands
 * GATT setup and scanning to the GattCallbackHelper and RemoteScanner singletons. It also sends
 * the set-lock command with the connection parameters held by RemoteConnector.
 */
package com.ttlock.bl.sdk.remote.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.ttlock.bl.sdk.device.Remote;
import com.ttlock.bl.sdk.remote.callback.ScanRemoteCallback;
import com.ttlock.bl.sdk.remote.command.CommandUtil;
import com.ttlock.bl.sdk.remote.model.ConnectParam;

class BluetoothController {

    public BluetoothController() {
    }

    public boolean isBluetoothEnabled(Context context) {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // Returns false both when the device has no adapter and when the adapter is turned off.
        return adapter != null && adapter.isEnabled();
    }

    public void prepare(Context context) {
        GattCallbackHelper.getInstance().prepare(context);
    }

    public void requestEnable(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            // The activity gets this code back in its result callback.
            final int requestCode = 1;
            Intent intent =
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void setScanCallback(ScanRemoteCallback callback) {
        // Registering the callback starts a scan straight away.
        RemoteScanner.getInstance().startScan(callback);

    }

    public void stopScan() {
        RemoteScanner.getInstance().stopScan();
    }

    public void sendSetLockCommand(Remote remote) {
        // Reads whatever ConnectParam was last given to RemoteConnector; RemoteConnector calls
        // this only after checking that the value is not null.
        ConnectParam connectParam = RemoteConnector.getInstance().getConnectParam();
        CommandUtil.setLock(connectParam, remote);
    }


}
