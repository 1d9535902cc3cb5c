// Stands in for the native routing library (routing_jni) behind Service: straight legs through the given points.
package org.tallemex.stubs.routing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.tallemex.service.librouting.DisplayState;
import org.tallemex.service.librouting.ElevationPoint;
import org.tallemex.service.librouting.GeoPoint;
import org.tallemex.service.librouting.LoadCallback;
import org.tallemex.service.librouting.NavigationSettings;
import org.tallemex.service.librouting.Notification;
import org.tallemex.service.librouting.POIInRange;
import org.tallemex.service.librouting.PointWithType;
import org.tallemex.service.librouting.Service;
import org.tallemex.service.librouting.TurnDescription;
import org.tallemex.util.Geom;

@Implements(value = Service.class, isInAndroidSdk = false)
public class ShadowService {
	private static final double OFF_ROUTE = 50, END = 25, REACH = 50, SPEED = 4.5;

	private String dbPath;
	private volatile boolean running, interrupted;
	private List<GeoPoint> route = new ArrayList<GeoPoint>();
	private double[] along = new double[0];
	private List<long[]> sights = new ArrayList<long[]>();
	private Set<Long> announced = new HashSet<Long>();
	private List<Notification> queue = new ArrayList<Notification>();
	private GeoPoint last, snapped;
	private long lastTime;
	private int segment;
	private double fraction, done = -1, speed;
	private boolean onRoute, ended;

	/**
	 * This empty body makes Robolectric skip Service's own static initializer, which the real
	 * class would run when it is loaded.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void init(String databasePath, LoadCallback cb) {
		dbPath = databasePath;
	}

	@Implementation
	protected synchronized void destroy() {
		route = new ArrayList<GeoPoint>();
		along = new double[0];
	}

	@Implementation
	protected synchronized int load(String cityCode, long id, NavigationSettings ns) {
		running = true;
		File routeFile = new File(dbPath, "route-" + cityCode + ".sqlite"), poiFile = new File(dbPath, "poi-" + cityCode + ".sqlite");
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		if (routeFile.exists() && poiFile.exists()) {
			List<String> ids = new ArrayList<String>();
			SQLiteDatabase db = SQLiteDatabase.openDatabase(routeFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.rawQuery("select sight_id from route_sights where route_id = ? order by rowid", new String[] { String.valueOf(id) });
			while (c.moveToNext())
				ids.add(c.getString(0));
			c.close();
			db.close();
			for (long[] poi : readPois(cityCode, ids))
				points.add(new GeoPoint((int) poi[1], (int) poi[2]));
		}
		return start(cityCode, points, ns);
	}

	@Implementation
	protected synchronized int load(String cityCode, List<GeoPoint> points, NavigationSettings ns) {
		running = true;
		return start(cityCode, points, ns);
	}

	private int start(String cityCode, List<GeoPoint> points, NavigationSettings ns) {
		List<GeoPoint> r = new ArrayList<GeoPoint>();
		if (points != null && points.size() >= 2) {
			for (GeoPoint p : points)
				add(r, p);
			if (ns.circularRoute)
				add(r, points.get(0));
		}
		if (r.size() == 1 && last != null)
			r.add(0, new GeoPoint(last));
		List<long[]> s = ns.withPOIs ? readPois(cityCode, null) : new ArrayList<long[]>();
		return finish(r, s);
	}

	private int finish(List<GeoPoint> r, List<long[]> s) {
		int ret = interrupted ? Service.INTERRUPTED : r.size() < 2 ? Service.FAILED : Service.OK;
		running = interrupted = false;
		if (ret != Service.OK)
			return ret;
		route = r;
		along = new double[r.size()];
		for (int i = 1; i < r.size(); i++)
			along[i] = along[i - 1] + dist(r.get(i - 1), r.get(i));
		if (s != null) {
			sights = s;
			announced.clear();
		}
		queue = new ArrayList<Notification>();
		segment = 0;
		fraction = 0;
		done = -1;
		snapped = new GeoPoint(r.get(0));
		onRoute = ended = false;
		return ret;
	}

	private static void add(List<GeoPoint> r, GeoPoint p) {
		GeoPoint q = r.isEmpty() ? null : r.get(r.size() - 1);
		if (q == null || q.lat != p.lat || q.lon != p.lon)
			r.add(new GeoPoint(p));
	}

	/** Rows {_id, lat, lon} of poi-<cc>.sqlite, all or those with the given ids in that order. */
	private List<long[]> readPois(String cityCode, List<String> ids) {
		List<long[]> pois = new ArrayList<long[]>();
		File f = new File(dbPath, "poi-" + cityCode + ".sqlite");
		if (!f.exists())
			return pois;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		for (int i = 0; i < (ids == null ? 1 : ids.size()); i++) {
			Cursor c = ids == null ? db.rawQuery("select _id, lat, lon from poi", null)
					: db.rawQuery("select _id, lat, lon from poi where _id = ?", new String[] { ids.get(i) });
			while (c.moveToNext())
				pois.add(new long[] { c.getLong(0), c.getLong(1), c.getLong(2) });
			c.close();
		}
		db.close();
		return pois;
	}

