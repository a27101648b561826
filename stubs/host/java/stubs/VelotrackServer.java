package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Velotrack web API, which can't be had here: a small working server on 127.0.0.1,
 * written from WebServiceVelotrack's own requests. Its data comes from a JSON file (sample:
 * stubs/velotrack-data.json); what the app writes is kept in memory. Point the app at url() with the
 * system property velotrack.host.
 */
public class VelotrackServer {

	/** How long an executed command shows as loading in model-command. */
	public static long commandMillis = 3000;

	public final JSONObject data;
	/** desc_uid_retorno of each login -> the user. */
	private final Map<String, JSONObject> sessions = new HashMap<>();
	/** "iddevice/idmodelcommand" -> when the command completes. */
	private final Map<String, Long> running = new HashMap<>();
	private final HttpServer http;

	public VelotrackServer(Path dataFile) throws Exception {
		data = new JSONObject(Files.readString(dataFile));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/api/", this::handle);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
	}

	public void stop() {
		http.stop(0);
	}

	private interface Route {
		Object answer(Matcher path, HttpExchange exchange, JSONObject body, JSONObject user) throws Exception;
	}

	/** Each route's "METHOD path" pattern. */
	private final Map<Pattern, Route> routes = new HashMap<>();
	{
		route("POST mobile/login", (p, ex, body, user) -> login(body, ex));
		route("POST create-new-password/([^/]+)", (p, ex, body, user) -> newPassword(p.group(1), body));
		route("GET password-recovery", (p, ex, body, user) -> recovery(query(ex)));
		route("GET mobile/([^/]+)/splash", (p, ex, body, user) -> splash(p.group(1)));
		route("GET mobile/(\\d+)/positionv2", (p, ex, body, user) -> positions(customer(p, user)));
		route("GET mobile/(\\d+)/fence", (p, ex, body, user) -> customer(p, user).optJSONArray("fences"));
		route("GET mobile/(\\d+)/seller-phones", (p, ex, body, user) -> customer(p, user).optJSONArray("seller_phones"));
		route("GET mobile/(\\d+)/device/(\\d+)", (p, ex, body, user) -> vehicleView(vehicle(customer(p, user), p.group(2))));
		route("GET mobile/(\\d+)/device/(\\d+)/(smc|battery|smpt|digital|analog|temperature)/(\\d+)",
				(p, ex, body, user) -> vehicle(customer(p, user), p.group(2)).optJSONArray(p.group(3)));
		route("GET mobile/(\\d+)/transaction/(\\d+)", (p, ex, body, user) -> transaction(customer(p, user), Long.parseLong(p.group(2))));
		route("GET mobile/(\\d+)/trip-device", (p, ex, body, user) -> trips(customer(p, user), query(ex)));
		route("GET mobile/(\\d+)/trip-device/(\\d+)/coordinates", (p, ex, body, user) -> tripPlaces(customer(p, user), Long.parseLong(p.group(2))));
		route("POST mobile/(\\d+)/register-sns", (p, ex, body, user) -> store(customer(p, user), "sns", body));
		route("POST mobile/(\\d+)/token", (p, ex, body, user) -> store(self(p, user), "tokens", body));
		route("POST mobile/(\\d+)/untoken", (p, ex, body, user) -> untoken(self(p, user), body));
		route("GET customer/(\\d+)/devices/(\\d+)/model-command", (p, ex, body, user) -> commands(vehicle(customer(p, user), p.group(2))));
		route("POST customer/(\\d+)/devices/(\\d+)/commands", (p, ex, body, user) -> execute(vehicle(customer(p, user), p.group(2)), body));
		route("GET customer/(\\d+)/device/(\\d+)/coordinates", (p, ex, body, user) -> coordinates(vehicle(customer(p, user), p.group(2)), query(ex)));
		route("GET customer/(\\d+)/alerts", (p, ex, body, user) -> alerts(customer(p, user), null));
		route("GET customer/(\\d+)/alerts/(\\d+)", (p, ex, body, user) -> alerts(customer(p, user), Long.parseLong(p.group(2))));
		route("PUT customer/(\\d+)/alerts/(\\d+)", (p, ex, body, user) -> readAlert(customer(p, user), Long.parseLong(p.group(2))));
		route("GET customer/(\\d+)/alertMotive", (p, ex, body, user) -> customer(p, user).optJSONArray("alert_motives"));
		route("POST customer/(\\d+)/alertDeactivation", (p, ex, body, user) -> deactivate(customer(p, user), body));
		route("GET customer/(\\d+)/buttons", (p, ex, body, user) -> results(customer(p, user).optJSONArray("buttons")));
		route("GET customer/(\\d+)/interest-points", (p, ex, body, user) -> results(customer(p, user).optJSONArray("interest_points")));
		route("POST customer/(\\d+)/interest-points", (p, ex, body, user) -> addPoint(customer(p, user), body));
		route("PUT customer/(\\d+)/interest-points/(\\d+)", (p, ex, body, user) -> editPoint(customer(p, user), p.group(2), body));
		route("DELETE customer/(\\d+)/interest-points/(\\d+)", (p, ex, body, user) -> deletePoint(customer(p, user), p.group(2)));
	}

