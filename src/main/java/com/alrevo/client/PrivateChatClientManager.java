/*
 * Runs the client side of a private team chat whose messages travel encrypted through an HTTP
 * relay. It keeps one JSON config file, turns chat commands and config-screen actions into relay
 * requests, and renders what comes back into the in-game chat and HUD. Each tick() polls the
 * active team on its own interval and one inactive team in round-robin; relay requests run on a
 * single daemon worker, and their results re-enter through class_310.method_1551().execute before
 * showIncoming decrypts, deduplicates, renders or queues them as unread. Most mutating methods
 * change the shared config, call save(), and rebuild the relay client when the team or secret
 * changes. load() must run before tick() or any command.
 */
package com.alrevo.client;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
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
import com.mojang.brigadier.Command;
import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_5250;
import net.minecraft.class_7225;

/**
 * All state lives in this one instance: the persisted config plus in-memory caches keyed by
 * lowercase team identity (poll schedule, in-flight polls, typing presence, mention aliases and
 * queued inactive messages). Relay requests are submitted to the worker thread, and most of their
 * completion handlers are wrapped in execute before they touch chat output, config or save().
 */
@Environment(EnvType.CLIENT)
public class PrivateChatClientManager {
    /**
     * One teammate's typing state as received from a poll; expiresAt is epoch milliseconds, and
     * activeTypingPresences drops the entry once the current time reaches it.
     */
    @Environment(EnvType.CLIENT)
    record TypingPresence(String member, String displayName, long expiresAt) {
    }

    /**
     * Resolved once in the constructor; load() and save() both create its parent directories
     * before touching the file.
     */
    private final Path configPath;
    /**
     * Replaced wholesale by load(); load falls back to a new default instance on a null parse
     * result or on any read or parse failure, so later code never sees null here.
     */
    private PrivateChatClientConfig config = new PrivateChatClientConfig();
    /**
     * A fresh random value each time this manager is constructed; every PrivateChatRelayClient
     * built here, shared or per team, receives the same value.
     */
    private final String clientId = UUID.randomUUID().toString();
    /**
     * Built by rebuildRelayClient for the active team only. send, redeemInvite,
     * createDiscordVerifyToken and syncDiscordProfile use it; every other relay call builds its
     * own client through clientForTeam.
     */
    private PrivateChatRelayClient relayClient;
    /**
     * A single thread, so relay requests run one at a time in submission order; daemon so it never
     * holds the JVM open, and shutdown() calls shutdownNow on it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "TeamChat Relay");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Lowercase team keys with a poll currently outstanding; pollTeam skips a team whose key is
     * already present, so each team has at most one poll in flight.
     */
    private final Set<String> pollInFlightTeams = ConcurrentHashMap.newKeySet();
    /**
     * Earliest epoch millisecond at which each lowercase team key may be polled again.
     * rebuildRelayClient and reconnect clear it all; send and repairCursorFromHistory remove one
     * key so the next tick polls that team at once.
     */
    private final java.util.Map<String, Long> nextPollByTeam = new ConcurrentHashMap<>();
    /**
     * Keys built by messageKey for every message already shown or deliberately skipped;
     * markDisplayed keeps it at no more than 512 entries.
     */
    private final Set<String> displayedMessageKeys = new HashSet<>();
    /**
     * Normalized names this account has sent or been listed under; isMentionForCurrentUser and
     * visibleMentionAliases add them to the account and display names.
     */
    private final Set<String> selfMentionAliases = ConcurrentHashMap.newKeySet();
    /**
     * Normalized sender and member names seen per lowercase team key, used to decide whether a
     * message mentions a known teammate.
     */
    private final java.util.Map<String, java.util.Set<String>> teamMentionAliases = new ConcurrentHashMap<>();
    /**
     * Encrypted messages collected by background polls of non-active teams, keyed by lowercase
     * team id and capped at 100 per team; renderPendingInactiveMessages drains a team's list when
     * it becomes active.
     */
    private final java.util.Map<String, java.util.List<PrivateChatRelayClient.EncryptedMessage>> pendingInactiveMessages = new HashMap<>();
    /**
     * Per lowercase team key, a map from member id to presence; applyTypingPresence replaces the
     * whole inner map on every poll rather than merging into it.
     */
    private final java.util.Map<String, java.util.Map<String, TypingPresence>> typingByTeam = new ConcurrentHashMap<>();
    /**
     * Last cleaned binding string seen for each key name, so syncKeyBindings can tell a binding
     * the user changed after startup from one that was unbound from the start.
     */
    private final java.util.Map<String, String> lastSeenKeyBindings = new HashMap<>();
    /**
     * Epoch millisecond at which tick() may poll the next inactive team; advanced by max(3000,
     * pollMillis * 4) each time it fires.
     */
    private long nextInactivePollAt = 0L;
    /**
     * Used by reportRelayIssue to show at most one poll failure per 10 seconds.
     */
    private long lastRelayIssueAt = 0L;
    /**
     * Used by warnDecryptFailed to show at most one decryption warning per 10 seconds.
     */
    private long lastDecryptWarningAt = 0L;
    /**
     * When a Reaction Guard pause ends, in epoch milliseconds; zero or less means no pause is
     * running.
     */
    private long reactionGuardRestoreAt = 0L;
    /**
     * Whether team chat mode was on when the current pause started, and so should be switched back
     * on when it ends.
     */
    private boolean reactionGuardShouldRestore = false;
    /**
     * Round-robin position into config.teams for pollNextInactiveTeam; always kept in range with
     * modulo.
     */
    private int nextInactiveTeamIndex = 0;
    /**
     * Tick countdown set to 2 by openConfigScreen; handlePendingConfigScreen opens the screen when
     * it reaches zero.
     */
    private int configScreenOpenDelayTicks = 0;
    /**
     * Previous tick's method_29504 result, so trackDeath saves a location only on the transition
     * into that state.
     */
    private boolean wasDead = false;
    private String switchPopupTeamId = "";
    private long switchPopupStartedAt = 0L;
    private long switchPopupUntil = 0L;
    /**
     * Set after the first syncKeyBindings pass; until then no unbound key can overwrite the saved
     * backup.
     */
    private boolean keyBindingRestoreDone = false;
    /**
     * Number of syncKeyBindings calls, capped at 1000; the first 40 form the startup restore
     * window.
     */
    private int keyBindingSyncTicks = 0;
    /**
     * Guards minecraftOptionKeyBindings so options.txt is read at most once per session, even if
     * that read fails.
     */
    private boolean minecraftOptionKeyBindingsLoaded = false;
    private java.util.Map<String, String> minecraftOptionKeyBindings = java.util.Map.of();
    /**
     * True while one chat input was opened directly into team chat; shouldRedirectPlainChat then
     * redirects even when team chat mode is off.
     */
    private boolean teamChatInputSession = false;
    /**
     * Whether a typing=true notice has been sent and not yet cancelled; localTypingTeamId names
     * the team it was sent to.
     */
    private boolean localTypingActive = false;
    private long lastTypingSentAt = 0L;
    /**
     * When the draft text last changed; zero means the current draft was primed or reset and has
     * not been edited since.
     */
    private long lastTypingInputChangedAt = 0L;
    private String localTypingTeamId = "";
    /**
     * Draft text from the previous updateTeamChatTyping call, compared to detect real edits.
     */
    private String lastTypingDraftSnapshot = "";
    /**
     * Member id that refreshCurrentAccountScope last scoped the active team for; a change reports
     * that the account was switched.
     */
    private String lastScopedMemberId = "";

    /**
     * Separate instances for reading and writing, both taken from PrivateChatConfigJson.
     */
    private static final Gson GSON = PrivateChatConfigJson.loadGson();
    private static final Gson SAVE_GSON = PrivateChatConfigJson.saveGson();
    /**
     * Upper bound for cleaned outgoing messages, pins, team events and the raw length of formatted
     * text including its color codes.
     */
    private static final int MAX_MESSAGE_LENGTH = 1024;
    /**
     * Limit on visible characters after formatting codes are stripped, checked by
     * validateFormattedText before the raw 1024 limit.
     */
    static final int VANILLA_CHAT_MESSAGE_LENGTH = 256;
    /**
     * Cap for display names stored on account profiles and received in typing presence.
     */
    private static final int MAX_DISPLAY_NAME_LENGTH = 512;
    /**
     * Page size for the /tc history command; the history screen asks for 24 per page instead.
     */
    private static final int HISTORY_PAGE_SIZE = 8;
    private static final int PENDING_INACTIVE_MESSAGE_CAP = 100;
    /**
     * Default invite lifetime in minutes; createInvite multiplies by 60, so the relay receives
     * 86400 seconds.
     */
    private static final int DEFAULT_INVITE_MINUTES = 1440;
    /**
     * The popup lasts 1800 ms and fades in and out over 220 ms at each end, computed in
     * renderSwitchPopup.
     */
    private static final long SWITCH_POPUP_MILLIS = 1800L;
    private static final long SWITCH_POPUP_FADE_MILLIS = 220L;
    /**
     * While the draft keeps changing, a typing notice is re-sent at most every 2500 ms; after 4000
     * ms with no edit, typing stops.
     */
    private static final long TYPING_SEND_INTERVAL_MILLIS = 2500L;
    private static final long TYPING_INPUT_IDLE_MILLIS = 4000L;
    private static final long TYPING_LOCAL_GRACE_MILLIS = 6500L;
    /**
     * Default scale of the typing overlay text; renderTypingOverlay may shrink it down to 0.68 to
     * fit the screen.
     */
    private static final float TYPING_OVERLAY_TEXT_SCALE = 0.85F;
    /**
     * Formats audit timestamps in the system's default time zone with a root-locale pattern.
     */
    private static final DateTimeFormatter AUDIT_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", Locale.ROOT).withZone(ZoneId.systemDefault());
    /**
     * Packed color value handed to parseMentions for highlighted mentions.
     */
    private static final int MENTION_COLOR = 16765286;
    private static final Pattern MENTION_PATTERN = Pattern.compile("(?i)(?<![A-Za-z0-9_])@([A-Za-z0-9_.'-]{2,48}|all|everyone)");
    /**
     * Extracts the digits after "message #" in an audit detail, for example "42" from "message #42
     * removed".
     */
    private static final Pattern AUDIT_MESSAGE_ID_PATTERN = Pattern.compile("message #(\\d+)");
    private static final List<String> LEGACY_REACTION_GUARD_DEFAULTS = List.of();
    /**
     * Lowercase account names compared in isDeveloper; only these see the developer help topic.
     */
    private static final Set<String> DEVELOPER_NAMES = Set.of("exampledev", "exampledev2");
    /**
     * Built once at class load; keys are the lowercase names showHelpTopic looks up.
     */
    private static final Map<String, List<String>> HELP_TOPICS = createHelpTopics();

    /**
     * A LinkedHashMap keeps insertion order, so helpTopics lists topics in the order written here.
     * Alias keys such as on, off, reaction, token and pins point at the same list instance as
     * their main topic, and the result is wrapped unmodifiable.
     */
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
        // Looks up a topic put above, so each alias must come after the topic it copies.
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

    /**
     * List.of gives an immutable list and throws on null elements, so every help line must be
     * non-null.
     */
    private static List<String> topic(String... lines) {
        return List.of(lines);
    }

    /**
     * Only fixes the file path; nothing is read until load() is called.
     */
    public PrivateChatClientManager() {
        configPath = FabricLoader.getInstance().getConfigDir().resolve("privatechat-client.json");
    }

