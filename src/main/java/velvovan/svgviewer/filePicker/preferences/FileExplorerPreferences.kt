/*
 * Wraps one private SharedPreferences file of file-explorer settings, giving typed getters with
 * fixed defaults and setters that write through apply(). The constructor is private, so instances
 * come only from newInstance. Every getter reads the store on each call rather than caching, so a
 * value written through any instance is seen by the next read. Most keys have both a reader and a
 * writer here, and a reader returns its default until that key is first written.
 */
package velvovan.svgviewer.filePicker.preferences

import android.content.Context
import android.content.SharedPreferences
import velvovan.svgviewer.filePicker.utils.Utility

class FileExplorerPreferences private constructor(private val sharedPreferences: SharedPreferences) {
    /**
     * Defaults to true until setDefaultArrangeStatus stores a value under the same key.
     */
    val defaultFileArrangeStatus: Boolean
        get() = sharedPreferences.getBoolean(ARRANGE_STATUS, true)
    /**
     * Returns 0 when nothing has been stored yet.
     */
    var fileArrangeValue: Int
        get() = sharedPreferences.getInt(FILE_ARRANGE, 0)
        set(sortValue) {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so no success result comes back.
            sharedPreferences.edit().putInt(FILE_ARRANGE, sortValue).apply()
        }
    /**
     * Written by setGridListView; kept under a different key from selectFileGridLayout, so the two
     * views keep separate layouts.
     */
    val gridLayout: Boolean
        get() = sharedPreferences.getBoolean(GRID_LIST_VIEW, true)
    var preRenderValue: Boolean
        get() = sharedPreferences.getBoolean(PRE_RENDER_FILES, true)
        set(preRenderValue) {
            sharedPreferences.edit().putBoolean(PRE_RENDER_FILES, preRenderValue).apply()
        }

    /**
     * Returns the stored path, or the primary memory root path from Utility when none is stored.
     */
    fun getPreselectedPath(context: Context): String {
        // The fallback is computed on every call, even when a path is already stored.
        val defaultValue = Utility.getPrimaryMemoryRootPath(context).absolutePath
        // Passing null to setPreselectedFilePath removes the key, so a later read returns the
        // computed default again.
        return sharedPreferences.getString(PRESELECTED_PATH, defaultValue)!!
    }

    /**
     * Written by setSelectFileGridListView and defaults to true.
     */
    val selectFileGridLayout: Boolean
        get() = sharedPreferences.getBoolean(SELECT_FILE_GRID_LIST_VIEW, true)
    var showFileSize: Boolean
        /**
         * @return true with show file size else return false
         */
        get() = sharedPreferences.getBoolean(SHOW_FILE_SIZE, true)
        /**
         * @param showFileSize is for shows file size or not
         */
        set(showFileSize) {
            sharedPreferences.edit().putBoolean(SHOW_FILE_SIZE, showFileSize).apply()
        }

    /**
     * The no-argument overload reads the flag and defaults to false; the one-argument overload
     * below writes it.
     */
    fun renderPdfFile(): Boolean {
        return sharedPreferences.getBoolean(RENDER_PDF_FILE, false)
    }

    fun renderPdfFile(renderPdfFile: Boolean) {
        sharedPreferences.edit().putBoolean(RENDER_PDF_FILE, renderPdfFile).apply()
    }

    fun setDefaultArrangeStatus(fileArrangeStatus: Boolean) {
        sharedPreferences.edit().putBoolean(ARRANGE_STATUS, fileArrangeStatus).apply()
    }

    /**
     * Stores the flag that useDefaultFilePath reads, which defaults to true.
     */
    fun setDefaultFilePath(defaultFilePath: Boolean) {
        sharedPreferences.edit().putBoolean(USE_DEFAULT_FILE_PATH, defaultFilePath).apply()
    }

    fun setGridListView(isGridView: Boolean) {
        sharedPreferences.edit().putBoolean(GRID_LIST_VIEW, isGridView).apply()
    }

    /**
     * Read back by showHiddenFiles, which defaults to false.
     */
    fun setHiddenFilesValue(showHiddenFiles: Boolean) {
        sharedPreferences.edit().putBoolean(SHOW_HIDDEN_FILES, showHiddenFiles).apply()
    }

