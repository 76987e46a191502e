package velvovan.svgviewer.application.builder;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * One instance for the application's lifetime.
 */
@Scope
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AppScope {
}
