package com.alrevo.client;

import com.google.gson.Gson;
import com.alrevo.client.relay.PrivateChatRelayClient;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_3675;

@Environment(EnvType.CLIENT)
public class PrivateChatClientManager {
    @Environment(EnvType.CLIENT)
    record TypingPresence(String member, String displayName, long expiresAt) {
    }

    private final Path configPath;
    private PrivateChatClientConfig config = new PrivateChatClientConfig();
    private final String clientId = UUID.randomUUID().toString();
    private PrivateChatRelayClient relayClient;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "TeamChat Relay");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<String> pollInFlightTeams = ConcurrentHashMap.newKeySet();
    private final java.util.Map<String, Long> nextPollByTeam = new ConcurrentHashMap<>();
    private final Set<String> displayedMessageKeys = new HashSet<>();
    private final Set<String> selfMentionAliases = ConcurrentHashMap.newKeySet();
    private final java.util.Map<String, java.util.Set<String>> teamMentionAliases = new ConcurrentHashMap<>();
    private final java.util.Map<String, java.util.List<PrivateChatRelayClient.EncryptedMessage>> pendingInactiveMessages = new HashMap<>();
    private final java.util.Map<String, java.util.Map<String, TypingPresence>> typingByTeam = new ConcurrentHashMap<>();
    private final java.util.Map<String, String> lastSeenKeyBindings = new HashMap<>();
    private long nextInactivePollAt = 0L;
    private long lastStatusAt = 0L;
    private long lastDecryptWarningAt = 0L;
    private long reactionGuardRestoreAt = 0L;
    private boolean reactionGuardShouldRestore = false;
    private int nextInactiveTeamIndex = 0;
    private int configScreenOpenDelayTicks = 0;
    private boolean wasDead = false;
    private String switchPopupTeamId = "";
    private long switchPopupStartedAt = 0L;
    private long switchPopupUntil = 0L;
    private boolean keyBindingRestoreDone = false;
    private int keyBindingSyncTicks = 0;
    private boolean minecraftOptionKeyBindingsLoaded = false;
    private java.util.Map<String, String> minecraftOptionKeyBindings = java.util.Map.of();
    private boolean teamChatInputSession = false;
    private boolean localTypingActive = false;
    private long lastTypingSentAt = 0L;
    private long lastTypingInputChangedAt = 0L;
    private String localTypingTeamId = "";
    private String lastTypingDraftSnapshot = "";
    private String lastScopedMemberId = "";

    private static final Gson GSON = PrivateChatConfigJson.loadGson();
    private static final Gson SAVE_GSON = PrivateChatConfigJson.saveGson();
    private static final int MAX_MESSAGE_LENGTH = 1024;
    static final int VANILLA_CHAT_MESSAGE_LENGTH = 256;
    private static final int MAX_DISPLAY_NAME_LENGTH = 512;
    private static final int HISTORY_PAGE_SIZE = 8;
    private static final int PENDING_INACTIVE_MESSAGE_CAP = 100;
    private static final int DEFAULT_INVITE_MINUTES = 1440;
    private static final long SWITCH_POPUP_MILLIS = 1800L;
    private static final long SWITCH_POPUP_FADE_MILLIS = 220L;
    private static final long TYPING_SEND_INTERVAL_MILLIS = 2500L;
    private static final long TYPING_INPUT_IDLE_MILLIS = 4000L;
    private static final long TYPING_LOCAL_GRACE_MILLIS = 6500L;
    private static final float TYPING_OVERLAY_TEXT_SCALE = 0.85F;
    private static final DateTimeFormatter AUDIT_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", Locale.ROOT).withZone(ZoneId.systemDefault());
    private static final int MENTION_COLOR = 16765286;
    private static final Pattern MENTION_PATTERN = Pattern.compile("(?i)(?<![A-Za-z0-9_])@([A-Za-z0-9_.'-]{2,48}|all|everyone)");
    private static final Pattern AUDIT_MESSAGE_ID_PATTERN = Pattern.compile("message #(\\d+)");
    private static final List<String> LEGACY_REACTION_GUARD_DEFAULTS = List.of();
    private static final Set<String> DEVELOPER_NAMES = Set.of("exampledev", "exampledev2");
    private static final Map<String, List<String>> HELP_TOPICS = createHelpTopics();

    private static Map<String, List<String>> createHelpTopics() {
        Map<String, List<String>> topics = new java.util.LinkedHashMap<>();
        topics.put("setup", topic("/tc <teamId> <secret>",
                "Quick join/create flow. After this, /tc toggles and /tc <message> sends to the active chat.",
                "Developer-only custom relay setup lives at /tc setup custom <relayUrl> <teamId> <secret>."));
        topics.put("join", topic("/tc join <teamId> <secret>",
                "Joins or creates a saved chat on the configured relay.",
                "The team name must be unique on the relay; use the same secret as teammates."));
        topics.put("chat", topic("/tc <message>", "Sends a message to the active chat without changing team chat mode.", "When team chat mode is on, normal Minecraft chat is redirected into TeamChat."));
        topics.put("send", topic("/tc send <message>", "Explicit send command for the active chat.", "Useful when a message begins with a word that is also a TeamChat subcommand."));
        topics.put("toggle", topic("/tc, /tc toggle, /tc on, /tc off", "Toggles whether normal Minecraft chat is private team chat.", "Reaction Guard can temporarily pause this mode when configured triggers appear."));
        topics.put("on", topics.get("toggle"));
        topics.put("off", topics.get("toggle"));
        topics.put("teams", topic("/tc teams", "Lists saved chats, unread counts, owner state, and active chat.", "Use the Chats config tab or /tc switch to move between saved chats."));
        topics.put("switch", topic("/tc switch <teamId>", "Switches active chat, shows any missed messages that were collected in the background, and clears unread count.", "The next-chat keybind cycles saved chats; Ctrl plus Toggle Team Chat, Open Team Chat, Next Team Chat, and Toggle Reaction Guard works while Minecraft chat is open."));
        topics.put("leave", topic("/tc leave <teamId>", "Leaves a saved chat locally and unregisters this client from relay membership.", "If relay tracking sees the last member leave, it can delete the chat automatically."));
        topics.put("delete", topic("/tc delete", "Owner-only. Deletes the active chat from the relay and kicks all tracked members.", "The config screen closes automatically when your active chat is deleted."));
        topics.put("invite", topic("/tc invite create [uses] [minutes]", "Creates an invite code, copies it to clipboard, and stores it on the relay.", "/tc invite <code> or /tc invite redeem <code> redeems one. Owners can lock member invite creation."));
        topics.put("invitecreate", topic("/tc invite create [uses] [minutes]", "Creates a relay invite with limited uses and lifetime.", "The code is copied to clipboard automatically."));
        topics.put("inviteredeem", topic("/tc invite <code>", "Redeems an invite code and adds the chat to your saved chats.", "Equivalent to /tc invite redeem <code>."));
        topics.put("lock", topic("/tc lock", "Owner-only. Makes invites owner-only for the active chat.", "Members can still redeem valid invites if they have a code."));
        topics.put("unlock", topic("/tc unlock", "Owner-only. Allows members to create invites again.", "Use the Admin tab to see and delete active invites."));
        topics.put("config", topic("/tc config", "Opens the TeamChat menu with General, Chats, RGB, Guard, History, and owner-only Admin tabs.", "The menu is blocked until you have joined a chat."));
        topics.put("rgb", topic("Config > RGB", "Builds Minecraft hex gradients with unlimited color stops, styles, preview, copy, send, and saved templates.", "Templates are named, capped at 10, deletable, and saved in client config across mod updates."));
        topics.put("guard", topic("Config > Guard", "Custom Reaction Guard filters. Add literal trigger text, set a 1-10 second pause, and enable/disable it.", "Filtering is case-insensitive and checks whether an incoming chat/game message contains a trigger."));
        topics.put("reaction", topics.get("guard"));
        topics.put("history", topic("/tc history [page]", "Shows relay-retained history for the active chat.", "The History tab gives a scrollable reader with search, Minecraft/Discord filters, and owner/mod delete buttons."));
        topics.put("members", topic("/tc members", "Shows relay-tracked members and recent display names when available.", "Names sync from recent messages and relay membership heartbeats."));
        topics.put("kick", topic("/tc kick <member>", "Owner/moderator. Removes one regular member from the active chat.", "Owners can kick members and moderators. Moderators can kick regular members only."));
        topics.put("ban", topic("/tc ban <member> [reason]", "Owner-only. Removes one member and blocks their Minecraft account from rejoining.", "Use the Admin tab to view and remove bans."));
        topics.put("unban", topic("/tc unban <member>", "Owner-only. Allows a banned Minecraft account to rejoin again."));
        topics.put("bans", topic("/tc bans", "Owner-only. Lists banned members for the active chat.", "The Admin tab shows the same list with selection buttons."));
        topics.put("audit", topic("/tc audit", "Owner/moderator. Shows recent relay audit events.", "Tracks joins, leaves, kicks, bans, invite changes, settings changes, Discord binds, and exact timestamps."));
        topics.put("role", topic("/tc role <member> <member|mod>", "Owner-only. Promotes or demotes a member between basic member and moderator.", "Moderators can use @everyone, @here, and @all unless the owner opens mentions to everyone."));
        topics.put("verify", topic("/tc verify", "Creates a short-lived token and copies it to clipboard.", "DM the token to the Discord bot to link your Discord user ID to your Minecraft account for names and mentions."));
        topics.put("token", topics.get("verify"));
        topics.put("discord", topic("Discord bridge", "Server admins bind a Discord channel with /tcbind team_id secret.", "Linked Discord users show their Minecraft identity in Minecraft, and @MinecraftName mentions become Discord user mentions."));
        topics.put("name", topic("/tc name <displayName>", "Sets your formatted TeamChat display name for the current Minecraft account.", "Alts on the same device keep their own nickname. Supports &#rrggbb, &l, &o, &n, and reset codes when rendered in Minecraft."));
        topics.put("color", topic("/tc color #rrggbb", "Sets the active chat label color.", "The config General tab also edits label, chat text, Discord name color, and Discord embed color."));
        topics.put("chatcolor", topic("/tc chatcolor #rrggbb", "Sets your outgoing TeamChat message color.", "Everyone with the updated mod sees your messages in this color. Owners default to red until they choose another color."));
        topics.put("marker", topic("/tc marker <marker>", "Sets the small marker shown after bridged Discord names in Minecraft.", "Use an empty marker to hide it."));
        topics.put("notify", topic("/tc notify on|off", "Toggles notification sounds for TeamChat.", "Related commands: /tc mute <seconds>, /tc unmute, /tc sound <pling|bell|xp|none>, /tc notifycolor #rrggbb."));
        topics.put("mute", topic("/tc mute <seconds>", "Temporarily silences notifications for the active chat.", "Messages still arrive and unread counts still update."));
        topics.put("unmute", topic("/tc unmute", "Clears the active chat notification mute immediately."));
        topics.put("sound", topic("/tc sound <pling|bell|xp|none>", "Sets the notification sound for the active chat."));
        topics.put("notifycolor", topic("/tc notifycolor #rrggbb", "Sets the color used for unread notifications for the active chat."));
        topics.put("coords", topic("/tc coords", "Sends your current dimension and block coordinates to the active chat."));
        topics.put("death", topic("/tc death", "Sends the last saved death location.", "The client updates this when it sees your player die."));
        topics.put("alert", topic("/tc alert <message>", "Sends a highlighted team alert message."));
        topics.put("pin", topic("/tc pin add <message>, /tc pin list, /tc pin delete <id>", "Stores important notes on the relay for the active chat.", "Pinned messages are owner/member shared depending on relay permissions."));
        topics.put("pins", topics.get("pin"));
        topics.put("transfer", topic("/tc transfer <member>", "Owner-only. Transfers ownership to another tracked member."));
        topics.put("revoke", topic("/tc revoke sessions", "Owner-only. Revokes other saved owner sessions/tokens for the active chat.", "Use this after rotating access or if an old client should no longer have owner controls."));
        topics.put("status", topic("/tc status", "Shows local active chat, owner state, notification state, display name, unread count, and safe relay summary."));
        topics.put("relaystatus", topic("/tc relaystatus", "Checks relay health, latency, bound Discord channels, retained messages, and membership count without exposing secrets."));
        topics.put("reconnect", topic("/tc reconnect", "Rebuilds the relay client and clears poll scheduling.", "Use this after network changes or relay restarts."));
        topics.put("admin", topic("Admin tab", "Owners manage chat name, secret rotation, invites, Discord embeds, everyone/here/all mention access, members, bans, audit, and sessions.", "Moderators can view admin data, kick regular members, delete only invites they created, and toggle everyone/here/all mentions."));
        topics.put("keybinds", topic("Keybinds", "Toggle Team Chat, Open Team Chat, Open TeamChat Config, Next Team Chat, and Toggle Reaction Guard are configurable in Minecraft controls.", "Open Team Chat opens one chat input directly in TeamChat from the HUD or most menus without forcing the global toggle on. Ctrl + keybind works while Minecraft chat is open for Toggle Team Chat, Open Team Chat, Next Team Chat, and Toggle Reaction Guard. Ctrl+Backspace clears the active team chat draft."));
        topics.put("openteamchat", topic("Open Team Chat keybind", "Opens Minecraft's chat input directly in TeamChat for the active chat.", "Works from the HUD and most in-game menus. When Team Chat mode is off, only that chat screen is redirected privately; closing the screen returns normal public chat."));
        topics.put("team", topic("/tc team <teamId>", "Switches the active saved team by name.", "Alias-style command for /tc switch <teamId>."));
        topics.put("secret", topic("/tc secret <teamSecret>", "Developer-only. Replaces the saved secret for the active chat locally.", "Normal users should join with /tc join or use owner secret rotation in the Admin tab."));
        topics.put("relay", topic("/tc relay <url>", "Developer-only. Sets a custom relay URL for this client.", "Public builds use the bundled default relay URL instead."));
        topics.put("relaytoken", topic("/tc token <relayToken>, /tc token clear", "Developer-only. Sets or clears the optional relay HTTP auth token.", "This is different from /tc verify, which creates a Discord account-link token."));
        topics.put("dev", topic("/tc relay <url>, /tc token <token>, /tc token clear", "Developer-only relay and token commands are locked to configured developer Minecraft names.", "/tc setup custom <url> <teamId> <secret> joins using a custom relay."));
        return java.util.Collections.unmodifiableMap(topics);
    }

    private static List<String> topic(String... lines) {
        return List.of(lines);
    }

    public PrivateChatClientManager() {
        configPath = FabricLoader.getInstance().getConfigDir().resolve("privatechat-client.json");
    }

    public void load() {
        try {
            Files.createDirectories(configPath.getParent());
            if (Files.exists(configPath)) {
                try (Reader reader = Files.newBufferedReader(configPath)) {
                    config = GSON.fromJson(reader, PrivateChatClientConfig.class);
                }
            }
            if (config == null) {
                config = new PrivateChatClientConfig();
            }
            config.normalize();
            refreshCurrentAccountScope();
            migrateLegacyDisplayName();
            rebuildRelayClient();
            clearUnconfirmedOwners();
            save();
            refreshActiveTeamOwnership();
        } catch (IOException exception) {
            PrivateChatClientMod.LOGGER.error("Could not load TeamChat client config at {}", configPath, exception);
            config = new PrivateChatClientConfig();
            refreshCurrentAccountScope();
            migrateLegacyDisplayName();
            rebuildRelayClient();
        }
    }

    public void save() {
        try {
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                SAVE_GSON.toJson(config, writer);
            }
        } catch (IOException exception) {
            PrivateChatClientMod.LOGGER.error("Could not save TeamChat client config at {}", configPath, exception);
        }
    }

    public void syncKeyBindings(Map<String, class_304> mappings) {
        if (mappings != null && !mappings.isEmpty()) {
            if (config.keyBindings == null) {
                config.keyBindings = new HashMap<>();
            }
            boolean changed = false;
            boolean restored = false;
            // During the first ticks, unbound keys are restored from the saved backup.
            boolean startupRestoreWindow = keyBindingSyncTicks < 40;
            for (Map.Entry<String, class_304> entry : mappings.entrySet()) {
                String keyName = entry.getKey();
                class_304 mapping = entry.getValue();
                if (keyName != null && !keyName.isBlank() && mapping != null) {
                    String current = cleanKeyBinding(mapping.method_1428());
                    String stored = cleanKeyBinding(config.keyBindings.get(keyName));
                    if (isUnknownKeyBinding(current) && isUnknownKeyBinding(stored)) {
                        stored = cleanKeyBinding(minecraftOptionKeyBindings().get(keyName));
                        if (!isUnknownKeyBinding(stored)) {
                            config.keyBindings.put(keyName, stored);
                            changed = true;
                        }
                    }
                    if (startupRestoreWindow && isUnknownKeyBinding(current) && !isUnknownKeyBinding(stored)
                            && restoreKeyBinding(mapping, stored)) {
                        current = cleanKeyBinding(mapping.method_1428());
                        restored = true;
                    }
                    String previous = lastSeenKeyBindings.put(keyName, current);
                    if (!current.equals(stored)) {
                        // An unbound key only overwrites the backup when the user changed it after startup.
                        boolean userChangedBinding = keyBindingRestoreDone && !startupRestoreWindow && previous != null
                                && !previous.equals(current);
                        if (isUnknownKeyBinding(current) && !userChangedBinding) {
                            continue;
                        }
                        config.keyBindings.put(keyName, current);
                        changed = true;
                    }
                }
            }
            keyBindingRestoreDone = true;
            keyBindingSyncTicks = Math.min(1000, keyBindingSyncTicks + 1);
            if (restored) {
                class_304.method_1426();
            }
            if (changed) {
                save();
            }
        }
    }

    private boolean restoreKeyBinding(class_304 mapping, String savedKey) {
        if (isUnknownKeyBinding(savedKey)) {
            return false;
        }
        try {
            mapping.method_1422(class_3675.method_15981(savedKey));
            PrivateChatClientMod.LOGGER.info("Restored TeamChat keybind {} from backup.", mapping.method_1431());
            return true;
        } catch (RuntimeException exception) {
            PrivateChatClientMod.LOGGER.warn("Could not restore TeamChat keybind {} from value '{}'.",
                    mapping.method_1431(), savedKey, exception);
            return false;
        }
    }

    // Reads key bindings from Minecraft's options.txt once, as a fallback backup.
    private Map<String, String> minecraftOptionKeyBindings() {
        if (minecraftOptionKeyBindingsLoaded) {
            return minecraftOptionKeyBindings;
        }
        minecraftOptionKeyBindingsLoaded = true;
        Path optionsPath = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        if (!Files.exists(optionsPath)) {
            minecraftOptionKeyBindings = Map.of();
            return minecraftOptionKeyBindings;
        }
        Map<String, String> loaded = new HashMap<>();
        try {
            for (String line : Files.readAllLines(optionsPath, StandardCharsets.UTF_8)) {
                int separator = line.indexOf(':');
                if (separator > 4 && line.startsWith("key_")) {
                    String keyName = line.substring(4, separator).trim();
                    String value = cleanKeyBinding(line.substring(separator + 1));
                    if (!keyName.isBlank() && !isUnknownKeyBinding(value)) {
                        loaded.put(keyName, value);
                    }
                }
            }
        } catch (IOException exception) {
            PrivateChatClientMod.LOGGER.warn("Could not read Minecraft options for TeamChat keybind backup.", exception);
        }
        minecraftOptionKeyBindings = loaded;
        return minecraftOptionKeyBindings;
    }

    private boolean isUnknownKeyBinding(String keyBinding) {
        String cleaned = cleanKeyBinding(keyBinding).toLowerCase(Locale.ROOT);
        return cleaned.isBlank() || "unknown".equals(cleaned) || "key.keyboard.unknown".equals(cleaned)
                || "key.mouse.unknown".equals(cleaned);
    }

}
