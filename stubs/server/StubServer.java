/*
 * StubServer: a stand-in for the site's server, which can't be had. It is not the site: it is a
 * small working replacement written from the app's callers, answering the endpoints the app's
 * jobs call from state held in memory, loaded from seed.json.
 * Plain Java 17 on the JDK's com.sun.net.httpserver; JSON by Json.java.
 *
 * Hosts, routed by the Host header: spaces.example (the site: neoapi/, api/auth, blacklist/,
 * crossdomain.xml, pages, images, files), upload.example ({pics,files,video,mp3}_upload/),
 * lp03.messenger.example (long poll /lp/<channel_id>), all mapped to 127.0.0.1 by
 * -Djdk.net.hosts.file=stubs/hosts. Listens on the address the hosts file gives spaces.example, plain HTTP and HTTPS.
 *
 * The HTTPS key (self-signed, one key for the hosts) and the trust store the app's JVM gets
 * with -Djavax.net.ssl.trustStore=target/stub-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit:
 *   keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=spaces.example" \
 *       -ext "SAN=dns:spaces.example,dns:www.spaces.example,dns:upload.example,dns:lp03.messenger.example,ip:127.0.0.1" \
 *       -keystore target/stub-server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
 *   keytool -exportcert -alias stub -keystore target/stub-server.p12 -storetype PKCS12 -storepass changeit \
 *       -rfc -file target/stub-server.crt
 *   keytool -importcert -noprompt -alias stub -file target/stub-server.crt \
 *       -keystore target/stub-trust.p12 -storetype PKCS12 -storepass changeit
 *
 * Alone: java -Djdk.net.hosts.file=stubs/hosts -cp <classes> stubserver.StubServer
 *     [seed.json] [httpPort=80] [httpsPort=443] [keyStore (none: HTTP only)] [password=changeit]
 * Property stubserver.lpWait: how long a long poll is held, in seconds (25).
 *
 * Conventions: POST (GET taken too), form-encoded or multipart; `method` picks the operation;
 * repeated keys (also key[] and key[n]) make sets; the session is the `sid` cookie (or param).
 * Every JSON answer has `code` (0 = ok) and `time`; failures that callers read from a failure
 * body come with HTTP 400. A contact's id is the peer's user id (ContactModel.toContact); the
 * sender's and the recipient's copies of a message share its id. Attachments of a message go
 * out as attaches_widget = {"attaches":[Attachment...]}, Attachment as in the upload answer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.Json.obj;

public final class StubServer {
	static final String SITE = "spaces.example", UPLOAD = "upload.example", LP = "lp03.messenger.example";
	static final String BASE = "http://" + SITE + "/", EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
	static final int PAGE = 30, BL_PAGE = 3, EVENTS_KEPT = 500;

	static final class User {
		int nid, mailTbNm, gender;
		String name, password, phone, email, avatar, channel;
		boolean system, blocked, external, online;
		long lastSeen, lentaSeen, evSeq;
		final Set<String> pushKeys = new LinkedHashSet<>();
		final Map<Integer, long[]> black = new LinkedHashMap<>(); // user nid -> {added, until or 0}
		final Map<Integer, Contact> contacts = new LinkedHashMap<>(); // by peer nid
		final List<Msg> msgs = new ArrayList<>();
		final List<Object[]> events = new ArrayList<>(); // {Long id, Map text}
		final List<String> pushes = new ArrayList<>();
	}

	static final class Contact { User peer; int type; } // type 0 main, 2 spam, 3 archive

	static final class Msg {
		int nid, hash;
		User peer;
		String text;
		long date;
		boolean received, notRead, fav, garbage;
		List<FileRec> atts;
	}

	static final class FileRec { int nid, type, dir; User owner; String name; byte[] data; }

	static final class Session { String sid, ck, rid; User user; }

	static final class Part { String name, filename, type; byte[] data; }

	/** An answer the caller reads from a failure body: HTTP 400 with {code, ...}. */
	@SuppressWarnings("serial")
	static final class Fail extends RuntimeException {
		final Map<String, Object> body;

		Fail(int code, Object... kv) {
			super(null, null, false, false);
			body = obj(kv);
			body.put("code", code);
		}
	}

	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<Integer, Object[]> dirs = new LinkedHashMap<>(); // nid -> {owner, name, type, parent}
	private final Map<Integer, FileRec> files = new LinkedHashMap<>();
	private final Map<String, String> restoreCodes = new HashMap<>(); // "type:address" -> code
	private final Map<String, Deque<Long>> failedLogins = new HashMap<>(); // login -> times of failed attempts
	static final int LOGIN_TRIES = 5, LOGIN_WINDOW = 600; // more failures within the window: code 7 (too often)
	private final Map<String, List<String>> outbox = new HashMap<>(); // address -> SMS and e-mails sent
	private final Set<String> offers = new LinkedHashSet<>(); // friend requests "from>to"
	private final List<Map<String, Object>> complaints = new ArrayList<>(), clicks = new ArrayList<>();
	private final List<Map<String, Object>> lenta = new ArrayList<>(), journal = new ArrayList<>();
	private Object stickers = List.of();
	private int nextMsg = 1000, nextFile = 5000, nextUser = 1000;
	private long etag = System.currentTimeMillis() * 1000;
	private final SecureRandom rnd = new SecureRandom();
	private final long lpWaitMs = Long.getLong("stubserver.lpWait", 25) * 1000;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;
	private boolean stopped;

	// ---------------------------------------------------------------- start, stop, accessors

	public static StubServer start(Path seed, int httpPort, int httpsPort, Path keyStore, char[] password) throws Exception {
		System.setProperty("java.awt.headless", "true");
		StubServer s = new StubServer();
		s.load(Files.readString(seed, UTF_8));
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		// listens where the hosts file (-Djdk.net.hosts.file) puts the site: 127.0.0.1 in stubs/hosts
		java.net.InetAddress ip = java.net.InetAddress.getByName(SITE);
		s.http = HttpServer.create(new InetSocketAddress(ip, httpPort), 64);
		if (keyStore != null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(keyStore)) { ks.load(in, password); }
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			s.https = HttpsServer.create(new InetSocketAddress(ip, httpsPort), 64);
			s.https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		}
		for (HttpServer h : new HttpServer[]{s.http, s.https}) {
			if (h == null) continue;
			h.createContext("/", s::handle);
			h.setExecutor(s.pool);
			h.start();
		}
		return s;
	}

	public void stop() {
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		http.stop(0);
		if (https != null) https.stop(0);
		pool.shutdownNow();
	}

	/** Queues a long-poll event (its `text` object, P5) for a user; `_e_tag` is added if absent. */
	@SuppressWarnings("unchecked")
	public synchronized void queueEvent(int userNid, String json) {
		event(users.get(userNid), (Map<String, Object>) Json.parse(json));
	}

	/** The owner's copy of the last message with the peer, as JSON, or null. */
	public synchronized String lastMessage(int ownerNid, int peerNid) {
		User o = users.get(ownerNid);
		Msg last = null;
		for (Msg m : o.msgs) if (m.peer.nid == peerNid) last = m;
		return last == null ? null : Json.write(msgJson(o, last, true));
	}

	/** The last SMS or e-mail text "sent" to a phone number or address, or null. */
	public synchronized String lastSent(String address) {
		List<String> l = outbox.get(address);
		return l == null ? null : l.get(l.size() - 1);
	}

	/** A user's registered push keys (registration ids). */
	public synchronized Set<String> pushKeys(int userNid) {
		return new LinkedHashSet<>(users.get(userNid).pushKeys);
	}

	/** Notification clicks confirmed through androidNotificationGo: {user, nid, time} each. */
	public synchronized List<Map<String, Object>> clicks() {
		return new ArrayList<>(clicks);
	}

	/** The GCM pushes (`text` extras, P1) sent to a user's registered push keys. */
	public synchronized List<String> pushes(int userNid) {
		return new ArrayList<>(users.get(userNid).pushes);
	}

	public static void main(String[] a) throws Exception {
		int hp = a.length > 1 ? Integer.parseInt(a[1]) : 80, sp = a.length > 2 ? Integer.parseInt(a[2]) : 443;
		Path ks = a.length > 3 ? Paths.get(a[3]) : null;
		start(Paths.get(a.length > 0 ? a[0] : "stubs/server/seed.json"), hp, sp, ks, (a.length > 4 ? a[4] : "changeit").toCharArray());
		System.out.println("stub server on 127.0.0.1:" + hp + (ks != null ? " and :" + sp + " (https)" : ""));
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- seed

	@SuppressWarnings("unchecked")
	private void load(String text) {
		Map<String, Object> seed = (Map<String, Object>) Json.parse(text);
		long now = now();
		for (Map<String, Object> m : maps(seed.get("users"))) {
			User u = new User();
			u.nid = num(m.get("nid"));
			u.name = (String) m.get("name");
			u.password = (String) m.get("password");
			u.phone = (String) m.get("phone");
			u.email = (String) m.get("email");
			u.avatar = (String) m.get("avatar");
			u.gender = num(m.get("gender"));
			u.system = m.get("system") == Boolean.TRUE;
			u.blocked = m.get("blocked") == Boolean.TRUE;
			u.online = m.get("online") == Boolean.TRUE;
			u.mailTbNm = m.containsKey("mailTbNm") ? num(m.get("mailTbNm")) : u.nid;
			u.channel = m.containsKey("channel_id") ? (String) m.get("channel_id") : "ch" + u.nid + hex(4);
			u.lastSeen = now - 3600L * (u.nid % 24);
			addUser(u);
		}
		for (Map<String, Object> m : maps(seed.get("dirs")))
			dirs.put(num(m.get("nid")), new Object[]{user(m, "owner"), m.get("name"), num(m.get("type")), num(m.get("parent"))});
		for (Map<String, Object> m : maps(seed.get("files"))) {
			String name = (String) m.get("name");
			int type = num(m.get("type"));
			file(num(m.get("nid")), user(m, "owner"), name, type, num(m.get("dir")), type == 7 ? image(name) : ("Файл " + name + "\n").getBytes(UTF_8));
		}
		for (Map<String, Object> m : maps(seed.get("messages"))) {
			List<FileRec> atts = new ArrayList<>();
			for (Object id : list(m.get("att"))) atts.add(files.get(num(id)));
			User from = user(m, "from"), to = user(m, "to");
			Msg[] pair = deliver(from, to, (String) m.get("text"), atts, now - num(m.get("ago")), 0);
			for (int k = 0; k < 2; k++) {
				String owner = (k == 0 ? from : to).name;
				pair[k].notRead = m.get("read") == Boolean.FALSE;
				pair[k].fav = owner.equals(m.get("fav"));
				pair[k].garbage = owner.equals(m.get("garbage"));
			}
		}
		for (Map<String, Object> m : maps(seed.get("contacts"))) contact(user(m, "owner"), user(m, "peer")).type = num(m.get("type"));
		for (Map<String, Object> m : maps(seed.get("blacklist"))) user(m, "owner").black.put(user(m, "user").nid, new long[]{now - 86400, 0});
		for (Map<String, Object> m : maps(seed.get("lenta"))) {
			m.put("date", now - num(m.remove("ago")));
			lenta.add(m);
		}
		for (Map<String, Object> m : maps(seed.get("journal"))) {
			m.put("owner", user(m, "owner").nid);
			m.putIfAbsent("event_id", m.get("id"));
			m.put("read", false);
			journal.add(m);
		}
		if (seed.get("stickers") != null) stickers = seed.get("stickers");
	}

	private User user(Map<String, Object> m, String key) {
		return byName((String) m.get(key));
	}

	private void addUser(User u) {
		users.put(u.nid, u);
		nextUser = Math.max(nextUser, u.nid + 1);
	}

	/** Stores a file; nid 0 takes the next free id. */
	private FileRec file(int nid, User owner, String name, int type, int dir, byte[] data) {
		FileRec f = new FileRec();
		f.nid = nid > 0 ? nid : nextFile;
		nextFile = Math.max(nextFile, f.nid + 1);
		f.owner = owner;
		f.name = name;
		f.type = type;
		f.dir = dir;
		f.data = data;
		files.put(f.nid, f);
		return f;
	}

	// ---------------------------------------------------------------- HTTP plumbing

	static final class Req {
		final HttpExchange ex;
		final String host, path;
		final Map<String, List<String>> p = new LinkedHashMap<>();
		final Map<String, Part> files = new LinkedHashMap<>();
		final Map<String, String> cookies = new HashMap<>();

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? SITE : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			path = ("/" + ex.getRequestURI().getPath()).replaceAll("/+", "/").replaceFirst("(.)/$", "$1");
			form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ct.startsWith("multipart/form-data")) multipart(body, ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			else form(new String(body, UTF_8));
			for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
				for (String kv : c.split(";")) {
					int e = kv.indexOf('=');
					if (e > 0) cookies.put(kv.substring(0, e).trim(), kv.substring(e + 1).trim());
				}
		}

		private void put(String k, String v) {
			p.computeIfAbsent(k.replaceFirst("\\[\\d*]$", ""), x -> new ArrayList<>()).add(v);
		}

		private void form(String q) {
			if (q != null && !q.isEmpty()) for (String kv : q.split("&")) {
				int e = kv.indexOf('=');
				if (!kv.isEmpty()) put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
			}
		}

		private static String dec(String s) {
			return URLDecoder.decode(s, UTF_8);
		}

		private void multipart(byte[] b, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(ISO_8859_1), next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
			for (int pos = indexOf(b, delim, 0); pos >= 0; ) {
				pos += delim.length;
				if (pos + 1 >= b.length || (b[pos] == '-' && b[pos + 1] == '-')) break;
				int he = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), pos + 2), end = he < 0 ? -1 : indexOf(b, next, he + 4);
				if (end < 0) break;
				Part part = new Part();
				part.data = Arrays.copyOfRange(b, he + 4, end);
				for (String line : new String(b, pos + 2, he - pos - 2, UTF_8).split("\r\n")) {
					String l = line.toLowerCase(Locale.ROOT);
					if (l.startsWith("content-type:")) part.type = line.substring(13).trim();
					if (!l.startsWith("content-disposition:")) continue;
					part.name = line.replaceFirst("(?i).*[; ]name=\"([^\"]*)\".*", "$1");
					if (l.contains("filename=")) part.filename = line.replaceFirst("(?i).*filename=\"([^\"]*)\".*", "$1");
				}
				if (part.filename != null) files.put(part.name, part);
				else put(part.name, new String(part.data, UTF_8));
				pos = end + 2;
			}
		}

		String s(String k) {
			List<String> l = p.get(k);
			return l == null ? null : l.get(0);
		}

		int i(String k, int d) {
			String v = s(k);
			return v != null && v.trim().matches("-?\\d{1,9}") ? Integer.parseInt(v.trim()) : d;
		}

		/** All values of a repeated key (comma lists too), as absolute ids. */
		List<Integer> ints(String k) {
			List<Integer> r = new ArrayList<>();
			for (String v : p.getOrDefault(k, List.of()))
				for (String x : v.split(",")) if (x.trim().matches("-?\\d{1,9}")) r.add(Math.abs(Integer.parseInt(x.trim())));
			return r;
		}
	}

	static int indexOf(byte[] b, byte[] t, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - t.length; i++) {
			for (int j = 0; j < t.length; j++) if (b[i + j] != t[j]) continue outer;
			return i;
		}
		return -1;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			if (r.host.equals(LP) && r.path.startsWith("/lp/")) longPoll(r);
			else if (r.host.equals(UPLOAD) && r.path.matches("/(pics|files|video|mp3)_upload")) json(ex, guard(() -> upload(r)));
			else if (r.host.equals(LP) || r.host.equals(UPLOAD)) send(ex, 404, "text/plain", "no such path".getBytes());
			else site(r);
		} catch (Throwable t) {
			t.printStackTrace();
			send(ex, 500, "application/json", Json.write(obj("code", 6, "message", String.valueOf(t))).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	interface Call { Map<String, Object> run(); }

	/** Runs a call on the state lock; a Fail becomes its body, marked for HTTP 400. */
	private Map<String, Object> guard(Call c) {
		synchronized (this) {
			try {
				return c.run();
			} catch (Fail f) {
				f.body.put("__", 400);
				return f.body;
			}
		}
	}

	private void json(HttpExchange ex, Map<String, Object> body) throws IOException {
		Object st = body.remove("__");
		body.putIfAbsent("code", 0);
		body.put("time", now());
		send(ex, st != null ? (Integer) st : 200, "application/json; charset=utf-8", Json.write(body).getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	private void site(Req r) throws IOException {
		String path = r.path;
		if (path.startsWith("/neoapi/") || path.equals("/api/auth")) {
			json(r.ex, guard(() -> api(r, path.replaceFirst("^/(neo)?api/", ""), String.valueOf(r.s("method")))));
		} else if (path.equals("/blacklist")) {
			json(r.ex, guard(() -> blacklist(r)));
		} else if (path.equals("/crossdomain.xml")) {
			send(r.ex, 200, "text/xml", ("<?xml version=\"1.0\"?>\n<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\n"
					+ "<cross-domain-policy>\n  <allow-access-from domain=\"*." + SITE + "\"/>\n</cross-domain-policy>\n").getBytes(UTF_8));
		} else if (path.matches("/[fp]/\\d+.*")) { // a stored file /f/<nid>/<name>, its preview /p/<nid>.W.H.jpg
			FileRec f;
			synchronized (this) { f = files.get(Integer.parseInt(path.replaceFirst("^/./(\\d+).*", "$1"))); }
			boolean prev = path.startsWith("/p/");
			if (f == null) send(r.ex, 404, "text/plain", "no such file".getBytes());
			else send(r.ex, 200, mime(prev ? path : f.name), prev && f.type != 7 ? image(path) : f.data);
		} else if (path.matches(".*\\.(png|gif|jpe?g|webp|bmp)$")) {
			send(r.ex, 200, mime(path), image(path));
		} else if ("POST".equals(r.ex.getRequestMethod()) && !r.files.isEmpty()) {
			json(r.ex, guard(() -> pageUpload(r)));
		} else page(r);
	}

	/** Site pages (what the WebView loads): a plain page calling the app's prompt bridge. */
	private void page(Req r) throws IOException {
		int nid = 0;
		synchronized (this) {
			Session s = session(r);
			if (s != null) {
				nid = s.user.nid;
				if (r.path.startsWith("/lenta")) s.user.lentaSeen = now();
				if (r.path.startsWith("/journal")) for (Map<String, Object> j : journal) if (num(j.get("owner")) == nid) j.put("read", true);
			}
		}
		String t = r.path.equals("/") ? "Spaces" : r.path.substring(1);
		send(r.ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h1>" + t
				+ "</h1><script>try{prompt('init','{\"nid\":" + nid + "}');}catch(e){}</script></body></html>").getBytes(UTF_8));
	}

	// ---------------------------------------------------------------- API

	private Session session(Req r) {
		Session s = sessions.get(r.cookies.getOrDefault("sid", String.valueOf(r.s("sid"))));
		if (s != null) s.user.lastSeen = now();
		return s;
	}

	/** The signed-in user; 1001 without a session, 8 when a CK is sent and is not the session's. */
	private User me(Req r) {
		Session s = session(r);
		if (s == null) throw new Fail(1001);
		if (r.s("CK") != null && !r.s("CK").equals(s.ck)) throw new Fail(8);
		return s.user;
	}

	private User peer(Req r, String key) {
		return users.get(Math.abs(r.i(key, 0)));
	}

	private Map<String, Object> api(Req r, String section, String method) {
		switch (section + "#" + method) {
			case "session#login": return login(r);
			case "session#check": {
				String sid = r.cookies.getOrDefault("sid", r.s("sid"));
				Session s = sid == null || sid.isEmpty() ? null : sessions.get(sid);
				if (s == null) return obj("code", sid == null || sid.isEmpty() ? 1001 : 1004);
				s.user.lastSeen = now();
				return obj("code", 0, "attributes", attrs(s));
			}
			case "session#logout": {
				String sid = r.cookies.getOrDefault("sid", r.s("sid"));
				if (sid == null || sid.isEmpty()) return obj("code", 1001); // nothing to log out of; an ended session is ok
				Session s = session(r);
				if (s != null) {
					sessions.remove(s.sid);
					s.user.pushKeys.removeAll(Arrays.asList(r.s("rid"), s.rid));
				}
				return obj();
			}
			case "session#addGCMKey":
			case "auth#addGCMKey": {
				Session s = session(r);
				if (s == null) return obj("code", 1001);
				if (r.s("rid") != null && !r.s("rid").isEmpty()) s.user.pushKeys.add(s.rid = r.s("rid"));
				return obj();
			}
			case "auth#removeGCMKey": me(r).pushKeys.remove(String.valueOf(r.s("rid"))); return obj();
			case "common#getTopCounts": {
				User u = me(r);
				int j = 0, l = 0;
				for (Map<String, Object> x : journal) if (num(x.get("owner")) == u.nid && x.get("read") != Boolean.TRUE) j++;
				for (Map<String, Object> x : lenta) if (num(x.get("date")) > u.lentaSeen) l++;
				return obj("code", 0, "1", j, "2", l, "3", mailCount(u));
			}
			case "common#androidNotificationGo": {
				Session s = session(r);
				clicks.add(obj("user", s == null ? 0 : s.user.nid, "nid", r.i("Nid", 0), "time", now()));
				return obj();
			}
			case "common#getOAuthLinks":
				return obj("urls", obj("vk_login_URL", BASE + "oauth/vk/", "ok_login_URL", BASE + "oauth/ok/",
						"mail_ru_login_URL", BASE + "oauth/mailru/", "facebook_login_URL", BASE + "oauth/fb/"));
			case "common#getStickers": return obj("categories", stickers);
			case "mail#getContacts": return getContacts(r);
			case "mail#getContactsByIds": {
				User u = me(r);
				int list = r.i("List", 0);
				Map<String, Object> m = new LinkedHashMap<>();
				for (int id : r.ints("CoNtacts")) {
					Contact c = u.contacts.get(id);
					m.put(String.valueOf(id), c != null && inFolder(u, c, list) ? contactJson(u, c.peer, list) : null);
				}
				return obj("contacts", m);
			}
			case "mail#getSectionsCounters": {
				User u = me(r);
				int[] n = new int[5];
				for (Contact c : u.contacts.values()) for (int l = 0; l < 5; l++) if (inFolder(u, c, l)) n[l]++;
				return obj("main_cnt", n[0], "favorite_cnt", n[1], "spam_cnt", n[2], "archive_cnt", n[3], "garbage_cnt", n[4]);
			}
			case "mail#getMessages": {
				User u = me(r), peer = peer(r, "Contact");
				if (peer == null || peer == u) throw new Fail(2001);
				int list = r.i("List", 0), lim = r.i("L", PAGE), off = r.i("O", 0);
				List<Msg> ms = folderMsgs(u, peer, list);
				List<Msg> page = new ArrayList<>(ms.subList(Math.max(0, ms.size() - off - lim), Math.max(0, ms.size() - off)));
				if (r.i("Inv", 0) != 1) Collections.reverse(page); // Inv=1: oldest first
				List<Object> out = new ArrayList<>();
				for (Msg m : page) out.add(msgJson(u, m, false));
				return obj("contact_info", contactJson(u, peer, list), "messages", out);
			}
			case "mail#getMessagesByIds": { // Con=1: full messages and the contact; else previews (push)
				User u = me(r), peer = peer(r, "Contact");
				if (peer == null) throw new Fail(2001);
				Map<String, Object> full = new LinkedHashMap<>(), prev = new LinkedHashMap<>();
				for (Msg m : find(u, peer, r.ints("MeSsages"))) {
					if (r.i("Read", 0) == 1 && m.received) m.notRead = false;
					full.put(String.valueOf(m.nid), msgJson(u, m, true));
					Map<String, Object> p = obj("contact", obj("name", peer.name, "nid", peer.nid), "text", m.text);
					if (m.text.isEmpty() && !m.atts.isEmpty()) p.put("only_attaches", 1);
					prev.put(String.valueOf(m.nid), p);
				}
				Contact c = u.contacts.get(peer.nid);
				return r.i("Con", 0) == 1 ? obj("messages", full, "contact", contactJson(u, peer, c == null ? 0 : c.type)) : obj("messages_preview", prev);
			}
			case "mail#sendMessage": return sendMessage(r);
			case "mail#typing": {
				User u = me(r), peer = peer(r, "contact");
				if (peer != null && peer != u) event(peer, obj("act", 24, "contact_id", u.nid));
				return obj();
			}
			case "mail#markContactsAsRead": {
				User u = me(r);
				for (int id : r.ints("contacts")) {
					User peer = users.get(id);
					if (peer == null) continue;
					for (Msg m : u.msgs) if (m.peer == peer && m.received) m.notRead = false;
					for (Msg m : peer.msgs) if (m.peer == u && !m.received) m.notRead = false;
					event(peer, obj("act", 2, "data", obj("nid", u.nid)));
				}
				return obj();
			}
			case "mail#favMessages":
			case "mail#swapMessages": {
				User u = me(r);
				boolean fav = method.equals("favMessages"), on = r.i(fav ? "Fav" : "Garbage", 0) == 1;
				List<Msg> ms = find(u, peer(r, "Contact"), r.ints("MeSsages"));
				if (ms.isEmpty()) throw new Fail(2007);
				for (Msg m : ms) {
					if (fav) m.fav = on;
					else m.garbage = on;
					event(u, obj("act", fav ? 9 : 10, "data", with(msgJson(u, m, true), fav ? "fav" : "garbage", on ? 1 : 0)));
				}
				return obj();
			}
			case "mail#swapContacts":
			case "mail#spamContacts":
			case "mail#archiveContacts":
			case "mail#eraseContacts": {
				User u = me(r);
				for (int id : r.ints("CoNtacts")) {
					Contact c = u.contacts.get(id);
					if (c == null) continue;
					if (method.equals("swapContacts")) {
						boolean g = r.i("Garbage", 0) == 1;
						for (Msg m : u.msgs) if (m.peer == c.peer) m.garbage = g;
						event(u, obj("act", 4, "data", with(contactJson(u, c.peer, c.type), "garbage", g ? 1 : 0)));
					} else if (method.equals("eraseContacts")) {
						u.msgs.removeIf(m -> m.peer == c.peer && m.garbage);
						if (u.msgs.stream().noneMatch(m -> m.peer == c.peer)) u.contacts.remove(id);
						event(u, obj("act", 5, "data", obj("nid", id)));
					} else {
						boolean spam = method.equals("spamContacts"), on = r.i(spam ? "Spam" : "Archive", 0) == 1;
						c.type = on ? (spam ? 2 : 3) : 0;
						event(u, obj("act", spam ? 7 : 6, "data", with(contactJson(u, c.peer, c.type), spam ? "spam" : "archive", on ? 1 : 0)));
					}
				}
				return obj();
			}
			case "mail#clearGarbage": {
				User u = me(r);
				u.msgs.removeIf(m -> m.garbage);
				u.contacts.values().removeIf(c -> u.msgs.stream().noneMatch(m -> m.peer == c.peer));
				event(u, obj("act", 8));
				return obj();
			}
			case "mail#getRawText": {
				User u = me(r);
				Map<String, Object> t = new LinkedHashMap<>();
				for (Msg m : find(u, peer(r, "Contact"), r.ints("MeSsages"))) t.put(String.valueOf(m.nid), m.text);
				return obj("text", t);
			}
			case "mail#findContact": {
				User u = me(r), peer = peer(r, "User_id");
				if (peer == null) throw new Fail(3);
				Contact c = u.contacts.get(peer.nid);
				if (c == null) throw new Fail(2001, "name", peer.name, "user_id", peer.nid);
				return obj("code", 0, "contact", contactJson(u, peer, c.type));
			}
			case "mysite#getUser": {
				User p = byName(r.s("user"));
				return p == null || p.external ? obj("code", 3) : obj("code", 0, "user_id", p.nid, "name", p.name, "avatar", avatar(p));
			}
			case "users#isOnline": {
				me(r);
				Map<String, Object> st = new LinkedHashMap<>();
				for (int id : r.ints("UsErs")) {
					User x = users.get(id);
					if (x != null) st.put(String.valueOf(id), obj("is_online", online(x) ? 1 : 0, "last_time", x.lastSeen));
				}
				return obj("code", 0, "status", st);
			}
			case "reg#new": return register(r);
			case "reg#restore_request": return restoreRequest(r);
			case "reg#restore_confirm": return restoreConfirm(r);
			case "friends#offer": {
				User u = me(r), p = r.s("user") != null ? byName(r.s("user")) : peer(r, "Contact");
				if (p == null || p.external || p.system) throw new Fail(3);
				if (p == u) throw new Fail(21);
				if (p.black.containsKey(u.nid)) throw new Fail(4005);
				if (!offers.add(u.nid + ">" + p.nid)) throw new Fail(4003);
				return obj();
			}
			case "lenta#getObjectForNotification": {
				me(r);
				if (lenta.isEmpty()) return obj("code", 0, "objects", List.of(), "url", BASE + "lenta/");
				Map<String, Object> l = lenta.get(lenta.size() - 1);
				return obj("code", 0, "objects", List.of(obj("header", l.get("header"), "body", l.get("body"), "image", l.get("image"))),
						"url", l.getOrDefault("url", BASE + "lenta/"));
			}
			case "journal#getRecordsWidgetsByIds": {
				User u = me(r);
				Map<String, Object> w = new LinkedHashMap<>();
				for (int id : r.ints("RiDs"))
					for (Map<String, Object> j : journal)
						if (num(j.get("id")) == id && num(j.get("owner")) == u.nid)
							w.put(String.valueOf(id), obj("name", j.get("name"), "message", j.get("message"), "event_id", j.get("event_id"),
									"header", j.get("header"), "link", j.get("link")));
				return obj("widgets", w);
			}
			case "files#select": return select(r);
			default: return obj("code", 2);
		}
	}

	/** Sign-in: the login is a nick, a phone or an e-mail; after LOGIN_TRIES failures within LOGIN_WINDOW seconds, 7. */
	private Map<String, Object> login(Req r) {
		String login = String.valueOf(r.s("login")).trim(), pw = r.s("password"), phone = login.replaceAll("[^0-9]", "");
		if (login.isEmpty() || login.equals("null") || pw == null || pw.isEmpty()) return obj("code", 1002);
		Deque<Long> fails = failedLogins.computeIfAbsent(login.toLowerCase(Locale.ROOT), k -> new ArrayDeque<>());
		while (!fails.isEmpty() && fails.peekFirst() < now() - LOGIN_WINDOW) fails.pollFirst();
		if (fails.size() >= LOGIN_TRIES) return obj("code", 7);
		User found = null;
		for (User u : users.values())
			if (pw.equals(u.password) && (login.equalsIgnoreCase(u.name) || login.equalsIgnoreCase(u.email) || (!phone.isEmpty() && phone.equals(u.phone))))
				found = u;
		if (found == null) {
			fails.addLast(now());
			return obj("code", 1003);
		}
		if (found.blocked) return obj("code", 25);
		Session s = new Session();
		s.sid = hex(16);
		s.ck = hex(8);
		s.user = found;
		found.lastSeen = now();
		if (r.s("rid") != null && !r.s("rid").isEmpty()) found.pushKeys.add(s.rid = r.s("rid"));
		sessions.put(s.sid, s);
		return obj("code", 0, "attributes", attrs(s));
	}

	private Map<String, Object> getContacts(Req r) {
		User u = me(r);
		String q = r.s("q") == null ? null : r.s("q").toLowerCase(Locale.ROOT);
		boolean any = r.s("List") == null; // the new-contact suggestions: every folder but the garbage
		int list = r.i("List", 0), lim = r.i("L", PAGE), off = r.i("O", 0);
		List<Contact> cs = new ArrayList<>();
		for (Contact c : u.contacts.values())
			if (inFolder(u, c, any ? c.type : list) && (q == null || c.peer.name.toLowerCase(Locale.ROOT).contains(q))) cs.add(c);
		cs.sort(Comparator.comparingLong(c -> -mtime(u, c.peer, any ? c.type : list)));
		List<Object> out = new ArrayList<>();
		for (Contact c : cs.subList(Math.min(off, cs.size()), Math.min(off + lim, cs.size()))) out.add(contactJson(u, c.peer, any ? c.type : list));
		return obj("code", 0, "contacts", out);
	}

	/** Sending mail: `user` (a nick, or an outside e-mail address) or `Contact`; queues act 1 for the peer. */
	private Map<String, Object> sendMessage(Req r) {
		User u = me(r), to;
		String addr = r.s("user") == null ? null : r.s("user").trim();
		to = addr != null ? byName(addr) : peer(r, "Contact");
		if (to == null && addr != null && addr.matches(EMAIL)) {
			to = new User();
			to.nid = nextUser;
			to.name = to.email = addr;
			to.external = true;
			addUser(to);
		}
		if (to == null) return obj("code", 3);
		if (to == u) return obj("code", 21);
		String text = r.s("texttT") == null ? "" : r.s("texttT");
		List<FileRec> atts = new ArrayList<>();
		for (String a : r.p.getOrDefault("atT", List.of())) {
			FileRec f = files.get(a.matches("\\d{1,9}_.*") ? Integer.parseInt(a.replaceFirst("_.*", "")) : 0);
			if (f == null || f.owner != u) return obj("code", 9002);
			atts.add(f);
		}
		if (text.trim().isEmpty() && atts.isEmpty()) return obj("code", 5);
		if (text.length() > 20000) return obj("code", 16);
		Map<String, Object> cwe = cwe(u, to);
		if (cwe != null) return obj("code", 2009, "can_write_error", cwe, "message", cwe.get("message"));
		Msg[] pair = deliver(u, to, text, atts, now(), r.i("hash", 0));
		if (to.external) {
			// No e-mail goes out to the outside address. The line "<sender name>: <text>" is only
			// appended to outbox under that address, where lastSent reads it back.
			outbox.computeIfAbsent(to.email, k -> new ArrayList<>()).add(u.name + ": " + text);
		} else {
			Map<String, Object> data = msgJson(to, pair[1], true);
			event(to, obj("act", 1, "data", data));
			event(to, obj("act", 21, "type", 3, "cnt", mailCount(to)));
			// No push reaches GCM or any device. The payload is only appended to the recipient's
			// pushes list, where pushes() returns it, and only when the recipient has at least one
			// registered key.
			if (!to.pushKeys.isEmpty()) to.pushes.add(Json.write(obj("act", 1, "_e_tag", ++etag, "data", Json.write(data))));
		}
		if (sessions.values().stream().filter(s -> s.user == u).count() > 1) event(u, obj("act", 18, "data", msgJson(u, pair[0], true)));
		return obj("code", 0, "message", msgJson(u, pair[0], true), "contact", contactJson(u, to, u.contacts.get(to.nid).type));
	}

	/** Stores a message on both sides: {sender's copy, recipient's copy (null for an outside address)}. */
	private Msg[] deliver(User from, User to, String text, List<FileRec> atts, long date, int hash) {
		Msg[] pair = new Msg[2];
		int nid = nextMsg++;
		for (int k = 0; k < 2; k++) {
			User owner = k == 0 ? from : to;
			if (owner.external) continue;
			Msg m = pair[k] = new Msg();
			m.nid = nid;
			m.peer = k == 0 ? to : from;
			m.text = text == null ? "" : text;
			m.date = date;
			m.received = k == 1;
			m.notRead = true;
			m.hash = k == 0 ? hash : 0;
			m.atts = atts;
			owner.msgs.add(m);
			Contact c = contact(owner, m.peer);
			if (c.type == 3) c.type = 0; // a new message takes the conversation out of the archive
		}
		return pair;
	}

	private Contact contact(User owner, User peer) {
		return owner.contacts.computeIfAbsent(peer.nid, k -> {
			Contact c = new Contact();
			c.peer = peer;
			return c;
		});
	}

	// ---------------------------------------------------------------- registration, restore

	/** Registration: a new account on a phone or an e-mail; the password goes out as "Parol: <pw>". */
	private Map<String, Object> register(Req r) {
		String c = String.valueOf(r.s("contact")).trim();
		boolean phone = c.matches("\\+?[0-9][0-9 ()-]{9,19}");
		if (phone) c = c.replaceAll("[^0-9]", "");
		else if (!c.matches(EMAIL)) return obj("code", 3001);
		if (!withContact(phone ? "phone" : "email", c).isEmpty()) return obj("code", 3003);
		User u = new User();
		u.nid = u.mailTbNm = nextUser;
		u.name = "user" + u.nid;
		u.password = String.valueOf(100000 + rnd.nextInt(900000));
		if (phone) u.phone = c;
		else u.email = c;
		u.channel = "ch" + u.nid + hex(4);
		addUser(u);
		// The new password is not sent by SMS or e-mail. "Parol: <pw>" is only appended to outbox
		// under the cleaned phone number or the address, for lastSent to return.
		outbox.computeIfAbsent(c, k -> new ArrayList<>()).add("Parol: " + u.password);
		return obj("code", 0, "reg_type", phone ? 1 : 2);
	}

	/** Nick restore: the code goes out as "Kod: <code>"; a nick with a phone and an e-mail needs `type` (3007). */
	private Map<String, Object> restoreRequest(Req r) {
		String c = String.valueOf(r.s("contact")).trim(), type = r.s("type"), addr;
		User nick = byName(c);
		if (nick != null && !nick.external && !nick.system) {
			if (type == null && nick.phone != null && nick.email != null) return obj("code", 3007);
			if (type == null) type = nick.phone != null ? "phone" : "email";
			addr = type.equals("phone") ? nick.phone : nick.email;
			if (addr == null) return obj("code", 19);
		} else {
			nick = null;
			type = c.contains("@") ? "email" : "phone";
			addr = c.contains("@") ? c : c.replaceAll("[^0-9]", "");
			if (withContact(type, addr).isEmpty()) return obj("code", 3001);
		}
		String code = String.valueOf(100000 + rnd.nextInt(900000));
		restoreCodes.put(type + ":" + addr, code);
		// The restore code is not sent either. "Kod: <code>" is only kept in outbox under the
		// chosen phone or address, and lastSent hands it back.
		outbox.computeIfAbsent(addr, k -> new ArrayList<>()).add("Kod: " + code);
		return nick != null ? obj("code", 0, "type", type, "name", nick.name) : obj("code", 0, "type", type, "contact", addr);
	}

	/** Password restore: the named account, or every account on the phone or address, gets a new password. */
	private Map<String, Object> restoreConfirm(Req r) {
		String type = String.valueOf(r.s("type")), addr = r.s("contact");
		User nick = byName(r.s("name"));
		if (nick != null) addr = type.equals("phone") ? nick.phone : nick.email;
		if (addr == null || !String.valueOf(r.s("code")).trim().equals(restoreCodes.get(type + ":" + addr))) return obj("code", 3008);
		restoreCodes.remove(type + ":" + addr);
		List<Object> ok = new ArrayList<>(), blocked = new ArrayList<>();
		for (User u : nick != null ? List.of(nick) : withContact(type, addr))
			if (u.blocked) blocked.add(obj("name", u.name));
			else ok.add(obj("name", u.name, "password", u.password = hex(4)));
		return obj("code", 0, "users_list", ok, "blocked_users_list", blocked);
	}

	private List<User> withContact(String type, String addr) {
		List<User> l = new ArrayList<>();
		for (User u : users.values())
			if (!u.external && addr != null && (type.equals("phone") ? addr.equals(u.phone) : addr.equalsIgnoreCase(u.email))) l.add(u);
		return l;
	}

	// ---------------------------------------------------------------- files, upload, black list

	/** My files: folders (on page 1) and files of type Ft in folder Dir (0 = root), pages of 30 from P=1. */
	private Map<String, Object> select(Req r) {
		User u = me(r);
		int ft = r.i("Ft", 7), dir = r.i("Dir", 0), page = Math.max(1, r.i("P", 1));
		if (dir != 0 && dirs.get(dir) == null) throw new Fail(9002);
		if (dir != 0 && dirs.get(dir)[0] != u) throw new Fail(9001);
		List<Object> ds = new ArrayList<>(), fs = new ArrayList<>();
		if (page == 1) dirs.forEach((nid, d) -> {
			if (d[0] != u || (int) d[2] != ft || (int) d[3] != dir) return;
			long n = files.values().stream().filter(f -> f.dir == nid).count();
			ds.add(obj("nid", nid, "count", n, "icon", ft, "name", d[1], "show_icon", false, "uri", BASE + "files/dir/" + nid + "/", "subtitle",
					n + " файл.", "icon_url", BASE + "i/dir/" + ft + ".png", "needPassword", false, "access_settings", obj("mode", 0), "mode", 0));
		});
		List<FileRec> all = new ArrayList<>();
		for (FileRec f : files.values()) if (f.owner == u && f.type == ft && f.dir == dir) all.add(f);
		for (FileRec f : all.subList(Math.min((page - 1) * PAGE, all.size()), Math.min(page * PAGE, all.size())))
			fs.add(obj("preview", obj("previewURL", preview(f, 129), "URL", fullLink(f), "extType", ext(f.name), "downloadLink", fullLink(f)),
					"nid", f.nid, "filename", f.name, "URL", BASE + "files/view/" + f.nid + "/", "adult", false, "ratio", 1.0, "blocked", false,
					"commentsCnt", 0, "downloadsCnt", 0, "sharesCnt", 0, "previewURL", preview(f, 129), "fileext", ext(f.name), "type", f.type,
					"weight", Math.max(1, f.data.length / 1024) + " КБ"));
		return obj("code", 0, "select_widget", obj("listingW", obj("dirs", ds, "files", fs)), "filesCnt", all.size());
	}

	/** Upload: `sig` is the CRC32 of "<tm>-<user id>-spaces.example" (hex or decimal). */
	private Map<String, Object> upload(Req r) {
		Session s = r.s("sid") != null ? sessions.get(r.s("sid")) : session(r);
		if (s == null || s.user.nid != r.i("user_id", -1)) throw new Fail(1001);
		CRC32 crc = new CRC32();
		crc.update((r.s("tm") + "-" + s.user.nid + "-" + SITE).getBytes(UTF_8));
		String sig = String.valueOf(r.s("sig")).toLowerCase(Locale.ROOT);
		if (!sig.equals(Long.toHexString(crc.getValue())) && !sig.equals(String.format("%08x", crc.getValue())) && !sig.equals(String.valueOf(crc.getValue())))
			throw new Fail(12);
		Part p = r.files.get("myFile");
		if (p == null || p.data.length == 0) throw new Fail(9006);
		int dir = r.i("dir", 0), type = r.path.startsWith("/pics") ? 7 : r.path.startsWith("/mp3") ? 6 : r.path.startsWith("/video") ? 25 : 5;
		String name = p.filename.replaceFirst(".*[/\\\\]", "");
		FileRec f = file(0, s.user, name.isEmpty() ? "file" + nextFile : name, type, dirs.containsKey(dir) && dirs.get(dir)[0] == s.user ? dir : 0, p.data);
		return obj("code", 0, "data", attach(f));
	}

	/** Page upload: a page-given upload target; stores the files and echoes what came. */
	private Map<String, Object> pageUpload(Req r) {
		Session s = session(r);
		List<Object> got = new ArrayList<>();
		for (Part p : r.files.values()) {
			FileRec f = file(0, s == null ? null : s.user, p.filename, String.valueOf(p.type).startsWith("image/") ? 7 : 5, 0, p.data);
			got.add(obj("field", p.name, "name", p.filename, "size", p.data.length, "id", f.nid, "link", fullLink(f)));
		}
		Map<String, Object> params = new LinkedHashMap<>();
		r.p.forEach((k, v) -> params.put(k, v.size() == 1 ? v.get(0) : v));
		return obj("code", 0, "files", got, "params", params);
	}

	/** Black list: GET blacklist/?P=n lists; POST with r=blacklist/add_form or blacklist/delete in the query. */
	private Map<String, Object> blacklist(Req r) {
		Session s = session(r);
		if (s == null) throw new Fail(1001);
		User u = s.user, x = byName(r.s("user"));
		long now = now();
		u.black.values().removeIf(b -> b[1] != 0 && b[1] < now);
		String act = String.valueOf(r.s("r"));
		if (!"POST".equals(r.ex.getRequestMethod())) return obj("code", 0, "list_widget", blackPage(u, r.i("P", 1)));
		if (!s.ck.equals(r.s("CK"))) return obj("code", 8, "list_widget", blackPage(u, 1));
		if (act.equals("blacklist/delete")) {
			if (x != null) u.black.remove(x.nid);
			return obj("code", 0);
		}
		if (!act.equals("blacklist/add_form")) throw new Fail(12);
		if (x == null || x == u || x.system) return obj("code", x == u ? 21 : 3, "del_link", null, "list_widget", blackPage(u, 1));
		int hours = r.i("Ban_time", 0);
		u.black.put(x.nid, new long[]{now, hours > 0 ? now + hours * 3600L : 0});
		if (r.i("Complain", 0) == 1) complaints.add(obj("from", u.nid, "user", x.nid, "Ot", r.i("Ot", 0), "Oid", r.i("Oid", 0), "comment", r.s("user_comment")));
		return obj("code", 0, "del_link", BASE + "blacklist/?r=blacklist/delete&user=" + x.name, "list_widget", blackPage(u, 1));
	}

	private Map<String, Object> blackPage(User u, int page) {
		List<Map.Entry<Integer, long[]>> all = new ArrayList<>(u.black.entrySet());
		int last = Math.max(1, (all.size() + BL_PAGE - 1) / BL_PAGE);
		page = Math.max(1, page);
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT);
		List<Object> items = new ArrayList<>();
		for (Map.Entry<Integer, long[]> e : all.subList(Math.min((page - 1) * BL_PAGE, all.size()), Math.min(page * BL_PAGE, all.size()))) {
			User x = users.get(e.getKey());
			long until = e.getValue()[1];
			items.add(obj("text", obj("text", "HASH(" + Integer.toHexString(x.name.hashCode()) + ") " + x.name,
					"right_text", until == 0 ? "навсегда" : "до " + df.format(new Date(until * 1000)))));
		}
		return obj("items", items, "pagination", last > 1 ? obj("url", BASE + "blacklist/", "page_param", "P", "current_page", page, "last_page", last) : null);
	}

	// ---------------------------------------------------------------- long poll

	/**
	 * The long-poll channel, in the wire format of the app's network/LongPolling: GET /lp/<channel_id> without a
	 * cursor answers at once {"id":L,"messages":[]}, L the newest event id (0 if none), so older
	 * events are not replayed; GET /lp/<channel_id>?id=L answers the events after L, oldest first,
	 * {"id":L2,"messages":[{"id":N,"text":{act,_e_tag,...}}]} (L2 the last id listed, L if none),
	 * holding the request until there is one or stubserver.lpWait seconds have passed.
	 */
	private void longPoll(Req r) throws IOException {
		String channel = r.path.substring(4);
		long since = r.s("id") == null ? -1 : Long.parseLong(r.s("id").trim());
		Map<String, Object> out;
		synchronized (this) {
			User u = null;
			for (User x : users.values()) if (channel.equals(x.channel)) u = x;
			if (u == null) {
				send(r.ex, 404, "application/json", Json.write(obj("code", 1001)).getBytes(UTF_8));
				return;
			}
			long deadline = System.currentTimeMillis() + lpWaitMs;
			List<Map<String, Object>> msgs = new ArrayList<>();
			while (since >= 0 && !stopped) {
				for (Object[] e : u.events) if ((Long) e[0] > since) msgs.add(obj("id", e[0], "text", e[1]));
				long left = deadline - System.currentTimeMillis();
				if (!msgs.isEmpty() || left <= 0) break;
				try {
					wait(left);
				} catch (InterruptedException ie) {
					break;
				}
			}
			u.lastSeen = now();
			out = obj("id", since < 0 ? u.evSeq : msgs.isEmpty() ? since : msgs.get(msgs.size() - 1).get("id"), "messages", msgs);
		}
		send(r.ex, 200, "application/json; charset=utf-8", Json.write(out).getBytes(UTF_8));
	}

	private void event(User u, Map<String, Object> text) {
		if (u == null || u.external) return;
		text.putIfAbsent("_e_tag", ++etag);
		u.events.add(new Object[]{++u.evSeq, text});
		if (u.events.size() > EVENTS_KEPT) u.events.remove(0);
		notifyAll();
	}

	// ---------------------------------------------------------------- JSON shapes

	private Map<String, Object> attrs(Session s) {
		User u = s.user;
		return with(peerJson(u), "is_online", true, "sid", s.sid, "CK", s.ck, "mailTbNm", u.mailTbNm, "channel_id", u.channel,
				"phone", u.phone == null ? "" : u.phone);
	}

	private Map<String, Object> peerJson(User p) {
		String g = p.gender == 1 ? "woman" : "man";
		return obj("nid", p.nid, "name", p.name, "avatar", obj("previewURL", avatar(p)), "user_id", p.nid, "is_online", online(p),
				"on_img", g + "_on.gif", "off_img", g + "_off.gif", "gender", p.gender, "system", p.system, "external", p.external,
				"blocked", p.blocked, "last_time", p.lastSeen, "text_addr", p.name, "talk", 0);
	}

	private Map<String, Object> contactJson(User owner, User peer, int list) {
		Contact c = owner.contacts.get(peer.nid);
		int[] n = counts(owner, peer);
		List<Msg> ms = folderMsgs(owner, peer, list);
		return with(peerJson(peer), "fav_cnt", n[3], "in_cnt", n[0], "out_cnt", n[1], "new_cnt", n[2],
				"last_message_widget", ms.isEmpty() ? null : msgJson(owner, ms.get(ms.size() - 1), false),
				"_new", c == null, "_outside", false, "updated", mtime(owner, peer, list), "list", list, "sync", false,
				"mtime", mtime(owner, peer, list), "contact_type", c == null ? 0 : c.type, "can_write_error", cwe(owner, peer));
	}

	private Map<String, Object> msgJson(User owner, Msg m, boolean withContact) {
		Map<String, Object> j = obj("nid", m.nid, "text", markup(m.text), "subject", "", "date", m.date, "received", m.received,
				"favourite", m.fav, "in_garbage", m.garbage, "not_read", m.notRead, "has_attaches", !m.atts.isEmpty());
		if (m.hash != 0) j.put("hash", m.hash);
		if (!m.atts.isEmpty()) {
			List<Object> a = new ArrayList<>();
			for (FileRec f : m.atts) a.add(attach(f));
			with(j, "attaches_widget", obj("attaches", a), "attaches_cnt", obj("text", m.atts.size() + " влож."));
		}
		Contact c = owner.contacts.get(m.peer.nid);
		if (withContact) j.put("contact", obj("nid", m.peer.nid, "name", m.peer.name, "user_id", m.peer.nid,
				"avatar", obj("previewURL", avatar(m.peer)), "spam", c != null && c.type == 2 ? 1 : 0));
		return j;
	}

	/**
	 * A message's text as the site shows it (`text`; getRawText gives it as typed): HTML escaped,
	 * [b] [i] [u] [s], [quote], [code] or [code=lang], links, the :) smiley, line breaks.
	 */
	static String markup(String raw) {
		return raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replaceAll("(?s)\\[([bius])](.*?)\\[/\\1]", "<$1>$2</$1>")
				.replaceAll("(?s)\\[quote](.*?)\\[/quote]", "<div class=\"quote\">$1</div>")
				.replaceAll("(?s)\\[code(?:=(\\w+))?](.*?)\\[/code]", "<code data-lang=\"$1\">$2</code>")
				.replaceAll("https?://[^\\s<\\[]+", "<a href=\"$0\">$0</a>")
				.replace(":)", "<img src=\"" + BASE + "i/smiles/smile.gif\" alt=\":)\">")
				.replace("\n", "<br>");
	}

	/** The Attachment shape of a stored file. */
	private Map<String, Object> attach(FileRec f) {
		String full = fullLink(f), ext = ext(f.name);
		Map<String, Object> a = obj("id", f.nid, "nid", f.nid, "dirId", f.dir, "dir_id", f.dir, "type", f.type, "ratio", 1.0,
				"link", BASE + "files/view/" + f.nid + "/", "name", f.name, "icon", ext, "fullLink", full, "size", f.data.length,
				"preview", obj("URL", preview(f, 128), "extType", f.type, "downloadLink", full, "previewURL", preview(f, 129)));
		if (f.type != 5) with(a, "thumbLink", preview(f, 128), "tinyThumbLink", preview(f, 41), "title", f.name.replaceFirst("\\.[^.]*$", ""));
		if (f.type == 7) a.put("link", preview(f, 128)); // a picture's link is its preview (the viewer asks for .500.500.)
		if (f.type == 6) with(a, "link", full, "duration", 0, "album", "", "artist", "", "year", 0);
		if (f.type == 25) with(a, "durationValue", 0, "videoRes", List.of(obj("converted", true, "link", full, "res", "360")));
		return a;
	}

	private static String fullLink(FileRec f) {
		return BASE + "f/" + f.nid + "/" + f.name;
	}

	private static String preview(FileRec f, int size) {
		return BASE + "p/" + f.nid + "." + size + "." + size + ".jpg";
	}

	private static String avatar(User u) {
		return u.avatar != null ? u.avatar : BASE + "i/ava/" + u.nid + ".41.40.png";
	}

	// ---------------------------------------------------------------- state helpers

	private Map<String, Object> cwe(User owner, User peer) {
		if (owner.black.containsKey(peer.nid)) return obj("code", 1, "message", "Вы добавили этого пользователя в свой чёрный список.");
		if (peer.black.containsKey(owner.nid)) return obj("code", 2, "message", "Пользователь добавил вас в чёрный список.");
		if (peer.blocked || peer.system) return obj("code", 5, "message", "Писать этому пользователю нельзя.");
		return null;
	}

	/** Folders: 0 main, 2 spam, 3 archive by contact type; 1 favourite and 4 garbage by messages. */
	private boolean inFolder(User u, Contact c, int list) {
		return (list == 1 || list == 4 || c.type == list) && !folderMsgs(u, c.peer, list).isEmpty();
	}

	private List<Msg> folderMsgs(User u, User peer, int list) {
		List<Msg> l = new ArrayList<>();
		for (Msg m : u.msgs) if (m.peer == peer && (list == 4 ? m.garbage : !m.garbage && (list != 1 || m.fav))) l.add(m);
		l.sort(Comparator.comparingInt(m -> m.nid));
		return l;
	}

	/** {in, out, new, fav} over the conversation outside the garbage. */
	private int[] counts(User u, User peer) {
		int[] n = new int[4];
		for (Msg m : u.msgs)
			if (m.peer == peer && !m.garbage) {
				n[m.received ? 0 : 1]++;
				if (m.received && m.notRead) n[2]++;
				if (m.fav) n[3]++;
			}
		return n;
	}

	/** Conversations with unread received messages, spam left out: the action bar's mail count. */
	private int mailCount(User u) {
		int n = 0;
		for (Contact c : u.contacts.values()) if (c.type != 2 && counts(u, c.peer)[2] > 0) n++;
		return n;
	}

	private long mtime(User u, User peer, int list) {
		List<Msg> l = folderMsgs(u, peer, list);
		return l.isEmpty() ? 0 : l.get(l.size() - 1).date;
	}

	private List<Msg> find(User u, User peer, List<Integer> ids) {
		List<Msg> l = new ArrayList<>();
		for (Msg m : u.msgs) if (m.peer == peer && ids.contains(m.nid)) l.add(m);
		return l;
	}

	private boolean online(User u) {
		return u.online || (now() - u.lastSeen < 300 && sessions.values().stream().anyMatch(s -> s.user == u));
	}

	private User byName(String name) {
		if (name != null) for (User u : users.values()) if (u.name.equalsIgnoreCase(name.trim())) return u;
		return null;
	}

	private static Map<String, Object> with(Map<String, Object> m, Object... kv) {
		m.putAll(obj(kv));
		return m;
	}

	private String hex(int bytes) {
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < bytes; k++) s.append(String.format("%02x", rnd.nextInt(256)));
		return s.toString();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static int num(Object o) {
		return o == null ? 0 : ((Number) o).intValue();
	}

	private static List<?> list(Object o) {
		return o == null ? List.of() : (List<?>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> maps(Object o) {
		return (List<Map<String, Object>>) list(o);
	}

	private static String ext(String name) {
		return name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}

	private static String mime(String name) {
		String e = ext(name);
		return e.matches("png|gif") ? "image/" + e : e.matches("jpe?g") ? "image/jpeg" : e.equals("mp3") ? "audio/mpeg"
				: e.equals("mp4") ? "video/mp4" : e.equals("txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
	}

	/** A plain placeholder picture: one solid colour from the path, size from ".W.H." (≤ 500). */
	static byte[] image(String path) {
		int w = 64, h = 64;
		Matcher m = Pattern.compile("\\.(\\d{1,4})\\.(\\d{1,4})\\.").matcher(path);
		if (m.find()) {
			w = Math.min(500, Math.max(1, Integer.parseInt(m.group(1))));
			h = Math.min(500, Math.max(1, Integer.parseInt(m.group(2))));
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((path.replaceFirst("\\.\\d+\\.\\d+\\.", ".").hashCode() & 0xff) / 255f, 0.5f, 0.8f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, ext(path).equals("gif") ? "gif" : ext(path).matches("jpe?g") ? "jpg" : "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
