// Stands in for the app's servers: the JSON-RPC API, the tracks REST API, the download host
// (get_url.php, cities.sqlite and the city files built from data/sample.sql), banners, city
// pictures, the A/B ping and the exception report. State lives in memory, per start.
package org.tallemex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ReplacementServer {
	public record Request(String method, String path, String query, String body) {}

	record Reply(int status, String type, byte[] body) {
		Reply(int status, String text) {
			this(status, "application/json", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private HttpServer http;
	private Connection db;
	private Api api;
	final Map<String, byte[]> files = new HashMap<>();
	final Set<String> images = new HashSet<>();
	private final List<Request> requests = new ArrayList<>();
	/** Test switch: the download host answers 204, as it does for an app version it no longer supports. */
	public volatile boolean versionUnsupported;

	/** Builds the city files, serves on a free localhost port and sets server.url to it. */
	public ReplacementServer start() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The driver itself, not DriverManager, which hides drivers of another class loader (Robolectric's).
		db = new org.sqlite.JDBC().connect("jdbc:sqlite::memory:", new java.util.Properties());
		db.createStatement().executeUpdate(Files.readString(Paths.get("stubs/server/data/sample.sql")));
		CityFiles.build(this);
		api = new Api(this);
		http.createContext("/", this::handle);
		http.start();
		System.setProperty("server.url", url());
		return this;
	}

	public String url() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
	}

	public void stop() throws SQLException {
		http.stop(0);
		db.close();
		System.clearProperty("server.url");
	}

	/** Requests received so far whose path starts with the given one, in order. */
	public synchronized List<Request> requests(String path) {
		List<Request> list = new ArrayList<>();
		for (Request r : requests)
			if (r.path().startsWith(path))
				list.add(r);
		return list;
	}

	/** Publishes new contents of a download file (e.g. "skm2-gb-london.skm"), as a city update does. */
	public void changeFile(String name, byte[] bytes) throws Exception {
		CityFiles.change(this, name, bytes);
	}

	/** Rows of a query on the server's state and sample data (tables in data/sample.sql). */
	public synchronized List<Object[]> query(String sql, Object... args) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		try (PreparedStatement s = prepare(sql, args); ResultSet r = s.executeQuery()) {
			while (r.next()) {
				Object[] row = new Object[r.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = r.getObject(i + 1);
				rows.add(row);
			}
		}
		return rows;
	}

	synchronized int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement s = prepare(sql, args)) {
			return s.executeUpdate();
		}
	}

	private PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement s = db.prepareStatement(sql);
		// Arguments beyond the statement's parameters are left out, so one list serves several statements.
		for (int i = 0; i < Math.min(args.length, s.getParameterMetaData().getParameterCount()); i++)
			s.setObject(i + 1, args[i]);
		return s;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Reply reply;
		try {
			reply = answer(path, body, ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestMethod());
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
		}
		// Recorded once answered, so whoever sees the request also sees what it stored.
		synchronized (this) {
			requests.add(new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), body));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type());
		ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body());
		}
	}

	private Reply answer(String path, String body, String auth, String method) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.equals("/api/103/jsonrpc/") && method.equals("POST"))
			return api.rpc(body, auth);
		if (path.startsWith("/api/v1/tracks"))
			return api.tracks(method, path, body);
		if (path.equals("/get_url.php") && versionUnsupported)
			return new Reply(204, "text/plain", new byte[0]);
		if (path.equals("/get_url.php"))
			return new Reply(200, "text/plain", (url() + "/data").getBytes(StandardCharsets.UTF_8));
		if (path.startsWith("/data/") && files.containsKey(name))
			return new Reply(200, "application/octet-stream", files.get(name));
		if (images.contains(path))
			return new Reply(200, "image/png", png(path));
		if (path.equals("/rec_settings.php") || path.equals("/exception.php") && method.equals("POST"))
			return new Reply(200, "text/plain", new byte[0]);
		return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	/** A plain image in one colour; its size is the "<width>x<height>" in the name. */
	static byte[] png(String name) throws IOException {
		Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(name);
		m.find();
		BufferedImage image = new BufferedImage(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		Arrays.fill(pixels, 0x406080 ^ (name.hashCode() & 0x3f3f3f));
		image.setRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
