/*
 * Serves Flutter method-channel calls that report on or clear playback cache directories.
 * Arguments are read on the calling thread, and the TrimPlayCache work is then queued on one
 * background thread, so tasks run one at a time in arrival order. Each task answers through
 * mainHandler, so every reply reaches Result on the main looper whether the work succeeded or
 * threw. Unknown method names get notImplemented, and after dispose the executor rejects new
 * tasks.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 缓存能力的 Android 侧实现入口。
 */
public final class PlayCacheChannelHandler implements MethodChannel.MethodCallHandler {

    // 只存在于 Android 宿主层的后台执行入口。
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    // 补齐 Flutter MethodChannel.Result 的线程归一化。
    public final Handler mainHandler =
            new Handler(Looper.getMainLooper());
    public final Context appContext;

    // 构造阶段在 Android 宿主层显式保存 applicationContext。
    public PlayCacheChannelHandler(Context appContext) {
        // Keeping the application context, not whatever was passed in, stops queued tasks from
        // holding a shorter-lived context such as an Activity.
        this.appContext = appContext.getApplicationContext();
    }

    // 读取 businessKey，缺省或为空白时回退到 COMMON 的默认值。
    public final String getBusinessKey(MethodCall call) {
        String businessKey = call.argument("businessKey");
        // A key of only spaces also falls back, while a non-blank key is returned untrimmed, so "
        // a" stays " a".
        return businessKey == null || businessKey.trim().isEmpty() ? CacheType.COMMON.getKey() : businessKey;
    }

    /*
     * 分发缓存相关 Android 方法调用。
     *
     * 这里只做宿主层路由，真正的缓存清理和统计在 helper 里完成。
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getCacheInfo":
                getCacheInfo(call, result);
                break;
            case "clearCache":
                clearCache(call, result);
                break;
            case "clearAllDefaultCaches":
                clearAllDefaultCaches(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public final void getCacheInfo(MethodCall call, MethodChannel.Result result) {
        String businessKey = getBusinessKey(call);
        String providerType = call.argument("providerType");
        String cacheDirPath = call.argument("cacheDirPath");
        // Arguments are captured before queuing, so the task holds only strings; providerType and
        // cacheDirPath may be null and are passed on as they are.
        executor.execute(() -> getCacheInfoSync(businessKey, providerType, cacheDirPath, result));
    }

    public final void clearCache(MethodCall call, MethodChannel.Result result) {
        String businessKey = getBusinessKey(call);
        String providerType = call.argument("providerType");
        String cacheDirPath = call.argument("cacheDirPath");
        executor.execute(() -> clearCacheSync(businessKey, providerType, cacheDirPath, result));
    }

    public final void clearAllDefaultCaches(MethodChannel.Result result) {
        executor.execute(() -> clearAllDefaultCachesSync(result));
    }

    public void dispose() {
        // shutdown lets queued tasks finish and post their replies, but any later execute call
        // throws RejectedExecutionException.
        executor.shutdown();
    }

    // 缓存结果统一收敛后，再通过 Android 宿主层 replySuccess 回到 Flutter MethodChannel.Result。
    public final void getCacheInfoSync(
            String businessKey,
            String providerType,
            String cacheDirPath,
            MethodChannel.Result result) {
        try {
            replySuccess(result, toMap(TrimPlayCache.getCacheStatus(appContext, businessKey, providerType, cacheDirPath)));
        } catch (Throwable error) {
            replyError(result, error);
        }
    }

    public final void clearCacheSync(
            String businessKey,
            String providerType,
            String cacheDirPath,
            MethodChannel.Result result) {
        try {
            TrimPlayCache.deleteCacheFile(appContext, businessKey, providerType, cacheDirPath);
            // Success carries no value; it only tells the caller that the delete call returned
            // without throwing.
            replySuccess(result, null);
        } catch (Throwable error) {
            replyError(result, error);
        }
    }

    public final void clearAllDefaultCachesSync(MethodChannel.Result result) {
        try {
            TrimPlayCache.clearAllCacheDirs(appContext);
            replySuccess(result, null);
        } catch (Throwable error) {
            replyError(result, error);
        }
    }

    // 把 Android 侧缓存统计结果映射成回传给 Flutter 的 Map。
    public final Map toMap(CacheInfo info) {
        // info is used without a null check, so a null status makes getCacheInfoSync reply with an
        // error instead.
        Map map = new HashMap();
        map.put("businessKey", info.getBusinessKey());
        map.put("providerType", info.getProviderType());
        map.put("cacheDirPath", info.getCacheDirPath());
        map.put("exists", info.exists());
        map.put("sizeBytes", info.getSizeBytes());
        map.put("fileCount", info.getFileCount());
        map.put("freeSpaceBytes", info.getFreeSpaceBytes());
        return map;
    }

    // 在主线程回传错误。
    public final void replyError(MethodChannel.Result result, Throwable error) {
        // The error code is always play_cache_error, the message is null for a throwable that has
        // none, and no details are sent.
        mainHandler.post(() -> result.error("play_cache_error", error.getMessage(), null));
    }

    // 在主线程回传结果。
    public final void replySuccess(MethodChannel.Result result, Object value) {
        // Flutter requires Result methods to be called on the platform main thread, but this is
        // called from the executor thread.
        mainHandler.post(() -> result.success(value));
    }
}
