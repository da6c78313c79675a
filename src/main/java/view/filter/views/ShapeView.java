/*
 * Serves as the base panel for views that take one output container from an upstream filter view
 * and paint it onto a named layer of a MapViewer. The constructor lays out a layer box at the top,
 * with legend text and layer key, and a customization grid at the bottom. A subclass supplies the
 * color holder and places a preview in the center through setPanelPreview. setInputContainer and
 * calculateAsLeaves attach and prepare the source, and both end in the subclass's updateView,
 * which fills the layer. Clicks the map reports on this view's layer become tag labels.
 */
package view.filter.views;

import control.LocationIDListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import model.GeoPosition;
import model.Node;
import model.OSMContainer;
import model.OSMRelation;
import model.Way;

import view.ColorHolder;
import view.MapViewer;
import view.filter.HasOutput;
import view.filter.InputContainer;
import view.filter.LoopException;
import view.filter.ViewFrame;
import view.filter.ViewPanel;
import view.shapes.LabelPainting;

/**
 * C is the color holder type; the subclass constructor must assign it, because setLegendeText,
 * setLineColor and getStrokeWidth dereference it.
 */
public abstract class ShapeView<C extends ColorHolder> extends ViewPanel implements SimplePaintInformation, InputContainer, LocationIDListener, ColorListener {
    
    C colorholder;
    JTextField textLayerKey;
    JTextField textLegendeName;
    
    protected JPanel panelPreview;
    protected JPanel panelCustomization;
    
    /**
     * Key of the map layer this view owns; every clear, remove and add of its paintings goes
     * through it.
     */
    protected String layerKey;
    protected MapViewer mapViewer;
    /**
     * The upstream view, and the one of its output containers this view reads; both are null until
     * setInputContainer links a source.
     */
    protected HasOutput sourceView;
    protected OSMContainer sourceContainer;
    
    public C getColorholder() {
        return colorholder;
    }
    
