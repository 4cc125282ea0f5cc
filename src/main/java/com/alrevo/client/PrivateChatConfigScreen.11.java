package com.alrevo.client;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
final class PrivateChatConfigScreen extends class_437 {
    private Tab tab = Tab.GENERAL;

    private int generalMenuScroll;
    private int rgbMenuScroll;
    private int reactionMenuScroll;
    private int adminMenuScroll;
    private boolean draggingMenuScrollBar;
    private int menuScrollDragOffset;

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

    private int fitWidth(int requested, int x) {
        return Math.max(28, Math.min(requested, this.contentRight() - x));
    }

    private int buttonColumns(int available, int minWidth, int maxColumns) {
		minWidth = Math.max(28, minWidth);
		int columns = Math.max(1, (Math.max(1, available) + 8) / (minWidth + 8));
		return Math.max(1, Math.min(Math.max(1, maxColumns), columns));
	}

    private int buttonColumnsForLabels(int available, int minWidth, int maxColumns, String... labels) {
        return buttonColumns(available, labelButtonWidth(minWidth, labels), maxColumns);
    }

    private int labelButtonWidth(int minWidth, String... labels) {
        int width = Math.max(28, minWidth);
        if (this.field_22793 == null || labels == null) {
            return width;
        }
        for (String label : labels) {
            if (label == null || label.isBlank()) {
                continue;
            }
            width = Math.max(width, this.field_22793.method_1727(label) + 24);
        }
        return width;
    }

    private int buttonWidth(int available, int columns) {
		return Math.max(28, (Math.max(1, available) - Math.max(0, columns - 1) * 8) / Math.max(1, columns));
	}

    private int buttonX(int left, int width, int index, int columns) {
		int column = index % Math.max(1, columns);
		return left + column * (width + 8);
	}

    private int buttonY(int top, int index, int columns) {
        int row = index / Math.max(1, columns);
        return top + row * 28;
    }

    private int buttonGridHeight(int count, int columns) {
        if (count <= 0) {
            return 0;
        }
        int rows = (count + Math.max(1, columns) - 1) / Math.max(1, columns);
        return (rows - 1) * 28 + 20;
    }

    private int outerPadding() {
        int base = this.panelWidth() < 300 ? 8 : this.panelWidth() < 520 ? 14 : 22;
        return Math.max(1, Math.min(base, Math.max(1, this.panelWidth() / 6)));
    }

    private int contentWidth() {
        return Math.max(1, this.panelWidth() - this.outerPadding() * 2);
    }

    private int scrollSafeContentWidth() {
        return Math.max(1, this.contentWidth() - 16);
    }

    private int tabGap() {
        return this.panelWidth() < 360 ? 4 : 8;
    }

    private int tabColumns(List<Tab> tabs) {
        int available = Math.max(1, this.panelWidth() - this.outerPadding() * 2);
        int minTabWidth = this.panelWidth() < 360 ? 54 : 70;
        int columns = Math.max(1, (available + this.tabGap()) / (minTabWidth + this.tabGap()));
        return Math.min(tabs.size(), columns);
    }

    private int tabRows() {
        return this.tabRows(this.visibleTabs());
    }

    private int tabRows(List<Tab> tabs) {
        int columns = Math.max(1, this.tabColumns(tabs));
        return Math.max(1, (tabs.size() + columns - 1) / columns);
    }

    private int tabWidth(List<Tab> tabs) {
        int columns = Math.max(1, this.tabColumns(tabs));
        int available = Math.max(1, this.panelWidth() - this.outerPadding() * 2 - (columns - 1) * this.tabGap());
        return Math.max(44, Math.min(104, available / columns));
    }

    private int tabTop() {
        return this.panelTop() + (this.panelHeight() < 260 ? 24 : 30);
    }

    private int headerHeight() {
        int titleHeight = this.panelHeight() < 260 ? 26 : 32;
        return titleHeight + this.tabRows() * 24 + 6;
    }

    private int controlsRawTop() {
        return this.panelTop() + this.headerHeight() + 12;
    }

    private int contentRawTop() {
        return this.panelTop() + this.headerHeight() + 34;
    }

    private int contentRight() {
        return this.contentRight(this.tab);
    }

    private int contentRight(Tab targetTab) {
        int left = this.panelLeft() + this.outerPadding();
        int scrollGutter = this.menuScrollMax(targetTab) > 0 ? 16 : 0;
        int right = this.panelRight() - this.outerPadding() - scrollGutter;
        return Math.max(left + 1, right);
    }

