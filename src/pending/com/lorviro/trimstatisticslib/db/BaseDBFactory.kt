/*
 * Keeps one process-wide database with a single DAO accessor, created lazily by getOrCreate under
 * the companion's lock.
 */
package com.lorviro.trimstatisticslib.db

import android.content.Context
import unnamed.DatabaseBase
import unnamed.DatabaseBuilderProvider
import unnamed.StatisticDao

abstract class BaseDBFactory : DatabaseBase() {
    abstract fun getStatisticDao(): StatisticDao

    companion object {
        fun getCurrentInstance(): BaseDBFactory? = instance

        var instance: BaseDBFactory? = null
        private var databaseName: String = "statistic_cache.db"

        @Synchronized
        fun getOrCreate(context: Context): BaseDBFactory {
            // Returns the stored instance if there is one. Otherwise it builds statistic_cache.db
            // and stores it, so later calls reuse it whatever context they pass.
            return getCurrentInstance() ?: DatabaseBuilderProvider.databaseBuilder(
                context, BaseDBFactory::class.java, databaseName
            ).applyDefaults().build().also { instance = it }
        }
    }
}
