package unnamed

import java.io.File
import java.io.IOException

/**
 * The message is built once at construction from file, secondaryFile and detail.
 */
class CacheFileException(
    val file: File,
    val secondaryFile: File?,
    val detail: String?
) : IOException(
    FileExceptionMessages.construct(file, secondaryFile, detail)
)
