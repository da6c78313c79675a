/*
 * Keeps nodes, ways and relations in three separate HashMaps keyed by id. A node and a way may
 * share an id without clashing, but a second put with the same id into one map replaces the first.
 */
package model;

import java.util.HashMap;

public class OSMContainer implements Container {
    HashMap<Long, Node> nodes = new HashMap<>();
    HashMap<Long, Way> ways = new HashMap<>();
    HashMap<Long, OSMRelation> relations = new HashMap<>();
    /**
     * The boxed-Long overloads return the replaced entry or null; the primitive-long overloads
     * from Container return nothing.
     */
    public Way put(Way way) {
        return ways.put(way.getID(), way);
    }

    public Way put(Long id, Way way) {
        return ways.put(id, way);
    }

    public Node put(Node node) {
        return nodes.put(node.getID(), node);
    }

    public Node put(Long id, Node node) {
        return nodes.put(id, node);
    }
    public void put(OSMRelation rel) {
        // rel.getID() is a long, so this call resolves to the void put(long, OSMRelation)
        // overload.
        put(rel.getID(),rel);
    }
    public OSMRelation put(Long id, OSMRelation rel){
    return relations.put(id,rel);
    }

    /**
     * Returns the live map, so changes made through it change this container.
     */
    public HashMap<Long, Way> getWays() {
        return ways;
    }

    public HashMap<Long, Node> getNodes() {
        return nodes;
    }
    
    public HashMap<Long, OSMRelation> getRelations(){
        return relations;
    }
    
    @Override
    public void clear() {
        nodes.clear();
        ways.clear();
        relations.clear();
        
    }
    @Override
    public void put(long id, Node node){
        nodes.put(id, node);
    }
    @Override
    public void put(long id, Way way){
        ways.put(id, way);
    }
    public void put(long id, OSMRelation rel){
        relations.put(id, rel);
    }
}
