/*
 * Presents and edits a Filter, and acts as a pipeline stage that produces the filter's output.
 * Three checkboxes write the element types the filter affects straight into it, and two one-column
 * tables hold the included and excluded tags. After an edit, a table's text is copied into the
 * filter, the table is rebuilt from the filter's list with one empty row for new input, and
 * updateSize rebuilds the frame's name label. As a stage, prepareOutputContainer first gets the
 * source view to fill its output, then runs the filter on the chosen source container, and marks
 * the output ready until a reset.
 */
package view.filter.views;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import model.OSMContainer;

import view.filter.Filter;
import view.filter.HasOutput;
import view.filter.InputContainer;
import view.filter.LoopException;
import view.filter.ViewFrame;
import view.filter.ViewPanel;

public class FilterView extends ViewPanel implements HasOutput, InputContainer {

	/**
	 * Set while this view writes into a table model itself, so that the model listeners ignore
	 * those events instead of re-entering the change handlers.
	 */
	private boolean ownchange = false;

	private HasOutput sourceView;
	JTable tableInclude;
	JTable tableExclude;
	DefaultTableModel modelInclude;
	DefaultTableModel modelExclude;
	JPanel panelChecks;
	JPanel panelTables;

	JCheckBox checkNode;
	JCheckBox checkWay;
	JCheckBox checkRelation;

	Filter filter;

	/**
	 * True only after filter.filter() has finished; cleared by resetOutputContainer and
	 * resetCalculation.
	 */
	private boolean filtered = false;

	/**
	 * True while prepareOutputContainer runs; reaching it again before it returns means the source
	 * chain leads back to this view.
	 */
	private boolean ispreparing = false;

	/**
	 * The one output container of the source view picked by index in setInputContainer; it is
	 * handed to the filter again before each run.
	 */
	private OSMContainer sourceContainer;
	
	public FilterView(ViewFrame frame) {
		this(frame, new Filter());
				
	}
	
	public FilterView(ViewFrame frame, Filter filter) {
		super(frame);
		this.filter = filter;
		setLayout(new BorderLayout());

		panelChecks = new JPanel(new GridLayout(2, 2));
		// The checkboxes start from the flags the given filter already holds.
		checkNode = new JCheckBox("Nodes", filter.isAffectNodes());
		checkWay = new JCheckBox("Ways", filter.isAffectWays());
		checkRelation = new JCheckBox("Relations", filter.isAffectRelations());

		panelChecks.add(checkNode);
		panelChecks.add(checkWay);
		panelChecks.add(checkRelation);

		panelChecks.setPreferredSize(new Dimension(200, 55));
		panelChecks.setBorder(new TitledBorder("Only of type"));

		add(panelChecks, BorderLayout.NORTH);

		// Each table starts with a single empty row, which is the row the user types a new tag
		// into.
		modelInclude = new DefaultTableModel(1, 1);
		tableInclude = new JTable(modelInclude);
		modelExclude = new DefaultTableModel(1, 1);
		tableExclude = new JTable(modelExclude);

		panelTables = new JPanel(new BorderLayout());

		JPanel panelO = new JPanel(new BorderLayout());
		panelO.add(tableInclude, BorderLayout.NORTH);
		panelO.setBorder(new TitledBorder("Included Tags (OR)"));
		panelTables.add(panelO, BorderLayout.NORTH);

		JPanel panelE = new JPanel(new BorderLayout());
		panelE.add(tableExclude, BorderLayout.NORTH);
		panelE.setBorder(new TitledBorder("Excluded Tags (OR)"));
		panelTables.add(panelE, BorderLayout.SOUTH);
		add(panelTables, BorderLayout.SOUTH);

		initListener();
		revalidate();
		updateSize();

	}

	public void updateSize(){

		// The width is at least 120, otherwise the sum of the minimum widths of the two panels;
		// the height stacks the two preferred heights.
		int width = Math.max(120, panelChecks.getMinimumSize().width + panelTables.getMinimumSize().width);
		int height = panelChecks.getPreferredSize().height + panelTables.getPreferredSize().height;

		setSize(width, height);
		setPreferredSize(new Dimension(width, height));

		// Vaterobjekt bescheid sagen
		frame.updateSize();
		revalidate();
		repaint();

		StringBuilder nameText = new StringBuilder();
		// The last row is always the empty input row, so only rows before it go into the label,
		// and a table with one row adds nothing.
		if (modelInclude.getRowCount() > 1) {
			// Text für "+"-Tags
			nameText.append("+[");
			for (int i = 0; i < modelInclude.getRowCount() - 1; i++) {
				if (i > 0) {
					nameText.append(",");
				}
				nameText.append(modelInclude.getValueAt(i, 0));
			}
			nameText.append("]");
		}
		if (modelExclude.getRowCount() > 1) {
			// Text für "-"-Tags
			if (nameText.length() > 2) {
				nameText.append("; ");
			}
			nameText.append("-(");
			for (int i = 0; i < modelExclude.getRowCount() - 1; i++) {
				if (i > 0) {
					nameText.append(",");
				}
				nameText.append(modelExclude.getValueAt(i, 0));
			}
			nameText.append(")");
		}
		frame.setNameLabel(nameText.toString());

	}

