/*
 * Stand-in for the GeoTools class of this name (no registry here serves GeoTools): the features of
 * a shapefile and their schema.
 */
package org.geotools.data.store;

import java.io.IOException;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.opengis.feature.simple.SimpleFeatureType;

public class ContentFeatureSource {

    private final ShapefileDataStore store;

    public ContentFeatureSource(ShapefileDataStore store) {
        this.store = store;
    }

    public SimpleFeatureType getSchema() throws IOException {
        return new SimpleFeatureType(store.readCRS());
    }

    /**
     * Reads all features now; GeoTools reads lazily.
     */
    public ContentFeatureCollection getFeatures() throws IOException {
        return new ContentFeatureCollection(store.readFeatures());
    }
}
