// Stand-in for Minecraft's launcher and client with Fabric Loader: loads the mod from fabric.mod.json, applies its mixins, ticks the client and plays console lines as a player.
package stubs.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9334;
import net.minecraft.class_9779;
import org.spongepowered.asm.mixin.transformer.MixinHooks;

public final class ConsoleHost {
	private static final String HELP = String.join("\n",
		"[host] a plain line is typed into the chat screen and sent (T, text, Enter). Host actions:",
		"[host] !key <binding> [ctrl]   press the key bound to a binding (toggle_team_chat, open_team_chat, open_config, next_team_chat, toggle_reaction_guard)",
		"[host] !bind <binding> <key>   bind a key, as Controls does (o, f8, key.keyboard.o, none)",
		"[host] !press <key> [ctrl]     press a key: to the open screen, else to the key bindings",
		"[host] !chat <text>  !game <text>   a chat / game message arrives from the server",
		"[host] !print   what the current screen and the HUD drew last",
		"[host] !hover <text>   the tooltip of the newest chat line part with that text, as the mouse over it shows",
		"[host] !click <x> <y> [button]  !drag <x1> <y1> <x2> <y2>  !scroll <x> <y> <amount>  !type <text>  !close",
		"[host] !pos <x> <y> <z>  !dim <id>  !die  !respawn  !hold <item id> [count] [name]",
		"[host] !wait <seconds>  !quit");

	private final class_310 client = class_310.method_1551();
	private final PrintStream out;
	private final class_634 network = new class_634();
	private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
	private final FabricClientCommandSource commandSource;
	private final List<class_304> keyBindings = new ArrayList<>();
	private Path gameDir;
	private class_332 lastScreen;
	private class_332 lastHud;
	private double mouseX;
	private double mouseY;
	private long waitUntil;
	private volatile boolean running = true;

	public ConsoleHost(PrintStream out) {
		this.out = out;
		this.commandSource = message -> client.field_1705.method_1743()
			.method_1812(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
	}

	public static void main(String[] args) throws Exception {
		String username = "Player";
		Path gameDir = Path.of("run");
		for (int index = 0; index < args.length; index++) {
			String value = index + 1 < args.length ? args[index + 1] : "";
			switch (args[index]) {
				case "--username" -> username = value;
				case "--gameDir" -> gameDir = Path.of(value);
				default -> {
					continue;
				}
			}
			index++;
		}
		ConsoleHost host = new ConsoleHost(System.out);
		host.start(username, gameDir);
		host.runConsole(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		System.exit(0);
	}

	public void start(String username, Path gameDir) throws Exception {
		this.gameDir = gameDir;
		FabricLoader.getInstance().setGameDir(gameDir);
		client.setClientThread(Thread.currentThread());
		client.setSession(new class_320(username, UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8))));
		client.setNetworkHandler(network);
		class_746 player = new class_746();
		client.field_1724 = player;
		client.field_1687 = new class_638();
		client.field_1705.method_1743().setMessageListener(message -> out.println("[chat] " + message.getString()));
		client.field_1774.setClipboardListener(text -> out.println("[clipboard] " + text));
		class_156.method_668().setLinkListener(link -> out.println("[link] " + link));
		player.setSoundListener(sound -> out.println("[sound] " + sound));
		network.setSendListener(line -> out.println("[server] <" + username + "> " + line));

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		JsonObject mod = json(loader, "fabric.mod.json");
		MixinApplier mixins = new MixinApplier();
		for (JsonElement config : mod.has("mixins") ? mod.getAsJsonArray("mixins") : new com.google.gson.JsonArray()) {
			// Config entries given as objects are read for their config name only; an environment
			// field, which Fabric Loader uses to limit a config to client or server, is ignored.
			String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString();
			mixins.load(json(loader, name), loader);
		}
		// Mixins run only where a target method calls the head and tail hooks, rather than being
		// woven into class bytecode at load as with Fabric Loader.
		MixinHooks.install(mixins);
		JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
		// Only client entrypoints run here; Fabric Loader runs main entrypoints before them and
		// also accepts a language adapter, which is ignored, or a Class::member reference, which
		// fails the class lookup.
		for (JsonElement entrypoint : entrypoints != null && entrypoints.has("client") ? entrypoints.getAsJsonArray("client") : new com.google.gson.JsonArray()) {
			String name = entrypoint.isJsonObject() ? entrypoint.getAsJsonObject().get("value").getAsString() : entrypoint.getAsString();
			((ClientModInitializer) Class.forName(name, true, loader).getDeclaredConstructor().newInstance()).onInitializeClient();
		}
		keyBindings.addAll(KeyBindingHelper.registeredKeyBindings());
		loadOptions();
		// Commands are registered with null registry access, where Fabric passes the command
		// registry access of the world being joined.
		ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
		class_408.setCommandHandler(command -> ClientCommandManager.executeCommand(dispatcher, commandSource, command));
	}

