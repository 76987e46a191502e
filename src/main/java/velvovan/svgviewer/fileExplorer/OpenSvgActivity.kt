package velvovan.svgviewer.fileExplorer

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import velvovan.svgviewer.R
import velvovan.svgviewer.helpers.UtilFactory
import velvovan.svgviewer.preferences.SvgFileOptionPreferences
import velvovan.svgviewer.svgFileGeneration.SvgFileGenerationImp

import com.caverock.androidsvg.SVG
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity that shows the SVG file passed in the data of the calling intent
 */

class OpenSvgActivity : AppCompatActivity() {

    private val svgImage by lazy { findViewById<PhotoView>(R.id.svg_file) }
    private val imageLoadProgress by lazy { findViewById<ProgressBar>(R.id.imageSpinner) }
    private var webView: WebView? = null
    private var svgFileOptionPreferences: SvgFileOptionPreferences? = null

    /**
     * Shows the photoView and hides the WebView and the progress bar
     */
    private fun hideEmptyScreen() {
        webView!!.visibility = View.GONE
        svgImage.visibility = View.VISIBLE
        imageLoadProgress.visibility = View.GONE
    }

    /**
     * Shows the progress bar while loading
     */
    private fun onLoad() {
        // runOnUiThread lets this be called from any thread.
        runOnUiThread { imageLoadProgress.visibility = View.VISIBLE }
    }

    private fun openDefaultSVG(uri: Uri) {
        // Keeps the current minimum and medium scales and replaces only the maximum. PhotoView
        // expects the three levels in strictly increasing order, so the saved maximum must stay
        // above the medium scale.
        if (svgFileOptionPreferences != null) {

            val minimumScale = svgImage.minimumScale
            val mediumScale = svgImage.mediumScale
            svgImage.setScaleLevels(minimumScale, mediumScale, svgFileOptionPreferences!!.maximumScale)
        }


        openSVG(uri)

    }

    /**
     * @param svgUri : uri to convert
     * Opens the Converted SVG uri in a photoView
     */
    private fun openSVG(svgUri: Uri?) {
        if (svgUri != null) {
            openWithGlide(this, svgUri, svgImage)
        }

    }

    /**
     * @param mContext : Context
     * @param svgUri : uri to convert
     * @param svgImage : PhotoView
     * Generates the picture from the original SVG file
     */

    private fun openWithGlide(mContext: Context, svgUri: Uri, svgImage: ImageView) {

        // Parsing and rendering run on the IO dispatcher so a large file does not block the UI
        // thread. Every view change is switched back to Main.
        GlobalScope.launch(Dispatchers.IO) {
            try {

                val inputStream: InputStream? = mContext.contentResolver.openInputStream(svgUri)

                val svg = inputStream.use { SVG.getFromInputStream(it) }
                //Send svg object to drawable utility
                val drawable = PictureDrawable(svg.renderToPicture())


                withContext(Dispatchers.Main) {
                    // A PictureDrawable draws a recorded Picture, which hardware-accelerated
                    // canvases do not render on older Android versions. Software layering keeps it
                    // visible.
                    svgImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    svgImage.setImageDrawable(drawable)
                    onLoadComplete()
                    onGlideLoadFinished()
                }

            } catch (e: Exception) {

                // Any failure, such as an unreadable URI or invalid SVG, still hides the spinner
                // and applies the saved background and scale before the snackbar is shown.
                withContext(Dispatchers.Main) {
                    onLoadComplete()
                    onGlideLoadFinished()
                    showSnackBarMessage(mContext.getString(R.string.svg_generation_error))

                }
            }
        }
    }

