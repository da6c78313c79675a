/*
 * Stand-in for the GeoTools class of this name (no registry here serves GeoTools): one record of a
 * shapefile, its attributes in file order, the geometry first.
 */
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.opengis.feature.Property;

public class SimpleFeatureImpl {

    private final Map<String, Object> attributes;

    public SimpleFeatureImpl(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Collection<Property> getProperties() {
        Collection<Property> properties = new ArrayList<>(attributes.size());
        for (final Map.Entry<String, Object> e : attributes.entrySet()) {
            properties.add(new Property() {
                @Override
                public Object getValue() {
                    return e.getValue();
                }

                @Override
                public String getName() {
                    return e.getKey();
                }

                @Override
                public String toString() {
                    return e.getKey() + "=" + e.getValue();
                }
            });
        }
        return properties;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }
}
