package com.lorviro.player.widget.db

import android.content.Context
import com.lorviro.player.widget.db.dao.BaseVideoPlayDao
import unnamed.le0
import unnamed.me0

abstract class BaseDBFactory : me0() {

    abstract fun getVideoDao(): BaseVideoPlayDao

    companion object {
        private var db: BaseDBFactory? = null

        private var dbName: String = "video.db"

        /**
         * The first call creates the instance with dbName; later calls return it, ignoring their
         * context. Synchronized, so concurrent first calls build a single instance.
         */
        @Synchronized
        fun getDB(context: Context): BaseDBFactory {
            if (db == null) {
                db =
                    le0.a(context, BaseDBFactory::class.java, dbName)
                        .b()
                        .a()
            }
            return db!!
        }
    }
}
