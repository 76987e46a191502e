/*
 * Fills the two @Inject fields of MultipleSelectActivity: create stores a provider for the
 * presenter and one for the DAO, and injectMembers takes one instance from each provider and
 * writes it straight into the activity.
 */
package velvovan.svgviewer.multipleConverter.view;

import velvovan.svgviewer.DatabaseUtil.SvgDao;
import velvovan.svgviewer.multipleConverter.presenter.MultipleSelectPresenter;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MultipleSelectActivity_MembersInjector implements MembersInjector<MultipleSelectActivity> {
  private final Provider<MultipleSelectPresenter> recentFilesPresenterProvider;

  private final Provider<SvgDao> svgDaoProvider;

  private MultipleSelectActivity_MembersInjector(
      Provider<MultipleSelectPresenter> recentFilesPresenterProvider,
      Provider<SvgDao> svgDaoProvider) {
    this.recentFilesPresenterProvider = recentFilesPresenterProvider;
    this.svgDaoProvider = svgDaoProvider;
  }

  public static MembersInjector<MultipleSelectActivity> create(
      Provider<MultipleSelectPresenter> recentFilesPresenterProvider,
      Provider<SvgDao> svgDaoProvider) {
    return new MultipleSelectActivity_MembersInjector(recentFilesPresenterProvider, svgDaoProvider);
  }

  @Override
  public void injectMembers(MultipleSelectActivity instance) {
    // The presenter is set before the DAO; each get() asks its provider again, so whether
    // instances are shared depends on the provider's scope.
    injectRecentFilesPresenter(instance, recentFilesPresenterProvider.get());
    injectSvgDao(instance, svgDaoProvider.get());
  }

  /**
   * These static setters write the fields directly, so the activity's injected fields must stay
   * non-private and in this package.
   */
  public static void injectRecentFilesPresenter(MultipleSelectActivity instance,
      MultipleSelectPresenter recentFilesPresenter) {
    instance.recentFilesPresenter = recentFilesPresenter;
  }

  public static void injectSvgDao(MultipleSelectActivity instance, SvgDao svgDao) {
    instance.svgDao = svgDao;
  }
}
