/*
 * Lets a store be emptied and filled with Ways and Nodes by id.
 */
package model;

public interface Container {
    void clear();
    void put(long id, Way way);
    void put(long id, Node node);
}
