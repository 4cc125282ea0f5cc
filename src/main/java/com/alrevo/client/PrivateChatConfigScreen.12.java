package com.alrevo.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
final class PrivateChatConfigScreen extends class_437 {
    private static RgbDraft rgbDraft = RgbDraft.defaults();

    private final class_437 parent;
    private final List<RgbStopState> rgbStops = defaultRgbStops();
    private String rgbText = "text";
    private String rgbTemplateName = "Template";
    private String rgbStatus = "";
    private boolean rgbStatusError;
    private String rgbStep = "1";
    private boolean rgbBold = true;
    private boolean rgbItalic;
    private boolean rgbUnderline;
    private boolean rgbStrikethrough;
    private boolean rgbObfuscate;
    private boolean rgbTrimSpaces = true;
    private boolean rgbLowercase;
    private int rgbPreviewScroll;
    private int rgbStopScroll;
    private int selectedRgbStop = -1;
    private int selectedRgbTemplateIndex;

    private int rgbStopListWidthRaw() {
        int full = scrollSafeContentWidth();
        return rgbCompactLayout() ? full : Math.max(220, (full - 24) / 2);
    }

    private int rgbStopColorX() {
        return rgbStopListContentLeft() + 38;
    }

    private int rgbStopColorWidth() {
        int available = rgbStopListContentWidth();
        return Math.max(64, Math.min(132, available - 176));
    }

    private int rgbStopPositionX() {
        return rgbStopColorX() + rgbStopColorWidth() + 12;
    }

    private int rgbStopPositionWidth() {
        int right = rgbStopListContentLeft() + rgbStopListContentWidth() - 24;
        return Math.max(28, Math.min(52, right - rgbStopPositionX() - 8));
    }

    private int reactionVisibleRows() {
        return panelHeight() >= 500 ? 6 : 4;
    }

    private int reactionListTop() {
        return contentY(reactionListRawTop());
    }

    private int reactionListRawTop() {
        return contentRawTop() + (reactionCompactLayout() ? 120 : 68);
    }

    private int reactionListWidth() {
        return Math.max(80, tabContentWidth(Tab.GUARD));
    }

    private int reactionActionTop() {
        return contentY(reactionActionRawTop());
    }

    private int reactionActionRawTop() {
        return reactionListRawTop() + reactionVisibleRows() * 30 + sectionPadding() + 12 + 30;
    }

    private int reactionContentBottomRaw() {
        return reactionActionRawTop() + reactionActionGridHeight() + 32 + outerPadding();
    }

    private int reactionActionGridHeight() {
        int columns = buttonColumnsForLabels(tabContentWidthRaw(), 104, 4, "+ Trigger", "Defaults", "Save Guard", "Done");
        return buttonGridHeight(4, columns);
    }

    private int adminInviteListTop() {
        return contentY(adminInviteListRawTop());
    }

    private int adminPrimaryActionsRawTop() {
        return contentRawTop() + 104;
    }

    private int adminPrimaryActionsHeightRaw() {
        int columns = buttonColumnsForLabels(
                tabContentWidthRaw(),
                154,
                adminCompactLayout() ? 2 : 4,
                "Member Invites On",
                "Owner Invites Only",
                "Embeds On",
                "Embeds Off",
                "Everyone Mentions",
                "Owner/Mod Mentions",
                "Save Admin",
                "Delete Chat",
                "Refresh Settings",
                "Revoke Sessions");
        return buttonGridHeight(7, columns);
    }

    private int adminStatusRawTop() {
        return adminPrimaryActionsRawTop() + adminPrimaryActionsHeightRaw() + 14;
    }

    private int adminInviteActionsRawTop() {
        return adminStatusRawTop() + (adminCompactLayout() ? 54 : 38);
    }

    private int adminInviteActionsHeightRaw() {
        int columns = buttonColumnsForLabels(tabContentWidthRaw(), 132, 3, "Create Invite", "Refresh Invites", "Delete Selected");
        return buttonGridHeight(3, columns);
    }

    private int adminInviteListRawTop() {
        return adminInviteActionsRawTop() + adminInviteActionsHeightRaw() + 34;
    }

    private int adminVisibleInviteRows() {
        if (adminCompactLayout()) {
            return 3;
        }
        return panelHeight() >= 520
                ? 5
                : 4;
    }

    private int adminMemberActionsRawTop() {
        return adminInviteListRawTop() + adminVisibleInviteRows() * 38 + 42;
    }

    private int adminMemberActionsHeightRaw() {
        int columns = buttonColumnsForLabels(tabContentWidthRaw(), 112, adminCompactLayout() ? 2 : 4, "Refresh", "Kick", "Ban", "Unban", "Make Mod", "Make Member");
        return buttonGridHeight(6, columns);
    }

