/*
 * Decides which entries a listing shows. Readable directories always pass, though hidden ones pass
 * only when enabled. Other entries pass only when the selection type is not directory-only and
 * either the lowercased name ends with a valid extension or show-all is on.
 */
package velvovan.svgviewer.filePicker.utils

import velvovan.svgviewer.filePicker.model.DialogConfigs
import velvovan.svgviewer.filePicker.model.DialogProperties
import java.io.File
import java.io.FileFilter
import java.util.Locale

class ExtensionFilter(private val properties: DialogProperties) : FileFilter {
    private var showHiddenFolders = false
    private var validExtensions: Array<String>
    private var showAllFiles = false

    override fun accept(file: File): Boolean {
        if (file.isDirectory && file.canRead() && showHiddenFolders) return true
        else if (file.isDirectory && file.canRead() && !file.name.startsWith(".")) return true
        // Unreadable directories reach this point too, so they follow the same extension and
        // show-all rules as files.
        if (properties.selectionType == DialogConfigs.DIR_SELECT) return false
        else {
            val fileName = file.name.lowercase(Locale.getDefault())
            // Only the name is lowercased: with extension "svg", "Icon.SVG" matches, but an
            // extension given as "SVG" never matches.
            for (extension in validExtensions) if (fileName.endsWith(extension)) return true

        }
        return showAllFiles
    }

    fun setShowAllFiles(showAllFiles: Boolean) {
        this.showAllFiles = showAllFiles
    }

    fun setShowHiddenFolders(showHiddenFolders: Boolean) {
        this.showHiddenFolders = showHiddenFolders
    }

    fun setValidExtensions(validExtensions: Array<String>) {
        this.validExtensions = validExtensions
    }


    init {
        this.validExtensions = properties.extensions
    }
}
