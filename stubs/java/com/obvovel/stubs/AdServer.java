// Stand-in for the game's ad server (server1.example/UDS/update_hd.php), answering as the Communicator speaks, on 127.0.0.1.
package com.obvovel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
	public static final String SECRET = "YOUR_SECRET_KEY"; // HundredAdSystem's params.secretKey
	private static final Pattern STAMP = Pattern.compile("(\"Stamp\"\\s*:\\s*)(\\d+)");

	private final int port;
	private final File dir;
	private final String secret;
	private HttpServer server;
	private ExecutorService executor;
	private String session = null; // when set, answered instead of session.json
	private long answers = 0;
	private final Set<String> invited = new HashSet<String>();
	private final List<String> received = new ArrayList<String>(); // what it was asked, for tests

	public AdServer(int port, File dir, String secret) {
		this.port = port;
		this.dir = dir;
		this.secret = secret;
	}

	public static void main(String[] args) throws IOException {
		new AdServer(Integer.parseInt(args[0]), new File(args[1]), args[2]).start();
		log("listening on 127.0.0.1:" + args[0]);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public synchronized void setSession(String json) {
		session = json;
	}

	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (ex.getRequestMethod().equals("POST") && ex.getRequestURI().getPath().equals("/UDS/update_hd.php"))
				command(ex);
			else
				file(ex);
		} catch (Exception e) {
			log("error " + e);
			send(ex, 500, "ERROR");
		} finally {
			ex.close();
		}
	}

	private void command(HttpExchange ex) throws Exception {
		Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&", true);
		String data = form.getOrDefault("data", "");
		// s = hex SHA-1 of secret + the Base64 text; unsigned answers fail the Communicator's check
		if (!sha1(data).equals(form.get("s"))) {
			log("bad signature, data=" + data);
			send(ex, 403, "ERROR");
			return;
		}
		Map<String, String> cmd = parse(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8), ";", false);
		StringBuilder line = new StringBuilder("cm=" + cmd.get("cm"));
		for (Map.Entry<String, String> e : cmd.entrySet())
			if (!e.getKey().equals("cm"))
				line.append(' ').append(e.getKey()).append('=').append(e.getValue());
		note(line.toString().replace('\n', ' '));
		String json = answer(cmd);
		send(ex, 200, json + "&" + sha1(json));
	}

	private synchronized String answer(Map<String, String> cmd) throws IOException {
		String cm = cmd.get("cm");
		if ("ss".equals(cm) && !cmd.containsKey("spend")) {
			String json = session != null ? session : read("session.json");
			Matcher m = STAMP.matcher(json);
			return m.find() ? m.replaceFirst("$1" + (Long.parseLong(m.group(2)) + ++answers)) : json;
		}
		if ("DLC".equals(cm))
			return read("dlc.json");
		if ("invite".equals(cm)) {
			String target = cmd.get("fbtarget");
			String status = Objects.equals(target, cmd.get("fbid")) ? "self" : invited.add(target) ? "ok" : "invited";
			return "{\"Status\": \"" + status + "\"}";
		}
		return "{}"; // err and the spend/spendfb statistics (cm=ss with spend) are only logged
	}

	private void file(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File f = new File(dir, path).getCanonicalFile();
		boolean found = f.isFile() && f.getPath().startsWith(dir.getCanonicalPath() + File.separator);
		note(ex.getRequestMethod() + " " + path + (found ? "" : " (not found)"));
		if (!found) {
			send(ex, 404, "Not found");
			return;
		}
		ex.sendResponseHeaders(200, f.length());
		Files.copy(f.toPath(), ex.getResponseBody());
	}

	// key=value pairs; a piece without '=' belongs to the previous value (a ';' inside it)
	private static Map<String, String> parse(String text, String separator, boolean form) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String last = null;
		for (String part : text.split(separator)) {
			if (form)
				part = URLDecoder.decode(part, StandardCharsets.UTF_8);
			int eq = part.indexOf('=');
			if (eq < 0 && last != null) {
				map.put(last, map.get(last) + separator + part);
			} else if (eq >= 0) {
				last = part.substring(0, eq);
				map.put(last, part.substring(eq + 1));
			}
		}
		return map;
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8).trim();
	}

	private String sha1(String text) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest((secret + text).getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private synchronized void note(String text) {
		received.add(text);
		log(text);
	}

	private static void log(String text) {
		System.out.println("adserver: " + text);
		System.out.flush();
	}
}
