/*
 * Lets the user pick several SVG documents, shows them in a three-column grid and opens a tapped
 * one in MainActivity. svgUris is the one list shared by reference with SvgAdapter: the picker
 * callback replaces its contents and the delete action removes from it, and each change is
 * followed by an adapter notification so the grid stays in step. Row clicks come back through two
 * listeners that read the row position from the clicked view's tag. The launcher is registered as
 * a field initializer, as result registration must happen before the activity starts. svgAdapter
 * is assigned in onCreate before the select button can launch the picker.
 */
package velvovan.svgviewer.multipleConverter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import velvovan.svgviewer.R
import velvovan.svgviewer.helpers.UtilFactory
import velvovan.svgviewer.mainView.views.MainActivity

class MultipleSelectActivity : AppCompatActivity() {
    /**
     * The adapter reads this same instance, so every mutation must be followed by a matching
     * notify call or the grid and list disagree.
     */
    private val svgUris: MutableList<Uri> = ArrayList()
    private lateinit var svgAdapter: SvgAdapter

    private val svgPickerLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri>? ->
        if (uris != null) {
            // A non-null result replaces the earlier selection rather than appending to it:
            // picking 2 files after 5 leaves 2 rows. A null result leaves the list untouched.
            svgUris.clear()
            svgUris.addAll(uris)
            // The whole set may differ, so a full refresh is used instead of per-item
            // notifications.
            svgAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.multiple_converter)


        val toolbar = findViewById<Toolbar>(R.id.toolbar_editor)
        setSupportActionBar(toolbar)
        val selectSvgButton = findViewById<Button>(R.id.btnSelectSvg)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // The tag holds the position SvgAdapter stored just before calling this listener; it is
        // -1 (NO_POSITION) for a row that is being removed.
        val onClickMore = View.OnClickListener { view: View? ->
            val position = view!!.tag as Int
            if (position == RecyclerView.NO_POSITION) return@OnClickListener
            // The URI is resolved when the menu opens, so the convert action receives the row that
            // was tapped.
            val uri = svgUris[position]

            val popupMenu = PopupMenu(this@MultipleSelectActivity, view)
            popupMenu.menuInflater.inflate(R.menu.recent_file_more_actions, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_delete -> {
                        // Deletes by the index read from the tag when the menu was created.
                        deletePhoto(position)
                        true
                    }

                    R.id.action_convert_to_image -> {
                        convertSelectedFile(uri)
                        true
                    }
                    else -> false

                }
            }
            popupMenu.show()
        }

        val onClickSvg = View.OnClickListener { view ->
            val position = view!!.tag as Int
            if (position == RecyclerView.NO_POSITION) return@OnClickListener
            val uri = svgUris[position]
            onFileSelected(uri)
        }

        // The adapter gets the same list instance, the two click listeners and a request builder
        // from UtilFactory that it uses to load previews.
        svgAdapter = SvgAdapter(svgUris, this, onClickMore, onClickSvg, UtilFactory.getSVGRequestBuilder(this))
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = svgAdapter

        selectSvgButton.setOnClickListener {
            // Limits the document picker to the image/svg+xml MIME type.
            svgPickerLauncher.launch(arrayOf("image/svg+xml"))
        }

    }
    private fun convertSelectedFile(uri: Uri) {
        // Conversion is not implemented yet
    }

    // Method to delete a photo from the list
    fun deletePhoto(itemPosition: Int) {
        // Removal shifts later rows up. For example, removing index 1 of 4 rows turns the old
        // index 3 into 2, and notifyItemRemoved lets RecyclerView renumber them.
        if (itemPosition != RecyclerView.NO_POSITION) {
            // Remove the photo from the list
            svgUris.removeAt(itemPosition)

            // Notify the adapter of the removal
            svgAdapter.notifyItemRemoved(itemPosition)
        }
    }

    /**
     * Opens the URI in MainActivity as an ACTION_VIEW intent with show_back_button set.
     * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity instance in
     * the task, including this one.
     */
    fun onFileSelected(uri: Uri) {
        val mainActivityIntent = Intent(this@MultipleSelectActivity, MainActivity::class.java)
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mainActivityIntent.data = uri
        val bundle = Bundle()
        bundle.putBoolean("show_back_button", true)
        mainActivityIntent.putExtras(bundle)
        mainActivityIntent.action = Intent.ACTION_VIEW
        startActivity(mainActivityIntent)
    }
}
