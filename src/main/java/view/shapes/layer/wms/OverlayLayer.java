package view.shapes.layer.wms;

import java.awt.Image;
import java.awt.image.BufferedImage;

import org.openstreetmap.gui.jmapviewer.LocalWMSTileLoader;
import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;
import org.openstreetmap.gui.jmapviewer.source.OverlaySource;

/**
 * An overlay drawn over the base map: its source with its own tile cache and loader, its legend
 * image (may be null), its alpha and whether it is shown.
 */
public class OverlayLayer {

    /**
     * May be null when the overlay has no legend.
     */
    private final BufferedImage legende;
    private final TileCache tileCache;
    /**
     * The loader and cache belong to this overlay, apart from the base map's.
     */
    private final LocalWMSTileLoader loader;
    private final OverlaySource source;
    /**
     * Stored as given; a value outside 0 to 1 is not checked by the setter.
     */
    private float alpha = 1f;
    private boolean visible = true;

    public OverlayLayer(BufferedImage legende, TileCache tileCache, LocalWMSTileLoader loader, OverlaySource source) {
        this.legende = legende;
        this.tileCache = tileCache;
        this.loader = loader;
        this.source = source;
    }

    public OverlaySource getSource() {
        return source;
    }

    public String getName() {
        // Requires a source; a null source throws here.
        return source.getName();
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Image getLegende() {
        return legende;
    }

    public TileCache getTileCache() {
        return tileCache;
    }

    public LocalWMSTileLoader getLoader() {
        return loader;
    }
}
