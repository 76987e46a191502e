/*
 * Supplies the database helper and option preferences, both built from the context given at
 * construction. Because each provider is @AppScope, the component keeps the first result.
 */
package velvovan.svgviewer.application.builder;

import android.content.Context;

import velvovan.svgviewer.DatabaseUtil.SvgDao;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import dagger.Module;
import dagger.Provides;

@Module
public class AppModule {
    private final Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    @AppScope
    @Provides
    public SvgDao provideSvgDao() {
        return new SvgDao(context);
    }

    @AppScope
    @Provides
    public SvgFileOptionPreferences provideSvgFileOptionPreferences() {
        return SvgFileOptionPreferences.newInstance(context);
    }
}
