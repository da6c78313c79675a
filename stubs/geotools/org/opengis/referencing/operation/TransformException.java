/*
 * Stand-in for the GeoTools/GeoAPI class of this name (no registry here serves GeoTools): a
 * coordinate could not be transformed.
 */
package org.opengis.referencing.operation;

public class TransformException extends Exception {

    public TransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
