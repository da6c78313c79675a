/*
 * Wraps a ViewPanel for the pipeline window with a title bar holding a minimize button, an
 * editable name and a delete button. An input button is added when the panel is an InputContainer,
 * and one output button per output container when it is a HasOutput. Clicks are forwarded to the
 * PipelineWindow with this frame and, for outputs, the container index. Minimizing removes the
 * panel from the layout and shrinks the frame, but a focused frame stays expanded. setView builds
 * all of these parts, so it must run before the frame is usable.
 */
package view.filter;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import model.OSMContainer;

import view.filter.views.ShapeView;

public class ViewFrame extends JPanel {


	JButton buttonIn;
	OutButton[] buttonOut;
	JButton buttonDelete;
	JButton buttonMinMaximize;
	/**
	 * minimized is the user's choice; showMinimized is what is actually displayed, which also
	 * depends on focus.
	 */
	private boolean minimized = false;
	private boolean showMinimized = false;
	ViewPanel view;
	public JTextField textName = new JTextField();
	PipelineWindow frame;
	/**
	 * Size used for the frame: the view width plus 10, and a height that changes with the
	 * minimized state.
	 */
	private Dimension minDim;
	private boolean focus;
	private TitledBorder border;
	private JPanel panelBottom;

	public ViewFrame(final PipelineWindow frame) {
		super(new BorderLayout());

		this.frame = frame;
		border = new TitledBorder("");
	}

	/**
	 * View is assigned first because updateSize does nothing while it is null.
	 */
	public void setView(ViewPanel component) {
		view = component;
		add(component, BorderLayout.SOUTH);
		
		panelBottom= new JPanel(new BorderLayout());
		add(panelBottom, BorderLayout.CENTER);
		
		if (component instanceof InputContainer) {

			buttonIn = new JButton("-> In");
			panelBottom.add(buttonIn, BorderLayout.WEST);

			buttonIn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent ae) {

					frame.clickedIn(ViewFrame.this);

				}
			});
		}

		if (component instanceof HasOutput) {

			HasOutput outp = (HasOutput) component;

			// The grid rows and the button array both take their count from getOutputContainer,
			// and each label comes from getOutputContainerLabel at the same index.
			JPanel panelOutButtons = new JPanel(new GridLayout(
					outp.getOutputContainer().length, 1));
			panelBottom.add(panelOutButtons, BorderLayout.EAST);

			buttonOut = new OutButton[outp.getOutputContainer().length];

			int i = 0;
			for (OSMContainer outputContainer : outp.getOutputContainer()) {
				
				// The index is stored in the button so its listener can report which container was
				// chosen.
				final OutButton outButton = new OutButton(outp.getOutputContainerLabel()[i], i);
				
				buttonOut[i] = outButton;
				panelOutButtons.add(outButton);

				outButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent ae) {

						frame.clickedOut(ViewFrame.this, outButton.getIndex());

					}
				});
				i++;
			}
		}

		JPanel panelTop = new JPanel(new BorderLayout());
		panelTop.setPreferredSize(new Dimension(component.getWidth(), 15));
		add(panelTop, BorderLayout.NORTH);

		buttonMinMaximize = new JButton() {
			

			@Override
			protected void paintComponent(Graphics grphcs) {
				super.paintComponent(grphcs);

				Graphics2D g2 = (Graphics2D) grphcs;
				g2.setColor(Color.BLACK);
				g2.setStroke(new BasicStroke(3));

				// A minimized frame shows a square on this button, and an expanded one shows a
				// line along the bottom.
				if (minimized)
					g2.drawRect(3, 3, this.getWidth() - 7, this.getHeight() - 7);
				else
					g2.drawLine(3, this.getHeight() - 4, this.getWidth() - 2,
							this.getHeight() - 4);
			}
		};
		buttonDelete = new JButton("") {

			@Override
			protected void paintComponent(Graphics grphcs) {
				super.paintComponent(grphcs);

				Graphics2D g2 = (Graphics2D) grphcs;
				g2.setColor(Color.BLACK);
				g2.setStroke(new BasicStroke(3));

				g2.drawLine(0, 0, this.getWidth(), this.getHeight());
				g2.drawLine(0, this.getHeight(), this.getWidth(), 0);

			}
		};

		panelTop.add(buttonMinMaximize, BorderLayout.WEST);
		panelTop.add(textName, BorderLayout.CENTER);
		panelTop.add(buttonDelete, BorderLayout.EAST);

		buttonMinMaximize.setSize(15, 15);
		buttonMinMaximize.setPreferredSize(new Dimension(15, 15));
		textName.setPreferredSize(new Dimension(200, 20));
		buttonDelete.setSize(15, 15);
		buttonDelete.setPreferredSize(new Dimension(15, 15));

		buttonDelete.setLocation(component.getWidth() - 15, -1);

		buttonDelete.setToolTipText("Delete");

		buttonDelete.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				// A ShapeView is destroyed before the frame is removed from the window.
				if (view != null && view instanceof ShapeView)
					((ShapeView) view).destroy();

				frame.removeFrame(ViewFrame.this);
				revalidate();
			}
		});

		buttonMinMaximize.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				// Toggling sets both flags, but setShowMinimized still keeps the panel shown while
				// this frame has focus.
				minimized = !minimized;

				showMinimized = minimized;

				setShowMinimized(showMinimized);

			}
		});

		// Initial estimate only; updateSize replaces it whenever the frame is expanded.
		minDim = new Dimension(view.getWidth() + 10, (int) view.getSize().getHeight() + 30 +40);

		updateSize();

		border = new TitledBorder(component.getComponentName());
		setBorder(border);

		revalidate();
		repaint();
	}

	public void updateSize() {

		if (view == null)
			return;

		// The minimized height keeps the 40-pixel allowance plus the button row, and the expanded
		// height adds the view's preferred height. A view 300 wide and 200 tall with a 25-pixel
		// button row gives 310 by 265 expanded and 310 by 65 minimized.
		if (showMinimized)
			setSize(minDim.width, 40+ panelBottom.getPreferredSize().height);
		else {
			minDim = new Dimension(view.getWidth() + 10, view.getPreferredSize().height + 40+ panelBottom.getPreferredSize().height);

			setSize(minDim.width, minDim.height);
		}
	}

	public ViewPanel getView() {
		return view;
	}

	public void setNameLabel(String name) {
		textName.setText(name);
	}

	public void minimize(boolean mini) {
		minimized = mini;
		setShowMinimized(mini);
	}

	public void setShowMinimized(boolean mini) {
		// The frame shows minimized only if both the argument and the stored flag are true and it
		// lacks focus; minimize(true) on a focused frame leaves it expanded until setShowMinimized
		// is called again after focus is lost.
		showMinimized = mini & minimized && !focus;

		if (!showMinimized)
			add(view, BorderLayout.SOUTH);
		else
			remove(view);

		updateSize();

		revalidate();
	}

	public boolean isMinimized() {
		return minimized;
	}

	/**
	 * Changes only the flag and the border colour; the minimized display follows at the next
	 * setShowMinimized call.
	 */
	public void isFocussed(boolean hasFocus) {
		focus = hasFocus;
		if (hasFocus) {
			
			border.setBorder(new LineBorder(Color.RED));
		}else{
			
			border.setBorder(new LineBorder(Color.lightGray));
		}
		
	}
	
	public class OutButton extends JButton{
		
		int index;
		
		public OutButton(String string, int index) {
			super(string);
			this.index=index;
		}
		
		public int getIndex() {
			return index;
		}
	}

}
