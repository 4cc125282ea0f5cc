package com.alrevo.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class PrivateChatClientConfig {
    public static final String DEFAULT_RELAY_URL = "http://chat.relay.example:8787";

    public int configVersion = 16;
    public boolean enabled = true;
    public boolean teamChatMode = false;
    public boolean reactionGuardEnabled = false;
    public int reactionGuardSeconds = 10;
    public List<String> reactionGuardTriggers = new ArrayList<>();
    public boolean notifications = true;
    public String memberId = "";
    public String relayUrl = DEFAULT_RELAY_URL;
    public String relayUrlProtected = "";
    public String relayToken = "";
    public String relayTokenProtected = "";
    public String activeTeamId = "team";
    public List<TeamAccess> teams = new ArrayList<>();

    public String teamId = "team";
    public String teamSecret = "";
    public String teamSecretProtected = "";
    public String displayName = "";
    public boolean legacyDisplayNameMigrated = false;
    public Map<String, AccountProfile> accountProfiles = new HashMap<>();
    public List<String> legacyMemberIds = new ArrayList<>();
    public String teamLabelColor = "#00ffff";
    public String chatTextColor = "#ffffff";
    public boolean chatTextColorCustomized = false;
    public String discordNameColor = "#5865f2";
    public String discordEmbedColor = "#9863e7";
    public String discordMarker = "[D]";
    public List<String> rgbTemplates = new ArrayList<>();
    public List<RgbTemplate> rgbTemplateStates = new ArrayList<>();
    public List<String> seenModUpdateNotices = new ArrayList<>();
    public Map<String, String> keyBindings = new HashMap<>();
    public String lastDeathLocation = "";
    public long lastSeenMessageId = 0L;
    public int pollMillis = 1000;

    public void normalize() {
        boolean legacyInviteDefaults = configVersion < 6;
        if (relayUrlProtected != null && !relayUrlProtected.isBlank()) {
            String decrypted = PrivateChatSecretProtector.reveal(relayUrlProtected);
            if (!decrypted.isBlank()) {
                relayUrl = decrypted;
            }
        }
        if (relayUrl == null || relayUrl.isBlank()) {
            relayUrl = DEFAULT_RELAY_URL;
        }
        relayUrlProtected = PrivateChatSecretProtector.protect(relayUrl);
        if (memberId == null || memberId.isBlank()) {
            memberId = UUID.randomUUID().toString();
        }
        if ((relayToken == null || relayToken.isBlank()) && (relayTokenProtected != null && !relayTokenProtected.isBlank())) {
            relayToken = PrivateChatSecretProtector.reveal(relayTokenProtected);
        }
        if (relayToken == null) {
            relayToken = "";
        }
        relayTokenProtected = PrivateChatSecretProtector.protect(relayToken);
        if (teams == null) {
            teams = new ArrayList<>();
        }
        if (teamId == null || teamId.isBlank()) {
            teamId = "team";
        }
        if ((teamSecret == null || teamSecret.isBlank()) && (teamSecretProtected != null && !teamSecretProtected.isBlank())) {
            teamSecret = PrivateChatSecretProtector.reveal(teamSecretProtected);
        }
        if (teamSecret == null) {
            teamSecret = "";
        }
        teamSecretProtected = PrivateChatSecretProtector.protect(teamSecret);
        if (displayName == null) {
            displayName = "";
        }
        if (accountProfiles == null) {
            accountProfiles = new HashMap<>();
        }
        Map<String, AccountProfile> cleanedProfiles = new HashMap<>();
        for (Map.Entry<String, AccountProfile> entry : accountProfiles.entrySet()) {
            String key = cleanAccountKey(entry == null ? "" : entry.getKey());
            if (key.isBlank()) {
                continue;
            }
            AccountProfile profile = entry.getValue() == null ? new AccountProfile() : entry.getValue();
            profile.normalize();
            cleanedProfiles.put(key, profile);
        }
        accountProfiles = cleanedProfiles;
        if (legacyMemberIds == null) {
            legacyMemberIds = new ArrayList<>();
        }
        legacyMemberIds.replaceAll(PrivateChatClientConfig::cleanMemberId);
        legacyMemberIds.removeIf(String::isBlank);
        legacyMemberIds = new ArrayList<>(new LinkedHashSet<>(legacyMemberIds));
        while (legacyMemberIds.size() > 4) {
            legacyMemberIds.remove(legacyMemberIds.size() - 1);
        }
        teamLabelColor = normalizeHexColor(teamLabelColor, "#00ffff");
        chatTextColor = normalizeHexColor(chatTextColor, "#ffffff");
        discordNameColor = normalizeHexColor(discordNameColor, "#5865f2");
        discordEmbedColor = normalizeHexColor(discordEmbedColor, "#9863e7");
        discordMarker = cleanMarker(discordMarker);
        if (rgbTemplates == null) {
            rgbTemplates = new ArrayList<>();
        }
        rgbTemplates.removeIf(item -> item == null || item.isBlank());
        if (rgbTemplateStates == null) {
            rgbTemplateStates = new ArrayList<>();
        }
        rgbTemplateStates.removeIf(item -> item == null || item.text == null);
        for (RgbTemplate template : rgbTemplateStates) {
            template.normalize();
        }
        if (rgbTemplateStates.isEmpty() && !rgbTemplates.isEmpty()) {
            for (int i = 0; i < rgbTemplates.size() && rgbTemplateStates.size() < 10; i++) {
                RgbTemplate template = new RgbTemplate();
                template.name = "Template " + (i + 1);
                template.text = stripFormattingCodes(rgbTemplates.get(i));
                template.createdAt = System.currentTimeMillis();
                template.normalize();
                rgbTemplateStates.add(template);
            }
        }
        while (rgbTemplateStates.size() > 10) {
            rgbTemplateStates.remove(rgbTemplateStates.size() - 1);
        }
        while (rgbTemplates.size() > 10) {
            rgbTemplates.remove(rgbTemplates.size() - 1);
        }
        if (seenModUpdateNotices == null) {
            seenModUpdateNotices = new ArrayList<>();
        }
        seenModUpdateNotices.replaceAll(PrivateChatClientConfig::cleanUpdateNoticeKey);
        seenModUpdateNotices.removeIf(String::isBlank);
        while (seenModUpdateNotices.size() > 32) {
            seenModUpdateNotices.remove(seenModUpdateNotices.size() - 1);
        }
        if (keyBindings == null) {
            keyBindings = new HashMap<>();
        }
        keyBindings.entrySet().removeIf(entry ->
            entry == null || entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null || entry.getValue().isBlank()
        );
        keyBindings.replaceAll((key, value) -> cleanKeyBinding(value));
        if (lastDeathLocation == null) {
            lastDeathLocation = "";
        }
        if (pollMillis < 500) {
            pollMillis = 500;
        }
        reactionGuardSeconds = clamp(reactionGuardSeconds, 1, 10);
        normalizeReactionGuardTriggers();
        migrateLegacyTeam();
        normalizeTeams(legacyInviteDefaults);
        configVersion = 16;
        if (activeTeamId == null || activeTeamId.isBlank()) {
            activeTeamId = teams.isEmpty() ? cleanTeamId(teamId) : teams.get(0).identity();
        }
        activeTeamId = cleanTeamId(activeTeamId);
        if (activeTeam() == null && !teams.isEmpty()) {
            activeTeamId = teams.get(0).identity();
        }
        syncLegacyFields();
    }

    public boolean isConfigured() {
        TeamAccess active = activeTeam();
        return !relayUrl.isBlank() && active != null && active.isConfiguredFor(memberId);
    }

    public TeamAccess activeTeam() {
        return findTeam(activeTeamId);
    }

    public TeamAccess findTeam(String requestedTeamId) {
        String cleaned = cleanTeamId(requestedTeamId);
        for (TeamAccess team : teams) {
            if (team != null && team.identity().equalsIgnoreCase(cleaned)) {
                return team;
            }
        }
        for (TeamAccess team : teams) {
            if (team != null && team.teamId != null && cleanTeamId(team.teamId).equalsIgnoreCase(cleaned)) {
                return team;
            }
        }
        return null;
    }

    public List<TeamAccess> findTeams(String requestedTeamId) {
        List<TeamAccess> matches = new ArrayList<>();
        String cleaned = cleanTeamId(requestedTeamId);
        for (TeamAccess team : teams) {
            if (team != null && team.identity().equalsIgnoreCase(cleaned)) {
                matches.add(team);
            }
        }
        if (!matches.isEmpty()) {
            return matches;
        }
        for (TeamAccess team : teams) {
            if (team != null && team.teamId != null && cleanTeamId(team.teamId).equalsIgnoreCase(cleaned)) {
                matches.add(team);
            }
        }
        return matches;
    }

    public AccountProfile accountProfile(String memberId) {
        String key = cleanAccountKey(memberId);
        if (key.isBlank()) {
            key = "legacy";
        }
        AccountProfile profile = accountProfiles.computeIfAbsent(key, ignored -> new AccountProfile());
        profile.normalize();
        return profile;
    }

    public TeamAccess upsertTeam(String requestedTeamId, String secret) {
        String cleanedId = cleanTeamId(requestedTeamId);
        String cleanedSecret = secret == null ? "" : secret.trim();
        TeamAccess team = findTeam(cleanedId);
        if (team == null) {
            team = new TeamAccess();
            team.teamId = cleanedId;
            team.teamKey = cleanedId;
            teams.add(team);
        }
        team.teamSecret = cleanedSecret;
        team.teamSecretProtected = PrivateChatSecretProtector.protect(team.teamSecret);
        team.ownerTokenProtected = PrivateChatSecretProtector.protect(team.ownerToken);
        team.labelColor = normalizeHexColor(team.labelColor, teamLabelColor);
        activeTeamId = team.identity();
        syncLegacyFields();
        return team;
    }

    public boolean removeTeam(String requestedTeamId) {
        TeamAccess team = findTeam(requestedTeamId);
        if (team == null) {
            return false;
        }
        String removedIdentity = team.identity();
        boolean removed = teams.remove(team);
        if (removed) {
            if (activeTeamId.equalsIgnoreCase(removedIdentity) || activeTeam() == null) {
                activeTeamId = teams.isEmpty() ? "team" : teams.get(0).identity();
            }
            syncLegacyFields();
        }
        return removed;
    }

    private void migrateLegacyTeam() {
        if (teamSecret.isBlank()) {
            return;
        }
        String cleanedId = cleanTeamId(teamId);
        TeamAccess existing = findTeam(cleanedId);
        if (existing != null) {
            return;
        }

        TeamAccess legacy = new TeamAccess();
        legacy.teamId = cleanedId;
        legacy.teamKey = cleanedId;
        legacy.teamSecret = teamSecret.trim();
        legacy.lastSeenMessageId = lastSeenMessageId;
        legacy.labelColor = teamLabelColor;
        teams.add(legacy);
        activeTeamId = legacy.identity();
    }

    private void normalizeTeams(boolean legacyInviteDefaults) {
        List<TeamAccess> cleaned = new ArrayList<>();
        for (TeamAccess team : teams) {
            if (team == null) {
                continue;
            }
            team.teamId = cleanTeamId(team.teamId);
            team.teamKey = team.teamId;
            if (team.teamSecret == null) {
                team.teamSecret = "";
            }
            if (team.teamSecret.isBlank() && team.teamSecretProtected != null && !team.teamSecretProtected.isBlank()) {
                team.teamSecret = PrivateChatSecretProtector.reveal(team.teamSecretProtected);
            }
            team.teamSecretProtected = PrivateChatSecretProtector.protect(team.teamSecret);
            if (team.ownerToken == null || team.ownerToken.isBlank()) {
                team.ownerToken = PrivateChatSecretProtector.reveal(team.ownerTokenProtected);
            }
            if (team.ownerToken == null) {
                team.ownerToken = "";
            }
            team.ownerTokenProtected = PrivateChatSecretProtector.protect(team.ownerToken);
            team.labelColor = normalizeHexColor(team.labelColor, teamLabelColor);
            team.normalizeJoinedMembers();
            if (team.displayName == null) {
                team.displayName = "";
            }
            if (team.ownerMemberId == null) {
                team.ownerMemberId = "";
            }
            team.ownerMemberId = cleanMemberId(team.ownerMemberId);
            if (team.role == null || team.role.isBlank()) {
                team.role = team.owner ? "owner" : "member";
            }
            team.role = team.owner ? "owner" : normalizeRole(team.role);
            if (legacyInviteDefaults) {
                team.invitesEnabled = true;
            }
            if (team.memberCount < 0) {
                team.memberCount = 0;
            }
            if (team.unreadCount < 0) {
                team.unreadCount = 0;
            }
            if (team.mutedUntil < 0L) {
                team.mutedUntil = 0L;
            }
            if (team.chatDraft == null) {
                team.chatDraft = "";
            }
            if (team.chatDraft.length() > 512) {
                team.chatDraft = team.chatDraft.substring(0, 512);
            }
            team.notificationSound = cleanNotificationSound(team.notificationSound);
            team.notificationColor = normalizeHexColor(team.notificationColor, normalizeHexColor(team.labelColor, teamLabelColor));
            if (findIn(cleaned, team.identity()) == null) {
                cleaned.add(team);
            }
        }
        teams = cleaned;
    }

    private TeamAccess findIn(List<TeamAccess> teams, String requestedTeamId) {
        for (TeamAccess team : teams) {
            if (team.identity().equalsIgnoreCase(requestedTeamId)) {
                return team;
            }
        }
        return null;
    }

    public void syncLegacyFields() {
        TeamAccess active = activeTeam();
        if (active != null && active.isConfiguredFor(memberId)) {
            teamId = active.teamId;
            teamSecret = active.teamSecret;
            teamSecretProtected = PrivateChatSecretProtector.protect(teamSecret);
            lastSeenMessageId = active.lastSeenMessageId;
        } else {
            teamId = activeTeamId == null || activeTeamId.isBlank() ? "team" : visibleTeamId(activeTeamId);
            teamSecret = "";
            teamSecretProtected = "";
            lastSeenMessageId = 0L;
        }
    }

    public static String cleanTeamId(String requestedTeamId) {
        String cleaned = requestedTeamId == null ? "" : requestedTeamId.trim().replaceAll("[^A-Za-z0-9_.-]", "");
        return cleaned.isBlank() ? "team" : cleaned;
    }

    public static String relayTeamKey(String requestedTeamId, String secret) {
        String cleaned = cleanTeamId(requestedTeamId);
        String base = cleaned.toLowerCase(Locale.ROOT);
        int maxBaseLength = 47;
        if (base.length() > maxBaseLength) {
            base = base.substring(0, maxBaseLength);
        }
        String hashSuffix = sha256Hex(base + "\u0000" + (secret == null ? "" : secret.trim())).substring(0, 16);
        return base + "." + hashSuffix;
    }

    public static String visibleTeamId(String relayTeamId) {
        String cleaned = cleanTeamId(relayTeamId);
        int dot = cleaned.lastIndexOf('.');
        if (dot > 0 && dot == cleaned.length() - 17 && cleaned.substring(dot + 1).matches("[0-9a-f]{16}")) {
            return cleaned.substring(0, dot);
        }
        return cleaned;
    }

    private static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte current : bytes) {
                out.append(String.format(Locale.ROOT, "%02x", current));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available.", exception);
        }
    }

    public static String normalizeHexColor(String requestedColor, String fallback) {
        if (requestedColor == null) {
            return fallback;
        }
        String color = requestedColor.trim();
        if (color.startsWith("&#")) {
            color = color.substring(1);
        }
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        return color.matches("#[0-9a-fA-F]{6}") ? color.toLowerCase() : fallback;
    }

    public static String normalizeRole(String role) {
        String cleaned = role == null ? "" : role.trim().toLowerCase(Locale.ROOT);
        if ("owner".equals(cleaned)) {
            return "owner";
        }
        if ("mod".equals(cleaned) || "moderator".equals(cleaned)) {
            return "moderator";
        }
        return "member";
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String cleanMarker(String marker) {
        String cleaned = marker == null ? "[D]" : marker.replace('\n', ' ').replace('\r', ' ').trim();
        return cleaned.length() > 8 ? cleaned.substring(0, 8) : cleaned;
    }

    private static String cleanNotificationSound(String sound) {
        String cleaned = sound == null ? "pling" : sound.trim().toLowerCase(Locale.ROOT);
        return switch (cleaned) {
            case "none", "pling", "bell", "xp" -> cleaned;
            default -> "pling";
        };
    }

    private void normalizeReactionGuardTriggers() {
        if (reactionGuardTriggers == null) {
            reactionGuardTriggers = new ArrayList<>();
        }
        reactionGuardTriggers.replaceAll(PrivateChatClientConfig::cleanReactionTrigger);
        reactionGuardTriggers.removeIf(String::isBlank);
        if (reactionGuardTriggers.isEmpty()) {
            reactionGuardTriggers.addAll(defaultReactionGuardTriggers());
        }
        while (reactionGuardTriggers.size() > 16) {
            reactionGuardTriggers.remove(reactionGuardTriggers.size() - 1);
        }
    }

    public static List<String> defaultReactionGuardTriggers() {
        return List.of(
            "Reaction » Unscramble",
            "Reaction » Type the",
            "Reaction » Solve the"
        );
    }

    public static String cleanReactionTrigger(String trigger) {
        String cleaned = trigger == null ? "" : trigger.replace('\n', ' ').replace('\r', ' ').trim();
        return cleaned.length() > 96 ? cleaned.substring(0, 96) : cleaned;
    }

    public static String cleanKeyBinding(String keyBinding) {
        String cleaned = keyBinding == null ? "" : keyBinding.replace('\n', ' ').replace('\r', ' ').trim();
        return cleaned.length() > 96 ? cleaned.substring(0, 96) : cleaned;
    }

    public static String cleanUpdateNoticeKey(String key) {
        String cleaned = key == null ? "" : key.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "");
        cleaned = cleaned.replace("privatechat", "teamchat");
        return cleaned.length() > 160 ? cleaned.substring(0, 160) : cleaned;
    }

    public static String cleanMemberId(String memberId) {
        String cleaned = memberId == null ? "" : memberId.trim().replaceAll("[^A-Za-z0-9_.:-]", "");
        return cleaned.length() > 128 ? cleaned.substring(0, 128) : cleaned;
    }

    private static String cleanAccountKey(String memberId) {
        String cleaned = memberId == null ? "" : memberId.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "");
        return cleaned.length() > 128 ? cleaned.substring(0, 128) : cleaned;
    }

    private static String cleanProfileText(String value, int maxLength) {
        String cleaned = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
        return cleaned.length() > maxLength ? cleaned.substring(0, maxLength) : cleaned;
    }

    private static String stripFormattingCodes(String raw) {
        if (raw == null || raw.isBlank()) {
            return "text";
        }
        StringBuilder stripped = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char current = raw.charAt(i);
            if ((current == '&' || current == '§') && i + 1 < raw.length()) {
                if (raw.charAt(i + 1) == '#' && i + 7 < raw.length() && isHex(raw, i + 2, i + 8)) {
                    i += 7;
                    continue;
                }
                char code = Character.toLowerCase(raw.charAt(i + 1));
                if ("0123456789abcdefklmnor".indexOf(code) >= 0) {
                    i++;
                    continue;
                }
            }
            stripped.append(current);
        }
        String cleaned = stripped.toString().trim();
        return cleaned.isBlank() ? "text" : cleaned;
    }

    private static boolean isHex(String raw, int startInclusive, int endExclusive) {
        for (int i = startInclusive; i < endExclusive; i++) {
            char current = raw.charAt(i);
            boolean hex = (current >= '0' && current <= '9')
                || (current >= 'a' && current <= 'f')
                || (current >= 'A' && current <= 'F');
            if (!hex) {
                return false;
            }
        }
        return true;
    }

    @Environment(EnvType.CLIENT)
    public static class TeamAccess {
        public String teamId = "team";
        public String teamKey = "";
        public String teamSecret = "";
        public String teamSecretProtected = "";
        public String ownerToken = "";
        public String ownerTokenProtected = "";
        public String ownerMemberId = "";
        public String displayName = "";
        public String role = "member";
        public boolean owner = false;
        public boolean invitesEnabled = true;
        public boolean discordEmbedsEnabled = true;
        public boolean everyoneMentionsEnabled = false;
        public int memberCount = 0;
        public String labelColor = "#00ffff";
        public String notificationColor = "#00ffff";
        public String notificationSound = "pling";
        public long lastSeenMessageId = 0L;
        public int unreadCount = 0;
        public long mutedUntil = 0L;
        public String chatDraft = "";
        public List<String> joinedMemberIds = new ArrayList<>();

        public boolean isConfigured() {
            return !teamId.isBlank() && teamSecret != null && teamSecret.length() >= 8;
        }

        public boolean isConfiguredFor(String memberId) {
            return isConfigured() && hasJoinedMember(memberId);
        }

        public boolean hasJoinedMember(String memberId) {
            String cleaned = cleanMemberId(memberId);
            if (cleaned.isBlank()) {
                return false;
            }
            normalizeJoinedMembers();
            for (String joined : joinedMemberIds) {
                if (joined.equalsIgnoreCase(cleaned)) {
                    return true;
                }
            }
            return false;
        }

        public void addJoinedMember(String memberId) {
            String cleaned = cleanMemberId(memberId);
            if (cleaned.isBlank()) {
                return;
            }
            normalizeJoinedMembers();
            joinedMemberIds.removeIf(existing -> existing.equalsIgnoreCase(cleaned));
            joinedMemberIds.add(cleaned);
        }

        public boolean removeJoinedMember(String memberId) {
            String cleaned = cleanMemberId(memberId);
            if (cleaned.isBlank()) {
                return false;
            }
            normalizeJoinedMembers();
            return joinedMemberIds.removeIf(existing -> existing.equalsIgnoreCase(cleaned));
        }

        public boolean hasAnyJoinedMember() {
            normalizeJoinedMembers();
            return !joinedMemberIds.isEmpty();
        }

        public void normalizeJoinedMembers() {
            if (joinedMemberIds == null) {
                joinedMemberIds = new ArrayList<>();
            }
            joinedMemberIds.replaceAll(PrivateChatClientConfig::cleanMemberId);
            joinedMemberIds.removeIf(String::isBlank);
            joinedMemberIds = new ArrayList<>(new LinkedHashSet<>(joinedMemberIds));
        }

        public String identity() {
            return cleanTeamId(teamId);
        }

        public String shortIdentity() {
            String identity = identity();
            int dot = identity.lastIndexOf('.');
            if (dot >= 0 && dot + 1 < identity.length()) {
                return identity.substring(dot + 1, Math.min(identity.length(), dot + 7));
            }
            return identity.length() <= 6 ? identity : identity.substring(0, 6);
        }
    }

    @Environment(EnvType.CLIENT)
    public static class RgbTemplate {
        public String name = "Template";
        public String text = "text";
        public List<RgbStop> stops = new ArrayList<>();
        public String step = "1";
        public boolean bold = true;
        public boolean italic = false;
        public boolean underline = false;
        public boolean strikethrough = false;
        public boolean obfuscate = false;
        public boolean trimSpaces = true;
        public boolean lowercase = false;
        public long createdAt = 0L;

        public void normalize() {
            if (name == null || name.isBlank()) {
                name = "Template";
            }
            name = name.replace('\n', ' ').replace('\r', ' ').trim();
            if (name.length() > 24) {
                name = name.substring(0, 24);
            }
            if (text == null) {
                text = "text";
            }
            if (stops == null) {
                stops = new ArrayList<>();
            }
            stops.removeIf(item -> item == null);
            for (RgbStop stop : stops) {
                stop.color = normalizeHexColor(stop.color, "#ffffff");
                if (stop.position == null || stop.position.isBlank()) {
                    stop.position = "0";
                }
            }
            if (stops.size() < 2) {
                stops.clear();
                stops.add(new RgbStop("#9863e7", "0"));
                stops.add(new RgbStop("#5fe2c5", "100"));
            }
            if (step == null || step.isBlank()) {
                step = "1";
            }
        }
    }

    @Environment(EnvType.CLIENT)
    public static class AccountProfile {
        public String displayName = "";

        public void normalize() {
            displayName = cleanProfileText(displayName, 512);
        }
    }

    @Environment(EnvType.CLIENT)
    public static class RgbStop {
        public String color = "#ffffff";
        public String position = "0";

        public RgbStop() {
        }

        public RgbStop(String color, String position) {
            this.color = color;
            this.position = position;
        }
    }
}
