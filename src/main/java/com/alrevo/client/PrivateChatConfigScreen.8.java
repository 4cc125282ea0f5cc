package com.alrevo.client;

import com.alrevo.client.relay.PrivateChatRelayClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
final class PrivateChatConfigScreen extends class_437 {
    private static final Pattern AUDIT_MESSAGE_ID_PATTERN = Pattern.compile("message #(\\d+)");

    private final PrivateChatClientManager manager;

    private class_342 historySearchBox;

    private final List<ReactionTriggerBox> reactionTriggerBoxes = new ArrayList<>();

    private boolean reactionGuardEnabled;

    private List<String> reactionTriggers = new ArrayList<>();

    private int adminAuditScroll;

    private PrivateChatRelayClient.AuditEntry selectedAuditEntry;

    private int auditDetailScroll;

    private boolean adminModerationLoading;

    private List<PrivateChatRelayClient.AuditEntry> adminAudit = List.of();

    private String historySearchValue = "";

    private HistoryFilter historyFilter = HistoryFilter.ALL;

    private List<PrivateChatClientManager.HistoryScreenEntry> historyEntries = List.of();

    @Environment(EnvType.CLIENT)
    private record ReactionTriggerBox(int index, class_342 triggerBox) {
    }

    @Environment(EnvType.CLIENT)
    private record HistoryRenderEntry(PrivateChatClientManager.HistoryScreenEntry entry, List<class_5481> lines) {
    }

    @Environment(EnvType.CLIENT)
    private record HistoryPlainEntry(PrivateChatClientManager.HistoryScreenEntry entry, List<HistoryPlainLine> lines) {
    }

    @Environment(EnvType.CLIENT)
    private record HistoryPlainLine(String text, int startIndex) {
    }

    @Environment(EnvType.CLIENT)
    private record AuditDetailRow(String label, String value, int color, List<TeamChatItemPreview.Reference> itemReferences) {
        private AuditDetailRow(String label, String value, int color) {
            this(label, value, color, List.of());
        }

        AuditDetailRow {
            itemReferences = itemReferences == null ? List.of() : List.copyOf(itemReferences);
        }
    }

    @Environment(EnvType.CLIENT)
    private record AuditParsedDetail(String messageId, String deletedMessage, String remainingDetail) {
    }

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

    @Environment(EnvType.CLIENT)
    private enum HistoryFilter {
        ALL,
        MINECRAFT,
        DISCORD
    }

    private void renderAdminAudit(class_332 graphics, int mouseX, int mouseY) {
        int listLeft = tabContentLeft(Tab.ADMIN);
        int listTop = adminAuditListTop();
        int listRight = tabContentRight(Tab.ADMIN);
        int listBottom = listTop + adminVisibleAuditRows() * 38;

        int maxScroll = Math.max(0, adminAudit.size() - adminVisibleAuditRows());

        adminAuditScroll = clamp(adminAuditScroll, 0, maxScroll);
        graphics.method_25294(listLeft, listTop, listRight, listBottom, -2012211684);
        graphics.method_44379(listLeft, listTop, listRight, listBottom);
        for (int row = 0; row < adminVisibleAuditRows(); row++) {
            int auditIndex = adminAuditScroll + row;
            if (auditIndex >= adminAudit.size()) {
                break;
            }
            PrivateChatRelayClient.AuditEntry entry = adminAudit.get(auditIndex);
            int rowTop = listTop + row * 38;
            int rowBottom = rowTop + 38 - 6;
            boolean hovered = mouseX >= listLeft && mouseX <= listRight && mouseY >= rowTop && mouseY <= rowBottom;
            int auditColor = adminAuditColor(entry);
            String summary = trimToWidth(manager.auditSummary(entry), Math.max(40, listRight - listLeft - 100 - 16 - 2));
            graphics.method_25294(listLeft + 4, rowTop, listRight - 4, rowBottom, hovered ? -1440468675 : -2011157964);
            graphics.method_51433(field_22793, manager.auditActionLabel(entry), listLeft + 14, rowTop + 6, auditColor, false);
            graphics.method_51433(field_22793, summary, listLeft + 100, rowTop + 6, auditColor, false);
            graphics.method_51433(field_22793, manager.auditTimestamp(entry.at()) + " (" + manager.ageText(entry.at()) + ") - click for details", listLeft + 100, rowTop + 20, -5589052, false);
        }
        graphics.method_44380();
        if (adminAudit.isEmpty() && !adminModerationLoading) {
            graphics.method_25300(field_22793, "No audit entries.", field_22789 / 2, listTop + 30, -5589052);
        }
    }

