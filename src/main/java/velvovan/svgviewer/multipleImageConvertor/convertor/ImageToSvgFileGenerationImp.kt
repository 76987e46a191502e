/*
 * Converts images to SVG files and writes them to a chosen directory. loadBitmap loads an image
 * through Glide and shrinks it. saveSvgFile waits for that bitmap, traces it into SVG text with
 * ImageTracerAndroid, adds a timestamp to the file name and passes the text to
 * saveTextToDocuments. That method picks the destination through getFileToSave and falls back to
 * the public Documents directory. convertSvgFile and convertSvgFiles wrap this blocking work in
 * Observables, so the subscribing thread stays blocked until each bitmap arrives.
 */
package velvovan.svgviewer.multipleImageConvertor.convertor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.util.Pair
import androidx.documentfile.provider.DocumentFile
import velvovan.svgviewer.helpers.ImageTracerAndroid
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import io.reactivex.Observable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

class ImageToSvgFileGenerationImp {

    private fun getDocumentFile(path: String): DocumentFile {
        val exportedFile = File(path)

        if (!exportedFile.exists()) {
            exportedFile.mkdirs()
        }
        return DocumentFile.fromFile(exportedFile)
    }

    private fun saveSvgFile(
        context: Context,
        imageFile: Uri,
        path: String?,
        fileName: String?,
        scaleFactor: Float = 10f,
        convertValue: Float = 10f
    ): Uri? {
        val bitmapObservable = loadBitmap(
            context = context,
            uri = imageFile,
            scaleFactor = scaleFactor
        )

        // blockingFirst waits for the Glide callback in loadBitmap; a load error is rethrown here
        // and reaches the catch block of the calling Observable.
        val bitmap = bitmapObservable.blockingFirst()
        val optionsObject: HashMap<String, Any> = HashMap()
        // convertValue reaches the tracer only as its "blurdelta" option; every other tracer
        // option is left unset.
        optionsObject["blurdelta"] = convertValue
        val text = ImageTracerAndroid.imageToSVG(bitmap, optionsObject, null)
        Log.i("ImageToSvgFileGenerationImp", "File converted: $text")

        // The name becomes the given prefix plus an underscore-separated timestamp down to
        // milliseconds, so repeated saves get distinct names; a null prefix is concatenated as the
        // text "null".
        val fileName = fileName + SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault()).format(Date())

