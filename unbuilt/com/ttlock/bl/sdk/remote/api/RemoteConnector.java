/*
 * Drives connections to a remote through GattCallbackHelper and receives the outcome as the
 * registered ConnectCallback. On success it sends the set-lock command when connection parameters
 * were set and no other operation is waiting. On failure it takes the pending callback and either
 * reconnects once to the last MAC passed to startConnect, queuing that callback again, or reports
 * the error to it. The mac field holds the retry state: startConnect sets it and retryConnect
 * clears it.
 */
package com.ttlock.bl.sdk.remote.api;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.text.TextUtils;

import com.ttlock.bl.sdk.device.Remote;
import com.ttlock.bl.sdk.remote.callback.ConnectCallback;
import com.ttlock.bl.sdk.remote.callback.RemoteCallback;
import com.ttlock.bl.sdk.remote.model.ConnectParam;
import com.ttlock.bl.sdk.remote.model.RemoteError;

class RemoteConnector implements ConnectCallback {

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * first calls getInstance.
     */
    private Handler handler = new Handler();

    /**
     * Fails the pending callback, if there is one, with DATA_FORMAT_ERROR and empties the registry
     * slot.
     */
    private Runnable dataFormatErrorTask = new Runnable() {
        @Override
        public void run() {
            RemoteCallback callback = RemoteCallbackRegistry.getInstance().pollCallback();
            if (callback != null) callback.onFail(RemoteError.DATA_FORMAT_ERROR);
        }
    };

    private BluetoothController bluetoothController = new BluetoothController();

    private String mac;
    private ConnectParam connectParam = null;

    public static RemoteConnector getInstance() {
        return ConnectorHolder.getInstance();
    }

    private RemoteConnector() {
    }


    public void setConnectParam(ConnectParam connectParam) {
        this.connectParam = connectParam;
    }

    public void startConnect(String mac) {
        this.mac = mac;
        RemoteCallbackRegistry callbackRegistry =
                RemoteCallbackRegistry.getInstance();
        callbackRegistry.setConnectCallback(this);
        // getRemoteDevice throws IllegalArgumentException when mac is not a valid Bluetooth
        // address.
        GattCallbackHelper.getInstance().connect(new Remote(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)));
    }

    /**
     * Unlike startConnect, this leaves mac untouched, so a failure here is retried only if an
     * earlier startConnect left a MAC behind.
     */
    public void connectRemote(Remote remote) {
        RemoteCallbackRegistry callbackRegistry =
                RemoteCallbackRegistry.getInstance();
        callbackRegistry.setConnectCallback(this);
        GattCallbackHelper.getInstance().connect(remote);
    }

    public boolean isConnected(String mac) {
        return GattCallbackHelper.getInstance().isConnected(mac);
    }


    public ConnectParam getConnectParam() {
        return connectParam;
    }

    @Override
    public void onConnectSuccess(Remote remote) {
        RemoteCallbackRegistry callbackRegistry =
                RemoteCallbackRegistry.getInstance();
        int pendingKey = callbackRegistry.getPendingKey();
        // An empty registry also reports key 2, so the command goes out when nothing else is
        // pending.
        if (connectParam == null || pendingKey != 2) {
            return;
        }

        bluetoothController.sendSetLockCommand(remote);
    }

    private void retryConnect(int pendingKey, RemoteCallback callback) {
        // startConnect runs before mac is cleared because it reads the field; clearing it
        // afterwards makes the next failure report the error instead of retrying again.
        startConnect(mac);

        RemoteCallbackRegistry.getInstance()
                .enqueueCallback(pendingKey, callback);
        mac = "";
    }

    @Override
    public void onFail(RemoteError error) {
        RemoteCallbackRegistry callbackRegistry =
                RemoteCallbackRegistry.getInstance();
        // The key is read before pollCallback, which empties the slot and would make getPendingKey
        // return 2.
        int pendingKey = callbackRegistry.getPendingKey();
        RemoteCallback callback = callbackRegistry.pollCallback();
        if (callback != null) {
            if (!TextUtils.isEmpty(this.mac)) {
                retryConnect(pendingKey, callback);
            } else {
                callback.onFail(error);
            }
        }

    }

    public abstract static class ConnectorHolder {
        private static final RemoteConnector INSTANCE =
                new RemoteConnector();

        public static RemoteConnector getInstance() {
            return INSTANCE;
        }
    }

}
