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
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import net.minecraft.class_11875;
import net.minecraft.class_11876;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_5481;

/**
 * All tab state lives in instance fields rather than in widgets, so any rebuild can restore it;
 * only the RGB state is copied to the static rgbDraft when the screen closes.
 */
@Environment(EnvType.CLIENT)
final class PrivateChatConfigScreen extends class_437 {

    /**
     * Mutable holder for one gradient stop, kept as raw text so half-typed values survive
     * rebuilds; captureRgbFields, setRgbStopColor and spreadRgbStopsEvenly write into these
     * objects in place, and parsing happens only when output is generated.
     */
    @Environment(EnvType.CLIENT)
    private static final class RgbStopState {
        String color;
        String position;

        private RgbStopState(String color, String position) {
            this.color = color;
            this.position = position;
        }
    }

    /**
     * Snapshot of every RGB tab field, stored in the static rgbDraft by saveRgbDraft and read back
     * by applyRgbDraft in the constructor, so reopening the screen resumes the last gradient,
     * options, scroll positions and selection.
     */
    @Environment(EnvType.CLIENT)
    private record RgbDraft(
            String text, String templateName, String status, boolean statusError, String step,
            boolean bold, boolean italic, boolean underline, boolean strikethrough, boolean obfuscate,
            boolean trimSpaces, boolean lowercase, int previewScroll, int stopScroll, int selectedStop,
            int selectedTemplateIndex, List<RgbStopState> stops
    ) {
        /**
         * Mirrors the field initialisers: text "text", name "Template", step "1", bold and trim
         * spaces on, no stop selected (-1) and the three default stops.
         */
        private static RgbDraft defaults() {
            return new RgbDraft("text", "Template", "", false, "1", true, false, false, false, false, true, false, 0, 0, -1, 0, defaultRgbStops());
        }
    }

    /**
     * Links a stop index to the two boxes built for it in the current rebuild; only rows on screen
     * get an entry, so a lookup for a scrolled-out stop finds nothing and callers fall back to the
     * stored RgbStopState.
     */
    @Environment(EnvType.CLIENT)
    private record RgbStopBox(int index, class_342 colorBox, class_342 positionBox) {}

    /**
     * Hit rectangle for a colour swatch on the General tab; drawColorLabel records one per drawn
     * swatch every frame, and clicks are tested against the rectangles of the last frame.
     */
    @Environment(EnvType.CLIENT)
    private record GeneralColorSwatch(GeneralColorTarget target, int x, int y, int width, int height) {}

    /**
     * Pairs a trigger's index in reactionTriggers with its box so captureReactionFields can write
     * typed text back to the right slot.
     */
    @Environment(EnvType.CLIENT)
    private record ReactionTriggerBox(int index, class_342 triggerBox) {}

    /**
     * The five General tab colours that can open the slider picker; generalColorFallback and
     * generalColorBox map each one to its stored value and its box, and label becomes the picker
     * header.
     */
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

    /**
     * Tab label is the button text; the order of buttons comes from visibleTabs, not from the enum
     * order, and ADMIN is shown only when the manager allows it.
     */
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

    /**
     * MINECRAFT and DISCORD are told apart only by whether an entry's text contains the configured
     * Discord marker, as decided in historyEntryVisible.
     */
    @Environment(EnvType.CLIENT)
    private enum HistoryFilter {
        ALL,
        MINECRAFT,
        DISCORD
    }

    /**
     * Colour ints passed straight to the fill and text draw calls; AUDIT_NOTICE holds the same
     * value as WARNING.
     */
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
    /**
     * Largest base value outerPadding can return; narrower panels use 14 or 8 instead.
     */
    private static final int OUTER_PADDING = 22;
    private static final int INNER_PADDING = 14;
	private static final int HEADER_HEIGHT = 54;
	private static final int CONTROL_TOP = 78;
	/**
	 * Pitch of team, invite, member, ban and audit rows; each row is drawn ROW_HEIGHT - 6 tall,
	 * leaving a 6 pixel gap below it.
	 */
	private static final int ROW_HEIGHT = 38;
    private static final int HISTORY_LIMIT = 24;
    /**
     * Width kept free on the right for the menu scroll bar when a tab's content is taller than the
     * viewport, see contentRight.
     */
    private static final int SCROLLBAR_GUTTER = 16;
    /**
     * Horizontal gap between buttons in a grid row; buttonColumns and buttonWidth both subtract
     * it.
     */
    private static final int BUTTON_GAP = 8;
    /**
     * Vertical pitch of button grid rows: a 20 pixel button plus 8 pixels of space.
     */
    private static final int BUTTON_ROW_STEP = 28;
    private static final int RGB_SECTION_PADDING = 10;
    /**
     * Lower bound for picker width unless even less room is available, see rgbColorPickerWidth.
     */
    private static final int RGB_PICKER_MIN_WIDTH = 210;
    private static final int RGB_PICKER_MAX_WIDTH = 260;
    /**
     * Height of both colour pickers; placement, hit testing and drawing all use it, so all must
     * agree.
     */
    private static final int RGB_PICKER_HEIGHT = 132;
    /**
     * Vertical gap left between two stacked section boxes.
     */
    private static final int SECTION_GAP = 12;
    private static final java.util.regex.Pattern URL_PATTERN = java.util.regex.Pattern.compile("https?://\\S+");
    /**
     * Captures the digits after "message #" in an audit detail; parseAuditDetail uses the first
     * match only.
     */
    private static final java.util.regex.Pattern AUDIT_MESSAGE_ID_PATTERN = java.util.regex.Pattern.compile("message #(\\d+)");
    /**
     * Static, so it is shared by every instance of the screen; written in closeToParent and read
     * in the constructor.
     */
    private static RgbDraft rgbDraft = RgbDraft.defaults();

    /**
     * Source of every initial value and target of every save, relay request and tool action.
     */
    private final PrivateChatClientManager manager;
    /**
     * Screen shown again by closeToParent.
     */
    private final class_437 parent;

    private Tab tab = Tab.GENERAL;

    /**
     * Boxes from the last build; rebuildPrivateChatWidgets sets most of them to null before
     * building the active tab, and captureInputFields skips null ones so values from other tabs
     * are kept.
     */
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
    /**
     * Final list mutated in place; starts with the defaults and is replaced by the draft's stops
     * in the constructor via applyRgbDraft.
     */
    private final List<RgbStopState> rgbStops = defaultRgbStops();
    /**
     * Refilled on every rebuild with entries for the stop rows that are on screen.
     */
    private final List<RgbStopBox> rgbStopBoxes = new ArrayList<>();
    /**
     * Refilled every frame by drawColorLabel; cleared in method_25394 just before labels are
     * drawn.
     */
    private final List<GeneralColorSwatch> generalColorSwatches = new ArrayList<>();
    /**
     * Refilled on every rebuild with the trigger rows on screen.
     */
    private final List<ReactionTriggerBox> reactionTriggerBoxes = new ArrayList<>();
    private class_342 rgbStepBox;

    /**
     * Local toggles; notifications and reactionGuardEnabled go to the manager only when a Save
     * button runs.
     */
    private boolean notifications;
    private boolean reactionGuardEnabled;
    private boolean adminInvitesEnabled;
    private boolean adminDiscordEmbedsEnabled;
    private boolean adminEveryoneMentionsEnabled;
    /**
     * adminLoading marks a settings request in flight and adminLoaded a finished one;
     * buildAdminWidgets loads only when both are false, and switchTab or a team switch clears
     * adminLoaded to force a reload.
     */
    private boolean adminLoading;
    private boolean adminLoaded;
    /**
     * Status line drawn on the Admin tab; it is shown in the warning colour when it contains
     * "failed".
     */
    private String adminStatus = "Owner settings load when this tab opens.";
    /**
     * Plain copies of box text, refreshed by captureInputFields, so a rebuild can refill new boxes
     * with what was typed.
     */
    private String displayNameValue;
    private String teamColorValue;
    private String chatTextColorValue;
    private String discordNameColorValue;
    private String discordEmbedColorValue;
    private String discordMarkerValue;
    private String notificationColorValue;
    private String notificationSoundValue;
    /**
     * Kept as text so a half-typed number survives rebuilds; pollMillis parses the box only on
     * Save.
     */
    private String pollValue;
    private String reactionGuardSecondsValue;
    /**
     * Editable copy of the configured triggers; the manager sees it only through Save Guard.
     */
    private List<String> reactionTriggers = new ArrayList<>();
    private String adminChatNameValue;
    /**
     * Cleared after a successful admin save, so a saved secret is not shown again.
     */
    private String adminNewSecretValue = "";
    /**
     * RGB fields start with the same values as RgbDraft.defaults and are overwritten by
     * applyRgbDraft in the constructor.
     */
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
    /**
     * rgbPreviewScroll counts pixels within the preview; rgbStopScroll is the index of the first
     * stop row shown.
     */
    private int rgbPreviewScroll;
    private int rgbStopScroll;
    /**
     * Index of the highlighted stop row, or -1 for none.
     */
    private int selectedRgbStop = -1;
    private int selectedRgbTemplateIndex;
    /**
     * Stop whose picker is open, or -1 when closed; the drag channel is 0, 1 or 2 for red, green
     * or blue while a slider is dragged, else -1.
     */
    private int rgbColorPickerStop = -1;
    private int rgbColorPickerDragChannel = -1;
    /**
     * General colour whose picker is open, or null when closed.
     */
    private GeneralColorTarget generalColorPickerTarget;
    private int generalColorPickerDragChannel = -1;
    /**
     * teamScroll counts pixels, while the four admin scroll fields count rows.
     */
    private int teamScroll;
    private int adminInviteScroll;
    private int adminMemberScroll;
    private int adminBanScroll;
    private int adminAuditScroll;
    /**
     * Selections are kept as codes and IDs rather than list positions, so a reload keeps them when
     * the entry still exists; an empty string means none.
     */
    private String selectedInviteCode = "";
    private String selectedMemberId = "";
    private String selectedBanMemberId = "";
    /**
     * A non-null entry means the audit detail overlay is open.
     */
    private PrivateChatRelayClient.AuditEntry selectedAuditEntry;
    private int auditDetailScroll;
    /**
     * Loading and loaded flags for invites and moderation, used the same way as adminLoading and
     * adminLoaded.
     */
    private boolean adminInvitesLoading;
    private boolean adminInvitesLoaded;
    private boolean adminModerationLoading;
    private boolean adminModerationLoaded;
    private String adminInviteStatus = "Invites load when this tab opens.";
    private String adminModerationStatus = "Moderation loads when this tab opens.";
    /**
     * Start as empty immutable lists and are replaced as a whole by each relay result, never
     * edited.
     */
    private List<PrivateChatRelayClient.InviteSummary> adminInvites = List.of();
    private List<PrivateChatClientManager.DisplayMember> adminMembers = List.of();
    private List<PrivateChatRelayClient.BanSummary> adminBans = List.of();
    private List<PrivateChatRelayClient.AuditEntry> adminAudit = List.of();
    /**
     * historyScroll counts pixels; historyPage is 1-based and historyTotalPages starts at 1 so
     * Next is clamped before the first load.
     */
    private int historyScroll;
    private int historyPage = 1;
    private int historyTotalPages = 1;
    private int historyTotalMessages;
    private boolean historyLoading;
    private String historyStatus = "No history loaded.";
    /**
     * Team whose history is loaded; rebuildPrivateChatWidgets compares it with the active team to
     * detect a switch.
     */
    private String historyTeamId = "";
    private String historySearchValue = "";
    private HistoryFilter historyFilter = HistoryFilter.ALL;
    private List<PrivateChatClientManager.HistoryScreenEntry> historyEntries = List.of();
    /**
     * ID of the history message being deleted, or 0 when none; a non-zero value blocks a second
     * delete.
     */
    private long deletingHistoryMessageId;
    /**
     * Per-tab menu scroll in pixels; Teams and History have no menu scroll, see menuScroll.
     */
    private int generalMenuScroll;
    private int rgbMenuScroll;
    private int reactionMenuScroll;
    private int adminMenuScroll;
    private int reactionTriggerScroll;
    /**
     * True while the menu scroll thumb is held; menuScrollDragOffset is the distance from the
     * thumb top to the grab point so the thumb does not jump under the mouse.
     */
    private boolean draggingMenuScrollBar;
    private int menuScrollDragOffset;

    /**
     * Copies every setting from the manager into plain fields before any widget exists, then
     * restores the RGB state from the static draft.
     */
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
        // Numbers are stored as text so the boxes can later hold partial input without failing.
        this.pollValue = Integer.toString(manager.configuredPollMillis());
        this.reactionGuardSecondsValue = Integer.toString(manager.reactionGuardSeconds());
        // A new list, so trigger edits do not reach the manager's list until Save Guard.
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

