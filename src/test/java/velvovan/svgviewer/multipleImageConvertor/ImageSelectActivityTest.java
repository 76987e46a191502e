/*
 * Runs the image-to-SVG screen end to end on a red PNG and a blue JPEG written by this test. The
 * images reach the screen through the picker's result. Conversion then goes through the screen's
 * convert dialog, and the written SVGs are scanned for their rgb fill colours. setUp builds a
 * fresh activity and the store folder that svgFiles lists afterwards. Previews and conversion run
 * on other threads, so waitFor and idleFor advance the main looper's clock in 20 ms steps while
 * sleeping. Whether a purchase has been reported through onPurchasesUpdated decides if the
 * dialog's factor fields can be edited.
 */
package velvovan.svgviewer.multipleImageConvertor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import velvovan.svgviewer.R;
import velvovan.svgviewer.fileExplorer.FileResultsActivity;
import velvovan.svgviewer.multipleImageConvertor.view.ImageSelectActivity;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

/** Images to SVG through the converter screen, on a red PNG and a blue JPEG made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, so the traced shapes carry the colours
public class ImageSelectActivityTest {

	/**
	 * These colours are compared through near() wherever they pass through JPEG, since that
	 * encoding shifts channels slightly.
	 */
	private static final int RED = Color.rgb(220, 20, 20);
	private static final int BLUE = Color.rgb(20, 40, 220);

	/**
	 * Replaced in the recreation test so that the helpers act on the recreated instance.
	 */
	private ImageSelectActivity activity;
	private SvgFileOptionPreferences preferences;
	private File store;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(ImageSelectActivity.class).setup().get();
		preferences = SvgFileOptionPreferences.newInstance(activity);
		// Every test's converted SVGs are looked for directly inside this folder.
		store = new File(preferences.getStorePath());
	}

	@Test
	public void convertAllWritesColouredSvgsAndViewFolderOpensThem() throws Exception {
		addImages(image("red.png", RED, Bitmap.CompressFormat.PNG),
				image("blue.jpg", BLUE, Bitmap.CompressFormat.JPEG));

		RecyclerView grid = activity.findViewById(R.id.shared_files);
		// Red is compared exactly because PNG is lossless; blue only needs to be near because it
		// comes from a JPEG.
		waitFor(() -> grid.getChildCount() == 2 && previewColour(grid, 0) == RED
				&& near(previewColour(grid, 1), BLUE));

		// The menu's Convert opens this screen's own dialog (the slip sent it to the format popup)
		shadowOf(activity).clickMenuItem(R.id.convert_to_image);
		// The dialog shown by the menu item is the convert dialog that submit() confirms.
		AlertDialog convert = (AlertDialog) ShadowDialog.getLatestDialog();
		submit(convert);
		// The converting toast appears as soon as the dialog is submitted, before the background
		// work finishes.
		assertEquals(activity.getString(R.string.converting_files), ShadowToast.getTextOfLatestToast());
		// The wait ends once a newer dialog replaces the convert dialog, the one reporting that
		// conversion is done.
		waitFor(() -> ShadowDialog.getLatestDialog() != convert);

		List<File> svgs = svgFiles();
		assertEquals(2, svgs.size());
		// Fills from both files are pooled, so each colour only has to appear in some file.
		List<Integer> fills = new ArrayList<>();
		for (File svg : svgs) {
			fills.addAll(fills(new String(Files.readAllBytes(svg.toPath()))));
		}
		assertTrue(fills.stream().anyMatch(c -> near(c, RED)));
		assertTrue(fills.stream().anyMatch(c -> near(c, BLUE)));

		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		// The done dialog's positive button opens FileResultsActivity with the written files.
		submit(done);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileResultsActivity.class.getName(), view.getComponent().getClassName());
		ArrayList<Uri> results = view.getParcelableArrayListExtra("result_files");
		assertEquals(2, results.size());
		for (Uri uri : results) {
			// Every Uri handed to the folder view must be one of the SVGs found in the store
			// folder.
			assertTrue(svgs.contains(new File(uri.getPath())));
		}
		FileResultsActivity folder = Robolectric.buildActivity(FileResultsActivity.class, view).setup().get();
		RecyclerView list = folder.findViewById(R.id.result_list);
		assertEquals(2, list.getAdapter().getItemCount());
	}

	@Test
	public void convertOneFromMoreMenuWritesOne() throws Exception {
		addImages(image("red.png", RED, Bitmap.CompressFormat.PNG),
				image("blue.jpg", BLUE, Bitmap.CompressFormat.JPEG));
		RecyclerView grid = activity.findViewById(R.id.shared_files);

		// Child 1 is the blue JPEG, so the single conversion must produce only blue fills.
		grid.getChildAt(1).findViewById(R.id.moreButton).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener()
				.onMenuItemClick(popup.getMenu().findItem(R.id.action_convert_to_svg));
		AlertDialog convert = (AlertDialog) ShadowDialog.getLatestDialog();
		submit(convert);
		waitFor(() -> ShadowDialog.getLatestDialog() != convert);

		List<File> svgs = svgFiles();
		assertEquals(1, svgs.size());
		List<Integer> fills = fills(new String(Files.readAllBytes(svgs.get(0).toPath())));
		// allMatch, not anyMatch: no red shape may leak into the one converted file.
		assertTrue(fills.stream().allMatch(c -> near(c, BLUE)));
	}

	@Test
	public void badFactorsShowTheirToastAndConvertNothing() throws Exception {
		addImages(image("red.png", RED, Bitmap.CompressFormat.PNG));

		// Without gold the fields show the stored values, and those are what gets submitted
		preferences.setSvgConvertFactor(5f);
		Dialog convert = openConvertDialog();
		// A stored factor of 5 is rejected with the scale error toast.
		submit(convert);
		assertEquals(activity.getString(R.string.svg_convert_scale_error), ShadowToast.getTextOfLatestToast());

		// A purchase the test completes unlocks the fields, so a typed non-number reaches the check
		activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK)
				.build(), List.of(new Purchase("{\"purchaseState\":1}", "")));
		convert = openConvertDialog();
		EditText factor = convert.findViewById(R.id.convert_factor);
		// After the purchase update, the factor field is editable, so typed text reaches
		// validation.
		assertTrue(factor.isEnabled());
		factor.setText("abc");
		submit(convert);
		// Text that is not a number gives the invalid_number toast.
		assertEquals(activity.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());

		// Idling for 300 ms gives any conversion that did start time to write a file, so the empty
		// check below is meaningful.
		idleFor(300);
		assertTrue(svgFiles().isEmpty());
		// Neither rejected submit may overwrite the stored factor.
		assertEquals(5f, preferences.getSvgConvertFactor(), 0f);
	}

	@Test
	public void withoutGoldFieldsStayDisabledAndBuyLeavesThemDisabled() throws Exception {
		addImages(image("red.png", RED, Bitmap.CompressFormat.PNG));
		Dialog convert = openConvertDialog();
		assertLocked(convert);

		// Tapping buy closes the dialog, but with no purchase reported the gold flag stays false
		// and the fields stay locked.
		convert.findViewById(R.id.buy_gold).performClick();
		idleFor(300);
		assertFalse(convert.isShowing());
		assertFalse(preferences.getGoldApp());
		assertLocked(openConvertDialog());
	}

	@Test
	public void aSinglePickAsTheDataUriKeepsItsGrant() throws Exception {
		Uri red = image("red.png", RED, Bitmap.CompressFormat.PNG);
		activity.findViewById(R.id.add_file).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(red));
		assertEquals(red, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
	}

	@Test
	public void tapsOnARowBeingRemovedDoNothingAndPickedFilesSurviveRecreation() throws Exception {
		// This test needs its own controller for recreate(), so the field is replaced and the
		// helpers work on this instance.
		ActivityController<ImageSelectActivity> controller = Robolectric.buildActivity(ImageSelectActivity.class).setup();
		activity = controller.get();
		Uri red = image("red.png", RED, Bitmap.CompressFormat.PNG);
		addImages(red, image("blue.jpg", BLUE, Bitmap.CompressFormat.JPEG));
		// Row 1 is the blue JPEG; after it is deleted only the red row should remain.
		View row = ((RecyclerView) activity.findViewById(R.id.shared_files)).getChildAt(1);
		row.findViewById(R.id.moreButton).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
		row.findViewById(R.id.moreButton).performClick();
		row.findViewById(R.id.svg_preview).performClick();
		// The same popup instance shows that taps on the row being removed opened nothing.
		assertSame(popup, ShadowPopupMenu.getLatestPopupMenu());

		activity = controller.recreate().get();
		// Idling lets the recreated screen restore its rows before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView grid = activity.findViewById(R.id.shared_files);
		assertEquals(1, grid.getChildCount());
		grid.getChildAt(0).findViewById(R.id.svg_preview).performClick();
		// Tapping the remaining preview opens the viewer on the red file's Uri, proving that the
		// right file survived.
		assertEquals(red, shadowOf(activity).getNextStartedActivity().getData());
	}

	private static void submit(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click posted, such as the toast and the start of conversion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A locked dialog has both factor fields disabled and shows the gold purchase container.
	 */
	private void assertLocked(Dialog convert) {
		assertFalse(convert.findViewById(R.id.convert_factor).isEnabled());
		assertFalse(convert.findViewById(R.id.scale_factor).isEnabled());
		assertTrue(convert.findViewById(R.id.gold_item_container).isShown());
	}

	private Dialog openConvertDialog() {
		// The Convert button opens the screen's convert dialog, which then becomes the latest
		// dialog.
		activity.findViewById(R.id.convert_file).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Delivers the uris as the picker's multiple-selection result. */
	private void addImages(Uri... uris) {
		activity.findViewById(R.id.add_file).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		// As in a multi-selection result, the first uri seeds the ClipData and the rest become
		// extra items; at least one uri is required.
		ClipData clip = ClipData.newRawUri("", uris[0]);
		for (int i = 1; i < uris.length; i++) {
			clip.addItem(new ClipData.Item(uris[i]));
		}
		Intent data = new Intent();
		data.setClipData(clip);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
		// A 50 ms idle is enough for the rows to appear, even before their previews finish
		// loading.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// One row per delivered uri confirms that the screen took every file.
		assertEquals(uris.length, ((RecyclerView) activity.findViewById(R.id.shared_files)).getChildCount());
	}

	private Uri image(String name, int colour, Bitmap.CompressFormat format) throws Exception {
		// A 40 by 40 single-colour bitmap at quality 100, written to the app's external files
		// folder and returned as a file Uri.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = new File(activity.getExternalFilesDir(null), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 100, out);
		}
		return Uri.fromFile(file);
	}

	private List<File> svgFiles() {
		List<File> svgs = new ArrayList<>();
		File[] files = store.listFiles();
		// listFiles returns null when the folder does not exist, which is treated here as no SVGs.
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(".svg")) {
					// Every SVG in the store folder must follow the "SVG_file" naming, for example
					// "SVG_file42.svg".
					assertTrue(file.getName(), file.getName().matches("SVG_file[^.]+\\.svg"));
					svgs.add(file);
				}
			}
		}
		return svgs;
	}

	private static List<Integer> fills(String svg) {
		List<Integer> fills = new ArrayList<>();
		// Matches fills written as rgb(r,g,b) with no spaces and rebuilds each one as an opaque
		// colour int.
		Matcher m = Pattern.compile("fill=\"rgb\\((\\d+),(\\d+),(\\d+)\\)\"").matcher(svg);
		while (m.find()) {
			fills.add(Color.rgb(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3))));
		}
		// An SVG with no such fill fails here, so later colour checks never pass on an empty list.
		assertFalse(fills.isEmpty());
		return fills;
	}

	private static int previewColour(RecyclerView grid, int position) {
		Drawable drawable = ((ImageView) grid.getChildAt(position).findViewById(R.id.svg_preview)).getDrawable();
		// Returns 0 until Glide has set a BitmapDrawable, which keeps waitFor polling.
		if (!(drawable instanceof BitmapDrawable)) return 0;
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// OR-ing in 0xFF000000 forces full alpha, so the centre pixel compares against the opaque
		// constants: for example 0x00DC1414 becomes 0xFFDC1414, equal to RED.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0xFF000000;
	}

	/** JPEG shifts colours a little. */
	private static boolean near(int a, int b) {
		// Each channel must differ by less than 12: (220,20,20) against (214,25,22) passes, while
		// (220,20,20) against (200,20,20) does not.
		return Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.green(a) - Color.green(b)) < 12
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 12;
	}

	/** Conversion runs on Rx io and Glide threads, which post back to the main looper. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of a 20 ms clock advance plus a 20 ms sleep, about 20 seconds, before
		// the final assert fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static void idleFor(long millis) throws InterruptedException {
		// Advances in 20 ms steps, so 300 ms gives 15 rounds of clock advance and real sleep.
		for (long t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
