/*
 * Sets up the client side: it creates one shared PrivateChatClientManager, loads it, registers
 * five key bindings under one category, and connects message receipt, end-of-tick and
 * client-stopping events to that manager. On each tick the manager runs its own tick, receives the
 * name-to-binding map, and then each binding's queued presses trigger manager actions. Static
 * helpers let screen code open the team input screen, or handle Ctrl key combinations on a chat
 * screen by returning a new draft, or null to leave the key to the screen. The manager field is
 * null until onInitializeClient runs, so the helpers check for that.
 */
package com.alrevo.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_11908;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_408;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class PrivateChatClientMod implements ClientModInitializer {
	public static final String MOD_ID = "privatechat";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	private static PrivateChatClientManager manager;
	private static class_304 toggleTeamChatKey;
	private static class_304 openTeamChatKey;
	private static class_304 openConfigKey;
	private static class_304 nextTeamChatKey;
	private static class_304 toggleReactionGuardKey;
	/**
	 * Keeps insertion order and maps each binding's translation key to its binding;
	 * registerKeyBindings fills it and the tick handler passes it to the manager.
	 */
	private static final Map<String, class_304> PRIVATECHAT_KEY_BINDINGS = new LinkedHashMap<>();
	private static final class_304.class_11900 KEY_CATEGORY =
		class_304.class_11900.method_74698(class_2960.method_60655(MOD_ID, MOD_ID));

	@Override
	public void onInitializeClient() {
		// The manager is created and loaded before any handler is registered, so none of the
		// lambdas below can see a null manager.
		manager = new PrivateChatClientManager();
		manager.load();
		registerKeyBindings();

		PrivateChatClientCommands.register(manager);

		// Player chat and game messages both go to the same handler, which gets only the message
		// text; the signature, sender and overlay flag are ignored.
		ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receptionTimestamp) ->
			manager.handleIncomingMinecraftMessage(message));
		ClientReceiveMessageEvents.GAME.register((message, overlay) -> manager.handleIncomingMinecraftMessage(message));

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			manager.tick(client);
			manager.syncKeyBindings(PRIVATECHAT_KEY_BINDINGS);
			// Each while loop keeps calling method_1436 until it returns false, so a key pressed
			// several times within one tick runs its action once per press.
			while (toggleTeamChatKey.method_1436()) {
				manager.toggleTeamChatMode();
			}
			while (openTeamChatKey.method_1436()) {
				openTeamChat(client);
			}
			while (openConfigKey.method_1436()) {
				manager.openConfigScreen();
			}
			while (nextTeamChatKey.method_1436()) {
				manager.switchToNextTeam();
			}
			while (toggleReactionGuardKey.method_1436()) {
				manager.toggleReactionGuard();
			}
		});
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> manager.shutdown());
		LOGGER.info("TeamChat client initialized.");
	}

	/**
	 * The five bindings share the same input type, default key code and category; only their
	 * translation keys differ.
	 */
	private static void registerKeyBindings() {
		toggleTeamChatKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.privatechat.toggle_team_chat",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			KEY_CATEGORY
		));
		openTeamChatKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.privatechat.open_team_chat",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			KEY_CATEGORY
		));
		openConfigKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.privatechat.open_config",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			KEY_CATEGORY
		));
		nextTeamChatKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.privatechat.next_team_chat",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			KEY_CATEGORY
		));
		toggleReactionGuardKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.privatechat.toggle_reaction_guard",
			class_3675.class_307.field_1668,
			class_3675.field_16237.method_1444(),
			KEY_CATEGORY
		));
		// Clearing first means a repeated call still leaves exactly one entry for each translation
		// key.
		PRIVATECHAT_KEY_BINDINGS.clear();
		PRIVATECHAT_KEY_BINDINGS.put("key.privatechat.toggle_team_chat", toggleTeamChatKey);
		PRIVATECHAT_KEY_BINDINGS.put("key.privatechat.open_team_chat", openTeamChatKey);
		PRIVATECHAT_KEY_BINDINGS.put("key.privatechat.open_config", openConfigKey);
		PRIVATECHAT_KEY_BINDINGS.put("key.privatechat.next_team_chat", nextTeamChatKey);
		PRIVATECHAT_KEY_BINDINGS.put("key.privatechat.toggle_reaction_guard", toggleReactionGuardKey);
	}

	/**
	 * Returns false without changing the screen if the client or either checked field is null, a
	 * class_408 screen is already open, or the manager refuses the session. Because of
	 * short-circuiting, beginTeamChatInputSession runs only after every other check has passed.
	 */
	private static boolean openTeamChat(class_310 client) {
		if (client == null
			|| client.field_1724 == null
			|| client.field_1687 == null
			|| client.field_1755 instanceof class_408
			|| manager == null
			|| !manager.beginTeamChatInputSession()) {
			return false;
		}
		client.method_1507(new class_408("", false));
		return true;
	}

	/**
	 * Acts only when the event matches openTeamChatKey, then uses the client returned by
	 * method_1551.
	 */
	public static boolean tryOpenTeamChatFromScreen(class_11908 event) {
		if (event == null || openTeamChatKey == null || !openTeamChatKey.method_1417(event)) {
			return false;
		}
		return openTeamChat(class_310.method_1551());
	}

	/**
	 * A null result means the key was not handled, and a string is the text to put in the input.
	 * For example, Ctrl with a key matching no binding returns null.
	 */
	public static String handleChatScreenKey(class_11908 event, String currentDraft) {
		if (manager == null) {
			return null;
		}
		// Bit 2 is the Control modifier
		boolean controlDown = (event.comp_4797() & 2) != 0;
		if (!controlDown) {
			return null;
		}
		// Ctrl+Backspace (key code 259) clears the draft
		if (event.comp_4795() == 259) {
			manager.clearActiveChatDraft();
			return "";
		}
		if (openTeamChatKey != null && openTeamChatKey.method_1417(event)) {
			// This is read before the session begins, so the check below sees the state from
			// before this key press.
			boolean alreadyTeamInput = manager.shouldUseTeamChatDraft();
			if (!manager.beginTeamChatInputSession()) {
				return currentDraft == null ? "" : currentDraft;
			}
			// If the player typed "hi" outside team input, pressing the key keeps "hi" instead of
			// swapping in the stored team draft.
			if (!alreadyTeamInput && currentDraft != null && !currentDraft.isBlank()) {
				return currentDraft;
			}
			return manager.activeChatDraft();
		}
		if (toggleTeamChatKey != null && toggleTeamChatKey.method_1417(event)) {
			boolean wasTeamChat = manager.teamChatModeEnabled();
			// The draft is saved only when leaving team mode. After the toggle, the result is the
			// stored team draft if team input is now active, and otherwise an empty string.
			if (wasTeamChat) {
				manager.saveActiveChatDraft(currentDraft);
			}
			manager.toggleTeamChatMode();
			return manager.shouldUseTeamChatDraft() ? manager.activeChatDraft() : "";
		}
		if (nextTeamChatKey != null && nextTeamChatKey.method_1417(event)) {
			// In team input the manager changes the draft along with the team; outside it the
			// typed text stays unchanged.
			if (manager.shouldUseTeamChatDraft()) {
				return manager.switchToNextTeamWithDraft(currentDraft);
			}
			manager.switchToNextTeam();
			return currentDraft == null ? "" : currentDraft;
		}
		if (toggleReactionGuardKey != null && toggleReactionGuardKey.method_1417(event)) {
			// The draft is saved before the toggle and also returned unchanged, with null turned
			// into an empty string.
			manager.saveActiveChatDraft(currentDraft);
			manager.toggleReactionGuard();
			return currentDraft == null ? "" : currentDraft;
		}
		return null;
	}

	public static PrivateChatClientManager getManager() {
		return manager;
	}
}
