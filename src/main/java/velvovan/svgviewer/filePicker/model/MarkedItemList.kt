package velvovan.svgviewer.filePicker.model

/**
 * The marked items of the picker, keyed by location, in the order they were marked.
 */
object MarkedItemList {
    private val markedItems = LinkedHashMap<String, FileListItem>()

    @JvmStatic
    fun addSelectedItem(item: FileListItem) {
        markedItems[item.location] = item
    }

    @JvmStatic
    fun removeSelectedItem(key: String) {
        markedItems.remove(key)
    }

    @JvmStatic
    fun hasItem(key: String): Boolean {
        return markedItems.containsKey(key)
    }

    @JvmStatic
    fun clearSelectionList() {
        markedItems.clear()
    }

    /**
     * Single selection: the item replaces every earlier mark.
     */
    @JvmStatic
    fun addSingleFile(item: FileListItem) {
        markedItems.clear()
        markedItems[item.location] = item
    }

    /**
     * A copy, so clearing the marks later does not empty a list already handed out.
     */
    @JvmStatic
    fun getSelectedPaths(): List<String> {
        return ArrayList(markedItems.keys)
    }

    @JvmStatic
    fun getFileCount(): Int {
        return markedItems.size
    }
}
