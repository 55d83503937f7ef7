package unnamed

import java.io.File

object FileExceptionMessages {
    /** "file -> other: detail", each part only when given. */
    fun construct(file: File, secondaryFile: File?, detail: String?): String =
        file.toString() + (secondaryFile?.let { " -> $it" } ?: "") + (detail?.let { ": $it" } ?: "")
}
