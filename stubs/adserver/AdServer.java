/*
 * Stand-in for the ad server (api.adserver.example and api.adservice.example), which can't be had
 * here. It listens on 127.0.0.1 port 80; the setting stubs/hosts points both names at it through
 * -Djdk.net.hosts.file. It serves the ads of stubs/adserver/ads.json and the files of
 * stubs/adserver/ads/, and keeps the records that the library sends.
 * Run alone: java stubs/adserver/AdServer.java
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {
	private static final Path DIR = Paths.get("stubs", "adserver");
	private static final byte[] BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
	private static AdServer running;

	/** The queries of record.php and record2.php, in the order they came. */
	public final List<String> records = Collections.synchronizedList(new ArrayList<String>());
	/** The names of the files served from /ads/ by GET. */
	public final List<String> served = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean adsOn = true;

	/** Starts the server once per JVM and returns it. */
	public static synchronized AdServer start() throws IOException {
		if (running == null) {
			running = new AdServer();
		}
		return running;
	}

	private AdServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/ADStatus.php", ex -> send(ex, 200, "text/plain", bom(adsOn ? "1" : "0")));
		server.createContext("/ADList.php", ex -> send(ex, 200, "application/json", Files.readAllBytes(DIR.resolve("ads.json"))));
		server.createContext("/record.php", this::record);
		server.createContext("/record2.php", this::record);
		server.createContext("/ads/", this::file);
		server.start();
		System.out.println("AdServer listening on " + server.getAddress());
	}

	/** Turns the ads on or off, as ADStatus.php reports them. */
	public void setAdsOn(boolean on) {
		adsOn = on;
	}

	private void record(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		records.add(query);
		System.out.println("AdServer record " + ex.getRequestURI().getPath() + " " + query);
		boolean hasAction = query != null && query.matches("(.*&)?actiontype=[^&]+.*");
		send(ex, 200, "text/plain", bom(hasAction ? "1" : "0"));
	}

	private void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/ads/".length());
		Path path = DIR.resolve("ads").resolve(name).normalize();
		if (name.isEmpty() || !path.startsWith(DIR.resolve("ads")) || !Files.isRegularFile(path)) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		String type = name.endsWith(".gif") ? "image/gif" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		served.add(name);
		send(ex, 200, type, Files.readAllBytes(path));
	}

	/** ADStatus.php and the records answer with the UTF-8 byte-order mark before the body. */
	private static byte[] bom(String body) {
		byte[] text = body.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[BOM.length + text.length];
		System.arraycopy(BOM, 0, out, 0, BOM.length);
		System.arraycopy(text, 0, out, BOM.length, text.length);
		return out;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start();
	}
}
