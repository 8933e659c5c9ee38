/*
 * Holds a contact's full-size and thumbnail photo bytes and reads a thumbnail from a content uri.
 */
package photos

import android.content.ContentResolver
import android.net.Uri

/**
 * A contact's photo: the full-size image and the thumbnail, either of which may be absent.
 */
class ContactPhoto(
    val fullPhoto: ByteArray?,
    val thumbnail: ByteArray?,
) {
    /** Keeps what this photo holds and takes the rest from [other]. */
    fun mergeWith(other: ContactPhoto): ContactPhoto =
        ContactPhoto(fullPhoto ?: other.fullPhoto, thumbnail ?: other.thumbnail)

    companion object {
        /**
         * The thumbnail read from [uri]; null when there is no uri, nothing can be read or it is empty.
         */
        fun fromUri(resolver: ContentResolver, uri: String?): ContactPhoto? {
            uri ?: return null
            // Any exception while opening or reading, and a resolver that returns no stream, both
            // give null.
            val bytes = runCatching { resolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() } }.getOrNull()
            // Only the thumbnail is filled; mergeWith can take the full photo from another
            // ContactPhoto.
            return bytes?.takeIf { it.isNotEmpty() }?.let { ContactPhoto(null, it) }
        }
    }
}
