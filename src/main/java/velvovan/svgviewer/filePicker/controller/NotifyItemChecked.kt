/*
 * Callback that FileListAdapter fires each time setCheckedItem changes a row's mark.
 */
package velvovan.svgviewer.filePicker.controller

interface NotifyItemChecked {
    fun notifyCheckBoxIsClicked()
}
