/*
 * Shows a PDF passed in the launching intent as a horizontal strip of page thumbnails above one
 * large page view, and lets the user export the selected page. onCreate wires the views and
 * buttons, then createPdfPagesList asks PdfRenderOperations for the page list on an IO thread,
 * fills the adapter's list and shows page 0 once loading ends. currentItemPosition is the shared
 * index read by the next/previous buttons, thumbnail taps, showPage and saveSelectedFile. Page
 * images are rendered on demand by renderImage and cached on each Page, and every Rx subscription
 * goes into one CompositeDisposable that onDestroy clears.
 */
package velvovan.svgviewer.fileExplorer;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import velvovan.svgviewer.R;
import velvovan.svgviewer.abstractClasses.BaseSvgViewerActivity;
import velvovan.svgviewer.fileExplorer.adapters.PageAdapter;
import velvovan.svgviewer.fileExplorer.model.Page;
import velvovan.svgviewer.helpers.UtilFactory;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class PdfViewer extends BaseSvgViewerActivity {

  /**
   * Intent extra key for the PDF Uri; the Uri is not stored but read again from the intent by
   * showPage and saveSelectedFile.
   */
  public static final String DOCUMENT_URL = "document_url";

  private PageAdapter pageAdapter;
  private PdfRenderOperations pdfRenderOperations;
  private ImageView pageView;
  private CompositeDisposable compositeDisposable;
  /**
   * Index of the page shown in pageView; navigation keeps it within 0..size-1, and each finished
   * load resets it to 0.
   */
  private int currentItemPosition;
  private LinearLayoutManager layoutManager;
  private SvgFileOptionPreferences svgFileOptionPreferences;

  private View progressBar;

  @Override
  public void convertFiles() {
    ArrayList<Page> listOfPages = pageAdapter.getListOfPages();
    // Conversion hook of the base activity; it saves only when the index points at a loaded page,
    // so nothing happens before the list has loaded.
    if (currentItemPosition < listOfPages.size()) {
      saveSelectedFile();
    }
  }

  public void createPdfPagesList(Uri url) {
    // The list is emptied first so a repeat call starts fresh; the adapter is told only once,
    // after loading ends.
    pageAdapter.getListOfPages()
        .clear();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.loading_string));
    AlertDialog alertDialog = builder.create();
    // The user cannot dismiss the loading dialog; it closes in doOnDispose or doOnTerminate.
    alertDialog.setCancelable(false);

    // Pages arrive one by one on the main thread and are appended without notifying the adapter.
    compositeDisposable.add(pdfRenderOperations.getPageList(this, true, url, 1.0F)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> alertDialog.show())
        .doOnDispose(alertDialog::dismiss)
        .doOnTerminate(() -> {
          alertDialog.dismiss();
          // One notification covers every appended page, e.g. 5 pages gives items 0..4;
          // doOnTerminate also runs on error, so pages loaded before a failure are still shown.
          pageAdapter.notifyItemRangeInserted(0, pageAdapter.getListOfPages()
              .size());

          currentItemPosition = 0;
          if (!pageAdapter.getListOfPages()
              .isEmpty()) {
            showPage(0);
          }
        })
        .subscribe(page -> pageAdapter.getListOfPages()
                .add(page),
            e -> UtilFactory.showErrorMessage(this, getString(R.string.file_content_error)))
    );
  }

  public void moveToNextPage() {
    // The bound is size-1 so the index never passes the last page; with an empty list, 0 < -1 is
    // false and nothing moves.
    if (currentItemPosition < pageAdapter.getListOfPages()
        .size() - 1) {
      currentItemPosition++;
      // unSelectCurrentItem finds the old page by its flag, not by index, so calling it after the
      // increment still clears the previous page.
      unSelectCurrentItem();
      // Keeps the new page's thumbnail visible in the strip.
      layoutManager.scrollToPosition(currentItemPosition);
      showPage(currentItemPosition);
    }
  }

  public void moveToPreviousPage() {
    if (currentItemPosition > 0) {
      currentItemPosition--;
      unSelectCurrentItem();
      layoutManager.scrollToPosition(currentItemPosition);
      showPage(currentItemPosition);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    pdfRenderOperations = new PdfRenderOperations();
    svgFileOptionPreferences = SvgFileOptionPreferences.newInstance(this);
    currentItemPosition = 0;

    setContentView(R.layout.pdf_preview_file);
    compositeDisposable = new CompositeDisposable();

    progressBar = findViewById(R.id.render_image_progress);

    pageAdapter = new PageAdapter(new ArrayList<>());
    pageView = findViewById(R.id.page_view);
    RecyclerView pageList = findViewById(R.id.page_list);
    pageList.setAdapter(pageAdapter);
    layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    pageList.setLayoutManager(layoutManager);

    Button previous = findViewById(R.id.previous);
    Button next = findViewById(R.id.next);

    Button cancel = findViewById(R.id.cancel);
    Button pngGeneration = findViewById(R.id.png_generation);

    Uri pdfUri = getIntent().getParcelableExtra(DOCUMENT_URL);
    // Without the extra no pages load, so navigation and saving do nothing.
    if (pdfUri != null) {
      createPdfPagesList(pdfUri);
    }
    pngGeneration.setOnClickListener(view -> showGeneratePngDialog());
    cancel.setOnClickListener(view -> finish());

    previous.setOnClickListener(view -> moveToPreviousPage());

    next.setOnClickListener(view -> moveToNextPage());

    pageAdapter.setOnClickImageListener(view -> {
      // The thumbnail's tag is cast to its list position; the bound check skips a position past
      // the current list.
      Integer itemPosition = (Integer) view.getTag();
      if (itemPosition < pageAdapter.getListOfPages()
          .size()) {
        currentItemPosition = itemPosition;
        unSelectCurrentItem();
        showPage(itemPosition);
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Disposing pending loads and renders stops their callbacks from touching the finished
    // activity; the dispose hooks also dismiss any loading dialog.
    compositeDisposable.clear();
  }

  public void renderImage(Uri uri, int pageIndex) {
    // The rendered image Uri is stored on its Page, so showPage reuses it rather than rendering
    // the same page again.
    compositeDisposable.add(pdfRenderOperations.renderPage(this, uri, pageIndex)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> progressBar.setVisibility(View.VISIBLE))
        .doOnTerminate(() -> progressBar.setVisibility(View.GONE))
        .subscribe(imageUri -> {
              // pageIndex is the one captured when the render began, so the image lands on the
              // page it was made for.
              pageAdapter.getListOfPages()
                  .get(pageIndex)
                  .setPageImageUri(imageUri);
              pageAdapter.notifyItemChanged(pageIndex);
              // A render that ends after another page was chosen only keeps its image.
              if (pageIndex == currentItemPosition) {
                Glide.with(this)
                    .load(imageUri)
                    .into(pageView);
              }
            },
            e -> UtilFactory.showErrorMessage(this, getString(R.string.file_content_error))));
  }

  public void saveSelectedFile() {
    Uri pdfUri = getIntent().getParcelableExtra(DOCUMENT_URL);
    // Both preconditions are checked again here because this method is public and can run before
    // any page has loaded.
    if (pdfUri == null || currentItemPosition >= pageAdapter.getListOfPages()
        .size()) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.loading_string));
    AlertDialog alertDialog = builder.create();
    alertDialog.setCancelable(false);

    // Renders the current page into the store path from SvgFileOptionPreferences; the index is
    // read when the call is made, so later navigation does not change which page is saved.
    compositeDisposable.add(pdfRenderOperations.renderPage(this, svgFileOptionPreferences.getStorePath(), pdfUri, currentItemPosition, 1.0F)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> alertDialog.show())
        .doOnDispose(alertDialog::dismiss)
        .doOnTerminate(alertDialog::dismiss)
        .subscribe(uri -> UtilFactory.showSavedImageStatus(this, uri),
            e -> UtilFactory.showErrorMessage(this, getString(R.string.error_save_images))));
  }

  public void showGeneratePngDialog() {
    // The popup is inherited; the conversion it starts runs through convertFiles.
    showConvertPopup();
  }

  public void showPage(int position) {
    if (position < pageAdapter.getListOfPages()
        .size()) {
      Page page = pageAdapter.getListOfPages()
          .get(position);
      // This flag is what unSelectCurrentItem searches for later.
      page.mIsSelected = true;

      // A cached image only needs the thumbnail refreshed and the large view loaded; otherwise
      // renderImage draws the page and shows it when done.
      if (page.getPageImageUri() != null) {
        Uri imageUri = page.getPageImageUri();
        pageAdapter.notifyItemChanged(position);
        Glide.with(this)
            .load(imageUri)
            .into(pageView);
      } else {
        Uri pdfUri = getIntent().getParcelableExtra(DOCUMENT_URL);
        if (pdfUri != null) {
          renderImage(pdfUri, position);
        }
      }
    }
  }

  public void unSelectCurrentItem() {
    // Stops at the first flagged page; at most one is flagged, because every navigation clears the
    // old flag before showPage sets a new one.
    for (int i = 0; i < pageAdapter.getListOfPages()
        .size(); i++) {
      Page page = pageAdapter.getListOfPages()
          .get(i);
      if (page.mIsSelected) {
        page.mIsSelected = false;
        pageAdapter.notifyItemChanged(i);
        return;
      }
    }
  }

  @Override
  public void updateUI(Purchase purchase) {

  }
}
