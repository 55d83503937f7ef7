/*
 * Hosts a Flutter page in its own Android activity, with every instance taking its engine from
 * EngineHolder. onCreate registers the activity under a random id with ActivityTracker. If a
 * moduleName extra is present, it also pushes a matching Flutter route whose result becomes the
 * activity result. The view detaches from the engine in onStop and reattaches, with plugins and
 * platform channel, in onResume, so the resumed activity is the one bound to the engine. Back
 * presses and gestures close the activity through ActivityTracker while the current route is a
 * bound Flutter route with no overlay, and the route is popped when the view leaves the window.
 */
package com.lorviro.trim_common_plugin.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.lorviro.trim_common_plugin.R
import io.flutter.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.platform.PlatformPlugin
import java.io.Serializable
import java.util.UUID
import unnamed.ActivityTracker
import unnamed.EngineHolder
import unnamed.PlatformRouteSettings
import unnamed.PlatformRouteType
import unnamed.RouteObserverManager
import unnamed.WindowInsetsHelper

open class EngineFlutterActivity : FlutterActivity(), ActivityTracker.TrackedActivity {
    val logTag: String = "EngineFlutterActivity"
    /**
     * This random id is the tracker key and the route uuid, tying this activity to the route it
     * pushed.
     */
    private var activityId: String = UUID.randomUUID().toString()

    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        // All instances return whatever EngineHolder holds, so they share that engine.
        return EngineHolder.engine
    }

    override fun getUuid(): String {
        return activityId
    }

    private var savedState: Bundle? = null

    override fun releaseEngine() {
    }

    override fun takeEngine() {
    }

    override fun close() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.setLogLevel(Log.VERBOSE)
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out)
        ActivityTracker.registerActivity(activityId, this)
        // Written before super.onCreate, which is where FlutterActivity reads its intent to set up
        // the engine.
        intent.putExtra("cached_engine_id", "trim")
        EngineHolder.attachActivity(this)
        savedState = savedInstanceState
        super.onCreate(savedInstanceState)

        val window = getWindow()
        WindowInsetsHelper.setTransparentStatusBar(window)
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)

        // 按 moduleName 推入 Flutter 路由
        val intent = this.intent
        if (intent == null) return
        if (!intent.hasExtra("moduleName")) return
        var extras: HashMap<String, Any>? = null
        if (intent.hasExtra("params")) {
            // The params extra is read as a HashMap and passed as route arguments; without it the
            // route gets null arguments.
            extras = intent.getSerializableExtra("params") as HashMap<String, Any>?
        }
        RouteObserverManager.pushFlutterRoute(
            PlatformRouteSettings(
                type = PlatformRouteType.BINDING_FLUTTER,
                uuid = activityId,
                name = intent.getStringExtra("moduleName"),
                args = extras
            )
        ) { result ->
            if (result.getOrNull() != null) {
                // Only a non-null route result sets RESULT_OK with the value under flutter_result;
                // otherwise the activity result is left unchanged.
                val resultIntent = Intent()
                resultIntent.putExtra("flutter_result", result.getOrNull() as Serializable)
                setResult(Activity.RESULT_OK, resultIntent)
            }
        }

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Pops this activity's route and leaves the tracker when its view leaves the window.
        RouteObserverManager.flutterChannel?.popFlutterRoute(
            activityId
        ) { }
        ActivityTracker.unregisterActivity(activityId)

    }

    override fun commitBackGesture() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and above, a bound Flutter route with no overlay shown closes this
            // activity through ActivityTracker; otherwise the gesture goes to FlutterActivity.
            if (RouteObserverManager.currentRoute?.type == PlatformRouteType.BINDING_FLUTTER && !RouteObserverManager.isOverlayShown) {
                ActivityTracker.closeActivity(activityId)
            } else {
                super.commitBackGesture()
            }
        }
    }

    override fun onBackPressed() {
        // Applies the same rule as commitBackGesture to the back button.
        if (RouteObserverManager.currentRoute?.type == PlatformRouteType.BINDING_FLUTTER && !RouteObserverManager.isOverlayShown) {
            ActivityTracker.closeActivity(activityId)
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // Throwables from the superclass are printed and kept from propagating out of this
            // callback.
            super.onActivityResult(requestCode, resultCode, data)
        } catch (thr: Throwable) {
            thr.printStackTrace()
        }
    }

    override fun finish() {
        super.finish()
        // Applied after finish so closing uses the right-slide animation, mirroring the left-slide
        // set in onCreate.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out)
    }

    override fun onStop() {
        super.onStop()
        // Detaching on stop leaves the shared engine for whichever activity resumes next, and this
        // one reattaches in onResume.
        if (EngineHolder.engine != null) {
            findViewById<View>(FLUTTER_VIEW_ID)
            detachFromFlutterEngine()
        }
    }

    override fun onResume() {
        android.util.Log.d(logTag, "onResume: " + this)
        val engine: FlutterEngine? = EngineHolder.engine
        if (engine != null) {
            val flutterView = findViewById<FlutterView>(FLUTTER_VIEW_ID)
            try {
                // Reattaches the view that onStop detached; an attach failure is printed and the
                // rest of the rebinding still runs.
                flutterView?.attachToFlutterEngine(engine)
            } catch (thr: Throwable) {
                thr.printStackTrace()
            }

            // Takes the engine's plugins back, also when the page above has closed.
            engine.activityControlSurface.attachToActivity(exclusiveAppComponent, lifecycle)
            // Binds the engine's platform channel to this activity, so platform requests from
            // Dart, such as system chrome changes, act on this window.
            PlatformPlugin(
                this, engine.platformChannel, this
            )
        }
        // super.onResume runs after the rebinding, so FlutterActivity resumes with the engine
        // already attached to this activity.
        super.onResume()
    }
}
