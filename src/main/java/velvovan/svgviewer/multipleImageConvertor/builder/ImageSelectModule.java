/*
 * Dagger module that keeps the view passed at construction and supplies an ImageSelectPresenter
 * built from that view and the injected preferences.
 */
package velvovan.svgviewer.multipleImageConvertor.builder;

import velvovan.svgviewer.multipleImageConvertor.presenter.ImageSelectPresenter;
import velvovan.svgviewer.multipleImageConvertor.presenter.ImageSelectPresenterImpl;
import velvovan.svgviewer.multipleImageConvertor.view.ImageSelectView;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import dagger.Provides;

@dagger.Module
public class ImageSelectModule {

	private final ImageSelectView imageSelectView;

	public ImageSelectModule(ImageSelectView imageSelectView) {
		this.imageSelectView = imageSelectView;
	}


	@Provides
	public ImageSelectPresenter provideRecentFilesPresenter(SvgFileOptionPreferences svgFileOptionPreferences) {
		return new ImageSelectPresenterImpl(imageSelectView, svgFileOptionPreferences );
	}

}
