package velvovan.svgviewer.filePicker.model

/**
 * The marked items of the picker, keyed by location, in the order they were marked.
 */
object MarkedItemList {
    private val ourInstance = LinkedHashMap<String, FileListItem>()

    @JvmStatic
    fun addSelectedItem(item: FileListItem) {
        ourInstance[item.location] = item
    }

    @JvmStatic
    fun removeSelectedItem(key: String) {
        ourInstance.remove(key)
    }

    @JvmStatic
    fun hasItem(key: String): Boolean {
        return ourInstance.containsKey(key)
    }

    @JvmStatic
    fun clearSelectionList() {
        ourInstance.clear()
    }

    /**
     * Single selection: the item replaces every earlier mark.
     */
    @JvmStatic
    fun addSingleFile(item: FileListItem) {
        ourInstance.clear()
        ourInstance[item.location] = item
    }

    /**
     * A copy, so clearing the marks later does not empty a list already handed out.
     */
    @JvmStatic
    fun getSelectedPaths(): List<String> {
        return ArrayList(ourInstance.keys)
    }

    @JvmStatic
    fun getFileCount(): Int {
        return ourInstance.size
    }
}
