package velvovan.svgviewer.model;

/**
 * A style class of an SVG (the whole class attribute) that the user can show or hide.
 */
public class StyleClass {
    public String name;
    private boolean visibility;

    public StyleClass(String name, boolean visibility) {
        this.name = name;
        this.visibility = visibility;
    }

    public boolean getVisibility() {
        return visibility;
    }
}
