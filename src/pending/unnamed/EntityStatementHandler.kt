/*
 * Executes a bound write statement for entities and returns the summed update count. Each call
 * acquires one statement and releases it in finally, even when bind or execution throws.
 */
package unnamed

abstract class EntityStatementHandler<T> constructor(db: Database) : SqlStatementAdapter(db) {
    abstract fun bind(statement: SqlStatement, entity: T)
    fun handle(entity: T): Int {
        val statement = acquire()
        return try {
            bind(statement, entity)
            statement.executeUpdateDelete()
        } finally {
            release(statement)
        }
    }

    fun handleMultiple(entities: Iterable<T>): Int {
        val statement = acquire()
        return try {
            // One statement is rebound for each entity and the executeUpdateDelete results are
            // summed: three entities whose executions each return 1 give 3, and empty input gives
            // 0.
            entities.sumOf {
                bind(statement, it)
                statement.executeUpdateDelete()
            }
        } finally {
            release(statement)
        }
    }

    fun handleMultiple(entities: Array<T>): Int {
        val statement = acquire()
        return try {
            entities.sumOf {
                bind(statement, it)
                statement.executeUpdateDelete()
            }
        } finally {
            release(statement)
        }
    }
}