    private int adminMemberListTop() {
        return contentY(adminMemberListRawTop());
    }

    private int adminMemberListRawTop() {
        return adminMemberActionsRawTop() + adminMemberActionsHeightRaw() + 34;
    }

    private int adminVisibleMemberRows() {
        return adminCompactLayout() ? 3 : 4;
    }

    private int adminBanListTop() {
        return contentY(adminBanListRawTop());
    }

    private int adminBanListRawTop() {
        return adminMemberListRawTop() + adminVisibleMemberRows() * 38 + 42;
    }

    private int adminVisibleBanRows() {
        return adminCompactLayout() ? 2 : 3;
    }

    private int adminAuditListTop() {
        return contentY(adminAuditListRawTop());
    }

    private int adminAuditListRawTop() {
        return adminBanListRawTop() + adminVisibleBanRows() * 38 + 42;
    }

    private int adminVisibleAuditRows() {
        return adminCompactLayout() ? 4 : 5;
    }

    private int adminContentBottomRaw() {
        return adminAuditListRawTop() + adminVisibleAuditRows() * 38 + outerPadding();
    }

    private void spreadRgbStopsEvenly() {
        for (int index = 0; index < rgbStops.size(); index++) {
            double position = rgbStops.size() <= 1 ? 0.0 : index * 100.0 / (rgbStops.size() - 1);
            rgbStops.get(index).position = String.format(Locale.ROOT, "%.0f", position);
        }
    }

    private void applyRgbPreset(String preset) {
        captureRgbFields();
        String[] colors = switch (preset) {
            case "fire" -> new String[]{"#ff2400", "#ff8c00", "#ffd166", "#fff3b0"};
            case "ice" -> new String[]{"#d9f7ff", "#69e8ff", "#2f80ed", "#8ea7ff"};
            case "toxic" -> new String[]{"#39ff14", "#b6ff00", "#00ffaa", "#0aff6c"};
            case "sunset" -> new String[]{"#ff4d6d", "#ff9f1c", "#7b2cbf", "#3a0ca3"};
            case "ocean" -> new String[]{"#004e92", "#00b4d8", "#90e0ef", "#caf0f8"};
            case "candy" -> new String[]{"#ff4ecd", "#ff85a1", "#ffd6e0", "#8ec5ff"};
            case "neon" -> new String[]{"#ff00ff", "#00ffff", "#39ff14", "#ffff00"};
            case "pastel" -> new String[]{"#fbc4ab", "#ffdab9", "#caffbf", "#bde0fe", "#ffc8dd"};
            case "forest" -> new String[]{"#1b4332", "#2d6a4f", "#52b788", "#b7e4c7"};
            case "royal" -> new String[]{"#240046", "#5a189a", "#9d4edd", "#ffd166"};
            default -> new String[]{"#9863e7", "#5fe2c5"};
        };
        rgbStops.clear();
        for (int index = 0; index < colors.length; index++) {
            double position = colors.length <= 1 ? 0.0 : index * 100.0 / (colors.length - 1);
            rgbStops.add(new RgbStopState(randomizedColor(colors[index]), String.format(Locale.ROOT, "%.0f", position)));
        }
        rgbStopScroll = 0;
        selectedRgbStop = 0;
        rgbStatus = "Generated " + preset + " palette.";
        rgbStatusError = false;
        rebuildPrivateChatWidgets(false);
    }

    // Shifts each channel by a small random amount so repeated presets vary slightly.
    private String randomizedColor(String hex) {
        try {
            int value = Integer.parseInt(hex.substring(1), 16);
            int r = clamp(((value >> 16) & 255) + ThreadLocalRandom.current().nextInt(-18, 19), 0, 255);
            int g = clamp(((value >> 8) & 255) + ThreadLocalRandom.current().nextInt(-18, 19), 0, 255);
            int b = clamp((value & 255) + ThreadLocalRandom.current().nextInt(-18, 19), 0, 255);
            return String.format(Locale.ROOT, "#%02x%02x%02x", r, g, b);
        } catch (RuntimeException exception) {
            return hex;
        }
    }

    private String expiresText(long expiresAt) {
        long millis = expiresAt - System.currentTimeMillis();
        if (millis <= 0L) {
            return "expired";
        }
        long minutes = Math.max(1L, millis / 60000L);
        if (minutes < 60L) {
            return "expires in " + minutes + "m";
        }
        long hours = minutes / 60L;
        return hours < 48L ? "expires in " + hours + "h" : "expires in " + (hours / 24L) + "d";
    }