    public ShapeView(ViewFrame frame, int rows) {

        super(frame);
        setLayout(new BorderLayout());

        JPanel panelLayerKey = new JPanel(new BorderLayout());
        panelLayerKey.add(new JLabel("Key:"), BorderLayout.WEST);
        // Default key built from the view id; subclasses may replace it, as PointView does with
        // its own prefix.
        layerKey = "LS" + id;
        textLayerKey = new JTextField(layerKey);
        panelLayerKey.add(textLayerKey, BorderLayout.CENTER);

        JPanel panelLayerdescription = new JPanel(new BorderLayout());
        JLabel labelLegendeText = new JLabel("");
        labelLegendeText.setToolTipText("Text displayed in legende");
        panelLayerdescription.add(labelLegendeText, BorderLayout.WEST);
        // The legend field starts from the holder's description when a holder already exists, and
        // is empty otherwise.
        if (colorholder != null) {
            textLegendeName = new JTextField(colorholder.getDescription());
        } else {
            textLegendeName = new JTextField("");
        }
        textLegendeName.setToolTipText("Text displayed in legende");
        panelLayerdescription.add(textLegendeName, BorderLayout.CENTER);

        JPanel panelLayer = new JPanel(new BorderLayout());
        panelLayer.setBorder(new TitledBorder("Layer"));
        panelLayer.add(panelLayerdescription, BorderLayout.NORTH);
        panelLayer.add(panelLayerKey, BorderLayout.SOUTH);
        add(panelLayer, BorderLayout.NORTH);

        
        // A nonzero row count with one column lets GridLayout add columns as components are added;
        // the height grows by 25 per row, so three rows give 120 by 155.
        panelCustomization = new JPanel(new GridLayout(rows, 1));
        add(panelCustomization, BorderLayout.SOUTH);
        setSize(120, 80 + rows*25);
        
        
        // Pressing Enter in the key field moves the view to the typed key; the old layer is
        // removed, and the new one stays empty until updateView runs.
        textLayerKey.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                setLayerKey(textLayerKey.getText());
            }
            
        });
        
        textLegendeName.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                setLegendeText(textLegendeName.getText());
            }
            
        });
    }
    
    
    /**
     * Puts the preview in the center region; subclasses must call it before anything repaints
     * panelPreview, which is null until then.
     */
    protected void setPanelPreview(JPanel panelpreview) {
        panelPreview = panelpreview;
        this.add(panelpreview, BorderLayout.CENTER);
        panelPreview.setPreferredSize(new Dimension(50, 25));
    }
    
    @Override
    public void setMapViewer(MapViewer mapViewer) {
        // The viewer must be non-null, because the view registers with it at once to receive
        // location selections.
        this.mapViewer = mapViewer;
        mapViewer.addListener(this);
    }
    
    /**
     * Removes the old layer before switching keys so its paintings do not stay on the map; setText
     * fires no action event, so the key listener does not run again.
     */
    @Override
    public void setLayerKey(String key) {
        if (mapViewer != null) {
            mapViewer.removeLayer(layerKey);
        }
        layerKey = key;
        textLayerKey.setText(key);
    }
    
    @Override
    public void setLegendeText(String description) {
        // The text goes to the field, the holder's description and the frame label, then the
        // legend is rebuilt so it shows at once.
        this.textLegendeName.setText(description);
        colorholder.setDescription(description);
        this.frame.setNameLabel(this.textLegendeName.getText());
        if (mapViewer != null) {
            mapViewer.recomputeLegend();
            mapViewer.repaint();
        }
    }

    @Override
    public void setLineColor(Color color) {
        getColorholder().setColor(color);
        if (mapViewer != null) {
            mapViewer.recomputeLegend();
            mapViewer.repaint();
        }
    }
    
    @Override
    public boolean hasInputContainer() {
        return sourceView != null;
    }
    
    
    /**
     * The index picks one of the source's output containers, for example 0 for matches and 1 for
     * fails of a SwitchView; an index past the array end throws. The old layer is cleared first,
     * and the new one is drawn now only if the source is already filled, otherwise
     * calculateAsLeaves fills it later. A null view detaches the source.
     */
    @Override
    public void setInputContainer(HasOutput view, int index) {
        if (mapViewer != null) {
            mapViewer.clearLayer(layerKey);
        }
        sourceView = view;
        if (sourceView != null) {
            sourceContainer = sourceView.getOutputContainer()[index];
            if (sourceView.outputContainerFilled() && mapViewer != null) {
                updateView();
            }
        } else {
            sourceContainer = null;
        }
    }
    
    @Override
    public HasOutput getSource() {
        return sourceView;
    }
    
    @Override
    public OSMContainer getSourceContainer() {
        return sourceContainer;
    }
    
    /**
     * Clears the layer even when there is no source, so a detached view leaves an empty layer. A
     * LoopException while preparing is logged and ends the call with the layer empty.
     */
    @Override
    public void calculateAsLeaves() {
        if (mapViewer != null) {
            mapViewer.clearLayer(layerKey);
        }
        
        if (sourceView == null) {
            return;
        }
        if (!sourceView.outputContainerFilled()) {
            try {
                sourceView.prepareOutputContainer();
            } catch (LoopException ex) {
                Logger.getLogger(ShapeView.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
        }
        
        if (sourceView.outputContainerFilled()) {
            updateView();
        }
        
    }
    
    /**
     * called from InputContainer when the new container is set.
     *
     * used to generate maplayer painting info. If input view has recalculated
     */
    public abstract void updateView();
    
    @Override
    public abstract String getComponentName();
    
    public String getLayerKey() {
        return layerKey;
    }
    
    public String getLegendeName() {
        return this.textLegendeName.getText();
    }
    
    @Override
    public abstract void setFillColor(Color color);
    
    @Override
    public abstract void setStrokeWidth(float strokeWidth);
    
    @Override
    public float getStrokeWidth() {
        return colorholder.getStroke().getLineWidth();
    }
    
    public void destroy() {
        if (mapViewer != null) {
            mapViewer.removeListener(this);
            mapViewer.removeLayer(layerKey);
            mapViewer.repaint();
        }
    }

    @Override
    public abstract void changedColor();

    /**
     * Is called from the MapViewer when an Location is selected.
     * 
     * @param source the listener who trggered the event.
     * @param layer the layer, in withc the id is unique
     * @param id 
     */
    @Override
    public void selectLocationID(Object source, String layer, long id) {
        // Ignores events this view raised and clicks on other layers. Every label is anchored at
        // the map's last click point.
        if (source == this) {
            // DO NOTHIMG
            return;
        }
        if (!layer.equals(layerKey)) {
            return;
        }
        
        
        ArrayList<String> tags = new ArrayList<>(20);
        
        Point2D.Double latlon = this.mapViewer.clickPoint;
        
        LabelPainting lp;
        
        // Matching order is ways, then nodes, then relations, so when a way and a node share an ID
        // the way's tags are shown. A direct hit adds one label and returns.
        if (sourceView != null && sourceContainer != null) {
            for (Way w : sourceContainer.getWays().values()) {
                if (w.getID()== id) {
                    if (w.getTags() == null) {
                        lp = new LabelPainting(0, MapViewer.COLORHOLDER_LABEL, 
                            new GeoPosition(latlon.getX(), latlon.getY()), "No tags");
                    } else {
                        lp = new LabelPainting(0, MapViewer.COLORHOLDER_LABEL, 
                            new GeoPosition(latlon.getX(), latlon.getY()), w.getTags().tagList());
                    }
                    // All labels go to the shared label layer. A direct way, node or relation hit
                    // adds its label and ends here; the summary label below is for relation members.
                    this.mapViewer.addPaintInfoToLayer(this.mapViewer.LAYER_KEY_LABEL, lp);
                    this.mapViewer.repaint();
                    return;
                }
            }
            for (Node n : sourceContainer.getNodes().values()) {
                if (n.getID()== id) {
                    if (n.getTags() == null) {
                        lp = new LabelPainting(0, MapViewer.COLORHOLDER_LABEL, 
                            new GeoPosition(latlon.getX(), latlon.getY()), "No tags");
                    } else {
                        lp = new LabelPainting(0, MapViewer.COLORHOLDER_LABEL, 
                            new GeoPosition(latlon.getX(), latlon.getY()), n.getTags().tagList());
                    }
                    this.mapViewer.addPaintInfoToLayer(this.mapViewer.LAYER_KEY_LABEL, lp);
                    this.mapViewer.repaint();
                    return;
                }
            }
            for (OSMRelation rel : sourceContainer.getRelations().values()) {
                if (rel.getID()== id) {
                    if (rel.getTags() == null) {
                        lp = new LabelPainting(0, MapViewer.COLORHOLDER_LABEL, 
                            new GeoPosition(latlon.getX(), latlon.getY()), "No tags");
                    } else {
                        lp = new LabelPainting(0, MapViewer.COLORHOLDER_LABEL, 
                            new GeoPosition(latlon.getX(), latlon.getY()), rel.getTags().tagList());
                    }
                    this.mapViewer.addPaintInfoToLayer(this.mapViewer.LAYER_KEY_LABEL, lp);
                    this.mapViewer.repaint();
                    return;
                } else {
                    // search for way member.
                    
                    for (int i=0; i< rel.getNumberOfMembers();i++) {
                        // When the ID is not the relation itself, each member with that ID adds to
                        // one summary. The member's header and tags are added only once. Then each
                        // relation that holds it adds a separator, the relation ID with the
                        // member's role, and the relation's tags. Example: a member of relations 5
                        // and 9 yields the header and its tags, then two blocks, one per relation.
                        OSMRelation.RelationMember member = rel.getMemberWithRole(i);
                        if (member.object.getID() == id) {
                            if (tags.isEmpty()) {
                                tags.add("---Way [" + member.object.getID() +"]---");
                                
                                if (member.object.getTags() != null && !member.object.getTags().isEmpty()) {
                                    for (String tag : member.object.getTags().tagList()) {
                                        if (tag.startsWith("id")) {
                                            continue;   // filter nodeID out of wayTag information
                                        }
                                        tags.add(tag);
                                    }
                                }
                            }
                            tags.add(" --- ");
                            tags.add("Relation [" + rel.getID() + "](" + member.role +"):");
                            
                            if (rel.getTags() != null && !rel.getTags().isEmpty()) {
                                for (String tag : rel.getTags().tagList()) {
                                    if (tag.startsWith("id")) {
                                        continue;   // filter nodeID out of wayTag information
                                    }
                                    tags.add(tag);
                                }
                            }
                        }
                    }
                }
            }
            // With no member hits the label reads No tags, so any click on this layer with a
            // linked source leaves some label.
            if (tags.isEmpty()) {
                
                lp = new LabelPainting(0, MapViewer.COLORHOLDER_LABEL, 
                        new GeoPosition(latlon.getX(), latlon.getY()), "No tags");
                
            } else {
                lp = new LabelPainting(0, MapViewer.COLORHOLDER_LABEL, 
                        new GeoPosition(latlon.getX(), latlon.getY()), tags.toArray(new String[tags.size()]));
            }
            
            this.mapViewer.addPaintInfoToLayer(this.mapViewer.LAYER_KEY_LABEL, lp);
            this.mapViewer.repaint();
        }
    }
    
    
    
}
