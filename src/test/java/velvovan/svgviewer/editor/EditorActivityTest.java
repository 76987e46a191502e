/*
 * Exercises the SVG editor end to end under Robolectric. MainActivity's edit menu starts
 * EditorActivity with the shown file's URI, and the editor loads that file's text. Its render
 * button previews the edited text in OpenSvgActivity, and its save button writes a new file and
 * returns it to MainActivity as a result. Tests that save first register MediaStoreStandIn under
 * MediaStore.AUTHORITY, because the save is expected to go through that provider. Loading and
 * rendering finish on other threads, so each check on a view waits with MainActivityTest.waitFor,
 * which also turns the main looper so their results are delivered.
 */
package velvovan.svgviewer.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.svgviewer.mainView.MainActivityTest.open;
import static velvovan.svgviewer.mainView.MainActivityTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import velvovan.svgviewer.R;
import velvovan.svgviewer.fileExplorer.OpenSvgActivity;
import velvovan.svgviewer.mainView.views.MainActivity;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

  // Attributes on their own unindented lines: joined without the breaks, "<svgxmlns" is no SVG.
  private static final String SVG = "<svg\nxmlns=\"http://www.w3.org/2000/svg\"\nwidth=\"30\" height=\"10\">\n"
      + "<circle cx=\"5\" cy=\"5\" r=\"5\"/>\n</svg>\n";

  /**
   * Round trip: open, edit, preview and save, after which the main screen reloads the saved file.
   */
  @Test
  public void editRenderSaveAndTheSavedFileShowsOnTheMainScreen() throws Exception {
    // Without a provider at the media authority, the editor's insert would have nowhere to go.
    Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "edit.svg");
    FileUtils.writeStringToFile(file, SVG, StandardCharsets.UTF_8);
    MainActivity main = open(file);
    PhotoView mainImage = main.findViewById(R.id.svg_file);
    // Waits until MainActivity has drawn the file, so the edit menu acts on a loaded file.
    waitFor(() -> mainImage.getDrawable() instanceof PictureDrawable);

    shadowOf(main).clickMenuItem(R.id.action_edit);
    // The edit item starts the editor for a result; the same intent is reused at the end to
    // deliver that result back.
    Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(Uri.fromFile(file), editIntent.getParcelableExtra(EditorActivity.ORIGINAL_URI));
    // Built from the very intent MainActivity sent, so the editor sees exactly the extras it
    // received.
    EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, editIntent).setup().get();
    EditText text = editor.findViewById(R.id.svgEditText);
    // The editor reads the file off the main thread, so an empty field means the read has not
    // arrived yet.
    waitFor(() -> text.length() > 0);
    // Exact equality, line breaks included, shows the text is shown unchanged.
    assertEquals(SVG, text.getText().toString());

    // "30" occurs only in width="30", so this edit turns the 30-wide image into a 60-wide one.
    String edited = SVG.replace("30", "60");
    text.setText(edited);
    editor.findViewById(R.id.render_file).performClick();
    // Render starts the preview with a plain startActivity, not for a result.
    OpenSvgActivity preview = Robolectric.buildActivity(OpenSvgActivity.class,
        shadowOf(editor).getNextStartedActivity()).setup().get();
    PhotoView previewImage = preview.findViewById(R.id.svg_file);
    waitFor(() -> previewImage.getDrawable() instanceof PictureDrawable);
    // A width of 60 rather than 30 proves the preview rendered the unsaved text in the field, not
    // the file on disk.
    assertEquals(60, previewImage.getDrawable().getIntrinsicWidth());

    editor.findViewById(R.id.save_file).performClick();
    ShadowActivity editorShadow = shadowOf(editor);
    // A successful save ends the editor with RESULT_OK and an intent whose data path is the
    // written file.
    assertEquals(Activity.RESULT_OK, editorShadow.getResultCode());
    Intent result = editorShadow.getResultIntent();
    assertEquals(edited, FileUtils.readFileToString(new File(result.getData().getPath()), StandardCharsets.UTF_8));

    // Hands the editor's result to MainActivity as if the editor had returned; a width of 60 then
    // confirms it shows the saved copy.
    shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, result);
    waitFor(() -> mainImage.getDrawable().getIntrinsicWidth() == 60);
  }

  /**
   * A save whose target cannot be written leaves the editor running and reports the failure in a
   * toast.
   */
  @Test
  public void aSaveThatCannotBeWrittenKeepsTheEditorOpenAndSaysSo() throws Exception {
    Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    // Folders already stand under the names the editor gives its file in the next seconds.
    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    // Makes one folder per second for the next 30 seconds, named with the test's format; for
    // example, a start at 12:00:00 covers names ending _120000.svg through _120029.svg.
    for (long time = System.currentTimeMillis(), i = 0; i < 30; i++) {
      new File(downloads, new SimpleDateFormat("'file_'yyyyMMdd_HHmmss'.svg'", Locale.getDefault())
          .format(new Date(time + i * 1000))).mkdirs();
    }
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "edit.svg");
    FileUtils.writeStringToFile(file, SVG, StandardCharsets.UTF_8);
    // Starts the editor directly with the extra MainActivity would send, skipping the main screen.
    EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
        new Intent().putExtra(EditorActivity.ORIGINAL_URI, Uri.fromFile(file))).setup().get();
    EditText text = editor.findViewById(R.id.svgEditText);
    waitFor(() -> text.length() > 0);

    editor.findViewById(R.id.save_file).performClick();
    // The editor must stay open so the edited text is not lost.
    assertFalse(editor.isFinishing());
    assertEquals(editor.getString(R.string.main_file_not_saved), ShadowToast.getTextOfLatestToast());
  }

  /**
   * A gzip-compressed .svgz must reach the editor as its plain SVG text.
   */
  @Test
  public void editOnAShownSvgzGivesTheEditorItsSvgText() throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "edit.svgz");
    try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
      out.write(SVG.getBytes(StandardCharsets.UTF_8));
    }
    MainActivity main = open(file);
    PhotoView mainImage = main.findViewById(R.id.svg_file);
    waitFor(() -> mainImage.getDrawable() instanceof PictureDrawable);

    shadowOf(main).clickMenuItem(R.id.action_edit);
    // Polls for the start instead of reading it at once, so an editor start that comes after
    // background work on the compressed file is still caught.
    waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
    EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
        shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    EditText text = editor.findViewById(R.id.svgEditText);
    waitFor(() -> text.length() > 0);
    // Equality with the uncompressed source shows the editor got decompressed text, not gzip
    // bytes.
    assertEquals(SVG, text.getText().toString());
  }

  /**
   * With nothing opened, the edit item still starts the editor, which then shows its not-found
   * dialog and finishes once that dialog is dismissed.
   */
  @Test
  public void editWithoutAFileShowsTheEditorsErrorDialog() {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    shadowOf(main).clickMenuItem(R.id.action_edit);
    // The editor is started here with a plain start, not for a result, as getNextStartedActivity
    // shows.
    EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(editor.getString(R.string.svg_file_not_found_error), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets the work that the button posted to the main looper run before finishing is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(editor.isFinishing());
  }
}
