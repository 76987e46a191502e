/*
 * Sets ImageSelectActivity's presenter field from a provider. create wraps the provider, and each
 * injectMembers call takes one presenter from get() and writes it through the static
 * injectRecentFilesPresenter. That method assigns the package-private field directly, which ties
 * this class to the activity's package.
 */
package velvovan.svgviewer.multipleImageConvertor.view;

import velvovan.svgviewer.multipleImageConvertor.presenter.ImageSelectPresenter;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ImageSelectActivity_MembersInjector
        implements MembersInjector<ImageSelectActivity> {
  private final Provider<ImageSelectPresenter> recentFilesPresenterProvider;

  private ImageSelectActivity_MembersInjector(
      Provider<ImageSelectPresenter> recentFilesPresenterProvider) {
    this.recentFilesPresenterProvider = recentFilesPresenterProvider;
  }

  public static MembersInjector<ImageSelectActivity> create(
      Provider<ImageSelectPresenter> recentFilesPresenterProvider) {
    return new ImageSelectActivity_MembersInjector(recentFilesPresenterProvider);
  }

  @Override
  public void injectMembers(ImageSelectActivity instance) {
    injectRecentFilesPresenter(instance, recentFilesPresenterProvider.get());
  }

  public static void injectRecentFilesPresenter(ImageSelectActivity instance,
      ImageSelectPresenter recentFilesPresenter) {
    instance.recentFilesPresenter = recentFilesPresenter;
  }
}
