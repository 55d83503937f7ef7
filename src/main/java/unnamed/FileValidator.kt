/*
 * Checks that a cached resource's file exists with exactly its recorded, positive length.
 */
package unnamed

import java.io.File

object FileValidator {
    fun isFileComplete(resource: CacheResource): Boolean = with(resource) {
        val file = File(filePath)
        return cachedLength > 0 && file.isFile && file.length() == cachedLength
    }
}
