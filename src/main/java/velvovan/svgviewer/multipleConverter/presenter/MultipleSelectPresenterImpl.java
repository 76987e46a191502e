/*
 * Drives SVG conversion and loading of the recent-files list for the multiple-select screen, and
 * reports each result to a MultipleSelectView. Each operation runs its Rx stream on the io
 * scheduler, delivers results on the main thread, and adds its subscription to one shared
 * CompositeDisposable, so onDestroy cancels any work still running. Both conversion methods read
 * the store path and background-colour options from preferences at call time, and they bracket the
 * work with onLoadingStart and onLoadingEnd.
 */
package velvovan.svgviewer.multipleConverter.presenter;

import android.content.Context;

import velvovan.svgviewer.DatabaseUtil.SvgDao;
import velvovan.svgviewer.helpers.UtilFactory;
import velvovan.svgviewer.model.SvgFile;
import velvovan.svgviewer.multipleConverter.view.MultipleSelectView;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;
import velvovan.svgviewer.svgFileGeneration.SvgFileGenerationImp;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultipleSelectPresenterImpl implements MultipleSelectPresenter {

    private final MultipleSelectView multipleSelectView;
    private final SvgDao svgDao;
    private final CompositeDisposable disposables;
    private final SvgFileOptionPreferences svgFileOptionPreferences;
    /**
     * Created here rather than injected, so each presenter owns its own generator.
     */
    private final SvgFileGenerationImp svgFileGenerationImp;

    public MultipleSelectPresenterImpl(MultipleSelectView multipleSelectView,
                                       SvgDao svgDao,
                                       SvgFileOptionPreferences svgFileOptionPreferences) {
        this.multipleSelectView = multipleSelectView;
        this.svgDao = svgDao;
        this.svgFileOptionPreferences = svgFileOptionPreferences;
        disposables = new CompositeDisposable();
        svgFileGenerationImp = new SvgFileGenerationImp();
    }

    @Override
    public void convertAllFiles(Context context, ArrayList<SvgFile> svgFiles, String folderPath) {
        // Read on each call, so a preference changed between conversions takes effect on the next
        // one.
        String pathSettings = svgFileOptionPreferences.getStorePath();
        disposables.add(
                svgFileGenerationImp.convertSvgFiles(context, svgFiles,
                        "SVG_file", pathSettings, folderPath,
                        svgFileOptionPreferences.hasBackgroundColor(),
                        svgFileOptionPreferences.getSavedBackgroundColor(),
                        UtilFactory.getSVGRequest(context))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> multipleSelectView.onLoadingStart())
                        .doOnTerminate(multipleSelectView::onLoadingEnd)
                        .subscribe(pair -> {
                                    // A false flag means the conversion failed and the list is null.
                                    if (pair.second) {
                                        multipleSelectView.onOperationDoneSuccessfully(pair.first);
                                    } else {
                                        multipleSelectView.onError(new IOException("The files could not be converted"));
                                    }
                                }
                                , multipleSelectView::onError));
    }

    @Override
    public void generateImageFile(Context context, SvgFile svgFile, String folderPath) {
        String pathSettings = svgFileOptionPreferences.getStorePath();
        disposables.add(
                svgFileGenerationImp.convertSvgFile(context, svgFile,
                        "SVG_file", pathSettings, folderPath,
                        svgFileOptionPreferences.hasBackgroundColor(),
                        svgFileOptionPreferences.getSavedBackgroundColor(),
                        UtilFactory.getSVGRequest(context))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> multipleSelectView.onLoadingStart())
                        .doOnTerminate(multipleSelectView::onLoadingEnd)
                        .subscribe(uri -> multipleSelectView.onOperationDoneSuccessfully(List.of(uri))
                                , multipleSelectView::onError));
    }

    @Override
    public void loadRecentFiles() {
        // Unlike the conversions, this raises no loading callbacks, and results and failures go
        // straight to onRecentListLoaded or onError.
        disposables.add(svgDao.getRecentFiles()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(multipleSelectView::onRecentListLoaded, multipleSelectView::onError));
    }

    @Override
    public void onDestroy() {
        // clear disposes every pending subscription but, unlike dispose, leaves the container
        // usable, so later calls can still add new work.
        disposables.clear();
    }
}
