/*
 * A dialog that lets the user browse device storage and hand chosen paths to a
 * DialogSelectionListener. onCreate binds the views and listeners, then calls initializeDirectory
 * for the first listing. Each later move (up and back buttons, the back key, tapping a folder,
 * choosing a memory card, swipe refresh) lists a directory through Utility.prepareFileListEntries
 * with the ExtensionFilter, refills the adapter's list in place, and updates currentUri and the
 * path label. currentUri is the state shared by every navigation path; it is saved and restored
 * across recreation, and marked files live in the static MarkedItemList, which dismiss clears.
 */
package com.velvovan.custom.filepicker.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovan.custom.filepicker.R;
import com.velvovan.custom.filepicker.controller.DialogSelectionListener;
import com.velvovan.custom.filepicker.controller.NotifyItemChecked;
import com.velvovan.custom.filepicker.controller.adapters.FileListAdapter;
import com.velvovan.custom.filepicker.model.DialogProperties;
import com.velvovan.custom.filepicker.model.FileListItem;
import com.velvovan.custom.filepicker.model.MarkedItemList;
import com.velvovan.custom.filepicker.preferences.FileExplorerPreferences;
import com.velvovan.custom.filepicker.utils.ExtensionFilter;
import com.velvovan.custom.filepicker.utils.FileNameUtils;
import com.velvovan.custom.filepicker.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnRefreshListener so that the swipe gesture reloads the directory named by
 * currentUri.
 */
