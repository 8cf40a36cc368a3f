// Stand-in for the website's moderation API behind VZ_API_URL (stubs/, see README).
// java ... moderation.ModerationApi PORT TOKEN LOGINS [OP_ONLY]; a typed "op_only RULE,RULE,..." replaces the list.
package moderation;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModerationApi {
	private static final Gson GSON = new GsonBuilder().serializeNulls()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
	private static final Pattern DURATION = Pattern.compile("(?i)(\\d+[wdhm])+"), PART = Pattern.compile("(?i)(\\d+)([wdhm])");
	private static final long DAY = 86_400;
	private static final String PUNISH = "/internal/punishments", HISTORY = PUNISH + "/history/";

	private final HttpServer server;
	private final String token;
	private final Map<String, String> logins = new LinkedHashMap<>(); // lower case -> the account's spelling
	private final List<Entry> punishments = new ArrayList<>(); // index = id - 1
	private final Set<Long> revoked = new HashSet<>();
	private volatile List<String> opOnly;

	// times in epoch seconds, expiresAt 0 = none
	private record Entry(long id, String uuid, String login, String type, String reason, String actor, long createdAt, long expiresAt) {}

	/** Answers CODE with {"message": ...}. */
	@SuppressWarnings("serial")
	private static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private ModerationApi(int port, String token, List<String> logins, List<String> opOnly) throws IOException {
		this.token = token;
		for (String l : logins) if (!l.isBlank()) this.logins.putIfAbsent(l.trim().toLowerCase(Locale.ROOT), l.trim());
		setOpOnly(opOnly);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Listens on 127.0.0.1:port (0 = a free one, see {@link #port()}) until {@link #stop()}. */
	public static ModerationApi start(int port, String token, List<String> logins, List<String> opOnly) throws IOException {
		return new ModerationApi(port, token, logins, opOnly);
	}

	public int port() { return server.getAddress().getPort(); }

	public void setOpOnly(List<String> rules) {
		opOnly = rules.stream().map(String::trim).filter(r -> !r.isEmpty()).toList();
	}

	public void stop() { server.stop(0); }

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: ModerationApi PORT TOKEN LOGINS [OP_ONLY]");
			System.exit(2);
		}
		ModerationApi api = start(Integer.parseInt(args[0]), args[1], split(args[2]), split(args.length > 3 ? args[3] : ""));
		System.out.println("API on 127.0.0.1:" + api.port() + ", logins " + api.logins.values() + ", op_only " + api.opOnly);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			String[] w = line.strip().split("\\s+", 2);
			if (w[0].equals("op_only")) {
				api.setOpOnly(split(w.length > 1 ? w[1] : ""));
				System.out.println("op_only " + api.opOnly);
			} else if (!w[0].isEmpty()) System.out.println("Expected: op_only RULE,RULE,...");
		}
	}

	private static List<String> split(String list) {
		return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
		int code = 200;
		JsonObject out = new JsonObject();
		try {
			if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) throw new Fail(401, "Bearer token required");
			code = route(method, path, ex, out, Instant.now().getEpochSecond());
		} catch (RuntimeException e) {
			code = e instanceof Fail f ? f.code : e instanceof JsonParseException || e instanceof IllegalArgumentException ? 400 : 500;
			if (code == 500) e.printStackTrace();
			out = new JsonObject();
			out.addProperty("message", code == 400 ? "Bad request: " + e.getMessage() : e.getMessage());
		}
		byte[] bytes = GSON.toJson(out).getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream body = ex.getResponseBody()) {
			body.write(bytes);
		}
		System.out.println(method + " " + path + " " + code);
	}

	private int route(String method, String path, HttpExchange ex, JsonObject out, long now) throws IOException {
		boolean get = method.equals("GET"), post = method.equals("POST");
		JsonArray list = new JsonArray();
		if (get && path.equals("/internal/commands")) {
			out.add("op_only", GSON.toJsonTree(opOnly));
		} else if (get && path.equals(PUNISH + "/mutes")) {
			for (Entry e : punishments) if (e.type.equals("mute") && active(e, now)) list.add(json(e, now));
			out.add("mutes", list);
		} else if (get && path.startsWith(HISTORY)) {
			String login = login(URLDecoder.decode(path.substring(HISTORY.length()), UTF_8));
			for (Entry e : punishments.reversed()) if (e.login.equals(login)) list.add(json(e, now));
			out.addProperty("login", login);
			out.add("punishments", list);
		} else if (post && path.equals(PUNISH + "/unmute")) {
			String login = login(str(body(ex), "login"));
			int n = 0;
			for (Entry e : punishments) if (e.login.equals(login) && e.type.equals("mute") && active(e, now) && revoked.add(e.id)) n++;
			out.addProperty("uuid", uuid(login));
			out.addProperty("revoked", n);
		} else if (post && path.equals(PUNISH)) {
			punish(body(ex), out, now);
			return 201;
		} else {
			throw new Fail(404, "Not found: " + method + " " + path);
		}
		return 200;
	}

	private void punish(JsonObject body, JsonObject out, long now) {
		String type = str(body, "type"), actor = str(body, "actor"), reason = str(body, "reason");
		if (!String.valueOf(type).matches("mute|warn|kick|ban")) throw new Fail(422, "Неизвестный тип: " + type);
		if (actor == null || actor.isBlank()) throw new Fail(422, "Не указан actor");
		String login = login(str(body, "login"));
		long term = type.matches("mute|ban") ? seconds(str(body, "duration")) : 0;
		out.add("punishment", json(add(login, type, reason == null || reason.isBlank() ? null : reason, actor, now, term), now));
		if (type.equals("warn")) {
			long warns = punishments.stream()
					.filter(e -> e.login.equals(login) && e.type.equals("warn") && e.createdAt > now - 30 * DAY).count();
			out.addProperty("warns", warns);
			if (warns >= 3) out.add("auto_mute", json(add(login, "mute", "3 предупреждения за 30 дней", "site", now, DAY), now));
		}
	}

	private Entry add(String login, String type, String reason, String actor, long now, long term) {
		Entry e = new Entry(punishments.size() + 1, uuid(login), login, type, reason, actor, now, term == 0 ? 0 : now + term);
		punishments.add(e);
		return e;
	}

	private boolean active(Entry e, long now) {
		return e.type.matches("mute|ban") && !revoked.contains(e.id) && (e.expiresAt == 0 || e.expiresAt > now);
	}

	private JsonObject json(Entry e, long now) {
		JsonObject o = GSON.toJsonTree(e).getAsJsonObject();
		o.addProperty("active", active(e, now));
		return o;
	}

	/** Seconds of a term such as "30m" or "1d12h"; none (null) gives 0. */
	private static long seconds(String d) {
		if (d == null) return 0;
		long total = 0;
		try {
			for (Matcher m = PART.matcher(d); m.find(); ) {
				long unit = new long[] {7 * DAY, DAY, 3600, 60}["wdhm".indexOf(m.group(2).toLowerCase(Locale.ROOT))];
				total = Math.addExact(total, Math.multiplyExact(Long.parseLong(m.group(1)), unit));
			}
		} catch (ArithmeticException | NumberFormatException e) {
			total = -1;
		}
		if (!DURATION.matcher(d).matches() || total <= 0 || total > 365 * DAY)
			throw new Fail(422, "Неверный срок: " + d + " (30m, 2h, 7d, 1w, 1d12h; не больше года)");
		return total;
	}

	private static String uuid(String login) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + login).getBytes(UTF_8)).toString();
	}

	private String login(String name) {
		String login = name == null ? null : logins.get(name.trim().toLowerCase(Locale.ROOT));
		if (login == null) throw new Fail(404, "No such login: " + name);
		return login;
	}

	private static JsonObject body(HttpExchange ex) throws IOException {
		JsonElement body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8));
		if (!body.isJsonObject()) throw new Fail(400, "JSON object expected");
		return body.getAsJsonObject();
	}

	private static String str(JsonObject json, String key) {
		JsonElement e = json.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}
}
