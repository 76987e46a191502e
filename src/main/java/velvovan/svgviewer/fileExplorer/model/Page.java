package velvovan.svgviewer.fileExplorer.model;

import android.net.Uri;

/**
 * One page of a PDF: its rendered image, once there is one, and whether it is the page shown.
 */
public class Page {

  public boolean mIsSelected;

  private Uri pageImageUri;

  public Page(Uri pageImageUri) {
    this.pageImageUri = pageImageUri;
  }

  public Uri getPageImageUri() {
    return pageImageUri;
  }

  public void setPageImageUri(Uri pageImageUri) {
    this.pageImageUri = pageImageUri;
  }
}
