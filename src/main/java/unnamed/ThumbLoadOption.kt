/*
 * Options for producing a thumbnail image, decoded from a string-keyed map.
 */
package unnamed

import android.graphics.Bitmap

data class ThumbLoadOption(
    val width: Int, val height: Int, val format: Bitmap.CompressFormat, val quality: Int, val frame: Long
) {
    companion object {

        fun fromMap(map: Map<String, Any?>): ThumbLoadOption {
            // Each key must be present and hold an Int or its cast throws; format 0 selects JPEG
            // and any other value PNG, so 1 and 5 both give PNG.
            val width = map["width"] as Int
            val height = map["height"] as Int
            val format = map["format"] as Int
            val quality = map["quality"] as Int
            val frame = (map["frame"] as Int).toLong()
            return ThumbLoadOption(width = width,
                height = height,
                format = if (format == 0) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG,
                quality = quality,
                frame = frame
            )
        }
    }
}
