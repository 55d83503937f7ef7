package unnamed

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * Provider to access uris of media store.
 */
public object MediaStoreUris {

    /**
     * Types 1, 2 and 3 select the external image, audio and video tables; any other value uses the
     * default provider.
     */
    fun getMediaContentUri(mediaType: Int, context: Context): Uri {
        return when (mediaType) {
            1 -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            2 -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            3 -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> DefaultUriProvider.getContentUri(context)
        }
    }

    fun getMediaItemUri(itemId: Long, mediaType: Int, context: Context): Uri {
        // The item id is appended as the last path segment, e.g. the video content URI plus "/42".
        return ContentUris.withAppendedId(getMediaContentUri(mediaType, context), itemId)
    }

    // Codes 2 and 3 swap places; unknown types map to 0.
    fun convertMediaType(mediaType: Int): Int {
        // For 1 to 3 this mapping is its own inverse: applying it twice gives back the input.
        return when(mediaType) {
            1 -> 1
            2 -> 3
            3 -> 2
            else -> 0
        }
    }
}

/** The content uri of all media store files on external storage. */
object DefaultUriProvider {
    fun getContentUri(context: Context): Uri = MediaStore.Files.getContentUri("external")
}
