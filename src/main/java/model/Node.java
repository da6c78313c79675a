/*
 * A tagged point with a fixed id that is itself its GeoPosition, so it can be used wherever a
 * position is expected.
 */
package model;

public class Node extends GeoPosition implements OSMObject {

    private final long id;
    private Tags tags;

    /**
     * Leaves tags null until putTags is called.
     */
    public Node(long id, double latitude, double longitude) {
        super(latitude, longitude);
        this.id = id;
    }

    public Node(long id, Tags tags, double latitude, double longitude) {
        super(latitude, longitude);
        this.id = id;
        this.tags = tags;
    }

    public Node(long id, Tags tags, GeoPosition pos) {
        super(pos);
        this.id = id;
        this.tags = tags;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public Tags getTags() {
        return tags;
    }

    @Override
    public void putTags(Tags tags) {
        // Creates the Tags on first use and then merges, so a key in the argument overwrites the
        // same existing key.
        if (this.tags == null) {
            this.tags = new Tags(tags.size());
        }
        this.tags.putAll(tags);
    }

}
