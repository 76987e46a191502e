/*
 * Shows a list of SVG image URIs as preview tiles and passes taps on a tile or its more button to
 * listeners that the owner sets. Each row inflates file_item, and onBindViewHolder loads the URI
 * into the preview with Glide, showing svg_bg while loading and broken_doc on failure. Before a
 * listener is called, the tapped view's tag is set to the row's adapter position, so the listener
 * can read the index into svgFiles from the tag.
 */
package velvovan.svgviewer.fileExplorer.adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import velvovan.svgviewer.R

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class ResultFilesAdapter(val svgFiles: ArrayList<Uri>) :
    RecyclerView.Adapter<ResultFilesAdapter.ViewHolder>() {

    private var onMoreClickListener: View.OnClickListener? = null
    private var onFileClickListener: View.OnClickListener? = null

    /**
     * Every row uses the single view type 1, and onBindViewHolder checks for it before binding.
     */
    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.file_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = svgFiles.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder.itemViewType == 1 && position < svgFiles.size) {
            val uri = svgFiles[position]
            holder.moreButton.setOnClickListener { view ->
                onMoreClickListener?.let {
                    // The position is read when the tap happens, not when the row is bound, so it
                    // stays correct after rows above are inserted or removed.
                    view.tag = holder.bindingAdapterPosition
                    it.onClick(view)
                }
            }

            holder.mSVGImagePreview.setOnClickListener { view ->
                onFileClickListener?.let {
                    view.tag = holder.bindingAdapterPosition
                    it.onClick(view)
                }
            }

            Glide.with(holder.itemView.context)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.svg_bg)
                .error(R.drawable.broken_doc)
                .centerCrop()
                .into(holder.mSVGImagePreview)
        }
    }

    /**
     * Listeners may be set after rows are bound, because the click handlers read these fields on
     * each tap.
     */
    fun setOnFileClickListener(onFileClickListener: View.OnClickListener) {
        this.onFileClickListener = onFileClickListener
    }

    fun setOnMoreClickListener(onMoreClickListener: View.OnClickListener) {
        this.onMoreClickListener = onMoreClickListener
    }

    /**
     * Internal ViewHolder
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mSVGImagePreview: ImageView = view.findViewById(R.id.svg_preview)
        val moreButton: ImageView = view.findViewById(R.id.moreButton)

        init {
            mSVGImagePreview.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }
}
