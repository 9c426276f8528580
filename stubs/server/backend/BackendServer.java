/*
 * Stand-in for the app's backend service (the index.php?s=/Jmobile/... API on the app's host
 * names, and its file host for uploaded pictures and the published APK). A small HTTPS server on
 * port 443 that keeps users, images, bank cards, identity submissions, roles, contracts and the
 * published version in memory and computes every reply from what was sent before. Towns,
 * villages, groups, role types and the first published version come from seed.json beside it.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers index.php calls by turning the s= route into a lower-case controller/action, merging
 * query, path-pair and body parameters, logging a Call and replying with a status/info/data object
 * from route(). Any other path is served from the in-memory files map. Route handlers and the test
 * methods both run under this object's monitor and share the maps and nextId. A Fail thrown in a
 * handler becomes the reply's status and info.
 */
public class BackendServer {

	public static final String FILE_HOST = "https://api.example";
	static final String RELOGIN_INFO = "您的账号已在其他设备登录，请重新登录";

	public static class User {
		public String id, tel, password, token = "", nickname = "农服通用户", sex = "1", photo = "";
		/** "1" pending, "2" not verified, "3" verified, "4" rejected */
		public String examine = "2";
		public String wechatToken = "", wechatName = "", wechatImage = "";
		public String qqToken = "", qqName = "", qqImage = "";
		public Identity identity;
		public final Map<String, Role> roles = new LinkedHashMap<>();
	}

	public static class Identity {
		public String realname, idCard, holdImg, faceImg, reverseImg;
	}

	public static class Image {
		public String id, url, path;
		public byte[] bytes;
	}

	public static class Card {
		public String id, userId, realname, cardNum, bankName, tab, imgId, type = "";
	}

	public static class Role {
		public String type, title, name = "", headName = "", tel = "", addressId = "";
	}

	public static class Contract {
		public String id, userId, num, villageId, area, represent = "", representTel = "";
		public LocalDate signTime, beginTime, endTime;
		public List<String> imgIds = new ArrayList<>();
	}

	public static class Version {
		public String version, content, mustUpdate, path;
	}

	public static class Region {
		public String id, name, parentId;
		public final List<Region> children = new ArrayList<>();
	}

	/** One request as the server read it: lower-case controller/action and all params. */
	public static class Call {
		public final String route;
		public final Map<String, String> params;

		Call(String route, Map<String, String> params) {
			this.route = route;
			this.params = params;
		}

		public String toString() {
			return route + " " + params;
		}
	}

	private static BackendServer instance;

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Image> images = new LinkedHashMap<>();
	private final Map<String, Card> cards = new LinkedHashMap<>();
	private final Map<String, Contract> contracts = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private final List<String> chunked = new ArrayList<>();
	private final Map<String, Region> regions = new LinkedHashMap<>();
	private final List<Region> towns = new ArrayList<>();
	private final Map<String, String> roleTitles = new LinkedHashMap<>();
	private final List<Call> calls = new ArrayList<>();
	private Version version;
	private int nextId;
	private final byte[] apk = dummyApk();
	private HttpsServer https;

	/** Starts the server once per JVM (0.0.0.0:443, TLS) and returns it. */
	public static synchronized BackendServer start() {
		if (instance == null) {
			BackendServer s = new BackendServer();
			// The seed is loaded before listen(), so the first request already sees towns, roles
			// and the version.
			s.reset();
			s.listen();
			instance = s;
		}
		return instance;
	}

	public static BackendServer get() {
		return start();
	}

