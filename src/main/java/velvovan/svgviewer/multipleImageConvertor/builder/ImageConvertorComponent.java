/*
 * Declares the Dagger component that takes SvgFileOptionPreferences from AppComponent and uses
 * ImageSelectModule to supply an ImageSelectActivity's presenter.
 */
package velvovan.svgviewer.multipleImageConvertor.builder;

import velvovan.svgviewer.application.builder.AppComponent;
import velvovan.svgviewer.multipleImageConvertor.view.ImageSelectActivity;

import dagger.Component;

@ImageSelectScope
@Component(dependencies = AppComponent.class, modules = ImageSelectModule.class)
public interface ImageConvertorComponent {
	void inject(ImageSelectActivity imageSelectActivity );
}
