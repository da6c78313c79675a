/*
 * Draws every way of the source container, and every way that is a member of one of its relations,
 * as a line on the map with the colour and stroke of a shared ColorHolder. The settings panel
 * offers a width field and a colour button; both change that holder, and the preview panel draws a
 * horizontal sample line from it. updateView clears this view's map layer and refills it with one
 * LinePainting per way, so each call reflects the source's current contents.
 */
package view.filter.views;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.OSMRelation;
import model.Way;

import view.ColorHolder;
import view.MapViewer;
import view.OSMContainerListener;
import view.filter.ViewFrame;
import view.shapes.LinePainting;

/**
 * The LineShapeView paints all ways of its source
 * as lines with a selected color on the MapViewer.
 *
 */
@SuppressWarnings("serial")
public class LineShapeView extends ShapeView {
	
	JButton buttonFarbe;
	JFormattedTextField textLineWidth;

	/**
	 * Constructor for a LineShapeView that displays all ways as lines 
	 * on the MapViewer.
	 * @param mapviewer The MapViewer where the ways should be displayed as lines
	 * @param frame the ViewFrame where the LineShapeView will be settable
	 */
	public LineShapeView(MapViewer mapviewer, ViewFrame frame) {
		// The frame-only constructor builds the panel; the map is assigned afterwards.
		this(frame);
		mapViewer = mapviewer;
		
		//register with mapviewer:
		if(getSource() != null && getSource().getOutputContainer() != null && sourceContainer != null) {
			OSMContainerListener listener = new OSMContainerListener(mapViewer, sourceContainer);
			mapViewer.addListener(listener);
		}
	}
	public LineShapeView(ViewFrame frame) {
		super(frame, 2);
		// The LS prefix plus the id gives this view its own layer to clear and refill.
		setLayerKey("LS" + id);
		
		colorholder = new ColorHolder(Color.magenta);
		colorholder.addColorListener(this);
		// The default is magenta with a 2px stroke whose round caps and joins soften line ends and
		// corners.
		colorholder.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		
		panelCustomization.add(new JLabel("Width:"));
		// The field starts from the stroke's float width, so its value comes back as a Float for
		// the cast in the width listener.
		textLineWidth = new JFormattedTextField(colorholder.getStroke().getLineWidth());
		panelCustomization.add(textLineWidth);
		
		panelCustomization.add(new JLabel("Color"));
		buttonFarbe = new JButton("...");
		buttonFarbe.setOpaque(true);
		buttonFarbe.setBackground(colorholder.getTilingColor());
		panelCustomization.add(buttonFarbe);
		
		setPanelPreview(new JPanel(new BorderLayout()){
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g;
				// The incoming stroke is saved and restored after drawing, and the colour is reset
				// to black, so later painting with this Graphics is unaffected.
				Stroke s = g2.getStroke();
				if(colorholder == null)
					return;
				g2.setColor(colorholder.getColor());
				g2.setStroke(colorholder.getStroke());
				// The sample line crosses the panel's vertical middle with a 5px margin on each
				// side.
				g2.drawLine(5, getHeight()/2, getWidth()-5, getHeight()/2);
				g2.setStroke(s);
				g2.setColor(Color.black);
			}
		});
		
		buttonFarbe.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				//store current color for cancel option:
				final Color originalColor = colorholder.getColor();
				
				final JColorChooser colorChooser = new JColorChooser(colorholder.getColor());
				ColorSelectionModel model = colorChooser.getSelectionModel();
				// Live changes also call needMapUpdate before repainting, so the map redraws the
				// ways in the new colour.
				model.addChangeListener(new ChangeListener() {
					
					@Override
					public void stateChanged(ChangeEvent evt) {
						ColorSelectionModel model = (ColorSelectionModel)evt.getSource();
						colorholder.setColor(model.getSelectedColor());
						if(mapViewer != null) {
							mapViewer.needMapUpdate();
							mapViewer.repaint();
						}
					}
				});
				
				colorChooser.setVisible(true);
				
