/*
 * Callback that receives the file paths the user selected in a dialog.
 */
package velvovan.svgviewer.filePicker.controller

interface DialogSelectionListener {
    fun onSelectedFilePaths(paths: List<String>)
}
