package velvovan.svgviewer.fileExplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import velvovan.svgviewer.fileExplorer.model.Page;
import velvovan.svgviewer.svgFileGeneration.SvgFileGenerationImp;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a PDF's pages and renders them to PNG files with pdfbox-android.
 */
public class PdfRenderOperations {

  /**
   * Emits one Page per page of the document, in order. With preRender each page is also rendered
   * at scale into the cache and its image set on the Page.
   */
  public Observable<Page> getPageList(Context context, boolean preRender, Uri uri, float scale) {
    return Observable.create(emitter -> {
      try (PDDocument document = load(context, uri)) {
        PDFRenderer renderer = new PDFRenderer(document);
        for (int i = 0; i < document.getNumberOfPages() && !emitter.isDisposed(); i++) {
          emitter.onNext(new Page(preRender ? renderToCache(context, renderer, i, scale) : null));
        }
        emitter.onComplete();
      } catch (Throwable throwable) {
        emitter.tryOnError(throwable);
      }
    });
  }

  /**
   * Renders one page at scale 1 into the cache, for display, and emits the image's Uri.
   */
  public Observable<Uri> renderPage(Context context, Uri uri, int pageIndex) {
    return Observable.create(emitter -> {
      try (PDDocument document = load(context, uri)) {
        emitter.onNext(renderToCache(context, new PDFRenderer(document), pageIndex, 1.0F));
        emitter.onComplete();
      } catch (Throwable throwable) {
        emitter.tryOnError(throwable);
      }
    });
  }

  /**
   * Writes one page as a PNG into the store path and emits its Uri. The name carries the page
   * number and a time stamp, so saves never overwrite each other.
   */
  public Observable<Uri> renderPage(Context context, String storePath, Uri uri, int pageIndex, float scale) {
    return Observable.create(emitter -> {
      try (PDDocument document = load(context, uri)) {
        Bitmap bitmap = new PDFRenderer(document).renderImage(pageIndex, scale);
        DocumentFile dir = new SvgFileGenerationImp().getFileToSave(context, storePath);
        String timeStamp = new SimpleDateFormat(SvgFileGenerationImp.TIME_SAVE_FORMAT, Locale.getDefault()).format(new Date());
        DocumentFile file = dir == null ? null
            : dir.createFile("image/*", "PDF_page_" + (pageIndex + 1) + timeStamp + ".png");
        if (file == null) {
          throw new FileNotFoundException(storePath);
        }
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(file.getUri())) {
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }
        bitmap.recycle();
        emitter.onNext(file.getUri());
        emitter.onComplete();
      } catch (Throwable throwable) {
        emitter.tryOnError(throwable);
      }
    });
  }

  private PDDocument load(Context context, Uri uri) throws IOException {
    // pdfbox-android reads its fonts and resources through this loader.
    PDFBoxResourceLoader.init(context.getApplicationContext());
    InputStream inputStream = context.getContentResolver().openInputStream(uri);
    if (inputStream == null) {
      throw new FileNotFoundException(uri.toString());
    }
    try (InputStream in = inputStream) {
      return PDDocument.load(in);
    }
  }

  private Uri renderToCache(Context context, PDFRenderer renderer, int pageIndex, float scale) throws IOException {
    Bitmap bitmap = renderer.renderImage(pageIndex, scale);
    File file = File.createTempFile("pdf_page_", ".png", context.getCacheDir());
    try (OutputStream outputStream = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
    }
    bitmap.recycle();
    return Uri.fromFile(file);
  }
}
