/*
 * Supplies the multiple-select presenter binding, using the view given at construction and taking
 * the DAO and preferences as injected arguments.
 */
package velvovan.svgviewer.multipleConverter.builder;

import velvovan.svgviewer.DatabaseUtil.SvgDao;
import velvovan.svgviewer.multipleConverter.presenter.MultipleSelectPresenter;
import velvovan.svgviewer.multipleConverter.presenter.MultipleSelectPresenterImpl;
import velvovan.svgviewer.multipleConverter.view.MultipleSelectView;
import velvovan.svgviewer.preferences.SvgFileOptionPreferences;

import dagger.Module;
import dagger.Provides;

@Module
public class MultipleSelectModule {
    private final MultipleSelectView multipleSelectView;

    public MultipleSelectModule(MultipleSelectView multipleSelectView) {
        this.multipleSelectView = multipleSelectView;
    }

    /**
     * Builds a new MultipleSelectPresenterImpl on each call, and every presenter it builds shares
     * the one view held by this module instance.
     */
    @Provides
    public MultipleSelectPresenter provideRecentFilesPresenter(SvgDao svgDao,
                                                               SvgFileOptionPreferences svgFileOptionPreferences) {
        return new MultipleSelectPresenterImpl(multipleSelectView,
                svgDao,svgFileOptionPreferences);
    }
}