	/**
	 * captureFields is false when the caller has already captured and then changed the model
	 * lists, such as removing a stop or loading a preset; capturing again would copy the old
	 * boxes, whose indices are now stale, back over the new model.
	 */
	private void rebuildPrivateChatWidgets(boolean captureFields) {
		if (captureFields) {
			captureInputFields();
		}
		// Scroll values are clamped first because content height can shrink, for example when the
		// width crosses a compact threshold, and the new positions below depend on them.
		generalMenuScroll = clamp(generalMenuScroll, 0, menuScrollMax(Tab.GENERAL));
		rgbMenuScroll = clamp(rgbMenuScroll, 0, menuScrollMax(Tab.RGB));
		reactionMenuScroll = clamp(reactionMenuScroll, 0, menuScrollMax(Tab.GUARD));
		adminMenuScroll = clamp(adminMenuScroll, 0, menuScrollMax(Tab.ADMIN));
		method_37067();
		// Dropping the old references keeps later captures from reading boxes that belong to a tab
		// no longer shown.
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
		// These lists point at the discarded widgets and are rebuilt below or during the next
		// frame.
		generalColorSwatches.clear();
		rgbStopBoxes.clear();
		reactionTriggerBoxes.clear();
		// The stop picker closes when leaving the RGB tab or when its stop index no longer exists,
		// for example after the last stop was removed.
		if (tab != Tab.RGB || rgbColorPickerStop >= rgbStops.size()) {
			closeRgbColorPicker();
		}
		if (tab != Tab.GENERAL) {
			closeGeneralColorPicker();
		}
		if (tab != Tab.ADMIN) {
			closeAuditDetail();
		}
		// Falls back to General when the admin view is no longer allowed, such as after switching
		// to a chat where the user is neither owner nor moderator.
		if (tab == Tab.ADMIN && !manager.activeTeamAdminVisible()) {
			tab = Tab.GENERAL;
		}
		// A team switch since the last load resets history; the reset status "No history loaded."
		// then triggers the automatic load further down.
		if (tab == Tab.HISTORY && !manager.configuredActiveTeamKey().equalsIgnoreCase(historyTeamId)) {
			resetHistoryForTeam(manager.configuredActiveTeamKey());
		}

		// Tab buttons fill a grid row by row with a 24 pixel row pitch; with 6 tabs and 4 columns,
		// the sixth tab lands at row 1, column 1.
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
			// Team chat mode changes in the manager at once, and the button relabels itself
			// without a rebuild.
			method_37063(class_4185.method_46430(teamChatMessage(), button -> {
				manager.setTeamChatMode(!manager.teamChatModeEnabled());
				button.method_25355(teamChatMessage());
			}).method_46434(buttonX(left, buttonWidth, 0, teamButtonColumns), buttonY(top, 0, teamButtonColumns), buttonWidth, 20).method_46431());
			class_4185 inviteButton = class_4185.method_46430(class_2561.method_43470("Create Invite"), button -> manager.createInvite())
					.method_46434(buttonX(left, buttonWidth, 1, teamButtonColumns), buttonY(top, 1, teamButtonColumns), buttonWidth, 20).method_46431();
			// field_22763 is set from canCreateInviteFromActiveTeam when the button is built, so
			// it reflects the state at the last rebuild.
			inviteButton.field_22763 = manager.canCreateInviteFromActiveTeam();
			method_37063(inviteButton);
		} else if (tab == Tab.HISTORY) {
			int left = tabContentLeft(Tab.HISTORY);
			int top = controlsRawTop();
			int right = tabContentRight(Tab.HISTORY);
			int available = Math.max(1, right - left);
			// Column count uses the widest label, so all three buttons get the same width; with
			// too little space they wrap to a second row 28 pixels lower.
			int actionColumns = buttonColumnsForLabels(available, 82, 3, "Refresh", "Prev", "Next");
			int actionWidth = buttonWidth(available, actionColumns);
			method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> loadHistory(historyPage))
					.method_46434(buttonX(left, actionWidth, 0, actionColumns), buttonY(top, 0, actionColumns), actionWidth, 20).method_46431());
			// Prev stops at page 1 and Next at historyTotalPages, so the buttons never request a
			// page outside the known range.
			method_37063(class_4185.method_46430(class_2561.method_43470("Prev"), button -> loadHistory(Math.max(1, historyPage - 1)))
					.method_46434(buttonX(left, actionWidth, 1, actionColumns), buttonY(top, 1, actionColumns), actionWidth, 20).method_46431());
			method_37063(class_4185.method_46430(class_2561.method_43470("Next"), button -> loadHistory(Math.min(historyTotalPages, historyPage + 1)))
					.method_46434(buttonX(left, actionWidth, 2, actionColumns), buttonY(top, 2, actionColumns), actionWidth, 20).method_46431());

			int searchTop = historySearchRawTop();
			// Filters sit beside the search box from 420 pixels up; the search width is (available
			// - 12) / 2 clamped to 160..320, so 500 gives 244. historyListRawTop repeats this
			// arithmetic and must stay in step.
			boolean filtersBesideSearch = available >= 420;
			int searchWidth = filtersBesideSearch ? Math.max(160, Math.min(320, (available - 12) / 2)) : available;
			historySearchBox = new class_342(field_22793, left, searchTop, searchWidth, 20, class_2561.method_43470("Search history"));
			historySearchBox.method_1880(64);
			historySearchBox.method_1852(historySearchValue);
			method_37063(historySearchBox);

			// Beside the search box the filters start 12 pixels to its right; otherwise they go on
			// a row 28 pixels below it.
			int filterLeft = filtersBesideSearch ? left + searchWidth + 12 : left;
			int filterTop = filtersBesideSearch ? searchTop : searchTop + 28;
			int filterAvailable = Math.max(1, right - filterLeft);
			int filterColumns = buttonColumnsForLabels(filterAvailable, 78, 3, "All*", "MC*", "Discord*");
			int filterWidth = buttonWidth(filterAvailable, filterColumns);
			// The active filter's label ends in "*"; clicking a filter only rebuilds because
			// filtering happens while drawing, in historyEntryVisible, with no new request.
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
			// Loads only from the untouched state set by the field initialiser and
			// resetHistoryForTeam; a failure or an empty page changes the status text, so a
			// rebuild does not start the same request again.
			if (historyEntries.isEmpty() && !historyLoading && historyStatus.equals("No history loaded.")) {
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

    /**
     * Boxes follow a 52 pixel row pitch, and each label drawn by renderLabels sits 22 pixels above
     * its box; the offsets here and there must change together.
     */
    private void buildGeneralWidgets(int panelLeft, int panelTop) {
        int left = tabContentLeft(Tab.GENERAL);
        int right = tabContentRight(Tab.GENERAL);
        int top = contentY(contentRawTop());
        int full = Math.max(1, right - left);
        // Name box width is capped at 330 even on wide panels.
        int wide = Math.min(330, full);
        boolean compact = generalCompactLayout();
        this.nameBox = new class_342(this.field_22793, left, top, wide, 20, class_2561.method_43470("Display name"));
        this.nameBox.method_1880(512);
        this.nameBox.method_1852(this.displayNameValue);
        addContentWidget(this.nameBox);
        // Wide layout puts a second column at left + 162 (146 box width plus 16 gap); compact
        // stacks every box down one column: color +52, poll +104, chat text +156, Discord name
        // +208, marker +260, notify +312, embed +364.
        int colorTop = top + 52;
        int colorWidth = compact ? wide : 146;
        int pollLeft = compact ? left : (left + 146) + 16;
        int pollTop = compact ? top + 52 + 52 : top + 52;
        int pollWidth = compact ? Math.min(128, wide) : 128;
        int labeledTop = top + 52 + 52;
        // In the wide layout chat text shares the row of the Discord name box at top + 104, and
        // marker and notify share the next row at top + 156.
        int nextCardTop = compact ? labeledTop + 52 : labeledTop;
        int textColorWidth = compact ? Math.min(128, wide) : 128;
        int discordColorLeft = compact ? left : left + 162;
        int discordRowTop = compact ? nextCardTop + 52 : labeledTop;
        int markerTop = compact ? discordRowTop + 52 : nextCardTop + 52;
        int notificationLeft = compact ? left : left + 162;
        int notificationTop = compact ? markerTop + 52 : markerTop;
        int embedWidth = compact ? Math.min(128, wide) : 128;
        int embedTop = notificationTop + 52;
        // Box values come from the plain fields, not the manager, so typed but unsaved text
        // survives a rebuild.
        this.colorBox = new class_342(this.field_22793, left, colorTop, colorWidth, 20, class_2561.method_43470("Team color"));
        this.colorBox.method_1880(7);
        this.colorBox.method_1852(this.teamColorValue);
        addContentWidget(this.colorBox);
        this.pollBox = new class_342(this.field_22793, pollLeft, pollTop, pollWidth, 20, class_2561.method_43470("Poll ms"));
        this.pollBox.method_1880(6);
        this.pollBox.method_1852(this.pollValue);
        addContentWidget(this.pollBox);
        this.chatTextColorBox = new class_342(this.field_22793, left, nextCardTop, textColorWidth, 20, class_2561.method_43470("Chat text color"));
        this.chatTextColorBox.method_1880(9);
        this.chatTextColorBox.method_1852(this.chatTextColorValue);
        addContentWidget(this.chatTextColorBox);
        this.discordNameColorBox = new class_342(this.field_22793, discordColorLeft, discordRowTop, embedWidth, 20, class_2561.method_43470("Discord name color"));
        this.discordNameColorBox.method_1880(9);
        this.discordNameColorBox.method_1852(this.discordNameColorValue);
        addContentWidget(this.discordNameColorBox);
        this.discordMarkerBox = new class_342(this.field_22793, left, markerTop, compact ? Math.min(96, wide) : 88, 20, class_2561.method_43470("Discord marker"));
        this.discordMarkerBox.method_1880(8);
        this.discordMarkerBox.method_1852(this.discordMarkerValue);
        addContentWidget(this.discordMarkerBox);
        this.notificationColorBox = new class_342(this.field_22793, notificationLeft, notificationTop, embedWidth, 20, class_2561.method_43470("Notify color"));
        this.notificationColorBox.method_1880(9);
        this.notificationColorBox.method_1852(this.notificationColorValue);
        addContentWidget(this.notificationColorBox);
        this.discordEmbedColorBox = new class_342(this.field_22793, left, embedTop, embedWidth, 20, class_2561.method_43470("Embed color"));
        this.discordEmbedColorBox.method_1880(9);
        this.discordEmbedColorBox.method_1852(this.discordEmbedColorValue);
        addContentWidget(this.discordEmbedColorBox);
        int toggleTop = contentY(generalActionRawTop());
        // Columns are chosen from every label a toggle can show, so flipping a toggle never
        // changes the layout.
        int toggleColumns =				buttonColumnsForLabels(
                        full,
                        140,
                        3,
                "Notifications On",
                "Notifications Off",
                "Sound: pling",
                "Team Chat On",
                "Team Chat Off");
        int toggleWidth = buttonWidth(full, toggleColumns);
        // Only the local flag flips; the manager receives it when Save runs.
        addContentWidget(class_4185.method_46430(notifyMessage(), button -> {
            this.notifications = !this.notifications;
            button.method_25355(notifyMessage());
        }).method_46434(buttonX(left, toggleWidth, 0, toggleColumns), buttonY(toggleTop, 0, toggleColumns), toggleWidth, 20).method_46431());
        // Cycles pling, bell, xp, none and back through nextSound.
        addContentWidget(class_4185.method_46430(soundMessage(), button -> {
            this.notificationSoundValue = nextSound(this.notificationSoundValue);
            button.method_25355(soundMessage());
        }).method_46434(buttonX(left, toggleWidth, 1, toggleColumns), buttonY(toggleTop, 1, toggleColumns), toggleWidth, 20).method_46431());
        // Unlike the other toggles, team chat mode goes to the manager at once.
        addContentWidget(class_4185.method_46430(teamChatMessage(), button -> {
            this.manager.setTeamChatMode(!this.manager.teamChatModeEnabled());
            button.method_25355(teamChatMessage());
        }).method_46434(buttonX(left, toggleWidth, 2, toggleColumns), buttonY(toggleTop, 2, toggleColumns), toggleWidth, 20).method_46431());
        int saveTop = contentY(generalSaveRawTop());
        int saveColumns = buttonColumnsForLabels(full, 132, 2, "Save", "Done");
        int saveWidth = buttonWidth(full, saveColumns);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Save"), button -> {
            // Capturing first makes the plain fields match the boxes, so the rebuild after saving
            // shows what was saved; the guard flag and seconds from the Guard tab are sent along.
            captureInputFields();
            this.manager.updateClientOptions(this.nameBox.method_1882(), this.colorBox.method_1882(), this.chatTextColorBox.method_1882(), this.discordNameColorBox.method_1882(), this.discordEmbedColorBox.method_1882(), this.notifications, pollMillis(), this.reactionGuardEnabled, reactionGuardSeconds());
            this.manager.setDiscordMarker(this.discordMarkerBox.method_1882());
            this.manager.setNotificationColor(this.notificationColorBox.method_1882());
            // notification sound is applied only on Save
            this.manager.setNotificationSound(this.notificationSoundValue);
            rebuildPrivateChatWidgets();
        }).method_46434(buttonX(left, saveWidth, 0, saveColumns), buttonY(saveTop, 0, saveColumns), saveWidth, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Done"), button -> closeToParent()).method_46434(buttonX(left, saveWidth, 1, saveColumns), buttonY(saveTop, 1, saveColumns), saveWidth, 20).method_46431());
        // Quick tools sit 360 pixels in, on the name row, and appear only when not compact and at
        // least 110 pixels fit; renderLabels repeats this test for the "Quick tools" heading.
        int toolsLeft = left + 360;
        if (compact || toolsLeft + 110 > right) {
            return;
        }
        int toolsAvailable = Math.max(1, right - toolsLeft);
        int toolColumns = buttonColumnsForLabels(
                toolsAvailable,
                128,
                2,
                "Share Coords",
                "Share Death",
                "Refresh Relay",
                "Members",
                "Pins",
                "Relay Status");
        int toolWidth = buttonWidth(toolsAvailable, toolColumns);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Share Coords"), button -> this.manager.sendCoords()).method_46434(buttonX(toolsLeft, toolWidth, 0, toolColumns), buttonY(top, 0, toolColumns), toolWidth, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Share Death"), button -> this.manager.sendDeath()).method_46434(buttonX(toolsLeft, toolWidth, 1, toolColumns), buttonY(top, 1, toolColumns), toolWidth, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Refresh Relay"), button -> this.manager.reconnect()).method_46434(buttonX(toolsLeft, toolWidth, 2, toolColumns), buttonY(top, 2, toolColumns), toolWidth, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Members"), button -> this.manager.listMembers()).method_46434(buttonX(toolsLeft, toolWidth, 3, toolColumns), buttonY(top, 3, toolColumns), toolWidth, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Pins"), button -> this.manager.listPins()).method_46434(buttonX(toolsLeft, toolWidth, 4, toolColumns), buttonY(top, 4, toolColumns), toolWidth, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Relay Status"), button -> this.manager.checkRelayStatus()).method_46434(buttonX(toolsLeft, toolWidth, 5, toolColumns), buttonY(top, 5, toolColumns), toolWidth, 20).method_46431());
    }

    /**
     * Owner-only controls are the name and secret boxes, invite and embed toggles, Delete Chat,
     * Revoke Sessions, Create Invite, Ban, Unban and the role buttons; owners and moderators share
     * the mention toggle, Save Admin and Kick.
     */
    private void buildAdminWidgets(int panelLeft, int panelTop) {
        int left = tabContentLeft(Tab.ADMIN);
        int right = tabContentRight(Tab.ADMIN);
        int top = contentY(contentRawTop());
        int wide = Math.min(360, Math.max(1, right - left));
        boolean compact = adminCompactLayout();
        boolean owner = this.manager.activeTeamOwner();
        boolean moderator = this.manager.activeTeamModerator();
        boolean canSaveAdmin = owner || moderator;
        this.chatNameBox = new class_342(this.field_22793, left, top, wide, 20, class_2561.method_43470("Chat name"));
        this.chatNameBox.method_1880(48);
        this.chatNameBox.method_1852(this.adminChatNameValue);
        // Both boxes are passed owner through method_1888, so their state follows ownership of the
        // active chat.
        this.chatNameBox.method_1888(owner);
        addContentWidget(this.chatNameBox);
        this.newSecretBox = new class_342(this.field_22793, left, top + 52, wide, 20, class_2561.method_43470("New secret"));
        this.newSecretBox.method_1880(128);
        this.newSecretBox.method_1852(this.adminNewSecretValue);
        this.newSecretBox.method_1888(owner);
        addContentWidget(this.newSecretBox);
        int actionTop = contentY(adminPrimaryActionsRawTop());
        int actionAvailable = Math.max(1, right - left);
        // Up to 2 columns when compact and 4 otherwise; the seven buttons must match
        // adminPrimaryActionsHeightRaw, which assumes the same labels and a count of 7.
        int actionColumns = buttonColumnsForLabels(
                actionAvailable,
                154,
                compact ? 2 : 4,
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
        int actionWidth = buttonWidth(actionAvailable, actionColumns);
        // The three toggles change only local flags; Save Admin sends them.
        class_4185 invitesButton = class_4185.method_46430(invitesMessage(), button -> {
            this.adminInvitesEnabled = !this.adminInvitesEnabled;
            button.method_25355(invitesMessage());
        }).method_46434(buttonX(left, actionWidth, 0, actionColumns), buttonY(actionTop, 0, actionColumns), actionWidth, 20).method_46431();
        invitesButton.field_22763 = owner;
        addContentWidget(invitesButton);
        class_4185 embedsButton = class_4185.method_46430(discordEmbedsMessage(), button -> {
            this.adminDiscordEmbedsEnabled = !this.adminDiscordEmbedsEnabled;
            button.method_25355(discordEmbedsMessage());
        }).method_46434(buttonX(left, actionWidth, 1, actionColumns), buttonY(actionTop, 1, actionColumns), actionWidth, 20).method_46431();
        embedsButton.field_22763 = owner;
        addContentWidget(embedsButton);
        class_4185 mentionsButton = class_4185.method_46430(everyoneMentionsMessage(), button -> {
            this.adminEveryoneMentionsEnabled = !this.adminEveryoneMentionsEnabled;
            button.method_25355(everyoneMentionsMessage());
        }).method_46434(buttonX(left, actionWidth, 2, actionColumns), buttonY(actionTop, 2, actionColumns), actionWidth, 20).method_46431();
        mentionsButton.field_22763 = canSaveAdmin;
        addContentWidget(mentionsButton);
        class_4185 saveAdminButton = class_4185.method_46430(class_2561.method_43470("Save Admin"), button -> saveAdminSettings()).method_46434(buttonX(left, actionWidth, 3, actionColumns), buttonY(actionTop, 3, actionColumns), actionWidth, 20).method_46431();
        saveAdminButton.field_22763 = canSaveAdmin;
        addContentWidget(saveAdminButton);
        class_4185 deleteChatButton = class_4185.method_46430(class_2561.method_43470("Delete Chat"), button -> this.manager.deleteActiveTeam()).method_46434(buttonX(left, actionWidth, 4, actionColumns), buttonY(actionTop, 4, actionColumns), actionWidth, 20).method_46431();
        deleteChatButton.field_22763 = owner;
        addContentWidget(deleteChatButton);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Refresh Settings"), button -> loadAdminSettings()).method_46434(buttonX(left, actionWidth, 5, actionColumns), buttonY(actionTop, 5, actionColumns), actionWidth, 20).method_46431());
        class_4185 revokeButton = class_4185.method_46430(class_2561.method_43470("Revoke Sessions"), button -> this.manager.revokeOtherSessions()).method_46434(buttonX(left, actionWidth, 6, actionColumns), buttonY(actionTop, 6, actionColumns), actionWidth, 20).method_46431();
        revokeButton.field_22763 = owner;
        addContentWidget(revokeButton);
        int inviteButtonTop = contentY(adminInviteActionsRawTop());
        int inviteActionColumns = buttonColumnsForLabels(actionAvailable, 132, 3, "Create Invite", "Refresh Invites", "Delete Selected");
        int inviteActionWidth = buttonWidth(actionAvailable, inviteActionColumns);
        class_4185 createInviteButton = class_4185.method_46430(class_2561.method_43470("Create Invite"), button -> {
            this.manager.createInvite();
            // The invite list reload is started right after the create request, without waiting
            // for its result.
            loadAdminInvites();
        }).method_46434(buttonX(left, inviteActionWidth, 0, inviteActionColumns), buttonY(inviteButtonTop, 0, inviteActionColumns), inviteActionWidth, 20).method_46431();
        createInviteButton.field_22763 = owner;
        addContentWidget(createInviteButton);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Refresh Invites"), button -> loadAdminInvites()).method_46434(buttonX(left, inviteActionWidth, 1, inviteActionColumns), buttonY(inviteButtonTop, 1, inviteActionColumns), inviteActionWidth, 20).method_46431());
        class_4185 deleteInviteButton = class_4185.method_46430(class_2561.method_43470("Delete Selected"), button -> deleteSelectedInvite()).method_46434(buttonX(left, inviteActionWidth, 2, inviteActionColumns), buttonY(inviteButtonTop, 2, inviteActionColumns), inviteActionWidth, 20).method_46431();
        // field_22763 comes from the manager's check on the selected invite, which is null when
        // nothing is selected.
        deleteInviteButton.field_22763 = this.manager.canDeleteInviteForScreen(selectedInvite());
        addContentWidget(deleteInviteButton);
        int memberButtonTop = contentY(adminMemberActionsRawTop());
        int memberActionColumns = buttonColumnsForLabels(actionAvailable, 112, compact ? 2 : 4, "Refresh", "Kick", "Ban", "Unban", "Make Mod", "Make Member");
        int memberActionWidth = buttonWidth(actionAvailable, memberActionColumns);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> loadAdminModeration()).method_46434(buttonX(left, memberActionWidth, 0, memberActionColumns), buttonY(memberButtonTop, 0, memberActionColumns), memberActionWidth, 20).method_46431());
        class_4185 kickButton = class_4185.method_46430(class_2561.method_43470("Kick"), button -> kickSelectedMember()).method_46434(buttonX(left, memberActionWidth, 1, memberActionColumns), buttonY(memberButtonTop, 1, memberActionColumns), memberActionWidth, 20).method_46431();
        // Member actions also require a selected member, and Unban a selected ban, so the flags
        // change only after a row click triggers a rebuild.
        kickButton.field_22763 = canSaveAdmin && !this.selectedMemberId.isBlank();
        addContentWidget(kickButton);
        class_4185 banButton = class_4185.method_46430(class_2561.method_43470("Ban"), button -> banSelectedMember()).method_46434(buttonX(left, memberActionWidth, 2, memberActionColumns), buttonY(memberButtonTop, 2, memberActionColumns), memberActionWidth, 20).method_46431();
        banButton.field_22763 = owner && !this.selectedMemberId.isBlank();
        addContentWidget(banButton);
        class_4185 unbanButton = class_4185.method_46430(class_2561.method_43470("Unban"), button -> unbanSelectedMember()).method_46434(buttonX(left, memberActionWidth, 3, memberActionColumns), buttonY(memberButtonTop, 3, memberActionColumns), memberActionWidth, 20).method_46431();
        unbanButton.field_22763 = owner && !this.selectedBanMemberId.isBlank();
        addContentWidget(unbanButton);
        class_4185 modButton = class_4185.method_46430(class_2561.method_43470("Make Mod"), button -> setSelectedMemberRole("moderator")).method_46434(buttonX(left, memberActionWidth, 4, memberActionColumns), buttonY(memberButtonTop, 4, memberActionColumns), memberActionWidth, 20).method_46431();
        modButton.field_22763 = owner && !this.selectedMemberId.isBlank();
        addContentWidget(modButton);
        class_4185 memberButton = class_4185.method_46430(class_2561.method_43470("Make Member"), button -> setSelectedMemberRole("member")).method_46434(buttonX(left, memberActionWidth, 5, memberActionColumns), buttonY(memberButtonTop, 5, memberActionColumns), memberActionWidth, 20).method_46431();
        memberButton.field_22763 = owner && !this.selectedMemberId.isBlank();
        addContentWidget(memberButton);
        // Each dataset loads once per visit; the loading flags stop the rebuilds fired by one
        // finished load from starting the others again.
        if (!this.adminLoaded && !this.adminLoading) {
            loadAdminSettings();
        }
        if (!this.adminInvitesLoaded && !this.adminInvitesLoading) {
            loadAdminInvites();
        }
        if (!this.adminModerationLoaded && !this.adminModerationLoading) {
            loadAdminModeration();
        }
    }

    private void buildRgbWidgets(int panelLeft, int panelTop) {
        // Full-width rows (text, preview, actions, presets, templates) span fullX..fullRight,
        // while stops and options share a row side by side unless rgbCompactLayout stacks them.
        int fullX = rgbFullContentLeft();
        int fullRight = rgbFullContentRight();
        int contentTop = contentY(contentRawTop());
        int fullW = Math.max(1, fullRight - fullX);
        int stopX = rgbStopListContentLeft();
        int stopW = rgbStopListContentWidth();
        int optionsX = rgbOptionsContentLeft();
        int stopY = rgbStopListTop();
        int optionsTop = rgbOptionsTop();
        int optionsWidth = rgbOptionsContentWidth();

        rgbTextBox = new class_342(field_22793, fullX, contentTop, fullW, 20,
                class_2561.method_43470("RGB text"));
        rgbTextBox.method_1880(128);
        rgbTextBox.method_1852(rgbText);
        addContentWidget(rgbTextBox);

        // The first visible stop is clamped so the last page is full: with 8 stops and 5 rows the
        // maximum is 3, showing stops 4 to 8.
        int startStop = clamp(rgbStopScroll, 0, Math.max(0, rgbStops.size() - rgbVisibleStopRows()));
        rgbStopScroll = startStop;
        for (int row = 0; row < rgbVisibleStopRows(); row++) {
            int index = startStop + row;
            if (index >= rgbStops.size()) {
                break;
            }
            RgbStopState stop = rgbStops.get(index);
            // Stop rows are 28 pixels apart; renderRgbStopList draws each row's background from
            // the color box's y.
            int y = stopY + row * SECTION_ROW_HEIGHT;
            class_342 colorBox = new class_342(field_22793, rgbStopColorX(), y,
                    rgbStopColorWidth(), 20, class_2561.method_43470("Color"));
            colorBox.method_1880(9);
            colorBox.method_1852(stop.color);
            addContentWidget(colorBox);

            class_342 positionBox = new class_342(field_22793, rgbStopPositionX(), y,
                    rgbStopPositionWidth(), 20, class_2561.method_43470("Position"));
            positionBox.method_1880(5);
            positionBox.method_1852(stop.position);
            addContentWidget(positionBox);

            // index is fixed per row when the button is built, which is why removal rebuilds
            // without capturing afterwards: the surviving boxes still carry the old indices.
            class_4185 removeStop = class_4185.method_46430(class_2561.method_43470("x"), button -> {
                        captureRgbFields();
                        if (!rgbStops.isEmpty()) {
                            rgbStops.remove(index);
                            // A selection on the old last row moves to the new last row, and
                            // removing the only stop leaves -1; the picker's stop index shifts
                            // down when a stop above it is removed.
                            selectedRgbStop = Math.min(selectedRgbStop, rgbStops.size() - 1);
                            if (rgbColorPickerStop == index) {
                                closeRgbColorPicker();
                            } else if (rgbColorPickerStop > index) {
                                rgbColorPickerStop--;
                            }
                            // Scroll is clamped again because the list is shorter.
                            rgbStopScroll = clamp(rgbStopScroll, 0, Math.max(0, rgbStops.size() - rgbVisibleStopRows()));
                            rebuildPrivateChatWidgets(false);
                        }
                    })
                    .method_46434(stopX + stopW - 24, y, 24, 20)
                    .method_46431();
            removeStop.field_22763 = !rgbStops.isEmpty();
            addContentWidget(removeStop);
            rgbStopBoxes.add(new RgbStopBox(index, colorBox, positionBox));
        }

        rgbStepBox = new class_342(field_22793, rgbStepX(), optionsTop, rgbStepWidth(), 20,
                class_2561.method_43470("Step"));
        // The step box feeds rgbStep, which reads anything below 1 or non-numeric as 1.
        rgbStepBox.method_1880(2);
        rgbStepBox.method_1852(rgbStep);
        addContentWidget(rgbStepBox);

        int styleY = rgbStyleTop();

        int symbolX = optionsX;
        int symbolAvailableW = optionsWidth;
        // Up to five style buttons per row, each at least 34 pixels; rgbStyleStopToolRawTop uses
        // the same arguments to place the next block.
        int symbolColumns = buttonColumns(symbolAvailableW, 34, 5);
        int symbolW = buttonWidth(symbolAvailableW, symbolColumns);
        // toggleMessage adds "*" to the letter while the style is on.
        addContentWidget(class_4185.method_46430(toggleMessage("B", rgbBold), button -> {
                    rgbBold = !rgbBold;
                    button.method_25355(toggleMessage("B", rgbBold));
                })
                .method_46434(buttonX(symbolX, symbolW, 0, symbolColumns), buttonY(styleY, 0, symbolColumns), symbolW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(toggleMessage("I", rgbItalic), button -> {
                    rgbItalic = !rgbItalic;
                    button.method_25355(toggleMessage("I", rgbItalic));
                })
                .method_46434(buttonX(symbolX, symbolW, 1, symbolColumns), buttonY(styleY, 1, symbolColumns), symbolW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(toggleMessage("U", rgbUnderline), button -> {
                    rgbUnderline = !rgbUnderline;
                    button.method_25355(toggleMessage("U", rgbUnderline));
                })
                .method_46434(buttonX(symbolX, symbolW, 2, symbolColumns), buttonY(styleY, 2, symbolColumns), symbolW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(toggleMessage("S", rgbStrikethrough), button -> {
                    rgbStrikethrough = !rgbStrikethrough;
                    button.method_25355(toggleMessage("S", rgbStrikethrough));
                })
                .method_46434(buttonX(symbolX, symbolW, 3, symbolColumns), buttonY(styleY, 3, symbolColumns), symbolW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(toggleMessage("K", rgbObfuscate), button -> {
                    rgbObfuscate = !rgbObfuscate;
                    button.method_25355(toggleMessage("K", rgbObfuscate));
                })
                .method_46434(buttonX(symbolX, symbolW, 4, symbolColumns), buttonY(styleY, 4, symbolColumns), symbolW, 20)
                .method_46431());

        // Option buttons start 8 pixels below the style grid; rgbStyleStopToolRawTop repeats this
        // sum.
        int optionsY = styleY + buttonGridHeight(5, symbolColumns) + 8;
        int optionColumns = buttonColumnsForLabels(optionsWidth, 96, 3, "Trim Spaces", "Color Spaces", "lowercase", "UPPERCASE", "Birdflop");
        int optionW = buttonWidth(optionsWidth, optionColumns);
        addContentWidget(class_4185.method_46430(class_2561.method_43470(rgbTrimSpaces ? "Trim Spaces" : "Color Spaces"), button -> {
                    rgbTrimSpaces = !rgbTrimSpaces;
                    button.method_25355(class_2561.method_43470(rgbTrimSpaces ? "Trim Spaces" : "Color Spaces"));
                })
                .method_46434(buttonX(optionsX, optionW, 0, optionColumns), buttonY(optionsY, 0, optionColumns), optionW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470(rgbLowercase ? "lowercase" : "UPPERCASE"), button -> {
                    rgbLowercase = !rgbLowercase;
                    button.method_25355(class_2561.method_43470(rgbLowercase ? "lowercase" : "UPPERCASE"));
                })
                .method_46434(buttonX(optionsX, optionW, 1, optionColumns), buttonY(optionsY, 1, optionColumns), optionW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Birdflop"), button -> manager.openBirdflopRgb())
                .method_46434(buttonX(optionsX, optionW, 2, optionColumns), buttonY(optionsY, 2, optionColumns), optionW, 20)
                .method_46431());

        int stopToolRowY = rgbStyleStopToolTop();
        int stopToolsAvailableW = optionsWidth;
        int stopToolColumns = buttonColumnsForLabels(stopToolsAvailableW, 108, 2, "+ Stop", "Even Spread");
        int stopToolW = buttonWidth(stopToolsAvailableW, stopToolColumns);
        // New stops are white at position 100 and are selected; the scroll jumps to the end so the
        // new row is on screen.
        addContentWidget(class_4185.method_46430(class_2561.method_43470("+ Stop"), button -> {
                    captureRgbFields();
                    rgbStops.add(new RgbStopState("#ffffff", "100"));
                    selectedRgbStop = rgbStops.size() - 1;
                    rgbStopScroll = Math.max(0, rgbStops.size() - rgbVisibleStopRows());
                    rebuildPrivateChatWidgets(false);
                })
                .method_46434(buttonX(optionsX, stopToolW, 0, stopToolColumns), buttonY(stopToolRowY, 0, stopToolColumns), stopToolW, 20)
                .method_46431());
        // Spreading rewrites positions in the model after capture, then rebuilds without capturing
        // so the old box text does not return.
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Even Spread"), button -> {
                    captureRgbFields();
                    spreadRgbStopsEvenly();
                    rebuildPrivateChatWidgets(false);
                })
                .method_46434(buttonX(optionsX, stopToolW, 1, stopToolColumns), buttonY(stopToolRowY, 1, stopToolColumns), stopToolW, 20)
                .method_46431());

        int actionRowY = rgbOutputActionTop();
        int actionAvailableW = fullW;
        int actionColumns = buttonColumnsForLabels(actionAvailableW, 104, 4, "Copy", "Send", "Use Name", "Set Label");
        int actionW = buttonWidth(actionAvailableW, actionColumns);
        // Every action captures first so rgbOutput reads the latest stop text and options.
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Copy"), button -> {
                    captureRgbFields();
                    manager.copyFormattedText(rgbOutput());
                })
                .method_46434(buttonX(fullX, actionW, 0, actionColumns), buttonY(actionRowY, 0, actionColumns), actionW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Send"), button -> {
                    captureRgbFields();
                    String output = rgbOutput();
                    PrivateChatClientManager.FormattedTextValidation validation = manager.validateFormattedText(output);
                    // A failed check only sets the status line; nothing is sent.
                    if (!validation.ok()) {
                        rgbStatus = validation.message();
                        rgbStatusError = true;
                        return;
                    }
                    manager.sendFormattedText(output);
                    // The count shown is the plain text length reported by the check, against a
                    // limit of 256.
                    rgbStatus = "Sent " + validation.plainLength() + "/256 characters.";
                    rgbStatusError = false;
                })
                .method_46434(buttonX(fullX, actionW, 1, actionColumns), buttonY(actionRowY, 1, actionColumns), actionW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Use Name"), button -> {
                    captureRgbFields();
                    manager.useFormattedDisplayName(rgbOutput());
                })
                .method_46434(buttonX(fullX, actionW, 2, actionColumns), buttonY(actionRowY, 2, actionColumns), actionW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Set Label"), button -> {
                    captureRgbFields();
                    // Uses the first stop's raw captured text, or white when the list is empty.
                    manager.useGradientLabelColor(rgbStops.isEmpty() ? "#ffffff" : rgbStops.get(0).color);
                })
                .method_46434(buttonX(fullX, actionW, 3, actionColumns), buttonY(actionRowY, 3, actionColumns), actionW, 20)
                .method_46431());

        int presetRowY = rgbPresetTop();
        // Ten presets, up to five per row, each at least 82 pixels; rgbPresetGridHeightRaw must
        // use the same arguments.
        int presetColumns = buttonColumnsForLabels(fullW, 82, 5,
                "Fire", "Ice", "Toxic", "Sunset", "Ocean", "Candy", "Neon", "Pastel", "Forest", "Royal");
        int presetW = buttonWidth(fullW, presetColumns);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Fire"), button -> applyRgbPreset("fire"))
                .method_46434(buttonX(fullX, presetW, 0, presetColumns), buttonY(presetRowY, 0, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Ice"), button -> applyRgbPreset("ice"))
                .method_46434(buttonX(fullX, presetW, 1, presetColumns), buttonY(presetRowY, 1, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Toxic"), button -> applyRgbPreset("toxic"))
                .method_46434(buttonX(fullX, presetW, 2, presetColumns), buttonY(presetRowY, 2, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Sunset"), button -> applyRgbPreset("sunset"))
                .method_46434(buttonX(fullX, presetW, 3, presetColumns), buttonY(presetRowY, 3, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Ocean"), button -> applyRgbPreset("ocean"))
                .method_46434(buttonX(fullX, presetW, 4, presetColumns), buttonY(presetRowY, 4, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Candy"), button -> applyRgbPreset("candy"))
                .method_46434(buttonX(fullX, presetW, 5, presetColumns), buttonY(presetRowY, 5, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Neon"), button -> applyRgbPreset("neon"))
                .method_46434(buttonX(fullX, presetW, 6, presetColumns), buttonY(presetRowY, 6, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Pastel"), button -> applyRgbPreset("pastel"))
                .method_46434(buttonX(fullX, presetW, 7, presetColumns), buttonY(presetRowY, 7, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Forest"), button -> applyRgbPreset("forest"))
                .method_46434(buttonX(fullX, presetW, 8, presetColumns), buttonY(presetRowY, 8, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Royal"), button -> applyRgbPreset("royal"))
                .method_46434(buttonX(fullX, presetW, 9, presetColumns), buttonY(presetRowY, 9, presetColumns), presetW, 20).method_46431());

        int templateRowY = rgbTemplateTop();
        int templateX = fullX;
        int templateAvailableW = fullW;
        // Side by side from 360 pixels: the name box takes what is left after the Save button's
        // minimum width and an 8 pixel gap, clamped to 128..280; with 500 available and a 112
        // pixel minimum it is 280, and Save gets 500 - 280 - 8 = 212.
        boolean sideBySideTemplate = templateAvailableW >= 360;
        int templateSaveMinW = labelButtonWidth(112, "Save Template");
        int templateBoxW = sideBySideTemplate
                ? Math.max(128, Math.min(280, templateAvailableW - templateSaveMinW - 8))
                : templateAvailableW;
        rgbTemplateNameBox = new class_342(field_22793, templateX, templateRowY, templateBoxW, 20, class_2561.method_43470("Template name"));
        rgbTemplateNameBox.method_1880(24);
        rgbTemplateNameBox.method_1852(rgbTemplateName);
        addContentWidget(rgbTemplateNameBox);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Save Template"), button -> {
                    captureRgbFields();
                    manager.saveRgbTemplate(rgbTemplateState(), rgbOutput());
                    selectedRgbTemplateIndex = 0;
                    rgbStatus = "Template saved. Limit: 10.";
                    rgbStatusError = false;
                    rebuildPrivateChatWidgets();
                })
                .method_46434(
                        sideBySideTemplate ? templateX + templateBoxW + 8 : templateX,
                        sideBySideTemplate ? templateRowY : templateRowY + 28,
                        sideBySideTemplate ? Math.max(templateSaveMinW, templateAvailableW - templateBoxW - 8) : templateAvailableW,
                        20)
                .method_46431());

        List<String> templateNames = manager.rgbTemplateNames();
        // The selector row is 28 below the name row when Save sits beside the box, or 56 when Save
        // has its own row.
        int templateSelectorY = templateRowY + (sideBySideTemplate ? 28 : 56);
        // From 430 pixels the selector shares a row with Load, Delete and Copy Last: with 500
        // available the selector gets 248 and the buttons 244.
        boolean selectorInline = templateAvailableW >= 430;
        int templateSelectorW = selectorInline ? Math.max(150, templateAvailableW - 252) : templateAvailableW;
        // The label is computed once at build time through templateSelectorLabel, which also
        // clamps selectedRgbTemplateIndex; clicking steps through the names modulo their count.
        class_4185 selectTemplate = class_4185.method_46430(class_2561.method_43470(templateSelectorLabel(templateNames)), button -> {
                    if (!templateNames.isEmpty()) {
                        selectedRgbTemplateIndex = (selectedRgbTemplateIndex + 1) % templateNames.size();
                        rebuildPrivateChatWidgets();
                    }
                })
                .method_46434(templateX, templateSelectorY, templateSelectorW, 20)
                .method_46431();
        selectTemplate.field_22763 = !templateNames.isEmpty();
        addContentWidget(selectTemplate);

        int templateActionY = selectorInline ? templateSelectorY : templateSelectorY + 28;
        int templateActionX = selectorInline ? templateX + templateSelectorW + 8 : templateX;
        int templateActionW = selectorInline ? Math.max(1, templateAvailableW - templateSelectorW - 8) : templateAvailableW;
        int templateActionColumns = buttonColumnsForLabels(templateActionW, 76, 3, "Load", "Delete", "Copy Last");
        int templateActionButtonW = buttonWidth(templateActionW, templateActionColumns);
        class_4185 loadTemplate = class_4185.method_46430(class_2561.method_43470("Load"), button -> {
                    // No capture here: the template replaces every RGB field, and the rebuild
                    // skips capture so the old boxes cannot overwrite it.
                    PrivateChatClientConfig.RgbTemplate template = manager.rgbTemplateState(selectedRgbTemplateIndex);
                    if (template != null) {
                        applyRgbTemplate(template);
                        rgbStatus = "Template loaded.";
                        rgbStatusError = false;
                        rebuildPrivateChatWidgets(false);
                    }
                })
                .method_46434(buttonX(templateActionX, templateActionButtonW, 0, templateActionColumns), buttonY(templateActionY, 0, templateActionColumns), templateActionButtonW, 20)
                .method_46431();
        loadTemplate.field_22763 = !templateNames.isEmpty();
        addContentWidget(loadTemplate);
        class_4185 deleteTemplate = class_4185.method_46430(class_2561.method_43470("Delete"), button -> {
                    captureRgbFields();
                    // A result above zero means something was deleted; the index is clamped to the
                    // shorter list, or set to 0 when none are left.
                    if (manager.deleteRgbTemplate(selectedRgbTemplateIndex) > 0) {
                        List<String> remaining = manager.rgbTemplateNames();
                        selectedRgbTemplateIndex = remaining.isEmpty() ? 0 : clamp(selectedRgbTemplateIndex, 0, remaining.size() - 1);
                        rgbStatus = "Template deleted.";
                        rgbStatusError = false;
                    } else {
                        rgbStatus = "Select a saved template first.";
                        rgbStatusError = true;
                    }
                    rebuildPrivateChatWidgets();
                })
                .method_46434(buttonX(templateActionX, templateActionButtonW, 1, templateActionColumns), buttonY(templateActionY, 1, templateActionColumns), templateActionButtonW, 20)
                .method_46431();
        deleteTemplate.field_22763 = !templateNames.isEmpty();
        addContentWidget(deleteTemplate);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Copy Last"), button -> {
                    String template = manager.latestRgbTemplate();
                    // Only a non-blank latest template is copied.
                    if (!template.isBlank()) {
                        manager.copyFormattedText(template);
                    }
                })
                .method_46434(buttonX(templateActionX, templateActionButtonW, 2, templateActionColumns), buttonY(templateActionY, 2, templateActionColumns), templateActionButtonW, 20)
                .method_46431());
    }

    /**
     * Trigger rows use a 30 pixel pitch, and each box starts at left + 42 to leave room for the
     * row number drawn by renderReactionGuardPanel.
     */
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

        // The seconds box sits beside the mode button 174 pixels in, or 52 pixels below it when
        // compact; renderLabels places its label the same way.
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
                // The last trigger cannot be removed, so the list always keeps at least one entry.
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
            // Adding stops at 16 triggers, the limit shown as "N/16" in the footer; the scroll
            // jumps to the end so the new empty row is on screen.
            if (this.reactionTriggers.size() < 16) {
                this.reactionTriggers.add("");
                this.reactionTriggerScroll = Math.max(0, this.reactionTriggers.size() - this.reactionVisibleRows());
            }
            this.rebuildPrivateChatWidgets(false);
        }).method_46434(this.buttonX(left, actionWidth, 0, actionColumns), this.buttonY(actionTop, 0, actionColumns), actionWidth, 20).method_46431());
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Defaults"), button -> {
            // Replaces the list without capturing, so typed triggers are dropped; the rebuild
            // skips capture for the same reason.
            this.reactionTriggers = new ArrayList<>(this.manager.defaultReactionGuardTriggers());
            this.reactionTriggerScroll = 0;
            this.rebuildPrivateChatWidgets(false);
        }).method_46434(this.buttonX(left, actionWidth, 1, actionColumns), this.buttonY(actionTop, 1, actionColumns), actionWidth, 20).method_46431());
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Save Guard"), button -> this.saveReactionGuardSettings()).method_46434(this.buttonX(left, actionWidth, 2, actionColumns), this.buttonY(actionTop, 2, actionColumns), actionWidth, 20).method_46431());
        this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Done"), button -> this.closeToParent()).method_46434(this.buttonX(left, actionWidth, 3, actionColumns), this.buttonY(actionTop, 3, actionColumns), actionWidth, 20).method_46431());
    }

    /**
     * Switching to the current tab does nothing; otherwise list scroll positions reset, and
     * entering Admin clears the loaded flags so all three datasets reload.
     */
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

    /**
     * Clears the list and scroll before the request, so the panel shows the loading status instead
     * of the old page.
     */
    private void loadHistory(int page) {
        this.historyLoading = true;
        this.historyStatus = "Loading history...";
        this.historyEntries = List.of();
        this.historyScroll = 0;
        this.deletingHistoryMessageId = 0L;
        this.historyPage = Math.max(1, page);
        this.historyTeamId = this.manager.configuredActiveTeamKey();
        // The team is recorded before the request so the callback can drop a reply that belongs to
        // a chat that was switched away from meanwhile.
        final String requestedTeamId = this.historyTeamId;
        this.manager.loadHistoryForScreen(this.historyPage, result -> {
            // Returns early unless field_22787 exists and its field_1755 is this screen, so a
            // reply arriving after the screen was replaced changes nothing.
            if (this.field_22787 == null || this.field_22787.field_1755 != this) {
                return;
            }
            // Ignore results for a chat that is no longer the active one
            if (!this.manager.configuredActiveTeamKey().equalsIgnoreCase(requestedTeamId)
                    || (!result.teamId().isBlank() && !result.teamId().equalsIgnoreCase(requestedTeamId))) {
                return;
            }
            this.historyLoading = false;
            // Page numbers come from the result, so the relay can correct a page that is out of
            // range.
            this.historyPage = result.page();
            this.historyTotalPages = result.totalPages();
            this.historyTotalMessages = result.totalMessages();
            this.historyEntries = result.entries();
            // An empty status means the entries are drawn; any non-blank status is drawn in their
            // place by renderHistoryPanel.
            this.historyStatus = result.error().isBlank()
                    ? (this.historyEntries.isEmpty() ? "No messages on this page." : "")
                    : "History failed: " + result.error();
            this.rebuildPrivateChatWidgets();
        });
    }

    private void deleteHistoryMessage(PrivateChatClientManager.HistoryScreenEntry entry) {
        // Entries without a positive message ID cannot be deleted, and a delete already in flight
        // blocks another.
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
        // Rebuilds at once so the busy button and "Deleting message..." appear before the reply.
        this.rebuildPrivateChatWidgets();
    }

    /**
     * A null team becomes an empty string, and the status returns to the exact text that triggers
     * an automatic load.
     */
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

    /**
     * On success the three toggles take the relay's values; moderators get a fixed message
     * describing what they can change.
     */
    private void loadAdminSettings() {
        this.adminLoading = true;
        this.adminStatus = "Loading chat settings...";
        this.manager.loadTeamSettingsForScreen(result -> {
            if (this.field_22787 == null || this.field_22787.field_1755 != this) {
                return;
            }
            this.adminLoading = false;
            this.adminLoaded = true;
            if (result.error().isBlank()) {
                this.adminInvitesEnabled = result.invitesEnabled();
                this.adminDiscordEmbedsEnabled = result.discordEmbedsEnabled();
                this.adminEveryoneMentionsEnabled = result.everyoneMentionsEnabled();
                this.adminStatus = this.manager.activeTeamOwner()
                        ? (result.status().isBlank() ? "Owner settings loaded." : result.status())
                        : "Moderator view loaded. You can kick members and toggle mentions.";
                this.adminChatNameValue = result.relayDisplayName();
                // The box is updated before the rebuild because the rebuild captures box text into
                // adminChatNameValue; without this the old name would be copied back over the new
                // one.
                if (this.chatNameBox != null) {
                    this.chatNameBox.method_1852(result.relayDisplayName());
                }
            } else {
                this.adminStatus = "Settings failed: " + result.error();
            }
            this.rebuildPrivateChatWidgets();
        });
    }

    /**
     * On success a selected code that is gone from the new list is cleared; on failure the old
     * list and selection stay.
     */
    private void loadAdminInvites() {
        this.adminInvitesLoading = true;
        this.adminInviteStatus = "Loading invites...";
        this.manager.loadInvitesForScreen(result -> {
            if (this.field_22787 == null || this.field_22787.field_1755 != this) {
                return;
            }
            this.adminInvitesLoading = false;
            this.adminInvitesLoaded = true;
            if (result.error().isBlank()) {
                this.adminInvites = result.invites();
                this.adminInviteStatus = this.adminInvites.isEmpty() ? "No active invites." : result.status();
                if (this.adminInvites.stream().noneMatch(invite -> invite.code().equalsIgnoreCase(this.selectedInviteCode))) {
                    this.selectedInviteCode = "";
                }
            } else {
                this.adminInviteStatus = "Invites failed: " + result.error();
            }
            // Row scroll is clamped to the new list length in either case.
            this.adminInviteScroll = this.clamp(this.adminInviteScroll, 0, Math.max(0, this.adminInvites.size() - this.adminVisibleInviteRows()));
            this.rebuildPrivateChatWidgets();
        });
    }

    /**
     * Does nothing but set a status when no invite is selected; on success the reply carries the
     * new list, so no reload is needed.
     */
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

    /**
     * Codes are compared ignoring case; returns null when nothing is selected or the code is no
     * longer listed.
     */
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

    /**
     * The loading flag is cleared before the check, but results are applied only while this screen
     * is shown and on the Admin tab.
     */
    private void loadAdminModeration() {
        this.adminModerationLoading = true;
        this.adminModerationStatus = "Loading moderation...";
        this.manager.loadModerationForScreen(result -> {
            this.adminModerationLoading = false;
            if (!this.isAliveOnAdminTab()) {
                return;
            }
            this.adminModerationLoaded = true;
            if (result.error().isBlank()) {
                this.adminMembers = result.members();
                this.adminBans = result.bans();
                this.adminAudit = result.audit();
                // The "No moderation data yet." text replaces the relay's status only when
                // members, bans and audit are all empty.
                this.adminModerationStatus = this.adminMembers.isEmpty() && this.adminBans.isEmpty() && this.adminAudit.isEmpty()
                        ? "No moderation data yet." : result.status();
                // Selections that no longer match a listed member or ban are cleared, comparing
                // IDs ignoring case.
                if (this.adminMembers.stream().noneMatch(member -> member.memberId().equalsIgnoreCase(this.selectedMemberId))) {
                    this.selectedMemberId = "";
                }
                if (this.adminBans.stream().noneMatch(ban -> ban.memberId().equalsIgnoreCase(this.selectedBanMemberId))) {
                    this.selectedBanMemberId = "";
                }
            } else {
                this.adminModerationStatus = "Moderation failed: " + result.error();
            }
            // Each list's row scroll is clamped to its new length.
            this.adminMemberScroll = this.clamp(this.adminMemberScroll, 0, Math.max(0, this.adminMembers.size() - this.adminVisibleMemberRows()));
            this.adminBanScroll = this.clamp(this.adminBanScroll, 0, Math.max(0, this.adminBans.size() - this.adminVisibleBanRows()));
            this.adminAuditScroll = this.clamp(this.adminAuditScroll, 0, Math.max(0, this.adminAudit.size() - this.adminVisibleAuditRows()));
            this.rebuildPrivateChatWidgets();
        });
    }

    /**
     * Kick, ban, unban and role changes share one pattern: require a selection, mark loading, and
     * hand the reply to applyModerationResult.
     */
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

    /**
     * A successful action clears both selections, since the rows may have moved or disappeared; a
     * failure keeps them and shows the error.
     */
    private void applyModerationResult(PrivateChatClientManager.ModerationScreenResult result) {
        this.adminModerationLoading = false;
        if (!this.isAliveOnAdminTab()) {
            return;
        }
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

    /**
     * Besides being the shown screen, requires the Admin tab, so moderation replies are ignored
     * after the user leaves it.
     */
    private boolean isAliveOnAdminTab() {
        return this.field_22787 != null && this.field_22787.field_1755 == this && this.tab == Tab.ADMIN;
    }

    private void saveAdminSettings() {
        // Both boxes exist only while the Admin tab is built; otherwise nothing is saved.
        if (this.chatNameBox == null || this.newSecretBox == null) {
            return;
        }
        // Capturing first keeps the typed name and secret in the plain fields while the request
        // runs.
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
                    if (result.error().isBlank()) {
                        this.adminInvitesEnabled = result.invitesEnabled();
                        this.adminDiscordEmbedsEnabled = result.discordEmbedsEnabled();
                        this.adminEveryoneMentionsEnabled = result.everyoneMentionsEnabled();
                        this.adminStatus = result.status().isBlank() ? "Chat settings saved." : result.status();
                        // The secret field is cleared only on success; the rebuild below skips
                        // capture so the old box text cannot refill it.
                        this.adminNewSecretValue = "";
                    } else {
                        this.adminStatus = "Save failed: " + result.error();
                    }
                    this.rebuildPrivateChatWidgets(false);
                });
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackdrop(graphics);
        this.renderPanel(graphics);
        // Clip tab content to the scrollable viewport
        graphics.method_44379(this.panelLeft() + 1, this.contentViewportTop(), this.panelRight() - 1, this.contentViewportBottom());
        this.renderTabContent(graphics, mouseX, mouseY);
        // Cleared just before labels are drawn, because drawColorLabel adds one swatch rectangle
        // per visible colour label in the same frame.
        this.generalColorSwatches.clear();
        this.renderLabels(graphics);
        graphics.method_44380();
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        this.renderMenuScrollBar(graphics);
        this.renderHistoryItemHover(graphics, mouseX, mouseY);
        this.renderGeneralColorPickerOverlay(graphics, mouseX, mouseY);
        this.renderRgbColorPickerOverlay(graphics, mouseX, mouseY);
        this.renderAuditDetailOverlay(graphics, mouseX, mouseY);
        this.updateHoverCursor(mouseX, mouseY);
    }

    private void renderBackdrop(class_332 graphics) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0000000);
    }

    /**
     * The title is drawn 8 pixels down on panels shorter than 260 pixels and 12 otherwise, with a
     * one-pixel line under the header.
     */
    private void renderPanel(class_332 graphics) {
        int left = this.panelLeft();
        int top = this.panelTop();
        int right = this.panelRight();
        int bottom = this.panelBottom();
        graphics.method_25294(left, top, right, bottom, PANEL_COLOR);
        graphics.method_25294(left, top, right, top + 1, PANEL_BORDER);
        graphics.method_25294(left, bottom - 1, right, bottom, PANEL_BORDER);
        graphics.method_25294(left, top, left + 1, bottom, PANEL_BORDER);
        graphics.method_25294(right - 1, top, right, bottom, PANEL_BORDER);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, top + (this.panelHeight() < 260 ? 8 : 12), TEXT);
        graphics.method_25294(left + this.outerPadding(), top + this.headerHeight(), right - this.outerPadding(), top + this.headerHeight() + 1, PANEL_BORDER);
    }

    /**
     * Draws the label, then a 9 pixel swatch 7 pixels to its right showing the box's colour,
     * normalised with the stored value as fallback; nothing is drawn when the box is missing,
     * hidden or the result is blank.
     */
    private void drawColorLabel(class_332 graphics, GeneralColorTarget target, String label, int x, int y, class_342 box, String fallback) {
        graphics.method_51433(this.field_22793, label, x, y, MUTED, false);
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
        // A swatch that would pass the content's right edge is pulled left to end there, but not
        // left of the label's start.
        if (swatchX + swatchWidth > this.tabContentRight(Tab.GENERAL)) {
            swatchX = Math.max(x, this.tabContentRight(Tab.GENERAL) - swatchWidth);
        }
        int swatchY = y;
        int rgb = 0xFF000000 | Integer.parseInt(color.substring(1), 16);
        graphics.method_25294(swatchX - 1, swatchY - 1, swatchX + swatchWidth + 1, swatchY + swatchHeight + 1, PANEL_BORDER);
        graphics.method_25294(swatchX, swatchY, swatchX + swatchWidth, swatchY + swatchHeight, rgb);
        // Slightly larger hit area for clicking the swatch
        this.generalColorSwatches.add(new GeneralColorSwatch(target, swatchX - 2, swatchY - 2, swatchWidth + 4, swatchHeight + 4));
    }

    @Environment(EnvType.CLIENT)
    private record HistoryRenderEntry(PrivateChatClientManager.HistoryScreenEntry entry, List<class_5481> lines) {
    }

    /**
     * One render method per tab, matching the builders in rebuildPrivateChatWidgets.
     */
    private void renderTabContent(class_332 graphics, int mouseX, int mouseY) {
        if (tab == Tab.GENERAL) {
            renderGeneralPanel(graphics);
        } else if (tab == Tab.TEAMS) {
            renderTeams(graphics, mouseX, mouseY);
        } else if (tab == Tab.HISTORY) {
            renderHistoryPanel(graphics, mouseX, mouseY);
        } else if (tab == Tab.RGB) {
            renderRgbPanel(graphics);
        } else if (tab == Tab.GUARD) {
            renderReactionGuardPanel(graphics);
        } else if (tab == Tab.ADMIN) {
            renderAdminPanel(graphics, mouseX, mouseY);
        }
    }

    private void renderLabels(class_332 graphics) {
        int left = panelLeft() + outerPadding();
        // controlsRawTop() - 18 equals contentRawTop() - 40, so labels at top + 18 land 22 pixels
        // above the first boxes at contentRawTop.
        int top = contentY(controlsRawTop() - 18);
        if (tab == Tab.GENERAL) {
            left = tabContentLeft(Tab.GENERAL);
            boolean compact = generalCompactLayout();
            graphics.method_51433(
                    field_22793,
                    "Active chat: " + manager.configuredActiveTeamName() + " (" + manager.configuredActiveTeamId() + ")",
                    left, top, MUTED, false);
            graphics.method_51433(field_22793, "Display name", left, top + 18, MUTED, false);
            drawColorLabel(graphics, GeneralColorTarget.TEAM, "Team color", left, top + 70, colorBox, teamColorValue);
            // Label positions follow the box layout in buildGeneralWidgets: compact stacks them 52
            // pixels apart starting at top + 70, wide uses two columns 162 pixels apart.
            graphics.method_51433(field_22793, "Poll ms",
                    compact ? left : left + 162,
                            compact ? top + 122 : top + 70,
                                    MUTED, false);
            drawColorLabel(graphics, GeneralColorTarget.CHAT_TEXT, "Chat text color",
                    left,
                    compact ? top + 174 : top + 122,
                            chatTextColorBox, chatTextColorValue);
            drawColorLabel(graphics, GeneralColorTarget.DISCORD_NAME, "Discord name color",
                    compact ? left : left + 162,
                            compact ? top + 226 : top + 122,
                                    discordNameColorBox, discordNameColorValue);
            graphics.method_51433(field_22793, "Discord marker", left, compact ? top + 278 : top + 174,
                    MUTED, false);
            drawColorLabel(graphics, GeneralColorTarget.NOTIFICATION, "Notification color",
                    compact ? left : left + 162,
                            compact ? top + 330 : top + 174,
                                    notificationColorBox, notificationColorValue);
            drawColorLabel(graphics, GeneralColorTarget.EMBED, "Embed color",
                    left, compact ? top + 382 : top + 226,
                            discordEmbedColorBox, discordEmbedColorValue);
            int toolsLeft = left + 360;
            // Same test as in buildGeneralWidgets, so the heading appears only when the tool
            // buttons do.
            if (!compact && toolsLeft + 110 <= tabContentRight(Tab.GENERAL)) {
                graphics.method_51433(field_22793, "Quick tools", toolsLeft, top + 18, MUTED, false);
            }
        } else if (tab == Tab.TEAMS) {
            left = tabContentLeft(Tab.TEAMS);
            String inviteText = manager.canCreateInviteFromActiveTeam() ? "Invites available" : "Invites owner-only";
            graphics.method_51433(field_22793,
                    "Saved chats - " + (manager.teamChatModeEnabled() ? "private" : "public") + " - " + inviteText,
                    left, teamsListTop() - 22, MUTED, false);
        } else if (tab == Tab.HISTORY) {
            left = tabContentLeft(Tab.HISTORY);
            // Total messages is the relay's count, not the filtered count shown below.
            graphics.method_51433(field_22793, "Page " + historyPage + "/" + historyTotalPages + " - " + historyTotalMessages + " retained", left, historyListTop() - 22, MUTED, false);
        } else if (tab == Tab.RGB) {
            int rgbLeft = rgbFullContentLeft();
            int stopLeft = rgbStopListContentLeft();
            int optionsLeft = rgbOptionsContentLeft();
            int optionsTop = rgbOptionsTop();
            int styleTop = rgbStyleTop();
            boolean compactRgb = rgbCompactLayout();
            graphics.method_51433(field_22793, "RGB text studio", rgbLeft, top, MUTED, false);
            graphics.method_51433(field_22793, "Text", rgbLeft, top + 18, MUTED, false);
            // The stop headings sit 34 and 16 pixels above the stop list.
            graphics.method_51433(field_22793, "Color stops", stopLeft, rgbStopListTop() - 34, MUTED, false);
            graphics.method_51433(field_22793, "Color", rgbStopColorX(), rgbStopListTop() - 16, MUTED, false);
            graphics.method_51433(field_22793, "Pos %", rgbStopPositionX(), rgbStopListTop() - 16, MUTED, false);
            graphics.method_51433(field_22793, "Actions", rgbLeft, rgbOutputActionTop() - 22, MUTED, false);
            // Compact layout puts the options block under the stops, so its heading follows
            // rgbOptionsTop; otherwise it lines up with the stops heading.
            graphics.method_51433(field_22793, "Style / formatting", optionsLeft, compactRgb ? optionsTop - 34 : rgbStopListTop() - 34, MUTED, false);
            graphics.method_51433(field_22793, "Chars/color", rgbStepX(), optionsTop - 16, MUTED, false);
            graphics.method_51433(field_22793, "Text styles", optionsLeft, styleTop - 16, MUTED, false);
            graphics.method_51433(field_22793, "Stop tools", optionsLeft, rgbStyleStopToolTop() - 16, MUTED, false);
            graphics.method_51433(field_22793, "Presets", rgbLeft, rgbPresetTop() - 22, MUTED, false);
            graphics.method_51433(field_22793, "Templates", rgbLeft, rgbTemplateTop() - 22, MUTED, false);
            // Status is wrapped to the content width and shown on at most two lines
            if (!rgbStatus.isBlank()) {
                List<class_5481> statusLines = field_22793.method_1728(class_2561.method_43470(rgbStatus),
                        Math.max(1, rgbFullContentRight() - rgbLeft));
                int statusY = rgbStatusTop();
                for (int index = 0; index < Math.min(2, statusLines.size()); index++) {
                    graphics.method_51430(field_22793, statusLines.get(index), rgbLeft,
                            statusY + index * 12,
                            rgbStatusError ? WARNING : MUTED, false);
                }
            }
        } else if (tab == Tab.GUARD) {
            left = tabContentLeft(Tab.GUARD);
            graphics.method_51433(field_22793, "Reaction Guard", left, top, MUTED, false);
            boolean compact = reactionCompactLayout();
            graphics.method_51433(field_22793, "Mode", left, top + 18, MUTED, false);
            graphics.method_51433(field_22793, "Seconds", compact ? left : left + 174,
                    compact ? top + 70
                            : top + 18,
                                    MUTED, false);
            graphics.method_51433(field_22793, "Triggers", left, reactionListTop() - 34, MUTED, false);
            graphics.method_51433(field_22793, "Literal text to detect in incoming chat/game messages", left + 42, reactionListTop() - 16, MUTED, false);
            // Drawn 12 pixels below the action grid.
            graphics.method_51433(field_22793, reactionTriggers.size() + "/16 saved filters. Matching ignores case.",
                    left, reactionActionTop() + reactionActionGridHeight() + 12, MUTED, false);
        } else if (tab == Tab.ADMIN) {
            left = tabContentLeft(Tab.ADMIN);
            int right = tabContentRight(Tab.ADMIN);
            // A side column of facts sits 28 pixels right of the name box and is used when not
            // compact and at least 132 pixels fit; otherwise a single line goes 14 pixels under
            // the status.
            int sideLeft = left + Math.min(360, Math.max(1, right - left)) + 28;
            int adminLeft = left;
            boolean compact = adminCompactLayout();
            boolean owner = manager.activeTeamOwner();
            graphics.method_51433(field_22793, (owner ? "Owner controls for " : "Moderator view for ") + manager.configuredActiveTeamName(), adminLeft, top, MUTED, false);
            graphics.method_51433(field_22793, "Chat name", adminLeft, top + 18, MUTED, false);
            graphics.method_51433(field_22793, "New secret (leave empty to keep current)", adminLeft, top + 70,
                    MUTED, false);
            if (!compact && sideLeft + 132 <= right) {
                graphics.method_51433(field_22793, "Secret: " + (manager.activeTeamSecretSet() ? "set" : "missing"), sideLeft,
                        top + 18, MUTED, false);
                graphics.method_51433(field_22793, "Members: " + manager.activeTeamMemberCount(), sideLeft,
                        top + 36, MUTED, false);
                graphics.method_51433(field_22793, manager.activeTeamInvitesEnabled() ? "Member invites enabled" : "Owner-only invites",
                        sideLeft, top + 54, MUTED, false);
                graphics.method_51433(field_22793,
                        manager.activeTeamDiscordEmbedsEnabled() ? "Discord embeds enabled" : "Discord embeds disabled",
                                sideLeft, top + 72, MUTED, false);
            } else {
                graphics.method_51433(field_22793,
                        "Secret: " + (manager.activeTeamSecretSet() ? "set" : "missing") + " | Members: " + manager.activeTeamMemberCount(),
                                left, contentY(adminStatusRawTop()) + 14, MUTED, false);
            }
            int statusY = contentY(adminStatusRawTop());
            graphics.method_51433(field_22793, adminStatus, left, statusY,
                    this.adminLoading ? MUTED : (adminStatus.contains("failed") || adminStatus.contains("Save failed") ? WARNING : MUTED),
                            false);
            int inviteLabelTop = contentY(adminInviteActionsRawTop()) - 22;
            graphics.method_51433(field_22793, "Active invites", adminLeft, inviteLabelTop, MUTED, false);
            // Invite and moderation statuses start 120 and 130 pixels right of their headings so
            // they do not overlap them.
            graphics.method_51433(field_22793, adminInviteStatus, adminLeft + 120, inviteLabelTop,
                    adminInvitesLoading ? MUTED : (adminInviteStatus.contains("failed") || adminInviteStatus.contains("Delete failed") ? WARNING : MUTED),
                            false);
            int memberLabelTop = contentY(adminMemberActionsRawTop()) - 22;
            graphics.method_51433(field_22793, owner ? "Members and bans" : "Members", adminLeft, memberLabelTop, MUTED, false);
            graphics.method_51433(field_22793, adminModerationStatus, adminLeft + 130, memberLabelTop,
                    adminModerationLoading ? MUTED : (adminModerationStatus.contains("failed") ? WARNING : MUTED), false);
            graphics.method_51433(field_22793, "Banned users", adminLeft, adminBanListTop() - 22, MUTED, false);
            graphics.method_51433(field_22793, "Audit log", adminLeft, adminAuditListTop() - 22, MUTED, false);
        }
    }

    /**
     * Two section boxes: the fields, from 42 pixels above the first box, and the action block from
     * 30 above the toggles down to the Save row plus padding.
     */
    private void renderGeneralPanel(class_332 graphics) {
        int left = panelLeft() + outerPadding();
        int right = contentRight(Tab.GENERAL);
        int top = contentY(contentRawTop()) - 42;
        int actionTop = contentY(generalActionRawTop());
        int actionsBottom = contentY(generalSaveRawTop() + generalSaveGridHeightRaw()) + sectionPadding();
        drawSectionBox(graphics, left, top, right, actionTop - 30 - SECTION_GAP);
        drawSectionBox(graphics, left, actionTop - 30, right, actionsBottom);
    }

    /**
     * Box edges start 30 pixels above each control row to include the label drawn 22 above it.
     */
    private void renderTeamsContainers(class_332 graphics) {
        int left = panelLeft() + outerPadding();
        int right = contentRight(Tab.TEAMS);
        int controlsTop = controlsRawTop();
        // Uses the same column arguments as the Teams buttons in rebuildPrivateChatWidgets, so the
        // box fits them.
        int controlsHeight = buttonGridHeight(2, buttonColumns(tabContentWidth(Tab.TEAMS), 132, 2));
        drawSectionBox(graphics, left, controlsTop - 30, right,
                controlsTop + controlsHeight + sectionPadding());
        drawSectionBox(graphics, left, teamsListTop() - 30, right, panelBottom() - outerPadding());
    }

    private void renderHistoryContainers(class_332 graphics) {
        int left = panelLeft() + outerPadding();
        int right = contentRight(Tab.HISTORY);
        int controlsTop = controlsRawTop();
        int actionColumns = buttonColumnsForLabels(tabContentWidth(Tab.HISTORY), 82, 3, "Refresh", "Prev", "Next");
        // The controls box reaches at least down to the list box minus the section gap, so it also
        // covers the search box and filters.
        int controlsBottom = historyListTop() - 30 - SECTION_GAP;
        drawSectionBox(graphics,
                left,
                controlsTop - 30,
                right,
                Math.max(controlsTop + buttonGridHeight(3, actionColumns) + sectionPadding(), controlsBottom));
        drawSectionBox(graphics, left, historyListTop() - 30, right, panelBottom() - outerPadding());
    }

    private void renderReactionGuardContainers(class_332 graphics) {
        int left = panelLeft() + outerPadding();
        int right = contentRight(Tab.GUARD);
        int top = contentY(contentRawTop());
        int actionTop = reactionActionTop();
        // Three boxes for the Guard tab: mode and seconds, the trigger list, and the actions.
        drawSectionBox(graphics, left, top - 42, right, reactionListTop() - 42);
        drawSectionBox(graphics, left, reactionListTop() - 42, right, actionTop - 30 - SECTION_GAP);
        drawSectionBox(graphics, left, actionTop - 30, right,
                actionTop + reactionActionGridHeight() + sectionPadding());
    }

    private void renderAdminContainers(class_332 graphics) {
        int left = panelLeft() + outerPadding();
        int right = contentRight(Tab.ADMIN);
        int top = contentY(contentRawTop()) - 42;
        int inviteTop = contentY(adminInviteActionsRawTop());
        // Each admin box ends after its visible rows plus padding, using the same row counts as
        // the list renders.
        int inviteBottom = adminInviteListTop() + adminVisibleInviteRows() * ROW_HEIGHT + sectionPadding();
        int memberTop = contentY(adminMemberActionsRawTop());
        drawSectionBox(graphics, left, top, right, inviteTop - 30);
        drawSectionBox(graphics, left, inviteTop - 30, right, inviteBottom);
        int memberBottom = adminMemberListTop() + adminVisibleMemberRows() * ROW_HEIGHT + sectionPadding();
        drawSectionBox(graphics, left, memberTop - 30, right, memberBottom);
        int banBottom = adminBanListTop() + adminVisibleBanRows() * ROW_HEIGHT + sectionPadding();
        drawSectionBox(graphics, left, adminBanListTop() - 30, right, banBottom);
        int auditBottom = adminAuditListTop() + adminVisibleAuditRows() * ROW_HEIGHT + sectionPadding();
        drawSectionBox(graphics, left, adminAuditListTop() - 30, right, auditBottom);
    }

    /**
     * Pixel-scrolled list: with 5 teams the content is 190 pixels, so a 120 pixel list allows
     * scrolling to 70.
     */
    private void renderTeams(class_332 graphics, int mouseX, int mouseY) {
        renderTeamsContainers(graphics);
        List<PrivateChatClientManager.TeamSummary> teams = manager.configuredTeams();
        int listLeft = tabContentLeft(Tab.TEAMS);
        int listTop = teamsListTop();
        int listRight = tabContentRight(Tab.TEAMS);
        int listBottom = panelBottom() - outerPadding() - sectionPadding();
        int contentHeight = Math.max(0, teams.size() * ROW_HEIGHT);
        int maxScroll = Math.max(0, contentHeight - (listBottom - listTop));
        // The scroll is clamped here rather than in the wheel handler, which changes teamScroll
        // without limits.
        teamScroll = clamp(teamScroll, 0, maxScroll);
        graphics.method_25294(listLeft, listTop, listRight, listBottom, -2012211684);
        graphics.method_44379(listLeft, listTop, listRight, listBottom);
        for (int index = 0; index < teams.size(); index++) {
            PrivateChatClientManager.TeamSummary team = teams.get(index);
            int rowTop = listTop + index * ROW_HEIGHT - teamScroll;
            int rowBottom = rowTop + ROW_HEIGHT - 6;
            // Skip rows scrolled fully outside the list area
            if (rowBottom < listTop || rowTop > listBottom) {
                continue;
            }
            boolean hovered = mouseX >= listLeft && mouseX <= listRight && mouseY >= rowTop && mouseY <= rowBottom;
            graphics.method_25294(
                    listLeft + 4,
                    rowTop,
                    listRight - 4,
                    rowBottom,
                    team.active() ? ROW_ACTIVE_COLOR : hovered ? -1440468675 : ROW_COLOR);
            int color = Integer.parseInt(team.color().substring(1), 16) | 0xff000000;
            graphics.method_25294(listLeft + 14, rowTop + 8, listLeft + 26, rowTop + 20, color);
            String displayName = PrivateChatTextFormatter.stripCodes(team.displayName());
            graphics.method_51433(field_22793, displayName, listLeft + 38, rowTop + 6, team.configured() ? TEXT : WARNING, false);
            // Second line reads active or saved, "owner" when owned, and whether members may
            // invite.
            String state = (team.active() ? "active" : "saved") + (team.owner() ? " owner" : "") + " - "
                    + (team.invitesEnabled() ? "invites on" : "owner invites");
            graphics.method_51433(field_22793, state, listLeft + 38, rowTop + 20, MUTED, false);
            // Nothing is shown for zero unread messages.
            String unread = team.unreadCount() <= 0 ? "" : team.unreadCount() + " unread";
            graphics.method_51433(field_22793, unread, listRight - 112, rowTop + 6, WARNING, false);
            graphics.method_51433(field_22793, "members " + team.memberCount(), listRight - 112, rowTop + 20, MUTED, false);
        }
        graphics.method_44380();
        if (teams.isEmpty()) {
            // Drawn after the clip ends, centred on the screen rather than the list.
            graphics.method_25300(field_22793, "No saved chats.", field_22789 / 2, listTop + 30, MUTED);
        }
    }

    private void renderHistoryPanel(class_332 graphics, int mouseX, int mouseY) {
        renderHistoryContainers(graphics);
        int listLeft = tabContentLeft(Tab.HISTORY);
        int listTop = historyListTop();
        int listRight = tabContentRight(Tab.HISTORY);
        int listBottom = panelBottom() - outerPadding() - sectionPadding();
        // Text width leaves 4 pixels on the left and 24 on the right for the delete button;
        // historyDeleteEntryAt and the hover helpers compute the same width as right - left - 28.
        int textWidth = Math.max(1, listRight - listLeft - 4 - 24);
        List<HistoryRenderEntry> entries = historyRenderEntries(textWidth);
        // 14 pixels of top padding are added, matching the start y below.
        int contentHeight = historyRenderHeight(entries) + 14;
        int maxScroll = Math.max(0, contentHeight - (listBottom - listTop));
        historyScroll = clamp(historyScroll, 0, maxScroll);
        graphics.method_25294(listLeft, listTop, listRight, listBottom, -2012211684);
        graphics.method_44379(listLeft, listTop, listRight, listBottom);
        int y = listTop + 14 - historyScroll;
        if (!historyStatus.isBlank()) {
            // Any non-blank status replaces the whole list, in the muted colour while loading and
            // the warning colour otherwise.
            graphics.method_51433(field_22793, historyStatus, listLeft + 4 + 10, y, historyLoading ? MUTED : WARNING, false);
        } else {
            boolean canDelete = manager.canDeleteHistoryMessagesForScreen();
            for (HistoryRenderEntry entry : entries) {
                int entryTop = y;
                // The delete button is drawn only when deleting is allowed, the entry has a
                // positive ID and its row overlaps the list.
                if (canDelete && entry.entry().messageId() > 0L && entryTop + 13 > listTop && entryTop < listBottom) {
                    int buttonX = historyDeleteButtonX(listRight);
                    int buttonY = entryTop - 3;
                    boolean hover = mouseX >= buttonX && mouseX <= buttonX + HISTORY_DELETE_BUTTON_WIDTH && mouseY >= buttonY && mouseY <= buttonY + HISTORY_DELETE_BUTTON_HEIGHT;
                    drawHistoryDeleteButton(graphics, buttonX, buttonY, hover, deletingHistoryMessageId == entry.entry().messageId());
                }
                for (class_5481 line : entry.lines()) {
                    if (y > listTop - 12 && y < listBottom) {
                        graphics.method_51430(field_22793, line, listLeft + 4 + 10, y, TEXT, false);
                    }
                    // Each wrapped line takes 13 pixels and each entry another 13 below it;
                    // historyRenderHeight and historyDeleteEntryAt step the same way.
                    y += 13;
                }
                y += 13;
            }
        }
        graphics.method_44380();
    }

    /**
     * The button sits 28 pixels inside the list's right edge.
     */
    private int historyDeleteButtonX(int listRight) {
        return listRight - 4 - 24;
    }

    // Draws a small 14x14 trash-can button
    private void drawHistoryDeleteButton(
            class_332 graphics,
            int x,
            int y,
            boolean hover,
            boolean busy) {
        // The busy fill wins over the hover fill, and the border is highlighted in either case.
        int fill = busy ? -1436930771 : hover ? -866507740 : -2010105276;
        int border = hover || busy ? -38037 : -1435798400;
        graphics.method_25294(x, y, x + 14, y + 14, fill);
        graphics.method_25294(x, y, x + 14, y + 1, border);
        graphics.method_25294(x, y + 13, x + 14, y + 14, border);
        graphics.method_25294(x, y, x + 1, y + 14, border);
        graphics.method_25294(x + 13, y, x + 14, y + 14, border);
        graphics.method_25294(x + 4, y + 4, x + 10, y + 5, TEXT);
        graphics.method_25294(x + 5, y + 3, x + 9, y + 4, TEXT);
        graphics.method_25294(x + 5, y + 6, x + 10, y + 11, TEXT);
        graphics.method_25294(x + 6, y + 7, x + 7, y + 10, fill);
        graphics.method_25294(x + 8, y + 7, x + 9, y + 10, fill);
    }

    /**
     * Pitch of RGB stop rows, used by the builder, the list render, the wheel hit area and the
     * layout helpers.
     */
    private static final int SECTION_ROW_HEIGHT = 28;

    /**
     * Extra height added to the preview's wrapped text so the last line is not cut off at the
     * maximum scroll.
     */
    private static final int RGB_PREVIEW_TEXT_HEIGHT = 6;

    private static final int HISTORY_DELETE_BUTTON_WIDTH = 14;

    private static final int HISTORY_DELETE_BUTTON_HEIGHT = 14;

    /**
     * Upper bound for the picker width.
     */
    private static final int RGB_PICKER_WIDTH = 260;

    private static final int RGB_PICKER_PADDING = 10;

    /**
     * Side of the colour swatch in the picker's top left; sliders start below and right of it.
     */
    private static final int RGB_PICKER_SWATCH_SIZE = 30;

    /**
     * Vertical pitch of the three slider rows.
     */
    private static final int RGB_PICKER_SLIDER_ROW_HEIGHT = 23;

    /**
     * Side of the close button square.
     */
    private static final int RGB_PICKER_CLOSE_SIZE = 14;

    private boolean rgbColorPickerOpen() {
        // Open only on the RGB tab with a stop index that still exists.
        return this.tab == Tab.RGB && this.rgbColorPickerStop >= 0 && this.rgbColorPickerStop < this.rgbStops.size();
    }

    /**
     * An invalid index closes the picker; otherwise the stop is selected and its colour is written
     * back through setRgbStopColor, so the box shows the rgbHex form of the colour.
     */
    private void openRgbColorPicker(int stopIndex) {
        if (stopIndex < 0 || stopIndex >= this.rgbStops.size()) {
            this.closeRgbColorPicker();
            return;
        }

        int color = this.rgbColorPickerColor(stopIndex);
        this.selectedRgbStop = stopIndex;
        this.rgbColorPickerStop = stopIndex;
        this.rgbColorPickerDragChannel = -1;
        this.setRgbStopColor(stopIndex, color);
    }

    private void closeRgbColorPicker() {
        this.rgbColorPickerStop = -1;
        this.rgbColorPickerDragChannel = -1;
    }

    /**
     * Returns null when the stop's row is scrolled out, which also hides and disables that stop's
     * picker.
     */
    private RgbStopBox rgbStopBox(int stopIndex) {
        for (RgbStopBox box : this.rgbStopBoxes) {
            if (box.index() == stopIndex) {
                return box;
            }
        }
        return null;
    }

    /**
     * Prefers the live box text, then the stored text, then white; returns a 24-bit value, and any
     * parse failure gives white.
     */
    private int rgbColorPickerColor(int stopIndex) {
        if (stopIndex < 0 || stopIndex >= this.rgbStops.size()) {
            return 0xFFFFFF;
        }

        RgbStopState stop = this.rgbStops.get(stopIndex);
        String color = PrivateChatGradientGenerator.normalizeHexColor(
                this.rgbStopColor(stopIndex, stop),
                PrivateChatGradientGenerator.normalizeHexColor(stop.color, "#ffffff")
        );
        try {
            return Integer.parseInt(color.substring(1), 16) & 0x00FFFFFF;
        } catch (RuntimeException exception) {
            return 0xFFFFFF;
        }
    }

    /**
     * Updates both the stored stop and, when its row is built, the box, so captures and renders
     * agree.
     */
    private void setRgbStopColor(int stopIndex, int color) {
        if (stopIndex < 0 || stopIndex >= this.rgbStops.size()) {
            return;
        }
        String hex = this.rgbHex(color);
        this.rgbStops.get(stopIndex).color = hex;
        for (RgbStopBox box : this.rgbStopBoxes) {
            if (box.index() == stopIndex) {
                box.colorBox().method_1852(hex);
                break;
            }
        }
    }

    /**
     * Masks each byte, so bits above 24 are ignored; 0x12AB34 gives "#12ab34".
     */
    private String rgbHex(int color) {
        return String.format(Locale.ROOT, "#%02x%02x%02x", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }

    /**
     * Available width is at least 160 and the result is clamped to min(210, available)..260:
     * content 400 wide gives 260, content 180 wide gives 164.
     */
    private int rgbColorPickerWidth() {
        int available = Math.max(160, this.rgbFullContentRight() - this.rgbFullContentLeft() - 16);
        return this.clamp(available, Math.min(RGB_PICKER_MIN_WIDTH, available), RGB_PICKER_WIDTH);
    }

    /**
     * Compact layout opens under the stop list; otherwise just right of the list but not past the
     * options column, then clamped so the picker stays inside the full content width.
     */
    private int rgbColorPickerLeft(RgbStopBox box, int pickerWidth) {
        int desiredLeft = this.rgbCompactLayout()
                ? this.rgbStopListContentLeft() + 4
                : Math.min(this.rgbStopListContentLeft() + this.rgbStopListContentWidth() + 8, this.rgbOptionsContentLeft());
        int minLeft = this.rgbFullContentLeft() + 4;
        int maxLeft = Math.max(minLeft, this.rgbFullContentRight() - pickerWidth - 4);
        return this.clamp(desiredLeft, minLeft, maxLeft);
    }

    /**
     * Prefers 24 pixels under the color box, kept above the action row when that fits in the
     * viewport, flipped above the box when it would pass the viewport bottom, and finally clamped
     * into the viewport.
     */
    private int rgbColorPickerTop(RgbStopBox box) {
        int minTop = this.contentViewportTop() + 4;
        int maxTop = Math.max(minTop, this.contentViewportBottom() - RGB_PICKER_HEIGHT - 4);
        int top = box.colorBox().method_46427() + 24;
        int actionLimit = this.rgbOutputActionTop() - RGB_PICKER_HEIGHT - 8;
        if (actionLimit >= minTop) {
            top = Math.min(top, actionLimit);
        }
        if (top + RGB_PICKER_HEIGHT > this.contentViewportBottom() - 4) {
            top = box.colorBox().method_46427() - RGB_PICKER_HEIGHT - 8;
        }
        return this.clamp(top, minTop, maxTop);
    }

    private int rgbColorPickerCloseLeft(int pickerLeft, int pickerWidth) {
        return pickerLeft + pickerWidth - RGB_PICKER_CLOSE_SIZE - 8;
    }

    /**
     * Rows start at top + 54 (10 padding, 30 swatch, 14 gap), 23 pixels apart, so blue's 18 pixel
     * row ends at top + 118 within the 132 pixel picker.
     */
    private int rgbColorPickerSliderTop(int pickerTop, int channel) {
        return pickerTop + RGB_PICKER_PADDING + RGB_PICKER_SWATCH_SIZE + 14 + channel * RGB_PICKER_SLIDER_ROW_HEIGHT;
    }

    /**
     * With a 260 pixel picker the track runs from left + 42 to left + 214, 172 pixels; the right
     * edge is kept at least one pixel past the left.
     */
    private int rgbColorPickerSliderLeft(int pickerLeft) {
        return pickerLeft + RGB_PICKER_PADDING + RGB_PICKER_SWATCH_SIZE + 2;
    }

    private int rgbColorPickerSliderRight(int pickerLeft, int pickerWidth) {
        return Math.max(this.rgbColorPickerSliderLeft(pickerLeft) + 1, pickerLeft + pickerWidth - 46);
    }

    /**
     * The hit box includes the one-pixel frame drawn around the picker.
     */
    private boolean mouseInRgbColorPicker(double mouseX, double mouseY) {
        if (!this.rgbColorPickerOpen()) {
            return false;
        }
        RgbStopBox box = this.rgbStopBox(this.rgbColorPickerStop);
        if (box == null || !box.colorBox().field_22764) {
            return false;
        }
        int pickerWidth = this.rgbColorPickerWidth();
        int left = this.rgbColorPickerLeft(box, pickerWidth);
        int top = this.rgbColorPickerTop(box);
        return this.mouseIn(mouseX, mouseY, left - 1, top - 1, left + pickerWidth + 1, top + RGB_PICKER_HEIGHT + 1);
    }

    private int rgbColorPickerSliderAt(double mouseX, double mouseY) {
        if (!this.rgbColorPickerOpen()) {
            return -1;
        }
        RgbStopBox box = this.rgbStopBox(this.rgbColorPickerStop);
        if (box == null || !box.colorBox().field_22764) {
            return -1;
        }
        int pickerWidth = this.rgbColorPickerWidth();
        int left = this.rgbColorPickerLeft(box, pickerWidth);
        int top = this.rgbColorPickerTop(box);
        return this.colorPickerSliderAt(left, top, pickerWidth, mouseX, mouseY);
    }

    /**
     * Each slider accepts clicks 8 pixels beyond either end of its track and over an 18 pixel tall
     * row, returning 0, 1 or 2, or -1 for none.
     */
    private int colorPickerSliderAt(int left, int top, int pickerWidth, double mouseX, double mouseY) {
        int trackLeft = this.rgbColorPickerSliderLeft(left);
        int trackRight = this.rgbColorPickerSliderRight(left, pickerWidth);
        for (int channel = 0; channel < 3; channel++) {
            int rowTop = this.rgbColorPickerSliderTop(top, channel);
            if (mouseX >= trackLeft - 8 && mouseX <= trackRight + 8 && mouseY >= rowTop && mouseY <= rowTop + 18) {
                return channel;
            }
        }
        return -1;
    }

    private boolean generalColorPickerOpen() {
        // Open only on the General tab with a target set.
        return this.tab == Tab.GENERAL && this.generalColorPickerTarget != null;
    }

    /**
     * A null target closes the picker; otherwise writing the current colour back through
     * setGeneralColor puts it in rgbHex form in the box and the field.
     */
    private void openGeneralColorPicker(GeneralColorTarget target) {
        if (target == null) {
            this.closeGeneralColorPicker();
            return;
        }

        this.generalColorPickerTarget = target;
        this.generalColorPickerDragChannel = -1;
        this.setGeneralColor(target, this.generalColorPickerColor(target));
    }

    private void closeGeneralColorPicker() {
        this.generalColorPickerTarget = null;
        this.generalColorPickerDragChannel = -1;
    }

    /**
     * Mirrors the layout of renderHistoryPanel: same list bounds, start y and 13 pixel steps, so
     * the clicked button maps to the drawn entry; it returns null while a status is shown.
     */
    private PrivateChatClientManager.HistoryScreenEntry historyDeleteEntryAt(double mouseX, double mouseY) {
        if (!this.manager.canDeleteHistoryMessagesForScreen() || !this.historyStatus.isBlank()) {
            return null;
        }

        int left = this.tabContentLeft(Tab.HISTORY);
        int top = this.historyListTop();
        int right = this.tabContentRight(Tab.HISTORY);
        int bottom = this.panelBottom() - this.outerPadding() - this.sectionPadding();
        if (mouseX < left || mouseX > right || mouseY < top || mouseY > bottom) {
            return null;
        }

        int textWidth = Math.max(1, right - left - 28);
        List<HistoryRenderEntry> entries = this.historyRenderEntries(textWidth);
        int y = top + 14 - this.historyScroll;
        int buttonX = this.historyDeleteButtonX(right);
        for (HistoryRenderEntry entry : entries) {
            int entryTop = y;
            int buttonY = entryTop - 3;
            if (entry.entry().messageId() > 0L
                    && mouseX >= buttonX
                    && mouseX <= buttonX + HISTORY_DELETE_BUTTON_WIDTH
                    && mouseY >= buttonY
                    && mouseY <= buttonY + HISTORY_DELETE_BUTTON_HEIGHT) {
                return entry.entry();
            }

            // Steps at least one line per entry, as historyRenderHeight does.
            y += Math.max(1, entry.lines().size()) * 13 + 13;
        }

        return null;
    }

    /**
     * Regenerates the output every frame from the current boxes; blank output shows a grey hint in
     * its place.
     */
    private void renderRgbPanel(class_332 context) {
        this.renderRgbContainers(context);
        this.renderRgbStopList(context);

        int left = this.rgbFullContentLeft();
        int top = this.rgbPreviewTop();
        int right = this.rgbFullContentRight();
        int bottom = top + this.rgbPreviewHeight();
        int textWidth = Math.max(1, right - left - 28);
        String output = this.rgbOutput();
        String plain = PrivateChatTextFormatter.stripCodes(output);
        class_2561 preview = output.isBlank()
                ? class_2561.method_43470("Type text above to preview the formatted result.").method_27692(class_124.field_1063)
                : PrivateChatTextFormatter.parse(output, PrivateChatTextFormatter.style(class_124.field_1068));
        List<class_5481> lines = this.field_22793.method_1728(preview, textWidth);
        int bodyTop = top + 20;
        int bodyBottom = Math.max(bodyTop + 1, bottom - 6);
        // Three wrapped lines give 45 pixels, under the 50 pixel body of a 76 pixel preview, so no
        // scrolling is needed.
        int contentHeight = lines.size() * 13 + RGB_PREVIEW_TEXT_HEIGHT;
        int maxScroll = Math.max(0, contentHeight - (bodyBottom - bodyTop));
        this.rgbPreviewScroll = this.clamp(this.rgbPreviewScroll, 0, maxScroll);

        context.method_25294(left, top, right, bottom, -2012211684);
        // Shows plain character count against 256 and the full formatted length.
        context.method_51433(this.field_22793, "Preview - " + plain.length() + "/256 chars, " + output.length() + " output", left + 10, top + 6, MUTED, false);
        context.method_25294(left + 8, bodyTop - 2, right - 8, bodyTop - 1, PANEL_BORDER);
        context.method_44379(left, bodyTop, right, bodyBottom);
        int y = bodyTop + 3 - this.rgbPreviewScroll;
        for (class_5481 line : lines) {
            if (y > bodyTop - 12 && y < bodyBottom) {
                context.method_51430(this.field_22793, line, left + 14, y, TEXT, false);
            }
            y += 13;
        }
        context.method_44380();
    }

    /**
     * Compact layout stacks a stop box and an options box; otherwise two halves share one bottom
     * and drop the border where they meet through the edge flags.
     */
    private void renderRgbContainers(class_332 context) {
        int left = this.panelLeft() + this.outerPadding();
        int right = this.contentRight(Tab.RGB);
        int listTop = this.rgbStopListTop();
        int optionsLeft = this.rgbOptionsLeft();
        int bottomPadding = this.rgbSectionPadding();
        int sideTop = listTop - 42;
        // Bottoms are computed from raw values and shifted by contentY, so they scroll with the
        // content.
        int stopBottom = this.contentY(this.rgbStopListRawTop() + this.rgbVisibleStopRows() * SECTION_ROW_HEIGHT) + bottomPadding;
        int styleBottom = this.contentY(this.rgbStyleRawTop() + this.rgbStyleBlockHeightRaw()) + bottomPadding;
        int sideBottom = this.contentY(this.rgbSideContainersBottomRaw()) + bottomPadding;
        if (this.rgbCompactLayout()) {
            this.drawSectionBox(context, left, sideTop, right, stopBottom);
            this.drawSectionBox(context, optionsLeft, this.rgbOptionsTop() - 42, right, styleBottom);
        } else {
            this.drawSectionBox(context, left, sideTop, left + this.rgbStopListWidth(), sideBottom, true, false);
            this.drawSectionBox(context, optionsLeft, sideTop, right, sideBottom, false, true);
        }

        int actionsTop = this.rgbOutputActionTop();
        this.drawSectionBox(context, left, actionsTop - 30, right, actionsTop + this.rgbOutputActionGridHeightRaw() + bottomPadding);

        int presetTop = this.rgbPresetTop();
        this.drawSectionBox(context, left, presetTop - 30, right, presetTop + this.rgbPresetGridHeightRaw() + bottomPadding);

        int templateTop = this.rgbTemplateTop();
        this.drawSectionBox(context, left, templateTop - 30, right, templateTop + this.rgbTemplateBlockHeightRaw() + bottomPadding);
    }

    private void drawSectionBox(class_332 context, int left, int top, int right, int bottom) {
        this.drawSectionBox(context, left, top, right, bottom, true, true);
    }

    private void drawSectionBox(class_332 context, int left, int top, int right, int bottom, boolean leftBorder, boolean rightBorder) {
        // Empty or inverted boxes are skipped, which happens when layout squeezes a section to
        // nothing.
        if (bottom <= top || right <= left) {
            return;
        }
        context.method_25294(left, top, right, bottom, 856692252);
        context.method_25294(left, top, right, top + 1, -1440336830);
        context.method_25294(left, bottom - 1, right, bottom, -2144979902);
        if (leftBorder) {
            context.method_25294(left, top, left + 1, bottom, -2144979902);
        }
        if (rightBorder) {
            context.method_25294(right - 1, top, right, bottom, -2144979902);
        }
    }

    /**
     * Row backgrounds and swatches are drawn only for built rows, taken from rgbStopBoxes; the
     * selected stop uses the active row colour.
     */
    private void renderRgbStopList(class_332 context) {
        int left = this.rgbStopListContentLeft();
        int width = this.rgbStopListContentWidth();
        int top = this.rgbStopListTop();
        int bottom = top + this.rgbVisibleStopRows() * SECTION_ROW_HEIGHT;
        context.method_25294(left, top, left + width, bottom, 1880102428);
        for (RgbStopBox box : this.rgbStopBoxes) {
            RgbStopState stop = this.rgbStops.get(box.index());
            int y = box.colorBox().method_46427();
            int rowBottom = y + 22;
            context.method_25294(left + 4, y - 1, left + width - 4, rowBottom, box.index() == this.selectedRgbStop ? ROW_ACTIVE_COLOR : ROW_COLOR);
            // The swatch shows the live box text, falling back to the stored text and then white;
            // a blank result draws no swatch.
            String color = PrivateChatGradientGenerator.normalizeHexColor(
                    box.colorBox().method_1882(),
                    PrivateChatGradientGenerator.normalizeHexColor(stop.color, "#ffffff")
            );
            if (!color.isBlank()) {
                int argb = Integer.parseInt(color.substring(1), 16) | 0xFF000000;
                context.method_25294(left + 10, y + 4, left + 26, y + 18, argb);
            }
        }
        if (this.rgbStops.size() > this.rgbVisibleStopRows()) {
            // Shown only when stops overflow; with 8 stops, 5 rows and scroll 3 it reads "4-8 /
            // 8", right-aligned but never left of left + 92 so it clears the heading.
            String label = (this.rgbStopScroll + 1) + "-" + Math.min(this.rgbStops.size(), this.rgbStopScroll + this.rgbVisibleStopRows()) + " / " + this.rgbStops.size();
            int labelX = Math.max(left + 92, left + width - this.field_22793.method_1727(label));
            context.method_51433(this.field_22793, label, labelX, top - 34, MUTED, false);
        }
    }

    /**
     * Uses the same width, left and top helpers as the click handlers, so the drawn picker and its
     * hit areas match.
     */
    private void renderRgbColorPickerOverlay(class_332 context, int mouseX, int mouseY) {
        if (!this.rgbColorPickerOpen()) {
            return;
        }

        RgbStopBox box = this.rgbStopBox(this.rgbColorPickerStop);
        if (box == null || !box.colorBox().field_22764) {
            return;
        }

        int pickerWidth = this.rgbColorPickerWidth();
        int left = this.rgbColorPickerLeft(box, pickerWidth);
        int top = this.rgbColorPickerTop(box);
        int right = left + pickerWidth;
        int bottom = top + RGB_PICKER_HEIGHT;
        // The colour is read from the box each frame, so the swatch and sliders follow typing as
        // well as dragging.
        int color = this.rgbColorPickerColor(this.rgbColorPickerStop);
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        context.method_25294(left - 1, top - 1, right + 1, bottom + 1, PANEL_BORDER);
        context.method_25294(left, top, right, bottom, -267381220);
        context.method_25294(left, top, right, top + 1, -11705224);
        context.method_25294(left, bottom - 1, right, bottom, PANEL_BORDER);

        int swatchLeft = left + RGB_PICKER_PADDING;
        int swatchTop = top + RGB_PICKER_PADDING;
        context.method_25294(swatchLeft, swatchTop, swatchLeft + RGB_PICKER_SWATCH_SIZE, swatchTop + RGB_PICKER_SWATCH_SIZE, PANEL_BORDER);
        context.method_25294(swatchLeft + 2, swatchTop + 2, swatchLeft + RGB_PICKER_SWATCH_SIZE - 2, swatchTop + RGB_PICKER_SWATCH_SIZE - 2, 0xFF000000 | color);
        context.method_51433(this.field_22793, "Stop " + (this.rgbColorPickerStop + 1), swatchLeft + RGB_PICKER_SWATCH_SIZE + 8, top + RGB_PICKER_PADDING, TEXT, false);
        context.method_51433(this.field_22793, this.rgbHex(color), swatchLeft + RGB_PICKER_SWATCH_SIZE + 8, top + RGB_PICKER_PADDING + 14, MUTED, false);

        int closeLeft = this.rgbColorPickerCloseLeft(left, pickerWidth);
        int closeTop = top + RGB_PICKER_PADDING - 2;
        boolean closeHover = this.mouseIn(mouseX, mouseY, closeLeft, closeTop, closeLeft + RGB_PICKER_CLOSE_SIZE, closeTop + RGB_PICKER_CLOSE_SIZE);
        context.method_25294(closeLeft, closeTop, closeLeft + RGB_PICKER_CLOSE_SIZE, closeTop + RGB_PICKER_CLOSE_SIZE, closeHover ? -1436933084 : -2010105276);
        context.method_25300(this.field_22793, "x", closeLeft + RGB_PICKER_CLOSE_SIZE / 2, closeTop + 3, closeHover ? WARNING : MUTED);

        this.renderRgbSlider(context, left, top, pickerWidth, 0, red, "R", -43691);
        this.renderRgbSlider(context, left, top, pickerWidth, 1, green, "G", -11149961);
        this.renderRgbSlider(context, left, top, pickerWidth, 2, blue, "B", -10048769);
    }

    /**
     * Same drawing as the stop picker, anchored to the swatch rectangle recorded this frame; when
     * the swatch was not drawn, for example after scrolling it out, nothing appears.
     */
    private void renderGeneralColorPickerOverlay(class_332 context, int mouseX, int mouseY) {
        if (!this.generalColorPickerOpen()) {
            return;
        }

        GeneralColorSwatch swatch = this.generalColorSwatch(this.generalColorPickerTarget);
        if (swatch == null) {
            return;
        }

        int pickerWidth = this.generalColorPickerWidth();
        int left = this.generalColorPickerLeft(swatch, pickerWidth);
        int top = this.generalColorPickerTop(swatch);
        int right = left + pickerWidth;
        int bottom = top + RGB_PICKER_HEIGHT;
        int color = this.generalColorPickerColor(this.generalColorPickerTarget);
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        context.method_25294(left - 1, top - 1, right + 1, bottom + 1, PANEL_BORDER);
        context.method_25294(left, top, right, bottom, -267381220);
        context.method_25294(left, top, right, top + 1, -11705224);
        context.method_25294(left, bottom - 1, right, bottom, PANEL_BORDER);

        int swatchLeft = left + RGB_PICKER_PADDING;
        int swatchTop = top + RGB_PICKER_PADDING;
        context.method_25294(swatchLeft, swatchTop, swatchLeft + RGB_PICKER_SWATCH_SIZE, swatchTop + RGB_PICKER_SWATCH_SIZE, PANEL_BORDER);
        context.method_25294(swatchLeft + 2, swatchTop + 2, swatchLeft + RGB_PICKER_SWATCH_SIZE - 2, swatchTop + RGB_PICKER_SWATCH_SIZE - 2, 0xFF000000 | color);
        context.method_51433(this.field_22793, this.generalColorPickerTarget.label, swatchLeft + RGB_PICKER_SWATCH_SIZE + 8, top + RGB_PICKER_PADDING, TEXT, false);
        context.method_51433(this.field_22793, this.rgbHex(color), swatchLeft + RGB_PICKER_SWATCH_SIZE + 8, top + RGB_PICKER_PADDING + 14, MUTED, false);

        int closeLeft = this.rgbColorPickerCloseLeft(left, pickerWidth);
        int closeTop = top + RGB_PICKER_PADDING - 2;
        boolean closeHover = this.mouseIn(mouseX, mouseY, closeLeft, closeTop, closeLeft + RGB_PICKER_CLOSE_SIZE, closeTop + RGB_PICKER_CLOSE_SIZE);
        context.method_25294(closeLeft, closeTop, closeLeft + RGB_PICKER_CLOSE_SIZE, closeTop + RGB_PICKER_CLOSE_SIZE, closeHover ? -1436933084 : -2010105276);
        context.method_25300(this.field_22793, "x", closeLeft + RGB_PICKER_CLOSE_SIZE / 2, closeTop + 3, closeHover ? WARNING : MUTED);

        this.renderRgbSlider(context, left, top, pickerWidth, 0, red, "R", -43691);
        this.renderRgbSlider(context, left, top, pickerWidth, 1, green, "G", -11149961);
        this.renderRgbSlider(context, left, top, pickerWidth, 2, blue, "B", -10048769);
    }

    /**
     * The knob sits at trackLeft + value * width / 255: value 128 on a 172 pixel track lands 86
     * pixels in; the part left of the knob is filled with the channel's accent colour.
     */
    private void renderRgbSlider(class_332 context, int pickerLeft, int pickerTop, int pickerWidth, int channel, int value, String label, int accent) {
        int rowTop = this.rgbColorPickerSliderTop(pickerTop, channel);
        int trackLeft = this.rgbColorPickerSliderLeft(pickerLeft);
        int trackRight = this.rgbColorPickerSliderRight(pickerLeft, pickerWidth);
        int trackY = rowTop + 8;
        int knobX = trackLeft + value * Math.max(1, trackRight - trackLeft) / 255;
        context.method_51433(this.field_22793, label, pickerLeft + RGB_PICKER_PADDING + 2, rowTop + 3, MUTED, false);
        context.method_25294(trackLeft, trackY, trackRight, trackY + 4, -13945278);
        context.method_25294(trackLeft, trackY, knobX, trackY + 4, accent);
        context.method_25294(knobX - 2, trackY - 4, knobX + 3, trackY + 8, TEXT);
        context.method_51433(this.field_22793, Integer.toString(value), pickerLeft + pickerWidth - 34, rowTop + 3, MUTED, false);
    }

    /**
     * Returns the swatch recorded for the target this frame, or null when it was not drawn.
     */
    private GeneralColorSwatch generalColorSwatch(GeneralColorTarget target) {
        for (GeneralColorSwatch swatch : generalColorSwatches) {
            if (swatch.target() == target) {
                return swatch;
            }
        }
        return null;
    }

    /**
     * Returns the first recorded swatch under the mouse.
     */
    private GeneralColorSwatch generalColorSwatchAt(double mouseX, double mouseY) {
        for (GeneralColorSwatch swatch : generalColorSwatches) {
            if (mouseIn(mouseX, mouseY, swatch.x(), swatch.y(), swatch.x() + swatch.width(), swatch.y() + swatch.height())) {
                return swatch;
            }
        }
        return null;
    }

    /**
     * Prefers the box text, then the stored value, then white; returns a 24-bit value and white on
     * any parse failure.
     */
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

    /**
     * Writes both the plain field and the box, so neither a rebuild nor a Save loses the picked
     * colour.
     */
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

    /**
     * Each target maps to one plain field; generalColorFallback and generalColorBox use the same
     * mapping.
     */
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

    /**
     * Same sizing rule as the stop picker, measured on the General tab's content width.
     */
    private int generalColorPickerWidth() {
        int available = Math.max(160, tabContentRight(Tab.GENERAL) - tabContentLeft(Tab.GENERAL) - 16);
        return clamp(available, Math.min(RGB_PICKER_MIN_WIDTH, available), RGB_PICKER_WIDTH);
    }

    private int generalColorPickerLeft(GeneralColorSwatch swatch, int pickerWidth) {
        int minLeft = tabContentLeft(Tab.GENERAL) + 4;
        int maxLeft = Math.max(minLeft, tabContentRight(Tab.GENERAL) - pickerWidth - 4);
        // Starts 12 pixels left of the swatch, clamped so the picker stays inside the content
        // width.
        return clamp(swatch.x() - 12, minLeft, maxLeft);
    }

    private int generalColorPickerTop(GeneralColorSwatch swatch) {
        int minTop = contentViewportTop() + 4;
        int maxTop = Math.max(minTop, contentViewportBottom() - RGB_PICKER_HEIGHT - 4);
        int top = swatch.y() + swatch.height() + 8;
        // Open above the swatch when there is no room below it.
        if (top + RGB_PICKER_HEIGHT > contentViewportBottom() - 4) {
            top = swatch.y() - RGB_PICKER_HEIGHT - 8;
        }
        // The result is clamped into the viewport even after flipping.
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
        return mouseIn(mouseX, mouseY, left - 1, top - 1, left + pickerWidth + 1, top + RGB_PICKER_HEIGHT + 1);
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

    /**
     * Maps mouse x to 0..255 as round((mouseX - trackLeft) * 255 / trackWidth): 86 pixels into a
     * 172 pixel track gives 128; only the dragged channel changes.
     */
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

    /**
     * Same mapping as the General picker, applied to the open stop; nothing happens when its row
     * is not built or hidden.
     */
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

    /**
     * The 16 by 14 swatch at left + 10, y + 4 is hit-tested with a 2 pixel margin, 20 by 18 in
     * all.
     */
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

    /**
     * Order of checks: close button, slider (starts a drag), elsewhere inside the picker
     * (swallowed), another stop's swatch (let through so it can open), and anywhere else closes
     * the picker and consumes the click.
     */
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
        // The close hit area spans top + 8 to top + 22, the same square drawn at top +
        // RGB_PICKER_PADDING - 2.
        if (mouseIn(mouseX, mouseY, closeLeft, top + 8, closeLeft + RGB_PICKER_CLOSE_SIZE, top + 22)) {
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

    /**
     * Same order as the stop picker, with General swatches in place of stop swatches.
     */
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
        if (mouseIn(mouseX, mouseY, closeLeft, top + 8, closeLeft + RGB_PICKER_CLOSE_SIZE, top + 22)) {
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

    /**
     * Invites use row scrolling: visible rows are drawn from adminInviteScroll, clamped here to
     * size minus rows.
     */
    private void renderAdminPanel(class_332 graphics, int mouseX, int mouseY) {
        renderAdminContainers(graphics);

        int listLeft = tabContentLeft(Tab.ADMIN);
        int listTop = adminInviteListTop();
        int listRight = tabContentRight(Tab.ADMIN);
        int listBottom = listTop + adminVisibleInviteRows() * ROW_HEIGHT;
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
            int rowTop = listTop + row * ROW_HEIGHT;
            int rowBottom = rowTop + ROW_HEIGHT - 6;
            boolean selected = invite.code().equalsIgnoreCase(selectedInviteCode);
            boolean hovered = mouseX >= listLeft && mouseX <= listRight && mouseY >= rowTop && mouseY <= rowBottom;
            graphics.method_25294(listLeft + 4, rowTop, listRight - 4, rowBottom, selected ? ROW_ACTIVE_COLOR : hovered ? -1440468675 : ROW_COLOR);
            graphics.method_51433(field_22793, invite.code(), listLeft + 14, rowTop + 6, TEXT, false);
            // "1 use left" for one remaining use, "uses" otherwise.
            graphics.method_51433(field_22793, invite.usesRemaining() + " use" + (invite.usesRemaining() == 1 ? "" : "s") + " left", listLeft + 14, rowTop + 20, MUTED, false);
            graphics.method_51433(field_22793, expiresText(invite.expiresAt()), listRight - 150, rowTop + 6, WARNING, false);
            // Shows "by you" for the user's own invites, nothing for a blank creator, else the
            // first 8 characters of the creator ID.
            String creator = manager.inviteCreatedByMe(invite)
                    ? " by you"
                    : (invite.createdBy() == null || invite.createdBy().isBlank()) ? "" : " by " + shortMember(invite.createdBy());
            graphics.method_51433(field_22793, "created " + ageText(invite.createdAt()) + creator, listRight - 150, rowTop + 20, MUTED, false);
        }
        graphics.method_44380();
        if (adminInvites.isEmpty() && !adminInvitesLoading) {
            graphics.method_25300(field_22793, "No active invites.", field_22789 / 2, listTop + 32, MUTED);
        }

        renderAdminMembers(graphics, mouseX, mouseY);
        renderAdminBans(graphics, mouseX, mouseY);
        renderAdminAudit(graphics, mouseX, mouseY);
    }

    /**
     * Role text is Owner, Mod for the "moderator" role, else Member, each in its own colour.
     */
    private void renderAdminMembers(class_332 graphics, int mouseX, int mouseY) {
        int listLeft = tabContentLeft(Tab.ADMIN);
        int listTop = adminMemberListTop();
        int listRight = tabContentRight(Tab.ADMIN);
        int listBottom = listTop + adminVisibleMemberRows() * ROW_HEIGHT;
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
            int rowTop = listTop + row * ROW_HEIGHT;
            int rowBottom = rowTop + ROW_HEIGHT - 6;
            boolean selected = member.memberId().equalsIgnoreCase(selectedMemberId);
            boolean hovered = mouseX >= listLeft && mouseX <= listRight && mouseY >= rowTop && mouseY <= rowBottom;
            graphics.method_25294(listLeft + 4, rowTop, listRight - 4, rowBottom, selected ? ROW_ACTIVE_COLOR : hovered ? -1440468675 : ROW_COLOR);
            String role = member.owner() ? "Owner" : "moderator".equals(member.role()) ? "Mod" : "Member";
            graphics.method_51433(field_22793, role, listLeft + 14, rowTop + 6, member.owner() ? WARNING : "moderator".equals(member.role()) ? -10493243 : MUTED, false);
            graphics.method_51433(field_22793, member.displayName(), listLeft + 78, rowTop + 6, TEXT, false);
            graphics.method_51433(field_22793, manager.ageText(member.joinedAt()), listLeft + 78, rowTop + 20, MUTED, false);
            graphics.method_51433(field_22793, lastSeenText(member.lastSeen()), listRight - 120, rowTop + 20, MUTED, false);
        }
        graphics.method_44380();
        if (adminMembers.isEmpty() && !adminModerationLoading) {
            graphics.method_25300(field_22793, "No tracked members.", field_22789 / 2, listTop + 32, MUTED);
        }
    }

    private void renderAdminBans(class_332 graphics, int mouseX, int mouseY) {
        int listLeft = tabContentLeft(Tab.ADMIN);
        int listTop = adminBanListTop();
        int listRight = tabContentRight(Tab.ADMIN);
        int listBottom = listTop + adminVisibleBanRows() * ROW_HEIGHT;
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
            int rowTop = listTop + row * ROW_HEIGHT;
            int rowBottom = rowTop + ROW_HEIGHT - 6;
            // A blank display name falls back to the first 8 characters of the member ID.
            String name = ban.displayName().isBlank() ? shortMember(ban.memberId()) : PrivateChatTextFormatter.stripCodes(ban.displayName());
            boolean selected = ban.memberId().equalsIgnoreCase(selectedBanMemberId);
            boolean hovered = mouseX >= listLeft && mouseX <= listRight && mouseY >= rowTop && mouseY <= rowBottom;
            graphics.method_25294(listLeft + 4, rowTop, listRight - 4, rowBottom, selected ? ROW_ACTIVE_COLOR : hovered ? -1440468675 : ROW_COLOR);
            graphics.method_51433(field_22793, name, listLeft + 14, rowTop + 6, TEXT, false);
            // A blank reason reads "No reason".
            graphics.method_51433(field_22793, ban.reason().isBlank() ? "No reason" : ban.reason(), listLeft + 14, rowTop + 20, MUTED, false);
            graphics.method_51433(field_22793, manager.ageText(ban.bannedAt()), listRight - 120, rowTop + 6, WARNING, false);
        }
        graphics.method_44380();
        if (adminBans.isEmpty() && !adminModerationLoading) {
            graphics.method_25300(field_22793, "No banned users.", field_22789 / 2, listTop + 30, MUTED);
        }
    }

    /**
     * Plain-text wrap of a history entry with each line's offset into the text, so hover and click
     * tests can map a mouse x to character ranges.
     */
    @Environment(EnvType.CLIENT)
    private record HistoryPlainEntry(PrivateChatClientManager.HistoryScreenEntry entry, List<HistoryPlainLine> lines) {
    }

    @Environment(EnvType.CLIENT)
    private record HistoryPlainLine(String text, int startIndex) {
    }

    /**
     * One labelled row of the audit overlay; rows with item references are parsed so item previews
     * can be hovered.
     */
    @Environment(EnvType.CLIENT)
    private record AuditDetailRow(String label, String value, int color, List<TeamChatItemPreview.Reference> itemReferences) {
        /**
         * Rows without items get an empty reference list.
         */
        private AuditDetailRow(String label, String value, int color) {
            this(label, value, color, List.of());
        }

        AuditDetailRow {
            // A null list becomes empty and any other list is copied with List.copyOf.
            itemReferences = itemReferences == null ? List.of() : List.copyOf(itemReferences);
        }
    }

    /**
     * Parts split out of an audit entry's detail text by parseAuditDetail.
     */
    @Environment(EnvType.CLIENT)
    private record AuditParsedDetail(String messageId, String deletedMessage, String remainingDetail) {
    }

    /**
     * Audit rows are not selectable like the others; a click opens the detail overlay instead.
     */
    private void renderAdminAudit(class_332 graphics, int mouseX, int mouseY) {
        int listLeft = tabContentLeft(Tab.ADMIN);
        int listTop = adminAuditListTop();
        int listRight = tabContentRight(Tab.ADMIN);
        int listBottom = listTop + adminVisibleAuditRows() * ROW_HEIGHT;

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
            int rowTop = listTop + row * ROW_HEIGHT;
            int rowBottom = rowTop + ROW_HEIGHT - 6;
            boolean hovered = mouseX >= listLeft && mouseX <= listRight && mouseY >= rowTop && mouseY <= rowBottom;
            int auditColor = adminAuditColor(entry);
            // The summary is trimmed to the row width less the 100 pixel action column and
            // margins, but never below 40 pixels.
            String summary = trimToWidth(manager.auditSummary(entry), Math.max(40, listRight - listLeft - 100 - 16 - 2));
            graphics.method_25294(listLeft + 4, rowTop, listRight - 4, rowBottom, hovered ? -1440468675 : ROW_COLOR);
            graphics.method_51433(field_22793, manager.auditActionLabel(entry), listLeft + 14, rowTop + 6, auditColor, false);
            graphics.method_51433(field_22793, summary, listLeft + 100, rowTop + 6, auditColor, false);
            graphics.method_51433(field_22793, manager.auditTimestamp(entry.at()) + " (" + manager.ageText(entry.at()) + ") - click for details", listLeft + 100, rowTop + 20, MUTED, false);
        }
        graphics.method_44380();
        if (adminAudit.isEmpty() && !adminModerationLoading) {
            graphics.method_25300(field_22793, "No audit entries.", field_22789 / 2, listTop + 30, MUTED);
        }
    }

    private int adminAuditColor(PrivateChatRelayClient.AuditEntry entry) {
        // A null action reads as empty and gets the default text colour.
        String action = entry.action() == null ? "" : entry.action();

        return switch (action) {
            case "ban", "kick", "revoke", "message_delete", "invite_delete", "discord_unbind" -> AUDIT_DANGER;
            case "join", "invite_redeem", "unban", "invite_create", "discord_bind" -> AUDIT_SUCCESS;
            case "leave", "role", "settings", "discord_embeds", "member_migrate" -> AUDIT_NOTICE;
            default -> TEXT;
        };
    }

    private void renderAuditDetailOverlay(class_332 graphics, int mouseX, int mouseY) {
        if (selectedAuditEntry == null) {
            return;
        }
        // Width is the screen width less 56, clamped to 260..540, so a 427 pixel screen gives 371;
        // height works the same way within 220..330, and the overlay is centred.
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

        // Scroll is clamped every frame, since the content height depends on wrapping at the
        // current width.
        int maxScroll = auditDetailMaxScroll(bodyWidth, bodyBottom - bodyTop);

        auditDetailScroll = clamp(auditDetailScroll, 0, maxScroll);
        int auditColor = adminAuditColor(selectedAuditEntry);
        boolean closeHover = mouseIn(mouseX, mouseY, closeLeft, closeTop, closeLeft + 18, closeTop + 18);
        graphics.method_25294(0, 0, field_22789, field_22790, -2013265920);
        graphics.method_25294(left - 2, top - 2, right + 2, bottom + 2, PANEL_BORDER);
        graphics.method_25294(left, top, right, bottom, -267381220);
        graphics.method_25294(left, top, right, top + 1, auditColor);
        graphics.method_25294(left, bottom - 1, right, bottom, PANEL_BORDER);
        graphics.method_51433(field_22793, "Audit details", left + 16, top + 12, TEXT, false);
        graphics.method_51433(field_22793, manager.auditActionLabel(selectedAuditEntry), left + 16, top + 30, auditColor, false);
        graphics.method_51433(field_22793, trimToWidth(manager.auditSummary(selectedAuditEntry), Math.max(40, right - left - 100 - 16 - 16)), left + 100, top + 30, TEXT, false);
        graphics.method_25294(closeLeft, closeTop, closeLeft + 18, closeTop + 18, closeHover ? -1436933084 : -2010105276);
        graphics.method_25300(field_22793, "x", closeLeft + 9, closeTop + 5, closeHover ? WARNING : MUTED);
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
            // The thumb height follows the visible share: a 200 pixel track with 100 pixels of
            // scroll gives 200 * 200 / 300 = 133, and at scroll 50 the thumb sits (200 - 133) * 50
            // / 100 = 33 pixels down.
            int thumbHeight = Math.max(20, trackHeight * trackHeight / Math.max(trackHeight, trackHeight + maxScroll));
            int thumbTop = trackTop + (trackHeight - thumbHeight) * auditDetailScroll / maxScroll;
            graphics.method_25294(trackX, trackTop, trackX + 4, trackBottom, 1428567106);
            graphics.method_25294(trackX, thumbTop, trackX + 4, thumbTop + thumbHeight, -863067729);
        }
        renderAuditDetailItemHover(graphics, mouseX, mouseY);
    }

    /**
     * Blank rows are skipped entirely; others take 12 pixels for the label, 12 per wrapped line
     * and 8 after.
     */
    private int renderAuditDetailRow(class_332 graphics, AuditDetailRow row, int x, int y, int width) {
        if (row.value().isBlank()) {
            return y;
        }
        graphics.method_51433(field_22793, row.label(), x, y, MUTED, false);
        y += 12;

        for (class_5481 line : field_22793.method_1728(auditDetailRowComponent(row), width)) {
            graphics.method_51430(field_22793, line, x, y, row.color(), false);
            y += 12;
        }
        return y + 8;
    }

    /**
     * Repeats the row heights of renderAuditDetailRow, counting at least one line per row, and
     * returns how far the content exceeds the body.
     */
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

        // A deleted message sent with the entry wins over one parsed from the detail text.
        String deletedMessage = entry.deletedMessage() != null && !entry.deletedMessage().isBlank() ? entry.deletedMessage() : parsed.deletedMessage();

        List<TeamChatItemPreview.Reference> itemReferences = entry.itemReferences() == null ? List.of() : entry.itemReferences();
        List<AuditDetailRow> rows = new ArrayList<>();
        int actionColor = adminAuditColor(entry);

        // && binds tighter than ||, so a target exists when either the member ID or the display
        // name is non-blank.
        boolean hasTarget = entry.targetMember() != null && !entry.targetMember().isBlank() || entry.targetDisplayName() != null && !entry.targetDisplayName().isBlank();
        String target = hasTarget ? auditPerson(entry.targetDisplayName(), entry.targetMember()) : "";
        // Fixed rows first: explanation, summary, time and actor; the rest are added only when
        // they have content.
        rows.add(new AuditDetailRow("What happened", auditExplanation(entry), TEXT));
        rows.add(new AuditDetailRow("Summary", manager.auditSummary(entry), actionColor));
        rows.add(new AuditDetailRow("When", manager.auditTimestamp(entry.at()) + " (" + manager.ageText(entry.at()) + ")", TEXT));
        rows.add(new AuditDetailRow("By", auditPerson(entry.actorDisplayName(), entry.actorMember()), TEXT));
        if (!target.isBlank()) {
            rows.add(new AuditDetailRow("Target", target, TEXT));
        }
        if (!parsed.messageId().isBlank()) {
            rows.add(new AuditDetailRow("Message ID", "#" + parsed.messageId(), TEXT));
        }
        if ("message_delete".equals(entry.action())) {
            // Only deletions get this row, with a note when no text was stored; it carries the
            // entry's item references for hover previews.
            rows.add(new AuditDetailRow("Deleted Message", deletedMessage.isBlank() ? "No readable message was captured for this older audit entry or external delete." : deletedMessage, TEXT, itemReferences));
        }
        // Details are left out when they are only the "message #id" text already shown as the
        // Message ID row.
        if (!parsed.remainingDetail().isBlank() && !parsed.remainingDetail().equals("message #" + parsed.messageId())) {
            rows.add(new AuditDetailRow("Details", parsed.remainingDetail(), TEXT));
        }
        if (entry.actorMember() != null && !entry.actorMember().isBlank()) {
            rows.add(new AuditDetailRow("Actor ID", entry.actorMember(), MUTED));
        }
        if (entry.targetMember() != null && !entry.targetMember().isBlank()) {
            rows.add(new AuditDetailRow("Target ID", entry.targetMember(), MUTED));
        }
        return rows;
    }

    /**
     * Rows without items are plain text; rows with items are parsed in the row colour so item
     * spans are built from the references.
     */
    private class_2561 auditDetailRowComponent(AuditDetailRow row) {
        if (row.itemReferences().isEmpty()) {
            return class_2561.method_43470(row.value());
        }
        return PrivateChatTextFormatter.parse(row.value(), class_2583.field_24360.method_36139(row.color()), row.itemReferences());
    }

    /**
     * Draws the hovered item through method_51446 unless stack.method_7960() is true.
     */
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

    /**
     * Walks the rows like the overlay render, but wraps with wrappedHistoryText to get character
     * offsets, then returns the reference whose visible span on the hovered line contains the
     * mouse x.
     */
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
                // Only rows with references are tested, but every row still advances y so later
                // rows line up.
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
                            // Pixel bounds come from the width of the line text up to the span's
                            // start and end within this line.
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

    /**
     * Unknown or null actions get a generic sentence.
     */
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

    /**
     * Prefers the display name stripped of formatting codes, then the first 8 characters of the
     * ID, then "Relay/System".
     */
    private String auditPerson(String displayName, String memberId) {
        String name = PrivateChatTextFormatter.stripCodes(displayName == null ? "" : displayName).trim();
        if (!name.isBlank()) {
            return name;
        }
        String fallback = shortMember(memberId);

        return fallback.isBlank() ? "Relay/System" : fallback;
    }

    /**
     * Example: "message #42 | deleted message: hi" gives ID "42", deleted text "hi" and remaining
     * "message #42"; without the marker the whole trimmed detail is the remaining part.
     */
    private AuditParsedDetail parseAuditDetail(String detail) {
        String raw = detail == null ? "" : detail.trim();
        String marker = " | deleted message: ";
        int markerIndex = raw.indexOf(marker);

        String remainingDetail = markerIndex >= 0 ? raw.substring(0, markerIndex).trim() : raw;
        String deletedMessage = markerIndex >= 0 ? raw.substring(markerIndex + marker.length()).trim() : "";
        String messageId = "";
        // The ID pattern runs over the whole detail, including any deleted text after the marker.
        Matcher matcher = AUDIT_MESSAGE_ID_PATTERN.matcher(raw);
        if (matcher.find()) {
            messageId = matcher.group(1);
        }
        return new AuditParsedDetail(messageId, deletedMessage, remainingDetail);
    }

    /**
     * Row numbers are index + 1, drawn in the space left of each trigger box.
     */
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
            graphics.method_51433(field_22793, Integer.toString(triggerBox.index() + 1), left + 14, triggerBox.triggerBox().method_46427() + 6, MUTED, false);
        }
        if (reactionTriggers.isEmpty()) {
            graphics.method_25300(field_22793, "No triggers configured.", left + listWidth / 2, listTop + 32, MUTED);
        }
    }

    /**
     * Sends enabled flag, clamped seconds and the trigger list to the manager, then rebuilds.
     */
    private void saveReactionGuardSettings() {
        captureReactionFields();
        manager.updateReactionGuardOptions(reactionGuardEnabled, reactionGuardSeconds(), reactionTriggers);
        rebuildPrivateChatWidgets();
    }

    /**
     * Also refreshes historySearchValue from the box; entries are filtered by search and source,
     * and deletable ones wrap 24 pixels narrower to leave room for the button.
     */
    private List<HistoryRenderEntry> historyRenderEntries(int width) {
        List<HistoryRenderEntry> entries = new ArrayList<>();

        String search = historySearchBox == null ? historySearchValue : historySearchBox.method_1882();
        historySearchValue = search == null ? "" : search;
        // Search is trimmed and compared in lower case with Locale.ROOT, so matching ignores case.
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

    /**
     * Each entry takes its lines times 13 plus a 13 pixel gap, at least one line: entries of 1 and
     * 3 lines give 26 + 52 = 78.
     */
    private int historyRenderHeight(List<HistoryRenderEntry> entries) {
        int height = 0;
        for (HistoryRenderEntry entry : entries) {
            height += Math.max(1, entry.lines().size()) * 13 + 13;
        }
        return height;
    }

    /**
     * Same filter and widths as historyRenderEntries, but wrapped as plain text with offsets for
     * the URL and item hit tests.
     */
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

    /**
     * ALL checks only the search; DISCORD keeps entries containing a non-blank marker; MINECRAFT
     * drops entries containing the marker but keeps everything when the marker is blank.
     */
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

    /**
     * Greedy wrap that records where each line starts in the original text: blank input gives one
     * empty line at offset 0.
     */
    private List<HistoryPlainLine> wrappedHistoryText(String text, int width) {
        List<HistoryPlainLine> lines = new ArrayList<>();
        String remaining = text == null ? "" : text;
        int offset = 0;

        if (remaining.isBlank()) {
            lines.add(new HistoryPlainLine("", 0));
            return lines;
        }

        while (!remaining.isEmpty()) {
            // method_27523 gives the longest prefix for the width; an empty prefix is replaced by
            // one character so the loop always advances.
            String line = field_22793.method_27523(remaining, width);

            if (line.isEmpty()) {
                line = remaining.substring(0, 1);
            }

            int consumed = line.length();

            // When more text remains, the break moves back to the last space after the first
            // character, and the space itself counts as consumed: "hello world" with "hello wo"
            // fitting yields "hello", consumed 6.
            if (consumed < remaining.length()) {
                int breakAt = line.lastIndexOf(' ');

                if (breakAt > 0) {
                    line = line.substring(0, breakAt);
                    consumed = breakAt + 1;
                }
            }

            lines.add(new HistoryPlainLine(line, offset));
            remaining = remaining.substring(Math.min(consumed, remaining.length()));
            // The offset advance is capped so it never runs past the text's end.
            offset += Math.min(consumed, text.length() - offset);

            // Leading spaces of the next line are skipped, and each one still advances the offset.
            while (remaining.startsWith(" ")) {
                remaining = remaining.substring(1);
                offset++;
            }
        }

        return lines;
    }

    /**
     * Strips trailing ".", ",", ")" and "]" so a link ending a sentence opens without them; a
     * match ending in ")." loses both.
     */
    private String trimTrailingUrlPunctuation(String url) {
        String trimmed = url;

        while (trimmed.endsWith(".") || trimmed.endsWith(",") || trimmed.endsWith(")") || trimmed.endsWith("]")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }

        return trimmed.isBlank() ? url : trimmed;
    }

    /**
     * Uses the same list bounds, start y and 13 pixel steps as the render; the first line under
     * the mouse decides, and only a URL whose pixel span contains the x is returned.
     */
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
                    // Text starts 14 pixels inside the list, so x is measured from there; clicks
                    // past the line's end return null.
                    int localX = (int) mouseX - listLeft - 14;

                    if (localX < 0 || localX > field_22793.method_1727(line)) {
                        return null;
                    }

                    Matcher matcher = URL_PATTERN.matcher(line);

                    while (matcher.find()) {
                        String url = trimTrailingUrlPunctuation(matcher.group());
                        // The start x comes from the match position in the line; the end uses the
                        // trimmed URL's width.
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

    private void renderHistoryItemHover(class_332 graphics, int mouseX, int mouseY) {
        TeamChatItemPreview.Reference reference = historyItemReferenceAt(mouseX, mouseY);

        if (reference != null) {
            class_1799 stack = TeamChatItemPreview.stackFrom(reference);

            if (!stack.method_7960()) {
                graphics.method_51446(field_22793, stack, mouseX, mouseY);
            }
        }
    }

    /**
     * Maps item references, given as character ranges of the entry text, onto the hovered line: a
     * line starting at 40 with a reference over 45..52 measures the line up to 5 and 12 characters
     * for the span's pixel bounds.
     */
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

    /**
     * While the overlay is open every left click is consumed: the close button and clicks outside
     * close it, and clicks inside do nothing else.
     */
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

    /**
     * Picks class_11876.field_62455 over clickable targets, class_11876.field_62453 over text
     * boxes, and class_11875.field_62449 otherwise.
     */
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

    /**
     * Checks overlays first, then buttons, the menu scroll track and the active tab's own
     * clickable areas.
     */
    private boolean mouseOverClickable(double mouseX, double mouseY) {
        if (mouseOverAuditDetailAction(mouseX, mouseY)) {
            return true;
        }

        if (mouseOverGeneralColorPickerAction(mouseX, mouseY) || mouseOverRgbColorPickerAction(mouseX, mouseY)) {
            return true;
        }

        for (class_364 child : method_25396()) {
            // Buttons count only when both field_22764 and field_22763 are set.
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
            // On History the URL and delete tests decide alone.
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

        return mouseIn(mouseX, mouseY, closeLeft, top + 8, closeLeft + RGB_PICKER_CLOSE_SIZE, top + 22)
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

        return mouseIn(mouseX, mouseY, closeLeft, top + 8, closeLeft + RGB_PICKER_CLOSE_SIZE, top + 22)
                || rgbColorPickerSliderAt(mouseX, mouseY) >= 0;
    }

    private boolean mouseOverAuditDetailAction(double mouseX, double mouseY) {
        return selectedAuditEntry != null && mouseInAuditDetailClose(mouseX, mouseY);
    }

    /**
     * Row index is (y - top + scroll) / 38, and the 6 pixel gap under each row is not a hit: with
     * scroll 10 and y 50 below the top, index 1 spans top + 28 to top + 60, so it hits.
     */
    private int teamRowAt(double mouseX, double mouseY) {
        int listLeft = tabContentLeft(Tab.TEAMS);
        int listTop = teamsListTop();
        int listRight = tabContentRight(Tab.TEAMS);
        int listBottom = panelBottom() - outerPadding() - sectionPadding();

        if (!mouseIn(mouseX, mouseY, listLeft, listTop, listRight, listBottom)) {
            return -1;
        }

        int index = ((int) mouseY - listTop + teamScroll) / ROW_HEIGHT;
        int rowTop = listTop + index * ROW_HEIGHT - teamScroll;
        int rowBottom = rowTop + ROW_HEIGHT - 6;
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

    /**
     * Row-scrolled lists share this test: index = scroll + row under the mouse, excluding the 6
     * pixel gap and rows past the list size.
     */
    private boolean selectableRowAt(double mouseX, double mouseY, int listLeft, int listTop, int listRight, int visibleRows, int size, int scroll) {
        if (!mouseIn(mouseX, mouseY, listLeft, listTop, listRight, listTop + visibleRows * ROW_HEIGHT)) {
            return false;
        }

        int index = scroll + ((int) mouseY - listTop) / ROW_HEIGHT;
        int rowTop = listTop + (index - scroll) * ROW_HEIGHT;
        int rowBottom = rowTop + ROW_HEIGHT - 6;
        return index >= 0 && index < size && mouseY >= rowTop && mouseY <= rowBottom;
    }

    /**
     * Same row arithmetic for the audit list, returning the entry itself.
     */
    private PrivateChatRelayClient.AuditEntry adminAuditEntryAt(double mouseX, double mouseY) {
        int listLeft = tabContentLeft(Tab.ADMIN);
        int listTop = adminAuditListTop();
        int listRight = tabContentRight(Tab.ADMIN);
        int visibleRows = adminVisibleAuditRows();

        if (!mouseIn(mouseX, mouseY, listLeft, listTop, listRight, listTop + visibleRows * ROW_HEIGHT)) {
            return null;
        }

        int row = ((int) mouseY - listTop) / ROW_HEIGHT;
        int index = adminAuditScroll + row;
        int rowTop = listTop + row * ROW_HEIGHT;
        int rowBottom = rowTop + ROW_HEIGHT - 6;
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

    /**
     * These helpers repeat the sizing in renderAuditDetailOverlay so hit tests match the drawn
     * overlay.
     */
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
        // A left click on the menu scroll track starts a drag before any tab test.
        if (button == 0 && startMenuScrollDrag(mouseX, mouseY)) {
            return true;
        }

        if (tab == Tab.GENERAL && button == 0) {
            GeneralColorSwatch swatch = generalColorSwatchAt(mouseX, mouseY);

            if (swatch != null) {
                // Capturing first keeps the plain fields in step with the boxes before the picker
                // writes its colour into both.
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
                // Opens the URL through class_156.method_668().method_670.
                class_156.method_668().method_670(url);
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
                // Uses the row index alone, without the gap test of teamRowAt.
                int index = ((int) mouseY - listTop + teamScroll) / ROW_HEIGHT;

                if (index >= 0 && index < teams.size()) {
                    manager.switchTeam(teams.get(index).identity());
                    // A new chat needs fresh admin data and a fresh name, and selections from the
                    // old chat no longer apply.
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
                // A swatch click opens the picker after capturing, so the picker starts from the
                // typed colour.
                if (mouseInRgbStopSwatch(stopBox, mouseX, mouseY)) {
                    captureRgbFields();
                    openRgbColorPicker(stopBox.index());
                    return true;
                }

                if (mouseX >= rgbStopListContentLeft() && mouseX <= rgbStopListContentLeft() + rgbStopListContentWidth()
                        && mouseY >= stopBox.colorBox().method_46427() - 2 && mouseY <= stopBox.colorBox().method_46427() + 22) {
                    selectedRgbStop = stopBox.index();
                    // Any other click on a row selects the stop and returns false without a
                    // rebuild, so the highlight changes on the next frame.
                    return false;
                }
            }
        }

        if (tab == Tab.ADMIN && button == 0) {
            // The audit list is tested first; a hit opens the overlay from its top.
            PrivateChatRelayClient.AuditEntry auditEntry = adminAuditEntryAt(mouseX, mouseY);

            if (auditEntry != null) {
                selectedAuditEntry = auditEntry;
                auditDetailScroll = 0;
                return true;
            }

            int listLeft = tabContentLeft(Tab.ADMIN);
            int listRight = tabContentRight(Tab.ADMIN);
            int listTop = adminInviteListTop();
            int listBottom = listTop + adminVisibleInviteRows() * ROW_HEIGHT;

            if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
                int inviteIndex = adminInviteScroll + ((int) mouseY - listTop) / ROW_HEIGHT;

                if (inviteIndex >= 0 && inviteIndex < adminInvites.size()) {
                    selectedInviteCode = adminInvites.get(inviteIndex).code();
                    // Selecting rebuilds so the delete and member buttons update their field_22763
                    // flags.
                    rebuildPrivateChatWidgets();
                    return true;
                }
            }

            listTop = adminMemberListTop();
            listBottom = listTop + adminVisibleMemberRows() * ROW_HEIGHT;

            if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
                int memberIndex = adminMemberScroll + ((int) mouseY - listTop) / ROW_HEIGHT;

                if (memberIndex >= 0 && memberIndex < adminMembers.size()) {
                    selectedMemberId = adminMembers.get(memberIndex).memberId();
                    rebuildPrivateChatWidgets();
                    return true;
                }
            }

            listTop = adminBanListTop();
            listBottom = listTop + adminVisibleBanRows() * ROW_HEIGHT;

            if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
                int banIndex = adminBanScroll + ((int) mouseY - listTop) / ROW_HEIGHT;

                if (banIndex >= 0 && banIndex < adminBans.size()) {
                    selectedBanMemberId = adminBans.get(banIndex).memberId();
                    rebuildPrivateChatWidgets();
                    return true;
                }
            }
        }

        return false;
    }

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
        // The overlay scrolls 28 pixels per notch, clamped to its content.
        if (selectedAuditEntry != null && mouseInAuditDetailOverlay(mouseX, mouseY)) {
            int pageHeight = auditDetailBottom() - 14 - (auditDetailTop() + 58);
            int maxScroll = auditDetailMaxScroll(auditDetailWidth() - 32, Math.max(1, pageHeight));
            auditDetailScroll = clamp(auditDetailScroll - (int) (verticalAmount * 28.0), 0, maxScroll);
            return true;
        }
        if (tab == Tab.GENERAL) {
            // Over an open picker the wheel is swallowed so the menu does not scroll under it.
            if (generalColorPickerOpen() && mouseInGeneralColorPicker(mouseX, mouseY)) {
                return true;
            }
            return scrollMenuAt(mouseX, mouseY, verticalAmount)
                    || super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (tab == Tab.TEAMS) {
            if (mouseIn(mouseX, mouseY, tabContentLeft(Tab.TEAMS), teamsListTop(), tabContentRight(Tab.TEAMS), panelBottom() - outerPadding() - sectionPadding())) {
                // Teams scroll one row height per notch without clamping here; renderTeams clamps
                // each frame.
                teamScroll -= (int) (verticalAmount * ROW_HEIGHT);
                return true;
            }
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (tab == Tab.HISTORY) {
            if (mouseIn(mouseX, mouseY, tabContentLeft(Tab.HISTORY), historyListTop(), tabContentRight(Tab.HISTORY), panelBottom() - outerPadding() - sectionPadding())) {
                // History scrolls 24 pixels per notch; renderHistoryPanel clamps.
                historyScroll -= (int) (verticalAmount * 24.0);
                return true;
            }
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (tab == Tab.RGB) {
            if (rgbColorPickerOpen() && mouseInRgbColorPicker(mouseX, mouseY)) {
                return true;
            }
            // The stop list moves one row per notch using the sign of the amount; it only scrolls
            // when stops overflow, and it captures before rebuilding because rows are rebuilt at
            // new indices.
            if (mouseIn(mouseX, mouseY, rgbStopListContentLeft(), rgbStopListTop(), rgbStopListContentLeft() + rgbStopListContentWidth(), rgbStopListTop() + rgbVisibleStopRows() * SECTION_ROW_HEIGHT)
                    && rgbStops.size() > rgbVisibleStopRows()) {
                captureRgbFields();
                rgbStopScroll = clamp(rgbStopScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, rgbStops.size() - rgbVisibleStopRows()));
                rebuildPrivateChatWidgets();
                return true;
            }
            if (mouseIn(mouseX, mouseY, rgbFullContentLeft(), rgbPreviewTop(), rgbFullContentRight(), rgbPreviewTop() + rgbPreviewHeight())
                    && rgbPreviewScrollMax() > 0) {
                // The preview scrolls 24 pixels per notch only when its text overflows.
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
            // Trigger rows scroll one per notch, with the same capture-then-rebuild step as the
            // stop list.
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
            // Admin lists scroll one row per notch without a rebuild, since they are drawn from
            // the scroll fields each frame; the menu scrolls only when no list took the wheel.
            if (mouseIn(mouseX, mouseY, listLeft, adminInviteListTop(), listRight, adminInviteListTop() + adminVisibleInviteRows() * ROW_HEIGHT)
                    && adminInvites.size() > adminVisibleInviteRows()) {
                adminInviteScroll = clamp(adminInviteScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, adminInvites.size() - adminVisibleInviteRows()));
                return true;
            }
            if (mouseIn(mouseX, mouseY, listLeft, adminMemberListTop(), listRight, adminMemberListTop() + adminVisibleMemberRows() * ROW_HEIGHT)
                    && adminMembers.size() > adminVisibleMemberRows()) {
                adminMemberScroll = clamp(adminMemberScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, adminMembers.size() - adminVisibleMemberRows()));
                return true;
            }
            if (mouseIn(mouseX, mouseY, listLeft, adminBanListTop(), listRight, adminBanListTop() + adminVisibleBanRows() * ROW_HEIGHT)
                    && adminBans.size() > adminVisibleBanRows()) {
                adminBanScroll = clamp(adminBanScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, adminBans.size() - adminVisibleBanRows()));
                return true;
            }
            if (mouseIn(mouseX, mouseY, listLeft, adminAuditListTop(), listRight, adminAuditListTop() + adminVisibleAuditRows() * ROW_HEIGHT)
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

    /**
     * Copies every box that exists into its plain field; boxes set to null by the last rebuild are
     * skipped, so values from other tabs are left as they were.
     */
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

    /**
     * Only built stop rows are copied, and entries whose index is out of range after a removal are
     * skipped.
     */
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
        // Out-of-range trigger boxes are skipped, as in captureRgbFields.
        for (ReactionTriggerBox triggerBox : reactionTriggerBoxes) {
            if (triggerBox.index() >= 0 && triggerBox.index() < reactionTriggers.size()) {
                reactionTriggers.set(triggerBox.index(), triggerBox.triggerBox().method_1882());
            }
        }
    }

    /**
     * Reads the live boxes where they exist and the stored values otherwise, so output is right
     * both during editing and with the boxes gone.
     */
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

    /**
     * Positions are stored as parsed doubles, so "50" becomes "50.0"; the name is copied back
     * after normalize so the box shows what was saved.
     */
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

    /**
     * Normalizes first, then replaces every RGB field and the stops, and resets scroll and
     * selection.
     */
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

    /**
     * Also clamps selectedRgbTemplateIndex; names over 14 characters keep 13 plus "...", so
     * "SunsetGradient1" shows as "SunsetGradien...".
     */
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

    /**
     * A built row's box wins over the stored text.
     */
    private String rgbStopColor(int index, RgbStopState stop) {
        for (RgbStopBox stopBox : rgbStopBoxes) {
            if (stopBox.index() == index) {
                return stopBox.colorBox().method_1882();
            }
        }
        return stop.color;
    }

    /**
     * An unparsable position falls back to an even spread: index * 100 / (count - 1), so the
     * middle of three stops gets 50, and a single stop 0.
     */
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

    /**
     * Anything below 1 becomes 1, and non-numeric text gives 1.
     */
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

    /**
     * Unknown or null sounds restart the cycle at pling.
     */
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

    /**
     * General, Chats, RGB, Guard, History, then Admin only when the manager allows it.
     */
    private List<Tab> visibleTabs() {
        List<Tab> tabs = new ArrayList<>(List.of(Tab.GENERAL, Tab.TEAMS, Tab.RGB, Tab.GUARD, Tab.HISTORY));
        if (manager.activeTeamAdminVisible()) {
            tabs.add(Tab.ADMIN);
        }
        return tabs;
    }

    /**
     * Reads pollBox directly, which exists when Save on the General tab calls this; invalid text
     * keeps the configured value and no range is applied here.
     */
    private int pollMillis() {
        try {
            return Integer.parseInt(pollBox.method_1882().trim());
        } catch (NumberFormatException ignored) {
            return manager.configuredPollMillis();
        }
    }

    /**
     * Clamped to 1..10, so "25" gives 10 and "0" gives 1; invalid text keeps the manager's value.
     */
    private int reactionGuardSeconds() {
        try {
            String value = reactionGuardSecondsBox == null ? reactionGuardSecondsValue : reactionGuardSecondsBox.method_1882();
            return Math.max(1, Math.min(10, Integer.parseInt(value.trim())));
        } catch (NumberFormatException ignored) {
            return manager.reactionGuardSeconds();
        }
    }

    /**
     * The margin is 6 pixels under 360 wide and 24 otherwise, with width capped at 900: a 427
     * pixel screen gives 403.
     */
    private int panelWidth() {
        int outerMargin = field_22789 < 360 ? 6 : 24;
        int available = Math.max(1, field_22789 - outerMargin);
        return Math.max(1, Math.min(900, available));
    }

    /**
     * Same rule vertically with the threshold at 260 and a 640 cap.
     */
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

    /**
     * When min exceeds max, min wins because it is applied last: clamp(5, 10, 3) returns 10.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Widgets are only shown when they fit fully inside the scrollable content viewport.
    private <T extends class_339> T addContentWidget(T widget) {
        // Hidden widgets are still added, so they stay among the children; hover and click code
        // checks field_22764 where it matters.
        widget.field_22764 = widget.method_46427() >= contentViewportTop()
                && widget.method_46427() + widget.method_25364() <= contentViewportBottom();
        return method_37063(widget);
    }

    /**
     * Converts a raw y to the on-screen y for the active tab's menu scroll.
     */
    private int contentY(int y) {
        return y - menuScroll();
    }

    /**
     * The viewport starts 8 pixels under the header and is at least 24 pixels tall.
     */
    private int contentViewportTop() {
        return panelTop() + headerHeight() + 8;
    }

    private int contentViewportBottom() {
        return Math.max(contentViewportTop() + 24, panelBottom() - outerPadding());
    }

    private int contentViewportHeight() {
        return Math.max(1, contentViewportBottom() - contentViewportTop());
    }

    private int fitWidth(int requested, int x) {
        return Math.max(28, Math.min(requested, this.contentRight() - x));
    }

    /**
     * Columns = (available + gap) / (minimum + gap), clamped to 1..maxColumns: 300 pixels with a
     * 132 minimum gives 308 / 140 = 2.
     */
    private int buttonColumns(int available, int minWidth, int maxColumns) {
        minWidth = Math.max(28, minWidth);
        int columns = Math.max(1, (Math.max(1, available) + BUTTON_GAP) / (minWidth + BUTTON_GAP));
        return Math.max(1, Math.min(Math.max(1, maxColumns), columns));
    }

    private int buttonColumnsForLabels(int available, int minWidth, int maxColumns, String... labels) {
        return buttonColumns(available, labelButtonWidth(minWidth, labels), maxColumns);
    }

    /**
     * The widest label plus 24 pixels of padding, never below the minimum; without a font the
     * minimum is used.
     */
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

    /**
     * Splits the row after gaps: 300 pixels in 2 columns gives (300 - 8) / 2 = 146, never below
     * 28.
     */
    private int buttonWidth(int available, int columns) {
        return Math.max(28, (Math.max(1, available) - Math.max(0, columns - 1) * BUTTON_GAP) / Math.max(1, columns));
    }

    /**
     * Row-major placement: index 5 with 4 columns is column 1 of row 1, 28 pixels below the first
     * row.
     */
    private int buttonX(int left, int width, int index, int columns) {
        int column = index % Math.max(1, columns);
        return left + column * (width + BUTTON_GAP);
    }

    private int buttonY(int top, int index, int columns) {
        int row = index / Math.max(1, columns);
        return top + row * BUTTON_ROW_STEP;
    }

    /**
     * Rows times 28 less the last 8 pixel gap: 7 buttons in 4 columns make 2 rows, 48 pixels; zero
     * buttons take no height.
     */
    private int buttonGridHeight(int count, int columns) {
        if (count <= 0) {
            return 0;
        }
        int rows = (count + Math.max(1, columns) - 1) / Math.max(1, columns);
        return (rows - 1) * BUTTON_ROW_STEP + 20;
    }

    /**
     * 8, 14 or 22 pixels by panel width, but never more than a sixth of it.
     */
    private int outerPadding() {
        int base = this.panelWidth() < 300 ? 8 : this.panelWidth() < 520 ? 14 : OUTER_PADDING;
        return Math.max(1, Math.min(base, Math.max(1, this.panelWidth() / 6)));
    }

    private int contentWidth() {
        return Math.max(1, this.panelWidth() - this.outerPadding() * 2);
    }

    /**
     * Raw layout always assumes the scroll gutter, because the raw bottoms feed menuScrollMax and
     * contentRight(tab) calls menuScrollMax; using contentRight here would make the calculation
     * depend on itself.
     */
    private int scrollSafeContentWidth() {
        return Math.max(1, this.contentWidth() - SCROLLBAR_GUTTER);
    }

    private int tabGap() {
        return this.panelWidth() < 360 ? 4 : 8;
    }

    /**
     * Minimum tab width is 54 on narrow panels and 70 otherwise: a 403 pixel panel with 14 padding
     * gives 383 / 78 = 4 columns, so 6 tabs take 2 rows.
     */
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

    /**
     * Tab width is the even share of the row, clamped to 44..104.
     */
    private int tabWidth(List<Tab> tabs) {
        int columns = Math.max(1, this.tabColumns(tabs));
        int available = Math.max(1, this.panelWidth() - this.outerPadding() * 2 - (columns - 1) * this.tabGap());
        return Math.max(44, Math.min(104, available / columns));
    }

    private int tabTop() {
        return this.panelTop() + (this.panelHeight() < 260 ? 24 : 30);
    }

    /**
     * Title height plus 24 pixels per tab row plus 6: two rows on a tall panel give 32 + 48 + 6 =
     * 86.
     */
    private int headerHeight() {
        int titleHeight = this.panelHeight() < 260 ? 26 : 32;
        return titleHeight + this.tabRows() * 24 + 6;
    }

    /**
     * controlsRawTop and contentRawTop differ by 22, the gap between a label and its box.
     */
    private int controlsRawTop() {
        return this.panelTop() + this.headerHeight() + 12;
    }

    private int contentRawTop() {
        return this.panelTop() + this.headerHeight() + 34;
    }

    private int contentRight() {
        return this.contentRight(this.tab);
    }

    /**
     * The gutter is subtracted only for a tab whose content scrolls.
     */
    private int contentRight(Tab targetTab) {
        int left = this.panelLeft() + this.outerPadding();
        int scrollGutter = this.menuScrollMax(targetTab) > 0 ? SCROLLBAR_GUTTER : 0;
        int right = this.panelRight() - this.outerPadding() - scrollGutter;
        return Math.max(left + 1, right);
    }

    private int sectionPadding() {
        return this.contentWidth() < 440 ? 8 : 10;
    }

    /**
     * The left edge is the same for every tab; only the right edge depends on whether the tab
     * scrolls.
     */
    private int tabContentLeft(Tab targetTab) {
        return this.panelLeft() + this.outerPadding() + this.sectionPadding();
    }

    private int tabContentRight(Tab targetTab) {
        return Math.max(this.tabContentLeft(targetTab) + 1, this.contentRight(targetTab) - this.sectionPadding());
    }

    private int tabContentWidth(Tab targetTab) {
        return Math.max(1, this.tabContentRight(targetTab) - this.tabContentLeft(targetTab));
    }

    /**
     * Width used by raw layout, always leaving room for the gutter.
     */
    private int tabContentWidthRaw() {
        return Math.max(1, this.scrollSafeContentWidth() - this.sectionPadding() * 2);
    }

    /**
     * Each tab switches to its stacked layout below its own content width.
     */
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
        // Teams and History have no menu scroll; their lists scroll internally.
        return switch (this.tab) {
            case GENERAL -> this.generalMenuScroll;
            case RGB -> this.rgbMenuScroll;
            case GUARD -> this.reactionMenuScroll;
            case ADMIN -> this.adminMenuScroll;
            default -> 0;
        };
    }

    /**
     * Stores the clamped value in the active tab's field; other tabs do nothing.
     */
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

    /**
     * How far the tab's raw content bottom extends past the viewport bottom; tabs without menu
     * scroll give 0.
     */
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

    /**
     * 28 pixels per notch; every widget position depends on the scroll, so fields are captured and
     * the tab rebuilt.
     */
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

    /**
     * The whole content viewport, including the scroll bar column.
     */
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

    /**
     * Grabbing the thumb keeps the grab point under the mouse; clicking the track centres the
     * thumb there and the view jumps at once.
     */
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

    /**
     * Scroll = thumb offset * max / free track: offset 40 on a 100 pixel range with 300 maximum
     * gives 120; it rebuilds without a second capture after capturing itself.
     */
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

    /**
     * The track spans the right padding of the panel.
     */
    private int menuScrollTrackLeft() {
        return this.panelRight() - this.outerPadding() - 8;
    }

    private int menuScrollTrackRight() {
        return this.panelRight() - 4;
    }

    /**
     * Thumb height = track * viewport / (viewport + max scroll), at least 18: a 292 pixel track,
     * 300 viewport and 300 maximum give 146; tracks under 24 pixels get no thumb.
     */
    private int menuScrollThumbHeight() {
        int maxScroll = this.menuScrollMax();
        int trackHeight = this.menuScrollTrackHeight();
        if (maxScroll <= 0 || trackHeight < 24) {
            return 0;
        }
        int contentHeight = this.contentViewportHeight() + maxScroll;
        return Math.max(18, Math.min(trackHeight, trackHeight * this.contentViewportHeight() / Math.max(1, contentHeight)));
    }

    /**
     * Without scrollable range or free track the thumb stays at the top.
     */
    private int menuScrollThumbTop() {
        int maxScroll = this.menuScrollMax();
        int thumbHeight = this.menuScrollThumbHeight();
        int trackRange = this.menuScrollTrackHeight() - thumbHeight;
        if (maxScroll <= 0 || trackRange <= 0) {
            return this.menuScrollTrackTop();
        }
        return this.menuScrollTrackTop() + trackRange * this.menuScroll() / maxScroll;
    }

    /**
     * Draws a 2 pixel rail and a 4 pixel thumb, highlighted while dragged; tracks under 24 pixels
     * are not drawn.
     */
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
                this.draggingMenuScrollBar ? TEXT : 0xD090A4B8);
        graphics.method_25294(thumbLeft, thumbTop, thumbRight, Math.min(thumbBottom, thumbTop + 1),
                this.draggingMenuScrollBar ? 0xFFFFFFFF : 0xCCB9F8F0);
    }

    /**
     * Ends after the Save and Done row plus outer padding.
     */
    private int generalContentBottomRaw() {
        int saveTop = this.generalSaveRawTop();
        int saveColumns = this.buttonColumnsForLabels(this.tabContentWidthRaw(), 132, 2, "Save", "Done");
        return saveTop + this.buttonGridHeight(2, saveColumns) + this.outerPadding();
    }

    /**
     * Toggles start 284 pixels down in the wide layout and 440 when compact, leaving room for the
     * tallest box stack.
     */
    private int generalActionRawTop() {
        return this.contentRawTop() + (this.generalCompactLayout() ? 440 : 284);
    }

    /**
     * Save and Done sit 20 pixels below the toggle grid, measured with the same labels as the
     * builder.
     */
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

    /**
     * List starts after the button grid, padding, 12 pixels and a 30 pixel label band.
     */
    private int teamsListRawTop() {
        int columns = this.buttonColumns(this.tabContentWidthRaw(), 132, 2);
        return this.controlsRawTop() + this.buttonGridHeight(2, columns) + this.sectionPadding() + 12 + 30;
    }

    private int historyListTop() {
        return this.historyListRawTop();
    }

    /**
     * Repeats the search and filter placement in rebuildPrivateChatWidgets; side by side, the row
     * height is the taller of the 20 pixel box and the filter grid.
     */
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

    /**
     * Search box starts 10 pixels below the action buttons.
     */
    private int historySearchRawTop() {
        int actionColumns = this.buttonColumnsForLabels(this.tabContentWidthRaw(), 82, 3, "Refresh", "Prev", "Next");
        return this.controlsRawTop() + this.buttonGridHeight(3, actionColumns) + 10;
    }

    /**
     * Compact shows 4 to 6 stop rows by panel height (500 and 560 thresholds); otherwise 5, or 6
     * from 460 pixels.
     */
    private int rgbVisibleStopRows() {
        if (this.rgbCompactLayout()) {
            return this.panelHeight() >= 560 ? 6 : this.panelHeight() >= 500 ? 5 : 4;
        }
        return this.panelHeight() >= 460 ? 6 : 5;
    }

    private int rgbStopListTop() {
        return this.contentY(this.rgbStopListRawTop());
    }

    /**
     * The stop list starts 54 pixels under the preview, leaving space for two heading lines.
     */
    private int rgbStopListRawTop() {
        return this.rgbPreviewRawTop() + this.rgbPreviewHeight() + 54;
    }

    /**
     * Compact places options under the stops; otherwise they start 24 pixels right of the stop
     * list.
     */
    private int rgbOptionsLeft() {
        int left = this.panelLeft() + this.outerPadding();
        return this.rgbCompactLayout() ? left : left + this.rgbStopListWidth() + 24;
    }

    private int rgbOptionsTop() {
        return this.contentY(this.rgbOptionsRawTop());
    }

    private int rgbOptionsRawTop() {
        // Compact options start 64 pixels below the last stop row.
        return this.rgbCompactLayout() ? this.rgbStopListRawTop() + this.rgbVisibleStopRows() * SECTION_ROW_HEIGHT + 64 : this.rgbStopListRawTop();
    }

    private int rgbStyleTop() {
        return this.contentY(this.rgbStyleRawTop());
    }

    private int rgbStyleRawTop() {
        // Style buttons start 38 pixels under the step box.
        return this.rgbOptionsRawTop() + 38;
    }

    private int rgbStyleStopToolTop() {
        return this.contentY(this.rgbStyleStopToolRawTop());
    }

    /**
     * Repeats the style grid, 8 pixel gap and option grid from buildRgbWidgets, then 28 pixels for
     * the stop tools label.
     */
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

    /**
     * Each full-width block starts 58 pixels after the previous one ends: actions, then presets,
     * then templates.
     */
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
        // The status line sits 24 pixels below the template block.
        return this.rgbTemplateRawTop() + this.rgbTemplateBlockHeightRaw() + 24;
    }

    private int rgbPreviewHeight() {
        // Preview is 76 pixels on panels of at least 500 and 60 otherwise.
        return this.panelHeight() >= 500 ? 76 : 60;
    }

    /**
     * Repeats the preview wrapping of renderRgbPanel, since the wheel handler needs the limit
     * outside a frame.
     */
    private int rgbPreviewScrollMax() {
        int textWidth = Math.max(1, this.rgbFullContentRight() - this.rgbFullContentLeft() - 28);
        String output = this.rgbOutput();
        class_2561 preview = output.isBlank()
                ? class_2561.method_43470("Type text above to preview the formatted result.")
                .method_27692(class_124.field_1063)
                : PrivateChatTextFormatter.parse(output, PrivateChatTextFormatter.style(class_124.field_1068));
        List<class_5481> lines = this.field_22793.method_1728(preview, textWidth);
        int contentHeight = lines.size() * 13 + RGB_PREVIEW_TEXT_HEIGHT;
        int bodyHeight = Math.max(1, this.rgbPreviewHeight() - 26);
        return Math.max(0, contentHeight - bodyHeight);
    }

    private int rgbContentBottomRaw() {
        // The bottom covers two status lines or the template block plus 40, whichever is lower,
        // plus padding.
        return Math.max(this.rgbStatusRawTop() + 30, this.rgbTemplateRawTop() + this.rgbTemplateBlockHeightRaw() + 40)
                + this.outerPadding();
    }

    private int rgbOutputActionGridHeightRaw() {
        int available = this.rgbFullContentWidthRaw();
        int columns = this.buttonColumnsForLabels(available, 104, 4, "Copy", "Send", "Use Name", "Set Label");
        return this.buttonGridHeight(4, columns);
    }

    private int rgbSideContainersBottomRaw() {
        // The side-by-side blocks end at whichever of the stop list and style block is taller.
        return Math.max(this.rgbStopListRawTop() + this.rgbVisibleStopRows() * SECTION_ROW_HEIGHT,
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

    /**
     * Repeats the template layout from buildRgbWidgets: the name row, an 8 pixel gap, and the
     * selector with Load, Delete and Copy Last inline or stacked.
     */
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
        // Options width in raw layout: the full safe width when compact, else what is left beside
        // the stop list.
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
        // Side-by-side lists take half the width less the gap, at least 220; compact takes the
        // full width.
        int full = this.contentRight(Tab.RGB) - (this.panelLeft() + this.outerPadding());
        return this.rgbCompactLayout() ? full : Math.max(220, (full - 24) / 2);
    }

    private int rgbStopListWidthRaw() {
        int full = scrollSafeContentWidth();
        return rgbCompactLayout() ? full : Math.max(220, (full - 24) / 2);
    }

    private int rgbStopColorX() {
        return rgbStopListContentLeft() + 38;
    }

    private int rgbStopColorWidth() {
        // The color box gets what remains after 176 pixels for the swatch, position box and remove
        // button, clamped to 64..132.
        int available = rgbStopListContentWidth();
        return Math.max(64, Math.min(132, available - 176));
    }

    private int rgbStopPositionX() {
        return rgbStopColorX() + rgbStopColorWidth() + 12;
    }

    /**
     * Position box fits between the color box and the remove button, clamped to 28..52.
     */
    private int rgbStopPositionWidth() {
        int right = rgbStopListContentLeft() + rgbStopListContentWidth() - 24;
        return Math.max(28, Math.min(52, right - rgbStopPositionX() - 8));
    }

    private int reactionVisibleRows() {
        // Six trigger rows on panels of at least 500 pixels, four otherwise.
        return panelHeight() >= 500 ? 6 : 4;
    }

    private int reactionListTop() {
        return contentY(reactionListRawTop());
    }

    private int reactionListRawTop() {
        // The list starts lower when compact because the seconds box moves under the mode button.
        return contentRawTop() + (reactionCompactLayout() ? 120 : 68);
    }

    private int reactionListWidth() {
        return Math.max(80, tabContentWidth(Tab.GUARD));
    }

    private int reactionActionTop() {
        return contentY(reactionActionRawTop());
    }

    private int reactionActionRawTop() {
        // Actions start after the visible rows, padding and a 42 pixel label band.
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

    /**
     * Admin blocks chain downward: the 104 offset clears the name and secret boxes, each list
     * starts 34 pixels under its actions, and the next block starts 42 pixels after the last row.
     */
    private int adminPrimaryActionsRawTop() {
        return contentRawTop() + 104;
    }

    private int adminPrimaryActionsHeightRaw() {
        // Must use the same labels and limits as buildAdminWidgets, with 7 for the button count.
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
        // Compact layout leaves 54 pixels under the status for the extra info line, 38 otherwise.
        return adminStatusRawTop() + (adminCompactLayout() ? 54 : 38);
    }

    private int adminInviteActionsHeightRaw() {
        int columns = buttonColumnsForLabels(tabContentWidthRaw(), 132, 3, "Create Invite", "Refresh Invites", "Delete Selected");
        return buttonGridHeight(3, columns);
    }

    private int adminInviteListRawTop() {
        return adminInviteActionsRawTop() + adminInviteActionsHeightRaw() + 34;
    }

    /**
     * Three invite rows when compact, otherwise 5 on panels of at least 520 pixels and 4 below.
     */
    private int adminVisibleInviteRows() {
        if (adminCompactLayout()) {
            return 3;
        }
        return panelHeight() >= 520
                ? 5
                : 4;
    }

    private int adminMemberActionsRawTop() {
        return adminInviteListRawTop() + adminVisibleInviteRows() * ROW_HEIGHT + 42;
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
        return adminMemberListRawTop() + adminVisibleMemberRows() * ROW_HEIGHT + 42;
    }

    private int adminVisibleBanRows() {
        return adminCompactLayout() ? 2 : 3;
    }

    private int adminAuditListTop() {
        return contentY(adminAuditListRawTop());
    }

    private int adminAuditListRawTop() {
        return adminBanListRawTop() + adminVisibleBanRows() * ROW_HEIGHT + 42;
    }

    private int adminVisibleAuditRows() {
        return adminCompactLayout() ? 4 : 5;
    }

    private int adminContentBottomRaw() {
        return adminAuditListRawTop() + adminVisibleAuditRows() * ROW_HEIGHT + outerPadding();
    }

    /**
     * Rounds with "%.0f": four stops get 0, 33, 67 and 100; a single stop gets 0.
     */
    private void spreadRgbStopsEvenly() {
        for (int index = 0; index < rgbStops.size(); index++) {
            double position = rgbStops.size() <= 1 ? 0.0 : index * 100.0 / (rgbStops.size() - 1);
            rgbStops.get(index).position = String.format(Locale.ROOT, "%.0f", position);
        }
    }

    /**
     * Unknown names fall back to a two-colour palette; each colour is jittered and positions are
     * spread evenly, then the rebuild skips capture since the list was replaced.
     */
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

    /**
     * Rounds down with a one-minute floor: 30 seconds reads "1m", 90 minutes "1h", 50 hours "2d";
     * past times read "expired".
     */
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

    /**
     * Future times count as zero minutes and read "now"; 90 minutes reads "1h ago" and 50 hours
     * "2d ago".
     */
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

    /**
     * Zero or negative means "not seen"; under 20 seconds reads "online", 125 seconds "2m ago" and
     * 3 hours "3h ago".
     */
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

    /**
     * First 8 characters of the ID; null gives an empty string.
     */
    private String shortMember(String memberId) {
        String cleaned = memberId == null ? "" : memberId;
        return cleaned.length() <= 8 ? cleaned : cleaned.substring(0, 8);
    }

    /**
     * Text over the width keeps the prefix that fits beside "..." and appends it.
     */
    private String trimToWidth(String value, int width) {
        String text = value == null ? "" : value;
        if (field_22793.method_1727(text) <= width) {
            return text;
        }
        String suffix = "...";
        return field_22793.method_27523(text, Math.max(1, width - field_22793.method_1727(suffix))) + suffix;
    }

    /**
     * Only the RGB state is kept beyond this screen; unsaved edits on the other tabs live in this
     * instance and are dropped.
     */
    private void closeToParent() {
        captureInputFields();
        saveRgbDraft();
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    /**
     * Stops are copied into new objects so editing does not change the draft; an empty stop list
     * falls back to the defaults.
     */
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

    /**
     * Captures first, then copies each stop so the stored draft does not share objects with the
     * live list.
     */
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

    /**
     * Returns a new list each call, so callers can change it freely.
     */
    private static List<RgbStopState> defaultRgbStops() {
        List<RgbStopState> stops = new ArrayList<>();
        stops.add(new RgbStopState("#9863e7", "0"));
        stops.add(new RgbStopState("#8294da", "50"));
        stops.add(new RgbStopState("#5fe2c5", "100"));
        return stops;
    }
}
