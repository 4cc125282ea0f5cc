package com.alrevo.client;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
final class PrivateChatConfigScreen extends class_437 {
	private final PrivateChatClientManager manager;

	private Tab tab = Tab.GENERAL;

	private class_342 colorBox;

	private class_342 chatTextColorBox;

	private class_342 discordNameColorBox;

	private class_342 discordEmbedColorBox;

	private class_342 notificationColorBox;

	private boolean adminLoading;

	private String adminStatus = "Owner settings load when this tab opens.";

	private String teamColorValue;

	private String chatTextColorValue;

	private String discordNameColorValue;

	private String discordEmbedColorValue;

	private String notificationColorValue;

	private List<String> reactionTriggers = new ArrayList<>();

	private String rgbStatus = "";

	private boolean rgbStatusError;

	private int teamScroll;

	private boolean adminInvitesLoading;

	private boolean adminModerationLoading;

	private String adminInviteStatus = "Invites load when this tab opens.";

	private String adminModerationStatus = "Moderation loads when this tab opens.";

	private int historyScroll;

	private int historyPage = 1;

	private int historyTotalPages = 1;

	private int historyTotalMessages;

	private boolean historyLoading;

	private String historyStatus = "No history loaded.";

	private long deletingHistoryMessageId;

	@Environment(EnvType.CLIENT)
	private record HistoryRenderEntry(PrivateChatClientManager.HistoryScreenEntry entry, List<class_5481> lines) {}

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
		int top = contentY(controlsRawTop() - 18);
		if (tab == Tab.GENERAL) {
			left = tabContentLeft(Tab.GENERAL);
			boolean compact = generalCompactLayout();
			graphics.method_51433(
					field_22793,
					"Active chat: " + manager.configuredActiveTeamName() + " (" + manager.configuredActiveTeamId() + ")",
					left, top, -5589052, false);
			graphics.method_51433(field_22793, "Display name", left, top + 18, -5589052, false);
			drawColorLabel(graphics, GeneralColorTarget.TEAM, "Team color", left, top + 70, colorBox, teamColorValue);
			graphics.method_51433(field_22793, "Poll ms",
					compact ? left : left + 162,
							compact ? top + 122 : top + 70,
									-5589052, false);
			drawColorLabel(graphics, GeneralColorTarget.CHAT_TEXT, "Chat text color",
					left,
					compact ? top + 174 : top + 122,
							chatTextColorBox, chatTextColorValue);
			drawColorLabel(graphics, GeneralColorTarget.DISCORD_NAME, "Discord name color",
					compact ? left : left + 162,
							compact ? top + 226 : top + 122,
									discordNameColorBox, discordNameColorValue);
			graphics.method_51433(field_22793, "Discord marker", left, compact ? top + 278 : top + 174,
					-5589052, false);
			drawColorLabel(graphics, GeneralColorTarget.NOTIFICATION, "Notification color",
					compact ? left : left + 162,
							compact ? top + 330 : top + 174,
									notificationColorBox, notificationColorValue);
			drawColorLabel(graphics, GeneralColorTarget.EMBED, "Embed color",
					left, compact ? top + 382 : top + 226,
							discordEmbedColorBox, discordEmbedColorValue);
			int toolsLeft = left + 360;
			if (!compact && toolsLeft + 110 <= tabContentRight(Tab.GENERAL)) {
				graphics.method_51433(field_22793, "Quick tools", toolsLeft, top + 18, -5589052, false);
			}
		} else if (tab == Tab.TEAMS) {
			left = tabContentLeft(Tab.TEAMS);
			String inviteText = manager.canCreateInviteFromActiveTeam() ? "Invites available" : "Invites owner-only";
			graphics.method_51433(field_22793,
					"Saved chats - " + (manager.teamChatModeEnabled() ? "private" : "public") + " - " + inviteText,
					left, teamsListTop() - 22, -5589052, false);
		} else if (tab == Tab.HISTORY) {
			left = tabContentLeft(Tab.HISTORY);
			graphics.method_51433(field_22793, "Page " + historyPage + "/" + historyTotalPages + " - " + historyTotalMessages + " retained", left, historyListTop() - 22, -5589052, false);
		} else if (tab == Tab.RGB) {
			int rgbLeft = rgbFullContentLeft();
			int stopLeft = rgbStopListContentLeft();
			int optionsLeft = rgbOptionsContentLeft();
			int optionsTop = rgbOptionsTop();
			int styleTop = rgbStyleTop();
			boolean compactRgb = rgbCompactLayout();
			graphics.method_51433(field_22793, "RGB text studio", rgbLeft, top, -5589052, false);
			graphics.method_51433(field_22793, "Text", rgbLeft, top + 18, -5589052, false);
			graphics.method_51433(field_22793, "Color stops", stopLeft, rgbStopListTop() - 34, -5589052, false);
			graphics.method_51433(field_22793, "Color", rgbStopColorX(), rgbStopListTop() - 16, -5589052, false);
			graphics.method_51433(field_22793, "Pos %", rgbStopPositionX(), rgbStopListTop() - 16, -5589052, false);
			graphics.method_51433(field_22793, "Actions", rgbLeft, rgbOutputActionTop() - 22, -5589052, false);
			graphics.method_51433(field_22793, "Style / formatting", optionsLeft, compactRgb ? optionsTop - 34 : rgbStopListTop() - 34, -5589052, false);
			graphics.method_51433(field_22793, "Chars/color", rgbStepX(), optionsTop - 16, -5589052, false);
			graphics.method_51433(field_22793, "Text styles", optionsLeft, styleTop - 16, -5589052, false);
			graphics.method_51433(field_22793, "Stop tools", optionsLeft, rgbStyleStopToolTop() - 16, -5589052, false);
			graphics.method_51433(field_22793, "Presets", rgbLeft, rgbPresetTop() - 22, -5589052, false);
			graphics.method_51433(field_22793, "Templates", rgbLeft, rgbTemplateTop() - 22, -5589052, false);
			// Status is wrapped to the content width and shown on at most two lines
			if (!rgbStatus.isBlank()) {
				List<class_5481> statusLines = field_22793.method_1728(class_2561.method_43470(rgbStatus),
						Math.max(1, rgbFullContentRight() - rgbLeft));
				int statusY = rgbStatusTop();
				for (int index = 0; index < Math.min(2, statusLines.size()); index++) {
					graphics.method_51430(field_22793, statusLines.get(index), rgbLeft,
							statusY + index * 12,
							rgbStatusError ? -11930 : -5589052, false);
				}
			}
		} else if (tab == Tab.GUARD) {
			left = tabContentLeft(Tab.GUARD);
			graphics.method_51433(field_22793, "Reaction Guard", left, top, -5589052, false);
			boolean compact = reactionCompactLayout();
			graphics.method_51433(field_22793, "Mode", left, top + 18, -5589052, false);
			graphics.method_51433(field_22793, "Seconds", compact ? left : left + 174,
					compact ? top + 70
							: top + 18,
									-5589052, false);
			graphics.method_51433(field_22793, "Triggers", left, reactionListTop() - 34, -5589052, false);
			graphics.method_51433(field_22793, "Literal text to detect in incoming chat/game messages", left + 42, reactionListTop() - 16, -5589052, false);
			graphics.method_51433(field_22793, reactionTriggers.size() + "/16 saved filters. Matching ignores case.",
					left, reactionActionTop() + reactionActionGridHeight() + 12, -5589052, false);
		} else if (tab == Tab.ADMIN) {
			left = tabContentLeft(Tab.ADMIN);
			int right = tabContentRight(Tab.ADMIN);
			int sideLeft = left + Math.min(360, Math.max(1, right - left)) + 28;
			int adminLeft = left;
			adminInviteListTop();
			boolean compact = adminCompactLayout();
			boolean owner = manager.activeTeamOwner();
			graphics.method_51433(field_22793, (owner ? "Owner controls for " : "Moderator view for ") + manager.configuredActiveTeamName(), adminLeft, top, -5589052, false);
			graphics.method_51433(field_22793, "Chat name", adminLeft, top + 18, -5589052, false);
			graphics.method_51433(field_22793, "New secret (leave empty to keep current)", adminLeft, top + 70,
					-5589052, false);
			if (!compact && sideLeft + 132 <= right) {
				graphics.method_51433(field_22793, "Secret: " + (manager.activeTeamSecretSet() ? "set" : "missing"), sideLeft,
						top + 18, -5589052, false);
				graphics.method_51433(field_22793, "Members: " + manager.activeTeamMemberCount(), sideLeft,
						top + 36, -5589052, false);
				graphics.method_51433(field_22793, manager.activeTeamInvitesEnabled() ? "Member invites enabled" : "Owner-only invites",
						sideLeft, top + 54, -5589052, false);
				graphics.method_51433(field_22793,
						manager.activeTeamDiscordEmbedsEnabled() ? "Discord embeds enabled" : "Discord embeds disabled",
								sideLeft, top + 72, -5589052, false);
			} else {
				graphics.method_51433(field_22793,
						"Secret: " + (manager.activeTeamSecretSet() ? "set" : "missing") + " | Members: " + manager.activeTeamMemberCount(),
								left, contentY(adminStatusRawTop()) + 14, -5589052, false);
			}
			int statusY = contentY(adminStatusRawTop());
			graphics.method_51433(field_22793, adminStatus, left, statusY,
					this.adminLoading ? -5589052 : (adminStatus.contains("failed") || adminStatus.contains("Save failed") ? -11930 : -5589052),
							false);
			int inviteLabelTop = contentY(adminInviteActionsRawTop()) - 22;
			graphics.method_51433(field_22793, "Active invites", adminLeft, inviteLabelTop, -5589052, false);
			graphics.method_51433(field_22793, adminInviteStatus, adminLeft + 120, inviteLabelTop,
					adminInvitesLoading ? -5589052 : (adminInviteStatus.contains("failed") || adminInviteStatus.contains("Delete failed") ? -11930 : -5589052),
							false);
			int memberLabelTop = contentY(adminMemberActionsRawTop()) - 22;
			graphics.method_51433(field_22793, owner ? "Members and bans" : "Members", adminLeft, memberLabelTop, -5589052, false);
			graphics.method_51433(field_22793, adminModerationStatus, adminLeft + 130, memberLabelTop,
					adminModerationLoading ? -5589052 : (adminModerationStatus.contains("failed") ? -11930 : -5589052), false);
			graphics.method_51433(field_22793, "Banned users", adminLeft, adminBanListTop() - 22, -5589052, false);
			graphics.method_51433(field_22793, "Audit log", adminLeft, adminAuditListTop() - 22, -5589052, false);
		}
	}

	private void renderGeneralPanel(class_332 graphics) {
		int left = panelLeft() + outerPadding();
		int right = contentRight(Tab.GENERAL);
		int top = contentY(contentRawTop()) - 42;
		int actionTop = contentY(generalActionRawTop());
		int actionsBottom = contentY(generalSaveRawTop() + generalSaveGridHeightRaw()) + sectionPadding();
		drawSectionBox(graphics, left, top, right, actionTop - 30 - 12);
		drawSectionBox(graphics, left, actionTop - 30, right, actionsBottom);
	}

	private void renderTeamsContainers(class_332 graphics) {
		int left = panelLeft() + outerPadding();
		int right = contentRight(Tab.TEAMS);
		int controlsTop = controlsRawTop();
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
		int controlsBottom = historyListTop() - 30 - 12;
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
		drawSectionBox(graphics, left, top - 42, right, reactionListTop() - 42);
		drawSectionBox(graphics, left, reactionListTop() - 42, right, actionTop - 30 - 12);
		drawSectionBox(graphics, left, actionTop - 30, right,
				actionTop + reactionActionGridHeight() + sectionPadding());
	}

	private void renderAdminContainers(class_332 graphics) {
		int left = panelLeft() + outerPadding();
		int right = contentRight(Tab.ADMIN);
		int top = contentY(contentRawTop()) - 42;
		int inviteTop = contentY(adminInviteActionsRawTop());
		int inviteBottom = adminInviteListTop() + adminVisibleInviteRows() * 38 + sectionPadding();
		int memberTop = contentY(adminMemberActionsRawTop());
		drawSectionBox(graphics, left, top, right, inviteTop - 30);
		drawSectionBox(graphics, left, inviteTop - 30, right, inviteBottom);
		int memberBottom = adminMemberListTop() + adminVisibleMemberRows() * 38 + sectionPadding();
		drawSectionBox(graphics, left, memberTop - 30, right, memberBottom);
		int banBottom = adminBanListTop() + adminVisibleBanRows() * 38 + sectionPadding();
		drawSectionBox(graphics, left, adminBanListTop() - 30, right, banBottom);
		int auditBottom = adminAuditListTop() + adminVisibleAuditRows() * 38 + sectionPadding();
		drawSectionBox(graphics, left, adminAuditListTop() - 30, right, auditBottom);
	}

	private void renderTeams(class_332 graphics, int mouseX, int mouseY) {
		renderTeamsContainers(graphics);
		List<PrivateChatClientManager.TeamSummary> teams = manager.configuredTeams();
		int listLeft = tabContentLeft(Tab.TEAMS);
		int listTop = teamsListTop();
		int listRight = tabContentRight(Tab.TEAMS);
		int listBottom = panelBottom() - outerPadding() - sectionPadding();
		int contentHeight = Math.max(0, teams.size() * 38);
		int maxScroll = Math.max(0, contentHeight - (listBottom - listTop));
		teamScroll = clamp(teamScroll, 0, maxScroll);
		graphics.method_25294(listLeft, listTop, listRight, listBottom, -2012211684);
		graphics.method_44379(listLeft, listTop, listRight, listBottom);
		for (int index = 0; index < teams.size(); index++) {
			PrivateChatClientManager.TeamSummary team = teams.get(index);
			int rowTop = listTop + index * 38 - teamScroll;
			int rowBottom = rowTop + 38 - 6;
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
					team.active() ? -1441318075 : hovered ? -1440468675 : -2011157964);
			int color = Integer.parseInt(team.color().substring(1), 16) | 0xff000000;
			graphics.method_25294(listLeft + 14, rowTop + 8, listLeft + 26, rowTop + 20, color);
			String displayName = PrivateChatTextFormatter.stripCodes(team.displayName());
			graphics.method_51433(field_22793, displayName, listLeft + 38, rowTop + 6, team.configured() ? -1511691 : -11930, false);
			String state = (team.active() ? "active" : "saved") + (team.owner() ? " owner" : "") + " - "
					+ (team.invitesEnabled() ? "invites on" : "owner invites");
			graphics.method_51433(field_22793, state, listLeft + 38, rowTop + 20, -5589052, false);
			String unread = team.unreadCount() <= 0 ? "" : team.unreadCount() + " unread";
			graphics.method_51433(field_22793, unread, listRight - 112, rowTop + 6, -11930, false);
			graphics.method_51433(field_22793, "members " + team.memberCount(), listRight - 112, rowTop + 20, -5589052, false);
		}
		graphics.method_44380();
		if (teams.isEmpty()) {
			graphics.method_25300(field_22793, "No saved chats.", field_22789 / 2, listTop + 30, -5589052);
		}
	}

	private void renderHistoryPanel(class_332 graphics, int mouseX, int mouseY) {
		renderHistoryContainers(graphics);
		int listLeft = tabContentLeft(Tab.HISTORY);
		int listTop = historyListTop();
		int listRight = tabContentRight(Tab.HISTORY);
		int listBottom = panelBottom() - outerPadding() - sectionPadding();
		int textWidth = Math.max(1, listRight - listLeft - 4 - 24);
		List<HistoryRenderEntry> entries = historyRenderEntries(textWidth);
		int contentHeight = historyRenderHeight(entries) + 14;
		int maxScroll = Math.max(0, contentHeight - (listBottom - listTop));
		historyScroll = clamp(historyScroll, 0, maxScroll);
		graphics.method_25294(listLeft, listTop, listRight, listBottom, -2012211684);
		graphics.method_44379(listLeft, listTop, listRight, listBottom);
		int y = listTop + 14 - historyScroll;
		if (!historyStatus.isBlank()) {
			graphics.method_51433(field_22793, historyStatus, listLeft + 4 + 10, y, historyLoading ? -5589052 : -11930, false);
		} else {
			boolean canDelete = manager.canDeleteHistoryMessagesForScreen();
			for (HistoryRenderEntry entry : entries) {
				int entryTop = y;
				if (canDelete && entry.entry().messageId() > 0L && entryTop + 13 > listTop && entryTop < listBottom) {
					int buttonX = historyDeleteButtonX(listRight);
					int buttonY = entryTop - 3;
					boolean hover = mouseX >= buttonX && mouseX <= buttonX + 14 && mouseY >= buttonY && mouseY <= buttonY + 14;
					drawHistoryDeleteButton(graphics, buttonX, buttonY, hover, deletingHistoryMessageId == entry.entry().messageId());
				}
				for (class_5481 line : entry.lines()) {
					if (y > listTop - 12 && y < listBottom) {
						graphics.method_51430(field_22793, line, listLeft + 4 + 10, y, -1511691, false);
					}
					y += 13;
				}
				y += 13;
			}
		}
		graphics.method_44380();
	}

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
		int fill = busy ? -1436930771 : hover ? -866507740 : -2010105276;
		int border = hover || busy ? -38037 : -1435798400;
		graphics.method_25294(x, y, x + 14, y + 14, fill);
		graphics.method_25294(x, y, x + 14, y + 1, border);
		graphics.method_25294(x, y + 13, x + 14, y + 14, border);
		graphics.method_25294(x, y, x + 1, y + 14, border);
		graphics.method_25294(x + 13, y, x + 14, y + 14, border);
		graphics.method_25294(x + 4, y + 4, x + 10, y + 5, -1511691);
		graphics.method_25294(x + 5, y + 3, x + 9, y + 4, -1511691);
		graphics.method_25294(x + 5, y + 6, x + 10, y + 11, -1511691);
		graphics.method_25294(x + 6, y + 7, x + 7, y + 10, fill);
		graphics.method_25294(x + 8, y + 7, x + 9, y + 10, fill);
	}

}
