package com.alrevo.client;

import com.alrevo.client.relay.PrivateChatRelayClient;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class PrivateChatConfigScreen extends class_437 {
    private final PrivateChatClientManager manager;
    private Tab tab = Tab.GENERAL;
    private class_342 reactionGuardSecondsBox;
    private class_342 chatNameBox;
    private class_342 newSecretBox;
    private final List<GeneralColorSwatch> generalColorSwatches = new ArrayList<>();
    private final List<ReactionTriggerBox> reactionTriggerBoxes = new ArrayList<>();
    private boolean reactionGuardEnabled;
    private boolean adminInvitesEnabled;
    private boolean adminDiscordEmbedsEnabled;
    private boolean adminEveryoneMentionsEnabled;
    private boolean adminLoading;
    private boolean adminLoaded;
    private String adminStatus = "Owner settings load when this tab opens.";
    private String reactionGuardSecondsValue;
    private List<String> reactionTriggers = new ArrayList<>();
    private String adminChatNameValue;
    private String adminNewSecretValue = "";
    private int rgbPreviewScroll;
    private int teamScroll;
    private int adminInviteScroll;
    private int adminMemberScroll;
    private int adminBanScroll;
    private int adminAuditScroll;
    private String selectedInviteCode = "";
    private String selectedMemberId = "";
    private String selectedBanMemberId = "";
    private boolean adminInvitesLoading;
    private boolean adminInvitesLoaded;
    private boolean adminModerationLoading;
    private boolean adminModerationLoaded;
    private String adminInviteStatus = "Invites load when this tab opens.";
    private String adminModerationStatus = "Moderation loads when this tab opens.";
    private List<PrivateChatRelayClient.InviteSummary> adminInvites = List.of();
    private List<PrivateChatClientManager.DisplayMember> adminMembers = List.of();
    private List<PrivateChatRelayClient.BanSummary> adminBans = List.of();
    private List<PrivateChatRelayClient.AuditEntry> adminAudit = List.of();
    private int historyScroll;
    private int historyPage = 1;
    private int historyTotalPages = 1;
    private int historyTotalMessages;
    private boolean historyLoading;
    private String historyStatus = "No history loaded.";
    private String historyTeamId = "";
    private List<PrivateChatClientManager.HistoryScreenEntry> historyEntries = List.of();
    private long deletingHistoryMessageId;
    private int reactionTriggerScroll;

    @Environment(EnvType.CLIENT)
    private enum Tab {
        GENERAL("General"),
        TEAMS("Chats"),
        RGB("RGB"),
        GUARD("Guard"),
        HISTORY("History"),
        ADMIN("Admin");

        private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    private void buildReactionGuardWidgets(int panelLeft, int panelTop) {
        int left = tabContentLeft(Tab.GUARD);
        int right = tabContentRight(Tab.GUARD);
        int top = contentY(contentRawTop());
        int full = Math.max(1, right - left);
        boolean compact = reactionCompactLayout();
        this.addContentWidget(class_4185.method_46430(this.reactionGuardMessage(), button -> {
            this.reactionGuardEnabled = !this.reactionGuardEnabled;
            button.method_25355(this.reactionGuardMessage());
        }).method_46434(left, top, Math.min(160, full), 20).method_46431());

        int secondsLeft = compact ? left : left + 174;
        int secondsTop = compact ? top + 52 : top;
        this.reactionGuardSecondsBox = new class_342(this.field_22793, secondsLeft, secondsTop, Math.min(82, full), 20, class_2561.method_43470("Pause seconds"));
        this.reactionGuardSecondsBox.method_1880(2);
        this.reactionGuardSecondsBox.method_1852(this.reactionGuardSecondsValue);
        this.addContentWidget(this.reactionGuardSecondsBox);

        int firstTrigger = this.clamp(this.reactionTriggerScroll, 0, Math.max(0, this.reactionTriggers.size() - this.reactionVisibleRows()));
        this.reactionTriggerScroll = firstTrigger;
        for (int row = 0; row < this.reactionVisibleRows(); row++) {
            final int triggerIndex = firstTrigger + row;
            if (triggerIndex >= this.reactionTriggers.size()) {
                break;
            }

            int rowTop = this.reactionListTop() + row * 30;
            class_342 triggerBox = new class_342(this.field_22793, left + 42, rowTop, Math.max(80, this.reactionListWidth() - 82), 20, class_2561.method_43470("Trigger"));
            triggerBox.method_1880(96);
            triggerBox.method_1852(this.reactionTriggers.get(triggerIndex));
            this.addContentWidget(triggerBox);

            class_4185 removeButton = class_4185.method_46430(class_2561.method_43470("x"), button -> {
                this.captureReactionFields();
                if (this.reactionTriggers.size() > 1) {
                    this.reactionTriggers.remove(triggerIndex);
                    this.reactionTriggerScroll = this.clamp(this.reactionTriggerScroll, 0, Math.max(0, this.reactionTriggers.size() - this.reactionVisibleRows()));
                    this.rebuildPrivateChatWidgets(false);
                }
            }).method_46434(left + this.reactionListWidth() - 24, rowTop, 24, 20).method_46431();
            removeButton.field_22763 = this.reactionTriggers.size() > 1;
            this.addContentWidget(removeButton);
            this.reactionTriggerBoxes.add(new ReactionTriggerBox(triggerIndex, triggerBox));
        }

        int actionTop = this.reactionActionTop();
        int actionColumns = this.buttonColumnsForLabels(full, 104, 4, "+ Trigger", "Defaults", "Save Guard", "Done");
        int actionWidth = this.buttonWidth(full, actionColumns);
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470("+ Trigger"), button -> {
            this.captureReactionFields();
            if (this.reactionTriggers.size() < 16) {
                this.reactionTriggers.add("");
                this.reactionTriggerScroll = Math.max(0, this.reactionTriggers.size() - this.reactionVisibleRows());
            }
            this.rebuildPrivateChatWidgets(false);
        }).method_46434(this.buttonX(left, actionWidth, 0, actionColumns), this.buttonY(actionTop, 0, actionColumns), actionWidth, 20).method_46431());
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Defaults"), button -> {
            this.reactionTriggers = new ArrayList<>(this.manager.defaultReactionGuardTriggers());
            this.reactionTriggerScroll = 0;
            this.rebuildPrivateChatWidgets(false);
        }).method_46434(this.buttonX(left, actionWidth, 1, actionColumns), this.buttonY(actionTop, 1, actionColumns), actionWidth, 20).method_46431());
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Save Guard"), button -> this.saveReactionGuardSettings()).method_46434(this.buttonX(left, actionWidth, 2, actionColumns), this.buttonY(actionTop, 2, actionColumns), actionWidth, 20).method_46431());
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Done"), button -> this.closeToParent()).method_46434(this.buttonX(left, actionWidth, 3, actionColumns), this.buttonY(actionTop, 3, actionColumns), actionWidth, 20).method_46431());
    }

    private void switchTab(Tab nextTab) {
        if (this.tab == nextTab) {
            return;
        }
        this.captureRgbFields();
        this.captureReactionFields();
        this.tab = nextTab;
        this.teamScroll = 0;
        this.historyScroll = 0;
        this.rgbPreviewScroll = 0;
        if (this.tab == Tab.ADMIN) {
            this.adminLoaded = false;
            this.adminInvitesLoaded = false;
            this.adminModerationLoaded = false;
        }
        this.rebuildPrivateChatWidgets();
    }

    private void loadHistory(int page) {
        this.historyLoading = true;
        this.historyStatus = "Loading history...";
        this.historyEntries = List.of();
        this.historyScroll = 0;
        this.deletingHistoryMessageId = 0L;
        this.historyPage = Math.max(1, page);
        this.historyTeamId = this.manager.configuredActiveTeamKey();
        final String requestedTeamId = this.historyTeamId;
        this.manager.loadHistoryForScreen(this.historyPage, result -> {
            if (this.field_22787 == null || this.field_22787.field_1755 != this) {
                return;
            }
            // Ignore results for a chat that is no longer the active one
            if (!this.manager.configuredActiveTeamKey().equalsIgnoreCase(requestedTeamId)
                    || (!result.teamId().isBlank() && !result.teamId().equalsIgnoreCase(requestedTeamId))) {
                return;
            }
            this.historyLoading = false;
            this.historyPage = result.page();
            this.historyTotalPages = result.totalPages();
            this.historyTotalMessages = result.totalMessages();
            this.historyEntries = result.entries();
            this.historyStatus = result.error().isBlank()
                    ? (this.historyEntries.isEmpty() ? "No messages on this page." : "")
                    : "History failed: " + result.error();
            this.rebuildPrivateChatWidgets();
        });
    }

    private void deleteHistoryMessage(PrivateChatClientManager.HistoryScreenEntry entry) {
        long messageId = entry == null ? 0L : entry.messageId();
        if (messageId <= 0L || this.deletingHistoryMessageId != 0L) {
            return;
        }
        this.deletingHistoryMessageId = messageId;
        this.historyStatus = "Deleting message...";
        this.manager.deleteHistoryMessageForScreen(
                messageId,
                entry.component().getString(),
                entry.itemReferences(),
                result -> {
                    if (this.field_22787 == null || this.field_22787.field_1755 != this) {
                        return;
                    }
                    this.deletingHistoryMessageId = 0L;
                    if (!result.error().isBlank()) {
                        this.historyStatus = "Delete failed: " + result.error();
                        this.rebuildPrivateChatWidgets();
                        return;
                    }
                    this.historyStatus = result.status();
                    this.loadHistory(this.historyPage);
                });
        this.rebuildPrivateChatWidgets();
    }

    private void resetHistoryForTeam(String teamId) {
        this.historyTeamId = teamId == null ? "" : teamId;
        this.historyEntries = List.of();
        this.historyPage = 1;
        this.historyTotalPages = 1;
        this.historyTotalMessages = 0;
        this.historyStatus = "No history loaded.";
        this.historyLoading = false;
        this.historyScroll = 0;
        this.deletingHistoryMessageId = 0L;
    }

    private void loadAdminSettings() {
        this.adminLoading = true;
        this.adminStatus = "Loading chat settings...";
        this.manager.loadTeamSettingsForScreen(result -> {
            if (this.field_22787 == null || this.field_22787.field_1755 != this) {
                return;
            }
            this.adminLoading = false;
            this.adminLoaded = result.error().isBlank();
            if (result.error().isBlank()) {
                this.adminInvitesEnabled = result.invitesEnabled();
                this.adminDiscordEmbedsEnabled = result.discordEmbedsEnabled();
                this.adminEveryoneMentionsEnabled = result.everyoneMentionsEnabled();
                this.adminStatus = this.manager.activeTeamOwner()
                        ? (result.status().isBlank() ? "Owner settings loaded." : result.status())
                        : "Moderator view loaded. You can kick members and toggle mentions.";
                this.adminChatNameValue = result.relayDisplayName();
                if (this.chatNameBox != null) {
                    this.chatNameBox.method_1852(result.relayDisplayName());
                }
            } else {
                this.adminStatus = "Settings failed: " + result.error();
            }
            this.rebuildPrivateChatWidgets();
        });
    }

    private void loadAdminInvites() {
        this.adminInvitesLoading = true;
        this.adminInviteStatus = "Loading invites...";
        this.manager.loadInvitesForScreen(result -> {
            if (this.field_22787 == null || this.field_22787.field_1755 != this) {
                return;
            }
            this.adminInvitesLoading = false;
            this.adminInvitesLoaded = result.error().isBlank();
            if (result.error().isBlank()) {
                this.adminInvites = result.invites();
                this.adminInviteStatus = this.adminInvites.isEmpty() ? "No active invites." : result.status();
                if (this.adminInvites.stream().noneMatch(invite -> invite.code().equalsIgnoreCase(this.selectedInviteCode))) {
                    this.selectedInviteCode = "";
                }
            } else {
                this.adminInviteStatus = "Invites failed: " + result.error();
            }
            this.adminInviteScroll = this.clamp(this.adminInviteScroll, 0, Math.max(0, this.adminInvites.size() - this.adminVisibleInviteRows()));
            this.rebuildPrivateChatWidgets();
        });
    }

    private void deleteSelectedInvite() {
        if (this.selectedInviteCode.isBlank()) {
            this.adminInviteStatus = "Select an invite first.";
            return;
        }
        this.adminInvitesLoading = true;
        this.adminInviteStatus = "Deleting invite...";
        this.manager.deleteInviteForScreen(this.selectedInviteCode, result -> {
            if (this.field_22787 == null || this.field_22787.field_1755 != this) {
                return;
            }
            this.adminInvitesLoading = false;
            this.adminInvitesLoaded = result.error().isBlank();
            if (result.error().isBlank()) {
                this.adminInvites = result.invites();
                this.selectedInviteCode = "";
                this.adminInviteStatus = result.status();
            } else {
                this.adminInviteStatus = "Delete failed: " + result.error();
            }
            this.rebuildPrivateChatWidgets();
        });
    }

    private PrivateChatRelayClient.InviteSummary selectedInvite() {
        if (this.selectedInviteCode.isBlank()) {
            return null;
        }
        for (PrivateChatRelayClient.InviteSummary invite : this.adminInvites) {
            if (invite.code().equalsIgnoreCase(this.selectedInviteCode)) {
                return invite;
            }
        }
        return null;
    }

    private void loadAdminModeration() {
        this.adminModerationLoading = true;
        this.adminModerationStatus = "Loading moderation...";
        this.manager.loadModerationForScreen(result -> {
            if (!this.isAliveOnAdminTab()) {
                return;
            }
            this.adminModerationLoading = false;
            this.adminModerationLoaded = result.error().isBlank();
            if (result.error().isBlank()) {
                this.adminMembers = result.members();
                this.adminBans = result.bans();
                this.adminAudit = result.audit();
                this.adminModerationStatus = this.adminMembers.isEmpty() && this.adminBans.isEmpty() && this.adminAudit.isEmpty()
                        ? "No moderation data yet." : result.status();
                if (this.adminMembers.stream().noneMatch(member -> member.memberId().equalsIgnoreCase(this.selectedMemberId))) {
                    this.selectedMemberId = "";
                }
                if (this.adminBans.stream().noneMatch(ban -> ban.memberId().equalsIgnoreCase(this.selectedBanMemberId))) {
                    this.selectedBanMemberId = "";
                }
            } else {
                this.adminModerationStatus = "Moderation failed: " + result.error();
            }
            this.adminMemberScroll = this.clamp(this.adminMemberScroll, 0, Math.max(0, this.adminMembers.size() - this.adminVisibleMemberRows()));
            this.adminBanScroll = this.clamp(this.adminBanScroll, 0, Math.max(0, this.adminBans.size() - this.adminVisibleBanRows()));
            this.adminAuditScroll = this.clamp(this.adminAuditScroll, 0, Math.max(0, this.adminAudit.size() - this.adminVisibleAuditRows()));
            this.rebuildPrivateChatWidgets();
        });
    }

    private void kickSelectedMember() {
        if (this.selectedMemberId.isBlank()) {
            this.adminModerationStatus = "Select a member first.";
            return;
        }
        this.adminModerationLoading = true;
        this.adminModerationStatus = "Kicking member...";
        this.manager.kickMemberForScreen(this.selectedMemberId, this::applyModerationResult);
    }

    private void banSelectedMember() {
        if (this.selectedMemberId.isBlank()) {
            this.adminModerationStatus = "Select a member first.";
            return;
        }
        this.adminModerationLoading = true;
        this.adminModerationStatus = "Banning member...";
        this.manager.banMemberForScreen(this.selectedMemberId, this::applyModerationResult);
    }

    private void unbanSelectedMember() {
        if (this.selectedBanMemberId.isBlank()) {
            this.adminModerationStatus = "Select a ban first.";
            return;
        }
        this.adminModerationLoading = true;
        this.adminModerationStatus = "Unbanning member...";
        this.manager.unbanMemberForScreen(this.selectedBanMemberId, this::applyModerationResult);
    }

    private void setSelectedMemberRole(String role) {
        if (this.selectedMemberId.isBlank()) {
            this.adminModerationStatus = "Select a member first.";
            return;
        }
        this.adminModerationLoading = true;
        this.adminModerationStatus = "Updating role...";
        this.manager.setMemberRoleForScreen(this.selectedMemberId, role, this::applyModerationResult);
    }

    private void applyModerationResult(PrivateChatClientManager.ModerationScreenResult result) {
        if (!this.isAliveOnAdminTab()) {
            return;
        }
        this.adminModerationLoading = false;
        this.adminModerationLoaded = result.error().isBlank();
        if (result.error().isBlank()) {
            this.adminMembers = result.members();
            this.adminBans = result.bans();
            this.adminAudit = result.audit();
            this.adminModerationStatus = result.status();
            this.selectedMemberId = "";
            this.selectedBanMemberId = "";
        } else {
            this.adminModerationStatus = "Moderation failed: " + result.error();
        }
        this.rebuildPrivateChatWidgets();
    }

    private boolean isAliveOnAdminTab() {
        return this.field_22787 != null && this.field_22787.field_1755 == this && this.tab == Tab.ADMIN;
    }

    private void saveAdminSettings() {
        if (this.chatNameBox == null || this.newSecretBox == null) {
            return;
        }
        this.captureInputFields();
        this.adminLoading = true;
        this.adminStatus = "Saving chat settings...";
        this.manager.updateOwnerSettingsForScreen(
                this.chatNameBox.method_1882(),
                this.newSecretBox.method_1882(),
                this.adminInvitesEnabled,
                this.adminDiscordEmbedsEnabled,
                this.adminEveryoneMentionsEnabled,
                result -> {
                    if (this.field_22787 == null || this.field_22787.field_1755 != this) {
                        return;
                    }
                    this.adminLoading = false;
                    this.adminLoaded = result.error().isBlank();
                    if (result.error().isBlank()) {
                        this.adminInvitesEnabled = result.invitesEnabled();
                        this.adminDiscordEmbedsEnabled = result.discordEmbedsEnabled();
                        this.adminEveryoneMentionsEnabled = result.everyoneMentionsEnabled();
                        this.adminStatus = result.status().isBlank() ? "Chat settings saved." : result.status();
                        this.adminNewSecretValue = "";
                    } else {
                        this.adminStatus = "Save failed: " + result.error();
                    }
                    this.rebuildPrivateChatWidgets();
                });
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackdrop(graphics);
        this.renderPanel(graphics);
        // Clip tab content to the scrollable viewport
        graphics.method_44379(this.panelLeft() + 1, this.contentViewportTop(), this.panelRight() - 1, this.contentViewportBottom());
        this.renderTabContent(graphics, mouseX, mouseY);
        this.generalColorSwatches.clear();
        this.renderLabels(graphics);
        graphics.method_44380();
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        this.renderMenuScrollBar(graphics);
        this.renderHistoryLinkHover(graphics, mouseX, mouseY);
        this.renderGeneralColorPickerOverlay(graphics, mouseX, mouseY);
        this.renderRgbColorPickerOverlay(graphics, mouseX, mouseY);
        this.renderAuditDetailOverlay(graphics, mouseX, mouseY);
        this.updateHoverCursor(mouseX, mouseY);
    }

    private void renderBackdrop(class_332 graphics) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0000000);
    }

    private void renderPanel(class_332 graphics) {
        int left = this.panelLeft();
        int top = this.panelTop();
        int right = this.panelRight();
        int bottom = this.panelBottom();
        graphics.method_25294(left, top, right, bottom, 0xD012161C);
        graphics.method_25294(left, top, right, top + 1, 0xFF263442);
        graphics.method_25294(left, bottom - 1, right, bottom, 0xFF263442);
        graphics.method_25294(left, top, left + 1, bottom, 0xFF263442);
        graphics.method_25294(right - 1, top, right, bottom, 0xFF263442);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, top + (this.panelHeight() < 260 ? 8 : 12), 0xFFE8EEF5);
        graphics.method_25294(left + this.outerPadding(), top + this.headerHeight(), right - this.outerPadding(), top + this.headerHeight() + 1, 0xFF263442);
    }

    private void drawColorLabel(class_332 graphics, GeneralColorTarget target, String label, int x, int y, class_342 box, String fallback) {
        graphics.method_51433(this.field_22793, label, x, y, 0xFFAAB7C4, false);
        if (box == null || !box.field_22764) {
            return;
        }
        String color = PrivateChatClientConfig.normalizeHexColor(box.method_1882(), PrivateChatClientConfig.normalizeHexColor(fallback, ""));
        if (color.isBlank()) {
            return;
        }

        int swatchSize = 9;
        int swatchWidth = swatchSize;
        int swatchHeight = swatchSize;
        int swatchX = x + this.field_22793.method_1727(label) + 7;
        if (swatchX + swatchWidth > this.tabContentRight(Tab.GENERAL)) {
            swatchX = Math.max(x, this.tabContentRight(Tab.GENERAL) - swatchWidth);
        }
        int swatchY = y;
        int rgb = 0xFF000000 | Integer.parseInt(color.substring(1), 16);
        graphics.method_25294(swatchX - 1, swatchY - 1, swatchX + swatchWidth + 1, swatchY + swatchHeight + 1, 0xFF263442);
        graphics.method_25294(swatchX, swatchY, swatchX + swatchWidth, swatchY + swatchHeight, rgb);
        // Slightly larger hit area for clicking the swatch
        this.generalColorSwatches.add(new GeneralColorSwatch(target, swatchX - 2, swatchY - 2, swatchWidth + 4, swatchHeight + 4));
    }

    @Environment(EnvType.CLIENT)
    private enum GeneralColorTarget {
        TEAM("Team color"),
        CHAT_TEXT("Chat text color"),
        DISCORD_NAME("Discord name color"),
        NOTIFICATION("Notification color"),
        EMBED("Embed color");

        private final String label;

        GeneralColorTarget(String label) {
            this.label = label;
        }
    }

    @Environment(EnvType.CLIENT)
    private record GeneralColorSwatch(GeneralColorTarget target, int x, int y, int width, int height) {
    }

    @Environment(EnvType.CLIENT)
    private record ReactionTriggerBox(int index, class_342 triggerBox) {
    }
}
