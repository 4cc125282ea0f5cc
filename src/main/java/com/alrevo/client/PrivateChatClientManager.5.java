package com.alrevo.client;
import com.alrevo.client.relay.PrivateChatRelayClient;
import java.util.ArrayList;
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
import net.minecraft.class_332;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
public class PrivateChatClientManager {
	private static final Map<String, List<String>> HELP_TOPICS = createHelpTopics();
	private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "TeamChat Relay");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, Map<String, TypingPresence>> typingByTeam = new ConcurrentHashMap<>();
	private PrivateChatClientConfig config = new PrivateChatClientConfig();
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
		float textScale = 0.85F;
		int preferredBoxWidth = (int) Math.ceil(textWidth * textScale) + 10;
		if (preferredBoxWidth > maxBoxWidth && textWidth > 0) {
			textScale = Math.max(0.68F, (maxBoxWidth - 10) / (float) textWidth);
		}

		int scaledTextWidth = (int) Math.ceil(textWidth * textScale);
		int scaledTextHeight = (int) Math.ceil(client.field_1772.field_2000 * textScale);
		int boxWidth = scaledTextWidth + 10;
		int boxHeight = scaledTextHeight + 8;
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
	private class_5250 typingNameComponent(TypingPresence presence) {
		String displayName = presence == null || presence.displayName() == null ? "" : presence.displayName();
		String plainName = PrivateChatTextFormatter.stripCodes(displayName).trim();
		return PrivateChatTextFormatter.parse(plainName.isBlank() ? "Teammate" : displayName, PrivateChatTextFormatter.style(class_124.field_1080));
	}
	private int typingCrowdColor(int typingCount) {
		if (typingCount > 8) {
			return 0xFFFF5555;
		}
		if (typingCount >= 6) {
			return 0xFFFFAA00;
		}
		return 0xFF55FF55;
	}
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
	public int setDiscordMarker(String marker) {
		String cleaned = cleanMessage(marker, 8);
		config.discordMarker = cleaned;
		config.normalize();
		save();
		info(cleaned.isBlank() ? "Discord marker hidden." : "Discord marker set to " + cleaned + ".");
		return 1;
	}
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
	record TypingPresence(String member, String displayName, long expiresAt) {
	}
	@Environment(EnvType.CLIENT)
	private record MemberListData(
			java.util.List<PrivateChatRelayClient.MemberSummary> members,
			Map<String, String> historyNames,
			java.util.List<String> recentSenders
	) {
	}
	@Environment(EnvType.CLIENT)
	private record RecentMemberNames(Map<String, String> byMember, java.util.List<String> senders) {
	}
}
