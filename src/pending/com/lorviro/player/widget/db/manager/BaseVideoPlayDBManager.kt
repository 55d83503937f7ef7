/*
 * Process-wide singleton that wraps the video DAO in blocking calls. Each method starts the DAO
 * call with async on a CoroutineScope built from Dt.b(). It then holds the calling thread in
 * runBlocking until await returns the DAO's result.
 */
package com.lorviro.player.widget.db.manager

import android.annotation.SuppressLint
import android.content.Context
import com.lorviro.player.widget.db.BaseDBFactory
import com.lorviro.player.widget.db.entity.BaseVideoPlayEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import unnamed.Dt

class BaseVideoPlayDBManager(val context: Context) {

    companion object {

        @Volatile
        @SuppressLint("StaticFieldLeak")
        private var instance: BaseVideoPlayDBManager? = null

        /**
         * Only the first call's context is kept; contexts from later calls are ignored.
         */
        @Synchronized
        fun getInstance(context: Context): BaseVideoPlayDBManager {
            if (instance == null) {
                instance = BaseVideoPlayDBManager(context)
            }
            return instance!!
        }
    }

    fun getVideoByGuid(guid: String): BaseVideoPlayEntity {
        return runBlocking {
            val result = CoroutineScope(Dt.b()).async {
                BaseDBFactory.getDB(context).getVideoDao().getVideoByGuid(guid)
            }
            result.await()
        }
    }

    /**
     * Returns the Long from the DAO's insert unchanged.
     */
    fun insert(video: BaseVideoPlayEntity): Long {
        return runBlocking {
            val result = CoroutineScope(Dt.b()).async {
                BaseDBFactory.getDB(context).getVideoDao().insert(video)
            }
            result.await()
        }
    }

    /**
     * Returns the DAO's Int result for update unchanged.
     */
    fun update(video: BaseVideoPlayEntity): Int {
        return runBlocking {
            val result = CoroutineScope(Dt.b()).async {
                BaseDBFactory.getDB(context).getVideoDao().update(video)
            }
            result.await()
        }
    }
}
