/*
 * Runs image-to-SVG conversions for the image-select screen and reports loading, results and
 * errors to ImageSelectView. Both conversion methods read the store path from
 * SvgFileOptionPreferences at call time and run ImageToSvgFileGenerationImp on the IO scheduler.
 * Callbacks are delivered on the Android main thread. Every subscription goes into one
 * CompositeDisposable, so onDestroy must be called when the view goes away.
 */
package velvovan.svgviewer.multipleImageConvertor.presenter;

import android.content.Context;
import android.net.Uri;

import velvovan.svgviewer.multipleImageConvertor.convertor.ImageToSvgFileGenerationImp;
import velvovan.svgviewer.multipleImageConvertor.view.ImageSelectView;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectPresenterImpl implements ImageSelectPresenter {

	private final SvgFileOptionPreferences svgFileOptionPreferences;
	private final ImageSelectView imageSelectView;
	private final CompositeDisposable disposables;

	private final ImageToSvgFileGenerationImp imageToSvgFileGenerationImp;


	public ImageSelectPresenterImpl(
			ImageSelectView imageSelectView,
			SvgFileOptionPreferences svgFileOptionPreferences ) {
		this.imageSelectView = imageSelectView;
		this.svgFileOptionPreferences = svgFileOptionPreferences;
		this.disposables = new CompositeDisposable();
		imageToSvgFileGenerationImp = new ImageToSvgFileGenerationImp();
	}


	@Override
	public void convertAllFiles(Context context, ArrayList<Uri> files, Float scaleFactor, Float convertFactor) {

		String store = svgFileOptionPreferences.getStorePath();
		// The result's first and second values go unchanged to onOperationDoneSuccessfully.
		// onLoadingStart fires on the calling thread at subscription, while onLoadingEnd runs on
		// the main thread just before the success or error callback.
		disposables.add(imageToSvgFileGenerationImp.convertSvgFiles(context,
						files, "SVG_file", store, scaleFactor, convertFactor)
				.subscribeOn( Schedulers.io() )
				.observeOn( AndroidSchedulers.mainThread() )
				.doOnSubscribe( d -> imageSelectView.onLoadingStart() )
				.doOnTerminate( imageSelectView::onLoadingEnd )
				.subscribe(result -> imageSelectView.onOperationDoneSuccessfully(result.first, result.second), imageSelectView::onError )
		);

	}

	@Override
	public void generateImageFile(Context context, Uri file, Float scaleFactor, Float convertFactor) {

		String store = svgFileOptionPreferences.getStorePath();
		disposables.add(imageToSvgFileGenerationImp.convertSvgFile(context,
				file, "SVG_file", store, scaleFactor, convertFactor ).subscribeOn( Schedulers.io() )
				.observeOn( AndroidSchedulers.mainThread() )
				.doOnSubscribe( d -> imageSelectView.onLoadingStart() )
				.doOnTerminate( imageSelectView::onLoadingEnd )
				.subscribe(uri -> imageSelectView.onOperationDoneSuccessfully(List.of(uri), true), imageSelectView::onError )
		);

	}

	@Override
    public void onDestroy() {
        // clear() disposes running conversions so the view gets no further callbacks, but leaves
        // the container usable for later conversion calls.
        disposables.clear();
    }

}
