/*
 * Callback with one method, changedColor, run when a watched color changes.
 */
package view.filter.views;

public interface ColorListener {

    public void changedColor();
}
