/*
 * A tagged relation with a fixed id. It keeps its members in insertion order, each a Node or Way
 * paired with a role string.
 */
package model;

import java.util.ArrayList;

public class OSMRelation implements OSMObject {
    private final long id;
    private Tags tags;
    private ArrayList<RelationMember> member;
    public OSMRelation(long id, Tags tags) {
        this.id = id;
        this.tags = tags;
        // Starts with room for two members, and the list grows as members are added.
        member = new ArrayList<>(2);
    }
    
    public long getID() {
        return id;
    }

    
    public Tags getTags() {
        return tags;
    }

    
    public void putTags(Tags tags) {
        if (this.tags == null) {
            this.tags = new Tags(tags.size());
        }
        this.tags.putAll(tags);
    }

    public void addMember(Node node, String role) {
        member.add(new RelationMember(node, role));
    }
    public void addMember(Way way , String role){
        member.add(new RelationMember(way, role));
    }
    
    public int getNumberOfMembers() {
        return member.size();
    }
    /**
     * Returns the member and its role at an insertion-order index from 0 to
     * getNumberOfMembers()-1; any other index throws IndexOutOfBoundsException.
     */
    public RelationMember getMemberWithRole(int index) {
        return member.get(index);
    }

    /**
     * An inner, non-static class, so each member also holds a reference to its enclosing relation.
     */
    public class RelationMember {

        public final String role;
        public final OSMObject object;

        public RelationMember(OSMObject object, String role) {
            this.role = role;
            this.object = object;
        }

    }
}