    private int adminAuditColor(PrivateChatRelayClient.AuditEntry entry) {
        String action = entry.action() == null ? "" : entry.action();

        return switch (action) {
            case "ban", "kick", "revoke", "message_delete", "invite_delete", "discord_unbind" -> -38037;
            case "join", "invite_redeem", "unban", "invite_create", "discord_bind" -> -11149961;
            case "leave", "role", "settings", "discord_embeds", "member_migrate" -> -11930;
            default -> -1511691;
        };
    }

    private void renderAuditDetailOverlay(class_332 graphics, int mouseX, int mouseY) {
        if (selectedAuditEntry == null) {
            return;
        }
        int overlayWidth = Math.min(540, Math.max(260, field_22789 - 56));
        int overlayHeight = Math.min(330, Math.max(220, field_22790 - 56));
        int left = (field_22789 - overlayWidth) / 2;
        int top = (field_22790 - overlayHeight) / 2;
        int right = left + overlayWidth;
        int bottom = top + overlayHeight;

        int closeLeft = right - 28;
        int closeTop = top + 10;
        int bodyTop = top + 58;
        int bodyBottom = bottom - 14;
        int bodyWidth = overlayWidth - 32;

        int maxScroll = auditDetailMaxScroll(bodyWidth, bodyBottom - bodyTop);

        auditDetailScroll = clamp(auditDetailScroll, 0, maxScroll);
        int auditColor = adminAuditColor(selectedAuditEntry);
        boolean closeHover = mouseIn(mouseX, mouseY, closeLeft, closeTop, closeLeft + 18, closeTop + 18);
        graphics.method_25294(0, 0, field_22789, field_22790, -2013265920);
        graphics.method_25294(left - 2, top - 2, right + 2, bottom + 2, -14273470);
        graphics.method_25294(left, top, right, bottom, -267381220);
        graphics.method_25294(left, top, right, top + 1, auditColor);
        graphics.method_25294(left, bottom - 1, right, bottom, -14273470);
        graphics.method_51433(field_22793, "Audit details", left + 16, top + 12, -1511691, false);
        graphics.method_51433(field_22793, manager.auditActionLabel(selectedAuditEntry), left + 16, top + 30, auditColor, false);
        graphics.method_51433(field_22793, trimToWidth(manager.auditSummary(selectedAuditEntry), Math.max(40, right - left - 100 - 16 - 16)), left + 100, top + 30, -1511691, false);
        graphics.method_25294(closeLeft, closeTop, closeLeft + 18, closeTop + 18, closeHover ? -1436933084 : -2010105276);
        graphics.method_25300(field_22793, "x", closeLeft + 9, closeTop + 5, closeHover ? -11930 : -5589052);
        graphics.method_44379(left + 12, bodyTop, right - 12, bodyBottom);
        int y = bodyTop + 8 - auditDetailScroll;
        for (AuditDetailRow row : auditDetailRows(selectedAuditEntry)) {
            y = renderAuditDetailRow(graphics, row, left + 16, y, bodyWidth);
        }
        graphics.method_44380();
        if (maxScroll > 0) {
            int trackX = right - 10;
            int trackTop = bodyTop + 2;
            int trackBottom = bodyBottom - 2;
            int trackHeight = Math.max(1, trackBottom - trackTop);
            int thumbHeight = Math.max(20, trackHeight * trackHeight / Math.max(trackHeight, trackHeight + maxScroll));
            int thumbTop = trackTop + (trackHeight - thumbHeight) * auditDetailScroll / maxScroll;
            graphics.method_25294(trackX, trackTop, trackX + 4, trackBottom, 1428567106);
            graphics.method_25294(trackX, thumbTop, trackX + 4, thumbTop + thumbHeight, -863067729);
        }
        renderAuditDetailItemHover(graphics, mouseX, mouseY);
    }

