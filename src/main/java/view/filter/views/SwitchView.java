/*
 * Wraps a Switch filter as a view with two outputs: the elements that match the condition, and the
 * elements the switch sorted out.
 */
package view.filter.views;

import model.OSMContainer;

import view.filter.Switch;
import view.filter.ViewFrame;

public class SwitchView extends FilterView {
    
    protected Switch sw;
    
    public SwitchView(ViewFrame frame, Switch filter) {
        super(frame, filter);
        sw = filter;
    }
    
    public SwitchView(ViewFrame frame) {
        super(frame, new Switch());
        // The new Switch was handed to the superclass, so it is read back from the inherited
        // filter field.
        sw = (Switch)filter;
    }

    @Override
    public String getComponentName() {
        return "Switch "+getID();
    }
    
    /**
     * Returns the elements, that were filtered out by the switch.
     *
     * @return
     */
    public OSMContainer getSortedOut() {
        return sw.getOutsorted();
    }
    
    /**
     * returns the elements which matche the filter condition
     *
     * @return
     */
    public OSMContainer getMatches() {
        return sw.getMatches();
    }

    @Override
    public OSMContainer[] getOutputContainer() {
        // Output order is matches, then sorted-out, in step with the labels below; downstream
        // views select them by index 0 and 1.
        return new OSMContainer[]{sw.getMatches(),sw.getOutsorted()};
    }

    @Override
    public String[] getOutputContainerLabel() {
        return new String[]{"Matches->","Fails->"};
    }
    
    
    
}
