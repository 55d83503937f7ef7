/*
 * Keeps a remote key-value config in memory, saves it in MMKV and refreshes it by request. On
 * creation it restores the saved values and hash. requestConfig sends the current hash, and
 * applyResponse merges the returned kv only when the response has a hash and hasDiff is true, then
 * saves both and tells listeners. startPolling repeats refresh on a timer when the poll interval
 * is positive.
 */
package unnamed

import android.os.Bundle
import com.welririx.data.TRNConfigData
import com.tencent.mmkv.MMKV
import java.util.Timer
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.timer

class RemoteConfigManager() {
    companion object {

        private val shared: RemoteConfigManager by lazy { RemoteConfigManager() }
        fun getInstance(): RemoteConfigManager {
            return shared
        }
    }

    private val mmkv = MMKV.defaultMMKV()

    private var refreshTimer: Timer? = null

    val extras = Bundle()

    private val valueKey: String = "k_TRN_REMOVE_CONFIG_VALUE"

    private val hashKey: String = "k_TRN_REMOVE_CONFIG_HASH_VALUE"

    private var config: MutableMap<String, Any?> = mutableMapOf()

    private var configHash: String = ""

    // MARK: - Public API

    fun requestConfig() {

        val parameters: Map<String, Any> = mapOf(
            "hash" to configHash,
            "app_version" to RemoteSettings.appVersion().format(),
            "mod" to RemoteSettings.mod(),
            "keys" to ""
        )

        ConfigClient.getInstance().request(parameters, { _, _ -> }, { applyResponse(it) })
    }

    fun startPolling() {

        // Cancelling first stops repeated calls from leaving several timers running.
        this.refreshTimer?.cancel()
        this.refreshTimer = null

        if (RemoteSettings.pollInterval() > 0L) {
            // pollInterval is in seconds: 30 gives a 30000 ms period.
            val intervalMS: Long = RemoteSettings.pollInterval() * 1000L
            // The timer thread has no initial delay, so refresh runs at once and then every
            // period.
            refreshTimer = timer(period = intervalMS) {
                refresh()
            }
        }
        this.requestConfig()
    }

    @Synchronized
    fun refresh() {
        requestConfig()
    }

    fun toConfigData(): ConfigData = TRNConfigData(config)

    fun getValue(key: String): Any? {
        return config[key]
    }

    // MARK: - Internal

    private val lock = ReentrantLock()
    private val listeners = WeakHashMap<ConfigListener, Any>()
    private fun applyResponse(response: Map<String, Any?>?) {
        val hash: String? = response?.get("hash") as? String
        val hasDiff: Boolean? = response?.get("hasDiff") as? Boolean
        val values = response?.get("kv") as? MutableMap<String, Any?>

        if (response != null && hash != null) {
            if (hasDiff == true) {
                configHash = hash
                // Keys absent from kv keep their old values, and a missing kv merges nothing.
                config.putAll(values ?: mapOf())

                mmkv.encode(hashKey, configHash)
                mmkv.write(valueKey, config)

                notifyListeners(config.toMap())
            }
        }
    }

    private fun notifyListeners(configCopy: Map<String, Any?>?) {
        configCopy?.let { config.putAll(it) }
        val data = TRNConfigData(config)
        lock.lock()
        // Listeners are weak keys, so a listener that has been garbage collected drops out without
        // being removed.
        listeners.keys.forEach { it.onConfigChanged(data) }
        lock.unlock()
    }

    init {
        // The property initializers above have already run, so mmkv and config exist here.
        mmkv.read(valueKey)?.let { config.putAll(it) }
        this.configHash = mmkv.decodeString(hashKey, "").toString()
    }
}
