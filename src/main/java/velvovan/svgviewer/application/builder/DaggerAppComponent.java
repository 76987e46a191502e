/*
 * Wires AppModule into AppComponent by hand. Builder takes the module, build() wraps it in
 * AppComponentImpl, and each accessor reads a provider that calls the module on its first get().
 */
package velvovan.svgviewer.application.builder;

import velvovan.svgviewer.DatabaseUtil.SvgDao;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Entry point for the app component; instances come only from builder(). Both bindings are
 * scoped, so each is created once and then cached.
 */
public final class DaggerAppComponent {
  private DaggerAppComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  private static final class AppComponentImpl implements AppComponent {
    private final Provider<SvgDao> provideSvgDaoProvider;

    private final Provider<SvgFileOptionPreferences> provideSvgFileOptionPreferencesProvider;

    AppComponentImpl(AppModule appModuleParam) {
      // DoubleCheck runs the lambda on the first get() and returns the stored value after that. It
      // locks, so two threads racing on the first call still get one instance.
      this.provideSvgDaoProvider = DoubleCheck.provider(
          () -> Preconditions.checkNotNullFromProvides(appModuleParam.provideSvgDao()));
      this.provideSvgFileOptionPreferencesProvider = DoubleCheck.provider(
          () -> Preconditions.checkNotNullFromProvides(appModuleParam.provideSvgFileOptionPreferences()));
    }

    @Override
    public SvgDao svgDao() {
      return provideSvgDaoProvider.get();
    }

    @Override
    public SvgFileOptionPreferences svgFileOptionPreferences() {
      return provideSvgFileOptionPreferencesProvider.get();
    }
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      // A null module is rejected here, at the call, rather than later in build().
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public AppComponent build() {
      // Throws an exception naming AppModule if appModule() was never called.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new AppComponentImpl(appModule);
    }
  }
}
