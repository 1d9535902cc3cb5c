// Part of the replacement server: builds the download files from its sample data, per city
// map-, route-, poi-<cc>.sqlite and skm2-<cc>.skm, then cities.sqlite with their sizes and MD5s.
package org.tallemex.stubs.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.common.hash.Hashing;

/**
 * Builds the server's download files as SQLite databases. write attaches a new file as schema f,
 * runs one list of CREATE and INSERT statements against the sample tables and detaches it. add
 * then records the bytes in s.files and their size and MD5 in the file table. build first stores
 * each tour's length, then writes the per-city map, route and poi files and a one-line .skm per
 * city, and only then cities.sqlite, whose INSERT joins those file rows. change swaps one file's
 * bytes and rebuilds cities.sqlite so its sizes and MD5s follow.
 */
final class CityFiles {
	/**
	 * ?1 is the city's cc; coordinates become integers in 1e-7 degrees, so 52.52 gives 525200000.
	 */
	private static final String[] MAP = {
		"CREATE TABLE f.streets (id INTEGER, name TEXT, lat INTEGER, lon INTEGER)",
		"INSERT INTO f.streets SELECT id, name, round(lat * 1e7), round(lon * 1e7) FROM street WHERE city = ?1 ORDER BY id" };
	/**
	 * English columns repeat the same text, images are NULL, and route_sights keeps each tour's
	 * POIs in seq order.
	 */
	private static final String[] ROUTE = {
		"CREATE TABLE f.routes (_id INTEGER PRIMARY KEY, name TEXT, name_en TEXT, description TEXT, description_en TEXT, length INTEGER, image BLOB, total_climb_m REAL, total_descent_m REAL)",
		"INSERT INTO f.routes SELECT id, name, name, description, description, length, NULL, climb, descent FROM tour WHERE city = ?1",
		"CREATE TABLE f.route_sights (route_id INTEGER, sight_id INTEGER)",
		"INSERT INTO f.route_sights SELECT tour_id, poi_id FROM tour_poi WHERE city = ?1 ORDER BY tour_id, seq" };
	/**
	 * ?2 is the one PNG that every POI of every city gets as its image.
	 */
	private static final String[] POI = {
		"CREATE TABLE f.poi_categories (_id INTEGER PRIMARY KEY, name TEXT, name_en TEXT, ordering INTEGER, type INTEGER)",
		"INSERT INTO f.poi_categories SELECT id, name, name, ordering, type FROM category WHERE city = ?1",
		"CREATE TABLE f.poi (_id INTEGER PRIMARY KEY, name TEXT, name_en TEXT, short_desc TEXT, short_desc_en TEXT, \"desc\" TEXT, desc_en TEXT, category_id INTEGER, lat INTEGER, lon INTEGER, image BLOB, wiki_link TEXT, wiki_link_en TEXT, website_url TEXT, phone TEXT)",
		"INSERT INTO f.poi SELECT id, name, name, short_desc, short_desc, \"desc\", \"desc\", category_id, round(lat * 1e7), round(lon * 1e7), ?2, wiki_link, wiki_link, website_url, phone FROM poi WHERE city = ?1",
		"CREATE TABLE f.poi_category_map (poi_id INTEGER, category_id INTEGER)",
		"INSERT INTO f.poi_category_map SELECT id, category_id FROM poi WHERE city = ?1" };
	/**
	 * ?1 is the server URL. Inner joins on file keep only cities with all four files listed. d
	 * appends each tour name as <route> inside <routes>, and bounds is a closed five-point GeoJSON
	 * ring of lon, lat pairs.
	 */
	private static final String[] CITIES = {
		"CREATE TABLE f.countries (_id INTEGER PRIMARY KEY, code TEXT, name TEXT, name_en TEXT)",
		"INSERT INTO f.countries SELECT id, code, name, name FROM country",
		"CREATE TABLE f.cities (_id INTEGER PRIMARY KEY, country_id INTEGER, code TEXT, name TEXT, name_en TEXT, description TEXT, description_en TEXT, routes INTEGER, sights INTEGER, price INTEGER, "
			+ "mapfile_size INTEGER, mapfile_md5 TEXT, routefile_size INTEGER, routefile_md5 TEXT, poifile_size INTEGER, poifile_md5 TEXT, skm2file_size INTEGER, skm2file_md5 TEXT, skm2file_url TEXT, forgefile_size INTEGER, "
			+ "bounds_min_lat INTEGER, bounds_max_lat INTEGER, bounds_min_lon INTEGER, bounds_max_lon INTEGER, bounds TEXT)",
		"INSERT INTO f.cities SELECT c.id, country_id, c.code, c.name, c.name, d, d, (SELECT count(*) FROM tour WHERE city = cc), (SELECT count(*) FROM poi WHERE city = cc), price, "
			+ "m.size, m.md5, r.size, r.md5, p.size, p.md5, k.size, k.md5, ?1 || '/data/' || k.name || '?key=PUTYOURAPIKEYHERE', 0, "
			+ "round(min_lat * 1e7), round(max_lat * 1e7), round(min_lon * 1e7), round(max_lon * 1e7), "
			+ "printf('{\"type\":\"MultiPolygon\",\"coordinates\":[[[[%f,%f],[%f,%f],[%f,%f],[%f,%f],[%f,%f]]]]}', min_lon, min_lat, max_lon, min_lat, max_lon, max_lat, min_lon, max_lat, min_lon, min_lat) "
			+ "FROM (SELECT city.*, country.code || '-' || city.code AS cc, description || coalesce((SELECT '<routes>' || group_concat('<route>' || name || '</route>', '') || '</routes>' "
			+ "FROM tour WHERE tour.city = country.code || '-' || city.code), '') AS d FROM city JOIN country ON country.id = country_id) c "
			+ "JOIN file m ON m.name = 'map-' || cc || '.sqlite' JOIN file r ON r.name = 'route-' || cc || '.sqlite' "
			+ "JOIN file p ON p.name = 'poi-' || cc || '.sqlite' JOIN file k ON k.name = 'skm2-' || cc || '.skm'",
		"CREATE TABLE f.sub_cities (_id INTEGER PRIMARY KEY, code TEXT, name TEXT, name_en TEXT, country_id INTEGER, parent_id INTEGER, parent_code TEXT)",
		"INSERT INTO f.sub_cities SELECT s.id, s.code, s.name, s.name, s.country_id, c.id, c.code FROM sub_city s JOIN city c ON c.code = s.parent_code AND c.country_id = s.country_id",
		"CREATE TABLE f.banners (_id INTEGER PRIMARY KEY, city_id INTEGER, url TEXT, priority INTEGER, link TEXT)",
		"INSERT INTO f.banners SELECT b.id, c.id, ?1 || '/banners/' || b.file, b.priority, b.link FROM banner b JOIN city c JOIN country k ON k.id = c.country_id AND b.city = k.code || '-' || c.code" };

