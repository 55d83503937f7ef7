/*
 * Shows a Flutter page in an activity that shares one cached FlutterEngine with the other tracked
 * pages, passing the engine from page to page. onCreate creates the cached engine if there is none
 * and unbinds the view. onResume, through reattach, makes the last tracked page release the
 * engine, registers this page with ActivityTracker and rebinds the view and PlatformPlugin; if
 * this page does not hold the engine, it pushes the route named by the Intent and attaches the
 * plugins. On destroy, a finishing page leaves the tracker, pops its route and calls takeEngine()
 * on the new last page.
 */
package com.lorviro.trim_common_plugin.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import com.lorviro.trim_common_plugin.R
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.android.FlutterImageView
import io.flutter.embedding.android.FlutterTextureView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.android.TransparencyMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.platform.PlatformPlugin
import java.io.Serializable
import java.util.HashMap
import java.util.UUID
import unnamed.ActivityTracker
import unnamed.EngineCache
import unnamed.FlutterPageResult
import unnamed.PlatformRouteSettings
import unnamed.PlatformRouteType
import unnamed.RouteObserverManager
import unnamed.WindowInsetsHelper

/**
 * 参考官方 [io.flutter.embedding.android.FlutterActivity]，多个页面共用缓存的 FlutterEngine。
 */
open class EngineFlutterActivity_v2 : FlutterActivity(),ActivityTracker.TrackedActivity {
    companion object {
        /**
         * Sends the route's result back to this activity's caller: the value from getOrNull() goes
         * into the "flutter_result" extra with RESULT_OK. A non-null result must be Serializable
         * for the cast to succeed.
         */
        private fun setActivityResult(activity: EngineFlutterActivity_v2, result: FlutterPageResult) {
            val resultIntent = Intent()
            resultIntent.putExtra("flutter_result", result.getOrNull() as Serializable?)
            activity.setResult(Activity.RESULT_OK, resultIntent)
        }

        /**
         * These are no-op callbacks for routes whose result is not wanted: back-key overlay pops
         * and the route popped when the page finishes.
         */
        private fun ignoreResult(result: FlutterPageResult) {
            // 忽略结果
        }

        private fun discardResult(result: FlutterPageResult) {
            // 丢弃结果
        }
    }

    override fun getUuid(): String = activityId

    private val tag = "EngineFlutterActivity"

    private var savedState: Bundle? = null

    /**
     * Random for each instance. It is both this page's key in ActivityTracker and its route's
     * uuid, so pops and closes find this page's route.
     */
    private var activityId: String = UUID.randomUUID().toString()

    private var moduleName: String? = ""

    private var flutterView: FlutterView? = null

    private var platformPlugin: PlatformPlugin? = null

    /**
     * True while this page holds the engine. attachEngine sets it and releaseEngine clears it, so
     * repeated calls only act once.
     */
    private var engineAttached = false

    override fun releaseEngine() {
        // A finishing page leaves the tracker first, so the page below is the last tracked one.
        if (isFinishing) ActivityTracker.unregisterActivity(activityId)
        if (engineAttached) {
            engineAttached = false
            EngineCache.get()?.let {
                // 1.退出插件
                it.activityControlSurface.detachFromActivity()

                // 2.解绑 FlutterView，并移除其上的 FlutterImageView
                flutterView?.detachFromFlutterEngine()
                flutterView?.run {
                    val count= childCount
                    // 倒序遍历，避免移除后下标错位
                    for (i in count - 1 downTo 0) {
                        val child = getChildAt(i)
                        if (child is FlutterImageView) {
                            flutterView?.removeView(child)
                        }
                    }
                }

                // 3.释放 PlatformPlugin
                platformPlugin?.destroy()
                platformPlugin=null

                // A finishing page pops its own Flutter route and hands the engine back to the
                // last tracked page through takeEngine().
                if (isFinishing) {
                    // 页面结束时弹出对应的 Flutter 路由，并通知上一个页面
                    RouteObserverManager.flutterChannel?.popFlutterRoute(activityId) { result -> discardResult(result) }

                    ActivityTracker.getLastActivity()?.takeEngine()
                }
            }
        }
    }