	private void listen() {
		try {
			String ks = System.getProperty("stub.server.keystore", System.getProperty("javax.net.ssl.trustStore", "target/stub-server.jks"));
			char[] pw = System.getProperty("stub.server.keystore.password", System.getProperty("javax.net.ssl.trustStorePassword", "changeit")).toCharArray();
			KeyStore store = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(ks)) {
				store.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			// The port comes from stub.server.port, 443 if unset, with a backlog of 50.
			https = HttpsServer.create(new InetSocketAddress(Integer.getInteger("stub.server.port", 443)), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend-stub");
				t.setDaemon(true);
				return t;
			}));
			https.createContext("/", this::handle);
			// the dispatcher thread takes the daemon flag of the thread that starts it
			Thread t = new Thread(https::start);
			t.setDaemon(true);
			t.start();
			t.join();
		} catch (Exception e) {
			throw new IllegalStateException("backend stand-in could not start", e);
		}
	}

	// ---------------------------------------------------------------- state API for tests

	/** Forgets everything the app sent and reloads the seed data. */
	public synchronized void reset() {
		users.clear();
		images.clear();
		cards.clear();
		contracts.clear();
		files.clear();
		chunked.clear();
		regions.clear();
		towns.clear();
		roleTitles.clear();
		calls.clear();
		nextId = 1;
		JSONObject seed = JSON.parseObject(readSeed());
		for (Object t : seed.getJSONArray("towns")) {
			towns.add(region((JSONObject) t, null));
		}
		for (Object r : seed.getJSONArray("roles")) {
			roleTitles.put(((JSONObject) r).getString("type"), ((JSONObject) r).getString("title"));
		}
		JSONObject v = seed.getJSONObject("version");
		version = new Version();
		version.version = v.getString("version");
		version.content = v.getString("content");
		version.mustUpdate = v.getString("must_update");
		version.path = v.getString("path");
		// Files are keyed by URL path, which is what handle() looks up with getRawPath.
		files.put(URI.create(version.path).getPath(), apk);
	}

	/** A registered user; the password is plain text and stored as the app sends it (md5). */
	public synchronized User addUser(String tel, String password) {
		User u = new User();
		u.id = newId();
		u.tel = tel;
		u.password = md5(password);
		for (Map.Entry<String, String> e : roleTitles.entrySet()) {
			Role r = new Role();
			r.type = e.getKey();
			r.title = e.getValue();
			u.roles.put(r.type, r);
		}
		users.put(u.id, u);
		return u;
	}

	public synchronized User user(String tel) {
		for (User u : users.values()) {
			if (u.tel.equals(tel)) {
				return u;
			}
		}
		return null;
	}

	/** A log-in from somewhere else: the user gets a new token, the old one answers status 2. */
	public synchronized String newLogin(String tel) {
		User u = user(tel);
		u.token = md5(UUID.randomUUID().toString());
		return u.token;
	}

	/** The staff's decision on the identity submission: "1" pending, "2", "3" verified, "4" rejected. */
	public synchronized void setExamine(String tel, String examine) {
		user(tel).examine = examine;
	}

	/** Binds a QQ ("2") or WeChat ("1") account to the user, as Index/relation does. */
	public synchronized void bind(String tel, String loginSign, String token, String name, String image) {
		bindThird(user(tel), loginSign, token, name, image);
	}

	/** Publishes a new version with a dummy APK served at its path. */
	public synchronized Version publishVersion(String v, String content, String mustUpdate) {
		version = new Version();
		version.version = v;
		version.content = content;
		version.mustUpdate = mustUpdate;
		version.path = FILE_HOST + "/nongfutong/Uploads/apk/nongfutong_v" + v + ".apk";
		files.put(URI.create(version.path).getPath(), apk);
		return version;
	}

	/** From now on the file at this url is sent chunked, with no content length. */
	public synchronized void sendChunked(String url) {
		chunked.add(URI.create(url).getPath());
	}

	public synchronized Version version() {
		return version;
	}

	public synchronized Image addImage(String fileName, byte[] bytes) {
		Image img = new Image();
		img.id = newId();
		String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg";
		// For example, image id 5 named a.png goes under today's folder as the first 13 hex digits
		// of md5("5a.png") plus ".png"; a name without a dot gets ".jpg".
		img.path = "/nongfutong/Uploads/Picture/" + LocalDate.now() + "/" + md5(img.id + fileName).substring(0, 13) + ext;
		img.url = FILE_HOST + img.path;
		img.bytes = bytes;
		images.put(img.id, img);
		files.put(img.path, bytes);
		return img;
	}

	public synchronized Image image(String imgId) {
		return images.get(imgId);
	}

	/** A contract of the user signed today for a year, without photos; fields can be changed after. */
	public synchronized Contract addContract(String tel, String villageId, String signArea) {
		Contract c = new Contract();
		c.id = newId();
		c.userId = user(tel).id;
		// The id is zero-padded to three digits, so id 7 gives "HT", today as yyyyMMdd, then
		// "007".
		c.num = "HT" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%03d", Integer.parseInt(c.id));
		c.villageId = villageId;
		c.area = signArea;
		c.signTime = LocalDate.now();
		c.beginTime = c.signTime;
		c.endTime = c.signTime.plusYears(1);
		contracts.put(c.id, c);
		return c;
	}

	public synchronized List<Contract> contracts(String tel) {
		List<Contract> list = new ArrayList<>();
		User u = user(tel);
		for (Contract c : contracts.values()) {
			if (c.userId.equals(u.id)) {
				list.add(c);
			}
		}
		return list;
	}

	public synchronized Card addCard(String tel, String realname, String cardNum, String bankName, String tab) {
		Card c = new Card();
		c.id = newId();
		c.userId = user(tel).id;
		c.realname = realname;
		c.cardNum = cardNum;
		c.bankName = bankName;
		c.tab = tab;
		c.imgId = addImage("card.jpg", new byte[]{1}).id;
		cards.put(c.id, c);
		return c;
	}

	public synchronized List<Card> cards(String tel) {
		List<Card> list = new ArrayList<>();
		for (Card c : cards.values()) {
			if (c.userId.equals(user(tel).id)) {
				list.add(c);
			}
		}
		return list;
	}

	public synchronized Region region(String id) {
		return regions.get(id);
	}

	public synchronized List<Call> calls() {
		return new ArrayList<>(calls);
	}

	/** The last request on a route such as "contract/index" (case-insensitive), or null. */
	public synchronized Call lastCall(String route) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).route.equalsIgnoreCase(route)) {
				return calls.get(i);
			}
		}
		return null;
	}

	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getRawPath();
			if (path.endsWith("/index.php")) {
				Map<String, String> params = new LinkedHashMap<>();
				Map<String, byte[]> upload = new LinkedHashMap<>();
				String s = "";
				String query = ex.getRequestURI().getRawQuery();
				for (String kv : query == null ? new String[0] : query.split("&")) {
					if (kv.startsWith("s=")) {
						s = decode(kv.substring(2));
					} else if (kv.contains("=")) {
						params.put(decode(kv.substring(0, kv.indexOf('='))), decode(kv.substring(kv.indexOf('=') + 1)));
					}
				}
				String[] seg = s.split("/", -1);
				// For s=/Jmobile/Contract/index/page/2, seg is ["", "Jmobile", "Contract",
				// "index", "page", "2"], the route is "contract/index", and the loop below adds
				// page=2.
				String route = seg.length > 3 ? (seg[2] + "/" + seg[3]).toLowerCase() : s;
				if (route.endsWith(".html")) {
					route = route.substring(0, route.length() - 5);
				}
				for (int i = 4; i + 1 < seg.length; i += 2) {
					params.put(seg[i], seg[i + 1]);
				}
				// Body parameters are read last, so they override query and path values with the
				// same key.
				readBody(ex.getRequestHeaders().getFirst("Content-Type"), body, params, upload);
				JSONObject reply;
				synchronized (this) {
					calls.add(new Call(route, params));
					try {
						reply = route(route, params, upload);
					} catch (Fail f) {
						reply = reply(f.status, f.getMessage(), "");
					}
				}
				// WriteMapNullValue keeps keys whose value is null, such as a card's missing tab.
				send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(reply, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] file;
				boolean noLength;
				synchronized (this) {
					file = files.get(path);
					noLength = chunked.contains(path);
				}
				if (file == null) {
					send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					String type = path.endsWith(".apk") ? "application/vnd.android.package-archive"
							: path.endsWith(".png") ? "image/png" : "image/jpeg";
					// A length of 0 makes the JDK server send the body chunked.
					send(ex, 200, type, file, noLength ? 0 : file.length);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws Exception {
		send(ex, code, type, bytes, bytes.length);
	}

	/** length 0 sends the body chunked. */
	private static void send(HttpExchange ex, int code, String type, byte[] bytes, long length) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
		boolean head = "HEAD".equals(ex.getRequestMethod());
		// HEAD gets -1, meaning no body.
		ex.sendResponseHeaders(code, head ? -1 : length);
		if (!head) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** POST/PUT bodies: one JSON object, a form, or multipart (text parts and files file0..). */
	private static void readBody(String type, byte[] body, Map<String, String> params, Map<String, byte[]> upload) {
		if (body.length == 0) {
			return;
		}
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
			// ISO-8859-1 maps each byte to one char, so offsets match the bytes and file contents
			// round-trip; text parts are decoded as UTF-8 below.
			String all = new String(body, StandardCharsets.ISO_8859_1);
			String delim = "--" + boundary;
			int pos = all.indexOf(delim);
			while (pos >= 0) {
				int start = pos + delim.length();
				if (all.startsWith("--", start)) {
					break;
				}
				int next = all.indexOf("\r\n" + delim, start);
				if (next < 0) {
					break;
				}
				// The +2 skips the CRLF after the boundary line.
				String part = all.substring(start + 2, next);
				int split = part.indexOf("\r\n\r\n");
				String headers = part.substring(0, split);
				byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
				String name = attr(headers, "name");
				if (attr(headers, "filename") != null) {
					// Uploads are keyed "name|filename"; upload/picture takes the file name after
					// the first '|'.
					upload.put(name + "|" + attr(headers, "filename"), content);
				} else if (name != null) {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				}
				pos = next + 2;
			}
			return;
		}
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (text.startsWith("{")) {
			for (Map.Entry<String, Object> e : JSON.parseObject(text).entrySet()) {
				params.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
			}
		} else {
			for (String kv : text.split("&")) {
				if (kv.contains("=")) {
					params.put(decode(kv.substring(0, kv.indexOf('='))), decode(kv.substring(kv.indexOf('=') + 1)));
				}
			}
		}
	}

	private static String attr(String headers, String name) {
		int i = headers.indexOf(" " + name + "=\"");
		if (i < 0) {
			i = headers.indexOf(";" + name + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int start = i + name.length() + 3;
		// The header bytes are read again as UTF-8, so non-ASCII file names come out right.
		return new String(headers.substring(start, headers.indexOf('"', start)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- routes

	private static class Fail extends RuntimeException {
		final String status;

		Fail(String status, String info) {
			super(info);
			this.status = status;
		}
	}

	private static Fail fail(String info) {
		return new Fail("0", info);
	}

	private static JSONObject reply(String status, String info, Object data) {
		JSONObject o = new JSONObject(true);
		o.put("status", status);
		o.put("info", info);
		o.put("data", data);
		return o;
	}

	private static JSONObject ok(String info, Object data) {
		return reply("1", info, data);
	}

	private static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
		return o;
	}

	private static String p(Map<String, String> params, String key) {
		String v = params.get(key);
		return v == null ? "" : v.trim();
	}

	/** The user whose current token was sent; anything else answers status 2. */
	private User auth(Map<String, String> params) {
		String token = p(params, "user_token");
		// Without user_id, the token is matched against every user; an empty token or one the user
		// no longer holds fails with status 2.
		User u = params.containsKey("user_id") ? users.get(p(params, "user_id")) : null;
		if (u == null) {
			for (User x : users.values()) {
				if (x.token.equals(token)) {
					u = x;
				}
			}
		}
		if (u == null || token.isEmpty() || !token.equals(u.token)) {
			throw new Fail("2", RELOGIN_INFO);
		}
		return u;
	}

	private JSONObject route(String route, Map<String, String> p, Map<String, byte[]> upload) {
		User u;
		switch (route) {
			case "user/tel":
				if (p(p, "tel").isEmpty()) {
					throw fail("请输入手机号");
				}
				if (user(p(p, "tel")) != null) {
					throw fail("该电话已经注册");
				}
				return ok("该电话可以使用", "");
			case "user/register": {
				String tel = p(p, "tel");
				if (tel.isEmpty() || p(p, "password").isEmpty()) {
					throw fail("手机号和密码不能为空");
				}
				if (user(tel) != null) {
					throw fail("该电话已经注册");
				}
				u = addUser(tel, "");
				u.password = p(p, "password");
				u.nickname = p(p, "nickname");
				u.sex = "2".equals(p(p, "sex")) ? "2" : "1";
				return ok("注册成功", obj("user_id", u.id));
			}
			case "index/login": {
				u = user(p(p, "tel"));
				if (u == null) {
					throw fail("该用户不存在");
				}
				if (!u.password.equalsIgnoreCase(p(p, "password"))) {
					throw fail("密码错误");
				}
				u.token = md5(UUID.randomUUID().toString());
				return ok("登录成功", obj("user_id", u.id, "user_token", u.token, "tel", u.tel, "nickname", u.nickname,
						"sex", u.sex, "url", u.photo, "examine", u.examine));
			}
			case "user/forget":
				u = user(p(p, "tel"));
				if (u == null) {
					throw fail("该电话号没有注册");
				}
				if (p(p, "password").isEmpty()) {
					throw fail("请输入新密码");
				}
				u.password = p(p, "password");
				return ok("密码重置成功", "");
			case "user/savepassword":
				u = auth(p);
				if (!u.password.equalsIgnoreCase(p(p, "password"))) {
					throw fail("原密码错误");
				}
				u.password = p(p, "new_password");
				return ok("修改密码成功", "");
			case "index/qq_or_wechat":
				u = third(p(p, "login_sign"), p(p, "wc_token"));
				if (u == null) {
					throw fail("该账号未绑定手机号");
				}
				return ok("已绑定", obj("tel", u.tel, "password", u.password));
			case "index/relation":
				return relation(p);
			case "user/index":
				u = auth(p);
				return ok("获取成功", obj("id", u.id, "nickname", u.nickname, "examine", u.examine,
						"is_bind_bank_card", cardsOf(u).isEmpty() ? "0" : "1",
						"type", String.valueOf((u.wechatToken.isEmpty() ? 0 : 1) + (u.qqToken.isEmpty() ? 0 : 2)),
						"contract_num", String.valueOf(contractsOf(u).size()), "url", u.photo, "value", "0",
						"card_num", String.valueOf(cardsOf(u).size())));
			case "user/personal_infos":
				u = auth(p);
				return ok("获取成功", obj("tel", u.tel, "nickname", u.nickname, "sex", u.sex, "url", u.photo));
			case "user/update_personal_sex":
				u = auth(p);
				if (!"1".equals(p(p, "sex")) && !"2".equals(p(p, "sex"))) {
					throw fail("性别错误");
				}
				u.sex = p(p, "sex");
				return ok("修改成功", "");
			case "user/update_personal_nickname":
				u = auth(p);
				if (p(p, "nickname").isEmpty()) {
					throw fail("昵称不能为空");
				}
				u.nickname = p(p, "nickname");
				return ok("修改成功", "");
			case "user/update_personal_tel": {
				u = auth(p);
				User other = user(p(p, "tel"));
				if (p(p, "tel").isEmpty()) {
					throw fail("请输入手机号");
				}
				if (other != null && other != u) {
					throw fail("该电话已经注册");
				}
				u.tel = p(p, "tel");
				return ok("修改成功", "");
			}
			case "user/upload_personal_picture": {
				u = auth(p);
				Image img = images.get(p(p, "img_id"));
				if (img == null) {
					throw fail("图片不存在");
				}
				u.photo = img.url;
				return ok("上传成功", obj("url", img.url));
			}
			case "user/unbind_index":
				u = auth(p);
				return ok("获取成功", obj("user_tel", u.tel,
						"qq", u.qqToken.isEmpty() ? "0" : "1", "qq_token", u.qqToken, "qq_name", u.qqName, "qq_image", u.qqImage,
						"wechat", u.wechatToken.isEmpty() ? "0" : "1", "wechat_token", u.wechatToken,
						"wechat_name", u.wechatName, "wechat_image", u.wechatImage));
			case "user/unbind_type":
				u = auth(p);
				if ("1".equals(p(p, "type")) && !u.wechatToken.isEmpty() && u.wechatToken.equals(p(p, "token"))) {
					u.wechatToken = u.wechatName = u.wechatImage = "";
				} else if ("2".equals(p(p, "type")) && !u.qqToken.isEmpty() && u.qqToken.equals(p(p, "token"))) {
					u.qqToken = u.qqName = u.qqImage = "";
				} else {
					throw fail("该账号未绑定");
				}
				return ok("解除绑定成功", "");
			case "user/mine_card": {
				u = auth(p);
				JSONArray list = new JSONArray();
				for (Card c : cardsOf(u)) {
					list.add(obj("id", c.id, "bank_card_num", c.cardNum, "bank_name", c.bankName, "realname", c.realname,
							"tab", c.tab, "type", c.type));
				}
				return ok("获取成功", list);
			}
			case "user/card_edit_info": {
				Card c = card(auth(p), p(p, "id"));
				JSONObject info = obj("id", c.id, "tab", c.tab, "bank_card_num", c.cardNum, "bank_name", c.bankName,
						"realname", c.realname, "img_id", c.imgId, "url", url(c.imgId), "type", c.type);
				// a card kept without a tab answers it as JSON null
				info.put("tab", c.tab);
				return ok("获取成功", info);
			}
			case "user/mine_card_add":
			case "user/mine_card_edit": {
				u = auth(p);
				if (!"3".equals(u.examine)) {
					throw fail("您尚未通过身份认证，无法添加银行卡");
				}
				if (p(p, "realname").isEmpty() || p(p, "bank_card_num").isEmpty() || p(p, "bank_name").isEmpty()) {
					throw fail("请填写完整的银行卡信息");
				}
				if (!images.containsKey(p(p, "img_id"))) {
					throw fail("请上传银行卡照片");
				}
				Card c;
				if (route.endsWith("add")) {
					c = new Card();
					c.id = newId();
					c.userId = u.id;
					cards.put(c.id, c);
				} else {
					c = card(u, p(p, "id"));
				}
				c.realname = p(p, "realname");
				c.cardNum = p(p, "bank_card_num");
				c.bankName = p(p, "bank_name");
				c.tab = p(p, "tab");
				c.imgId = p(p, "img_id");
				return ok(route.endsWith("add") ? "添加成功" : "修改成功", "");
			}
			case "user/check": {
				u = auth(p);
				if ("1".equals(u.examine) || "3".equals(u.examine)) {
					throw fail("1".equals(u.examine) ? "您的认证正在审核中" : "您已通过身份认证");
				}
				if (p(p, "realname").isEmpty() || p(p, "identity_card").isEmpty()) {
					throw fail("请填写真实姓名和身份证号");
				}
				for (String k : new String[]{"hold_identity_card", "face_identity_card", "reverse_identity_card"}) {
					if (!images.containsKey(p(p, k))) {
						throw fail("请上传证件照片");
					}
				}
				Identity identity = new Identity();
				identity.realname = p(p, "realname");
				identity.idCard = p(p, "identity_card");
				identity.holdImg = p(p, "hold_identity_card");
				identity.faceImg = p(p, "face_identity_card");
				identity.reverseImg = p(p, "reverse_identity_card");
				u.identity = identity;
				u.examine = "1";
				return ok("提交成功，请等待审核", "");
			}
			case "user/check_info": {
				u = auth(p);
				Identity identity = u.identity == null ? new Identity() : u.identity;
				return ok("获取成功", obj("realname", identity.realname, "identity_card", identity.idCard,
						"hold_identity_card", identity.holdImg, "hold_identity_card_url", url(identity.holdImg),
						"face_identity_card", identity.faceImg, "face_identity_card_url", url(identity.faceImg),
						"reverse_identity_card", identity.reverseImg, "reverse_identity_card_url", url(identity.reverseImg),
						"examine", u.examine));
			}
			case "rolemanage/index": {
				u = auth(p);
				JSONArray list = new JSONArray();
				for (Role r : u.roles.values()) {
					list.add(obj("title", r.title, "name", r.name, "head_name", r.headName, "tel", r.tel,
							"address", address(r.addressId), "address_id", r.addressId, "type", r.type,
							"data_state", r.name.isEmpty() && r.addressId.isEmpty() ? "0" : "1"));
				}
				return ok("获取成功", list);
			}
			case "rolemanage/edit_info": {
				Role r = role(auth(p), p(p, "type"));
				return ok("获取成功", obj("title", r.title, "name", r.name, "head_name", r.headName, "tel", r.tel,
						"address", address(r.addressId), "address_id", r.addressId, "type", r.type));
			}
			case "rolemanage/edit": {
				Role r = role(auth(p), p(p, "type"));
				if (!regions.containsKey(p(p, "address_id"))) {
					throw fail("请选择地址");
				}
				r.name = p(p, "name");
				r.tel = p(p, "tel");
				r.headName = p(p, "head_name");
				r.addressId = p(p, "address_id");
				return ok("保存成功", "");
			}
			case "city/town":
				auth(p);
				return ok("获取成功", regionList(towns));
			case "city/village":
			case "city/group": {
				auth(p);
				Region parent = regions.get(p(p, route.endsWith("village") ? "town" : "village"));
				if (parent == null) {
					throw fail("暂无数据");
				}
				return ok("获取成功", regionList(parent.children));
			}
			case "contract/index": {
				u = auth(p);
				List<Contract> all = contractsOf(u);
				int page = p(p, "page").matches("\\d+") ? Math.max(1, Integer.parseInt(p(p, "page"))) : 1;
				JSONArray list = new JSONArray();
				// Contracts are listed newest first, 10 per page: with 12 contracts, page 2 starts
				// at index 1 and returns the two oldest.
				for (int i = all.size() - 1 - (page - 1) * 10; i >= 0 && list.size() < 10; i--) {
					Contract c = all.get(i);
					list.add(obj("id", c.id, "contract_num", c.num, "sign_address", address(c.villageId), "sign_area", c.area,
							"village_represent", c.represent, "represent_tel", c.representTel,
							"begin_time", date(c.beginTime), "end_time", date(c.endTime), "sign_time", date(c.signTime)));
				}
				if (list.isEmpty()) {
					throw fail("暂无数据");
				}
				return ok("获取成功", list);
			}
			case "contract/detail": {
				Contract c = contract(auth(p), p(p, "id"));
				JSONArray imgs = new JSONArray();
				for (String id : c.imgIds) {
					imgs.add(obj("img_id", id, "url", url(id)));
				}
				return ok("获取成功", obj("id", c.id, "contract_num", c.num, "sign_address", address(c.villageId),
						"village_id", c.villageId, "sign_area", c.area, "village_represent", c.represent,
						"represent_tel", c.representTel, "begin_time", date(c.beginTime), "end_time", date(c.endTime),
						"sign_time", date(c.signTime), "images", imgs));
			}
			case "contract/add": {
				u = auth(p);
				Region village = regions.get(p(p, "village_id"));
				// Only a region with a parent, a village or a group, is accepted; a town id is
				// refused.
				if (village == null || village.parentId == null) {
					throw fail("请选择签约单位");
				}
				Contract c = new Contract();
				// The contract is stored only after every date and field has parsed, so bad input
				// leaves nothing behind and uses no id.
				c.signTime = parseDate(p(p, "sign_time"));
				c.beginTime = parseDate(p(p, "begin_time"));
				c.endTime = parseDate(p(p, "end_time"));
				fillContract(c, p);
				c.id = newId();
				c.userId = u.id;
				c.num = "HT" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%03d", Integer.parseInt(c.id));
				c.villageId = village.id;
				contracts.put(c.id, c);
				return ok("添加成功", "");
			}
			case "contract/edit": {
				Contract c = contract(auth(p), p(p, "id"));
				// Only the fields that were sent change; begin_time also reads end_time.
				if (p.containsKey("sign_time")) {
					c.signTime = parseDate(p(p, "sign_time"));
				}
				if (p.containsKey("begin_time")) {
					c.beginTime = parseDate(p(p, "begin_time"));
					c.endTime = parseDate(p(p, "end_time"));
				}
				if (p.containsKey("village_id")) {
					Region village = regions.get(p(p, "village_id"));
					if (village == null || village.parentId == null) {
						throw fail("请选择签约单位");
					}
					c.villageId = village.id;
				}
				if (p.containsKey("contract_num")) {
					if (p(p, "contract_num").isEmpty()) {
						throw fail("合同号不能为空");
					}
					c.num = p(p, "contract_num");
				}
				fillContract(c, p);
				return ok("修改成功", "");
			}
			case "versionupdate/index":
				return ok("获取成功", obj("version", version.version, "content", version.content,
						"must_update", version.mustUpdate, "path", version.path));
			case "upload/picture": {
				if (p.containsKey("user_token")) {
					auth(p);
				}
				if (upload.isEmpty()) {
					throw fail("请选择要上传的图片");
				}
				Map.Entry<String, byte[]> file = upload.entrySet().iterator().next();
				Image img = addImage(file.getKey().substring(file.getKey().indexOf('|') + 1), file.getValue());
				return ok("上传成功", obj("img_id", img.id, "url", img.url));
			}
			default:
				throw fail("请求的接口不存在");
		}
	}

	private JSONObject relation(Map<String, String> p) {
		String sign = p(p, "login_sign");
		String token = p(p, "wc_token");
		if (token.isEmpty() || (!"1".equals(sign) && !"2".equals(sign))) {
			throw fail("授权信息错误");
		}
		User owner = third(sign, token);
		User u = user(p(p, "tel"));
		if (owner != null && owner != u) {
			throw fail("该账号已绑定其他手机号");
		}
		if (u == null) {
			if (p(p, "tel").isEmpty() || p(p, "password").isEmpty()) {
				throw fail("请设置登录密码");
			}
			u = addUser(p(p, "tel"), "");
			u.password = p(p, "password");
			u.sex = "2".equals(p(p, "sex")) ? "2" : "1";
			u.nickname = p.containsKey("m_nickname") ? p(p, "m_nickname") : p(p, "nickname");
			u.photo = p(p, "image");
		}
		bindThird(u, sign, token, p(p, "nickname"), p(p, "image"));
		return ok("绑定成功", obj("tel", u.tel, "password", u.password));
	}

	private void fillContract(Contract c, Map<String, String> p) {
		if (p.containsKey("sign_area")) {
			try {
				Double.parseDouble(p(p, "sign_area"));
			} catch (NumberFormatException e) {
				throw fail("请输入签约面积");
			}
			c.area = p(p, "sign_area");
		}
		if (p.containsKey("village_represent")) {
			c.represent = p(p, "village_represent");
		}
		if (p.containsKey("represent_tel")) {
			c.representTel = p(p, "represent_tel");
		}
		if (p.containsKey("contract_img")) {
			c.imgIds = new ArrayList<>();
			// The image list is replaced, not merged, and ids that are not known images are
			// dropped.
			for (String id : p(p, "contract_img").split(",")) {
				if (images.containsKey(id.trim())) {
					c.imgIds.add(id.trim());
				}
			}
		}
	}

	private void bindThird(User u, String sign, String token, String name, String image) {
		if ("1".equals(sign)) {
			u.wechatToken = token;
			u.wechatName = name == null ? "" : name;
			u.wechatImage = image == null ? "" : image;
		} else {
			u.qqToken = token;
			u.qqName = name == null ? "" : name;
			u.qqImage = image == null ? "" : image;
		}
	}

	private User third(String sign, String token) {
		for (User u : users.values()) {
			// A sign other than "1" or "2" compares against null and never matches.
			if (!token.isEmpty() && token.equals("1".equals(sign) ? u.wechatToken : "2".equals(sign) ? u.qqToken : null)) {
				return u;
			}
		}
		return null;
	}

	private List<Card> cardsOf(User u) {
		List<Card> list = new ArrayList<>();
		for (Card c : cards.values()) {
			if (c.userId.equals(u.id)) {
				list.add(c);
			}
		}
		return list;
	}

	private Card card(User u, String id) {
		Card c = cards.get(id);
		if (c == null || !c.userId.equals(u.id)) {
			throw fail("银行卡不存在");
		}
		return c;
	}

	private List<Contract> contractsOf(User u) {
		List<Contract> list = new ArrayList<>();
		for (Contract c : contracts.values()) {
			if (c.userId.equals(u.id)) {
				list.add(c);
			}
		}
		return list;
	}

	private Contract contract(User u, String id) {
		Contract c = contracts.get(id);
		if (c == null || !c.userId.equals(u.id)) {
			throw fail("合同不存在");
		}
		return c;
	}

	private Role role(User u, String type) {
		Role r = u.roles.get(type);
		if (r == null) {
			throw fail("角色不存在");
		}
		return r;
	}

	private String url(String imgId) {
		Image img = imgId == null ? null : images.get(imgId);
		return img == null ? "" : img.url;
	}

	/** "town - village - group" for any region id, "" for none. */
	private String address(String id) {
		Region r = id == null ? null : regions.get(id);
		if (r == null) {
			return "";
		}
		// A group id resolves recursively, for example "Town - Village - Group".
		return r.parentId == null ? r.name : address(r.parentId) + " - " + r.name;
	}

	private static JSONArray regionList(List<Region> list) {
		JSONArray array = new JSONArray();
		for (Region r : list) {
			array.add(obj("id", r.id, "name", r.name));
		}
		return array;
	}

	private Region region(JSONObject o, String parentId) {
		Region r = new Region();
		r.id = o.getString("id");
		r.name = o.getString("name");
		r.parentId = parentId;
		regions.put(r.id, r);
		for (String key : new String[]{"villages", "groups"}) {
			if (o.containsKey(key)) {
				for (Object c : o.getJSONArray(key)) {
					r.children.add(region((JSONObject) c, r.id));
				}
			}
		}
		return r;
	}

	/** Dates come as a unix timestamp (seconds, or milliseconds when that large) or as y-M-d. */
	private static LocalDate parseDate(String v) {
		try {
			if (v.matches("-?\\d+")) {
				long n = Long.parseLong(v);
				// Values above 1e11 are taken as milliseconds, so 1700000000000 becomes 1700000000
				// seconds.
				if (Math.abs(n) > 100000000000L) {
					n /= 1000;
				}
				return Instant.ofEpochSecond(n).atZone(ZoneId.systemDefault()).toLocalDate();
			}
			// The y-M-d pattern also accepts a month and day that are not zero-padded.
			return LocalDate.parse(v, DateTimeFormatter.ofPattern("y-M-d"));
		} catch (Exception e) {
			throw fail("日期格式错误");
		}
	}

	private static String date(LocalDate d) {
		return d == null ? "" : d.toString();
	}

	private String newId() {
		return String.valueOf(nextId++);
	}

	private static String readSeed() {
		// The system property is tried first, then a path relative to the working directory, then
		// one under basedir.
		String[] tries = {System.getProperty("stub.server.seed", ""), "stubs/server/seed.json",
				System.getProperty("basedir", ".") + "/stubs/server/seed.json"};
		try {
			for (String t : tries) {
				if (!t.isEmpty() && new File(t).isFile()) {
					return new String(Files.readAllBytes(new File(t).toPath()), StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("seed.json not found (set -Dstub.server.seed)");
	}

	/** A small zip standing in for the published package. */
	private static byte[] dummyApk() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				// Level 0 stores the filler without compression, so the archive is a little over
				// 32 KiB.
				zip.setLevel(0);
				zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
				byte[] filler = new byte[32 * 1024];
				for (int i = 0; i < filler.length; i++) {
					filler[i] = (byte) ('a' + i % 26);
				}
				zip.write(filler);
				zip.closeEntry();
			}
			return bytes.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
