package unnamed

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/** The Activity that QrScannerPlugin's engine is attached to, and its binding; null while detached. */
object QrScannerRegistry {
    var activity: Activity? = null
    var binding: ActivityPluginBinding? = null
}
