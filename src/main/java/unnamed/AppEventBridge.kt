/*
 * Connects named EventBus events to the Android side. registerEvents stores the activity in a
 * companion field and subscribes the singleton to each event name. onEvent then picks a handler by
 * event.type. The handlers change orientation or status-bar visibility on that activity, set the
 * foreground flag in HttpConfigProvider, or feed login data, headers, proxy settings and server
 * addresses into RequestHeaders, ServerSession and TrimPlayCache. All handlers share the activity
 * field, so the orientation and status-bar handlers do nothing until registerEvents has run.
 * Payloads come as event.data maps read with as? casts, so a missing or mistyped key becomes null
 * or a default instead of throwing.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.lorviro.music.App
import com.lorviro.trim_base_plugin.orientation.OrientationFlutterActivity

@SuppressLint("StaticFieldLeak")
class AppEventBridge private constructor() : EventBus.Listener {

    companion object {
        /**
         * Single shared listener: the private constructor stops other instances, and subscribe and
         * unsubscribe both pass this same object, so the EventBus can match them.
         */
        val instance = AppEventBridge()

        /**
         * Set by registerEvents and read by every UI handler; unregisterEvents leaves it as it is.
         */
        var activity: OrientationFlutterActivity? = null
    }

    fun registerEvents(activity: OrientationFlutterActivity) {
        // Stored before any subscribe call, so an event delivered right after subscribing already
        // finds the activity.
        Companion.activity = activity
        subscribe("hide_status_bar", this)
        subscribe("should_autorotate", this)
        subscribe("only_portrait", this)
        subscribe("app_resumed", this)
        subscribe("app_paused", this)
        subscribe("music_theme_mode_event", this)
        subscribe("music_server_login", this)
        subscribe("music_server_logout", this)
        // 添加监听事件
        subscribe("music_server_http_address_change", this)
        subscribe("music_server_permission_err", this)
        // 添加监听事件
        subscribe("setting_http_proxy", this)
        //添加监听事件
        subscribe("exception_report", this)
    }

    fun unregisterEvents() {
        unsubscribe("hide_status_bar", this)
        unsubscribe("should_autorotate", this)
        unsubscribe("only_portrait", this)
        unsubscribe("app_resumed", this)
        unsubscribe("app_paused", this)
        unsubscribe("music_theme_mode_event", this)
        unsubscribe("music_server_login", this)
        unsubscribe("music_server_logout", this)
        unsubscribe("music_server_http_address_change", this)
        unsubscribe("music_server_permission_err", this)
        unsubscribe("setting_http_proxy", this)
        unsubscribe("exception_report", this)
    }

    override fun onEvent(event: GlobalEvent) {
        // Every event type is logged before dispatch, including types with no branch below.
        FileLogger.instance.logVerbose("event事件", event.type)
        if (event.type == "should_autorotate") {
            updateOrientation(event)
        } else if (event.type == "only_portrait") {
            // A missing or non-Boolean value counts as false, and false does nothing; portrait is
            // forced only on an explicit true.
            val value = event.data?.get("is_only_portrait") as? Boolean ?: false
            if (value) {
                activity?.releaseOrientation()
                activity?.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }

        } else if (event.type == "hide_status_bar") {
            setStatusBarHidden(event)
        } else if (event.type == "app_resumed") {
            // 当应用变为前台，设置为前台
            HttpConfigProvider.setForeground(true)
        } else if (event.type == "app_paused") {
            // 当应用变为后台，设置为后台
            HttpConfigProvider.setForeground(false)
        } else if (event.type == "music_theme_mode_event") {

        } else if (event.type == "music_server_login") {
            onServerLogin(event)
        } else if (event.type == "music_server_logout") {
            // Logout clears the headers in both RequestHeaders and TrimPlayCache, then the
            // session, so later requests carry none of the old login headers.
            RequestHeaders.clear()
            TrimPlayCache.setHeaders(null)
            ServerSession.clear()
        } else if (event.type == "music_server_http_address_change") {
            onHttpAddressChange(event)
        } else if (event.type == "setting_http_proxy") {
            setHttpProxy(event)
        } else if (event.type == "exception_report") {
            reportException(event)
        }
    }

    fun reportException(event: GlobalEvent) {
        // Null data or a non-String name drops the report; reason and detail default to empty
        // strings.
        val args = event.data ?: return
        val name = args["name"] as? String ?: return
        val reason = args["reason"] as? String ?: ""
        val detail = args["detail"] as? String ?: ""
        val extraInfoMap = args["extra_info"] as? Map<*, *>
        // Entries whose key or value is not a String are dropped, e.g. {"a":"b","c":1} becomes
        // {"a":"b"}; a missing or non-map extra_info gives an empty map.
        val extraInfo = extraInfoMap?.mapNotNull { entry ->
            val key = entry.key as? String ?: return@mapNotNull null
            val value = entry.value as? String ?: return@mapNotNull null
            key to value
        }?.toMap() ?: emptyMap()

        ExceptionReporter.report(name, reason, detail, extraInfo)
    }

    /**
     * Headers are set before configureServer, so TrimPlayCache already holds them when connectServer
     * runs. Missing tokens are stored as null.
     */
    fun onServerLogin(event: GlobalEvent) {
        val map = event.data
        val loginToken = map?.get("login_token") as? String
        val fnosToken = map?.get("fnos_token") as? String
        val baseUrl = map?.get("base_url") as? String
        // setHeaders returns early when the payload has no "headers" key, so headers from an
        // earlier login then stay in place.
        setHeaders(event)
        // The session is updated even when baseUrl is null, and connectServer then returns without
        // configuring the server.
        ServerSession.update(loginToken, fnosToken, baseUrl)
        connectServer(event, baseUrl)
    }


    fun setStatusBarHidden(event: GlobalEvent) {
        // Anything other than true, including a missing key, shows the status bar.
        val isHidden = event.data?.get("is_hidden") as? Boolean
        activity?.window?.let { window ->
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            if (isHidden == true) {
                insetsController?.hide(WindowInsetsCompat.Type.statusBars())
            } else {
                insetsController?.show(WindowInsetsCompat.Type.statusBars())
            }
        }
    }


    /**
     * 优先使用 base_url，没有时退回 host，保留当前的登录令牌
     */
    fun onHttpAddressChange(event: GlobalEvent) {
        val map = event.data
        // A base_url that is missing or not a String falls back to host, e.g. {"host":"h"} gives
        // "h"; if both are missing, the session stores a null base URL.
        val baseUrl = map?.get("base_url") as? String ?: map?.get("host") as? String
        ServerSession.update(ServerSession.getLoginToken(), ServerSession.getFnosToken(), baseUrl)
        connectServer(event, baseUrl)
    }

    /**
     * 登录或服务器地址变化后，把新的 baseUrl 交给 TrimPlayCache
     */
    fun connectServer(event: GlobalEvent, baseUrl: String?) {
        // A null or blank URL skips configureServer, but the session was already updated by the
        // caller.
        if (baseUrl == null || baseUrl.isBlank()) return
        val map = event.data
        // Both flags default to false when missing or not Boolean.
        val isTrustHost = map?.get("is_trust_host") as? Boolean ?: false
        val isDDns = map?.get("is_ddns") as? Boolean ?: false
        TrimPlayCache.configureServer(App.getAppContext(), baseUrl, isTrustHost, isDDns)

    }

    fun setHeaders(event: GlobalEvent) {
        val map = event.data ?: return
        // With the key present but null or not a map, headersMap stays empty, so both stores get
        // an empty header set.
        if (!map.containsKey("headers")) return

        val headers = map["headers"] as? Map<*, *>
        val headersMap = mutableMapOf<String, String>()
        // 跳过空键、空值以及字符串 "null"
        headers?.forEach { header ->
            val key = header.key?.toString()?.trim() ?: ""
            val value = header.value?.toString()?.trim() ?: ""
            if (key.isNotEmpty() && value.isNotEmpty() && !value.equals(
                    "null",
                    ignoreCase = true
                )
            ) {
                headersMap[key] = value
            }
        }

        // The same map instance goes to both stores.
        RequestHeaders.update(headersMap)
        TrimPlayCache.setHeaders(headersMap)
    }

    fun setHttpProxy(event: GlobalEvent) {
        val proxyIP = event.data?.get("proxyIP") as? String
        // The port may come as a number or a string; "8080" gives 8080, while "abc" or a missing
        // value gives 0.
        val proxyPort = event.data?.get("proxyPort")?.toString()?.toIntOrNull() ?: 0
        val isValid =
            (proxyIP != null && !proxyIP.isBlank()) && (proxyPort in 1..65535)

        TrimPlayCache.updateProxy(
            ServerSession.getBaseUrl(),
            if (isValid) proxyIP ?: "" else "",
            if (isValid) proxyPort else 0
        )
    }

    fun updateOrientation(event: GlobalEvent) {
        val activity = activity ?: return
        // On devices whose smallest width is under 600, only is_autorotate matters: true gives
        // full-sensor rotation and anything else gives portrait. The orientation key is ignored.
        val isTablet = TabletDetector.isSmallestWidthAtLeast600(activity)
        if (!isTablet) {
            activity.releaseOrientation()
            val isAutorotate = (event.data?.get("is_autorotate") as? Boolean) ?: false
            activity.setOrientation(if (isAutorotate) ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            return
        }
        val orientation = event.data?.get("orientation") as? String
        // An unknown or missing orientation string makes no setOrientation call here, but
        // updateOrientation below still runs.
        when (orientation) {
            "portraitUp" -> {
                activity.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }

            "landscapeLeft" -> {
                activity.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
            }

            "landscapeRight" -> {
                activity.setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
            }
        }
        //Android平板的屏幕旋转
        activity.updateOrientation()
        val isAutorotate = (event.data?.get("is_autorotate") as? Boolean)
        // Unless is_autorotate is explicitly true, the current orientation is locked after the
        // requested one has been applied.
        if (isAutorotate != true) {
            activity.releaseOrientation()
            activity.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED)

        }

    }

    /**
     * Thin wrappers so the subscription lists above call EventBus through one place.
     */
    fun subscribe(event: String, listener: EventBus.Listener?) {
        EventBus.subscribe(event, listener)
    }

    fun unsubscribe(event: String, listener: EventBus.Listener?) {
        EventBus.unsubscribe(event, listener)
    }
}
