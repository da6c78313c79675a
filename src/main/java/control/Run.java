/*
 * Starts the program by opening a SimpleMapViewerFrame.
 */
package control;

import view.SimpleMapViewerFrame;

public class Run {
    public static void main(String[] args) {
        new SimpleMapViewerFrame();
    }
}
