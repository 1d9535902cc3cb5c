/*
 * Provides integer-coordinate geometry for map routing: a bounding box, polygon containment and
 * edge crossings, circle crossings, great-circle distance, interpolation, conversion between
 * GeoPoint integers in degrees times 1e7 and the map SDK's degree-based types, angle differences,
 * and a rotation-matrix builder. The crossing helpers add each hit as idx plus a fraction from 0
 * to 1 into a caller's Set, so results from successive segments share one set, with the integer
 * part naming the segment.
 */
package org.tallemex.util;

import android.location.Location;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.positioner.SKPosition;

import java.util.Set;

import org.tallemex.service.librouting.GeoPoint;

public class Geom {

	public static class Bounds {
		public int min_lat, min_lon, max_lat, max_lon;

		/**
		 * Limits start inverted so the first consider call sets all four of them.
		 */
		public Bounds() {
			min_lat = Integer.MAX_VALUE;
			min_lon = Integer.MAX_VALUE;
			max_lat = Integer.MIN_VALUE;
			max_lon = Integer.MIN_VALUE;
		}

		public void consider(int lat, int lon) {
			if (lat < min_lat)
				min_lat = lat;
			if (lon < min_lon)
				min_lon = lon;
			if (lat > max_lat)
				max_lat = lat;
			if (lon > max_lon)
				max_lon = lon;
		}

		public GeoPoint getCenter() {
			// Halving each value before adding keeps the sum within int range; each halving
			// truncates, so the centre can be off by one unit.
			return new GeoPoint(min_lat / 2 + max_lat / 2,
					min_lon / 2 + max_lon / 2);
		}

		public int getLatitudeSpan() {
			return max_lat - min_lat;
		}

		public int getLongitudeSpan() {
			return max_lon - min_lon;
		}

		public boolean withinBounds(int lat, int lon) {
			return lat >= min_lat && lat <= max_lat && lon >= min_lon
					&& lon <= max_lon;
		}
	}

	/**
	 * Casts a ray leftward from (x, y) and counts edges crossing it strictly left of x; an odd
	 * count means inside.
	 */
	public static boolean polygonContainsPoint(int x, int y, int[] poly_x,
			int[] poly_y) {
		int hits = 0;
		for (int i = 0; i < poly_y.length; ++i) {
			int y1 = poly_y[i], y2 = poly_y[(i + 1) % (poly_y.length)];
			int x1 = poly_x[i], x2 = poly_x[(i + 1) % (poly_y.length)];

			// Horizontal edges cannot cross the ray and would divide by zero below.
			if (y1 == y2) {
				continue;
			}

			if ((y1 < y) != (y2 < y)) {
				// The long cast keeps the product from overflowing int for 1e7-scaled coordinates.
				int x0 = (int) (x2 - (long) (y2 - y) * (x2 - x1) / (y2 - y1));
				if (x0 < x) {
					++hits;
				}
			}
		}
		return hits % 2 == 1;
	}

