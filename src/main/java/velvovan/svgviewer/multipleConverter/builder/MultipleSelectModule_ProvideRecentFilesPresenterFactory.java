/*
 * Wraps MultipleSelectModule's provider method in a Factory. get reads one value from each
 * Provider and passes them, with the module, to the static helper. The component calls that helper
 * directly when it already holds the values, and the helper rejects a null presenter returned by
 * the module.
 */
package velvovan.svgviewer.multipleConverter.builder;

import velvovan.svgviewer.DatabaseUtil.SvgDao;
import velvovan.svgviewer.multipleConverter.presenter.MultipleSelectPresenter;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MultipleSelectModule_ProvideRecentFilesPresenterFactory implements Factory<MultipleSelectPresenter> {
  private final MultipleSelectModule module;

  private final Provider<SvgDao> svgDaoProvider;

  private final Provider<SvgFileOptionPreferences> svgFileOptionPreferenceProvider;

  private MultipleSelectModule_ProvideRecentFilesPresenterFactory(MultipleSelectModule module,
      Provider<SvgDao> svgDaoProvider,
      Provider<SvgFileOptionPreferences> svgFileOptionPreferenceProvider) {
    this.module = module;
    this.svgDaoProvider = svgDaoProvider;
    this.svgFileOptionPreferenceProvider = svgFileOptionPreferenceProvider;
  }

  @Override
  public MultipleSelectPresenter get() {
    // Both providers are read again on every get, so neither the presenter nor its inputs are
    // cached here.
    return provideRecentFilesPresenter(module, svgDaoProvider.get(), svgFileOptionPreferenceProvider.get());
  }

  public static MultipleSelectModule_ProvideRecentFilesPresenterFactory create(MultipleSelectModule module,
      Provider<SvgDao> svgDaoProvider,
      Provider<SvgFileOptionPreferences> svgFileOptionPreferenceProvider) {
    return new MultipleSelectModule_ProvideRecentFilesPresenterFactory(module, svgDaoProvider, svgFileOptionPreferenceProvider);
  }

  public static MultipleSelectPresenter provideRecentFilesPresenter(MultipleSelectModule instance,
      SvgDao svgDao, SvgFileOptionPreferences svgFileOptionPreferences) {
    // checkNotNullFromProvides throws a NullPointerException if the @Provides method returns null,
    // because that method is not marked nullable.
    return Preconditions.checkNotNullFromProvides(instance.provideRecentFilesPresenter(svgDao, svgFileOptionPreferences));
  }
}
