/*
 * Checks how MainActivity shows a file opened by an ACTION_VIEW intent. Glide draws a
 * PictureDrawable into the PhotoView, and the file joins the recent list kept by SvgDao. A file
 * Glide rejects goes to the WebView, a file neither can show ends in a snackbar error, and clear
 * cache deletes cached files. open, waitFor and snackbar are shared helpers; EditorActivityTest
 * uses open and waitFor to open a file and to wait for work done on other threads.
 */
package velvovan.svgviewer.mainView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velvovan.svgviewer.DatabaseUtil.SvgDao;
import velvovan.svgviewer.R;
import velvovan.svgviewer.application.SvgViewApplication;
import velvovan.svgviewer.mainView.views.MainActivity;
import velvovan.svgviewer.model.SvgFile;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * The image is 40×20, so an intrinsic width of 40 shows this file was drawn.
   */
  static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\">"
      + "<rect width=\"40\" height=\"20\" fill=\"red\"/></svg>";

  /**
   * The application class gives access to the app component and its DAO.
   */
  private final SvgViewApplication app = (SvgViewApplication) RuntimeEnvironment.getApplication();

  /** Glide and Rx work on their own threads; the main looper takes their results. */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Sleeps before idling so results posted from other threads can arrive; it runs up to 200
    // rounds of 50 ms, about 10 seconds.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * Builds an explicit ACTION_VIEW intent with a file URI, as another app would send; setup()
   * takes the activity through create, start and resume.
   */
  public static MainActivity open(File file) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), RuntimeEnvironment.getApplication(),
        MainActivity.class);
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static String snackbar(MainActivity activity) {
    TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
    // Returns null while no snackbar has been shown.
    return text == null ? null : text.getText().toString();
  }

  /**
   * Eleven stored entries plus the opened file keep the list at eleven, with the oldest entry
   * dropped.
   */
  @Test
  public void opensTheSvgAndStoresItInRecentFilesDroppingTheOldestOverTheLimit() throws Exception {
    SvgDao svgDao = app.getAppComponent().svgDao();
    List<SvgFile> old = new ArrayList<>();
    for (int i = 0; i <= 10; i++) {
      // These URIs name files that never exist; only the stored rows matter.
      old.add(new SvgFile(null, Uri.parse("file:///old" + i + ".svg"), null, null));
    }
    svgDao.createImageList(old);
    File file = new File(app.getFilesDir(), "shape.svg");
    FileUtils.writeStringToFile(file, SVG, StandardCharsets.UTF_8);

    MainActivity activity = open(file);
    PhotoView image = activity.findViewById(R.id.svg_file);
    waitFor(() -> image.getDrawable() instanceof PictureDrawable);
    assertEquals(40, image.getDrawable().getIntrinsicWidth());
    assertEquals(View.GONE, activity.findViewById(R.id.imageSpinner).getVisibility());

    // The recent entry is written in the background, so this polls for it.
    waitFor(() -> svgDao.getRecentFiles().blockingFirst().contains(new SvgFile(null, Uri.fromFile(file), null, null)));
    List<SvgFile> recent = svgDao.getRecentFiles().blockingFirst();
    // 11 old entries plus 1 new make 12, cut back to 11; the first entry being old1 shows that
    // old0 was the one removed.
    assertEquals(11, recent.size());
    assertEquals(Uri.parse("file:///old1.svg"), recent.get(0).getOriginalUri());
  }

  @Test
  public void svgzThatGlideCannotRenderFallsBackToTheWebViewUnzippedAndClearCacheDeletesTheCopy() throws Exception {
    // AndroidSVG unzips a .svgz itself, but rejects a negative viewBox, which a browser ignores.
    String svg = SVG.replace("<svg ", "<svg viewBox=\"0 0 -40 20\" ");
    // The .svgz extension and gzip content make this the compressed case.
    File file = new File(app.getFilesDir(), "shape.svgz");
    try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
      out.write(svg.getBytes(StandardCharsets.UTF_8));
    }

    MainActivity activity = open(file);
    WebView webView = activity.findViewById(R.id.svg_web_view);
    // The fallback loads asynchronously, so this waits until the WebView has been given a URL.
    waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
    String url = shadowOf(webView).getLastLoadedUrl();
    // The host's WebView loads nothing; this reports the page as loaded.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    // After the page finishes, the spinner hides and the WebView takes the PhotoView's place.
    assertEquals(View.GONE, activity.findViewById(R.id.imageSpinner).getVisibility());
    assertEquals(View.VISIBLE, webView.getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.svg_file).getVisibility());
    // The loaded URL is a file holding the uncompressed text, so the WebView is given an unzipped
    // copy.
    File shown = new File(Uri.parse(url).getPath());
    assertEquals(svg, FileUtils.readFileToString(shown, StandardCharsets.UTF_8));

    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_clear_cache));
    waitFor(() -> snackbar(activity) != null);
    // Clearing the cache deletes that copy.
    assertFalse(shown.exists());
  }

  @Test
  public void aFileNeitherCanShowEndsInTheError() throws Exception {
    File file = new File(app.getFilesDir(), "broken.svg");
    // The text is cut off inside a tag, so the XML cannot be parsed.
    FileUtils.writeStringToFile(file, "<svg xmlns=\"http://www.w3.org/2000/svg\"><rect", StandardCharsets.UTF_8);

    MainActivity activity = open(file);
    waitFor(() -> snackbar(activity) != null);
    assertEquals(app.getString(R.string.web_view_error_reading_file), snackbar(activity));
    // No URL was loaded, so the error comes without any page being shown in the WebView.
    assertNull(shadowOf((WebView) activity.findViewById(R.id.svg_web_view)).getLastLoadedUrl());
  }

  @Test
  public void startsEmptyAndClearCacheEmptiesGlidesCache() throws Exception {
    // The activity is started with no intent data, so nothing is drawn.
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    assertFalse(((PhotoView) activity.findViewById(R.id.svg_file)).getDrawable() instanceof PictureDrawable);
    // Places a file in Glide's photo cache folder; clearing the cache must delete it.
    File cached = new File(Glide.getPhotoCacheDir(activity), "entry.0");
    FileUtils.writeStringToFile(cached, "x", StandardCharsets.UTF_8);

    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_clear_cache));
    waitFor(() -> snackbar(activity) != null);
    assertEquals(app.getString(R.string.main_cache_cleared), snackbar(activity));
    assertFalse(cached.exists());
  }
}
