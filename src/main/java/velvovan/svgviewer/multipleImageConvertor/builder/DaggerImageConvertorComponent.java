/*
 * Assembles the image-select injection graph with Dagger. The Builder collects an
 * ImageSelectModule and an AppComponent, and build() checks that both were set before creating the
 * private implementation that holds them. Injecting an ImageSelectActivity takes four steps: ask
 * the AppComponent for SvgFileOptionPreferences, pass those preferences and the module to the
 * factory's static helper to make an ImageSelectPresenter, and store that presenter in the
 * activity through ImageSelectActivity_MembersInjector. Both setters must be called before
 * build().
 */
package velvovan.svgviewer.multipleImageConvertor.builder;

import velvovan.svgviewer.application.builder.AppComponent;
import velvovan.svgviewer.multipleImageConvertor.presenter.ImageSelectPresenter;
import velvovan.svgviewer.multipleImageConvertor.view.ImageSelectActivity;
import velvovan.svgviewer.multipleImageConvertor.view.ImageSelectActivity_MembersInjector;

import dagger.internal.Preconditions;

public final class DaggerImageConvertorComponent {
  private DaggerImageConvertorComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ImageSelectModule imageSelectModule;

    private AppComponent appComponent;

    private Builder() {
    }

    public Builder imageSelectModule(ImageSelectModule imageSelectModule) {
      this.imageSelectModule = Preconditions.checkNotNull(imageSelectModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }

    public ImageConvertorComponent build() {
      // Each required input is checked on its own, so build() throws IllegalStateException naming
      // ImageSelectModule or AppComponent if that setter was never called. A null can't reach this
      // point, because the setters already reject it.
      Preconditions.checkBuilderRequirement(imageSelectModule, ImageSelectModule.class);
      Preconditions.checkBuilderRequirement(appComponent, AppComponent.class);
      return new ImageConvertorComponentImpl(imageSelectModule, appComponent);
    }
  }

  private static final class ImageConvertorComponentImpl implements ImageConvertorComponent {
    private final AppComponent appComponent;

    private final ImageConvertorComponentImpl imageConvertorComponentImpl = this;

    private final ImageSelectModule imageSelectModule;

    ImageConvertorComponentImpl(ImageSelectModule imageSelectModuleParam,
        AppComponent appComponentParam) {
      this.imageSelectModule = imageSelectModuleParam;
      this.appComponent = appComponentParam;
    }

    ImageSelectPresenter imageSelectPresenter() {
      // A new presenter is made on every call, since nothing in this class caches it. If
      // AppComponent returns null preferences, a NullPointerException is raised here instead of
      // the null reaching the presenter.
      return ImageSelectModule_ProvideRecentFilesPresenterFactory.provideRecentFilesPresenter(imageSelectModule, Preconditions.checkNotNullFromComponent(appComponent.svgFileOptionPreferences()));
    }

    @Override
    public void inject(ImageSelectActivity imageSelectActivity) {
      injectImageSelectActivity(imageSelectActivity);
    }

    private ImageSelectActivity injectImageSelectActivity(ImageSelectActivity instance) {
      ImageSelectActivity_MembersInjector.injectRecentFilesPresenter(instance, imageSelectPresenter());
      return instance;
    }
  }
}
