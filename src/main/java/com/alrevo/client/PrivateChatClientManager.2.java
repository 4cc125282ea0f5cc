package com.alrevo.client;

import com.mojang.brigadier.Command;
import com.alrevo.client.relay.PrivateChatRelayClient;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class PrivateChatClientManager {
	private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "TeamChat Relay");
		thread.setDaemon(true);
		return thread;
	});
	private final Set<String> pollInFlightTeams = ConcurrentHashMap.newKeySet();
	private final Map<String, Long> nextPollByTeam = new ConcurrentHashMap<>();
	private PrivateChatClientConfig config = new PrivateChatClientConfig();
	private long nextInactivePollAt = 0L;
	private long reactionGuardRestoreAt = 0L;
	private boolean reactionGuardShouldRestore = false;
	private int nextInactiveTeamIndex = 0;
	private int configScreenOpenDelayTicks = 0;
	private boolean teamChatInputSession = false;
	private boolean localTypingActive = false;
	private long lastTypingSentAt = 0L;
	private long lastTypingInputChangedAt = 0L;
	private String localTypingTeamId = "";
	private String lastTypingDraftSnapshot = "";

	private String cleanKeyBinding(String keyBinding) {
		return PrivateChatClientConfig.cleanKeyBinding(keyBinding);
	}
	public void tick(class_310 client) {
		handlePendingConfigScreen(client);
		trackDeath(client);
		handleReactionGuardExpiry();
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
		if (activeTeam != null && teamJoinedByCurrentAccount(activeTeam) && pollDue(activeTeam, now, config.pollMillis)) {
			pollTeam(activeTeam, true);
		}
		if (now >= nextInactivePollAt) {
			nextInactivePollAt = now + Math.max(3000L, config.pollMillis * 4L);
			pollNextInactiveTeam(now);
		}
	}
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
		if (config.teams.size() < 2) {
			return;
		}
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

	private void pollTeam(PrivateChatClientConfig.TeamAccess team, boolean renderMessages) {
		String teamId = team.identity();
		String key = teamId.toLowerCase(Locale.ROOT);
		if (!pollInFlightTeams.add(key)) {
			return;
		}
		PrivateChatRelayClient clientForTeam = clientForTeam(team);
		long afterMessageId = team.lastSeenMessageId;
		CompletableFuture.supplyAsync(() -> clientForTeam.poll(afterMessageId, memberId(), senderName()), worker)
			.whenComplete((messages, throwable) -> {
				pollInFlightTeams.remove(key);
				if (throwable != null) {
					reportRelayIssue("Poll failed: " + rootMessage(throwable));
					return;
				}
				class_310.method_1551().execute(() -> showIncoming(teamId, clientForTeam, messages, renderMessages));
			});
	}
	public void shutdown() {
		save();
		worker.shutdownNow();
	}
	public boolean shouldRedirectPlainChat() {
		return isConfiguredForCurrentAccount() && (teamChatInputSession || (config.teamChatMode && !reactionGuardActive()));
	}
	public void redirectPlainChat(String message) {
		clearActiveChatDraft();
		stopTeamChatTyping();
		send(message);
	}
	public int sendFromCommand(String message) {
		send(message);
		return Command.SINGLE_SUCCESS;
	}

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

	public int setup(String teamId, String teamSecret) {
		return setup("http://relay.teamchat.example:8787", teamId, teamSecret);
	}

	public int setup(String relayUrl, String teamId, String teamSecret) {
		config.relayUrl = relayUrl.trim();
		config.normalize();
		return joinTeam(teamId, teamSecret);
	}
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
		boolean joinedNewTeam = existingTeam == null || !teamJoinedByCurrentAccount(existingTeam);
		String previousSecret = existingTeam == null ? "" : existingTeam.teamSecret;
		PrivateChatClientConfig.TeamAccess team = config.upsertTeam(cleanedTeamId, cleanedSecret);
		joinedNewTeam = joinedNewTeam || config.teams.size() > previousTeamCount;
		if (existingTeam == null || !previousSecret.equals(cleanedSecret)) {
			team.lastSeenMessageId = 0L;
		}
		team.owner = false;
		config.normalize();
		rebuildRelayClient();
		save();
		registerTeamWithRelay(team, true, joinedNewTeam);
		info((existingTeam == null ? "Joined team " : "Updated team ") + team.teamId + ".");
		hint("Active team: " + team.teamId + ".");
		hint("Use /tc <message>. Use /tc with no message to toggle normal chat private.");
		return Command.SINGLE_SUCCESS;
	}
	public int setRelayUrl(String relayUrl) {
		config.relayUrl = relayUrl.trim();
		rebuildRelayClient();
		save();
		info("Relay endpoint updated.");
		return Command.SINGLE_SUCCESS;
	}
	public int setTeamId(String teamId) {
		return switchTeam(teamId);
	}

	public int switchTeam(String teamId) {
		String cleanedTeamId = cleanTeamId(teamId);
		PrivateChatClientConfig.TeamAccess team = resolveSavedTeam(cleanedTeamId, "switch");
		if (team == null) {
			return 0;
		}
		config.activeTeamId = team.identity();
		config.syncLegacyFields();
		rebuildRelayClient();
		int shownMissed = renderPendingInactiveMessages(team);
		team.unreadCount = 0;
		save();
		registerTeamWithRelay(team, false, false);
		pollTeam(team, true);
		info("Switched to team " + team.teamId + (shownMissed > 0 ? " and showed " + shownMissed + " missed message" + (shownMissed == 1 ? "" : "s") : "") + ".");
		showSwitchPopup(team);
		return Command.SINGLE_SUCCESS;
	}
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
	public String activeChatDraft() {
		if (!shouldUseTeamChatDraft()) {
			return "";
		}
		PrivateChatClientConfig.TeamAccess team = config.activeTeam();
		return team == null || team.chatDraft == null ? "" : team.chatDraft;
	}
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
	public void clearActiveChatDraft() {
		PrivateChatClientConfig.TeamAccess team = config.activeTeam();
		if (team == null || team.chatDraft == null || team.chatDraft.isBlank()) {
			return;
		}
		team.chatDraft = "";
		save();
	}
	public boolean beginTeamChatInputSession() {
		if (!isConfiguredForCurrentAccount()) {
			error("First setup: /tc <teamId> <secret>");
			return false;
		}
		teamChatInputSession = true;
		return true;
	}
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
		if (!teamChatInputActive() || activeTeam == null || !teamJoinedByCurrentAccount(activeTeam) || input.trim().isBlank() || input.trim().startsWith("/")) {
			stopTeamChatTyping();
			return;
		}
		if (!input.equals(lastTypingDraftSnapshot)) {
			lastTypingDraftSnapshot = input;
			lastTypingInputChangedAt = now;
		} else if (lastTypingInputChangedAt <= 0L) {
			return;
		}
		if (lastTypingInputChangedAt > 0L && now - lastTypingInputChangedAt > 4000L) {
			stopTeamChatTyping(false);
			return;
		}
		String teamId = activeTeam.identity();
		if (localTypingActive && !localTypingTeamId.equalsIgnoreCase(teamId)) {
			stopTeamChatTyping();
		}
		if (localTypingActive && now - lastTypingSentAt < 2500L) {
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
	public void primeTeamChatTypingDraft(String draft) {
		lastTypingDraftSnapshot = draft == null ? "" : draft;
		lastTypingInputChangedAt = 0L;
	}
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
	public int setRelayToken(String relayToken) {
		config.relayToken = relayToken.trim();
		rebuildRelayClient();
		save();
		info(config.relayToken.isBlank() ? "Relay token cleared." : "Relay token saved.");
		return Command.SINGLE_SUCCESS;
	}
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

	public int setTeamChatMode(boolean enabled) {
		if (enabled && !isConfiguredForCurrentAccount()) {
			error("First setup: /tc <teamId> <secret>");
			return 0;
		}
		clearReactionGuardPause();
		config.teamChatMode = enabled;
		if (!enabled) {
			teamChatInputSession = false;
		}
		save();
		info(enabled ? "Team chat mode is on. Normal chat is private." : "Team chat mode is off. Normal chat is public.");
		return Command.SINGLE_SUCCESS;
	}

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

	private boolean reactionGuardActive(long now) {
		return config.reactionGuardEnabled && reactionGuardRestoreAt > now;
	}

	private void clearReactionGuardPause() {
		reactionGuardRestoreAt = 0L;
		reactionGuardShouldRestore = false;
	}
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
	public int openConfigScreen() {
		if (!isConfiguredForCurrentAccount()) {
			error("Join a chat before opening TeamChat config. Use /tc <teamId> <secret>.");
			return 0;
		}
		configScreenOpenDelayTicks = 2;
		info("Opening TeamChat config.");
		return Command.SINGLE_SUCCESS;
	}
}
