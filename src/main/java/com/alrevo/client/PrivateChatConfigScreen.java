package com.alrevo.client;

import com.alrevo.client.relay.PrivateChatRelayClient;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class PrivateChatConfigScreen extends class_437 {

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
            String text, String templateName, String status, boolean statusError, String step,
            boolean bold, boolean italic, boolean underline, boolean strikethrough, boolean obfuscate,
            boolean trimSpaces, boolean lowercase, int previewScroll, int stopScroll, int selectedStop,
            int selectedTemplateIndex, List<RgbStopState> stops
    ) {
        private static RgbDraft defaults() {
            return new RgbDraft("text", "Template", "", false, "1", true, false, false, false, false, true, false, 0, 0, -1, 0, defaultRgbStops());
        }
    }

    @Environment(EnvType.CLIENT)
    private record RgbStopBox(int index, class_342 colorBox, class_342 positionBox) {}

    @Environment(EnvType.CLIENT)
    private record GeneralColorSwatch(GeneralColorTarget target, int x, int y, int width, int height) {}

    @Environment(EnvType.CLIENT)
    private record ReactionTriggerBox(int index, class_342 triggerBox) {}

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
    private enum HistoryFilter {
        ALL,
        MINECRAFT,
        DISCORD
    }

    private static final int PANEL_COLOR = -804121060;
    private static final int PANEL_BORDER = -14273470;
    private static final int ROW_COLOR = -2011157964;
    private static final int ROW_ACTIVE_COLOR = -1441318075;
    private static final int TEXT = -1511691;
    private static final int MUTED = -5589052;
    private static final int WARNING = -11930;
    private static final int AUDIT_DANGER = -38037;
    private static final int AUDIT_SUCCESS = -11149961;
    private static final int AUDIT_NOTICE = -11930;
    private static final int OUTER_PADDING = 22;
    private static final int INNER_PADDING = 14;
	private static final int HEADER_HEIGHT = 54;
	private static final int CONTROL_TOP = 78;
	private static final int ROW_HEIGHT = 38;
    private static final int HISTORY_LIMIT = 24;
    private static final int SCROLLBAR_GUTTER = 16;
    private static final int BUTTON_GAP = 8;
    private static final int BUTTON_ROW_STEP = 28;
    private static final int RGB_SECTION_PADDING = 10;
    private static final int RGB_PICKER_MIN_WIDTH = 210;
    private static final int RGB_PICKER_MAX_WIDTH = 260;
    private static final int RGB_PICKER_HEIGHT = 132;
    private static final int SECTION_GAP = 12;
    private static final java.util.regex.Pattern URL_PATTERN = java.util.regex.Pattern.compile("https?://\\S+");
    private static final java.util.regex.Pattern AUDIT_MESSAGE_ID_PATTERN = java.util.regex.Pattern.compile("message #(\\d+)");
    private static RgbDraft rgbDraft = RgbDraft.defaults();

    private final PrivateChatClientManager manager;
    private final class_437 parent;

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
    private final List<GeneralColorSwatch> generalColorSwatches = new ArrayList<>();
    private final List<ReactionTriggerBox> reactionTriggerBoxes = new ArrayList<>();
    private class_342 rgbStepBox;

    private boolean notifications;
    private boolean reactionGuardEnabled;
    private boolean adminInvitesEnabled;
    private boolean adminDiscordEmbedsEnabled;
    private boolean adminEveryoneMentionsEnabled;
    private boolean adminLoading;
    private boolean adminLoaded;
    private String adminStatus = "Owner settings load when this tab opens.";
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
    private String rgbStatus = "";
    private boolean rgbStatusError;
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
    private int rgbColorPickerStop = -1;
    private int rgbColorPickerDragChannel = -1;
    private GeneralColorTarget generalColorPickerTarget;
    private int generalColorPickerDragChannel = -1;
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
    private String historySearchValue = "";
    private HistoryFilter historyFilter = HistoryFilter.ALL;
    private List<PrivateChatClientManager.HistoryScreenEntry> historyEntries = List.of();
    private long deletingHistoryMessageId;
    private int generalMenuScroll;
    private int rgbMenuScroll;
    private int reactionMenuScroll;
    private int adminMenuScroll;
    private int reactionTriggerScroll;
    private boolean draggingMenuScrollBar;
    private int menuScrollDragOffset;

    PrivateChatConfigScreen(PrivateChatClientManager manager, class_437 parent) {
        super(class_2561.method_43470("TeamChat"));
        this.manager = manager;
        this.parent = parent;
        this.notifications = manager.notificationsEnabled();
        this.reactionGuardEnabled = manager.reactionGuardEnabled();
        this.adminInvitesEnabled = manager.activeTeamInvitesEnabled();
        this.adminDiscordEmbedsEnabled = manager.activeTeamDiscordEmbedsEnabled();
        this.adminEveryoneMentionsEnabled = manager.activeTeamEveryoneMentionsEnabled();
        this.displayNameValue = manager.configuredDisplayName();
        this.teamColorValue = manager.configuredTeamColor();
        this.chatTextColorValue = manager.configuredChatTextColor();
        this.discordNameColorValue = manager.configuredDiscordNameColor();
        this.discordEmbedColorValue = manager.configuredDiscordEmbedColor();
        this.discordMarkerValue = manager.configuredDiscordMarker();
        this.notificationColorValue = manager.activeNotificationColor();
        this.notificationSoundValue = manager.activeNotificationSound();
        this.pollValue = Integer.toString(manager.configuredPollMillis());
        this.reactionGuardSecondsValue = Integer.toString(manager.reactionGuardSeconds());
        this.reactionTriggers = new ArrayList<>(manager.configuredReactionGuardTriggers());
        this.adminChatNameValue = manager.activeTeamRelayDisplayName();
        applyRgbDraft();
    }

	@Override
	protected void method_25426() {
		if (!manager.hasConfiguredActiveTeam()) {
			closeToParent();
			return;
		}
		rebuildPrivateChatWidgets();
	}

	/** Rebuilds the widgets of the selected tab, keeping what was typed into the input fields. */
	private void rebuildPrivateChatWidgets() {
		rebuildPrivateChatWidgets(true);
	}

	private void rebuildPrivateChatWidgets(boolean captureFields) {
		if (captureFields) {
			captureInputFields();
		}
		generalMenuScroll = clamp(generalMenuScroll, 0, menuScrollMax(Tab.GENERAL));
		rgbMenuScroll = clamp(rgbMenuScroll, 0, menuScrollMax(Tab.RGB));
		reactionMenuScroll = clamp(reactionMenuScroll, 0, menuScrollMax(Tab.GUARD));
		adminMenuScroll = clamp(adminMenuScroll, 0, menuScrollMax(Tab.ADMIN));
		method_37067();
		nameBox = null;
		colorBox = null;
		discordNameColorBox = null;
		discordEmbedColorBox = null;
		discordMarkerBox = null;
		notificationColorBox = null;
		pollBox = null;
		reactionGuardSecondsBox = null;
		chatNameBox = null;
		newSecretBox = null;
		historySearchBox = null;
		rgbTextBox = null;
		rgbTemplateNameBox = null;
		rgbStepBox = null;
		generalColorSwatches.clear();
		rgbStopBoxes.clear();
		reactionTriggerBoxes.clear();
		if (tab != Tab.RGB || rgbColorPickerStop >= rgbStops.size()) {
			closeRgbColorPicker();
		}
		if (tab != Tab.GENERAL) {
			closeGeneralColorPicker();
		}
		if (tab != Tab.ADMIN) {
			closeAuditDetail();
		}
		if (tab == Tab.ADMIN && !manager.activeTeamAdminVisible()) {
			tab = Tab.GENERAL;
		}
		if (tab == Tab.HISTORY && !manager.configuredActiveTeamKey().equalsIgnoreCase(historyTeamId)) {
			resetHistoryForTeam(manager.configuredActiveTeamKey());
		}

		int panelLeft = panelLeft();
		int panelTop = panelTop();
		List<Tab> tabs = visibleTabs();
		int tabGap = tabGap();
		int tabWidth = tabWidth(tabs);
		int tabLeft = panelLeft + outerPadding();
		int columns = tabColumns(tabs);
		for (int index = 0; index < tabs.size(); index++) {
			Tab value = tabs.get(index);
			int column = index % columns;
			int row = index / columns;
			method_37063(class_4185.method_46430(class_2561.method_43470(value.label), button -> switchTab(value))
					.method_46434(tabLeft + column * (tabWidth + tabGap), tabTop() + row * 24, tabWidth, 20)
					.method_46431());
		}

		if (tab == Tab.GENERAL) {
			buildGeneralWidgets(panelLeft, panelTop);
		} else if (tab == Tab.TEAMS) {
			int left = tabContentLeft(Tab.TEAMS);
			int top = controlsRawTop();
			int available = tabContentWidth(Tab.TEAMS);
			int teamButtonColumns = buttonColumns(available, 132, 2);
			int buttonWidth = buttonWidth(available, teamButtonColumns);
			method_37063(class_4185.method_46430(teamChatMessage(), button -> {
				manager.setTeamChatMode(!manager.teamChatModeEnabled());
				button.method_25355(teamChatMessage());
			}).method_46434(buttonX(left, buttonWidth, 0, teamButtonColumns), buttonY(top, 0, teamButtonColumns), buttonWidth, 20).method_46431());
			class_4185 inviteButton = class_4185.method_46430(class_2561.method_43470("Create Invite"), button -> manager.createInvite())
					.method_46434(buttonX(left, buttonWidth, 1, teamButtonColumns), buttonY(top, 1, teamButtonColumns), buttonWidth, 20).method_46431();
			inviteButton.field_22763 = manager.canCreateInviteFromActiveTeam();
			method_37063(inviteButton);
		} else if (tab == Tab.HISTORY) {
			int left = tabContentLeft(Tab.HISTORY);
			int top = controlsRawTop();
			int right = tabContentRight(Tab.HISTORY);
			int available = Math.max(1, right - left);
			int actionColumns = buttonColumnsForLabels(available, 82, 3, "Refresh", "Prev", "Next");
			int actionWidth = buttonWidth(available, actionColumns);
			method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> loadHistory(historyPage))
					.method_46434(buttonX(left, actionWidth, 0, actionColumns), buttonY(top, 0, actionColumns), actionWidth, 20).method_46431());
			method_37063(class_4185.method_46430(class_2561.method_43470("Prev"), button -> loadHistory(Math.max(1, historyPage - 1)))
					.method_46434(buttonX(left, actionWidth, 1, actionColumns), buttonY(top, 1, actionColumns), actionWidth, 20).method_46431());
			method_37063(class_4185.method_46430(class_2561.method_43470("Next"), button -> loadHistory(Math.min(historyTotalPages, historyPage + 1)))
					.method_46434(buttonX(left, actionWidth, 2, actionColumns), buttonY(top, 2, actionColumns), actionWidth, 20).method_46431());

			int searchTop = historySearchRawTop();
			boolean filtersBesideSearch = available >= 420;
			int searchWidth = filtersBesideSearch ? Math.max(160, Math.min(320, (available - 12) / 2)) : available;
			historySearchBox = new class_342(field_22793, left, searchTop, searchWidth, 20, class_2561.method_43470("Search history"));
			historySearchBox.method_1880(64);
			historySearchBox.method_1852(historySearchValue);
			method_37063(historySearchBox);

			int filterLeft = filtersBesideSearch ? left + searchWidth + 12 : left;
			int filterTop = filtersBesideSearch ? searchTop : searchTop + 28;
			int filterAvailable = Math.max(1, right - filterLeft);
			int filterColumns = buttonColumnsForLabels(filterAvailable, 78, 3, "All*", "MC*", "Discord*");
			int filterWidth = buttonWidth(filterAvailable, filterColumns);
			method_37063(class_4185.method_46430(class_2561.method_43470(historyFilter == HistoryFilter.ALL ? "All*" : "All"), button -> {
				historyFilter = HistoryFilter.ALL;
				rebuildPrivateChatWidgets();
			}).method_46434(buttonX(filterLeft, filterWidth, 0, filterColumns), buttonY(filterTop, 0, filterColumns), filterWidth, 20).method_46431());
			method_37063(class_4185.method_46430(class_2561.method_43470(historyFilter == HistoryFilter.MINECRAFT ? "MC*" : "MC"), button -> {
				historyFilter = HistoryFilter.MINECRAFT;
				rebuildPrivateChatWidgets();
			}).method_46434(buttonX(filterLeft, filterWidth, 1, filterColumns), buttonY(filterTop, 1, filterColumns), filterWidth, 20).method_46431());
			method_37063(class_4185.method_46430(class_2561.method_43470(historyFilter == HistoryFilter.DISCORD ? "Discord*" : "Discord"), button -> {
				historyFilter = HistoryFilter.DISCORD;
				rebuildPrivateChatWidgets();
			}).method_46434(buttonX(filterLeft, filterWidth, 2, filterColumns), buttonY(filterTop, 2, filterColumns), filterWidth, 20).method_46431());
			if (historyEntries.isEmpty() && !historyLoading) {
				loadHistory(historyPage);
			}
		} else if (tab == Tab.RGB) {
			buildRgbWidgets(panelLeft, panelTop);
		} else if (tab == Tab.GUARD) {
			buildReactionGuardWidgets(panelLeft, panelTop);
		} else if (tab == Tab.ADMIN) {
			buildAdminWidgets(panelLeft, panelTop);
		}

	}

}
