/*
 * Turns a file path into a content URI that can be shared. The file is copied under its own name
 * into a share_plus folder in the app's files directory, and FileProvider builds the URI with the
 * authority "<package>.provider". Files copied by an earlier call are deleted first, so only the
 * latest copy is kept. FileProvider throws IllegalArgumentException when the copy lies outside the
 * paths configured for that authority.
 */
package com.pelrorix.socialshare.pelrorix_social_share.utils

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

import kotlin.jvm.JvmStatic

class FileUtils {
    companion object{
        private fun clearShareCacheFolder(context: Context) {
            val folder = File(context.filesDir, "share_plus")
            val contents = folder.listFiles()
            // `listFiles` returns null when the folder is missing or is not a directory; an empty
            // folder is left in place.
            if (folder.exists() &&  contents != null && contents.isNotEmpty()) {
                for (f in contents) f.delete()
                folder.delete()
            }
        }

        private fun copyToShareCacheFolder(file: File, activity: Context): File {
            println("---------------shareFileAndTextToPackage ${file.name}")
            val shareFilesFolder = File(activity.filesDir, "share_plus")
            if (!shareFilesFolder.exists()) {
                shareFilesFolder.mkdirs()
            }

            // A file that already has the same name is replaced. A missing source makes `copyTo`
            // throw NoSuchFileException.
            val copiedFile = File(shareFilesFolder, file.name)
            println("---------------shareFileAndTextToPackage ${copiedFile}")
            file.copyTo(copiedFile, overwrite = true)

            return copiedFile
        }
        /**
         * Exposed as a static method so Java callers can write FileUtils.getUriForFilePath.
         */
        @JvmStatic
        fun getUriForFilePath(filePath: String, activity: Context): Uri {
            // Clear existing folder content
            clearShareCacheFolder(activity)

            // Copy the file into the dedicated directory
            val copiedFile = copyToShareCacheFolder(File(filePath), activity)

            // Get the content URI for the copied file using FileProvider
            return FileProvider.getUriForFile(
                activity,
                "${activity.applicationContext.packageName}.provider",
                copiedFile
            )
        }
    }
}
