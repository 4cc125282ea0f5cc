package com.alrevo.client;
import com.alrevo.client.relay.PrivateChatRelayClient;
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
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_7225;

@Environment(EnvType.CLIENT)
public class PrivateChatClientManager {
	private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "TeamChat Relay");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, Long> nextPollByTeam = new ConcurrentHashMap<>();

	private PrivateChatClientConfig config = new PrivateChatClientConfig();
	private PrivateChatRelayClient relayClient;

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

	public int addPin(String message) {
		if (!isConfiguredForCurrentAccount()) {
			error("Join a team before pinning messages.");
			return 0;
		}

		String cleaned = cleanMessage(message, 1024);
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
					if (client.field_1755 instanceof PrivateChatConfigScreen) {
						client.method_1507(null);
					}
				}));
		return 1;
	}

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
					return clientForTeam.history(requestedPage, 8);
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

	private void send(String rawMessage) {
		String message = TeamChatEmoji.replaceShortcodes(cleanMessage(rawMessage, 1024));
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
		if (message.length() > 1024) {
			error("Message is too long after inserting the held item name.");
			return;
		}

		PrivateChatClientConfig.TeamAccess activeTeam = config.activeTeam();
		if (containsEveryoneMention(message) && !canUseEveryoneMention(activeTeam)) {
			error("@everyone, @here, and @all are owner/mod only in this chat.");
			return;
		}

		String teamId = activeTeam.identity();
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
		class_1799 heldItem = client.field_1724.method_6047();
		if (heldItem.method_7960()) {
			heldItem = client.field_1724.method_6079();
		}
		return TeamChatItemPreview.replaceTokens(message, heldItem, registryProvider(client));
	}

	private class_7225.class_7874 registryProvider(class_310 client) {
		return client == null || client.field_1687 == null ? null : client.field_1687.method_30349();
	}

}