    override fun takeEngine() {
        attachEngine()
    }

    /**
     * Returns early on a finishing page, so a close from the tracker doesn't call finish() a
     * second time.
     */
    override fun close() {
        if (isFinishing) {
            return
        }
        finish()
    }

    override fun commitBackGesture() {
        // On Android 14 and later, a committed gesture on a BINDING_FLUTTER route with no overlay
        // closes the page through the tracker. Below that level the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val currentRouteSettings = RouteObserverManager.currentRoute
            if (currentRouteSettings?.type == PlatformRouteType.BINDING_FLUTTER && !RouteObserverManager.isOverlayShown) {
                ActivityTracker.closeActivity(activityId)
            } else {
                super.commitBackGesture()
            }
        }
    }

    /**
     * Does nothing, so the view is only unbound through releaseEngine(), onPause() and onCreate().
     */
    override fun detachFromFlutterEngine() {
        println()
    }

    /**
     * Returns false so the embedding does not bind the engine by itself; attachEngine and reattach
     * do the binding.
     */
    override fun attachToEngineAutomatically(): Boolean {
        return false
    }


    override fun release() {
        // 释放注册的返回手势回调
        unregisterOnBackInvokedCallback()
    }

    override fun finish() {
        super.finish()
        // 平滑退出
        overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out)
    }

    override fun getBackgroundMode() =
        FlutterActivityLaunchConfigs.BackgroundMode.opaque

    override fun getRenderMode() =
        RenderMode.texture

    override fun getTransparencyMode() =
        TransparencyMode.opaque

    private fun attachEngine() {
        // Stops when the page already holds the engine, when the embedding has no
        // exclusiveAppComponent yet, or when the page is finishing.
        if (engineAttached || exclusiveAppComponent == null || isFinishing) {
            return
        }
        try {
            engineAttached = true

            // 1.attach引擎和 plugins
            EngineCache.get()?.let {
                it.activityControlSurface.attachToActivity(exclusiveAppComponent, lifecycle)

                // 2.绑定 FlutterView 和引擎
                flutterView?.attachToFlutterEngine(it)

                // 3.绑定 FlutterActivity 和 PlatformPlugin
                if (platformPlugin == null) {
                    // If the engine has no platformChannel, the method returns here and skips
                    // updateSystemUiOverlays.
                    platformPlugin = PlatformPlugin(
                        this,
                        it.platformChannel ?: return,
                        this
                    )
                }
                platformPlugin?.updateSystemUiOverlays()
            }
        } catch (npe: NullPointerException) {
            npe.printStackTrace()
        }
    }

    /**
     * 没有其他页面在前台时，通知引擎应用已恢复
     */
    private fun resumeLifecycle() {
        if (null == ActivityTracker.getLastActivity()) {
            EngineCache.get()?.lifecycleChannel?.appIsResumed()
        }
    }

    /**
     * close() runs first so that isFinishing is already true when releaseEngine checks it; a
     * destroyed page then leaves the tracker and hands the engine on.
     */
    private fun teardown() {
        // 1.关闭当前页面
        close()
        // 2.释放引擎绑定
        releaseEngine()
    }

    private fun detachView() {
        flutterView?.detachFromFlutterEngine()
    }

    private fun reattach() {
        // 让上一个页面释放引擎，并登记当前页面
        val currentActivity = ActivityTracker.getLastActivity()
        ActivityTracker.registerActivity(activityId, this)
        // The tracker is read before registering, because afterwards it would return this page. A
        // page that is already last doesn't release itself.
        if (currentActivity != this) {
            currentActivity?.releaseEngine()
        }
        // 重绑 FlutterEngine
        EngineCache.get()?.let {
             flutterView?.attachToFlutterEngine(it)
        }

        // 重绑定 PlatformPlugin，尚未绑定引擎时推送路由并绑定
        EngineCache.get()?.platformChannel?.let {
            // A new platform plugin is created on every resume; the one before it is destroyed.
            platformPlugin?.destroy()
            platformPlugin = PlatformPlugin(
                   this,
                    it,
                this
            )

            // Runs only when this page doesn't hold the engine: it pushes the Intent's route, then
            // attaches the plugins.
            if (!engineAttached) {
                startModule()
                attachEngine()
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Exceptions raised while the embedding delivers the result are printed and dropped.
        try {
            super.onActivityResult(requestCode, resultCode, data)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    override fun onBackPressed() {
        val currentRouteSettings = RouteObserverManager.currentRoute
        // With a BINDING_FLUTTER route and an overlay shown, the overlay route is popped by this
        // page's uuid. Without an overlay the tracker closes the page. Any other route, or none,
        // uses FlutterActivity's handling.
        if (currentRouteSettings?.type == PlatformRouteType.BINDING_FLUTTER && RouteObserverManager.isOverlayShown) {
            RouteObserverManager.popRouteByUuid(
                activityId
            ) { result -> ignoreResult(result) }
        } else if (RouteObserverManager.currentRoute?.type == PlatformRouteType.BINDING_FLUTTER) {
            ActivityTracker.closeActivity(activityId)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out)
        // The cache is filled before super.onCreate because the embedding asks
        // provideFlutterEngine for the engine during that call.
        if (EngineCache.get() == null) {
            EngineCache.create(this)
        }

        savedState = savedInstanceState
        super.onCreate(savedInstanceState)

        WindowInsetsHelper.setStatusBarColor(window)
     getWindow().decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN


        flutterView = findViewById<FlutterView?>(FlutterActivity.FLUTTER_VIEW_ID)
        Log.d("FlutterEngineDebug", "onCreate: flutterView = $flutterView")
        // The view is unbound right after creation, so it is only bound in onResume through
        // reattach.
        flutterView?.detachFromFlutterEngine()
        resumeLifecycle()

    }

    override fun onDestroy() {
        super.onDestroy()
        teardown()
    }

    override fun onFlutterTextureViewCreated(flutterTextureView: FlutterTextureView) {
        super.onFlutterTextureViewCreated(flutterTextureView)

    }

    override fun onPause() {
        super.onPause()
        // The view is detached only when another page has become the last tracked one; the top
        // page keeps its binding.
        if(ActivityTracker.getLastActivity()?.getUuid()!=activityId){
            detachView()
        }
    }

    override fun onResume() {
        super.onResume()

        reattach()
        }

    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        val engine = EngineCache.get()
        Log.d("FlutterEngineDebug", "provideFlutterEngine called, engineCache = $engine")
        return engine
    }

    /**
     * 根据 Intent 中的 moduleName 和 params 推送 Flutter 路由
     */
    private fun startModule() {
        if (intent != null && intent.hasExtra("moduleName")) {
            val params = if (intent.hasExtra("params")) {
                // params must be a HashMap when the extra is present; without the extra, params is
                // null.
                intent.getSerializableExtra("params") as HashMap<Any, Any>?
            } else {
                null
            }
            moduleName = intent.getStringExtra("moduleName")

            // The route uses activityId as its uuid, and its result becomes this activity's
            // result.
            RouteObserverManager.pushFlutterRoute(
                PlatformRouteSettings(
                    PlatformRouteType.BINDING_FLUTTER,
                    activityId,
                    intent.getStringExtra("moduleName"),
                    params
                )
            ) { result -> setActivityResult(this, result) }
        }
    }

    override fun shouldAttachEngineToActivity(): Boolean {
        // Both overrides return false: engine-to-activity binding and app lifecycle signals are
        // driven by attachEngine, releaseEngine and resumeLifecycle instead of the embedding.
        return false
    }

    override fun shouldDispatchAppLifecycleState(): Boolean {
        return false
    }
}
