/*
 * Renders a two-page PDF in PdfViewer and tells the pages apart by the colour at the centre of the
 * shown bitmap. The test steps to page 2 and checks that a late render of page 1 does not replace
 * it. It then saves the shown page through the format dialog and checks the PNG written into
 * SvgFileOptionPreferences' store path. Rendering ends on other threads, so await turns the main
 * looper until each condition holds.
 */
package velvovan.svgviewer.fileExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import velvovan.svgviewer.R;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfViewerTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void showsPagesInTurnAndSavesTheCurrentOneAsPngInTheStorePath() throws Exception {
    // Page 1 is red, page 2 blue.
    File pdf = new File(context.getFilesDir(), "two_pages.pdf");
    try (PDDocument document = new PDDocument()) {
      for (float[] rgb : new float[][]{{1, 0, 0}, {0, 0, 1}}) {
        // Each page is 60×40 points and is filled edge to edge with its colour.
        PDPage page = new PDPage(new PDRectangle(60, 40));
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.setNonStrokingColor(rgb[0], rgb[1], rgb[2]);
          content.addRect(0, 0, 60, 40);
          content.fill();
        }
      }
      document.save(pdf);
    }
    PdfViewer viewer = Robolectric.buildActivity(PdfViewer.class,
        new Intent(context, PdfViewer.class).putExtra(PdfViewer.DOCUMENT_URL, Uri.fromFile(pdf))).setup().get();
    ImageView pageView = viewer.findViewById(R.id.page_view);

    // Page 1 is shown first.
    await(() -> centreColour(pageView.getDrawable()) == Color.RED);
    viewer.findViewById(R.id.next).performClick();
    await(() -> centreColour(pageView.getDrawable()) == Color.BLUE);
    // A render of page 1 that ends after page 2 was chosen leaves page 2 shown.
    viewer.renderImage(Uri.fromFile(pdf), 0);
    View progress = viewer.findViewById(R.id.render_image_progress);
    // The progress view going away marks the stray render as done; the 20 rounds of 50 ms that
    // follow give any late result about a second to reach the view.
    await(() -> progress.getVisibility() == View.GONE);
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // Still blue: the older render did not overwrite the page chosen after it.
    assertEquals(Color.BLUE, centreColour(pageView.getDrawable()));

    // Save goes through the format dialog, which stores the choice and hands on to convertFiles.
    File store = new File(SvgFileOptionPreferences.newInstance(context).getStorePath());
    viewer.findViewById(R.id.png_generation).performClick();
    // Clicking png_generation shows the format list as the latest dialog.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // Chooses the item at position 3, which the test expects to be stored and to produce a .png.
    dialog.getListView().performItemClick(null, 3, 3);
    assertEquals(3, SvgFileOptionPreferences.newInstance(context).getSelectedFormat());
    // The saved image's toast comes once the PNG is written.
    await(() -> ShadowToast.getTextOfLatestToast() != null);

    // The store directory must hold only this file, so it has to start empty.
    File saved = store.listFiles()[0];
    assertEquals(1, store.list().length);
    // The name carries page number 2, counted from 1, for the page that was shown.
    assertTrue(saved.getName(), saved.getName().startsWith("PDF_page_2") && saved.getName().endsWith(".png"));
    Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
    // The image is 60 pixels wide, the page's width in points, and pixel (30, 20) is the centre of
    // the 60×40 image.
    assertEquals(60, bitmap.getWidth());
    assertEquals(Color.BLUE, bitmap.getPixel(30, 20));
  }

  /**
   * Returns 0 for anything but a bitmap; 0 matches neither red nor blue, so a missing drawable
   * keeps await polling.
   */
  private static int centreColour(Drawable drawable) {
    if (!(drawable instanceof BitmapDrawable)) {
      return 0;
    }
    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  // Rendering runs on Rx's io threads and Glide's executors while the main looper turns.
  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Runs at most 200 rounds of 50 ms, about 10 seconds, before the final assertion fails.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }
}
