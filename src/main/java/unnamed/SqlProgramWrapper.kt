/*
 * Adapts an Android SQLiteProgram to the SqlProgram interface by forwarding each bind call and
 * close unchanged. Index numbering and error behaviour therefore come from SQLiteProgram. The
 * class is open, and program is exposed as a JVM field.
 */
package unnamed

import android.database.sqlite.SQLiteProgram

open class SqlProgramWrapper(
  @JvmField
  val program: SQLiteProgram
) : SqlProgram {

  override fun bindLong(index: Int, value: Long) {
    program.bindLong(index, value)
  }

  override fun bindBlob(index: Int, value: ByteArray) {
    program.bindBlob(index, value)
  }

  /**
   * Closing the wrapper also closes the wrapped program, so it must not be used afterwards.
   */
  override fun close() {
    program.close()
  }

  override fun bindString(index: Int, value: String) {
    program.bindString(index, value)
  }

  override fun bindNull(index: Int) {
    program.bindNull(index)
  }

  override fun bindDouble(index: Int, value: Double) {
    program.bindDouble(index, value)
  }
}

/** A compiled SQL program whose arguments are bound by index, starting at 1. */
interface SqlProgram : java.io.Closeable {
    fun bindNull(index: Int)

    fun bindLong(index: Int, value: Long)

    fun bindDouble(index: Int, value: Double)

    fun bindString(index: Int, value: String)

    fun bindBlob(index: Int, value: ByteArray)
}
