package unnamed

import java.io.File

/** Deletes cache entries, a directory with all that it holds. */
object FileDeleter {
    fun delete(file: File): Boolean = file.deleteRecursively()

    fun deleteRecursively(directory: File): Boolean = directory.deleteRecursively()
}
