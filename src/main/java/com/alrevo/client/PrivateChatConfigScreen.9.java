package com.alrevo.client;

import com.alrevo.client.relay.PrivateChatRelayClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11875;
import net.minecraft.class_11876;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class PrivateChatConfigScreen extends class_437 {
    private static final Pattern URL_PATTERN = Pattern.compile("https?://\\S+");

    @Environment(EnvType.CLIENT)
    private record RgbStopBox(int index, class_342 colorBox, class_342 positionBox) {
    }

    @Environment(EnvType.CLIENT)
    private record GeneralColorSwatch(GeneralColorTarget target, int x, int y, int width, int height) {
    }

    @Environment(EnvType.CLIENT)
    private record HistoryPlainEntry(PrivateChatClientManager.HistoryScreenEntry entry, List<HistoryPlainLine> lines) {
    }

    @Environment(EnvType.CLIENT)
    private record HistoryPlainLine(String text, int startIndex) {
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

    private final PrivateChatClientManager manager;

    private Tab tab = Tab.GENERAL;

    private final List<RgbStopBox> rgbStopBoxes = new ArrayList<>();

    private boolean adminLoaded;
    private String adminChatNameValue;
    private String adminNewSecretValue = "";
    private int selectedRgbStop = -1;
    private int rgbColorPickerStop = -1;
    private GeneralColorTarget generalColorPickerTarget;
    private int teamScroll;
    private int adminInviteScroll;
    private int adminMemberScroll;
    private int adminBanScroll;
    private int adminAuditScroll;
    private String selectedInviteCode = "";
    private String selectedMemberId = "";
    private String selectedBanMemberId = "";
    private PrivateChatRelayClient.AuditEntry selectedAuditEntry;
    private int auditDetailScroll;
    private boolean adminInvitesLoaded;
    private boolean adminModerationLoaded;
    private List<PrivateChatRelayClient.InviteSummary> adminInvites = List.of();
    private List<PrivateChatClientManager.DisplayMember> adminMembers = List.of();
    private List<PrivateChatRelayClient.BanSummary> adminBans = List.of();
    private List<PrivateChatRelayClient.AuditEntry> adminAudit = List.of();
    private int historyScroll;
    private String historyStatus = "No history loaded.";

    private List<HistoryPlainLine> wrappedHistoryText(String text, int width) {
        List<HistoryPlainLine> lines = new ArrayList<>();
        String remaining = text == null ? "" : text;
        int offset = 0;

        if (remaining.isBlank()) {
            lines.add(new HistoryPlainLine("", 0));
            return lines;
        }

        while (!remaining.isEmpty()) {
            String line = field_22793.method_27523(remaining, width);

            if (line.isEmpty()) {
                line = remaining.substring(0, 1);
            }

            int consumed = line.length();

            if (consumed < remaining.length()) {
                int breakAt = line.lastIndexOf(' ');

                if (breakAt > 0) {
                    line = line.substring(0, breakAt);
                    consumed = breakAt + 1;
                }
            }

            lines.add(new HistoryPlainLine(line, offset));
            remaining = remaining.substring(Math.min(consumed, remaining.length()));
            offset += Math.min(consumed, text.length() - offset);

            while (remaining.startsWith(" ")) {
                remaining = remaining.substring(1);
                offset++;
            }
        }

        return lines;
    }

    private String trimTrailingUrlPunctuation(String url) {
        String trimmed = url;

        while (trimmed.endsWith(".") || trimmed.endsWith(",") || trimmed.endsWith(")") || trimmed.endsWith("]")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }

        return trimmed.isBlank() ? url : trimmed;
    }

    private String historyUrlAt(double mouseX, double mouseY) {
        if (!historyStatus.isBlank()) {
            return null;
        }

        int listLeft = tabContentLeft(Tab.HISTORY);
        int listTop = historyListTop();
        int listRight = tabContentRight(Tab.HISTORY);
        int listBottom = panelBottom() - outerPadding() - sectionPadding();

        if (mouseX < listLeft || mouseX > listRight || mouseY < listTop || mouseY > listBottom) {
            return null;
        }

        int textWidth = Math.max(1, listRight - listLeft - 28);
        List<HistoryPlainEntry> entries = historyPlainEntries(textWidth);
        int y = listTop + 14 - historyScroll;

        for (HistoryPlainEntry entry : entries) {
            for (HistoryPlainLine historyLine : entry.lines()) {
                String line = historyLine.text();

                if (mouseY >= y && mouseY < y + 13) {
                    int localX = (int) mouseX - listLeft - 14;

                    if (localX < 0 || localX > field_22793.method_1727(line)) {
                        return null;
                    }

                    Matcher matcher = URL_PATTERN.matcher(line);

                    while (matcher.find()) {
                        String url = trimTrailingUrlPunctuation(matcher.group());
                        int startX = field_22793.method_1727(line.substring(0, matcher.start()));
                        int endX = startX + field_22793.method_1727(url);

                        if (localX >= startX && localX <= endX) {
                            return url;
                        }
                    }

                    return null;
                }

                y += 13;
            }

            y += 13;
        }

        return null;
    }

    private void renderHistoryLinkHover(class_332 graphics, int mouseX, int mouseY) {
        TeamChatItemPreview.Reference reference = historyItemReferenceAt(mouseX, mouseY);

        if (reference != null) {
            class_1799 stack = TeamChatItemPreview.stackFrom(reference);

            if (!stack.method_7960()) {
                graphics.method_51446(field_22793, stack, mouseX, mouseY);
            }
        }
    }

    private TeamChatItemPreview.Reference historyItemReferenceAt(double mouseX, double mouseY) {
        if (!historyStatus.isBlank()) {
            return null;
        }

        int listLeft = tabContentLeft(Tab.HISTORY);
        int listTop = historyListTop();
        int listRight = tabContentRight(Tab.HISTORY);
        int listBottom = panelBottom() - outerPadding() - sectionPadding();

        if (mouseX < listLeft || mouseX > listRight || mouseY < listTop || mouseY > listBottom) {
            return null;
        }

        int textWidth = Math.max(1, listRight - listLeft - 28);
        List<HistoryPlainEntry> entries = historyPlainEntries(textWidth);
        int y = listTop + 14 - historyScroll;

        for (HistoryPlainEntry entry : entries) {
            for (HistoryPlainLine historyLine : entry.lines()) {
                String line = historyLine.text();

                if (mouseY >= y && mouseY < y + 13) {
                    int localX = (int) mouseX - listLeft - 14;

                    if (localX < 0 || localX > field_22793.method_1727(line)) {
                        return null;
                    }

                    int lineStart = historyLine.startIndex();
                    int lineEnd = lineStart + line.length();

                    for (TeamChatItemPreview.Reference reference : entry.entry().itemReferences()) {
                        if (reference == null) {
                            continue;
                        }

                        int visibleStart = Math.max(reference.start(), lineStart);
                        int visibleEnd = Math.min(reference.end(), lineEnd);

                        if (visibleStart >= visibleEnd) {
                            continue;
                        }

                        int startX = field_22793.method_1727(line.substring(0, visibleStart - lineStart));
                        int endX = field_22793.method_1727(line.substring(0, visibleEnd - lineStart));

                        if (localX >= startX && localX <= endX) {
                            return reference;
                        }
                    }

                    return null;
                }

                y += 13;
            }

            y += 13;
        }

        return null;
    }

    private boolean handleAuditDetailMouseClick(double mouseX, double mouseY, int button) {
        if (button != 0 || selectedAuditEntry == null) {
            return false;
        }

        if (mouseInAuditDetailClose(mouseX, mouseY)) {
            closeAuditDetail();
            return true;
        }

        if (mouseInAuditDetailOverlay(mouseX, mouseY)) {
            return true;
        }

        closeAuditDetail();
        return true;
    }

    private void closeAuditDetail() {
        selectedAuditEntry = null;
        auditDetailScroll = 0;
    }

    private void updateHoverCursor(int mouseX, int mouseY) {
        if (field_22787 == null) {
            return;
        }

        class_11875 cursor = mouseOverClickable(mouseX, mouseY)
                ? class_11876.field_62455
                : mouseOverTextInput(mouseX, mouseY)
                ? class_11876.field_62453
                : class_11875.field_62449;
        cursor.method_74032(field_22787.method_22683());
    }

    private boolean mouseOverClickable(double mouseX, double mouseY) {
        if (mouseOverAuditDetailAction(mouseX, mouseY)) {
            return true;
        }

        if (mouseOverGeneralColorPickerAction(mouseX, mouseY) || mouseOverRgbColorPickerAction(mouseX, mouseY)) {
            return true;
        }

        for (class_364 child : method_25396()) {
            if (child instanceof class_4185 button && button.field_22764 && button.field_22763 && button.method_25405(mouseX, mouseY)) {
                return true;
            }
        }

        if (menuScrollMax() > 0 && mouseIn(mouseX, mouseY, menuScrollTrackLeft(), menuScrollTrackTop(), menuScrollTrackRight(), menuScrollTrackBottom())) {
            return true;
        }

        if (tab == Tab.GENERAL && generalColorSwatchAt(mouseX, mouseY) != null) {
            return true;
        }

        if (tab == Tab.RGB && mouseInAnyRgbStopSwatch(mouseX, mouseY)) {
            return true;
        }

        if (tab == Tab.HISTORY) {
            return historyUrlAt(mouseX, mouseY) != null || historyDeleteEntryAt(mouseX, mouseY) != null;
        }

        if (tab == Tab.TEAMS) {
            return teamRowAt(mouseX, mouseY) >= 0;
        }

        return tab == Tab.ADMIN && adminSelectableRowAt(mouseX, mouseY);
    }

    private boolean mouseOverTextInput(double mouseX, double mouseY) {
        for (class_364 child : method_25396()) {
            if (child instanceof class_342 box && box.field_22764 && box.method_25405(mouseX, mouseY)) {
                return true;
            }
        }

        return false;
    }

    private boolean mouseOverGeneralColorPickerAction(double mouseX, double mouseY) {
        if (!generalColorPickerOpen()) {
            return false;
        }

        GeneralColorSwatch swatch = generalColorSwatch(generalColorPickerTarget);

        if (swatch == null) {
            return false;
        }

        int pickerWidth = generalColorPickerWidth();
        int left = generalColorPickerLeft(swatch, pickerWidth);
        int top = generalColorPickerTop(swatch);
        int closeLeft = rgbColorPickerCloseLeft(left, pickerWidth);

        return mouseIn(mouseX, mouseY, closeLeft, top + 8, closeLeft + 14, top + 22)
                || generalColorPickerSliderAt(mouseX, mouseY) >= 0;
    }

    private boolean mouseOverRgbColorPickerAction(double mouseX, double mouseY) {
        if (!rgbColorPickerOpen()) {
            return false;
        }

        RgbStopBox stopBox = rgbStopBox(rgbColorPickerStop);

        if (stopBox == null || !stopBox.colorBox().field_22764) {
            return false;
        }

        int pickerWidth = rgbColorPickerWidth();
        int left = rgbColorPickerLeft(stopBox, pickerWidth);
        int top = rgbColorPickerTop(stopBox);
        int closeLeft = rgbColorPickerCloseLeft(left, pickerWidth);

        return mouseIn(mouseX, mouseY, closeLeft, top + 8, closeLeft + 14, top + 22)
                || rgbColorPickerSliderAt(mouseX, mouseY) >= 0;
    }

    private boolean mouseOverAuditDetailAction(double mouseX, double mouseY) {
        return selectedAuditEntry != null && mouseInAuditDetailClose(mouseX, mouseY);
    }

    private int teamRowAt(double mouseX, double mouseY) {
        int listLeft = tabContentLeft(Tab.TEAMS);
        int listTop = teamsListTop();
        int listRight = tabContentRight(Tab.TEAMS);
        int listBottom = panelBottom() - outerPadding() - sectionPadding();

        if (!mouseIn(mouseX, mouseY, listLeft, listTop, listRight, listBottom)) {
            return -1;
        }

        int index = ((int) mouseY - listTop + teamScroll) / 38;
        int rowTop = listTop + index * 38 - teamScroll;
        int rowBottom = rowTop + 38 - 6;
        return index >= 0 && index < manager.configuredTeams().size() && mouseY >= rowTop && mouseY <= rowBottom
                ? index
                : -1;
    }

    private boolean adminSelectableRowAt(double mouseX, double mouseY) {
        int listLeft = tabContentLeft(Tab.ADMIN);
        int listRight = tabContentRight(Tab.ADMIN);

        return selectableRowAt(mouseX, mouseY, listLeft, adminInviteListTop(), listRight, adminVisibleInviteRows(), adminInvites.size(), adminInviteScroll)
                || selectableRowAt(mouseX, mouseY, listLeft, adminMemberListTop(), listRight, adminVisibleMemberRows(), adminMembers.size(), adminMemberScroll)
                || selectableRowAt(mouseX, mouseY, listLeft, adminBanListTop(), listRight, adminVisibleBanRows(), adminBans.size(), adminBanScroll)
                || adminAuditEntryAt(mouseX, mouseY) != null;
    }

    private boolean selectableRowAt(double mouseX, double mouseY, int listLeft, int listTop, int listRight, int visibleRows, int size, int scroll) {
        if (!mouseIn(mouseX, mouseY, listLeft, listTop, listRight, listTop + visibleRows * 38)) {
            return false;
        }

        int index = scroll + ((int) mouseY - listTop) / 38;
        int rowTop = listTop + (index - scroll) * 38;
        int rowBottom = rowTop + 38 - 6;
        return index >= 0 && index < size && mouseY >= rowTop && mouseY <= rowBottom;
    }

    private PrivateChatRelayClient.AuditEntry adminAuditEntryAt(double mouseX, double mouseY) {
        int listLeft = tabContentLeft(Tab.ADMIN);
        int listTop = adminAuditListTop();
        int listRight = tabContentRight(Tab.ADMIN);
        int visibleRows = adminVisibleAuditRows();

        if (!mouseIn(mouseX, mouseY, listLeft, listTop, listRight, listTop + visibleRows * 38)) {
            return null;
        }

        int row = ((int) mouseY - listTop) / 38;
        int index = adminAuditScroll + row;
        int rowTop = listTop + row * 38;
        int rowBottom = rowTop + 38 - 6;
        return index >= 0 && index < adminAudit.size() && mouseY >= rowTop && mouseY <= rowBottom
                ? adminAudit.get(index)
                : null;
    }

    private boolean mouseInAuditDetailOverlay(double mouseX, double mouseY) {
        return selectedAuditEntry != null && mouseIn(mouseX, mouseY, auditDetailLeft(), auditDetailTop(), auditDetailRight(), auditDetailBottom());
    }

    private boolean mouseInAuditDetailClose(double mouseX, double mouseY) {
        if (selectedAuditEntry == null) {
            return false;
        }

        int closeLeft = auditDetailRight() - 28;
        int closeTop = auditDetailTop() + 10;
        return mouseIn(mouseX, mouseY, closeLeft, closeTop, closeLeft + 18, closeTop + 18);
    }

    private int auditDetailWidth() {
        return Math.min(540, Math.max(260, field_22789 - 56));
    }

    private int auditDetailHeight() {
        return Math.min(330, Math.max(220, field_22790 - 56));
    }

    private int auditDetailLeft() {
        return (field_22789 - auditDetailWidth()) / 2;
    }

    private int auditDetailTop() {
        return (field_22790 - auditDetailHeight()) / 2;
    }

    private int auditDetailRight() {
        return auditDetailLeft() + auditDetailWidth();
    }

    private int auditDetailBottom() {
        return auditDetailTop() + auditDetailHeight();
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (handleAuditDetailMouseClick(event.comp_4798(), event.comp_4799(), event.method_74245())) {
            return true;
        }

        if (handleGeneralColorPickerMouseClick(event.comp_4798(), event.comp_4799(), event.method_74245())) {
            return true;
        }

        if (handleRgbColorPickerMouseClick(event.comp_4798(), event.comp_4799(), event.method_74245())) {
            return true;
        }

        if (super.method_25402(event, doubleClick)) {
            return true;
        }

        return handlePrivateChatMouseClick(event.comp_4798(), event.comp_4799(), event.method_74245());
    }

    private boolean handlePrivateChatMouseClick(double mouseX, double mouseY, int button) {
        if (button == 0 && startMenuScrollDrag(mouseX, mouseY)) {
            return true;
        }

        if (tab == Tab.GENERAL && button == 0) {
            GeneralColorSwatch swatch = generalColorSwatchAt(mouseX, mouseY);

            if (swatch != null) {
                captureInputFields();
                openGeneralColorPicker(swatch.target());
                return true;
            }
        }

        if (tab == Tab.HISTORY && button == 0) {
            PrivateChatClientManager.HistoryScreenEntry deleteEntry = historyDeleteEntryAt(mouseX, mouseY);

            if (deleteEntry != null) {
                deleteHistoryMessage(deleteEntry);
                return true;
            }

            String url = historyUrlAt(mouseX, mouseY);

            if (url != null) {
                class_156.method_668().method_673(URI.create(url));
                return true;
            }
        }

        if (tab == Tab.TEAMS && button == 0) {
            List<PrivateChatClientManager.TeamSummary> teams = manager.configuredTeams();
            int listLeft = tabContentLeft(Tab.TEAMS);
            int listTop = teamsListTop();
            int listRight = tabContentRight(Tab.TEAMS);
            int listBottom = panelBottom() - outerPadding() - sectionPadding();

            if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
                int index = ((int) mouseY - listTop + teamScroll) / 38;

                if (index >= 0 && index < teams.size()) {
                    manager.switchTeam(teams.get(index).identity());
                    adminLoaded = false;
                    adminInvitesLoaded = false;
                    adminModerationLoaded = false;
                    adminChatNameValue = manager.activeTeamRelayDisplayName();
                    adminNewSecretValue = "";
                    selectedInviteCode = "";
                    selectedMemberId = "";
                    selectedBanMemberId = "";
                    rebuildPrivateChatWidgets();
                    return true;
                }
            }
        }

        if (tab == Tab.RGB && button == 0) {
            for (RgbStopBox stopBox : rgbStopBoxes) {
                if (mouseInRgbStopSwatch(stopBox, mouseX, mouseY)) {
                    captureRgbFields();
                    openRgbColorPicker(stopBox.index());
                    return true;
                }

                if (mouseX >= rgbStopListContentLeft() && mouseX <= rgbStopListContentLeft() + rgbStopListContentWidth()
                        && mouseY >= stopBox.colorBox().method_46427() - 2 && mouseY <= stopBox.colorBox().method_46427() + 22) {
                    selectedRgbStop = stopBox.index();
                    return false;
                }
            }
        }

        if (tab == Tab.ADMIN && button == 0) {
            PrivateChatRelayClient.AuditEntry auditEntry = adminAuditEntryAt(mouseX, mouseY);

            if (auditEntry != null) {
                selectedAuditEntry = auditEntry;
                auditDetailScroll = 0;
                return true;
            }

            int listLeft = tabContentLeft(Tab.ADMIN);
            int listRight = tabContentRight(Tab.ADMIN);
            int listTop = adminInviteListTop();
            int listBottom = listTop + adminVisibleInviteRows() * 38;

            if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
                int inviteIndex = adminInviteScroll + ((int) mouseY - listTop) / 38;

                if (inviteIndex >= 0 && inviteIndex < adminInvites.size()) {
                    selectedInviteCode = adminInvites.get(inviteIndex).code();
                    rebuildPrivateChatWidgets();
                    return true;
                }
            }

            listTop = adminMemberListTop();
            listBottom = listTop + adminVisibleMemberRows() * 38;

            if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
                int memberIndex = adminMemberScroll + ((int) mouseY - listTop) / 38;

                if (memberIndex >= 0 && memberIndex < adminMembers.size()) {
                    selectedMemberId = adminMembers.get(memberIndex).memberId();
                    rebuildPrivateChatWidgets();
                    return true;
                }
            }

            listTop = adminBanListTop();
            listBottom = listTop + adminVisibleBanRows() * 38;

            if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
                int banIndex = adminBanScroll + ((int) mouseY - listTop) / 38;

                if (banIndex >= 0 && banIndex < adminBans.size()) {
                    selectedBanMemberId = adminBans.get(banIndex).memberId();
                    rebuildPrivateChatWidgets();
                    return true;
                }
            }
        }

        return false;
    }
}
