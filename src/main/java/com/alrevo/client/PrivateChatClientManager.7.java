package com.alrevo.client;
import com.alrevo.client.relay.PrivateChatRelayClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

@Environment(EnvType.CLIENT)
public class PrivateChatClientManager {
	private static final int MAX_MESSAGE_LENGTH = 1024;

	private static final long TYPING_PRESENCE_DURATION_MILLIS = 6500L;
	private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "TeamChat Relay");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, Long> nextPollByTeam = new ConcurrentHashMap<>();
	private final Set<String> displayedMessageKeys = new HashSet<>();
	private final Map<String, List<PrivateChatRelayClient.EncryptedMessage>> pendingInactiveMessages = new HashMap<>();
	private final Map<String, Map<String, TypingPresence>> typingByTeam = new ConcurrentHashMap<>();

	private PrivateChatClientConfig config = new PrivateChatClientConfig();

	private long lastDecryptWarningAt = 0;

	private int configScreenOpenDelayTicks = 0;

	private boolean wasDead = false;
	@Environment(EnvType.CLIENT)
	record TypingPresence(String member, String displayName, long expiresAt) {
	}
	// Either a decrypted message or the error line shown in its place.
	@Environment(EnvType.CLIENT)
	private record DecodedRelayMessage(
		PrivateChatRelayClient.EncryptedMessage encryptedMessage,
		PrivateChatRelayClient.PlainMessage message,
		class_2561 error
	) {
	}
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

		long newestSeen = pollResult.cursorReset() ? 0 : team.lastSeenMessageId;
		if (pollResult.cursorReset()) {
			hint("Relay cursor refreshed for " + cleanTeamId(teamId) + " after a relay restart.");
		}

		int newUnread = 0;

		for (PrivateChatRelayClient.EncryptedMessage encryptedMessage : pollResult.messages()) {
			newestSeen = Math.max(newestSeen, encryptedMessage.id());

			if (displayedMessageKeys.contains(messageKey(teamId, encryptedMessage.id(), encryptedMessage.nonce()))) {
				continue;
			}

			String updateNoticeKey = updateNoticeKey(encryptedMessage);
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
				if (queuePendingInactiveMessage(teamId, encryptedMessage)) {
					newUnread++;
				}
				continue;
			}

			try {
				PrivateChatRelayClient.PlainMessage message = clientForTeam.decrypt(encryptedMessage);
				rememberModUpdateNotice(updateNoticeKey);
				rememberMentionAliases(teamId, encryptedMessage.member(), message.sender());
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

		if (renderMessages) {
			team.unreadCount = 0;
		} else if (newUnread > 0) {
			team.unreadCount += newUnread;
			notifyUnread(team, newUnread);
		}

		if (pollResult.cursorReset() || newestSeen > team.lastSeenMessageId) {
			team.lastSeenMessageId = newestSeen;
			config.syncLegacyFields();
			save();
		}
	}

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
				String displayName = cleanMessage(summary.displayName(), 512);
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

	private void registerTeamWithRelay(PrivateChatClientConfig.TeamAccess team, boolean announceOwner, boolean announceJoin) {

		PrivateChatRelayClient clientForTeam = clientForTeam(team);
		CompletableFuture.supplyAsync(
			() -> clientForTeam.joinTeam(memberId(), ownerTokenForCurrentAccount(team), senderName(), legacyMemberIdForMigration(team)),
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
					error("Join failed: " + message);
				}
				return;
			}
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

	private void warnDecryptFailed(String teamId) {
		long now = System.currentTimeMillis();
		if (now - lastDecryptWarningAt < 10_000) return;

		lastDecryptWarningAt = now;
		hint("Skipped a " + teamDisplayName(teamId) + " message that could not be decrypted. Check the team secret and Discord /tcbind.");
	}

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

	private void handlePendingConfigScreen(class_310 client) {
		if (configScreenOpenDelayTicks <= 0) return;

		configScreenOpenDelayTicks--;
		if (configScreenOpenDelayTicks > 0) return;

		if (!(client.field_1755 instanceof PrivateChatConfigScreen)) {
			client.method_1507(new PrivateChatConfigScreen(this, null));
		}
	}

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

	private String currentLocation(String label, class_310 client) {
		class_2338 pos = client.field_1724.method_24515();
		String dimension = client.field_1687.method_27983().method_29177().toString();
		return label + ": " + dimension
			+ " x=" + pos.method_10263()
			+ " y=" + pos.method_10264()
			+ " z=" + pos.method_10260();
	}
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
		while (pending.size() > 100) {
			pending.remove(0);
		}

		return true;
	}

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

	private boolean seenModUpdateNotice(String key) {
		String cleaned = PrivateChatClientConfig.cleanUpdateNoticeKey(key);

		return !cleaned.isBlank()
			&& config.seenModUpdateNotices.stream()
			.anyMatch(saved -> saved.equalsIgnoreCase(cleaned));
	}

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

	private void renderHistory(String teamId, PrivateChatRelayClient clientForTeam, PrivateChatRelayClient.HistoryPage page) {
		int totalPages = page.total() == 0 ? 1 : (int) Math.ceil((double) page.total() / (double) page.limit());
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
}
