/*
 * Stand-in for the GeoTools/GeoAPI type of this name (no registry here serves GeoTools): one
 * attribute of a feature.
 */
package org.opengis.feature;

public interface Property {

    Object getValue();

    /**
     * GeoAPI returns a Name here.
     */
    String getName();
}
