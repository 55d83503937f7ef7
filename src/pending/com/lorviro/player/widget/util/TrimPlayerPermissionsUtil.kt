/*
 * Requests SYSTEM_ALERT_WINDOW through PermissionRequester and runs the caller's callback once it
 * is granted, showing a short failure toast otherwise. When the user has chosen not to be asked
 * again, it shows a permanent-denial toast and then calls PermissionRequester.requestPermissions
 * with the denied list, running the callback from that call's trailing lambda. The activity serves
 * both as the permission host and as the toast context.
 */
package com.lorviro.player.widget.util

import android.app.Activity
import android.widget.Toast
import com.lorviro.player.R
import unnamed.Function0Wrapper
import unnamed.PermissionRequester
import unnamed.RequestCallback

class TrimPlayerPermissionsUtil {
    companion object {
        fun getPermission(context: Activity, callback: Function0Wrapper) {
            PermissionRequester.create(context)
                .addPermission("android.permission.SYSTEM_ALERT_WINDOW")
                .request(object : RequestCallback {
                    override fun onGranted(
                        permissions: MutableList<String>,
                        allGranted: Boolean
                    ) {
                        // A partial grant is treated like a failure: the callback runs only when
                        // allGranted is true.
                        if (allGranted) {
                            callback.invoke()
                        } else {
                            Toast.makeText(
                                context,
                                context.getString(R.string.player_floating_window_permission_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    override fun onDenied(
                        permissions: MutableList<String>,
                        doNotAskAgain: Boolean
                    ) {
                        if (doNotAskAgain) {
                            Toast.makeText(
                                context,
                                context.getString(R.string.player_floating_window_permission_denied_forever),
                                Toast.LENGTH_SHORT
                            ).show()
                            // The callback lives in this call's trailing lambda, so whether and
                            // when it runs depends on when PermissionRequester invokes that
                            // lambda.
                            PermissionRequester.requestPermissions(
                                context,
                                permissions
                            ) {
                                callback.invoke()
                            }
                        } else {
                            Toast.makeText(
                                context,
                                context.getString(R.string.player_floating_window_permission_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
        }
    }
}