	/**
	 * Returns the fraction ua along the first segment where it meets the second, or positive
	 * infinity when the segments are parallel or meet outside either one.
	 */
	public static double lineIntersection(long x1, long y1, long x2, long y2,
			long x3, long y3, long x4, long y4) {
		long d = ((y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1));
		double ub = (double) ((x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3))
				/ d;
		double ua = (double) ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3))
				/ d;
		if (d == 0 || ub < 0 || ub > 1 || ua < 0 || ua > 1) {
			ua = Double.POSITIVE_INFINITY;
		}
		return ua;
	}

	public static void polygonLineIntersections(Set<Double> listToUpdate,
			int idx, int x1, int y1, int x2, int y2, int[] poly_x, int[] poly_y) {
		for (int i = 0; i < poly_x.length; ++i) {
			// The last vertex pairs with the first, closing the polygon.
			double intersection = lineIntersection(x1, y1, x2, y2, poly_x[i],
					poly_y[i], poly_x[i == poly_x.length - 1 ? 0 : i + 1],
					poly_y[i == poly_x.length - 1 ? 0 : i + 1]);
			if (intersection >= 0 && intersection <= 1) {
				// For example, idx 3 and a crossing at ua 0.25 record 3.25.
				listToUpdate.add(idx + intersection);
			}
		}
	}

	/**
	 * The circle is centred on the origin, so coordinates must be relative to its centre. Example:
	 * r 5, segment (-10,0) to (10,0) gives D 0, dr2 400, delta sqrt 100, x 5 and -5, recording
	 * idx+0.75 and idx+0.25.
	 */
	public static void simpleCircleLineIntersections(
			Set<Double> listToUpdate, double idx, double x1, double y1,
			double x2, double y2, int r) {
		// Skip segments that lie entirely outside the bounding box
		// of the circle
		if ((x1 < -r && x2 < -r) || (x1 > r && x2 > r) || (y1 < -r && y2 < -r)
				|| (y1 > r && y2 > r)) {
			return;
		}
		double D = x1 * y2 - x2 * y1;
		double dx = x2 - x1;
		double dy = y2 - y1;
		double dr2 = (dx * dx + dy * dy);
		double delta = r * r * dr2 - D * D;
		// A tangent or missing line adds nothing.
		if (delta <= 0) {
			return;
		}
		delta = Math.sqrt(delta);
		if (dx != 0) {
			double x = (D * dy + (dy < 0 ? -1 : 1) * dx * delta) / dr2;
			double pos = (x - x1) / dx;
			if (pos >= 0 && pos <= 1) {
				listToUpdate.add(idx + pos);
			}
			x = (D * dy - (dy < 0 ? -1 : 1) * dx * delta) / dr2;
			pos = (x - x1) / dx;
			if (pos >= 0 && pos <= 1) {
				listToUpdate.add(idx + pos);
			}
		} else if (dy != 0) {
			double y = (-D * dx + Math.abs(dy) * delta) / dr2;
			double pos = (y - y1) / dy;
			if (pos >= 0 && pos <= 1) {
				listToUpdate.add(idx + pos);
			}
			y = (-D * dx - Math.abs(dy) * delta) / dr2;
			pos = (y - y1) / dy;
			if (pos >= 0 && pos <= 1) {
				listToUpdate.add(idx + pos);
			}
		}

	}

	/**
	 * Inputs are degrees times 1e7; the result is in meters on a sphere of radius 6371 km.
	 */
	public static double getHaversineDistance(int lat1, int lon1, int lat2,
			int lon2) {
		final double R = 6371000; // earth mean radius in meters
		double delta_lat = Math.toRadians((lat2 - lat1) / 1e7);
		double delta_lon = Math.toRadians((lon2 - lon1) / 1e7);
		double lat1_rad = Math.toRadians(lat1 / 1e7);
		double lat2_rad = Math.toRadians(lat2 / 1e7);

		// Haversine formula
		double a = Math.sin(delta_lat / 2) * Math.sin(delta_lat / 2)
				+ Math.cos(lat1_rad) * Math.cos(lat2_rad)
				* Math.sin(delta_lon / 2) * Math.sin(delta_lon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = R * c;
		return d;
	}

	/**
	 * Result needs at least two slots; u 0 gives the first point, u 1 the second, other values
	 * extrapolate.
	 */
	public static void interpolate(double[] result, double u, double x1,
			double y1, double x2, double y2) {
		result[0] = (x2 - x1) * u + x1; // x
		result[1] = (y2 - y1) * u + y1; // y
	}

	public static double getCartesianCoordinateDistance(float point1X,
			float point1Y, float point2X, float point2Y) {
		return (Math.sqrt(Math.pow((point1X - point2X), 2)
				+ Math.pow((point1Y - point2Y), 2)));
	}

	public static GeoPoint interpolate(double u, GeoPoint p1, GeoPoint p2) {
		return new GeoPoint((int) (p1.lat + (p2.lat - p1.lat) * u),
				(int) (p1.lon + (p2.lon - p1.lon) * u));
	}

	/**
	 * Scales degrees to 1e7 units; the int cast truncates toward zero.
	 */
	public static GeoPoint toLibroutingPoint(SKPosition p) {
		return new GeoPoint((int) (p.getLatitude() * 1e7),
				(int) (p.getLongitude() * 1e7));
	}

	public static GeoPoint toLibroutingPoint(Location p) {
		return new GeoPoint((int) (p.getLatitude() * 1e7),
				(int) (p.getLongitude() * 1e7));
	}

	public static SKPosition toSKPositiont(GeoPoint p) {
		// The SDK constructors here take longitude before latitude.
		return new SKPosition(p.lon / 1e7, p.lat / 1e7);
	}

	public static SKCoordinate toSKCoordinate(GeoPoint p) {
		return new SKCoordinate(p.lon / 1e7, p.lat / 1e7);
	}

	public static SKCoordinate toSkCoordinate(SKPosition position) {
		return new SKCoordinate(position.getLongitude(), position.getLatitude());
	}

	public static GeoPoint toLibroutingPoint(SKCoordinate coordinate) {
		return new GeoPoint((int) (coordinate.getLatitude() * 1e7),
				(int) (coordinate.getLongitude() * 1e7));
	}

	/**
	 * Takes degrees; one +360 shift maps negative angles up. Example: 350 and 10 give direct 340
	 * and signed -10 versus 10, so 20.
	 */
	public static int getAngleDifference(int a1, int a2) {
		if (a1 < 0) a1 += 360;
		if (a2 < 0) a2 += 360;
		int a1p = a1 > 180 ? a1 - 360 : a1;
		int a2p = a2 > 180 ? a2 - 360 : a2;
		return Math.min(Math.abs(a2 - a1), Math.abs(a1p - a2p));
	}

	/**
	 * A vector of any length other than four has its scalar q0 derived as the square root of one
	 * minus the other squares, clamped to 0 when that is not positive.
	 */
	public static void getRotationMatrixFromVector(float[] R, float[] rotationVector) {
		float q1 = rotationVector[0];
		float q2 = rotationVector[1];
		float q3 = rotationVector[2];
		float q0;

		if (rotationVector.length == 4) {
			q0 = rotationVector[3];
		} else {
			q0 = 1 - q1*q1 - q2*q2 - q3*q3;
			if (q0 > 0) {
				q0 = (float)Math.sqrt(q0);
			} else {
				q0 = 0;
			}
		}

		float sq_q1 = 2 * q1 * q1;
		float sq_q2 = 2 * q2 * q2;
		float sq_q3 = 2 * q3 * q3;
		float q1_q2 = 2 * q1 * q2;
		float q3_q0 = 2 * q3 * q0;
		float q1_q3 = 2 * q1 * q3;
		float q2_q0 = 2 * q2 * q0;
		float q2_q3 = 2 * q2 * q3;
		float q1_q0 = 2 * q1 * q0;

		// Fills a row-major 3x3 or 4x4 matrix; any other length leaves R unchanged.
		if (R.length == 9) {
			R[0] = 1 - sq_q2 - sq_q3;
			R[1] = q1_q2 - q3_q0;
			R[2] = q1_q3 + q2_q0;

			R[3] = q1_q2 + q3_q0;
			R[4] = 1 - sq_q1 - sq_q3;
			R[5] = q2_q3 - q1_q0;

			R[6] = q1_q3 - q2_q0;
			R[7] = q2_q3 + q1_q0;
			R[8] = 1 - sq_q1 - sq_q2;
		} else if (R.length == 16) {
			R[0] = 1 - sq_q2 - sq_q3;
			R[1] = q1_q2 - q3_q0;
			R[2] = q1_q3 + q2_q0;
			R[3] = 0.0f;

			R[4] = q1_q2 + q3_q0;
			R[5] = 1 - sq_q1 - sq_q3;
			R[6] = q2_q3 - q1_q0;
			R[7] = 0.0f;

			R[8] = q1_q3 - q2_q0;
			R[9] = q2_q3 + q1_q0;
			R[10] = 1 - sq_q1 - sq_q2;
			R[11] = 0.0f;

			R[12] = R[13] = R[14] = 0.0f;
			R[15] = 1.0f;
		}
	}
}
