/*
 * Only builds the File; nothing is created or checked on disk.
 */
package unnamed

import android.content.Context
import java.io.File

object CacheFiles {
    /** The folder [name] in the app's cache directory. */
    fun resolve(context: Context, name: String): File = File(context.cacheDir, name)
}
