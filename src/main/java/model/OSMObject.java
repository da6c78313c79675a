/*
 * Id and tag access shared by Node and OSMRelation.
 */
package model;

public interface OSMObject {
    public long getID();
    public Tags getTags();

    public void putTags(Tags tags);
}
