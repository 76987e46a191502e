/*
 * Drives FileExplorerActivity's FilePickerDialog over a small tree in external storage. setUp
 * mounts storage, creates the tree with a sub folder and five files, and points the preselected
 * path at it. It then builds the activity and keeps the latest dialog as the picker. Helpers read
 * the list from the adapter and the path label, tap rows and buttons, and confirm a dialog by
 * checking a radio button or typing text; each tap idles the main looper so the next read sees its
 * effect. The tests cover filtering, navigation, sorting, search, a search dropped on close,
 * multiple choice, recreation and an unreadable folder.
 */
package velvovan.svgviewer.fileExplorer.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import velvovan.svgviewer.R;
import velvovan.svgviewer.fileExplorer.FileExplorerActivity;
import velvovan.svgviewer.fileExplorer.FileResultsActivity;
import velvovan.svgviewer.filePicker.controller.adapters.FileListAdapter;
import velvovan.svgviewer.filePicker.model.FileListItem;
import velvovan.svgviewer.filePicker.preferences.FileExplorerPreferences;
import velvovan.svgviewer.filePicker.view.FilePickerDialog;

/**
 * The explorer on a tree: tree/{sub/deep.svg, b.svg, a.png, C.pdf, notes.txt}.
 */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {
    private File tree;
    /**
     * Kept so tests can recreate the activity; the picker must then be read again, because a new
     * dialog replaces it.
     */
    private ActivityController<FileExplorerActivity> controller;
    private FileExplorerActivity activity;
    private FilePickerDialog picker;

    @Before
    public void setUp() throws IOException {
        // Without a mounted state, external storage would not count as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tree = new File(Environment.getExternalStorageDirectory(), "tree");
        // Fails the setup if the folder cannot be made, for example when it already exists.
        assertTrue(new File(tree, "sub").mkdirs());
        for (String name : new String[]{"sub/deep.svg", "b.svg", "a.png", "C.pdf", "notes.txt"}) {
            try (FileOutputStream out = new FileOutputStream(new File(tree, name))) {
                // Every file holds the same SVG text whatever its extension, so what gets listed
                // depends on the name alone.
                out.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"4\" height=\"4\"/>".getBytes());
            }
        }
        // The picker opens in this folder.
        FileExplorerPreferences.newInstance(RuntimeEnvironment.getApplication())
                .setPreselectedFilePath(tree.getAbsolutePath());
        controller = Robolectric.buildActivity(FileExplorerActivity.class).setup();
        activity = controller.get();
        // Lets the activity show its dialog before that dialog is taken as the picker.
        idle();
        picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns file names in the adapter's order, which is the order shown.
     */
    private List<String> names() {
        RecyclerView list = picker.findViewById(R.id.fileList);
        List<String> names = new ArrayList<>();
        for (FileListItem item : ((FileListAdapter) list.getAdapter()).getListItem()) {
            names.add(item.getFilename());
        }
        return names;
    }

    private String path() {
        return ((TextView) picker.findViewById(R.id.dir_path)).getText().toString();
    }

    private void clickRow(String name) {
        RecyclerView list = picker.findViewById(R.id.fileList);
        // indexOf gives -1 for a name that is not listed, and then there is no view holder to
        // click.
        list.findViewHolderForAdapterPosition(names().indexOf(name)).itemView.performClick();
        idle();
    }

    private void click(int id) {
        picker.findViewById(id).performClick();
        idle();
    }

    /**
     * When text is null, checks the radio button viewId; otherwise types the text into the field
     * viewId. Either way it then presses OK on the latest dialog.
     */
    private void confirm(int viewId, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text == null) {
            ((RadioButton) dialog.findViewById(viewId)).setChecked(true);
        } else {
            ((EditText) dialog.findViewById(viewId)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsFoldersAndMatchingFilesAndCancelEndsTheScreen() {
        assertEquals(tree.getAbsolutePath(), path());
        // notes.txt is left out despite holding SVG text, and deep.svg does not show at the top
        // level, which leaves the folder and three files.
        assertEquals(new HashSet<>(Arrays.asList("sub", "b.svg", "a.png", "C.pdf")), new HashSet<>(names()));

        click(R.id.cancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openingAFolderAndGoingUpChangeThePath() {
        // Clicking a folder row opens the folder rather than marking it.
        clickRow("sub");
        assertEquals(new File(tree, "sub").getAbsolutePath(), path());
        assertEquals(List.of("deep.svg"), names());

        click(R.id.up_action);
        assertEquals(tree.getAbsolutePath(), path());
        // Going up brings back the tree's four entries.
        assertEquals(4, names().size());
    }

    @Test
    public void sortByNameOrdersTheList() {
        click(R.id.sort_file);
        confirm(R.id.radio_descending_name, null);
        // Descending by name without regard to case, with the folder sorted among the files; a
        // case-sensitive descending order would put C.pdf last instead.
        assertEquals(List.of("sub", "C.pdf", "b.svg", "a.png"), names());

        click(R.id.sort_file);
        confirm(R.id.radio_ascending_name, null);
        // Ascending gives the reverse, with C.pdf after b.svg; a case-sensitive order would put
        // C.pdf first.
        assertEquals(List.of("a.png", "b.svg", "C.pdf", "sub"), names());
    }

    @Test
    public void searchByNameFindsAnSvgInASubfolder() throws InterruptedException {
        // The dialog's text field has the same id as the search button, and confirm looks it up in
        // the dialog.
        click(R.id.search_file);
        confirm(R.id.search_file, "deep");
        // The search runs off the main thread, so this polls while the list is empty, up to 100
        // rounds of 20 ms.
        for (int i = 0; i < 100 && names().isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        // deep.svg lies in sub, so the search reaches below the current folder.
        assertEquals(List.of("deep.svg"), names());
    }

    @Test
    public void aSearchStillRunningWhenThePickerClosesIsDropped() {
        List<Runnable> scans = new ArrayList<>();
        // Routes io work into the scans list instead of running it, so the scan runs only when the
        // test runs it after cancel.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(scans::add));
        try {
            click(R.id.search_file);
            confirm(R.id.search_file, "deep");
            click(R.id.cancel);
            // Runs the held scan after the picker has closed; its result must not fill the list.
            scans.forEach(Runnable::run);
            idle();
            assertEquals(List.of(), names());
        } finally {
            // Restores the default schedulers for later tests.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void choosingTwoFilesOpensThemInTheResults() {
        // Tapping a file row marks it, and the button label counts the marked files.
        clickRow("b.svg");
        clickRow("C.pdf");
        assertEquals(activity.getString(R.string.choose_button_label) + " (2) ",
                ((TextView) picker.findViewById(R.id.select)).getText().toString());

        click(R.id.select);
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileResultsActivity.class.getName(), results.getComponent().getClassName());
        // The URIs come in the order the files were marked.
        assertEquals(List.of(Uri.fromFile(new File(tree, "b.svg")), Uri.fromFile(new File(tree, "C.pdf"))),
                results.getParcelableArrayListExtra(FileResultsActivity.RESULT_FILES, Uri.class));
        assertTrue(activity.isFinishing());
    }

    /**
     * The open folder, the sort and the marks must survive recreation, with only one picker
     * showing afterwards.
     */
    @Test
    public void recreationKeepsTheFolderTheSortAndTheMarksWithOnePickerShowing() throws IOException {
        // Adds a second file to sub, so the order and the marks have two entries to keep.
        assertTrue(new File(tree, "sub/e.svg").createNewFile());
        clickRow("sub");
        click(R.id.sort_file);
        confirm(R.id.radio_descending_name, null);
        clickRow("e.svg");
        clickRow("deep.svg");

        activity = controller.recreate().get();
        idle();
        picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        // A recreated activity must not leave the old picker showing beside the new one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertEquals(new File(tree, "sub").getAbsolutePath(), path());
        // The descending order is kept, with e.svg before deep.svg.
        assertEquals(List.of("e.svg", "deep.svg"), names());
        click(R.id.select);
        assertEquals(List.of(Uri.fromFile(new File(tree, "sub/e.svg")), Uri.fromFile(new File(tree, "sub/deep.svg"))),
                shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra(FileResultsActivity.RESULT_FILES, Uri.class));
    }

    @Test
    public void recreationKeepsTheFolderWithTheDefaultPathOff() {
        // Turns the default path setting off, then checks that the opened folder still survives
        // recreation.
        FileExplorerPreferences.newInstance(activity).setDefaultFilePath(false);
        clickRow("sub");
        controller.recreate();
        idle();
        picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(new File(tree, "sub").getAbsolutePath(), path());
    }

    @Test
    public void aFolderThatCannotBeReadShowsTheToastAndStaysPut() {
        // removed after listing, so it can no longer be read (chmod does not stop root)
        assertTrue(new File(tree, "sub").renameTo(new File(tree.getParentFile(), "gone")));
        // The row still lists sub, but the folder behind it is gone.
        clickRow("sub");
        assertEquals(activity.getString(R.string.directory_cannot_be_accessed), ShadowToast.getTextOfLatestToast());
        assertEquals(tree.getAbsolutePath(), path());
        // The listing is left as it was.
        assertEquals(4, names().size());
    }
}