    private int sectionPadding() {
        return this.contentWidth() < 440 ? 8 : 10;
    }

    private int tabContentLeft(Tab targetTab) {
        return this.panelLeft() + this.outerPadding() + this.sectionPadding();
    }

    private int tabContentRight(Tab targetTab) {
        return Math.max(this.tabContentLeft(targetTab) + 1, this.contentRight(targetTab) - this.sectionPadding());
    }

    private int tabContentWidth(Tab targetTab) {
        return Math.max(1, this.tabContentRight(targetTab) - this.tabContentLeft(targetTab));
    }

    private int tabContentWidthRaw() {
        return Math.max(1, this.scrollSafeContentWidth() - this.sectionPadding() * 2);
    }

    private boolean generalCompactLayout() {
        return this.contentWidth() < 460;
    }

    private boolean rgbCompactLayout() {
        return this.contentWidth() < 420;
    }

    private boolean adminCompactLayout() {
        return this.contentWidth() < 620;
    }

    private boolean reactionCompactLayout() {
        return this.contentWidth() < 340;
    }

    private int menuScroll() {
        return switch (this.tab) {
            case GENERAL -> this.generalMenuScroll;
            case RGB -> this.rgbMenuScroll;
            case GUARD -> this.reactionMenuScroll;
            case ADMIN -> this.adminMenuScroll;
            default -> 0;
        };
    }

    private void setMenuScroll(int value) {
        if (this.tab == Tab.GENERAL) {
            this.generalMenuScroll = this.clamp(value, 0, this.menuScrollMax());
        } else if (this.tab == Tab.RGB) {
            this.rgbMenuScroll = this.clamp(value, 0, this.menuScrollMax());
        } else if (this.tab == Tab.GUARD) {
            this.reactionMenuScroll = this.clamp(value, 0, this.menuScrollMax());
        } else if (this.tab == Tab.ADMIN) {
            this.adminMenuScroll = this.clamp(value, 0, this.menuScrollMax());
        }
    }

    private int menuScrollMax() {
        return this.menuScrollMax(this.tab);
    }

    private int menuScrollMax(Tab targetTab) {
        int rawBottom = switch (targetTab) {
            case GENERAL -> this.generalContentBottomRaw();
            case RGB -> this.rgbContentBottomRaw();
            case GUARD -> this.reactionContentBottomRaw();
            case ADMIN -> this.adminContentBottomRaw();
            default -> this.contentViewportBottom();
        };
        return Math.max(0, rawBottom - this.contentViewportBottom());
    }

    private void scrollMenu(double scrollY) {
        if (this.menuScrollMax() <= 0) {
            return;
        }
        this.captureInputFields();
        this.setMenuScroll(this.menuScroll() - (int)(scrollY * 28.0));
        this.rebuildPrivateChatWidgets();
    }

    private boolean scrollMenuAt(double mouseX, double mouseY, double scrollY) {
        if (!this.mouseInMenuScrollArea(mouseX, mouseY) || this.menuScrollMax() <= 0) {
            return false;
        }
        this.scrollMenu(scrollY);
        return true;
    }

    private boolean mouseInMenuScrollArea(double mouseX, double mouseY) {
        return this.mouseIn(
                mouseX,
                mouseY,
                this.panelLeft() + this.outerPadding(),
                this.contentViewportTop(),
                this.panelRight() - this.outerPadding(),
                this.contentViewportBottom());
    }

