/*
 * Screen that collects SVG documents into a grid so the user can add, remove, sort and open them,
 * and then convert them in one batch through the presenter. The starting list comes from the
 * SEARCH_FILES intent extra on a fresh start, from the saved state after recreation, or else from
 * the presenter's recent-files load. The adapter's list is the shared state: every add, remove,
 * sort and load changes it directly and then sends the matching notify call. Picked files are also
 * written to the recent-files store through svgDao. The presenter reports back through the
 * MultipleSelectView callbacks for loading, results and errors.
 */
package velvovan.svgviewer.multipleConverter.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.svgviewer.DatabaseUtil.SvgDao;
import velvovan.svgviewer.R;
import velvovan.svgviewer.abstractClasses.BaseSvgViewerActivity;
import velvovan.svgviewer.appAdapters.SharedFilesAdapter;
import velvovan.svgviewer.appDialogs.FilterDialogFragment;
import velvovan.svgviewer.application.SvgViewApplication;
import velvovan.svgviewer.fileExplorer.FileExplorerActivity;
import velvovan.svgviewer.fileExplorer.FileResultsActivity;
import velvovan.svgviewer.helpers.UtilFactory;
import velvovan.svgviewer.mainView.views.MainActivity;
import velvovan.svgviewer.model.SvgFile;
import velvovan.svgviewer.multipleConverter.builder.DaggerMultipleSelectComponent;
import velvovan.svgviewer.multipleConverter.builder.MultipleSelectModule;
import velvovan.svgviewer.multipleConverter.presenter.MultipleSelectPresenter;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import com.android.billingclient.api.Purchase;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * Implements MultipleSelectView so the presenter built from MultipleSelectModule(this) can call
 * back into this screen.
 */
