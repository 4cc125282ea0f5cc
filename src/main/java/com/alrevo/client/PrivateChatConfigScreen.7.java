package com.alrevo.client;

import com.alrevo.client.relay.PrivateChatRelayClient;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class PrivateChatConfigScreen extends class_437 {
    private final PrivateChatClientManager manager;
    private class_342 colorBox;
    private class_342 chatTextColorBox;
    private class_342 discordNameColorBox;
    private class_342 discordEmbedColorBox;
    private class_342 notificationColorBox;
    private final List<RgbStopBox> rgbStopBoxes = new ArrayList<>();
    private final List<GeneralColorSwatch> generalColorSwatches = new ArrayList<>();
    private String teamColorValue;
    private String chatTextColorValue;
    private String discordNameColorValue;
    private String discordEmbedColorValue;
    private String notificationColorValue;
    private int rgbColorPickerStop = -1;
    private int rgbColorPickerDragChannel = -1;
    private GeneralColorTarget generalColorPickerTarget;
    private int generalColorPickerDragChannel = -1;
    private int adminInviteScroll;
    private int adminMemberScroll;
    private int adminBanScroll;
    private String selectedInviteCode = "";
    private String selectedMemberId = "";
    private String selectedBanMemberId = "";
    private boolean adminInvitesLoading;
    private boolean adminModerationLoading;
    private List<PrivateChatRelayClient.InviteSummary> adminInvites = List.of();
    private List<PrivateChatClientManager.DisplayMember> adminMembers = List.of();
    private List<PrivateChatRelayClient.BanSummary> adminBans = List.of();

    @Environment(EnvType.CLIENT)
    private record RgbStopBox(int index, class_342 colorBox, class_342 positionBox) {}

    @Environment(EnvType.CLIENT)
    private record GeneralColorSwatch(GeneralColorTarget target, int x, int y, int width, int height) {}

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
        GENERAL("General"), TEAMS("Chats"), RGB("RGB"), GUARD("Guard"), HISTORY("History"), ADMIN("Admin");

        private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    private GeneralColorSwatch generalColorSwatch(GeneralColorTarget target) {
        for (GeneralColorSwatch swatch : generalColorSwatches) {
            if (swatch.target() == target) {
                return swatch;
            }
        }
        return null;
    }

    private GeneralColorSwatch generalColorSwatchAt(double mouseX, double mouseY) {
        for (GeneralColorSwatch swatch : generalColorSwatches) {
            if (mouseIn(mouseX, mouseY, swatch.x(), swatch.y(), swatch.x() + swatch.width(), swatch.y() + swatch.height())) {
                return swatch;
            }
        }
        return null;
    }

    private int generalColorPickerColor(GeneralColorTarget target) {
        if (target == null) {
            return 0xffffff;
        }
        class_342 box = generalColorBox(target);
        String current = box == null ? generalColorFallback(target) : box.method_1882();
        String color = PrivateChatClientConfig.normalizeHexColor(current,
                PrivateChatClientConfig.normalizeHexColor(generalColorFallback(target), "#ffffff"));
        try {
            return Integer.parseInt(color.substring(1), 16) & 0x00ffffff;
        } catch (RuntimeException exception) {
            return 0xffffff;
        }
    }

    private void setGeneralColor(GeneralColorTarget target, int color) {
        if (target == null) {
            return;
        }
        String hex = rgbHex(color);
        setGeneralColorState(target, hex);
        class_342 box = generalColorBox(target);
        if (box != null) {
            box.method_1852(hex);
        }
    }

    private void setGeneralColorState(GeneralColorTarget target, String color) {
        switch (target) {
            case TEAM -> teamColorValue = color;
            case CHAT_TEXT -> chatTextColorValue = color;
            case DISCORD_NAME -> discordNameColorValue = color;
            case NOTIFICATION -> notificationColorValue = color;
            case EMBED -> discordEmbedColorValue = color;
        }
    }

    private String generalColorFallback(GeneralColorTarget target) {
        return switch (target) {
            case TEAM -> teamColorValue;
            case CHAT_TEXT -> chatTextColorValue;
            case DISCORD_NAME -> discordNameColorValue;
            case NOTIFICATION -> notificationColorValue;
            case EMBED -> discordEmbedColorValue;
        };
    }

    private class_342 generalColorBox(GeneralColorTarget target) {
        return switch (target) {
            case TEAM -> colorBox;
            case CHAT_TEXT -> chatTextColorBox;
            case DISCORD_NAME -> discordNameColorBox;
            case NOTIFICATION -> notificationColorBox;
            case EMBED -> discordEmbedColorBox;
        };
    }

    private int generalColorPickerWidth() {
        int available = Math.max(160, tabContentRight(Tab.GENERAL) - tabContentLeft(Tab.GENERAL) - 16);
        return clamp(available, Math.min(210, available), 260);
    }

    private int generalColorPickerLeft(GeneralColorSwatch swatch, int pickerWidth) {
        int minLeft = tabContentLeft(Tab.GENERAL) + 4;
        int maxLeft = Math.max(minLeft, tabContentRight(Tab.GENERAL) - pickerWidth - 4);
        return clamp(swatch.x() - 12, minLeft, maxLeft);
    }

    private int generalColorPickerTop(GeneralColorSwatch swatch) {
        int minTop = contentViewportTop() + 4;
        int maxTop = Math.max(minTop, contentViewportBottom() - 132 - 4);
        int top = swatch.y() + swatch.height() + 8;
        // Open above the swatch when there is no room below it.
        if (top + 132 > contentViewportBottom() - 4) {
            top = swatch.y() - 132 - 8;
        }
        return clamp(top, minTop, maxTop);
    }

    private boolean mouseInGeneralColorPicker(double mouseX, double mouseY) {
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
        return mouseIn(mouseX, mouseY, left - 1, top - 1, left + pickerWidth + 1, top + 132 + 1);
    }

    private int generalColorPickerSliderAt(double mouseX, double mouseY) {
        if (!generalColorPickerOpen()) {
            return -1;
        }
        GeneralColorSwatch swatch = generalColorSwatch(generalColorPickerTarget);
        if (swatch == null) {
            return -1;
        }
        int pickerWidth = generalColorPickerWidth();
        int left = generalColorPickerLeft(swatch, pickerWidth);
        int top = generalColorPickerTop(swatch);
        return colorPickerSliderAt(left, top, pickerWidth, mouseX, mouseY);
    }

    private void updateGeneralColorPickerFromMouse(double mouseX) {
        if (!generalColorPickerOpen() || generalColorPickerDragChannel < 0) {
            return;
        }
        GeneralColorSwatch swatch = generalColorSwatch(generalColorPickerTarget);
        if (swatch == null) {
            return;
        }
        int pickerWidth = generalColorPickerWidth();
        int left = generalColorPickerLeft(swatch, pickerWidth);
        int trackLeft = rgbColorPickerSliderLeft(left);
        int trackRight = rgbColorPickerSliderRight(left, pickerWidth);
        int trackWidth = Math.max(1, trackRight - trackLeft);
        int value = clamp((int) Math.round((mouseX - trackLeft) * 255.0 / trackWidth), 0, 255);
        int color = generalColorPickerColor(generalColorPickerTarget);
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        // Channels 0, 1 and 2 are red, green and blue.
        if (generalColorPickerDragChannel == 0) {
            red = value;
        } else if (generalColorPickerDragChannel == 1) {
            green = value;
        } else if (generalColorPickerDragChannel == 2) {
            blue = value;
        }
        setGeneralColor(generalColorPickerTarget, red << 16 | green << 8 | blue);
    }

    private void updateRgbColorPickerFromMouse(double mouseX) {
        if (!rgbColorPickerOpen() || rgbColorPickerDragChannel < 0) {
            return;
        }
        RgbStopBox stopBox = rgbStopBox(rgbColorPickerStop);
        if (stopBox == null || !stopBox.colorBox().field_22764) {
            return;
        }
        int pickerWidth = rgbColorPickerWidth();
        int left = rgbColorPickerLeft(stopBox, pickerWidth);
        int trackLeft = rgbColorPickerSliderLeft(left);
        int trackRight = rgbColorPickerSliderRight(left, pickerWidth);
        int trackWidth = Math.max(1, trackRight - trackLeft);
        int value = clamp((int) Math.round((mouseX - trackLeft) * 255.0 / trackWidth), 0, 255);
        int color = rgbColorPickerColor(rgbColorPickerStop);
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        if (rgbColorPickerDragChannel == 0) {
            red = value;
        } else if (rgbColorPickerDragChannel == 1) {
            green = value;
        } else if (rgbColorPickerDragChannel == 2) {
            blue = value;
        }
        setRgbStopColor(rgbColorPickerStop, red << 16 | green << 8 | blue);
    }

    private boolean mouseInRgbStopSwatch(RgbStopBox stopBox, double mouseX, double mouseY) {
        int swatchLeft = rgbStopListContentLeft() + 10;
        int swatchTop = stopBox.colorBox().method_46427() + 4;
        return mouseIn(mouseX, mouseY, swatchLeft - 2, swatchTop - 2, swatchLeft + 18, swatchTop + 16);
    }

    private boolean mouseInAnyRgbStopSwatch(double mouseX, double mouseY) {
        for (RgbStopBox stopBox : rgbStopBoxes) {
            if (mouseInRgbStopSwatch(stopBox, mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    private boolean handleRgbColorPickerMouseClick(double mouseX, double mouseY, int button) {
        if (button != 0 || !rgbColorPickerOpen()) {
            return false;
        }
        RgbStopBox stopBox = rgbStopBox(rgbColorPickerStop);
        if (stopBox == null || !stopBox.colorBox().field_22764) {
            closeRgbColorPicker();
            return false;
        }
        int pickerWidth = rgbColorPickerWidth();
        int left = rgbColorPickerLeft(stopBox, pickerWidth);
        int top = rgbColorPickerTop(stopBox);
        int closeLeft = rgbColorPickerCloseLeft(left, pickerWidth);
        if (mouseIn(mouseX, mouseY, closeLeft, top + 8, closeLeft + 14, top + 22)) {
            closeRgbColorPicker();
            return true;
        }
        int slider = rgbColorPickerSliderAt(mouseX, mouseY);
        if (slider >= 0) {
            rgbColorPickerDragChannel = slider;
            updateRgbColorPickerFromMouse(mouseX);
            return true;
        }
        if (mouseInRgbColorPicker(mouseX, mouseY)) {
            return true;
        }
        if (mouseInAnyRgbStopSwatch(mouseX, mouseY)) {
            return false;
        }
        closeRgbColorPicker();
        return true;
    }

    private boolean handleGeneralColorPickerMouseClick(double mouseX, double mouseY, int button) {
        if (button != 0 || !generalColorPickerOpen()) {
            return false;
        }
        GeneralColorSwatch swatch = generalColorSwatch(generalColorPickerTarget);
        if (swatch == null) {
            closeGeneralColorPicker();
            return false;
        }
        int pickerWidth = generalColorPickerWidth();
        int left = generalColorPickerLeft(swatch, pickerWidth);
        int top = generalColorPickerTop(swatch);
        int closeLeft = rgbColorPickerCloseLeft(left, pickerWidth);
        if (mouseIn(mouseX, mouseY, closeLeft, top + 8, closeLeft + 14, top + 22)) {
            closeGeneralColorPicker();
            return true;
        }
        int slider = generalColorPickerSliderAt(mouseX, mouseY);
        if (slider >= 0) {
            generalColorPickerDragChannel = slider;
            updateGeneralColorPickerFromMouse(mouseX);
            return true;
        }
        if (mouseInGeneralColorPicker(mouseX, mouseY)) {
            return true;
        }
        if (generalColorSwatchAt(mouseX, mouseY) != null) {
            return false;
        }
        closeGeneralColorPicker();
        return true;
    }

    private void renderAdminPanel(class_332 graphics, int mouseX, int mouseY) {
        renderAdminContainers(graphics);

        int listLeft = tabContentLeft(Tab.ADMIN);
        int listTop = adminInviteListTop();
        int listRight = tabContentRight(Tab.ADMIN);
        int listBottom = listTop + adminVisibleInviteRows() * 38;
        int maxScroll = Math.max(0, adminInvites.size() - adminVisibleInviteRows());
        adminInviteScroll = clamp(adminInviteScroll, 0, maxScroll);
        graphics.method_25294(listLeft, listTop, listRight, listBottom, -2012211684);
        graphics.method_44379(listLeft, listTop, listRight, listBottom);

        for (int row = 0; row < adminVisibleInviteRows(); row++) {
            int inviteIndex = adminInviteScroll + row;
            if (inviteIndex >= adminInvites.size()) {
                break;
            }
            PrivateChatRelayClient.InviteSummary invite = adminInvites.get(inviteIndex);
            int rowTop = listTop + row * 38;
            int rowBottom = rowTop + 38 - 6;
            boolean selected = invite.code().equalsIgnoreCase(selectedInviteCode);
            boolean hovered = mouseX >= listLeft && mouseX <= listRight && mouseY >= rowTop && mouseY <= rowBottom;
            graphics.method_25294(listLeft + 4, rowTop, listRight - 4, rowBottom, selected ? -1441318075 : hovered ? -1440468675 : -2011157964);
            graphics.method_51433(field_22793, invite.code(), listLeft + 14, rowTop + 6, -1511691, false);
            graphics.method_51433(field_22793, invite.usesRemaining() + " use" + (invite.usesRemaining() == 1 ? "" : "s") + " left", listLeft + 14, rowTop + 20, -5589052, false);
            graphics.method_51433(field_22793, expiresText(invite.expiresAt()), listRight - 150, rowTop + 6, -11930, false);
            String creator = manager.inviteCreatedByMe(invite)
                    ? " by you"
                    : (invite.createdBy() == null || invite.createdBy().isBlank()) ? "" : " by " + shortMember(invite.createdBy());
            graphics.method_51433(field_22793, "created " + ageText(invite.createdAt()) + creator, listRight - 150, rowTop + 20, -5589052, false);
        }
        graphics.method_44380();
        if (adminInvites.isEmpty() && !adminInvitesLoading) {
            graphics.method_25300(field_22793, "No active invites.", field_22789 / 2, listTop + 32, -5589052);
        }

        renderAdminMembers(graphics, mouseX, mouseY);
        renderAdminBans(graphics, mouseX, mouseY);
        renderAdminAudit(graphics, mouseX, mouseY);
    }

    private void renderAdminMembers(class_332 graphics, int mouseX, int mouseY) {
        int listLeft = tabContentLeft(Tab.ADMIN);
        int listTop = adminMemberListTop();
        int listRight = tabContentRight(Tab.ADMIN);
        int listBottom = listTop + adminVisibleMemberRows() * 38;
        int maxScroll = Math.max(0, adminMembers.size() - adminVisibleMemberRows());
        adminMemberScroll = clamp(adminMemberScroll, 0, maxScroll);
        graphics.method_25294(listLeft, listTop, listRight, listBottom, -2012211684);
        graphics.method_44379(listLeft, listTop, listRight, listBottom);
        for (int row = 0; row < adminVisibleMemberRows(); row++) {
            int memberIndex = adminMemberScroll + row;
            if (memberIndex >= adminMembers.size()) {
                break;
            }
            PrivateChatClientManager.DisplayMember member = adminMembers.get(memberIndex);
            int rowTop = listTop + row * 38;
            int rowBottom = rowTop + 38 - 6;
            boolean selected = member.memberId().equalsIgnoreCase(selectedMemberId);
            boolean hovered = mouseX >= listLeft && mouseX <= listRight && mouseY >= rowTop && mouseY <= rowBottom;
            graphics.method_25294(listLeft + 4, rowTop, listRight - 4, rowBottom, selected ? -1441318075 : hovered ? -1440468675 : -2011157964);
            String role = member.owner() ? "Owner" : "moderator".equals(member.role()) ? "Mod" : "Member";
            graphics.method_51433(field_22793, role, listLeft + 14, rowTop + 6, member.owner() ? -11930 : "moderator".equals(member.role()) ? -10493243 : -5589052, false);
            graphics.method_51433(field_22793, member.displayName(), listLeft + 78, rowTop + 6, -1511691, false);
            graphics.method_51433(field_22793, manager.ageText(member.joinedAt()), listLeft + 78, rowTop + 20, -5589052, false);
            graphics.method_51433(field_22793, lastSeenText(member.lastSeen()), listRight - 120, rowTop + 20, -5589052, false);
        }
        graphics.method_44380();
        if (adminMembers.isEmpty() && !adminModerationLoading) {
            graphics.method_25300(field_22793, "No tracked members.", field_22789 / 2, listTop + 32, -5589052);
        }
    }

    private void renderAdminBans(class_332 graphics, int mouseX, int mouseY) {
        int listLeft = tabContentLeft(Tab.ADMIN);
        int listTop = adminBanListTop();
        int listRight = tabContentRight(Tab.ADMIN);
        int listBottom = listTop + adminVisibleBanRows() * 38;
        int maxScroll = Math.max(0, adminBans.size() - adminVisibleBanRows());
        adminBanScroll = clamp(adminBanScroll, 0, maxScroll);
        graphics.method_25294(listLeft, listTop, listRight, listBottom, -2012211684);
        graphics.method_44379(listLeft, listTop, listRight, listBottom);
        for (int row = 0; row < adminVisibleBanRows(); row++) {
            int banIndex = adminBanScroll + row;
            if (banIndex >= adminBans.size()) {
                break;
            }
            PrivateChatRelayClient.BanSummary ban = adminBans.get(banIndex);
            int rowTop = listTop + row * 38;
            int rowBottom = rowTop + 38 - 6;
            String name = ban.displayName().isBlank() ? shortMember(ban.memberId()) : PrivateChatTextFormatter.stripCodes(ban.displayName());
            boolean selected = ban.memberId().equalsIgnoreCase(selectedBanMemberId);
            boolean hovered = mouseX >= listLeft && mouseX <= listRight && mouseY >= rowTop && mouseY <= rowBottom;
            graphics.method_25294(listLeft + 4, rowTop, listRight - 4, rowBottom, selected ? -1441318075 : hovered ? -1440468675 : -2011157964);
            graphics.method_51433(field_22793, name, listLeft + 14, rowTop + 6, -1511691, false);
            graphics.method_51433(field_22793, ban.reason().isBlank() ? "No reason" : ban.reason(), listLeft + 14, rowTop + 20, -5589052, false);
            graphics.method_51433(field_22793, manager.ageText(ban.bannedAt()), listRight - 120, rowTop + 6, -11930, false);
        }
        graphics.method_44380();
        if (adminBans.isEmpty() && !adminModerationLoading) {
            graphics.method_25300(field_22793, "No banned users.", field_22789 / 2, listTop + 30, -5589052);
        }
    }

}
