/*
 * Defines a runtime-retained scope annotation that marks MultipleSelectComponent's lifetime for
 * Dagger.
 */
package velvovan.svgviewer.multipleConverter.builder;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MultipleSelectScope {
}