public class MultipleSelectActivity extends BaseSvgViewerActivity implements FilterDialogFragment.OnFilterSelectedListener,
        MultipleSelectView {

    /**
     * Both fields are null until the injection in onCreate runs, so nothing may use them before
     * that point.
     */
    @Inject MultipleSelectPresenter recentFilesPresenter;
    @Inject SvgDao svgDao;

    public static final String TAG = "ShowRecentFilesFragment";
    /**
     * Same key for the incoming intent extra and for the saved-state bundle, so both paths restore
     * the list the same way.
     */
    public static final String SEARCH_FILES = "searchFiles";
    /**
     * Initial list for the grid; it is passed to the adapter only when non-empty, and it decides
     * whether recent files are loaded.
     */
    private ArrayList<SvgFile> searchResults;
    private View emptyList;
    private SharedFilesAdapter sharedFilesAdapter;
    private SvgFileOptionPreferences svgFileOptionPreferences;
    private ProgressBar progress;
    private Button exploreButton;
    private Button addFiles;
    private Button convertFiles;
    /**
     * Registered during onCreate, as the Activity Result API requires registration before the
     * activity is started; launched by addMultipleFiles.
     */
    private ActivityResultLauncher<Intent> pickFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SvgViewApplication application = ((SvgViewApplication) getApplication());
        // Injection has to come before loadRecentFiles near the end of onCreate and before any
        // presenter callback.
        DaggerMultipleSelectComponent.builder()
                .appComponent(application.getAppComponent())
                .multipleSelectModule(new MultipleSelectModule(this))
                .build()
                .inject(this);
        setContentView(R.layout.multiple_select_files);
        svgFileOptionPreferences = SvgFileOptionPreferences.newInstance(this);

        // A fresh start takes the list from the SEARCH_FILES extra. A recreation takes it from the
        // saved state written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            ArrayList<SvgFile> intentSvgFileList = intent.getParcelableArrayListExtra(SEARCH_FILES);
            if (intentSvgFileList != null && !intentSvgFileList.isEmpty()) {
                searchResults = intentSvgFileList;
            } else {
                searchResults = new ArrayList<>();
            }
        } else {
            // After recreation this holds whatever the adapter held at save time, which may be an
            // empty list.
            searchResults = savedInstanceState.getParcelableArrayList(SEARCH_FILES);
        }

        emptyList = findViewById(R.id.no_files_container);
        // Visible by default; it is hidden below when there are starting items, or later once
        // items are added or loaded.
        emptyList.setVisibility(View.VISIBLE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        exploreButton = findViewById(R.id.explore_button);
        exploreButton.setOnClickListener(view -> startActivity(new Intent(MultipleSelectActivity.this,
                FileExplorerActivity.class)));

        addFiles = findViewById(R.id.add_file);
        convertFiles = findViewById(R.id.convert_file);

        addFiles.setOnClickListener(view -> addMultipleFiles());

        convertFiles.setOnClickListener(v -> {
            // With no files a toast is shown instead of the conversion popup.
            if (!(sharedFilesAdapter.getSvgFiles().isEmpty())) {
                showConvertPopup();
            } else {
                Toast.makeText(MultipleSelectActivity.this, R.string.no_files_to_convert, Toast.LENGTH_SHORT).show();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
        }

        progress = findViewById(R.id.progressBar);

        // The adapter gets searchResults only when it has entries; otherwise it starts from a new
        // empty list.
        ArrayList<SvgFile> svgFileList = new ArrayList<>();
        if (!searchResults.isEmpty()) {
            svgFileList = searchResults;
        }

        RecyclerView sharedFilesRecyclerView = findViewById(R.id.shared_files);
        // The column count comes from a resource, so it can differ between configurations.
        int spanCount = getResources().getInteger(R.integer.files_column_span_size);
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        sharedFilesRecyclerView.setLayoutManager(layoutManager);
        sharedFilesAdapter = new SharedFilesAdapter(svgFileList, UtilFactory.getSVGRequestBuilder(this));

        sharedFilesAdapter.setOnFileClickListener(v -> {
            // The view tag must hold the item's adapter position as an Integer; it is -1
            // (NO_POSITION) for a row that is being removed.
            int position = (int) v.getTag();
            if (position == RecyclerView.NO_POSITION) return;
            onGridFileSelected(sharedFilesAdapter.getSvgFiles().get(position).getOriginalUri());
        });

        sharedFilesRecyclerView.setAdapter(sharedFilesAdapter);

        sharedFilesAdapter.setOnMoreClickListener(v -> {
            // Uses the same position-tag rule as the click listener above.
            int position = (int) v.getTag();
            if (position == RecyclerView.NO_POSITION) return;
            // The file object is captured at tap time, and deletePhoto finds it again by identity
            // because its position may have changed before the menu item is chosen.
            SvgFile svgFile = sharedFilesAdapter.getSvgFiles().get(position);
            PopupMenu popup = new PopupMenu(this, v);
            //Inflating the Popup using xml file
            Menu menu = popup.getMenu();
            popup.getMenuInflater().inflate(R.menu.select_file_more_actions, menu);
            popup.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
                if (itemId == R.id.action_delete) {
                    deletePhoto(svgFile);
                    return true;
                } else if (itemId == R.id.action_convert_to_image) {
                    showConvertPopup(svgFile);
                    return true;
                } else {
                    return false;
                }
            });
            popup.show();
        });
        // Requests a rebuild of the options menu, which runs onCreateOptionsMenu.
        invalidateOptionsMenu();

        pickFiles = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker or an empty result leaves the list unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        ClipData clipData = result.getData().getClipData();
                        // Several picked documents arrive as ClipData; a single pick arrives
                        // through getData in the else branch.
                        if (clipData != null) {
                            List<SvgFile> svgFiles = new ArrayList<>();
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                if (item.getUri() != null) {
                                    // The persistable permission is taken before the duplicate
                                    // check, so access survives restarts and the stored recent
                                    // URIs can be reopened later.
                                    this.getContentResolver().takePersistableUriPermission(item.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    // containsSvgFile returns true when the uri is not in the list yet
                                    if(containsSvgFile(item.getUri())) {
                                        // Each new entry uses the URI string as its first field
                                        // and the current time as its date.
                                        svgFiles.add(new SvgFile(item.getUri().toString(), item.getUri(), null, new Date()));
                                    }
                                }
                            }
                            // Called even when every pick was a duplicate; addSvgFiles then only
                            // refreshes the empty view.
                            addSvgFiles(svgFiles);
                        } else {
                            Uri uri = result.getData().getData();
                            if (uri != null) {
                                this.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                // A single pick is inserted at the top of the grid, while multiple
                                // picks are appended at the end.
                                addSvgFile(uri);
                            }
                        }
                    }
                });

        // Recent files load only on a fresh start with no starting list; after a recreation with
        // an empty list nothing is loaded.
        if (!searchResults.isEmpty()) {
            emptyList.setVisibility(View.GONE);
        } else if (savedInstanceState == null) {
            recentFilesPresenter.loadRecentFiles();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the adapter's current list so onCreate can restore it after recreation.
        savedInstanceState.putParcelableArrayList(SEARCH_FILES, sharedFilesAdapter.getSvgFiles());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recentFilesPresenter.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first stops items from being added twice when the menu is built again.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_recent_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_filter) {
            showFilterDialog();
            return true;
        } else if (itemId == R.id.convert_to_image) {
            // Goes through the button so the empty-list check and the popup are reused.
            convertFiles.performClick();
        } else if (itemId == R.id.action_add) {
            addMultipleFiles();
        } else if (itemId == R.id.remove_all) {
            if (!(sharedFilesAdapter.getSvgFiles().isEmpty())) {
                // The size is read before clearing because notifyItemRangeRemoved needs the number
                // of rows removed; for example, 3 items give the range starting at 0 with count 3.
                int size = sharedFilesAdapter.getSvgFiles().size();
                sharedFilesAdapter.getSvgFiles().clear();
                sharedFilesAdapter.notifyItemRangeRemoved(0, size);
            }
            emptyList.setVisibility(View.VISIBLE);
        } else if (itemId == android.R.id.home) {
            finish();
        }
        // Every branch except the filter item falls through and returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    public void showFilterDialog() {
        DialogFragment dialogFragment = new FilterDialogFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        dialogFragment.show(fragmentManager, "FilterDialogFragment");
    }

    public boolean containsSvgFile(Uri uri) {
        boolean isFound = false;
        for (SvgFile item : sharedFilesAdapter.getSvgFiles()) {
            if (item.getOriginalUri() != null && item.getOriginalUri().toString().equals(uri.toString())) {
                isFound = true;
                break;
            }
        }

        return !isFound;
    }

    public void addMultipleFiles() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // setFlags replaces all flags, and the action is then switched to ACTION_OPEN_DOCUMENT,
        // whose URIs can be made persistable in the result handler.
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/svg+xml");
        pickFiles.launch(intent);
    }

    public void addSvgFiles(List<SvgFile> svgFiles) {
        // Empty input, or a missing adapter, only refreshes the empty view and stores nothing.
        if (svgFiles.isEmpty() || sharedFilesAdapter == null) {
            emptyList.setVisibility(sharedFilesAdapter == null || sharedFilesAdapter.getSvgFiles().isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            emptyList.setVisibility(View.GONE);
            sharedFilesAdapter.getSvgFiles().addAll(svgFiles);
            // The insert start is the new size minus the added count; with 2 existing and 3 added,
            // rows 2 to 4 are inserted.
            sharedFilesAdapter.notifyItemRangeInserted(sharedFilesAdapter.getSvgFiles().size() - svgFiles.size(), svgFiles.size());
            // Records the same SvgFile objects in the recent-files store.
            addToRecentFiles(svgFiles, svgFileOptionPreferences);
        }
    }

    public void addSvgFile(Uri uri) {
        if (sharedFilesAdapter != null) {
            // True means the URI is not yet in the grid; a duplicate is ignored and nothing is
            // saved.
            if (containsSvgFile(uri)) {
                SvgFile newSvgFile  = new SvgFile(uri.toString(), uri, null, new Date());
                sharedFilesAdapter.getSvgFiles().add(0, newSvgFile);
                sharedFilesAdapter.notifyItemInserted(0);
                emptyList.setVisibility(View.GONE);
                // Unlike addSvgFiles, this stores a fresh entry that holds only the URI.
                saveUri(uri, svgFileOptionPreferences);
            }
        }
    }

    /**
     * The Charset overload of URLDecoder.decode is only called on API 33 and above; older versions
     * return the path still percent-encoded.
     */
    private String getDecode(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return URLDecoder.decode(path, StandardCharsets.UTF_8);
        } else {
            return path;
        }
    }

    /**
     * Maps the stored index 0 to 4 to a format name, and any other value keeps "png"; for example,
     * 3 gives "webp".
     */
    private String getFormat() {
        //User selected format
        String format = "png";
        int optionSelectedFormat = svgFileOptionPreferences.getSelectedFormat();
        if (optionSelectedFormat == 0) {
            format = "png";
        } else if (optionSelectedFormat == 1) {
            format = "jpeg";
        } else if (optionSelectedFormat == 2) {
            format = "pdf";
        } else if (optionSelectedFormat == 3) {
            format = "webp";
        } else if (optionSelectedFormat == 4) {
            format = "svg";
        }
        return format;
    }

    @Override
    public void convertFiles(SvgFile svgFile) {
        String format = getFormat();
        // Converts one file; the presenter reports progress, success and errors through the view
        // callbacks.
        recentFilesPresenter.generateImageFile(this, svgFile, format);
    }

    @Override
    public void convertFiles() {
        String format = getFormat();
        convertAllSelectedFiles(format);
    }

    public void convertAllSelectedFiles(String format) {
        // Hands over the adapter's list itself, in its current display order.
        recentFilesPresenter.convertAllFiles(this, sharedFilesAdapter.getSvgFiles(), format);
    }

    /**
     * Adds each file not already in the store (matched by SvgFile.equals), giving it the current
     * time if it has no date, and drops the entry at index 0 when the stored count is already
     * above the limit.
     */
    public void addToRecentFiles(List<SvgFile> svgFiles, SvgFileOptionPreferences svgFileOptionPreferences) {
        int maxNumberOfRecentFiles = svgFileOptionPreferences.getNumberOfRecentFiles();
        // blockingFirst waits on the calling thread for the DAO's first emission, so this runs
        // synchronously inside the picker callback.
        List<SvgFile> recentFiles = svgDao.getRecentFiles().blockingFirst();
        for (SvgFile svgFile : svgFiles) {
            if (!recentFiles.contains(svgFile)) {
                if (svgFile.getCreatedAt() == null) {
                    svgFile.setCreatedAt(new Date());
                }
                if (recentFiles.size() > maxNumberOfRecentFiles) {
                    //Remove the first
                    recentFiles.remove(0);
                }
                recentFiles.add(svgFile);
            }
        }
        // The whole list is written back, even when nothing was added.
        svgDao.createImageList(recentFiles);
    }

    public void saveUri(Uri uri, SvgFileOptionPreferences svgFileOptionPreferences) {
        int maxNumberOfRecentFiles = svgFileOptionPreferences.getNumberOfRecentFiles();
        List<SvgFile> recentFiles = svgDao.getRecentFiles().blockingFirst();
        // Probe entry holding only the URI; its match against stored entries relies on
        // SvgFile.equals.
        SvgFile svgFile = new SvgFile();
        svgFile.setOriginalUri(uri);
        if (!recentFiles.contains(svgFile)) {
            svgFile.setCreatedAt(new Date());
            if (recentFiles.size() > maxNumberOfRecentFiles) {
                //Remove the first
                recentFiles.remove(0);
            }
            recentFiles.add(svgFile);
        }
        svgDao.createImageList(recentFiles);
    }

    public void sortRecentFiles() {

        // Sorts the adapter's list in place, then redraws every row rather than animating moves.
        ArrayList<SvgFile> data = sharedFilesAdapter.getSvgFiles();
        // mAscComparator compares s2 to s1, so a true preference puts the latest createdAt first.
        if (svgFileOptionPreferences.getAscFilter()) {
            Collections.sort(data, mAscComparator);
        } else {
            Collections.sort(data, mDescComparator);
        }
        sharedFilesAdapter.notifyItemRangeChanged(0, sharedFilesAdapter.getSvgFiles().size());
    }

    @Override
    public void onFilterSelected(boolean isDesc) {
        // Re-sorts using the stored order preference.
        sortRecentFiles();
    }

    /**
     * When either date is null the two entries compare as equal.
     */
    Comparator<SvgFile> mAscComparator = (s1, s2) -> {
        if (s1.getCreatedAt() != null && s2.getCreatedAt() != null) {
            return s2.getCreatedAt().compareTo(s1.getCreatedAt());
        }
        return 0;
    };

    Comparator<SvgFile> mDescComparator = (s1, s2) -> {
        if (s1.getCreatedAt() != null && s2.getCreatedAt() != null) {
            return s1.getCreatedAt().compareTo(s2.getCreatedAt());
        }
        return 0;
    };

    /**
     * Removes the item only if it matches an entry. The empty view is refreshed either way.
     */
    public void deletePhoto(final SvgFile svgFile) {
        // Looks the position up again because the list may have changed since the file was
        // captured.
        int position = getPositionByItemId(svgFile);
        if (position != -1) {
            sharedFilesAdapter.getSvgFiles().remove(position);
            sharedFilesAdapter.notifyItemRemoved(position);
        }
        if (sharedFilesAdapter == null || sharedFilesAdapter.getSvgFiles().isEmpty()) {
            emptyList.setVisibility(View.VISIBLE);
        } else {
            emptyList.setVisibility(View.GONE);
        }
    }

    /**
     * Matches on id equality, or for an entry without an id (a recent file stored with only its
     * URI) on SvgFile.equals. Returns -1 when nothing matches.
     */
    public int getPositionByItemId(SvgFile svgFile) {
        List<SvgFile> svgFiles = sharedFilesAdapter.getSvgFiles();

        for (int index = 0; index < svgFiles.size(); index++) {
            SvgFile item = svgFiles.get(index);
            // Entries that have an id match by id; for example, an entry with id 5 matches any
            // file with id 5, whatever its URI.
            if (item.getId() != null ? item.getId().equals(svgFile.getId()) : item.equals(svgFile)) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public void onRecentListLoaded(List<SvgFile> data) {
        // The load fills the grid only when it is still empty, so files picked before the load
        // finished are not replaced; data is sorted in place before it is added.
        if (sharedFilesAdapter.getSvgFiles().isEmpty()) {
            if (svgFileOptionPreferences.getAscFilter()) {
                Collections.sort(data, mAscComparator);
            } else {
                Collections.sort(data, mDescComparator);
            }
            sharedFilesAdapter.getSvgFiles().clear();
            sharedFilesAdapter.getSvgFiles().addAll(data);
            sharedFilesAdapter.notifyItemRangeInserted(0, data.size());
        }
        emptyList.setVisibility(sharedFilesAdapter.getSvgFiles().isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(Throwable e) {
        // Shows the same save-error message whatever the throwable is.
        UtilFactory.showErrorMessage(this, getString(R.string.error_save_image), getString(R.string.error_title));
    }

    @Override
    public void onLoadingStart() {
        // Disabling the three buttons keeps the user from starting another pick or conversion
        // while work is running.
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
    public void onOperationDoneSuccessfully(List<Uri> savedFilesUri) {
        // The dialog shows the configured store path; the saved URIs are only used if the user
        // opens the results screen.
        String path = svgFileOptionPreferences.getStorePath();
        String message = getString(R.string.saved_path_label) + "\n\n" + getDecode(path);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.files_were_converted);
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.view_folder, (dialog, which) -> {
            openResultActivity(savedFilesUri);
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void openResultActivity(List<Uri> savedFilesUri) {
        Intent intent = new Intent(this, FileResultsActivity.class);
        // Wrapped in a new ArrayList because putParcelableArrayListExtra needs an ArrayList.
        intent.putParcelableArrayListExtra("result_files", new ArrayList<>(savedFilesUri));
        startActivity(intent);
    }

    @Override
    public void updateUI(@Nullable Purchase purchase) {
        //Not used
    }

    public void onGridFileSelected(Uri uri) {
        if (uri != null) {
            //Start a new activity after click photo list
            Intent intent = new Intent(this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("show_back_button", true);
            intent.setData(uri);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}
