/*
 * Shows a grid of file URIs passed in by the launching intent and lets the user open one or view
 * its details. onCreate reads the URI list from the intent on first start, or from saved state
 * after recreation, and onSaveInstanceState writes it back under the same key. A tap on an item
 * goes through onItemClicked to openFile, which picks a viewer from the URI's ending. The "more"
 * button opens a popup whose info entry calls showInfoPopup, and that dialog's Open button also
 * ends in openFile. Both adapter callbacks find their item by reading the clicked view's tag as a
 * position in resultList.
 */
package velvovan.svgviewer.fileExplorer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import velvovan.svgviewer.R
import velvovan.svgviewer.abstractClasses.BaseSvgViewerActivity
import velvovan.svgviewer.fileExplorer.adapters.ResultFilesAdapter
import velvovan.svgviewer.mainView.views.MainActivity
import com.android.billingclient.api.Purchase
import java.io.File
import java.text.DateFormat
import java.util.Date

class FileResultsActivity : BaseSvgViewerActivity() {

	private lateinit var recyclerView: RecyclerView
	private lateinit var fileAdapter: ResultFilesAdapter
	/**
	 * Owned by this activity and handed to the adapter, so adapter positions and the lookups in
	 * onItemClicked and the popup index the same list.
	 */
	private lateinit var resultList: ArrayList<Uri>

	companion object {
		// One key serves both the intent extra and the saved-state bundle, so both paths in
		// onCreate read the list the same way.
		@JvmField
		var RESULT_FILES = "result_files"
	}

	private fun openFile(uri: Uri) {
		val uriString = uri.toString()

		when {
			uriString.endsWith(".svg") ||
					uriString.endsWith(".svgz") -> {
				startActivity(Intent(this, MainActivity::class.java).apply {
					data = uri
					this.putExtras(Bundle().apply {
						this.putBoolean("show_back_button", true)
					})
					action = Intent.ACTION_VIEW
				})
			}

			uriString.endsWith(".png") ||
					uriString.endsWith(".jpeg") ||
					uriString.endsWith(".webp") ||
					uriString.endsWith(".jpg") -> {
				startActivity(Intent(this, OpenImageActivity::class.java).apply {
					data = uri
				})
			}

			uriString.endsWith(".pdf") -> {
				startActivity(Intent(this, PdfViewer::class.java).apply {
					// The PDF URI is passed both as the DOCUMENT_URL extra and as the intent data.
					putExtra(PdfViewer.DOCUMENT_URL, uri)
					data = uri
				})
			}

			else -> {
				// Any other type is offered to external apps with read access granted. When no app
				// can handle it, a toast is shown instead of letting the exception escape.
				try {
					startActivity(Intent(Intent.ACTION_VIEW).apply {
						data = uri
						addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
					})
				} catch (e: ActivityNotFoundException) {
					Toast.makeText(this, R.string.web_view_error_reading_file, Toast.LENGTH_SHORT).show()
				}
			}
		}
	}

	private fun showInfoPopup(uri: Uri?) {
		if (uri == null) {
			Toast.makeText(this, R.string.no_file_selected, Toast.LENGTH_SHORT).show()
			return
		}

		val uriString = uri.toString()
		var fileName: String? = null
		// The value -1 means the provider reported no size. The DocumentFile fallback below checks
		// this to decide whether it must supply one.
		var fileSizeBytes = -1L
		var fileSizeFormatted: String? = null
		var lastModifiedFormatted: String? = null
		var mimeType: String? = null
		var savedPath: String = uriString

		try {
			// Try ContentResolver first for name & size (works for content:// URIs)
			val projection = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
			// A null cursor skips this block. Only the first row is read, and `use` closes the
			// cursor.
			contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
				if (cursor.moveToFirst()) {
					val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
					if (nameIndex != -1) {
						fileName = cursor.getString(nameIndex)
					}

					val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
					if (sizeIndex != -1) {
						fileSizeBytes = cursor.getLong(sizeIndex)
						fileSizeFormatted = Formatter.formatShortFileSize(this, fileSizeBytes)
					}
				}
			}

			// Fallback/supplement with DocumentFile for lastModified and to get metadata. A file://
			// URI has no provider to answer queries, so it is read as a plain file.
			val docFile = if (uri.scheme == "file") DocumentFile.fromFile(File(uri.path!!))
			else DocumentFile.fromSingleUri(this, uri)
			// The name is taken from the provider first, then from DocumentFile, then from the
			// URI's last path segment.
			if (fileName == null) fileName = docFile?.name ?: uri.lastPathSegment
			// The fallback fills in only the formatted string; fileSizeBytes stays at -1.
			if (fileSizeBytes < 0L) {
				val len = docFile?.length() ?: -1L
				if (len >= 0L) fileSizeFormatted = Formatter.formatShortFileSize(this, len)
			}
			mimeType = contentResolver.getType(uri) ?: docFile?.type
			try {
				val modified = docFile?.lastModified() ?: -1L
				// A value of 0 or below is treated as unknown, so no epoch date is ever shown.
				lastModifiedFormatted = if (modified > 0L) {
					val df = DateFormat.getDateTimeInstance()
					df.format(Date(modified))
				} else {
					null
				}
			} catch (e: Exception) {
				lastModifiedFormatted = null
			}

			// Show the filesystem path for file:// URIs
			try {
				if (uri.scheme == "file") {
					savedPath = uri.path ?: uriString
				}
			} catch (e: Exception) {
			}
		} catch (e: Exception) {
			// Details that could not be read are shown as unknown
		}

