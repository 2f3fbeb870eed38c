// Stand-in for Facebook's servers (mbasic.facebook.com, www.facebook.com, graph.facebook.com), which
// these machines cannot reach. It is an HTTP proxy on localhost that answers the requests itself:
// plain http as absolute requests, https through CONNECT and TLS with the self-signed key in
// facebook.p12 beside the data file. Every answer is built from the request and the data file
// (facebook.txt, which says its format). Only what the extractors ask for is served.
// Start: java stubs/FacebookStub.java [data file] [port]

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Loads accounts, pages, friend pairs, likes, shares and comments from whitespace-separated data
 * lines into static maps, then accepts loopback connections, one thread each, and answers a single
 * request per connection. A CONNECT request is acknowledged and the same socket is wrapped in
 * server-side TLS before the inner request is read, so https URLs are rebuilt from the CONNECT
 * host. A request without a known xs cookie gets a login form with a one-use lsd token, and
 * posting that token with a matching email and pass adds a session that then opens the mobile and
 * www pages. The token and session sets are concurrent because request threads share them, while
 * the data maps are written only before the first connection is accepted.
 */
public class FacebookStub {

	private static final char[] KEY_PASSWORD = "stand-in".toCharArray();

	private static final Map<String, String> accounts = new HashMap<>();
	private static final Map<String, String> pages = new HashMap<>();
	private static final Set<String> friends = new HashSet<>();
	private static final Map<String, List<String>> likes = new HashMap<>();
	private static final Map<String, List<String>> shares = new HashMap<>();
	private static final Map<String, List<String[]>> comments = new HashMap<>();
	private static final Map<String, String> pagers = new HashMap<>();
	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static final Set<String> sessions = ConcurrentHashMap.newKeySet();

	private static SSLSocketFactory tls;