    /**
     * Order matters. normalize runs before account scoping; scoping runs before
     * migrateLegacyDisplayName, which keys on the current member id; the relay client is rebuilt
     * after scoping so it targets this account's active team. clearUnconfirmedOwners resets stored
     * owner flags before saving, and refreshActiveTeamOwnership then asks the relay to confirm
     * ownership again.
     */
    public void load() {
        try {
            Files.createDirectories(configPath.getParent());
            if (Files.exists(configPath)) {
                try (Reader reader = Files.newBufferedReader(configPath)) {
                    // Gson can return null for an empty file, which the check below replaces with
                    // defaults.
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
        } catch (IOException | JsonParseException exception) {
            PrivateChatClientMod.LOGGER.error("Could not load TeamChat client config at {}", configPath, exception);
            config = new PrivateChatClientConfig();
            refreshCurrentAccountScope();
            migrateLegacyDisplayName();
            rebuildRelayClient();
        }
    }

    /**
     * Rewrites the whole file from the in-memory config each time; a write failure is only logged,
     * so in-memory changes survive until the next successful save.
     */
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

    /**
     * Keeps a backup of each binding in config.keyBindings. For each named mapping it compares the
     * live binding with the stored backup, falls back to options.txt when both are unbound,
     * restores an unbound live binding from the backup during the first 40 calls, and records
     * deliberate user changes. A null or empty map does nothing and does not advance the tick
     * count.
     */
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
                    // Both sources unbound: adopt the options.txt value as the backup, so a later
                    // pass in the startup window can restore it.
                    if (isUnknownKeyBinding(current) && isUnknownKeyBinding(stored)) {
                        stored = cleanKeyBinding(minecraftOptionKeyBindings().get(keyName));
                        if (!isUnknownKeyBinding(stored)) {
                            config.keyBindings.put(keyName, stored);
                            changed = true;
                        }
                    }
                    // Restoring only inside the startup window means a key the user unbinds later
                    // in the session stays unbound.
                    if (startupRestoreWindow && isUnknownKeyBinding(current) && !isUnknownKeyBinding(stored)
                            && restoreKeyBinding(mapping, stored)) {
                        // Re-read after restoring so current holds the binding as actually
                        // applied, not the saved string.
                        current = cleanKeyBinding(mapping.method_1428());
                        restored = true;
                    }
                    // put returns the value from the previous call, which is null the first time
                    // this key name is seen.
                    String previous = lastSeenKeyBindings.put(keyName, current);
                    if (!current.equals(stored)) {
                        // An unbound key only overwrites the backup when the user changed it after startup.
                        boolean userChangedBinding = keyBindingRestoreDone && !startupRestoreWindow && previous != null
                                && !previous.equals(current);
                        // Skipping here keeps the stored backup instead of replacing it with an
                        // unbound value the user did not choose.
                        if (isUnknownKeyBinding(current) && !userChangedBinding) {
                            continue;
                        }
                        config.keyBindings.put(keyName, current);
                        changed = true;
                    }
                }
            }
            keyBindingRestoreDone = true;
            // Capped at 1000 so the counter cannot overflow over a long session; any value of 40
            // or more closes the restore window.
            keyBindingSyncTicks = Math.min(1000, keyBindingSyncTicks + 1);
            if (restored) {
                // Called once after the loop when at least one mapping was restored, rather than
                // once per key.
                class_304.method_1426();
            }
            if (changed) {
                save();
            }
        }
    }

    /**
     * Returns false without touching the mapping for an unbound value; a RuntimeException while
     * parsing or applying the key is logged and also reported as false.
     */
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
        // Set before reading, so a missing or unreadable file is not retried on later calls.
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
                // Only lines like "key_key.jump:key.keyboard.space" count; separator > 4 requires
                // at least one character of name after "key_", and the name here would be
                // "key.jump".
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

    /**
     * Treats blank, "unknown", "key.keyboard.unknown" and "key.mouse.unknown" as unbound, compared
     * case-insensitively after cleaning.
     */
    private boolean isUnknownKeyBinding(String keyBinding) {
        String cleaned = cleanKeyBinding(keyBinding).toLowerCase(Locale.ROOT);
        return cleaned.isBlank() || "unknown".equals(cleaned) || "key.keyboard.unknown".equals(cleaned)
                || "key.mouse.unknown".equals(cleaned);
    }

    private String cleanKeyBinding(String keyBinding) {
        return PrivateChatClientConfig.cleanKeyBinding(keyBinding);
    }

    /**
     * The screen countdown, death tracking and guard expiry run on every tick, even without a
     * player or saved teams. Polling happens only when field_1724 is set, the mod is enabled and
     * at least one team is saved.
     */
    public void tick(class_310 client) {
        handlePendingConfigScreen(client);
        trackDeath(client);
        handleReactionGuardExpiry();
        // Must run every tick so switching accounts re-scopes the active team; when it reports a
        // change the relay client is rebuilt for the new account's team and the config saved.
        boolean accountScopeChanged = refreshCurrentAccountScope();

        if (client.field_1724 == null || !config.enabled || config.teams.isEmpty()) {
            if (accountScopeChanged) {
                rebuildRelayClient();
                save();
            }
            return;
        }
        if (accountScopeChanged) {
            rebuildRelayClient();
            save();
        }

        long now = System.currentTimeMillis();
        PrivateChatClientConfig.TeamAccess activeTeam = config.activeTeam();
        // The active team is polled every pollMillis, floored at 500 ms by pollDue, and its
        // messages are rendered.
        if (activeTeam != null && teamJoinedByCurrentAccount(activeTeam) && pollDue(activeTeam, now, config.pollMillis)) {
            pollTeam(activeTeam, true);
        }
        // Inactive teams share one slower slot: with pollMillis 2000 one inactive team is
        // considered every 8000 ms, and each team also has its own 8000 ms floor in pollDue.
        if (now >= nextInactivePollAt) {
            nextInactivePollAt = now + Math.max(3000L, config.pollMillis * 4L);
            pollNextInactiveTeam(now);
        }
    }

    /**
     * Check and reserve in one step: when it returns true it has already written the next allowed
     * time, so a second caller in the same window gets false. An interval below 500 ms is raised
     * to 500.
     */
    private boolean pollDue(PrivateChatClientConfig.TeamAccess team, long now, long intervalMillis) {
        String key = team.identity().toLowerCase(Locale.ROOT);
        long nextPoll = nextPollByTeam.getOrDefault(key, 0L);
        if (now < nextPoll) {
            return false;
        }
        nextPollByTeam.put(key, now + Math.max(500L, intervalMillis));
        return true;
    }

    // Round-robin: polls at most one joined, non-active team per call.
    private void pollNextInactiveTeam(long now) {
        // With fewer than two saved teams there is no inactive team to poll.
        if (config.teams.size() < 2) {
            return;
        }
        // Visits each slot at most once, advancing the shared index, and stops at the first
        // eligible team even if that team is not yet due.
        for (int attempts = 0; attempts < config.teams.size(); attempts++) {
            PrivateChatClientConfig.TeamAccess team = config.teams.get(nextInactiveTeamIndex % config.teams.size());
            nextInactiveTeamIndex = (nextInactiveTeamIndex + 1) % config.teams.size();
            if (team == null || !teamJoinedByCurrentAccount(team) || team.identity().equalsIgnoreCase(config.activeTeamId)) {
                continue;
            }
            if (pollDue(team, now, Math.max(3000L, config.pollMillis * 4L))) {
                pollTeam(team, false);
            }
            return;
        }
    }

    /**
     * renderMessages is true for the active team and false for background polls, which only count
     * unread messages. The cursor is read before the async hop, so the poll asks for messages
     * after the id known at submission time.
     */
    private void pollTeam(PrivateChatClientConfig.TeamAccess team, boolean renderMessages) {
        String teamId = team.identity();
        String key = teamId.toLowerCase(Locale.ROOT);
        // add returns false when a poll for this team is already running, so overlapping polls are
        // skipped rather than queued.
        if (!pollInFlightTeams.add(key)) {
            return;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        long afterMessageId = team.lastSeenMessageId;
        CompletableFuture.supplyAsync(() -> clientForTeam.poll(afterMessageId, memberId(), senderName()), worker)
            .whenComplete((messages, throwable) -> {
                // Cleared before checking for failure, so a failed poll does not block later polls
                // of the same team.
                pollInFlightTeams.remove(key);
                if (throwable != null) {
                    // Failure text is rate limited by reportRelayIssue to one message per 10
                    // seconds.
                    reportRelayIssue("Poll failed: " + rootMessage(throwable));
                    return;
                }
                class_310.method_1551().execute(() -> showIncoming(teamId, clientForTeam, messages, renderMessages));
            });
    }

    /**
     * Saves first; shutdownNow interrupts any relay request still running and drops queued ones.
     */
    public void shutdown() {
        save();
        worker.shutdownNow();
    }

    /**
     * A direct team-chat input session redirects even during a Reaction Guard pause; the global
     * mode redirects only while no pause is active.
     */
    public boolean shouldRedirectPlainChat() {
        return isConfiguredForCurrentAccount() && (teamChatInputSession || (config.teamChatMode && !reactionGuardActive()));
    }

    /**
     * The draft is cleared and typing stopped before sending, so teammates see typing end as the
     * message goes out.
     */
    public void redirectPlainChat(String message) {
        clearActiveChatDraft();
        stopTeamChatTyping();
        send(message);
    }

    public int sendFromCommand(String message) {
        send(message);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Once configured, any input is a message. Otherwise two tokens, where the first is 1 to 64
     * team-id characters and the second at least 8 characters, act as quick setup: "raid
     * squad1234" becomes setup("raid", "squad1234"). Anything else prints the join hint and
     * returns 0.
     */
    public int handleDefaultInput(String input) {
        if (isConfiguredForCurrentAccount()) {
            send(input);
            return Command.SINGLE_SUCCESS;
        }
        String trimmed = input == null ? "" : input.trim();
        String[] parts = trimmed.isBlank() ? new String[0] : trimmed.split("\\s+");
        if (parts.length == 2 && parts[0].matches("[A-Za-z0-9_.-]{1,64}") && parts[1].length() >= 8) {
            return setup(parts[0], parts[1]);
        }
        error("You are not in a chat/team yet.");
        hint("Create or join one with /tc join <teamId> <secret>.");
        return 0;
    }

    /**
     * Uses the built-in relay address; the three-argument overload does the actual work.
     */
    public int setup(String teamId, String teamSecret) {
        return setup("http://relay.teamchat.example:8787", teamId, teamSecret);
    }

    /**
     * Clears relayUrlProtected alongside the new URL and normalizes before joining, so the join
     * uses the new address.
     */
    public int setup(String relayUrl, String teamId, String teamSecret) {
        config.relayUrl = relayUrl.trim();
        config.relayUrlProtected = "";
        config.normalize();
        return joinTeam(teamId, teamSecret);
    }

    /**
     * Rejects secrets under 8 characters after trimming, and refuses to reuse a saved team name
     * with a different secret. The read cursor resets to 0 when the team is new or its secret
     * changed, and the owner flag is cleared until the relay confirms it. Registration runs
     * asynchronously, so success here means only that the local entry was saved.
     */
    public int joinTeam(String teamId, String teamSecret) {
        String cleanedSecret = teamSecret.trim();
        if (cleanedSecret.length() < 8) {
            error("Team secret must be at least 8 characters.");
            return 0;
        }

        String cleanedTeamId = cleanTeamId(teamId);
        int previousTeamCount = config.teams.size();
        PrivateChatClientConfig.TeamAccess existingTeam = config.findTeam(cleanedTeamId);
        if (existingTeam != null && existingTeam.teamSecret != null && !existingTeam.teamSecret.equals(cleanedSecret)) {
            error("A chat named " + cleanedTeamId + " is already saved. Use /tc switch " + cleanedTeamId + " or leave it before reusing that name.");
            return 0;
        }
        // A join counts as new when the team was unknown or not yet joined by this account, which
        // decides whether a "joined the chat" event is sent.
        boolean joinedNewTeam = existingTeam == null || !teamJoinedByCurrentAccount(existingTeam);
        String previousSecret = existingTeam == null ? "" : existingTeam.teamSecret;
        PrivateChatClientConfig.TeamAccess team = config.upsertTeam(cleanedTeamId, cleanedSecret);
        // Also true if upsertTeam added an entry, caught by the grown list size.
        joinedNewTeam = joinedNewTeam || config.teams.size() > previousTeamCount;
        if (existingTeam == null || !previousSecret.equals(cleanedSecret)) {
            team.lastSeenMessageId = 0L;
        }
        team.owner = false;
        config.normalize();
        rebuildRelayClient();
        save();
        // announceOwner is true so a newly issued owner token is reported; announceJoin sends the
        // join event only for a new membership.
        registerTeamWithRelay(team, true, joinedNewTeam);
        info((existingTeam == null ? "Joined team " : "Updated team ") + team.teamId + ".");
        hint("Active team: " + team.teamId + ".");
        hint("Use /tc <message>. Use /tc with no message to toggle normal chat private.");
        return Command.SINGLE_SUCCESS;
    }

    public int setRelayUrl(String relayUrl) {
        config.relayUrl = relayUrl.trim();
        config.relayUrlProtected = "";
        rebuildRelayClient();
        save();
        info("Relay endpoint updated.");
        return Command.SINGLE_SUCCESS;
    }

    public int setTeamId(String teamId) {
        return switchTeam(teamId);
    }

    /**
     * Order matters: the active id is set and the relay client rebuilt (which also clears poll
     * scheduling), queued background messages are shown, unread count reset, config saved,
     * membership refreshed with the relay, then an immediate rendering poll is started.
     */
    public int switchTeam(String teamId) {
        String cleanedTeamId = cleanTeamId(teamId);
        PrivateChatClientConfig.TeamAccess team = resolveSavedTeam(cleanedTeamId, "switch");
        if (team == null) {
            return 0;
        }
        config.activeTeamId = team.identity();
        config.syncLegacyFields();
        rebuildRelayClient();
        // Queued messages render before the unread count is cleared, so the returned count is used
        // in the confirmation text.
        int shownMissed = renderPendingInactiveMessages(team);
        team.unreadCount = 0;
        save();
        registerTeamWithRelay(team, false, false);
        pollTeam(team, true);
        info("Switched to team " + team.teamId + (shownMissed > 0 ? " and showed " + shownMissed + " missed message" + (shownMissed == 1 ? "" : "s") : "") + ".");
        showSwitchPopup(team);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Searches forward from the active position and wraps around. With three teams and the active
     * at index 2, offsets visit indices 0, 1, then 2; if no active team matched, -1 becomes 0 so
     * the search starts at index 1. The last step can land on the active team itself when it is
     * the only one joined.
     */
    public int switchToNextTeam() {
        if (config.teams.size() < 2) {
            error("No other saved chats to switch to.");
            return 0;
        }
        int activeIndex = -1;
        for (int index = 0; index < config.teams.size(); index++) {
            PrivateChatClientConfig.TeamAccess team = config.teams.get(index);
            if (team != null && team.identity().equalsIgnoreCase(config.activeTeamId)) {
                activeIndex = index;
                break;
            }
        }
        for (int offset = 1; offset <= config.teams.size(); offset++) {
            PrivateChatClientConfig.TeamAccess team = config.teams.get((Math.max(0, activeIndex) + offset) % config.teams.size());
            if (team != null && teamJoinedByCurrentAccount(team)) {
                return switchTeam(team.identity());
            }
        }
        error("No configured saved chats to switch to.");
        return 0;
    }

    /**
     * Stores the draft on the team being left before switching, then returns the new team's draft,
     * or the original draft unchanged when the switch failed.
     */
    public String switchToNextTeamWithDraft(String currentDraft) {
        saveActiveChatDraft(currentDraft);
        if (switchToNextTeam() <= 0) {
            return currentDraft == null ? "" : currentDraft;
        }
        PrivateChatClientConfig.TeamAccess newActiveTeam = config.activeTeam();
        return newActiveTeam != null && newActiveTeam.chatDraft != null ? newActiveTeam.chatDraft : "";
    }

    public boolean shouldUseTeamChatDraft() {
        return teamChatInputActive();
    }

    /**
     * Returns an empty draft unless team chat input is active, so ordinary public chat never picks
     * up a team draft.
     */
    public String activeChatDraft() {
        if (!shouldUseTeamChatDraft()) {
            return "";
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team == null || team.chatDraft == null ? "" : team.chatDraft;
    }

    /**
     * Writes only when the cleaned draft differs from the stored one, which avoids a config save
     * on every keystroke that leaves the text unchanged.
     */
    public void saveActiveChatDraft(String draft) {
        if (!shouldUseTeamChatDraft()) {
            return;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (team == null) {
            return;
        }
        String cleaned = cleanDraft(draft);
        if (cleaned.equals(team.chatDraft == null ? "" : team.chatDraft)) {
            return;
        }
        team.chatDraft = cleaned;
        save();
    }

    /**
     * Saves only when there was non-blank draft text to clear.
     */
    public void clearActiveChatDraft() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (team == null || team.chatDraft == null || team.chatDraft.isBlank()) {
            return;
        }
        team.chatDraft = "";
        save();
    }

    /**
     * Refuses to open a team-only input session until this account has a configured team.
     */
    public boolean beginTeamChatInputSession() {
        if (!isConfiguredForCurrentAccount()) {
            error("First setup: /tc <teamId> <secret>");
            return false;
        }
        teamChatInputSession = true;
        return true;
    }

    /**
     * Stops typing before ending the session, so the stop notice still goes to the team being
     * typed in.
     */
    public void endTeamChatInputSession() {
        stopTeamChatTyping();
        teamChatInputSession = false;
    }

    private boolean teamChatInputActive() {
        return isConfiguredForCurrentAccount() && (config.teamChatMode || teamChatInputSession);
    }

    // Sends throttled typing notices; stops once the draft has not changed for a while.
    public void updateTeamChatTyping(String draft) {
        PrivateChatClientConfig.TeamAccess activeTeam = config.activeTeam();
        String input = draft == null ? "" : draft;
        long now = System.currentTimeMillis();
        // Blank drafts, slash commands and inputs that are not team chat all count as not typing;
        // any notice already sent is cancelled.
        if (!teamChatInputActive() || activeTeam == null || !teamJoinedByCurrentAccount(activeTeam) || input.trim().isBlank() || input.trim().startsWith("/")) {
            stopTeamChatTyping();
            return;
        }
        // Tracks real edits. After primeTeamChatTypingDraft the change time is zero, so an
        // unchanged primed draft returns here without ever sending typing.
        if (!input.equals(lastTypingDraftSnapshot)) {
            lastTypingDraftSnapshot = input;
            lastTypingInputChangedAt = now;
        } else if (lastTypingInputChangedAt <= 0L) {
            return;
        }
        // After 4000 ms without an edit, typing stops but the snapshot is kept, so the same idle
        // text does not restart typing until it changes.
        if (lastTypingInputChangedAt > 0L && now - lastTypingInputChangedAt > TYPING_INPUT_IDLE_MILLIS) {
            stopTeamChatTyping(false);
            return;
        }
        String teamId = activeTeam.identity();
        // If the active team changed while typing, the old team gets its stop notice first.
        if (localTypingActive && !localTypingTeamId.equalsIgnoreCase(teamId)) {
            stopTeamChatTyping();
        }
        // Throttle: edits at 0, 1000 and 3000 ms send notices at 0 and 3000 only, because 1000 - 0
        // is under 2500.
        if (localTypingActive && now - lastTypingSentAt < TYPING_SEND_INTERVAL_MILLIS) {
            return;
        }
        sendTyping(activeTeam, true);
        localTypingActive = true;
        localTypingTeamId = teamId;
        lastTypingSentAt = now;
    }

    public void stopTeamChatTyping() {
        stopTeamChatTyping(true);
    }

    /**
     * Records the draft already in the box when input opens, without treating it as a fresh edit.
     */
    public void primeTeamChatTypingDraft(String draft) {
        lastTypingDraftSnapshot = draft == null ? "" : draft;
        lastTypingInputChangedAt = 0L;
    }

    /**
     * When no notice is active, only the input tracking may be reset. Otherwise a typing=false
     * notice goes to the team recorded at start, looked up by id, and the local state is cleared
     * either way.
     */
    private void stopTeamChatTyping(boolean resetInputState) {
        if (!localTypingActive) {
            if (resetInputState) {
                lastTypingDraftSnapshot = "";
                lastTypingInputChangedAt = 0L;
            }
            return;
        }
        PrivateChatClientConfig.TeamAccess team = config.findTeam(localTypingTeamId);
        if (team != null && teamJoinedByCurrentAccount(team)) {
            sendTyping(team, false);
        }
        localTypingActive = false;
        localTypingTeamId = "";
        lastTypingSentAt = 0L;
        if (resetInputState) {
            lastTypingDraftSnapshot = "";
            lastTypingInputChangedAt = 0L;
        }
    }

    /**
     * Member id and display name are read on the calling thread before the hop; failures are
     * logged at debug level only.
     */
    private void sendTyping(PrivateChatClientConfig.TeamAccess team, boolean active) {
        if (team == null || !teamJoinedByCurrentAccount(team)) {
            return;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        String currentMember = memberId();
        String displayName = senderName();
        CompletableFuture.runAsync(() -> clientForTeam.typing(currentMember, displayName, active), worker)
            .exceptionally(throwable -> {
                PrivateChatClientMod.LOGGER.debug("TeamChat typing update failed.", throwable);
                return null;
            });
    }

    /**
     * findTeams can return several saved chats sharing a visible name; then the user must pass the
     * unique key, so each candidate is printed with its short identity. A single match saved only
     * for another account is also refused.
     */
    private PrivateChatClientConfig.TeamAccess resolveSavedTeam(String teamId, String action) {
        List<PrivateChatClientConfig.TeamAccess> matches = config.findTeams(teamId);
        String cleanedTeamId = cleanTeamId(teamId);
        if (matches.isEmpty()) {
            error("Team " + cleanedTeamId + " is not saved. Join it with /tc join " + cleanedTeamId + " <secret>.");
            return null;
        }
        if (matches.size() > 1) {
            error("More than one saved chat is named " + cleanedTeamId + ". Use /tc " + action + " <key> with one of these:");
            for (PrivateChatClientConfig.TeamAccess match : matches) {
                hint(teamDisplayName(match) + " #" + match.shortIdentity() + " -> " + match.identity());
            }
            return null;
        }
        PrivateChatClientConfig.TeamAccess team = matches.get(0);
        if (!teamJoinedByCurrentAccount(team)) {
            error("Team " + cleanedTeamId + " is saved for another Minecraft account. Join it on this account with /tc join " + cleanedTeamId + " <secret>.");
            return null;
        }
        return team;
    }

    /**
     * Changing the secret resets the read cursor to 0 so the next poll starts from the relay's
     * oldest retained message.
     */
    public int setTeamSecret(String teamSecret) {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (team == null) {
            error("No active team. Join one with /tc join <teamId> <secret>.");
            return 0;
        }
        String cleanedSecret = teamSecret.trim();
        if (cleanedSecret.length() < 8) {
            error("Team secret must be at least 8 characters.");
            return 0;
        }

        team.teamSecret = cleanedSecret;
        team.lastSeenMessageId = 0L;
        config.syncLegacyFields();
        rebuildRelayClient();
        save();
        info("Secret saved for team " + team.teamId + ".");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Clears relayTokenProtected alongside the new token; a blank argument clears the token
     * entirely.
     */
    public int setRelayToken(String relayToken) {
        config.relayToken = relayToken.trim();
        config.relayTokenProtected = "";
        rebuildRelayClient();
        save();
        info(config.relayToken.isBlank() ? "Relay token cleared." : "Relay token saved.");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * normalizeHexColor with a blank fallback turns invalid input into blank, which is rejected.
     * The color goes on the active team, or on the global default when there is none.
     */
    public int setTeamLabelColor(String color) {
        String normalized = PrivateChatClientConfig.normalizeHexColor(color, "");
        if (normalized.isBlank()) {
            error("Use /tc color #rrggbb.");
            return 0;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (team == null) {
            config.teamLabelColor = normalized;
        } else {
            team.labelColor = normalized;
        }
        save();
        chat(prefix(class_124.field_1075)
            .method_10852(class_2561.method_43470("Chat label color set to ").method_27692(class_124.field_1065))
            .method_10852(class_2561.method_43470(normalized).method_27696(teamLabelStyle(team == null ? config.activeTeamId : team.identity()))));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Marks the color as customized, which turns off the owner and moderator default colors in
     * messageColorForOutgoing.
     */
    public int setChatTextColor(String color) {
        String normalized = PrivateChatClientConfig.normalizeHexColor(color, "");
        if (normalized.isBlank()) {
            error("Use /tc chatcolor #rrggbb.");
            return 0;
        }
        config.chatTextColor = normalized;
        config.chatTextColorCustomized = true;
        save();
        info("Your TeamChat message color is now " + normalized + ".");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Saves the name on the current account's profile, echoes it formatted, then pushes it to the
     * relay's Discord profile with a status hint.
     */
    public int setDisplayName(String displayName) {
        setAccountDisplayName(displayName);
        save();
        chat(prefix(class_124.field_1075)
            .method_10852(class_2561.method_43470("Display name set to ").method_27692(class_124.field_1065))
            .method_10852(PrivateChatTextFormatter.parse(senderName(), PrivateChatTextFormatter.style(class_124.field_1080)))
            .method_10852(class_2561.method_43470(".").method_27692(class_124.field_1065)));
        syncDiscordProfile();
        return Command.SINGLE_SUCCESS;
    }

    public int toggleTeamChatMode() {
        if (!isConfiguredForCurrentAccount()) {
            error("First setup: /tc <teamId> <secret>");
            return 0;
        }
        return setTeamChatMode(!config.teamChatMode);
    }

    /**
     * Any manual mode change clears a running Reaction Guard pause, so the guard will not later
     * flip the mode the user just chose.
     */
    public int setTeamChatMode(boolean enabled) {
        if (enabled && !isConfiguredForCurrentAccount()) {
            error("First setup: /tc <teamId> <secret>");
            return 0;
        }
        clearReactionGuardPause();
        config.teamChatMode = enabled;
        if (!enabled) {
            // Turning the mode off also ends a single-input session.
            teamChatInputSession = false;
        }
        save();
        info(enabled ? "Team chat mode is on. Normal chat is private." : "Team chat mode is off. Normal chat is public.");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Disabling the guard drops any running pause at once instead of waiting for
     * handleReactionGuardExpiry.
     */
    public int toggleReactionGuard() {
        config.reactionGuardEnabled = !config.reactionGuardEnabled;
        if (!config.reactionGuardEnabled) {
            clearReactionGuardPause();
        }
        config.normalize();
        save();
        info(config.reactionGuardEnabled
            ? "Reaction Guard is on for " + config.reactionGuardSeconds + "s pauses."
            : "Reaction Guard is off.");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Acts only when team chat mode is on or a pause is already running. The restore flag is
     * captured only when a new pause starts, and retriggers extend the end time with max: with 5
     * seconds configured, triggers at 0 and 3000 ms end the pause at 8000 ms.
     */
    private void pauseForReactionGuard() {
        long now = System.currentTimeMillis();
        long restoreAt = now + config.reactionGuardSeconds * 1000L;
        if (!config.teamChatMode && !reactionGuardActive(now)) {
            return;
        }
        if (!reactionGuardActive(now)) {
            reactionGuardShouldRestore = config.teamChatMode;
        }
        reactionGuardRestoreAt = Math.max(reactionGuardRestoreAt, restoreAt);
        if (config.teamChatMode) {
            config.teamChatMode = false;
            save();
            hint("Reaction detected. Team chat mode paused for " + config.reactionGuardSeconds + "s.");
        }
    }

    /**
     * Runs every tick. A disabled guard drops the pause; otherwise the mode is restored once the
     * end time passes, as long as the account is still configured and the user has not already
     * turned it back on.
     */
    private void handleReactionGuardExpiry() {
        if (reactionGuardRestoreAt <= 0L) {
            return;
        }
        if (!config.reactionGuardEnabled) {
            clearReactionGuardPause();
            return;
        }
        if (System.currentTimeMillis() < reactionGuardRestoreAt) {
            return;
        }
        // Copied first because clearReactionGuardPause resets the flag.
        boolean shouldRestore = reactionGuardShouldRestore;
        clearReactionGuardPause();
        if (shouldRestore && isConfiguredForCurrentAccount() && !config.teamChatMode) {
            config.teamChatMode = true;
            save();
            info("Reaction guard ended. Team chat mode is back on.");
        }
    }

    private boolean reactionGuardActive() {
        return reactionGuardActive(System.currentTimeMillis());
    }

    /**
     * A stale end time is ignored while the guard is disabled.
     */
    private boolean reactionGuardActive(long now) {
        return config.reactionGuardEnabled && reactionGuardRestoreAt > now;
    }

    private void clearReactionGuardPause() {
        reactionGuardRestoreAt = 0L;
        reactionGuardShouldRestore = false;
    }

    /**
     * Copies the token to the clipboard and also prints it, so it can be reused if the clipboard
     * copy is unavailable.
     */
    private void showDiscordVerifyToken(PrivateChatRelayClient.DiscordVerifyToken token) {
        if (token == null || token.token().isBlank()) {
            error("Relay did not return a verification token.");
            return;
        }
        copyToClipboard(token.token());
        info("Discord verification token copied for " + token.minecraftName() + ": " + token.token());
        hint("DM this token to the TeamChat Discord bot. It expires in 10 minutes.");
    }

    public int setNotifications(boolean enabled) {
        config.notifications = enabled;
        save();
        info("Notifications are " + (enabled ? "on." : "off."));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Opening is deferred two ticks through handlePendingConfigScreen instead of happening during
     * the command.
     */
    public int openConfigScreen() {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a chat before opening TeamChat config. Use /tc <teamId> <secret>.");
            return 0;
        }
        configScreenOpenDelayTicks = 2;
        info("Opening TeamChat config.");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * One row per chat joined by the current account, built by configuredTeams for the config
     * screen.
     */
    @Environment(EnvType.CLIENT)
    record TeamSummary(String teamId, String identity, String shortIdentity, String displayName, boolean active, boolean configured, boolean owner,
            boolean invitesEnabled, int memberCount, int unreadCount, String color, long lastSeenMessageId) {
    }

    /**
     * The compact constructor turns a null reference list into an empty one and copies any other
     * into an immutable list, so callers can pass lists they will change later.
     */
    @Environment(EnvType.CLIENT)
    record HistoryScreenEntry(long messageId, class_2561 component, List<TeamChatItemPreview.Reference> itemReferences) {
        HistoryScreenEntry(long messageId, class_2561 component) {
            this(messageId, component, List.of());
        }

        HistoryScreenEntry {
            itemReferences = itemReferences == null ? List.of() : List.copyOf(itemReferences);
        }
    }

    /**
     * Error results report page 1 of 1 with no entries, so a screen can show them without special
     * paging logic.
     */
    @Environment(EnvType.CLIENT)
    record HistoryScreenResult(String teamId, int page, int totalPages, int totalMessages, List<HistoryScreenEntry> entries, String error) {
        static HistoryScreenResult error(String error) {
            return error("", error);
        }

        static HistoryScreenResult error(String teamId, String error) {
            return new HistoryScreenResult(teamId, 1, 1, 0, List.of(), error);
        }
    }

    @Environment(EnvType.CLIENT)
    record HistoryDeleteResult(boolean deleted, String status, String error) {
        static HistoryDeleteResult error(String error) {
            return new HistoryDeleteResult(false, "", error);
        }
    }

    /**
     * The error snapshot's flags are fixed placeholder values; only the error text is meaningful.
     */
    @Environment(EnvType.CLIENT)
    record TeamSettingsSnapshot(
        String teamId,
        String relayDisplayName,
        String displayName,
        boolean owner,
        boolean invitesEnabled,
        boolean discordEmbedsEnabled,
        boolean everyoneMentionsEnabled,
        int memberCount,
        boolean secretSet,
        String status,
        String error
    ) {
        static TeamSettingsSnapshot error(String error) {
            return new TeamSettingsSnapshot("", "", "", false, true, true, false, 0, false, "", error);
        }
    }

    /**
     * Saves the General tab in one pass. A bad label color keeps the current one, pollMillis is
     * floored at 500, guard seconds are clamped to 1 to 10, and the chat color always counts as
     * customized afterwards. Returns 1 on every path.
     */
    public int updateClientOptions(
            String displayName,
            String color,
            String chatTextColor,
            String discordNameColor,
            String discordEmbedColor,
            boolean notifications,
            int pollMillis,
            boolean reactionGuardEnabled,
            int reactionGuardSeconds) {
        // Captured before the update to decide below whether the Discord profile sync should print
        // a status hint.
        String previousDisplayName = configuredDisplayName();
        String previousDiscordNameColor = config.discordNameColor;
        String previousDiscordEmbedColor = config.discordEmbedColor;
        setAccountDisplayName(displayName);
        String normalized = PrivateChatClientConfig.normalizeHexColor(color, teamLabelColor(config.activeTeamId));
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (team == null) {
            config.teamLabelColor = normalized;
        } else {
            team.labelColor = normalized;
        }
        config.notifications = notifications;
        config.pollMillis = Math.max(500, pollMillis);
        // An invalid chat color falls back to the color currently in effect, which may be the
        // owner or moderator default.
        config.chatTextColor = PrivateChatClientConfig.normalizeHexColor(chatTextColor, messageColorForOutgoing());
        config.chatTextColorCustomized = true;
        config.discordNameColor = PrivateChatClientConfig.normalizeHexColor(discordNameColor, config.discordNameColor);
        config.discordEmbedColor = PrivateChatClientConfig.normalizeHexColor(discordEmbedColor, config.discordEmbedColor);
        config.reactionGuardEnabled = reactionGuardEnabled;
        config.reactionGuardSeconds = clamp(reactionGuardSeconds, 1, 10);
        if (!config.reactionGuardEnabled) {
            clearReactionGuardPause();
        }
        config.normalize();
        rebuildRelayClient();
        save();
        info("TeamChat options saved.");

        // The profile is synced every time; the status hint appears only when the display name or
        // a Discord color actually changed.
        syncDiscordProfile(!previousDisplayName.equals(configuredDisplayName())
                || !previousDiscordNameColor.equalsIgnoreCase(config.discordNameColor)
                || !previousDiscordEmbedColor.equalsIgnoreCase(config.discordEmbedColor));
        return 1;
    }

    /**
     * Triggers are cleaned, deduplicated and capped at 16; an empty list becomes the defaults.
     * Seconds are clamped to 1 to 10.
     */
    public int updateReactionGuardOptions(boolean enabled, int seconds, List<String> triggers) {
        config.reactionGuardEnabled = enabled;
        config.reactionGuardSeconds = clamp(seconds, 1, 10);
        config.reactionGuardTriggers = cleanedReactionTriggers(triggers);
        if (!config.reactionGuardEnabled) {
            clearReactionGuardPause();
        }
        config.normalize();
        save();
        info("Reaction Guard saved with " + config.reactionGuardTriggers.size()
                + " trigger" + (config.reactionGuardTriggers.size() == 1 ? "." : "s."));
        return 1;
    }

    /**
     * Matching is a case-insensitive substring test over the message's plain text; the first
     * matching trigger pauses team chat and ends the scan.
     */
    public void handleIncomingMinecraftMessage(class_2561 message) {
        if (message == null || !config.reactionGuardEnabled || config.reactionGuardSeconds <= 0) {
            return;
        }

        String text = message.getString();
        String lowered = text.toLowerCase(Locale.ROOT);
        for (String trigger : config.reactionGuardTriggers) {
            String cleaned = PrivateChatClientConfig.cleanReactionTrigger(trigger);
            if (!cleaned.isBlank() && lowered.contains(cleaned.toLowerCase(Locale.ROOT))) {
                pauseForReactionGuard();
                return;
            }
        }
    }

    String configuredDisplayName() {
        return accountDisplayName();
    }

    String configuredTeamColor() {
        return teamLabelColor(config.activeTeamId);
    }

    String configuredChatTextColor() {
        return messageColorForOutgoing();
    }

    String configuredDiscordNameColor() {
        return config.discordNameColor;
    }

    String configuredDiscordEmbedColor() {
        return config.discordEmbedColor;
    }

    String configuredDiscordMarker() {
        return config.discordMarker;
    }

    /**
     * Without an active team a fixed fallback color is returned; with one, a bad notification
     * color falls back to the team label color.
     */
    String activeNotificationColor() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team == null
                ? "#ffd166"
                : PrivateChatClientConfig.normalizeHexColor(team.notificationColor, teamLabelColor(team.identity()));
    }

    String activeNotificationSound() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team == null ? "pling" : team.notificationSound;
    }

    boolean notificationsEnabled() {
        return config.notifications;
    }

    boolean reactionGuardEnabled() {
        return config.reactionGuardEnabled;
    }

    int reactionGuardSeconds() {
        return config.reactionGuardSeconds;
    }

    /**
     * Returns a copy, so screen edits do not change the config until updateReactionGuardOptions
     * saves them.
     */
    List<String> configuredReactionGuardTriggers() {
        return new ArrayList<>(config.reactionGuardTriggers);
    }

    List<String> defaultReactionGuardTriggers() {
        return PrivateChatClientConfig.defaultReactionGuardTriggers();
    }

    boolean teamChatModeEnabled() {
        return config.teamChatMode;
    }

    boolean hasConfiguredActiveTeam() {
        return isConfiguredForCurrentAccount();
    }

    /**
     * Refreshes account scoping first, so every check also moves the active team when the
     * logged-in account changed.
     */
    private boolean isConfiguredForCurrentAccount() {
        refreshCurrentAccountScope();
        return config.isConfigured();
    }

    /**
     * Compares the stored member id, read before memberId() overwrites it, and the last scoped id
     * with the current account. On a change it migrates joined aliases and picks an active team
     * this account has joined; a blank current id reports no change.
     */
    private boolean refreshCurrentAccountScope() {
        String beforeMember = PrivateChatClientConfig.cleanMemberId(config.memberId);
        String currentMember = memberId();
        if (currentMember.isBlank()) {
            return false;
        }

        boolean changed = !beforeMember.equalsIgnoreCase(currentMember)
                || !lastScopedMemberId.equalsIgnoreCase(currentMember);
        // Even without an account switch, a team still listing an older id of this same account
        // counts as a change.
        if (migrateJoinedTeamAliasesForCurrentAccount(currentMember)) {
            changed = true;
        }
        if (changed) {
            ensureActiveTeamForMember(currentMember);
            lastScopedMemberId = currentMember;
        }
        return changed;
    }

    private boolean teamJoinedByCurrentAccount(PrivateChatClientConfig.TeamAccess team) {
        return teamJoinedByMember(team, memberId());
    }

    private boolean teamJoinedByMember(PrivateChatClientConfig.TeamAccess team, String memberId) {
        return team != null && team.isConfiguredFor(memberId);
    }

    private void markTeamJoinedByCurrentAccount(PrivateChatClientConfig.TeamAccess team) {
        if (team == null) {
            return;
        }
        team.addJoinedMember(memberId());
        config.activeTeamId = team.identity();
        config.syncLegacyFields();
    }

    private boolean unmarkTeamJoinedByCurrentAccount(PrivateChatClientConfig.TeamAccess team) {
        return team != null && team.removeJoinedMember(memberId());
    }

    private void ensureActiveTeamForCurrentAccount() {
        ensureActiveTeamForMember(memberId());
    }

    /**
     * Keeps the active team if the member joined it, otherwise picks the first joined team in
     * saved order. With none, team chat mode and any input session are turned off so nothing is
     * redirected to a chat this account is not in.
     */
    private void ensureActiveTeamForMember(String currentMemberId) {
        if (teamJoinedByMember(config.activeTeam(), currentMemberId)) {
            config.syncLegacyFields();
            return;
        }

        for (PrivateChatClientConfig.TeamAccess team : config.teams) {
            if (teamJoinedByMember(team, currentMemberId)) {
                config.activeTeamId = team.identity();
                config.syncLegacyFields();
                return;
            }
        }

        config.teamChatMode = false;
        teamChatInputSession = false;
        config.syncLegacyFields();
    }

    /**
     * For teams that list an older id of this same account but not the current one, swaps in the
     * current id, and moves ownership too when the old id was the recorded owner.
     */
    private boolean migrateJoinedTeamAliasesForCurrentAccount(String currentMemberId) {
        boolean changed = false;
        for (PrivateChatClientConfig.TeamAccess team : config.teams) {
            if (team == null || team.hasJoinedMember(currentMemberId)) {
                continue;
            }

            String legacyMember = matchingJoinedMemberAlias(team, currentMemberId);
            if (legacyMember.isBlank()) {
                continue;
            }

            team.removeJoinedMember(legacyMember);
            team.addJoinedMember(currentMemberId);
            if (PrivateChatClientConfig.cleanMemberId(team.ownerMemberId).equalsIgnoreCase(legacyMember)) {
                team.ownerMemberId = currentMemberId;
            }
            changed = true;
        }
        return changed;
    }

    private String matchingJoinedMemberAlias(PrivateChatClientConfig.TeamAccess team, String currentMemberId) {
        if (team == null || team.joinedMemberIds == null) {
            return "";
        }

        // Normalizes the list before scanning so comparisons see cleaned ids.
        team.normalizeJoinedMembers();
        for (String joinedMemberId : team.joinedMemberIds) {
            if (sameMinecraftMemberIdentity(joinedMemberId, currentMemberId)) {
                return joinedMemberId;
            }
        }
        return "";
    }

    int configuredPollMillis() {
        return config.pollMillis;
    }

    String configuredActiveTeamId() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team == null ? "none" : team.teamId;
    }

    String configuredActiveTeamKey() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team == null ? "" : team.identity();
    }

    String configuredActiveTeamName() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team == null ? "none" : teamDisplayName(team);
    }

    boolean activeTeamOwner() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return isConfirmedOwner(team);
    }

    boolean activeTeamAdminVisible() {
        return activeTeamOwner() || activeTeamModerator();
    }

    boolean activeTeamInvitesEnabled() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team != null && team.invitesEnabled;
    }

    boolean activeTeamDiscordEmbedsEnabled() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        // Unlike invites and mentions, a missing team reports Discord embeds as enabled.
        return team == null || team.discordEmbedsEnabled;
    }

    boolean activeTeamEveryoneMentionsEnabled() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team != null && team.everyoneMentionsEnabled;
    }

    /**
     * Owners and moderators may always create invites; plain members only while the team allows
     * it.
     */
    boolean canCreateInviteFromActiveTeam() {
        return activeTeamOwner() || activeTeamModerator() || activeTeamInvitesEnabled();
    }

    boolean activeTeamModerator() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team != null && "moderator".equals(PrivateChatClientConfig.normalizeRole(team.role));
    }

    /**
     * Compares the invite's creator with the current member id ignoring case; a blank creator
     * never matches.
     */
    boolean inviteCreatedByMe(PrivateChatRelayClient.InviteSummary invite) {
        return invite != null
                && invite.createdBy() != null
                && !invite.createdBy().isBlank()
                && invite.createdBy().equalsIgnoreCase(memberId());
    }

    /**
     * Owners may delete any invite; moderators only those they created.
     */
    boolean canDeleteInviteForScreen(PrivateChatRelayClient.InviteSummary invite) {
        return invite != null && (activeTeamOwner() || (activeTeamModerator() && inviteCreatedByMe(invite)));
    }

    String activeTeamRelayDisplayName() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team == null ? "" : team.displayName;
    }

    int activeTeamMemberCount() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team == null ? 0 : team.memberCount;
    }

    boolean activeTeamSecretSet() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team != null && team.teamSecret != null && !team.teamSecret.isBlank();
    }

    /**
     * Lists only chats joined by the current account, so the configured flag is always true in
     * these rows.
     */
    List<TeamSummary> configuredTeams() {
        List<TeamSummary> teams = new ArrayList<>();
        for (PrivateChatClientConfig.TeamAccess team : config.teams) {
            if (team == null || !teamJoinedByCurrentAccount(team)) {
                continue;
            }

            teams.add(new TeamSummary(
                    team.teamId,
                    team.identity(),
                    team.shortIdentity(),
                    teamDisplayName(team),
                    team.identity().equalsIgnoreCase(config.activeTeamId),
                    teamJoinedByCurrentAccount(team),
                    isConfirmedOwner(team),
                    team.invitesEnabled,
                    team.memberCount,
                    team.unreadCount,
                    PrivateChatClientConfig.normalizeHexColor(team.labelColor, config.teamLabelColor),
                    team.lastSeenMessageId));
        }
        return teams;
    }

    /**
     * Fetches 24 messages per page, refreshing member aliases on the worker first so mention
     * highlighting knows every member. Decryption and formatting happen in the execute callback.
     * Total pages round up: 50 retained messages at 24 per page gives 3.
     */
    void loadHistoryForScreen(int page, Consumer<HistoryScreenResult> callback) {
        if (!isConfiguredForCurrentAccount()) {
            callback.accept(HistoryScreenResult.error("Join a team before loading history."));
            return;
        }

        // Pages below 1 become 1.
        int requestedPage = Math.max(1, page);
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        String teamId = team.identity();
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> {
            refreshMentionAliases(teamId, clientForTeam);
            return clientForTeam.history(requestedPage, 24);
        }, worker).whenComplete((historyPage, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                callback.accept(HistoryScreenResult.error(teamId, rootMessage(throwable)));
                return;
            }

            List<DecodedRelayMessage> decodedMessages = decodedRelayMessages(
                    teamId,
                    clientForTeam,
                    historyPage.messages());
            Set<String> aliases = knownMentionAliases(teamId, decodedMessages);
            List<HistoryScreenEntry> entries = new ArrayList<>();
            for (DecodedRelayMessage decoded : decodedMessages) {
                if (decoded.error() != null) {
                    // Undecryptable messages keep their place as a one-line error entry.
                    entries.add(new HistoryScreenEntry(decoded.encryptedMessage().id(), decoded.error()));
                    continue;
                }

                PrivateChatRelayClient.PlainMessage message = decoded.message();
                class_2561 component = formatMessage(
                        teamId,
                        decoded.encryptedMessage(),
                        message,
                        mentionsKnownAlias(message.message(), aliases));
                entries.add(new HistoryScreenEntry(
                        decoded.encryptedMessage().id(),
                        component,
                        shiftedHistoryItemReferences(component, message)));
            }

            int totalPages = historyPage.total() == 0
                    ? 1
                    : (int) Math.ceil((double) historyPage.total() / historyPage.limit());
            callback.accept(new HistoryScreenResult(
                    teamId,
                    historyPage.page(),
                    totalPages,
                    historyPage.total(),
                    entries,
                    ""));
        }));
    }

    boolean canDeleteHistoryMessagesForScreen() {
        return activeTeamAdminVisible();
    }

    /**
     * Refuses ids of zero or less and non-admins before any relay call. The audit preview keeps
     * line breaks, and a false result from the relay is reported as "already gone" rather than as
     * an error.
     */
    void deleteHistoryMessageForScreen(
            long messageId,
            String deletedMessage,
            List<TeamChatItemPreview.Reference> itemReferences,
            Consumer<HistoryDeleteResult> callback) {
        if (!isConfiguredForCurrentAccount()) {
            callback.accept(HistoryDeleteResult.error("Join a team before deleting history messages."));
            return;
        }
        if (messageId <= 0L) {
            callback.accept(HistoryDeleteResult.error("Select a valid retained message."));
            return;
        }

        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!activeTeamAdminVisible()) {
            callback.accept(HistoryDeleteResult.error("Only owners and moderators can delete retained messages."));
            return;
        }

        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> clientForTeam.deleteHistoryMessage(
                messageId,
                ownerTokenForCurrentAccount(team),
                memberId(),
                auditDeletedMessagePreview(deletedMessage),
                itemReferences), worker).whenComplete((deleted, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        callback.accept(HistoryDeleteResult.error(rootMessage(throwable)));
                        return;
                    }

                    callback.accept(new HistoryDeleteResult(
                            Boolean.TRUE.equals(deleted),
                            Boolean.TRUE.equals(deleted) ? "Message deleted." : "Message was already gone.",
                            ""));
                }));
    }

    /**
     * Normalizes CRLF and lone CR to LF but keeps line breaks, unlike cleanMessage which turns
     * them into spaces.
     */
    private String auditDeletedMessagePreview(String message) {
        return message == null
                ? ""
                : message.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    /**
     * Applies the relay's answer to the saved team and persists it before building the snapshot,
     * so owner and invite flags stay in sync with the relay.
     */
    void loadTeamSettingsForScreen(Consumer<TeamSettingsSnapshot> callback) {
        if (!isConfiguredForCurrentAccount()) {
            callback.accept(TeamSettingsSnapshot.error("Join a team before loading chat settings."));
            return;
        }

        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> clientForTeam.teamSettings(ownerTokenForCurrentAccount(team)), worker)
                .whenComplete((settings, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        callback.accept(TeamSettingsSnapshot.error(rootMessage(throwable)));
                        return;
                    }

                    applyTeamSettings(team, settings);
                    save();
                    callback.accept(teamSettingsSnapshot(team, ""));
                }));
    }

    /**
     * Moderators may change only the mention toggle: name, secret, invite and embed values are
     * forced to the team's current values. A new secret must be blank or at least 8 characters. On
     * success the secret is stored with a protected copy, the cursor reset and the relay client
     * rebuilt.
     */
    void updateOwnerSettingsForScreen(String displayName, String newSecret, boolean invitesEnabled,
            boolean discordEmbedsEnabled, boolean everyoneMentionsEnabled, Consumer<TeamSettingsSnapshot> callback) {
        if (!isConfiguredForCurrentAccount()) {
            callback.accept(TeamSettingsSnapshot.error("Join a team before editing chat settings."));
            return;
        }

        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        boolean owner = isConfirmedOwner(team);
        boolean moderator = activeTeamModerator();
        if (!owner && !moderator) {
            callback.accept(TeamSettingsSnapshot.error("Only owners and moderators can edit admin settings."));
            return;
        }

        // Non-owners resend the existing display name, so the relay sees no name change.
        String cleanedDisplayName = owner ? cleanMessage(displayName, 48) : team.displayName;
        String cleanedSecret = owner ? (newSecret == null ? "" : newSecret.trim()) : "";
        boolean effectiveInvitesEnabled = owner ? invitesEnabled : team.invitesEnabled;
        boolean effectiveDiscordEmbedsEnabled = owner ? discordEmbedsEnabled : team.discordEmbedsEnabled;
        if (!cleanedSecret.isBlank() && cleanedSecret.length() < 8) {
            callback.accept(TeamSettingsSnapshot.error("New secret must be at least 8 characters."));
            return;
        }

        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> clientForTeam.updateTeamSettings(
                ownerTokenForCurrentAccount(team),
                memberId(),
                cleanedDisplayName,
                effectiveInvitesEnabled,
                effectiveDiscordEmbedsEnabled,
                everyoneMentionsEnabled,
                cleanedSecret), worker)
                .whenComplete((settings, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        callback.accept(TeamSettingsSnapshot.error(rootMessage(throwable)));
                        return;
                    }

                    applyTeamSettings(team, settings);
                    if (!cleanedSecret.isBlank()) {
                        team.teamSecret = cleanedSecret;
                        team.teamSecretProtected = PrivateChatSecretProtector.protect(team.teamSecret);
                        team.lastSeenMessageId = 0L;
                        config.syncLegacyFields();
                        rebuildRelayClient();
                    }
                    save();

                    String status = owner ? "Chat settings saved." : "Mention setting saved.";
                    info(status + " " + teamDisplayName(team) + ".");
                    callback.accept(teamSettingsSnapshot(team, status));
                }));
    }

    // Either a decrypted message or the error line shown in its place.
    @Environment(EnvType.CLIENT)
    private record DecodedRelayMessage(
        PrivateChatRelayClient.EncryptedMessage encryptedMessage,
        PrivateChatRelayClient.PlainMessage message,
        class_2561 error
    ) {
    }

    /**
     * An error result carries an empty invite list, so a screen can clear its list and show the
     * message.
     */
    @Environment(EnvType.CLIENT)
    record InviteScreenResult(List<PrivateChatRelayClient.InviteSummary> invites, String status, String error) {
        static InviteScreenResult error(String error) {
            return new InviteScreenResult(List.of(), "", error);
        }
    }

    @Environment(EnvType.CLIENT)
    record ModerationScreenResult(List<DisplayMember> members, List<PrivateChatRelayClient.BanSummary> bans,
                                  List<PrivateChatRelayClient.AuditEntry> audit, String status, String error) {
        static ModerationScreenResult error(String error) {
            return new ModerationScreenResult(List.of(), List.of(), List.of(), "", error);
        }
    }

    /**
     * Only owners and moderators may load; the relay receives the owner token, which is blank
     * unless this account owns the team, plus the member id.
     */
    void loadInvitesForScreen(Consumer<InviteScreenResult> callback) {
        if (!isConfiguredForCurrentAccount()) {
            callback.accept(InviteScreenResult.error("Join a team before loading invites."));
            return;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!activeTeamAdminVisible()) {
            callback.accept(InviteScreenResult.error("Only owners and moderators can view invites."));
            return;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture
                .supplyAsync(() -> clientForTeam.listInvites(ownerTokenForCurrentAccount(team), memberId()), worker)
                .whenComplete((invites, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                callback.accept(InviteScreenResult.error(rootMessage(throwable)));
                return;
            }
            callback.accept(new InviteScreenResult(invites == null ? List.of() : invites, "Loaded invites.", ""));
        }));
    }

    /**
     * After a delete the list is reloaded, and the reload's invites and error are combined with a
     * status saying whether the code still existed.
     */
    void deleteInviteForScreen(String code, Consumer<InviteScreenResult> callback) {
        if (!isConfiguredForCurrentAccount()) {
            callback.accept(InviteScreenResult.error("Join a team before deleting invites."));
            return;
        }
        String cleanedCode = code == null ? "" : code.trim();
        if (cleanedCode.isBlank()) {
            callback.accept(InviteScreenResult.error("Select an invite to delete."));
            return;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!activeTeamAdminVisible()) {
            callback.accept(InviteScreenResult.error("Only owners and moderators can delete invites."));
            return;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture
                .supplyAsync(() -> clientForTeam.deleteInvite(cleanedCode, ownerTokenForCurrentAccount(team), memberId()), worker)
                .whenComplete((deleted, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                callback.accept(InviteScreenResult.error(rootMessage(throwable)));
                return;
            }
            loadInvitesForScreen(result -> callback.accept(new InviteScreenResult(
                    result.invites(),
                    deleted ? "Invite deleted." : "Invite was already gone.",
                    result.error()
            )));
        }));
    }

    /**
     * Members, bans, audit and names from recent history are fetched in one worker task. Bans are
     * fetched only for a confirmed owner and audit is limited to 80 entries; members without a
     * relay display name fall back to a name found in recent history.
     */
    void loadModerationForScreen(Consumer<ModerationScreenResult> callback) {
        if (!isConfiguredForCurrentAccount()) {
            callback.accept(ModerationScreenResult.error("Join a team before loading admin moderation."));
            return;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!activeTeamAdminVisible()) {
            callback.accept(ModerationScreenResult.error("Only owners and moderators can view admin members."));
            return;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> {
            RecentMemberNames recentNames = recentMemberNames(clientForTeam);
            return new ModerationData(
                    clientForTeam.members(),
                    isConfirmedOwner(team) ? clientForTeam.bans(ownerTokenForCurrentAccount(team)) : List.of(),
                    clientForTeam.audit(ownerTokenForCurrentAccount(team), memberId(), 80),
                    recentNames.byMember()
            );
        }, worker).whenComplete((data, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                callback.accept(ModerationScreenResult.error(rootMessage(throwable)));
                return;
            }
            callback.accept(new ModerationScreenResult(
                    displayMembers(data.members(), data.historyNames()),
                    data.bans() == null ? List.of() : data.bans(),
                    data.audit() == null ? List.of() : data.audit(),
                    isConfirmedOwner(team) ? "Loaded members, bans, and audit." : "Moderator view: kick members, manage your invites, and toggle mentions.",
                    ""
            ));
        }));
    }

    void kickMemberForScreen(String target, Consumer<ModerationScreenResult> callback) {
        moderateMemberForScreen(target, "", "kick", callback);
    }

    void banMemberForScreen(String target, Consumer<ModerationScreenResult> callback) {
        moderateMemberForScreen(target, "", "ban", callback);
    }

    void unbanMemberForScreen(String target, Consumer<ModerationScreenResult> callback) {
        moderateMemberForScreen(target, "", "unban", callback);
    }

    /**
     * Owner only. The role is normalized before sending, the moderator promotion is announced to
     * the team, and the moderation view is reloaded.
     */
    void setMemberRoleForScreen(String target, String role, Consumer<ModerationScreenResult> callback) {
        if (!isConfiguredForCurrentAccount()) {
            callback.accept(ModerationScreenResult.error("Join a team before editing roles."));
            return;
        }
        String cleanedTarget = target == null ? "" : target.trim();
        if (cleanedTarget.isBlank()) {
            callback.accept(ModerationScreenResult.error("Select a member first."));
            return;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!isConfirmedOwner(team)) {
            callback.accept(ModerationScreenResult.error("Only the chat owner can edit roles."));
            return;
        }
        String normalizedRole = PrivateChatClientConfig.normalizeRole(role);
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture
                .supplyAsync(() -> clientForTeam.setMemberRole(ownerTokenForCurrentAccount(team), cleanedTarget, normalizedRole), worker)
                .whenComplete((result, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                callback.accept(ModerationScreenResult.error(rootMessage(throwable)));
                return;
            }
            info("Set " + moderationName(result) + " to " + result.role() + ".");
            announceModeratorRole(team, result);
            loadModerationForScreen(callback);
        }));
    }

    /**
     * Owners may kick, ban or unban; moderators may only kick, so a moderator asking to ban is
     * refused before any relay call. The screen always passes a blank reason. On success the
     * member count is taken from the relay's remaining count and the view reloads.
     */
    private void moderateMemberForScreen(String target, String reason, String action, Consumer<ModerationScreenResult> callback) {
        if (!isConfiguredForCurrentAccount()) {
            callback.accept(ModerationScreenResult.error("Join a team before using moderation."));
            return;
        }
        String cleanedTarget = target == null ? "" : target.trim();
        if (cleanedTarget.isBlank()) {
            callback.accept(ModerationScreenResult.error("Select a member first."));
            return;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        boolean owner = isConfirmedOwner(team);
        boolean moderator = activeTeamModerator();
        if (!owner && (!moderator || !"kick".equals(action))) {
            callback.accept(ModerationScreenResult.error("Only owners can ban, unban, and edit roles. Moderators can kick regular members."));
            return;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        // An unexpected action name throws inside the worker task and reaches the callback as an
        // error.
        CompletableFuture.supplyAsync(() -> switch (action) {
            case "kick" -> clientForTeam.kickMember(ownerTokenForCurrentAccount(team), memberId(), cleanedTarget, reason);
            case "ban" -> clientForTeam.banMember(ownerTokenForCurrentAccount(team), cleanedTarget, reason);
            case "unban" -> clientForTeam.unbanMember(ownerTokenForCurrentAccount(team), cleanedTarget);
            default -> throw new IllegalStateException("Unknown moderation action.");
        }, worker).whenComplete((result, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                callback.accept(ModerationScreenResult.error(rootMessage(throwable)));
                return;
            }
            String name = moderationName(result);
            String message = switch (action) {
                case "kick" -> "Kicked " + name + " from " + teamDisplayName(team) + ".";
                case "ban" -> "Banned " + name + " from " + teamDisplayName(team) + ".";
                case "unban" -> "Unbanned " + name + " for " + teamDisplayName(team) + ".";
                default -> "Moderation updated.";
            };
            info(message);
            team.memberCount = result.remaining();
            save();
            loadModerationForScreen(callback);
        }));
    }

    /**
     * Copies up to 4096 cleaned characters, a looser limit than the one sendFormattedText
     * enforces.
     */
    int copyFormattedText(String text) {
        String cleaned = cleanMessage(text, 4096);
        if (cleaned.isBlank()) {
            error("Generated text is empty.");
            return 0;
        }
        copyToClipboard(cleaned);
        info("Formatted text copied to clipboard.");
        return 1;
    }

    int sendFormattedText(String text) {
        FormattedTextValidation validation = validateFormattedText(text);
        if (!validation.ok()) {
            error(validation.message());
            return 0;
        }
        send(validation.cleaned());
        return 1;
    }

    /**
     * Checks two limits in order: at most 256 visible characters after codes are stripped, then at
     * most 1024 raw characters with codes. Text with 200 visible characters and 1100 raw passes
     * the first and fails the second.
     */
    FormattedTextValidation validateFormattedText(String text) {
        String cleaned = cleanMessageWithoutLimit(text);
        if (cleaned.isBlank()) {
            return FormattedTextValidation.error("Generated text is empty.", cleaned);
        }
        String plain = PrivateChatTextFormatter.stripCodes(cleaned);
        if (plain.length() > VANILLA_CHAT_MESSAGE_LENGTH) {
            return FormattedTextValidation.error(
                    "Message is " + plain.length() + "/256 characters. Shorten the RGB text.",
                    cleaned
            );
        }
        if (cleaned.length() > MAX_MESSAGE_LENGTH) {
            return FormattedTextValidation.error(
                    "RGB output is " + cleaned.length()
                            + "/1024 characters after color codes. Reduce text, colors, or styles.",
                    cleaned
            );
        }
        return new FormattedTextValidation(true, "", cleaned, plain.length(), cleaned.length());
    }

    int useFormattedDisplayName(String text) {
        return setDisplayName(text);
    }

    int useGradientLabelColor(String color) {
        return setTeamLabelColor(color);
    }

    int openBirdflopRgb() {
        class_156.method_668().method_670("https://www.birdflop.com/resources/rgb/");
        return 1;
    }

    /**
     * Shares the position only when both field_1724 and field_1687 are set.
     */
    public int sendCoords() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            error("Join a world before sharing coordinates.");
            return 0;
        }
        send(currentLocation("Coords", client));
        return 1;
    }

    /**
     * Sends the text saved by trackDeath; nothing is sent until one has been recorded.
     */
    public int sendDeath() {
        if (config.lastDeathLocation.isBlank()) {
            error("No death location saved yet.");
            return 0;
        }
        send(config.lastDeathLocation);
        return 1;
    }

    public int createInvite() {
        return createInvite(1, DEFAULT_INVITE_MINUTES);
    }

    /**
     * Uses and minutes are floored at 1 and minutes are sent as seconds, so 30 minutes becomes
     * 1800. The full join command, not just the code, is copied to the clipboard. Returns 1 once
     * queued, before the relay answers.
     */
    public int createInvite(int uses, int minutes) {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before creating an invite.");
            return 0;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (team == null || !canCreateInviteFromActiveTeam()) {
            error("Invites are owner-only for this chat.");
            return 0;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        int cleanUses = Math.max(1, uses);
        int cleanMinutes = Math.max(1, minutes);
        CompletableFuture.supplyAsync(() -> clientForTeam.createInvite(
                team.teamSecret,
                cleanUses,
                cleanMinutes * 60,
                ownerTokenForCurrentAccount(team),
                memberId()
        ), worker).whenComplete((invite, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                error("Invite failed: " + rootMessage(throwable));
                return;
            }
            String joinCommand = "/tc invite " + invite.code();
            copyToClipboard(joinCommand);
            info("Invite code copied for " + teamDisplayName(team) + ".");
            hint("Teammates join with " + joinCommand + ".");
        }));
        return 1;
    }

    /**
     * Uses the shared active-team client; the relay's answer names the team and supplies its
     * secret, which joinTeam then saves and registers.
     */
    public int redeemInvite(String code) {
        String cleanedCode = code == null ? "" : code.trim();
        if (cleanedCode.isBlank()) {
            error("Use /tc invite <code>.");
            return 0;
        }
        PrivateChatRelayClient clientForInvite = relayClient;
        CompletableFuture.supplyAsync(() -> clientForInvite.redeemInvite(cleanedCode), worker)
                .whenComplete((invite, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Invite failed: " + rootMessage(throwable));
                        return;
                    }
                    String visibleTeamId = PrivateChatClientConfig.visibleTeamId(invite.team());
                    joinTeam(visibleTeamId, invite.secret());
                    info("Invite redeemed for team " + visibleTeamId + ".");
                }));
        return 1;
    }

    /**
     * Sends the account name, profile UUID, member id, display name and both Discord colors so the
     * relay can link them once the token is confirmed.
     */
    public int createDiscordVerifyToken() {
        class_310 client = class_310.method_1551();
        if (client.method_1548() == null) {
            error("Minecraft account is not available yet.");
            return 0;
        }
        String minecraftName = client.method_1548().method_1676();
        String minecraftUuid = minecraftProfileUuid(client);
        PrivateChatRelayClient clientForVerify = relayClient;
        CompletableFuture.supplyAsync(() -> clientForVerify.createDiscordVerifyToken(
                minecraftName,
                minecraftUuid,
                memberId(),
                config.discordNameColor,
                configuredDisplayName(),
                config.discordEmbedColor
        ), worker).whenComplete((token, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                error("Verify failed: " + rootMessage(throwable));
                return;
            }
            showDiscordVerifyToken(token);
        }));
        return 1;
    }

    private void syncDiscordProfile() {
        syncDiscordProfile(true);
    }

    /**
     * Values are read before the worker hop. A failed sync is logged at debug level only;
     * showStatus controls whether the linked or unlinked hint is printed.
     */
    private void syncDiscordProfile(boolean showStatus) {
        class_310 client = class_310.method_1551();
        if (client.method_1548() == null) {
            return;
        }
        String minecraftName = client.method_1548().method_1676();
        String minecraftUuid = minecraftProfileUuid(client);
        String color = config.discordNameColor;
        String displayName = configuredDisplayName();
        String embedColor = config.discordEmbedColor;
        PrivateChatRelayClient clientForProfile = relayClient;
        CompletableFuture.supplyAsync(() -> clientForProfile.updateDiscordProfile(
                minecraftName,
                minecraftUuid,
                memberId(),
                color,
                displayName,
                embedColor
        ), worker).whenComplete((profile, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                PrivateChatClientMod.LOGGER.debug("Could not sync TeamChat Discord profile.", throwable);
                return;
            }
            if (!showStatus) {
                return;
            }
            if (profile.linked()) {
                hint("Discord-linked name synced.");
            } else {
                hint("Discord name settings saved. Run /tc verify to link them with Discord.");
            }
        }));
    }

    /**
     * Clears the per-team poll schedule so every team can be polled again on the next tick.
     */
    public int reconnect() {
        rebuildRelayClient();
        nextPollByTeam.clear();
        info("Relay client refreshed.");
        return 1;
    }

    /**
     * Drawn only while team chat input is active. The label sits right-aligned 8 pixels from the
     * edge and 28 above the bottom, never closer than 4 to the top-left.
     */
    public void renderChatInputIndicator(class_332 graphics) {
        if (!teamChatInputActive()) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1772 == null) {
            return;
        }

        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        String teamId = team == null ? config.activeTeamId : team.identity();
        class_5250 label = class_2561.method_43470("Team chat: ").method_27692(class_124.field_1080).method_10852(teamLabelComponent(teamId));

        int labelWidth = client.field_1772.method_27525(label);
        int x = Math.max(4, graphics.method_51421() - labelWidth - 8);
        int y = Math.max(4, graphics.method_51443() - 28);

        graphics.method_25294(x - 2, y - 2, x + labelWidth + 4, y + 11, 0xA0101418);
        graphics.method_51439(client.field_1772, label, x, y, 0xFFE8EEF5, false);
    }

    /**
     * Alpha is the smaller of the fade-in and fade-out ratios times 235. At 110 ms old, fade-in is
     * 0.5 and alpha is 117 while fade-out is still 1; near the end the fade-out ratio takes over.
     */
    public void renderSwitchPopup(class_332 graphics) {
        long now = System.currentTimeMillis();
        if (switchPopupTeamId.isBlank() || now >= switchPopupUntil) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1772 == null) {
            return;
        }

        long age = now - switchPopupStartedAt;
        long remaining = switchPopupUntil - now;
        float fadeIn = Math.min(1.0f, age / (float) SWITCH_POPUP_FADE_MILLIS);
        float fadeOut = Math.min(1.0f, remaining / (float) SWITCH_POPUP_FADE_MILLIS);
        int alpha = clamp((int) (Math.min(fadeIn, fadeOut) * 235.0f), 0, 235);
        if (alpha <= 0) {
            return;
        }

        class_5250 label = class_2561.method_43470("Switched to ").method_27692(class_124.field_1068).method_10852(teamLabelComponent(switchPopupTeamId));
        int labelWidth = client.field_1772.method_27525(label);
        int width = labelWidth + 24;
        int x = (graphics.method_51421() - width) / 2;
        int y = 24;

        // The background is drawn first, then a top edge and a bottom edge at reduced alpha, then
        // the label 12 pixels in.
        graphics.method_25294(x, y, x + width, y + 20, argb(alpha, 0x101820));
        graphics.method_25294(x, y, x + width, y + 1, argb((int) (alpha * 0.8f), 0x5FE2C5));
        graphics.method_25294(x, y + 19, x + width, y + 20, argb((int) (alpha * 0.45f), 0x9863E7));
        graphics.method_51439(client.field_1772, label, x + 12, y + 6, argb(alpha, 0xFFFFFF), false);
    }

    /**
     * The error factory still reports both lengths of the rejected text, with a null input treated
     * as empty.
     */
    @Environment(EnvType.CLIENT)
    record FormattedTextValidation(boolean ok, String message, String cleaned, int plainLength, int rawLength) {
        static FormattedTextValidation error(String message, String cleaned) {
            String safeCleaned = cleaned == null ? "" : cleaned;
            return new FormattedTextValidation(
                    false,
                    message,
                    safeCleaned,
                    PrivateChatTextFormatter.stripCodes(safeCleaned).length(),
                    safeCleaned.length()
            );
        }
    }

    @Environment(EnvType.CLIENT)
    private record RecentMemberNames(Map<String, String> byMember, java.util.List<String> senders) {
    }

    @Environment(EnvType.CLIENT)
    private record ModerationData(List<PrivateChatRelayClient.MemberSummary> members, List<PrivateChatRelayClient.BanSummary> bans,
            List<PrivateChatRelayClient.AuditEntry> audit, Map<String, String> historyNames) {
    }

    /**
     * Shows one name, two names joined by " & ", or a crowd message for three or more. Width is
     * measured with three dots so the box does not change size as the dots animate from one to
     * three every 420 ms.
     */
    public void renderTypingOverlay(class_332 graphics) {
        List<TypingPresence> presences = activeTypingPresences();
        if (presences.isEmpty()) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1772 == null) {
            return;
        }

        long now = System.currentTimeMillis();
        int dots = (int) (now / 420L % 3L) + 1;
        String dotText = ".".repeat(dots);
        int typingCount = presences.size();
        int dotsWidth = client.field_1772.method_1727("...");
        int statusColor = 0xFFFFFFFF;
        int accentColor = 0x5FE2C5;
        class_5250 firstName = class_2561.method_43473();
        class_5250 secondName = class_2561.method_43473();
        String joiner = "";
        String status;
        int textWidth;
        if (typingCount == 1) {
            firstName = typingNameComponent(presences.get(0));
            status = " is typing";
            textWidth = client.field_1772.method_27525(firstName) + client.field_1772.method_1727(status) + dotsWidth;
        } else if (typingCount == 2) {
            firstName = typingNameComponent(presences.get(0));
            secondName = typingNameComponent(presences.get(1));
            joiner = " & ";
            status = " are typing";
            textWidth = client.field_1772.method_27525(firstName)
                    + client.field_1772.method_1727(joiner)
                    + client.field_1772.method_27525(secondName)
                    + client.field_1772.method_1727(status)
                    + dotsWidth;
        } else {
            status = "More people are talking";
            statusColor = typingCrowdColor(typingCount);
            accentColor = statusColor & 0x00FFFFFF;
            textWidth = client.field_1772.method_1727(status) + dotsWidth;
        }

        int maxBoxWidth = Math.max(44, graphics.method_51421() - 12);
        float textScale = TYPING_OVERLAY_TEXT_SCALE;
        int preferredBoxWidth = (int) Math.ceil(textWidth * textScale) + 10;
        // Shrinks text only when the box would overflow. With a screen width of 200 the box may be
        // 188 wide; text 250 wide at 0.85 needs 223, so the scale becomes max(0.68, 178 / 250) =
        // 0.712.
        if (preferredBoxWidth > maxBoxWidth && textWidth > 0) {
            textScale = Math.max(0.68F, (maxBoxWidth - 10) / (float) textWidth);
        }

        int scaledTextWidth = (int) Math.ceil(textWidth * textScale);
        int scaledTextHeight = (int) Math.ceil(client.field_1772.field_2000 * textScale);
        int boxWidth = scaledTextWidth + 10;
        int boxHeight = scaledTextHeight + 8;
        // Aligns the box with a point 91 pixels left of screen center, clamped to stay 6 pixels
        // inside both edges.
        int hotbarLeft = graphics.method_51421() / 2 - 91;
        int x = clamp(hotbarLeft + 6, 6, Math.max(6, graphics.method_51421() - boxWidth - 6));
        int y = Math.max(6, graphics.method_51443() - 40);
        graphics.method_25294(x, y, x + boxWidth, y + boxHeight, 0x70071012);
        graphics.method_25294(x, y, x + boxWidth, y + 1, argb(0x66, accentColor));
        graphics.method_44379(x, y, x + boxWidth, y + boxHeight);
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(x + 5, y + 4);
        graphics.method_51448().scale(textScale, textScale);
        int cursorX = 0;
        if (typingCount == 1) {
            graphics.method_51439(client.field_1772, firstName, cursorX, 0, -1906449, false);
            cursorX += client.field_1772.method_27525(firstName);
        } else if (typingCount == 2) {
            graphics.method_51439(client.field_1772, firstName, cursorX, 0, -1906449, false);
            cursorX += client.field_1772.method_27525(firstName);
            graphics.method_51433(client.field_1772, joiner, cursorX, 0, -1, false);
            cursorX += client.field_1772.method_1727(joiner);
            graphics.method_51439(client.field_1772, secondName, cursorX, 0, -1906449, false);
            cursorX += client.field_1772.method_27525(secondName);
        }
        graphics.method_51433(client.field_1772, status, cursorX, 0, statusColor, false);
        cursorX += client.field_1772.method_1727(status);
        graphics.method_51433(client.field_1772, dotText, cursorX, 0, statusColor, false);
        graphics.method_51448().popMatrix();
        graphics.method_44380();
    }

    /**
     * Expired entries are purged on read. The two-argument remove deletes the team's map only if
     * it is still the same instance, so a map just replaced by a poll is kept. Results are ordered
     * by latest expiry first.
     */
    private List<TypingPresence> activeTypingPresences() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (team == null) {
            return List.of();
        }

        String key = team.identity().toLowerCase(Locale.ROOT);
        Map<String, TypingPresence> typing = typingByTeam.get(key);
        if (typing == null || typing.isEmpty()) {
            return List.of();
        }

        long now = System.currentTimeMillis();
        typing.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);
        if (typing.isEmpty()) {
            typingByTeam.remove(key, typing);
            return List.of();
        }

        return typing.values().stream()
                .sorted((left, right) -> Long.compare(right.expiresAt(), left.expiresAt()))
                .toList();
    }

    /**
     * Falls back to "Teammate" when the name is empty once formatting codes are removed.
     */
    private class_5250 typingNameComponent(TypingPresence presence) {
        String displayName = presence == null || presence.displayName() == null ? "" : presence.displayName();
        String plainName = PrivateChatTextFormatter.stripCodes(displayName).trim();
        return PrivateChatTextFormatter.parse(plainName.isBlank() ? "Teammate" : displayName, PrivateChatTextFormatter.style(class_124.field_1080));
    }

    /**
     * Three tiers: more than 8 typists, 6 to 8, and fewer than 6.
     */
    private int typingCrowdColor(int typingCount) {
        if (typingCount > 8) {
            return 0xFFFF5555;
        }
        if (typingCount >= 6) {
            return 0xFFFFAA00;
        }
        return 0xFF55FF55;
    }

    /**
     * Prints local state only; no relay call is made.
     */
    public int showStatus() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        info("Active chat: " + (team == null ? "none" : teamDisplayName(team)));
        info("Saved teams: " + config.teams.size());
        chat(prefix(class_124.field_1075)
                .method_10852(class_2561.method_43470("Name: ").method_27692(class_124.field_1065))
                .method_10852(PrivateChatTextFormatter.parse(senderName(), PrivateChatTextFormatter.style(class_124.field_1080))));
        info("Secret: " + ((team == null || team.teamSecret.isBlank()) ? "missing" : "set"));
        info("Owner: " + (activeTeamOwner() ? "yes" : "no"));
        info("Invites: " + (team == null || team.invitesEnabled ? "members can create" : "owner only"));
        info("Discord embeds: " + (team == null || team.discordEmbedsEnabled ? "on" : "off"));
        chat(prefix(class_124.field_1075)
                .method_10852(class_2561.method_43470("Chat label color: ").method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(teamLabelColor(team == null ? config.activeTeamId : team.identity()))
                        .method_27696(teamLabelStyle(team == null ? config.activeTeamId : team.identity()))));
        info("Notifications: " + (config.notifications ? "on" : "off"));
        info("Notification sound: " + (team == null ? "pling" : team.notificationSound) + (team != null && isMuted(team) ? " (muted)" : ""));
        info("Discord marker: " + (config.discordMarker.isBlank() ? "hidden" : config.discordMarker));
        info("Unread: " + (team == null ? 0 : team.unreadCount));
        info("Team chat mode: " + (config.teamChatMode ? "on" : "off"));
        return 1;
    }

    /**
     * Latency spans from submission to completion, so it includes any time the request waited
     * behind other worker tasks.
     */
    public int checkRelayStatus() {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before checking relay status.");
            return 0;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        long started = System.currentTimeMillis();
        CompletableFuture.supplyAsync(clientForTeam::status, worker)
                .whenComplete((status, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Relay status failed: " + rootMessage(throwable));
                        return;
                    }

                    long latency = Math.max(0L, System.currentTimeMillis() - started);
                    team.memberCount = Math.max(0, status.memberCount());
                    save();
                    info("Relay ok in " + latency + "ms for " + teamDisplayName(team) + ".");
                    hint("Discord: " + (status.discordBindings() > 0 ? status.discordBindings() + " bound channel" + (status.discordBindings() == 1 ? "" : "s") : "not bound")
                            + ". Retained messages: " + status.retainedMessages() + ".");
                }));
        return 1;
    }

    public int showHelp() {
        info("TeamChat help: /tc help <topic> gives details for every command and feature.");
        info("Topics: " + String.join(", ", helpTopics()));
        hint("Quick start: /tc <teamId> <secret>, then /tc <message>. Use /tc config for the full menu.");
        hint("Keybinds: Ctrl + keybind works while Minecraft chat is open for Toggle Team Chat, Open Team Chat, Next Team Chat, and Toggle Reaction Guard. Ctrl+Backspace clears the active draft.");
        if (isDeveloper()) {
            hint("Developer topic: /tc help dev.");
        }
        return 1;
    }

    /**
     * Topic lookup ignores case and surrounding spaces; the developer topic exists for everyone
     * but is refused unless isDeveloper is true.
     */
    public int showHelpTopic(String topic) {
        String cleaned = topic == null ? "" : topic.trim().toLowerCase(Locale.ROOT);
        List<String> lines = HELP_TOPICS.get(cleaned);
        if (lines == null) {
            error("Unknown help topic: " + topic);
            hint("Use /tc help to list topics.");
            return 0;
        }
        if ("dev".equals(cleaned) && !isDeveloper()) {
            error("Developer commands are locked.");
            return 0;
        }
        lines.forEach(this::info);
        return 1;
    }

    List<String> helpTopics() {
        return new java.util.ArrayList<>(HELP_TOPICS.keySet());
    }

    /**
     * Keeps at most 8 cleaned characters; a blank marker hides it.
     */
    public int setDiscordMarker(String marker) {
        String cleaned = cleanMessage(marker, 8);
        config.discordMarker = cleaned;
        config.normalize();
        save();
        info(cleaned.isBlank() ? "Discord marker hidden." : "Discord marker set to " + cleaned + ".");
        return 1;
    }

    /**
     * Clamped to 1 second through 24 hours, so 100000 becomes 86400.
     */
    public int muteActiveTeam(int seconds) {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (team == null || !teamJoinedByCurrentAccount(team)) {
            error("Join a team before muting it.");
            return 0;
        }

        int clampedSeconds = Math.max(1, Math.min(24 * 60 * 60, seconds));
        team.mutedUntil = System.currentTimeMillis() + clampedSeconds * 1000L;
        save();
        info("Muted " + teamDisplayName(team) + " notifications for " + clampedSeconds + "s.");
        return 1;
    }

    public int unmuteActiveTeam() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (team == null) {
            error("No active team to unmute.");
            return 0;
        }

        team.mutedUntil = 0L;
        save();
        info("Unmuted " + teamDisplayName(team) + ".");
        return 1;
    }

    /**
     * Only pling, bell, xp and none are accepted, compared after trimming and lowercasing.
     */
    public int setNotificationSound(String sound) {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (team == null) {
            error("Join a team before changing notification sounds.");
            return 0;
        }

        String cleaned = sound == null ? "" : sound.trim().toLowerCase(Locale.ROOT);
        if (!(Set.of("pling", "bell", "xp", "none").contains(cleaned))) {
            error("Use /tc sound <pling|bell|xp|none>.");
            return 0;
        }

        team.notificationSound = cleaned;
        save();
        info("Notification sound for " + teamDisplayName(team) + " set to " + cleaned + ".");
        return 1;
    }

    public int setNotificationColor(String color) {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (team == null) {
            error("Join a team before changing notification colors.");
            return 0;
        }

        String normalized = PrivateChatClientConfig.normalizeHexColor(color, "");
        if (normalized.isBlank()) {
            error("Use /tc notifycolor #rrggbb.");
            return 0;
        }

        team.notificationColor = normalized;
        save();
        info("Notification color for " + teamDisplayName(team) + " set to " + normalized + ".");
        return 1;
    }

    /**
     * Owner only. The current display name, embed and mention settings are sent unchanged with a
     * blank secret, so only the invite flag changes.
     */
    public int setInvitesLocked(boolean locked) {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before changing invite lock.");
            return 0;
        }

        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!isConfirmedOwner(team)) {
            error("Only the chat owner can lock or unlock invites.");
            return 0;
        }

        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        boolean invitesEnabled = !locked;
        CompletableFuture.supplyAsync(() -> clientForTeam.updateTeamSettings(
                ownerTokenForCurrentAccount(team),
                team.displayName,
                invitesEnabled,
                team.discordEmbedsEnabled,
                team.everyoneMentionsEnabled,
                ""
        ), worker).whenComplete((settings, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                error("Invite lock failed: " + rootMessage(throwable));
                return;
            }

            applyTeamSettings(team, settings);
            save();
            info(locked ? "Invites locked. Only the owner can create them." : "Invites unlocked. Members can create them.");
        }));
        return 1;
    }

    public int sendAlert(String rawMessage) {
        String message = cleanMessage(rawMessage, 992);
        if (message.isBlank()) {
            error("Alert message is empty.");
            return 0;
        }
        send("&#ff5555&lALERT&r @all " + message);
        return 1;
    }

    /**
     * Members whose name is still unknown are collected and listed last with a short id, after
     * named members with their online state.
     */
    public int listMembers() {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before listing members.");
            return 0;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> {
            RecentMemberNames recentNames = recentMemberNames(clientForTeam);
            return new MemberListData(clientForTeam.members(), recentNames.byMember(), recentNames.senders());
        }, worker)
                .whenComplete((data, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Members failed: " + rootMessage(throwable));
                        return;
                    }
                    info(teamDisplayName(team) + " members:");
                    if (data.members().isEmpty()) {
                        hint("No relay-tracked members yet.");
                        return;
                    }
                    java.util.List<String> waitingForName = new java.util.ArrayList<>();
                    for (PrivateChatRelayClient.MemberSummary member : data.members()) {
                        String displayName = memberDisplayName(member, data.historyNames());
                        // A relay owner flag wins over the role; any role other than moderator
                        // shows as member.
                        String role = member.owner() ? "owner" : "moderator".equals(member.role()) ? "mod" : "member";
                        if (displayName.isBlank()) {
                            waitingForName.add(role + " " + shortMemberId(member.memberId()));
                            continue;
                        }
                        boolean online = memberOnline(member.lastSeen());
                        class_124 statusColor = online ? class_124.field_1060 : class_124.field_1061;
                        chat(prefix(class_124.field_1075)
                                .method_10852(class_2561.method_43470(role + " ").method_27692(class_124.field_1065))
                                .method_10852(class_2561.method_43470(displayName).method_27692(statusColor))
                                .method_10852(class_2561.method_43470(" - " + lastSeenText(member.lastSeen())).method_27692(statusColor)));
                    }
                    for (String waiting : waitingForName) {
                        chat(prefix(class_124.field_1075)
                                .method_10852(class_2561.method_43470(waiting + " - waiting for name sync").method_27692(class_124.field_1065)));
                    }
                }));
        return 1;
    }

    public int kickMember(String target) {
        return moderateMemberCommand(target, "", "kick");
    }

    /**
     * Splits at the first space: "player1 griefing base" becomes target "player1" and reason
     * "griefing base".
     */
    public int banMember(String rawTarget) {
        String raw = rawTarget == null ? "" : rawTarget.trim();
        String target = raw;
        String reason = "";
        int separator = raw.indexOf(' ');
        if (separator > 0) {
            target = raw.substring(0, separator);
            reason = raw.substring(separator + 1).trim();
        }
        return moderateMemberCommand(target, reason, "ban");
    }

    public int unbanMember(String target) {
        return moderateMemberCommand(target, "", "unban");
    }

    /**
     * Owner only; the target is cleaned to 128 characters and the role normalized before sending.
     */
    public int setMemberRole(String target, String role) {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before editing roles.");
            return 0;
        }
        String cleanedTarget = cleanMessage(target, 128);
        if (cleanedTarget.isBlank()) {
            error("Use /tc role <member> <member|mod>.");
            return 0;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!isConfirmedOwner(team)) {
            error("Only the chat owner can edit roles.");
            return 0;
        }
        String normalizedRole = PrivateChatClientConfig.normalizeRole(role);
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> clientForTeam.setMemberRole(ownerTokenForCurrentAccount(team), cleanedTarget, normalizedRole), worker)
                .whenComplete((result, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Role update failed: " + rootMessage(throwable));
                        return;
                    }
                    info("Set " + moderationName(result) + " to " + result.role() + ".");
                    announceModeratorRole(team, result);
                }));
        return 1;
    }

    /**
     * Same rules as the screen path, except the target is cleaned to 128 characters and a reason
     * of up to 96. Failure text capitalizes the action, so "kick" prints "Kick failed".
     */
    private int moderateMemberCommand(String target, String reason, String action) {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before using moderation.");
            return 0;
        }
        String cleanedTarget = cleanMessage(target, 128);
        if (cleanedTarget.isBlank()) {
            error("Select a member first.");
            return 0;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        boolean owner = isConfirmedOwner(team);
        boolean moderator = activeTeamModerator();
        if (!owner && !(moderator && "kick".equals(action))) {
            error("Only owners can ban, unban, and edit roles. Moderators can kick regular members.");
            return 0;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        String cleanedReason = cleanMessage(reason, 96);
        CompletableFuture.supplyAsync(() -> switch (action) {
            case "kick" -> clientForTeam.kickMember(ownerTokenForCurrentAccount(team), memberId(), cleanedTarget, cleanedReason);
            case "ban" -> clientForTeam.banMember(ownerTokenForCurrentAccount(team), cleanedTarget, cleanedReason);
            case "unban" -> clientForTeam.unbanMember(ownerTokenForCurrentAccount(team), cleanedTarget);
            default -> throw new IllegalStateException("Unknown moderation action.");
        }, worker).whenComplete((result, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                error(Character.toUpperCase(action.charAt(0)) + action.substring(1) + " failed: " + rootMessage(throwable));
                return;
            }
            team.memberCount = result.remaining();
            save();
            String name = moderationName(result);
            String message = switch (action) {
                case "kick" -> "Kicked " + name + " from " + teamDisplayName(team) + ".";
                case "ban" -> "Banned " + name + " from " + teamDisplayName(team) + ".";
                case "unban" -> "Unbanned " + name + " for " + teamDisplayName(team) + ".";
                default -> "Moderation updated.";
            };
            info(message);
        }));
        return 1;
    }

    @Environment(EnvType.CLIENT)
    private record MemberListData(
            java.util.List<PrivateChatRelayClient.MemberSummary> members,
            Map<String, String> historyNames,
            java.util.List<String> recentSenders
    ) {
    }

    // Outcome of a delete request: whether the relay confirmed ownership, and what was removed if so.
    @Environment(EnvType.CLIENT)
    private record DeleteAttempt(boolean owner, PrivateChatRelayClient.TeamSettings settings,
            PrivateChatRelayClient.TeamDeleteResult deleteResult) {
        private static DeleteAttempt notOwner(PrivateChatRelayClient.TeamSettings settings) {
            return new DeleteAttempt(false, settings, null);
        }

        private static DeleteAttempt deleted(PrivateChatRelayClient.TeamSettings settings,
                PrivateChatRelayClient.TeamDeleteResult deleteResult) {
            return new DeleteAttempt(true, settings, deleteResult);
        }
    }

    /**
     * Owner only. A ban without a display name is shown by the first 8 characters of its member
     * id.
     */
    public int listBans() {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before listing bans.");
            return 0;
        }

        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!isConfirmedOwner(team)) {
            error("Only the chat owner can list bans.");
            return 0;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> clientForTeam.bans(ownerTokenForCurrentAccount(team)), worker)
                .whenComplete((bans, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Bans failed: " + rootMessage(throwable));
                        return;
                    }
                    info(teamDisplayName(team) + " banned members:");
                    if (bans == null || bans.isEmpty()) {
                        hint("No banned members.");
                        return;
                    }
                    for (PrivateChatRelayClient.BanSummary ban : bans) {
                        String name = ban.displayName().isBlank() ? shortMemberId(ban.memberId()) : PrivateChatTextFormatter.stripCodes(ban.displayName());
                        String reason = ban.reason().isBlank() ? "" : " - " + ban.reason();
                        hint(name + " - banned " + ageText(ban.bannedAt()) + reason);
                    }
                }));
        return 1;
    }

    /**
     * Owners and moderators see the latest 20 entries.
     */
    public int showAudit() {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before viewing audit logs.");
            return 0;
        }

        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!activeTeamAdminVisible()) {
            error("Only chat owners and moderators can view audit logs.");
            return 0;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> clientForTeam.audit(ownerTokenForCurrentAccount(team), memberId(), 20), worker)
                .whenComplete((entries, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Audit failed: " + rootMessage(throwable));
                        return;
                    }
                    info(teamDisplayName(team) + " audit:");
                    if (entries == null || entries.isEmpty()) {
                        hint("No audit entries yet.");
                        return;
                    }
                    for (PrivateChatRelayClient.AuditEntry entry : entries) {
                        hint(auditLine(entry));
                    }
                }));
        return 1;
    }

    /**
     * Owner only. The relay queues the transfer, and a team event is sent and shown locally.
     */
    public int transferOwner(String target) {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before transferring ownership.");
            return 0;
        }

        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!isConfirmedOwner(team)) {
            error("Only the chat owner can transfer ownership.");
            return 0;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> clientForTeam.transferOwner(ownerTokenForCurrentAccount(team), target), worker)
                .whenComplete((result, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Transfer failed: " + rootMessage(throwable));
                        return;
                    }
                    String name = transferName(result);
                    info("Ownership transfer queued for " + name + ".");
                    hint("That member becomes owner the next time their client reconnects or runs /tc join again.");
                    sendTeamEvent(team, "Ownership transfer queued for " + name + " by " + senderName() + ".", true);
                }));
        return 1;
    }

    /**
     * Owner only; keeps this account's session and updates the member count from the relay's
     * remaining count.
     */
    public int revokeOtherSessions() {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before revoking sessions.");
            return 0;
        }

        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!isConfirmedOwner(team)) {
            error("Only the chat owner can revoke sessions.");
            return 0;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> clientForTeam.revokeMembers(ownerTokenForCurrentAccount(team), memberId()), worker)
                .whenComplete((result, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Revocation failed: " + rootMessage(throwable));
                        return;
                    }
                    team.memberCount = result.remaining();
                    save();
                    info("Revoked " + result.removed() + " old tracked session" + (result.removed() == 1 ? "" : "s") + ".");
                    hint("For a full lockout, rotate the team secret in Admin after revoking.");
                }));
        return 1;
    }

    /**
     * Each pin is decrypted separately, so one bad pin prints a hint and the others still show.
     */
    public int listPins() {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before viewing pins.");
            return 0;
        }

        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(clientForTeam::pins, worker)
                .whenComplete((pins, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Pins failed: " + rootMessage(throwable));
                        return;
                    }
                    info(teamDisplayName(team) + " pinned messages:");
                    if (pins.isEmpty()) {
                        hint("No pinned messages yet.");
                        return;
                    }
                    for (PrivateChatRelayClient.PinnedMessage pin : pins) {
                        try {
                            PrivateChatRelayClient.PlainMessage message = clientForTeam.decrypt(pin);
                            chat(prefix(class_124.field_1062)
                                    .method_10852(class_2561.method_43470("#" + pin.id() + " ").method_27692(class_124.field_1065))
                                    .method_10852(PrivateChatTextFormatter.parse(message.message(), PrivateChatTextFormatter.style(class_124.field_1068))));
                        } catch (RuntimeException exception) {
                            hint("#" + pin.id() + " could not be decrypted.");
                        }
                    }
                }));
        return 1;
    }

    /**
     * The text is cleaned to 1024 characters before queueing; the sender name and member id are
     * read on the worker.
     */
    public int addPin(String message) {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before pinning messages.");
            return 0;
        }

        String cleaned = cleanMessage(message, MAX_MESSAGE_LENGTH);
        if (cleaned.isBlank()) {
            error("Pin text is empty.");
            return 0;
        }
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> clientForTeam.addPin(senderName(), cleaned, memberId()), worker)
                .whenComplete((pin, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Pin failed: " + rootMessage(throwable));
                        return;
                    }
                    info("Pinned message #" + pin.id() + " for " + teamDisplayName(team) + ".");
                }));
        return 1;
    }

    /**
     * Owner only; a false result means no pin had that id.
     */
    public int deletePin(int pinId) {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before deleting pins.");
            return 0;
        }

        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!isConfirmedOwner(team)) {
            error("Only the chat owner can delete pinned messages.");
            return 0;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> clientForTeam.deletePin(ownerTokenForCurrentAccount(team), pinId), worker)
                .whenComplete((deleted, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Pin delete failed: " + rootMessage(throwable));
                        return;
                    }
                    info(deleted ? "Deleted pinned message #" + pinId + "." : "Pinned message #" + pinId + " was not found.");
                }));
        return 1;
    }

    /**
     * Moves the text to the front, removing an identical earlier copy, and keeps the newest 10.
     */
    int saveRgbTemplate(String text) {
        String cleaned = cleanMessageWithoutLimit(text);
        if (cleaned.isBlank()) {
            error("Generated text is empty.");
            return 0;
        }
        config.rgbTemplates.removeIf(template -> template.equals(cleaned));
        config.rgbTemplates.add(0, cleaned);
        while (config.rgbTemplates.size() > 10) {
            config.rgbTemplates.remove(config.rgbTemplates.size() - 1);
        }
        save();
        info("RGB template saved.");
        return 1;
    }

    /**
     * The template state is stamped and normalized, then replaces any saved state with the same
     * name ignoring case. The generated text goes to the front of the plain list; each list keeps
     * its newest 10.
     */
    int saveRgbTemplate(PrivateChatClientConfig.RgbTemplate template, String output) {
        String cleaned = cleanMessageWithoutLimit(output);
        if (cleaned.isBlank() || template == null) {
            error("Generated text is empty.");
            return 0;
        }
        template.createdAt = System.currentTimeMillis();
        template.normalize();
        config.rgbTemplateStates.removeIf(saved -> saved.name.equalsIgnoreCase(template.name));
        config.rgbTemplateStates.add(0, template);
        while (config.rgbTemplateStates.size() > 10) {
            config.rgbTemplateStates.remove(config.rgbTemplateStates.size() - 1);
        }
        config.rgbTemplates.removeIf(saved -> saved.equals(cleaned));
        config.rgbTemplates.add(0, cleaned);
        while (config.rgbTemplates.size() > 10) {
            config.rgbTemplates.remove(config.rgbTemplates.size() - 1);
        }
        save();
        info("RGB template saved.");
        return 1;
    }

    /**
     * Removes the same index from the state list and, when in range, from the plain text list.
     */
    int deleteRgbTemplate(int index) {
        if (config.rgbTemplateStates == null || index < 0 || index >= config.rgbTemplateStates.size()) {
            error("Select a saved RGB template first.");
            return 0;
        }
        PrivateChatClientConfig.RgbTemplate removed = config.rgbTemplateStates.remove(index);
        if (config.rgbTemplates != null && index >= 0 && index < config.rgbTemplates.size()) {
            config.rgbTemplates.remove(index);
        }
        save();
        info("Deleted RGB template " + (removed == null || removed.name == null || removed.name.isBlank() ? "Template" : removed.name) + ".");
        return 1;
    }

    String latestRgbTemplate() {
        return config.rgbTemplates == null || config.rgbTemplates.isEmpty() ? "" : config.rgbTemplates.get(0);
    }

    PrivateChatClientConfig.RgbTemplate latestRgbTemplateState() {
        return config.rgbTemplateStates == null || config.rgbTemplateStates.isEmpty() ? null : config.rgbTemplateStates.get(0);
    }

    PrivateChatClientConfig.RgbTemplate rgbTemplateState(int index) {
        if (config.rgbTemplateStates == null || index < 0 || index >= config.rgbTemplateStates.size()) {
            return null;
        }
        return config.rgbTemplateStates.get(index);
    }

    List<String> rgbTemplateNames() {
        if (config.rgbTemplateStates == null || config.rgbTemplateStates.isEmpty()) {
            return List.of();
        }
        return config.rgbTemplateStates.stream()
                .map(template -> template.name == null || template.name.isBlank() ? "Template" : template.name)
                .toList();
    }

    /**
     * Lists only chats joined by the current account, marking the active one with an asterisk and
     * showing unread counts.
     */
    public int listTeams() {
        List<PrivateChatClientConfig.TeamAccess> currentTeams = config.teams.stream()
                .filter(this::teamJoinedByCurrentAccount)
                .toList();
        if (currentTeams.isEmpty()) {
            hint("No teams saved. Join one with /tc join <teamId> <secret>.");
            return 1;
        }

        info("Saved teams:");
        for (PrivateChatClientConfig.TeamAccess team : currentTeams) {
            String marker = team.identity().equalsIgnoreCase(config.activeTeamId) ? "* " : "  ";
            class_5250 line = prefix(class_124.field_1062)
                    .method_10852(class_2561.method_43470(marker).method_27692(class_124.field_1065))
                    .method_10852(teamLabelComponent(team.identity()))
                    .method_10852(class_2561.method_43470(teamDisplayName(team).equals(team.teamId) ? "" : " (" + team.teamId + ")").method_27692(class_124.field_1065))
                    .method_10852(class_2561.method_43470(teamJoinedByCurrentAccount(team) ? "" : " (not joined on this account)").method_27692(class_124.field_1065));
            if (team.unreadCount > 0) {
                line.method_10852(class_2561.method_43470(" - " + team.unreadCount + " unread").method_27692(class_124.field_1054));
            }
            chat(line);
        }
        return 1;
    }

    /**
     * Adds both the visible id and the unique identity of each joined team.
     */
    public Set<String> savedTeamIds() {
        Set<String> ids = new HashSet<>();
        for (PrivateChatClientConfig.TeamAccess team : config.teams) {
            if (team == null || !teamJoinedByCurrentAccount(team) || team.teamId == null || team.teamId.isBlank()) {
                continue;
            }
            ids.add(team.teamId);
            ids.add(team.identity());
        }
        return ids;
    }

    /**
     * The leave announcement is sent before unmarking, because sendTeamEvent skips teams the
     * current account has not joined. Owner credentials are dropped when this account was the
     * recorded owner.
     */
    public int leaveTeam(String teamId) {
        String cleanedTeamId = cleanTeamId(teamId);
        PrivateChatClientConfig.TeamAccess team = resolveSavedTeam(cleanedTeamId, "leave");
        if (team == null) {
            return 0;
        }
        String displayName = teamDisplayName(team);
        String currentMember = memberId();
        sendTeamEvent(team, senderName() + " left the chat.", false);
        leaveTeamOnRelay(team);
        unmarkTeamJoinedByCurrentAccount(team);
        if (PrivateChatClientConfig.cleanMemberId(team.ownerMemberId).equalsIgnoreCase(currentMember)) {
            team.owner = false;
            team.ownerToken = "";
            team.ownerTokenProtected = "";
            team.ownerMemberId = "";
        }
        // The team entry is only dropped once no account on this client is still joined to it.
        if (team.hasAnyJoinedMember() || config.removeTeam(team.identity())) {
            ensureActiveTeamForCurrentAccount();
            rebuildRelayClient();
            save();
            info("Left team " + displayName + ".");
            hint(isConfiguredForCurrentAccount()
                    ? "Active team: " + configuredActiveTeamName()
                    : "No active team. Join one with /tc join <teamId> <secret>.");
            return 1;
        }
        error("Team " + cleanedTeamId + " is not saved.");
        return 0;
    }

    /**
     * Checks for a local owner token first, then on the worker asks the relay whether this client
     * is really the owner before deleting. The announcement is best-effort and its failure does
     * not stop the delete.
     */
    public int deleteActiveTeam() {
        if (!isConfiguredForCurrentAccount()) {
            error("Join a team before deleting it.");
            return 0;
        }

        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (!hasOwnerToken(team)) {
            error("This client is not the owner of " + team.teamId + ". The owner must run /tc delete.");
            return 0;
        }
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> {
                    PrivateChatRelayClient.TeamSettings settings = clientForTeam.teamSettings(ownerTokenForCurrentAccount(team));
                    if (!settings.owner()) {
                        return DeleteAttempt.notOwner(settings);
                    }
                    try {
                        clientForTeam.send(systemSenderName(), senderName() + " deleted the chat. Everyone was removed.", memberId(), senderName());
                    } catch (RuntimeException exception) {
                        PrivateChatClientMod.LOGGER.debug("Could not send TeamChat delete announcement.", exception);
                    }
                    return DeleteAttempt.deleted(settings, clientForTeam.deleteTeam(ownerTokenForCurrentAccount(team)));
                }, worker)
                .whenComplete((attempt, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Delete failed: " + rootMessage(throwable));
                        return;
                    }
                    // Settings are applied even when ownership is refused, which clears this
                    // account's owner token through applyTeamSettings.
                    applyTeamSettings(team, attempt.settings());
                    if (!attempt.owner()) {
                        save();
                        error("This client is not the confirmed owner of " + team.teamId + ". Admin access has been locked.");
                        return;
                    }
                    config.removeTeam(team.identity());
                    if (!isConfiguredForCurrentAccount()) {
                        config.teamChatMode = false;
                    }
                    rebuildRelayClient();
                    save();
                    info("Deleted team " + team.teamId + " from the relay.");
                    PrivateChatRelayClient.TeamDeleteResult result = attempt.deleteResult();
                    hint("Removed " + result.messagesRemoved() + " retained messages, " + result.invitesRemoved() + " invites, and " + result.discordBindingsRemoved() + " Discord bindings.");
                    class_310 client = class_310.method_1551();
                    // Closes the config screen if it is open, since it was showing the deleted
                    // chat.
                    if (client.field_1755 instanceof PrivateChatConfigScreen) {
                        client.method_1507(null);
                    }
                }));
        return 1;
    }

    /**
     * Uses the 8-message page size and refreshes mention aliases before fetching.
     */
    public int showHistory(int page) {
        if (!isConfiguredForCurrentAccount()) {
            error("TeamChat is not set up. Run /tc <teamId> <secret>.");
            return 0;
        }

        int requestedPage = Math.max(1, page);
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        String teamId = team.identity();
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(() -> {
                    refreshMentionAliases(teamId, clientForTeam);
                    return clientForTeam.history(requestedPage, HISTORY_PAGE_SIZE);
                }, worker)
                .whenComplete((historyPage, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("History failed: " + rootMessage(throwable));
                        return;
                    }
                    renderHistory(teamId, clientForTeam, historyPage);
                }));
        return 1;
    }

    /**
     * Cleans to 1024 characters and expands emoji shortcodes, checks setup, inserts the held item
     * for item tokens, rechecks the length, and enforces the everyone-mention permission before
     * anything is queued. On success the draft is cleared and the team polled at once.
     */
    private void send(String rawMessage) {
        String message = TeamChatEmoji.replaceShortcodes(cleanMessage(rawMessage, MAX_MESSAGE_LENGTH));
        if (message.isBlank()) {
            error("Message is empty.");
            return;
        }
        if (!isConfiguredForCurrentAccount()) {
            error("TeamChat is not set up. Run /tc <teamId> <secret>.");
            return;
        }

        TeamChatItemPreview.Replacement itemizedMessage = itemizeOutgoingMessage(message);
        if (itemizedMessage == null) {
            return;
        }
        message = itemizedMessage.message();
        // Inserting the item name can push a message that passed the first limit over 1024.
        if (message.length() > MAX_MESSAGE_LENGTH) {
            error("Message is too long after inserting the held item name.");
            return;
        }

        PrivateChatClientConfig.TeamAccess activeTeam = config.activeTeam();
        if (containsEveryoneMention(message) && !canUseEveryoneMention(activeTeam)) {
            error("@everyone, @here, and @all are owner/mod only in this chat.");
            return;
        }

        String teamId = activeTeam.identity();
        // Uses the shared client built for the active team by rebuildRelayClient.
        PrivateChatRelayClient clientForTeam = relayClient;
        String messageColor = messageColorForOutgoing();
        String outgoingMessage = message;
        List<TeamChatItemPreview.Reference> outgoingItemReferences = itemizedMessage.references();
        stopTeamChatTyping();
        rememberMentionAliases(teamId, memberId(), senderName());
        CompletableFuture.supplyAsync(() -> {
                    refreshMentionAliases(teamId, clientForTeam);
                    return clientForTeam.send(senderName(), outgoingMessage, memberId(), senderName(), messageColor, outgoingItemReferences);
                }, worker)
                .whenComplete((sentMessage, throwable) -> class_310.method_1551().execute(() -> {
                    if (throwable != null) {
                        error("Send failed: " + rootMessage(throwable));
                        return;
                    }
                    // The draft is cleared only after the relay accepts the message, so a failed
                    // send leaves it in place.
                    activeTeam.chatDraft = "";
                    save();
                    // Clear the poll backoff so the sent message shows up right away.
                    nextPollByTeam.remove(teamId.toLowerCase(Locale.ROOT));
                    pollTeam(activeTeam, true);
                }));
    }

    // Replaces item tokens with the held item (main hand first, then off hand); null when no player exists.
    private TeamChatItemPreview.Replacement itemizeOutgoingMessage(String message) {
        if (!TeamChatItemPreview.hasItemToken(message)) {
            return new TeamChatItemPreview.Replacement(message, List.of());
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            error("Hold an item before using [i].");
            return null;
        }
        // Falls back to method_6079 when method_6047 returns an item for which method_7960 is
        // true.
        class_1799 heldItem = client.field_1724.method_6047();
        if (heldItem.method_7960()) {
            heldItem = client.field_1724.method_6079();
        }
        return TeamChatItemPreview.replaceTokens(message, heldItem, registryProvider(client));
    }

    /**
     * Null when field_1687 is null; that value is passed straight to replaceTokens.
     */
    private class_7225.class_7874 registryProvider(class_310 client) {
        return client == null || client.field_1687 == null ? null : client.field_1687.method_30349();
    }

    /**
     * Minimum lifetime for a received typing presence, applied in applyTypingPresence.
     */
    private static final long TYPING_PRESENCE_DURATION_MILLIS = 6500L;

    /**
     * Sends under the fixed notice sender name. With renderLocally the returned message is marked
     * displayed and rendered right away, so the later poll skips the copy.
     */
    private void sendTeamEvent(PrivateChatClientConfig.TeamAccess team, String rawMessage, boolean renderLocally) {
        if (team == null || !teamJoinedByCurrentAccount(team)) return;

        String message = cleanMessage(rawMessage, MAX_MESSAGE_LENGTH);
        if (message.isBlank()) return;
        String teamId = team.identity();
        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(
            () -> clientForTeam.send(systemSenderName(), message, memberId(), senderName()),
            worker
        ).whenComplete((sentMessage, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                PrivateChatClientMod.LOGGER.debug("Could not send TeamChat team event.", throwable);
                return;
            }

            if (renderLocally) {
                markDisplayed(teamId, sentMessage.id(), sentMessage.nonce());
                renderMessage(teamId, sentMessage.id(), sentMessage.message());
            }
        }));
    }

    /**
     * Handles one poll: stores typing presence, removes the team if the relay reports it deleted,
     * then walks messages in order. Each advances the cursor; already-displayed and already-seen
     * update notices are skipped. Inactive teams queue messages as unread, while the active team
     * decrypts and renders them, with sound unless muted.
     */
    private void showIncoming(
        String teamId,
        PrivateChatRelayClient clientForTeam,
        PrivateChatRelayClient.PollResult pollResult,
        boolean renderMessages
    ) {

        PrivateChatClientConfig.TeamAccess team = config.findTeam(teamId);
        if (team == null) return;
        applyTypingPresence(teamId, pollResult.typing());
        if (pollResult.deleted()) {
            typingByTeam.remove(teamId.toLowerCase(Locale.ROOT));
            handleTeamDeleted(teamId, pollResult.deleteReason());
            return;
        }

        // After a relay cursor reset the newest id restarts from 0, so the saved cursor may move
        // backwards.
        long newestSeen = pollResult.cursorReset() ? 0 : team.lastSeenMessageId;
        if (pollResult.cursorReset()) {
            hint("Relay cursor refreshed for " + cleanTeamId(teamId) + " after a relay restart.");
        }

        int newUnread = 0;

        for (PrivateChatRelayClient.EncryptedMessage encryptedMessage : pollResult.messages()) {
            newestSeen = Math.max(newestSeen, encryptedMessage.id());

            // Skipped messages still advance the cursor.
            if (displayedMessageKeys.contains(messageKey(teamId, encryptedMessage.id(), encryptedMessage.nonce()))) {
                continue;
            }

            String updateNoticeKey = updateNoticeKey(encryptedMessage);
            // An update notice already recorded in config is marked displayed and not shown again,
            // even in another chat.
            if (!updateNoticeKey.isBlank() && seenModUpdateNotice(updateNoticeKey)) {
                markDisplayed(teamId, encryptedMessage.id(), encryptedMessage.nonce());
                continue;
            }

            if (!renderMessages) {
                // Update notices are shown even for inactive chats; other messages are queued as unread.
                if (!updateNoticeKey.isBlank()) {
                    rememberModUpdateNotice(updateNoticeKey);
                    try {
                        PrivateChatRelayClient.PlainMessage message = clientForTeam.decrypt(encryptedMessage);
                        renderMessage(teamId, encryptedMessage, message, false);
                    } catch (RuntimeException exception) {
                        PrivateChatClientMod.LOGGER.debug("Ignoring a TeamChat update notice that could not be displayed.", exception);
                        markDisplayed(teamId, encryptedMessage.id(), encryptedMessage.nonce());
                    }
                    continue;
                }
                // Only messages that were not already queued count as new unread.
                if (queuePendingInactiveMessage(teamId, encryptedMessage)) {
                    newUnread++;
                }
                continue;
            }

            try {
                PrivateChatRelayClient.PlainMessage message = clientForTeam.decrypt(encryptedMessage);
                rememberModUpdateNotice(updateNoticeKey);
                rememberMentionAliases(teamId, encryptedMessage.member(), message.sender());
                // A mention of this account ignores the mute; mentions of known teammates only
                // highlight the text.
                boolean targetedMention = isMentionForCurrentUser(message.message());
                boolean visibleMention = targetedMention || isKnownMention(teamId, message.message());
                renderMessage(teamId, encryptedMessage, message, visibleMention);
                if (!targetedMention && isMuted(team)) {
                    continue;
                }
                playNotificationSound(team);

            } catch (RuntimeException exception) {
                PrivateChatClientMod.LOGGER.debug("Ignoring a TeamChat message that could not be decrypted.", exception);
                warnDecryptFailed(teamId);

            }
        }

        // Rendering clears unread; a background poll adds its count and notifies once.
        if (renderMessages) {
            team.unreadCount = 0;
        } else if (newUnread > 0) {
            team.unreadCount += newUnread;
            notifyUnread(team, newUnread);
        }

        // Saved only when the cursor moved forward or was reset, to avoid a disk write on every
        // empty poll.
        if (pollResult.cursorReset() || newestSeen > team.lastSeenMessageId) {
            team.lastSeenMessageId = newestSeen;
            config.syncLegacyFields();
            save();
        }
    }

    /**
     * Replaces the team's presence map with the latest poll's view and skips the current member.
     * Each entry lives at least 6500 ms: a summary expiring 2000 ms from now is kept until now +
     * 6500.
     */
    private void applyTypingPresence(String teamId, List<PrivateChatRelayClient.TypingSummary> typing) {
        String key = cleanTeamId(teamId).toLowerCase(Locale.ROOT);
        if (key.isBlank()) return;
        long now = System.currentTimeMillis();
        String currentMember = memberId();
        Map<String, TypingPresence> next = new ConcurrentHashMap<>();
        if (typing != null) {
            for (PrivateChatRelayClient.TypingSummary summary : typing) {
                if (summary == null || summary.member() == null || summary.member().isBlank()) continue;
                if (summary.member().equals(currentMember)) continue;
                long expiresAt = Math.max(summary.expiresAt(), now + 1000L);
                if (expiresAt <= now) continue;
                String displayName = cleanMessage(summary.displayName(), MAX_DISPLAY_NAME_LENGTH);
                next.put(summary.member(), new TypingPresence(
                    summary.member(),
                    displayName.isBlank() ? "Teammate" : displayName,
                    Math.max(expiresAt, now + TYPING_PRESENCE_DURATION_MILLIS)
                ));
            }
        }
        if (next.isEmpty()) {
            typingByTeam.remove(key);
        } else {
            typingByTeam.put(key, next);
        }
    }

    private void registerTeamWithRelay(PrivateChatClientConfig.TeamAccess team, boolean announceOwner) {

        registerTeamWithRelay(team, announceOwner, false);
    }

    /**
     * On success, stores any new owner token with a protected copy bound to this member, applies
     * the returned settings and role, marks the team joined (which also makes it the active team)
     * and sends ownership or join events. An "already exists" failure unmarks this account and
     * removes the team entry if no other account still uses it.
     */
    private void registerTeamWithRelay(PrivateChatClientConfig.TeamAccess team, boolean announceOwner, boolean announceJoin) {

        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        String legacyMemberId = legacyMemberIdForMigration(team);
        CompletableFuture.supplyAsync(
            () -> clientForTeam.joinTeam(memberId(), ownerTokenForCurrentAccount(team), senderName(), legacyMemberId),
            worker
        ).whenComplete((result, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                PrivateChatClientMod.LOGGER.debug("Could not register TeamChat team membership.", throwable);
                String message = rootMessage(throwable);

                if (message.toLowerCase(Locale.ROOT).contains("already exists")) {
                    unmarkTeamJoinedByCurrentAccount(team);
                    if (!team.hasAnyJoinedMember()) {
                        config.removeTeam(team.identity());
                    }
                    ensureActiveTeamForCurrentAccount();
                    rebuildRelayClient();
                    save();
                }
                error("Join failed: " + message);
                return;
            }
            // A blank token means the relay issued none this time; a stored token is kept.
            if (!result.ownerToken().isBlank()) {
                team.ownerToken = result.ownerToken();
                team.ownerTokenProtected = PrivateChatSecretProtector.protect(team.ownerToken);
                team.ownerMemberId = memberId();
                if (announceOwner) {
                    hint("You are the owner of " + teamDisplayName(team) + ". Admin settings are in /tc config.");
                }
            }
            applyTeamSettings(
                team,
                new PrivateChatRelayClient.TeamSettings(
                    result.owner(),
                    result.displayName(),
                    result.invitesEnabled(),
                    result.discordEmbedsEnabled(),
                    result.everyoneMentionsEnabled(),
                    result.memberCount()
                )
            );
            markTeamJoinedByCurrentAccount(team);
            rebuildRelayClient();
            // A relay owner flag overrides the role name; otherwise the relay's role is
            // normalized.
            team.role = result.owner() ? "owner" : PrivateChatClientConfig.normalizeRole(result.role());
            save();
            if (result.ownershipTransferred()) {

                sendTeamEvent(team, senderName() + " accepted the ownership transfer and is now the chat owner.", true);
            }
            if (announceJoin) {
                sendTeamEvent(team, senderName() + " joined the chat.", true);
            }
        }));
    }

    /**
     * Fire and forget; a failure is only logged, and the local entry has already been removed by
     * the caller.
     */
    private void leaveTeamOnRelay(PrivateChatClientConfig.TeamAccess team) {

        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        CompletableFuture.supplyAsync(
            () -> clientForTeam.leaveTeam(memberId()),
            worker
        ).whenComplete((result, throwable) -> class_310.method_1551().execute(() -> {
            if (throwable != null) {
                PrivateChatClientMod.LOGGER.debug("Could not unregister TeamChat team membership.", throwable);
                return;
            }
            if (result.deleted()) {
                hint("Relay deleted " + team.teamId + " because the tracked member count reached zero.");
            }
        }));
    }

    /**
     * Removes the saved team and turns team chat mode off if this account has no configured team
     * left. The config screen closes only when the deleted chat was the active one.
     */
    private void handleTeamDeleted(String teamId, String reason) {

        PrivateChatClientConfig.TeamAccess team = config.findTeam(teamId);
        if (team == null) return;
        String displayName = teamDisplayName(team);
        boolean active = team.identity().equalsIgnoreCase(config.activeTeamId);
        config.removeTeam(team.identity());
        if (!isConfiguredForCurrentAccount()) {
            config.teamChatMode = false;
        }
        rebuildRelayClient();
        save();
        String suffix = "owner".equalsIgnoreCase(reason) ? " by the owner" : "";
        error("Chat " + displayName + " was deleted" + suffix + ". You were removed.");
        class_310 client = class_310.method_1551();
        if (active && client.field_1755 instanceof PrivateChatConfigScreen) {
            client.method_1507(null);
        }
    }

    /**
     * Throttled to one warning per 10 seconds across all teams.
     */
    private void warnDecryptFailed(String teamId) {
        long now = System.currentTimeMillis();
        if (now - lastDecryptWarningAt < 10_000) return;

        lastDecryptWarningAt = now;
        hint("Skipped a " + teamDisplayName(teamId) + " message that could not be decrypted. Check the team secret and Discord /tcbind.");
    }

    /**
     * Plays the sound unless muted, but always prints the count with the command to switch.
     */
    private void notifyUnread(PrivateChatClientConfig.TeamAccess team, int newUnread) {
        if (!isMuted(team)) {
            playNotificationSound(team);
        }

        chat(
            prefix(class_124.field_1062)
                .method_10852(class_2561.method_43470(newUnread + " new message" + (newUnread == 1 ? "" : "s") + " in ")
                    .method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(teamDisplayName(team)).method_27696(notificationStyle(team)))
                .method_10852(class_2561.method_43470(". Switch with /tc switch " + team.identity() + ".")
                    .method_27692(class_124.field_1065))
        );
    }

    /**
     * Silent when notifications are off, the team is muted, the sound is "none" or field_1724 is
     * null; any value other than bell or xp plays the default sound.
     */
    private void playNotificationSound(PrivateChatClientConfig.TeamAccess team) {
        if (!config.notifications || team == null || isMuted(team) || "none".equals(team.notificationSound)) return;

        class_310 client = class_310.method_1551();

        if (client.field_1724 == null) return;

        switch (team.notificationSound) {
            case "bell" -> client.field_1724.method_5783(class_3417.field_14793.comp_349(), 0.35F, 1.25F);
            case "xp" -> client.field_1724.method_5783(class_3417.field_14627, 0.35F, 1.35F);
            default -> client.field_1724.method_5783(class_3417.field_14622.comp_349(), 0.35F, 1.55F);
        }
    }

    /**
     * Counts down one per tick: set to 2, the first tick leaves 1 and returns, and the second
     * reaches 0 and opens the screen unless one is already shown.
     */
    private void handlePendingConfigScreen(class_310 client) {
        if (configScreenOpenDelayTicks <= 0) return;

        configScreenOpenDelayTicks--;
        if (configScreenOpenDelayTicks > 0) return;

        if (!(client.field_1755 instanceof PrivateChatConfigScreen)) {
            client.method_1507(new PrivateChatConfigScreen(this, null));
        }
    }

    /**
     * Records the location once on the tick where method_29504 turns true; being out of a world
     * resets the edge state.
     */
    private void trackDeath(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) {
            wasDead = false;
            return;
        }

        boolean dead = client.field_1724.method_29504();
        if (dead && !wasDead) {
            config.lastDeathLocation = currentLocation("Death", client);
            save();
            hint("Death location saved. Share it with /tc death.");
        }
        wasDead = dead;
    }

    /**
     * Produces text like "Coords: <dimension id> x=10 y=64 z=-5" from the block position.
     */
    private String currentLocation(String label, class_310 client) {
        class_2338 pos = client.field_1724.method_24515();
        String dimension = client.field_1687.method_27983().method_29177().toString();
        return label + ": " + dimension
            + " x=" + pos.method_10263()
            + " y=" + pos.method_10264()
            + " z=" + pos.method_10260();
    }

    /**
     * For locally rendered team events the nonce is blank, so this key differs from the one built
     * with the sent message's nonce.
     */
    private void renderMessage(String teamId, long id, PrivateChatRelayClient.PlainMessage message) {
        markDisplayed(teamId, id, "");
        chat(formatMessage(teamId, message, false));
    }

    private void renderMessage(String teamId, PrivateChatRelayClient.EncryptedMessage encryptedMessage, PrivateChatRelayClient.PlainMessage message) {
        renderMessage(teamId, encryptedMessage, message, false);
    }

    private void renderMessage(String teamId, PrivateChatRelayClient.EncryptedMessage encryptedMessage, PrivateChatRelayClient.PlainMessage message, boolean mention) {
        markDisplayed(teamId, encryptedMessage.id(), encryptedMessage.nonce());
        chat(formatMessage(teamId, encryptedMessage, message, mention));
    }

    /**
     * Deduplicates by message key, then drops the oldest entries past 100. Returns true only when
     * the message was newly added.
     */
    private boolean queuePendingInactiveMessage(String teamId, PrivateChatRelayClient.EncryptedMessage message) {
        if (message == null) {
            return false;
        }

        String key = cleanTeamId(teamId).toLowerCase(Locale.ROOT);
        String messageKey = messageKey(teamId, message.id(), message.nonce());
        List<PrivateChatRelayClient.EncryptedMessage> pending = pendingInactiveMessages.computeIfAbsent(key, ignored -> new ArrayList<>());
        for (PrivateChatRelayClient.EncryptedMessage existing : pending) {
            if (messageKey.equals(messageKey(teamId, existing.id(), existing.nonce()))) {
                return false;
            }
        }

        pending.add(message);

        // Keep only the newest 100 queued messages.
        while (pending.size() > PENDING_INACTIVE_MESSAGE_CAP) {
            pending.remove(0);
        }

        return true;
    }

    /**
     * Removes the team's queue before rendering, so each queued message is shown at most once.
     * Undecryptable messages are marked displayed without any output.
     */
    private int renderPendingInactiveMessages(PrivateChatClientConfig.TeamAccess team) {
        if (team == null) {
            return 0;
        }

        String teamId = team.identity();
        List<PrivateChatRelayClient.EncryptedMessage> pending = pendingInactiveMessages.remove(teamId.toLowerCase(Locale.ROOT));
        if (pending == null || pending.isEmpty()) {
            return 0;
        }

        PrivateChatRelayClient clientForTeam = clientForTeam(team);
        int rendered = 0;

        List<DecodedRelayMessage> decodedMessages = decodedRelayMessages(teamId, clientForTeam, pending);
        Set<String> aliases = knownMentionAliases(teamId, decodedMessages);

        for (DecodedRelayMessage decoded : decodedMessages) {
            PrivateChatRelayClient.EncryptedMessage encryptedMessage = decoded.encryptedMessage();
            if (encryptedMessage == null
                || displayedMessageKeys.contains(messageKey(teamId, encryptedMessage.id(), encryptedMessage.nonce()))) {
                continue;
            }

            if (decoded.error() != null) {
                markDisplayed(teamId, encryptedMessage.id(), encryptedMessage.nonce());
                continue;
            }

            PrivateChatRelayClient.PlainMessage message = decoded.message();
            renderMessage(teamId, encryptedMessage, message, mentionsKnownAlias(message.message(), aliases));

            rendered++;
        }

        return rendered;
    }

    /**
     * Only messages whose client field is "system:update" qualify. The key is the text after the
     * update prefix up to ". Download:", so "TeamChat update available: foo.jar. Download: ..."
     * yields a key from "foo.jar"; if that cleans to blank, the whole body is used.
     */
    private String updateNoticeKey(PrivateChatRelayClient.EncryptedMessage encryptedMessage) {

        if (encryptedMessage == null || encryptedMessage.client() == null
            || !encryptedMessage.client().equals("system:update")) {
            return "";
        }

        String body = encryptedMessage.body() == null ? "" : encryptedMessage.body();
        String prefix = "TeamChat update available:";
        int prefixIndex = body.indexOf(prefix);
        if (prefixIndex < 0) {
            prefix = "PrivateChat update available:";
            prefixIndex = body.indexOf(prefix);
        }

        if (prefixIndex < 0) {
            return "";
        }

        String artifact = body.substring(prefixIndex + prefix.length()).trim();
        int downloadIndex = artifact.indexOf(". Download:");
        if (downloadIndex >= 0) {
            artifact = artifact.substring(0, downloadIndex);
        }

        String key = PrivateChatClientConfig.cleanUpdateNoticeKey(artifact);
        return key.isBlank() ? PrivateChatClientConfig.cleanUpdateNoticeKey(body) : key;
    }

    /**
     * Compared ignoring case; a blank key never counts as seen.
     */
    private boolean seenModUpdateNotice(String key) {
        String cleaned = PrivateChatClientConfig.cleanUpdateNoticeKey(key);

        return !cleaned.isBlank()
            && config.seenModUpdateNotices.stream()
            .anyMatch(saved -> saved.equalsIgnoreCase(cleaned));
    }

    /**
     * Newest first, keeping the last 32 notices; saves at once so dismissal survives restarts.
     */
    private void rememberModUpdateNotice(String key) {
        String cleaned = PrivateChatClientConfig.cleanUpdateNoticeKey(key);
        if (cleaned.isBlank() || seenModUpdateNotice(cleaned)) {
            return;
        }

        config.seenModUpdateNotices.add(0, cleaned);

        while (config.seenModUpdateNotices.size() > 32) {
            config.seenModUpdateNotices.remove(config.seenModUpdateNotices.size() - 1);
        }
        save();
    }

    /**
     * Decrypts in order and records each sender as a mention alias as a side effect. A failure
     * yields an entry carrying an error component instead of a message.
     */
    private List<DecodedRelayMessage> decodedRelayMessages(
        String teamId,
        PrivateChatRelayClient clientForTeam,
        List<PrivateChatRelayClient.EncryptedMessage> encryptedMessages
    ) {
        List<DecodedRelayMessage> decodedMessages = new ArrayList<>();
        for (PrivateChatRelayClient.EncryptedMessage encryptedMessage : encryptedMessages) {

            try {
                PrivateChatRelayClient.PlainMessage message = clientForTeam.decrypt(encryptedMessage);
                rememberMentionAliases(teamId, encryptedMessage.member(), message.sender());
                decodedMessages.add(new DecodedRelayMessage(
                    encryptedMessage,
                    message,
                    null
                ));
            } catch (RuntimeException exception) {
                decodedMessages.add(new DecodedRelayMessage(
                    encryptedMessage,
                    null,

                    class_2561.method_43470("Skipped a message that could not be decrypted.")
                        .method_27692(class_124.field_1063)
                ));
            }
        }
        return decodedMessages;
    }

    /**
     * Total pages round up, with an empty history counted as one page.
     */
    private void renderHistory(String teamId, PrivateChatRelayClient clientForTeam, PrivateChatRelayClient.HistoryPage page) {
        int totalPages = page.total() == 0 ? 1 : (int) Math.ceil((double) page.total() / page.limit());
        info(teamDisplayName(teamId) + " history page " + page.page() + "/" + totalPages + " (" + page.total() + " retained)");
        if (page.messages().isEmpty()) {
            hint("No messages on this page.");
            return;
        }
        List<DecodedRelayMessage> decodedMessages = decodedRelayMessages(teamId, clientForTeam, page.messages());
        Set<String> aliases = knownMentionAliases(teamId, decodedMessages);
        for (DecodedRelayMessage decoded : decodedMessages) {
            if (decoded.error() != null) {
                hint("Skipped a history message that could not be decrypted.");
                continue;
            }

            PrivateChatRelayClient.EncryptedMessage encryptedMessage = decoded.encryptedMessage();

            PrivateChatRelayClient.PlainMessage message = decoded.message();
            markDisplayed(teamId, encryptedMessage.id(), encryptedMessage.nonce());
            chat(formatMessage(teamId, encryptedMessage, message, mentionsKnownAlias(message.message(), aliases)));
        }
        repairCursorFromHistory(teamId, page);
    }

    // The first history page holds the newest messages; align the poll cursor with them.
    private void repairCursorFromHistory(String teamId, PrivateChatRelayClient.HistoryPage page) {
        if (page.page() != 1 || page.messages().isEmpty()) return;
        PrivateChatClientConfig.TeamAccess team = config.findTeam(teamId);
        if (team == null) return;
        long newestHistoryId = 0;
        for (PrivateChatRelayClient.EncryptedMessage encryptedMessage : page.messages()) {
            newestHistoryId = Math.max(newestHistoryId, encryptedMessage.id());
        }
        if (newestHistoryId > 0 && newestHistoryId != team.lastSeenMessageId) {
            team.lastSeenMessageId = newestHistoryId;
            config.syncLegacyFields();
            save();
            nextPollByTeam.remove(cleanTeamId(teamId).toLowerCase(Locale.ROOT));
        }
    }

    /**
     * The relay's owner flag is authoritative. Losing ownership clears this account's stored token
     * and owner id; the display name is cleaned to 48 characters and the member count floored at
     * 0.
     */
    private void applyTeamSettings(PrivateChatClientConfig.TeamAccess team, PrivateChatRelayClient.TeamSettings settings) {
        if (team == null || settings == null) {
            return;
        }

        team.owner = settings.owner();
        // A non-owner keeps the locally stored role, normalized; the settings record carries no
        // role.
        team.role = team.owner ? "owner" : PrivateChatClientConfig.normalizeRole(team.role);
        if (team.owner) {
            team.ownerMemberId = memberId();
        } else if (PrivateChatClientConfig.cleanMemberId(team.ownerMemberId).equalsIgnoreCase(memberId())) {
            team.ownerToken = "";
            team.ownerTokenProtected = "";
            team.ownerMemberId = "";
        }
        team.displayName = cleanMessage(settings.displayName(), 48);
        team.invitesEnabled = settings.invitesEnabled();
        team.discordEmbedsEnabled = settings.discordEmbedsEnabled();
        team.everyoneMentionsEnabled = settings.everyoneMentionsEnabled();
        team.memberCount = Math.max(0, settings.memberCount());
    }

    /**
     * Requires an owner token usable by this account plus either the relay-confirmed flag or a
     * stored owner id matching this account.
     */
    private boolean isConfirmedOwner(PrivateChatClientConfig.TeamAccess team) {
        return team != null && hasOwnerToken(team) && (team.owner || PrivateChatClientConfig.cleanMemberId(team.ownerMemberId).equalsIgnoreCase(memberId()));
    }

    private boolean hasOwnerToken(PrivateChatClientConfig.TeamAccess team) {
        return !ownerTokenForCurrentAccount(team).isBlank();
    }

    /**
     * The token is returned when no owner id was recorded or it matches this account; otherwise
     * blank, so another account on the same client gets no owner access.
     */
    private String ownerTokenForCurrentAccount(PrivateChatClientConfig.TeamAccess team) {
        if (team == null || team.ownerToken == null || team.ownerToken.isBlank()) {
            return "";
        }
        String ownerMember = PrivateChatClientConfig.cleanMemberId(team.ownerMemberId);
        String currentMember = memberId();
        return ownerMember.isBlank() || ownerMember.equalsIgnoreCase(currentMember) ? team.ownerToken : "";
    }

    /**
     * Called during load so saved owner flags do not grant access until the relay confirms them
     * again.
     */
    private void clearUnconfirmedOwners() {
        for (PrivateChatClientConfig.TeamAccess team : config.teams) {
            if (team != null) {
                team.owner = false;
            }
        }
    }

    /**
     * Re-registers the active team without announcements, which refreshes owner flags and settings
     * from the relay.
     */
    private void refreshActiveTeamOwnership() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        if (team != null && teamJoinedByCurrentAccount(team)) {
            registerTeamWithRelay(team, false);
        }
    }

    private TeamSettingsSnapshot teamSettingsSnapshot(PrivateChatClientConfig.TeamAccess team, String status) {
        if (team == null) {
            return TeamSettingsSnapshot.error("No active team.");
        }
        return new TeamSettingsSnapshot(
            team.teamId,
            team.displayName,
            teamDisplayName(team),
            activeTeamOwner(),
            team.invitesEnabled,
            team.discordEmbedsEnabled,
            team.everyoneMentionsEnabled,
            team.memberCount,
            team.teamSecret != null && !team.teamSecret.isBlank(),
            status == null ? "" : status,
            ""
        );
    }

    private class_5250 formatMessage(String teamId, PrivateChatRelayClient.EncryptedMessage encryptedMessage, PrivateChatRelayClient.PlainMessage message) {
        return formatMessage(teamId, encryptedMessage, message, false);
    }

    private class_5250 formatMessage(
        String teamId,
        PrivateChatRelayClient.EncryptedMessage encryptedMessage,
        PrivateChatRelayClient.PlainMessage message,
        boolean mention
    ) {
        return formatMessage(teamId, message, isDiscordOrigin(encryptedMessage), mention);
    }

    private class_5250 formatMessage(String teamId, PrivateChatRelayClient.PlainMessage message, boolean discordOrigin) {
        return formatMessage(teamId, message, discordOrigin, false);
    }

    /**
     * Builds "[label] <sender> marker message" with bold brackets in the team color; the marker
     * appears only for messages from Discord and when not blank. A null marker falls back to
     * "[D]".
     */
    private class_5250 formatMessage(String teamId, PrivateChatRelayClient.PlainMessage message, boolean discordOrigin, boolean mention) {
        class_2583 senderStyle = PrivateChatTextFormatter.style(class_124.field_1080);
        class_2583 messageStyle = messageTextStyle(message.messageColor());
        String marker = config.discordMarker == null ? "[D]" : config.discordMarker;

        class_5250 messageComponent = mention
            ? PrivateChatTextFormatter.parseMentions(message.message(), messageStyle, visibleMentionAliases(teamId), MENTION_COLOR, message.itemReferences())
            : PrivateChatTextFormatter.parse(message.message(), messageStyle, message.itemReferences());
        return class_2561.method_43473()
            .method_10852(class_2561.method_43470("[").method_27696(teamLabelStyle(teamId).method_10982(true)))
            .method_10852(teamLabelComponent(teamId))
            .method_10852(class_2561.method_43470("] ").method_27696(teamLabelStyle(teamId).method_10982(true)))
            .method_10852(class_2561.method_43470("<").method_27692(class_124.field_1080))
            .method_10852(PrivateChatTextFormatter.parse(message.sender(), senderStyle))
            .method_10852(class_2561.method_43470(">").method_27692(class_124.field_1080))
            .method_10852(discordOrigin && !marker.isBlank() ? class_2561.method_43470(" " + marker).method_27695(class_124.field_1078, class_124.field_1056) : class_2561.method_43473())
            .method_10852(class_2561.method_43470(" ").method_27692(class_124.field_1080))
            .method_10852(messageComponent);
    }

    /**
     * Assumes the body ends the rendered line: with a 30-character line and a 12-character body
     * the offset is 18. References invalid for the body are dropped.
     */
    private List<TeamChatItemPreview.Reference> shiftedHistoryItemReferences(class_2561 component, PrivateChatRelayClient.PlainMessage message) {
        if (component == null || message == null || message.itemReferences().isEmpty()) {
            return List.of();
        }

        String fullText = component.getString();
        String bodyText = message.message() == null ? "" : message.message();
        if (bodyText.isEmpty() || fullText.length() < bodyText.length()) {
            return List.of();
        }
        int offset = fullText.length() - bodyText.length();
        List<TeamChatItemPreview.Reference> shifted = new ArrayList<>();
        for (TeamChatItemPreview.Reference reference : message.itemReferences()) {
            if (reference != null && reference.validFor(bodyText)) {
                shifted.add(reference.shifted(offset));
            }
        }
        return shifted;
    }

    /**
     * An invalid color falls back to "#ffffff"; the hex after '#' is parsed as the text color.
     */
    private class_2583 messageTextStyle(String color) {
        String normalized = PrivateChatClientConfig.normalizeHexColor(color, "#ffffff");
        return class_2583.field_24360.method_36139(Integer.parseInt(normalized.substring(1), 16));
    }

    private boolean isDiscordOrigin(PrivateChatRelayClient.EncryptedMessage encryptedMessage) {
        return encryptedMessage != null
            && encryptedMessage.client() != null
            && encryptedMessage.client().startsWith("discord:");
    }

    private void markDisplayed(String teamId, long id, String nonce) {
        displayedMessageKeys.add(messageKey(teamId, id, nonce));
        // Keeps the set bounded by dropping one arbitrary key
        if (displayedMessageKeys.size() > 512) {
            displayedMessageKeys.remove(displayedMessageKeys.iterator().next());
        }
    }

    /**
     * Keys look like "teamid:42:nonce", with a blank nonce part when none is given.
     */
    private String messageKey(String teamId, long id, String nonce) {
        return cleanTeamId(teamId) + ":" + id + ":" + (nonce == null ? "" : nonce);
    }

    /**
     * Compares the lowercased account name with DEVELOPER_NAMES; with no account it returns false.
     */
    public boolean isDeveloper() {
        class_310 client = class_310.method_1551();
        if (client.method_1548() == null) {
            return false;
        }
        return DEVELOPER_NAMES.contains(client.method_1548().method_1676().toLowerCase(Locale.ROOT));
    }

    /**
     * Rate limited to one message per 10 seconds; may be called from the worker, so printing goes
     * through execute.
     */
    private void reportRelayIssue(String message) {
        long now = System.currentTimeMillis();
        if (now - lastRelayIssueAt < 10_000L) {
            return;
        }
        lastRelayIssueAt = now;
        class_310.method_1551().execute(() -> error(message));
    }

    /**
     * Normalizes first. If the active team is not joined by this account, the client uses the
     * placeholder id "team" with a blank secret; the poll schedule is always cleared.
     */
    private void rebuildRelayClient() {
        config.normalize();
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        boolean joined = teamJoinedByCurrentAccount(team);
        String teamId = joined ? team.identity() : "team";
        String teamSecret = joined ? team.teamSecret : "";
        relayClient = new PrivateChatRelayClient(config.relayUrl, config.relayToken, teamId, teamSecret, clientId);
        nextPollByTeam.clear();
    }

    /**
     * Builds a new client on every call from the current relay URL, token and the team's own
     * secret.
     */
    private PrivateChatRelayClient clientForTeam(PrivateChatClientConfig.TeamAccess team) {
        return new PrivateChatRelayClient(config.relayUrl, config.relayToken, team.identity(), team.teamSecret, clientId);
    }

    /**
     * Prefers an id derived from the logged-in account and writes it into config, recording the
     * previous id as legacy. Without an account it creates and keeps a random "legacy:" id.
     */
    private String memberId() {
        String accountMemberId = minecraftAccountMemberId();
        if (!accountMemberId.isBlank()) {
            rememberLegacyMemberId(config.memberId, accountMemberId);
            config.memberId = accountMemberId;
            return accountMemberId;
        }
        if (config.memberId == null || config.memberId.isBlank()) {
            config.memberId = "legacy:" + UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
        }
        return config.memberId;
    }

    /**
     * Skips blank or identical ids, and account ids that belong to a different account. The
     * profile name is migrated, then the id moves to the front of the list, which keeps at most 4.
     */
    private void rememberLegacyMemberId(String candidate, String currentMemberId) {
        String cleaned = PrivateChatClientConfig.cleanMemberId(candidate);
        String current = PrivateChatClientConfig.cleanMemberId(currentMemberId);
        if (cleaned.isBlank() || cleaned.equalsIgnoreCase(current)) {
            return;
        }
        String cleanedLower = cleaned.toLowerCase(Locale.ROOT);
        if (cleanedLower.startsWith("mc:") || cleanedLower.startsWith("mc-name:")) {
            if (!sameMinecraftMemberIdentity(cleaned, current)) {
                return;
            }
        }

        migrateAccountProfileAlias(cleaned, current);
        config.legacyMemberIds.removeIf(existing -> existing.equalsIgnoreCase(cleaned));
        config.legacyMemberIds.add(0, cleaned);
        while (config.legacyMemberIds.size() > 4) {
            config.legacyMemberIds.remove(config.legacyMemberIds.size() - 1);
        }
    }

    /**
     * Copies the old profile's display name only when the current profile has none, so an existing
     * name is never overwritten.
     */
    private void migrateAccountProfileAlias(String previousMemberId, String currentMemberId) {
        String previousKey = PrivateChatClientConfig.cleanMemberId(previousMemberId).toLowerCase(Locale.ROOT);
        String currentKey = PrivateChatClientConfig.cleanMemberId(currentMemberId).toLowerCase(Locale.ROOT);
        if (previousKey.isBlank() || currentKey.isBlank() || previousKey.equals(currentKey) || config.accountProfiles == null) {
            return;
        }
        PrivateChatClientConfig.AccountProfile previousProfile = config.accountProfiles.get(previousKey);
        if (previousProfile == null) {
            return;
        }
        previousProfile.normalize();
        PrivateChatClientConfig.AccountProfile currentProfile = config.accountProfiles.computeIfAbsent(currentKey, ignored -> new PrivateChatClientConfig.AccountProfile());
        currentProfile.normalize();
        if (currentProfile.displayName.isBlank() && !previousProfile.displayName.isBlank()) {
            currentProfile.displayName = previousProfile.displayName;
        }
    }

    /**
     * Equal ids match. Two name-based ids match by name; two UUID-based ids match when their UUID
     * parts agree, so "mc:1234:x" and "mc:1234" are the same account. Mixed kinds never match.
     */
    private boolean sameMinecraftMemberIdentity(String leftMemberId, String rightMemberId) {
        String left = PrivateChatClientConfig.cleanMemberId(leftMemberId).toLowerCase(Locale.ROOT);
        String right = PrivateChatClientConfig.cleanMemberId(rightMemberId).toLowerCase(Locale.ROOT);
        if (left.isBlank() || right.isBlank()) {
            return false;
        }
        if (left.equals(right)) {
            return true;
        }
        if (left.startsWith("mc-name:") || right.startsWith("mc-name:")) {
            return left.startsWith("mc-name:") && right.startsWith("mc-name:")
                && left.substring("mc-name:".length()).equals(right.substring("mc-name:".length()));
        }
        if (left.startsWith("mc:") && right.startsWith("mc:")) {
            String leftUuid = minecraftMemberUuidPart(left);
            String rightUuid = minecraftMemberUuidPart(right);
            return !leftUuid.isBlank() && leftUuid.equals(rightUuid);
        }
        return false;
    }

    /**
     * Returns the text between "mc:" and the next colon, or the whole rest when there is none.
     */
    private String minecraftMemberUuidPart(String memberId) {
        String cleaned = PrivateChatClientConfig.cleanMemberId(memberId).toLowerCase(Locale.ROOT);
        if (!cleaned.startsWith("mc:")) {
            return "";
        }
        String rest = cleaned.substring("mc:".length());
        int separator = rest.indexOf(':');
        return separator >= 0 ? rest.substring(0, separator) : rest;
    }

    /**
     * Returns the first legacy id, newest first, that the team still lists as joined, so the relay
     * can migrate that membership.
     */
    private String legacyMemberIdForMigration(PrivateChatClientConfig.TeamAccess team) {
        String currentMemberId = memberId();
        if (team == null || config.legacyMemberIds == null) {
            return "";
        }
        for (String legacyMemberId : config.legacyMemberIds) {
            String cleaned = PrivateChatClientConfig.cleanMemberId(legacyMemberId);
            if (!cleaned.isBlank() && !cleaned.equalsIgnoreCase(currentMemberId) && team.hasJoinedMember(cleaned)) {
                return cleaned;
            }
        }
        return "";
    }

    /**
     * Uses "mc:" plus the lowercase profile UUID when available; if reading it throws or it is
     * null, falls back to "mc-name:" plus the cleaned lowercase account name.
     */
    private String minecraftAccountMemberId() {
        class_310 client = class_310.method_1551();
        if (client.method_1548() == null) {
            return "";
        }

        try {
            UUID profileId = client.method_1548().method_44717();
            if (profileId != null) {
                return "mc:" + profileId.toString().toLowerCase(Locale.ROOT);
            }
        } catch (RuntimeException ignored) {
        }

        String accountName = cleanMinecraftAccountName(client.method_1548().method_1676()).toLowerCase(Locale.ROOT);
        return accountName.isBlank() ? "" : "mc-name:" + accountName;
    }

    private String minecraftProfileUuid(class_310 client) {
        if (client == null || client.method_1548() == null) {
            return "";
        }
        try {
            UUID profileId = client.method_1548().method_44717();
            return profileId == null ? "" : profileId.toString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Keeps only letters, digits and underscore, then truncates to 32 characters.
     */
    private String cleanMinecraftAccountName(String value) {
        String cleaned = value == null ? "" : value.trim().replaceAll("[^A-Za-z0-9_]", "");
        return cleaned.length() > 32 ? cleaned.substring(0, 32) : cleaned;
    }

    private PrivateChatClientConfig.AccountProfile accountProfile() {
        return config.accountProfile(memberId());
    }

    private String accountDisplayName() {
        return accountProfile().displayName;
    }

    /**
     * Writes both the per-account profile and the legacy global field, and marks migration done so
     * load will not overwrite the profile.
     */
    private void setAccountDisplayName(String displayName) {
        String cleaned = cleanMessage(displayName, MAX_DISPLAY_NAME_LENGTH);
        accountProfile().displayName = cleaned;
        config.displayName = cleaned;
        config.legacyDisplayNameMigrated = true;
    }

    /**
     * Runs once: a legacy global name is copied into this account's profile when the id is
     * account-based and the profile has no name yet.
     */
    private void migrateLegacyDisplayName() {
        if (config.legacyDisplayNameMigrated || config.displayName == null || config.displayName.isBlank()) {
            return;
        }
        String currentMemberId = memberId();
        if (!currentMemberId.startsWith("mc:") && !currentMemberId.startsWith("mc-name:")) {
            return;
        }
        PrivateChatClientConfig.AccountProfile profile = config.accountProfile(currentMemberId);
        if (profile.displayName.isBlank()) {
            profile.displayName = cleanMessage(config.displayName, MAX_DISPLAY_NAME_LENGTH);
        }
        config.legacyDisplayNameMigrated = true;
    }

    /**
     * Falls back to the account name, then "Player" when no account is available.
     */
    private String senderName() {
        String displayName = accountDisplayName();
        if (!displayName.isBlank()) {
            return displayName;
        }
        class_310 client = class_310.method_1551();
        return client.method_1548() == null ? "Player" : client.method_1548().method_1676();
    }

    private String systemSenderName() {
        return "&#ffd166&lNotice";
    }

    /**
     * Newlines become spaces and the result is trimmed before truncation.
     */
    private String cleanMessage(String value, int maxLength) {
        String cleaned = cleanMessageWithoutLimit(value);
        if (cleaned.length() > maxLength) {
            return cleaned.substring(0, maxLength);
        }
        return cleaned;
    }

    private String cleanMessageWithoutLimit(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Cleans each trigger, drops case-insensitive duplicates and stops at 16; an empty result is
     * replaced by the defaults.
     */
    private List<String> cleanedReactionTriggers(List<String> triggers) {
        List<String> cleaned = new ArrayList<>();
        if (triggers != null) {
            for (String trigger : triggers) {
                String value = PrivateChatClientConfig.cleanReactionTrigger(trigger);
                if (!value.isBlank() && cleaned.stream().noneMatch(existing -> existing.equalsIgnoreCase(value))) {
                    cleaned.add(value);
                }
                if (cleaned.size() >= 16) {
                    break;
                }
            }
        }
        return cleaned.isEmpty() ? new ArrayList<>(PrivateChatClientConfig.defaultReactionGuardTriggers()) : cleaned;
    }

    private String cleanTeamId(String teamId) {
        return PrivateChatClientConfig.cleanTeamId(teamId);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Walks to the deepest cause so wrapper exceptions from the futures are not shown; a null
     * message falls back to the exception's class name.
     */
    private String rootMessage(Throwable throwable) {
        Throwable cursor = throwable;
        while (cursor.getCause() != null) {
            cursor = cursor.getCause();
        }
        return cursor.getMessage() == null ? cursor.getClass().getSimpleName() : cursor.getMessage();
    }

    private void info(String message) {
        chat(prefix(class_124.field_1075).method_10852(class_2561.method_43470(message).method_27692(class_124.field_1065)));
    }

    private void hint(String message) {
        chat(prefix(class_124.field_1075).method_10852(class_2561.method_43470(message).method_27692(class_124.field_1065)));
    }

    /**
     * Same prefix as info and hint but a different text color.
     */
    private void error(String message) {
        chat(prefix(class_124.field_1075).method_10852(class_2561.method_43470(message).method_27692(class_124.field_1061)));
    }

    private class_5250 prefix(class_124 color) {
        return class_2561.method_43470("[TeamChat] ").method_27692(color);
    }

    private void showSwitchPopup(PrivateChatClientConfig.TeamAccess team) {
        long now = System.currentTimeMillis();
        switchPopupTeamId = team == null ? config.activeTeamId : team.identity();
        switchPopupStartedAt = now;
        switchPopupUntil = now + SWITCH_POPUP_MILLIS;
    }

    /**
     * Alpha is clamped to 0 to 255 and the top byte of rgb discarded: alpha 117 with 0x101820
     * gives 0x75101820.
     */
    private int argb(int alpha, int rgb) {
        return clamp(alpha, 0, 255) << 24 | (rgb & 0xffffff);
    }

    /**
     * Does nothing when field_1774 is null.
     */
    private void copyToClipboard(String value) {
        class_310 client = class_310.method_1551();
        if (client.field_1774 != null) {
            client.field_1774.method_1455(value);
        }
    }

    private class_5250 teamLabelComponent(String teamId) {
        return PrivateChatTextFormatter.parse(teamDisplayName(teamId), teamLabelStyle(teamId).method_10982(true));
    }

    private String teamDisplayName(String teamId) {
        return teamDisplayName(config.findTeam(teamId));
    }

    /**
     * A missing team shows the visible id of the active id; a blank display name falls back to the
     * cleaned team id.
     */
    private String teamDisplayName(PrivateChatClientConfig.TeamAccess team) {
        if (team == null) {
            return PrivateChatClientConfig.visibleTeamId(config.activeTeamId);
        }
        String displayName = cleanMessage(team.displayName, 48);
        return displayName.isBlank() ? cleanTeamId(team.teamId) : displayName;
    }

    private String teamLabelColor(String teamId) {
        PrivateChatClientConfig.TeamAccess team = config.findTeam(teamId);
        String color = team == null ? config.teamLabelColor : team.labelColor;
        return PrivateChatClientConfig.normalizeHexColor(color, config.teamLabelColor);
    }

    /**
     * Until the user picks a chat color, owners and moderators get role-specific defaults;
     * otherwise the configured color, or white if invalid.
     */
    private String messageColorForOutgoing() {
        if (!config.chatTextColorCustomized && activeTeamOwner()) {
            return "#ff5555";
        }
        if (!config.chatTextColorCustomized && activeTeamModerator()) {
            return "#a7b6ff";
        }
        return PrivateChatClientConfig.normalizeHexColor(config.chatTextColor, "#ffffff");
    }

    private class_2583 teamLabelStyle(String teamId) {
        String color = teamLabelColor(teamId);
        return class_2583.field_24360.method_36139(Integer.parseInt(color.substring(1), 16));
    }

    /**
     * Bold, using the team's notification color or its label color when that is invalid.
     */
    private class_2583 notificationStyle(PrivateChatClientConfig.TeamAccess team) {
        String color = team == null ? "#ffd166" : PrivateChatClientConfig.normalizeHexColor(team.notificationColor, teamLabelColor(team.identity()));
        return class_2583.field_24360.method_36139(Integer.parseInt(color.substring(1), 16)).method_10982(true);
    }

    private boolean isMuted(PrivateChatClientConfig.TeamAccess team) {
        return team != null && team.mutedUntil > System.currentTimeMillis();
    }

    @Environment(EnvType.CLIENT)
    record DisplayMember(String memberId, String displayName, boolean owner, String role, long joinedAt, long lastSeen) {
    }

    /**
     * Combines stored self aliases with the account name and display name for this check.
     */
    private boolean isMentionForCurrentUser(String message) {
        Set<String> aliases = new HashSet<>(selfMentionAliases);
        class_310 client = class_310.method_1551();
        if (client.method_1548() != null) {
            addMentionAlias(aliases, client.method_1548().method_1676());
        }
        addMentionAlias(aliases, senderName());
        return mentionsKnownAlias(message, aliases);
    }

    private boolean isKnownMention(String teamId, String message) {
        return mentionsKnownAlias(message, knownMentionAliases(teamId, List.of()));
    }

    /**
     * With no aliases, only everyone, all or here mentions match.
     */
    private boolean containsEveryoneMention(String message) {
        return mentionsKnownAlias(message, Set.of());
    }

    private boolean mentionsKnownAlias(String message, Set<String> aliases) {
        String plain = PrivateChatTextFormatter.stripCodes(message == null ? "" : message).toLowerCase(Locale.ROOT);
        var matcher = MENTION_PATTERN.matcher(plain);
        while (matcher.find()) {
            String mention = normalizeMentionAlias(matcher.group(1));
            if (isEveryoneMention(mention) || aliases.contains(mention)) {
                return true;
            }
        }
        for (String alias : aliases) {
            if (alias.contains(" ") && containsMentionPhrase(plain, alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges remembered team aliases with sender names from the given messages into a new set,
     * leaving stored aliases unchanged.
     */
    private Set<String> knownMentionAliases(String teamId, List<DecodedRelayMessage> decodedMessages) {
        Set<String> aliases = new HashSet<>();
        String key = cleanTeamId(teamId).toLowerCase(Locale.ROOT);
        Set<String> rememberedAliases = teamMentionAliases.get(key);
        if (rememberedAliases != null) {
            aliases.addAll(rememberedAliases);
        }
        for (DecodedRelayMessage decoded : decodedMessages) {
            if (decoded.message() != null) {
                addMentionAlias(aliases, decoded.message().sender());
            }
        }
        return aliases;
    }

    private Set<String> visibleMentionAliases(String teamId) {
        Set<String> aliases = knownMentionAliases(teamId, List.of());
        aliases.addAll(selfMentionAliases);
        class_310 client = class_310.method_1551();
        if (client.method_1548() != null) {
            addMentionAlias(aliases, client.method_1548().method_1676());
        }
        addMentionAlias(aliases, senderName());
        return aliases;
    }

    /**
     * Records the name for the team, and also as a self alias when the member id is the current
     * account's.
     */
    private void rememberMentionAliases(String teamId, String memberId, String rawName) {
        String key = cleanTeamId(teamId).toLowerCase(Locale.ROOT);
        Set<String> aliases = teamMentionAliases.computeIfAbsent(key, ignored -> ConcurrentHashMap.newKeySet());
        addMentionAlias(aliases, rawName);
        if (memberId != null && memberId.equals(memberId())) {
            addMentionAlias(selfMentionAliases, rawName);
        }
    }

    /**
     * Any relay failure is ignored, leaving aliases learned from messages.
     */
    private void refreshMentionAliases(String teamId, PrivateChatRelayClient clientForTeam) {
        try {
            for (PrivateChatRelayClient.MemberSummary member : clientForTeam.members()) {
                rememberMentionAliases(teamId, member.memberId(), member.displayName());
            }
        } catch (RuntimeException ignored) {
            // Member aliases are best-effort; message-name aliases still work.
        }
    }

    /**
     * Also stores a form without spaces: "Red Team" adds "red team" and "redteam". Everyone-style
     * names are never stored.
     */
    private void addMentionAlias(Set<String> aliases, String rawName) {
        String alias = normalizeMentionAlias(rawName);
        if (alias.isBlank() || isEveryoneMention(alias)) {
            return;
        }
        aliases.add(alias);
        String compactAlias = alias.replace(" ", "");
        if (!compactAlias.equals(alias)) {
            aliases.add(compactAlias);
        }
    }

    /**
     * Strips formatting codes, lowercases, collapses whitespace and removes leading '@'; results
     * shorter than 2 characters become blank.
     */
    private String normalizeMentionAlias(String rawName) {
        String alias = PrivateChatTextFormatter.stripCodes(rawName == null ? "" : rawName).trim().toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ");
        while (alias.startsWith("@")) {
            alias = alias.substring(1).trim();
        }
        return alias.length() < 2 ? "" : alias;
    }

    private boolean containsMentionPhrase(String plain, String alias) {
        String needle = "@" + alias;
        int index = plain.indexOf(needle);
        while (index >= 0) {
            int before = index - 1;
            int after = index + needle.length();
            boolean cleanBefore = before < 0 || !isMentionNameCharacter(plain.charAt(before));
            boolean cleanAfter = after >= plain.length() || !isMentionNameCharacter(plain.charAt(after));
            if (cleanBefore && cleanAfter) {
                return true;
            }
            index = plain.indexOf(needle, index + 1);
        }
        return false;
    }

    private boolean isMentionNameCharacter(char character) {
        return (character >= 'a' && character <= 'z') || (character >= '0' && character <= '9')
                || character == '_' || character == '.' || character == '\'' || character == '-';
    }

    private boolean isEveryoneMention(String mention) {
        return "everyone".equalsIgnoreCase(mention) || "all".equalsIgnoreCase(mention) || "here".equalsIgnoreCase(mention);
    }

    /**
     * Parsed as (team allows everyone mentions) or (confirmed owner) or (moderator role), since &&
     * binds tighter than ||.
     */
    private boolean canUseEveryoneMention(PrivateChatClientConfig.TeamAccess team) {
        return team != null && team.everyoneMentionsEnabled
                || isConfirmedOwner(team)
                || team != null && "moderator".equals(PrivateChatClientConfig.normalizeRole(team.role));
    }

    private String shortMemberId(String memberId) {
        String cleaned = memberId == null ? "" : memberId;
        return cleaned.length() <= 8 ? cleaned : cleaned.substring(0, 8);
    }

    /**
     * Reads page 1 with 50 messages. Each member keeps the first name found, and senders named
     * "Notice" after stripping codes are skipped; a history failure returns whatever was
     * collected.
     */
    private RecentMemberNames recentMemberNames(PrivateChatRelayClient clientForTeam) {
        Map<String, String> names = new HashMap<>();
        List<String> senders = new ArrayList<>();
        try {
            PrivateChatRelayClient.HistoryPage page = clientForTeam.history(1, 50);
            for (PrivateChatRelayClient.EncryptedMessage encryptedMessage : page.messages()) {
                String member = encryptedMessage.member();
                try {
                    PrivateChatRelayClient.PlainMessage message = clientForTeam.decrypt(encryptedMessage);
                    String sender = PrivateChatTextFormatter.stripCodes(message.sender()).trim();
                    if (sender.isBlank() || "Notice".equalsIgnoreCase(sender)) {
                        continue;
                    }
                    if (senders.stream().noneMatch(existing -> existing.equalsIgnoreCase(sender))) {
                        senders.add(sender);
                    }
                    if (member != null && !member.isBlank() && !names.containsKey(member)) {
                        names.put(member, sender);
                    }
                } catch (RuntimeException ignored) {
                    // One malformed historical packet should not hide the rest.
                }
            }
        } catch (RuntimeException ignored) {
            return new RecentMemberNames(names, senders);
        }
        return new RecentMemberNames(names, senders);
    }

    /**
     * A name equal to the member id or its first 8 characters is treated as unknown and returned
     * blank.
     */
    private String memberDisplayName(PrivateChatRelayClient.MemberSummary member, Map<String, String> historyNames) {
        String displayName = PrivateChatTextFormatter.stripCodes(member.displayName()).trim();
        if (displayName.isBlank() && historyNames != null) {
            displayName = historyNames.getOrDefault(member.memberId(), "").trim();
        }
        if (displayName.equals(shortMemberId(member.memberId())) || displayName.equals(member.memberId())) {
            return "";
        }
        return displayName;
    }

    private List<DisplayMember> displayMembers(List<PrivateChatRelayClient.MemberSummary> members, Map<String, String> historyNames) {
        List<DisplayMember> displayMembers = new ArrayList<>();
        if (members == null) {
            return displayMembers;
        }
        for (PrivateChatRelayClient.MemberSummary member : members) {
            String displayName = memberDisplayName(member, historyNames);
            if (displayName.isBlank()) {
                displayName = "Waiting for name sync";
            }
            displayMembers.add(new DisplayMember(member.memberId(), displayName, member.owner(), PrivateChatClientConfig.normalizeRole(member.role()), member.joinedAt(),
                    member.lastSeen()));
        }
        return displayMembers;
    }

    private String moderationName(PrivateChatRelayClient.ModerationResult result) {
        if (result == null) {
            return "member";
        }
        String displayName = PrivateChatTextFormatter.stripCodes(result.displayName()).trim();
        return displayName.isBlank() ? shortMemberId(result.member()) : displayName;
    }

    private String moderationName(PrivateChatRelayClient.RoleResult result) {
        if (result == null) {
            return "member";
        }
        String displayName = PrivateChatTextFormatter.stripCodes(result.displayName()).trim();
        return displayName.isBlank() ? shortMemberId(result.member()) : displayName;
    }

    private String transferName(PrivateChatRelayClient.TransferOwnerResult result) {
        if (result == null) {
            return "member";
        }
        String displayName = PrivateChatTextFormatter.stripCodes(result.displayName()).trim();
        return displayName.isBlank() ? shortMemberId(result.member()) : displayName;
    }

    /**
     * Announced only for promotions to moderator, not demotions.
     */
    private void announceModeratorRole(PrivateChatClientConfig.TeamAccess team, PrivateChatRelayClient.RoleResult result) {
        if (team == null || result == null || !"moderator".equals(PrivateChatClientConfig.normalizeRole(result.role()))) {
            return;
        }
        sendTeamEvent(team, moderationName(result) + " was given the moderator role by " + senderName() + ".", true);
    }

    String auditLine(PrivateChatRelayClient.AuditEntry entry) {
        return auditSummary(entry) + " - " + auditTimestamp(entry.at()) + " (" + ageText(entry.at()) + ")";
    }

    /**
     * Names prefer the display name, then a Discord id, then a short member id; unknown actions
     * print the raw action text.
     */
    String auditSummary(PrivateChatRelayClient.AuditEntry entry) {
        String action = entry.action() == null ? "" : entry.action();
        String actor = auditName(entry.actorDisplayName(), entry.actorMember());
        String target = auditName(entry.targetDisplayName(), entry.targetMember());
        String detail = entry.detail() == null || entry.detail().isBlank() ? "" : " - " + entry.detail();
        return switch (action) {
            case "join" -> target + " joined";
            case "leave" -> target + " left";
            case "kick" -> actor + " kicked " + target + detail;
            case "ban" -> actor + " banned " + target + detail;
            case "unban" -> actor + " unbanned " + target;
            case "invite_create" -> actor + " created invite" + detail;
            case "invite_delete" -> actor + " deleted invite" + detail;
            case "message_delete" -> auditMessageDeleteSummary(entry, actor);
            case "invite_redeem" -> "Invite redeemed" + detail;
            case "settings" -> actor + " changed settings" + detail;
            case "revoke" -> actor + " revoked sessions" + detail;
            case "discord_bind" -> actor + " bound Discord" + detail;
            case "discord_unbind" -> actor + " unbound Discord" + detail;
            case "discord_embeds" -> actor + " changed Discord embeds" + detail;
            case "role" -> actor + " changed " + target + " role to " + (entry.detail() == null || entry.detail().isBlank() ? "member" : entry.detail());
            default -> (action.isBlank() ? "Audit event" : action) + detail;
        };
    }

    String auditTimestamp(long timestamp) {
        if (timestamp <= 0L) {
            return "unknown time";
        }
        return AUDIT_TIME_FORMAT.format(Instant.ofEpochMilli(timestamp));
    }

    String auditActionLabel(PrivateChatRelayClient.AuditEntry entry) {
        String action = entry.action() == null ? "" : entry.action();
        return switch (action) {
            case "invite_create" -> "INVITE+";
            case "invite_delete" -> "INVITE-";
            case "message_delete" -> "MSG-";
            case "invite_redeem" -> "REDEEM";
            case "discord_bind" -> "D-BIND";
            case "discord_unbind" -> "D-UNB";
            case "discord_embeds" -> "EMBEDS";
            default -> action.isBlank() ? "AUDIT" : action.toUpperCase(Locale.ROOT);
        };
    }

    private String auditName(String displayName, String memberId) {
        String cleaned = PrivateChatTextFormatter.stripCodes(displayName == null ? "" : displayName).trim();
        if (!cleaned.isBlank()) {
            return cleaned;
        }
        if (memberId != null && memberId.startsWith("discord:")) {
            return "Discord " + memberId.substring("discord:".length());
        }
        String fallback = shortMemberId(memberId);
        return fallback.isBlank() ? "Unknown" : fallback;
    }

    /**
     * Builds a line like "owner deleted player1's retained message #42: \"preview\"", using "a"
     * when the target is unknown and taking the text from the entry or from the detail's
     * deleted-message marker.
     */
    private String auditMessageDeleteSummary(PrivateChatRelayClient.AuditEntry entry, String actor) {
        String target = (entry.targetMember() != null && !entry.targetMember().isBlank())
                || (entry.targetDisplayName() != null && !entry.targetDisplayName().isBlank())
                ? auditName(entry.targetDisplayName(), entry.targetMember())
                : "";
        String messageId = auditMessageId(entry.detail());
        String deletedMessage = entry.deletedMessage() != null && !entry.deletedMessage().isBlank()
                ? entry.deletedMessage()
                : auditDeletedMessage(entry.detail());
        String owner = target.isBlank() || "Unknown".equals(target) ? "a" : target + "'s";
        String summary = actor + " deleted " + owner + " retained message"
                + (messageId.isBlank() ? "" : " #" + messageId);
        if (!deletedMessage.isBlank()) {
            summary += ": \"" + auditShortPreview(deletedMessage, 96) + "\"";
        }
        return summary;
    }

    private String auditMessageId(String detail) {
        Matcher matcher = AUDIT_MESSAGE_ID_PATTERN.matcher(detail == null ? "" : detail);
        return matcher.find() ? matcher.group(1) : "";
    }

    private String auditDeletedMessage(String detail) {
        String raw = detail == null ? "" : detail;
        String marker = " | deleted message: ";
        int markerIndex = raw.indexOf(marker);
        return markerIndex >= 0 ? raw.substring(markerIndex + marker.length()).trim() : "";
    }

    /**
     * Text longer than the limit keeps limit minus 3 characters plus "...", so 96 gives 93
     * characters and an ellipsis.
     */
    private String auditShortPreview(String value, int maxLength) {
        String cleaned = PrivateChatTextFormatter.stripCodes(value == null ? "" : value).replace('\n', ' ').replace('\r', ' ')
                .trim();
        return cleaned.length() > maxLength ? cleaned.substring(0, Math.max(0, maxLength - 3)) + "..." : cleaned;
    }

    /**
     * Under 48 hours shows hours, so 47 hours is "47h ago" and 48 becomes "2d ago"; future times
     * clamp to "0s ago".
     */
    String ageText(long timestamp) {
        if (timestamp <= 0L) {
            return "unknown";
        }
        long seconds = Math.max(0L, (System.currentTimeMillis() - timestamp) / 1000L);
        if (seconds < 60L) {
            return seconds + "s ago";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + "m ago";
        }
        long hours = minutes / 60L;
        if (hours < 48L) {
            return hours + "h ago";
        }
        return (hours / 24L) + "d ago";
    }

    /**
     * Unlike cleanMessage this does not trim, so trailing spaces in a draft survive; capped at 512
     * characters.
     */
    private String cleanDraft(String draft) {
        String cleaned = draft == null ? "" : draft.replace('\n', ' ').replace('\r', ' ');
        return cleaned.length() > 512 ? cleaned.substring(0, 512) : cleaned;
    }

    /**
     * Anything under 20 seconds shows as online; beyond an hour it stays in hours with no day
     * unit.
     */
    private String lastSeenText(long lastSeen) {
        if (lastSeen <= 0L) {
            return "not seen yet";
        }
        long seconds = Math.max(0L, (System.currentTimeMillis() - lastSeen) / 1000L);
        if (seconds < 20L) {
            return "online";
        }
        if (seconds < 60L) {
            return seconds + "s ago";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + "m ago";
        }
        long hours = minutes / 60L;
        return hours + "h ago";
    }

    /**
     * Uses the same 20-second window as lastSeenText.
     */
    private boolean memberOnline(long lastSeen) {
        return lastSeen > 0L && System.currentTimeMillis() - lastSeen < 20000L;
    }

    /**
     * Output is silently dropped when field_1705 is null.
     */
    private void chat(class_2561 component) {
        class_310 client = class_310.method_1551();
        if (client.field_1705 != null) {
            client.field_1705.method_1743().method_1812(component);
        }
    }
}
