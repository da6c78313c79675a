/*
 * Builds a three-row panel with a line-width field and two swatch buttons that edit the outline
 * and fill colors of a DoubleColorHolder. Each button opens a modal color chooser that writes each
 * pick into the holder at once and repaints the map. Cancel restores the color read when the
 * dialog opened. The panel registers itself as a ColorListener, so any color change on the holder
 * recolors both swatches through changedColor.
 */
package view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GridLayout;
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

import view.filter.views.ColorListener;

public  class DoubleColorholderView extends JPanel implements ColorListener {
	
	JButton buttonFillColor;
	JButton buttonFarbe;
	JFormattedTextField textLineWidth;
	private final DoubleColorHolder colorholder;
	private final MapViewer mapViewer;

	

	public DoubleColorholderView(MapViewer mapviewer, final DoubleColorHolder ch) {
		super(new GridLayout(3, 2));
		mapViewer = mapviewer;
		colorholder = ch;
		colorholder.addColorListener(this);
		add(new JLabel("Width:"));

		// The Float initial value makes the field produce a Float, which the width handler casts
		// getValue to.
		textLineWidth = new JFormattedTextField(new Float(1));
		textLineWidth.setText("1");
		add(textLineWidth);
		add(new JLabel("Outline"));

		buttonFarbe = new JButton("...");
		buttonFarbe.setOpaque(true);
		// Swatches show the opaque tiling colors rather than the possibly translucent drawing
		// colors.
		buttonFarbe.setBackground(colorholder.getTilingColor());
		add(buttonFarbe);
		buttonFillColor = new JButton("...");
		buttonFillColor.setOpaque(true);
		buttonFillColor.setBackground(colorholder.getFillColorTiling());
		add(new JLabel("Filling"));
		add(buttonFillColor);

		buttonFarbe.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Read before the live listener starts changing the holder, so that Cancel can put
				// it back.
				final Color originalColor = colorholder.getColor();
				final JColorChooser colorChooser = new JColorChooser(colorholder.getColor());
				ColorSelectionModel model = colorChooser.getSelectionModel();
				// Fires on every selection in the chooser, so the holder and the map follow the
				// picks while the dialog is still open.
				ChangeListener changeListener = new ChangeListener() {
					public void stateChanged(ChangeEvent changeEvent) {
						ColorSelectionModel model = (ColorSelectionModel) changeEvent.getSource();
						colorholder.setColor(model.getSelectedColor());
						if (mapViewer != null)
							mapViewer.repaint();
					}
				};
				model.addChangeListener(changeListener);
				colorChooser.setVisible(true);
				JDialog dialog = JColorChooser.createDialog(DoubleColorholderView.this, "Choose a Color", true, colorChooser,
						new ActionListener() {
							public void actionPerformed(ActionEvent ae) {
								colorholder.setColor(colorChooser.getColor());
								mapViewer.repaint();
								Color c = colorholder.getTilingColor();

								buttonFarbe.setBackground(c);
								// Weighted brightness picks readable button text. Pure blue (0, 0,
								// 255) gives sqrt(0.114 * 65025) ≈ 86, which is below 130, so the
								// text is white; white gives 255, so the text is black.
								double d = Math.sqrt(0.3 * c.getRed() * c.getRed() + 0.587 * c.getGreen() * c.getGreen() + 0.114
										* c.getBlue() * c.getBlue());
								if (d < 130)
									buttonFarbe.setForeground(Color.WHITE);
								else
									buttonFarbe.setForeground(Color.BLACK);
								mapViewer.repaint();

							}
						},
						// Cancel button handler
						new ActionListener() {
							public void actionPerformed(ActionEvent ae) {
								colorholder.setColor(originalColor);
								mapViewer.repaint();
							}
						});

				// The dialog is modal, so this call blocks until OK or Cancel has run.
				dialog.setVisible(true);
			}
		});
		buttonFillColor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Same flow as the outline button, but it reads and writes the fill color.
				final Color originalColor = colorholder.getFillColor();
				final JColorChooser colorChooser = new JColorChooser(colorholder.getFillColor());
				ColorSelectionModel model = colorChooser.getSelectionModel();
				ChangeListener changeListener = new ChangeListener() {
					public void stateChanged(ChangeEvent changeEvent) {
						ColorSelectionModel model = (ColorSelectionModel) changeEvent.getSource();
						colorholder.setFillColor(model.getSelectedColor());
						if (mapViewer != null)
							mapViewer.repaint();
					}
				};
				model.addChangeListener(changeListener);
				colorChooser.setVisible(true);
				JDialog dialog = JColorChooser.createDialog(DoubleColorholderView.this, "Choose a Color", true, colorChooser,
						new ActionListener() {
							public void actionPerformed(ActionEvent ae) {
								colorholder.setFillColor(colorChooser.getColor());
								mapViewer.repaint();
								Color c = colorholder.getFillColorTiling();
								buttonFillColor.setBackground(c);
								double d = Math.sqrt(0.3 * c.getRed() * c.getRed() + 0.587 * c.getGreen() * c.getGreen() + 0.114
										* c.getBlue() * c.getBlue());
								if (d < 130)
									buttonFillColor.setForeground(Color.WHITE);
								else
									buttonFillColor.setForeground(Color.BLACK);

								mapViewer.repaint();
							}
						},
						// Cancel button handler
						new ActionListener() {
							public void actionPerformed(ActionEvent ae) {
								colorholder.setFillColor(originalColor);
								mapViewer.repaint();
							}
						});

				dialog.setVisible(true);
			}
		});
		// Runs when the field's value is committed. The round-capped stroke goes through
		// setStroke, which also derives the butt-capped legend stroke.
		textLineWidth.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				float lineWidth = (Float)textLineWidth.getValue();
				colorholder.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			}
		});
	}
	
	@Override
	public String toString() {
		
		return super.toString(); 
	}

	/**
	 * The holder calls this after setColor or setFillColor, so the swatches also follow changes
	 * made outside this panel.
	 */
	public void changedColor() {
		buttonFarbe.setBackground(colorholder.getTilingColor());
		buttonFillColor.setBackground(colorholder.getFillColorTiling());
		
	}



}
