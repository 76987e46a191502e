/*
 * Calls the converters directly, without any screen. SvgFileGenerationImp renders an SVG to png,
 * jpeg or pdf and also writes a copy with hidden layers and classes removed.
 * ImageToSvgFileGenerationImp traces a bitmap into an SVG. await subscribes each Observable on the
 * io scheduler, as the presenters do, and turns the main looper until a value or an error arrives.
 * The tests then read the written files back to check size, colour, format markers or contents.
 */
package velvovan.svgviewer.svgFileGeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import velvovan.svgviewer.model.Layer;
import velvovan.svgviewer.model.StyleClass;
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
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The output folder configured in preferences, used by most tests as the place converted files
     * should appear.
     */
    private final String storePath = SvgFileOptionPreferences.newInstance(context).getStorePath();

    /**
     * Runs the conversion as the presenters do (on the io scheduler) while the main looper turns.
     */
    private static <T> T await(Observable<T> observable) throws InterruptedException {
        // test() subscribes at once; the loop stops at the first value or error, or after about 15
        // seconds.
        TestObserver<T> observer = observable.subscribeOn(Schedulers.io()).test();
        for (int i = 0; i < 300 && observer.valueCount() == 0 && observer.errorCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        observer.assertNoErrors();
        // If the loop timed out with no value, assertNoErrors passes and get(0) throws, which
        // still fails the test.
        return observer.values().get(0);
    }

    @Test
    public void svgBecomesPngOfItsSizeInTheStorePath() throws Exception {
        // The red SVG is 40 by 30, so the PNG must be the same size with red at its centre pixel
        // (20, 15).
        Uri png = await(convert(redSvg(), storePath, "png"));

        File file = new File(png.getPath());
        assertEquals(new File(storePath), file.getParentFile());
        assertTrue(file.getName().endsWith(".png"));
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(20, 15));
    }

    /**
     * Always writes the same cache file, so each call overwrites the previous one.
     */
    private Uri redSvg() throws IOException {
        File svg = new File(context.getCacheDir(), "red.svg");
        FileUtils.writeStringToFile(svg, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"30\">"
                + "<rect width=\"40\" height=\"30\" fill=\"#ff0000\"/></svg>", StandardCharsets.UTF_8);
        return Uri.fromFile(svg);
    }

    private Observable<Uri> convert(Uri uri, String path, String format) {
        return new SvgFileGenerationImp().convertSvgFile(context, new SvgFile(uri.toString(), uri, null, new Date()),
                "SVG_file", path, format, false, 0, UtilFactory.getSVGRequest(context));
    }

    @Test
    public void jpegAndPdfHoldOnlyTheirOwnFormat() throws Exception {
        // The last byte is checked, so any data written after the JPEG would move the end marker
        // and fail.
        byte[] jpeg = FileUtils.readFileToByteArray(new File(await(convert(redSvg(), storePath, "jpeg")).getPath()));
        assertEquals((byte) 0xD9, jpeg[jpeg.length - 1]); // the JPEG end marker closes the file
        byte[] pdf = FileUtils.readFileToByteArray(new File(await(convert(redSvg(), storePath, "pdf")).getPath()));
        assertTrue(new String(pdf, StandardCharsets.US_ASCII).startsWith("%PDF"));
    }

    @Test
    public void aFolderThatCannotBeMadeGivesAnIoError() throws Exception {
        // A plain file stands where a folder is expected, so no folder can be created beneath it.
        File notAFolder = new File(context.getCacheDir(), "not_a_folder");
        FileUtils.writeStringToFile(notAFolder, "x", StandardCharsets.UTF_8);
        TestObserver<Uri> observer = convert(redSvg(), new File(notAFolder, "out").getPath(), "png")
                .subscribeOn(Schedulers.io()).test();
        // Unlike await, this loop waits only for an error, since a value is not expected.
        for (int i = 0; i < 300 && observer.errorCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        observer.assertError(IOException.class);
    }

    @Test
    public void hiddenLayersAndClassesAllLeaveTheSvg() throws Exception {
        File svg = new File(context.getCacheDir(), "layers.svg");
        // Three groups a, b, c and three rectangles with classes x, x and y; hiding a, b and x
        // should leave only c and the y rectangle.
        FileUtils.writeStringToFile(svg, "<svg xmlns=\"http://www.w3.org/2000/svg\"><g id=\"a\"/><g id=\"b\"/><g id=\"c\"/>"
                + "<rect class=\"x\"/><rect class=\"x\"/><rect class=\"y\"/></svg>", StandardCharsets.UTF_8);

        Uri result = await(new SvgFileGenerationImp().generateSvgFile(context,
                Arrays.asList(new Layer("a", false), new Layer("b", false)), Collections.emptyList(),
                Collections.singletonList(new StyleClass("x", false)), Uri.fromFile(svg), false));

        String text = FileUtils.readFileToString(new File(result.getPath()), StandardCharsets.UTF_8);
        // Both rectangles with class x must go, not just the first one.
        assertFalse(text, text.contains("id=\"a\"") || text.contains("id=\"b\"") || text.contains("\"x\""));
        assertTrue(text, text.contains("id=\"c\"") && text.contains("class=\"y\""));
    }

    @Test
    public void pngBecomesSvgWhoseShapesCarryItsColours() throws Exception {
        // The bitmap is 20 by 20, with red in the top 10 rows and blue in the rest.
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
        // The SVG must open with the source bitmap's width and height.
        assertTrue(svg, svg.startsWith("<svg width=\"20\" height=\"20\""));
        // Each half's colour must survive tracing as an exact rgb fill, since PNG keeps the pixel
        // values exact.
        assertTrue(svg, svg.contains("fill=\"rgb(255,0,0)\""));
        assertTrue(svg, svg.contains("fill=\"rgb(0,0,255)\""));
    }
}
