/*
 * Callbacks the presenter uses to report recent-file loads, progress start and end, errors and
 * finished conversions back to the screen.
 */
package velvovan.svgviewer.multipleConverter.view;

import android.net.Uri;

import velvovan.svgviewer.model.SvgFile;

import java.util.List;

public interface MultipleSelectView {

    void onRecentListLoaded(List<SvgFile> data);

    void onError(Throwable e);

    void onLoadingStart();

    void onLoadingEnd();

    void onOperationDoneSuccessfully(List<Uri> savedFilesUri);

}
