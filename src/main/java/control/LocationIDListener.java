/*
 * Callback receiving a selected location's name and ID from a sender.
 */
package control;

public interface LocationIDListener {
    void selectLocationID(Object sender, String locationName, long locationID);

}
