// Part of the replacement server: the JSON-RPC API (users, vouchers, packages, track.send) and
// the tracks REST API, working on the state tables of data/sample.sql.
package org.tallemex.stubs.server;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tallemex.stubs.server.ReplacementServer.Reply;

/**
 * Answers the replacement server's JSON-RPC calls and tracks REST requests by reading and writing
 * its database through s. rpc resolves Basic credentials to a username, and answer dispatches on
 * the method name. A Fault or JSONException becomes a JSON-RPC error member. Packages and vouchers
 * are keyed by an owner string: "user:<name>" when logged in and "uuid:<device>" otherwise. pkg
 * merges package rows so an unlock is kept, and track derives distance, duration and speed from
 * points for track.send, track.upload and the REST POST alike.
 */
final class Api {
	/**
	 * Matches a package id made of country code, hyphen and city code; a sub-city code matches too
	 * and gives its parent city's price. No row means the id is unknown.
	 */
	private static final String CITY_PRICE = "SELECT price FROM city c JOIN country k ON k.id = c.country_id LEFT JOIN sub_city s ON s.country_id = c.country_id AND s.parent_code = c.code "
		+ "WHERE k.code || '-' || c.code = ?1 OR k.code || '-' || s.code = ?1";
	/**
	 * json reads these columns by index, so their order must stay in step with it.
	 */
	private static final String TRACK = "SELECT id, start_time, average_speed, distance, duration, cccode, postprocessed, postproc_cnt FROM track";

	private final ReplacementServer s;

	Api(ReplacementServer s) {
		this.s = s;
	}

	/**
	 * Carries a JSON-RPC error code that rpc puts, with the message, in the reply's error member.
	 */
	private static class Fault extends Exception {
		final int code;

