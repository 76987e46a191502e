package velvovan.svgviewer.multipleImageConvertor.builder;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * Dagger scope for the image select component.
 */
@Scope
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ImageSelectScope {
}
