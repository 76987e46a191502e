/*
 * Callbacks a presenter uses to report list loading, conversion results, errors and progress to
 * the image-selection screen.
 */
package velvovan.svgviewer.multipleImageConvertor.view;

import android.net.Uri;

import java.util.List;

public interface ImageSelectView {
	void onRecentListLoaded(List<Uri> searchResults);

	void onOperationDoneSuccessfully(List<Uri> imageFiles, Boolean isSuccess);

	void onError(Throwable t);

	void onLoadingStart();

	void onLoadingEnd();
}
