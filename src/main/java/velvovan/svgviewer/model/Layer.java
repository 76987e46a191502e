package velvovan.svgviewer.model;

/**
 * A group of an SVG (a g element, by its id) that the user can show or hide.
 */
public class Layer {
    public String mId;
    private boolean layerVisible;

    public Layer(String id, boolean layerVisible) {
        this.mId = id;
        this.layerVisible = layerVisible;
    }

    public boolean isLayerVisible() {
        return layerVisible;
    }
}
