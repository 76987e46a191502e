package velvovan.svgviewer.appAdapters

import android.graphics.drawable.PictureDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import velvovan.svgviewer.R
import velvovan.svgviewer.model.SvgFile

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * Shows a preview of each file's original Uri. svgFiles is the caller's own list; whoever changes
 * it must notify this adapter. Click listeners get the clicked view with its tag set to the row's
 * adapter position.
 */
class SharedFilesAdapter(
    val svgFiles: ArrayList<SvgFile>,
    private val requestBuilder: RequestBuilder<PictureDrawable>
) : RecyclerView.Adapter<SharedFilesAdapter.ViewHolder>() {

    private var onMoreClickListener: View.OnClickListener? = null
    private var onFileClickListener: View.OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.file_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = svgFiles.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.moreButton.setOnClickListener { view ->
            onMoreClickListener?.let {
                // Read at click time, so it follows rows that moved after a removal.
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

        requestBuilder
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .placeholder(R.drawable.svg_bg)
            .error(R.drawable.broken_doc)
            .load(svgFiles[position].originalUri)
            .into(holder.mSVGImagePreview)
    }

    fun setOnFileClickListener(onFileClickListener: View.OnClickListener) {
        this.onFileClickListener = onFileClickListener
    }

    fun setOnMoreClickListener(onMoreClickListener: View.OnClickListener) {
        this.onMoreClickListener = onMoreClickListener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mSVGImagePreview: ImageView = view.findViewById(R.id.svg_preview)
        val moreButton: ImageView = view.findViewById(R.id.moreButton)

        /**
         * A PictureDrawable is drawn in software only.
         */
        init {
            mSVGImagePreview.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }
}
