/*
 * Names a cache-directory File with a random UUID; the file itself isn't created.
 */
package app.files

import android.content.Context
import java.io.File
import java.util.UUID

object TempFileFactory {
    fun newCacheFile(context: Context): File {
        val name = UUID.randomUUID().toString()
        return File(context.cacheDir, name)
    }
}
