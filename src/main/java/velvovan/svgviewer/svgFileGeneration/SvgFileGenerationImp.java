/*
 * Renders SVG documents to saved image or PDF files, and writes layer- or style-filtered copies of
 * SVG text. An SVG loaded through a Glide request is drawn onto an Android Bitmap, which is then
 * written as JPEG, WEBP or PNG, or encoded as JPEG and placed on a one-page PDF. The output goes
 * into a folder given as a content tree Uri, a file Uri or a plain path. On the filtering path,
 * the SVG text is parsed with the DOM, groups and classed elements are removed according to
 * visibility lists, and the result goes to a cache temp file that saveFile can copy into the
 * chosen folder. Most public operations return RxJava Observables built with Observable.create.
 * convertFiles and convertSvgFiles block the thread they run on until each SVG has loaded.
 */
package velvovan.svgviewer.svgFileGeneration;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;

import androidx.documentfile.provider.DocumentFile;

import velvovan.svgviewer.model.Layer;
import velvovan.svgviewer.model.StyleClass;
import velvovan.svgviewer.model.SvgFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caverock.androidsvg.SVG;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import io.reactivex.Observable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Has no instance fields; each method works only on its arguments, the Context's directories and
 * Glide's cache.
 */
public class SvgFileGenerationImp {

    /**
     * SimpleDateFormat pattern appended to every name written into a chosen folder. It adds
     * underscore-separated year, month, day, hour, minute, second and millisecond fields, so a
     * prefix such as "icon" only repeats if two saves fall in the same millisecond.
     */
    public static final String TIME_SAVE_FORMAT = "_yyyy_MM_dd_HH_mm_ss_SSS";

    /**
     * Copies the input into the document in 512-byte chunks. Both streams are closed only when the
     * resolver returns an output stream; otherwise nothing is written.
     */
    private void createFileFromInputStream(Context context, InputStream inputStream, DocumentFile newFile) throws IOException {
        OutputStream outputStream = context.getContentResolver().
                openOutputStream(newFile.getUri());
        if (outputStream != null) {
            byte[] buffer = new byte[512];
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop because it is not above zero.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.close();
            inputStream.close();
        }
    }