        return saveTextToDocuments(context = context, dirPath = path, fileName = fileName, content = text)
    }

    fun convertSvgFile(
        context: Context,
        file: Uri,
        fileName: String?,
        path: String?,
        scaleFactor: Float,
        convertValue: Float
    ): Observable<Uri> {
        // A save that returns null emits no item, so subscribers see onComplete with no URI rather
        // than an error.
        return Observable.create { emitter ->
            try {
                val uri = saveSvgFile(context = context, imageFile = file, path =  path, fileName = fileName, scaleFactor = scaleFactor, convertValue = convertValue)

                if (uri != null) {
                    emitter.onNext(uri)
                }
                emitter.onComplete()
            } catch (exception: Throwable) {
                emitter.onError(exception)
            }
        }
    }

    fun convertSvgFiles(
        context: Context,
        imageFiles: ArrayList<Uri>,
        fileName: String,
        path: String?,
        scaleFactor: Float,
        convertValue: Float
    ): Observable<Pair<List<Uri>, Boolean>> {
        // Any exception drops the whole batch: the result is an empty list with false, although
        // files written before the failure stay on disk. A null save is skipped and the flag stays
        // true.
        return Observable.create {
            try {
                val uris = ArrayList<Uri>()
                imageFiles.forEach { imageFile ->
                    val uri = saveSvgFile(
                        context = context,
                        imageFile = imageFile,
                        path = path,
                        fileName = fileName,
                        scaleFactor = scaleFactor,
                        convertValue = convertValue
                    )

                    uri?.let { currentUri ->
                        uris += currentUri
                    }
                }
                it.onNext(Pair.create(uris, true))
            } catch (exception: Throwable) {
                Log.e("ImageToSvgFileGenerationImp", "Error during SVG conversion: ${exception.message}")
                it.onNext(Pair.create(ArrayList<Uri>(), false))
            }
            it.onComplete()
        }
    }

    /**
     * Returns null for a null directory; otherwise the string's scheme picks how it is opened.
     */
    fun getFileToSave(context: Context, directory: String?): DocumentFile? {
        val uri = directory?.let { Uri.parse(it) }

        return if (directory == null || uri == null) {
            null
        } else {
            try {
                when {
                    directory.startsWith("content://") -> {
                        // A tree URI is used only when it is writable; otherwise null is returned
                        // and saveTextToDocuments falls back to Documents.
                        DocumentFile.fromTreeUri(context, uri)?.let { currentDocumentFile ->
                            if (currentDocumentFile.canWrite()) {
                                currentDocumentFile
                            } else {
                                null
                            }
                        }
                    }
                    directory.startsWith("file://") -> {
                        directory.replace("file://", "").let { correctedDirectory ->
                            val exportedFile = File(correctedDirectory)

                            if (!exportedFile.exists()) {
                                exportedFile.mkdirs()
                            }
                            DocumentFile.fromFile(exportedFile)
                        }
                    }
                    else -> getDocumentFile(directory)
                }
            } catch (error: Exception){
                // If opening fails, the raw string is retried as a plain filesystem path.
                getDocumentFile(directory)
            }
        }
    }

    fun loadBitmap(
        context: Context,
        uri: Uri,
        scaleFactor: Float = 10f,
        width: Int = Target.SIZE_ORIGINAL,
        height: Int = Target.SIZE_ORIGINAL
    ): Observable<Bitmap> {
        return Observable.create { subscriber ->
            try {
                Glide.with(context)
                    .asBitmap()
                    .load(uri)
                    .into(object : CustomTarget<Bitmap>(width, height) {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // Each side is divided by scaleFactor and rounded, with 1 as the
                            // floor, e.g. 4000x3000 with factor 10 gives 400x300, and 5x5 gives
                            // 1x1 instead of zero.
                            val newWidth = max(1, (resource.width / scaleFactor).roundToInt())
                            val newHeight = max(1, (resource.height / scaleFactor).roundToInt())
                            val scaledBitmap = Bitmap.createScaledBitmap(resource, newWidth, newHeight, true)
                            subscriber.onNext(scaledBitmap)
                            subscriber.onComplete()
                        }

                        // Nothing is held from the resource beyond the scaled copy, so there is
                        // nothing to release here.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            // Emitting onError to a disposed emitter would send the error to the
                            // global RxJava error handler, so it is skipped.
                            if (!subscriber.isDisposed) {
                                subscriber.onError(Throwable(errorDrawable?.toString() ?: "Image load failed"))
                            }
                        }
                    })
            } catch (error: Throwable) {
                if (!subscriber.isDisposed) {
                    subscriber.onError(error)
                }
            }
        }
    }

    /**
     * Returns null rather than throwing; callers treat null as "not saved".
     */
    fun saveTextToDocuments(context: Context, dirPath: String?, fileName: String, content: String?): Uri? {
        return try {
            var documentFile = if (!dirPath.isNullOrBlank()) {
                getFileToSave(
                    context = context,
                    directory = dirPath
                )
            } else {
                DocumentFile.fromFile(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                )
            }

            // Both a null result from getFileToSave and a non-writable directory end in the public
            // Documents directory.
            documentFile = if (documentFile != null && documentFile.canWrite()) {
                documentFile
            } else {
                DocumentFile.fromFile(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                )
            }

            // createFile adds the extension of image/svg+xml itself, so "a.svg" and "a" both give
            // "a.svg".
            val svgFileName = fileName.removeSuffix(".svg")
            // createFile yields null when the provider cannot create the file, which stops the
            // save.
            val newFile = documentFile.createFile("image/svg+xml", svgFileName) ?: return null
            // A null stream also ends the save with null; use closes the stream even if write
            // throws.
            context.contentResolver.openOutputStream(newFile.uri)?.use { out ->
                out.write(content?.toByteArray())
                out.flush()
            } ?: return null
            newFile.uri
        } catch (exception: Exception) {
            Log.e("ImageToSvgFileGenerationImp", "Error saving text file: ${exception.message}")
            return null
        }
    }

    companion object {
        /**
         * Underscores are literal in the SimpleDateFormat pattern, so the suffix looks like
         * _yyyy_MM_dd_HH_mm_ss_SSS with digits filled in.
         */
        const val TIME_SAVE_FORMAT = "_yyyy_MM_dd_HH_mm_ss_SSS"
    }
}
