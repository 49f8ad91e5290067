/*
 * Stand-in for the two servers the app talks to and that can't be had here: the company's
 * traceability web server (SharedTraceability web app, HTTP on 127.0.0.1:8180, and
 * QRMobileDataWeb/check_code, HTTPS on 127.0.0.1:443) and Google Drive's REST API (token, upload,
 * download; HTTPS on 127.0.0.1:443).
 * Everything it answers is computed from stubs/data.json and from what the app sent; it keeps what
 * the app records in memory. stubs/hosts maps the names the app uses to 127.0.0.1.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Stubs {
	static final String DATA = System.getProperty("stubs.data", "stubs/data.json");
	static final String KEYSTORE = System.getProperty("stubs.keystore", "target/stubs-key.p12");

	static Stubs running;

	final JsonObject data;
	final List<JsonObject> transactions = new ArrayList<>();
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	final Map<String, String> tokens = new ConcurrentHashMap<>();

	Stubs(JsonObject data) {
		this.data = data;
	}

	/** Starts both servers once per JVM; a later call finds them already listening. */
	public static synchronized void start() throws Exception {
		if (running != null)
			return;
		Stubs s = new Stubs(JsonParser.parseReader(new FileReader(DATA)).getAsJsonObject());
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		try {
			HttpServer web = HttpServer.create(new InetSocketAddress(lo, 8180), 0);
			web.createContext("/SharedTraceability/", s::web);
			web.start();
			HttpsServer drive = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
			drive.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			drive.createContext("/", s::drive);
			drive.createContext("/QRMobileDataWeb/", s::web);
			drive.start();
		} catch (BindException e) {
			// another class loader of this JVM has them up already
		}
		running = s;
	}

	static SSLContext sslContext() throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, pass);
		}
		// the JDK's own key store and TLS, whatever providers the host added
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stubs listening on 127.0.0.1:8180 (web) and 127.0.0.1:443 (check_code, Drive)");
		Thread.currentThread().join();
	}

	// ---- the traceability web server ----

	void web(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// only form posts carry fields in the body; the others send XML or JSON
			boolean isForm = "application/x-www-form-urlencoded".equals(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> form = parseForm(isForm ? body : null);
			form.putAll(parseForm(ex.getRequestURI().getRawQuery()));
			String out;
			switch (path) {
			case "/QRMobileDataWeb/check_code": out = checkCode(body); break;
			case "/SharedTraceability/applogin": out = login(form); break;
			case "/SharedTraceability/get_product_info": out = productInfo(form); break;
			case "/SharedTraceability/search_products": out = search(form); break;
			case "/SharedTraceability/get_channel_companies": out = partners(form); break;
			case "/SharedTraceability/record_transaction": out = record(body); break;
			case "/SharedTraceability/get_product_details.jsp": out = details(form); break;
			default: reply(ex, 404, "not found"); return;
			}
			reply(ex, 200, out);
		} catch (Exception e) {
			reply(ex, 500, "ERROR:" + e);
		}
	}

	String checkCode(String body) {
		String url, code;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
			url = d.getElementsByTagName("url").item(0).getTextContent().trim();
			code = d.getElementsByTagName("code").item(0).getTextContent().trim();
		} catch (Exception e) {
			return "ERROR:cannot read the request";
		}
		for (JsonElement c : data.getAsJsonArray("codes")) {
			JsonObject o = c.getAsJsonObject();
			if (o.get("url").getAsString().equals(url) && o.get("code").getAsString().equals(code))
				return "YES";
		}
		return "NO";
	}

	String login(Map<String, String> form) {
		for (JsonElement a : data.getAsJsonArray("accounts")) {
			JsonObject o = a.getAsJsonObject();
			if (o.get("login").getAsString().equals(form.get("login"))
					&& o.get("password").getAsString().equals(form.get("password"))) {
				StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>");
				for (String k : new String[] { "account_id", "company", "user", "program_version", "ci", "cs", "rt" })
					x.append(tag(k, o.get(k).getAsString()));
				return x.append("</root>\n").toString();
			}
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>" + tag("error", "Wrong login or password") + "</root>\n";
	}

	JsonObject account(String id) {
		for (JsonElement a : data.getAsJsonArray("accounts"))
			if (a.getAsJsonObject().get("account_id").getAsString().equals(id))
				return a.getAsJsonObject();
		return null;
	}

	JsonArray items(String account) {
		JsonObject all = data.getAsJsonObject("items");
		if (!all.has(account))
			all.add(account, new JsonArray());
		return all.getAsJsonArray(account);
	}

	JsonObject item(String account, String id) {
		for (JsonElement i : items(account))
			if (i.getAsJsonObject().get("id").getAsString().equals(id))
				return i.getAsJsonObject();
		return null;
	}

	synchronized String productInfo(Map<String, String> form) {
		String account = form.get("ID");
		if (account(account) == null)
			return "ERROR:unknown account";
		JsonObject i = item(account, form.get("item_id"));
		if (i == null)
			return "OK:NONE";
		return "OK:" + i.get("name").getAsString() + "," + i.get("qty").getAsString();
	}

	synchronized String search(Map<String, String> form) {
		String account = form.get("account_id");
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>");
		if (account(account) == null)
			return x.append(tag("error", "Unknown account")).append("</root>").toString();
		String[] words = form.getOrDefault("keywords", "").toLowerCase().trim().split("\\s+");
		for (JsonElement e : items(account)) {
			JsonObject i = e.getAsJsonObject();
			String text = (i.get("id").getAsString() + " " + i.get("name").getAsString()).toLowerCase();
			for (String w : words) {
				if (w.length() > 0 && text.contains(w)) {
					x.append("<record>").append(tag("productID", i.get("id").getAsString()))
							.append(tag("productName", i.get("name").getAsString()))
							.append(tag("productQty", i.get("qty").getAsString())).append("</record>");
					break;
				}
			}
		}
		return x.append("</root>\n").toString();
	}

	String partners(Map<String, String> form) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>");
		JsonObject all = data.getAsJsonObject("partners");
		String account = form.get("ID");
		if (account(account) == null)
			return x.append(tag("error", "Unknown account")).append("</root>").toString();
		if (all.has(account))
			for (JsonElement p : all.getAsJsonArray(account))
				x.append("<record>").append(tag("ID", p.getAsJsonObject().get("ID").getAsString()))
						.append(tag("name", p.getAsJsonObject().get("name").getAsString())).append("</record>");
		return x.append("</root>\n").toString();
	}

	synchronized String record(String body) {
		JsonObject t;
		try {
			t = JsonParser.parseString(body).getAsJsonObject();
		} catch (Exception e) {
			return "ERROR:cannot parse the transaction";
		}
		String account = str(t, "account_id");
		if (account(account) == null)
			return "ERROR:unknown account";
		String id = str(t, "item_id");
		String type = str(t, "t_type");
		JsonObject i = item(account, id);
		if (i == null) {
			if (!type.equals("Produce / Receive") || !str(t, "item_type").equals("new"))
				return "ERROR:item " + id + " is not in this account";
			i = newItem(account, id, str(t, "item_name"), str(t, "qty"));
		}
		if (t.has("split_items"))
			for (JsonElement e : t.getAsJsonArray("split_items")) {
				JsonObject s = e.getAsJsonObject();
				if (item(account, str(s, "id")) == null)
					newItem(account, str(s, "id"), s.has("name") ? str(s, "name") : i.get("name").getAsString(), str(s, "qty"));
			}
		transactions.add(t);
		return "OK";
	}

	JsonObject newItem(String account, String id, String name, String qty) {
		JsonObject i = new JsonObject();
		i.addProperty("id", id);
		i.addProperty("name", name);
		i.addProperty("qty", qty);
		items(account).add(i);
		return i;
	}

	synchronized String details(Map<String, String> form) {
		String account = form.get("aID"), id = form.get("ID");
		JsonObject i = account(account) == null ? null : item(account, id);
		if (i == null)
			return "<html><body><p>Item " + esc(id) + " was not found.</p></body></html>";
		StringBuilder h = new StringBuilder("<html><body><h2>Item " + esc(id) + "</h2>");
		h.append("<p>Name: ").append(esc(i.get("name").getAsString())).append("</p><p>Qty: ")
				.append(esc(i.get("qty").getAsString())).append("</p><h3>Transactions</h3>");
		for (JsonObject t : transactions) {
			if (!str(t, "account_id").equals(account) || !str(t, "item_id").equals(id))
				continue;
			h.append("<div class=\"transaction\"><p>").append(esc(str(t, "t_type"))).append(", ")
					.append(esc(str(t, "t_date"))).append(", ").append(esc(str(t, "user"))).append("</p>");
			h.append("<p>Notes: ").append(esc(str(t, "t_notes"))).append("</p>");
			for (String k : new String[] { "transaction_details", "transaction_additional_details", "split_items" })
				if (t.has(k))
					h.append("<p>").append(k).append(": ").append(esc(t.get(k).toString())).append("</p>");
			if (t.has("city") || t.has("latitude"))
				h.append("<p>Location: ").append(esc(str(t, "city"))).append(" (").append(str(t, "latitude"))
						.append(", ").append(str(t, "longitude")).append(")</p>");
			if (t.has("transaction_docs"))
				for (JsonElement d : t.getAsJsonArray("transaction_docs"))
					h.append(link(str(d.getAsJsonObject(), "id"), str(d.getAsJsonObject(), "name"), account));
			if (t.has("signature"))
				h.append(link(str(t, "signature"), "Signature", account));
			h.append("</div>");
		}
		return h.append("</body></html>").toString();
	}

	static String link(String fileId, String name, String account) {
		return "<p><a href=\"image_show.jsp?id=" + esc(fileId) + "&aID=" + esc(account) + "\">" + esc(name) + "</a></p>";
	}

	// ---- Google Drive ----

	void drive(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/oauth2/v3/token")) {
				// The reply here holds only access_token, and the token stays valid for the whole
				// run, unlike Google's token endpoint, which also sends token_type and expires_in
				// and whose access tokens lapse.
				String token = token(parseForm(new String(body, StandardCharsets.UTF_8)));
				if (token == null)
					reply(ex, 400, "{\"error\": \"invalid_grant\"}");
				else
					reply(ex, 200, "{\"access_token\": \"" + token + "\"}");
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7))) {
				reply(ex, 401, "{\"error\": \"invalid token\"}");
				return;
			}
			// The whole request body is kept as the file, whatever uploadType or multipart
			// metadata it carries, and the reply holds only the new id. Drive instead reads the
			// metadata and returns a full file resource.
			if (path.equals("/upload/drive/v2/files") && ex.getRequestMethod().equals("POST")) {
				String id = UUID.randomUUID().toString().replace("-", "");
				files.put(id, body);
				reply(ex, 200, "{\"id\": \"" + id + "\"}");
			} else if (path.startsWith("/drive/v2/files/") && files.containsKey(path.substring(16))) {
				byte[] f = files.get(path.substring(16));
				ex.sendResponseHeaders(200, f.length);
				try (OutputStream o = ex.getResponseBody()) {
					o.write(f);
				}
			} else
				reply(ex, 404, "{\"error\": \"not found\"}");
		} catch (Exception e) {
			reply(ex, 500, "{\"error\": \"" + e + "\"}");
		}
	}

	String token(Map<String, String> form) {
		if (!"refresh_token".equals(form.get("grant_type")))
			return null;
		for (JsonElement a : data.getAsJsonArray("accounts")) {
			JsonObject o = a.getAsJsonObject();
			if (o.get("ci").getAsString().equals(form.get("client_id"))
					&& o.get("cs").getAsString().equals(form.get("client_secret"))
					&& o.get("rt").getAsString().equals(form.get("refresh_token"))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, o.get("account_id").getAsString());
				return token;
			}
		}
		return null;
	}

	// ---- helpers ----

	static Map<String, String> parseForm(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}

	static String tag(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void reply(HttpExchange ex, int status, String text) {
		try {
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		} catch (Exception e) {
			ex.close();
		}
	}

}
