package velvovan.svgviewer.fileExplorer

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import velvovan.svgviewer.filePicker.controller.DialogSelectionListener
import velvovan.svgviewer.filePicker.model.DialogConfigs
import velvovan.svgviewer.filePicker.model.DialogProperties
import velvovan.svgviewer.filePicker.utils.Utility
import velvovan.svgviewer.filePicker.view.FilePickerDialog
import java.io.File

/**
 * Shows the file picker. The chosen files open in FileResultsActivity; closing the picker in any
 * way ends this screen.
 */
class FileExplorerActivity : AppCompatActivity() {

	private lateinit var filePickerDialog: FilePickerDialog

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val properties = DialogProperties().apply {
			selectionMode = DialogConfigs.MULTI_MODE
			selectionType = DialogConfigs.FILE_SELECT
			// the types FileResultsActivity opens
			extensions = arrayOf(".svg", ".svgz", ".png", ".jpg", ".jpeg", ".webp", ".pdf")
			// the picker starts here when storage is not mounted
			root = Utility.getPrimaryMemoryRootPath(this@FileExplorerActivity)
		}
		filePickerDialog = FilePickerDialog(this, properties)
		filePickerDialog.setDialogSelectionListener(object : DialogSelectionListener {
			override fun onSelectedFilePaths(paths: List<String>) {
				if (paths.isEmpty()) return
				val uris = ArrayList<Uri>()
				for (path in paths) uris.add(Uri.fromFile(File(path)))
				startActivity(Intent(this@FileExplorerActivity, FileResultsActivity::class.java)
						.putParcelableArrayListExtra(FileResultsActivity.RESULT_FILES, uris))
			}
		})
		filePickerDialog.setOnDismissListener { finish() }
		// After a configuration change the picker comes back where it was.
		val pickerState = savedInstanceState?.getBundle(PICKER_STATE)
		if (pickerState != null) {
			filePickerDialog.onRestoreInstanceState(pickerState)
		} else {
			filePickerDialog.show()
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		if (filePickerDialog.isShowing) outState.putBundle(PICKER_STATE, filePickerDialog.onSaveInstanceState())
	}

	/**
	 * The screen that replaces this one after a configuration change shows the picker again, so
	 * this one's closes without finishing the screen.
	 */
	override fun onDestroy() {
		if (isChangingConfigurations && filePickerDialog.isShowing) {
			filePickerDialog.setOnDismissListener(null)
			filePickerDialog.dismiss()
		}
		super.onDestroy()
	}

	/**
	 * Below API 33 the picker asks for the storage permission instead of showing; it shows once
	 * granted.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
											grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			filePickerDialog.show()
		} else {
			finish()
		}
	}

	companion object {
		private const val PICKER_STATE = "picker_state"
	}
}
