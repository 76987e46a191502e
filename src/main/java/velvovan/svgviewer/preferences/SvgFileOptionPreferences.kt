/*
 * Typed accessors over one private preferences file, read by MainActivity for scaling and
 * background and by the purchase flow for goldApp. Getters read the file on every access, so a
 * change made through another instance shows at once. Setters commit with apply(), which updates
 * memory immediately and writes to disk in the background. Instances come only from newInstance.
 */
package velvovan.svgviewer.preferences

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Environment

/**
 * Wraps the app's private preferences file for viewing and converting SVG files. Each default
 * below applies until its key is first written.
 */
class SvgFileOptionPreferences private constructor(private val sharedPreferences: SharedPreferences) {
    /**
     * The folder the converters write into; by default the public Pictures folder.
     */
    val storePath: String
        get() = sharedPreferences.getString(STORE_PATH, null)
            ?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath
    /**
     * BaseSvgViewerActivityTest shows it turning true after a purchased item and staying false
     * otherwise.
     */
    var goldApp: Boolean
        get() = sharedPreferences.getBoolean(GOLD_APP, false)
        set(goldApp) {
            sharedPreferences.edit().putBoolean(GOLD_APP, goldApp).apply()
        }
    /**
     * svgConvertFactor and imageScaleFactor keep separate keys, each defaulting to 10.
     */
    var svgConvertFactor: Float
        get() = sharedPreferences.getFloat(SVG_CONVERT_FACTOR, 10f)
        set(convertFactor) {
            sharedPreferences.edit().putFloat(SVG_CONVERT_FACTOR, convertFactor).apply()
        }
    var imageScaleFactor: Float
        get() = sharedPreferences.getFloat(IMAGE_SCALE_FACTOR, 10f)
        set(scaleFactor) {
            sharedPreferences.edit().putFloat(IMAGE_SCALE_FACTOR, scaleFactor).apply()
        }
    /**
     * White by default, the same colour MainActivity uses behind its placeholder.
     */
    val savedBackgroundColor: Int
        get() = sharedPreferences.getInt(BACKGROUND_COLOR, Color.WHITE)

    /**
     * Read from its own key, apart from savedBackgroundColor, which returns white even when this
     * is false.
     */
    fun hasBackgroundColor(): Boolean {
        return sharedPreferences.getBoolean(HAS_BACKGROUND_COLOR, false)
    }

    /**
     * 0 png, 1 jpeg, 2 pdf, 3 webp, 4 svg.
     */
    var selectedFormat: Int
        get() = sharedPreferences.getInt(SELECTED_FORMAT, 0)
        set(selectedFormat) {
            sharedPreferences.edit().putInt(SELECTED_FORMAT, selectedFormat).apply()
        }
    /**
     * Default 10; MainActivity compares the recent list's size with it before adding a file.
     */
    val numberOfRecentFiles: Int
        get() = sharedPreferences.getInt(NUMBER_OF_RECENT_FILES, 10)
    var ascFilter: Boolean
        get() = sharedPreferences.getBoolean(ASC_FILTER, false)
        set(ascFilter) {
            sharedPreferences.edit().putBoolean(ASC_FILTER, ascFilter).apply()
        }
    val preRenderValue: Boolean
        get() = sharedPreferences.getBoolean(PRE_RENDER_FILES, true)

    /**
     * PhotoView's maximum zoom; it must stay above its medium scale (1.75).
     */
    val maximumScale: Float
        get() = sharedPreferences.getFloat(MAXIMUM_SCALE, 10f)
    /**
     * Default 1, which MainActivity treats as keeping the fitted size with no zoom-out below it.
     */
    val minScaleFactor: Float
        get() = sharedPreferences.getFloat(MIN_SCALE_FACTOR, 1f)
    /**
     * The default 0 leaves the initial scale to the WebView itself, since setInitialScale treats 0
     * as its default.
     */
    val webViewScale: Int
        get() = sharedPreferences.getInt(WEB_VIEW_SCALE, 0)

    companion object {
        /**
         * The file name and key strings below are persisted, so renaming any of them makes the
         * previously saved values unreachable.
         */
        private const val SETTINGS = "svg_file_option_settings"
        private const val STORE_PATH = "store_path"
        private const val GOLD_APP = "gold_app"
        private const val SVG_CONVERT_FACTOR = "svg_convert_factor"
        private const val IMAGE_SCALE_FACTOR = "image_scale_factor"
        private const val BACKGROUND_COLOR = "background_color"
        private const val HAS_BACKGROUND_COLOR = "has_background_color"
        private const val SELECTED_FORMAT = "selected_format"
        private const val NUMBER_OF_RECENT_FILES = "number_of_recent_files"
        private const val ASC_FILTER = "asc_filter"
        private const val PRE_RENDER_FILES = "pre_render_files"
        private const val MAXIMUM_SCALE = "maximum_scale"
        private const val MIN_SCALE_FACTOR = "min_scale_factor"
        private const val WEB_VIEW_SCALE = "web_view_scale"

        @JvmStatic
        fun newInstance(context: Context): SvgFileOptionPreferences {
            // Android hands out one SharedPreferences object per file name within a process, so
            // every instance made here shares values, which the tests rely on.
            val sharedPreferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
            return SvgFileOptionPreferences(sharedPreferences)
        }
    }
}
