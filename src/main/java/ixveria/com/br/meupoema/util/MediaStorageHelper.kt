package ixveria.com.br.meupoema.util

import android.content.Context
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Locates, creates and checks media files in the app's external storage directories.
 */
object MediaStorageHelper {

    /**
     * Log tag derived from the class name.
     */
    private val tag = MediaStorageHelper::class.java.simpleName

    /**
     * Checks whether [dirName] exists inside the external directory identified by [type]
     * (one of the `Environment.DIRECTORY_*` constants, e.g. [Environment.DIRECTORY_MUSIC]).
     */
    fun hasFileInDir(context: Context, type: String, dirName: String): Boolean =
        File(context.getExternalFilesDir(type), dirName).exists()

    /**
     * Ensures [dirName] exists inside [Environment.DIRECTORY_MUSIC] by creating it if necessary.
     * Returns `true` if the directory exists (or was successfully created), `false` otherwise.
     */
    fun ensureMusicDir(context: Context, dirName: String): Boolean {
        // getExternalFilesDir returns null when storage is unavailable; File(null, name) then
        // resolves relative to the working directory.
        val musicDir = File(
            context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
            dirName
        )
        return if (!musicDir.exists()) {
            // mkdirs also creates missing parents and returns false on failure.
            musicDir.mkdirs()
        } else {
            true
        }
    }

    /**
     * Returns a [File] object pointing to [dirName] within the external directory [type],
     * whether or not it already exists.
     */
    fun getFileInDir(context: Context, type: String, dirName: String): File =
        File(context.getExternalFilesDir(type), dirName)

    /**
     * Returns the path of the external directory [type] with [dirName] appended directly
     * (no separator added), and logs it.
     */
    fun getFilePathInDir(context: Context, type: String, dirName: String): String {
        // No separator is added: a null directory gives "null" + dirName, and dirName should start
        // with "/".
        val filePath = context.getExternalFilesDir(type)?.path + dirName
        Log.w(tag, filePath)
        return filePath
    }

    /**
     * Returns a [File] for [dirName] inside [Environment.DIRECTORY_MUSIC],
     * or `null` if that directory does not yet exist.
     */
    fun findMusicDir(context: Context, dirName: String): File? {
        val musicDir = File(
            context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
            dirName
        )
        return if (musicDir.exists()) musicDir else null
    }

    /** Returns the MIME type string inferred from the extension of [path]. */
    fun getMimeType(path: String): String? {
        // Only the part after the last dot counts. A path with characters this function rejects
        // yields an empty extension and a null result.
        val extension = MimeTypeMap.getFileExtensionFromUrl(path)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * Returns `true` if [dirName] exists in the external directory [type],
     * is readable, and has a non-zero size.
     */
    fun hasReadableFile(context: Context, type: String, dirName: String): Boolean {
        val audioFile = File(context.getExternalFilesDir(type), dirName)
        // Rejects empty files such as a recording that was cut off.
        return audioFile.exists() && audioFile.canRead() && audioFile.length() > 0
    }
}
