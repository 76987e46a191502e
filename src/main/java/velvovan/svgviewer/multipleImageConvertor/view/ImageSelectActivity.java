/*
 * Shows a grid of picked image Uris and converts them to SVG with factors the user enters.
 * onCreate injects the presenter, fills the list from saved state or the launching intent, and
 * wires the buttons, the grid, each row's popup and the document picker, whose results are added
 * to the adapter's list. That list is the shared state: adding, deleting, removing all and
 * converting each read or change it and then notify the adapter, and the empty placeholder follows
 * whether it is empty. Conversion goes through a dialog that checks the factors, saves them to
 * preferences and passes one Uri or the whole list to the presenter, whose callbacks show
 * progress, results or errors.
 */
package velvovan.svgviewer.multipleImageConvertor.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.svgviewer.R;
import velvovan.svgviewer.abstractClasses.BaseSvgViewerActivity;
import velvovan.svgviewer.application.SvgViewApplication;
import velvovan.svgviewer.fileExplorer.FileExplorerActivity;
import velvovan.svgviewer.fileExplorer.FileResultsActivity;
import velvovan.svgviewer.fileExplorer.OpenImageActivity;
import velvovan.svgviewer.fileExplorer.adapters.ResultFilesAdapter;
import velvovan.svgviewer.helpers.UtilFactory;
import velvovan.svgviewer.multipleImageConvertor.builder.DaggerImageConvertorComponent;
import velvovan.svgviewer.multipleImageConvertor.builder.ImageSelectModule;
import velvovan.svgviewer.multipleImageConvertor.presenter.ImageSelectPresenter;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import com.android.billingclient.api.Purchase;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ImageSelectActivity extends BaseSvgViewerActivity implements ImageSelectView {

	public static final String TAG = "ShowRecentFilesFragment";

	/**
	 * Key for both the launching intent extra and the saved instance state, so a restored screen
	 * reads the list its grid had.
	 */
	public static final String IMAGE_FILES = "imageFiles";

	/**
	 * Package-private rather than private so the members injector in this package can assign it
	 * directly.
	 */
	@Inject
	ImageSelectPresenter recentFilesPresenter;

	private Button exploreButton;

	private ProgressBar progress;

	private Button addFiles;

	private Button convertFiles;

	private View emptyList;

	private ResultFilesAdapter sharedFilesAdapter;

	/**
	 * The list read at creation. When it is non-empty it is the same object the adapter edits, so
	 * later changes to the grid show here too.
	 */
	private ArrayList<Uri> searchResults;

	private ActivityResultLauncher<Intent> pickFiles;

	private SvgFileOptionPreferences svgFileOptionPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SvgViewApplication application = ((SvgViewApplication) getApplication());
		// Injection runs before anything else, since the dialog and onDestroy call
		// recentFilesPresenter without checking it.
		DaggerImageConvertorComponent.builder().appComponent(application.getAppComponent())
				.imageSelectModule(new ImageSelectModule(this)).build().inject(this);

		setContentView(R.layout.multiple_image_select_files);
		svgFileOptionPreferences = SvgFileOptionPreferences.newInstance(this);
		// A fresh launch reads the intent extra. A recreated screen reads only the bundle written
		// by onSaveInstanceState and ignores the intent.
		if (savedInstanceState == null) {
			ArrayList<Uri> resultFiles =
					getIntent().getParcelableArrayListExtra(IMAGE_FILES);
			if (resultFiles == null || resultFiles.isEmpty()) {
				searchResults = new ArrayList<>();
			} else {
				searchResults = resultFiles;
			}
		} else {
			searchResults = savedInstanceState.getParcelableArrayList(IMAGE_FILES);
		}

		emptyList = findViewById(R.id.no_files_container);
		// The placeholder is shown by default and hidden at the end of onCreate only if the
		// starting list has items.
		emptyList.setVisibility(View.VISIBLE);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		exploreButton = findViewById(R.id.explore_button);
		exploreButton.setOnClickListener(v -> {
			startActivity(new Intent(this, FileExplorerActivity.class));
		});

		addFiles = findViewById(R.id.add_file);
		convertFiles = findViewById(R.id.convert_file);

		addFiles.setOnClickListener(v -> {
			addMultipleFiles();
		});
		convertFiles.setOnClickListener(v -> {
			// This guard stops the dialog from opening with nothing to convert. The options-menu
			// convert item reaches it through performClick.
			if (!sharedFilesAdapter.getSvgFiles().isEmpty()) {
				showConvertFilesPopup();
			} else {
				Toast.makeText(this, R.string.no_files_to_convert, Toast.LENGTH_SHORT).show();
			}
		});

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
		}

		progress = findViewById(R.id.progressBar);

		// A non-empty searchResults is given to the adapter as is, so both refer to one list. An
		// empty one is replaced by a new list.
		ArrayList<Uri> resultFiles =
				searchResults.isEmpty() ? new ArrayList<>() : searchResults;
		RecyclerView grid = findViewById(R.id.shared_files);
		int spanCount = getResources().getInteger(R.integer.files_column_span_size);
		GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		grid.setLayoutManager(layoutManager);
		sharedFilesAdapter = new ResultFilesAdapter(resultFiles);
		sharedFilesAdapter.setOnFileClickListener(v -> {
			// The cast requires the adapter to store an Integer position as the clicked view's
			// tag.
			int position = (int) v.getTag();
			// -1 (NO_POSITION) is a row that is being removed.
			if (position == RecyclerView.NO_POSITION) return;
			onGridFileSelected(sharedFilesAdapter.getSvgFiles().get(position));
		});
		grid.setAdapter(sharedFilesAdapter);
		sharedFilesAdapter.setOnMoreClickListener(v -> {
			int position = (int) v.getTag();
			if (position == RecyclerView.NO_POSITION) return;
			// The Uri is captured when the menu opens, and delete looks it up again by equality.
			// If rows shift before an item is chosen, the matching Uri is still the one removed.
			Uri selectedUri = sharedFilesAdapter.getSvgFiles().get(position);
			PopupMenu popup = new PopupMenu(this, v);
			Menu menu = popup.getMenu();
			popup.getMenuInflater().inflate(R.menu.svg_convert_select_file_more_actions, menu);
			popup.setOnMenuItemClickListener(item -> {
				int id = item.getItemId();
				if (id == R.id.action_delete) {
					deletePhoto(selectedUri);
					return true;
				} else if (id == R.id.action_convert_to_svg) {
					showConvertFilePopup(selectedUri);
					return true;
				}
				return false;
			});
			popup.show();
		});
		invalidateOptionsMenu();

		// registerForActivityResult has to be called before the activity is started, so the
		// launcher is created here rather than in addMultipleFiles.
		pickFiles = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						if (result.getData() != null) {
							// With EXTRA_ALLOW_MULTIPLE the picker can return its items in
							// ClipData. A result without ClipData goes to the single-Uri branch
							// below.
							ClipData clipData = result.getData().getClipData();
							if (clipData != null) {
								// select multiple files
								List<Uri> uris = new ArrayList<>();
								for (int i = 0; i < clipData.getItemCount(); i++) {
									ClipData.Item item = clipData.getItemAt(i);
									if (item.getUri() != null) {
										int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
												| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
										// Persisting the grant keeps access to each document after
										// this result, so rows restored later can still be opened
										// and converted.
										getContentResolver().takePersistableUriPermission(item.getUri(), takeFlags);
										// containsSvgFile returns true for a Uri not yet in the
										// grid. It checks only the grid's list, not Uris collected
										// earlier in this loop.
										if (containsSvgFile(item.getUri())) {
											uris.add(item.getUri());
										}
									}
								}
								// The new Uris are appended at the end in one batch, while a
								// single pick is inserted at the top.
								addSvgFiles(uris);
							} else {
								Uri uri = result.getData().getData();
								if (uri != null) {
									getContentResolver().takePersistableUriPermission(uri,
											Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
									addSvgFile(uri);
								}
							}
						}
					}

				}
		);

		if (!searchResults.isEmpty()) {
			emptyList.setVisibility(View.GONE);
		}
	}

	/**
	 * URLDecoder.decode(String, Charset) exists on Android only from API 33, so older versions
	 * show the stored path unchanged, percent escapes included.
	 */
	private String getDecode(String path) {
		String result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			result = URLDecoder.decode(path, StandardCharsets.UTF_8);
		} else {
			result = path;
		}
		return result;
	}

	public void addMultipleFiles() {
		// The action set here is replaced by ACTION_OPEN_DOCUMENT two lines down. Grants for
		// documents opened that way can be persisted in the result handler.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		String[] mimeTypes = new String[]{"image/png", "image/jpeg", "image/webp"};
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		pickFiles.launch(intent);
	}

	public void addSvgFiles(List<Uri> resultFiles) {
		// New Uris go after the current last row, and only that range is notified. For example, 3
		// rows plus 2 Uris gives start 3 and notifyItemRangeInserted(3, 2). An empty input leaves
		// the list as it is, and the placeholder just follows whether the list is empty.
		if (sharedFilesAdapter != null && !resultFiles.isEmpty()) {
			emptyList.setVisibility(View.GONE);
			int start = sharedFilesAdapter.getSvgFiles().size();
			sharedFilesAdapter.getSvgFiles().addAll(resultFiles);
			sharedFilesAdapter.notifyItemRangeInserted(start, resultFiles.size());
		} else {
			emptyList.setVisibility(sharedFilesAdapter == null || sharedFilesAdapter.getSvgFiles().isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	// Returns true when the uri is not in the list yet
	public boolean containsSvgFile(Uri uri) {
		boolean contained = false;
		// Compares string forms, so two Uri objects with the same text count as the same file.
		for (Uri file : (sharedFilesAdapter.getSvgFiles())) {
			if (file.toString().equals(uri.toString())) {
				contained = true;
				break;
			}
		}
		return !contained;
	}


	public void addSvgFile(Uri uri) {
		// A duplicate Uri is dropped without any message. A new one goes to index 0, so the latest
		// pick appears first.
		if (sharedFilesAdapter != null && containsSvgFile(uri)) {
			sharedFilesAdapter.getSvgFiles().add(0, uri);
			sharedFilesAdapter.notifyItemInserted(0);
			emptyList.setVisibility(View.GONE);
		}
	}

	public void showConvertFilesPopup() {
		convertFile(null);
	}

	public void showConvertFilePopup(Uri selectedUri) {
		convertFile(selectedUri);
	}

	/**
	 * A null uri converts every row, and a non-null one converts only that file. Both cases use
	 * the same dialog and checks.
	 */
	private void convertFile(Uri uri) {
		// Inflate the dialog layout
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.image_convert_popup, null);


		EditText convertFactorView = dialogView.findViewById(R.id.convert_factor);
		EditText scaleFactorView = dialogView.findViewById(R.id.scale_factor);
		TextView goldItemInfo = dialogView.findViewById(R.id.gold_item_info);
		View goldItemContainer = dialogView.findViewById(R.id.gold_item_container);
		Button byGoldButton = dialogView.findViewById(R.id.buy_gold);

		// Without the gold purchase both fields are disabled and the purchase box is shown, so the
		// values filled in from preferences are the ones submitted.
		boolean hasGoldItem = svgFileOptionPreferences.getGoldApp();
		if (hasGoldItem) {
			convertFactorView.setEnabled(true);
			scaleFactorView.setEnabled(true);
			goldItemContainer.setVisibility(View.GONE);

		} else {
			convertFactorView.setEnabled(false);
			scaleFactorView.setEnabled(false);
			goldItemContainer.setVisibility(View.VISIBLE);
		}

		goldItemInfo.setText(R.string.buy_convert_svg_info);

		// update values with preference values.
		convertFactorView.setText(String.valueOf(svgFileOptionPreferences.getSvgConvertFactor()));
		scaleFactorView.setText(String.valueOf(svgFileOptionPreferences.getImageScaleFactor()));

		// Build the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		builder.setTitle(R.string.convert_values_for_svg_to_image);
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
			dialog.dismiss();
		});
		builder.setPositiveButton(R.string.convert_svg, (dialog, which) -> {
			String convertFactor = convertFactorView.getText().toString();
			String scaleFactor = scaleFactorView.getText().toString();
			float convertFactorValue;
			float scaleFactorValue;
			// An empty or non-numeric field ends up here, and nothing is saved or converted.
			try {
				convertFactorValue = Float.parseFloat(convertFactor);
				scaleFactorValue = Float.parseFloat(scaleFactor);
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.invalid_number, Toast.LENGTH_SHORT).show();
				return;
			}
			// The accepted range is above 5 up to 100 inclusive: 5 is rejected, 5.5 and 100 pass,
			// and 100.5 fails. The scale factor is held to the same range next.
			if (convertFactorValue <= 5 || convertFactorValue > 100) {
				Toast.makeText(this, R.string.svg_convert_scale_error, Toast.LENGTH_SHORT).show();
				return;
			}
			if (scaleFactorValue <= 5 || scaleFactorValue > 100) {
				Toast.makeText(this, R.string.svg_convert_scale_error, Toast.LENGTH_SHORT).show();
				return;
			}
			// Both values are stored only after both checks pass, so a rejected entry never
			// overwrites the earlier preferences.
			svgFileOptionPreferences.setImageScaleFactor(scaleFactorValue);
			svgFileOptionPreferences.setSvgConvertFactor(convertFactorValue);
			Toast.makeText(this, getString(R.string.converting_files), Toast.LENGTH_SHORT).show();
			if (uri == null) {
				// convert
				convertAllSelectedFiles(scaleFactorValue, convertFactorValue);
			} else {
				recentFilesPresenter.generateImageFile(this, uri, scaleFactorValue, convertFactorValue);
			}
		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();

		// goldSkuDetails is inherited. When it or its one-time offer is missing, the button keeps
		// the text from its layout.
		if (goldSkuDetails != null && goldSkuDetails.getOneTimePurchaseOfferDetails() != null) {
			byGoldButton.setText(getString(R.string.purchase_string_with_price,
					goldSkuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()));
		}

		// Starts the purchase with the inherited details and closes the conversion dialog without
		// converting anything.
		byGoldButton.setOnClickListener(v -> {
			onStartPurchase(goldSkuDetails);
			alertDialog.cancel();
		});
	}

	/**
	 * Passes the adapter's list itself, not a copy, to the presenter.
	 */
	public void convertAllSelectedFiles(Float scaleFactorValue, Float convertFactorValue) {
		recentFilesPresenter.convertAllFiles(this,  sharedFilesAdapter.getSvgFiles(), scaleFactorValue,
				convertFactorValue);
	}

	public void onGridFileSelected(Uri uri) {
		if (uri != null) {
			Intent intent = new Intent(this, OpenImageActivity.class);
			intent.setData(uri);
			startActivity(intent);
		}
	}

	public void deletePhoto(Uri selectedUri) {
		// Finds the row by Uri.equals. A Uri that isn't found leaves the list as it is, but the
		// placeholder is still updated.
		int pos = getPositionByItemId(selectedUri);
		if (pos != -1) {
			sharedFilesAdapter.getSvgFiles().remove(pos);
			sharedFilesAdapter.notifyItemRemoved(pos);
		}
		if (sharedFilesAdapter == null || sharedFilesAdapter.getSvgFiles().isEmpty()) {
			emptyList.setVisibility(View.VISIBLE);
		} else {
			emptyList.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the index of the first item equal to uri, or -1. This uses Uri.equals, while
	 * containsSvgFile compares string forms.
	 */
	public int getPositionByItemId(Uri uri) {
		List<Uri> uris = sharedFilesAdapter.getSvgFiles();

		int n = uris.size();
		for (int i = 0; i < n; i++) {
			Uri currentUri = uris.get(i);

			if (currentUri.equals(uri)) {
				return i; // Found the uri at index i
			}
		}

		// uri not found in the list
		return -1; // Use a special value to indicate not found
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps repeated calls from adding the menu items twice.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_convert_items, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.convert_to_image) {
			// Goes through the button's listener, so the empty-list check and its toast apply here
			// too.
			convertFiles.performClick();
		} else if (id == R.id.action_add) {
			addMultipleFiles();
		} else if (id == R.id.remove_all) {
			if (!sharedFilesAdapter.getSvgFiles().isEmpty()) {
				// The size is taken before clear because notifyItemRangeRemoved needs the old
				// count: 4 rows give (0, 4).
				int sizeList = sharedFilesAdapter.getSvgFiles().size();
				sharedFilesAdapter.getSvgFiles().clear();
				sharedFilesAdapter.notifyItemRangeRemoved(0, sizeList);
			}
			emptyList.setVisibility(View.VISIBLE);
		} else if (id == android.R.id.home) {
			finish();
		}
		// Every branch then falls through to the superclass, so its handling of the same item also
		// runs.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tells the presenter the screen is going away, after the superclass's own teardown.
		recentFilesPresenter.onDestroy();

	}


	@Override
	public void onRecentListLoaded(List<Uri> searchResults) {
		// Loaded results fill the grid only when it is empty, so files passed in or picked earlier
		// are kept. The placeholder, however, follows the loaded list.
		if (sharedFilesAdapter.getSvgFiles().isEmpty()) {
			sharedFilesAdapter.getSvgFiles().clear();
			sharedFilesAdapter.getSvgFiles().addAll(searchResults);
			sharedFilesAdapter.notifyItemRangeInserted(0, searchResults.size());
		}
		emptyList.setVisibility(searchResults.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onOperationDoneSuccessfully(List<Uri> imageFiles, Boolean isSuccess) {
		// isSuccess is unboxed here, so it must not be null.
		if (isSuccess && !imageFiles.isEmpty()) {
			// The message shows the configured storage folder, decoded by getDecode for display.
			String path = svgFileOptionPreferences.getStorePath();
			String message = getString(R.string.saved_path_label) + "\n\n" + getDecode(path);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.files_were_converted);

			builder.setMessage(message);
			builder.setNegativeButton(android.R.string.ok, (dialog, which) -> {
				dialog.dismiss(); // Close the dialog
			});
			builder.setPositiveButton(R.string.view_folder, (dialog, which) -> {
				openResultActivity(imageFiles);
				// Close the dialog
				dialog.dismiss();
			});
			// Build and show the dialog
			AlertDialog dialog = builder.create();
			dialog.show();

		} else {
			UtilFactory.showErrorMessage(this, getString(R.string.error_converting), getString(R.string.error_title));
		}
	}


	@Override
	public void onError(Throwable t) {
		UtilFactory.showErrorMessage(this, getString(R.string.error_save_image), getString(R.string.error_title));
	}

	@Override
	public void updateUI(Purchase purchase) {
		// Do not call the super
	}

	@Override
	public void onLoadingStart() {
		// Shows progress and disables the three buttons until onLoadingEnd restores each one, so
		// none of them can start another action while work runs.
		progress.setVisibility(View.VISIBLE);
		exploreButton.setEnabled(false);
		addFiles.setEnabled(false);
		convertFiles.setEnabled(false);
	}

	@Override
	public void onLoadingEnd() {
		progress.setVisibility(View.GONE);
		exploreButton.setEnabled(true);
		addFiles.setEnabled(true);
		convertFiles.setEnabled(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The grid's list, stored under the key read back in onCreate when the bundle is not null.
		outState.putParcelableArrayList(IMAGE_FILES, sharedFilesAdapter.getSvgFiles());
	}

	public void openResultActivity(List<Uri> files) {
		Intent intent = new Intent(this, FileResultsActivity.class);
		// Pass the ArrayList of Uris to the target activity using an Extra
		intent.putParcelableArrayListExtra("result_files",
				new ArrayList<>(files));
		// Start the target activity
		startActivity(intent);
	}

}
