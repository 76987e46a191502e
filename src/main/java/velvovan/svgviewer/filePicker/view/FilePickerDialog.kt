/*
 * Shows a dialog for browsing device storage and picking files or a folder, then hands the chosen
 * paths to a DialogSelectionListener. Each navigation step (opening a folder, going up, back,
 * choosing a storage volume, refresh) lists a directory through prepareFileListEntries with the
 * ExtensionFilter. It then orders the entries with sortFiles by preselectedSortValue and replaces
 * the contents of the adapter's listItem before notifying it. Marks live in the shared
 * MarkedItemList, which is cleared on create and on dismiss and is restored from saved state
 * together with currentUri and the sort choice. Searching walks every external storage recursively
 * on an io thread with RxJava, shows the matches in the same list, and is disposed on dismiss.
 */
package velvovan.svgviewer.filePicker.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import velvovan.svgviewer.R
import velvovan.svgviewer.filePicker.controller.DialogSelectionListener
import velvovan.svgviewer.filePicker.controller.NotifyItemChecked
import velvovan.svgviewer.filePicker.controller.adapters.FileListAdapter
import velvovan.svgviewer.filePicker.model.DialogConfigs
import velvovan.svgviewer.filePicker.model.DialogProperties
import velvovan.svgviewer.filePicker.model.FileListItem
import velvovan.svgviewer.filePicker.model.MarkedItemList
import velvovan.svgviewer.filePicker.preferences.FileExplorerPreferences
import velvovan.svgviewer.filePicker.utils.ExtensionFilter
import velvovan.svgviewer.filePicker.utils.Utility.checkStorageAccessPermissions
import velvovan.svgviewer.filePicker.utils.Utility.getExternalStorageList
import velvovan.svgviewer.filePicker.utils.Utility.getPrimaryMemoryRootPath
import velvovan.svgviewer.filePicker.utils.Utility.prepareFileListEntries
import velvovan.svgviewer.preferences.SvgFileOptionPreferences
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Collections

/**
 * Views, layout managers and the adapter are lateinit and set only in onCreate, so no listing,
 * toggle or dismiss path may run before the dialog has been created.
 */
