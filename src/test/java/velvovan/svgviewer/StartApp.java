package velvovan.svgviewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import velvovan.svgviewer.mainView.views.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here, on the file in -Dsvg (as ACTION_VIEW data; none:
 * the empty state), lets it load, and writes a screenshot of the main screen. Not a test: surefire
 * runs it only when named, as in
 * mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dsvg=/path/file.svg
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

  @Test
  public void start() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    String svg = System.getProperty("svg", "");
    if (!svg.isEmpty()) {
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.fromFile(new File(svg).getAbsoluteFile()));
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    View progress = activity.findViewById(R.id.imageSpinner);
    WebView webView = activity.findViewById(R.id.svg_web_view);

    // Glide and the app's Rx work run on their own threads; the main looper takes their results.
    for (int i = 0; i < 600 && progress.getVisibility() == View.VISIBLE; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      String url = shadowOf(webView).getLastLoadedUrl();
      if (url != null) {
        // The host's WebView renders nothing: report its page as loaded, as a device would.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
      }
    }
    // Lets a snackbar slide in.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

    View decor = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    File png = new File(System.getProperty("screenshot.dir", "target/screenshots"), "main_screen.png");
    png.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    if (webView.getVisibility() == View.VISIBLE) {
      System.out.println("Shown in the WebView (which draws nothing here): " + shadowOf(webView).getLastLoadedUrl());
    }
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }
}
