package velvovan.svgviewer.application.builder;

import velvovan.svgviewer.DatabaseUtil.SvgDao;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import dagger.Component;

/**
 * App-wide objects that the screen components depend on.
 */
@AppScope
@Component(modules = {AppModule.class})
public interface AppComponent {
    SvgDao svgDao();

    SvgFileOptionPreferences svgFileOptionPreferences();
}
