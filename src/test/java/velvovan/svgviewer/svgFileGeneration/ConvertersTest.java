package velvovan.svgviewer.svgFileGeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import velvovan.svgviewer.helpers.UtilFactory;
import velvovan.svgviewer.model.SvgFile;
import velvovan.svgviewer.multipleImageConvertor.convertor.ImageToSvgFileGenerationImp;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String storePath = SvgFileOptionPreferences.newInstance(context).getStorePath();

    /**
     * Runs the conversion as the presenters do (on the io scheduler) while the main looper turns.
     */
    private static <T> T await(Observable<T> observable) throws InterruptedException {
        TestObserver<T> observer = observable.subscribeOn(Schedulers.io()).test();
        for (int i = 0; i < 300 && observer.valueCount() == 0 && observer.errorCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        observer.assertNoErrors();
        return observer.values().get(0);
    }

    @Test
    public void svgBecomesPngOfItsSizeInTheStorePath() throws Exception {
        File svg = new File(context.getCacheDir(), "red.svg");
        FileUtils.writeStringToFile(svg, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"30\">"
                + "<rect width=\"40\" height=\"30\" fill=\"#ff0000\"/></svg>", StandardCharsets.UTF_8);
        Uri uri = Uri.fromFile(svg);

        Uri png = await(new SvgFileGenerationImp().convertSvgFile(context, new SvgFile(uri.toString(), uri, null, new Date()),
                "SVG_file", storePath, "png", false, 0, UtilFactory.getSVGRequest(context)));

        File file = new File(png.getPath());
        assertEquals(new File(storePath), file.getParentFile());
        assertTrue(file.getName().endsWith(".png"));
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(20, 15));
    }

    @Test
    public void pngBecomesSvgWhoseShapesCarryItsColours() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0, 0, 255));
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 20; x++) {
                bitmap.setPixel(x, y, Color.rgb(255, 0, 0));
            }
        }
        File png = new File(context.getCacheDir(), "halves.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Uri svgUri = await(new ImageToSvgFileGenerationImp().convertSvgFile(context, Uri.fromFile(png), "SVG_file",
                storePath, 1f, 10f));

        assertNotNull(svgUri);
        String svg = FileUtils.readFileToString(new File(svgUri.getPath()), StandardCharsets.UTF_8);
        assertTrue(svg, svg.startsWith("<svg width=\"20\" height=\"20\""));
        assertTrue(svg, svg.contains("fill=\"rgb(255,0,0)\""));
        assertTrue(svg, svg.contains("fill=\"rgb(0,0,255)\""));
    }
}
