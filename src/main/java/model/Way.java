/*
 * A tagged WGS84 geometry marked open or closed that can also hold its Nodes. Two Ways are equal
 * exactly when their ids match and both are of the same class.
 */
package model;

import com.vividsolutions.jts.geom.Geometry;

import java.util.Collection;

import model.geometry.ExtendedGeometry;

public class Way extends ExtendedGeometry {

    boolean closed = false;
    Collection<Node> nodes;

    /**
     * Leaves closed false, so the way counts as open.
     */
    public Way(long id, Tags tags, Geometry geometryWGS84) {
        super(id, tags, geometryWGS84);
    }

    public Way(long id, Tags tags, Geometry geometryWGS84, boolean closed) {
        this(id, tags, geometryWGS84);
        this.closed = closed;
    }

    public Geometry getGeometryWGS84() {
        return geom;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int. For id 5 the result is 97*7+5 = 684, and equal ids
        // always give equal hashes, matching equals.
        int hash = 7;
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
        final Way other = (Way) obj;
        if (this.id != other.id) {
            return false;
        }
        return true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * nodes stays null until this is called, and the collection is stored as given.
     */
    public void setNodes(Collection<Node> nodes) {
        this.nodes = nodes;
    }

    public Collection<Node> getNodes() {
        return nodes;
    }

    @Override
    public void putTags(Tags tags) {
        // Unlike Node.putTags, a null argument is simply ignored.
        if (tags == null) {
            return;
        }
        if (this.tags == null) {
            this.tags = new Tags(tags.size());
        }
        this.tags.putAll(tags);
    }

}
