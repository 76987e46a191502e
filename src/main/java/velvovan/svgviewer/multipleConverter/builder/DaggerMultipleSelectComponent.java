/*
 * Builds the multiple-select injector: a Builder collects a MultipleSelectModule and an
 * AppComponent, checks that both were given, and wraps them in a private component implementation.
 * That implementation's inject fills a MultipleSelectActivity's presenter and SvgDao, taking the
 * DAO and preferences from the AppComponent and passing them to the module's provider method
 * through the factory's static helper.
 */
package velvovan.svgviewer.multipleConverter.builder;

import velvovan.svgviewer.application.builder.AppComponent;
import velvovan.svgviewer.multipleConverter.presenter.MultipleSelectPresenter;
import velvovan.svgviewer.multipleConverter.view.MultipleSelectActivity;
import velvovan.svgviewer.multipleConverter.view.MultipleSelectActivity_MembersInjector;

import dagger.internal.Preconditions;

public final class DaggerMultipleSelectComponent {
  private DaggerMultipleSelectComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Caches nothing, so every inject call queries the AppComponent again and builds a new
   * presenter.
   */
  private static final class MultipleSelectComponentImpl implements MultipleSelectComponent {
    private final MultipleSelectModule multipleSelectModule;

    private final AppComponent appComponent;

    private final MultipleSelectComponentImpl multipleSelectComponentImpl = this;

    MultipleSelectComponentImpl(MultipleSelectModule multipleSelectModuleParam,
        AppComponent appComponentParam) {
      this.multipleSelectModule = multipleSelectModuleParam;
      this.appComponent = appComponentParam;
    }

    @Override
    public void inject(MultipleSelectActivity activity) {
      injectMultipleSelectActivity(activity);
    }

    MultipleSelectPresenter multipleSelectPresenter() {
      // checkNotNullFromComponent throws a NullPointerException if the AppComponent returns null
      // for either dependency, so the failure happens here and not inside the presenter.
      return MultipleSelectModule_ProvideRecentFilesPresenterFactory.provideRecentFilesPresenter(multipleSelectModule, Preconditions.checkNotNullFromComponent(appComponent.svgDao()), Preconditions.checkNotNullFromComponent(appComponent.svgFileOptionPreferences()));
    }

    private MultipleSelectActivity injectMultipleSelectActivity(MultipleSelectActivity instance) {
      // The presenter is filled before the DAO, and appComponent.svgDao() is called once for each.
      MultipleSelectActivity_MembersInjector.injectRecentFilesPresenter(instance, multipleSelectPresenter());
      MultipleSelectActivity_MembersInjector.injectSvgDao(instance, Preconditions.checkNotNullFromComponent(appComponent.svgDao()));
      return instance;
    }
  }

  public static final class Builder {
    private MultipleSelectModule multipleSelectModule;

    private AppComponent appComponent;

    private Builder() {
    }

    public Builder multipleSelectModule(MultipleSelectModule multipleSelectModule) {
      // Throws a NullPointerException on null; calling the setter again keeps only the last value.
      this.multipleSelectModule = Preconditions.checkNotNull(multipleSelectModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }

    public MultipleSelectComponent build() {
      // Throws an IllegalStateException naming the class if either setter was never called.
      Preconditions.checkBuilderRequirement(multipleSelectModule, MultipleSelectModule.class);
      Preconditions.checkBuilderRequirement(appComponent, AppComponent.class);
      return new MultipleSelectComponentImpl(multipleSelectModule, appComponent);
    }
  }
}
