// Stands in for the TeamChat relay server: an in-memory HTTP relay on 127.0.0.1 serving the /v1 paths PrivateChatRelayClient calls.
package stubs.relay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class RelayServer {
	public static final int DEFAULT_PORT = 8787;
	public static final String TOKEN_HEADER = "X-PrivateChat-Token";
	public static final String TOKEN_ENV = "PRIVATECHAT_RELAY_TOKEN";
	private static final int MAX_BODY_BYTES = 8 * 1024 * 1024;
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer server;
	private final ExecutorService executor;
	private final String token;
	private final RelayTeams teams = new RelayTeams();

	private RelayServer(int port, String token) throws IOException {
		this.token = token == null ? "" : token.trim();
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
		AtomicInteger threads = new AtomicInteger();
		this.executor = Executors.newFixedThreadPool(8, runnable -> {
			Thread thread = new Thread(runnable, "teamchat-relay-" + threads.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		this.server.setExecutor(this.executor);
		this.server.createContext("/", this::handle);
	}

	public static RelayServer start(int port, String token) {
		try {
			RelayServer relay = new RelayServer(port, token);
			relay.server.start();
			return relay;
		} catch (IOException exception) {
			throw new IllegalStateException("Could not start the TeamChat relay on port " + port + ": " + exception.getMessage(), exception);
		}
	}

	public int port() {
		return this.server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + this.port();
	}

	public void stop() {
		this.server.stop(0);
		this.executor.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		int port = DEFAULT_PORT;
		String token = System.getenv(TOKEN_ENV);
		for (int index = 0; index < args.length; index++) {
			String arg = args[index];
			String value = null;
			String name = arg;
			int equals = arg.indexOf('=');
			if (arg.startsWith("--") && equals > 0) {
				name = arg.substring(0, equals);
				value = arg.substring(equals + 1);
			}
			switch (name) {
				case "--port" -> {
					String text = value != null ? value : index + 1 < args.length ? args[++index] : "";
					try {
						port = Integer.parseInt(text.trim());
					} catch (NumberFormatException exception) {
						usage("Port must be a number: " + text);
						return;
					}
					if (port < 0 || port > 65535) {
						usage("Port must be 0-65535: " + port);
						return;
					}
				}
				case "--token" -> token = value != null ? value : index + 1 < args.length ? args[++index] : "";
				case "--help", "-h" -> {
					usage("");
					return;
				}
				default -> {
					usage("Unknown argument: " + arg);
					return;
				}
			}
		}
		RelayServer relay = start(port, token);
		CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			relay.stop();
			stopped.countDown();
		}, "teamchat-relay-shutdown"));
		System.out.println("TeamChat relay listening on " + relay.url()
			+ (relay.token.isEmpty() ? " (no token)" : " (token required in " + TOKEN_HEADER + ")"));
		stopped.await();
	}

	private static void usage(String problem) {
		if (!problem.isEmpty()) {
			System.err.println(problem);
		}
		System.err.println("Usage: RelayServer [--port N] [--token T]   (port 0 = any free port; token also from $" + TOKEN_ENV + ")");
		if (!problem.isEmpty()) {
			System.exit(2);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonObject response;
		try {
			if (!this.token.isEmpty() && !tokenMatches(this.token, exchange.getRequestHeaders().getFirst(TOKEN_HEADER))) {
				throw new RelayTeams.Failure(401, "Relay token is missing or wrong.");
			}
			String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			String path = exchange.getRequestURI().getPath();
			if (path.length() > 1 && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			response = this.route(method, path, query, exchange);
		} catch (RelayTeams.Failure failure) {
			status = failure.status;
			response = error(failure.getMessage());
		} catch (RuntimeException exception) {
			status = 500;
			response = error("Relay error: " + exception);
		}
		byte[] bytes = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (status == 405) {
			exchange.getResponseHeaders().set("Allow", "GET".equals(this.expectedMethod(exchange.getRequestURI().getPath())) ? "GET" : "POST");
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}

	private JsonObject route(String method, String path, Map<String, String> query, HttpExchange exchange) {
		String expected = this.expectedMethod(path);
		if (expected == null) {
			throw new RelayTeams.Failure(404, "Unknown relay path " + path + ".");
		}
		if (!expected.equals(method)) {
			throw new RelayTeams.Failure(405, "Use " + expected + " for " + path + ".");
		}
		if ("GET".equals(expected)) {
			return switch (path) {
				case "/v1/poll" -> this.teams.poll(query);
				case "/v1/history" -> this.teams.history(query);
				case "/v1/team/status" -> this.teams.status(query);
				case "/v1/team/members" -> this.teams.members(query);
				case "/v1/team/pins/list" -> this.teams.pins(query);
				default -> throw new RelayTeams.Failure(404, "Unknown relay path " + path + ".");
			};
		}
		JsonObject body = readBody(exchange);
		return switch (path) {
			case "/v1/send" -> this.teams.send(body);
			case "/v1/typing" -> this.teams.typing(body);
			case "/v1/history/delete" -> this.teams.deleteHistoryMessage(body);
			case "/v1/team/join" -> this.teams.join(body);
			case "/v1/team/leave" -> this.teams.leave(body);
			case "/v1/team/delete" -> this.teams.deleteTeam(body);
			case "/v1/team/settings" -> this.teams.settings(body);
			case "/v1/team/settings/update" -> this.teams.updateSettings(body);
			case "/v1/team/transfer" -> this.teams.transfer(body);
			case "/v1/team/revoke" -> this.teams.revoke(body);
			case "/v1/team/kick" -> this.teams.kick(body);
			case "/v1/team/ban" -> this.teams.ban(body);
			case "/v1/team/unban" -> this.teams.unban(body);
			case "/v1/team/bans" -> this.teams.bans(body);
			case "/v1/team/audit" -> this.teams.audit(body);
			case "/v1/team/role" -> this.teams.role(body);
			case "/v1/team/pins/add" -> this.teams.addPin(body);
			case "/v1/team/pins/delete" -> this.teams.deletePin(body);
			case "/v1/invite/create" -> this.teams.createInvite(body);
			case "/v1/invite/list" -> this.teams.listInvites(body);
			case "/v1/invite/delete" -> this.teams.deleteInvite(body);
			case "/v1/invite/redeem" -> this.teams.redeemInvite(body);
			case "/v1/discord/verify" -> this.teams.discordVerify(body);
			case "/v1/discord/profile" -> this.teams.discordProfile(body);
			default -> throw new RelayTeams.Failure(404, "Unknown relay path " + path + ".");
		};
	}

	private String expectedMethod(String rawPath) {
		String path = rawPath.length() > 1 && rawPath.endsWith("/") ? rawPath.substring(0, rawPath.length() - 1) : rawPath;
		return switch (path) {
			case "/v1/poll", "/v1/history", "/v1/team/status", "/v1/team/members", "/v1/team/pins/list" -> "GET";
			case "/v1/send", "/v1/typing", "/v1/history/delete", "/v1/team/join", "/v1/team/leave", "/v1/team/delete",
				"/v1/team/settings", "/v1/team/settings/update", "/v1/team/transfer", "/v1/team/revoke", "/v1/team/kick",
				"/v1/team/ban", "/v1/team/unban", "/v1/team/bans", "/v1/team/audit", "/v1/team/role", "/v1/team/pins/add",
				"/v1/team/pins/delete", "/v1/invite/create", "/v1/invite/list", "/v1/invite/delete", "/v1/invite/redeem",
				"/v1/discord/verify", "/v1/discord/profile" -> "POST";
			default -> null;
		};
	}

	private static JsonObject readBody(HttpExchange exchange) {
		byte[] bytes;
		try (InputStream input = exchange.getRequestBody()) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int read;
			while ((read = input.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
				if (buffer.size() > MAX_BODY_BYTES) {
					throw new RelayTeams.Failure(413, "Request body is too large.");
				}
			}
			bytes = buffer.toByteArray();
		} catch (IOException exception) {
			throw new RelayTeams.Failure(400, "Could not read the request body.");
		}
		String text = new String(bytes, StandardCharsets.UTF_8).trim();
		if (text.isEmpty()) {
			throw new RelayTeams.Failure(400, "Request body must be a JSON object.");
		}
		try {
			JsonElement element = JsonParser.parseString(text);
			if (!element.isJsonObject()) {
				throw new RelayTeams.Failure(400, "Request body must be a JSON object.");
			}
			return element.getAsJsonObject();
		} catch (JsonParseException exception) {
			throw new RelayTeams.Failure(400, "Request body is not valid JSON.");
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = equals >= 0 ? pair.substring(0, equals) : pair;
			String value = equals >= 0 ? pair.substring(equals + 1) : "";
			try {
				query.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException exception) {
				throw new RelayTeams.Failure(400, "Query string is not valid.");
			}
		}
		return query;
	}

	private static boolean tokenMatches(String expected, String given) {
		if (given == null) {
			return false;
		}
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.trim().getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject error(String message) {
		JsonObject response = new JsonObject();
		response.addProperty("ok", false);
		response.addProperty("error", message);
		return response;
	}
}
