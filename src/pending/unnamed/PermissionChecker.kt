/*
 * Reports whether the app holds the internet and network-state permissions, and passes monitor
 * lists to MonitorManager for filtering.
 */
package unnamed

import android.Manifest

class PermissionChecker {

    fun filterMonitored(monitorList: MutableList<Any?>): MutableList<Any?> {
        return MonitorManager.getInstance().filterMonitorList(monitorList)
    }

    /**
     * Returns false when AppConfig.application is null, before any permission is checked.
     */
    fun hasNetworkPermission(): Boolean {
        // 检查网络相关权限
        val application = AppConfig.application ?: return false
        return PermissionUtils.hasPermissions(application, permissions)
    }
    val permissions = arrayOf(
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
    )
}
