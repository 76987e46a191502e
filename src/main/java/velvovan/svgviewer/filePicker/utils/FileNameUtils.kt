package velvovan.svgviewer.filePicker.utils

object FileNameUtils {
    /**
     * Gets the name minus the path from a full filename.
     *
     *  The text after the last separator is returned.
     *
     * ```
     * a/b/c.txt --> c.txt
     * a.txt     --> a.txt
     * a/b/c     --> c
     * a/b/c/    --> ""
     * ```
     *
     * @param filename  the filename to query, null returns null
     * @return the name of the file without the path, or an empty string if none exists.
     */
    @JvmStatic
    fun getName(filename: String?): String? {
        if (filename == null) {
            return null
        }
        // Adding one skips the separator itself; an index of -1 yields the whole string, and a
        // trailing separator yields "".
        return filename.substring(Utility.indexOfLastSeparator(filename) + 1)
    }
}