    /**
     * @param mContext : Context
     * @param svgUri : uri to convert
     * @param webView : webView
     * Open the SVG file in a webView after unGzipping it if it is a "*.svgz" file
     */
    private fun openWithWebView(mContext: Context, svgUri: Uri, webView: WebView?) {
        var uri: Uri? = svgUri
        val path = svgUri.path
        // The file has to be converted "*.svgz" before displaying on WebViewactivity
        if (path != null) {
            // The extension check ignores case, so ".SVGZ" is unzipped as well. A null result from
            // unzipping ends in the error snackbar below.
            if (path.endsWith("svgz", true)) {
                uri = SvgFileGenerationImp.unGzipFile(mContext, File(path))
            }
        }
        // The WebView is shown before the null check, so it stays visible even when the error
        // message appears.
        prepareWebViewLoading()
        if (uri == null) {
            showSnackBarMessage(mContext.getString(R.string.svg_generation_error))
            return
        }
        webView?.loadUrl(uri.toString())
        webView?.webViewClient = object : WebViewClient() {
            //On webView just set visibility of progress bar to GONE
            override fun onPageFinished(view: WebView, url: String) {
                imageLoadProgress.visibility = View.GONE

            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest,
                                         error: WebResourceError) {
                super.onReceivedError(view, request, error)
                onWebViewError()
            }
        }
    }


    /**
     * Shows the WebView and applies the saved scale and background color to it
     */
    private fun prepareWebViewLoading() {
        webView!!.visibility = View.VISIBLE
        svgImage.visibility = View.GONE
        // This requires the preferences created in onCreate and a non-null WebView.
        webView!!.setInitialScale(svgFileOptionPreferences!!.webViewScale)
        webView!!.setBackgroundColor(svgFileOptionPreferences!!.savedBackgroundColor)
    }

    /**
     * set PhotoView background in white...
     */
    private fun setWhiteBackground() {

        runOnUiThread {
            svgImage.setImageResource(R.drawable.white_background)
        }
    }

    /**
     * @param message to show to user
     * Display a SnackBar with the message to the User
     */
    internal fun showSnackBarMessage(message: String?) {
        val mLayout = findViewById<View>(android.R.id.content)
        // The message must not be null.
        Snackbar.make(mLayout, message!!, Snackbar.LENGTH_LONG).show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.show_svg)
        invalidateOptionsMenu()

        val mToolbar = findViewById<Toolbar>(R.id.toolbar)

        if (mToolbar != null) {
            mToolbar.setTitleTextColor(Color.WHITE)
            mToolbar.setTitle(R.string.svg_text_editor)
        }
        setSupportActionBar(mToolbar)

        // Both the WebView and the preferences must be set before openDefaultSVG, because later
        // code dereferences them with !!.
        webView = findViewById(R.id.svg_web_view)

        svgFileOptionPreferences = SvgFileOptionPreferences.newInstance(this)


        if (supportActionBar != null) {
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close_white)
        }

        svgImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        val data = intent.data

        // Without intent data, nothing is loaded and the empty view stays as it is.
        if (data != null) {
            openDefaultSVG(data)
        }
    }

    /**
     * Code to execute after glide load the new image file
     */
    fun onGlideLoadFinished() {

        svgImage.setBackgroundColor(svgFileOptionPreferences!!.savedBackgroundColor)

        // A factor of exactly 1 keeps the image at its fitted size. Any other value becomes both
        // the starting scale and a reachable zoom level.
        when (svgFileOptionPreferences!!.minScaleFactor) {
            1f -> {
                svgImage.setScale(1f, true)
                svgImage.minimumScale = 1f
                svgImage.setZoomTransitionDuration(200)

            }
            else -> {
                // The minimum is lowered before setScale so a saved factor below 1 (for example
                // 0.5) is not clamped back up to the old minimum.
                svgImage.minimumScale = 0.1f
                svgImage.setScale(svgFileOptionPreferences!!.minScaleFactor, true)
                svgImage.setZoomTransitionDuration(50)
            }
        }

        invalidateOptionsMenu()

    }

    /**
     * Hides the progress bar once the image is loaded
     */
    fun onLoadComplete() {
        runOnUiThread { imageLoadProgress.visibility = View.GONE }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        if (item.itemId == android.R.id.home) {
            // The toolbar's close button behaves like the system back action.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun onWebViewError() {
        UtilFactory.showErrorMessage(this, getString(R.string.web_view_error_reading_file),
                getString(R.string.error_title))
    }
}
