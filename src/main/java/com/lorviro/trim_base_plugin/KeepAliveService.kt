/*
 * Runs a foreground service whose notification shows the transfer direction and whether it is
 * done. Callers build the start intent with intent(), which packs two boolean extras. Each start
 * command reads them, picks a title and a system icon, makes sure the low-importance channel
 * exists, and calls startForeground with a fixed id. Repeated starts therefore replace the same
 * notification.
 */
package com.lorviro.trim_base_plugin

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.lorviro.trim_common_plugin.R
import unnamed.KeepAliveEntity

/** The foreground service that keeps the app alive during a transfer, with a notification telling which. */
class KeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or missing extras count as false, so the bare intent from
        // intent(context) gives the downloading title and icon.
        val upload = intent?.getBooleanExtra(EXTRA_UPLOAD, false) ?: false
        val done = intent?.getBooleanExtra(EXTRA_DONE, false) ?: false
        val title = when {
            upload && done -> `R$string`.uploaded
            upload -> `R$string`.uploading
            done -> `R$string`.downloaded
            else -> `R$string`.downloading
        }
        val icon = when {
            upload && done -> android.R.drawable.stat_sys_upload_done
            upload -> android.R.drawable.stat_sys_upload
            done -> android.R.drawable.stat_sys_download_done
            else -> android.R.drawable.stat_sys_download
        }
        // Notification channels exist from API 26 on; below that the builder's channel id is not
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.keep_alive_channel), NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(getString(title))
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "keep_alive"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_UPLOAD = "upload"
        private const val EXTRA_DONE = "done"

        fun intent(context: Context, entity: KeepAliveEntity? = null): Intent =
            Intent(context, KeepAliveService::class.java).apply {
                // With no entity no extras are put; cancelKeepAlive stops the service with this
                // form.
                if (entity != null) putExtra(EXTRA_UPLOAD, entity.isUpload).putExtra(EXTRA_DONE, entity.isDone)
            }
    }
}
