/*
 * Checks FileResultsActivity, which lists the URIs passed under RESULT_FILES in a grid. Tapping an
 * item's preview starts the screen for its type, and the item's menu opens a file-info dialog. The
 * first test writes real SVG, PNG and PDF files, then checks where each tap leads and what the
 * PNG's info says. The second checks that a recreated screen keeps its list and that a type no app
 * can open ends in a toast. Native graphics give real pixels for the bitmap checks, and the item
 * helper needs the grid already laid out.
 */
package velvovan.svgviewer.fileExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import velvovan.svgviewer.R;
import velvovan.svgviewer.mainView.views.MainActivity;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Native mode makes Bitmap compress, decode and getPixel work on real pixel data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileResultsActivityTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void eachFileOpensInItsScreenAndFileInfoDescribesIt() throws Exception {
    File svg = new File(context.getFilesDir(), "shape.svg");
    FileUtils.writeStringToFile(svg, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"4\" height=\"4\"/>",
        StandardCharsets.UTF_8);
    File png = new File(context.getFilesDir(), "image.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // A uniform 8×8 green image, so its centre pixel is green at any scale the image screen
      // uses.
      Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.GREEN);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    File pdf = new File(context.getFilesDir(), "doc.pdf");
    try (PDDocument document = new PDDocument()) {
      // A single blank page is enough for PDFBox to write a valid PDF.
      document.addPage(new PDPage());
      document.save(pdf);
    }
    // Grid positions follow this order, and the screens array below mirrors it.
    ArrayList<Uri> files = new ArrayList<>();
    files.add(Uri.fromFile(svg));
    files.add(Uri.fromFile(png));
    files.add(Uri.fromFile(pdf));

    FileResultsActivity activity = Robolectric.buildActivity(FileResultsActivity.class,
        new Intent(context, FileResultsActivity.class).putParcelableArrayListExtra(FileResultsActivity.RESULT_FILES, files))
        .setup().get();
    // Lets the grid lay out its rows; until then findViewHolderForAdapterPosition returns null.
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView grid = activity.findViewById(R.id.result_list);

    Class<?>[] screens = {MainActivity.class, OpenImageActivity.class, PdfViewer.class};
    Intent[] started = new Intent[3];
    for (int i = 0; i < files.size(); i++) {
      item(grid, i, R.id.svg_preview).performClick();
      // getNextStartedActivity removes the intent it returns, so each round reads the intent its
      // own click started.
      started[i] = shadowOf(activity).getNextStartedActivity();
      assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
      assertEquals(files.get(i), started[i].getData());
    }

    // The image screen shows the PNG; Glide decodes it on its own threads.
    ImageView image = Robolectric.buildActivity(OpenImageActivity.class, started[1]).setup().get()
        .findViewById(R.id.image_view);
    // Polls up to 100 rounds of 50 ms; if no bitmap arrives, the cast below fails the test.
    for (int i = 0; i < 100 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
    assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

    // Opens the PNG's item menu and fires its listener with the file-info item, as a tap on that
    // item would.
    item(grid, 1, R.id.moreButton).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.get_file_info));
    // Lets the dialog show before its message is read.
    shadowOf(Looper.getMainLooper()).idle();
    String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    assertTrue(message.contains("Name: image.png"));
    assertTrue(message.contains("Type: image/png"));
    // The expected size and date use the same formatters, so the expected text matches whatever
    // the default locale produces.
    assertTrue(message.contains("Size: " + Formatter.formatShortFileSize(context, png.length())));
    assertTrue(message.contains("Last modified: " + DateFormat.getDateTimeInstance().format(new Date(png.lastModified()))));
    assertTrue(message.contains("Path: " + png.getPath()));
  }

  @Test
  public void recreationKeepsTheListAndATypeNoAppOpensShowsAToast() {
    ArrayList<Uri> files = new ArrayList<>();
    // This file is never created, and its extension is upper-case.
    files.add(Uri.fromFile(new File(context.getFilesDir(), "photo.JPG")));
    FileResultsActivity activity = Robolectric.buildActivity(FileResultsActivity.class,
        new Intent(context, FileResultsActivity.class).putParcelableArrayListExtra(FileResultsActivity.RESULT_FILES, files))
        .setup().recreate().get();
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView grid = activity.findViewById(R.id.result_list);
    assertEquals(1, grid.getAdapter().getItemCount());

    // As on a device, a file that no installed app opens has no activity to start.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    item(grid, 0, R.id.svg_preview).performClick();
    // The activity turns that failed start into this toast.
    assertEquals(context.getString(R.string.web_view_error_reading_file), ShadowToast.getTextOfLatestToast());
  }

  /**
   * Finds a view inside the row at the given position; that row must be laid out, or the holder is
   * null.
   */
  private static View item(RecyclerView grid, int position, int id) {
    return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
  }
}
