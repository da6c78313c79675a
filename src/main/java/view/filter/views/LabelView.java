/*
 * Draws a text label on a map layer at the centroid of every way in the source container, and
 * offers controls for that label. The text field holds semicolon-separated key fragments that
 * choose which tag values make up a label. The other controls set the font size, the font colour
 * (chosen in a colour dialog) and a corona style. updateView clears the view's layer and adds one
 * LabelPainting per way that has a geometry. Colour changes arrive through the DoubleColorHolder
 * listener in changedColor, which recolours the button and the preview panel.
 */
package view.filter.views;

import com.vividsolutions.jts.geom.Coordinate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.GeoPosition;
import model.Tags;
import model.Way;

import view.DoubleColorHolder;
import view.MapViewer;
import view.filter.InputContainer;
import view.filter.ViewFrame;
import view.shapes.LabelPainting;

public class LabelView extends ShapeView<DoubleColorHolder> implements InputContainer{
	
	JButton buttonFarbe;
	JFormattedTextField textFontHeight;
	private Font font = MapViewer.standardFont11pt;
	boolean corona = false;
	private LabelPainting previewPainting;
	private JTextField textfilter;

	private boolean selecting = false;

	private JCheckBox checkCorona;
	
	public LabelView(MapViewer mapviewer, ViewFrame vframe) {
		super(vframe, 4);
		// The layer key includes the view's id, so each label view draws into its own layer.
		setLayerKey("LP" + id);
		colorholder = new DoubleColorHolder(Color.BLACK, Color.WHITE, "");
		colorholder.addColorListener(this);
		
		textfilter = new JTextField();
		panelCustomization.add(textfilter);
				
	    JPanel panelFont = new JPanel(new BorderLayout());
		panelCustomization.add(panelFont);
		panelFont.add(new JLabel("Fontsize:"), BorderLayout.WEST);
		textFontHeight = new JFormattedTextField(new Float(10));
		panelFont.add(textFontHeight, BorderLayout.CENTER);
		
		buttonFarbe = new JButton("Fontcolor");
		panelCustomization.add(buttonFarbe);
		buttonFarbe.setOpaque(true);
		buttonFarbe.setBackground(colorholder.getTilingColor());
		Color c = buttonFarbe.getBackground();
		// Weighted root of the squared colour channels, used to choose readable button text. For
		// example, black gives 0, so the text is white; yellow (255, 255, 0) gives about 240, so
		// the text is black.
		double brightness =  Math.sqrt(
				c.getRed() * c.getRed() * .3 
				+ c.getGreen() * c.getGreen() * .587 
				+ c.getBlue() * c.getBlue() * .114);
		if (brightness < 130) {
			buttonFarbe.setForeground(Color.WHITE);
		}
		else {
			buttonFarbe.setForeground(Color.BLACK);
		}
		
		panelCustomization.add(buttonFarbe);

		
		checkCorona = new JCheckBox("Corona", corona);
		checkCorona.setToolTipText("If selected the background will be a 1px border around the Text.\n Otherwise the background is a filled rectangle.");
		panelCustomization.add(checkCorona);
		
		
		setPanelPreview(new JPanel() {
			@Override
			protected void paintComponent(Graphics grphcs) {
				super.paintComponent(grphcs);

				Graphics2D g2 = (Graphics2D) grphcs;

				if (colorholder == null) {
					return;
				}

				if (previewPainting != null) { //Gibt es denn eines?
					g2.setFont(font);
					// Centres the preview. For example, a 100×40 panel with a 10 pt font gives y =
					// min(40, 15) = 15, and a 60 px wide string gives x = 50 − 30 = 20, which is
					// clamped at 0 for wide text.
					previewPainting.setRefPointY(Math.min(panelPreview.getHeight(), (int)(0.5 * (panelPreview.getHeight() - font.getSize2D()))));
					int posX = panelPreview.getWidth() / 2 - g2.getFontMetrics().stringWidth(previewPainting.getLengthString()) / 2;
					previewPainting.setRefPointX(Math.max(0, posX));

					previewPainting.paint(g2);
				}
			}
		});
	      
		textFontHeight.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The field holds a Float value, and the font size is stored through
				// setStrokeWidth, which derives the font.
				float fontsize = (float) textFontHeight.getValue();
				setStrokeWidth(fontsize);
				panelPreview.repaint();
				updateView();
			}
		});
		
		buttonFarbe.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The current colour is kept so that Cancel can restore it after the live
				// previews.
				final Color originalColor = colorholder.getColor();
				final JColorChooser colorChooser = new JColorChooser(colorholder.getColor());
				ColorSelectionModel model = colorChooser.getSelectionModel();
				// While the dialog is open, each selection is written into the colour holder at
				// once, so the map shows it live.
				ChangeListener changeListener = new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent evt) {

						ColorSelectionModel model = (ColorSelectionModel) evt.getSource();
						
						colorholder.setColor(model.getSelectedColor());
						if (mapViewer != null) {
							mapViewer.repaint();
						}
					}
				};
				model.addChangeListener(changeListener);
				colorChooser.setVisible(true);
				// The dialog is modal, so setVisible blocks until OK or Cancel. OK applies the
				// chosen colour and recolours the button by the same brightness rule, and Cancel
				// puts back the original colour.
				JDialog dialog = JColorChooser.createDialog(LabelView.this, "Choose a Color", true, colorChooser, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						colorholder.setColor(colorChooser.getColor());
						mapViewer.repaint();
						Color c = colorholder.getTilingColor();
						buttonFarbe.setBackground(c);
						double brightness =  Math.sqrt(
								c.getRed() * c.getRed() * .3 
								+ c.getGreen() * c.getGreen() * .587 
								+ c.getBlue() * c.getBlue() * .114);
						if (brightness < 130) {
							buttonFarbe.setForeground(Color.WHITE);
						}
						else {
							buttonFarbe.setForeground(Color.BLACK);
						}
						mapViewer.repaint();
					}

				}, new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent ae) {
						colorholder.setColor(originalColor);
						mapViewer.repaint();					
					}
				});
				dialog.setVisible(true);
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

		if (mapViewer == null) {
			return;
		}
		
		// The layer is cleared before the source checks, so old labels disappear even when there
		// is no source.
		mapViewer.clearLayer(layerKey);
		
		if (sourceContainer == null) {
			return;
		}
		
		if (sourceContainer.getWays() == null) {
			return;
		}

		// Empty text splits to a single empty string, which filterTags treats as no filter.
		String[] filter = textfilter.getText().split(";");
		for (Way way : sourceContainer.getWays().values()) {
			// Ways without a WGS84 geometry have no centroid and get no label.
			if (way.getGeometryWGS84() == null) {
				continue;
			}
			Coordinate mittelpunkt = way.getGeometryWGS84().getCentroid().getCoordinate();
			LabelPainting lp = new LabelPainting(way.getID(), colorholder, new GeoPosition(mittelpunkt), filterTags(way.getTags(), filter));
			// Reads the checkbox directly, so each label follows the box's current state.
			lp.setCoronaBackground(checkCorona.isSelected());
			lp.setMittelpunkt(true);			
			mapViewer.addPaintInfoToLayer(layerKey, lp);
		}
		
		mapViewer.repaint();
		
	}

	@Override
	public String getComponentName() {
		return "Labeled Point" + getID();
	}

	@Override
	public void resetCalculation() {
	}

	@Override
	public void setLineColor(Color color) {
		super.setLineColor(color);
		buttonFarbe.setBackground(colorholder.getTilingColor());
	}
	

	@Override
	public void setFillColor(Color color) {
		colorholder.setFillColor(color);
		mapViewer.repaint();
	}
	
	@Override
	public float getStrokeWidth() {
		// In this view the stroke width is the font size held in the field.
		return (float) textFontHeight.getValue();
	}

	@Override
	public void setStrokeWidth(float strokeWidth) {
		textFontHeight.setValue(strokeWidth);
		// deriveFont with a float sets the font size, keeping the face and style.
		font = font.deriveFont(strokeWidth);
		if (mapViewer != null) {
			mapViewer.repaint();
		}
	}
	
	@Override
	public void changedColor() {
		// Called by the colour holder when its colours change.
		buttonFarbe.setBackground(colorholder.getTilingColor());
		panelPreview.repaint();
	}
	
	@Override
	public void setLegendeText(String description) {
		super.setLegendeText(description);
		// The description is also stored in the colour holder, and the labels are rebuilt.
		colorholder.setDescription(description);
		panelPreview.repaint();
		updateView();
	}
	public boolean isCorona() {
		return corona;
	}

	public void setCorona(boolean corona) {
		// The checkbox takes the argument first, so the box and the value agree.
		checkCorona.setSelected(corona);
		this.corona = checkCorona.isSelected();
		updateView();
		panelPreview.repaint();
		if (mapViewer != null) {
			mapViewer.repaint();			
		}
	}

	@Override
	public void calculateAsLeaves() {
		// wir liefern keine Ergebnisse, wir malen nur; die Quelle wird vorher vorbereitet
		super.calculateAsLeaves();
	}
	
	/**
	 * Diese Methode filtert die Tags und gibt die Values der Tags zurück,
	 * deren Schlüssel einen der Filter enthält. Ohne Filter werden alle Tags geliefert.
	 * 
	 * @param tags
	 * @param filter
	 * @return
	 */
	protected String[] filterTags(Tags tags, String[] filter) {
		// Null tags give null, not an empty array.
		if (tags == null) {
			return null;
		}
		if (filter == null || filter.length == 0 || (filter.length == 1 && filter[0].isEmpty())) {
			return tags.tagList();
		}
		// Each tag's value is added at most once (break), even when several fragments match its
		// key, and the order follows tags.entrySet(). For example, the fragments [high, name] with
		// highway=primary, name=Main and surface=asphalt give [primary, Main]. An empty fragment
		// among others, as from ";a", matches every key.
		ArrayList<String> list = new ArrayList<>(1);
		for (Map.Entry<String, String> entry : tags.entrySet()) {
			for (String filterkey : filter) {
				if (entry.getKey().contains(filterkey)) {
					list.add(entry.getValue());
					break;
				}
			}
		}
		return list.toArray(new String[0]);

	}

	

}
