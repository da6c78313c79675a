/*
 * Stand-in for the GeoTools type of this name (no registry here serves GeoTools): runs over the
 * features of a collection.
 */
package org.geotools.data.simple;

import java.util.Iterator;

import org.geotools.feature.simple.SimpleFeatureImpl;

public class SimpleFeatureIterator {

    private final Iterator<SimpleFeatureImpl> iterator;

    public SimpleFeatureIterator(Iterator<SimpleFeatureImpl> iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public SimpleFeatureImpl next() {
        return iterator.next();
    }

    /**
     * Does nothing here, unlike GeoTools, which releases resources.
     */
    public void close() {
    }
}
