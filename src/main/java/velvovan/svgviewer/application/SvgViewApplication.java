/*
 * Registers the SVG decoders once per process and holds the app-wide Dagger component that screens
 * reach through getAppComponent.
 */
package velvovan.svgviewer.application;

import android.app.Application;

import velvovan.svgviewer.application.builder.AppComponent;
import velvovan.svgviewer.application.builder.AppModule;
import velvovan.svgviewer.application.builder.DaggerAppComponent;
import velvovan.svgviewer.helpers.UtilFactory;

public class SvgViewApplication extends Application {
    private AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created.
        UtilFactory.registerSvgDecoders(this);
    }

    /**
     * Built on first use and kept for the application's lifetime.
     */
    public AppComponent getAppComponent() {
        if (appComponent == null) {
            // The module gets the application as its context, so what it builds outlives any
            // activity.
            appComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
        }
        return appComponent;
    }
}