		Fault(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	Reply rpc(String body, String auth) throws Exception {
		JSONObject call = new JSONObject(body), params = call.optJSONObject("params");
		String method = call.optString("method"), user = user(auth);
		// A wrong Authorization header, or user.verify without a valid one, is HTTP 401.
		if (user == null && (auth != null || method.equals("user.verify")))
			return new Reply(401, "{}");
		JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id"));
		try {
			reply.put("result", answer(method, params == null ? new JSONObject() : params, user));
		} catch (Fault f) {
			reply.put("error", new JSONObject().put("code", f.code).put("message", f.getMessage()));
		} catch (JSONException e) {
			reply.put("error", new JSONObject().put("code", -32602).put("message", e.getMessage()));
		}
		// Method errors still answer HTTP 200; only the credential check gives 401.
		return new Reply(200, reply.toString());
	}

	/**
	 * Gives null for no header, another scheme or undecodable Base64.
	 */
	private String user(String auth) throws Exception {
		if (auth == null || !auth.startsWith("Basic "))
			return null;
		String[] up;
		try {
			// The limit of 2 keeps colons inside the password. With no colon the password is null,
			// and password = NULL never matches in SQL, so user returns null.
			up = new String(Base64.getMimeDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		} catch (IllegalArgumentException e) {
			return null;
		}
		List<Object[]> r = s.query("SELECT username FROM user WHERE username = ? AND password = ?", up[0], up.length > 1 ? up[1] : null);
		return r.isEmpty() ? null : (String) r.get(0)[0];
	}

	private Object answer(String method, JSONObject p, String user) throws Exception {
		// Packages and vouchers belong to the user when authenticated, otherwise to the device
		// uuid.
		String uuid = "uuid:" + p.optString("uuid"), owner = user == null ? uuid : "user:" + user;
		// "ab-cd 12" becomes "AB-CD 12", then "ABCD".
		String city = p.optString("city"), voucher = p.optString("voucher").toUpperCase().replaceAll("[^A-Z]", "");
		switch (method) {
		case "user.verify":
			// user is non-null here, because rpc already answered 401 otherwise.
			return new JSONObject().put("username", user);
		case "user.register":
			return register(p.optString("username"), p.optString("password"), p.optString("email"), p.optString("city", null));
		case "user.reset":
			// Needs no login and only counts the request.
			if (s.update("UPDATE user SET resets = resets + 1 WHERE lower(username) = lower(?1) OR lower(email) = lower(?1)", p.optString("username")) == 0)
				throw new Fault(320, "Unknown user");
			return true;
		case "voucher.verify":
		case "voucher.cash":
			return voucher(method.equals("voucher.cash"), voucher, city, owner);
		case "package.install":
		case "package.uninstall":
			JSONObject pk = p.getJSONObject("package");
			String id = pk.optString("id"), justification = p.optString("justification", null);
			List<Object[]> price = s.query(CITY_PRICE, id);
			if (price.isEmpty())
				throw new Fault(-32602, "Unknown package");
			// Unlocked: free city, store purchase or carrier promotion, or a voucher this owner cashed for it.
			String state = method.equals("package.uninstall") ? "installed" : "trial".equals(justification) ? "trial"
				: ((Number) price.get(0)[0]).intValue() <= 0 || "play".equals(justification) || "tmobile".equals(justification)
				|| !s.query("SELECT 1 FROM voucher WHERE used_by = ? AND used_city = ?", owner, id).isEmpty() ? "unlocked" : "installed";
			// Uninstall passes the state installed, which never changes an existing row's state in
			// pkg.
			pkg(owner, pk.optString("type"), id, pk.optLong("version"), state, method.equals("package.install") ? 1 : 0, justification, p.optBoolean("delayed"), voucher);
			return true;
		case "package.restore":
			JSONArray list = new JSONArray();
			// Merges the rows of the owner, this device and original_uuid: a package is unlocked
			// if any row is, else trial, with the highest version.
			for (Object[] r : s.query("SELECT type, id, CASE WHEN max(state = 'unlocked') THEN 'unlocked' ELSE 'trial' END, max(version) FROM package "
					+ "WHERE owner IN (?, ?, ?) AND state IN ('unlocked', 'trial') GROUP BY type, id", owner, uuid, "uuid:" + p.optString("original_uuid")))
				list.put(new JSONObject().put("type", r[0]).put("id", r[1]).put("state", r[2]).put("version", r[3]).put("banner", "").put("bannerLink", ""));
			return new JSONObject().put("packages", list);
		case "track.send":
		case "track.upload":
			// Seconds become milliseconds; a missing end_time stores 0.
			return new JSONObject().put("id", track(p.optString("uuid"), user, p.getLong("start_time") * 1000, p.optLong("end_time") * 1000,
					p.optInt("timezone_offset"), p.getJSONArray("points"), p.optString("city", null)));
		default:
			throw new Fault(-32601, "Method not found");
		}
	}

	/**
	 * The first failing rule decides the code. Name and e-mail uniqueness ignore case, so "Bob"
	 * blocks "bob".
	 */
	private Object register(String name, String password, String email, String city) throws Exception {
		if (!name.matches("[A-Za-z0-9._-]{3,30}"))
			throw new Fault(301, "Invalid user name");
		if (password.length() < 6)
			throw new Fault(302, "Password too short");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Fault(303, "Invalid e-mail address");
		if (!s.query("SELECT 1 FROM user WHERE lower(username) = lower(?)", name).isEmpty())
			throw new Fault(310, "User name taken");
		if (!s.query("SELECT 1 FROM user WHERE lower(email) = lower(?)", email).isEmpty())
			throw new Fault(311, "E-mail address taken");
		s.update("INSERT INTO user (username, password, email, city) VALUES (?, ?, ?, ?)", name, password, email, city);
		return new JSONObject().put("username", name);
	}

	private Object voucher(boolean cash, String code, String city, String owner) throws Exception {
		List<Object[]> r = s.query("SELECT city, banner, link, used_by, used_city FROM voucher WHERE code = ?", code);
		if (r.isEmpty())
			throw new Fault(201, "Unknown voucher");
		Object[] v = r.get(0);
		// Once the voucher is used, only the same owner and city pass, so that owner may verify or
		// cash it again. Every other case gives 202, before the city check.
		if (v[3] != null && !(v[3].equals(owner) && v[4].equals(city)))
			throw new Fault(202, "Voucher already used");
		if (!v[0].equals(city))
			throw new Fault(203, "Voucher is for another city");
		if (!cash)
			return new JSONObject().putOpt("banner", v[1] == null ? null : s.url() + "/banners/" + v[1]).putOpt("bannerLink", v[2]);
		// The null installed lets pkg keep any existing installed flag.
		s.update("UPDATE voucher SET used_by = ?, used_city = ? WHERE code = ?", owner, city, code);
		pkg(owner, "city", city, 0, "unlocked", null, "voucher", false, code);
		return true;
	}

	/** Records a package per owner; an unlock is kept, and a trial is only replaced by an unlock. */
	private void pkg(String owner, String type, String id, long version, String state, Integer installed, String justification, boolean delayed, String voucher) throws Exception {
		// On conflict the larger version is kept. A null installed, justification or voucher keeps
		// the old value, and nullif makes an empty voucher NULL. The state stays if it was
		// unlocked or the incoming one is installed; otherwise it takes the incoming one. So trial
		// followed by a play install gives unlocked, while trial followed by an uninstall stays
		// trial.
		s.update("INSERT INTO package VALUES (?, ?, ?, ?, ?, ?, ?, ?, nullif(?, '')) ON CONFLICT (owner, type, id) DO UPDATE SET version = max(version, excluded.version), "
			+ "installed = coalesce(excluded.installed, installed), justification = coalesce(excluded.justification, justification), delayed = excluded.delayed, "
			+ "voucher = coalesce(excluded.voucher, voucher), state = CASE WHEN state = 'unlocked' OR excluded.state = 'installed' THEN state ELSE excluded.state END",
			owner, type, id, version, state, installed, justification, delayed, voucher);
	}

	/** Stores a track with distance, duration and speed from its points; the city from its first point unless given. */
	private long track(String device, String user, long start, long end, int timezoneOffset, JSONArray points, String cccode) throws Exception {
		double distance = 0;
		long duration = 0;
		Object[] first = null, last = null;
		for (int i = 0; i < points.length(); i++) {
			JSONObject point = points.getJSONObject(i);
			JSONArray ps = point.optJSONArray("ps");
			// ps is [lat, lon], the order metres reads.
			Object[] here = ps != null ? new Object[] { ps.getDouble(0), ps.getDouble(1) } : new Object[] { point.getDouble("lat"), point.getDouble("lon") };
			if (last == null)
				first = here;
			else {
				distance += CityFiles.metres(last, here);
				// dt counts as milliseconds: 1500 m with dt totalling 300000 stores 300 s and 1500
				// * 1000 / 300000 = 5.0 m/s.
				duration += point.optLong("dt");
			}
			last = here;
		}
		// Takes the first city whose bounds hold the first point; no points or no match leave it
		// null.
		if (cccode == null && first != null) {
			List<Object[]> c = s.query("SELECT k.code || '-' || c.code FROM city c JOIN country k ON k.id = c.country_id WHERE ? BETWEEN min_lat AND max_lat AND ? BETWEEN min_lon AND max_lon", first);
			cccode = c.isEmpty() ? null : (String) c.get(0)[0];
		}
		s.update("INSERT INTO track (device, user, start_time, end_time, timezone_offset, distance, duration, average_speed, cccode, points) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			device, user, start, end, timezoneOffset, Math.round(distance), Math.round(duration / 1000d), duration > 0 ? distance * 1000 / duration : 0, cccode, points.toString());
		return ((Number) s.query("SELECT last_insert_rowid()").get(0)[0]).longValue();
	}

	Reply tracks(String method, String path, String body) throws Exception {
		// /api/v1/tracks/device/abc.json gives device abc.
		Matcher device = Pattern.compile("/api/v1/tracks/device/(.+)\\.json").matcher(path);
		if (method.equals("GET") && device.matches()) {
			JSONArray list = new JSONArray();
			for (Object[] r : s.query(TRACK + " WHERE device = ? ORDER BY id", device.group(1)))
				list.put(json(r));
			return new Reply(200, list.toString());
		}
		if (!method.equals("POST") || !path.equals("/api/v1/tracks.json"))
			return new Reply(404, "{\"error\":\"Not found\"}");
		try {
			JSONObject t = new JSONObject(body);
			// Z parses numeric offsets such as +0100.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			long start = format.parse(t.getString("start_time")).getTime();
			// A duplicate device and start time is refused before anything is inserted.
			if (!s.query("SELECT 1 FROM track WHERE device = ? AND start_time = ?", t.optString("device_uuid"), start).isEmpty())
				return new Reply(409, "{\"error\":\"Track already uploaded\"}");
			// REST uploads carry no user or city, so the city comes from the first point.
			long id = track(t.optString("device_uuid"), null, start, format.parse(t.getString("end_time")).getTime(), t.optInt("timezone_offset"), t.getJSONArray("points"), null);
			return new Reply(201, new JSONObject().put("track", json(s.query(TRACK + " WHERE id = ?", id).get(0))).toString());
		} catch (JSONException | ParseException e) {
			// Bad JSON or dates give 400.
			return new Reply(400, new JSONObject().put("error", e.getMessage()).toString());
		}
	}

	private static JSONObject json(Object[] r) throws JSONException {
		// Dates are written in UTC with a literal Z; putOpt omits a null cccode.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new JSONObject().put("id", r[0]).put("start_time", utc.format(((Number) r[1]).longValue())).put("average_speed", r[2]).put("distance", r[3])
			.put("duration", r[4]).putOpt("cccode", r[5]).put("postprocessed", ((Number) r[6]).intValue() != 0).put("postproc_cnt", r[7]);
	}
}
