/*
 * Keeps a polygon's outer ring and holes as latitude/longitude points, plus their bounding box,
 * and turns them into a screen shape. needPainting tests that box against the visible area.
 * updateShape either rebuilds the path through recomputeShape when the zoom changes, or moves the
 * cached shapes by the pixel shift of the first ring point. paint fills the shape and then draws
 * its border.
 */
package view.shapes;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;

import model.GeoPosition;
import model.GeoPosition2D;

import view.DoubleColorHolder;
import view.MapViewer;

public class AreaPainting extends PaintInfo<DoubleColorHolder> {

	/**
	 * This is static and mutable, so it applies to every instance. With even-odd filling, each
	 * hole subpath shows as a gap whatever the direction of its ring.
	 */
	public static int generalPathWindRule = GeneralPath.WIND_EVEN_ODD;
	private ArrayList<GeoPosition2D> outerpositionWGS84;
	private ArrayList<GeoPosition2D[]> holes;
	private Shape polygon;
	protected short zoom = -1;
	/**
	 * The bounds start at the opposite extremes so the first point sets all four. Double.MIN_VALUE
	 * is the smallest positive double, which is why -Double.MAX_VALUE is used here.
	 */
	private double minLatitude = Double.MAX_VALUE;
	private double maxLatitude = -Double.MAX_VALUE;
	private double minLongitude = Double.MAX_VALUE;
	private double maxLongitude = -Double.MAX_VALUE;

	public AreaPainting(final long id, final DoubleColorHolder color,
			final Collection<GeoPosition2D> list) {
		super(id, color);
		this.outerpositionWGS84 = new ArrayList<>(list);
		// The list must not be empty. The check compares object identity, so the first point is
		// appended unless the last element is that very object.
		if (this.outerpositionWGS84.get(0) != this.outerpositionWGS84.get(
				this.outerpositionWGS84.size() - 1)) {
			this.outerpositionWGS84.add(this.outerpositionWGS84.get(0));
			this.outerpositionWGS84 = new ArrayList<>(this.outerpositionWGS84);
		}

		for (GeoPosition2D pos : this.outerpositionWGS84) {
			this.minLatitude = Math.min(this.minLatitude, pos.getLatitude());
			this.maxLatitude = Math.max(this.maxLatitude, pos.getLatitude());
			this.minLongitude = Math.min(this.minLongitude, pos.getLongitude());
			this.maxLongitude = Math.max(this.maxLongitude, pos.getLongitude());
		}
		// The first ring point is the anchor that updateShape uses to measure how far the map has
		// moved.
		this.refLatitude = this.outerpositionWGS84.get(0).getLatitude();
		this.refLongitude = this.outerpositionWGS84.get(0).getLongitude();
	}

	/**
	 *
	 * @param id
	 * @param color
	 * @param geom
	 */
	public AreaPainting(final long id, final DoubleColorHolder color,
			final Geometry geom) {
		super(id, color);
		Polygon p;
		LineString aussen;
		if (geom instanceof Polygon) {
			p = (Polygon) geom;
			aussen = p.getExteriorRing();
			// equals2D compares only x and y. A ring whose ends match is copied unchanged.
			if (aussen.getCoordinateN(0).equals2D(
					aussen.getCoordinateN(aussen.getNumPoints() - 1))) {
				this.outerpositionWGS84 =
						new ArrayList<>(aussen.getNumPoints());
				for (int i = 0; i < aussen.getNumPoints(); i++) {
					this.outerpositionWGS84.add(new GeoPosition(aussen
							.getCoordinates()[i]));
				}
			} else { // not a closed ring:
				this.outerpositionWGS84 =
						new ArrayList<>(aussen.getNumPoints() + 1);
				for (int i = 0; i < aussen.getNumPoints(); i++) {
					this.outerpositionWGS84.add(new GeoPosition(aussen
							.getCoordinates()[i]));
				}
				// For example, A,B,C becomes A,B,C,A.
				this.outerpositionWGS84.add(this.outerpositionWGS84.get(0));
			}
			// add all holes: go through all holes and add their geometry as
			// array to holes.
			int nbholes = p.getNumInteriorRing();

			// Holes are only built for Polygon input. For any other geometry holes stays null, and
			// recomputeShape checks for that.
			this.holes = new ArrayList<>(nbholes);
			for (int i = 0; i < nbholes; i++) {
				LineString ls = p.getInteriorRingN(i);
				if (ls.getCoordinateN(0).equals2D(
						ls.getCoordinateN(ls.getNumPoints() - 1))) {
					GeoPosition2D[] pos = new GeoPosition2D[ls.getNumPoints()];
					for (int j = 0; j < ls.getNumPoints(); j++) {
						pos[j] = new GeoPosition(ls.getCoordinateN(j));
					}
					this.holes.add(pos);
				} else {
					GeoPosition2D[] pos =
							new GeoPosition2D[ls.getNumPoints() + 1];
					for (int j = 0; j < ls.getNumPoints(); j++) {
						pos[j] = new GeoPosition(ls.getCoordinateN(j));
					}
					pos[pos.length - 1] = pos[0];
					this.holes.add(pos);
				} // if ring is not closed, add first point again as last
			} // for holes
		} else {
			// The coordinates of any other geometry are taken as the outer ring, with no holes.
			this.outerpositionWGS84 = new ArrayList<>(geom.getNumPoints());
			for (int i = 0; i < geom.getNumPoints(); i++) {
				this.outerpositionWGS84
						.add(new GeoPosition(geom.getCoordinates()[i]));
			}
			// Each coordinate got a new GeoPosition, so with two or more points the first and last
			// entries are distinct objects and the first point is appended again.
			if (this.outerpositionWGS84.get(0) != this.outerpositionWGS84.get(
					this.outerpositionWGS84.size() - 1)) {
				this.outerpositionWGS84.add(this.outerpositionWGS84.get(0));
				this.outerpositionWGS84 =
						new ArrayList<>(this.outerpositionWGS84);
			}
		} // else not a polygon
		for (GeoPosition2D pos : this.outerpositionWGS84) {
			this.minLatitude = Math.min(this.minLatitude, pos.getLatitude());
			this.maxLatitude = Math.max(this.maxLatitude, pos.getLatitude());
			this.minLongitude = Math.min(this.minLongitude, pos.getLongitude());
			this.maxLongitude = Math.max(this.maxLongitude, pos.getLongitude());
		}
		this.refLatitude = this.outerpositionWGS84.get(0).getLatitude();
		this.refLongitude = this.outerpositionWGS84.get(0).getLongitude();
	}

