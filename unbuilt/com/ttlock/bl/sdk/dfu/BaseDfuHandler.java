/*
 * Drives a device firmware update through the Nordic DFU library. When clientId and accessToken
 * are both set, startDfu asks a server for upgrade info; otherwise it uses a firmware package
 * string given by the caller. It then downloads the package, has the subclass enter DFU mode, and
 * nordicDfu registers a progress listener and starts the DFU service with a 60-second timeout.
 * Completion goes to onDfuCompletedWithAuth or onDfuCompletedNoAuth, and errors, status and
 * success are posted to the callback on the main thread. The volatile isAborted flag is checked
 * before each step, so steps after an abort return early.
 */
package com.ttlock.bl.sdk.dfu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ttlock.bl.sdk.dfu.model.DeviceUpgradeInfo;
import com.ttlock.bl.sdk.entity.LockUpdateInfo;
import com.ttlock.bl.sdk.service.DfuService;
import com.ttlock.bl.sdk.service.ThreadPool;
import com.ttlock.bl.sdk.util.GsonUtil;
import com.ttlock.bl.sdk.util.LogUtil;

import java.io.File;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import unnamed.ZipUtil;

public abstract class BaseDfuHandler implements DeviceDfuHandler {
    /**
     * Set by abortDfu and by the timeout, and cleared only by startDfu(). It is volatile because
     * the thread-pool task reads it as well as the main thread.
     */
    protected volatile boolean isAborted = false;
    protected Context context;
    protected DeviceDfuModel deviceModel;
    protected String clientId;
    protected String accessToken;
    protected DeviceUpgradeInfo upgradeInfo;
    protected DfuCallback callback;
    protected String firmwarePackage;
    protected LockUpdateInfo deviceUpdateInfo;
    protected String url;
    /**
     * Callback delivery is posted here so DfuCallback methods run on the main looper.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires 60 s after nordicDfu unless cancelled. Error 2 is reported before isAborted is set,
     * because notifyError drops calls once aborted.
     */
    protected final Runnable nordicTimeOutRunnable = () -> {
        notifyError(2, "DFU timeout");
        isAborted = true;
        abortNordicUpdateProcess();
        DfuServiceListenerHelper.unregisterProgressListener(context, this.mDfuProgressListener);
    };


    protected final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtil.d("deviceAddress:" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtil.d("deviceAddress:" + deviceAddress);
        }

