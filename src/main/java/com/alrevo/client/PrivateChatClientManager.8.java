package com.alrevo.client;
import com.alrevo.client.relay.PrivateChatRelayClient;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
public class PrivateChatClientManager {
	private static final Set<String> DEVELOPER_NAMES = Set.of("exampledev", "exampledev2");

	private final Map<String, Long> nextPollByTeam = new ConcurrentHashMap<>();
	private final Set<String> displayedMessageKeys = new HashSet<>();
	private final String clientId = UUID.randomUUID().toString();

	private PrivateChatClientConfig config = new PrivateChatClientConfig();
	private PrivateChatRelayClient relayClient;

	private long lastStatusAt = 0L;
	private String switchPopupTeamId = "";
	private long switchPopupStartedAt = 0L;
	private long switchPopupUntil = 0L;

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

	private void applyTeamSettings(PrivateChatClientConfig.TeamAccess team, PrivateChatRelayClient.TeamSettings settings) {
		if (team == null || settings == null) {
			return;
		}

		team.owner = settings.owner();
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

	private boolean isConfirmedOwner(PrivateChatClientConfig.TeamAccess team) {
		return team != null && hasOwnerToken(team) && (team.owner || PrivateChatClientConfig.cleanMemberId(team.ownerMemberId).equalsIgnoreCase(memberId()));
	}

	private boolean hasOwnerToken(PrivateChatClientConfig.TeamAccess team) {
		return !ownerTokenForCurrentAccount(team).isBlank();
	}

	private String ownerTokenForCurrentAccount(PrivateChatClientConfig.TeamAccess team) {
		if (team == null || team.ownerToken == null || team.ownerToken.isBlank()) {
			return "";
		}
		String ownerMember = PrivateChatClientConfig.cleanMemberId(team.ownerMemberId);
		String currentMember = memberId();
		return ownerMember.isBlank() || ownerMember.equalsIgnoreCase(currentMember) ? team.ownerToken : "";
	}

	private void clearUnconfirmedOwners() {
		for (PrivateChatClientConfig.TeamAccess team : config.teams) {
			if (team != null) {
				team.owner = false;
			}
		}
	}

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

	private class_5250 formatMessage(String teamId, PrivateChatRelayClient.PlainMessage message, boolean discordOrigin, boolean mention) {
		class_2583 senderStyle = PrivateChatTextFormatter.style(class_124.field_1080);
		class_2583 messageStyle = messageTextStyle(message.messageColor());
		String marker = config.discordMarker == null ? "[D]" : config.discordMarker;

		class_5250 messageComponent = mention
			? PrivateChatTextFormatter.parseMentions(message.message(), messageStyle, visibleMentionAliases(teamId), 0xffd166, message.itemReferences())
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

	private String messageKey(String teamId, long id, String nonce) {
		return cleanTeamId(teamId) + ":" + id + ":" + (nonce == null ? "" : nonce);
	}

	public boolean isDeveloper() {
		class_310 client = class_310.method_1551();
		if (client.method_1548() == null) {
			return false;
		}
		return DEVELOPER_NAMES.contains(client.method_1548().method_1676().toLowerCase(Locale.ROOT));
	}

	private void reportRelayIssue(String message) {
		long now = System.currentTimeMillis();
		if (now - lastStatusAt < 10_000L) {
			return;
		}
		lastStatusAt = now;
		class_310.method_1551().execute(() -> error(message));
	}

	private void rebuildRelayClient() {
		config.normalize();
		PrivateChatClientConfig.TeamAccess team = config.activeTeam();
		boolean joined = teamJoinedByCurrentAccount(team);
		String teamId = joined ? team.identity() : "team";
		String teamSecret = joined ? team.teamSecret : "";
		relayClient = new PrivateChatRelayClient(config.relayUrl, config.relayToken, teamId, teamSecret, clientId);
		nextPollByTeam.clear();
	}

	private PrivateChatRelayClient clientForTeam(PrivateChatClientConfig.TeamAccess team) {
		return new PrivateChatRelayClient(config.relayUrl, config.relayToken, team.identity(), team.teamSecret, clientId);
	}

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

	private String minecraftMemberUuidPart(String memberId) {
		String cleaned = PrivateChatClientConfig.cleanMemberId(memberId).toLowerCase(Locale.ROOT);
		if (!cleaned.startsWith("mc:")) {
			return "";
		}
		String rest = cleaned.substring("mc:".length());
		int separator = rest.indexOf(':');
		return separator >= 0 ? rest.substring(0, separator) : rest;
	}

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

	private void setAccountDisplayName(String displayName) {
		String cleaned = cleanMessage(displayName, 512);
		accountProfile().displayName = cleaned;
		config.displayName = cleaned;
		config.legacyDisplayNameMigrated = true;
	}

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
			profile.displayName = cleanMessage(config.displayName, 512);
		}
		config.legacyDisplayNameMigrated = true;
	}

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

	private void error(String message) {
		chat(prefix(class_124.field_1075).method_10852(class_2561.method_43470(message).method_27692(class_124.field_1061)));
	}

	private class_5250 prefix(class_124 color) {
		return class_2561.method_43470("[TeamChat] ").method_27692(class_124.field_1075);
	}

	private void showSwitchPopup(PrivateChatClientConfig.TeamAccess team) {
		long now = System.currentTimeMillis();
		switchPopupTeamId = team == null ? config.activeTeamId : team.identity();
		switchPopupStartedAt = now;
		switchPopupUntil = now + 1800L;
	}

	private int argb(int alpha, int rgb) {
		return clamp(alpha, 0, 255) << 24 | (rgb & 0xffffff);
	}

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

	private class_2583 notificationStyle(PrivateChatClientConfig.TeamAccess team) {
		String color = team == null ? "#ffd166" : PrivateChatClientConfig.normalizeHexColor(team.notificationColor, teamLabelColor(team.identity()));
		return class_2583.field_24360.method_36139(Integer.parseInt(color.substring(1), 16)).method_10982(true);
	}

	private boolean isMuted(PrivateChatClientConfig.TeamAccess team) {
		return team != null && team.mutedUntil > System.currentTimeMillis();
	}

}