	@Override
	protected void paintComponent(Graphics g){
		// The white background is filled on both painting paths before Swing paints the children.
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);

	}

	@Override
	public void paint(Graphics g){
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, getWidth(), getHeight());
		super.paint(g);

	}

	private void initListener() {

		checkNode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				// The checkboxes write into the filter directly; the tables go through the change
				// handlers below.
				filter.setAffectNodes(checkNode.isSelected());
			}
		});
		checkWay.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				filter.setAffectWays(checkWay.isSelected());
			}
		});

		checkRelation.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				filter.setAffectRelations(checkRelation.isSelected());
			}
		});

		modelInclude.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent tme) {
				changedIncludeTags();
			}
		});

		modelExclude.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent tme) {
				changedExcludeTags();
			}
		});

	}

	private void changedIncludeTags(){

		// Event, das entsteht, wenn Tags hinzugefügt, bearbeitet oder entfernt wurden

		if (ownchange) {
			// Wenn es eine Veränderung verursacht hat, die wiederum in diesem Eventhandler
			// gerufen wurde, wird das Ereignis verworfen.
			return;
		}

		// Die Daten aus der Tabelle übertragen
		ArrayList<String> values = new ArrayList<>(modelInclude.getRowCount());
		// Cells that are null or empty are dropped, so blank rows anywhere collapse. For example,
		// rows a, empty, b and the empty row give the tags [a, b].
		for (int i = 0; i < modelInclude.getRowCount(); i++) {
			if (modelInclude.getValueAt(i, 0) != null && !modelInclude.getValueAt(i, 0).toString().isEmpty()) {
				values.add(modelInclude.getValueAt(i, 0).toString());
			}
		}
		String[] tags = new String[values.size()];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = values.get(i);
		}
		filter.setIncluded(tags);

		// Tagtabelle neu setzen:
		modelInclude.setRowCount(filter.getIncludedTags().length + 1);

		// The table is rebuilt from the filter's own tag list, not from the local array, and the
		// last row is reset to an empty string so there is always a row to type into.
		ownchange = true;
		for (int i = 0; i < filter.getIncludedTags().length; i++) {
			modelInclude.setValueAt(filter.getIncludedTags()[i], i, 0);
		}
		modelInclude.setValueAt("", modelInclude.getRowCount() - 1, 0);
		ownchange = false;

		// Refreshes the size and the frame's name label to match the new tags.
		updateSize();

	}

	private void changedExcludeTags() {

		// Event, das entsteht, wenn Tags hinzugefügt, bearbeitet oder entfernt wurden

		if (ownchange) {
			// Wenn es eine Veränderung verursacht hat, die wiederum in diesem Eventhandler
			// gerufen wurde, wird das Ereignis verworfen.
			return;
		}

		// Die Daten aus der Tabelle übertragen
		ArrayList<String> values = new ArrayList<>(modelExclude.getRowCount());
		for (int i = 0; i < modelExclude.getRowCount(); i++) {
			if (modelExclude.getValueAt(i, 0) != null && !modelExclude.getValueAt(i, 0).toString().isEmpty()) {
				values.add(modelExclude.getValueAt(i, 0).toString());
			}
		}
		String[] tags = new String[values.size()];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = values.get(i);
		}
		filter.setExcluded(tags);

		// Tagtabelle neu setzen:
		modelExclude.setRowCount(filter.getExcludedTags().length + 1);

		ownchange = true;
		for (int i = 0; i < filter.getExcludedTags().length; i++) {
			modelExclude.setValueAt(filter.getExcludedTags()[i], i, 0);
		}
		modelExclude.setValueAt("", modelExclude.getRowCount() - 1, 0);
		ownchange = false;

		updateSize();

	}

	@Override
	public OSMContainer[] getOutputContainer() {
		// The output is the filter's own container array; this view holds no copy.
		return filter.getOutputContainer();
	}

	@Override
	public String[] getOutputContainerLabel() {
		return new String[]{"Out->"};
	}

	@Override
	public boolean outputContainerFilled() {
		return filtered;
	}

	@Override
	public void resetOutputContainer() {
		filtered = false;
		// Clears only the nodes and ways of each output container and keeps the containers
		// themselves.
		for (int i = 0; i < filter.getOutputContainer().length; i++) {
			filter.getOutputContainer()[i].getNodes().clear();
			filter.getOutputContainer()[i].getWays().clear();
		}

	}

	@Override
	public void prepareOutputContainer() throws LoopException {

		if (ispreparing) {
			throw new LoopException("Loop detected:  " + getComponentName() + " is called to prepare a second time");
		}
		ispreparing = true;
		// The flag is cleared on every return, also when the upstream chain or the filter throws,
		// so a later preparation in the same run reports no false loop.
		try {
			// With no source there is nothing to filter.
			if (sourceView == null) {
				return;
			}

			// Asking the source to prepare itself first builds the chain upstream, in order.
			if (!sourceView.outputContainerFilled()) {
				sourceView.prepareOutputContainer();
			}

			// If the source still has no output, this view returns and stays unfilled.
			if (!sourceView.outputContainerFilled()) {
				return;
			}

			// The stored source container is set again, so the filter reads the container chosen
			// in setInputContainer.
			filter.setInputContainer(sourceContainer);

			filter.filter();

			filtered = true;
		} finally {
			ispreparing = false;
		}
	}

	@Override
	public boolean hasInputContainer() {
		// Answers from the filter's input, not from sourceView.
		return filter.getInputContainer() != null;
	}

	@Override
	public void setInputContainer(HasOutput view, int index) {
		// A null view detaches this stage fully: the filter's input, the source view and the
		// source container are all cleared together.
		if (view == null) {
			filter.setInputContainer(null);
			sourceView = null;
			sourceContainer = null;
		}
		else {
			// The index selects one of the source's output containers; an index outside that array
			// throws ArrayIndexOutOfBoundsException before anything is changed.
			filter.setInputContainer(view.getOutputContainer()[index]);
			sourceView = view;
			sourceContainer = view.getOutputContainer()[index];
		}
	}

	@Override
	public void calculateAsLeaves() {
	}
	
	
	@Override
	public String getComponentName() {
		return "Filter " + getID();
	}

	@Override
	public HasOutput getSource() {
		return sourceView;
	}

	@Override
	public OSMContainer getSourceContainer() {
		return sourceContainer;
		
	}

	@Override
	public void resetCalculation() {
		filtered = false;
		// a loop found in the last run no longer blocks this one
		ispreparing = false;
		for (int i = 0; i < filter.getOutputContainer().length; i++) {
			// Unlike resetOutputContainer, this calls clear() on every output container.
			filter.getOutputContainer()[i].clear();
		}	
	}

	public Filter getFilter() {
		return filter;
	}

	public JCheckBox getCheckNode() {
		return checkNode;
	}

	public JCheckBox getCheckWay() {
		return checkWay;
	}

	public JCheckBox getCheckRelation() {
		return checkRelation;
	}

	public void setCheckNode(boolean checkNode) {
		// setSelected fires no ActionEvent, so the filter has to be updated here as well.
		this.checkNode.setSelected(checkNode);
		filter.setAffectNodes(checkNode);
	}

	public void setCheckWays(boolean checkWays) {
		this.checkWay.setSelected(checkWays);
		filter.setAffectWays(checkWays);
	}

	public void setCheckRelations(boolean checkRelations) {
		this.checkRelation.setSelected(checkRelations);
		filter.setAffectRelations(checkRelations);
	}

	public void setIncludeTags(String[] includeTags) {
		// The filter is set first and the table is rebuilt from its list.
		filter.setIncluded(includeTags);

		// Here ownchange is raised before the row count changes, so none of the rebuild events
		// reach changedIncludeTags.
		ownchange = true;
		modelInclude.setRowCount(filter.getIncludedTags().length + 1);
		for (int i = 0; i < filter.getIncludedTags().length; i++) {
			modelInclude.setValueAt(filter.getIncludedTags()[i], i, 0);
		}
		// The input row is null here; updateSize stops before the last row and the change handler
		// skips null cells, so it acts like the empty string.
		modelInclude.setValueAt(null, modelInclude.getRowCount() - 1, 0);
		ownchange = false;

		updateSize();

	}

	public void setExcludeTags(String[] excludeTags) {
		filter.setExcluded(excludeTags);

		// Same as setIncludeTags, for the excluded tags.
		ownchange = true;
		modelExclude.setRowCount(filter.getExcludedTags().length + 1);
		for (int i = 0; i < filter.getExcludedTags().length; i++) {
			modelExclude.setValueAt(filter.getExcludedTags()[i], i, 0);
		}
		modelExclude.setValueAt(null, modelExclude.getRowCount() - 1, 0);
		ownchange = false;

		updateSize();
	}


}
