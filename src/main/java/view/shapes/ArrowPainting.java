package view.shapes;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Collection;

import model.GeoPosition2D;

import view.ColorHolder;
import view.MapViewer;

/**
 * Line painting with arrow heads; headsposition holds the relative positions of the heads along
 * the line.
 */
public class ArrowPainting extends LinePainting {

	float[] headsposition;

	public ArrowPainting(final long id, final Geometry geometry,
			final ColorHolder color, final float[] positions) {
		super(id, geometry, color);
		this.headsposition = positions;
		// Arrow heads are visible at every zoom level.
		this.arrowheadvisibleFromZoom = 0;
	}

	public ArrowPainting(final long id, final Geometry geometry,
			final ColorHolder color) {
		super(id, geometry, color);
		// A single head at position 1.
		this.headsposition = new float[] { 1 };
		this.arrowheadvisibleFromZoom = 0;
	}

	public ArrowPainting(final long id, final Collection<GeoPosition2D> list,
			final ColorHolder color) {
		super(id, list, color, color.getStroke());
		this.headsposition = new float[] { 1 };
		this.arrowheadvisibleFromZoom = 0;
	}

	public ArrowPainting(final long id, final Coordinate[] coords,
			final ColorHolder color) {
		super(id, coords, color);
		this.headsposition = new float[] { 1 };
		this.arrowheadvisibleFromZoom = 0;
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
		if (zoom != this.zoom) {
			// The zoom is stored before recomputeShape, unlike in AreaPainting, so the rebuild
			// sees the new zoom level.
			this.zoom = (short) zoom;
			recomputeShape(mapViewer);
		} else {
			// The first line position is the anchor; the shift is its new screen position minus
			// the stored reference point.
			Point2D.Double position =
					mapViewer
							.getMapPosition(this.linestring[0].getLatitude(),
									this.linestring[0].getLongitude());
			AffineTransform tx = new AffineTransform();
			tx.translate(position.x - this.refPointX, position.y - this.refPointY);
			this.drawShape = tx.createTransformedShape(this.drawShape);
			this.outlineShape = tx.createTransformedShape(this.outlineShape);
			this.refPointX = position.x;
			this.refPointY = position.y;
		}
	}
}