	private static JsonObject json(ClassLoader loader, String resource) throws IOException {
		try (InputStream stream = loader.getResourceAsStream(resource)) {
			if (stream == null) {
				throw new IOException(resource + " is not on the classpath");
			}
			return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private void loadOptions() throws IOException {
		Path options = gameDir.resolve("options.txt");
		if (!Files.exists(options)) {
			return;
		}
		for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
			int colon = line.lastIndexOf(':');
			if (line.startsWith("key_") && colon > 4) {
				class_304 binding = binding(line.substring(4, colon));
				if (binding != null) {
					binding.method_1422(class_3675.method_15981(line.substring(colon + 1)));
				}
			}
		}
		class_304.method_1426();
	}

	private void saveOptions() throws IOException {
		List<String> lines = new ArrayList<>();
		for (class_304 binding : keyBindings) {
			lines.add("key_" + binding.method_1431() + ":" + binding.method_1428());
		}
		Files.createDirectories(gameDir);
		// Only key binding lines are written, replacing the whole file, while Minecraft writes all
		// of its options to options.txt.
		Files.write(gameDir.resolve("options.txt"), lines, StandardCharsets.UTF_8);
	}

	public void tick() {
		client.runTasks();
		// Only END_CLIENT_TICK fires; Fabric also fires START_CLIENT_TICK each tick, and
		// CLIENT_STARTED, which Fabric fires once the client has started, is never fired by this
		// host.
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
		int width = client.method_22683().method_4486();
		int height = client.method_22683().method_4502();
		// The HUD and the open screen are drawn once per tick into recording contexts, where
		// Minecraft renders frames separately from its ticks.
		class_332 hud = new class_332(width, height);
		client.field_1705.method_1753(hud, new class_9779() {
		});
		lastHud = hud;
		class_437 screen = client.field_1755;
		if (screen != null) {
			class_332 context = new class_332(width, height);
			screen.method_25394(context, (int) mouseX, (int) mouseY, 0.0F);
			lastScreen = context;
		} else {
			lastScreen = null;
		}
	}

	public void stop() {
		ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
	}

	public void runConsole(Reader input) throws InterruptedException {
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		String end = new String("end");
		Thread reader = new Thread(() -> {
			try (BufferedReader buffered = new BufferedReader(input)) {
				String line;
				while ((line = buffered.readLine()) != null) {
					lines.put(line);
				}
			} catch (IOException | InterruptedException ignored) {
			}
			lines.add(end);
		}, "Console input");
		reader.setDaemon(true);
		reader.start();
		while (running) {
			long started = System.nanoTime();
			if (System.currentTimeMillis() >= waitUntil && !lines.isEmpty()) {
				String line = lines.poll();
				if (line == end) {
					running = false;
				} else {
					handleSafely(line);
				}
			}
			tick();
			long left = TimeUnit.MILLISECONDS.toNanos(50) - (System.nanoTime() - started);
			if (left > 0) {
				TimeUnit.NANOSECONDS.sleep(left);
			}
		}
		stop();
	}

	private void handleSafely(String line) {
		try {
			handle(line);
		} catch (RuntimeException exception) {
			out.println("[host] " + exception);
		}
	}

	public void handle(String line) {
		if (!line.startsWith("!")) {
			if (!(client.field_1755 instanceof class_408)) {
				client.method_1507(new class_408("", false));
			}
			type(line);
			pressKey(class_3675.method_15981("key.keyboard.enter"), 0);
			return;
		}
		String[] words = line.substring(1).trim().split("\\s+");
		String rest = line.substring(1).trim().substring(words[0].length()).trim();
		switch (words[0]) {
			case "key" -> {
				class_304 binding = binding(word(words, 1));
				if (binding == null) {
					out.println("[host] no key binding " + word(words, 1));
				} else if (binding.method_1428().equals("key.keyboard.unknown")) {
					out.println("[host] " + binding.method_1431() + " is not bound; bind it with !bind");
				} else {
					pressKey(class_3675.method_15981(binding.method_1428()), modifiers(words, 2));
				}
			}
			case "bind" -> bind(word(words, 1), word(words, 2));
			case "press" -> pressKey(key(word(words, 1)), modifiers(words, 2));
			case "chat" -> {
				class_2561 message = class_2561.method_43470(rest);
				client.field_1705.method_1743().method_1812(message);
				// Only the receive event fires, with null signed message, sender and parameters;
				// Fabric first runs an allow event that can cancel the message.
				ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(message, null, null, null, Instant.now());
			}
			case "game" -> {
				class_2561 message = class_2561.method_43470(rest);
				client.field_1705.method_1743().method_1812(message);
				// As with chat, no allow or modify event runs before the game message event,
				// unlike Fabric.
				ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
			}
			case "print" -> print();
			case "hover" -> hover(rest);
			case "click" -> {
				class_437 screen = screen();
				mouseX = number(words, 1);
				mouseY = number(words, 2);
				int button = words.length > 3 ? (int) number(words, 3) : 0;
				screen.method_25402(new class_11909(mouseX, mouseY, button), false);
				screen.method_25406(new class_11909(mouseX, mouseY, button));
			}
			case "drag" -> {
				class_437 screen = screen();
				double fromX = number(words, 1);
				double fromY = number(words, 2);
				mouseX = number(words, 3);
				mouseY = number(words, 4);
				screen.method_25402(new class_11909(fromX, fromY, 0), false);
				screen.method_25403(new class_11909(mouseX, mouseY, 0), mouseX - fromX, mouseY - fromY);
				screen.method_25406(new class_11909(mouseX, mouseY, 0));
			}
			case "scroll" -> {
				mouseX = number(words, 1);
				mouseY = number(words, 2);
				screen().method_25401(mouseX, mouseY, 0, number(words, 3));
			}
			case "type" -> type(rest);
			case "close" -> screen().method_25419();
			case "pos" -> client.field_1724.setBlockPos(new class_2338((int) number(words, 1), (int) number(words, 2), (int) number(words, 3)));
			case "dim" -> client.field_1687.setDimension(class_2960.method_12829(word(words, 1)));
			case "die" -> client.field_1724.setDead(true);
			case "respawn" -> client.field_1724.setDead(false);
			case "hold" -> {
				class_1799 stack = new class_1799(class_7923.field_41178.method_63535(class_2960.method_12829(word(words, 1))),
					words.length > 2 ? (int) number(words, 2) : 1);
				if (words.length > 3) {
					String name = rest.split("\\s+", 3)[2];
					stack.method_57379(class_9334.field_49631, class_2561.method_43470(name));
				}
				client.field_1724.setMainHandStack(stack);
			}
			case "wait" -> waitUntil = System.currentTimeMillis() + (long) (number(words, 1) * 1000);
			case "quit" -> running = false;
			case "help" -> out.println(HELP);
			default -> out.println("[host] unknown action !" + words[0] + "; !help lists them");
		}
	}

	private void type(String text) {
		class_437 screen = screen();
		for (char character : text.toCharArray()) {
			screen.method_25400(character, 0);
		}
	}

	private void pressKey(class_3675.class_306 key, int modifiers) {
		class_437 screen = client.field_1755;
		if (screen != null) {
			screen.method_25404(new class_11908(key.method_1444(), 0, modifiers));
		} else {
			class_304.method_1420(key);
		}
	}

	private void bind(String name, String keyName) {
		class_304 binding = binding(name);
		if (binding == null) {
			out.println("[host] no key binding " + name);
			return;
		}
		binding.method_1422("none".equals(keyName) ? class_3675.field_16237 : key(keyName));
		class_304.method_1426();
		try {
			saveOptions();
		} catch (IOException exception) {
			out.println("[host] could not write options.txt: " + exception.getMessage());
		}
		out.println("[host] " + binding.method_1431() + " = " + binding.method_1428());
	}

	private class_304 binding(String name) {
		for (class_304 binding : keyBindings) {
			String id = binding.method_1431();
			if (id.equals(name) || id.endsWith("." + name)) {
				return binding;
			}
		}
		return null;
	}

	private static class_3675.class_306 key(String name) {
		return class_3675.method_15981(name.contains(".") && name.startsWith("key.") ? name : "key.keyboard." + name.toLowerCase(Locale.ROOT));
	}

	private static int modifiers(String[] words, int from) {
		int modifiers = 0;
		for (int index = from; index < words.length; index++) {
			switch (words[index].toLowerCase(Locale.ROOT)) {
				case "shift" -> modifiers |= 1;
				case "ctrl" -> modifiers |= 2;
				case "alt" -> modifiers |= 4;
				default -> throw new IllegalArgumentException("unknown modifier " + words[index]);
			}
		}
		return modifiers;
	}

	private class_437 screen() {
		class_437 screen = client.field_1755;
		if (screen == null) {
			throw new IllegalStateException("no screen is open");
		}
		return screen;
	}

	private static String word(String[] words, int index) {
		if (index >= words.length) {
			throw new IllegalArgumentException("missing argument " + index);
		}
		return words[index];
	}

	private static double number(String[] words, int index) {
		return Double.parseDouble(word(words, index));
	}

	private void print() {
		class_437 screen = client.field_1755;
		if (screen != null && lastScreen != null) {
			out.println("[screen] " + screen.method_25440().getString());
			lastScreen.recorded().forEach(line -> out.println("[screen] " + line));
		} else {
			out.println("[screen] none");
		}
		if (lastHud != null) {
			lastHud.recorded().forEach(line -> out.println("[hud] " + line));
		}
	}

	private void hover(String text) {
		List<class_2561> messages = client.field_1705.method_1743().messages();
		for (int index = messages.size() - 1; index >= 0; index--) {
			if (hoverEvent(messages.get(index), null, text) instanceof class_2568.class_10612 showItem) {
				class_332 context = new class_332(client.method_22683().method_4486(), client.method_22683().method_4502());
				context.method_51446(client.field_1772, showItem.stack(), (int) mouseX, (int) mouseY);
				context.recorded().forEach(line -> out.println("[hover] " + line));
				return;
			}
		}
		out.println("[hover] none");
	}

	private static class_2568 hoverEvent(class_2561 text, class_2568 inherited, String wanted) {
		if (!text.getString().contains(wanted)) {
			return null;
		}
		class_2568 own = text.method_10866().method_10969() != null ? text.method_10866().method_10969() : inherited;
		for (class_2561 sibling : text.method_10855()) {
			class_2568 found = hoverEvent(sibling, own, wanted);
			if (found != null) {
				return found;
			}
		}
		return own;
	}
}