    /**
     * A null path removes the stored value rather than storing null.
     */
    fun setPreselectedFilePath(path: String?) {
        sharedPreferences.edit().putString(PRESELECTED_PATH, path).apply()
    }

    fun setSaveFilePath(path: String?) {
        sharedPreferences.edit().putString(FILE_PATH, path).apply()
    }

    fun setSelectFileGridListView(isGridView: Boolean) {
        sharedPreferences.edit().putBoolean(SELECT_FILE_GRID_LIST_VIEW, isGridView).apply()
    }

    /**
     * Paired with setShowAllFilesValue and defaults to false.
     */
    fun showAllFilesValue(): Boolean {
        return sharedPreferences.getBoolean(SHOW_ALL_FILES, false)
    }

    fun setShowAllFilesValue(showAllFiles: Boolean) {
        sharedPreferences.edit().putBoolean(SHOW_ALL_FILES, showAllFiles).apply()
    }

    fun setShowPhotoSize(showPhotoSize: Boolean) {
        sharedPreferences.edit().putBoolean(SHOW_PHOTO_SIZE, showPhotoSize).apply()
    }

    /**
     * Writes the same key that showFilePickerDialog reads, which returns true while nothing is
     * stored.
     */
    fun setShowPopupFilePicker(skipFilePicker: Boolean) {
        sharedPreferences.edit().putBoolean(SKIP_FILE_PICKER, skipFilePicker).apply()
    }

    fun showFileImages(): Boolean {
        return sharedPreferences.getBoolean(SHOW_FILE_IMAGES, true)
    }

    fun showFilePickerDialog(): Boolean {
        return sharedPreferences.getBoolean(SKIP_FILE_PICKER, true)
    }

    fun showHiddenFiles(): Boolean {
        return sharedPreferences.getBoolean(SHOW_HIDDEN_FILES, false)
    }

    /**
     * Reads the key written by setShowPhotoSize and defaults to true.
     */
    fun showPhotoDimensions(): Boolean {
        return sharedPreferences.getBoolean(SHOW_PHOTO_SIZE, true)
    }

    /**
     * Overloaded like renderPdfFile: this form reads with a default of true, and the form taking a
     * Boolean writes.
     */
    fun showStatusPopup(): Boolean {
        return sharedPreferences.getBoolean(SHOW_STATUS_POPUP, true)
    }

    fun showStatusPopup(showStatusPopup: Boolean) {
        sharedPreferences.edit().putBoolean(SHOW_STATUS_POPUP, showStatusPopup).apply()
    }

    fun useDefaultFilePath(): Boolean {
        return sharedPreferences.getBoolean(USE_DEFAULT_FILE_PATH, true)
    }

    companion object {
        /**
         * Name of the preferences file; the constants below are keys inside it, so renaming one
         * leaves earlier stored values unread.
         */
        private const val SETTINGS = "file_explorer_settings"
        private const val SKIP_FILE_PICKER = "skip_file_picker"
        private const val USE_DEFAULT_FILE_PATH = "default_file_path"
        private const val PRESELECTED_PATH = "preselected_path"
        private const val GRID_LIST_VIEW = "grid_list_view"
        private const val SELECT_FILE_GRID_LIST_VIEW = "select_file_grid_list_view"
        private const val FILE_PATH = "file_path"
        private const val FILE_ARRANGE = "file_arrange"
        private const val SHOW_PHOTO_SIZE = "show_photo_size"
        private const val ARRANGE_STATUS = "arrange_status"
        private const val SHOW_STATUS_POPUP = "show_status_popup"
        private const val PRE_RENDER_FILES = "pre_render_files"
        private const val SHOW_FILE_IMAGES = "show_file_images"
        private const val SHOW_HIDDEN_FILES = "show_hidden_files"
        private const val SHOW_ALL_FILES = "show_all_files"
        private const val SHOW_FILE_SIZE = "show_file_size"
        private const val RENDER_PDF_FILE = "render_pdf_file"
        @JvmStatic
        fun newInstance(context: Context): FileExplorerPreferences {
            // getSharedPreferences returns the same in-process object for a given name, so every
            // instance shares one set of values.
            val sharedPreferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
            return FileExplorerPreferences(sharedPreferences)
        }
    }
}