    /**
     * Treats the argument as a plain filesystem path. mkdir creates only the last path segment,
     * and the DocumentFile is returned even if that directory could not be made.
     */
    private DocumentFile getDocumentFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return DocumentFile.fromFile(file);
    }

    /**
     * Decompresses a gzip file such as an .svgz into a fresh cache file and returns its file Uri.
     * Any IOException gives null, including the ZipException thrown for input that is not gzip;
     * the temp file may then remain in the cache, empty or partly written.
     */
    public static Uri unGzipFile(Context context, File gzipFile) {
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            // createTempFile puts a unique part between "temporary" and ".svg", so repeated calls
            // never overwrite an earlier result.
            File tempFile =  File.createTempFile("temporary", ".svg", context.getCacheDir());

            // The streams are closed also when the file is no gzip or is cut short.
            try (FileInputStream fis = new FileInputStream(gzipFile);
                 GZIPInputStream gzipInputStream = new GZIPInputStream(fis);
                 FileOutputStream fos = new FileOutputStream(tempFile)) {
                int bytesRead;

                while ((bytesRead = gzipInputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, bytesRead);
                }
            }

            return Uri.fromFile(tempFile);

        } catch (IOException e) {
            Log.e("SvgFileGeneration", "Error unzipping file: " + e.getMessage());
            return null;
        }
    }

    /**
     * Deletes each entry in Glide's photo cache directory and logs the ones that cannot be
     * deleted, such as a non-empty subdirectory. The Observable emits true whether or not every
     * deletion succeeded.
     */
    public Observable<Boolean> clearCachedFiles(String tag, Context context) {
        return Observable.create(emitter -> {
            File directory = Glide.getPhotoCacheDir(context);
            if (directory != null && directory.listFiles() != null && directory.isDirectory()) {
                for (File file : directory.listFiles()) {
                    if (!file.delete()) {
                        Log.w(tag, "cannot delete: " + file);
                    }
                }
            }
            try {
                emitter.onNext(true);
                emitter.onComplete();
            } catch (Throwable throwable) {
                emitter.onError(throwable);
            }
        });
    }

    /**
     * Synchronous batch conversion that discards the resulting Uris. Entries without an original
     * Uri are skipped. A load failure makes blockingFirst throw, which ends the loop and reaches
     * the caller as an exception.
     */
    public void convertFiles(Context context, ArrayList<SvgFile> svgFiles, String fileName, String path, String imageFormat, boolean keepBackground, int backgroundColor, RequestBuilder<SVG> mRequestBuilder) {
        for (SvgFile svg : svgFiles) {
            if (svg.getOriginalUri() != null) {
                // blockingFirst waits until the Glide listener in getSVGFile emits the SVG or an
                // error.
                SVG svgFile = getSVGFile(svg.getOriginalUri(), mRequestBuilder).blockingFirst();
                if (svgFile != null) {
                    generateFile(context, svgFile, fileName, path, imageFormat, keepBackground, backgroundColor);
                }
            }
        }
    }

    /**
     * Emits exactly one Uri and then completes. A missing original Uri, an unreadable SVG or a
     * file that could not be written each end the stream with onError instead.
     */
    public Observable<Uri> convertSvgFile(Context context, SvgFile svg, String fileName, String path, String imageFormat, boolean keepBackground, int backgroundColor, RequestBuilder<SVG> mRequestBuilder) {
        return Observable.create(emitter -> {
            try {
                if (svg.getOriginalUri() != null) {
                    SVG svgFile = getSVGFile(svg.getOriginalUri(), mRequestBuilder).blockingFirst();
                    if (svgFile != null) {
                        Uri uriFile = generateFile(context, svgFile, fileName, path, imageFormat, keepBackground, backgroundColor);
                        // RxJava 2 takes no null item: a file that was not written is an error.
                        if (uriFile == null) throw new IOException("The file could not be saved");
                        emitter.onNext(uriFile);
                    } else {
                        throw new IOException("The SVG could not be read");
                    }
                } else {
                    throw new IOException("No SVG to convert");
                }
                emitter.onComplete();
            } catch (Throwable throwable) {
                emitter.onError(throwable);
            }
        });
    }

    /**
     * Never signals onError. Any exception stops the loop and emits Pair(null, false), otherwise
     * Pair(list, true) is emitted, and completion follows in both cases. Entries without an
     * original Uri are skipped. A null returned by generateFile is added to the list as a null
     * entry.
     */
    public Observable<Pair<List<Uri>, Boolean>> convertSvgFiles(Context context, ArrayList<SvgFile> svgFiles, String fileName, String path, String imageFormat, boolean keepBackground, int backgroundColor, RequestBuilder<SVG> mRequestBuilder) {
        return Observable.create(emitter -> {
            try {
                List<Uri> uriFiles = new ArrayList<>();

                for (int i = 0; i < svgFiles.size(); i++) {
                    SvgFile svg = svgFiles.get(i);
                    if (svg.getOriginalUri() != null) {
                        SVG svgFile = getSVGFile(svg.getOriginalUri(), mRequestBuilder).blockingFirst();
                        if (svgFile != null) {
                            uriFiles.add(generateFile(context, svgFile, fileName, path, imageFormat, keepBackground, backgroundColor));
                        }
                    }
                }

                // Example: three files where one has no original Uri and both others save gives a
                // list of two Uris paired with true.
                emitter.onNext(Pair.create(uriFiles, true));
            } catch (Throwable throwable) {
                emitter.onNext(Pair.create(null, false));
            }
            emitter.onComplete();
        });
    }

    /**
     * Asks the media scanner to index the new file so gallery apps can list it.
     */
    public void galleryAddPic(Context context, DocumentFile file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(file.getUri());
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Renders at the SVG's own document size, falling back to 1000 for a width or height that is
     * not positive. For example, width 23.6 and no height gives a 24 x 1000 bitmap. Returns the
     * saved Uri, or null after logging on any failure.
     */
    public Uri generateFile(Context context, SVG svgFile, String fileName, String path, String imageFormat, boolean keepBackground, int backgroundColor) {
        float width = svgFile.getDocumentWidth() > 0 ? svgFile.getDocumentWidth() : 1000;
        float height = svgFile.getDocumentHeight() > 0 ? svgFile.getDocumentHeight() : 1000;

        int targetWidth = Math.round(width);
        int targetHeight = Math.round(height);

        // With keepBackground, RGB_565 has no alpha, so the drawn colour fills every pixel and any
        // alpha it has is dropped. Otherwise ARGB_8888 keeps transparent areas for formats that
        // can store them.
        Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, keepBackground ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        if (keepBackground) {
            canvas.drawColor(backgroundColor);
        }
        svgFile.renderToCanvas(canvas);

        // The folder is resolved only after rendering. A null folder logs "Directory not found"
        // and returns null.
        DocumentFile dir = getFileToSave(context, path);
        String timeStamp = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault()).format(new Date());

        if (dir != null) {
            try {
                DocumentFile fileToSave;
                // For PDF, the bitmap is first encoded as JPEG at quality 100 into memory, because
                // generatePdf takes a JPEG stream.
                if (imageFormat.equals("pdf")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    byte[] imageBytes = out.toByteArray();

                    ByteArrayInputStream bis = new ByteArrayInputStream(imageBytes);
                    try {
                        byte[] pdfBytes = generatePdf(bis);
                        // PDF names get no extension here, while image names below carry the
                        // format as an explicit extension because the wildcard MIME type names no
                        // format.
                        fileToSave = dir.createFile("application/pdf", fileName + timeStamp);
                        // savePdfToDocuments returns null when createFile gave no file. A PDFBox
                        // failure is logged and falls through to the final return of null.
                        return savePdfToDocuments(context, pdfBytes, fileToSave);
                    } catch (Exception e) {
                        Log.e("SvgFileGeneration", "Error generating PDF: " + e.getMessage());
                    }
                } else {
                    fileToSave = dir.createFile("image/*", fileName + timeStamp + "." + imageFormat);
                    if (fileToSave != null) {
                        // A null stream means the provider will not open the created document, so
                        // null is returned.
                        OutputStream outputStream = context.getContentResolver().openOutputStream(fileToSave.getUri());
                        if (outputStream == null) {
                            Log.e("SvgFileGeneration", "OutputStream is null");
                            return null;
                        }

                        // Any format other than "jpeg" or "webp", including "png" and unknown
                        // values, is written as PNG.
                        if (imageFormat.equals("jpeg")) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        } else if (imageFormat.equals("webp")) {
                            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, outputStream);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        }

                        galleryAddPic(context, fileToSave);

                        outputStream.flush();
                        outputStream.close();
                        // Frees the pixel memory, so the bitmap must not be used after this point.
                        bitmap.recycle();

                        return fileToSave.getUri();
                    } else {
                        Log.e("SvgFileGeneration", "File creation failed");
                        return null;
                    }
                }
            } catch (Exception e) {
                Log.e("SvgFileGeneration", "Error saving file: " + e.getMessage());
            }
        } else {
            Log.e("SvgFileGeneration", "Directory not found");
        }
        return null;
    }

    /**
     * Renders at an explicit pixel size chosen by the caller, as saveBitmap does. Returns the
     * saved Uri or null.
     */
    public Uri generateFile(Context context, String pathToSave, int width, int height, SVG svg, String fileName, String imageFormat, int quality, float scale, boolean keepBackground, int backgroundColor) {

        // Changing the document size on the passed SVG object makes renderToCanvas scale its
        // content to the requested bitmap. Later renders of the same object also use this size.
        svg.setDocumentWidth(width);
        svg.setDocumentHeight(height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, keepBackground ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        if (keepBackground) {
            canvas.drawColor(backgroundColor);
        }
        svg.renderToCanvas(canvas);

        DocumentFile dir = getFileToSave(context, pathToSave);
        String timeStamp = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault()).format(new Date());
        DocumentFile fileToSave;
        // When the folder resolves to null, the PDF bytes are built but nothing is saved, and the
        // method returns null.
        if (imageFormat.equals("pdf")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            byte[] imageBytes = out.toByteArray();

            ByteArrayInputStream bis = new ByteArrayInputStream(imageBytes);
            try {
                byte[] pdfBytes = generatePdf(bis);
                // If the chosen folder will not create the file, the PDF goes to the public
                // Documents directory instead.
                if (dir != null) {
                    fileToSave = dir.createFile("application/pdf", fileName + timeStamp);
                    if (fileToSave != null) {
                        return savePdfToDocuments(context, pdfBytes, fileToSave);
                    } else {
                        // Falls back to the public Documents directory, opened as a plain file
                        // tree, when the chosen folder could not create the file.
                        File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                        DocumentFile documentFile = DocumentFile.fromFile(documentsDir);
                        return savePdfToDocuments(context, pdfBytes, documentFile.createFile("application/pdf", fileName + timeStamp));
                    }
                }
            } catch (Exception e) {
                Log.e("SvgFileGeneration", "Error generating PDF: " + e.getMessage());
            }
        } else {
            if (dir != null) {
                try {
                    // Unlike the first overload, a null output stream still returns the Uri of the
                    // created, empty file.
                    fileToSave = dir.createFile("image/*", fileName + timeStamp + "." + imageFormat);
                    if (fileToSave != null) {
                        OutputStream outputStream = context.getContentResolver().openOutputStream(fileToSave.getUri());
                        if (outputStream != null) {
                            if (imageFormat.equals("jpeg")) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            } else if (imageFormat.equals("webp")) {
                                bitmap.compress(Bitmap.CompressFormat.WEBP, 100, outputStream);
                            } else {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            }
                            galleryAddPic(context, fileToSave);
                            outputStream.flush();
                            outputStream.close();
                        }
                        bitmap.recycle();
                        return fileToSave.getUri();
                    }
                } catch (Exception e) {
                    Log.e("SvgFileGeneration", "Error saving file: " + e.getMessage());
                }
            }
        }


        return null;
    }

    /**
     * Places one JPEG on a single page of PDFBox's default size (US Letter, 612 x 792 points),
     * scaling it down to fit while keeping its aspect ratio and centring it, and returns the saved
     * document bytes. Example: a 1000 x 1000 image becomes 612 x 612 at x 0, y 90. A 300 x 1200
     * image becomes 198 x 792 at x 207, y 0.
     */
    public byte[] generatePdf(InputStream jpegStream) throws IOException {
        PDDocument document = new PDDocument();

        PDPage page = new PDPage();
        document.addPage(page);

        PDImageXObject pdImageXObject = JPEGFactory.createFromStream(document, jpegStream);

        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        PDRectangle cropBox = page.getCropBox();
        int h = pdImageXObject.getHeight();
        int w = pdImageXObject.getWidth();
        int pageHeight = Math.round(cropBox.getHeight());
        int pageWidth = Math.round(cropBox.getWidth());

        // Only shrinks: an image smaller than the page keeps its pixel size, with one pixel drawn
        // as one point.
        if (w > pageWidth) {
            // The float cast keeps the ratio from truncating before rounding. The height step
            // below uses integer division, which truncates; for example 300 * 792 / 1200 gives
            // 198.
            h = Math.round((float) (h * pageWidth) / w);
            w = pageWidth;
        }
        if (h > pageHeight) {
            w = (w * pageHeight) / h;
            h = pageHeight;
        }

        // PDF coordinates start at the bottom-left corner. Centring makes the offset the same from
        // either edge.
        int y = Math.round(pageHeight / 2.0f) - Math.round(h / 2.0f);
        int x = Math.round(pageWidth / 2.0f) - Math.round(w / 2.0f);

        contentStream.drawImage(pdImageXObject, x, y, w, h);

        // Closing the content stream writes the drawing commands into the page, and it must happen
        // before save.
        contentStream.close();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        document.save(outputStream);

        document.close();
        return outputStream.toByteArray();
    }

    /**
     * Reads the whole SVG as text, runs the removeElement filters on it and emits the file Uri of
     * the filtered temp copy. noFilter only chooses how the source is opened. java.net.URL cannot
     * open content Uris, so with noFilter a content Uri ends in onError through
     * MalformedURLException.
     */
    public Observable<Uri> generateSvgFile(Context mContext, List<Layer> selectedLayersFromSvg, List<Layer> trashLayers, List<StyleClass> styleList, Uri originalUri, boolean noFilter) {
        return Observable.create(emitter -> {
            try {
                String result = null;
                InputStream inputStream = null;
                if (noFilter) {
                    inputStream = new URL(originalUri.toString()).openStream();
                } else {
                    inputStream = mContext.getContentResolver().openInputStream(originalUri);
                }


                if (inputStream != null) {
                    StringWriter writer = new StringWriter();
                    // The text is always decoded as UTF-8, whatever encoding the XML declaration
                    // names.
                    IOUtils.copy(inputStream, writer, "UTF-8");
                    inputStream.close();
                    result = writer.toString();
                }
                if (result != null) {
                    File file = removeElement(mContext, result, selectedLayersFromSvg, trashLayers, styleList);
                    emitter.onNext(Uri.fromFile(file));
                } else {
                    throw new IOException("The SVG could not be read");
                }
                emitter.onComplete();
            } catch (Throwable throwable) {
                emitter.onError(throwable);
            }
        });
    }

    public DocumentFile getFileToSave(Context mContext, String directory) {
        DocumentFile dir = null;
        Uri uri = null;
        if (directory != null) {
            uri = Uri.parse(directory);
        }
        if (uri == null) return null;
        try {
            if (directory.startsWith("content://")) {
                dir = DocumentFile.fromTreeUri(mContext, uri);
                if (dir == null || !dir.canWrite()) return null;
            } else if (directory.startsWith("file://")) {
                directory = directory.replace("file://", "");
                File file = new File(directory);
                if (!file.exists()) {
                    file.mkdir();
                }
                dir = DocumentFile.fromFile(file);
            } else {
                dir = getDocumentFile(directory);
            }
        } catch (Exception e) {
            dir = getDocumentFile(directory);
        }
        return dir;
    }

    /**
     * Loads the SVG through Glide at its original size and delivers it only through the listener;
     * the future returned by submit is not kept. Disposing the Observable does not cancel the
     * request, so onLoadFailed checks disposal before signalling the error.
     */
    public Observable<SVG> getSVGFile(Uri originalUri, RequestBuilder<SVG> mRequestBuilder) {
        return Observable.create(subscriber -> {
            try {
                mRequestBuilder
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .load(originalUri)
                        .listener(new RequestListener<SVG>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<SVG> target, boolean isFirstResource) {
                                if (subscriber != null && !subscriber.isDisposed()) {
                                    subscriber.onError(e);
                                }
                                // Returning false lets Glide go on to notify its own target as
                                // usual.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(SVG resource, Object model, Target<SVG> target, DataSource dataSource, boolean isFirstResource) {
                                try {
                                    // A null resource here makes onNext throw, and the catch turns
                                    // that into onError.
                                    subscriber.onNext(resource);
                                    subscriber.onComplete();
                                } catch (Exception e) {
                                    subscriber.onError(e);
                                }
                                return false;
                            }
                        })
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            } catch (Throwable throwable) {
                subscriber.onError(throwable);
            }
        });
    }

    /**
     * True when any layer with this id is hidden. With duplicate ids, one hidden entry is enough;
     * for example, a visible "a" followed by a hidden "a" still gives true.
     */
    public boolean hideCurrentElement(List<Layer> selectedLayersFromSvg, String elementName) {
        for (Layer layer : selectedLayersFromSvg) {
            if (layer.mId.equals(elementName) && !layer.isLayerVisible())
                return true;
        }
        return false;
    }

    /**
     * Compares the whole class attribute with the style name, so class="st0 st1" matches only a
     * StyleClass named exactly "st0 st1".
     */
    public boolean hideStyleElement(List<StyleClass> styleList, String elementName) {
        for (StyleClass styleClass : styleList) {
            if (styleClass.name.equals(elementName) && !styleClass.getVisibility())
                return true;
        }
        return false;
    }

    // Keeps the parser from loading external entities; features the platform parser does not know are skipped.
    private static DocumentBuilderFactory newSafeDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
            }
        }
        return factory;
    }

    /**
     * Removes the direct element children of each svg element whose class names a hidden style,
     * then serializes the document back to a string. Deeper descendants are not examined.
     */
    public String loadStyleXMLFromString(String stringFile, List<StyleClass> styleList) throws Exception {
        DocumentBuilder docBuilder = newSafeDocumentBuilderFactory().newDocumentBuilder();
        Document doc = docBuilder.parse(new InputSource(new StringReader(stringFile)));

        NodeList svgList = doc.getElementsByTagName("svg");
        for (int i = 0; i < svgList.getLength(); i++) {
            Node svgNode = svgList.item(i);
            NodeList svgListChildNodesList = svgNode.getChildNodes();
            // Backwards, so a removal does not shift the children still to be checked.
            for (int j = svgListChildNodesList.getLength() - 1; j >= 0; j--) {
                if (svgListChildNodesList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                    Element elementInSvg = (Element) svgListChildNodesList.item(j);
                    // getAttribute returns an empty string for a missing attribute, so the
                    // empty-string check is what skips unclassed elements.
                    String name = elementInSvg.getAttribute("class");
                    if (name != null && !name.equals("") && hideStyleElement(styleList, name)) {
                        Node parent = elementInSvg.getParentNode();
                        parent.removeChild(elementInSvg);
                        // normalize merges the text nodes left on either side of the removed
                        // element. Those nodes sit at or after the current index, so the backwards
                        // loop is unaffected.
                        parent.normalize();
                    }
                }
            }
        }

        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(domSource, result);
        return writer.toString();
    }

    /**
     * Removes each g element whose id belongs to a hidden layer. Every other group has
     * "display:none" stripped from its style attribute, so groups hidden in the source become
     * visible. The document is then serialized back.
     */
    public String loadXMLFromString(String stringFile, List<Layer> selectedLayersFromSvg) throws Exception {
        DocumentBuilder docBuilder = newSafeDocumentBuilderFactory().newDocumentBuilder();
        Document doc = docBuilder.parse(new InputSource(new StringReader(stringFile)));

        NodeList tagG = doc.getElementsByTagName("g");
        // Backwards, so a removal does not shift the groups still to be checked.
        for (int i = tagG.getLength() - 1; i >= 0; i--) {
            Element item = ((Element) tagG.item(i));
            String elementId = item.getAttribute("id");
            // getAttribute never returns null here; a group without an id is tested against the
            // empty id.
            if (elementId != null) {
                if (hideCurrentElement(selectedLayersFromSvg, elementId)) {
                    Node parent = item.getParentNode();
                    parent.removeChild(item);
                    parent.normalize();
                } else {
                    Node styleNode = item.getAttributes().getNamedItem("style");
                    if (styleNode != null && styleNode.getNodeValue().contains("display:none")) {
                        // The two replacements handle the declaration with and without a trailing
                        // semicolon. For example, "fill:red;display:none;opacity:1" becomes
                        // "fill:red;opacity:1", and "display:none" becomes "". The spaced form
                        // "display: none" is not matched.
                        String attrValue = styleNode.getNodeValue().replace("display:none;", "");
                        if (attrValue.contains("display:none"))
                            attrValue = attrValue.replace("display:none", "");
                        styleNode.setNodeValue(attrValue);
                    }
                }
            }
        }

        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(domSource, result);
        return writer.toString();
    }

    /**
     * Runs up to three filter passes, and each writes its result over the same temp file. If all
     * three lists are empty, the returned file is the empty one createTempFile made.
     */
    public File removeElement(Context context, String stringFile, List<Layer> selectedLayersFromSvg, List<Layer> trashLayers, List<StyleClass> styleList) throws Exception {
        File tempFile = File.createTempFile("file_layers", ".svg", context.getCacheDir());

        if (!selectedLayersFromSvg.isEmpty()) {
            // Each pass works on the text the one before it left, so all filters apply.
            stringFile = loadXMLFromString(stringFile, selectedLayersFromSvg);
            FileUtils.writeStringToFile(tempFile, stringFile, StandardCharsets.UTF_8);
        }

        if (!trashLayers.isEmpty()) {
            stringFile = loadXMLFromString(stringFile, trashLayers);
            FileUtils.writeStringToFile(tempFile, stringFile, StandardCharsets.UTF_8);
        }

        if (!styleList.isEmpty()) {
            // The style pass reads the text left by the layer passes, so its output contains every
            // filter.
            String styleResult = loadStyleXMLFromString(stringFile, styleList);
            FileUtils.writeStringToFile(tempFile, styleResult, StandardCharsets.UTF_8);
        }

        return tempFile;
    }

    /**
     * Sizes the output as the drawable's intrinsic size times scale percent; for example, 480 x
     * 320 at scale 150 gives 720 x 480. The SVG is then loaded through Glide and rendered by the
     * explicit-size generateFile. The drawable is used only for its dimensions.
     */
    public Observable<Uri> saveBitmap(Context context, String path, PictureDrawable resource, Uri originalUri, String fileName, String imageFormat, int quality, float scale, RequestBuilder<SVG> mRequestBuilder, boolean keepBackground, int backgroundColor) {
        return Observable.create(subscriber -> {
            try {
                float width = resource.getIntrinsicWidth() * scale / 100f;
                float height = resource.getIntrinsicHeight() * scale / 100f;
                int targetWidth = Math.round(width);
                int targetHeight = Math.round(height);
                mRequestBuilder
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .load(originalUri)
                        .listener(new RequestListener<SVG>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<SVG> target, boolean isFirstResource) {
                                if (subscriber != null && !subscriber.isDisposed()) {
                                    subscriber.onError(e);
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(SVG svg, Object model, Target<SVG> target, DataSource dataSource, boolean isFirstResource) {
                                try {
                                    Uri fileUri = generateFile(context, path, targetWidth, targetHeight, svg, fileName, imageFormat, quality, scale, keepBackground, backgroundColor);
                                    // RxJava 2 takes no null item: a file that was not written is
                                    // an error.
                                    if (fileUri == null) throw new IOException("The file could not be saved");

                                    subscriber.onNext(fileUri);
                                    subscriber.onComplete();
                                } catch (Exception e) {
                                    subscriber.onError(e);
                                }
                                return false;
                            }
                        })
                        .submit(targetWidth, targetHeight);
            } catch (Throwable throwable) {
                subscriber.onError(throwable);
            }
        });
    }


    /**
     * fileName is the name prefix. A true result means the folder was resolved. It does not
     * confirm that a file was created or that bytes were copied.
     */
    public Observable<Boolean> saveFile(Context mContext, Uri tempUri, String fileName, String directory) {
        return Observable.create(emitter -> {
            try {
                // isSuccess becomes true as soon as the folder resolves, before any copy result is
                // known.
                Boolean isSuccess = false;
                if (tempUri != null) {
                    String newFileName = fileName + new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault())
                            .format(new Date()) + ".svg";

                    DocumentFile dir = getFileToSave(mContext, directory);
                    if (dir != null) {
                        // The name already ends in ".svg". The MIME type is passed so the provider
                        // can label the document.
                        DocumentFile newFile = dir.createFile("image/svg+xml", newFileName);

                        // openInputStream reads file Uris as well as content Uris, so the cache
                        // files made by unGzipFile and generateSvgFile can be copied from here.
                        InputStream inputStream = mContext.getContentResolver().openInputStream(tempUri);
                        if (inputStream != null && newFile != null) {
                            createFileFromInputStream(mContext, inputStream, newFile);
                        } else if (inputStream != null) {
                            // With no target file, the source stream is closed without copying.
                            inputStream.close();
                        }
                        isSuccess = true;
                        emitter.onNext(isSuccess);
                    } else {
                        emitter.onNext(isSuccess);
                    }
                } else {
                    emitter.onNext(isSuccess);
                }
                emitter.onComplete();
            } catch (Throwable throwable) {
                emitter.onError(throwable);
            }
        });
    }

    /**
     * Writes the full byte array to the document and returns its Uri. The Uri is still returned
     * when the resolver gives no stream and nothing is written. A null file or an IOException
     * gives null.
     */
    public Uri savePdfToDocuments(Context context, byte[] pdfBytes, DocumentFile pdfFile){
        ContentResolver resolver = context.getContentResolver();
        if (pdfFile != null) {
            Uri pdfUri = pdfFile.getUri();
            try {
                OutputStream outputStream = resolver.openOutputStream(pdfUri);
                if (outputStream != null) {
                    outputStream.write(pdfBytes);
                    outputStream.close();
                }
                return pdfUri;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Captures the WebView as drawn at its current laid-out size and saves it as an image or a
     * single-page PDF. A width or height of zero makes createBitmap throw
     * IllegalArgumentException, which reaches onError.
     */
    public Observable<Uri> saveViewBitmap(Context context, String path, WebView mWebView, String fileName, String imageFormat) {
        return Observable.create(emitter -> {
            try {
                Bitmap bitmap = Bitmap.createBitmap(mWebView.getWidth(), mWebView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                mWebView.draw(canvas);

                DocumentFile dir = getFileToSave(context, path);
                DocumentFile fileToSave;

                String timeStamp = new SimpleDateFormat(TIME_SAVE_FORMAT, Locale.getDefault()).format(new Date());

                if (imageFormat.equals("pdf")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    byte[] imageBytes = out.toByteArray();

                    ByteArrayInputStream bis = new ByteArrayInputStream(imageBytes);
                    // The PDF is built before the folder check, so an unresolved folder still
                    // costs the encoding work.
                    byte[] pdfBytes = generatePdf(bis);
                    // With no folder, or on the image branch with no created file or stream, no
                    // item is emitted and only onComplete follows. Subscribers must handle
                    // completion without a Uri.
                    if (dir != null) {
                        fileToSave = dir.createFile("application/pdf", fileName + timeStamp);
                        Uri uriFile = savePdfToDocuments(context, pdfBytes, fileToSave);
                        bitmap.recycle();
                        if (uriFile == null) throw new IOException("The file could not be saved");
                        emitter.onNext(uriFile);
                    }
                } else {
                    if (dir != null) {
                        fileToSave = dir.createFile("image/*", fileName + timeStamp + "." + imageFormat);
                        if (fileToSave != null) {
                            OutputStream outputStream = context.getContentResolver().openOutputStream(fileToSave.getUri());
                            if (outputStream != null) {
                                if (imageFormat.equals("jpeg")) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                } else if (imageFormat.equals("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, outputStream);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                }

                                // The scan request is sent before the stream is flushed and
                                // closed, the same order generateFile uses.
                                galleryAddPic(context, fileToSave);

                                outputStream.flush();
                                outputStream.close();
                                bitmap.recycle();

                                emitter.onNext(fileToSave.getUri());
                            }
                        }
                    }
                }
                emitter.onComplete();
            } catch (Throwable throwable) {
                emitter.onError(throwable);
            }
        });
    }

}
