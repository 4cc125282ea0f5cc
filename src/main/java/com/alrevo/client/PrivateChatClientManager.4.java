package com.alrevo.client;
import com.alrevo.client.relay.PrivateChatRelayClient;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5250;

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

    private String switchPopupTeamId = "";
    private long switchPopupStartedAt = 0L;
    private long switchPopupUntil = 0L;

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

    FormattedTextValidation validateFormattedText(String text) {
        String cleaned = cleanMessageWithoutLimit(text);
        if (cleaned.isBlank()) {
            return FormattedTextValidation.error("Generated text is empty.", cleaned);
        }
        String plain = PrivateChatTextFormatter.stripCodes(cleaned);
        if (plain.length() > 256) {
            return FormattedTextValidation.error(
                    "Message is " + plain.length() + "/256 characters. Shorten the RGB text.",
                    cleaned
            );
        }
        if (cleaned.length() > 1024) {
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

    public int sendCoords() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            error("Join a world before sharing coordinates.");
            return 0;
        }
        send(currentLocation("Coords", client));
        return 1;
    }

    public int sendDeath() {
        if (config.lastDeathLocation.isBlank()) {
            error("No death location saved yet.");
            return 0;
        }
        send(config.lastDeathLocation);
        return 1;
    }

    public int createInvite() {
        return createInvite(1, 1440);
    }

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
        PrivateChatRelayClient clientForVerify = relayClient;
        CompletableFuture.supplyAsync(() -> clientForVerify.updateDiscordProfile(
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

    public int reconnect() {
        rebuildRelayClient();
        nextPollByTeam.clear();
        info("Relay client refreshed.");
        return 1;
    }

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
        float fadeIn = Math.min(1.0f, age / 220.0f);
        float fadeOut = Math.min(1.0f, remaining / 220.0f);
        int alpha = clamp((int) (Math.min(fadeIn, fadeOut) * 235.0f), 0, 235);
        if (alpha <= 0) {
            return;
        }

        class_5250 label = class_2561.method_43470("Switched to ").method_27692(class_124.field_1068).method_10852(teamLabelComponent(switchPopupTeamId));
        int labelWidth = client.field_1772.method_27525(label);
        int width = labelWidth + 24;
        int x = (graphics.method_51421() - width) / 2;
        int y = 24;

        graphics.method_25294(x, y, x + width, y + 20, argb(alpha, 0x101820));
        graphics.method_25294(x, y, x + width, y + 1, argb((int) (alpha * 0.8f), 0x5FE2C5));
        graphics.method_25294(x, y + 19, x + width, y + 20, argb((int) (alpha * 0.45f), 0x9863E7));
        graphics.method_51439(client.field_1772, label, x + 12, y + 6, argb(alpha, 0xFFFFFF), false);
    }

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
    private record RecentMemberNames(Map<String, String> byMember, List<String> senders) {}

    @Environment(EnvType.CLIENT)
    private record ModerationData(List<PrivateChatRelayClient.MemberSummary> members, List<PrivateChatRelayClient.BanSummary> bans,
                                  List<PrivateChatRelayClient.AuditEntry> audit, Map<String, String> historyNames) {}
}
