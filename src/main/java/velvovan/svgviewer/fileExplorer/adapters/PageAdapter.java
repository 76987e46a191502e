/*
 * Binds a list of Page objects to thumbnail rows. Each row shows its 1-based page number, is
 * activated when mIsSelected is set, and gets its page image through Glide. The list is held by
 * reference and handed out by getListOfPages. Callers that change pages or selection must notify
 * the adapter before rows redraw.
 */
package velvovan.svgviewer.fileExplorer.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.svgviewer.R;
import velvovan.svgviewer.fileExplorer.model.Page;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Thumbnails of a PDF's pages, the selected one marked. The click listener gets the thumbnail
 * with its tag set to the page's adapter position.
 */
public class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> {

  /**
   * The caller's own list, not a copy. The adapter only reads it.
   */
  private final ArrayList<Page> listOfPages;
  private View.OnClickListener onClickImageListener;

  public PageAdapter(ArrayList<Page> listOfPages) {
    this.listOfPages = listOfPages;
  }

  public ArrayList<Page> getListOfPages() {
    return listOfPages;
  }

  public void setOnClickImageListener(View.OnClickListener onClickImageListener) {
    this.onClickImageListener = onClickImageListener;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.pdf_page_item, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    Page page = listOfPages.get(position);
    // Positions start at 0, so the first page shows "1".
    holder.pageNumber.setText(String.valueOf(position + 1));
    // The activated state lets the layout style the selected page. A changed mIsSelected shows
    // only after the row is bound again.
    holder.itemView.setActivated(page.mIsSelected);
    holder.pageImage.setOnClickListener(view -> {
      // Read at click time, so a listener set after binding still gets clicks.
      if (onClickImageListener != null) {
        // Read at click time so it stays current after rows move.
        view.setTag(holder.getBindingAdapterPosition());
        onClickImageListener.onClick(view);
      }
    });
    // A page not rendered yet has a null Uri, so the white placeholder stays until the Uri is set
    // and the row is bound again.
    Glide.with(holder.itemView.getContext())
        .load(page.getPageImageUri())
        .placeholder(R.drawable.white_background)
        .into(holder.pageImage);
  }

  @Override
  public int getItemCount() {
    return listOfPages.size();
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    final ImageView pageImage;
    final TextView pageNumber;

    ViewHolder(View view) {
      super(view);
      pageImage = view.findViewById(R.id.page_image);
      pageNumber = view.findViewById(R.id.page_number);
    }
  }
}
