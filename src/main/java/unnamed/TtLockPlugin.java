/*
 * Bridges Flutter method calls to the TTLock Bluetooth SDK. handleMethodCall sends each method
 * name to a handler, which reads its arguments from the call and hands the Result to a one-shot
 * listener that answers when the SDK reports success or failure. Calls that need runtime
 * permissions or the Bluetooth enable screen park the Result on MainActivity and launch one of
 * four static launchers; the launcher callbacks take the Result back and answer it.
 * registerActivityLaunchers must run before those calls. Scan results stream through the static
 * event sink, not through the Result.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Build;

import com.galbelix.school.ui.MainActivity;
import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.api.TTLockClient;
import com.ttlock.bl.sdk.entity.PassageModeConfig;
import com.ttlock.bl.sdk.entity.PassageModeType;

import java.util.Map;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.jvm.internal.Intrinsics;

public final class TtLockPlugin {
    /**
     * Event sink that ScanLockListener reads on every scan callback; it is static, so it is shared
     * across the process, and it stays null until setResultSink runs.
     */
    public static EventSink resultSink;
    /**
     * These four static launchers are registered against one MainActivity in
     * registerActivityLaunchers, and their callbacks keep that activity. A handler that reaches
     * one before registration throws UninitializedPropertyAccessException.
     */
    public static ActivityResultLauncher mActivityResultLauncherRequestBLeEnablePermission;
    public static ActivityResultLauncher mActivityResultLauncherRequestBLeEnable;
    public static ActivityResultLauncher mActivityResultLauncherPrepareBTService;
    public static ActivityResultLauncher mActivityResultLauncherStartScanLock;

    /**
     * Single shared instance; all state lives in static fields.
     */
    public static final TtLockPlugin INSTANCE = new TtLockPlugin();


    /**
     * androidx accepts registerForActivityResult calls only before the activity reaches STARTED,
     * so this must run during activity setup. The launchers, in order: a BLUETOOTH_CONNECT request
     * that leads on to the enable screen, the enable screen itself, a BLUETOOTH_CONNECT request
     * before preparing the service, and a multi-permission request before scanning.
     */
    public final void registerActivityLaunchers(final MainActivity activity) {
        mActivityResultLauncherRequestBLeEnablePermission = activity.registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            it -> TtLockPlugin.onRequestBLeEnableResult(activity, it)
        );
        mActivityResultLauncherRequestBLeEnable = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            it -> TtLockPlugin.onBLeEnableActivityResult(activity, it)
        );
        mActivityResultLauncherPrepareBTService = activity.registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            it -> TtLockPlugin.onPrepareBTServiceResult(activity, it)
        );
        mActivityResultLauncherStartScanLock = activity.registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            it -> TtLockPlugin.onScanPermissionsResult(activity, it)
        );
    }

    /**
     * The sink passed in, null included, replaces the previous one for every later scan callback.
     */
    public final void setResultSink(final EventSink resultSink) {
        TtLockPlugin.resultSink = resultSink;
    }

    public final EventSink getResultSink() {
        return TtLockPlugin.resultSink;
    }

    /**
     * Each case returns right after its handler, and that handler is responsible for answering
     * result. A null method name, or a name not listed here, falls through with no reply on
     * result.
     */
    public final void handleMethodCall(final MainActivity activity, final MethodCall call, final Result result) {
        String method = call.method;
        if (method != null) {
            switch(method) {
               case "supportBLE":
                  this.supportBLE(activity, result);
                  return;
               case "isBLEEnabled":
                  this.isBLEEnabled(activity, result);
                  return;
               case "requestBLeEnable":
                  this.requestBLeEnable(activity, result);
                  return;
               case "prepareBTService":
                  this.prepareBTService(activity, result);
                  return;
               case "stopBTService":
                  this.stopBTService(result);
                  return;
               case "startScanLock":
                  this.startScanLock(activity, result);
                  return;
               case "stopScanLock":
                  this.stopScanLock(result);
                  return;
               case "initLock":
                  this.initLock(activity, call, result);
                  return;
               case "resetLock":
                  this.resetLock(call, result);
                  return;
               case "unlock":
                  this.unlock(call, result);
                  return;
               case "lock":
                  this.lock(call, result);
                  return;
               case "getBatteryLevel":
                  this.getBatteryLevel(call, result);
                  return;
               case "setLockTime":
                  this.setLockTime(call, result);
                  return;
               case "resetPasscode":
                  this.resetPasscode(call, result);
                  return;
               case "modifyAdminPasscode":
                  this.modifyAdminPasscode(call, result);
                  return;
               case "createCustomPasscode":
                  this.createCustomPasscode(call, result);
                  return;
               case "deletePasscode":
                  this.deletePasscode(call, result);
                  return;
               case "addICCard":
                  this.addICCard(call, result);
                  return;
               case "clearAllICCard":
                  this.clearAllICCard(call, result);
                  return;
               case "deleteICCard":
                  this.deleteICCard(call, result);
                  return;
               case "setPassageMode":
                  this.setPassageMode(call, result);
                  return;
               case "clearPassageMode":
                  this.clearPassageMode(call, result);
                  return;
            }
         }
    }

    /**
     * Replies true only when the device declares the bluetooth_le feature and a BluetoothManager
     * with a non-null adapter exists; the manager is not looked up when the feature is missing.
     */
    public final void supportBLE(Activity activity, Result result) {
        boolean managerSupports = activity.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
        boolean adapterExists = false;
        if (managerSupports) {
            BluetoothManager bluetoothManager = ContextCompat.getSystemService(
                activity,
                BluetoothManager.class
            );
            adapterExists = bluetoothManager != null
                && bluetoothManager.getAdapter() != null;
        }
        result.success(adapterExists);
    }

    /**
     * Replies with the SDK client's own answer, with no permission request.
     */
    public final void isBLEEnabled(Activity activity, Result result) {
        result.success(TTLockClient.getDefault().isBLEEnabled(activity));
    }

    /**
     * When trySetPendingResult returns false, this returns without answering result. From API 31
     * (S) the BLUETOOTH_CONNECT permission is requested first and onRequestBLeEnableResult
     * continues from there; on earlier versions the enable screen opens directly and
     * onBLeEnableActivityResult answers.
     */
    public final void requestBLeEnable(MainActivity activity, Result result) {
        ActivityResultLauncher launcher;
        if (!activity.trySetPendingResult(result)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            launcher = mActivityResultLauncherRequestBLeEnablePermission;
            if (launcher == null) {
                // This call throws, so launch is never reached with a null launcher.
                Intrinsics.throwUninitializedPropertyAccessException("mActivityResultLauncherRequestBLeEnablePermission");
            }
            launcher.launch("android.permission.BLUETOOTH_CONNECT");
        } else {
            launcher = mActivityResultLauncherRequestBLeEnable;
            if (launcher == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mActivityResultLauncherRequestBLeEnable");
            }

            launcher.launch(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
        }
    }

    /**
     * On denial the pending result is taken and answered with false. On grant it is left pending,
     * and the enable screen opened here is what answers it, through onBLeEnableActivityResult.
     */
    public static void onRequestBLeEnableResult(MainActivity activity, Boolean isGranted) {
        if (!isGranted) {
            Result result = activity.takePendingResult();
            if (result == null) {
                return;
            }
            result.success(false);
            return;
        }
        ActivityResultLauncher launcher = TtLockPlugin.mActivityResultLauncherRequestBLeEnable;
        if (launcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivityResultLauncherRequestBLeEnable");
        }

        launcher.launch(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
    }

    /**
     * A null pending result means nothing is waiting.
     */
    public static void onBLeEnableActivityResult(MainActivity activity, ActivityResult activityResult) {
        Result result = activity.takePendingResult();
        if (result == null) {
            return;
        }
        // Replies true only for RESULT_OK; any other result code from the enable screen gives
        // false.
        result.success(activityResult.getResultCode() == Activity.RESULT_OK);
    }

    /**
     * Below API 31 the service is prepared and true is replied at once, with no permission
     * request. From API 31 the result is parked, BLUETOOTH_CONNECT is requested, and
     * onPrepareBTServiceResult finishes the call.
     */
    public final void prepareBTService(MainActivity activity, Result result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            TTLockClient.getDefault().prepareBTService(activity);
            result.success(true);
            return;
        }
        if (!activity.trySetPendingResult(result)) {
            return;
        }
        ActivityResultLauncher launcher = mActivityResultLauncherPrepareBTService;
        if (launcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivityResultLauncherPrepareBTService");
        }

        launcher.launch("android.permission.BLUETOOTH_CONNECT");
    }

    /**
     * The pending result is taken first, so when none is waiting this returns without touching the
     * SDK. A denial replies false without preparing the service.
     */
    public static void onPrepareBTServiceResult(final MainActivity activity, Boolean isGranted) {
        Result result = activity.takePendingResult();
        if (result == null) {
            return;
        }
        if (!isGranted) {
            result.success(false);
            return;
        }
        TTLockClient.getDefault().prepareBTService(activity);
        result.success(true);
    }

    /**
     * Stops the SDK service and replies with null; no pending result is involved.
     */
    public final void stopBTService(Result result) {
        TTLockClient.getDefault().stopBTService();
        result.success(null);
    }

    /**
     * Parks the result before requesting permissions, so onScanPermissionsResult can answer it.
     */
    public final void startScanLock(MainActivity activity, Result result) {
        if (!activity.trySetPendingResult(result)) {
            return;
        }
        ActivityResultLauncher launcher = mActivityResultLauncherStartScanLock;
        if (launcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mActivityResultLauncherStartScanLock");
        }

        String[] permissions;
        // From API 31 both BLUETOOTH_SCAN and ACCESS_FINE_LOCATION are requested; earlier versions
        // request only ACCESS_FINE_LOCATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION"};
        } else {
            permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        }
        launcher.launch(permissions);
    }

    /**
     * An empty grant map counts as refusal. Example: {BLUETOOTH_SCAN=true,
     * ACCESS_FINE_LOCATION=false} breaks out of the loop at the denied entry and replies false.
     * When every permission is granted, a new ScanLockListener starts the scan and true is replied
     * at once; devices found later go to the event sink, not to this result.
     */
    public static void onScanPermissionsResult(final MainActivity activity, Map<String, Boolean> map) {
        Result result = activity.takePendingResult();
        if (result == null) {
            return;
        }
        boolean allGranted;
        if (map.isEmpty()) {
            allGranted = false;
        } else {
            allGranted = true;
            for (Map.Entry<String, Boolean> it : map.entrySet()) {
                if (!it.getValue()) {
                    allGranted = false;
                    break;
                }
            }
        }
        if (!allGranted) {
            result.success(false);
            return;
        }
        TTLockClient.getDefault().startScanLock(new ScanLockListener());
        result.success(true);
    }

    /**
     * Replies with null once the SDK stop call returns.
     */
    public final void stopScanLock(Result result) {
        TTLockClient.getDefault().stopScanLock();
        result.success(null);
    }

    /**
     * Rebuilds a scanned device from the call arguments, under the same keys that ScanLockListener
     * emits. Numbers are read as Number, so either an Integer or a Long from the Flutter codec
     * works, and are then narrowed to byte: 5 stays 5, while 200 would become -56.
     */
    public final void initLock(Activity activity, MethodCall call, Result result) {
        String mac = call.argument("mac");
        int protocolType = ((Number) call.argument("protocolType")).intValue();
        int protocolVersion = ((Number) call.argument("protocolVersion")).intValue();
        int scene = ((Number) call.argument("scene")).intValue();
        // Unboxing throws a NullPointerException when isSettingMode is missing.
        boolean isSettingMode = call.argument("isSettingMode");
        TTLockClient client = TTLockClient.getDefault();
        ExtendedBluetoothDevice bluetoothDevice = new ExtendedBluetoothDevice();
        BluetoothManager bluetoothManager = ContextCompat.getSystemService(activity, BluetoothManager.class);
        // getRemoteDevice builds the device from the MAC string without scanning and throws
        // IllegalArgumentException for a malformed address; a null manager or adapter would throw
        // a NullPointerException here.
        BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(mac);
        bluetoothDevice.setDevice(device);
        bluetoothDevice.setProtocolType((byte) protocolType);
        bluetoothDevice.setProtocolVersion((byte) protocolVersion);
        bluetoothDevice.setScene((byte) scene);
        bluetoothDevice.setSettingMode(isSettingMode);
        // InitLockListener replies with the lockData string that the SDK produces.
        client.initLock(bluetoothDevice, new InitLockListener(result));
    }

    /**
     * Each handler from here on reads lockData and lockMac from the call and hands the Result to a
     * one-shot listener, so when the reply arrives depends on the SDK callback.
     */
    public final void resetLock(MethodCall call, Result result) {
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        TTLockClient.getDefault().resetLock(lockData, lockMac, new ResetLockListener(result));
    }

    public final void unlock(MethodCall call, Result result) {
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        // Passes control code 3 with UnlockControlListener; lock passes 6. Both listeners reply
        // with null on success.
        TTLockClient.getDefault().controlLock(3, lockData, lockMac, new UnlockControlListener(result));
    }

    public final void lock(MethodCall call, Result result) {
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        TTLockClient.getDefault().controlLock(6, lockData, lockMac, new LockControlListener(result));
    }

    public final void getBatteryLevel(MethodCall call, Result result) {
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        // The listener replies with the battery level as an int.
        TTLockClient.getDefault().getBatteryLevel(lockData, lockMac, new GetBatteryLevelListener(result));
    }

    public final void setLockTime(MethodCall call, Result result) {
        // Reading through Number lets a Dart int arrive as either an Integer or a Long and still
        // become a long.
        long time = ((Number) call.argument("time")).longValue();
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        TTLockClient.getDefault().setLockTime(time, lockData, lockMac, new SetLockTimeListener(result));
    }

    public final void resetPasscode(MethodCall call, Result result) {
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        // The listener forwards the SDK's passcodeInfo string as the reply.
        TTLockClient.getDefault().resetPasscode(lockData, lockMac, new ResetPasscodeListener(result));
    }

    public final void modifyAdminPasscode(MethodCall call, Result result) {
        String password = call.argument("password");
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        // The password is passed through unchanged; the listener replies with null on success.
        TTLockClient.getDefault()
            .modifyAdminPasscode(
            password,
            lockData,
            lockMac,
            new ModifyAdminPasscodeListener(result)
        );
    }

    public final void createCustomPasscode(MethodCall call, Result result) {
        String password = call.argument("password");
        // startDate and endDate are widened to long through Number; nothing here converts their
        // units, so the caller's values reach the SDK unchanged.
        long startDate = ((Number) call.argument("startDate")).longValue();
        long endDate = ((Number) call.argument("endDate")).longValue();
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        TTLockClient.getDefault()
            .createCustomPasscode(
            password,
            startDate,
            endDate,
            lockData,
            lockMac,
            new CreateCustomPasscodeListener(result)
        );
    }

    public final void deletePasscode(MethodCall call, Result result) {
        String password = call.argument("password");
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        // Identifies the passcode to delete by its string.
        TTLockClient.getDefault()
            .deletePasscode(
            password,
            lockData,
            lockMac,
            new DeletePasscodeListener(result)
        );
    }

    /**
     * No card number is sent. AddICCardListener ignores the add-mode callback and replies with the
     * card number that the SDK reports.
     */
    public final void addICCard(MethodCall call, Result result) {
        long startDate = ((Number) call.argument("startDate")).longValue();
        long endDate = ((Number) call.argument("endDate")).longValue();
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        TTLockClient.getDefault()
            .addICCard(
            startDate,
            endDate,
            lockData,
            lockMac,
            new AddICCardListener(result)
        );
    }

    public final void clearAllICCard(MethodCall call, Result result) {
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        TTLockClient.getDefault()
            .clearAllICCard(
            lockData,
            lockMac,
            new ClearAllICCardListener(result)
        );
    }

    public final void deleteICCard(MethodCall call, Result result) {
        // cardNum is read as a String, so the caller must send the number that AddICCardListener
        // returned as text.
        String cardNum = call.argument("cardNum");
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        TTLockClient.getDefault()
            .deleteICCard(
                cardNum,
                lockData,
                lockMac,
                new DeleteICCardListener(result)
            );
    }

    public final void setPassageMode(MethodCall call, Result result) {
        // The config is fixed: weekly over "[1,2,3,4,5,6,7]" with start and end dates of 0. Only
        // lockData and lockMac come from the call, so callers cannot choose the days or times.
        PassageModeConfig config = new PassageModeConfig();
        config.setModeType(PassageModeType.Weekly);
        config.setRepeatWeekOrDays("[1,2,3,4,5,6,7]");
        config.setStartDate(0);
        config.setEndDate(0);
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");

        TTLockClient.getDefault()
            .setPassageMode(
                config,
                lockData,
                lockMac,
                new SetPassageModeListener(result)
            );
    }

    public final void clearPassageMode(MethodCall call, Result result) {
        String lockData = call.argument("lockData");
        String lockMac = call.argument("lockMac");
        // Clears passage mode on the lock named by lockData and lockMac; the listener replies with
        // null.
        TTLockClient.getDefault()
            .clearPassageMode(
                lockData,
                lockMac,
                new ClearPassageModeListener(result)
            );
    }
}
