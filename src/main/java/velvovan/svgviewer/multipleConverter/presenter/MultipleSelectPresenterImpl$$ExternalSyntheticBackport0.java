/*
 * Declares an empty public final class with no members of its own.
 */
package velvovan.svgviewer.multipleConverter.presenter;

public final class MultipleSelectPresenterImpl$$ExternalSyntheticBackport0 {
}