public class FilePickerDialog extends Dialog implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code passed to requestPermissions in show(); the Activity, not this dialog, receives
     * the permission result.
     */
    private static final int EXTERNAL_READ_PERMISSION_GRANT = 112;
    /**
     * Bundle key under which onSaveInstanceState stores currentUri and onCreate reads it back.
     */
    private static final String CURRENT_URI = "current_uri";

    /**
     * Both layout managers are built once in onCreate and swapped on the RecyclerView by
     * setGridOrListView instead of being recreated.
     */
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private DialogProperties properties;
    private RecyclerView listView;
    private Button select;
    private TextView currentPathLabel;
    private View noFilesContainer;
    private DialogSelectionListener callbacks;
    private ExtensionFilter filter;
    private String currentUri; //current directory path
    /**
     * Kept for resources and toasts, and cast to Activity in show(), so show() needs an Activity
     * context when it requests permission.
     */
    private Context context;
    private FileListAdapter fileListAdapter;
    /**
     * Persists the grid/list choice, the default-path flag and the preselected storage path
     * between dialog instances.
     */
    private FileExplorerPreferences fileExplorerPreferences;
    private ImageButton listViewType;
    private SwipeRefreshLayout swipeRefreshLayout;


    /**
     * @param context current context
     */
    FilePickerDialog(Context context) {
        // Uses the platform default dialog theme and a fresh DialogProperties, so filtering
        // follows whatever defaults that class sets.
        super(context);
        this.context = context;
        properties = new DialogProperties();
        filter = new ExtensionFilter(properties);
    }

    /**
     * The boolean is never read; choosing this overload only switches the theme to R.style.Dialog
     * instead of R.style.DialogTheme.
     */
    public FilePickerDialog(Context context, DialogProperties properties, boolean selectFilesStyle) {
        super(context, R.style.Dialog);
        this.context = context;
        this.properties = properties;
        filter = new ExtensionFilter(properties);
    }

    /**
     * @param context    current context
     * @param properties properties for dialog
     */
    public FilePickerDialog(Context context, DialogProperties properties) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.properties = properties;
        filter = new ExtensionFilter(properties);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh start, so currentUri stays null and initializeDirectory
        // picks the start directory itself.
        if (savedInstanceState == null) {
            currentUri = null;
        } else {
            currentUri = savedInstanceState.getString(CURRENT_URI);
        }

        // no-frame
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView; Android throws if a window feature
        // is requested after content is added.
        setContentView(R.layout.dialog_main);

        fileExplorerPreferences = FileExplorerPreferences.newInstance(getContext());
        //allocate linear layout manager
        linearLayoutManager = new LinearLayoutManager(getContext());
        //allocate grid layout manager
        int spanCount = getContext().getResources().getInteger(R.integer.file_explorer_column_span_size);
        // The column count comes from a resource, so it can differ per screen configuration.
        gridLayoutManager = new GridLayoutManager(getContext(), spanCount);

        listView = (RecyclerView) findViewById(R.id.fileList);
        select = (Button) findViewById(R.id.select);
        currentPathLabel = (TextView) findViewById(R.id.dir_path);
        listViewType = (ImageButton) findViewById(R.id.list_view);
        noFilesContainer = findViewById(R.id.empty_file_list);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        //initialize info buttons
        View upButton = findViewById(R.id.up_action);
        final Button cancelButton = (Button) findViewById(R.id.cancel);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToUpLocation();
            }
        });
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    // With selection_type 1 the current directory itself is returned as a
                    // one-element list, and marked items are ignored.
                    if (properties.selection_type == 1) {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(currentUri);
                        callbacks.onSelectedFilePaths(list);
                    } else {
                        callbacks.onSelectedFilePaths(MarkedItemList.getSelectedPaths());
                    }
                }

                // The selection is read before dismiss runs, because dismiss clears
                // MarkedItemList.
                FilePickerDialog.this.dismiss();

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilePickerDialog.this.dismiss();

            }
        });

        //back button
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToUpLocation();
            }
        });

        fileListAdapter = new FileListAdapter(new ArrayList<FileListItem>(), context, properties, fileExplorerPreferences.getSelectFileGridLayout());
        fileListAdapter.setNotifyItemCheckedListener(new NotifyItemChecked() {
            @Override
            public void notifyCheckBoxIsClicked() {
                // For example, with 3 marked files the button reads the label followed by " (3) ";
                // with none it shows the plain label.
                int fileCount = MarkedItemList.getFileCount();
                if (fileCount == 0) {
                    select.setText(context.getResources().getString(R.string.choose_button_label));
                } else {
                    String fileDesc = context.getResources().getString(R.string.choose_button_label) + " (" + fileCount + ") ";
                    select.setText(fileDesc);
                }

                //check if single file selection
                if (properties.selection_mode == 0) {
                    fileListAdapter.notifyDataSetChanged();
                }
            }
        });
        // The starting layout comes from the saved preference, the same flag the adapter received
        // in its constructor, so rows and manager agree.
        if (fileExplorerPreferences.getSelectFileGridLayout())
            listView.setLayoutManager(gridLayoutManager);
        else
            listView.setLayoutManager(linearLayoutManager);
        listView.setAdapter(fileListAdapter);
        fileListAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter puts each row's position in its view tag; the cast unboxes it to an
                // int.
                int position = (int) view.getTag();
                onItemClicked(position);
            }
        });
        listViewType.setImageResource(fileExplorerPreferences.getSelectFileGridLayout() ? R.drawable.ic_view_grid : R.drawable.ic_view_list);
        listViewType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setGridOrListView();
            }
        });
        findViewById(R.id.memory_card_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMemoryCard();
            }
        });
        // The first listing is loaded last, once the adapter and every listener exist.
        initializeDirectory();

    }

    /**
     * Shows the empty placeholder over the list when the current directory has no entries after
     * filtering.
     */
    public void setEmptyScreenVisible(boolean empty) {
        noFilesContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Flips the stored preference first and then reads it back, so the manager, adapter grid type
     * and toggle icon all follow the new value.
     */
    public void setGridOrListView() {
        fileExplorerPreferences.setSelectFileGridListView(!fileExplorerPreferences.getSelectFileGridLayout());
        if (listView != null) {
            if (fileExplorerPreferences.getSelectFileGridLayout())
                listView.setLayoutManager(gridLayoutManager);
            else {
                listView.setLayoutManager(linearLayoutManager);
                // Scroll listeners are dropped only when switching to the linear layout.
                listView.clearOnScrollListeners();
            }
            fileListAdapter.setGridType(fileExplorerPreferences.getSelectFileGridLayout());
            fileListAdapter.notifyDataSetChanged();
            listViewType.setImageResource(fileExplorerPreferences.getSelectFileGridLayout() ? R.drawable.ic_view_grid : R.drawable.ic_view_list);
        }
    }

    @NonNull
    @Override
    public Bundle onSaveInstanceState() {
        // Adds currentUri to the dialog state so a recreated dialog reopens the same directory.
        Bundle state = super.onSaveInstanceState();
        state.putString(CURRENT_URI, currentUri);
        return state;
    }

    public void initializeDirectory() {
        // Resets the select button to its plain label, without any file count.
        select.setText(context.getResources().getString(R.string.choose_button_label));
        // Without storage permission nothing is listed and the adapter keeps whatever it held.
        if (Utility.checkStorageAccessPermissions(context)) {
            File file;
            // Start directory order: the directory restored in onCreate, if any. Else, with the
            // default-path option, external storage if it is mounted (read-only counts), otherwise
            // properties.root. Without it, the preselected path, falling back to external storage
            // if that path does not exist.
            if (currentUri != null) {
                file = new File(currentUri);
            } else if (fileExplorerPreferences.useDefaultFilePath()) {
                if (isExternalStorageReadable()) {
                    file = Environment.getExternalStorageDirectory();
                } else {
                    // Builds a new File from the absolute path rather than reusing properties.root
                    // directly.
                    file = new File(properties.root.getAbsolutePath());
                }
            } else {
                file = new File(fileExplorerPreferences.getPreselectedPath());
                if (!file.exists())
                    file = Environment.getExternalStorageDirectory();
            }

            currentPathLabel.setText(file.getAbsolutePath());
            // currentUri always holds the absolute form, which the up, back and refresh paths
            // later pass to new File.
            currentUri = file.getAbsolutePath();

            ArrayList<FileListItem> file_list = Utility.prepareFileListEntries(file, filter);
            // A null listing is shown as an empty directory here, while moveToUpLocation and
            // onBackPressed treat null as a failure.
            if (file_list == null)
                file_list = new ArrayList<>();

            // The adapter's own list is cleared and refilled rather than replaced, so the adapter
            // keeps the same list object before notifyDataSetChanged.
            fileListAdapter.getListItem().clear();
            fileListAdapter.getListItem().addAll(file_list);
            fileListAdapter.notifyDataSetChanged();
            setEmptyScreenVisible(fileListAdapter.getListItem().isEmpty());
        }
    }

    /* Checks if external storage is available for read */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Both a read-write and a read-only mount count as readable.
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }


    private void moveToUpLocation() {
        // With a null or empty currentUri nothing happens. At a root such as "/" getParentFile
        // returns null and a toast is shown; if the parent cannot be listed, currentUri and the
        // view are left unchanged.
        if (!TextUtils.isEmpty(currentUri)) {
            File file = new File(currentUri);
            file = file.getParentFile();
            if (file != null) {
                ArrayList<FileListItem> file_list = Utility.prepareFileListEntries(file, filter);
                if (file_list != null) {
                    currentPathLabel.setText(file.getAbsolutePath());
                    currentUri = file.getAbsolutePath();
                    fileListAdapter.getListItem().clear();
                    fileListAdapter.getListItem().addAll(file_list);
                    fileListAdapter.notifyDataSetChanged();
                    setEmptyScreenVisible(fileListAdapter.getListItem().isEmpty());
                } else {
                    Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void openPath(String path) {
        File file = new File(path);

        // The empty check comes first; an empty or nonexistent path only shows a toast and keeps
        // the current directory.
        if (!TextUtils.isEmpty(path) && file.exists()) {
            // currentUri changes as soon as the path exists, even if its listing comes back null
            // and is shown as empty.
            currentUri = file.getAbsolutePath();

            ArrayList<FileListItem> file_list = Utility.prepareFileListEntries(file, filter);
            if (file_list == null)
                file_list = new ArrayList<>();


            currentPathLabel.setText(file.getAbsolutePath());
            fileListAdapter.getListItem().clear();
            fileListAdapter.getListItem().addAll(file_list);
            fileListAdapter.notifyDataSetChanged();
            setEmptyScreenVisible(fileListAdapter.getListItem().isEmpty());
        } else {
            Toast.makeText(getContext(), R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
        }
    }

    private void onItemClicked(int position) {
        // Ignores positions past the end of the list, for example a click on a row the list no
        // longer contains.
        if (fileListAdapter.getListItem().size() > position) {

            FileListItem file_picked = (FileListItem) fileListAdapter.getListItem().get(position);
            // Directories are entered; files only rebind their row, leaving checkbox state to the
            // adapter.
            if (file_picked.isDirectory()) {
                File sel = new File(file_picked.getLocation());
                // An unreadable folder shows a toast and the current directory stays on screen.
                if (!sel.canRead()) {
                    Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                } else {
                    File newDir = new File(file_picked.getLocation());
                    // A folder with no parent, that is a filesystem root, is refused with the same
                    // toast instead of being opened.
                    if (newDir.getParentFile() != null) {
                        currentPathLabel.setText(newDir.getAbsolutePath());
                        currentUri = newDir.getAbsolutePath();
                        ArrayList<FileListItem> file_list = Utility.prepareFileListEntries(newDir, filter);
                        if (file_list == null)
                            file_list = new ArrayList<>();

                        fileListAdapter.getListItem().clear();
                        fileListAdapter.getListItem().addAll(file_list);
                        fileListAdapter.notifyDataSetChanged();
                        setEmptyScreenVisible(fileListAdapter.getListItem().isEmpty());

                    } else {
                        Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                    }


                }
            } else {
                fileListAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Rebuilds the filter for the new properties; an adapter already built in onCreate keeps the
     * object it was given, so this call belongs before show.
     */
    public void setProperties(DialogProperties properties) {
        this.properties = properties;
        filter = new ExtensionFilter(properties);
    }

    /**
     * The listener is optional; with none set, the select button only dismisses.
     */
    public void setDialogSelectionListener(DialogSelectionListener callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void show() {
        // Without permission the dialog is not shown. On API 23 and up a toast is shown and the
        // permission requested; on older versions nothing happens.
        if (Utility.checkStorageAccessPermissions(context)) {
            super.show();
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Toast.makeText(context, R.string.application_needs_permission, Toast.LENGTH_LONG).show();
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_READ_PERMISSION_GRANT);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves up one directory like moveToUpLocation, but at a root or an unlistable parent
        // it falls to the default handling, which cancels the dialog when it is cancelable. With
        // an empty currentUri the key does nothing.
        if (!TextUtils.isEmpty(currentUri)) {
            File file = new File(currentUri);
            file = file.getParentFile();
            if (file != null) {
                ArrayList<FileListItem> file_list = Utility.prepareFileListEntries(file, filter);
                if (file_list != null) {
                    currentPathLabel.setText(file.getAbsolutePath());
                    currentUri = file.getAbsolutePath();
                    fileListAdapter.getListItem().clear();
                    fileListAdapter.getListItem().addAll(file_list);
                    fileListAdapter.notifyDataSetChanged();
                    setEmptyScreenVisible(fileListAdapter.getListItem().isEmpty());
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }


    public void selectMemoryCard() {
        // position preselects the spinner entry whose path matches the saved preselected path,
        // ignoring case; with no match it stays 0, and with several matches the last one wins.
        final List<File> list = Utility.getExternalStorageList();
        List<String> nameList = new ArrayList<>();
        int position = 0;
        for (int i = 0; i < list.size(); i++) {
            File file = list.get(i);
            if (fileExplorerPreferences.getPreselectedPath().equalsIgnoreCase(file.getAbsolutePath()))
                position = i;
            // Each entry is the storage label resource followed by the last name component of that
            // storage root's path.
            nameList.add(getContext().getString(R.string.storage_id_label) + FileNameUtils.getName(file.getAbsolutePath()));
        }

        // Inflated with a null parent because the view becomes the content of a separate
        // AlertDialog.
        View view = getLayoutInflater().inflate(R.layout.dialog_select_memory_card, null);
        final Spinner spinner = (Spinner) view.findViewById(R.id.memory_card_spinner);
        final CheckBox defaultPath = (CheckBox) view.findViewById(R.id.use_as_default_path);
        defaultPath.setChecked(fileExplorerPreferences.useDefaultFilePath());
        spinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, nameList));
        spinner.setSelection(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.select_memory_card)).setView(view).setIcon(R.drawable.ic_folder_icon)
                .setPositiveButton(getContext().getString(R.string.ok_dialog), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Guards against a spinner position past the end of the storage list.
                        if (spinner.getSelectedItemPosition() < list.size()) {
                            File file = list.get(spinner.getSelectedItemPosition());
                            // The default-path flag is stored on every OK, but the path only when
                            // the box is checked, so unchecking keeps the previously stored path.
                            fileExplorerPreferences.setDefaultFilePath(defaultPath.isChecked());
                            if (defaultPath.isChecked())
                                fileExplorerPreferences.setPreselectedFilePath(file.getAbsolutePath());

                            // The chosen storage opens immediately whether or not the box is
                            // checked.
                            openPath(file.getAbsolutePath());

                        }
                    }
                }).setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The picker opens as its own AlertDialog above this one; cancelling it leaves the current
        // directory untouched.
        builder.create().show();


    }

    @Override
    public void dismiss() {
        // MarkedItemList is static, so clearing it here stops marks from carrying over into the
        // next dialog.
        MarkedItemList.clearSelectionList();
        // Null when show() found no storage permission, so onCreate never ran.
        if (fileListAdapter != null)
            fileListAdapter.getListItem().clear();
        super.dismiss();
    }

    @Override
    public void onRefresh() {
        // The listing is read synchronously, so the spinner is stopped at once and the directory
        // is re-read to pick up changes on disk.
        swipeRefreshLayout.setRefreshing(false);
        openPath(currentUri);
    }
}
