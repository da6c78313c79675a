/*
 * Stand-in for the GeoTools class of this name (no registry here serves GeoTools): the features
 * read from a shapefile.
 */
package org.geotools.data.store;

import java.util.List;

import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.feature.simple.SimpleFeatureImpl;

public class ContentFeatureCollection {

    private final List<SimpleFeatureImpl> features;

    public ContentFeatureCollection(List<SimpleFeatureImpl> features) {
        this.features = features;
    }

    public SimpleFeatureIterator features() {
        return new SimpleFeatureIterator(features.iterator());
    }
}