	public static void main(String[] args) throws Exception {
		Path data = Paths.get(args.length > 0 ? args[0] : "stubs/facebook.txt");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 3);
			if (f.length < 3 || f[0].startsWith("#")) {
				continue;
			}
			switch (f[0]) {
			case "account": accounts.put(f[1], f[2]); break;
			case "page": pages.put(f[1], f[2]); break;
			case "friends": friends.add(f[1] + " " + f[2]); friends.add(f[2] + " " + f[1]); break;
			case "likes": likes.computeIfAbsent(f[1], k -> new ArrayList<>()).addAll(List.of(f[2].split("\\s+"))); break;
			case "shares": shares.computeIfAbsent(f[1], k -> new ArrayList<>()).addAll(List.of(f[2].split("\\s+"))); break;
			case "comment": comments.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f[2].split("\\s+", 2)); break;
			case "comments": for (String user : f[2].split("\\s+")) comments.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[] { user }); break;
			case "pager": pagers.put(f[1], f[2]); break;
			default: throw new IllegalArgumentException("unknown data line: " + line);
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(data.resolveSibling("facebook.p12").toFile())) {
			keys.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEY_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Facebook stand-in listening on localhost:" + port);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	private static void serve(Socket socket) {
		try (Socket s = socket) {
			String[] request = readLine(s.getInputStream()).split(" ");
			Map<String, String> headers = readHeaders(s.getInputStream());
			if (request[0].equals("CONNECT")) {
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				s.getOutputStream().flush();
				String host = request[1].split(":")[0];
				try (Socket t = tls.createSocket(s, null, false)) {
					String[] inner = readLine(t.getInputStream()).split(" ");
					handle(inner[0], "https://" + host + inner[1], readHeaders(t.getInputStream()), t.getInputStream(),
							t.getOutputStream());
				}
			} else {
				handle(request[0], request[1], headers, s.getInputStream(), s.getOutputStream());
			}
		} catch (Exception e) {
			System.err.println("stand-in: " + e);
		}
	}

	private static void handle(String method, String url, Map<String, String> headers, InputStream in,
			OutputStream out) throws Exception {
		URI uri = new URI(url);
		String host = uri.getHost();
		String path = uri.getPath();
		Map<String, String> query = params(uri.getRawQuery());
		// Graph lookups are answered from the path alone, and no access token is checked, unlike
		// the real Graph API, which rejects requests that lack one.
		if (host.equals("graph.facebook.com")) {
			String page = pages.get(path.substring(1));
			send(out, page != null ? "200 OK" : "404 Not Found", "application/json", page != null ? page
					: "{\"error\":{\"message\":\"(#803) Unknown object: " + path.substring(1)
							+ "\",\"type\":\"OAuthException\",\"code\":803}}", "");
			return;
		}
		if (method.equals("POST") && path.equals("/login.php")) {
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
			String pass = accounts.get(form.get("email"));
			if (tokens.remove(form.getOrDefault("lsd", "")) && pass != null && pass.equals(form.get("pass"))) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				send(out, "302 Found", "text/html", "", "Location: https://mbasic.facebook.com/\r\nSet-Cookie: xs="
						+ session + "; Domain=.facebook.com; Path=/; Secure; HttpOnly\r\n");
				return;
			}
		}
		Matcher cookie = Pattern.compile("(?:^|;\\s*)xs=([^;]+)").matcher(headers.getOrDefault("cookie", ""));
		if (!cookie.find() || !sessions.contains(cookie.group(1))) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			send(out, "200 OK", "text/html", "<html><head><title>Log in to Facebook</title></head><body>"
					+ "<form id=\"login_form\" method=\"post\" action=\"/login.php\">"
					+ "<input type=\"hidden\" name=\"lsd\" value=\"" + token + "\">"
					+ "<input type=\"text\" name=\"email\"><input type=\"password\" name=\"pass\">"
					+ "<input type=\"submit\" name=\"login\" value=\"Log In\"></form></body></html>", "");
			return;
		}
		String html = host.equals("www.facebook.com") ? www(path, query) : mbasic(path, uri.getRawQuery(), query);
		send(out, html != null ? "200 OK" : "404 Not Found", "text/html",
				html != null ? html : "<html><body>This page isn't available.</body></html>", "");
	}

	private static String mbasic(String path, String rawQuery, Map<String, String> query) {
		StringBuilder html = new StringBuilder("<html><body>");
		if (path.equals("/browse/likes/")) {
			List<String> users = likes.getOrDefault(query.get("id"), List.of());
			int start = Integer.parseInt(query.getOrDefault("start", "0"));
			for (int i = start; i < Math.min(start + 30, users.size()); i++) {
				html.append("<div class=\"e l\"><a href=\"").append(link(users.get(i))).append("\">")
						.append(users.get(i)).append("</a></div>");
			}
		} else if (path.equals("/shares/view/")) {
			List<String> users = shares.getOrDefault(query.get("id"), List.of());
			if (users.size() > 10) {
				html.append("<div class=\"area error\">This list is too long to show here.</div>");
			} else {
				for (int i = 0; i < users.size(); i++) {
					html.append("<div id=\"u_0_").append(i).append("_permalink_view\"><strong><a href=\"")
							.append(link(users.get(i))).append("\">").append(users.get(i))
							.append("</a></strong> shared a link.</div>");
				}
			}
		} else if (path.equals("/story.php") || path.equals("/photo.php") || path.startsWith("/groups/")) {
			String id = query.getOrDefault("story_fbid", query.getOrDefault("fbid", query.get("id")));
			List<String[]> list = comments.getOrDefault(id, List.of());
			int start = Integer.parseInt(query.getOrDefault("p", "0"));
			for (int i = start; i < Math.min(start + 10, list.size()); i++) {
				html.append("<div><h3><a href=\"").append(link(list.get(i)[0])).append("\">").append(list.get(i)[0])
						.append("</a></h3><div>").append(list.get(i).length > 1 ? list.get(i)[1] : "")
						.append("</div></div>");
			}
			if (start + 10 < list.size()) {
				html.append("<div id=\"").append(pagers.getOrDefault(id, "see_next_" + id)).append("\"><a href=\"").append(path).append("?")
						.append(rawQuery.replaceAll("(^|&)p=\\d*", "$1p=" + (start + 10)))
						.append("\">View more comments</a></div>");
			}
		} else if (!path.equals("/")) {
			return null;
		}
		return html.append("</body></html>").toString();
	}

	private static String www(String path, Map<String, String> query) {
		if (path.equals("/ajax/pagelet/generic.php/ViewSharesPagelet")) {
			String data = query.getOrDefault("data", "");
			Matcher load = Pattern.compile("\"load\":(\\d+)").matcher(data);
			Matcher target = Pattern.compile("\"target_fbid\":\"(\\d+)\"").matcher(data);
			if (!load.find() || !target.find()) {
				return null;
			}
			List<String> users = shares.getOrDefault(target.group(1), List.of());
			int start = Integer.parseInt(load.group(1)) * 5;
			StringBuilder payload = new StringBuilder("<div>");
			for (int i = start; i < Math.min(start + 5, users.size()); i++) {
				payload.append("<div><span class=\"fcg\"><a href=\"https://www.facebook.com").append(link(users.get(i)))
						.append("\">").append(users.get(i)).append("</a> shared a link.</span></div>");
			}
			return "for (;;);{\"__ar\":1,\"payload\":\""
					+ payload.append("</div>").toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
		}
		String other = query.get("and");
		if (other == null) {
			return path.equals("/") ? "<html><body></body></html>" : null;
		}
		String user = path.substring(1);
		return "<html><body><h1>" + user + " and " + other + "</h1>"
				+ (friends.contains(user + " " + other) ? "<div class=\"text\">" + user + " and " + other
						+ " are friends on Facebook.</div>" : "<div>No friendship between them.</div>")
				+ "</body></html>";
	}

	private static String link(String user) {
		return user.matches("\\d+") ? "/profile.php?id=" + user + "&fref=pb" : "/" + user + "?fref=pb";
	}

	private static Map<String, String> params(String raw) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return params;
	}

	private static void send(OutputStream out, String status, String type, String body, String extraHeaders)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "; charset=UTF-8\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n" + extraHeaders + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		return headers;
	}
}
