package com.alrevo.client;
import com.alrevo.client.relay.PrivateChatRelayClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Client-side manager for the team chat relay client. */
@Environment(EnvType.CLIENT)
public class PrivateChatClientManager {
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "TeamChat Relay");
        thread.setDaemon(true);
        return thread;
    });
    private PrivateChatClientConfig config = new PrivateChatClientConfig();
    private boolean teamChatInputSession = false;
    private String lastScopedMemberId = "";

    @Environment(EnvType.CLIENT)
    record TeamSummary(String teamId, String identity, String shortIdentity, String displayName, boolean active, boolean configured, boolean owner, boolean invitesEnabled, int memberCount, int unreadCount, String color, long lastSeenMessageId) {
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
            String error) {
        static TeamSettingsSnapshot error(String error) {
            return new TeamSettingsSnapshot("", "", "", false, true, true, false, 0, false, "", error);
        }
    }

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

        syncDiscordProfile(!previousDisplayName.equals(configuredDisplayName())
                || !previousDiscordNameColor.equalsIgnoreCase(config.discordNameColor)
                || !previousDiscordEmbedColor.equalsIgnoreCase(config.discordEmbedColor));
        return 1;
    }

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

    private boolean isConfiguredForCurrentAccount() {
        refreshCurrentAccountScope();
        return config.isConfigured();
    }

    private boolean refreshCurrentAccountScope() {
        String beforeMember = PrivateChatClientConfig.cleanMemberId(config.memberId);
        String currentMember = memberId();
        if (currentMember.isBlank()) {
            return false;
        }

        boolean changed = !beforeMember.equalsIgnoreCase(currentMember)
                || !lastScopedMemberId.equalsIgnoreCase(currentMember);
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
        return team == null || team.discordEmbedsEnabled;
    }

    boolean activeTeamEveryoneMentionsEnabled() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team != null && team.everyoneMentionsEnabled;
    }

    boolean canCreateInviteFromActiveTeam() {
        return activeTeamOwner() || activeTeamModerator() || activeTeamInvitesEnabled();
    }

    boolean activeTeamModerator() {
        PrivateChatClientConfig.TeamAccess team = config.activeTeam();
        return team != null && "moderator".equals(PrivateChatClientConfig.normalizeRole(team.role));
    }

    boolean inviteCreatedByMe(PrivateChatRelayClient.InviteSummary invite) {
        return invite != null
                && invite.createdBy() != null
                && !invite.createdBy().isBlank()
                && invite.createdBy().equalsIgnoreCase(memberId());
    }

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

    void loadHistoryForScreen(int page, Consumer<HistoryScreenResult> callback) {
        if (!isConfiguredForCurrentAccount()) {
            callback.accept(HistoryScreenResult.error("Join a team before loading history."));
            return;
        }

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

    private String auditDeletedMessagePreview(String message) {
        String cleaned = message == null
                ? ""
                : message.replace("\r\n", "\n").replace('\r', '\n').trim();
        return cleaned;
    }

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

    @Environment(EnvType.CLIENT)
    private record DecodedRelayMessage(
            PrivateChatRelayClient.EncryptedMessage encryptedMessage,
            PrivateChatRelayClient.PlainMessage message,
            class_2561 error) {
    }
}
