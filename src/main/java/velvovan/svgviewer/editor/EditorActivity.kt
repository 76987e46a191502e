/*
 * Loads the text behind the URI passed in the ORIGINAL_URI extra into an editable field, then lets
 * the user either save it to Downloads or render the current text in OpenSvgActivity. Reading runs
 * on an RxJava IO thread while a non-cancelable loading dialog shows, and the result comes back on
 * the main thread. The async subscription lives in disposables and the dialog in loadingDialog,
 * and onDestroy tears both down. showLoadingDialog must run before any hideLoadingDialog, because
 * loadingDialog is lateinit and is assigned only there.
 */
package velvovan.svgviewer.editor

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import velvovan.svgviewer.R
import velvovan.svgviewer.fileExplorer.OpenSvgActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

@SuppressLint("CheckResult")
class EditorActivity : AppCompatActivity() {

    private val svgEditText: EditText by lazy { findViewById(R.id.svgEditText) }
    /**
     * Assigned only by showLoadingDialog; the missing-URI path in onCreate returns before that
     * call, which is why onDestroy checks isInitialized.
     */
    private lateinit var loadingDialog: AlertDialog
    private val disposables = CompositeDisposable()

    companion object {
        const val ORIGINAL_URI = "editOriginalUri"
        const val IS_EXTERNAL = "is_external"
    }