	@Override
	public boolean needPainting(float minLat, float minLong, float maxLat,
			float maxLong) {
		// Each test finds the box entirely on one side of the view. For example, a box with
		// latitudes 10..12 and a view starting at latitude 13 is skipped, and isPainted records
		// the result.
		if (minLat > this.maxLatitude) {
			this.isPainted = false;
			return false;
		}
		if (minLong > this.maxLongitude) {
			this.isPainted = false;
			return false;
		}
		if (maxLat < this.minLatitude) {
			this.isPainted = false;
			return false;
		}
		if (maxLong < this.minLongitude) {
			this.isPainted = false;
			return false;
		}
		this.isPainted = true;
		return true;
	}

	/**
	 * If the zoom has not been changed since the last call, only a
	 * translation of the shape will be done to draw the shape in its right
	 * place. if the zoom has been changed, the new shape will be calculated
	 * from the geometry.
	 *
	 * @param refX
	 * @param refY
	 * @param zoom
	 * @param mapViewer
	 */
	@Override
	public void updateShape(final double refX, final double refY,
			final int zoom, final MapViewer mapViewer) {
		// zoom starts at -1, so the first call always rebuilds. Pixel positions scale with the
		// zoom, but at the same zoom they only shift.
		if (zoom != this.zoom) {
			recomputeShape(mapViewer);
			this.zoom = (short) zoom;
		} else {
			if (MapViewer.verbose) {
				System.out.println(getClass()
						+ "::updateShape" + this.id + ": verschiebe");
			}
			Point2D.Double position =
					mapViewer.getMapPosition(this.refLatitude,
							this.refLongitude);
			AffineTransform tx = new AffineTransform();
			// For example, if the anchor was at x=100 and is now at x=130, both shapes move 30
			// pixels right.
			tx.translate(position.x - this.refPointX, position.y - this.refPointY);
			this.polygon = tx.createTransformedShape(this.polygon);
			this.outlineShape = tx.createTransformedShape(this.outlineShape);
			this.refPointX = position.x;
			this.refPointY = position.y;
		}
	}

	/**
	 * Builds the outer ring and the holes as map coordinates into a new path.
	 *
	 * @param mapViewer
	 */
	public void recomputeShape(final MapViewer mapViewer) {
		GeneralPath gp = new GeneralPath(AreaPainting.generalPathWindRule);
		ArrayList<? extends GeoPosition2D> loc = this.outerpositionWGS84;
		if (loc == null) {
			return;
		}
		gp.reset();
		// With fewer than two points, or with a null map position below, no path is assigned and
		// the previous shape stays.
		if (loc.size() < 2) {
			return;
		}

		Point2D.Double p00 =
				mapViewer.getMapPosition(loc.get(0).getLatitude(),
						loc.get(0).getLongitude());
		if (p00 == null) {
			return;
		}
		gp.moveTo(p00.x, p00.y);

		// The loop stops before the last point because it repeats the first, and closePath draws
		// that closing edge. An exception only skips its point, but a null position ends the
		// rebuild.
		for (int i = 1; i < loc.size() - 1; i++) {
			GeoPosition2D ll = loc.get(i);
			try {
				Point2D.Double p11 =
						mapViewer.getMapPosition(ll.getLatitude(),
								ll.getLongitude());

				if (p11 == null) {
					return;
				}
				gp.lineTo(p11.getX(), p11.getY());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The anchor pixel must match refLatitude/refLongitude, the first ring point, so that the
		// later shifts are right.
		this.refPointY = p00.y;
		this.refPointX = p00.x;

		gp.closePath();

		this.polygon = gp;
		// outlineShape is the same path object, so hole subpaths added below become part of it as
		// well.
		this.outlineShape = this.polygon;

		// add holes
		try {
			if (this.holes != null && !this.holes.isEmpty()) {
				for (GeoPosition2D[] hole : this.holes) {
					Point2D.Double p =
							mapViewer.getMapPosition(hole[0].getLatitude(),
									hole[0].getLongitude());
					if (p == null) {
						// Returning here leaves the path already assigned, with the subpaths added
						// up to this point.
						return;
					}
					gp.moveTo(p.getX(), p.getY());
					// Holes are walked to their full length, closing point included, and then
					// closed again.
					for (int i = 1; i < hole.length; i++) {
						p = mapViewer.getMapPosition(hole[i].getLatitude(),
								hole[i].getLongitude());
						if (p == null) {
							return;
						}
						gp.lineTo(p.getX(), p.getY());
					}
					gp.closePath();
				}
				this.polygon = gp;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean paint(final Graphics2D g2) {

		if (this.polygon == null) {
			return false;
		}

		// The fill comes first so the border is drawn on top of it in the second color.
		g2.setColor(this.color.getFillColor());
		g2.fill(this.polygon);
		g2.setColor(this.color.getColor());
		g2.draw(this.polygon);

		return true;
	}
}