    private String ageText(long createdAt) {
        long millis = System.currentTimeMillis() - createdAt;
        long minutes = Math.max(0L, millis / 60000L);
        if (minutes < 1L) {
            return "now";
        }
        if (minutes < 60L) {
            return minutes + "m ago";
        }
        long hours = minutes / 60L;
        return hours < 48L ? hours + "h ago" : (hours / 24L) + "d ago";
    }

    private String lastSeenText(long lastSeen) {
        if (lastSeen <= 0L) {
            return "not seen";
        }
        long seconds = Math.max(0L, (System.currentTimeMillis() - lastSeen) / 1000L);
        if (seconds < 20L) {
            return "online";
        }
        if (seconds < 60L) {
            return seconds + "s ago";
        }
        long minutes = seconds / 60L;
        return minutes < 60L ? minutes + "m ago" : (minutes / 60L) + "h ago";
    }

    private String shortMember(String memberId) {
        String cleaned = memberId == null ? "" : memberId;
        return cleaned.length() <= 8 ? cleaned : cleaned.substring(0, 8);
    }

    private String trimToWidth(String value, int width) {
        String text = value == null ? "" : value;
        if (field_22793.method_1727(text) <= width) {
            return text;
        }
        String suffix = "...";
        return field_22793.method_27523(text, Math.max(1, width - field_22793.method_1727(suffix))) + suffix;
    }

    private void closeToParent() {
        captureInputFields();
        saveRgbDraft();
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    private void applyRgbDraft() {
        rgbText = rgbDraft.text();
        rgbTemplateName = rgbDraft.templateName();
        rgbStatus = rgbDraft.status();
        rgbStatusError = rgbDraft.statusError();
        rgbStep = rgbDraft.step();
        rgbBold = rgbDraft.bold();
        rgbItalic = rgbDraft.italic();
        rgbUnderline = rgbDraft.underline();
        rgbStrikethrough = rgbDraft.strikethrough();
        rgbObfuscate = rgbDraft.obfuscate();
        rgbTrimSpaces = rgbDraft.trimSpaces();
        rgbLowercase = rgbDraft.lowercase();
        rgbPreviewScroll = rgbDraft.previewScroll();
        rgbStopScroll = rgbDraft.stopScroll();
        selectedRgbStop = rgbDraft.selectedStop();
        selectedRgbTemplateIndex = rgbDraft.selectedTemplateIndex();
        rgbStops.clear();
        for (RgbStopState stop : rgbDraft.stops()) {
            rgbStops.add(new RgbStopState(stop.color, stop.position));
        }
        if (rgbStops.isEmpty()) {
            rgbStops.addAll(defaultRgbStops());
        }
    }

    private void saveRgbDraft() {
        captureRgbFields();
        List<RgbStopState> stops = new ArrayList<>();
        for (RgbStopState stop : rgbStops) {
            stops.add(new RgbStopState(stop.color, stop.position));
        }
        rgbDraft = new RgbDraft(
                rgbText,
                rgbTemplateName,
                rgbStatus,
                rgbStatusError,
                rgbStep,
                rgbBold,
                rgbItalic,
                rgbUnderline,
                rgbStrikethrough,
                rgbObfuscate,
                rgbTrimSpaces,
                rgbLowercase,
                rgbPreviewScroll,
                rgbStopScroll,
                selectedRgbStop,
                selectedRgbTemplateIndex,
                stops);
    }

    private static List<RgbStopState> defaultRgbStops() {
        List<RgbStopState> stops = new ArrayList<>();
        stops.add(new RgbStopState("#9863e7", "0"));
        stops.add(new RgbStopState("#8294da", "50"));
        stops.add(new RgbStopState("#5fe2c5", "100"));
        return stops;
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

    @Environment(EnvType.CLIENT)
    private record RgbDraft(
            String text,
            String templateName,
            String status,
            boolean statusError,
            String step,
            boolean bold,
            boolean italic,
            boolean underline,
            boolean strikethrough,
            boolean obfuscate,
            boolean trimSpaces,
            boolean lowercase,
            int previewScroll,
            int stopScroll,
            int selectedStop,
            int selectedTemplateIndex,
            List<RgbStopState> stops) {
        private static RgbDraft defaults() {
            return new RgbDraft("text", "Template", "", false, "1", true, false, false, false, false, true, false, 0, 0, -1, 0, PrivateChatConfigScreen.defaultRgbStops());
        }
    }

    @Environment(EnvType.CLIENT)
    private record RgbStopBox(int index, class_342 colorBox, class_342 positionBox) {
    }

    @Environment(EnvType.CLIENT)
    private record GeneralColorSwatch(GeneralColorTarget target, int x, int y, int width, int height) {
    }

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
    private enum HistoryFilter {
        ALL,
        MINECRAFT,
        DISCORD
    }
}