	private void route(String key, Route route) {
		routes.put(Pattern.compile(key), route);
	}

	/** An answer with a status other than 200. */
	private static class Status extends Exception {
		final int code;
		final JSONObject body;

		Status(int code, JSONObject body) {
			super(String.valueOf(code));
			this.code = code;
			this.body = body;
		}

		Status(int code, String error) throws JSONException {
			this(code, new JSONObject().put("error", error));
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int code = 200;
		Object answer;
		try {
			String path = ex.getRequestURI().getPath().substring("/api/".length());
			// JSON is UTF-8 unless a charset is named.
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "UTF-8";
			String text = new String(ex.getRequestBody().readAllBytes(), charset);
			JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
			String uid = ex.getRequestHeaders().getFirst("uid");
			JSONObject user = uid == null ? null : sessions.get(uid);
			if (uid != null && user == null) throw new Status(401, "uid desconhecido");
			answer = null;
			for (Map.Entry<Pattern, Route> route : routes.entrySet()) {
				Matcher m = route.getKey().matcher(ex.getRequestMethod() + " " + path);
				if (m.matches()) {
					answer = route.getValue().answer(m, ex, body, user);
					break;
				}
			}
			if (answer == null) throw new Status(404, "não encontrado");
		} catch (Status s) {
			code = s.code;
			answer = s.body;
		} catch (Exception e) {
			code = 400;
			answer = "{\"error\": " + JSONObject.quote(String.valueOf(e)) + "}";
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// Lookups

	private static JSONObject find(JSONArray array, String key, Object value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null && String.valueOf(value).equals(item.optString(key))) return item;
		}
		return null;
	}

	/** The customer of the path, which must be the logged-in user's. */
	private JSONObject customer(Matcher path, JSONObject user) throws Exception {
		if (user == null || !path.group(1).equals(user.optString("idcustomer"))) throw new Status(401, "sem permissão");
		return find(data.getJSONArray("customers"), "idcustomer", path.group(1));
	}

	/** The user of the path, which must be the logged-in one. */
	private JSONObject self(Matcher path, JSONObject user) throws Exception {
		if (user == null || !path.group(1).equals(user.optString("iduser"))) throw new Status(401, "sem permissão");
		return user;
	}

