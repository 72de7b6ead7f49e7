/*
 * Stand-in for the bulletin-board servers (2ch-style and Machi BBS) that Jive2ch talks to and
 * that can't be had here. It does the real work on the files of a data folder:
 *   DATA/HOST/PATH              served as they are (bbsmenu.html, subject.txt, SETTING.TXT, dat)
 *   DATA/favicon.ico            the favicon of every host without its own
 *   POST /test/bbs.cgi          posting: confirmation round with cookie, then appending to the
 *                               dat and bumping subject.txt; error pages for an empty message
 *                               and for posting within the board's BBS_SAMBA24 seconds
 *   http://is.2ch.net/?q=WORD   title search over the 2ch-style boards' subject.txt
 * Files are sent with Last-Modified and ETag; Range "bytes=N-" gives 206, or 416 past the end;
 * If-Modified-Since / If-None-Match give 304; gzip when asked for without a Range.
 * The program reaches it as an HTTP proxy: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 *
 * Start: java stubs/server/bbs/BBSServer.java PORT DATA
 */
package bbs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BBSServer {

	private static final Charset SJIS = Charset.forName("MS932");

	private static final String COOKIE = "J2SESSION";

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	private final File data;

	private final HttpServer server;

	/** The time of the last post of each board and cookie. */
	private final Map<String, Long> lastPost = new HashMap<>();

	public BBSServer(int port, File data) throws IOException {
		this.data = data;
		// Binds to the loopback address only, so only programs on the same machine can reach it,
		// unlike the public servers it stands in for.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: BBSServer PORT DATA");
			System.exit(1);
		}
		BBSServer s = new BBSServer(Integer.parseInt(args[0]), new File(args[1]));
		s.start();
		System.out.println("BBS stand-in on port " + s.getPort() + " serving " + args[1]);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
			String path = uri.getRawPath();
			System.out.println(ex.getRequestMethod() + " http://" + host + path
				+ (ex.getRequestHeaders().containsKey("Range") ? " " + ex.getRequestHeaders().getFirst("Range") : ""));
			if (path.equals("/test/bbs.cgi") && ex.getRequestMethod().equals("POST")) {
				post(ex, host);
			} else if (host.equals("is.2ch.net")) {
				search(ex, uri.getRawQuery());
			} else {
				File file = new File(new File(data, host), URLDecoder.decode(path, StandardCharsets.UTF_8));
				if (path.equals("/favicon.ico") && !file.isFile()) file = new File(data, "favicon.ico");
				if (path.contains("..") || !file.isFile()) {
					send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.US_ASCII));
				} else {
					sendFile(ex, file);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static String contentType(File file) {
		String name = file.getName().toLowerCase(Locale.ROOT);
		if (name.endsWith(".ico")) return "image/x-icon";
		if (name.endsWith(".html")) return "text/html; charset=Shift_JIS";
		return "text/plain; charset=Shift_JIS";
	}

	private void sendFile(HttpExchange ex, File file) throws IOException {
		byte[] body;
		long modified;
		synchronized (this) {
			body = Files.readAllBytes(file.toPath());
			modified = file.lastModified() / 1000 * 1000;
		}
		String etag = Long.toHexString(body.length) + "-" + Long.toHexString(modified);
		ex.getResponseHeaders().set("Last-Modified", httpDate(new Date(modified)));
		ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");

		String inm = ex.getRequestHeaders().getFirst("If-None-Match");
		String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
		// An If-None-Match that holds a list of tags, a weak W/ tag or * never matches here and
		// gets the full body. HTTP counts * as a match for any existing file and allows lists.
		boolean unchanged = inm != null ? inm.replace("\"", "").equals(etag)
			: ims != null && parseHttpDate(ims) >= modified;
		if (unchanged) {
			ex.sendResponseHeaders(304, -1);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		// find also matches the start of a closed range such as bytes=0-99, or the first of
		// several ranges. Such a request is answered from that offset to the end of the file,
		// where an HTTP server that honours the Range sends only the bytes asked for.
		if (m != null && m.find()) {
			int from = Integer.parseInt(m.group(1));
			if (from >= body.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			byte[] part = new byte[body.length - from];
			System.arraycopy(body, from, part, 0, part.length);
			send(ex, 206, contentType(file), part);
			return;
		}
		String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
		// Any Accept-Encoding that mentions gzip is taken as acceptance, even gzip;q=0, which HTTP
		// reads as a refusal of gzip.
		if (ae != null && ae.contains("gzip")) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(buffer)) {
				gz.write(body);
			}
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			body = buffer.toByteArray();
		}
		send(ex, 200, contentType(file), body);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- posting ----

	private void post(HttpExchange ex, String host) throws IOException {
		Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
		String bbs = form.getOrDefault("bbs", "");
		String key = form.getOrDefault("key", "");
		File board = new File(new File(data, host), bbs);
		File dat = new File(board, "dat/" + key + ".dat");
		if (bbs.isEmpty() || bbs.contains("..") || !key.matches("\\d+") || !dat.isFile()) {
			error(ex, "スレッドがありません。");
			return;
		}
		String cookie = cookie(ex);
		if (cookie == null) {
			confirm(ex, form);
			return;
		}
		String message = form.getOrDefault("MESSAGE", "");
		if (message.trim().isEmpty()) {
			error(ex, "本文がありません！");
			return;
		}
		Properties settings = settings(board);
		long interval = Long.parseLong(settings.getProperty("BBS_SAMBA24", "0")) * 1000L;
		long now = System.currentTimeMillis();
		synchronized (this) {
			Long last = lastPost.get(bbs + " " + cookie);
			if (last != null && now - last < interval) {
				error(ex, "連続投稿ですか？？ - 593 " + (interval / 1000) + " sec たたないと書けません。");
				return;
			}
			lastPost.put(bbs + " " + cookie, now);
			String name = form.getOrDefault("FROM", "").trim();
			if (name.isEmpty()) name = settings.getProperty("BBS_NONAME_NAME", "名無しさん");
			String mail = form.getOrDefault("mail", "").trim();
			String line = escape(name) + "<>" + escape(mail) + "<>" + datDate(new Date(now)) + " ID:" + id(cookie, now)
				+ "<> " + escape(message).replace("\r\n", "\n").replace("\n", " <br> ") + " <>\n";
			Files.write(dat.toPath(), line.getBytes(SJIS), java.nio.file.StandardOpenOption.APPEND);
			bump(new File(board, "subject.txt"), key, countLines(dat), !mail.equals("sage"));
		}
		sendHtml(ex, "書きこみました。", "true", "書きこみが終わりました。<br><br>画面を切り替えるまでしばらくお待ち下さい。");
	}

	private void confirm(HttpExchange ex, Map<String, String> form) throws IOException {
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + UUID.randomUUID().toString().replace("-", "")
			+ "; expires=Thu, 01-Jan-2037 00:00:00 GMT; path=/");
		StringBuilder body = new StringBuilder("書き込み確認。<br>投稿確認のため Cookie を設定しました。<br>"
			+ "<form method=\"POST\" action=\"/test/bbs.cgi?guid=ON\">");
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (e.getKey().equals("submit")) continue;
			body.append("<input type=\"hidden\" name=\"").append(escape(e.getKey())).append("\" value=\"")
				.append(escape(e.getValue())).append("\">");
		}
		body.append("<input type=\"submit\" name=\"submit\" value=\"上記全てを承諾して書き込む\"></form>");
		sendHtml(ex, "書き込み確認", "cookie", body.toString());
	}

	private static void error(HttpExchange ex, String message) throws IOException {
		sendHtml(ex, "ＥＲＲＯＲ！", "error", "ＥＲＲＯＲ：" + message);
	}

	private static void sendHtml(HttpExchange ex, String title, String mark, String body) throws IOException {
		String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">"
			+ "<title>" + title + "</title></head>\n<!-- 2ch_X:" + mark + " -->\n<body>" + body + "</body></html>\n";
		send(ex, 200, "text/html; charset=Shift_JIS", html.getBytes(SJIS));
	}

	private static String cookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String pair : header.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE) && !kv[1].isEmpty()) return kv[1];
			}
		}
		return null;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], SJIS), kv.length > 1 ? URLDecoder.decode(kv[1], SJIS) : "");
		}
		return form;
	}

	private static Properties settings(File board) throws IOException {
		Properties p = new Properties();
		File file = new File(board, "SETTING.TXT");
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), SJIS)) {
				int eq = line.indexOf('=');
				if (eq > 0) p.setProperty(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		return p;
	}

	private static int countLines(File dat) throws IOException {
		return Files.readAllLines(dat.toPath(), SJIS).size();
	}

	/** Sets the count of the thread in subject.txt, and moves it to the top unless sage. */
	private static void bump(File subject, String key, int count, boolean top) throws IOException {
		List<String> lines = new ArrayList<>(Files.readAllLines(subject.toPath(), SJIS));
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.startsWith(key + ".dat<>")) {
				line = line.replaceFirst("\\(\\d+\\)\\s*$", "(" + count + ")");
				lines.remove(i);
				lines.add(top ? 0 : i, line);
				break;
			}
		}
		Files.write(subject.toPath(), (String.join("\n", lines) + "\n").getBytes(SJIS));
	}

	private static String id(String cookie, long now) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update((cookie + now / 86400000L).getBytes(StandardCharsets.US_ASCII));
			return Base64.getEncoder().encodeToString(md.digest()).substring(0, 8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- title search ----

	private void search(HttpExchange ex, String rawQuery) throws IOException {
		String q = "";
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.startsWith("q=")) q = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
			}
		}
		StringBuilder html = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
			+ "<title>スレッドタイトル検索</title></head><body><h1>スレッドタイトル検索</h1>"
			+ "<form method=\"GET\" action=\"http://is.2ch.net/\"><input type=\"text\" name=\"q\" value=\"" + escape(q)
			+ "\"><input type=\"submit\" value=\"検索\"></form><ul>");
		if (!q.isEmpty()) {
			File[] hosts = data.listFiles(File::isDirectory);
			for (File host : hosts == null ? new File[0] : hosts) {
				File[] boards = host.listFiles(File::isDirectory);
				for (File board : boards == null ? new File[0] : boards) {
					File subject = new File(board, "subject.txt");
					if (!subject.isFile()) continue;
					for (String line : Files.readAllLines(subject.toPath(), SJIS)) {
						Matcher m = Pattern.compile("(\\d+)\\.dat<>(.*?)\\s*\\((\\d+)\\)\\s*$").matcher(line);
						if (m.matches() && m.group(2).contains(q)) {
							String url = "http://" + host.getName() + "/test/read.cgi/" + board.getName() + "/" + m.group(1) + "/";
							html.append("<li><a href=\"").append(url).append("\">").append(m.group(2))
								.append("</a> (").append(m.group(3)).append(") ").append(host.getName()).append("</li>");
						}
					}
				}
			}
		}
		html.append("</ul></body></html>");
		send(ex, 200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- helpers ----

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String datDate(Date date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd(E) HH:mm:ss.SS", Locale.JAPAN);
		df.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return df.format(date);
	}

	private static SimpleDateFormat httpFormat() {
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df;
	}

	private static String httpDate(Date date) {
		return httpFormat().format(date);
	}

	private static long parseHttpDate(String text) {
		try {
			return httpFormat().parse(text).getTime();
		} catch (java.text.ParseException e) {
			return Long.MIN_VALUE;
		}
	}
}
