/*
 * Records diagnostic events as one JSON object per line in a file under the app's external files
 * directory, or its internal files directory when that is unavailable. logEvent stamps each entry
 * on the calling thread with wall time, elapsed time, a per-process session id and a sequence
 * number. It then hands the entry to a single daemon thread that runs appendToFile. That thread
 * adds a power, network and process snapshot from collectSystemInfo, rotates the file through
 * rotateFiles once it would pass 2 MiB, and appends the line with an fsync. Failures go to logcat
 * only, and only in debuggable builds.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MusicPlaybackDiagnostics {
    /**
     * With one worker thread, appends and rotations never overlap and run in submission order.
     * Because the thread is a daemon it does not keep the process alive, so queued entries can be
     * lost when the process exits.
     */
    public static final ExecutorService diagExecutor =
            Executors.newSingleThreadExecutor(
                    runnable -> {
                        Thread thread = new Thread(runnable, "music-playback-service-diag");
                        thread.setDaemon(true);
                        return thread;
                    });

    /**
     * Wall-clock milliseconds at class load joined to the pid with an underscore, so entries from
     * separate process runs stay distinguishable even though sequence restarts at each load.
     */
    public static final String sessionId = System.currentTimeMillis() + "_" + Process.myPid();
    /**
     * Incremented in logEvent on the caller's thread, so numbers follow call order and start at 1.
     */
    public static final AtomicLong sequence = new AtomicLong();
    /**
     * Within this class it is read and set only inside appendToFile, after a successful write, so
     * the file path reaches logcat once per process.
     */
    public static boolean fileLogged;

    /**
     * logDebug checks FLAG_DEBUGGABLE here, so non-debuggable builds write nothing to logcat.
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isEnabled(Context context) {
        return true;
    }

    public static void logDebug(Context context, String message, Throwable throwable) {
        if (!isDebuggable(context)) {
            return;
        }
        if (throwable == null) {
            Log.d("MusicPlaybackServiceDiag", message);
        } else {
            Log.d("MusicPlaybackServiceDiag", message, throwable);
        }
    }

    /**
     * A null value is stored as JSONObject.NULL so the key still appears as null instead of being
     * left out. A JSONException is dropped so that one bad field cannot abort the whole entry.
     */
    public static void putSafe(JSONObject entry, String key, Object value) {
        try {
            entry.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
        }
    }

    public static void logEvent(
            Context context, String event, JSONObject serviceInfo, JSONObject details) {
        // The queued task holds this context, so the application context is used rather than the
        // caller's.
        final Context appContext = context.getApplicationContext();
        if (!isEnabled(appContext)) {
            return;
        }
        try {
            long epochMs = System.currentTimeMillis();
            JSONObject entry = new JSONObject();
            // A new SimpleDateFormat is created on each call because logEvent can run on any
            // thread and SimpleDateFormat is not thread-safe.
            putSafe(
                    entry,
                    "time",
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                            .format(new Date(epochMs)));
            putSafe(entry, "epochMs", epochMs);
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
            // gaps between entries stay measurable.
            putSafe(entry, "elapsedRealtimeMs", SystemClock.elapsedRealtime());
            putSafe(entry, "sessionId", sessionId);
            putSafe(entry, "sequence", sequence.incrementAndGet());
            putSafe(entry, "pid", Process.myPid());
            putSafe(entry, "thread", Thread.currentThread().getName());
            putSafe(entry, "event", event);
            putSafe(entry, "service", serviceInfo);
            // Null or empty details are left out entirely, while a null serviceInfo is still
            // written as "service": null.
            if (details != null && details.length() > 0) {
                putSafe(entry, "details", details);
            }
            // The system snapshot is added later on the worker thread, so it reflects state at
            // write time, which can trail the event.
            diagExecutor.execute(() -> appendToFile(appContext, entry));
        } catch (Exception exception) {
            logDebug(context, "write_failed", exception);
        }
    }

    public static void appendToFile(Context context, JSONObject entry) {
        try {
            putSafe(entry, "system", collectSystemInfo(context));
            // getExternalFilesDir(null) returns null when shared storage is unavailable, which is
            // why internal storage is the fallback.
            File baseDir = context.getExternalFilesDir(null);
            if (baseDir == null) {
                baseDir = context.getFilesDir();
            }
            File diagDir = new File(baseDir, "music_playback_diagnostics");
            // If the directory cannot be created, the entry is dropped without any logcat message.
            if (!diagDir.exists() && !diagDir.mkdirs()) {
                return;
            }
            byte[] line = (entry.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            File file = new File(diagDir, "music_playback_service_diag_0.jsonl");
            // Rotation runs before the write when the existing file plus this line would pass
            // 2,097,152 bytes. For example, a 2,097,000-byte file and a 200-byte line give
            // 2,097,200, so the file is rotated. A missing file is never rotated, so one oversized
            // line is still written.
            if (file.exists() && file.length() + line.length > 2 * 1024 * 1024) {
                rotateFiles(context, diagDir);
            }
            // Append mode recreates diag_0 if rotation just renamed it away. The sync pushes the
            // bytes to storage before the next queued entry is handled.
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(line);
                output.flush();
                output.getFD().sync();
            }
            if (!fileLogged) {
                fileLogged = true;
                logDebug(context, "file=" + file.getAbsolutePath(), null);
            }
        } catch (Exception exception) {
            logDebug(context, "write_failed", exception);
        }
    }

    // Shifts diag_N-1 to diag_N, dropping the oldest file.
    public static void rotateFiles(Context context, File directory) {
        // With diag_0 to diag_3 present, index 3 deletes diag_3 and moves diag_2 into its place,
        // index 2 moves diag_1 to diag_2, and index 1 moves diag_0 to diag_1. That leaves at most
        // four files. Working from high to low means each target has just been vacated. Failures
        // are only logged, so if diag_0 fails to rename, appendToFile keeps appending to it.
        for (int index = 3; index >= 1; index--) {
            File to = new File(directory, "music_playback_service_diag_" + index + ".jsonl");
            File from = new File(directory, "music_playback_service_diag_" + (index - 1) + ".jsonl");
            if (to.exists() && !to.delete()) {
                logDebug(context, "rotate_delete_failed file=" + to.getAbsolutePath(), null);
            }
            if (from.exists() && !from.renameTo(to)) {
                logDebug(context, "rotate_rename_failed file=" + from.getAbsolutePath(), null);
            }
        }
    }

    public static JSONObject buildObject(Object... pairs) {
        JSONObject object = new JSONObject();
        putPairs(object, pairs);
        return object;
    }

    public static void putPairs(JSONObject object, Object... pairs) {
        // Keys and values alternate, and a trailing key with no value is skipped: ("a", 1, "b")
        // yields {"a":1}. A null key becomes the string "null".
        for (int index = 0; index + 1 < pairs.length; index += 2) {
            putSafe(object, String.valueOf(pairs[index]), pairs[index + 1]);
        }
    }

    public static JSONObject collectSystemInfo(Context context) {
        JSONObject value = new JSONObject();
        putSafe(value, "manufacturer", Build.MANUFACTURER);
        putSafe(value, "model", Build.MODEL);
        putSafe(value, "sdk", Build.VERSION.SDK_INT);
        putSafe(value, "power", collectPowerInfo(context));
        putSafe(value, "network", collectNetworkInfo(context));
        putSafe(value, "process", collectProcessInfo(context));
        return value;
    }

    public static JSONObject collectPowerInfo(Context context) {
        JSONObject value = new JSONObject();
        PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            putSafe(value, "available", false);
            return value;
        }
        putSafe(value, "available", true);
        putSafe(value, "interactive", powerManager.isInteractive());
        putSafe(value, "powerSaveMode", powerManager.isPowerSaveMode());
        putSafe(value, "deviceIdleMode", powerManager.isDeviceIdleMode());
        putSafe(
                value,
                "ignoringBatteryOptimizations",
                powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
        return value;
    }

    public static JSONObject collectNetworkInfo(Context context) {
        JSONObject value = new JSONObject();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            putSafe(value, "available", false);
            return value;
        }
        putSafe(value, "available", true);
        putSafe(value, "activeNetworkMetered", connectivityManager.isActiveNetworkMetered());
        putSafe(value, "restrictBackgroundStatus", connectivityManager.getRestrictBackgroundStatus());
        @SuppressWarnings("deprecation")
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            putSafe(value, "legacyType", networkInfo.getTypeName());
            putSafe(value, "legacySubtype", networkInfo.getSubtypeName());
            putSafe(value, "legacyState", String.valueOf(networkInfo.getState()));
            putSafe(value, "legacyDetailedState", String.valueOf(networkInfo.getDetailedState()));
            putSafe(value, "legacyConnected", networkInfo.isConnected());
            putSafe(value, "legacyAvailable", networkInfo.isAvailable());
        } else {
            putSafe(value, "legacyInfo", "none");
        }
        Network activeNetwork = connectivityManager.getActiveNetwork();
        // With no active network, only this null key is written, and the capability and link
        // lookups are skipped.
        putSafe(value, "activeNetwork", activeNetwork == null ? null : activeNetwork.toString());
        if (activeNetwork != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities != null) {
                putSafe(value, "internet", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                putSafe(value, "validated", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                putSafe(value, "notRestricted", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED));
                // NOT_SUSPENDED and FOREGROUND are queried only on API 28 and above, so on older
                // releases these keys are absent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    putSafe(value, "notSuspended", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED));
                    putSafe(value, "foreground", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND));
                }
                putSafe(value, "transportWifi", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                putSafe(value, "transportCellular", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
                putSafe(value, "transportEthernet", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                putSafe(value, "transportVpn", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                putSafe(value, "downstreamKbps", capabilities.getLinkDownstreamBandwidthKbps());
                putSafe(value, "upstreamKbps", capabilities.getLinkUpstreamBandwidthKbps());
            } else {
                putSafe(value, "capabilities", "none");
            }
            LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
            if (linkProperties != null) {
                putSafe(value, "interface", linkProperties.getInterfaceName());
                JSONArray dns = new JSONArray();
                for (InetAddress address : linkProperties.getDnsServers()) {
                    dns.put(address.getHostAddress());
                }
                putSafe(value, "dnsServers", dns);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    putSafe(value, "privateDnsActive", linkProperties.isPrivateDnsActive());
                    putSafe(value, "privateDnsServerName", linkProperties.getPrivateDnsServerName());
                }
            }
        }
        return value;
    }

    public static JSONObject collectProcessInfo(Context context) {
        JSONObject value = new JSONObject();
        ActivityManager.RunningAppProcessInfo processInfo =
                new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the passed object in place for the calling process, without
        // needing an ActivityManager instance.
        ActivityManager.getMyMemoryState(processInfo);
        putSafe(value, "importance", processInfo.importance);
        putSafe(value, "importanceReasonCode", processInfo.importanceReasonCode);
        putSafe(value, "lru", processInfo.lru);
        putSafe(value, "lastTrimLevel", processInfo.lastTrimLevel);
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // This key is written only on API 28+ with a non-null ActivityManager, so its absence does
        // not mean false.
        if (activityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            putSafe(value, "backgroundRestricted", activityManager.isBackgroundRestricted());
        }
        // A RuntimeException from the lookup is recorded by its class name instead of failing the
        // whole entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                UsageStatsManager usageStatsManager =
                        (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                if (usageStatsManager != null) {
                    putSafe(value, "appStandbyBucket", usageStatsManager.getAppStandbyBucket());
                }
            } catch (RuntimeException exception) {
                putSafe(value, "appStandbyBucketError", exception.getClass().getSimpleName());
            }
        }
        // The op names are null below API 26 and API 28 respectively. checkAppOp turns null into
        // JSON null, so both keys are present either way.
        String runInBackgroundOp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? "android:run_any_in_background"
                : null;
        putSafe(value, "runAnyInBackgroundAppOp", checkAppOp(context, runInBackgroundOp));
        String startForegroundOp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? "android:start_foreground"
                : null;
        putSafe(value, "startForegroundAppOp", checkAppOp(context, startForegroundOp));
        return value;
    }

    /**
     * Returns mixed types: the app-op mode as an integer, JSON null when no operation is given,
     * "manager_none" when the service is missing, or "error_" followed by the exception's simple
     * name.
     */
    public static Object checkAppOp(Context context, String operation) {
        if (operation == null) {
            return JSONObject.NULL;
        }
        try {
            AppOpsManager appOpsManager =
                    (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) {
                return "manager_none";
            }
            // From API 29 the string-based unsafeCheckOpNoThrow is called instead of the
            // deprecated checkOpNoThrow. Both check this app's uid and package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return appOpsManager.unsafeCheckOpNoThrow(
                        operation, Process.myUid(), context.getPackageName());
            }
            return appOpsManager.checkOpNoThrow(operation, Process.myUid(), context.getPackageName());
        } catch (RuntimeException exception) {
            return "error_" + exception.getClass().getSimpleName();
        }
    }
}
