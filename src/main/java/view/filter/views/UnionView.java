package view.filter.views;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.union.CascadedPolygonUnion;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import model.GeoPosition;
import model.GeoTools;
import model.Node;
import model.OSMContainer;
import model.Way;

import view.filter.HasOutput;
import view.filter.LoopException;
import view.filter.MultipleInputContainer;
import view.filter.ViewFrame;
import view.filter.ViewPanel;

/**
 * Filter node that merges the areas of all selected input views into one output container. Inputs
 * are tracked twice: sourceContainer holds the selected containers, sourceViews the views owning
 * them, each view listed once.
 */
public class UnionView extends ViewPanel implements HasOutput, MultipleInputContainer {

	protected final ArrayList<HasOutput> sourceViews = new ArrayList(2);
	protected final ArrayList<OSMContainer> sourceContainer = new ArrayList(2);

	protected JTextArea textInfo;
	protected JCheckBox checkValidate;

	protected OSMContainer unionContainer;

	/**
	 * True after inputs change or the output is cleared; outputContainerFilled reports false while
	 * it is set, so downstream views prepare this one again.
	 */
	protected boolean somethingchanged = false;

	public UnionView(final ViewFrame frame) {
		super(frame, new BorderLayout());

		this.textInfo = new JTextArea(3, 40);

		setBorder(new TitledBorder("Geometry Union"));
		this.checkValidate = new JCheckBox("ValidateGeometry", true);
		this.checkValidate
				.setToolTipText("Rebuild invalid shapes, otherwise skip invalid polygons.");
		add(this.checkValidate, BorderLayout.NORTH);
		add(this.textInfo, BorderLayout.CENTER);

		this.textInfo.setEditable(false);
		updateText();

		setSize(180, 80);

	}

	/**
	 * Returns the output container of this view, creating it if there is none
	 * yet.
	 *
	 * @return the union container wrapped in an array
	 */
	public OSMContainer[] getOutputContainer() {
		if (this.unionContainer == null) {
			this.unionContainer = new OSMContainer();
		} // if

		return new OSMContainer[] { this.unionContainer };
	}

	/**
	 * every view may have its own label information about the content of its
	 * container.
	 *
	 * @return
	 */
	public String[] getOutputContainerLabel() {
		return new String[] { "Out->" };
	}

	/**
	 * A container that exists but was reset or has changed inputs counts as not filled.
	 */
	public boolean outputContainerFilled() {
		if (this.unionContainer == null) {
			return false;
		}
		return !this.somethingchanged;
	}

	/**
	 * removes the entries of the container. not the container itself.
	 */
	public void resetOutputContainer() {
		// The container is created here if missing, so a reset before the first output request
		// still leaves a usable, empty container.
		if (this.unionContainer == null) {
			this.unionContainer = new OSMContainer();
		}
		this.unionContainer.getNodes().clear();
		this.unionContainer.getWays().clear();
		this.somethingchanged = true;
	}

