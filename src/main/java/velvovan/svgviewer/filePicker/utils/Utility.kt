package velvovan.svgviewer.filePicker.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.text.format.Formatter
import androidx.core.content.ContextCompat
import velvovan.svgviewer.filePicker.model.FileListItem
import java.io.File

object Utility {

    @JvmStatic
    fun checkStorageAccessPermissions(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun getPrimaryMemoryRootPath(context: Context): File {
        return Environment.getExternalStorageDirectory()
    }

    /**
     * The primary storage first, then the root of every other volume, taken from the part of
     * the app's files folder on it above "/Android/" (the first folder is on the primary one).
     */
    @JvmStatic
    fun getExternalStorageList(context: Context): List<File> {
        val storages = arrayListOf(getPrimaryMemoryRootPath(context))
        for (dir in context.getExternalFilesDirs(null).drop(1)) {
            val path = dir?.absolutePath ?: continue
            val index = path.indexOf("/Android/")
            if (index > 0) storages.add(File(path.substring(0, index)))
        }
        return storages
    }

    /**
     * Null when the folder can't be listed. Entries keep the listing order.
     */
    @JvmStatic
    fun prepareFileListEntries(folder: File, filter: ExtensionFilter): ArrayList<FileListItem>? {
        val files = folder.listFiles(filter) ?: return null
        return prepareFileListEntries(files.asList())
    }

    @JvmStatic
    fun prepareFileListEntries(files: List<File>): ArrayList<FileListItem> {
        val items = ArrayList<FileListItem>()
        for (file in files) {
            val item = FileListItem()
            item.filename = file.name
            item.location = file.absolutePath
            item.isDirectory = file.isDirectory
            item.time = file.lastModified()
            items.add(item)
        }
        return items
    }

    @JvmStatic
    fun getFileSize(context: Context, file: File): String {
        return Formatter.formatShortFileSize(context, file.length())
    }

    @JvmStatic
    fun indexOfLastSeparator(filename: String): Int {
        return filename.lastIndexOf('/')
    }
}