				JDialog dialog = JColorChooser.createDialog(LineShapeView.this, 
						"Choose a Color", 
						true,					
						colorChooser,
						new ActionListener() {

							@Override
							public void actionPerformed(ActionEvent ae) {
								colorholder.setColor(colorChooser.getColor());
								mapViewer.repaint();
								
								Color c = colorholder.getTilingColor();
								buttonFarbe.setBackground(c);
								// Below 130 the button text turns white; mid grey (128,128,128)
								// gives about 128.06 and so gets white text.
								double brightness = Math.sqrt(
										0.3 * c.getRed() * c.getRed() + 0.587 * c.getGreen() * c.getGreen() + 0.114 * c.getBlue() * c.getBlue() );
								if (brightness < 130) {
									buttonFarbe.setForeground(Color.WHITE);
								} else {
									buttonFarbe.setForeground(Color.BLACK);
								}
								mapViewer.needMapUpdate();
								mapViewer.repaint();
								
							}
						},
						new ActionListener() { // Cancel button ActionListener
							@Override
							public void actionPerformed(ActionEvent ae) {
								colorholder.setColor(originalColor); // reset color on Cancel
								mapViewer.repaint();
							} 
						} 
				);

				dialog.setVisible(true);
				
			}
		});
		textLineWidth.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// A new stroke is built for each width because a BasicStroke cannot be changed
				// once created.
				float lineWidth = (Float)textLineWidth.getValue();
				colorholder.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				panelPreview.repaint();
				updateView();
			}
		});
		// Enter in the name field copies the text to the frame's name label.
		textLegendeName.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				frame.setNameLabel(textLegendeName.getText());
			}
		});
	}
	@Override
	public void updateView() {
		// Nothing is drawn until a map, a source view and a source container with a ways map are
		// all present.
		if(mapViewer == null) return;
		if(sourceView == null) return;
		if(sourceContainer == null) return;
		if(sourceContainer.getWays() == null) return;
		// The old paintings are cleared first, so ways no longer in the source leave the map.
		mapViewer.clearLayer(layerKey);
		for(Way way : sourceContainer.getWays().values()) {
			// Each way is painted under its own ID with the shared holder, so later colour or
			// stroke changes apply to every line.
			LinePainting lp = new LinePainting(way.getID(), way.getGeometryWGS84(), colorholder);
			mapViewer.addPaintInfoToLayer(layerKey, lp);
		}
		if(sourceContainer.getRelations() != null && !sourceContainer.getRelations().isEmpty()){
		
			for(OSMRelation rel : sourceContainer.getRelations().values()){
				
				// The try covers one relation's member loop: an exception is printed and the next
				// relation is processed, while lines already added from the failing relation stay
				// on the layer.
				try{
					for (int i = 0; i<rel.getNumberOfMembers(); i++){
						
						OSMRelation.RelationMember member = rel.getMemberWithRole(i);
						
						// Only members that are ways are drawn, each under its own ID; other
						// members are skipped.
						if (member.object instanceof Way){
							LinePainting lp = new LinePainting(member.object.getID(), ((Way)member.object).getGeometryWGS84(), colorholder);
							mapViewer.addPaintInfoToLayer(layerKey, lp);
						}
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
			}
		}
		// Once the layer is filled, the map recalculates shapes and repaints, and this view is
		// added as a listener on every call.
		mapViewer.recalculateShapes();
		mapViewer.repaint();
		mapViewer.addListener(this);
	}
	@Override
	public String getComponentName() {return "Line Shapes " + getID();}

	/**
	 * Keeps the field and the stroke in step; the map must be set, since it is repainted without a
	 * null check.
	 */
	public void setLineWidth(float width) {
		textLineWidth.setValue(width);
		colorholder.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		mapViewer.repaint();
	}
	@Override
	public void setLineColor(Color color) {
		super.setLineColor(color);
		buttonFarbe.setBackground(colorholder.getTilingColor());
	}
	@Override
	public void resetCalculation() {}
	/**
	 * Lines have no fill, so a fill colour is ignored.
	 */
	@Override
	public void setFillColor(Color c) {}
	@Override
	public void setStrokeWidth(float strokeWidth) {
		// The general stroke-width setting maps to the line width.
		setLineWidth(strokeWidth);
	}
	@Override
	public void changedColor() {
		// Keeps the colour button and the preview line in step with the holder after any colour
		// change.
		buttonFarbe.setBackground(colorholder.getTilingColor());
		panelPreview.repaint();
	}
}