	/**
	 * Prepares all unfilled input views, calculates the union of their areas
	 * and fills the output container with the resulting geometries.
	 *
	 * @throws view.filter.LoopException
	 */
	public void prepareOutputContainer() throws LoopException {

		// The last union is removed first, so with no inputs or no union the output is empty.
		resetOutputContainer();
		if (sourceViews.isEmpty()) {
			System.out.println(getClass() + "prepContainer. inputs are empty");
		} else {
			// actualise leaf sources:
			for (HasOutput view : sourceViews) {
				// Null entries are skipped, and inputs that are already filled are not recomputed.
				if (view == null || view.outputContainerFilled()) {
					continue;
				}
				view.prepareOutputContainer();
			}

			// The union is calculated only after every input has been prepared, because it reads
			// their first output containers.
			Geometry geom = calculateUnion();

			if (geom != null) {
				// The component index i becomes the id of the way or node, so ids run 0..n-1 per
				// calculation.
				for (int i = 0; i < geom.getNumGeometries(); i++) {
					Geometry g = geom.getGeometryN(i);
					// Polygon components become closed ways and line components open ways;
					// updateText counts them by that closed flag.
					if (g instanceof LineString) {
						Way union = new Way(i, null, g, false);
						this.unionContainer.put(i, union);
					} else if (g instanceof Polygon) {
						Way union = new Way(i, null, g, true);
						this.unionContainer.put(i, union);
					} else if (g instanceof Point) {
						Node union = new Node(i, null, new GeoPosition(g.getCoordinate()));
						this.unionContainer.put(i, union);
					} else {
						System.out.println(getClass() + "::could not recognise geometry "
								+ g.getGeometryType());
					} // else
				} // for all geometries
			} else {
				System.out.println(getClass() + " calculated Union is empty.");
			} // if there is no union

		} // if there are input containers

		// Cleared even when there were no inputs or the union was empty, so the output then counts
		// as filled.
		this.somethingchanged = false;

		updateText();

	}

	/**
	 * Shows the number of inputs and the line and polygon counts of the union.
	 */
	protected void updateText() {
		// Any failure while building the summary is shown in the text area instead of being thrown
		// to the caller.
		try {
			if (this.sourceViews == null || this.sourceViews.isEmpty()
					|| this.sourceViews.get(0) == null) {
				this.textInfo.setText("No source container");
				return;
			}
			String aboutSources = this.sourceViews.size() + " Inputs\n";

			// Only the first input is checked for being filled.
			if (!this.sourceViews.get(0).outputContainerFilled()) {
				this.textInfo.setText(aboutSources + "Source not yet\nprepared/filled.");
				return;
			}
			// Nodes created from point components are not counted; a union of points only shows as
			// empty.
			if (this.unionContainer.getWays().isEmpty()) {
				this.textInfo.setText(aboutSources + "Union is empty\nways:"
						+ this.unionContainer.getWays().size());
				return;
			} else {
				int counterPolygons = 0;
				int counterLinestrings = 0;
				for (Way value : this.unionContainer.getWays().values()) {
					if (value.isClosed()) {
						counterPolygons++;
					} else {
						counterLinestrings++;
					}
				} // for
				this.textInfo.setText(aboutSources + counterLinestrings + " Lines\n"
						+ counterPolygons + " Polygons");
			} // else
		} // try
		catch (Exception e) {
			this.textInfo.setText(e.getLocalizedMessage());
		}
	}

	/**
	 * Returns true, if this class has one or more input container.
	 *
	 * @return
	 */
	public boolean hasInputContainer() {
		return !this.sourceViews.isEmpty();
	}

	/**
	 * Toggles the given output container of the view as an input of this
	 * union: an already selected container is removed, otherwise it is added.
	 *
	 * @param view
	 * @param index
	 */
	public void setInputContainer(final HasOutput view, final int index) {
		// Any selection change marks the output as stale, whether a container is added or removed.
		this.somethingchanged = true;
		// A null view disconnects all inputs.
		if (view == null) {
			this.sourceContainer.clear();
			this.sourceViews.clear();
			return;
		}
		// add or remove the source container:
		OSMContainer container = view.getOutputContainer()[index];

		// Selecting an already selected container deselects it. The view stays a source while any
		// other of its output containers is still selected.
		if (this.sourceContainer.contains(container)) {
			// deselect container:
			this.sourceContainer.remove(container);
			// deselect view:
			// check the whole sources for the existence of the viewcontainer:
			boolean found = false;

			for (OSMContainer sc : this.sourceContainer) {
				// All output containers of the view are checked, since one view can offer several
				// containers at different indices.
				for (OSMContainer viewcontainer : view.getOutputContainer()) {
					if (sc.equals(viewcontainer)) {
						found = true;
						break;
					}
				} // for all container of the deselecting view
				if (found) {
					break;
				}// break the outer loop
			} // for all sourceContainer
				// if the viewcontainers did not appear in any of the
				// selected container, deselect them.
			if (!found) {
				this.sourceViews.remove(view);
			}
		} // if an entry is deselected
		else { // select Container
			this.sourceContainer.add(container);
			// select view:
			if (!this.sourceViews.contains(view)) {
				this.sourceViews.add(view);
			}
		} // else container where not found. therefore add it.
	}

