/*
 * Lists files and folders for a picker dialog in a grid or list layout, and keeps each row's
 * checkbox in step with the shared MarkedItemList. onBindViewHolder picks an icon by kind (folder,
 * SVG or other file), shows the size and, in list layout, the last-edited time, then reads the
 * row's mark from MarkedItemList. A tap on the checkbox, or on a file row once an item click
 * listener is set, goes through setCheckedItem. That method updates MarkedItemList according to
 * properties.selectionMode and then notifies the NotifyItemChecked listener.
 */
package velvovan.svgviewer.filePicker.controller.adapters

import android.content.Context
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import velvovan.svgviewer.R
import velvovan.svgviewer.filePicker.controller.NotifyItemChecked
import velvovan.svgviewer.filePicker.model.DialogConfigs
import velvovan.svgviewer.filePicker.model.DialogProperties
import velvovan.svgviewer.filePicker.model.FileListItem
import velvovan.svgviewer.filePicker.model.MarkedItemList
import velvovan.svgviewer.filePicker.utils.Utility
import velvovan.svgviewer.helpers.UtilFactory

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileListAdapter(
    val listItem: ArrayList<FileListItem>, private val context: Context,
    private val properties: DialogProperties,
    private var isGridType: Boolean,
    private var renderFile: Boolean
) : RecyclerView.Adapter<FileListAdapter.ViewHolder>() {
    /**
     * These view type codes are returned by getItemViewType and used by onCreateViewHolder to
     * choose the layout.
     */
    private val GRID_TYPE = 0
    private val LIST_TYPE = 1

    private var onClickListener: View.OnClickListener? = null
    private var notifyItemChecked: NotifyItemChecked? = null

    private val svgRequestBuilder: RequestBuilder<PictureDrawable> =
        UtilFactory.getSvgThumbRequestBuilder(context)

    /**
     * Toggles the item's mark, keeps MarkedItemList and the visible rows in step, then calls
     * notifyItemChecked, which is dereferenced with !! and so must be set before any mark changes.
     * In single mode every marked row is unmarked before the toggle. So tapping an item A that is
     * already marked first unmarks it in the loop, and the toggle then marks it again: a
     * single-mode tap leaves the tapped item marked.
     */
    private fun setCheckedItem(item: FileListItem) {
        // Single selection mode: clear every other mark first
        if (properties.selectionMode == DialogConfigs.SINGLE_MODE) {
            MarkedItemList.clearSelectionList()
            for (fileListItem in listItem) {
                if (fileListItem.isMarked) {
                    fileListItem.setMarked(false)
                    notifyItemChanged(listItem.indexOf(fileListItem))
                }
            }
        }

        item.setMarked(!item.isMarked)
        if (item.isMarked) {
            // MULTI_MODE adds to the existing marks. Any other mode goes through addSingleFile.
            if (properties.selectionMode == DialogConfigs.MULTI_MODE) MarkedItemList.addSelectedItem(
                item
            )
            else MarkedItemList.addSingleFile(
                item
            )
        } else {
            MarkedItemList.removeSelectedItem(item.location)
        }

        // indexOf returns -1 when the item is not in listItem, and in that case no row is
        // refreshed.
        val itemIndex = listItem.indexOf(item)
        if (itemIndex >= 0) {
            listItem[itemIndex].setMarked(item.isMarked)
            notifyItemChanged(itemIndex)
        }
        notifyItemChecked!!.notifyCheckBoxIsClicked()
    }

    override fun getItemCount(): Int {
        return listItem.size
    }

    /**
     * Ids equal positions, so an id follows the slot in the list, not the file held in it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * getItemViewType reads this flag on every call, so rows created after the change use the
     * other layout.
     */
    fun setGridType(gridType: Boolean) {
        this.isGridType = gridType
    }

    override fun getItemViewType(position: Int): Int {
        return if (isGridType)
            GRID_TYPE
        else
            LIST_TYPE
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val adapterPos = holder.absoluteAdapterPosition
        val item = listItem[adapterPos]
        if (item.isDirectory) {
            holder.typeIcon.setImageResource(R.drawable.ic_folder_icon)
            holder.fmark.visibility = View.GONE
            holder.fileSize.visibility = View.GONE
        } else {
            // File names ending in svg or svgz, compared without regard to case, take the SVG
            // branch below; all other files get the generic icon.
            if (!item.filename.endsWith("svg", true) &&
                !item.filename.endsWith("svgz", true)
            ) {
                holder.typeIcon.setImageResource(R.drawable.ic_file)
                // With DIR_SELECT, file rows show no checkbox.
                if (properties.selectionType == DialogConfigs.DIR_SELECT)
                    holder.fmark.visibility =
                        View.GONE
                else
                    holder.fmark.visibility =
                        View.VISIBLE
                holder.fileSize.visibility = View.VISIBLE
                holder.fileSize.text = Utility.getFileSize(
                        holder.itemView.context,
                        File(item.location)
                    )
            } else {
                val file = File(item.location)
                holder.typeIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                // When renderFile is set, the file is drawn as a thumbnail that skips both Glide's
                // disk cache and its memory cache, so each bind decodes the file again; otherwise
                // a static SVG icon is shown.
                if (renderFile)
                    svgRequestBuilder
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.svg_file_big)
                        .skipMemoryCache(true)
                        .load(Uri.fromFile(file))
                        .error(R.drawable.svg_file_big)
                        .into(holder.typeIcon)
                else
                    holder.typeIcon.setImageResource(R.drawable.svg_file)


                if (properties.selectionType == DialogConfigs.DIR_SELECT)
                    holder.fmark.visibility =
                        View.GONE
                else
                    holder.fmark.visibility =
                        View.VISIBLE
                holder.fileSize.visibility = View.VISIBLE
                holder.fileSize.text = Utility.getFileSize(
                        holder.itemView.context,
                        File(item.location)
                    )
            }
        }
        holder.typeIcon.contentDescription = item.filename
        holder.name.text = item.filename

        if (holder.itemViewType == LIST_TYPE) {
            // The pattern hh:mm aa gives a 12-hour time with an AM/PM marker, and both formats
            // follow the device locale.
            val dateFormat: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            val timeFormat: SimpleDateFormat = SimpleDateFormat("hh:mm aa", Locale.getDefault())
            val date = Date(item.time)
            holder.lastEdited.text = context.getString(R.string.last_edited) +
                    dateFormat.format(date) + ", " + timeFormat.format(date)
            holder.lastEdited.visibility = View.VISIBLE
        } else {
            holder.lastEdited.visibility = View.GONE
        }

        if (holder.fmark.visibility == View.VISIBLE) {
            holder.fmark.setChecked(MarkedItemList.hasItem(item.location))
        }

        holder.fmark.setChecked(MarkedItemList.hasItem(item.location))
        // This refreshes the item's flag from MarkedItemList, so the toggle in setCheckedItem
        // starts from the shared state rather than from a value left on the item.
        item.isMarked = MarkedItemList.hasItem(item.location)
        // The checkbox toggles the mark directly, whether or not an item click listener is set.
        holder.fmark.setOnClickListener { v: View? -> setCheckedItem(item) }

        // A row tap does nothing until setOnItemClickListener receives a listener. After that, the
        // listener runs first with the tag set to the row position, and only file rows are then
        // toggled, so a folder tap is handled by the listener alone.
        holder.itemView.setOnClickListener { v: View ->
            if (onClickListener != null) {
                v.tag = adapterPos
                onClickListener!!.onClick(v)
                if (!item.isDirectory) setCheckedItem(item)
            }
        }
    }

    /**
     * GRID_TYPE inflates the grid cell layout, and any other type gets the list row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == GRID_TYPE) {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.dialog_file_item_grid, parent, false)
            ViewHolder(v)
        } else {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.dialog_file_list_item, parent, false)
            ViewHolder(v)
        }
    }

    fun setNotifyItemCheckedListener(notifyItemChecked: NotifyItemChecked?) {
        this.notifyItemChecked = notifyItemChecked
    }

    fun setOnItemClickListener(onClickListener: View.OnClickListener?) {
        this.onClickListener = onClickListener
    }

    /**
     * Both layouts must provide all five ids, because the findViewById results are stored in
     * non-null properties.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var typeIcon: ImageView = itemView.findViewById(R.id.image_type)
        var name: TextView = itemView.findViewById(R.id.fname)
        var lastEdited: TextView = itemView.findViewById(R.id.ftype)
        var fmark: CheckBox = itemView.findViewById(R.id.file_mark)
        var fileSize: TextView = itemView.findViewById(R.id.file_size)
    }
}