    private int renderAuditDetailRow(class_332 graphics, AuditDetailRow row, int x, int y, int width) {
        if (row.value().isBlank()) {
            return y;
        }
        graphics.method_51433(field_22793, row.label(), x, y, -5589052, false);
        y += 12;

        for (class_5481 line : field_22793.method_1728(auditDetailRowComponent(row), width)) {
            graphics.method_51430(field_22793, line, x, y, row.color(), false);
            y += 12;
        }
        return y + 8;
    }

    private int auditDetailMaxScroll(int bodyWidth, int bodyHeight) {
        if (selectedAuditEntry == null) {
            return 0;
        }
        int contentHeight = 8;
        for (AuditDetailRow row : auditDetailRows(selectedAuditEntry)) {
            if (row.value().isBlank()) {
                continue;
            }
            contentHeight += 12 + Math.max(1, field_22793.method_1728(auditDetailRowComponent(row), bodyWidth).size()) * 12 + 8;
        }
        return Math.max(0, contentHeight - bodyHeight);
    }

    private List<AuditDetailRow> auditDetailRows(PrivateChatRelayClient.AuditEntry entry) {
        AuditParsedDetail parsed = parseAuditDetail(entry.detail());

        String deletedMessage = entry.deletedMessage() != null && !entry.deletedMessage().isBlank() ? entry.deletedMessage() : parsed.deletedMessage();

        List<TeamChatItemPreview.Reference> itemReferences = entry.itemReferences() == null ? List.of() : entry.itemReferences();
        List<AuditDetailRow> rows = new ArrayList<>();
        int actionColor = adminAuditColor(entry);

        boolean hasTarget = entry.targetMember() != null && !entry.targetMember().isBlank() || entry.targetDisplayName() != null && !entry.targetDisplayName().isBlank();
        String target = hasTarget ? auditPerson(entry.targetDisplayName(), entry.targetMember()) : "";
        rows.add(new AuditDetailRow("What happened", auditExplanation(entry), -1511691));
        rows.add(new AuditDetailRow("Summary", manager.auditSummary(entry), actionColor));
        rows.add(new AuditDetailRow("When", manager.auditTimestamp(entry.at()) + " (" + manager.ageText(entry.at()) + ")", -1511691));
        rows.add(new AuditDetailRow("By", auditPerson(entry.actorDisplayName(), entry.actorMember()), -1511691));
        if (!target.isBlank()) {
            rows.add(new AuditDetailRow("Target", target, -1511691));
        }
        if (!parsed.messageId().isBlank()) {
            rows.add(new AuditDetailRow("Message ID", "#" + parsed.messageId(), -1511691));
        }
        if ("message_delete".equals(entry.action())) {
            rows.add(new AuditDetailRow("Deleted Message", deletedMessage.isBlank() ? "No readable message was captured for this older audit entry or external delete." : deletedMessage, -1511691, itemReferences));
        }
        if (!parsed.remainingDetail().isBlank() && !parsed.remainingDetail().equals("message #" + parsed.messageId())) {
            rows.add(new AuditDetailRow("Details", parsed.remainingDetail(), -1511691));
        }
        if (entry.actorMember() != null && !entry.actorMember().isBlank()) {
            rows.add(new AuditDetailRow("Actor ID", entry.actorMember(), -5589052));
        }
        if (entry.targetMember() != null && !entry.targetMember().isBlank()) {
            rows.add(new AuditDetailRow("Target ID", entry.targetMember(), -5589052));
        }
        return rows;
    }

    private class_2561 auditDetailRowComponent(AuditDetailRow row) {
        if (row.itemReferences().isEmpty()) {
            return class_2561.method_43470(row.value());
        }
        return PrivateChatTextFormatter.parse(row.value(), class_2583.field_24360.method_36139(row.color()), row.itemReferences());
    }

    private void renderAuditDetailItemHover(class_332 graphics, int mouseX, int mouseY) {
        TeamChatItemPreview.Reference reference = auditDetailItemReferenceAt(mouseX, mouseY);
        if (reference == null) {
            return;
        }
        class_1799 stack = TeamChatItemPreview.stackFrom(reference);
        if (!stack.method_7960()) {
            graphics.method_51446(field_22793, stack, mouseX, mouseY);
        }
    }