	/**
	 * Prepares the output container and updates the info text.
	 */
	public void calculateAsLeaves() {
		// The view is prepared and its text updated even without inputs; the error is only logged,
		// so a LoopException does not reach the caller.
		if (this.sourceViews == null) {
			return;
		}
		try {
			prepareOutputContainer();
		} catch (LoopException ex) {
			Logger.getLogger(UnionView.class.getName()).log(Level.SEVERE, null, ex);
		}
		updateText();
	}

	@Override
	public void paint(final Graphics g) {
		super.paint(g);
	}

	@Override
	public String getComponentName() {
		return "Container " + getID();
	}

	public HasOutput getSource() {
		if (this.sourceViews.isEmpty()) {
			return null;
		} else {
			return this.sourceViews.get(0);
		}
	}

	public OSMContainer getSourceContainer() {
		return this.unionContainer;
	}

	/**
	 * Clears the output container and updates the info text.
	 */
	public void resetCalculation() {
		resetOutputContainer();
		updateText();
	}

	/**
	 * Collects polygon areas from the first output container of every source view and unions them.
	 * Returns null when no usable area was found.
	 */
	public Geometry calculateUnion() {
		ArrayList<Geometry> geoms = new ArrayList();
		GeometryFactory gf = new GeometryFactory();
		// add all valid areas:
		for (HasOutput sourceView : this.sourceViews) {
			// getOutputContainer is called repeatedly, so the view may create its container here
			// if it had none.
			if (sourceView.getOutputContainer() != null &&
					sourceView.getOutputContainer().length > 0 &&
					sourceView.getOutputContainer()[0] != null) {
				for (Way w : sourceView.getOutputContainer()[0].getWays().values()) {
					if (w.getGeometry() instanceof Polygon) {
						Geometry geometry = w.getGeometry();
						// Invalid polygons are skipped unless the validate box is ticked. In that
						// case they are rebuilt, and only the valid polygon parts of the result
						// are kept.
						if (geometry.isValid()) {
							geoms.add(geometry);
						} else if (checkValidate.isSelected()) {
							geometry = GeoTools.validate(geometry);
							if (geometry instanceof MultiPolygon) {
								MultiPolygon mp = (MultiPolygon) geometry;
								for (int j = 0; j < mp.getNumGeometries(); j++) {
									Polygon p =
											(Polygon) mp.getGeometryN(j);
									if (p.isValid()) {
										geoms.add(p);
									} else {
										System.out.println(
												"validated Multipolygon is still invalid.");
									}
								} // for validated geometries
							} // if validated geometry is multipolygon
							else if (geometry instanceof Polygon) {
								Polygon p = (Polygon) geometry;
								if (p.isValid()) {
									geoms.add(p);
								} else {
									System.out.println("validated Polygon is still invalid");
								}
							} // if validated geom is a single Polygon
							else {
								System.out.println("validated geometrie is of type "
										+ geometry.getGeometryType());
							}// else
						} // if inputGeometry must be validated
					} // if w.geometry is a single polygon
					else if (w.getGeometry() instanceof MultiPolygon) {
						// Each part of a multipolygon is checked and repaired on its own, so one
						// bad part does not drop the others.
						for (int i = 0; i < w.getGeometry().getNumGeometries(); i++) {
							Geometry geometry = w.getGeometry().getGeometryN(i);
							if (geometry.isValid()) {
								geoms.add(geometry);
							} else if (checkValidate.isSelected()) {
								geometry = GeoTools.validate(geometry);
								if (geometry instanceof MultiPolygon) {
									MultiPolygon mp = (MultiPolygon) geometry;
									for (int j = 0; j < mp.getNumGeometries(); j++) {
										Polygon p = (Polygon) mp.getGeometryN(j);
										if (p.isValid()) {
											geoms.add(p);
										} else {
											System.out.println(
													"validated Multipolygon is still invalid.");
										}
									} // for validated geometries
								} // if the validated geometry is a multipolygon
								else {
									if (geometry instanceof Polygon) {
										Polygon p = (Polygon) geometry;
										if (p.isValid()) {
											geoms.add(p);
										} else {
											System.out.println(
													"validated Polygon is still invalid");
										}
									} // if the validated geometry is a polygon
									else { // any other geometry type is only reported
										System.out.println("validated geometrie is of type "
												+ geometry.getGeometryType());
									}
								} // else
							} // if geometry must be corrected.
						} // for all geometries in the "MultiPolygon"
					} // if its a multipolygon
					else if (w.isClosed()) {
						if (w.getGeometry() instanceof LineString) {
							// An unclosed ring is closed by appending its first coordinate. For
							// example, A,B,C,D becomes the ring A,B,C,D,A.
							if (!w.getGeometry()
									.getCoordinates()[0]
											.equals2D(w.getGeometry()
													.getCoordinates()[w.getGeometry()
															.getCoordinates().length - 1])) {
								Coordinate[] cs = new Coordinate[w.getGeometry().getCoordinates().length + 1];
								System.arraycopy(w.getGeometry().getCoordinates(), 0, cs, 0,
										w.getGeometry()
												.getCoordinates().length);
								cs[cs.length - 1] = cs[0];
								geoms.add(gf.createPolygon(cs));
							} else {
								geoms.add(gf.createPolygon(w.getGeometry().getCoordinates()));
							} // else
						} // if w.geometry is a single linestring
						else if (w.getGeometry() instanceof MultiLineString) {
							// look for circlelines: so we can add them as valid polygons:
							for (int i = 0; i < w.getGeometry().getNumGeometries(); i++) {
								LineString ls = (LineString) w.getGeometry().getGeometryN(i);
								// Each component line of a multiline is turned into a separate
								// polygon, so the lines are not joined into one ring first.
								if (!ls.getCoordinates()[0]
										.equals2D(ls.getCoordinates()[ls.getCoordinates()
												.length - 1])) {
									Coordinate[] cs = new Coordinate[ls.getCoordinates().length + 1];
									System.arraycopy(ls.getCoordinates(), 0, cs, 0,
											ls.getCoordinates().length);
									cs[cs.length - 1] = cs[0];
									geoms.add(gf.createPolygon(cs));
								} // if the line is not circular, create a ring here.
								else {
									geoms.add(gf.createPolygon(ls.getCoordinates()));
								}  // if the linestring is circular, build a polygon from its coordinates.
							} // for all components
						} // if w.geometry is a single MultiLinestring
						else if (w.getGeometry() instanceof LinearRing) {
							geoms.add(gf.createPolygon(w.getGeometry().getCoordinates()));
						} // if w.geometry is a single linearring
						else {
							System.out.println(getClass() + "union: unknown Geometry "
									+ w.getGeometry());
						} // else
					} // if w is closed
				} // for all ways

			} // if
		} // for all entries
		// CascadedPolygonUnion merges the polygons in groups, which is cheaper than adding them to
		// the union one at a time.
		if (!geoms.isEmpty()) {
			// create a union from all areas:
			CascadedPolygonUnion cpu = new CascadedPolygonUnion(geoms);
			return cpu.union();
		} else {
			return null;
		}
	}

	public Collection<HasOutput> getSources() {
		return  this.sourceViews;
	}

	public Collection<OSMContainer> getSourceContainers() {
		return  this.sourceContainer;
	}
}
