/*
 * Counts how often each tag string occurs across the nodes, ways and relations of the source
 * container, and shows the list in a scrollable read-only text area, most frequent first.
 * updateText does the whole job. A missing or unfilled source is reported as a message. Otherwise
 * it counts, sorts and prints the tags, and puts the number of distinct tags in the frame's name
 * label. Tags beginning with osm_id or timestamp are left out of the count.
 */
package view.filter.views;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import model.Node;
import model.OSMRelation;
import model.Way;

import view.filter.ViewFrame;

public class TagCountView extends ContainerView {

    private JScrollPane scrollpane;
    
    public TagCountView(ViewFrame frame) {
        super(frame);
        
        this.setBorder(new TitledBorder("Container Info"));
        
        // The one-row, one-column size keeps the text area small, so the scroll pane's preferred
        // 170 by 150 governs the layout.
        scrollpane = new JScrollPane(textInfo);
        textInfo.setColumns(1);
        textInfo.setRows(1);
        scrollpane.setPreferredSize(new Dimension(170, 150));
        this.add(scrollpane, BorderLayout.CENTER);
        textInfo.setEditable(false);
        // Runs once at construction so the area shows a status before any source is in use.
        updateText();
        
        setSize(180, 150);
        
        
    }
    
    @Override
    protected void updateText() {
        
        if (sourceView == null || sourceContainer == null) {
            textInfo.setText("No source container");
            return;
        } 
        if (!sourceView.outputContainerFilled()) {
            textInfo.setText("Source not yet\nprepared/filled.");
            return;
        }
        
        HashMap<String, Integer> tagcounter = new HashMap<>();
        
        // Null elements and elements without tags are skipped; each distinct string from tagList
        // is its own counting key.
        for (Node value : sourceContainer.getNodes().values()) {
            if (value == null) {
                continue;
            }
            if ( value.getTags()== null ) {
                continue;
            }
            for (String tag : value.getTags().tagList()) {
                if (tag.startsWith("osm_id")
                    || tag.startsWith("timestamp")) {
                    continue;
                }
                if (tagcounter.containsKey(tag)) {
                    int c= tagcounter.get(tag);
                    c++;
                    tagcounter.put(tag, c);
                } else {
                    tagcounter.put(tag, 1);
                }
            }
        }
        
        for (Way value : sourceContainer.getWays().values()) {
            if (value == null) {
                continue;
            }
            if ( value.getTags()== null ) {
                continue;
            }
            for (String tag : value.getTags().tagList()) {
                if (tag.startsWith("osm_id")
                    || tag.startsWith("timestamp")) {
                    continue;
                }
                if (tagcounter.containsKey(tag)) {
                    int c= tagcounter.get(tag);
                    c++;
                    tagcounter.put(tag, c);
                } else {
                    tagcounter.put(tag, 1);
                }
            }
        }
    
        for (OSMRelation value : sourceContainer.getRelations().values()) {
            if (value == null) {
                continue;
            }
            if ( value.getTags()== null ) {
                continue;
            }
            for (String tag : value.getTags().tagList()) {
                if (tag.startsWith("osm_id")
                    || tag.startsWith("timestamp")) {
                    continue;
                }
                if (tagcounter.containsKey(tag)) {
                    int c= tagcounter.get(tag);
                    c++;
                    tagcounter.put(tag, c);
                } else {
                    tagcounter.put(tag, 1);
                }
            }
        }
        
        
        ArrayList<Map.Entry<String, Integer>> list =
                new ArrayList<>(tagcounter.entrySet());
        
        // Sorts by count, highest first. Equal counts compare as 0, and because the sort is stable
        // they keep the HashMap's unspecified order. Example: a=3, b=5, c=3 prints b first, then a
        // and c in map order.
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
        @Override
        public int compare(Map.Entry<String, Integer> t, Map.Entry<String, Integer> t1) {
            if (t.getValue().intValue() == t1.getValue().intValue()) {
                return 0;
            } else {
                if (t.getValue() < t1.getValue()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
        });
        
        StringBuilder str = new StringBuilder();
        for (Map.Entry<String,Integer> e : list) {
            
            // Each line reads the count, a colon, two spaces, then the tag string.
            str.append(e.getValue()).append(":  ").append(e.getKey()).append("\n");            
        }
        textInfo.setText(str.toString());
        // The frame label shows the number of distinct tags, for example 3 Tags for the example
        // above.
        frame.setNameLabel(tagcounter.size() + " Tags");
    }

    @Override
    public String getComponentName() {
        return "TagCount "+getID();
    }
    
}