    @SuppressLint("CheckResult")
    private fun executeAsyncTask(context: Context, uri: Uri) {
        // Any exception thrown inside performTask, including the NullPointerException from a null
        // stream, becomes the Single's error and reaches the second consumer instead of crashing.
        val singleObservable = Single.fromCallable { performTask(context, uri) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        // Both branches dismiss the dialog, so it never stays up after the read finishes, whether
        // it succeeds or fails.
        disposables.add(singleObservable.subscribe(
            { result ->
                updateUI(result)
                hideLoadingDialog()
            },
            { e ->
                hideLoadingDialog()
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            }
        ))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.svg_editor)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_editor))

        findViewById<Button>(R.id.save_file).apply { setOnClickListener { saveFile() } }

        findViewById<Button>(R.id.render_file).apply {
            setOnClickListener {
                openSvgFile(content = svgEditText.text.toString())
            }
        }

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
            setTitle(R.string.svg_text_editor)
        }

        // The typed getParcelableExtra overload exists only from API 33, so older devices use the
        // generic form.
        val originalUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ORIGINAL_URI, Uri::class.java)
        } else {
            intent.getParcelableExtra<Uri>(ORIGINAL_URI)
        }

        // With no URI there is nothing to load, so the dialog offers only an exit: both OK and
        // cancel finish the activity.
        if (originalUri == null) {
            AlertDialog.Builder(this)
                .setTitle(R.string.error_title)
                .setMessage(R.string.svg_file_not_found_error)
                .setPositiveButton(android.R.string.ok) { d, _ ->
                    d.dismiss()
                    finish()
                }
                .setOnCancelListener { finish() }
                .show()
            return
        }

        // The dialog goes up before the task is subscribed, so the callbacks in executeAsyncTask
        // always have a shown dialog to hide.
        showLoadingDialog()
        executeAsyncTask(this, originalUri)
    }

    override fun onDestroy() {
        // Disposing the subscription stops a late result from updating views of a destroyed
        // activity, so the loading dialog is dismissed here.
        disposables.clear()
        if (::loadingDialog.isInitialized) hideLoadingDialog()
        super.onDestroy()
    }

    @Throws(IOException::class)
    private fun performTask(context: Context, uri: Uri): String =
        readStringFromUri(context, uri)

    @Throws(IOException::class)
    private fun readStringFromUri(context: Context, uri: Uri): String {
        // openInputStream may return null, and the !! below turns that into a NullPointerException
        // before the try block, so there is nothing to close in that case.
        val inputStream = context.contentResolver.openInputStream(uri)
        val reader = BufferedReader(
            InputStreamReader(
                inputStream!!
            )
        )
        val stringBuilder = StringBuilder()
        var line: String?
        try {
            while (reader.readLine().also { line = it } != null) {
                // readLine strips line terminators, so each line gets its break back.
                stringBuilder.append(line).append('\n')
            }
        } finally {
            reader.close()
            inputStream.close()
        }
        // Every line, including the last, ends with a newline: a file holding "a" then "b" without
        // a final break yields "a\nb\n", and an empty file yields "".
        return stringBuilder.toString()
    }

    /**
     * Only used to build the result URI after a save, so it must name the same folder the save
     * wrote to.
     */
    private fun getFullDownloadPath() =
        Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        ).absolutePath

    private fun saveFile() {
        val contentToStore = svgEditText.text
        if (contentToStore != null) {
            // The pattern gives second resolution, so names look like file_yyyyMMdd_HHmmss.svg.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val filename = "file_$timeStamp.svg"

            // A failed write keeps the editor open, so the text is not lost.
            if (!saveFileToDownloadFolder(this, filename, contentToStore.toString().toByteArray())) {
                Toast.makeText(this, R.string.main_file_not_saved, Toast.LENGTH_LONG).show()
                return
            }

            // The returned URI is a file URI built from the public Downloads path on every API
            // level, including when the bytes were written through MediaStore.
            val savedSvgFile = File(getFullDownloadPath(), filename)
            val resultIntent = Intent().apply {
                // The caller receives the saved file's location in the result intent's data, and
                // finish closes the editor only on success.
                data = Uri.fromFile(savedSvgFile)
            }
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun openSvgFile(content: String) {
        val intent = Intent(this@EditorActivity, OpenSvgActivity::class.java)
        // Each render creates a new temp file with a random UUID prefix, so repeated renders never
        // reuse a path.
        val tmpSvgFile = File.createTempFile(
            UUID.randomUUID().toString(),
            ".svg"
        ).apply { writeText(content) }
        intent.data = Uri.fromFile(tmpSvgFile)
        intent.putExtras(Bundle())
        // With ACTION_VIEW, OpenSvgActivity treats the intent as viewing the file in data.
        intent.action = Intent.ACTION_VIEW
        startActivity(intent)
    }

    private fun saveFileToDownloadFolder(
        context: Context,
        fileName: String,
        fileContent: ByteArray
    ): Boolean {
        // Below API 29 the file is written directly into public Downloads; from 29 on, the bytes
        // go through a MediaStore Downloads row.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Handle file saving for devices below Android Q (API 29)
            val file = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                ), fileName
            )
            try {
                FileOutputStream(file).use { it.write(fileContent) }
                return true
            } catch (e: IOException) {
                // A failed write is printed and reported to the caller as false.
                e.printStackTrace()
            }
        } else {
            // Scoped storage for Android Q and above
            val contentValues = ContentValues().apply {
                // These values name the row, mark it as SVG and place it under the Download
                // folder.
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/svg+xml")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/")
            }

            val contentResolver = context.contentResolver
            // If insert returns null, no bytes are written and false is returned.
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)

            try {
                // The return inside use is a non-local return from this function, made after use
                // has closed the stream; a null output stream falls through to false.
                uri?.let {
                    contentResolver.openOutputStream(uri)?.use {
                        it.write(fileContent)
                        return true
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    private fun showLoadingDialog() {
        // Each call builds a new dialog and replaces the reference; setCancelable(false) keeps
        // back presses from dismissing it while loading.
        AlertDialog.Builder(this).apply {
            setView(LayoutInflater.from(this@EditorActivity).inflate(R.layout.loading_dialog, null))
            setCancelable(false)
        }.create().also {
            loadingDialog = it
            loadingDialog.show()
        }
    }

    private fun hideLoadingDialog() {
        // The isShowing check lets the subscriber and onDestroy both call this without dismissing
        // twice.
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    private fun updateUI(result: String) {
        // Replaces the whole field content with the loaded text.
        svgEditText.setText(result)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow goes through the back dispatcher, so it behaves like a back
            // press and sets no result.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
