/*
 * Places one text label at a chosen geographic point on the map and offers a settings panel for
 * its position, font size, colour and background style. Pressing the position button starts a
 * selecting mode in which this view listens to the map's mouse events. A mouse release turns the
 * screen point into a geographic position, which setPosition stores before it ends the mode and
 * redraws. Two LabelPainting objects share the colour holder and the font: one draws sample text
 * in the preview panel, and the other is rebuilt by updateView and put on the map layer named by
 * layerKey. Font size travels through the stroke-width methods.
 */
package view.filter.views;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.GeoPosition;
import model.GeoPosition2D;

import view.DoubleColorHolder;
import view.MapViewer;
import view.filter.InputContainer;
import view.filter.ViewFrame;
import view.shapes.LabelPainting;

/**
 * This class shows labels on points on the map. It is used for example to label positions with a name.
 * The minimum available information that is needed for each point is the position and
 * the text of the label. Optionally the font can be set and a option how the background of the label has to appear on the map
 * is available.
 *
 */
@SuppressWarnings("serial")
public class LabeledPointView extends ShapeView<DoubleColorHolder> implements MouseListener, InputContainer {
	JButton buttonFarbe;
	JFormattedTextField textFontHeight;
	
	/**
	 * Current label font; setStrokeWidth replaces it with a resized copy and hands the new
	 * instance to both paintings.
	 */
	private Font font = MapViewer.standardFont11pt;

	
	boolean corona = false; //whether the background of the text should be a 1px border around the text or a filled rectangle.
	
	/**
	 * Draws the sample text in the preview panel; its reference point is recomputed on every
	 * paint.
	 */
	private LabelPainting previewPainting;
	
	/**
	 * Painting placed on the map layer; updateView swaps in a fresh one, so font and corona
	 * settings are copied onto each new instance.
	 */
	private LabelPainting mapPainting;
	
	private GeoPosition2D position;
	
	private JButton buttonSelect; //button to start choosing a position on the map
	private JLabel labelSelect; //shows "Position" or "Click Map"
	
	private boolean selecting = false; // user clicked on a button to select a position
	
	private JCheckBox checkCorona;
	