	@Implementation
	protected void interrupt() {
		interrupted = running;
	}

	@Implementation
	protected synchronized int setLocation(GeoPoint p) {
		long now = SystemClock.elapsedRealtime();
		if (last != null && now > lastTime)
			speed = dist(last, p) * 1000 / (now - lastTime);
		last = new GeoPoint(p);
		lastTime = now;
		queue = new ArrayList<Notification>();
		if (route.size() < 2)
			return Service.NONE;
		int best = -1;
		double bestOff = 0, bestT = 0;
		for (int pass = 0; pass < 2 && (best < 0 || bestOff > OFF_ROUTE); pass++)
			for (int i = pass == 0 ? segment : 0; i < route.size() - 1; i++) {
				GeoPoint a = route.get(i), b = route.get(i + 1);
				double k = Math.cos(Math.toRadians(p.lat / 1e7));
				double ax = (a.lon - p.lon) * k, ay = a.lat - p.lat, dx = (b.lon - a.lon) * k, dy = b.lat - a.lat;
				double t = Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (dx * dx + dy * dy)));
				double off = dist(p, Geom.interpolate(t, a, b));
				if (best < 0 || off < bestOff) {
					best = i;
					bestOff = off;
					bestT = t;
				}
			}
		if (bestOff > OFF_ROUTE) {
			onRoute = false;
			return Service.REROUTING_REQUIRED;
		}
		segment = best;
		fraction = bestT;
		snapped = Geom.interpolate(bestT, route.get(best), route.get(best + 1));
		onRoute = true;
		double a = along[best] + bestT * (along[best + 1] - along[best]), length = length();
		int next = best + 1;
		if (length - a < END) {
			if (!ended)
				queue.add(notification(Service.END_OF_ROUTE_NOTIFICATION, 0, Service.CLOSEBY_RELATION));
			ended = true;
			onRoute = false;
			return Service.END_NAVIGATION;
		}
		for (int threshold : new int[] { 50, 200 })
			if (next < route.size() - 1 && along[next] - done > threshold && along[next] - a <= threshold) {
				Notification n = notification(Service.TURN_NOTIFICATION, (int) (along[next] - a), Service.INTERMEDIATE_RELATION);
				n.turns = new ArrayList<TurnDescription>();
				n.turns.add(turn(next));
				queue.add(n);
				break;
			}
		if (length - done > 200 && length - a <= 200)
			queue.add(notification(Service.END_OF_ROUTE_NOTIFICATION, (int) (length - a), Service.INTERMEDIATE_RELATION));
		for (long[] s : sights) {
			GeoPoint sp = new GeoPoint((int) s[1], (int) s[2]);
			if (!announced.contains(s[0]) && dist(p, sp) <= REACH) {
				announced.add(s[0]);
				Notification n = notification(Service.POI_NOTIFICATION, (int) dist(p, sp), Service.CLOSEBY_RELATION);
				n.poi = new POIInRange();
				n.poi.first = s[0];
				n.poi.second = direction(bearing(route.get(best), route.get(next)), bearing(p, sp));
				queue.add(n);
			}
		}
		done = a;
		return Service.UPDATE_DISPLAY;
	}

	private static Notification notification(int type, int distance, int relation) {
		Notification n = new Notification();
		n.type = type;
		n.distance = distance;
		n.distanceType = Service.DISTANCE_IN_METERS;
		n.relation = relation;
		return n;
	}

	@Implementation
	protected synchronized int reroute() {
		running = true;
		List<GeoPoint> r = new ArrayList<GeoPoint>();
		if (last != null && route.size() >= 2) {
			add(r, last);
			for (GeoPoint p : route.subList(segment + 1, route.size()))
				add(r, p);
		}
		return finish(r, null);
	}

	@Implementation
	protected synchronized List<List<GeoPoint>> getHybridRoute() {
		List<List<GeoPoint>> l = new ArrayList<List<GeoPoint>>();
		l.add(getRoute());
		return l;
	}

	@Implementation
	protected synchronized List<GeoPoint> getRoute() {
		List<GeoPoint> l = new ArrayList<GeoPoint>();
		for (GeoPoint p : route)
			l.add(new GeoPoint(p));
		return l;
	}

	@Implementation
	protected synchronized List<PointWithType> getRouteWithType() {
		List<PointWithType> l = new ArrayList<PointWithType>();
		for (GeoPoint p : route) {
			PointWithType t = new PointWithType();
			t.first = new GeoPoint(p);
			l.add(t);
		}
		return l;
	}

	@Implementation
	protected synchronized double getFullRouteLength() {
		return length();
	}

	private double length() {
		return along.length == 0 ? 0 : along[along.length - 1];
	}

	@Implementation
	protected synchronized DisplayState getDisplayState() {
		DisplayState s = new DisplayState();
		s.geoPosition = snapped != null ? new GeoPoint(snapped) : last != null ? new GeoPoint(last) : new GeoPoint();
		s.turnDescription = new TurnDescription();
		s.onRoute = onRoute;
		s.currentSpeed = speed;
		if (route.size() < 2)
			return s;
		double a = along[segment] + fraction * (along[segment + 1] - along[segment]), length = length();
		s.positionOnRoute = segment + fraction;
		s.turnDescription = turn(segment + 1);
		s.distanceToNextTurn = (int) (along[segment + 1] - a);
		s.distanceToEndOfRoute = (int) (length - a);
		s.timeToEndOfRoute = (int) ((length - a) / SPEED);
		s.percentFullRouteCompleted = length > 0 ? a / length : 0;
		s.orientation = (int) ((540 - bearing(route.get(segment), route.get(segment + 1))) % 360);
		return s;
	}

	private TurnDescription turn(int vertex) {
		TurnDescription t = new TurnDescription();
		if (vertex >= route.size() - 1)
			t.type = Service.TYPE_END;
		else
			t.direction = direction(bearing(route.get(vertex - 1), route.get(vertex)), bearing(route.get(vertex), route.get(vertex + 1)));
		return t;
	}

	@Implementation
	protected synchronized List<Notification> getNotificationsInQueue() {
		return new ArrayList<Notification>(queue);
	}

	@Implementation
	protected synchronized List<ElevationPoint> getElevationProfile(int numberOfChunks) {
		List<ElevationPoint> l = new ArrayList<ElevationPoint>();
		for (int i = 0; i < numberOfChunks && route.size() >= 2; i++)
			l.add(new ElevationPoint());
		return l;
	}

	private static double dist(GeoPoint a, GeoPoint b) {
		return Geom.getHaversineDistance(a.lat, a.lon, b.lat, b.lon);
	}

	/** Compass bearing from a to b in degrees, 0..360. */
	private static double bearing(GeoPoint a, GeoPoint b) {
		double la = Math.toRadians(a.lat / 1e7), lb = Math.toRadians(b.lat / 1e7), dl = Math.toRadians((b.lon - a.lon) / 1e7);
		double d = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(lb), Math.cos(la) * Math.sin(lb) - Math.sin(la) * Math.cos(lb) * Math.cos(dl)));
		return (d + 360) % 360;
	}

	/** Service.DIRECTION_* for a change of heading from one bearing to another. */
	private static int direction(double from, double to) {
		double d = ((to - from) % 360 + 540) % 360 - 180, m = Math.abs(d);
		int right = d > 0 ? 1 : 0;
		if (m < 20)
			return Service.DIRECTION_FORWARD;
		if (m > 170)
			return Service.DIRECTION_BACKWARDS;
		return (m < 60 ? Service.DIRECTION_SLIGHT_LEFT : m < 120 ? Service.DIRECTION_LEFT : Service.DIRECTION_SHARP_LEFT) + right;
	}
}
