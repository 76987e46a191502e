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

    private final MultipleSelectView recentFilesView;
    private final SvgDao svgDao;
    private final CompositeDisposable getRecentFilesSubscription;
    private final SvgFileOptionPreferences svgFileOptionPreferences;
    private final SvgFileGenerationImp svgFileGenerationImp;

    public MultipleSelectPresenterImpl(MultipleSelectView recentFilesView,
                                       SvgDao svgDao,
                                       SvgFileOptionPreferences svgFileOptionPreferences) {
        this.recentFilesView = recentFilesView;
        this.svgDao = svgDao;
        this.svgFileOptionPreferences = svgFileOptionPreferences;
        getRecentFilesSubscription = new CompositeDisposable();
        svgFileGenerationImp = new SvgFileGenerationImp();
    }

    @Override
    public void convertAllFiles(Context context, ArrayList<SvgFile> svgFiles, String folderPath) {
        // Read on each call, so a changed store path applies to the next conversion.
        String pathSettings = svgFileOptionPreferences.getStorePath();
        getRecentFilesSubscription.add(
                svgFileGenerationImp.convertSvgFiles(context, svgFiles,
                        "SVG_file", pathSettings, folderPath,
                        svgFileOptionPreferences.hasBackgroundColor(),
                        svgFileOptionPreferences.getSavedBackgroundColor(),
                        UtilFactory.getSVGRequest(context))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> recentFilesView.onLoadingStart())
                        .doOnTerminate(recentFilesView::onLoadingEnd)
                        .subscribe(pair -> {
                                    // A false flag means the conversion failed and the list is null.
                                    if (pair.second) {
                                        recentFilesView.onOperationDoneSuccessfully(pair.first);
                                    } else {
                                        recentFilesView.onError(new IOException("The files could not be converted"));
                                    }
                                }
                                , recentFilesView::onError));
    }

    @Override
    public void generateImageFile(Context context, SvgFile svgFile, String folderPath) {
        String pathSettings = svgFileOptionPreferences.getStorePath();
        getRecentFilesSubscription.add(
                svgFileGenerationImp.convertSvgFile(context, svgFile,
                        "SVG_file", pathSettings, folderPath,
                        svgFileOptionPreferences.hasBackgroundColor(),
                        svgFileOptionPreferences.getSavedBackgroundColor(),
                        UtilFactory.getSVGRequest(context))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> recentFilesView.onLoadingStart())
                        .doOnTerminate(recentFilesView::onLoadingEnd)
                        .subscribe(uri -> recentFilesView.onOperationDoneSuccessfully(List.of(uri))
                                , recentFilesView::onError));
    }

    @Override
    public void loadRecentFiles() {
        getRecentFilesSubscription.add(svgDao.getRecentFiles()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(recentFilesView::onRecentListLoaded, recentFilesView::onError));
    }

    @Override
    public void onDestroy() {
        // clear() rather than dispose() keeps the composite usable if another conversion is
        // started later.
        getRecentFilesSubscription.clear();
    }
}