	public LabeledPointView(MapViewer mapviewer, ViewFrame vframe) {
		super(vframe, 4);
		// The layer key joins a fixed prefix with this view's id, so each view has its own map
		// layer to clear and refill.
		setLayerKey("LP" + id);
		
		
		// Registering this view with the holder lets changedColor run when its colours change.
		colorholder = new DoubleColorHolder(Color.BLACK, Color.WHITE, "");
		colorholder.addColorListener(this);
		
		labelSelect = new JLabel("Position:"); 
		buttonSelect = new JButton("Click");
		panelCustomization.add(labelSelect); panelCustomization.add(buttonSelect);
		
		panelCustomization.add(new JLabel("Fontsize:"));
		// Created with a Float, so the field gives back Float values that getStrokeWidth and the
		// Enter listener cast directly.
		textFontHeight = new JFormattedTextField(new Float(10));
		panelCustomization.add(textFontHeight);
		
		panelCustomization.add(new JLabel("Color"));
		buttonFarbe = new JButton("...");
		buttonFarbe.setOpaque(true);
		buttonFarbe.setBackground(colorholder.getTilingColor());
		panelCustomization.add(buttonFarbe);
		
		checkCorona = new JCheckBox("Corona", corona);
		checkCorona.setToolTipText("If selected the background will be a 1px border around the Text.\n Otherwise the background is a filled rectangle.");
		panelCustomization.add(checkCorona);
		
		previewPainting = new LabelPainting(0, colorholder, position, "AaBbCcDd");
		mapPainting = new LabelPainting(0, colorholder, position, "AaBbCcDd");
		
		
		setPanelPreview(new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g;
				if(colorholder == null)
					return;
				if(previewPainting != null) {
					g2.setFont(font);
					
					//center the label on the panel:
					previewPainting.setRefPointY(Math.min(panelPreview.getHeight(),(int)(0.5 *(panelPreview.getHeight() - font.getSize2D()))));
					// Half the sample text width is taken from the panel centre, and the result is
					// clamped at 0 so text wider than the panel starts at the left edge rather
					// than off-screen.
					int posX = panelPreview.getWidth()/2 - g2.getFontMetrics().stringWidth(previewPainting.getLengthString())/2;
					previewPainting.setRefPointX(Math.max(0, posX));
					previewPainting.paint(g2);
				}
			}
		});
		
		textFontHeight.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Enter commits the value, and the size goes through setStrokeWidth so the field,
				// the font and both paintings stay in step.
				float fontsize = (Float)textFontHeight.getValue();
				setStrokeWidth(fontsize);
				panelPreview.repaint();
				updateView();
			}
		});
		buttonFarbe.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				//store current color for cancel option:
				final Color originalColor = colorholder.getColor();
				
				final JColorChooser colorChooser = new JColorChooser(colorholder.getColor());
				ColorSelectionModel model = colorChooser.getSelectionModel();
				// Each change in the chooser is applied to the colour holder at once, so the map
				// shows the choice live before OK or Cancel is pressed.
				model.addChangeListener(new ChangeListener() {
					
					@Override
					public void stateChanged(ChangeEvent evt) {
						ColorSelectionModel model = (ColorSelectionModel)evt.getSource();
						colorholder.setColor(model.getSelectedColor());
						if(mapViewer != null)
							mapViewer.repaint();
					}
				});
				
				colorChooser.setVisible(true);
				
				// The dialog is modal, so showing it blocks until OK or Cancel closes it.
				JDialog dialog = JColorChooser.createDialog(LabeledPointView.this, 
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
								// Weighted brightness picks the button text colour: pure red
								// (255,0,0) gives sqrt(0.3 * 65025) ≈ 139.7 and keeps black text,
								// while pure blue (0,0,255) gives about 86.1, below 130, and
								// switches to white.
								double brightness = Math.sqrt(
										0.3 * c.getRed() * c.getRed() + 0.587 * c.getGreen() * c.getGreen() + 0.114 * c.getBlue() * c.getBlue() );
								if (brightness < 130) {
									buttonFarbe.setForeground(Color.WHITE);
								} else {
									buttonFarbe.setForeground(Color.BLACK);
								}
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
		
		buttonSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The button toggles selecting mode: leaving it removes this view from the map's
				// mouse listeners, and entering it adds the view so the next mouse release sets
				// the position.
				if(selecting) {
					mapviewer.removeMouseListener(LabeledPointView.this);
					
					labelSelect.setText("Position");
					//set tooltip to position of already selected position
					if(position != null)
						labelSelect.setToolTipText(position.toString());
					selecting = false;
				}
				else {
					labelSelect.setText("Click Map");
					mapviewer.addMouseListener(LabeledPointView.this);
					selecting = true;
				}
			}
		});
		
		checkCorona.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				setCorona(checkCorona.isSelected());
			}
		});
	}

	@Override
	public void updateView() {
		// Without a map there is nothing to draw.
		if(mapViewer == null){
			return;
		}
		// The layer is cleared before anything else, so with no position the repaint below removes
		// any earlier label.
		mapViewer.clearLayer(layerKey);
		
		if(position == null) {
			mapViewer.repaint();
			return;
		}
		
		// A fresh painting takes the current legend text as its label, which is why font and
		// corona have to be set on it again.
		mapPainting = new LabelPainting(0, colorholder, position, textLegendeName.getText());
		mapPainting.setFont(font);
		mapPainting.setCoronaBackground(corona);
		mapViewer.addPaintInfoToLayer(layerKey, mapPainting);
		mapViewer.recalculateShapes();
		mapViewer.repaint();
	}
	
	@Override
	public String getComponentName() {return "Labeled Point" + getID();}
	@Override
	public void resetCalculation() {}
	@Override
	public void selectLocationID(Object source, String layer, long id) {
		// Selections from this view itself or from another layer are ignored, and a selection on
		// this layer has no effect either.
		if(source == this) return;
		if(!layer.equals(layerKey)) return;
		
		
	}
	@Override
	public void setLineColor(Color color) {
		super.setLineColor(color);
		buttonFarbe.setBackground(colorholder.getTilingColor());
	}
	@Override
	public void setFillColor(Color color) {
		// Changes the holder's fill colour; the map must already be set, since it is repainted
		// without a check.
		colorholder.setFillColor(color);
		mapViewer.repaint();
	}
	@Override
	public float getStrokeWidth() {
		// Font size is reported as the stroke width, read straight from the field.
		return (Float)textFontHeight.getValue();
	}
	
	@Override
	public void setStrokeWidth(float strokeWidth) {
		textFontHeight.setValue(strokeWidth);
		// deriveFont with a float changes only the size, so the family and style of the current
		// font carry over.
		font = font.deriveFont(strokeWidth);
		mapPainting.setFont(font);
		previewPainting.setFont(font);
		if(mapViewer != null)
			mapViewer.repaint();
		panelPreview.repaint();
	}

	@Override
	public void changedColor() {
		buttonFarbe.setBackground(colorholder.getTilingColor());
		panelPreview.repaint();
	}
	
	@Override
	public void setLegendeText(String description) {
		super.setLegendeText(description);
		colorholder.setDescription(description);
		// The map painting is reset to sample text; updateView right after builds the real one
		// from the legend text once a map and a position are set.
		mapPainting = new LabelPainting(0, colorholder, position, "AaBbCcDd");
		panelPreview.repaint();
		updateView();
	}

	@Override
	public void mouseClicked(MouseEvent me) {}
	@Override
	public void mousePressed(MouseEvent me) {}

	@Override
	public void mouseReleased(MouseEvent me) {
		// The released screen point is converted through the map viewer into a geographic
		// position, which is then rebuilt from its longitude and latitude before it is stored.
		Point screen = me.getPoint();
		GeoPosition geoPosition = new GeoPosition(mapViewer.getPosition(screen));
		geoPosition = new GeoPosition(geoPosition.getLongitude(), geoPosition.getLatitude());
		selecting = false;
		setPosition(geoPosition);
	}
	@Override
	public void mouseEntered(MouseEvent me) {}
	@Override
	public void mouseExited(MouseEvent me) {}



	public boolean isCorona() {
		return corona;
	}

	public void setCorona(boolean corona) {
		// The checkbox takes the argument first, so the box and the value agree.
		checkCorona.setSelected(corona);
		this.corona = checkCorona.isSelected();
		this.mapPainting.setCoronaBackground(checkCorona.isSelected());
		this.previewPainting.setCoronaBackground(checkCorona.isSelected());
		panelPreview.repaint();
		if(mapViewer != null)
			mapViewer.repaint();
		
	}

	/**
	 * Returns the position on the map where the text should be shown
	 * @return the position on the map
	 */
	public GeoPosition2D getPosition() {
		return position;
	}

	/**
	 * The position must not be null, since its text becomes the tooltip; storing it also ends
	 * selecting mode by removing this view as a mouse listener, and then redraws the label.
	 */
	public void setPosition(GeoPosition2D position) {
		this.position = position;
		labelSelect.setText("Position");
		labelSelect.setToolTipText(position.toString());
		mapViewer.removeMouseListener(LabeledPointView.this);
		this.selecting = false;
		updateView();
	}
	@Override
	public void calculateAsLeaves() {
		// The layer is cleared when a map is present, then updateView rebuilds the label from the
		// current settings.
		if(mapViewer != null)
			mapViewer.clearLayer(layerKey);
		
		updateView();
		
	}
}