@SuppressLint("InflateParams")
class FilePickerDialog(context: Context, properties: DialogProperties) :
        Dialog(context, R.style.DialogTheme),
        SwipeRefreshLayout.OnRefreshListener{

    /**
     * Replaced by setProperties; filter is rebuilt from it in the same step so the two stay in
     * step.
     */
    private var properties: DialogProperties
    /**
     * Null until setDialogSelectionListener is called; with no listener the Select button only
     * dismisses.
     */
    private var callbacks: DialogSelectionListener? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var currentPathLabel: TextView
    private lateinit var listViewType: ImageButton
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var fileExplorerPreferences: FileExplorerPreferences
    private lateinit var svgFileOptionPreferences: SvgFileOptionPreferences
    private lateinit var listView: RecyclerView
    private lateinit var fileListAdapter: FileListAdapter
    private lateinit var select: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var noFilesContainer: View
    /**
     * Holds search subscriptions so dismiss can cancel a running search.
     */
    private val searchDisposables = CompositeDisposable()

    /**
     * Built from properties; prepareFileListEntries uses it to decide which entries are kept.
     */
    private var filter: ExtensionFilter
    /**
     * One of the *_FILE_ID constants; it survives recreation through the saved-state Bundle.
     */
    private var preselectedSortValue = NO_SORT_FILE_ID
    /**
     * Absolute path of the folder shown now; set in onCreate before any read and updated by each
     * successful navigation.
     */
    private lateinit var currentUri: String


    /**
     * Compares o2 to o1, so the larger time comes first: times 300, 100, 200 sort to 300, 200,
     * 100. Used for ASC_DATE_MODIFIED_FILE_ID.
     */
    private val ascComparator = Comparator<FileListItem> { o1, o2 -> o2.time.compareTo(o1.time) }



    /**
     * Smaller time first: 300, 100, 200 become 100, 200, 300. Used for DESC_DATE_MODIFIED_FILE_ID.
     */
    private val descComparator = Comparator<FileListItem> { o1, o2 -> o1.time.compareTo(o2.time) }



    /**
     * Case-insensitive A to Z, so "b.svg", "A.svg" become "A.svg", "b.svg".
     */
    private val ascComparatorFileName = Comparator<FileListItem> { o1, o2 -> o1.filename.lowercase().compareTo(o2.filename.lowercase()) }



    /**
     * Case-insensitive Z to A, the reverse of ascComparatorFileName.
     */
    private val descComparatorFileName = Comparator<FileListItem> { o1, o2 -> o2.filename.lowercase().compareTo(o1.filename.lowercase()) }



    init {
        this.properties = properties
        filter = ExtensionFilter(properties)
    }

    /**
     * Keeps filter in step with the new properties, and the change shows at the next listing. The
     * adapter keeps the properties it was given in onCreate.
     */
    fun setProperties(properties: DialogProperties) {
        this.properties = properties
        filter = ExtensionFilter(properties)
    }



    /**
     * Passing null removes the listener; it is read only when Select is pressed.
     */
    fun setDialogSelectionListener(callbacks: DialogSelectionListener?) {
        this.callbacks = callbacks
    }



    /**
     * Builds the views, picks or restores the start folder and the marks, wires every button, then
     * lists the start folder.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_main)
        fileExplorerPreferences = FileExplorerPreferences.newInstance(context)
        svgFileOptionPreferences = SvgFileOptionPreferences.newInstance(context)
        // Marks are global, so they are cleared before any restore to keep marks from an earlier
        // dialog out.
        MarkedItemList.clearSelectionList()
        if (savedInstanceState == null) {
            // Fresh start: use the saved preselected path, or the primary storage root if that
            // path no longer exists.
            currentUri = fileExplorerPreferences.getPreselectedPath(context)
            if (!File(currentUri).exists()) {
                currentUri = getPrimaryMemoryRootPath(context).absolutePath
            }
        } else {
            // Recreated: the path falls back to "/" if the key is missing, and each restored mark
            // is a FileListItem carrying only its location.
            currentUri = savedInstanceState.getString(CURRENT_URI, "/")
            preselectedSortValue =
                    savedInstanceState.getInt(SORT_FILE_SELECTED, NO_SORT_FILE_ID)
            savedInstanceState.getStringArrayList(MARKED_PATHS)?.forEach { path ->
                MarkedItemList.addSelectedItem(FileListItem().apply { location = path })
            }
        }
        // Both layout managers are built once here and swapped by setGridOrListView; the grid
        // column count is read from resources.
        linearLayoutManager = LinearLayoutManager(context)
        val fileSpanCount =
                context.resources.getInteger(R.integer.file_explorer_column_span_size)
        gridLayoutManager = GridLayoutManager(context, fileSpanCount)
        listView = findViewById(R.id.fileList)
        select = findViewById(R.id.select)
        progressBar = findViewById(R.id.progress_bar)
        currentPathLabel = findViewById(R.id.dir_path)
        listViewType = findViewById(R.id.list_view)
        noFilesContainer = findViewById(R.id.empty_file_list)
        swipeRefreshLayout = findViewById(R.id.refresh_layout)
        swipeRefreshLayout.setOnRefreshListener(this)

        val upAction: View = findViewById(R.id.up_action)
        upAction.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        moveToUpLocation()
                    }
                })
        val cancel = findViewById<Button>(R.id.cancel)
        // The listener is called before dismiss because dismiss clears MarkedItemList.
        select.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (callbacks != null) {
                            // DIR_SELECT returns the folder currently shown
                            if (properties.selectionType == DialogConfigs.DIR_SELECT) {
                                val selectedPath: MutableList<String> =
                                        ArrayList()

                                selectedPath.add(
                                        currentUri
                                )
                                callbacks?.onSelectedFilePaths(selectedPath)
                            } else {
                                // Every path in the shared MarkedItemList is returned, including
                                // marks restored from saved state.
                                callbacks?.onSelectedFilePaths(MarkedItemList.getSelectedPaths())
                            }
                        }
                        dismiss()
                    }
                })
        cancel.setOnClickListener { dismiss() }

        val backButton = findViewById<View>(R.id.back_button)
        backButton.setOnClickListener { moveToUpLocation() }
        val listItems: ArrayList<FileListItem> =
                ArrayList()
        // Both preferences are read once here and passed to the adapter at construction.
        val isGridLayout: Boolean = fileExplorerPreferences.selectFileGridLayout
        val preRenderValue: Boolean = svgFileOptionPreferences.preRenderValue

        fileListAdapter =
                FileListAdapter(
                        listItems,
                        context,
                        properties,
                        isGridLayout,
                        preRenderValue)
        // Relabels Select with the mark count: 3 marks give the label followed by " (3) ", and 0
        // marks give the bare label.
        val notifyItemChecked =
                object : NotifyItemChecked {
                    override fun notifyCheckBoxIsClicked() {
                        val totalMarkedCount = MarkedItemList.getFileCount()
                        if (totalMarkedCount == 0) {
                            select.text =
                                    context.resources.getString(R.string.choose_button_label)
                        } else {
                            select.text =
                                    context.resources.getString(R.string.choose_button_label) +
                                            " (" +
                                            totalMarkedCount +
                                            ") "
                        }
                    }
                }
        fileListAdapter.setNotifyItemCheckedListener(notifyItemChecked)

        if (fileExplorerPreferences.selectFileGridLayout) {
            listView.layoutManager = gridLayoutManager
        } else {
            listView.layoutManager = linearLayoutManager
        }


        listView.adapter = fileListAdapter
        // Each item view's tag must hold its adapter position as an Int, or this cast throws.
        fileListAdapter.setOnItemClickListener { v -> onItemClicked((v.tag as Int)) }
        listViewType.setImageResource(
                if (fileExplorerPreferences.selectFileGridLayout) R.drawable.ic_view_grid
                else R.drawable.ic_view_list)
        listViewType.setOnClickListener { setGridOrListView() }
        val memoryCardSelect = findViewById<ImageButton>(R.id.memory_card_select)
        memoryCardSelect.setOnClickListener { selectMemoryCard() }
        val sortFile: View = findViewById(R.id.sort_file)
        sortFile.setOnClickListener { showSortDialog() }
        val searchButton = findViewById<ImageButton>(R.id.search_file)
        searchButton.setOnClickListener { searchFile() }
        // initializeDirectory() starts in currentUri, so a restored path is reused. Only with the
        // default-path preference on and storage unreadable does it start in properties.root.
        initializeDirectory()
        // restored marks count on the button too
        notifyItemChecked.notifyCheckBoxIsClicked()
    }



    /**
     * From Android 13 (TIRAMISU) the dialog shows without a check. Below that, if read permission
     * is missing, it asks the host activity and returns without showing; the grant result goes to
     * that activity with EXTERNAL_READ_PERMISSION_GRANT.
     */
    override fun show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.show()
            return
        }
        if (!checkStorageAccessPermissions(context)) {
            val activity: Activity = unwrap(context)
            activity.requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    EXTERNAL_READ_PERMISSION_GRANT
            )
        } else {
            super.show()
        }
    }



    /**
     * Clears the shared marks and the adapter list so the next open starts empty.
     */
    override fun dismiss() {
        // A search still running is dropped with the dialog.
        searchDisposables.clear()
        MarkedItemList.clearSelectionList()
        fileListAdapter.listItem.clear()
        super.dismiss()
    }



    /**
     * Unwraps at most one ContextWrapper layer, so the context must be an Activity or wrap one
     * directly, or the cast throws ClassCastException.
     */
    private fun unwrap(context: Context): Activity {
        var context = context
        if (context !is Activity && context is ContextWrapper) context =
                context.baseContext
        return context as Activity
    }



    /**
     * Moves to the parent like moveToUpLocation. At the root, or when the parent cannot be listed,
     * it falls through to the default back handling instead of showing a toast. An empty
     * currentUri makes back do nothing.
     */
    override fun onBackPressed() {
        if (!TextUtils.isEmpty(currentUri)) {
            val parentFile = File(currentUri).parentFile
            if (parentFile != null) {
                val parentEntries: ArrayList<FileListItem>? =
                        sortFiles(prepareFileListEntries(parentFile, filter))
                // A null result from prepareFileListEntries means the parent could not be listed.
                if (parentEntries != null) {
                    currentPathLabel.text = parentFile.absolutePath
                    currentUri = parentFile.absolutePath
                    fileListAdapter.listItem.clear()
                    fileListAdapter.listItem.addAll(parentEntries)
                    fileListAdapter.notifyDataSetChanged()

                    setEmptyScreenVisible(fileListAdapter.listItem.isEmpty())
                } else {
                    super.onBackPressed()
                }
            } else {
                super.onBackPressed()
            }
        }
    }



    /**
     * Flips the stored grid/list preference, then reads it back to set the layout manager, the
     * adapter mode and the icon.
     */
    private fun setGridOrListView() {
        fileExplorerPreferences.setSelectFileGridListView(
                !fileExplorerPreferences.selectFileGridLayout)
        if (fileExplorerPreferences.selectFileGridLayout) {
            listView.layoutManager = gridLayoutManager
        } else {
            listView.layoutManager = linearLayoutManager
            listView.clearOnScrollListeners()
        }
        fileListAdapter.setGridType(fileExplorerPreferences.selectFileGridLayout)
        fileListAdapter.notifyDataSetChanged()
        listViewType.setImageResource(
                if (fileExplorerPreferences.selectFileGridLayout) R.drawable.ic_view_grid
                else R.drawable.ic_view_list)
    }



    /**
     * Shows the parent of currentUri. currentUri changes only when the parent lists; otherwise a
     * toast appears and nothing else changes.
     */
    private fun moveToUpLocation() {
        if (!TextUtils.isEmpty(currentUri)) {
            val parentFile = File(currentUri).parentFile
            if (parentFile != null) {
                val parentEntries: ArrayList<FileListItem>? =
                        sortFiles(prepareFileListEntries(parentFile, filter))
                if (parentEntries != null) {
                    currentPathLabel.text = parentFile.absolutePath
                    currentUri = parentFile.absolutePath
                    fileListAdapter.listItem.clear()
                    fileListAdapter.listItem.addAll(parentEntries)
                    fileListAdapter.notifyDataSetChanged()
                    setEmptyScreenVisible(fileListAdapter.listItem.isEmpty())
                } else {
                    Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT)
                            .show()
                }
            } else {
                Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT)
                        .show()
            }
        }
    }



    /**
     * index comes from the tapped view's tag, and an out-of-range index is ignored. Folders are
     * opened; files only have their row redrawn.
     */
    private fun onItemClicked(index: Int) {
        if (fileListAdapter.listItem.size > index) {
            val item: FileListItem = fileListAdapter.listItem[index]
            if (item.isDirectory) {
                // Unreadable folders are refused before currentUri changes.
                if (!File(item.getLocation()).canRead()) {
                    Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT)
                            .show()
                    return
                }
                //  navigate to the next folder
                val folder = File(item.getLocation())
                // A folder without a parent is the filesystem root, and it is refused with a
                // toast.
                if (folder.parentFile != null) {
                    currentPathLabel.text = folder.absolutePath
                    currentUri = folder.absolutePath
                    val folderEntries: ArrayList<FileListItem>? =
                            sortFiles(prepareFileListEntries(folder, filter))
                    fileListAdapter.listItem.clear()
                    // A folder that cannot be listed shows as empty, with currentUri already moved
                    // into it.
                    if (folderEntries == null) {
                        fileListAdapter.listItem.addAll(ArrayList())
                    } else {
                        fileListAdapter.listItem.addAll(folderEntries)
                    }
                    fileListAdapter.notifyDataSetChanged()
                    setEmptyScreenVisible(fileListAdapter.listItem.isEmpty())
                } else {
                    Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT)
                            .show()
                }
            } else {
                fileListAdapter.notifyItemChanged(index)
            }
        }
    }



    /**
     * Resets the Select label, then loads the start folder into the adapter; called at the end of
     * onCreate.
     */
    private fun initializeDirectory() {
        select.text = context.resources.getString(R.string.choose_button_label)
        var file: File
        // Uses the restored or preselected currentUri, except with the default-path preference on
        // and storage not mounted. Then properties.root must be non-null, or the !! throws.
        if (fileExplorerPreferences.useDefaultFilePath()) {
            file = if (isExternalStorageReadable()) {
                File(currentUri)
            } else {
                File(properties.root!!.absolutePath)
            }
        } else {
            file = File(currentUri)
            if (!file.exists()) {
                file = getPrimaryMemoryRootPath(context)
            }
        }
        currentPathLabel.text = file.absolutePath
        currentUri = file.absolutePath
        val fileList: ArrayList<FileListItem>? =
                prepareFileListEntries(file, filter)
        // A null listing becomes an empty list so that the empty view shows.
        val sortedList: ArrayList<FileListItem> = sortFiles(fileList)
                ?: ArrayList()
        fileListAdapter.listItem.clear()
        fileListAdapter.listItem.addAll(sortedList)
        fileListAdapter.notifyDataSetChanged()
        setEmptyScreenVisible(fileListAdapter.listItem.isEmpty())
    }



    /**
     * True for primary external storage that is mounted, either read-write or read-only.
     */
    private fun isExternalStorageReadable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state || Environment.MEDIA_MOUNTED_READ_ONLY == state
    }



    /**
     * Offers each volume from getExternalStorageList in a spinner: entry 0 is labeled phone memory
     * and every other entry SD card. The spinner starts on the volume equal, ignoring case, to the
     * saved preselected path. With several matches the last wins, and with none it starts at 0.
     */
    private fun selectMemoryCard() {
        val externalStorages: List<File> = getExternalStorageList(
                context)
        var initialSelection = 0
        val storageLabels: MutableList<String?> = ArrayList()
        for (i in externalStorages.indices) {
            val storage = externalStorages[i]
            if (fileExplorerPreferences.getPreselectedPath(context).equals(storage.absolutePath, ignoreCase = true)) {
                initialSelection = i
            }
            if (i == 0) {
                storageLabels.add(context.getString(R.string.phone_memory_label))
            } else {
                storageLabels.add(context.getString(R.string.storage_sd_label))
            }
        }
        @SuppressLint("InflateParams") val layout = layoutInflater.inflate(R.layout.dialog_select_memory_card, null)
        val spinner: Spinner = layout.findViewById(R.id.memory_card_spinner)
        val useAsDefault: CheckBox = layout.findViewById(R.id.use_as_default_path)
        useAsDefault.isChecked = fileExplorerPreferences.useDefaultFilePath()
        spinner.adapter = ArrayAdapter(
                context, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, storageLabels)
        spinner.setSelection(initialSelection)
        val alert = AlertDialog.Builder(
                context)
        alert
                .setTitle(context.getString(R.string.select_memory_card))
                .setView(layout)
                .setIcon(R.drawable.ic_folder_icon)
                .setPositiveButton(
                        context.getString(R.string.ok_dialog)
                ) { dialog: DialogInterface?, which: Int ->
                    if (spinner.selectedItemPosition < externalStorages.size) {
                        // The default-path flag is always saved, but the path only when the box is
                        // ticked, so unticking keeps the old preselected path.
                        val selectedFile = externalStorages[spinner.selectedItemPosition]
                        fileExplorerPreferences.setDefaultFilePath(useAsDefault.isChecked)
                        if (useAsDefault.isChecked) {
                            fileExplorerPreferences.setPreselectedFilePath(selectedFile.absolutePath)
                        }
                        openPath(selectedFile.absolutePath)
                    }
                }
                .setNegativeButton(
                        context.getString(R.string.cancel)
                ) { dialogInterface: DialogInterface, i: Int -> dialogInterface.dismiss() }
        alert.create().show()
    }



    /**
     * Lists path if it is non-empty and exists; otherwise it shows a toast and keeps the current
     * view. currentUri is set before listing, so a folder that cannot be listed shows as empty.
     */
    private fun openPath(path: String) {
        val file = File(path)
        if (!TextUtils.isEmpty(path) && file.exists()) {
            currentUri = file.absolutePath
            val fileList: ArrayList<FileListItem> =
                    prepareFileListEntries(file, filter) ?: ArrayList()
            val sortedList: ArrayList<FileListItem> = sortFiles(fileList) ?: return
            currentPathLabel.text = file.absolutePath
            fileListAdapter.listItem.clear()
            fileListAdapter.listItem.addAll(sortedList)
            fileListAdapter.notifyDataSetChanged()
            setEmptyScreenVisible(fileListAdapter.listItem.isEmpty())
        } else {
            Toast.makeText(context, R.string.directory_cannot_be_accessed, Toast.LENGTH_SHORT)
                    .show()
        }
    }

    /**
     * The empty view is visible only while the list has no items.
     */
    private fun setEmptyScreenVisible(visible: Boolean) {
        noFilesContainer.visibility = if (visible) View.VISIBLE else View.GONE
    }



    @SuppressLint("InflateParams")
    private fun showSortDialog() {
        val sortView: View = layoutInflater.inflate(R.layout.filter_files, null)
        val sortAscDate: RadioButton = sortView.findViewById(R.id.radio_ascending)
        val sortDescDate: RadioButton = sortView.findViewById(R.id.radio_descending)
        val sortAscName: RadioButton = sortView.findViewById(R.id.radio_ascending_name)
        val sortDescName: RadioButton = sortView.findViewById(R.id.radio_descending_name)
        val noSorting: RadioButton = sortView.findViewById(R.id.no_sorting)
        when (preselectedSortValue) {
            ASC_DATE_MODIFIED_FILE_ID -> sortAscDate.isChecked = true
            DESC_DATE_MODIFIED_FILE_ID -> sortDescDate.isChecked = true
            ASC_NAME_FILE_ID -> sortAscName.isChecked = true
            DESC_NAME_FILE_ID -> sortDescName.isChecked = true
            NO_SORT_FILE_ID -> noSorting.isChecked = true
        }
        val alert = AlertDialog.Builder(
                context)
        alert
                .setTitle(context.getString(R.string.sort_recent_items_by_name))
                .setView(sortView)
                .setIcon(R.drawable.ic_filter_list_black)
                .setPositiveButton(
                        context.getString(R.string.ok_dialog)
                ) { dialog: DialogInterface, which: Int ->
                    if (sortAscDate.isChecked) {
                        preselectedSortValue = ASC_DATE_MODIFIED_FILE_ID
                    } else if (sortDescDate.isChecked) {
                        preselectedSortValue = DESC_DATE_MODIFIED_FILE_ID
                    } else if (sortAscName.isChecked) {
                        preselectedSortValue = ASC_NAME_FILE_ID
                    } else if (sortDescName.isChecked) {
                        preselectedSortValue = DESC_NAME_FILE_ID
                    } else if (noSorting.isChecked) {
                        preselectedSortValue = NO_SORT_FILE_ID
                    }
                    // sortFiles works in place on listItem, so its return value is not needed
                    // here.
                    sortFiles(fileListAdapter.listItem)
                    fileListAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                }
                .setNegativeButton(
                        context.getString(R.string.cancel)
                ) { dialog: DialogInterface, which: Int -> dialog.dismiss() }
        alert.create().show()
    }



    /**
     * Empties the list at once, then runs searchFile on an io thread and handles the result on the
     * main thread. The progress bar shows from subscription until completion or error. Found files
     * replace the list, sorted by the current choice; no matches give a toast and the empty view.
     */
    private fun loadSearchResults(fileName: String, searchAll: Boolean) {
        fileListAdapter.listItem.clear()
        fileListAdapter.notifyDataSetChanged()
        val searchResults: Observable<List<File>> = searchFile(context, fileName, searchAll)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(true) }
                .doOnTerminate { showLoading(false) }
        // Kept in searchDisposables so that dismiss stops a running search.
        searchDisposables.add(
                searchResults.subscribe(
                        { fileList ->
                            val fileListUpdated: ArrayList<FileListItem> =
                                    prepareFileListEntries(fileList)
                            val sortedList: ArrayList<FileListItem> = sortFiles(fileListUpdated) ?: ArrayList()
                            if (sortedList.isEmpty()) {
                                Toast.makeText(
                                        context, R.string.no_files_were_found, Toast.LENGTH_LONG)
                                        .show()
                            }
                            fileListAdapter.listItem.clear()
                            fileListAdapter.listItem.addAll(sortedList)
                            fileListAdapter.notifyDataSetChanged()
                            setEmptyScreenVisible(fileListAdapter.listItem.isEmpty())
                        },
                        { t: Throwable? -> showError() }))
    }



    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }



    private fun showError() {
        Toast.makeText(context, R.string.search_error_label, Toast.LENGTH_LONG).show()
    }



    /**
     * Asks for a name and the search-all checkbox, then passes both to loadSearchResults after
     * closing the prompt.
     */
    @SuppressLint("InflateParams")
    fun searchFile() {
        val searchFilesView = layoutInflater.inflate(R.layout.dialog_search_files, null)
        val searchQuery: EditText = searchFilesView.findViewById(R.id.search_file)
        val searchFileOption: CheckBox = searchFilesView.findViewById(R.id.search_all_svg_files)
        val alert = AlertDialog.Builder(
                context)
        alert
                .setTitle(context.getString(R.string.search_svg_file))
                .setView(searchFilesView)
                .setIcon(R.drawable.ic_folder_icon)
                .setPositiveButton(
                        context.getString(R.string.search_label)
                ) { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                    loadSearchResults(searchQuery.text.toString(), searchFileOption.isChecked)
                }
                .setNegativeButton(
                        context.getString(R.string.cancel)
                ) { dialogInterface: DialogInterface, i: Int -> dialogInterface.dismiss() }
        alert.create().show()
    }



    /**
     * The spinner is stopped at once because openPath reloads currentUri synchronously on the main
     * thread.
     */
    override fun onRefresh() {
        swipeRefreshLayout.isRefreshing = false
        openPath(currentUri)
    }



    /**
     * Saves currentUri, the sort choice and the marked paths, which onCreate reads back when the
     * dialog is recreated.
     */
    override fun onSaveInstanceState(): Bundle {
        val outState: Bundle = super.onSaveInstanceState()
        outState.putString(CURRENT_URI, currentUri)
        outState.putInt(SORT_FILE_SELECTED, preselectedSortValue)
        outState.putStringArrayList(MARKED_PATHS, ArrayList(MarkedItemList.getSelectedPaths()))
        return outState
    }



    /**
     * Cold Observable: the walk runs on each subscribe and emits one list with the matches from
     * every external storage, then completes. The query is compiled as a regex, so text like "a("
     * throws PatternSyntaxException, which is caught and passed to onError.
     */
    fun searchFile(
            context: Context,
            fileName: String,
            searchAll: Boolean
    ): Observable<List<File>> {
        return Observable.create(
                ObservableOnSubscribe { subscriber: ObservableEmitter<List<File>> ->
                    try {
                        val externalStorages: List<File> = getExternalStorageList(context)
                        val fileList: MutableList<File> = ArrayList()
                        for (storage: File in externalStorages) {
                            // An empty query is treated the same as search-all.
                            if (searchAll || TextUtils.isEmpty(fileName)) {
                                //  search all SVGs on every storage
                                search(
                                        Regex(".*\\.svg"),
                                        storage,
                                        fileList)
                            } else {
                                search(
                                        Regex(fileName),
                                        storage,
                                        fileList)
                            }
                        }
                        // The single result list is emitted only after every storage has been
                        // walked.
                        subscriber.onNext(fileList)
                        subscriber.onComplete()
                    } catch (e: Throwable) {
                        subscriber.onError(e)
                    }
                })
    }



    /**
     * Depth-first walk that adds matching files to result; folders whose listFiles returns null
     * are skipped. The full match is case-sensitive while the contains checks ignore case. For
     * query "cat", a file named "Cat" is not added, while "Black_Cat.SVG" passes the contains
     * test.
     */
    private fun search(pattern: Regex, folder: File, result: MutableList<File>) {
        val fileList = folder.listFiles()
        if (fileList != null) {
            for (f: File in fileList) {
                if (f.isDirectory) {
                    search(pattern, f, result)
                }
                if (f.isFile) {
                    //  a full pattern match is always a result; otherwise svg files whose
                    //  name contains the pattern. For instance if Android
                    //  include Android, Android.svg, _Android.svg_, com.android.svg
                    if (pattern.matches(f.getName())
                            || (f.getName().contains(pattern.pattern, true)
                                    && f.name.contains(".svg", true))
                    ) {
                        result.add(f)
                    }
                }
            }
        }
    }


    /**
     * Sorts the list in place and returns the same instance. A null list passes through, and
     * NO_SORT_FILE_ID or any unknown value leaves the order untouched.
     */
    private fun sortFiles(fileList: ArrayList<FileListItem>?): ArrayList<FileListItem>? {
        fileList?.let {
            when (preselectedSortValue) {
                ASC_DATE_MODIFIED_FILE_ID -> Collections.sort(it, ascComparator)
                DESC_DATE_MODIFIED_FILE_ID -> Collections.sort(it, descComparator)
                ASC_NAME_FILE_ID -> Collections.sort(it, ascComparatorFileName)
                DESC_NAME_FILE_ID -> Collections.sort(it, descComparatorFileName)
            }
        }
        return fileList
    }


    companion object {
        /**
         * Keys in the saved-instance Bundle written by onSaveInstanceState and read in onCreate.
         */
        private const val SORT_FILE_SELECTED = "sort_file_selected"
        private const val CURRENT_URI = "current_uri"
        private const val MARKED_PATHS = "marked_paths"
        /**
         * Request code passed to requestPermissions in show.
         */
        private const val EXTERNAL_READ_PERMISSION_GRANT = 112

        // values of preselectedSortValue
        private const val NO_SORT_FILE_ID = 4
        private const val DESC_NAME_FILE_ID = 3
        private const val ASC_NAME_FILE_ID = 2
        private const val DESC_DATE_MODIFIED_FILE_ID = 1
        private const val ASC_DATE_MODIFIED_FILE_ID = 0
    }
}
