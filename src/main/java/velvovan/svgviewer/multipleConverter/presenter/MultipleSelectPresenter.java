package velvovan.svgviewer.multipleConverter.presenter;

import android.content.Context;

import velvovan.svgviewer.model.SvgFile;

import java.util.ArrayList;

public interface MultipleSelectPresenter {
    void onDestroy();

    /**
     * Results and errors reach the view asynchronously, not through a return value.
     */
    void convertAllFiles(Context context, ArrayList<SvgFile> svgFiles, String folderPath);

    void generateImageFile(Context context, SvgFile svgFile, String folderPath);

    /**
     * Reads the stored recent files off the main thread and hands them to onRecentListLoaded.
     */
    void loadRecentFiles();
}