		// Format the dialog message
		val fileNameVal = fileName ?: getString(R.string.unknown)
		// Each field that could not be read, including after an exception above, is shown as the
		// "unknown" string.
		val fileSizeVal = fileSizeFormatted ?: getString(R.string.unknown)
		val mimeVal = mimeType ?: getString(R.string.unknown)
		val lastModifiedVal = lastModifiedFormatted ?: getString(R.string.unknown)

		val dialogMessage = getString(R.string.file_name) + " " + fileNameVal + "\n\n" +
				getString(R.string.file_type) + " " + mimeVal + "\n\n" +
				getString(R.string.file_size) + " " + fileSizeVal + "\n\n" +
				getString(R.string.file_last_modified) + " " + lastModifiedVal + "\n\n" +
				getString(R.string.saved_path) + " " + savedPath

		// Build and show dialog with Open button
		AlertDialog.Builder(this)
			.setTitle(R.string.file_info)
			.setMessage(dialogMessage)
			.setPositiveButton(R.string.open) { _, _ ->
				openFile(uri)
			}
			.setNegativeButton(android.R.string.ok, null)
			.show()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// A fresh start reads the intent; a recreation reads saved state. API 33 and later use the
		// typed overload. A missing list becomes empty, so the lateinit field is always set.
		if (savedInstanceState == null) {
			this.resultList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				intent.getParcelableArrayListExtra(RESULT_FILES, Uri::class.java)
			} else {
				intent.getParcelableArrayListExtra(RESULT_FILES)
			} ?: arrayListOf()
		} else {
			this.resultList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				savedInstanceState.getParcelableArrayList(RESULT_FILES, Uri::class.java)
			} else {
				savedInstanceState.getParcelableArrayList(RESULT_FILES)
			} ?: arrayListOf()
		}

		setContentView(R.layout.result_files)

		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		setSupportActionBar(toolbar)
		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(true)
			setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
		}

		this.recyclerView = findViewById(R.id.result_list)
		// The span count comes from a resource integer, so the number of columns can change with
		// the device configuration.
		val columnSize = resources.getInteger(R.integer.files_column_span_size)
		val layoutManager = GridLayoutManager(this, columnSize).apply {
			this.orientation = LinearLayoutManager.VERTICAL
		}

		this.recyclerView.apply {
			this.layoutManager = layoutManager
			this@FileResultsActivity.fileAdapter = ResultFilesAdapter(resultList).apply {
				this.setOnFileClickListener {
					// This relies on the adapter storing the item's position as an Int tag on the
					// clicked view.
					onItemClicked(it.tag as Int)
				}
				this.setOnMoreClickListener { view ->
					val position = view.tag as Int
					// An out-of-range position gives null, which showInfoPopup answers with the
					// "no file selected" toast.
					val file = this@FileResultsActivity.resultList.getOrNull(position)
					val popupMenu = PopupMenu(this@FileResultsActivity, view)

					popupMenu.menuInflater.inflate(
						R.menu.result_file_more_actions,
						popupMenu.menu
					)

					popupMenu.setOnMenuItemClickListener { item ->
						when (item.itemId) {
							R.id.get_file_info -> {
								showInfoPopup(file)
								true
							}

							else -> false
						}
					}

					popupMenu.show()
				}
			}
			this.adapter = fileAdapter

			// Shorten list item change animation
			this.itemAnimator!!.changeDuration = 50
		}

		// The whole list is announced as inserted once the adapter is attached.
		this.fileAdapter.notifyItemRangeInserted(0, resultList.size)
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putParcelableArrayList(RESULT_FILES, resultList)
	}

	fun onItemClicked(position: Int) {
		// Positions outside the list are ignored.
		val file = this.resultList.getOrNull(position) ?: return
		openFile(file)
	}

	/**
	 * Purchase updates leave this screen unchanged.
	 */
	override fun updateUI(purchase: Purchase) {}
}
