/*
 * Shows one SVG at a time and can fall back between two renderers. openSVG asks Glide for a
 * PictureDrawable, which is shown in a zoomable PhotoView. If Glide fails, or is still busy after
 * LONG_LOADING_MILLIS, the same file is checked on an io thread and loaded into a WebView instead;
 * either path ends in onLoadComplete, which hides the spinner and cancels the pending timeout. A
 * successful load can add the file to the recent-files list kept by the app's svgDao. The menu
 * opens the file explorer, the converters and the editor, and the editor's saved file is opened
 * like any other.
 */
package velvovan.svgviewer.mainView.views

import android.content.ContentResolver
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Xml
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import velvovan.svgviewer.R
import velvovan.svgviewer.application.SvgViewApplication
import velvovan.svgviewer.editor.EditorActivity
import velvovan.svgviewer.fileExplorer.FileExplorerActivity
import velvovan.svgviewer.fileExplorer.RxFile
import velvovan.svgviewer.helpers.UtilFactory
import velvovan.svgviewer.model.SvgFile
import velvovan.svgviewer.multipleConverter.view.MultipleSelectActivity
import velvovan.svgviewer.multipleImageConvertor.view.ImageSelectActivity
import velvovan.svgviewer.preferences.SvgFileOptionPreferences
import velvovan.svgviewer.svgFileGeneration.SvgFileGenerationImp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.snackbar.Snackbar
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date

/**
 * The app's start: shows the SVG in the ACTION_VIEW data, or an empty state without one.
 */
class MainActivity : AppCompatActivity(), MainActivityView {

    private val svgImage by lazy { findViewById<PhotoView>(R.id.svg_file) }
    private val imageLoadProgress by lazy { findViewById<ProgressBar>(R.id.imageSpinner) }
    private val webView by lazy { findViewById<WebView>(R.id.svg_web_view) }
    private lateinit var svgFileOptionPreferences: SvgFileOptionPreferences
    /**
     * Holds every Rx subscription started here, so onDestroy can dispose of them before their
     * results reach destroyed views.
     */
    private val disposables = CompositeDisposable()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The pending timeout of the latest openSVG call, kept so onLoadComplete can cancel it.
     */
    private var longLoading: Runnable? = null
    /**
     * The target of the latest Glide request, kept so onLongLoading can clear that request before
     * switching to the WebView.
     */
    private var glideTarget: CustomTarget<PictureDrawable>? = null

    // The file shown, which Edit opens; null while the empty state shows.
    private var currentUri: Uri? = null

    companion object {
        private const val TAG = "MainActivity"
        private const val LONG_LOADING_MILLIS = 15000L
    }

