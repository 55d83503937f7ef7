package unnamed

import java.io.File

val CacheResource.isFileComplete: Boolean
    get() {
        val file = File(filePath())
        // A size of 0 never counts as complete, and a file longer than expected fails too.
        return fileSize() > 0 && file.isFile && file.length() == fileSize()
    }
