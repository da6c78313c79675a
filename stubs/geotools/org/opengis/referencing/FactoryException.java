/*
 * Stand-in for the GeoTools/GeoAPI class of this name (no registry here serves GeoTools): a CRS or
 * transform could not be made.
 */
package org.opengis.referencing;

public class FactoryException extends Exception {

    public FactoryException(String message) {
        super(message);
    }

    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
