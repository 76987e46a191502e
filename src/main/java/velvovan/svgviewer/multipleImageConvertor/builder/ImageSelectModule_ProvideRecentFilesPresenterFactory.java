/*
 * Wraps ImageSelectModule's presenter provision in Dagger's Factory interface. create() pairs a
 * module with a preferences Provider. get() pulls preferences from that provider and routes them
 * through the static provideRecentFilesPresenter, which the component also calls directly with
 * preferences it already holds.
 */
package velvovan.svgviewer.multipleImageConvertor.builder;

import velvovan.svgviewer.multipleImageConvertor.presenter.ImageSelectPresenter;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ImageSelectModule_ProvideRecentFilesPresenterFactory implements Factory<ImageSelectPresenter> {
  private final ImageSelectModule module;

  private final Provider<SvgFileOptionPreferences> svgFileOptionPreferenceProvider;

  private ImageSelectModule_ProvideRecentFilesPresenterFactory(ImageSelectModule module,
      Provider<SvgFileOptionPreferences> svgFileOptionPreferenceProvider) {
    this.module = module;
    this.svgFileOptionPreferenceProvider = svgFileOptionPreferenceProvider;
  }

  @Override
  public ImageSelectPresenter get() {
    // The provider is read again on every get(), so each new presenter receives whatever
    // preferences the provider returns at that moment.
    return provideRecentFilesPresenter(module, svgFileOptionPreferenceProvider.get());
  }

  public static ImageSelectModule_ProvideRecentFilesPresenterFactory create(ImageSelectModule module,
      Provider<SvgFileOptionPreferences> svgFileOptionPreferenceProvider) {
    return new ImageSelectModule_ProvideRecentFilesPresenterFactory(module, svgFileOptionPreferenceProvider);
  }

  public static ImageSelectPresenter provideRecentFilesPresenter(ImageSelectModule instance,
      SvgFileOptionPreferences svgFileOptionPreferences) {
    // Throws NullPointerException if the module method returns null, so callers never receive a
    // null presenter.
    return Preconditions.checkNotNullFromProvides(instance.provideRecentFilesPresenter(svgFileOptionPreferences));
  }
}
