/*
 * Mutable settings for one picker: root folder, selection mode and type codes from DialogConfigs,
 * and accepted file extensions.
 */
package velvovan.svgviewer.filePicker.model

import java.io.File

class DialogProperties {
    @JvmField
    var root: File? = null
    @JvmField
    var selectionMode: Int = 0
    @JvmField
    var selectionType: Int = 0
    @JvmField
    var extensions: Array<String> = arrayOf()
}