    private boolean mouseIn(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    private boolean startMenuScrollDrag(double mouseX, double mouseY) {
        if (this.menuScrollMax() <= 0 || !this.mouseIn(
                mouseX,
                mouseY,
                this.menuScrollTrackLeft(),
                this.menuScrollTrackTop(),
                this.menuScrollTrackRight(),
                this.menuScrollTrackBottom())) {
            return false;
        }
        int thumbTop = this.menuScrollThumbTop();
        int thumbBottom = thumbTop + this.menuScrollThumbHeight();
        this.menuScrollDragOffset = mouseY >= thumbTop && mouseY <= thumbBottom
                ? (int) mouseY - thumbTop
                : this.menuScrollThumbHeight() / 2;
        this.draggingMenuScrollBar = true;
        this.dragMenuScrollBar(mouseY);
        return true;
    }

    private void dragMenuScrollBar(double mouseY) {
        int maxScroll = this.menuScrollMax();
        int trackRange = this.menuScrollTrackHeight() - this.menuScrollThumbHeight();
        if (maxScroll <= 0 || trackRange <= 0) {
            return;
        }
        this.captureInputFields();
        int thumbTop = this.clamp((int) mouseY - this.menuScrollDragOffset,
                this.menuScrollTrackTop(),
                this.menuScrollTrackBottom() - this.menuScrollThumbHeight());
        this.setMenuScroll((thumbTop - this.menuScrollTrackTop()) * maxScroll / trackRange);
        this.rebuildPrivateChatWidgets(false);
    }

    private int menuScrollTrackTop() {
        return this.contentViewportTop() + 4;
    }

    private int menuScrollTrackBottom() {
        return this.contentViewportBottom() - 4;
    }

    private int menuScrollTrackHeight() {
        return Math.max(0, this.menuScrollTrackBottom() - this.menuScrollTrackTop());
    }

    private int menuScrollTrackLeft() {
        return this.panelRight() - this.outerPadding() - 8;
    }

    private int menuScrollTrackRight() {
        return this.panelRight() - 4;
    }

    private int menuScrollThumbHeight() {
        int maxScroll = this.menuScrollMax();
        int trackHeight = this.menuScrollTrackHeight();
        if (maxScroll <= 0 || trackHeight < 24) {
            return 0;
        }
        int contentHeight = this.contentViewportHeight() + maxScroll;
        return Math.max(18, Math.min(trackHeight, trackHeight * this.contentViewportHeight() / Math.max(1, contentHeight)));
    }

    private int menuScrollThumbTop() {
        int maxScroll = this.menuScrollMax();
        int thumbHeight = this.menuScrollThumbHeight();
        int trackRange = this.menuScrollTrackHeight() - thumbHeight;
        if (maxScroll <= 0 || trackRange <= 0) {
            return this.menuScrollTrackTop();
        }
        return this.menuScrollTrackTop() + trackRange * this.menuScroll() / maxScroll;
    }

    private void renderMenuScrollBar(class_332 graphics) {
        int maxScroll = this.menuScrollMax();
        if (maxScroll <= 0) {
            return;
        }
        int trackTop = this.menuScrollTrackTop();
        int trackBottom = this.menuScrollTrackBottom();
        int trackHeight = this.menuScrollTrackHeight();
        if (trackHeight < 24) {
            return;
        }
        this.menuScrollTrackLeft();
        int trackRight = this.menuScrollTrackRight();
        int thumbHeight = this.menuScrollThumbHeight();
        int thumbTop = this.menuScrollThumbTop();
        int railRight = trackRight - 7;
        int railLeft = railRight - 2;
        int thumbRight = railRight + 1;
        int thumbLeft = thumbRight - 4;
        int thumbBottom = thumbTop + thumbHeight;

        graphics.method_25294(railLeft, trackTop, railRight, trackBottom, 0x44364555);
        graphics.method_25294(thumbLeft, thumbTop, thumbRight, thumbBottom,
                this.draggingMenuScrollBar ? 0xFFE8EEF5 : 0xD090A4B8);
        graphics.method_25294(thumbLeft, thumbTop, thumbRight, Math.min(thumbBottom, thumbTop + 1),
                this.draggingMenuScrollBar ? 0xFFFFFFFF : 0xCCB9F8F0);
    }

    private int generalContentBottomRaw() {
        int saveTop = this.generalSaveRawTop();
        int saveColumns = this.buttonColumnsForLabels(this.tabContentWidthRaw(), 132, 2, "Save", "Done");
        return saveTop + this.buttonGridHeight(2, saveColumns) + this.outerPadding();
    }

    private int generalActionRawTop() {
        return this.contentRawTop() + (this.generalCompactLayout() ? 440 : 284);
    }

    private int generalSaveRawTop() {
        int toggleColumns = this.buttonColumnsForLabels(this.tabContentWidthRaw(), 140, 3,
                "Notifications On", "Notifications Off", "Sound: pling", "Team Chat On", "Team Chat Off");
        return this.generalActionRawTop() + this.buttonGridHeight(3, toggleColumns) + 20;
    }

    private int generalSaveGridHeightRaw() {
        int saveColumns = this.buttonColumnsForLabels(this.tabContentWidthRaw(), 132, 2, "Save", "Done");
        return this.buttonGridHeight(2, saveColumns);
    }

    private int teamsListTop() {
        return this.teamsListRawTop();
    }

    private int teamsListRawTop() {
        int columns = this.buttonColumns(this.tabContentWidthRaw(), 132, 2);
        return this.controlsRawTop() + this.buttonGridHeight(2, columns) + this.sectionPadding() + 12 + 30;
    }

    private int historyListTop() {
        return this.historyListRawTop();
    }

    private int historyListRawTop() {
        int available = this.tabContentWidthRaw();
        int searchTop = this.historySearchRawTop();
        boolean filtersBesideSearch = available >= 420;
        int searchWidth = filtersBesideSearch ? Math.max(160, Math.min(320, (available - 12) / 2)) : available;
        int filterAvailable = filtersBesideSearch ? Math.max(1, available - searchWidth - 12) : available;
        int filterColumns = this.buttonColumnsForLabels(filterAvailable, 78, 3, "All*", "MC*", "Discord*");
        int filterHeight = this.buttonGridHeight(3, filterColumns);
        return searchTop + (filtersBesideSearch ? Math.max(20, filterHeight) : 28 + filterHeight)
                + this.sectionPadding() + 12 + 30;
    }

    private int historySearchRawTop() {
        int actionColumns = this.buttonColumnsForLabels(this.tabContentWidthRaw(), 82, 3, "Refresh", "Prev", "Next");
        return this.controlsRawTop() + this.buttonGridHeight(3, actionColumns) + 10;
    }

    private int rgbVisibleStopRows() {
        if (this.rgbCompactLayout()) {
            return this.panelHeight() >= 560 ? 6 : this.panelHeight() >= 500 ? 5 : 4;
        }
        return this.panelHeight() >= 460 ? 6 : 5;
    }

    private int rgbStopListTop() {
        return this.contentY(this.rgbStopListRawTop());
    }

    private int rgbStopListRawTop() {
        return this.rgbPreviewRawTop() + this.rgbPreviewHeight() + 54;
    }

    private int rgbOptionsLeft() {
        int left = this.panelLeft() + this.outerPadding();
        return this.rgbCompactLayout() ? left : left + this.rgbStopListWidth() + 24;
    }

    private int rgbOptionsTop() {
        return this.contentY(this.rgbOptionsRawTop());
    }

    private int rgbOptionsRawTop() {
        return this.rgbCompactLayout() ? this.rgbStopListRawTop() + this.rgbVisibleStopRows() * 28 + 64 : this.rgbStopListRawTop();
    }

    private int rgbStyleTop() {
        return this.contentY(this.rgbStyleRawTop());
    }

    private int rgbStyleRawTop() {
        return this.rgbOptionsRawTop() + 38;
    }

    private int rgbStyleStopToolTop() {
        return this.contentY(this.rgbStyleStopToolRawTop());
    }

    private int rgbStyleStopToolRawTop() {
        int available = this.rgbOptionsWidthRaw();
        int symbolColumns = this.buttonColumns(available, 34, 5);
        int toggleColumns = this.buttonColumnsForLabels(available, 96, 3,
                "Trim Spaces", "Color Spaces", "lowercase", "UPPERCASE", "Birdflop");
        return this.rgbStyleRawTop() + this.buttonGridHeight(5, symbolColumns) + 8
                + this.buttonGridHeight(3, toggleColumns) + 28;
    }

    private int rgbOutputActionTop() {
        return this.contentY(this.rgbOutputActionRawTop());
    }

    private int rgbOutputActionRawTop() {
        return this.rgbSideContainersBottomRaw() + 58;
    }

    private int rgbPresetTop() {
        return this.contentY(this.rgbPresetRawTop());
    }

    private int rgbPresetRawTop() {
        return this.rgbOutputActionRawTop() + this.rgbOutputActionGridHeightRaw() + 58;
    }

    private int rgbTemplateTop() {
        return this.contentY(this.rgbTemplateRawTop());
    }

    private int rgbTemplateRawTop() {
        return this.rgbPresetRawTop() + this.rgbPresetGridHeightRaw() + 58;
    }

    private int rgbPreviewTop() {
        return this.contentY(this.rgbPreviewRawTop());
    }

    private int rgbPreviewRawTop() {
        return this.contentRawTop() + 26;
    }

    private int rgbStatusTop() {
        return this.contentY(this.rgbStatusRawTop());
    }

    private int rgbStatusRawTop() {
        return this.rgbTemplateRawTop() + this.rgbTemplateBlockHeightRaw() + 24;
    }

    private int rgbPreviewHeight() {
        return this.panelHeight() >= 500 ? 76 : 60;
    }

    private int rgbPreviewScrollMax() {
        int textWidth = Math.max(1, this.rgbFullContentRight() - this.rgbFullContentLeft() - 28);
        String output = this.rgbOutput();
        class_2561 preview = output.isBlank()
                ? class_2561.method_43470("Type text above to preview the formatted result.")
                .method_27692(class_124.field_1063)
                : PrivateChatTextFormatter.parse(output, PrivateChatTextFormatter.style(class_124.field_1068));
        List<class_5481> lines = this.field_22793.method_1728(preview, textWidth);
        int contentHeight = lines.size() * 13 + 6;
        int bodyHeight = Math.max(1, this.rgbPreviewHeight() - 26);
        return Math.max(0, contentHeight - bodyHeight);
    }

    private int rgbContentBottomRaw() {
        return Math.max(this.rgbStatusRawTop() + 30, this.rgbTemplateRawTop() + this.rgbTemplateBlockHeightRaw() + 40)
                + this.outerPadding();
    }

    private int rgbOutputActionGridHeightRaw() {
        int available = this.rgbFullContentWidthRaw();
        int columns = this.buttonColumnsForLabels(available, 104, 4, "Copy", "Send", "Use Name", "Set Label");
        return this.buttonGridHeight(4, columns);
    }

    private int rgbSideContainersBottomRaw() {
        return Math.max(this.rgbStopListRawTop() + this.rgbVisibleStopRows() * 28,
                this.rgbStyleRawTop() + this.rgbStyleBlockHeightRaw());
    }

    private int rgbStyleBlockHeightRaw() {
        int available = this.rgbOptionsWidthRaw();
        int stopToolColumns = this.buttonColumnsForLabels(available, 108, 2, "+ Stop", "Even Spread");
        return this.rgbStyleStopToolRawTop() - this.rgbStyleRawTop() + this.buttonGridHeight(2, stopToolColumns);
    }

    private int rgbPresetGridHeightRaw() {
        int available = this.rgbFullContentWidthRaw();
        int columns = this.buttonColumnsForLabels(available, 82, 5,
                "Fire", "Ice", "Toxic", "Sunset", "Ocean",
                "Candy", "Neon", "Pastel", "Forest", "Royal");
        return this.buttonGridHeight(10, columns);
    }

    private int rgbTemplateBlockHeightRaw() {
        int available = this.rgbFullContentWidthRaw();
        boolean templateInline = available >= 360;
        boolean selectorInline = available >= 430;
        int selectorWidth = selectorInline ? Math.max(150, available - 252) : available;
        int loadDeleteAvailable = selectorInline ? Math.max(1, available - selectorWidth - 8) : available;
        int loadDeleteColumns = this.buttonColumnsForLabels(loadDeleteAvailable, 76, 3, "Load", "Delete", "Copy Last");
        return (templateInline ? 20 : 48) + 8
                + (selectorInline ? this.buttonGridHeight(3, loadDeleteColumns) : 28 + this.buttonGridHeight(3, loadDeleteColumns));
    }

    private int rgbOptionsWidthRaw() {
        int safeWidth = this.scrollSafeContentWidth();
        return Math.max(1, (this.rgbCompactLayout() ? safeWidth : safeWidth - this.rgbStopListWidthRaw() - 24)
                - this.rgbSectionPadding() * 2);
    }

    private int rgbSectionPadding() {
        return this.sectionPadding();
    }

    private int rgbFullContentLeft() {
        return this.panelLeft() + this.outerPadding() + this.rgbSectionPadding();
    }

    private int rgbFullContentRight() {
        return Math.max(this.rgbFullContentLeft() + 1, this.contentRight(Tab.RGB) - this.rgbSectionPadding());
    }

    private int rgbFullContentWidthRaw() {
        return Math.max(1, this.scrollSafeContentWidth() - this.rgbSectionPadding() * 2);
    }

    private int rgbStopListContentLeft() {
        return this.panelLeft() + this.outerPadding() + this.rgbSectionPadding();
    }

    private int rgbStopListContentWidth() {
        return Math.max(1, this.rgbStopListWidth() - this.rgbSectionPadding() * 2);
    }

    private int rgbOptionsContentLeft() {
        return this.rgbOptionsLeft() + this.rgbSectionPadding();
    }

    private int rgbOptionsContentWidth() {
        return Math.max(1, this.contentRight(Tab.RGB) - this.rgbOptionsLeft() - this.rgbSectionPadding() * 2);
    }

    private int rgbStepWidth() {
        return Math.min(62, this.rgbOptionsContentWidth());
    }

    private int rgbStepX() {
        return this.rgbOptionsContentLeft() + Math.max(0, this.rgbOptionsContentWidth() - this.rgbStepWidth());
    }

    private int rgbStopListWidth() {
        int full = this.contentRight(Tab.RGB) - (this.panelLeft() + this.outerPadding());
        return this.rgbCompactLayout() ? full : Math.max(220, (full - 24) / 2);
    }
}