        // Cancels the timeout once the device enters DFU mode; validation, completion, abort and
        // error cancel it as well.
        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            mainHandler.removeCallbacks(nordicTimeOutRunnable);
            LogUtil.d("deviceAddress:" + deviceAddress);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed,
                                      final float avgSpeed, final int currentPart, final int partsTotal) {

            mainHandler.post(() -> reportProgress(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal));

        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            mainHandler.removeCallbacks(nordicTimeOutRunnable);
            LogUtil.d("deviceAddress:" + deviceAddress);
            notifyError(9, "Invalid firmware package ");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtil.d("deviceAddress:" + deviceAddress);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            LogUtil.d("deviceAddress:" + deviceAddress);
            mainHandler.removeCallbacks(nordicTimeOutRunnable);
            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
            // The listener is unregistered before the abort check, so it is removed even when the
            // run was aborted.
            if (isAborted) {
                return;
            }
            // With credentials, the subclass reports success to the server; without them, success
            // goes straight to the callback.
            if (hasToken()) {
                onDfuCompletedWithAuth();
            } else {
                onDfuCompletedNoAuth();
            }
        }


        @Override
        public void onDfuAborted(String deviceAddress) {
            mainHandler.removeCallbacks(nordicTimeOutRunnable);
            if (isAborted) {
                return;
            }
            // releaseResources() clears the callback before the posted runnable runs
            final DfuCallback abortCallback = callback;
            mainHandler.post(() -> reportAborted(abortCallback, deviceAddress));
            // Clears model, context and callback, so a new run needs setDfuData, or a startDfu
            // overload that calls it, first.
            releaseResources();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            mainHandler.removeCallbacks(nordicTimeOutRunnable);
            if (isAborted) {
                return;
            }
            if (callback != null) {
                // releaseResources() clears the callback before the posted runnable runs
                final DfuCallback errorCallback = callback;
                mainHandler.post(() -> reportError(errorCallback, message));
            }
            releaseResources();

        }


        // Reads the current callback when it runs, so progress posted before releaseResources is
        // dropped once the callback is null.
        private void reportProgress(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {

            final DfuCallback callback = BaseDfuHandler.this.callback;
            if (callback != null)
                callback.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
        }

        private void reportAborted(DfuCallback callback, String deviceAddress) {
            if (callback != null)
                callback.onDfuAborted(deviceAddress);
        }


        private void reportError(DfuCallback callback, String message) {
            // Always reports code 1 with the library's message; the library's error and errorType
            // values are not passed on.
            callback.onDfuError(1, message);
        }


    };

    /**
     * Clears any earlier abort. setDfuData must have run first, because context, model and
     * credentials come from it.
     */
    public void startDfu() {
        isAborted = false;
        if (hasToken()) {
            checkUpgradeAndGetPackage();
        } else {
            // Without credentials, the caller's firmwarePackage string is parsed directly and the
            // server query is skipped.
            deviceUpdateInfo = OTAUtil.getLockUpdateInfo(firmwarePackage);
            downloadUpgradePackage();
        }
    }

    public void checkUpgradeAndGetPackage() {
        if (isAborted) {
            return;
        }
        notifyStatusChanged(-1);
        // The server call runs on the thread pool. isAborted is checked before and after it, so an
        // abort during the request stops the chain.
        ThreadPool.getThreadPool().execute(() -> {
            try {
                if (isAborted) {
                    return;
                }
                String upgradeInfo = getUpgradeInfo();

                if (isAborted) {
                    return;
                }
                parseUpgradeResponse(upgradeInfo);

            } catch (Exception e) {
                if (isAborted) {
                    return;
                }
                // Any failure in getUpgradeInfo or in parsing reports code 4 with the exception
                // message.
                notifyError(4, e.getMessage());
            }
        });


    }

    public void parseUpgradeResponse(String response) {
        if (isAborted) {
            return;
        }

        try {
            // Runs on the pool thread when called from checkUpgradeAndGetPackage; a Gson failure
            // lands in the catch below as code 4.
            upgradeInfo = GsonUtil.toObject(response, DeviceUpgradeInfo.class);
            checkUpgradeStatus();
        } catch (Exception e) {
            if (isAborted) {
                return;
            }
            notifyError(4, e.getMessage());
        }
    }

    public void checkUpgradeStatus() {
        if (isAborted) {
            return;
        }
        // Checks run in order and the first failure ends the flow: API failure gives 4, unknown
        // status gives 7, no upgrade needed gives 10, and an empty package gives 9.
        if (!upgradeInfo.isApiSuccess()) {
            notifyError(4, upgradeInfo.getErrorMessage());
            return;
        }

        if (upgradeInfo.isUpgradeStatusUnknown()) {
            notifyError(7, "Device type not supported");
            return;
        }

        if (!upgradeInfo.isNeedUpgrade()) {
            notifyError(10, "No upgrade needed");
            return;
        }

        if (upgradeInfo.firmwarePackage == null || upgradeInfo.firmwarePackage.isEmpty()) {
            notifyError(9, "Firmware package is empty");
            return;
        }
        // The parsed package info supplies the URL used by the download step.
        deviceUpdateInfo = OTAUtil.getLockUpdateInfo(upgradeInfo.firmwarePackage);

        if (isAborted) {
            return;
        }
        downloadUpgradePackage();
    }

    public void downloadUpgradePackage() {
        if (isAborted) {
            return;
        }
        // On success, control passes to the subclass's enterDfuMode; on failure, code 4 is
        // reported.
        OTAUtil.downloadUpdatePackage(context, deviceUpdateInfo, deviceUpdateInfo.getUrl(), successed -> {
            if (isAborted) {
                return;
            }
            if (successed) {
                enterDfuMode();
            } else {
                notifyError(4, "Firmware download failed");
            }
        });

    }

    public abstract void enterDfuMode();


    // Hook run right before the Nordic DFU starts; does nothing by default.
    public void beforeNordicDfu() {}

    public void nordicDfu() {
        if (isAborted) {
            return;
        }
        // The hook runs before the listener is registered and the service is started.
        beforeNordicDfu();
        DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener);
        // Runs the service in the background without a notification. DFU is forced, packet receipt
        // notifications are on, buttonless secure DFU is allowed, and there is a 400 ms delay
        // before each data object.
        DfuServiceInitiator starter = new DfuServiceInitiator(deviceModel.getDeviceMac())
                .setForeground(false)
                .setDisableNotification(true)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setForceDfu(true)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPrepareDataObjectDelay(400);
        // The downloaded package file is turned into a zip Uri, and its path is passed along with
        // it.
        String filePath = OTAUtil.getUpgradeFilePath(context);
        File file = new File(filePath);
        Uri zipUri = ZipUtil.getZipFile(context, file);

        starter.setZip(zipUri, filePath);
        starter.start(context, DfuService.class);
        // The timeout starts only after the service is started; onEnablingDfuMode cancels it.
        mainHandler.postDelayed(nordicTimeOutRunnable, 60000L);
    }

    public void onDfuCompletedNoAuth() {
        if (isAborted) {
            return;
        }
        notifySuccess();
    }


    public void onDfuCompletedWithAuth() {
        if (isAborted) {
            return;
        }
        upgradeSuccess2Server();
    }

    public abstract void upgradeSuccess2Server();

    /**
     * Each notify method drops the call once aborted and otherwise posts to the main thread. The
     * callback is rechecked there because releaseResources may have cleared it in the meantime.
     */
    public void notifyError(int error, String errorMsg) {
        if (isAborted) {
            return;
        }

        mainHandler.post(() -> {
            if (callback != null) {
                callback.onDfuError(error, errorMsg);
            }
        });

    }

    public void notifySuccess() {
        if (isAborted) {
            return;
        }

        mainHandler.post(() -> {
            if (callback != null) {
                callback.onDfuSuccess(deviceModel.getDeviceMac());
            }
        });

    }

    public void notifyStatusChanged(int status) {
        if (isAborted) {
            return;
        }

        mainHandler.post(() -> {
            if (callback != null) {
                callback.onStatusChanged(status);
            }
        });

    }

    @Override
    public void startDfu(Context context, DeviceDfuModel deviceModel, String clientId, String accessToken, DfuCallback callback) {
        setDfuData(context,deviceModel,clientId,accessToken,null,callback,null);
        startDfu();
    }

    @Override
    public void startDfu(Context context, DeviceDfuModel deviceModel, String firmwarePackage, DfuCallback callback) {
        setDfuData(context,deviceModel,null,null,firmwarePackage,callback,null);
        startDfu();
    }

    @Override
    public boolean hasToken() {
        // Both clientId and accessToken must be non-empty; either one alone selects the offline
        // path.
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(clientId);
    }


    @Override
    public void abortDfu() {
        // The flag is set first, so listener callbacks caused by the abort broadcast return early
        // instead of reporting.
        isAborted = true;
        //释放资源
        mainHandler.removeCallbacks(nordicTimeOutRunnable);
        abortNordicUpdateProcess();
        releaseResources();
    }

    public boolean isUpgradeAborted() {
        return isAborted;
    }

    public void abortNordicUpdateProcess() {
        if (context == null) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Sends the Nordic library's abort action as a local broadcast; the method returns quietly
        // when context is already cleared.
        final Intent abortAction = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
        abortAction.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", DfuBaseService.ACTION_ABORT);
        broadcastManager.sendBroadcast(abortAction);
    }

    public abstract String getUpgradeInfo();

    /**
     * The null checks let this run twice, such as abortDfu after onError, without failing.
     * clientId, accessToken and firmwarePackage are kept.
     */
    public void releaseResources() {
        if (mainHandler != null && nordicTimeOutRunnable != null)
            mainHandler.removeCallbacks(nordicTimeOutRunnable);
        if (context != null && mDfuProgressListener != null)
            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);

        deviceModel = null;
        upgradeInfo = null;
        deviceUpdateInfo = null;
        context = null;
        callback = null;

    }


    /**
     * Stores everything a run reads. Both public startDfu overloads pass a null url, and null for
     * the fields of the path not taken.
     */
    public void setDfuData(Context context, DeviceDfuModel deviceModel, String clientId, String accessToken, String firmwarePackage, DfuCallback callback,String url) {
        this.context = context;
        this.deviceModel = deviceModel;
        this.clientId = clientId;
        this.accessToken = accessToken;
        this.firmwarePackage = firmwarePackage;
        this.callback = callback;
        this.url = url;
    }
}
