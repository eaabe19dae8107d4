// Stand-in for the app's server, which can't be had: a small working replacement on the JDK's
// HTTP server. Each call is a POST of JSON to /<method>, answered {"c":0,"r":{..}} or
// {"c":N,"e":"text"}. Users, devices, alerts, uploads and applications are kept in memory; offers,
// nominations, agencies and news are read from data.json beside this file.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
	public static final int PORT = 8095;
	static final int ALL = 20;
	/** Search keys and the item key each one filters on. */
	static final String[][] FILTERS = { { "posts", "posts" }, { "sectors", "sectors" }, { "loc", "loc" },
			{ "managements", "man" }, { "salaries", "salary" }, { "jobs", "jobs" } };
	/** Facets answered with a list: their search key and the criteria uri prefix counted. */
	static final String[][] FACETS = { { "loc", "loc", "/commun/localite/region/" }, { "management", "managements", "/commun/effectif/" },
			{ "salary", "salaries", "/commun/salaire/" } };

	final List<JsonObject> items = new ArrayList<>();
	public final Map<String, JsonObject> users = new LinkedHashMap<>();
	/** Device token to the login that owns it, "" for no user. */
	public final Map<String, String> devices = new HashMap<>();
	/** Alerts by owner: "user:<login>" or "dt:<token>". */
	public final Map<String, List<JsonObject>> alerts = new HashMap<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	public final List<JsonObject> transfers = new ArrayList<>();
	public final List<JsonObject> applications = new ArrayList<>();
	final AtomicInteger ids = new AtomicInteger(1);
	/** Methods whose requests are dropped unanswered, as when the network fails. */
	public final Set<String> dropped = ConcurrentHashMap.newKeySet();
	private HttpServer http;

	public static void main(String[] args) throws Exception {
		new StandInServer().start(PORT);
		System.out.println("Stand-in server on http://localhost:" + PORT + "/");
	}

	public StandInServer() throws IOException {
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement item : data.getAsJsonArray("items")) {
			items.add(item.getAsJsonObject());
		}
		items.sort((a, b) -> date(b).compareTo(date(a)));
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestURI().getPath().substring(1);
		if (dropped.contains(method)) {
			exchange.close();
			return;
		}
		byte[] body = read(exchange.getRequestBody());
		JsonObject reply;
		try {
			if (method.equals("upload")) {
				reply = upload(query(exchange.getRequestURI().getRawQuery()), body);
			} else {
				reply = call(method, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
			}
		} catch (RuntimeException e) {
			reply = error(99, "Requête invalide : " + e.getMessage());
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream stream = exchange.getResponseBody();
		stream.write(out);
		stream.close();
	}

	public synchronized JsonObject call(String method, JsonObject p) {
		switch (method) {
			case "getUserInfos": return withUser(p, user -> ok(publicUser(user)));
			case "createUser": return createUser(p);
			case "forgotUserPassword":
				return users.containsKey(str(p, "mail")) ? ok(new JsonObject()) : error(2, "Aucun compte n'existe pour cette adresse");
			case "updateUser": return withUser(p, user -> {
				users.remove(str(user, "email"));
				user.addProperty("email", str(p, "mail"));
				user.addProperty("name", str(p, "n"));
				user.addProperty("firstname", str(p, "fn"));
				users.put(str(p, "mail"), user);
				return ok(publicUser(user));
			});
			case "updatePasswordUser": return withUser(p, user -> {
				user.addProperty("pass", str(p, "newpass"));
				return ok(new JsonObject());
			});
			case "getUserCvs": return withUser(p, user -> ok(object("cv", user.getAsJsonArray("cv"))));
			case "registerDevice": return device(p, true);
			case "unregisterDevice": return device(p, false);
			case "getAlerts": return withOwner(p, null, owner -> ok(object("alerts", array(ownerAlerts(owner)))));
			case "registerAlert": {
				JsonObject alert = p.getAsJsonObject("alert");
				return withOwner(p, alert, owner -> {
					alert.addProperty("id", String.valueOf(ids.getAndIncrement()));
					ownerAlerts(owner).add(alert);
					return ok(object("id", alert.get("id")));
				});
			}
			case "unregisterAlert":
				return withOwner(p, null, owner -> ownerAlerts(owner).removeIf(a -> str(a, "id").equals(str(p, "id")))
						? ok(new JsonObject()) : error(4, "Alerte inconnue"));
			case "updateAlert": {
				JsonObject changes = p.getAsJsonObject("alert");
				return withOwner(p, changes, owner -> {
					for (JsonObject alert : ownerAlerts(owner)) {
						if (str(alert, "id").equals(str(changes, "id"))) {
							for (String key : new String[] { "name", "alertEnabled", "period" }) {
								alert.add(key, changes.get(key));
							}
							return ok(object("alert", alert));
						}
					}
					return error(4, "Alerte inconnue");
				});
			}
			case "getExtractFromSearchedContent": return extract(p);
			case "getSearchedContent": return searched(p);
			case "getFullContent": return fullContent(p);
			case "transfert": {
				if (find(1, str(p, "oid")) == null) return error(5, "Offre inconnue");
				transfers.add(p);
				return ok(new JsonObject());
			}
			case "apply": return withUser(p, user -> {
				if (find(1, str(p, "o")) == null) return error(5, "Offre inconnue");
				for (JsonElement cv : user.getAsJsonArray("cv")) {
					if (str(cv.getAsJsonObject(), "id").equals(str(p, "cvid"))) {
						applications.add(p);
						return ok(new JsonObject());
					}
				}
				return error(6, "CV inconnu");
			});
			default: return error(98, "Méthode inconnue : " + method);
		}
	}

	// Account

	interface Handler { JsonObject handle(JsonObject value); }

	private JsonObject withUser(JsonObject p, Handler handler) {
		JsonObject user = users.get(str(p, "login"));
		if (user == null || !str(user, "pass").equals(str(p, "pass"))) {
			return error(1, "Identifiant ou mot de passe incorrect");
		}
		return handler.handle(user);
	}

	private JsonObject createUser(JsonObject p) {
		String mail = str(p, "mail");
		if (mail.isEmpty() || str(p, "pass").isEmpty()) return error(3, "Adresse et mot de passe obligatoires");
		if (users.containsKey(mail)) return error(3, "Un compte existe déjà pour cette adresse");
		JsonObject user = new JsonObject();
		user.addProperty("id", String.valueOf(ids.getAndIncrement()));
		user.addProperty("email", mail);
		user.addProperty("pass", str(p, "pass"));
		user.addProperty("name", str(p, "n"));
		user.addProperty("firstname", str(p, "fn"));
		user.addProperty("gender", str(p, "g"));
		user.add("cv", new JsonArray());
		users.put(mail, user);
		return ok(object("id", user.get("id")));
	}

	private static JsonObject publicUser(JsonObject user) {
		JsonObject result = new JsonObject();
		for (String key : new String[] { "id", "name", "firstname", "email" }) {
			result.add(key, user.get(key));
		}
		return result;
	}

	private JsonObject device(JsonObject p, boolean register) {
		String login = str(p, "login");
		if (!login.isEmpty() && (!users.containsKey(login) || !str(users.get(login), "pass").equals(str(p, "pass")))) {
			return error(1, "Identifiant ou mot de passe incorrect");
		}
		String token = str(p, "dt");
		if (token.isEmpty()) return error(7, "Jeton manquant");
		if (register) {
			devices.put(token, login);
		} else if (login.equals(devices.get(token))) {
			devices.remove(token);
		}
		return ok(new JsonObject());
	}

	/** The owner of alerts: the user when credentials come, else the device token. */
	private JsonObject withOwner(JsonObject p, JsonObject alert, Handler handler) {
		if (!str(p, "login").isEmpty()) {
			return withUser(p, user -> handler.handle(object("owner", "user:" + str(user, "email"))));
		}
		String token = !str(p, "dt").isEmpty() ? str(p, "dt") : alert != null ? str(alert, "dt") : "";
		if (token.isEmpty()) return error(7, "Jeton manquant");
		return handler.handle(object("owner", "dt:" + token));
	}

	private List<JsonObject> ownerAlerts(JsonObject owner) {
		return alerts.computeIfAbsent(str(owner, "owner"), key -> new ArrayList<>());
	}

	private JsonObject upload(Map<String, String> query, byte[] body) {
		String fid = "cv" + ids.getAndIncrement();
		uploads.put(fid, body);
		JsonObject user = users.get(query.getOrDefault("login", ""));
		if (user != null && str(user, "pass").equals(query.get("pass"))) {
			JsonObject cv = new JsonObject();
			cv.addProperty("id", fid);
			cv.addProperty("name", query.getOrDefault("name", fid));
			user.getAsJsonArray("cv").add(cv);
		}
		return ok(object("fid", fid));
	}

	public byte[] uploaded(String fid) {
		return uploads.get(fid);
	}

	// Content

	/** The type asked: search.type when present, else the top-level one; a number or a string. */
	static int type(JsonObject p) {
		JsonObject search = p.has("search") ? p.getAsJsonObject("search") : new JsonObject();
		JsonElement type = search.has("type") ? search.get("type") : p.get("type");
		return type == null ? ALL : Integer.parseInt(type.getAsString());
	}

	private JsonObject extract(JsonObject p) {
		JsonObject search = p.has("search") ? p.getAsJsonObject("search") : new JsonObject();
		int nb = p.has("nb") ? p.get("nb").getAsInt() : 1;
		int type = type(p);
		JsonObject r = new JsonObject();
		String[][] kinds = { { "1", "nbo", "o" }, { "2", "nbno", "no" }, { "4", "nbrag", "" }, { "6", "", "news" } };
		for (String[] kind : kinds) {
			List<JsonObject> found = filter(Integer.parseInt(kind[0]), search, null);
			if (!kind[1].isEmpty()) r.addProperty(kind[1], found.size());
			if (!kind[2].isEmpty() && (type == ALL || type == Integer.parseInt(kind[0]))) {
				r.add(kind[2], array(found.subList(0, Math.min(nb, found.size()))));
			}
		}
		return ok(r);
	}

	private JsonObject searched(JsonObject p) {
		JsonObject search = p.has("search") ? p.getAsJsonObject("search") : new JsonObject();
		int type = type(p);
		int from = p.has("sf") ? p.get("sf").getAsInt() : 0;
		int size = p.has("ps") ? p.get("ps").getAsInt() : 10;
		List<JsonObject> found = filter(type, search, null);
		JsonObject page = new JsonObject();
		page.add("items", array(found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))));
		JsonObject facets = new JsonObject();
		for (String[] facet : FACETS) {
			Map<String, Integer> counts = new LinkedHashMap<>();
			for (JsonObject item : filter(type, search, facet[1])) {
				for (String uri : values(item, keyOf(facet[1]))) {
					if (uri.startsWith(facet[2])) counts.merge(uri, 1, Integer::sum);
				}
			}
			JsonArray list = new JsonArray();
			counts.forEach((uri, nb) -> {
				JsonObject entry = object("uri", uri);
				entry.addProperty("nb", nb);
				list.add(entry);
			});
			facets.add(facet[0], list);
		}
		page.add("f", facets);
		JsonObject r = object("p", page);
		r.addProperty("tc", found.size());
		r.addProperty("sf", from);
		r.addProperty("ps", size);
		return ok(r);
	}

	private JsonObject fullContent(JsonObject p) {
		JsonObject item = find(type(p), str(p, "id"));
		return item == null ? error(5, "Contenu introuvable") : ok(object("item", item));
	}

	/** The item of a type whose id is the given one, or whose slug it is for news. */
	JsonObject find(int type, String id) {
		for (JsonObject item : items) {
			if ((type == ALL || item.get("type").getAsInt() == type)
					&& (str(item, "id").equals(id) || (type == 6 && str(item, "slug").equals(id)))) {
				return item;
			}
		}
		return null;
	}

	/** Items of the type that match every criterion sent, newest first; except leaves one out. */
	List<JsonObject> filter(int type, JsonObject search, String except) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject item : items) {
			if ((type == ALL || item.get("type").getAsInt() == type) && matches(item, search, except)) {
				found.add(item);
			}
		}
		return found;
	}

	static boolean matches(JsonObject item, JsonObject search, String except) {
		for (String[] filter : FILTERS) {
			if (filter[0].equals(except) || !search.has(filter[0]) || search.getAsJsonArray(filter[0]).size() == 0) continue;
			boolean any = false;
			for (JsonElement wanted : search.getAsJsonArray(filter[0])) {
				for (String uri : values(item, filter[1])) {
					any |= uri.startsWith(wanted.getAsString());
				}
			}
			if (!any) return false;
		}
		if (search.has("coid") && search.get("coid").getAsInt() != 0) {
			JsonObject company = item.has("company") ? item.getAsJsonObject("company") : item.getAsJsonObject("current_company");
			if (company == null || company.get("id").getAsInt() != search.get("coid").getAsInt()) return false;
		}
		if (search.has("kw") && !str(search, "kw").trim().isEmpty()) {
			String text = (str(item, "title") + " " + str(item, "content") + " " + str(item, "desc")).toLowerCase(Locale.FRENCH);
			for (String word : str(search, "kw").toLowerCase(Locale.FRENCH).trim().split("\\s+")) {
				if (!text.contains(word)) return false;
			}
		}
		return true;
	}

	static String keyOf(String searchKey) {
		for (String[] filter : FILTERS) {
			if (filter[0].equals(searchKey)) return filter[1];
		}
		return searchKey;
	}

	/** The uris an item holds under a key: an array of uris, or an object with a uri. */
	static List<String> values(JsonObject item, String key) {
		List<String> values = new ArrayList<>();
		JsonElement value = item.get(key);
		if (value != null && value.isJsonArray()) {
			for (JsonElement uri : value.getAsJsonArray()) values.add(uri.getAsString());
		} else if (value != null && value.isJsonObject() && value.getAsJsonObject().has("uri")) {
			values.add(str(value.getAsJsonObject(), "uri"));
		}
		return values;
	}

	// Helpers

	static String date(JsonObject item) {
		for (String key : new String[] { "date", "publishDate", "createdDate" }) {
			if (item.has(key)) return str(item, key);
		}
		return "";
	}

	static String str(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	static JsonObject object(String key, Object value) {
		JsonObject object = new JsonObject();
		object.add(key, value instanceof JsonElement ? (JsonElement) value : new Gson().toJsonTree(value));
		return object;
	}

	static JsonArray array(List<JsonObject> list) {
		JsonArray array = new JsonArray();
		list.forEach(array::add);
		return array;
	}

	static JsonObject ok(JsonObject r) {
		JsonObject reply = object("c", 0);
		reply.add("r", r);
		return reply;
	}

	static JsonObject error(int code, String text) {
		JsonObject reply = object("c", code);
		reply.addProperty("e", text);
		return reply;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
		return query;
	}

	private static byte[] read(InputStream input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = input.read(buffer)) > 0) bytes.write(buffer, 0, length);
		return bytes.toByteArray();
	}
}
