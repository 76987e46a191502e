/*
 * Binds each URI of a list it only reads to a grid cell. The owner of the list mutates it and
 * sends the change notifications. On bind, the document is first parsed with AndroidSVG as a
 * readability check. The preview and more buttons are then wired, and the preview is loaded
 * through the supplied Glide request builder. Each click handler writes the holder's current
 * bindingAdapterPosition into the clicked view's tag just before forwarding to the owner's
 * listener, which is how the owner learns the row. Any exception during bind shows the
 * broken-document image instead of a preview.
 */
package velvovan.svgviewer.multipleConverter

import android.content.Context
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import velvovan.svgviewer.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.caverock.androidsvg.SVG

class SvgAdapter(
    private val uris: List<Uri>,
    private val context: Context,
    private val onMoreClickListener: View.OnClickListener,
    private val onFileClickListener: View.OnClickListener,
    private val mRequestBuilder:  RequestBuilder<PictureDrawable>
): RecyclerView.Adapter<SvgAdapter.SvgViewHolder>() {

    /**
     * fileItemView is the whole inflated item view; child views are looked up from it on each bind.
     */
    class SvgViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val fileItemView: View

        init {
            fileItemView = v
        }
    }

    override fun getItemCount(): Int {
        return uris.size
    }

    override fun onBindViewHolder(holder: SvgViewHolder, position: Int) {
        try {
            // Parsed only to validate the file; a failure shows the error image instead
            SVG.getFromInputStream(context.contentResolver.openInputStream(uris[position]))

            val svgImageView = holder.fileItemView.findViewById<ImageView>(R.id.svg_preview)
            val moreButton = holder.fileItemView.findViewById<ImageView>(R.id.moreButton)
            // Drawing happens in a software layer, as the request builder produces PictureDrawable
            // results.
            svgImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            val uri = uris[position]

            moreButton.setOnClickListener { view ->
                if (view != null) {
                    // The position is read at click time, not captured at bind time, so it
                    // reflects later insertions and removals. It is -1 for a row being removed.
                    view.tag = holder.bindingAdapterPosition
                }
                onMoreClickListener.onClick(view)
            }

            svgImageView.setOnClickListener { view ->
                if (view != null) {
                    view.tag = holder.bindingAdapterPosition
                }
                onFileClickListener.onClick(view)
            }

            // The svg_bg placeholder shows while loading, broken_doc shows if Glide's load fails,
            // and AUTOMATIC lets Glide choose what to cache on disk.
            mRequestBuilder
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.svg_bg)
                .load(uri)
                .error(R.drawable.broken_doc)
                .into(svgImageView)
        } catch (e: Exception) {
            e.printStackTrace()
            val svgImageView = holder.fileItemView.findViewById<ImageView>(R.id.svg_preview)
            // Clearing cancels any pending Glide request on this recycled view, so an earlier load
            // cannot overwrite the error image.
            Glide.with(context).clear(svgImageView)
            svgImageView.setImageResource(R.drawable.broken_doc)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SvgViewHolder {
        // attachToRoot is false because RecyclerView attaches item views itself.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.file_item, parent, false)
        return SvgViewHolder(v)
    }

}