	/** The items of the data's list (vehicles, alerts) that belong to the customer. */
	private List<JSONObject> ofCustomer(String list, JSONObject customer) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		JSONArray all = data.getJSONArray(list);
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).optLong("idcustomer") == customer.optLong("idcustomer")) found.add(all.getJSONObject(i));
		return found;
	}

	private JSONObject vehicle(JSONObject customer, String iddevice) throws Exception {
		JSONObject vehicle = find(data.getJSONArray("vehicles"), "iddevice", iddevice);
		if (vehicle == null || vehicle.optLong("idcustomer") != customer.optLong("idcustomer")) throw new Status(404, "veículo");
		return vehicle;
	}

	private static JSONObject copyWithout(JSONObject object, String... keys) throws JSONException {
		JSONObject copy = new JSONObject(object.toString());
		for (String key : keys) copy.remove(key);
		return copy;
	}

	private static JSONObject vehicleView(JSONObject vehicle) throws JSONException {
		return copyWithout(vehicle, "commands", "coordinates", "trips", "smc", "battery", "digital", "analog", "smpt", "temperature");
	}

	private static JSONObject results(JSONArray array) throws JSONException {
		return new JSONObject().put("results", array == null ? new JSONArray() : array);
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			String[] pair = part.split("=", 2);
			if (pair.length == 2) query.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
		}
		return query;
	}

	static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return new BigInteger(1, digest).toString(16);
	}

	/** The MD5 hex padded to 32 digits. */
	static String md5Padded(String text) throws Exception {
		return String.format("%32s", md5(text)).replace(' ', '0');
	}

	/** desc_uid as the app computes it: MD5(e-mail ":" MD5(password), padded to 32 ":" desc_data). */
	private static String descUid(String email, String password, String descData) throws Exception {
		return md5(email.trim() + ":" + md5Padded(password) + ":" + descData);
	}

	// Session

	private Object login(JSONObject body, HttpExchange ex) throws Exception {
		JSONObject user = find(data.getJSONArray("users"), "email", body.optString("email").trim());
		if (user == null || !descUid(user.getString("email"), user.getString("password"), body.optString("desc_data")).equals(body.optString("desc_uid")))
			throw new Status(401, "usuário ou senha inválidos");
		JSONObject customer = find(data.getJSONArray("customers"), "idcustomer", user.get("idcustomer"));
		String retorno = UUID.randomUUID().toString().replace("-", "");
		sessions.put(retorno, user);
		if (user.optBoolean("is_new")) user.put("token", UUID.randomUUID().toString());
		return new JSONObject()
				.put("iduser", user.getLong("iduser"))
				.put("idcustomer", user.getLong("idcustomer"))
				.put("desc_uid", body.optString("desc_uid"))
				.put("desc_data", body.optString("desc_data"))
				.put("desc_useragent", body.optString("desc_useragent"))
				.put("desc_ip", ex.getRemoteAddress().getAddress().getHostAddress())
				.put("desc_uid_retorno", retorno)
				.put("color", customer.optString("color"))
				.put("logo", customer.optString("logo"))
				.put("customer_active", customer.optBoolean("active"))
				.put("customer_message", customer.optString("customer_message"))
				.put("url_banner", customer.optString("url_banner"))
				.put("is_new", user.optBoolean("is_new"))
				.put("token", user.optString("token", ""));
	}

	private Object newPassword(String token, JSONObject body) throws Exception {
		JSONObject user = find(data.getJSONArray("users"), "token", token);
		String password = body.optString("password");
		if (user == null) throw new Status(404, "token desconhecido");
		if (password.isEmpty() || !password.equals(body.optString("password_confirmation"))
				|| !descUid(user.getString("email"), password, body.optString("desc_data")).equals(body.optString("desc_uid")))
			throw new Status(422, "senhas diferentes");
		user.put("password", password).put("is_new", false).remove("token");
		return new JSONObject().put("success", true);
	}

	private Object recovery(Map<String, String> query) throws Exception {
		JSONObject user = find(data.getJSONArray("users"), "email", query.getOrDefault("email", "").trim());
		boolean success = user != null && user.optString("cpf").equals(query.getOrDefault("cpf", "").replaceAll("\\D", ""));
		return new JSONObject().put("success", success)
				.put("message", success ? "Enviamos uma nova senha para o seu e-mail." : "E-mail ou CPF não conferem.");
	}

	private Object splash(String appPackage) throws JSONException {
		return data.getJSONObject("splashes").optJSONObject(appPackage);
	}

	// Vehicles

	private Object positions(JSONObject customer) throws Exception {
		if (!customer.optBoolean("active"))
			throw new Status(401, new JSONObject().put("customer_active", false).put("customer_message", customer.optString("customer_message")));
		JSONArray vehicles = new JSONArray();
		for (JSONObject v : ofCustomer("vehicles", customer)) vehicles.put(vehicleView(v));
		return vehicles;
	}

	private Object transaction(JSONObject customer, long idtransaction) throws Exception {
		for (JSONObject v : ofCustomer("vehicles", customer))
			if (v.optLong("idtransaction") == idtransaction) return new JSONArray().put(vehicleView(v));
		return null;
	}

	private Object commands(JSONObject vehicle) throws Exception {
		JSONObject results = new JSONObject();
		JSONArray commands = vehicle.optJSONArray("commands");
		for (int i = 0; commands != null && i < commands.length(); i++) {
			JSONObject command = new JSONObject(commands.getJSONObject(i).toString());
			Long until = running.get(vehicle.optLong("iddevice") + "/" + command.optLong("idmodelcommand"));
			command.put("loading", until != null && until > System.currentTimeMillis());
			results.put(command.getString("idmodelcommand"), command);
		}
		return new JSONObject().put("results", results);
	}

	private Object execute(JSONObject vehicle, JSONObject body) throws Exception {
		JSONObject command = find(vehicle.optJSONArray("commands"), "idmodelcommand", body.optLong("idmodelcommand"));
		if (command == null || command.optBoolean("blocked") || !command.optString("command").equals(body.optString("command")))
			throw new Status(422, "comando indisponível");
		running.put(vehicle.optLong("iddevice") + "/" + command.optLong("idmodelcommand"), System.currentTimeMillis() + commandMillis);
		return new JSONObject().put("success", true);
	}

	/** Items of array whose date ("yyyy-MM-dd HH:mm:ss", or the key's object's date) lies in [from, to]. */
	private static JSONArray between(JSONArray array, String key, Date from, Date to) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONArray found = new JSONArray();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			JSONObject dated = key == null ? item : item.getJSONObject(key);
			Date date = format.parse(dated.getString("date"));
			if (!date.before(from) && !date.after(to)) found.put(key == null ? item : copyWithout(item, "places"));
		}
		return found;
	}

	private Object coordinates(JSONObject vehicle, Map<String, String> q) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		Date from = format.parse(q.get("dthr_inicio") + " " + q.get("hora_inicio"));
		Date to = new Date(format.parse(q.get("dthr_fim") + " " + q.get("hora_fim")).getTime() + 59999);
		return between(vehicle.optJSONArray("coordinates"), null, from, to);
	}

	private Object trips(JSONObject customer, Map<String, String> q) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		Date from = format.parse(q.get("start_date"));
		Date to = new Date(format.parse(q.get("end_date")).getTime() + 86399999);
		return results(between(vehicle(customer, q.get("iddevice")).optJSONArray("trips"), "start", from, to));
	}

	private Object tripPlaces(JSONObject customer, long idtrip) throws Exception {
		for (JSONObject v : ofCustomer("vehicles", customer)) {
			JSONObject trip = find(v.optJSONArray("trips"), "idtripdevice", idtrip);
			if (trip != null) return results(trip.optJSONArray("places"));
		}
		return null;
	}

	// Alerts

	private Object alerts(JSONObject customer, Long idalert) throws Exception {
		JSONArray found = new JSONArray();
		for (JSONObject alert : ofCustomer("alerts", customer))
			if (idalert == null || alert.optLong("idalert") == idalert) found.put(alert);
		return idalert != null && found.length() == 0 ? null : found;
	}

	private Object readAlert(JSONObject customer, long idalert) throws Exception {
		JSONArray alerts = (JSONArray) alerts(customer, idalert);
		if (alerts == null) return null;
		return alerts.getJSONObject(0).put("read", true);
	}

	private Object deactivate(JSONObject customer, JSONObject body) throws Exception {
		if (alerts(customer, body.optLong("idalert")) == null
				|| find(customer.optJSONArray("alert_motives"), "idalertmotive", body.optLong("idalertmotive")) == null)
			throw new Status(422, "alerta ou motivo desconhecido");
		return store(customer, "deactivations", body);
	}

	// Tokens and interest points

	private static Object store(JSONObject owner, String list, JSONObject body) throws Exception {
		if (!owner.has(list)) owner.put(list, new JSONArray());
		owner.getJSONArray(list).put(body);
		return new JSONObject().put("success", true);
	}

	private static Object untoken(JSONObject user, JSONObject body) throws Exception {
		JSONArray tokens = user.optJSONArray("tokens");
		for (int i = 0; tokens != null && i < tokens.length(); i++)
			if (tokens.getJSONObject(i).optString("token").equals(body.optString("token"))) {
				tokens.remove(i);
				return new JSONObject().put("success", true);
			}
		return null;
	}

	private static Object addPoint(JSONObject customer, JSONObject body) throws Exception {
		JSONArray points = customer.optJSONArray("interest_points");
		long id = 1;
		for (int i = 0; points != null && i < points.length(); i++) id = Math.max(id, points.getJSONObject(i).optLong("idinterestpoint") + 1);
		store(customer, "interest_points", body.put("idinterestpoint", id));
		return body;
	}

	private static Object editPoint(JSONObject customer, String id, JSONObject body) throws Exception {
		JSONObject point = find(customer.optJSONArray("interest_points"), "idinterestpoint", id);
		if (point == null) return null;
		for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
			String key = keys.next();
			point.put(key, body.get(key));
		}
		point.put("latitude", point.optDouble("latitude")).put("longitude", point.optDouble("longitude"));
		return point;
	}

	private static Object deletePoint(JSONObject customer, String id) throws Exception {
		JSONArray points = customer.optJSONArray("interest_points");
		for (int i = 0; points != null && i < points.length(); i++)
			if (points.getJSONObject(i).optString("idinterestpoint").equals(id)) return points.remove(i);
		return null;
	}
}