    /**
     * Going back from the editor without saving brings RESULT_CANCELED and changes nothing.
     */
    private val editorLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The launcher is registered here at construction, before the activity starts, as the
            // Activity Result API requires. The editor returns the saved file as the result's
            // data, and RESULT_OK without one counts as a failed save.
            val savedUri = result.data?.data
            if (savedUri != null) {
                onSvgFileSaved(savedUri)
            } else {
                onSaveError(FileNotFoundException("The editor returned no file"))
            }
        }
    }

    /**
     * Order matters: the layout must be set before the lazy views are first read, and the
     * preferences must be loaded before the scale levels below use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.show_svg)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitleTextColor(Color.WHITE)
        setSupportActionBar(toolbar)

        svgFileOptionPreferences = (application as SvgViewApplication).appComponent.svgFileOptionPreferences()

        if (intent.getBooleanExtra("show_back_button", false)) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
        }

        // PhotoView needs the medium scale below the saved maximum, as in OpenSvgActivity.
        svgImage.setScaleLevels(svgImage.minimumScale, svgImage.mediumScale, svgFileOptionPreferences.maximumScale)
        svgImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // From API 30 the WebView reads no file:// URL unless allowed.
        webView.settings.allowFileAccess = true

        // Only a VIEW intent with data opens a file. A launcher start or any other action shows
        // the big placeholder icon on white, and currentUri stays null.
        val data = intent.data
        if (intent.action == Intent.ACTION_VIEW && data != null) {
            openSVG(data, true)
        } else {
            setWhiteBackground()
            loadImage(R.drawable.svg_file_big)
        }
    }

    override fun onDestroy() {
        // Drops the long-loading timeout so it cannot start a WebView load after the activity is
        // gone; clearing the disposables likewise keeps io results away from the views.
        handler.removeCallbacksAndMessages(null)
        disposables.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Shown only with the "show_back_button" extra.
            android.R.id.home -> finish()
            R.id.action_open -> startActivity(Intent(this, FileExplorerActivity::class.java))
            R.id.action_edit -> openEditor(currentUri)
            R.id.action_clear_cache -> clearCache()
            R.id.action_convert_svg_files -> startActivity(Intent(this, MultipleSelectActivity::class.java))
            R.id.action_convert_images -> startActivity(Intent(this, ImageSelectActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * currentUri is set before loading starts, so Edit uses this file even while it is still
     * loading or has failed to show.
     */
    override fun openSVG(filePath: Uri, setInRecentFiles: Boolean) {
        currentUri = filePath
        onLoad()
        // The timeout is posted before the request starts; if no renderer finishes within
        // LONG_LOADING_MILLIS, onLongLoading cancels Glide and starts the WebView path.
        longLoading = Runnable { onLongLoading(filePath, setInRecentFiles) }.also {
            handler.postDelayed(it, LONG_LOADING_MILLIS)
        }
        glideTarget = object : CustomTarget<PictureDrawable>() {
            override fun onResourceReady(resource: PictureDrawable, transition: Transition<in PictureDrawable>?) {
                onGlideLoadFinished(resource, setInRecentFiles, filePath)
            }

            // Required by CustomTarget; the PhotoView's drawable is left as it is when the request
            // is cleared.
            override fun onLoadCleared(placeholder: Drawable?) {
            }
        }
        UtilFactory.getSVGRequestBuilder(this)
            .load(filePath)
            .listener(object : RequestListener<PictureDrawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<PictureDrawable>?,
                                          isFirstResource: Boolean): Boolean {
                    // Returning true tells Glide the failure is handled, so the target gets no
                    // onLoadFailed. A null cause is replaced, so the fallback always receives an
                    // exception.
                    errorInGlideSvgLoading(e ?: GlideException("Glide load failed"), filePath, setInRecentFiles)
                    return true
                }

                // The target shows the picture.
                override fun onResourceReady(resource: PictureDrawable?, model: Any?, target: Target<PictureDrawable>?,
                                             dataSource: DataSource?, isFirstResource: Boolean): Boolean = false
            })
            .into(glideTarget!!)
    }

    override fun onLoad() {
        imageLoadProgress.visibility = View.VISIBLE
    }

    override fun onLoadComplete() {
        // Every finishing path calls this. Without removing the timeout, a file that had already
        // shown would be loaded again into the WebView after LONG_LOADING_MILLIS.
        longLoading?.let { handler.removeCallbacks(it) }
        imageLoadProgress.visibility = View.GONE
    }

    /**
     * The saved background replaces the white placeholder one, and the PhotoView is made visible
     * before it is scaled.
     */
    override fun onGlideLoadFinished(drawable: PictureDrawable, writeRecent: Boolean, uri: Uri) {
        loadImage(drawable)
        hideEmptyScreen()
        svgImage.setBackgroundColor(svgFileOptionPreferences.savedBackgroundColor)
        // A factor of exactly 1 keeps the fitted size; the minimum is lowered first so a factor
        // below 1 is not clamped (as in OpenSvgActivity).
        if (svgFileOptionPreferences.minScaleFactor == 1f) {
            svgImage.minimumScale = 1f
            svgImage.setScale(1f, true)
        } else {
            // For example, a saved factor of 0.5 lowers the minimum to 0.1 and animates to half
            // the fitted size.
            svgImage.minimumScale = 0.1f
            svgImage.setScale(svgFileOptionPreferences.minScaleFactor, true)
        }
        if (writeRecent) {
            saveInRecentFiles(uri)
        }
        onLoadComplete()
    }

    override fun loadImage(drawable: PictureDrawable) {
        svgImage.setImageDrawable(drawable)
    }

    override fun loadImage(@DrawableRes imageResource: Int) {
        svgImage.setImageResource(imageResource)
    }

    override fun setWhiteBackground() {
        svgImage.setBackgroundColor(Color.WHITE)
    }

    /**
     * Shows the PhotoView over the WebView; the WebView success path uses prepareWebViewLoading
     * for the opposite switch.
     */
    override fun hideEmptyScreen() {
        webView.visibility = View.GONE
        svgImage.visibility = View.VISIBLE
        imageLoadProgress.visibility = View.GONE
    }

    override fun errorInGlideSvgLoading(e: Exception, uri: Uri, saveInRecent: Boolean) {
        Log.w(TAG, "Glide cannot render $uri, trying the WebView", e)
        openWithWebView(uri, saveInRecent)
    }

    /**
     * Glide is still busy after LONG_LOADING_MILLIS: its request is dropped for the WebView.
     */
    override fun onLongLoading(uri: Uri, saveInRecent: Boolean) {
        // Clearing the target cancels Glide's request, so a late result cannot swap the WebView's
        // page back for the PhotoView.
        glideTarget?.let { Glide.with(this).clear(it) }
        openWithWebView(uri, saveInRecent)
    }

    private fun openWithWebView(uri: Uri, saveInRecent: Boolean) {
        // webViewFile copies, unzips and checks the file off the main thread; only the WebView
        // setup and the error display run on the main thread.
        disposables.add(Single.fromCallable { webViewFile(uri) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ file ->
                prepareWebViewLoading()
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        onWebPageLoadFinished(uri, saveInRecent)
                    }

                    override fun onReceivedError(view: WebView, request: WebResourceRequest,
                                                 error: WebResourceError) {
                        super.onReceivedError(view, request, error)
                        // On API 23 and later this overload is also called when a resource the
                        // page itself requests fails, not only the SVG file.
                        onWebViewLoadingError()
                    }
                }
                webView.loadUrl(Uri.fromFile(file).toString())
            }, { e ->
                Log.w(TAG, "The WebView cannot show $uri either", e)
                // A file the WebView cannot take either ends as the broken-document image in the
                // PhotoView, plus a snackbar.
                onLoadComplete()
                hideEmptyScreen()
                loadImage(R.drawable.broken_doc)
                showSnackBarMessage(getString(R.string.web_view_error_reading_file))
            }))
    }

    /**
     * The editor reads text, so a shown .svgz goes to it unzipped, as to the WebView. Without a
     * file shown the extra is null and the editor shows its error dialog.
     */
    private fun openEditor(uri: Uri?) {
        val editor = Intent(this, EditorActivity::class.java)
        // The name check ignores case, so both x.svgz and X.SVGZ are unzipped first; a null uri
        // skips the name lookup.
        if (uri == null || !RxFile.getName(this, uri).endsWith("svgz", true)) {
            editorLauncher.launch(editor.putExtra(EditorActivity.ORIGINAL_URI, uri))
            return
        }
        // Unzipping touches storage, so it runs on an io thread, and the editor is launched back
        // on the main thread.
        disposables.add(Single.fromCallable { Uri.fromFile(svgFile(uri)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ editorLauncher.launch(editor.putExtra(EditorActivity.ORIGINAL_URI, it)) }, { e ->
                Log.w(TAG, "Cannot unzip $uri", e)
                showSnackBarMessage(getString(R.string.web_view_error_reading_file))
            }))
    }

    /**
     * The SVG text of a file: a content URI is copied to a file, a .svgz is unzipped.
     */
    private fun svgFile(uri: Uri): File {
        // Either a null copy or a null path becomes FileNotFoundException, which the callers' Rx
        // error branches show as a read error.
        val file = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            RxFile.fileFromUri(this, uri) ?: throw FileNotFoundException(uri.toString())
        } else {
            File(uri.path ?: throw FileNotFoundException(uri.toString()))
        }
        if (file.name.endsWith("svgz", true)) {
            return File(SvgFileGenerationImp.unGzipFile(this, file)?.path ?: throw IOException("Cannot unzip $file"))
        }
        return file
    }

    /**
     * The file the WebView loads (see svgFile). It throws unless the file is well-formed XML with
     * an svg root, which the WebView needs too.
     */
    private fun webViewFile(uri: Uri): File {
        val file = svgFile(uri)
        file.inputStream().use { input ->
            val parser = Xml.newPullParser()
            // A null encoding lets the parser take the encoding from the XML declaration or from
            // the bytes.
            parser.setInput(input, null)
            // nextTag passes over the XML declaration, comments and whitespace, and throws
            // XmlPullParserException on other text before the root. Any exception thrown here
            // reaches the error branch of openWithWebView.
            if (parser.nextTag() != XmlPullParser.START_TAG || parser.name != "svg") {
                throw IOException("No svg root in $file")
            }
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Reading to the end finds any XML error.
            }
        }
        return file
    }

    override fun prepareWebViewLoading() {
        webView.visibility = View.VISIBLE
        svgImage.visibility = View.GONE
        webView.setInitialScale(svgFileOptionPreferences.webViewScale)
        webView.setBackgroundColor(svgFileOptionPreferences.savedBackgroundColor)
    }

    override fun onWebPageLoadFinished(uri: Uri, saveInRecent: Boolean) {
        onLoadComplete()
        if (saveInRecent) {
            saveInRecentFiles(uri)
        }
    }

    override fun onWebViewLoadingError() {
        onLoadComplete()
        UtilFactory.showErrorMessage(this, getString(R.string.web_view_error_reading_file))
    }

    override fun showSnackBarMessage(message: String) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Same rule as MultipleSelectActivity.saveUri: a new file goes at the end, and the oldest is
     * dropped once the list is over the limit.
     */
    private fun saveInRecentFiles(uri: Uri) {
        // The list is read and written back on an io thread with no switch to the main thread, so
        // this callback must not touch views.
        val svgDao = (application as SvgViewApplication).appComponent.svgDao()
        disposables.add(svgDao.recentFiles
            .subscribeOn(Schedulers.io())
            .subscribe({ recentFiles ->
                val svgFile = SvgFile()
                // Only originalUri and, for a new entry, createdAt are set; id and name stay null.
                svgFile.originalUri = uri
                // contains compares by originalUri through SvgFile.equals, so reopening a listed
                // file keeps its place and date.
                if (!recentFiles.contains(svgFile)) {
                    svgFile.createdAt = Date()
                    if (recentFiles.size > svgFileOptionPreferences.numberOfRecentFiles) {
                        recentFiles.removeAt(0)
                    }
                    recentFiles.add(svgFile)
                }
                // The emitted list is changed in place and stored whole, so getRecentFiles must
                // emit a mutable list, as SvgDaoTest also assumes.
                svgDao.createImageList(recentFiles)
            }, { e -> Log.w(TAG, "Cannot store the recent file", e) }))
    }

    /**
     * Both steps run on an io thread. onCacheCleared runs on the main thread for each item
     * emitted, and onClearCacheError runs once on failure.
     */
    private fun clearCache() {
        // Glide's photo cache, then the cache folder with the unzipped copies of .svgz files.
        disposables.add(SvgFileGenerationImp().clearCachedFiles(TAG, this)
            .doOnNext { RxFile.clearCachedFolder(this) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onCacheCleared() }, { onClearCacheError() }))
    }

    override fun onCacheCleared() {
        showSnackBarMessage(getString(R.string.main_cache_cleared))
    }

    override fun onClearCacheError() {
        showSnackBarMessage(getString(R.string.main_clear_cache_error))
    }

    override fun onSvgFileSaved(filePath: Uri) {
        // A saved file is opened like a newly viewed one, so it becomes currentUri and joins the
        // recent list.
        openSVG(filePath, true)
    }

    override fun onSaveError(exception: Throwable) {
        Log.w(TAG, "The editor saved no file", exception)
        showSnackBarMessage(getString(R.string.main_file_not_saved))
    }
}