    private TeamChatItemPreview.Reference auditDetailItemReferenceAt(double mouseX, double mouseY) {
        if (selectedAuditEntry == null) {
            return null;
        }
        int left = auditDetailLeft();
        int right = auditDetailRight();
        int bodyTop = auditDetailTop() + 58;
        int bodyBottom = auditDetailBottom() - 14;
        int bodyWidth = auditDetailWidth() - 32;
        if (!mouseIn(mouseX, mouseY, left + 12, bodyTop, right - 12, bodyBottom)) {
            return null;
        }
        int y = bodyTop + 8 - auditDetailScroll;
        int textX = left + 16;
        for (AuditDetailRow row : auditDetailRows(selectedAuditEntry)) {
            if (row.value().isBlank()) {
                continue;
            }
            y += 12;
            var lines = wrappedHistoryText(row.value(), bodyWidth);
            for (var line : lines) {
                if (!row.itemReferences().isEmpty() && mouseY >= y && mouseY < y + 12) {
                    int localX = (int) mouseX - textX;
                    String text = line.text();
                    if (localX >= 0 && localX <= field_22793.method_1727(text)) {
                        int lineStart = line.startIndex();
                        int lineEnd = lineStart + text.length();
                        for (TeamChatItemPreview.Reference reference : row.itemReferences()) {
                            if (reference == null) {
                                continue;
                            }
                            int visibleStart = Math.max(reference.start(), lineStart);
                            int visibleEnd = Math.min(reference.end(), lineEnd);
                            if (visibleStart >= visibleEnd) {
                                continue;
                            }
                            int startX = field_22793.method_1727(text.substring(0, visibleStart - lineStart));
                            int endX = field_22793.method_1727(text.substring(0, visibleEnd - lineStart));
                            if (localX >= startX && localX <= endX) {
                                return reference;
                            }
                        }
                    }
                }
                y += 12;
            }
            y += 8;
        }
        return null;
    }

    private String auditExplanation(PrivateChatRelayClient.AuditEntry entry) {
        String action = entry.action() == null ? "" : entry.action();

        return switch (action) {
            case "message_delete" ->
                    "A retained TeamChat history message was removed. The message text below is the stored deleted text, with item previews preserved when the deleted message contained an item.";
            case "ban" -> "A member was banned from this team chat.";
            case "kick" -> "A member was removed from this team chat.";
            case "unban" -> "A member was removed from the ban list.";
            case "join" -> "A member joined this team chat.";
            case "leave" -> "A member left this team chat.";
            case "role" -> "A member role was changed.";
            case "settings" -> "Team chat settings were changed.";
            case "invite_create" -> "A join invite was created.";
            case "invite_delete" -> "A join invite was deleted.";
            case "invite_redeem" -> "An invite was redeemed.";
            case "revoke" -> "Other sessions were revoked.";
            case "discord_bind" -> "Discord was linked to this team chat.";
            case "discord_unbind" -> "Discord was unlinked from this team chat.";
            case "discord_embeds" -> "Discord embed settings were changed.";
            default -> "A relay audit event was recorded.";
        };
    }

    private String auditPerson(String displayName, String memberId) {
        String name = PrivateChatTextFormatter.stripCodes(displayName == null ? "" : displayName).trim();
        if (!name.isBlank()) {
            return name;
        }
        String fallback = shortMember(memberId);

        return fallback.isBlank() ? "Relay/System" : fallback;
    }

    private AuditParsedDetail parseAuditDetail(String detail) {
        String raw = detail == null ? "" : detail.trim();
        String marker = " | deleted message: ";
        int markerIndex = raw.indexOf(marker);

        String remainingDetail = markerIndex >= 0 ? raw.substring(0, markerIndex).trim() : raw;
        String deletedMessage = markerIndex >= 0 ? raw.substring(markerIndex + marker.length()).trim() : "";
        String messageId = "";
        Matcher matcher = AUDIT_MESSAGE_ID_PATTERN.matcher(raw);
        if (matcher.find()) {
            messageId = matcher.group(1);
        }
        return new AuditParsedDetail(messageId, deletedMessage, remainingDetail);
    }

