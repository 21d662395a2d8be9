/*
 * Holds the callbacks of the remote-control flow in one process-wide instance: a single slot for
 * the operation waiting on a result, plus the connect and scan listeners. Only one operation may
 * be pending, and enqueueCallback fails a second one at once with a busy error. pollCallback hands
 * out the pending callback and empties the slot, so each result reaches at most one callback.
 */
package com.ttlock.bl.sdk.remote.api;

import android.util.SparseArray;

import com.ttlock.bl.sdk.remote.callback.ConnectCallback;
import com.ttlock.bl.sdk.remote.callback.RemoteCallback;
import com.ttlock.bl.sdk.remote.callback.ScanRemoteCallback;
import com.ttlock.bl.sdk.remote.model.RemoteError;

final class RemoteCallbackRegistry {

    private ScanRemoteCallback scanCallback = null;

    private ConnectCallback connectCallback = null;

    /**
     * Used as a one-entry slot keyed by operation type; it never holds more than one entry,
     * because enqueueCallback only puts into it when it is empty.
     */
    private SparseArray pendingCallbacks = new SparseArray(1);

    private RemoteCallbackRegistry() {
        pendingCallbacks.clear();
    }

    public static RemoteCallbackRegistry getInstance() {
        return RegistryHolder.getInstance();
    }


    /**
     *
     * @param type key under which the callback is stored
     * @param callback callback to store
     * @return true if another callback was pending and this one was rejected as busy; false if it was stored.
     */
    public boolean enqueueCallback(int type, RemoteCallback callback) {
        boolean rejected = false;
        if (pendingCallbacks.size() > 0) {
            rejectBusy(callback);
            rejected = true;
        } else {
            pendingCallbacks.put(type, callback);
        }

        return rejected;
    }

    public RemoteCallback pollCallback() {
        if (pendingCallbacks.size() == 0) return null;
        int pendingKey = pendingCallbacks.keyAt(0);
        RemoteCallback callback = (RemoteCallback) pendingCallbacks.get(pendingKey);
        // The slot is emptied only when a callback is found, so a null entry stays in place.
        if (callback != null) pendingCallbacks.clear();
        return callback;
    }

    public ConnectCallback getConnectCallback() {
        return connectCallback;
    }

    public int getPendingKey() {
        if (pendingCallbacks.size() == 0) {
            // An empty slot reports 2, so callers cannot tell "nothing pending" from a callback
            // stored under key 2; RemoteConnector.onConnectSuccess relies on this before it sends
            // the set-lock command.
            return 2;
        }

        return pendingCallbacks.keyAt(0);
    }

    public void clearScanCallback() {
        this.scanCallback = null;
    }

    private void rejectBusy(RemoteCallback callback) {
        callback.onFail(RemoteError.Device_IS_BUSY);
    }

    public void setConnectCallback(ConnectCallback callback) {
        connectCallback = callback;
    }

    public void setScanCallback(ScanRemoteCallback callback) {
        scanCallback = callback;
    }

    public abstract static class RegistryHolder {
        /**
         * Created once, when the holder class is first initialized by the first getInstance call.
         */
        private static final RemoteCallbackRegistry INSTANCE =
                new RemoteCallbackRegistry();

        public static RemoteCallbackRegistry getInstance() {
            return INSTANCE;
        }
    }
}
