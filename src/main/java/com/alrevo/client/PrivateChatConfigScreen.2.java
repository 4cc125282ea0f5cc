package com.alrevo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT) final class PrivateChatConfigScreen extends class_437 {
	private final PrivateChatClientManager manager;

	private class_342 nameBox;

	private class_342 colorBox;

	private class_342 chatTextColorBox;

	private class_342 discordNameColorBox;

	private class_342 discordEmbedColorBox;

	private class_342 discordMarkerBox;

	private class_342 notificationColorBox;

	private class_342 pollBox;

	private class_342 chatNameBox;

	private class_342 newSecretBox;

	private boolean notifications;

	private boolean reactionGuardEnabled;

	private boolean adminInvitesEnabled;

	private boolean adminDiscordEmbedsEnabled;

	private boolean adminEveryoneMentionsEnabled;

	private boolean adminLoading;

	private boolean adminLoaded;

	private String displayNameValue;

	private String teamColorValue;

	private String chatTextColorValue;

	private String discordNameColorValue;

	private String discordEmbedColorValue;

	private String discordMarkerValue;

	private String notificationColorValue;

	private String notificationSoundValue;

	private String pollValue;

	private String adminChatNameValue;

	private String adminNewSecretValue = "";

	private String selectedMemberId = "";

	private String selectedBanMemberId = "";

	private boolean adminInvitesLoading;

	private boolean adminInvitesLoaded;

	private boolean adminModerationLoading;

	private boolean adminModerationLoaded;

	@Environment(EnvType.CLIENT) private enum Tab {
		GENERAL("General"), TEAMS("Chats"), RGB("RGB"), GUARD("Guard"), HISTORY("History"), ADMIN("Admin");

		private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    private void buildGeneralWidgets(int panelLeft, int panelTop) {
        int left = tabContentLeft(Tab.GENERAL);
        int right = tabContentRight(Tab.GENERAL);
        int top = contentY(contentRawTop());
        int full = Math.max(1, right - left);
		int wide = Math.min(330, full);
		boolean compact = generalCompactLayout();
		this.nameBox = new class_342(this.field_22793, left, top, wide, 20, class_2561.method_43470("Display name"));
		this.nameBox.method_1880(512);
		this.nameBox.method_1852(this.displayNameValue);
		addContentWidget(this.nameBox);
		int colorTop = top + 52;
		int colorWidth = compact ? wide : 146;
		int pollLeft = compact ? left : (left + 146) + 16;
		int pollTop = compact ? top + 52 + 52 : top + 52;
		int pollWidth = compact ? Math.min(128, wide) : 128;
		int labeledTop = top + 52 + 52;
		int nextCardTop = compact ? labeledTop + 52 : labeledTop;
		int textColorWidth = compact ? Math.min(128, wide) : 128;
		int discordColorLeft = compact ? left : left + 162;
		int discordRowTop = compact ? nextCardTop + 52 : labeledTop;
		int markerTop = compact ? discordRowTop + 52 : nextCardTop + 52;
		int notificationLeft = compact ? left : left + 162;
		int notificationTop = compact ? markerTop + 52 : markerTop;
		int embedWidth = compact ? Math.min(128, wide) : 128;
		int embedTop = notificationTop + 52;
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
		addContentWidget(class_4185.method_46430(notifyMessage(), button -> {
            this.notifications = !this.notifications;
            button.method_25355(notifyMessage());
		}).method_46434(buttonX(left, toggleWidth, 0, toggleColumns), buttonY(toggleTop, 0, toggleColumns), toggleWidth, 20).method_46431());
		addContentWidget(class_4185.method_46430(soundMessage(), button -> {
			this.notificationSoundValue = nextSound(this.notificationSoundValue);
			button.method_25355(soundMessage());
		}).method_46434(buttonX(left, toggleWidth, 1, toggleColumns), buttonY(toggleTop, 1, toggleColumns), toggleWidth, 20).method_46431());
        addContentWidget(class_4185.method_46430(teamChatMessage(), button -> {
            this.manager.setTeamChatMode(!this.manager.teamChatModeEnabled());
            button.method_25355(teamChatMessage());
		}).method_46434(buttonX(left, toggleWidth, 2, toggleColumns), buttonY(toggleTop, 2, toggleColumns), toggleWidth, 20).method_46431());
		int saveTop = contentY(generalSaveRawTop());
        int saveColumns = buttonColumnsForLabels(full, 132, 2, "Save", "Done");
        int saveWidth = buttonWidth(full, saveColumns);
		addContentWidget(class_4185.method_46430(class_2561.method_43470("Save"), button -> {
            captureInputFields();
			this.manager.updateClientOptions(this.nameBox.method_1882(), this.colorBox.method_1882(), this.chatTextColorBox.method_1882(), this.discordNameColorBox.method_1882(), this.discordEmbedColorBox.method_1882(), this.notifications, pollMillis(), this.reactionGuardEnabled, reactionGuardSeconds());
			this.manager.setDiscordMarker(this.discordMarkerBox.method_1882());
			this.manager.setNotificationColor(this.notificationColorBox.method_1882());
			// notification sound is applied only on Save
			this.manager.setNotificationSound(this.notificationSoundValue);
			rebuildPrivateChatWidgets();
        }).method_46434(buttonX(left, saveWidth, 0, saveColumns), buttonY(saveTop, 0, saveColumns), saveWidth, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Done"), button -> closeToParent()).method_46434(buttonX(left, saveWidth, 1, saveColumns), buttonY(saveTop, 1, saveColumns), saveWidth, 20).method_46431());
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

    private void buildAdminWidgets(int panelLeft, int panelTop) {
        int left = tabContentLeft(Tab.ADMIN);
        int right = tabContentRight(Tab.ADMIN);
        int top = contentY(contentRawTop());
        int wide = Math.min(360, Math.max(1, right - left));
		int sideLeft = left + wide + 28;
		boolean compact = adminCompactLayout();
        boolean owner = this.manager.activeTeamOwner();
        boolean moderator = this.manager.activeTeamModerator();
        boolean canSaveAdmin = owner || moderator;
		this.chatNameBox = new class_342(this.field_22793, left, top, wide, 20, class_2561.method_43470("Chat name"));
		this.chatNameBox.method_1880(48);
		this.chatNameBox.method_1852(this.adminChatNameValue);
		this.chatNameBox.method_1888(owner);
		addContentWidget(this.chatNameBox);
		this.newSecretBox = new class_342(this.field_22793, left, top + 52, wide, 20, class_2561.method_43470("New secret"));
		this.newSecretBox.method_1880(128);
		this.newSecretBox.method_1852(this.adminNewSecretValue);
		this.newSecretBox.method_1888(owner);
		addContentWidget(this.newSecretBox);
		int actionTop = contentY(adminPrimaryActionsRawTop());
        int actionAvailable = Math.max(1, right - left);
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
			loadAdminInvites();
        }).method_46434(buttonX(left, inviteActionWidth, 0, inviteActionColumns), buttonY(inviteButtonTop, 0, inviteActionColumns), inviteActionWidth, 20).method_46431();
		createInviteButton.field_22763 = owner;
		addContentWidget(createInviteButton);
		addContentWidget(class_4185.method_46430(class_2561.method_43470("Refresh Invites"), button -> loadAdminInvites()).method_46434(buttonX(left, inviteActionWidth, 1, inviteActionColumns), buttonY(inviteButtonTop, 1, inviteActionColumns), inviteActionWidth, 20).method_46431());
        class_4185 deleteInviteButton = class_4185.method_46430(class_2561.method_43470("Delete Selected"), button -> deleteSelectedInvite()).method_46434(buttonX(left, inviteActionWidth, 2, inviteActionColumns), buttonY(inviteButtonTop, 2, inviteActionColumns), inviteActionWidth, 20).method_46431();
        deleteInviteButton.field_22763 = this.manager.canDeleteInviteForScreen(selectedInvite());
        addContentWidget(deleteInviteButton);
        int memberButtonTop = contentY(adminMemberActionsRawTop());
        int memberActionColumns = buttonColumnsForLabels(actionAvailable, 112, compact ? 2 : 4, "Refresh", "Kick", "Ban", "Unban", "Make Mod", "Make Member");
        int memberActionWidth = buttonWidth(actionAvailable, memberActionColumns);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> loadAdminModeration()).method_46434(buttonX(left, memberActionWidth, 0, memberActionColumns), buttonY(memberButtonTop, 0, memberActionColumns), memberActionWidth, 20).method_46431());
		class_4185 kickButton = class_4185.method_46430(class_2561.method_43470("Kick"), button -> kickSelectedMember()).method_46434(buttonX(left, memberActionWidth, 1, memberActionColumns), buttonY(memberButtonTop, 1, memberActionColumns), memberActionWidth, 20).method_46431();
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
}
