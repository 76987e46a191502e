/*
 * Shared integer codes for the picker's selection type (0 files, 1 directories, 2 both) and
 * selection mode (0 single, 1 multi), plus default storage path strings.
 */
package velvovan.svgviewer.filePicker.model

object DialogConfigs {
    const val FILE_SELECT = 0
    const val DIR_SELECT = 1
    const val SINGLE_MODE = 0
    const val DEFAULT_DIR = "/sdcard"
    const val FILE_AND_DIR_SELECT = 2
    const val MULTI_MODE = 1
    const val STORAGE_DIR = "sdcard"
    const val DIRECTORY_SEPERATOR = "/"
}
