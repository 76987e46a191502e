/*
 * Declares the injector for MultipleSelectActivity under MultipleSelectScope, with bindings from
 * MultipleSelectModule and from what AppComponent exposes.
 */
package velvovan.svgviewer.multipleConverter.builder;

import velvovan.svgviewer.application.builder.AppComponent;
import velvovan.svgviewer.multipleConverter.view.MultipleSelectActivity;

import dagger.Component;

@MultipleSelectScope
@Component(
    dependencies = {AppComponent.class},
    modules = {MultipleSelectModule.class}
)
public interface MultipleSelectComponent {
    void inject(MultipleSelectActivity multipleSelectActivity);
}
