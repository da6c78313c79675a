/*
 * Wraps a JTS geometry with a numeric id and tags, exposed through the OSMObject interface. Tags
 * are created lazily as an empty Tags on first read, so getTags does not return null. Equality
 * compares class, id, tags and geometry, while the hash uses only the id.
 */
package model.geometry;

import com.vividsolutions.jts.geom.Geometry;

import java.util.Objects;

import model.OSMObject;
import model.Tags;

public class ExtendedGeometry implements OSMObject {

    public final long id;
    protected Tags tags;
    protected Geometry geom;

    public ExtendedGeometry(long id, Tags tags, Geometry geom) {
        this.id = id;
        this.tags = tags;
        this.geom = geom;
    }

    /**
     * Leaves tags null until getTags fills it.
     */
    public ExtendedGeometry(long id, Geometry geometry) {
        this.id = id;
        this.geom = geometry;
    }

    @Override
    public long getID() {
        return id;
    }

    public Geometry getGeometry() {
        return geom;
    }

    @Override
    public Tags getTags() {
        if (tags == null) {
            tags = new Tags(0);
        }
        return tags;
    }

    @Override
    public void putTags(Tags tags) {
        this.tags = tags;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit id into an int by XORing its high and low halves.
        hash = 97 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ExtendedGeometry other = (ExtendedGeometry) obj;
        if (this.id != other.id) {
            return false;
        }
        // Reads the field directly, so null tags differ from empty tags here.
        if (!Objects.equals(this.tags, other.tags)) {
            return false;
        }
        return Objects.equals(this.geom, other.geom);
    }


}
