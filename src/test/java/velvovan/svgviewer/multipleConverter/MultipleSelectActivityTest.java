/*
 * Drives the multiple-SVG converter screen under Robolectric. Small one-rectangle SVGs are written
 * to the cache folder and handed to the screen as the document picker's result. Each preview is
 * then checked by drawing its Picture into a bitmap and sampling the centre pixel. The helpers
 * pick, delete, convertAll, chooseFilter and shownOrder stand in for user taps. Previews,
 * conversions and database writes finish on other threads, so waitFor keeps turning the main
 * looper until a condition holds. One test first records recent files through the main screen and
 * sets the ascending filter preference, and only then launches the activity.
 */
package velvovan.svgviewer.multipleConverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.svgviewer.mainView.MainActivityTest.open;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.svgviewer.DatabaseUtil.SvgDao;
import velvovan.svgviewer.R;
import velvovan.svgviewer.application.SvgViewApplication;
import velvovan.svgviewer.fileExplorer.FileResultsActivity;
import velvovan.svgviewer.model.SvgFile;
import velvovan.svgviewer.multipleConverter.view.MultipleSelectActivity;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * Native graphics mode makes Bitmap, Canvas and Picture draw real pixels, which the centre-pixel
 * checks in previewsShown and the byte checks on written files depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultipleSelectActivityTest {
    /**
     * The Robolectric application: its cache folder holds the test SVGs, and it is cast to
     * SvgViewApplication to reach the DAO.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes name.svg as a 40 by 30 drawing filled by a single rectangle of the given colour, and
     * returns its file Uri; calling it again with the same name overwrites the same file.
     */
    private Uri svg(String name, String color) throws Exception {
        File file = new File(context.getCacheDir(), name + ".svg");
        FileUtils.writeStringToFile(file, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"30\">"
                + "<rect width=\"40\" height=\"30\" fill=\"" + color + "\"/></svg>", StandardCharsets.UTF_8);
        return Uri.fromFile(file);
    }

    /** Turns the main looper while Glide and the io scheduler work, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idle plus a 50 ms sleep, about 15 seconds: the sleep lets Glide and
        // io threads run, and idle then runs whatever they posted to the main thread.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Asserting once more after the loop turns a timeout into a test failure instead of a
        // silent return.
        assertTrue(condition.getAsBoolean());
    }

    /** Taps Add files and answers the picker with the given files. */
    private static void pick(MultipleSelectActivity activity, Uri... uris) {
        activity.findViewById(R.id.add_file).performClick();
        // The click starts the picker through startActivityForResult; the shadow records that
        // intent, and the same intent is needed later to deliver the result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Intent data = new Intent();
        // The first uri seeds the ClipData and the rest are appended as items, so at least one uri
        // must be passed or uris[0] throws.
        ClipData clip = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        data.setClipData(clip);
        // receiveResult routes the result into the activity's onActivityResult; the idle that
        // follows runs the work it posts, so the grid can update.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.shared_files);
    }

    /** True once the grid shows one preview per colour, in order (the colour at each preview's centre). */
    private static boolean previewsShown(RecyclerView grid, int... colors) {
        // Any mismatch in row count fails, whether rows are missing or extra, for example a
        // duplicate left after re-picking a file.
        if (grid.getChildCount() != colors.length) return false;
        for (int i = 0; i < colors.length; i++) {
            ImageView preview = grid.findViewHolderForLayoutPosition(i).itemView.findViewById(R.id.svg_preview);
            // Returns false instead of failing while Glide has not yet set the PictureDrawable, so
            // waitFor keeps polling.
            if (!(preview.getDrawable() instanceof PictureDrawable)) return false;
            Picture picture = ((PictureDrawable) preview.getDrawable()).getPicture();
            // The bitmap takes the picture's own size. For the 40 by 30 test SVG the centre is
            // (20, 15), inside the filled rectangle, so a "#ff0000" file yields exactly Color.RED.
            Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawPicture(picture);
            if (bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) != colors[i]) return false;
        }
        return true;
    }

    @Test
    public void pickedFilesShowPreviewsSurviveRecreationAndDeleteAndRemoveAllEmptyTheGrid() throws Exception {
        // The controller is kept so the activity can be recreated; the lambdas call
        // controller.get() so that they read whichever instance is current.
        ActivityController<MultipleSelectActivity> controller = Robolectric.buildActivity(MultipleSelectActivity.class).setup();
        MultipleSelectActivity activity = controller.get();
        Uri red = svg("red", "#ff0000"), green = svg("green", "#00ff00"), blue = svg("blue", "#0000ff");
        pick(activity, red, green);
        waitFor(() -> previewsShown(grid(controller.get()), Color.RED, Color.GREEN));
        // A second batch is appended after the first; files already shown add nothing.
        pick(activity, blue, red);
        // Red was picked again, so the expected grid is red, green, blue: three rows, not four.
        waitFor(() -> previewsShown(grid(controller.get()), Color.RED, Color.GREEN, Color.BLUE));

        // Turning the phone keeps the picked files.
        activity = controller.recreate().get();
        // The grid belongs to the recreated activity; the old instance's views are no longer used.
        RecyclerView grid = grid(activity);
        waitFor(() -> previewsShown(grid, Color.RED, Color.GREEN, Color.BLUE));
        // Green is already in the grid, so this pick must not add a row, and the empty-state
        // container stays hidden.
        pick(activity, green);
        assertEquals(View.GONE, activity.findViewById(R.id.no_files_container).getVisibility());

        // Position 1 is the green row, the one the later check expects to disappear.
        View removed = grid.findViewHolderForLayoutPosition(1).itemView;
        PopupMenu popup = delete(removed);
        // Taps on the row while it goes away do nothing.
        removed.findViewById(R.id.moreButton).performClick();
        removed.findViewById(R.id.svg_preview).performClick();
        // The same popup instance proves that neither tap on the removed row opened a new popup.
        assertSame(popup, ShadowPopupMenu.getLatestPopupMenu());
        waitFor(() -> previewsShown(grid, Color.RED, Color.BLUE));

        // Remove all comes from the options menu rather than a row, and must empty every row at
        // once.
        shadowOf(activity).clickMenuItem(R.id.remove_all);
        waitFor(() -> grid.getChildCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_files_container).getVisibility());
    }

    /** More > Delete on the row; returns the popup. */
    private static PopupMenu delete(View row) {
        row.findViewById(R.id.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        return popup;
    }

    @Test
    public void aSinglePickAsTheDataUriKeepsItsGrant() throws Exception {
        // A single file arrives as the result's data Uri with no ClipData, which takes a separate
        // path from the multi-pick in pick().
        MultipleSelectActivity activity = Robolectric.buildActivity(MultipleSelectActivity.class).setup().get();
        Uri red = svg("red", "#ff0000");
        activity.findViewById(R.id.add_file).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(red));
        // The screen must have taken a persistable grant for the picked uri; the first persisted
        // permission is checked against it.
        assertEquals(red, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void theOlderScreenIgnoresTapsOnARowBeingRemoved() throws Exception {
        // This is the older MultipleSelectActivity in the multipleConverter package, whose layout
        // uses btnSelectSvg and recyclerView in place of add_file and shared_files.
        Activity activity = Robolectric.buildActivity(velvovan.svgviewer.multipleConverter.MultipleSelectActivity.class).setup().get();
        activity.findViewById(R.id.btnSelectSvg).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(svg("red", "#ff0000")));
        shadowOf(Looper.getMainLooper()).idle();
        // The single picked file sits at child 0.
        View row = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0);
        PopupMenu popup = delete(row);
        row.findViewById(R.id.moreButton).performClick();
        row.findViewById(R.id.svg_preview).performClick();
        assertSame(popup, ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void convertingAllWritesEachFormatIntoTheStorePathAndViewFolderOpensThem() throws Exception {
        MultipleSelectActivity activity = Robolectric.buildActivity(MultipleSelectActivity.class).setup().get();
        pick(activity, svg("red", "#ff0000"), svg("blue", "#0000ff"));
        // The converted files are expected to land directly inside this folder.
        File storePath = new File(SvgFileOptionPreferences.newInstance(activity).getStorePath());
        // Each array index matches the item's position in the format list, so convertAll(activity,
        // 0) chooses png; assertType confirms the mapping from the file bytes.
        String[] formats = {"png", "jpeg", "pdf", "webp"};

        for (int format = 0; format < formats.length; format++) {
            AlertDialog result = convertAll(activity, format);
            // The positive button of the result dialog opens the folder view, which is captured as
            // the next started activity.
            result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(FileResultsActivity.class.getName(), view.getComponent().getClassName());
            ArrayList<Uri> files = view.getParcelableArrayListExtra(FileResultsActivity.RESULT_FILES);
            // Both picked files must produce one output each in every format.
            assertEquals(2, files.size());
            for (Uri uri : files) {
                File file = new File(uri.getPath());
                assertEquals(storePath, file.getParentFile());
                // The name must be "SVG_file", then no dots, then the format's extension:
                // "SVG_file123.png" passes, while "SVG_file.x.png" fails.
                assertTrue(file.getName(), file.getName().matches("SVG_file[^.]+\\." + formats[format]));
                assertType(formats[format], FileUtils.readFileToByteArray(file));
            }
            // The results screen, launched with the same intent, must list both files.
            RecyclerView results = Robolectric.buildActivity(FileResultsActivity.class, view).setup().get().findViewById(R.id.result_list);
            assertEquals(2, results.getAdapter().getItemCount());
        }
    }

    /** Convert > the format popup's item; returns the dialog that follows. */
    private static AlertDialog convertAll(MultipleSelectActivity activity, int format) throws InterruptedException {
        activity.findViewById(R.id.convert_file).performClick();
        // Idling lets the format list dialog show before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The format dialog is remembered so the wait below can tell when a newer dialog replaces
        // it.
        Dialog before = ShadowDialog.getLatestDialog();
        ListView formatList = ((AlertDialog) before).getListView();
        // Position and id both carry the format index, matching how the list reports a tap.
        formatList.performItemClick(formatList.getChildAt(format), format, format);
        // Conversion runs off the main thread, so the wait is for a different dialog that is also
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFileThatHoldsNoSvgEndsInTheErrorDialog() throws Exception {
        MultipleSelectActivity activity = Robolectric.buildActivity(MultipleSelectActivity.class).setup().get();
        File notSvg = new File(context.getCacheDir(), "text.svg");
        FileUtils.writeStringToFile(notSvg, "no svg here", StandardCharsets.UTF_8);
        // One valid SVG and one text file are picked together; the text file is named .svg but
        // holds no SVG markup.
        pick(activity, svg("red", "#ff0000"), Uri.fromFile(notSvg));

        AlertDialog result = convertAll(activity, 0);
        // Even though one file is valid, the batch ends with the error_save_image text in the
        // dialog's message view.
        assertEquals(activity.getString(R.string.error_save_image),
                ((TextView) result.findViewById(android.R.id.message)).getText().toString());
    }

    private static void assertType(String format, byte[] bytes) {
        // ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so file signatures can
        // be compared as string prefixes and suffixes.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        switch (format) {
            case "png":
                assertTrue(text.startsWith("\u0089PNG"));
                break;
            case "jpeg":
                // One image: it starts and ends as a JPEG, with no PNG written after it.
                assertTrue(text.startsWith("\u00ff\u00d8"));
                assertTrue(text.endsWith("\u00ff\u00d9"));
                break;
            case "pdf":
                assertTrue(text.startsWith("%PDF"));
                break;
            default:
                // Any other format is taken as WebP: "RIFF" at offset 0 and "WEBP" at offset 8.
                assertTrue(text.startsWith("RIFF") && text.startsWith("WEBP", 8));
        }
    }

    @Test
    public void convertingWithNoFilesShowsTheToastFromTheButtonAndTheMenu() {
        MultipleSelectActivity activity = Robolectric.buildActivity(MultipleSelectActivity.class).setup().get();
        activity.findViewById(R.id.convert_file).performClick();
        // With no picked files, the Convert button shows a toast instead of the format list.
        assertEquals(activity.getString(R.string.no_files_to_convert), ShadowToast.getTextOfLatestToast());
        // Resetting ensures the next assertion cannot pass on the toast left by the button.
        ShadowToast.reset();
        // The options menu's convert item must lead to the same toast.
        shadowOf(activity).clickMenuItem(R.id.convert_to_image);
        assertEquals(activity.getString(R.string.no_files_to_convert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWithTheRecentFilesViewedOnTheMainScreenInTheFiltersOrder() throws Exception {
        Uri first = svg("first", "#ff0000"), second = svg("second", "#00ff00");
        // The DAO is taken from the application's component, the same store the main screen writes
        // recent files to.
        SvgDao svgDao = ((SvgViewApplication) context).getAppComponent().svgDao();
        for (Uri uri : new Uri[]{first, second}) {
            // Opening each file on the main screen records it as recent; the wait makes sure it is
            // stored before the next file is opened or the screen launched.
            open(new File(uri.getPath()));
            waitFor(() -> svgDao.getRecentFiles().blockingFirst().contains(new SvgFile(null, uri, null, null)));
        }
        // With the ascending filter set, the screen is expected to open with second before first,
        // as the two checks below show.
        SvgFileOptionPreferences.newInstance(context).setAscFilter(true);

        MultipleSelectActivity activity = Robolectric.buildActivity(MultipleSelectActivity.class).setup().get();
        waitFor(() -> previewsShown(grid(activity), Color.GREEN, Color.RED));
        assertArrayEquals(new Uri[]{second, first}, shownOrder(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.no_files_container).getVisibility());
        // A recent file carries no id, and Delete still removes it.
        delete(grid(activity).findViewHolderForAdapterPosition(0).itemView);
        waitFor(() -> previewsShown(grid(activity), Color.RED));
    }

    @Test
    public void filterDialogSortsNewestOrOldestFirst() throws Exception {
        Uri old = svg("old", "#ff0000"), mid = svg("mid", "#00ff00"), recent = svg("recent", "#0000ff");
        // Three files with dates listed out of order are passed in the "searchFiles" extra, so
        // sorting alone decides the order shown.
        ArrayList<SvgFile> files = new ArrayList<>(Arrays.asList(
                new SvgFile("m", mid, null, new Date(2000)),
                new SvgFile("o", old, null, new Date(1000)),
                new SvgFile("r", recent, null, new Date(3000))));
        Intent intent = new Intent(context, MultipleSelectActivity.class).putParcelableArrayListExtra("searchFiles", files);
        MultipleSelectActivity activity = Robolectric.buildActivity(MultipleSelectActivity.class, intent).setup().get();

        // Filter item 0 sorts newest first and item 1 oldest first, by the dates given above.
        chooseFilter(activity, 0);
        assertArrayEquals(new Uri[]{recent, mid, old}, shownOrder(activity));
        chooseFilter(activity, 1);
        assertArrayEquals(new Uri[]{old, mid, recent}, shownOrder(activity));
    }

    private static void chooseFilter(MultipleSelectActivity activity, int item) {
        // The filter menu item shows a DialogFragment; idling lets the fragment transaction run so
        // that findFragmentByTag can find it.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment filter = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FilterDialogFragment");
        assertNotNull(filter);
        AlertDialog dialog = (AlertDialog) filter.getDialog();
        // The list item is tapped with its position as both position and id.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file each row opens in the viewer when tapped, top to bottom. */
    private static Uri[] shownOrder(MultipleSelectActivity activity) {
        // Each row's preview is tapped, and the Uri of the viewer intent it starts is read back;
        // this consumes one started-activity entry per row.
        RecyclerView grid = grid(activity);
        Uri[] order = new Uri[grid.getChildCount()];
        for (int i = 0; i < order.length; i++) {
            grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.svg_preview).performClick();
            order[i] = shadowOf(activity).getNextStartedActivity().getData();
        }
        return order;
    }
}
