package velvovan.svgviewer.mainView.views

import android.graphics.drawable.PictureDrawable
import android.net.Uri
import androidx.annotation.DrawableRes

/**
 * View side of the main screen. The Boolean passed with each Uri tells the view whether that file
 * should also be stored in the recent files list.
 */
interface MainActivityView {
    //Functions to control loading, state and error.

    fun onLoad()

    fun onLoadComplete()

    fun setWhiteBackground()

    fun prepareWebViewLoading()

    fun loadImage(@DrawableRes imageResource: Int)

    fun onWebViewLoadingError()

    fun onLongLoading(uri: Uri, saveInRecent: Boolean)

    fun onWebPageLoadFinished(uri: Uri, saveInRecent: Boolean)

    /**
     * Shows an SVG already rendered to a picture, unlike the resource-id overload.
     */
    fun loadImage(drawable: PictureDrawable)

    fun onClearCacheError()

    fun onCacheCleared()

    fun onGlideLoadFinished(drawable: PictureDrawable, writeRecent: Boolean, uri: Uri)

    fun errorInGlideSvgLoading(e: Exception, uri: Uri, saveInRecent: Boolean)

    fun showSnackBarMessage(message: String)

    //Functions to open a SVG

    fun openSVG(filePath: Uri, setInRecentFiles: Boolean)

    //Functions to control the empty view

    fun hideEmptyScreen()

    //Function to update the layout when a file is saved

    fun onSvgFileSaved(filePath: Uri)

    fun onSaveError(exception: Throwable)
}
