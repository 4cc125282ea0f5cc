package com.alrevo.client;

import com.alrevo.client.relay.PrivateChatRelayClient;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class PrivateChatConfigScreen extends class_437 {
    private final PrivateChatClientManager manager;

    private Tab tab = Tab.GENERAL;

    private class_342 nameBox;
    private class_342 colorBox;
    private class_342 chatTextColorBox;
    private class_342 discordNameColorBox;
    private class_342 discordEmbedColorBox;
    private class_342 discordMarkerBox;
    private class_342 notificationColorBox;
    private class_342 pollBox;
    private class_342 reactionGuardSecondsBox;
    private class_342 chatNameBox;
    private class_342 newSecretBox;
    private class_342 historySearchBox;
    private class_342 rgbTextBox;
    private class_342 rgbTemplateNameBox;
    private final List<RgbStopState> rgbStops = defaultRgbStops();
    private final List<RgbStopBox> rgbStopBoxes = new ArrayList<>();
    private final List<ReactionTriggerBox> reactionTriggerBoxes = new ArrayList<>();
    private class_342 rgbStepBox;

    private boolean notifications;
    private boolean reactionGuardEnabled;
    private boolean adminInvitesEnabled;
    private boolean adminDiscordEmbedsEnabled;
    private boolean adminEveryoneMentionsEnabled;
    private String displayNameValue;
    private String teamColorValue;
    private String chatTextColorValue;
    private String discordNameColorValue;
    private String discordEmbedColorValue;
    private String discordMarkerValue;
    private String notificationColorValue;
    private String notificationSoundValue;
    private String pollValue;
    private String reactionGuardSecondsValue;
    private List<String> reactionTriggers = new ArrayList<>();
    private String adminChatNameValue;
    private String adminNewSecretValue = "";
    private String rgbText = "text";
    private String rgbTemplateName = "Template";
    private String rgbStep = "1";
    private boolean rgbBold = true;
    private boolean rgbItalic = false;
    private boolean rgbUnderline = false;
    private boolean rgbStrikethrough = false;
    private boolean rgbObfuscate = false;
    private boolean rgbTrimSpaces = true;
    private boolean rgbLowercase = false;
    private int rgbPreviewScroll;
    private int rgbStopScroll;
    private int selectedRgbStop = -1;
    private int selectedRgbTemplateIndex;
    private int rgbColorPickerDragChannel = -1;
    private int generalColorPickerDragChannel = -1;
    private int teamScroll;
    private int adminInviteScroll;
    private int adminMemberScroll;
    private int adminBanScroll;
    private int adminAuditScroll;
    private PrivateChatRelayClient.AuditEntry selectedAuditEntry;
    private int auditDetailScroll;
    private List<PrivateChatRelayClient.InviteSummary> adminInvites = List.of();
    private List<PrivateChatClientManager.DisplayMember> adminMembers = List.of();
    private List<PrivateChatRelayClient.BanSummary> adminBans = List.of();
    private List<PrivateChatRelayClient.AuditEntry> adminAudit = List.of();
    private int historyScroll;
    private String historySearchValue = "";
    private int reactionTriggerScroll;
    private boolean draggingMenuScrollBar;

    @Override
    public boolean method_25403(class_11909 event, double deltaX, double deltaY) {
        if (generalColorPickerDragChannel >= 0) {
            updateGeneralColorPickerFromMouse(event.comp_4798());
            return true;
        }
        if (rgbColorPickerDragChannel >= 0) {
            updateRgbColorPickerFromMouse(event.comp_4798());
            return true;
        }
        if (draggingMenuScrollBar) {
            dragMenuScrollBar(event.comp_4799());
            return true;
        }
        return super.method_25403(event, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (generalColorPickerDragChannel >= 0 && event.method_74245() == 0) {
            generalColorPickerDragChannel = -1;
            return true;
        }
        if (rgbColorPickerDragChannel >= 0 && event.method_74245() == 0) {
            rgbColorPickerDragChannel = -1;
            return true;
        }
        if (draggingMenuScrollBar && event.method_74245() == 0) {
            draggingMenuScrollBar = false;
            return true;
        }
        return super.method_25406(event);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (selectedAuditEntry != null && mouseInAuditDetailOverlay(mouseX, mouseY)) {
            int pageHeight = auditDetailBottom() - 14 - (auditDetailTop() + 58);
            int maxScroll = auditDetailMaxScroll(auditDetailWidth() - 32, Math.max(1, pageHeight));
            auditDetailScroll = clamp(auditDetailScroll - (int) (verticalAmount * 28.0), 0, maxScroll);
            return true;
        }
        if (tab == Tab.GENERAL) {
            if (generalColorPickerOpen() && mouseInGeneralColorPicker(mouseX, mouseY)) {
                return true;
            }
            return scrollMenuAt(mouseX, mouseY, verticalAmount)
                    || super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (tab == Tab.TEAMS) {
            if (mouseIn(mouseX, mouseY, tabContentLeft(Tab.TEAMS), teamsListTop(), tabContentRight(Tab.TEAMS), panelBottom() - outerPadding() - sectionPadding())) {
                teamScroll -= (int) (verticalAmount * 38.0);
                return true;
            }
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (tab == Tab.HISTORY) {
            if (mouseIn(mouseX, mouseY, tabContentLeft(Tab.HISTORY), historyListTop(), tabContentRight(Tab.HISTORY), panelBottom() - outerPadding() - sectionPadding())) {
                historyScroll -= (int) (verticalAmount * 24.0);
                return true;
            }
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (tab == Tab.RGB) {
            if (rgbColorPickerOpen() && mouseInRgbColorPicker(mouseX, mouseY)) {
                return true;
            }
            if (mouseIn(mouseX, mouseY, rgbStopListContentLeft(), rgbStopListTop(), rgbStopListContentLeft() + rgbStopListContentWidth(), rgbStopListTop() + rgbVisibleStopRows() * 28)
                    && rgbStops.size() > rgbVisibleStopRows()) {
                captureRgbFields();
                rgbStopScroll = clamp(rgbStopScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, rgbStops.size() - rgbVisibleStopRows()));
                rebuildPrivateChatWidgets();
                return true;
            }
            if (mouseIn(mouseX, mouseY, rgbFullContentLeft(), rgbPreviewTop(), rgbFullContentRight(), rgbPreviewTop() + rgbPreviewHeight())
                    && rgbPreviewScrollMax() > 0) {
                rgbPreviewScroll = clamp(rgbPreviewScroll - (int) (verticalAmount * 24.0), 0, rgbPreviewScrollMax());
                return true;
            }
            if (mouseInMenuScrollArea(mouseX, mouseY)) {
                scrollMenu(verticalAmount);
                return true;
            }
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (tab == Tab.GUARD) {
            if (mouseIn(mouseX, mouseY, tabContentLeft(Tab.GUARD), reactionListTop(), tabContentRight(Tab.GUARD), reactionListTop() + reactionVisibleRows() * 30)
                    && reactionTriggers.size() > reactionVisibleRows()) {
                captureReactionFields();
                reactionTriggerScroll = clamp(reactionTriggerScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, reactionTriggers.size() - reactionVisibleRows()));
                rebuildPrivateChatWidgets();
                return true;
            }
            if (mouseInMenuScrollArea(mouseX, mouseY)) {
                scrollMenu(verticalAmount);
                return true;
            }
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (tab == Tab.ADMIN) {
            int listLeft = tabContentLeft(Tab.ADMIN);
            int listRight = tabContentRight(Tab.ADMIN);
            if (mouseIn(mouseX, mouseY, listLeft, adminInviteListTop(), listRight, adminInviteListTop() + adminVisibleInviteRows() * 38)
                    && adminInvites.size() > adminVisibleInviteRows()) {
                adminInviteScroll = clamp(adminInviteScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, adminInvites.size() - adminVisibleInviteRows()));
                return true;
            }
            if (mouseIn(mouseX, mouseY, listLeft, adminMemberListTop(), listRight, adminMemberListTop() + adminVisibleMemberRows() * 38)
                    && adminMembers.size() > adminVisibleMemberRows()) {
                adminMemberScroll = clamp(adminMemberScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, adminMembers.size() - adminVisibleMemberRows()));
                return true;
            }
            if (mouseIn(mouseX, mouseY, listLeft, adminBanListTop(), listRight, adminBanListTop() + adminVisibleBanRows() * 38)
                    && adminBans.size() > adminVisibleBanRows()) {
                adminBanScroll = clamp(adminBanScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, adminBans.size() - adminVisibleBanRows()));
                return true;
            }
            if (mouseIn(mouseX, mouseY, listLeft, adminAuditListTop(), listRight, adminAuditListTop() + adminVisibleAuditRows() * 38)
                    && adminAudit.size() > adminVisibleAuditRows()) {
                adminAuditScroll = clamp(adminAuditScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, adminAudit.size() - adminVisibleAuditRows()));
                return true;
            }
            if (mouseInMenuScrollArea(mouseX, mouseY)) {
                scrollMenu(verticalAmount);
                return true;
            }
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25419() {
        closeToParent();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void captureInputFields() {
        if (nameBox != null) {
            displayNameValue = nameBox.method_1882();
        }
        if (colorBox != null) {
            teamColorValue = colorBox.method_1882();
        }
        if (chatTextColorBox != null) {
            chatTextColorValue = chatTextColorBox.method_1882();
        }
        if (discordNameColorBox != null) {
            discordNameColorValue = discordNameColorBox.method_1882();
        }
        if (discordEmbedColorBox != null) {
            discordEmbedColorValue = discordEmbedColorBox.method_1882();
        }
        if (discordMarkerBox != null) {
            discordMarkerValue = discordMarkerBox.method_1882();
        }
        if (notificationColorBox != null) {
            notificationColorValue = notificationColorBox.method_1882();
        }
        if (pollBox != null) {
            pollValue = pollBox.method_1882();
        }
        if (reactionGuardSecondsBox != null) {
            reactionGuardSecondsValue = reactionGuardSecondsBox.method_1882();
        }
        if (chatNameBox != null) {
            adminChatNameValue = chatNameBox.method_1882();
        }
        if (newSecretBox != null) {
            adminNewSecretValue = newSecretBox.method_1882();
        }
        if (historySearchBox != null) {
            historySearchValue = historySearchBox.method_1882();
        }
        captureRgbFields();
        captureReactionFields();
    }

    private void captureRgbFields() {
        if (rgbTextBox != null) {
            rgbText = rgbTextBox.method_1882();
        }
        if (rgbTemplateNameBox != null) {
            rgbTemplateName = rgbTemplateNameBox.method_1882();
        }
        for (RgbStopBox stopBox : rgbStopBoxes) {
            if (stopBox.index() < 0 || stopBox.index() >= rgbStops.size()) {
                continue;
            }
            RgbStopState stop = rgbStops.get(stopBox.index());
            stop.color = stopBox.colorBox().method_1882();
            stop.position = stopBox.positionBox().method_1882();
        }
        if (rgbStepBox != null) {
            rgbStep = rgbStepBox.method_1882();
        }
    }

    private void captureReactionFields() {
        if (reactionGuardSecondsBox != null) {
            reactionGuardSecondsValue = reactionGuardSecondsBox.method_1882();
        }
        for (ReactionTriggerBox triggerBox : reactionTriggerBoxes) {
            if (triggerBox.index() >= 0 && triggerBox.index() < reactionTriggers.size()) {
                reactionTriggers.set(triggerBox.index(), triggerBox.triggerBox().method_1882());
            }
        }
    }

    private String rgbOutput() {
        return PrivateChatGradientGenerator.generate(new PrivateChatGradientGenerator.Options(
                rgbValue(rgbTextBox, rgbText),
                rgbColorStops(),
                rgbBold,
                rgbItalic,
                rgbUnderline,
                rgbStrikethrough,
                rgbObfuscate,
                rgbTrimSpaces,
                rgbLowercase,
                rgbStep()));
    }

    private List<PrivateChatGradientGenerator.ColorStop> rgbColorStops() {
        List<PrivateChatGradientGenerator.ColorStop> stops = new ArrayList<>();
        for (int index = 0; index < rgbStops.size(); index++) {
            RgbStopState stop = rgbStops.get(index);
            stops.add(new PrivateChatGradientGenerator.ColorStop(rgbStopColor(index, stop), rgbStopPosition(index, stop)));
        }
        return stops;
    }

    private PrivateChatClientConfig.RgbTemplate rgbTemplateState() {
        PrivateChatClientConfig.RgbTemplate template = new PrivateChatClientConfig.RgbTemplate();
        template.name = rgbValue(rgbTemplateNameBox, rgbTemplateName);
        template.text = rgbValue(rgbTextBox, rgbText);
        template.step = rgbValue(rgbStepBox, rgbStep);
        template.bold = rgbBold;
        template.italic = rgbItalic;
        template.underline = rgbUnderline;
        template.strikethrough = rgbStrikethrough;
        template.obfuscate = rgbObfuscate;
        template.trimSpaces = rgbTrimSpaces;
        template.lowercase = rgbLowercase;
        template.stops.clear();
        for (int index = 0; index < rgbStops.size(); index++) {
            RgbStopState stop = rgbStops.get(index);
            template.stops.add(new PrivateChatClientConfig.RgbStop(rgbStopColor(index, stop), Double.toString(rgbStopPosition(index, stop))));
        }
        template.normalize();
        rgbTemplateName = template.name;
        return template;
    }

    private void applyRgbTemplate(PrivateChatClientConfig.RgbTemplate template) {
        template.normalize();
        rgbTemplateName = template.name;
        rgbText = template.text;
        rgbStep = template.step;
        rgbBold = template.bold;
        rgbItalic = template.italic;
        rgbUnderline = template.underline;
        rgbStrikethrough = template.strikethrough;
        rgbObfuscate = template.obfuscate;
        rgbTrimSpaces = template.trimSpaces;
        rgbLowercase = template.lowercase;
        rgbStops.clear();
        for (PrivateChatClientConfig.RgbStop stop : template.stops) {
            rgbStops.add(new RgbStopState(stop.color, stop.position));
        }
        rgbPreviewScroll = 0;
        rgbStopScroll = 0;
        selectedRgbStop = -1;
    }

    private String templateSelectorLabel(List<String> templateNames) {
        if (templateNames.isEmpty()) {
            return "Templates: none";
        }
        selectedRgbTemplateIndex = clamp(selectedRgbTemplateIndex, 0, templateNames.size() - 1);
        String name = templateNames.get(selectedRgbTemplateIndex);
        if (name.length() > 14) {
            name = name.substring(0, 13) + "...";
        }
        return "Template: " + name;
    }

    private String rgbStopColor(int index, RgbStopState stop) {
        for (RgbStopBox stopBox : rgbStopBoxes) {
            if (stopBox.index() == index) {
                return stopBox.colorBox().method_1882();
            }
        }
        return stop.color;
    }

    private double rgbStopPosition(int index, RgbStopState stop) {
        String value = stop.position;
        for (RgbStopBox stopBox : rgbStopBoxes) {
            if (stopBox.index() == index) {
                value = stopBox.positionBox().method_1882();
                break;
            }
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ignored) {
            return rgbStops.size() <= 1 ? 0.0 : index * 100.0 / (rgbStops.size() - 1);
        }
    }

    private String rgbValue(class_342 box, String fallback) {
        return box == null ? fallback : box.method_1882();
    }

    private int rgbStep() {
        try {
            return Math.max(1, Integer.parseInt(rgbValue(rgbStepBox, rgbStep).trim()));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    private class_2561 toggleMessage(String label, boolean active) {
        return class_2561.method_43470(active ? label + "*" : label);
    }

    private class_2561 notifyMessage() {
        return class_2561.method_43470(notifications ? "Notifications On" : "Notifications Off");
    }

    private class_2561 teamChatMessage() {
        return class_2561.method_43470(manager.teamChatModeEnabled() ? "Team Chat On" : "Team Chat Off");
    }

    private class_2561 soundMessage() {
        return class_2561.method_43470("Sound: " + notificationSoundValue);
    }

    private String nextSound(String sound) {
        return switch (sound == null ? "" : sound) {
            case "pling" -> "bell";
            case "bell" -> "xp";
            case "xp" -> "none";
            default -> "pling";
        };
    }

    private class_2561 reactionGuardMessage() {
        return class_2561.method_43470(reactionGuardEnabled ? "Reaction Guard On" : "Reaction Guard Off");
    }

    private class_2561 invitesMessage() {
        return class_2561.method_43470(adminInvitesEnabled ? "Member Invites On" : "Owner Invites Only");
    }

    private class_2561 discordEmbedsMessage() {
        return class_2561.method_43470(adminDiscordEmbedsEnabled ? "Embeds On" : "Embeds Off");
    }

    private class_2561 everyoneMentionsMessage() {
        return class_2561.method_43470(adminEveryoneMentionsEnabled ? "Everyone Mentions" : "Owner/Mod Mentions");
    }

    private List<Tab> visibleTabs() {
        List<Tab> tabs = new ArrayList<>(List.of(Tab.GENERAL, Tab.TEAMS, Tab.RGB, Tab.GUARD, Tab.HISTORY));
        if (manager.activeTeamAdminVisible()) {
            tabs.add(Tab.ADMIN);
        }
        return tabs;
    }

    private int pollMillis() {
        try {
            return Integer.parseInt(pollBox.method_1882().trim());
        } catch (NumberFormatException ignored) {
            return manager.configuredPollMillis();
        }
    }

    private int reactionGuardSeconds() {
        try {
            String value = reactionGuardSecondsBox == null ? reactionGuardSecondsValue : reactionGuardSecondsBox.method_1882();
            return Math.max(1, Math.min(10, Integer.parseInt(value.trim())));
        } catch (NumberFormatException ignored) {
            return manager.reactionGuardSeconds();
        }
    }

    private int panelWidth() {
        int outerMargin = field_22789 < 360 ? 6 : 24;
        int available = Math.max(1, field_22789 - outerMargin);
        return Math.max(1, Math.min(900, available));
    }

    private int panelHeight() {
        int outerMargin = field_22790 < 260 ? 6 : 24;
        int available = Math.max(1, field_22790 - outerMargin);
        return Math.max(1, Math.min(640, available));
    }

    private int panelLeft() {
        return (field_22789 - panelWidth()) / 2;
    }

    private int panelRight() {
        return panelLeft() + panelWidth();
    }

    private int panelTop() {
        return (field_22790 - panelHeight()) / 2;
    }

    private int panelBottom() {
        return panelTop() + panelHeight();
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Widgets are only shown when they fit fully inside the scrollable content viewport.
    private <T extends class_339> T addContentWidget(T widget) {
        widget.field_22764 = widget.method_46427() >= contentViewportTop()
                && widget.method_46427() + widget.method_25364() <= contentViewportBottom();
        return method_37063(widget);
    }

    private int contentY(int y) {
        return y - menuScroll();
    }

    private int contentViewportTop() {
        return panelTop() + headerHeight() + 8;
    }

    private int contentViewportBottom() {
        return Math.max(contentViewportTop() + 24, panelBottom() - outerPadding());
    }

    private int contentViewportHeight() {
        return Math.max(1, contentViewportBottom() - contentViewportTop());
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
    private record RgbStopBox(int index, class_342 colorBox, class_342 positionBox) {
    }

    @Environment(EnvType.CLIENT)
    private record ReactionTriggerBox(int index, class_342 triggerBox) {
    }

    @Environment(EnvType.CLIENT)
    private static final class RgbStopState {
        String color;
        String position;

        private RgbStopState(String color, String position) {
            this.color = color;
            this.position = position;
        }
    }
}