	static void build(ReplacementServer s) throws Exception {
		// SQLite rejects adding a column that already exists, so build must run only once per
		// database.
		s.update("ALTER TABLE tour ADD length INTEGER");
		for (Object[] t : s.query("SELECT city, id FROM tour")) {
			List<Object[]> p = s.query("SELECT lat, lon FROM tour_poi t JOIN poi ON poi.city = t.city AND poi.id = poi_id WHERE t.city = ? AND tour_id = ? ORDER BY seq", t);
			double m = 0;
			// The modulo wraps back to the first POI, so the length is a closed loop: A, B, C
			// gives AB + BC + CA. One POI gives 0, and none skips the loop.
			for (int i = 0; i < p.size(); i++)
				m += metres(p.get(i), p.get((i + 1) % p.size()));
			s.update("UPDATE tour SET length = ? WHERE city = ? AND id = ?", Math.round(m), t[0], t[1]);
		}
		// Files.delete at the end only succeeds on an empty directory, which holds because write
		// deletes each file.
		Path dir = Files.createTempDirectory("server");
		byte[] image = ReplacementServer.png("poi-160x120");
		for (Object[] c : s.query("SELECT country.code || '-' || city.code FROM city JOIN country ON country.id = country_id")) {
			String cc = (String) c[0];
			write(s, dir, "map-" + cc + ".sqlite", MAP, cc);
			write(s, dir, "route-" + cc + ".sqlite", ROUTE, cc);
			write(s, dir, "poi-" + cc + ".sqlite", POI, cc, image);
			add(s, "skm2-" + cc + ".skm", ("offline map package " + cc + "\n").getBytes(StandardCharsets.UTF_8));
			s.images.add("/city-pics/" + cc + "_222x222.jpg");
		}
		// Written last, since its INSERT joins the file rows that the per-city steps added.
		write(s, dir, "cities.sqlite", CITIES, s.url());
		Files.delete(dir);
		// UNION drops duplicate names before the banner paths are registered.
		for (Object[] b : s.query("SELECT file FROM banner UNION SELECT banner FROM voucher WHERE banner IS NOT NULL"))
			s.images.add("/banners/" + b[0]);
	}

	/** Gives a file new contents, as a city update does, and lists its new size and MD5 in a new cities.sqlite. */
	static void change(ReplacementServer s, String name, byte[] bytes) throws Exception {
		// Drops both rows so the following add and write insert fresh ones with the new size and
		// MD5.
		s.update("DELETE FROM file WHERE name IN (?, 'cities.sqlite')", name);
		add(s, name, bytes);
		Path dir = Files.createTempDirectory("server");
		write(s, dir, "cities.sqlite", CITIES, s.url());
		Files.delete(dir);
	}

	private static void write(ReplacementServer s, Path dir, String name, String[] sql, Object... args) throws Exception {
		Path file = dir.resolve(name);
		// ATTACH on a path that does not exist creates an empty database file there.
		s.update("ATTACH ? AS f", file.toString());
		for (String q : sql)
			s.update(q, args);
		s.update("DETACH f");
		// The bytes are read only after DETACH, then the file is deleted from the temporary
		// directory.
		add(s, name, Files.readAllBytes(file));
		Files.delete(file);
	}

	private static void add(ReplacementServer s, String name, byte[] bytes) throws Exception {
		s.files.put(name, bytes);
		// The MD5 is stored as the lowercase hex string of Guava's HashCode.
		s.update("INSERT INTO file VALUES (?, ?, ?)", name, bytes.length, Hashing.md5().hashBytes(bytes).toString());
	}

	/** Great-circle distance between two {lat, lon} in degrees. */
	static double metres(Object[] a, Object[] b) {
		double lat1 = Math.toRadians(((Number) a[0]).doubleValue()), lat2 = Math.toRadians(((Number) b[0]).doubleValue());
		double dLon = Math.toRadians(((Number) b[1]).doubleValue() - ((Number) a[1]).doubleValue());
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		// Haversine with 12742000, twice a 6371 km Earth radius in metres; one degree of latitude
		// gives about 111195 m.
		return 12742000 * Math.asin(Math.sqrt(h));
	}
}
