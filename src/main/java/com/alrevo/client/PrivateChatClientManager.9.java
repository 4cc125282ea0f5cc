package com.alrevo.client;
import com.alrevo.client.relay.PrivateChatRelayClient;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class PrivateChatClientManager {
	private static final DateTimeFormatter AUDIT_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", Locale.ROOT)
			.withZone(ZoneId.systemDefault());

	private static final Pattern MENTION_PATTERN =
			Pattern.compile("(?i)(?<![A-Za-z0-9_])@([A-Za-z0-9_.'-]{2,48}|all|everyone)");

	private static final Pattern AUDIT_MESSAGE_ID_PATTERN =
			Pattern.compile("message #(\\d+)");

	@Environment(EnvType.CLIENT)
	record InviteScreenResult(List<PrivateChatRelayClient.InviteSummary> invites, String status, String error) {
		static InviteScreenResult error(String error) {
			return new InviteScreenResult(List.of(), "", error);
		}
	}

	@Environment(EnvType.CLIENT)
	record DisplayMember(String memberId, String displayName, boolean owner, String role, long joinedAt, long lastSeen) {
	}

	@Environment(EnvType.CLIENT)
	record ModerationScreenResult(List<DisplayMember> members, List<PrivateChatRelayClient.BanSummary> bans,
			List<PrivateChatRelayClient.AuditEntry> audit, String status, String error) {
		static ModerationScreenResult error(String error) {
			return new ModerationScreenResult(List.of(), List.of(), List.of(), "", error);
		}
	}

	@Environment(EnvType.CLIENT)
	record FormattedTextValidation(boolean ok, String message, String cleaned, int plainLength, int rawLength) {
		static FormattedTextValidation error(String message, String cleaned) {
			String safeCleaned = cleaned == null ? "" : cleaned;
			return new FormattedTextValidation(false, message, safeCleaned, PrivateChatTextFormatter.stripCodes(safeCleaned).length(), safeCleaned.length());
		}
	}

	@Environment(EnvType.CLIENT)
	private record MemberListData(List<PrivateChatRelayClient.MemberSummary> members, Map<String, String> historyNames,
			List<String> recentSenders) {
	}

	@Environment(EnvType.CLIENT)
	private record RecentMemberNames(Map<String, String> byMember, List<String> senders) {
	}

	@Environment(EnvType.CLIENT)
	private record ModerationData(List<PrivateChatRelayClient.MemberSummary> members, List<PrivateChatRelayClient.BanSummary> bans,
			List<PrivateChatRelayClient.AuditEntry> audit, Map<String, String> historyNames) {
	}

	private final Set<String> selfMentionAliases = ConcurrentHashMap.newKeySet();

	private final Map<String, Set<String>> teamMentionAliases = new ConcurrentHashMap<>();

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

	private void rememberMentionAliases(String teamId, String memberId, String rawName) {
		String key = cleanTeamId(teamId).toLowerCase(Locale.ROOT);
		Set<String> aliases = teamMentionAliases.computeIfAbsent(key, ignored -> ConcurrentHashMap.newKeySet());
		addMentionAlias(aliases, rawName);
		if (memberId != null && memberId.equals(memberId())) {
			addMentionAlias(selfMentionAliases, rawName);
		}
	}

	private void refreshMentionAliases(String teamId, PrivateChatRelayClient clientForTeam) {
		try {
			for (PrivateChatRelayClient.MemberSummary member : clientForTeam.members()) {
				rememberMentionAliases(teamId, member.memberId(), member.displayName());
			}
		} catch (RuntimeException ignored) {
			// Member aliases are best-effort; message-name aliases still work.
		}
	}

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

	private boolean canUseEveryoneMention(PrivateChatClientConfig.TeamAccess team) {
		return team != null && team.everyoneMentionsEnabled
				|| isConfirmedOwner(team)
				|| team != null && "moderator".equals(PrivateChatClientConfig.normalizeRole(team.role));
	}

	private String shortMemberId(String memberId) {
		String cleaned = memberId == null ? "" : memberId;
		return cleaned.length() <= 8 ? cleaned : cleaned.substring(0, 8);
	}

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

	private void announceModeratorRole(PrivateChatClientConfig.TeamAccess team, PrivateChatRelayClient.RoleResult result) {
		if (team == null || result == null || !"moderator".equals(PrivateChatClientConfig.normalizeRole(result.role()))) {
			return;
		}
		sendTeamEvent(team, moderationName(result) + " was given the moderator role by " + senderName() + ".", true);
	}

	String auditLine(PrivateChatRelayClient.AuditEntry entry) {
		return auditSummary(entry) + " - " + auditTimestamp(entry.at()) + " (" + ageText(entry.at()) + ")";
	}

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

	private String auditShortPreview(String value, int maxLength) {
		String cleaned = PrivateChatTextFormatter.stripCodes(value == null ? "" : value).replace('\n', ' ').replace('\r', ' ')
				.trim();
		return cleaned.length() > maxLength ? cleaned.substring(0, Math.max(0, maxLength - 3)) + "..." : cleaned;
	}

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

	private String cleanDraft(String draft) {
		String cleaned = draft == null ? "" : draft.replace('\n', ' ').replace('\r', ' ');
		return cleaned.length() > 512 ? cleaned.substring(0, 512) : cleaned;
	}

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

	private boolean memberOnline(long lastSeen) {
		return lastSeen > 0L && System.currentTimeMillis() - lastSeen < 20000L;
	}

	private void chat(class_2561 component) {
		class_310 client = class_310.method_1551();
		if (client.field_1705 != null) {
			client.field_1705.method_1743().method_1812(component);
		}
	}

	@Environment(EnvType.CLIENT)
	record TeamSummary(String teamId, String identity, String shortIdentity, String displayName, boolean active, boolean configured, boolean owner,
			boolean invitesEnabled, int memberCount, int unreadCount, String color, long lastSeenMessageId) {
	}

	@Environment(EnvType.CLIENT)
	record HistoryScreenEntry(long messageId, class_2561 component, List<TeamChatItemPreview.Reference> itemReferences) {
		HistoryScreenEntry(long messageId, class_2561 component) {
			this(messageId, component, List.of());
		}

		HistoryScreenEntry {
			itemReferences = itemReferences == null ? List.of() : List.copyOf(itemReferences);
		}
	}

	@Environment(EnvType.CLIENT)
	record TypingPresence(String member, String displayName, long expiresAt) {
	}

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

	@Environment(EnvType.CLIENT)
	record TeamSettingsSnapshot(String teamId, String relayDisplayName, String displayName, boolean owner, boolean invitesEnabled,
			boolean discordEmbedsEnabled, boolean everyoneMentionsEnabled, int memberCount, boolean secretSet, String status, String error) {
		static TeamSettingsSnapshot error(String error) {
			return new TeamSettingsSnapshot("", "", "", false, true, true, false, 0, false, "", error);
		}
	}

	@Environment(EnvType.CLIENT)
	private record DeleteAttempt(boolean owner, PrivateChatRelayClient.TeamSettings settings, PrivateChatRelayClient.TeamDeleteResult deleteResult) {
		private static DeleteAttempt notOwner(PrivateChatRelayClient.TeamSettings settings) {
			return new DeleteAttempt(false, settings, null);
		}

		private static DeleteAttempt deleted(PrivateChatRelayClient.TeamSettings settings, PrivateChatRelayClient.TeamDeleteResult deleteResult) {
			return new DeleteAttempt(true, settings, deleteResult);
		}
	}

	@Environment(EnvType.CLIENT)
	private record DecodedRelayMessage(PrivateChatRelayClient.EncryptedMessage encryptedMessage, PrivateChatRelayClient.PlainMessage message, class_2561 error) {
	}
}
