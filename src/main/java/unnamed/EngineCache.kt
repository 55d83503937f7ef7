package unnamed

import android.app.Activity
import android.content.Context
import com.lorviro.playbacksession.PlaybackSessionPlugin
import com.lorviro.trim_base_plugin.TrimBasePlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * The one Flutter engine that every page shares: created once with the app's plugins, and cached
 * under [ENGINE_ID] for pages that ask for it by the `cached_engine_id` extra.
 */
object EngineCache {
    const val ENGINE_ID = "trim"

    val engine: FlutterEngine?
        get() = FlutterEngineCache.getInstance().get(ENGINE_ID)

    fun get(): FlutterEngine? = engine

    fun create(context: Context): FlutterEngine {
        val flutterEngine = FlutterEngine(context.applicationContext)
        flutterEngine.plugins.add(TrimLogPlugin())
        flutterEngine.plugins.add(TrimBasePlugin())
        flutterEngine.plugins.add(TrimNativeDownloadPlugin())
        flutterEngine.plugins.add(CastPlugin())
        flutterEngine.plugins.add(PlaybackSessionPlugin())
        flutterEngine.plugins.add(P2PConnectPlugin())
        flutterEngine.plugins.add(QrScannerPlugin())
        flutterEngine.plugins.add(TrimPlayCachePlugin())
        flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        FlutterEngineCache.getInstance().put(ENGINE_ID, flutterEngine)
        return flutterEngine
    }

    /** Makes sure the cached engine exists before the page's Flutter delegate looks it up. */
    fun attachActivity(activity: Activity) {
        get() ?: create(activity)
    }
}

typealias EngineHolder = EngineCache
