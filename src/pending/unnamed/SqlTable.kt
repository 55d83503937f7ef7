/*
 * Base for table definitions whose construction registers their name and create statement with
 * Database; subclasses supply load and migrate.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase

abstract class SqlTable(
    tableName: String,
    createTableSql: String
) {
    init {
        Database.registerTable(tableName, createTableSql)
    }

    abstract fun load(
        db: SQLiteDatabase,
        wrapper: Function0Wrapper
    ): Any?


    abstract fun migrate(
        db: SQLiteDatabase,
        wrapper: Function0Wrapper
    ): Int
}