    private void renderReactionGuardPanel(class_332 graphics) {
        renderReactionGuardContainers(graphics);
        int left = tabContentLeft(Tab.GUARD);
        int listTop = reactionListTop();
        int listWidth = reactionListWidth();
        int listBottom = listTop + reactionVisibleRows() * 30;

        graphics.method_25294(left, listTop, left + listWidth, listBottom, 1880102428);
        for (ReactionTriggerBox triggerBox : reactionTriggerBoxes) {
            int rowTop = triggerBox.triggerBox().method_46427() - 2;
            int rowBottom = triggerBox.triggerBox().method_46427() + 22;
            graphics.method_25294(left + 4, rowTop, left + listWidth - 4, rowBottom, 1428171316);
            graphics.method_51433(field_22793, Integer.toString(triggerBox.index() + 1), left + 14, triggerBox.triggerBox().method_46427() + 6, -5589052, false);
        }
        if (reactionTriggers.isEmpty()) {
            graphics.method_25300(field_22793, "No triggers configured.", left + listWidth / 2, listTop + 32, -5589052);
        }
    }

    private void saveReactionGuardSettings() {
        captureReactionFields();
        manager.updateReactionGuardOptions(reactionGuardEnabled, reactionGuardSeconds(), reactionTriggers);
        rebuildPrivateChatWidgets();
    }

    private List<HistoryRenderEntry> historyRenderEntries(int width) {
        List<HistoryRenderEntry> entries = new ArrayList<>();

        String search = historySearchBox == null ? historySearchValue : historySearchBox.method_1882();
        historySearchValue = search == null ? "" : search;
        String loweredSearch = historySearchValue.toLowerCase(Locale.ROOT).trim();
        String discordMarker = manager.configuredDiscordMarker();

        boolean canDelete = manager.canDeleteHistoryMessagesForScreen();
        for (PrivateChatClientManager.HistoryScreenEntry entry : historyEntries) {
            String text = entry.component().getString();
            if (!historyEntryVisible(text, loweredSearch, discordMarker)) {
                continue;
            }
            // Deletable entries leave room for the delete button
            int entryWidth = Math.max(1, width - (canDelete && entry.messageId() > 0L ? 24 : 0));

            List<class_5481> lines = field_22793.method_1728(entry.component(), entryWidth);
            entries.add(new HistoryRenderEntry(entry, lines));
        }
        return entries;
    }

    private int historyRenderHeight(List<HistoryRenderEntry> entries) {
        int height = 0;
        for (HistoryRenderEntry entry : entries) {
            height += Math.max(1, entry.lines().size()) * 13 + 13;
        }
        return height;
    }

    private List<HistoryPlainEntry> historyPlainEntries(int width) {
        List<HistoryPlainEntry> entries = new ArrayList<>();

        String search = historySearchBox == null ? historySearchValue : historySearchBox.method_1882();
        historySearchValue = search == null ? "" : search;
        String loweredSearch = historySearchValue.toLowerCase(Locale.ROOT).trim();
        String discordMarker = manager.configuredDiscordMarker();

        boolean canDelete = manager.canDeleteHistoryMessagesForScreen();
        for (PrivateChatClientManager.HistoryScreenEntry entry : historyEntries) {
            String text = entry.component().getString();
            if (!historyEntryVisible(text, loweredSearch, discordMarker)) {
                continue;
            }
            int entryWidth = Math.max(1, width - (canDelete && entry.messageId() > 0L ? 24 : 0));

            List<HistoryPlainLine> lines = wrappedHistoryText(text, entryWidth);
            entries.add(new HistoryPlainEntry(entry, lines));
        }
        return entries;
    }

    private boolean historyEntryVisible(String text, String loweredSearch, String discordMarker) {
        String lowered = text.toLowerCase(Locale.ROOT);
        if (!loweredSearch.isBlank() && !lowered.contains(loweredSearch)) {
            return false;
        }
        if (historyFilter == HistoryFilter.DISCORD && (discordMarker.isBlank() || !text.contains(discordMarker))) {
            return false;
        }
        return historyFilter != HistoryFilter.MINECRAFT || discordMarker.isBlank() || !text.contains(discordMarker);
    }
}
